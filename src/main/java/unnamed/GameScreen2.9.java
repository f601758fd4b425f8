package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {
    private static boolean initialized;

    public static final int[] keyMap = {6, 9, 8, 15, 7, 4, 13, 12};
    private static int[] keyCodesA = {17, 4};
    private static int[] fireKeyCodes = {18, 6};
    private static int[] downKeys = {15, 2};
    private static int[] downKeys2 = {16, 8};

    private int[] data;
    private boolean started;
    private boolean shown;
    private volatile boolean running;
    private Thread gameThread;
    private long lastTime;
    private volatile int currentState;
    private boolean paused;
    private int cursorRow;
    private int playingIndex;
    private String[] menuLabels;
    private String[] menuValues;
    private Object lock;
    private char[][] textSlots;
    private int selectedIndex;
    private int scrollOffset;
    private StringBuffer textBuffer;
    private Vector messages;
    private TextRenderer font2;
    private final Object syncLock;

    private char[] titleText;
    private int textWidth;
    private char[] inputText;
    private char[] inputHint;
    private Menu activeCursor;
    private long startTime;
    private boolean autoPlay;
    private InputHandler inputHandler;
    private Listener listener;
    private int levelNumber;
    private int focusIndex;
    private int gameMode;
    public boolean enabled;
    private char[] hintText2;
    private char[] hintTextAlt;
    public Engine engine;
    private int defaultState;
    private int[] lineWidths;
    private char[][] lineTexts;
    private int cursorIndex;
    private boolean animated;

    private int[] buttonCounts;
    private int levelIndex;
    private int lastTickCount;
    private int mapWidth;
    private int mapHeight;
    private TileMap mapTiles;

    private byte[] currentImageBytes;

    private String[] durationLabels;
    private int[] itemIds;
    private int[] iconFrameIds;
    private char[] hudText;
    private boolean busy;
    private int[] rankPoints;
    private int rankTotal;

    private TextRenderer font;
    private char[] labelA;
    private char[] backText;
    private char[] labelC;
    private char[] cancelText;
    private char[] exitText;
    private char[] altText2;
    private char[] backText2;
    private char[] extraText;

    // Fills the table with its default names and scores
    private void initKeyStates() {
        // Both arrays hold exactly the ten rows inserted below, so adding a default row means
        // enlarging them.
        this.lineTexts = new char[10][];
        this.lineWidths = new int[10];
        this.insertLine("ACE".toCharArray(), 100000);
        this.insertLine("BOB".toCharArray(), 90000);
        this.insertLine("CLEO".toCharArray(), 80000);
        this.insertLine("DAN".toCharArray(), 70000);
        this.insertLine("EMMA".toCharArray(), 60000);
        this.insertLine("FIN".toCharArray(), 40000);
        this.insertLine("GUS".toCharArray(), 20000);
        this.insertLine("HOLY".toCharArray(), 10000);
        this.insertLine("IVO".toCharArray(), 5000);
        this.insertLine("JUNO".toCharArray(), 1000);
        this.extraText = new char[0];
        // The value -1 means no level and no focused entry.
        this.levelNumber = -1;
        this.focusIndex = -1;
    }

    /**
     * Phases 1 to 6 pass keys 17, 19, 21, 22, 23, 42, 52 and 53 on to changeScene, phases 7 and 9
     * pass only 21 and 22, and every other phase ignores the key.
     */
    private void handleKeyPress(final Menu obj, final int n) {
        int p;
        if ((p = this.getPhase()) == 1 || p == 2 || p == 3 || p == 4 || p == 5 || p == 6) {
            if (n != 22 && n != 21 && n != 23 && n != 17 && n != 19) {
                if (n == 42 || n == 52 || n == 53) {
                    this.changeScene(n);
                }
                return;
            }
            this.changeScene(n);
        }
        else if (p == 7 || p == 9) {
            if (n == 22 || n == 21) {
                this.changeScene(n);
            }
        }
    }

    /**
     * Commands act only in phases 5 and 6, except that phase 7 advances its phase on command 47.
     */
    private void handleCommand(final Menu obj, final int n, final Object obj2) {
        final int p = this.getPhase();
        if (p != 5 && p != 6) {
            if (p == 7) {
                if (n == 47) {
                    this.advancePhase();
                }
            }
            return;
        }
        switch (n) {
            case 16: {
                // Labels are matched by reference, so only the exact char array held in the field
                // matches, not another array with the same text.
                if (obj2 == this.cancelText) {
                    this.selectItem(-1);
                    this.saveGame(-1);
                    this.clearInput();
                    // getAppProperty returns null when the descriptor lacks this property, and
                    // that null is passed on as it is.
                    this.openUrl(((MIDlet) MidletHolder.midlet).getAppProperty("UNITYGAMECATALOGURL"));
                    this.changeScene(6);
                    return;
                }
                break;
            }
            case 24: {
                if (obj2 == this.cancelText) {
                    this.setRunning(false);
                    return;
                }
                break;
            }
            case 27: {
                if (obj2 == this.cancelText) {
                    // With a pending event and no autoplay, the built label replaces the top state
                    // with state 9 instead of opening scene 28.
                    if (this.hasPendingEvent() && !this.autoPlay) {
                        this.extraText = this.buildLabel(false);
                        this.replaceTopState(9);
                        return;
                    }
                    this.changeScene(28);
                    return;
                }
                else if (obj2 == this.exitText) {
                    this.changeScene(6);
                    return;
                }
                break;
            }
            case 14: {
                this.changeScene(11);
                return;
            }
            case 28: {
                if (obj2 == this.labelC) {
                    // An empty input is ignored, so state 9 is never entered with an empty name.
                    if (this.inputText.length > 0) {
                        this.extraText = this.inputText;
                        this.replaceTopState(9);
                    }
                }
                else if (obj2 == this.altText2) {
                    this.deleteLastChar();
                }
                else if (obj2 == this.backText) {
                    this.changeScene(6);
                }
                break;
            }
            default: {
                // All the remaining commands take effect only while an event is pending; otherwise
                // they do nothing.
                if (this.hasPendingEvent()) {
                    switch (n) {
                        case 30: {
                            this.resetController();
                            this.changeScene(this.defaultState);
                            break;
                        }
                        case 32: {
                            if (obj2 == this.labelC) {
                                // The first entry opens scene 33, and any other entry turns
                                // autoplay on and goes to scene 5.
                                if (obj.getSelectedIndex() == 0) {
                                    this.changeScene(33);
                                }
                                else {
                                    this.autoPlay = true;
                                    this.changeScene(5);
                                }
                                break;
                            }
                            break;
                        }
                        case 31: {
                            this.autoPlay = false;
                            this.changeScene(5);
                            break;
                        }
                        case 33:
                        case 34: {
                            if (obj2 == this.labelC) {
                                // The hint text is sent only in game mode 2; every other mode
                                // sends null in its place.
                                this.inputHandler.submit(new String(this.inputText), (this.gameMode == 2) ? new String(this.inputHint) : null, this.listener);
                                this.applyOffset(n, n);
                            }
                            else if (obj2 == this.altText2) {
                                // Scene 34 deletes from the secondary field and scene 33 from the
                                // main input.
                                if (n == 34) {
                                    this.deleteLastSecondary();
                                }
                                else {
                                    this.deleteLastChar();
                                }
                            }
                            else if (obj2 == this.backText) {
                                this.changeScene(32);
                            }
                            break;
                        }
                        case 38: {
                            if (obj2 == this.labelC) {
                                final int d = obj.getSelectedIndex();
                                this.flushPendingCommand();
                                // The count is taken from the end of the list: selected index 0
                                // fetches 10, and index 3 fetches 7.
                                this.inputHandler.fetch(10 - d, null, this.listener);
                                this.applyOffset(38, 38);
                            }
                            else {
                                this.changeScene(43);
                            }
                            break;
                        }
                        case 51: {
                            if (obj2 == this.cancelText) {
                                this.applyOffset(51, 6);
                                this.onKeyAction(this.cursorIndex);
                                break;
                            }
                            this.replaceTopState(5);
                            break;
                        }
                    }
                    break;
                }
                break;
            }
        }
    }

    private void drawMessages(final Graphics graphics, final char[] array, final char[] array2) {
        // Labels sit one font height above y 208, for example at y 192 with a 16 pixel font.
        final int n = 208 - this.font.height;
        // Both labels are drawn in white (0xFFFFFF).
        graphics.setColor(16777215);
        if (array != null) {
            this.font.drawChars(graphics, array, 0, array.length, 1, n, 20);
        }
        if (array2 != null) {
            final TextRenderer font = this.font;
            final int length = array2.length;
            // The right label ends at x 175 on a 176 pixel line: a 40 pixel label starts at x 135.
            // Anchor 20 is TOP | LEFT.
            font.drawChars(graphics, array2, 0, length, 176 - this.font.charsWidth(array2, 0, array2.length) - 1, n, 20);
        }
    }

    public final TextRenderer getFont() {
        return this.font;
    }

    public final char[] getLeftLabel() {
        return this.exitText;
    }

    public final char[] getRightLabel2() {
        return this.labelA;
    }

    public final char[] getSelectLabel() {
        return this.cancelText;
    }

    public final char[] getTitle() {
        return this.backText2;
    }

    public void pointerPressed(final int n, final int n2) {
    }

    public void pointerDragged(final int n, final int n2) {
    }

    public void pointerReleased(final int n, final int n2) {
    }

    /**
     * A null image only logs a message and draws nothing. Transform 0 draws the region unrotated,
     * with its top left corner at the destination.
     */
    public final void paintImageFrame(final Graphics g, final Image src, final int x_src, final int y_src, final int width, final int height, final int x_dest, final int y_dest) {
        if (src == null) {
            System.out.println("paintImageBankFrame() - Error : NULL IMAGE ");
            return;
        }
        g.drawRegion(src, x_src, y_src, width, height, 0, x_dest, y_dest, 20);
    }

    static {
        GameScreen2.initialized = false;
    }

    public GameScreen2() {
        // With false, key events still reach the key handlers as well as the key state polling.
        super(false);
        this.setFullScreenMode(true);
        this.lastTime = -1L;
        this.currentState = 0;
        new Object();
        this.paused = false;
        // The value -1 in these fields means that nothing is selected yet.
        this.cursorRow = -1;
        this.playingIndex = -1;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.messages = new Vector();
        this.syncLock = new Object();
        this.textSlots = new char[3][];
        this.setupDefaults();
        this.addOption("#7377");
        this.addOption("#2006");
        this.running = true;
        this.enabled = true;
        this.hintText2 = null;
        this.hintTextAlt = null;
        this.animated = true;
        this.buttonCounts = new int[4];
        this.levelIndex = 0;
        this.lastTickCount = 0;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.mapTiles = null;
        this.currentImageBytes = null;
        // There are 26 labels, and indexes 24 and 25 both read "24m", so the highest index still
        // shows 24 minutes.
        this.durationLabels = new String[] { "0m", "1m", "2m", "3m", "4m", "5m", "6m", "7m", "8m", "9m", "10m", "11m", "12m", "13m", "14m", "15m", "16m", "17m", "18m", "19m", "20m", "21m", "22m", "23m", "24m", "24m" };
        // itemIds and iconFrameIds are parallel tables of 20 entries each, indexed by the same
        // value, so they must stay the same length.
        this.itemIds = new int[] { -1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662, -1, -1, 65660, 65661, -1, 65665, 65665, 65665, 65665,
                65665 };
        this.iconFrameIds = new int[] { 0, 0, 0, 0, 0, 0, 5, 6, 1, 3, 0, 0, 2, 4, 0, 7, 0, 0, 0, 0 };
        this.hudText = null;
        this.busy = false;
        // This holds ten entries, the same count as the default table.
        this.rankPoints = new int[10];
        this.rankTotal = 0;
    }
}
