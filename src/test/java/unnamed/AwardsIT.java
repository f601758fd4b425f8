package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Awards: the list of the eighteen awards and the description of one. */
public class AwardsIT {

    @Test
    public void listsTheAwardsAndDescribesOne() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.choose(5);
        phone.waitForScreen(12);
        assertTrue(phone.menuText().indexOf("Green master") >= 0);
        phone.choose(2);
        phone.waitForScreen(13);
        assertTrue(phone.menuText(), phone.menuText().indexOf("Award: ") >= 0);
        phone.press(Phone.RSK);
        phone.waitForScreen(12);
    }
}
