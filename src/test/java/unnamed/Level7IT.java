/*
 * Plays hub slot 4, a GameplayScreen, in two stages. First only key 0 is pressed until the timer
 * falls below 100, and the score must still be 0. Then key 1 is tapped once, and key 0 is pressed
 * until the score rises. Ending gives status 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 7, transport: the switch on key 1 first sends people to a dead end, which costs health;
 * turned, it sends them on to their building, which scores.
 */
public class Level7IT {

    @Test
    public void aWrongDeliveryCostsAndTheSwitchTurnedScores() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(4, shown);
        assertEquals("unnamed.GameplayScreen", Levels.scene(phone).getClass().getName());
        // A second readDialogs turns any page still open after play before the goal and star text
        // is checked.
        Levels.readDialogs(phone, shown);
        assertTrue(shown.toString(), shown.indexOf("Send the people to the right transport") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Stars at 54, 99 and 135 points.") >= 0);
        Levels.playUntil(phone, "a wrong delivery", new int[] {'0'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "timer") < 100;
            }
        }, 60000);
        // A score that is still 0 shows the bar fell from the wrong delivery alone, with nothing
        // scored alongside it.
        assertEquals(0, Levels.field(phone, "score"));
        Levels.readDialogs(phone, shown);
        phone.tap('1');
        Levels.playUntil(phone, "a delivery", new int[] {'0'}, new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return Levels.field(p, "score") > 0;
            }
        }, 60000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
