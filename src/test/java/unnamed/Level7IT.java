package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 7, transport: people reaching their building score. */
public class Level7IT {

    @Test
    public void deliveriesScore() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(4, shown);
        assertEquals("unnamed.GameplayScreen", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("Send the people to the right transport") >= 0);
        Levels.playUntil(phone, "a delivery", new int[] {'1', '2', '3'},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        return Levels.field(p, "score") > 0;
                    }
                }, 90000);
        Levels.endLevel(phone);
        assertEquals(7, phone.getInt("GameScreen", "currentStatus"));
    }
}
