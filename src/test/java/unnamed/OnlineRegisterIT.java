/*
 * With no nickname on the server, picks item 0 on screen 32, types 323 on screen 33 and confirms.
 * It checks that screen 37 greets DAD and that the server now maps the user id to DAD.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** A player the service does not know registers a name typed on the keypad. */
public class OnlineRegisterIT {

    @Test
    public void registersATypedName() throws Exception {
        ScoreServer server = new ScoreServer(new String[0]).start(0);
        Phone phone = Online.start(server, "IPC");
        phone.waitForScreen(32);
        phone.choose(0);
        phone.waitForScreen(33);
        // The first letter on each key, 3 D, 2 A, 3 D, spells the expected DAD.
        phone.type("323");
        // Leaves 1.2 s without a key before the left soft key confirms.
        Thread.sleep(1200);
        phone.press(Phone.LSK);
        phone.waitForScreen(37);
        assertTrue(phone.menuText(), phone.menuText().indexOf("Welcome, DAD!") >= 0);
        assertEquals("DAD", server.nickname(Online.USER));
        server.stop();
    }
}
