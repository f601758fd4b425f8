package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Level 9, the ice raft: shots at the barrels score, a new sea mine drifts in after one has
 * exploded, the pause menu resumes, ending tells the result.
 */
public class Level9IT {

    @Test
    public void shootsBarrelsPausesAndEnds() throws Exception {
        StringBuffer shown = new StringBuffer();
        Phone phone = Levels.play(1, shown);
        assertEquals("unnamed.BaseScene", Levels.scene(phone).getClass().getName());
        assertTrue(shown.toString(), shown.indexOf("Shoot ice at the barrels") >= 0);
        assertTrue(shown.toString(), shown.indexOf("Stars at 150, 200 and 300 points.") >= 0);
        Levels.playUntil(phone, "a barrel hit", new int[] {Phone.FIRE, Phone.LEFT, Phone.FIRE, Phone.RIGHT},
                new Phone.Check() {
                    public boolean ok(Phone p) throws Exception {
                        return Levels.field(p, "score") > 0;
                    }
                }, 60000);
        // A mine that has exploded is left dying; the next mine must still drift in from the left.
        Object scene = Levels.scene(phone);
        final Object mine = phone.get(scene, "BaseScene", "mineBody");
        mine.getClass().getField("dying").setBoolean(mine, true);
        mine.getClass().getField("active").setBoolean(mine, false);
        Field chance = phone.loader.loadClass("unnamed.BaseScene").getDeclaredField("mineChance");
        chance.setAccessible(true);
        chance.setInt(scene, 100);
        phone.waitFor("the next mine", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return mine.getClass().getField("active").getBoolean(mine);
            }
        }, 10000);
        final int mineX = mine.getClass().getField("posX").getInt(mine);
        phone.waitFor("the mine moving", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return mine.getClass().getField("posX").getInt(mine) > mineX;
            }
        }, 5000);
        Levels.pauseAndResume(phone);
        int score = Levels.field(phone, "score");
        Levels.endLevel(phone);
        assertEquals("failed: below the first star", 7, phone.getInt("GameScreen", "currentStatus"));
        assertEquals(score, ((int[]) phone.get("GameScreen", "bestScores"))[9]);
    }
}
