/*
 * Checks that typing #6736 at the main menu sets all eight hub-slot bits of the unlock mask, and
 * that hub slot 2 then starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The code #6736, typed anywhere, opens every level of the hub. */
public class CheatIT {

    @Test
    public void hash6736UnlocksEveryLevel() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.type("#6736");
        phone.nextFrame();
        int mask = phone.getInt("GameScreen", "unlockMask");
        for (int slot = 0; slot < 8; slot++) {
            assertEquals("slot " + slot, 1 << slot, mask & (1 << slot));
        }
        HubIT.toHub(phone);
        phone.press(Phone.RIGHT);
        // HubIT finds slot 2 locked under the saved mask of 3; reaching phase 9 here shows the
        // code opened it.
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        phone.waitForPhase(9);
    }
}
