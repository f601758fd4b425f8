package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import scoreserver.ScoreServer;

/** At the first start the game looks up the player's nickname and welcomes them by it. */
public class OnlineWelcomeIT {

    @Test
    public void welcomesARegisteredPlayerByTheirNickname() throws Exception {
        ScoreServer server = new ScoreServer(new String[0]).start(0);
        server.register(Online.USER, "ANN");
        Phone phone = Online.start(server, "IPC");
        phone.waitForScreen(31);
        assertTrue(phone.menuText(), phone.menuText().indexOf("ANN") >= 0);
        phone.press(Phone.LSK);
        phone.waitForScreen(5);
        phone.press('5');
        phone.waitForScreen(6);
        assertTrue("Community", phone.menuText().indexOf("Community") >= 0);
        server.stop();
    }
}
