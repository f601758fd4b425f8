package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/**
 * The record stores "a" (progress) and "b" (settings) are written when the game ends, progress
 * also when a level ends, and read back at the next start. Each start runs in a JVM of its own,
 * with the stores in files.
 */
public class SavesIT {

    @Test
    public void theNextStartReadsBackProgressAndSettings() throws Exception {
        Phone.deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        assertEquals("first run", 0, run(SavesIT.class, "write"));
        assertEquals("a level quit, then the phone turned off", 0, run(SavesIT.class, "quit"));
        assertEquals("last run", 0, run(SavesIT.class, "read"));
    }

    /** Runs the main method of a test class in a JVM of its own, with the given step. */
    static int run(Class main, String step) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new String[] {
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + System.getProperty("user.home"),
            "-Dsun.reflect.inflationThreshold=2147483647",
            "-cp", System.getProperty("java.class.path"), main.getName(), step});
        pb.inheritIO();
        Process process = pb.start();
        if (!process.waitFor(60, java.util.concurrent.TimeUnit.SECONDS)) {
            process.destroy();
            return -1;
        }
        return process.exitValue();
    }

    /**
     * write: sound on, every level open, then Exit. quit: level 8 quit from its pause menu, then
     * the game ends without Exit. read: all three are back.
     */
    public static void main(String[] args) throws Exception {
        try {
            step(args[0]);
        } finally {
            System.exit(2);
        }
    }

    static void step(String step) throws Exception {
        Phone phone = Phone.startWith("file");
        phone.waitForScreen(1);
        if (step.equals("write")) {
            phone.press(Phone.UP);
            phone.press('5');
            phone.waitForScreen(5);
            phone.press('5');
            phone.waitForScreen(6);
            phone.type("#6736");
            phone.choose(10);
            phone.waitForScreen(24);
            phone.press(Phone.LSK);
            ((Thread) phone.engine("gameThread")).join(5000);
            System.exit(0);
        }
        if (step.equals("quit")) {
            HubIT.toHub(Phone.toMainMenu(phone));
            Levels.start(phone, 2, new StringBuffer());
            phone.type("123456789");
            Levels.readDialogs(phone, new StringBuffer());
            Levels.quit(phone);
            System.exit(0);
        }
        boolean soundOn = phone.selectedItem() == 0 && Boolean.TRUE.equals(phone.engine("soundOn"));
        boolean unlocked = (phone.getInt("GameScreen", "unlockMask") & 255) == 255;
        boolean retried = ((short[]) phone.get("GameScreen", "levelRetries"))[8] == 1;
        System.out.println("sound on: " + soundOn + ", every level open: " + unlocked + ", level 8 retried: " + retried);
        System.exit(soundOn && unlocked && retried ? 0 : 1);
    }
}
