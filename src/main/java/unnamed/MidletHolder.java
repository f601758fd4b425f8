/*
 * Publishes the running MIDlet and its game canvas through static fields, makes that canvas the
 * current display, and relays pause, start and destroy to the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class MidletHolder extends MIDlet {
    public static MidletHolder instance;
    public static GameScreen2 screen;


    public MidletHolder(GameScreen2 canvas) {
        instance = this;
        MidletHolder.screen = canvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        screen.pauseGame();
    }

    protected void startApp() {
        screen.startLoop();
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopGame(true);
    }

}
