/*
 * Starts the game with a catalog URL added to its JAD, picks item 6 on the main menu and confirms
 * screen 16 with the left soft key. It then checks that the URL turned up in the text handed to
 * MicroEmulator's message listeners, and that the game is back on screen 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** More games, offered when the JAD names a catalog, hands the catalog's URL to the phone. */
public class MoreGamesIT {

    @Test
    public void handsTheCatalogUrlToThePhone() throws Exception {
        final StringBuffer requests = new StringBuffer();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable cause) {
                requests.append(text);
            }
        });
        Phone phone = Phone.toMainMenu("UNITYGAMECATALOGURL: http://127.0.0.1/games");
        phone.choose(6);
        phone.waitForScreen(16);
        phone.press(Phone.LSK);
        phone.waitForScreen(6);
        // Gives the listener time to receive the text after screen 6 is already showing.
        Thread.sleep(300);
        // The collected text is the failure message, so a miss shows what did arrive.
        assertTrue(requests.toString(), requests.toString().indexOf("http://127.0.0.1/games") >= 0);
        assertEquals(6, phone.screenId());
    }
}
