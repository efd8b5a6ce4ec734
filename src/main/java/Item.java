/**
 * A named script variable: '7' declares it with a value, '8' changes the value, '9' tests it.
 */
public final class Item {

    String name;
    /**
     * Holds 0 until set, as Java initialises int fields.
     */
    int value;
}
