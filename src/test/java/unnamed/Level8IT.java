/*
 * Plays hub slot 2, a WhackGame. Keys 1 to 9 are typed once and the dialogs read. The nine keys
 * then cycle until a hit scores. By then the timer must be under 1200, and ending gives status 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 8, the pipes: keys 1-9 hit the holes, hits score, time drains the bar; ending tells the result. */
public class Level8IT {

    @Test
    public void hitsScoreAndTheBarDrains() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(2, shown);
        assertEquals("unnamed.WhackGame", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("close the leaking pipes") >= 0);
        phone.type("123456789");
        Levels.readDialogs(phone, shown);
        assertTrue(shown.toString(), shown.indexOf("Stars at 120, 200 and 250 points.") >= 0);
        Levels.playUntil(phone, "a hit", new int[] {'1', '2', '3', '4', '5', '6', '7', '8', '9'},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        return Levels.field(p, "score") > 0;
                    }
                }, 60000);
        // Checked once, right after the first hit and without waiting, so the drain must already
        // be under way by then.
        assertTrue("the bar drains", Levels.field(phone, "timer") < 1200);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
