package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Quitting from the pause menu counts a retry and leaves for the main menu; played again, the
 * level ends by itself when its bar empties: the score, a hint (kept for the level browser) and
 * the hub's result.
 */
public class LevelEndIT {

    @Test
    public void quittingCountsARetryAndTheEmptyBarEndsTheLevelWithAHint() throws Exception {
        Phone phone = Levels.play(2, new StringBuffer());
        phone.type("123456789");
        Levels.readDialogs(phone, new StringBuffer());

        Levels.quit(phone);
        assertEquals("counted as a retry", 1, ((short[]) phone.get("GameScreen", "levelRetries"))[8]);

        HubIT.toHub(phone);
        Levels.start(phone, 2, new StringBuffer());
        phone.type("123456789");
        Levels.readDialogs(phone, new StringBuffer());
        Field timer = phone.loader.loadClass("unnamed.BaseScene").getDeclaredField("timer");
        timer.setAccessible(true);
        timer.set(Levels.scene(phone), new Integer(0));
        phone.waitFor("the end of the level", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.dialogOpen(p);
            }
        }, 10000);
        StringBuffer shown = new StringBuffer();
        Levels.readDialogs(phone, shown);
        assertTrue(shown.toString(), shown.indexOf("Score: 0") >= 0);
        // #6736 marked every hint seen, so the first or the fourth of level 8's comes
        assertTrue(shown.toString(), shown.indexOf("Hint: Hint 5:") >= 0 || shown.indexOf("Hint: Hint 8:") >= 0);
        phone.waitForScreen(7);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
        assertEquals("the hints seen are kept", 15, ((byte[]) phone.get("GameScreen", "hintFlags"))[8]);
    }
}
