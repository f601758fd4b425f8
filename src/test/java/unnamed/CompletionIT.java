package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The end of a level: stars by the three thresholds and never lowered, the best score kept, the
 * next level unlocked on a first pass, a medal for stars in eight levels.
 */
public class CompletionIT {

    static void endWithScore(Phone phone, int score) throws Exception {
        Object scene = Levels.scene(phone);
        java.lang.reflect.Field f = phone.loader.loadClass("unnamed.BaseScene").getDeclaredField("score");
        f.setAccessible(true);
        f.set(scene, new Integer(score));
        Levels.endLevel(phone);
    }

    @Test
    public void starsBestScoreAndUnlock() throws Exception {
        Phone phone = Phone.toMainMenu();
        HubIT.toHub(phone);
        Levels.start(phone, 1, new StringBuffer());
        endWithScore(phone, 310);
        assertEquals(3, ((int[]) phone.get("GameScreen", "stars"))[9]);
        assertEquals(3, phone.getInt("GameScreen", "currentStatus"));
        assertEquals(310, ((int[]) phone.get("GameScreen", "bestScores"))[9]);
        assertEquals("the first locked slot", 4, phone.getInt("GameScreen", "unlockBit"));
        HubIT.waitForHub(phone);
        assertEquals("opened in the hub", 7, phone.getInt("GameScreen", "unlockMask") & 7);

        Levels.start(phone, 1, new StringBuffer());
        endWithScore(phone, 160);
        assertEquals("stars are never lowered", 3, ((int[]) phone.get("GameScreen", "stars"))[9]);
        assertEquals("the best score is kept", 310, ((int[]) phone.get("GameScreen", "bestScores"))[9]);

        // stars in seven more levels: the eighth level with stars earns the first medal
        int[] stars = (int[]) phone.get("GameScreen", "stars");
        int[] others = {4, 6, 7, 8, 12, 13, 15};
        for (int i = 0; i < others.length; i++) {
            stars[others[i]] = 1;
        }
        HubIT.waitForHub(phone);
        Levels.start(phone, 1, new StringBuffer());
        endWithScore(phone, 160);
        assertEquals("the medal", 1, phone.getInt("GameScreen", "achievementLevel"));
        assertEquals(0x10000, phone.getInt("GameScreen", "achievementFlags") & 0x10000);
    }
}
