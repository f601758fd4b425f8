/*
 * Walks the help menu reached by main menu item 8: its items 0, 1 and 2 each open their own page,
 * which is checked by a phrase of its text, and the right soft key returns to the help menu
 * between pages.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help: how to play, the controls, and About with the name, version and vendor of the JAD. */
public class HelpIT {

    @Test
    public void showsTheHelpPagesAndAbout() throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.choose(8);
        phone.waitForScreen(20);
        phone.choose(0);
        phone.waitForScreen(21);
        assertTrue(phone.menuText().indexOf("Pick a level") >= 0);
        phone.press(Phone.RSK);
        phone.waitForScreen(20);
        phone.choose(1);
        phone.waitForScreen(22);
        assertTrue("the pause key's label", phone.menuText().indexOf("Menu pauses") >= 0);
        phone.press(Phone.RSK);
        phone.waitForScreen(20);
        phone.choose(2);
        phone.waitForScreen(23);
        // The About text is broken over lines, so newlines become spaces before the phrase is
        // searched for.
        String about = phone.menuText().replace('\n', ' ');
        assertTrue(about, about.indexOf("Green Challenge version 1.0.0 by Ixtatec") >= 0);
    }
}
