package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The local high scores: every level's best score and the total, and the table of totals. */
public class HighScoresIT {

    @Test
    public void showsTheBestScoresAndTheirTotal() throws Exception {
        Phone phone = Phone.toMainMenu();
        ((int[]) phone.get("GameScreen", "bestScores"))[6] = 120;
        ((int[]) phone.get("GameScreen", "bestScores"))[9] = 80;
        phone.choose(9);
        phone.waitForScreen(18);
        String text = phone.menuText();
        assertTrue(text, text.indexOf("Reforest:  120") >= 0);
        assertTrue(text, text.indexOf("Total score 200") >= 0);
        // Back at the main menu, a new total enters the local table, which shows once.
        ((int[]) phone.get("GameScreen", "bestScores"))[9] = 1880;
        phone.press(Phone.RSK);
        phone.waitForScreen(19);
        text = phone.menuText();
        assertTrue(text, text.indexOf("10.  DEFAUL.. : 2000") >= 0);
    }
}
