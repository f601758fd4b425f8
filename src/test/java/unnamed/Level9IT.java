package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 9, the ice raft: shots at the barrels score, the pause menu resumes, ending tells the result. */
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
        Levels.pauseAndResume(phone);
        int score = Levels.field(phone, "score");
        Levels.endLevel(phone);
        assertEquals("failed: below the first star", 7, phone.getInt("GameScreen", "currentStatus"));
        assertEquals(score, ((int[]) phone.get("GameScreen", "bestScores"))[9]);
    }
}
