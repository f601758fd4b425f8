/*
 * Sets a stored best score of the game by reflection, then from the main menu opens item 4 and
 * screen 11. The right soft key leads to screen 51, whose left soft key sends the score. The
 * server's reply text on screen 53 and its one stored score are both checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** A better total score after a level is offered to the service and sent when the player agrees. */
public class OnlineScoreIT {

    @Test
    public void sendsTheNewTotalAndShowsTheServiceAnswer() throws Exception {
        ScoreServer server = new ScoreServer(new String[0]).start(0);
        server.register(Online.USER, "ANN");
        Phone phone = Online.toMainMenu(server, "IPC");
        ((int[]) phone.get("GameScreen", "bestScores"))[6] = 150;
        // With bestScores[6] set to 150 just above and no other scores on the server, rank()
        // counts no higher score and returns 1, hence "rank 1".
        phone.choose(4);
        phone.waitForScreen(11);
        phone.press(Phone.RSK);
        phone.waitForScreen(51);
        phone.press(Phone.LSK);
        phone.waitForScreen(53);
        assertTrue(phone.menuText(), phone.menuText().indexOf("ANN: 150 points, rank 1.") >= 0);
        assertEquals(1, server.scores().size());
        // Each stored score is {nickname, score as text}.
        assertEquals("150", server.scores().get(0)[1]);
        server.stop();
    }
}
