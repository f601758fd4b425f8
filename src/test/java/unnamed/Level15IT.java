/*
 * Plays hub slot 3, which must be a UfoLevel whose messages give the goal and the star thresholds.
 * Keys 5, 4, 5 and 6 then cycle until a plug has scored, and ending gives status 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 15, the hoover hunt: the creatures drain the bar, plugging them scores. */
public class Level15IT {

    @Test
    public void creaturesDrainTheBarAndPlugsScore() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(3, shown);
        assertEquals("unnamed.UfoLevel", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("Catch the creatures") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Stars at 45, 70 and 100 points.") >= 0);
        Levels.playUntil(phone, "a plug and the bar falling", new int[] {'5', '4', '5', '6'},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        // Both must hold at once, so the loop runs on past a first plug until the
                        // timer is also below 10000.
                        return Levels.field(p, "score") > 0 && Levels.field(p, "timer") < 10000;
                    }
                }, 90000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
