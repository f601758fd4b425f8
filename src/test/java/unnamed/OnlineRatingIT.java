/*
 * With the player registered, walks from the main menu through item 43 and item 1 to screen 38,
 * picks item 7 and waits for screen 39. The server must then hold exactly one rating, 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Community, rating: the chosen rating reaches the service and the player is thanked. */
public class OnlineRatingIT {

    @Test
    public void sendsTheChosenRating() throws Exception {
        ScoreServer server = new ScoreServer(new String[0]).start(0);
        server.register(Online.USER, "ANN");
        Phone phone = Online.toMainMenu(server, "IPC");
        phone.choose(43);
        phone.waitForScreen(43);
        phone.choose(1);
        phone.waitForScreen(38);
        assertTrue(phone.menuText(), phone.menuText().indexOf("3") >= 0);
        // The answer reaches the server as a RATEGAME request, and the server stores only ratings
        // from 1 to 10, so a single stored 3 shows that item 7 sent 3.
        phone.choose(7);
        phone.waitForScreen(39);
        assertEquals(1, server.ratings().size());
        assertEquals(Integer.valueOf(3), server.ratings().get(0));
        server.stop();
    }
}
