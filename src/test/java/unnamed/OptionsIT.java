/*
 * Unlocks levels with the keypad code #6736, then on screen 11, reached through main menu item 4,
 * turns sound on with item 1. It opens the reset with item 2 twice: the right soft key on screen
 * 15 leaves unlockMask as it was, and the fire key sets it back to 3 and returns to screen 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options: the sound switch, and resetting the progress after its confirmation. */
public class OptionsIT {

    @Test
    public void switchesSoundAndResetsProgressOnlyWhenConfirmed() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.type("#6736");
        // A value of 3 means only the first two levels are open, as the last assert states, so any
        // other value shows that the code took effect.
        phone.waitFor("every level unlocked", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.getInt("GameScreen", "unlockMask") != 3;
            }
        }, 5000);
        phone.choose(4);
        phone.waitForScreen(11);
        assertTrue(phone.menuText().indexOf("Sound: off") >= 0);
        phone.choose(1);
        phone.waitFor("sound on", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return p.menuText().indexOf("Sound: on") >= 0;
            }
        }, 5000);
        assertEquals(Boolean.TRUE, phone.engine("soundOn"));
        // Kept so that the No path can be compared against it.
        int unlocked = phone.getInt("GameScreen", "unlockMask");

        phone.choose(2);
        phone.waitForScreen(15);
        // Declining returns to screen 11 without touching the progress.
        phone.press(Phone.RSK);
        phone.waitForScreen(11);
        assertEquals("kept on No", unlocked, phone.getInt("GameScreen", "unlockMask"));

        phone.choose(2);
        phone.waitForScreen(15);
        // Confirming returns to the main menu, screen 6, and not to screen 11.
        phone.press(Phone.FIRE);
        phone.waitForScreen(6);
        assertEquals("only the first two levels open", 3, phone.getInt("GameScreen", "unlockMask"));
    }
}
