/*
 * Drives the phone from the main menu into the level hub and checks how slots are picked there.
 * toHub chooses Play and hands over to waitForHub, which other tests also call after a level ends.
 * The test then shows that a locked slot only raises a dialog, while an unlocked one reaches phase
 * 9.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Play opens the level hub after its first-visit messages; a locked level only says so, an
 * unlocked one starts loading.
 */
public class HubIT {

    static void toHub(Phone phone) throws Exception {
        phone.choose(1);
        phone.waitForScreen(7);
        waitForHub(phone);
    }

    /** Reads the hub's messages until the player can pick a level. */
    static void waitForHub(Phone phone) throws Exception {
        phone.waitFor("the hub's messages to be read", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                // Any open dialog is dismissed inside the check itself, so each poll turns one
                // page until none is left.
                if (((Boolean) p.get(p.engine("overlay"), "DialogScreen", "active")).booleanValue()) {
                    p.press(Phone.LSK);
                }
                // The hub counts as ready only with no pending screen, no dialog and engine phase
                // 1.
                return p.getInt("GameScreen", "pendingScreen") == 0
                        && !((Boolean) p.get(p.engine("overlay"), "DialogScreen", "active")).booleanValue()
                        && ((Integer) p.engine("phase")).intValue() == 1;
            }
        }, 30000);
    }

    @Test
    public void opensWithTheSavedLevelsOpen() throws Exception {
        Phone phone = Phone.toMainMenu();
        assertEquals(3, phone.getInt("GameScreen", "unlockMask"));
        toHub(phone);
        assertEquals(0, ((Integer) phone.engine("hubSlot")).intValue());
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        assertEquals(2, ((Integer) phone.engine("hubSlot")).intValue());
        phone.press(Phone.FIRE);
        phone.nextFrame();
        assertTrue("the locked level's message",
                ((Boolean) phone.get(phone.engine("overlay"), "DialogScreen", "active")).booleanValue());
        // A pending screen of 0 shows that the locked slot started nothing.
        assertEquals(0, phone.getInt("GameScreen", "pendingScreen"));
        phone.press(Phone.LSK);
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.waitForPhase(9);
    }
}
