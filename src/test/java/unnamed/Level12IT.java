package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 12, wind energy: a town whose power runs out drains the bar. */
public class Level12IT {

    @Test
    public void aTownWithoutPowerDrainsTheBar() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(7, shown);
        assertEquals("unnamed.GameplayScreen", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("Turn the wind turbines toward the wind") >= 0);
        Levels.playUntil(phone, "the bar to fall", new int[] {'1', '2'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "timer") < 100;
            }
        }, 90000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
