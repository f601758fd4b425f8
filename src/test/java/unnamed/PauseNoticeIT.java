/*
 * Calls the canvas's hideNotify directly, then checks that GameScreen2.initialized is set and that
 * saveVersion stops advancing. It checks that key 8 leaves the flag set and that key 5 clears it,
 * after which the loop runs again and screen 6 shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** When the phone hides the game, it stops until the player presses 5. */
public class PauseNoticeIT {

    @Test
    public void waitsForKey5AfterBeingHidden() throws Exception {
        Phone phone = Phone.toMainMenu();
        // The reflective calls skip Phone.press, whose nextFrame waits for saveVersion to advance
        // and would time out for 5 s while the loop is stopped.
        phone.screen.getClass().getMethod("hideNotify").invoke(phone.screen);
        Thread.sleep(300);
        assertEquals(Boolean.TRUE, phone.get("GameScreen2", "initialized"));
        Object frame = phone.engine("saveVersion");
        Thread.sleep(500);
        // saveVersion is the frame counter that nextFrame reads, so an unchanged value over 500 ms
        // means no frame ran.
        assertEquals("stopped", frame, phone.engine("saveVersion"));
        phone.screen.getClass().getMethod("keyPressed", int.class).invoke(phone.screen, new Integer('8'));
        phone.screen.getClass().getMethod("keyReleased", int.class).invoke(phone.screen, new Integer('8'));
        assertEquals(Boolean.TRUE, phone.get("GameScreen2", "initialized"));
        phone.screen.getClass().getMethod("keyPressed", int.class).invoke(phone.screen, new Integer('5'));
        phone.screen.getClass().getMethod("keyReleased", int.class).invoke(phone.screen, new Integer('5'));
        assertEquals(Boolean.FALSE, phone.get("GameScreen2", "initialized"));
        // This only returns once the loop is producing frames again.
        phone.nextFrame();
        assertEquals(6, phone.screenId());
    }
}
