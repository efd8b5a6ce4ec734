/*
 * Puts a dynamic proxy between the MIDlet and the emulator's MicroEmulator that logs each call and
 * forwards it to the real one. Menu entry 3 must then produce a platformRequest for the screen's
 * website URL, and entry 4 a notifyDestroyed, leaving screen state -1 and no MIDlet instance.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** More games and exit, watched through the host's side of the MIDlet. */
public class PlatformTest extends GameHarness {

    @Test
    public void moreGamesOpensTheWebAddressAndExitEndsTheMidlet() {
        start();
        List<String> calls = new ArrayList<>();
        MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    // Zero-argument calls arrive with args null, so notifyDestroyed logs as the
                    // bare name and platformRequest as the name, a space and its URL.
                    calls.add(method.getName() + (args != null && args[0] instanceof String ? " " + args[0] : ""));
                    return method.invoke(host, args);
                }));
        mainMenu(3);
        waitFor("the platform request", () -> calls.contains("platformRequest " + screen().websiteUrl));
        mainMenu(4);
        waitFor("the MIDlet to end", () -> calls.contains("notifyDestroyed"));
        assertEquals(-1, GameScreen.screenState);
        assertNull(MainMidlet.instance);
    }
}
