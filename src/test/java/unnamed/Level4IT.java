/*
 * Plays hub slot 5, a PinataLevel. Once its opening messages have named the goal and the stars,
 * keys 5, 4 and 6 cycle until a cloud has scored, and ending must give status 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 4, the skater: the ball breaks clouds for points, a lost ball costs the bar. */
public class Level4IT {

    @Test
    public void ballsScoreOnCloudsAndLostOnesCost() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(5, shown);
        assertEquals("unnamed.PinataLevel", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("Bounce the balls into the clouds") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Stars at 140, 380 and 650 points.") >= 0);
        Levels.playUntil(phone, "a cloud hit and a lost ball", new int[] {'5', '4', '6'},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        // Both must hold at once, so a score alone does not stop the loop; the
                        // timer must also be below 10000, from a lost ball.
                        return Levels.field(p, "score") > 0 && Levels.field(p, "timer") < 10000;
                    }
                }, 60000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
