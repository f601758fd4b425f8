package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 12, wind energy: with the switch on key 1 turned, clouds reach the windmill, whose
 * lightning powers the town and scores; turned back, the town runs out of power and the bar falls.
 */
public class Level12IT {

    @Test
    public void cloudsToTheWindmillPowerTheTownAndAStarvedTownDrainsTheBar() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(7, shown);
        assertEquals("unnamed.GameplayScreen", Levels.scene(phone).getClass().getName());
        Levels.readDialogs(phone, shown);
        assertTrue(shown.toString(), shown.indexOf("Turn the wind turbines toward the wind") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Stars at 74, 104 and 144 points.") >= 0);
        phone.tap('1');
        Levels.playUntil(phone, "lightning in the town", new int[] {'0'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "score") > 0;
            }
        }, 60000);
        Levels.readDialogs(phone, shown);
        phone.tap('1');
        Levels.playUntil(phone, "the bar to fall", new int[] {'0'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "timer") < 100;
            }
        }, 90000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
