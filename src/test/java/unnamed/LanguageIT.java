package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The language list of the first start: French picked there turns the menus into French, and the
 * choice is back at the next start, from record store "b", without the list. There Options turns
 * the menus back into English at once. Each start runs in a JVM of its own, with the stores in
 * files.
 */
public class LanguageIT {

    @Test
    public void frenchPickedAtTheFirstStartIsKeptAndOptionsTurnsItBack() throws Exception {
        Phone.deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        assertEquals("first start, French picked in the list", 0, SavesIT.run(LanguageIT.class, "pick"));
        assertEquals("next start, no list, still French", 0, SavesIT.run(LanguageIT.class, "next"));
    }

    /** pick: French picked in the list of a first start. next: no list, French, then English. */
    public static void main(String[] args) throws Exception {
        try {
            Phone phone = Phone.toMainMenu(Phone.startWith("file", args[0].equals("pick") ? 1 : -1));
            expect(phone, "Jouer", "Oui");
            if (args[0].equals("next")) {
                phone.choose(4);
                phone.waitForScreen(11);
                expect(phone, "Langue", "Retour");
                phone.choose(0);
                phone.waitForScreen(26);
                phone.choose(0);
                phone.waitForScreen(11);
                expect(phone, "Sound: off", "Back");
            }
            System.exit(0);
        } finally {
            System.exit(2);
        }
    }

    /** The menu on screen shows the text, and the label of its right soft key. */
    static void expect(Phone phone, String text, String rightSoftKey) throws Exception {
        Object menu = phone.engine("currentMenu");
        String right = new String((char[]) menu.getClass().getMethod("getSlot", int.class).invoke(menu, new Integer(5)));
        if (phone.menuText().indexOf(text) < 0 || !right.equals(rightSoftKey)) {
            System.out.println("expected " + text + " and " + rightSoftKey + ", shown: " + phone.menuText() + right);
            System.exit(1);
        }
    }
}
