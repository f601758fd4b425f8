/*
 * Points the game at a local port where nothing listens and answers the sound question. It checks
 * that screen 36 reports the failed connection, that the engine's playingOffline flag is set, and
 * that the main menu, reached through screen 5, has no Community item.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

/** With the service out of reach, the game says so and goes on offline. */
public class OnlineErrorIT {

    @Test
    public void saysItCouldNotConnectAndPlaysOffline() throws Exception {
        // Port 0 lets the system pick a free port, and closing the socket at once leaves that port
        // with no listener, so the connection is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        Phone phone = Phone.start(Online.jad(port, "IPC"));
        phone.waitForScreen(1);
        phone.press('5');
        phone.waitForScreen(36);
        assertTrue(phone.menuText(), phone.menuText().indexOf("Could not connect.") >= 0);
        assertEquals(Boolean.TRUE, phone.engine("playingOffline"));
        phone.press(Phone.LSK);
        phone.waitForScreen(5);
        phone.press('5');
        phone.waitForScreen(6);
        assertTrue("no Community offline", phone.menuText().indexOf("Community") < 0);
    }
}
