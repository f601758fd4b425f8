/*
 * Seeds the local server with BOB at 90 and ANN at 300, with the player registered as ANN. It
 * walks from the main menu through item 43 and item 0 to screen 42, then checks that ANN comes
 * before BOB and that 300 is shown.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Community, high scores: the service's table, best first, with the player's rank. */
public class OnlineHighScoresIT {

    @Test
    public void listsTheServiceTable() throws Exception {
        // Port 0 picks a free port, which Online reads back through port() to build the JAD.
        ScoreServer server = new ScoreServer(new String[0]).start(0);
        server.register(Online.USER, "ANN");
        server.addScore("BOB", 90);
        server.addScore("ANN", 300);
        Phone phone = Online.toMainMenu(server, "IPC");
        phone.choose(43);
        phone.waitForScreen(43);
        phone.choose(0);
        phone.waitForScreen(42);
        String text = phone.menuText();
        assertTrue(text, text.indexOf("ANN") >= 0 && text.indexOf("ANN") < text.indexOf("BOB"));
        assertTrue(text, text.indexOf("300") >= 0);
        server.stop();
    }
}
