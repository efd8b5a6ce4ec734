/**
 * Stand-in for the phone operator's SMS billing, which is not rebuilt here. Every purchase
 * answers unpaid; only a test may set paid.
 */
public final class SmsGateway {

    static String price = "2\u5143";
    static boolean paid;

    public static void initialize() {
    }

    public static boolean sendCode(final int code) {
        return paid;
    }
}
