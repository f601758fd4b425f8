package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The constructor publishes the instance and canvas statically and makes the canvas the current
 * display.
 */
public abstract class AppMidlet extends MIDlet {
    public static AppMidlet instance;
    public static TextEntryCanvas screen;


    public AppMidlet(TextEntryCanvas canvas) {
        instance = this;
        AppMidlet.screen = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Lifecycle calls are forwarded to the canvas's game controls.
     */
    protected void pauseApp() {
        screen.pauseGame();
    }

    protected void startApp() {
        screen.resumeGame();
    }

    protected void destroyApp(boolean unconditional) {
        screen.shutdown(true);
    }

}
