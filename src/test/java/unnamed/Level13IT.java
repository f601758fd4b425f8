/*
 * Plays hub slot 6, a PlayScene. Keys 9 and 4 are pressed in turn until the scene's state leaves
 * 0. Six keys then cycle until either the score rises or the timer falls below 100. Ending from
 * the pause menu must leave status 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 13, waste sorting: after the tutorial (mark with 9, throw with 4), sorting moves the score or the bar. */
public class Level13IT {

    @Test
    public void theTutorialThenSorting() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(6, shown);
        assertEquals("unnamed.PlayScene", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("Throw the waste into the right bins") >= 0);
        Levels.playUntil(phone, "the tutorial", new int[] {'9', '4'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "state") != 0;
            }
        }, 60000);
        Levels.readDialogs(phone, shown);
        // shown collects every page read so far, so the star line may come from the opening
        // messages or from those after the tutorial.
        assertTrue(shown.toString(), shown.indexOf("Stars at 50, 80 and 120 points.") >= 0);
        Levels.playUntil(phone, "a sorted or a missed item", new int[] {'3', '1', '6', '4', '9', '7'},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        return Levels.field(p, "score") > 0 || Levels.field(p, "timer") < 100;
                    }
                }, 120000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
