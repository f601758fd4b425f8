package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Exit asks first: the right soft key goes back to the menu, the left one ends the game. */
public class ExitIT {

    @Test
    public void endsTheGameOnlyWhenConfirmed() throws Exception {
        final Phone phone = Phone.toMainMenu();
        phone.choose(10);
        phone.waitForScreen(24);
        phone.press(Phone.RSK);
        phone.waitForScreen(6);
        phone.choose(10);
        phone.waitForScreen(24);
        phone.press(Phone.LSK);
        phone.waitFor("the game thread to end", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return !((Thread) p.engine("gameThread")).isAlive();
            }
        }, 5000);
        assertEquals(Boolean.FALSE, phone.engine("running"));
    }
}
