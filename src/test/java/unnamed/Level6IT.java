/*
 * Plays hub slot 0, a PlayScene. Keys 3 and 4 run the tutorial until the scene's state leaves 0.
 * Six keys then cycle until the score rises with the timer under 800. Award bit 1024 must be
 * granted by then, and ending gives status 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 6, reforestation: after the tutorial (catch with 3, throw with 4), water on a burning tree scores and earns its award. */
public class Level6IT {

    @Test
    public void theTutorialThenWaterOnABurningTreeScores() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(0, shown);
        assertEquals("unnamed.PlayScene", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("plant the trees") >= 0);
        Levels.playUntil(phone, "the tutorial", new int[] {'3', '4'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "state") != 0;
            }
        }, 60000);
        // shown keeps every page read since the level opened, so the star line may come from
        // either batch of dialogs.
        Levels.readDialogs(phone, shown);
        assertTrue(shown.toString(), shown.indexOf("Stars at 40, 70 and 100 points.") >= 0);
        Levels.playUntil(phone, "water on a burning tree", new int[] {'6', '4', '3', '1', '9', '7'},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        return Levels.field(p, "score") > 0 && Levels.field(p, "timer") < 800;
                    }
                }, 120000);
        // Bit 1024 of grantedAchievements is the fire award the header names; it must already be
        // set during play, before the level is ended.
        assertTrue("the award for putting out a fire", (phone.getInt("GameScreen", "grantedAchievements") & 1024) != 0);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
