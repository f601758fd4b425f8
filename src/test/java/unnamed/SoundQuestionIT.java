package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Left unanswered, the sound question counts down from 10 and goes on with sound off. */
public class SoundQuestionIT {

    @Test
    public void countsDownThenGoesOnWithSoundOff() throws Exception {
        Phone phone = Phone.start();
        phone.waitForScreen(1);
        int first = ((Integer) phone.engine("animationStep")).intValue();
        Thread.sleep(2500);
        assertTrue(((Integer) phone.engine("animationStep")).intValue() < first);
        phone.waitForScreen(5);
        assertEquals(Boolean.FALSE, phone.engine("soundOn"));
    }
}
