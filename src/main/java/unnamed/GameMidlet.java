/*
 * Binds the MIDlet lifecycle to one game canvas, stored with the MIDlet in static fields, and
 * forwards start, pause and destroy calls to it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {

    public static GameMidlet instance;
    public static GameEngineCanvas screen;

    public GameMidlet(GameEngineCanvas game) {
        instance = this;
        screen = game;
        Display.getDisplay(this).setCurrent(screen);

    }

    protected void destroyApp(boolean unconditional) {
        // Always passes true, whatever the unconditional flag says.
        screen.stopGame(true);
    }

    protected void startApp() {
        screen.startGame();
    }

    protected void pauseApp() {
        screen.pauseGame();
    }
}
