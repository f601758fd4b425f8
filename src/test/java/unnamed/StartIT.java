/*
 * Starts the game and checks the sound question on screen 1, with item 1 selected by default.
 * Pressing UP and then 5 answers it, and the engine's soundOn flag must be true on screen 5.
 * Pressing 5 again leads to screen 6, whose text includes Play.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start: loading, the sound question, the splash and the main menu. */
public class StartIT {

    @Test
    public void loadsAsksForSoundShowsTheSplashThenTheMainMenu() throws Exception {
        Phone phone = Phone.start();
        phone.waitForScreen(1);
        assertTrue(phone.menuText().indexOf("Turn sound on?") >= 0);
        assertEquals("No is the default", 1, phone.selectedItem());
        // UP moves the selection off the default item 1, so the 5 that follows answers with sound
        // on, as the next assert checks.
        phone.press(Phone.UP);
        phone.press('5');
        phone.waitForScreen(5);
        assertEquals("sound on", Boolean.TRUE, phone.engine("soundOn"));
        phone.press('5');
        phone.waitForScreen(6);
        assertTrue(phone.menuText().indexOf("Play") >= 0);
    }
}
