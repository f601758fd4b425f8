package unnamed;

/** A level as the player reaches it: every level opened with #6736, then picked in the hub. */
final class Levels {

    /**
     * Starts the level of hub slot 0-7 (keyMap order: levels 6, 9, 8, 15, 7, 4, 13, 12) and reads
     * its opening messages, whose text is appended to shown.
     */
    static Phone play(int slot, StringBuffer shown) throws Exception {
        Phone phone = Phone.toMainMenu();
        phone.type("#6736");
        HubIT.toHub(phone);
        start(phone, slot, shown);
        return phone;
    }

    /** From the hub, starts the level of hub slot 0-7 and reads its opening messages. */
    static void start(Phone phone, int slot, StringBuffer shown) throws Exception {
        while (((Integer) phone.engine("hubSlot")).intValue() != slot) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE);
        phone.waitForPhase(8);
        phone.waitFor("the opening message", new Phone.Check() {
            public boolean ok(Phone p) throws Exception {
                return dialogOpen(p);
            }
        }, 10000);
        readDialogs(phone, shown);
    }

    static boolean dialogOpen(Phone phone) throws Exception {
        return ((Boolean) phone.get(phone.engine("overlay"), "DialogScreen", "active")).booleanValue();
    }

    /** Reads every page of the messages on screen, turning them with the left soft key. */
    static void readDialogs(Phone phone, StringBuffer shown) throws Exception {
        for (int i = 0; i < 20 && dialogOpen(phone); i++) {
            char[][] lines = (char[][]) phone.get(phone.engine("overlay"), "MessageBox", "lines");
            for (int j = 0; lines != null && j < lines.length; j++) {
                shown.append(lines[j]).append(' ');
            }
            phone.press(Phone.LSK);
        }
    }

    static Object scene(Phone phone) throws Exception {
        return phone.get(phone.screen, "GameScreen", "currentScene");
    }

    static int field(Phone phone, String name) throws Exception {
        return ((Integer) phone.get(scene(phone), "BaseScene", name)).intValue();
    }

    /** Pauses with the right soft key and resumes from the pause menu. */
    static void pauseAndResume(Phone phone) throws Exception {
        phone.press(Phone.RSK);
        phone.waitForScreen(47);
        phone.choose(0);
        phone.waitForPhase(8);
    }

    /** Ends the level from the pause menu and waits for the hub, where its result is told. */
    static void endLevel(Phone phone) throws Exception {
        fromPauseMenu(phone, 1, 48, 7);
    }

    /** Quits the level from the pause menu, which counts a retry, and waits for the main menu. */
    static void quit(Phone phone) throws Exception {
        fromPauseMenu(phone, 4, 49, 6);
    }

    /** Picks an item of the pause menu, confirms it on its question and waits for the next screen. */
    static void fromPauseMenu(Phone phone, int item, int question, int next) throws Exception {
        phone.press(Phone.RSK);
        phone.waitForScreen(47);
        phone.choose(item);
        phone.waitForScreen(question);
        phone.press(Phone.FIRE);
        phone.waitForScreen(next);
    }

    /** Keeps pressing the keys in turn, reading any message, until the check holds. */
    static void playUntil(Phone phone, String what, int[] keys, Phone.Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        for (int i = 0; !check.ok(phone); i++) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            if (dialogOpen(phone)) {
                phone.press(Phone.LSK);
            } else {
                phone.press(keys[i % keys.length]);
            }
        }
    }
}
