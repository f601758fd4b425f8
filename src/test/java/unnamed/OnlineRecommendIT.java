/*
 * Starts the server with two game names and the JAD's community set to SPR, goes from the main
 * menu through item 43 and item 3 to screen 45, and checks that both names are listed there.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** Community, recommendations (for SPR players): the games the service recommends. */
public class OnlineRecommendIT {

    @Test
    public void listsTheRecommendedGames() throws Exception {
        // These names are exactly what the server returns for M7RecommendGame.
        ScoreServer server = new ScoreServer(new String[] {"Ocean Rescue", "Solar Race"}).start(0);
        server.register(Online.USER, "ANN");
        Phone phone = Online.toMainMenu(server, "SPR");
        phone.choose(43);
        phone.waitForScreen(43);
        phone.choose(3);
        phone.waitForScreen(45);
        String text = phone.menuText();
        assertTrue(text, text.indexOf("Ocean Rescue") >= 0 && text.indexOf("Solar Race") >= 0);
        server.stop();
    }
}
