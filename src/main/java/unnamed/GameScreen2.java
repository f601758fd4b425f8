package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Abstract canvas that keeps per-key state, plays registered sound resources, lays out wrapped
 * text and saves state to the record stores "a" and "b". Subclasses supply the scene hooks
 * declared below.
 */
public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {
    private static boolean initialized = false;
    private int[] pageOffsets;
    private boolean dirty;
    private boolean paused;
    private volatile boolean running;
    private Thread gameThread;
    private long lastTime;
    private volatile int currentState;
    private boolean altLayout;
    private int cursorRow;
    private int playingIndex;
    private String[] menuLabels;
    private String[] soundTypes;
    private int[] menuIds;
    private Player player;
    private Object lock;
    private byte[] cellStates;
    private byte[] prevCellStates;
    private int tickCounter;
    private long timestamp;
    private char[][] textLines;
    private int scrollOffset;
    private int elapsedTicks;
    private StringBuffer textBuffer;
    private Vector messages;
    private TextRenderer font2;
    private final Object syncLock;
    private static int[] actionKeys;
    private static int[] keyCodesA;
    private static int[] fireKeyCodes;
    private static int[] downKeys;
    private static int[] downKeys2;
    private char[] statusText;
    private char[] hintText;
    private int cursorPos;
    private int optionCount;
    private char[][] keyTable;
    private char[] altKeyTable;
    private int pendingRows;
    private boolean inputDirty;
    private int boxWidth;
    private int lineCount;
    private char[] inputText;
    private char[] inputHint;
    private boolean editing;
    private int columnWidth;
    private boolean wrapping;
    private short[] cellData;
    private int cellStride;
    private SpriteAnimator animMe;
    private SpriteAnimator animPf;
    private int screens;
    private long lastTick;
    private long startTick;
    private Vector pendingEvents;
    private char[] cachedText;
    private boolean autoPlay;
    private InputHandler inputHandler;
    private Listener listener;
    private char[] bufferChars;
    private int bufferLength;
    private Displayable2 displayable;
    private String[] itemNames;
    private int levelNumber;
    private int gameMode;
    private int selectedIndex;
    private boolean showHints;
    private int focusIndex2;
    private char[][] hintLines;
    private char[] langOffsets;
    private char[][][] frameText;
    private int inputMode;
    public boolean keysHeld;
    private char[] hintText2;
    private char[] hintTextAlt;
    public DialogScreen overlay;
    private DialogScreen dialogBox;
    private char[][] extraLines;
    private int cursorMax;
    private int maxFrames;
    private int cursorIndex;
    private int[] lineOffsets;
    private char[][] lineTexts;
    private int frameHeight;
    private int msTotal;
    private Image background;
    private boolean animated;
    private int animationStep;
    private boolean catalogAvailable;
    private int alpha;
    public static final int[] keyMap;
    private SpriteSet iconBank;
    private SpriteSet overlayBank;
    private TileMap mapTiles;
    private TileMap bgMap;
    private DrawItem focusNode;
    private byte[] byteBuffer;
    private byte[][] byteRows;
    private boolean dirtyFlag;
    private int[] buttonCounts;
    private int difficulty;
    private int menuPhase;
    private int defaultState;
    private int extraWidth;
    private int ms;
    private int extraHeight;
    private int barY;
    private int iconSpacingX;
    private int iconOffsetX;
    private int footerY;
    private int levelIndex;
    private int mapWidth;
    private int mapHeight;
    private int cursorTick;
    private int combo;
    private int currentLives;
    private int rowCount;
    private int starCount;
    private int iconX;
    private int hintY;
    private int endX;
    private int endY;
    private int buttonY1;
    private int buttonX2;
    private GameObject activeObject;
    private int buttonY2;
    private int iconSpacingY;
    private int hintPosY;
    private SpriteSet extraSprites;
    private TileMap overlayMap;
    private long now;
    private long deadline;
    private byte[] currentImageBytes;
    private String[] durationLabels;
    private int[] itemIds;
    private int[] eventQueue;
    private char[] hudText;
    private int itemCount;
    private int freeHeight;
    private GameObject selectedObject;
    private int lastLaneIndex;
    private boolean busy;
    private int[] rankPoints;
    private int bgHeight;
    private int timerTick;
    private int idleCount;
    private boolean rankVisible;
    private int[] scoreTable;
    private int queueHead;
    private TextRenderer font;
    private Image backgroundImage;
    private Image backgroundImage2;
    private char[] labelA;
    private char[] backText;
    private char[] labelC;
    private char[] cancelText;
    private char[] exitText;
    private char[] aboutChars;
    private char[] altText;
    private char[] altText2;
    private char[] confirmText;
    private char[] errorChars;
    private char[] backText2;
    private char[] leftLabel;
    private char[] msgEnd;
    private char[] extraText;
    private int footerHeight;
    private Image cachedImage;
    private static boolean cheatsOn;

    public abstract void updateScene();

    public abstract void loadResources();

    public abstract void resetScene();

    public abstract void drawState(Graphics g);

    public abstract void drawOverlay(Graphics g);

    public abstract void startScene();

    public abstract void endScene();

    public abstract void onExit();

    public abstract void clearScene();

    /**
     * Final and empty, so subclasses cannot react to a canvas resize.
     */
    public final void sizeChanged(int w, int h) {
    }

    // The resource starts with the page count and the number of strings in each page.
    private char[][] loadPage(String resource, int pageIndex) {
        // Stays null if reading fails before the array is allocated. A failure after that returns
        // the array with its unread rows left null.
        char[][] lines = (char[][])null;
        try {
            DataInputStream is = GreenChallenge.openResource(resource);

            try {
                int pageCount = is.readUnsignedByte();
                this.pageOffsets = new int[pageCount + 1];
                int offset = 0;

                int pageHasOverflow;
                // Offsets are running totals of the per-page counts. For example, counts 3 and 2
                // give pageOffsets {0, 3, 5}, so page 1 is strings 3 to 4.
                for(pageHasOverflow = 0; pageHasOverflow < pageCount; ++pageHasOverflow) {
                    offset += is.readShort();
                    this.pageOffsets[pageHasOverflow + 1] = offset;
                }

                // pageIndex must be below the page count. Otherwise the index error is swallowed
                // and null is returned.
                int pageStart = this.pageOffsets[pageIndex];
                int pageEnd;
                lines = new char[(pageEnd = this.pageOffsets[pageIndex + 1]) - pageStart][];
                int lineIndex = 0;
                pageHasOverflow = 0;

                // UTF strings have variable length, so every string before the page has to be read
                // and discarded. Reading stops at pageEnd, so later pages are never touched.
                for(String line = null; pageHasOverflow < pageEnd && (line = is.readUTF()) != null; ++pageHasOverflow) {
                    if (pageHasOverflow >= pageStart) {
                        lines[lineIndex++] = line.toCharArray();
                    }
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
        }

        return lines;
    }

    // Replaces "$n" with args[n], then breaks the text into lines no wider than W,
    // honouring soft hyphens and zero-width break points.
    public static char[][] layoutLine(TextRenderer font, char[] text, int W, char[][] args) {
        // Only single digits are recognised, so at most ten arguments. A digit not below
        // args.length is left in the text. For example, "Score $0" with args {"12"} gives "Score
        // 12".
        if (args != null && args.length > 0) {
            int end = text.length;
            int paramValue = 0;
            StringBuffer jam = new StringBuffer();
            int q = 0;

            for(int alreadySet = 0; alreadySet < end; ++alreadySet) {
                char c;
                if ((c = text[alreadySet]) == '$') {
                    paramValue = 1;
                } else {
                    int param;
                    if (paramValue != 0 && c >= '0' && c <= '9' && (param = c - 48) < args.length) {
                        int strLen = alreadySet - 1 - q;
                        if (text.length != 0) {
                            jam.append(text, q, strLen);
                        }

                        char[] paraText = args[param];
                        if (paraText.length != 0) {
                            jam.append(paraText, 0, paraText.length);
                        }

                        q = alreadySet + 1;
                        paramValue = 0;
                    }
                }
            }

            int remainder = end - q;
            if (text.length != 0) {
                jam.append(text, q, remainder);
            }

            char[] expanded = new char[jam.length()];
            if (jam.length() != 0) {
                jam.getChars(0, jam.length(), expanded, 0);
            }

            text = expanded;
        }

        int len = text.length;
        Vector lines = new Vector(10);
        int p;
        int s;
        // Empty text still yields one empty line, never zero lines.
        if (text.length == 0) {
            lines.addElement(text);
        } else {
            StringBuffer buf = new StringBuffer();
            int bufP = 0;
            p = 0;
            int bufPI = 0;

            for(s = 0; s < len; ++s) {
                char ch = text[s];
                boolean split = false;
                // Newlines and the break markers 130, 8203 and 173 never reach the output. They
                // only mark where a line may end.
                if (ch != '\n' && ch != 130 && ch != 8203 && ch != 173) {
                    buf.append(ch);
                }

                // buf holds the whole current line, so w below is the width of the line so far,
                // not of the word alone.
                if (ch == ' ' || s == len - 1 || ch == '\n') {
                    int wlen = buf.length();
                    // The trailing space is not counted in the measured width.
                    if (ch == ' ') {
                        --wlen;
                    }

                    char[] word = new char[wlen];
                    if (wlen != 0) {
                        buf.getChars(0, wlen, word, 0);
                    }

                    int w = font.charsWidth(word, 0, wlen);
                    if (w > W) {
                        // p is 0 when this line has no earlier space. The only choice then is to
                        // split inside the word, scanning back for a break marker whose head still
                        // fits.
                        if (p == 0) {
                            int reversePos = 0;
                            boolean done = false;

                            int hyW;
                            int hypLen;
                            for(hypLen = 0; hypLen < s - bufP - p; ++hypLen) {
                                if (text[s - hypLen] != 130 && text[s - hypLen] != 8203 && text[s - hypLen] != 173) {
                                    ++reversePos;
                                } else {
                                    char[] hypHyphen;
                                    // A soft hyphen break shows a '-', so the head must fit in W
                                    // minus the hyphen's width.
                                    if (text[s - hypLen] == 173) {
                                        hypHyphen = new char[]{'-'};
                                        hyW = font.charsWidth(hypHyphen, 0, hypHyphen.length);
                                        if (font.charsWidth(word, 0, buf.length() - reversePos) <= W - hyW) {
                                            buf.delete(buf.length() - reversePos, buf.length());
                                            buf.append('-');
                                            s -= hypLen;
                                            done = true;
                                            break;
                                        }
                                    } else if (font.charsWidth(word, 0, buf.length() - reversePos) <= W) {
                                        buf.delete(buf.length() - reversePos, buf.length());
                                        s -= hypLen;
                                        done = true;
                                        break;
                                    }
                                }
                            }

                            if (!done) {
                                for(hypLen = p; hypLen < buf.length() - bufPI - 1; ++hypLen) {
                                    if (font.charsWidth(word, 0, hypLen) > W) {
                                        buf.delete(hypLen - 1, s - bufP + 1);
                                        s = bufP + (hypLen - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // Cut back to the last space and rewind s to it. After ++s the
                            // overflowing word restarts on the next line.
                            buf.delete(bufPI, buf.length());
                            s = p;
                        }

                        split = true;
                    } else if (s != len - 1 && ch != '\n') {
                        // Remember this space as the fallback break point for the current line.
                        p = s;
                        bufPI = buf.length() - 1;
                    } else {
                        split = true;
                    }
                }

                // bufP marks where the next line starts in text.
                if (split) {
                    int tlen = buf.length();
                    char[] t = new char[tlen];
                    if (tlen != 0) {
                        buf.getChars(0, tlen, t, 0);
                    }

                    buf = new StringBuffer();
                    lines.addElement(t);
                    p = 0;
                    bufPI = 0;
                    bufP = s + 1;
                }
            }
        }

        char[][] resultArray = new char[lines.size()][];

        for(int a = 0; a < lines.size(); ++a) {
            resultArray[a] = (char[])((char[])lines.elementAt(a));
        }

        return resultArray;
    }

    public final boolean saveGame(int handle) {
        boolean result = false;
        // Handles above 4 are refused. Nothing is written unless dirty is set. A refusal or any
        // write failure returns false.
        if (handle <= 4) {
            if (!this.dirty) {
                result = false;
            } else {
                ByteArrayOutputStream jam = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(jam);

                try {
                    try {
                        this.writeState(dos);
                        dos.flush();
                        result = this.checkSignature(jam.toByteArray(), "a");
                    } finally {
                        dos.close();
                    }
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Writes record store "b" only while paused is set, and returns false otherwise.
     */
    private boolean isAtLimit(int handle) {
        boolean result = false;
        if (!this.paused) {
            result = false;
        } else {
            ByteArrayOutputStream jam = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(jam);

            try {
                try {
                    // Record layout is a boolean followed by an int. A reader must use the same
                    // order.
                    dos.writeBoolean(this.altLayout);
                    dos.writeInt(this.focusIndex2);
                    dos.flush();
                    result = this.checkSignature(jam.toByteArray(), "b");
                } finally {
                    dos.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    // Recreates the record store so that it holds the buffer as its only record.
    private static boolean checkSignature(byte[] buffer, String name) {
        boolean result = true;

        try {
            try {
                // Deleting first leaves the store holding only this record. The failure is ignored
                // because the store may not exist yet.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }

            RecordStore rs = RecordStore.openRecordStore(name, true);

            try {
                // A freshly created store is empty, so addRecord makes record 1. setRecord covers
                // a store whose deletion failed.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(buffer, 0, buffer.length);
                } else {
                    rs.setRecord(1, buffer, 0, buffer.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Does not create the store. Returns null if it is absent or on any read failure.
     */
    private static byte[] decodeText(String key) {
        byte[] result = (byte[])null;

        try {
            RecordStore rs = RecordStore.openRecordStore(key, false);

            try {
                result = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        return result;
    }

    public final long getStartTime() {
        return this.lastTime;
    }

    public final synchronized void startLoop() {
        // The thread is created once and only while running. Every later call goes through
        // waitForResume instead.
        if (this.gameThread == null && this.running) {
            this.currentState = 0;
            (this.gameThread = new Thread(this)).start();
        } else {
            this.waitForResume();
        }
    }

    private synchronized void waitForResume() {
        // State 1 becomes 3, and 3 is left alone. Any other state is reset to 0 and waiting
        // threads are woken.
        if (this.currentState == 1) {
            this.currentState = 3;
        } else if (this.currentState != 3) {
            this.currentState = 0;
            this.notifyAll();
        }
    }

    public final synchronized void pauseGame() {
        // Only the first pause is recorded, since lastTime is replaced only while it is -1.
        if (this.lastTime == -1L) {
            this.lastTime = System.currentTimeMillis();
        }

        this.clearInput();
        // State 2 is never overwritten by a pause.
        if (this.running && this.currentState != 2) {
            this.currentState = 1;
        }

    }

    public final void setRunning(boolean running) {
        // The argument is ignored, so this always stops the loop.
        this.running = false;
        this.waitForResume();
        int delta = (int) GameScreen.deleteLastChar();
        // Folds delta into an average over levelScore earlier values, with integer division. For
        // example, an average of 10 with levelScore 4 and delta 20 gives (40 + 20) / 5 = 12.
        GameScreen.totalAttempts = (GameScreen.totalAttempts * GameScreen.levelScore + delta) / (GameScreen.levelScore + 1);
        // With cheatsOn, both stores are deleted instead of written, so no progress is kept.
        if (!cheatsOn) {
            this.saveGame(-1);
            this.isAtLimit(-1);
        } else {
            try {
                RecordStore.deleteRecordStore("a");
                RecordStore.deleteRecordStore("b");
            } catch (Exception e) {
            }
        }

    }

    public final void showNotify() {
        // After hideNotify, the game stays paused here until key 53 ('5') is released.
        if (initialized) {
            return;
        }
        this.waitForResume();
    }

    public final void hideNotify() {
        initialized = true;
        this.pauseGame();
    }

    public final boolean matchesAt(String label, String fileName, int maxLoop) {
        try {
            // Returns false when the arrays are not allocated or the slot is out of range.
            this.menuLabels[maxLoop] = label;
            this.soundTypes[maxLoop] = fileName;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void moveCursor(int index, int flag) {
        if (this.altLayout && this.canMove(index)) {
            try {
                if (this.playingIndex != -1) {
                    if (this.player != null) {
                        // Selecting the sound that is already playing restarts it from time 0
                        // instead of reloading it.
                        if (index == this.playingIndex) {
                            this.player.stop();
                            this.player.setMediaTime(0L);
                            this.player.setLoopCount(this.menuIds[index]);
                            this.player.start();
                            return;
                        }

                        // 400 is Player.STARTED. While cursorRow is positive, a sound that is
                        // still playing is not interrupted.
                        if (this.cursorRow > 0 && this.player.getState() == 400) {
                            return;
                        }

                        // The old player is closed and 100 ms pass before the next one is created.
                        this.player.close();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }

                        this.player = (Player)null;
                    }

                    this.playingIndex = -1;
                    this.cursorRow = -1;
                }

                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.menuLabels[index]), this.soundTypes[index]);
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(this.menuIds[index]);
                VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                // The level is on the 0 to 100 scale.
                vc.setLevel(40);
                this.player.start();
                // playingIndex and cursorRow change only after start succeeds. Any failure above
                // is swallowed.
                this.playingIndex = index;
                this.cursorRow = 0;
            } catch (Exception e) {
            }

        }
    }

    private void scrollList(int index) {
        if (this.player != null && index == this.playingIndex) {
            this.playingIndex = -1;
            this.cursorRow = -1;
            this.player.close();
            this.player = (Player)null;
        }
    }

    private void clearInput() {
        if (this.player != null) {
            this.player.close();
            this.player = (Player)null;
        }
    }

    public final void resetLoopCount(int index, int value) {
        if (this.canMove(index)) {
            // A loop count of -1 makes the player loop indefinitely. value is not used.
            this.menuIds[index] = -1;
        }
    }

    private void setSoundEnabled(boolean enabled) {
        if (!(this.altLayout = enabled)) {
            this.clearInput();
        }

    }

    private boolean canMove(int index) {
        // A slot is usable only if it lies inside menuLabels and has a resource registered.
        return index >= 0 && this.menuLabels != null && index < this.menuLabels.length && this.menuLabels[index] != null;
    }

    private void initKeyStates() {
        this.cellStates = new byte[23];
        this.prevCellStates = new byte[23];
        this.lock = new Object();
    }

    // With bit 0x8000000 set the current key states are read and a pressed key is marked as held.
    public final boolean isKeyDown(int key) {
        // Bit 0x8000000 (134217728) is a flag and is masked off before indexing. The remaining key
        // must be a slot from 0 to 22.
        boolean isdown = (key & 134217728) == 0 ? false : true;
        key = key & -134217729;
        byte[] states = !isdown ? this.prevCellStates : this.cellStates;
        // With the flag set, the result is true at once if the previous snapshot already shows the
        // key. The recursive call reads prevCellStates.
        if (isdown && this.isKeyDown(key)) {
            return true;
        } else {
            // Down means bit 1 is set and bit 4 is clear.
            boolean result = (states[key] & 1) != 0 && (states[key] & 4) == 0;
            if (isdown && result) {
                states[key] = (byte)(states[key] | 2);
            }

            return result;
        }
    }

    public final boolean isKeyReleased(int key) {
        // The exact state 7 never counts.
        boolean result = this.prevCellStates[key] != 7 && ((this.prevCellStates[key] & 4) != 0 || (this.prevCellStates[key] & 1) != 0);
        return result;
    }

    public final void keyPressed(int keyCode) {
        if (initialized) {
            return;
        }
        // '#' starts a code entry and is itself appended, so typed codes begin with "#".
        if (keyCode == 35) {
            this.textBuffer = new StringBuffer();
        }

        if (this.textBuffer != null) {
            // Digits are accepted only until the entry reaches the longest registered option. '*'
            // and '#' are always appended, and any other key discards the entry.
            if ((this.textBuffer.length() >= this.elapsedTicks || keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
                this.textBuffer = (StringBuffer)null;
            } else {
                this.textBuffer.append((char)keyCode);
                int x;
                // A complete match selects that option's index.
                if ((x = this.messages.indexOf(this.textBuffer.toString())) != -1) {
                    this.textBuffer = (StringBuffer)null;
                    this.scrollOffset = x;
                }
            }
        }

        System.currentTimeMillis();
        this.moveSprite(keyCode, 1);
    }

    public final void keyReleased(int keyCode) {
        if (initialized) {
            if (keyCode == 53) {
                initialized = false;
                this.showNotify();
            }

        } else {
            this.moveSprite(keyCode, 2);
        }
    }

    // Maps the key code to a key slot and records a press (1) or a release (2).
    private void moveSprite(int keyCode, int state) {
        int index;
        // Digits map to slots 0 to 9, '*' to 10 and '#' to 11. The listed negative codes map to 14
        // to 22, and any other key is ignored.
        if (keyCode >= 48 && keyCode <= 57) {
            index = keyCode - 48;
        } else {
            switch (keyCode) {
                case -11:
                    index = 20;
                    break;
                case -8:
                    index = 19;
                    break;
                case -7:
                    index = 22;
                    break;
                case -6:
                    index = 21;
                    break;
                case -5:
                    index = 14;
                    break;
                case -4:
                    index = 18;
                    break;
                case -3:
                    index = 17;
                    break;
                case -2:
                    index = 16;
                    break;
                case -1:
                    index = 15;
                    break;
                case 35:
                    index = 11;
                    break;
                case 42:
                    index = 10;
                    break;
                default:
                    index = -1;
            }
        }

        // Key callbacks arrive on the platform's event thread, so slot updates are made under
        // lock.
        synchronized(this.lock) {
            if (index != -1) {
                // A press overwrites earlier bits with 1. A release only adds to a slot that
                // already has a state, so a release with no recorded press is dropped.
                if (state == 1) {
                    this.cellStates[index] = (byte)state;
                } else if (this.cellStates[index] != 0) {
                    this.cellStates[index] = (byte)(this.cellStates[index] | state);
                }
            }

        }
    }

    private void markKeysHeld() {
        // Adds bit 2 to every slot that has any state.
        for(int i = 0; i < 23; ++i) {
            if (this.cellStates[i] != 0) {
                this.cellStates[i] = (byte)(this.cellStates[i] | 2);
            }
        }

    }

    public final void addOption(String text) {
        this.messages.addElement(text);
        // elapsedTicks grows to the length of the longest option and caps code entry in
        // keyPressed.
        this.elapsedTicks = Math.max(text.length(), this.elapsedTicks);
    }

    static {
        // Each pair joins a slot from the negative key codes with a digit slot. For example, 14
        // comes from -5 and 5 is the '5' key.
        actionKeys = new int[]{14, 5};
        keyCodesA = new int[]{17, 4};
        fireKeyCodes = new int[]{18, 6};
        downKeys = new int[]{15, 2};
        downKeys2 = new int[]{16, 8};
        keyMap = new int[]{6, 9, 8, 15, 7, 4, 13, 12};
        String[] langSwitchMsgs = new String[]{"Switch to Portait", "Passe en mode portrait", "Passa a display verticale", "Ins Hochformat wechseln", "Cambiar a vertical"};
        cheatsOn = false;
    }
}
