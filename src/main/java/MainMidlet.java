/*
 * Entry point that creates the single GameScreen and takes the Display when constructed, then
 * shows the screen on start. Static fields give other classes access to the screen, the display
 * and the MIDlet. shutdown ends the application, and launchUrl hands a URL to the platform.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    public static GameScreen screen;
    public static Display display;
    public static MainMidlet instance;

    public MainMidlet() {
        MainMidlet.instance = this;
        MainMidlet.screen = new GameScreen();
        MainMidlet.display = Display.getDisplay(this);
    }

    protected void startApp() {
        MainMidlet.display.setCurrent(MainMidlet.screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    /**
     * instance is cleared after notifyDestroyed, so shutdown can run only once.
     */
    public static void shutdown() {
        MainMidlet.instance.destroyApp(true);
        MainMidlet.instance.notifyDestroyed();
        MainMidlet.instance = null;
    }

    public final void launchUrl(final String url) {
        try {
            // Prints the boolean that platformRequest returns. In MIDP it is true when the MIDlet
            // must exit before the request can be served.
            System.out.println(new StringBuffer().append("flag = ").append(this.platformRequest(url)).toString());
        } catch (final ConnectionNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
