/*
 * Runs a full-screen MIDP game canvas. A thread started by startLoop ticks at a fixed period. Each
 * tick it snapshots the key states that keyPressed and keyReleased record, drains a queue of
 * numbered loading commands, updates whatever the top of stateStack selects, and paints. Every
 * push, pop or replace of stateStack goes through addEvent, which queues loading commands,
 * switches music and calls changeScene. changeScene builds the menu model, a ScoreClient, for a
 * screen id from text pages loaded out of resources, and run and paint both hold syncLock while
 * they read or change it. Progress, high scores and settings go to two record stores through
 * saveGame and saveSettings, and loading commands 9 and 10 read them back; online scenes queue
 * requests on inputHandler and move on when a public reply method such as showDialog or
 * setLabelValue is called.
 */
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
import javax.microedition.lcdui.Font;
import java.io.IOException;
import java.io.ByteArrayInputStream;
import java.util.Random;

public abstract class GameScreen2 extends GameCanvas implements Runnable, GameListener {
    /**
     * Set by hideNotify and cleared only when key '5' is released. While it is set, paint draws
     * only the continue notice and keyPressed ignores input, so the game stays paused until the
     * player answers the notice.
     */
    private static boolean initialized;
    /**
     * Running totals of the per-page string counts read by loadPage. Entry p is the global index
     * of the first string on page p, and a final extra entry holds the total, so page p spans
     * pageOffsets[p] to pageOffsets[p + 1]. For example, counts 5 and 3 give {0, 5, 8}.
     */
    private int[] pageOffsets;
    /**
     * Set by loading command 9 after the saved record has been read, or found missing. saveGame
     * writes nothing before that, so an early save cannot replace stored progress with unloaded
     * defaults.
     */
    private boolean dirty;
    /**
     * Set by loading command 10 once the settings record has been handled. saveSettings refuses to
     * write before that, for the same reason as dirty.
     */
    private boolean paused;
    /**
     * Cleared by stopGame. run checks it once per frame, leaves its loop and then asks the MIDlet
     * to be destroyed.
     */
    private volatile boolean running;
    private Thread gameThread;
    private long lastTime;
    /**
     * Pause handshake between the UI calls and run: 0 running, 1 pause requested, 2 paused and
     * waiting in run, 3 a resume that arrived before run reached the pause. Written under the
     * object's monitor by pauseGame, waitForResume and run.
     */
    private volatile int currentState;
    private boolean soundOn;
    /**
     * -1 when no sound is loaded and 0 after a start succeeds. playSound declines to replace a
     * started player only while this value is above zero.
     */
    private int requestedTrack;
    /**
     * Sound slot the current player was created for, or -1 when there is none. Comparing it with
     * the requested slot lets playSound rewind instead of reloading.
     */
    private int playingIndex;
    private String[] soundFiles;
    private String[] soundTypes;
    /**
     * Loop count per sound slot, passed to Player.setLoopCount before each start. Loading command
     * 2 sets 1 for every slot, and loopSound sets -1, which MMAPI treats as looping without end.
     */
    private int[] loopCounts;
    private Player player;
    /**
     * Monitor shared by recordKey on the event thread and the frame snapshot in run, so a press is
     * never lost halfway through the copy.
     */
    private Object lock;
    /**
     * One state byte per key slot. Bit 1 means pressed, bit 2 released and bit 4 already seen by
     * one frame snapshot. recordKey sets the first two, run adds bit 4 and clears slots that hold
     * 3 or 7, and markKeysHeld adds bit 2 to every live slot.
     */
    private byte[] keyStates;
    /**
     * Copy of keyStates taken at the start of each frame. isKeyDown without the flag and
     * isKeyReleased read only this copy, so every query made during one frame gets the same
     * answer.
     */
    private byte[] previousKeyStates;
    /**
     * Frame counter, increased once after each repaint in run.
     */
    private int saveVersion;
    /**
     * Time at which the previous frame's sleep ended. run sleeps until tickSlice milliseconds
     * after it, so frames keep a steady period whatever the update cost.
     */
    private long timestamp;
    /**
     * Three debug lines drawn at the top left by paint: frames in the last second, free memory and
     * total memory. A null entry hides that line, and run refreshes the visible ones.
     */
    private char[][] textLines;
    /**
     * Index into codeOptions of the key sequence just matched, set on the event thread by
     * keyPressed. run consumes it at the start of its next frame and resets it to -1.
     */
    private int cheatIndex;
    private int longestCode;
    /**
     * Key sequence being typed. A '#' press starts it, any mismatch or excess length drops it to
     * null, and a full match hands its index to cheatIndex.
     */
    private StringBuffer typedCode;
    /**
     * Registered key sequences. The constructor adds two first, so their indices 0 and 1 select
     * the overlay toggles in run. Loading command 1 adds three more, which run passes to
     * handleCheatCode.
     */
    private Vector codeOptions;
    private TextRenderer font2;
    /**
     * Held by run for the whole update step and by paint for the whole draw, so a frame never
     * paints a menu that changeScene has only half replaced.
     */
    private final Object syncLock;
    /**
     * Left soft-key label. drawMessages draws it at the bottom left, and run passes the same array
     * to indexOfKey and handleCommand, where labels are compared by reference and not by content.
     */
    private char[] statusText;
    /**
     * Right soft-key label, drawn right-aligned on the bottom row and dispatched like statusText
     * when slot 22 is pressed.
     */
    private char[] hintText;
    /**
     * Maximum length of inputHint, set to 10 by loading command 1. Both updateSecondaryInput and
     * the caret in scene 34 test against it.
     */
    private int cursor;
    /**
     * Maximum length of inputText. Loading command 1 assigns 15 and then 8, so 8 is the limit in
     * effect.
     */
    private int boxWidth;
    /**
     * Multi-tap letters for each key slot. Digits 0 to 9 use slots 0 to 9 and '#' uses slot 11.
     * Entry 10 is null, and updateKeyInput returns on a slot 10 press before its loop could read
     * that entry.
     */
    private char[] keyTable[];
    private char altKeyTable[];
    /**
     * Milliseconds left before the pending multi-tap letter is committed. It is 1000 after a key
     * with several letters and 1 after a single-symbol key; updateKeyInput counts it down and
     * commits at zero.
     */
    private int optionCount;
    /**
     * Case toggle for typed letters, flipped by '*'. False gives uppercase through
     * Character.toUpperCase and true keeps the lowercase letter from keyTable.
     */
    private boolean inputDirty;
    /**
     * Key slot whose letters are cycling in the last typed character, or -1 once that character is
     * committed.
     */
    private int lastKeyIndex;
    /**
     * Position inside keyTable[lastKeyIndex] of the letter currently shown at the end of
     * inputText.
     */
    private int cursorPos;
    private char inputText[];
    private char inputHint[];
    /**
     * True while the last character of inputText can still be changed by another tap. The caret is
     * hidden during that time.
     */
    private boolean editing;
    /**
     * Countdown in milliseconds for caret blinking. Each 500 ms that elapses flips wrapping and
     * rebuilds the scene.
     */
    private int columnWidth;
    /**
     * Caret phase: true shows '*' after the text and false shows a space.
     */
    private boolean wrapping;
    /**
     * Scroll records of 7 shorts each: offset, visible rows, hidden rows, row height, item count,
     * a horizontal flag and a paging flag. Loading command 5 allocates 35 shorts, room for the
     * five records that cellStride can index.
     */
    private short[] cellData;
    /**
     * Index of the active scroll record, -1 when none. changeScene raises it to at most 4 when a
     * scrolling menu opens and decrementCooldown lowers it to at least 0.
     */
    private int cellStride;
    private ScoreClient currentMenu;
    /**
     * Menu under construction. initScene creates it, addTextRecord collects entries for it, and
     * finishScene returns it and clears this field.
     */
    private ScoreClient activeCursor;
    private int screenId;
    /**
     * Milliseconds spent in the current scene. changeScene resets it, run adds tickSlice each
     * frame, and intState[5] of the menu is compared with it as a timeout.
     */
    private long lastTick;
    /**
     * Milliseconds accumulated toward the periodic action whose period is in intState[6]. run
     * subtracts one period each time it fires, so the remainder carries over.
     */
    private long elapsedB;
    /**
     * Entries pending for finishScene, stored in pairs: the wrapped text as char[][], then int[]
     * {entry id, action}.
     */
    private Vector pendingEvents;
    /**
     * Player nickname for the online service. buildLabel reads it, setOption, setTitle and
     * setTextPair set it, and readState restores it.
     */
    private char[] cachedText;
    private boolean playingOffline;
    private ScoreClient inputHandler;
    /**
     * Listener object passed with every online request queued on inputHandler.
     */
    private GameListener listener;
    private char[] bufferChars;
    /**
     * Result code from setLabelValue. Scene 35 treats values from -39 to 0 as a case with no
     * retry.
     */
    private int bufferLength;
    private RecordTable displayable;
    private String[] itemNames;
    /**
     * Score currently being submitted online, -1 while no submission is open. onKeyAction sets it
     * and setItemText or setNamedValue clear it.
     */
    private int levelNumber;
    /**
     * Next score to submit once the open submission replies, -1 when none is waiting.
     */
    private int focusIndex;
    /**
     * 1 or 2 when the OPERATORCOMMUNITY application property holds one of the two recognised
     * values, -1 otherwise. usesCommunity and several scene layouts branch on it.
     */
    private int gameMode;
    /**
     * True when the UNITYDEMOMODE application property exists. checkUpgraded returns it, and while
     * it is true usesCommunity is false.
     */
    private boolean showHints;
    /**
     * Selected language, -1 until one is chosen. loadPageText uses it to build the text file name.
     */
    private int languageIndex;
    /**
     * Display names of the available languages read from /langs.utf8. More than one entry enables
     * the language menus.
     */
    private char[][] hintLines;
    /**
     * Two characters per language, the code that loadPageText places in the text file name and
     * that launchSection passes to ScoreClient.
     */
    private char[] langOffsets;
    /**
     * Loaded text pages indexed by page number. Each page is an array of lines from loadPage, and
     * getPageChars reads them.
     */
    private char[][][] frameText;
    /**
     * Play sub-mode. addEvent sets it to 1 when play starts, and only mode 1 paints and runs
     * frames in phase 8.
     */
    private int inputMode;
    public boolean commandsEnabled;
    /**
     * Left soft-key label saved by restoreBuffers before the pause menu, put back by addEvent when
     * play resumes.
     */
    private char[] hintText2;
    private char[] hintTextAlt;
    public DialogScreen overlay;
    private DialogScreen dialogBox;
    private char[][] extraLines;
    /**
     * Rating chosen in scene 38. Scene 39 turns it into a text id for its confirmation message.
     */
    private int difficulty;
    /**
     * Scene that showDialog opens when the service replies. awaitReply sets it and
     * handleCommand(30) branches on it on timeout.
     */
    private int replyScreen;
    /**
     * Scene or state that a cancelled wait in scene 30 returns to. A zero value also hides the
     * right soft key in scene 30.
     */
    private int defaultState;
    /**
     * High score values kept in descending order, parallel to highScoreNames.
     */
    private int[] highScores;
    private char[][] highScoreNames;
    /**
     * Score total waiting to be recorded or submitted. -1 after the list in scene 19 is closed.
     */
    private int cursorIndex;
    /**
     * One-based rank of the newest high score, used to highlight that row in style 128 lists. -1
     * when the score did not place.
     */
    private int frameHeight;
    private Image background;
    /**
     * Blink phase for the text on scenes 3 and 5, flipped by run once per intState[6] period.
     */
    private boolean animated;
    /**
     * Counter shown on screen 1 and reduced by one per period. Loading command 3 sets it to 10.
     */
    private int animationStep;
    private boolean catalogAvailable;
    /**
     * Selected entry, 0 to 17, of the list on scenes 12 and 13. It becomes a bit index for the
     * text lookups.
     */
    private int alpha;
    private SpriteSet iconBank;
    private SpriteSet overlayBank;
    private SpriteAnimator iconAnim;
    private SpriteAnimator animPf;
    private SpriteSet backgroundLayer;
    private byte[] imageData;
    private byte[][] palettes;
    private boolean overlayVisible;
    /**
     * X positions of the four HUD icon columns, filled by loading command 5.
     */
    private int[] buttonCounts;
    /**
     * Energy value that fills the gauge completely. drawHud divides by it.
     */
    private int gaugeMax;
    private int slotY;
    private int arrowY;
    private int leftArrowX;
    private int rightArrowX;
    private int leftHintX;
    private int leftHintY;
    private int rightHintX;
    private int rightHintY;
    private int pipOffsetX;
    private int pipOffsetY;
    private int pipSpacing;
    private int selectorX;
    private int selectorY;
    private int gaugeX;
    private int gaugeY;
    private int gaugeWidth;
    private int gaugeHeight;
    private int gaugeColorEmpty;
    private int gaugeColorFull;
    private int mapWidth;
    private int mapHeight;
    private TileMap mapTiles;
    /**
     * Selected hub slot, 0 to 7. keyMap turns it into a level id.
     */
    private int hubSlot;
    /**
     * Column, 0 to 3, in which the selected slot is drawn. drawHud rotates the eight slots around
     * it.
     */
    private int combo;
    /**
     * Hub input phase: 0 while a scripted step runs, 1 choosing a slot, 2 with the selector
     * focused.
     */
    private int phase;
    private SpriteSet bonusScene;
    private SpriteAnimator animBook;
    private long now;
    /**
     * Time at which the next scripted hub step may run. updateScene compares it with now.
     */
    private long deadline;
    /**
     * Pixel width of leftLabel, set in loading command 5. It doubles as the width of the scroll
     * bar and of the column kept free for it.
     */
    private int lastLaneIndex;
    private TileMap bgMap;
    /**
     * Horizontal scroll position on screen 9, counted down from 176 by paint.
     */
    private int bgHeight;
    /**
     * Height left for list entries after titles, soft-key row, margins and images, computed by
     * changeScene.
     */
    private int freeHeight;
    /**
     * Animation names for iconAnim, indexed by GameScreen.totalStars in showMessage.
     */
    private String[] durationLabels;
    private int[] itemIds;
    private int[] slotIcons;
    /**
     * Text shown in the hub's dialog box. When null, updateScene shows the text for the selected
     * slot.
     */
    private char[] hudText;
    private byte[] currentPalette;
    /**
     * Set when a pause lands in phase 9. While it is set run does not drain the loading queue;
     * adjustTimers clears it on resume.
     */
    private boolean busy;
    /**
     * Ring buffer of loading command numbers, drained in run under syncLock. It is dropped when it
     * empties and created again by enqueueCommand.
     */
    private int[] eventQueue;
    private int queueHead;
    private int queueCount;
    /**
     * Commands queued since the queue was last idle. getEventId divides progress by it, and run
     * resets it to 0 on any frame that drains nothing.
     */
    private int idleCount;
    private boolean queueDirty;
    /**
     * Phase stack, ten deep, with cursorRow indexing the top. pushState does not check the bound.
     */
    private int[] stateStack = new int[10];
    private int cursorRow;
    private TextRenderer font;
    private Image backgroundImage;
    private Image cachedImage;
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
    private char[] scrollDownMark;
    private char[] extraText;
    /**
     * Screen restored through phase 12 after a pause on screens 1, 3 or 5.
     */
    private int returnScreenId;
    private Image backgroundImage2;
    /**
     * When set, stopGame deletes both record stores instead of saving them. Toggled by one of the
     * typed key sequences.
     */
    private static boolean cheatsOn;
    /**
     * Each pair holds a direction slot from recordKey and a digit slot, so either key works. run
     * uses actionKeys to select, downKeys and downKeys2 to move to the previous and next entry,
     * and keyCodesA and fireKeyCodes to scroll horizontal records.
     */
    private static int[] actionKeys;
    private static int[] keyCodesA;
    private static int[] fireKeyCodes;
    private static int[] downKeys;
    private static int[] downKeys2;
    /**
     * Level id for each of the eight hub slots. hubSlot, the unlockMask bits and the slotIcons
     * lookup all index through it.
     */
    public static final int[] keyMap;

    /**
     * Called by dispatchCommand for pause command 48, after the pause phase has been popped.
     */
    public abstract void finishLevel();

    /**
     * Called by dispatchCommand for pause command 49, just before the top state is replaced with
     * 2.
     */
    public abstract void countRetry();

    /**
     * Called by loading command 6 before page 2 of the text is loaded.
     */
    public abstract void onEnter();

    /**
     * Draws play in phase 8 when inputMode is 1, before the soft-key labels are drawn.
     */
    public abstract void paintScene(Graphics g);

    /**
     * Drawn on every menu phase after the dialog box and before the soft-key labels.
     */
    public abstract void paintMessage(Graphics g);

    /**
     * Called during loading command 1, after key tables and timers exist and before the high score
     * defaults are filled.
     */
    public abstract void loadHud();

    /**
     * Called once per frame in phase 8 with inputMode 1, after the pause key has been checked.
     */
    public abstract void runFrame();

    /**
     * Called by resetPageBuffer after page 2 of the text has been dropped.
     */
    public abstract void onExit();

    /**
     * Called at the end of every updateScene, after the dialog box has updated.
     */
    public abstract void updateMessage();

    /**
     * Ignores size changes. Every layout in paint uses fixed 176 by 208 coordinates.
     */
    public final void sizeChanged(int w, int h) {
    }

    // The resource starts with the page count and the number of strings in each page.
    private char[][] loadPage(String resource, int pageIndex) {
        char[][] lines = (char[][])null;
        try {
            DataInputStream is = GreenChallenge.openResource(resource);

            try {
                // The first byte gives the number of pages in the resource.
                int pageCount = is.readUnsignedByte();
                this.pageOffsets = new int[pageCount + 1];
                int offset = 0;

                int pageHasOverflow;
                // Each page's string count is a short, and the running sum fills pageOffsets. For
                // example, counts 4, 6 and 2 give {0, 4, 10, 12}, so page 1 holds strings 4 to 9.
                for(pageHasOverflow = 0; pageHasOverflow < pageCount; ++pageHasOverflow) {
                    offset += is.readShort();
                    this.pageOffsets[pageHasOverflow + 1] = offset;
                }

                int pageStart = this.pageOffsets[pageIndex];
                int pageEnd;
                // The result holds exactly the strings of the requested page, pageEnd minus
                // pageStart of them.
                lines = new char[(pageEnd = this.pageOffsets[pageIndex + 1]) - pageStart][];
                int lineIndex = 0;
                pageHasOverflow = 0;

                // UTF strings have variable length and no index, so every string up to pageEnd is
                // read in order and only those at or after pageStart are kept. readUTF throws at
                // end of data, which ends the read through the catch.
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

        // If reading failed after the array was allocated, the missing lines stay null; if it
        // failed earlier, the result is null. Either way pageOffsets keeps whatever was read.
        return lines;
    }

    // Replaces "$n" with args[n], then breaks the text into lines no wider than W,
    // honouring soft hyphens and zero-width break points.
    public static char[][] layoutLine(TextRenderer font, char[] text, int W, char[][] args) {
        // Substitution runs only when arguments are given. For example, "Hi $0!" with args {"Ann"}
        // becomes "Hi Ann!". A '$' that is not followed by a digit below args.length stays in the
        // text as it is.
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
                    // When a digit follows '$', everything from q up to the '$' is copied, then
                    // the argument text. q then moves past the digit, so the marker itself is
                    // dropped.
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
                    }
                    paramValue = 0;
                }
            }

            // Copies the tail after the last substituted marker, or the whole text when no marker
            // matched.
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
        // Empty text gives a single empty line, so callers always get at least one line.
        if (text.length == 0) {
            lines.addElement(text);
        } else {
            StringBuffer buf = new StringBuffer();
            int bufP = 0;
            p = 0;
            int bufPI = 0;

            // buf holds the line being built. bufP is the text index where that line started, and
            // p and bufPI record the last space that fits, as a text index and a buffer index, or
            // 0 when there is none.
            for(s = 0; s < len; ++s) {
                char ch = text[s];
                boolean split = false;
                // Break markers and newlines are not kept in the output; they only act as places
                // where a line may end.
                if (ch != '\n' && ch != 130 && ch != 8203 && ch != 173) {
                    buf.append(ch);
                }

                // The line is measured only at word ends, at the last character and at newlines,
                // never in the middle of a word.
                if (ch == ' ' || s == len - 1 || ch == '\n') {
                    int wlen = buf.length();
                    if (ch == ' ') {
                        // A trailing space is left out of the measurement so that it cannot push
                        // the line over W.
                        --wlen;
                    }

                    char[] word = new char[wlen];
                    if (wlen != 0) {
                        buf.getChars(0, wlen, word, 0);
                    }

                    int w = font.charsWidth(word, 0, wlen);
                    if (w > W) {
                        // p == 0 means no earlier space on this line fits, so the overlong word
                        // itself has to be cut.
                        if (p == 0) {
                            int reversePos = 0;
                            boolean done = false;

                            int hyW;
                            int hypLen;
                            // Walks backward from s. reversePos counts the kept characters passed
                            // so far, and the first soft-hyphen or zero-width marker where the
                            // text before it fits ends the line. A soft hyphen needs room for an
                            // extra '-', and s is rewound to the marker so the rest of the word
                            // starts the next line.
                            for(hypLen = 0; hypLen < s - bufP - p; ++hypLen) {
                                if (text[s - hypLen] != 130 && text[s - hypLen] != 8203 && text[s - hypLen] != 173) {
                                    ++reversePos;
                                } else {
                                    char[] hypHyphen;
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

                            // With no usable marker the word is cut hard. The first prefix wider
                            // than W marks the cut, one character before it stays, and s is
                            // rewound so the removed characters are read again for the next line.
                            if (!done) {
                                for(hypLen = p; hypLen < buf.length() - bufPI - 1; ++hypLen) {
                                    if (font.charsWidth(word, 0, hypLen) > W) {
                                        buf.delete(hypLen - 1, s - bufP + 1);
                                        s = bufP + (hypLen - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // A space on this line fits, so the line ends there. buf is cut at
                            // that space and s goes back to it, so the word that overflowed is
                            // reprocessed as the start of the next line. For example, "one two
                            // three" with room for "one two" gives "one two" and then "three".
                            buf.delete(bufPI, buf.length());
                            s = p;
                        }

                        split = true;
                    } else if (s != len - 1 && ch != '\n') {
                        // The line still fits, so this space becomes the latest break point in
                        // both the text and the buffer.
                        p = s;
                        bufPI = buf.length() - 1;
                    } else {
                        split = true;
                    }
                }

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
                    // The next line starts just after s, and s already points at the break after
                    // any rewind above.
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

    /**
     * Every call in this class passes -1, so the handle limit of 4 always passes. The result is
     * false when nothing was written.
     */
    public final boolean saveGame(int handle) {
        boolean result = false;
        if (handle <= 4) {
            // Nothing is written before loading command 9 has run, so progress that has not been
            // read is never overwritten.
            if (!this.dirty) {
                result = false;
            } else {
                ByteArrayOutputStream jam = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(jam);

                try {
                    try {
                        this.writeState(dos);
                        dos.flush();
                        // Progress goes to store "a", which loading command 9 reads back through
                        // readState.
                        result = this.writeRecord(jam.toByteArray(), "a");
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
     * Writes only after loading command 10 has run, so saved settings are not overwritten with
     * defaults.
     */
    private boolean saveSettings(int handle) {
        boolean result = false;
        if (!this.paused) {
            result = false;
        } else {
            ByteArrayOutputStream jam = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(jam);

            try {
                try {
                    // soundOn and then languageIndex; loading command 10 reads them in this same
                    // order.
                    dos.writeBoolean(this.soundOn);
                    dos.writeInt(this.languageIndex);
                    dos.flush();
                    result = this.writeRecord(jam.toByteArray(), "b");
                } finally {
                    dos.close();
                }
            } catch (Exception e) {
            }
        }

        return result;
    }

    // Recreates the record store so that it holds the buffer as its only record.
    private static boolean writeRecord(byte[] buffer, String name) {
        // Returns false if opening or writing throws.
        boolean result = true;

        try {
            try {
                // Fails without effect when the store does not exist yet; the catch keeps that
                // from aborting the save.
                RecordStore.deleteRecordStore(name);
            } catch (Exception e) {
            }

            RecordStore rs = RecordStore.openRecordStore(name, true);

            try {
                // The store has just been recreated, so it is normally empty and addRecord makes
                // record 1, the record decodeText reads.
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
     * Returns record 1 of the named store, or null when the store is missing or any read fails.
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

    /**
     * Returns the time at which the current pause began, or -1 while the game is not paused.
     */
    public final long getStartTime() {
        return this.lastTime;
    }

    /**
     * The first call with running set starts the game thread. Any other call resumes a paused loop
     * instead.
     */
    public final synchronized void startLoop() {
        if (this.gameThread == null && this.running) {
            this.currentState = 0;
            (this.gameThread = new Thread(this)).start();
        } else {
            this.waitForResume();
        }
    }

    /**
     * A pause that run has not reached yet (1) becomes 3, so run skips the wait. A thread already
     * waiting (2), or a running loop, is set to 0 and woken.
     */
    private synchronized void waitForResume() {
        if (this.currentState == 1) {
            this.currentState = 3;
        } else if (this.currentState != 3) {
            this.currentState = 0;
            this.notifyAll();
        }
    }

    /**
     * The pause start is recorded only once, so repeated calls keep the earliest time. Music stops
     * at once, and run performs the pause itself at the end of its frame.
     */
    public final synchronized void pauseGame() {
        if (this.lastTime == -1L) {
            this.lastTime = System.currentTimeMillis();
        }

        this.closePlayer();
        if (this.running && this.currentState != 2) {
            this.currentState = 1;
        }

    }

    /**
     * Clearing running and waking the thread lets run finish its frame, leave the loop and destroy
     * the MIDlet.
     */
    public final void stopGame(boolean running) {
        this.running = false;
        this.waitForResume();
        int delta = (int) GameScreen.gameTime();
        // Folds delta into an average over launchCount earlier values, with integer division. For
        // example, an average of 10 with launchCount 4 and delta 20 gives (40 + 20) / 5 = 12.
        GameScreen.averageSessionTime = (GameScreen.averageSessionTime * GameScreen.launchCount + delta) / (GameScreen.launchCount + 1);
        // Normal exits save progress and settings. With cheatsOn both stores are deleted, so the
        // next launch starts from defaults.
        if (!cheatsOn) {
            this.saveGame(-1);
            this.saveSettings(-1);
        } else {
            try {
                RecordStore.deleteRecordStore("a");
                RecordStore.deleteRecordStore("b");
            } catch (Exception e) {
            }
        }

    }

    /**
     * While the continue notice is up, becoming visible does not resume play; only releasing '5'
     * does.
     */
    public final void showNotify() {
        if (initialized) {
            return;
        }
        this.waitForResume();
    }

    /**
     * Marks the notice as needed and requests a pause, so play does not continue unseen when the
     * canvas comes back.
     */
    public final void hideNotify() {
        initialized = true;
        this.pauseGame();
    }

    /**
     * A slot outside the arrays throws inside the try and gives false.
     */
    public final boolean setSound(String file, String type, int slot) {
        try {
            this.soundFiles[slot] = file;
            this.soundTypes[slot] = type;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does nothing while sound is off or the slot has no resource. Requesting the slot that is
     * already playing rewinds it and starts again instead of reloading the resource.
     */
    private void playSound(int index, int flag) {
        if (this.soundOn && this.hasSound(index)) {
            try {
                if (this.playingIndex != -1) {
                    if (this.player != null) {
                        if (index == this.playingIndex) {
                            this.player.stop();
                            this.player.setMediaTime(0L);
                            this.player.setLoopCount(this.loopCounts[index]);
                            this.player.start();
                            return;
                        }

                        // 400 is Player.STARTED. While requestedTrack is positive, a sound that is
                        // still playing is not interrupted.
                        if (this.requestedTrack > 0 && this.player.getState() == 400) {
                            return;
                        }

                        // The old player is closed before a new one is created. The 100 ms sleep
                        // gives the platform time to free it.
                        this.player.close();

                        try {
                            Thread.sleep(100L);
                        } catch (Exception e) {
                        }

                        this.player = null;
                    }

                    this.playingIndex = -1;
                    this.requestedTrack = -1;
                }

                // The player streams the slot's resource through this class's getResourceAsStream,
                // and the slot's content type is passed along.
                this.player = Manager.createPlayer(this.getClass().getResourceAsStream(this.soundFiles[index]), this.soundTypes[index]);
                this.player.realize();
                this.player.prefetch();
                this.player.setLoopCount(this.loopCounts[index]);
                VolumeControl vc = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                // Level 40 on the VolumeControl scale of 0 to 100. A missing control throws here,
                // and the catch closes the player.
                vc.setLevel(40);
                this.player.start();
                // playingIndex and requestedTrack change only after start succeeds. Any failure above
                // closes the player.
                this.playingIndex = index;
                this.requestedTrack = 0;
            } catch (Exception e) {
                if (this.player != null) {
                    this.player.close();
                    this.player = null;
                }
            }

        }
    }

    /**
     * Only stops the player when it belongs to the given slot, so stopping music that is not
     * playing leaves other sound alone.
     */
    private void stopSound(int index) {
        if (this.player != null && index == this.playingIndex) {
            this.playingIndex = -1;
            this.requestedTrack = -1;
            this.player.close();
            this.player = null;
        }
    }

    private void closePlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    /**
     * Makes the slot loop without end the next time playSound starts it. A player that is already
     * running is left unchanged.
     */
    public final void loopSound(int index, int value) {
        if (this.hasSound(index)) {
            this.loopCounts[index] = -1;
        }
    }

    /**
     * Turning sound off closes the player at once; turning it on plays nothing until the next
     * playSound.
     */
    private void setSoundEnabled(boolean enabled) {
        if (!(this.soundOn = enabled)) {
            this.closePlayer();
        }

    }

    private boolean hasSound(int index) {
        // A slot is usable only if it lies inside soundFiles and has a resource registered.
        return index >= 0 && this.soundFiles != null && index < this.soundFiles.length && this.soundFiles[index] != null;
    }

    /**
     * 23 slots cover digits 0 to 9 in slots 0 to 9, '*' in 10, '#' in 11 and the codes recordKey
     * maps to 14 to 22. run calls this again when it starts, so presses recorded before the loop
     * runs are discarded.
     */
    private void initKeyStates() {
        this.keyStates = new byte[23];
        this.previousKeyStates = new byte[23];
        this.lock = new Object();
    }

    // With bit 0x8000000 set the current key states are read and a pressed key is marked as held.
    public final boolean isKeyDown(int key) {
        boolean isdown = (key & 134217728) == 0 ? false : true;
        key = key & -134217729;
        byte[] states = !isdown ? this.previousKeyStates : this.keyStates;
        // With the flag set, the result is true at once if the previous snapshot already shows the
        // key. The recursive call reads previousKeyStates.
        if (isdown && this.isKeyDown(key)) {
            return true;
        } else {
            // Bit 1 without bit 4 means the key went down since the last snapshot, so a held key
            // reports true in one frame only. For example, a press stores 1, the snapshot copies 1
            // (true this frame) and raises the live value to 5, and the next snapshot copies 5
            // (false).
            boolean result = (states[key] & 1) != 0 && (states[key] & 4) == 0;
            if (isdown && result) {
                // Adding bit 2 makes the next snapshot see 3 and clear the slot, so this press is
                // consumed.
                states[key] = (byte)(states[key] | 2);
            }

            return result;
        }
    }

    public final boolean isKeyReleased(int key) {
        // True when the previous snapshot holds a press or a seen press, except the complete cycle
        // 7. A quick press and release in one frame (3) counts, while 7 does not.
        boolean result = this.previousKeyStates[key] != 7 && ((this.previousKeyStates[key] & 4) != 0 || (this.previousKeyStates[key] & 1) != 0);
        return result;
    }

    public final void keyPressed(int keyCode) {
        if (initialized) {
            return;
        }
        // A '#' press always starts a new sequence, even in the middle of one.
        if (keyCode == 35) {
            this.typedCode = new StringBuffer();
        }

        if (this.typedCode != null) {
            // Digits, '*' and '#' are accepted only until the entry reaches the longest registered
            // option, and any other key discards the entry.
            if (this.typedCode.length() >= this.longestCode || (keyCode < 48 || keyCode > 57) && keyCode != 42 && keyCode != 35) {
                this.typedCode = null;
            } else {
                this.typedCode.append((char)keyCode);
                int x;
                // Matches are exact and checked after every key, so a registered sequence that is
                // a prefix of a longer one is found first.
                if ((x = this.codeOptions.indexOf(this.typedCode.toString())) != -1) {
                    this.typedCode = null;
                    this.cheatIndex = x;
                }
            }
        }

        System.currentTimeMillis();
        // Key presses are also recorded for play after the sequence check.
        this.recordKey(keyCode, 1);
    }

    /**
     * While the notice is shown, releases are not recorded. Releasing '5' (code 53) clears the
     * notice and resumes.
     */
    public final void keyReleased(int keyCode) {
        if (initialized) {
            if (keyCode == 53) {
                initialized = false;
                this.showNotify();
            }

        } else {
            this.recordKey(keyCode, 2);
        }
    }

    // Maps the key code to a key slot and records a press (1) or a release (2).
    private void recordKey(int keyCode, int state) {
        int index;
        // Digit codes 48 to 57 map straight to slots 0 to 9, and codes not listed below map to -1
        // and are ignored.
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

        synchronized(this.lock) {
            if (index != -1) {
                // A press overwrites whatever bits remain in the slot. A release only marks a slot
                // that has a press, so a release without a press is ignored.
                if (state == 1) {
                    this.keyStates[index] = (byte)state;
                } else if (this.keyStates[index] != 0) {
                    this.keyStates[index] = (byte)(this.keyStates[index] | state);
                }
            }

        }
    }

    /**
     * Called by run before a pause. Adding bit 2 to each live slot makes the next snapshot clear
     * it, so a key held across the pause does not stay down afterwards.
     */
    private void markKeysHeld() {
        synchronized(this.lock) {
            for(int i = 0; i < 23; ++i) {
                if (this.keyStates[i] != 0) {
                    this.keyStates[i] = (byte)(this.keyStates[i] | 2);
                }
            }
        }

    }

    /**
     * Sequences are stored in order, so the index returned by indexOf is their registration
     * position.
     */
    public final void addOption(String text) {
        this.codeOptions.addElement(text);
        // longestCode grows to the length of the longest option and caps code entry in
        // keyPressed.
        this.longestCode = Math.max(text.length(), this.longestCode);
    }

    static {
        // Each array pairs a direction slot from recordKey with a digit slot. For example,
        // actionKeys accepts slot 14 or digit 5.
        actionKeys = new int[]{14, 5};
        keyCodesA = new int[]{17, 4};
        fireKeyCodes = new int[]{18, 6};
        downKeys = new int[]{15, 2};
        downKeys2 = new int[]{16, 8};
        // Hub slot 0 to 7 to level id. For example, slot 2 opens level 8.
        keyMap = new int[]{6, 9, 8, 15, 7, 4, 13, 12};
        String[] langSwitchMsgs = new String[]{"Switch to Portait", "Passe en mode portrait", "Passa a display verticale", "Ins Hochformat wechseln", "Cambiar a vertical"};
        cheatsOn = false;
    }

	/**
	 * While initialized is set, only the notice is drawn, and paint returns before taking
	 * lock.
	 */
	public final void paint(Graphics g) {

		// The notice uses the small system font and is restored to the previous font before
		// returning.
		if (initialized) {
			Font su = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			Font old = g.getFont();
			g.setFont(su);
			String notice[] = { "Press 5 to Continue",
					"Appuie sur 5 pour continuer", "Premi 5 per continuare",
					"Dr\u00fccke 5 zum Fortfahren", "Pulsa 5 para continuar" };

			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xFFFFFF);
			// For example, a 208-pixel screen with a 13-pixel font gives 208 / 65 + 26 = 29 as the
			// first line's y.
			int startY = getHeight()
					/ (g.getFont().getHeight() * notice.length) + (g.getFont().getHeight() << 1);

			for (int i = 0; i < notice.length; i++) {
				// all lines share the left edge of the centred second line
				g.drawString(notice[i],
						(getWidth() >> 1) - (g.getFont().stringWidth(notice[1]) >> 1),
						startY, Graphics.TOP | Graphics.LEFT);
				// The line step uses the default font's height, not the small font set above, plus
				// 5 pixels.
				startY += 5 + Font.getDefaultFont().getHeight();
			}
			g.setFont(old);
			return;
		}

		synchronized (syncLock) {

			int phase;
			// Phases 1 to 4 and 9 to 11 are loading screens; they fill the screen and show a
			// progress bar while commands are queued.
			switch (phase = getPhase()) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 9:
			case 10:
			case 11: {
				// Phase 1 draws the image loaded during phase 0 on white; the other loading phases
				// use a solid purple fill.
				if (phase != 1) {
					g.setColor(0x4A247E);
					g.fillRect(0, 0, 176, 208);
				} else {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, 176, 208);
					if (backgroundImage != null) {
						g.drawImage(backgroundImage, 88, 104, Graphics.VCENTER
								| Graphics.HCENTER);
					}
				}

				int bar;
				// -4096 means there is no progress to show
				if ((bar = getEventId()) != -4096) {
					if (phase != 1) {
						// Text 0 of page 0 is centred two font heights above the bar.
						char[] txt = getPageChars(0);
						g.setColor(0x0);
						font.drawChars(g, txt, 0, txt.length, 88
								- font.charsWidth(txt, 0, txt.length) / 2,
								176 - 2 * font.height, Graphics.TOP
										| Graphics.LEFT);
					}
					g.setColor(0x000000);
					g.drawRect(26, 177, 123, 8);

					g.setColor(0xAB0009);
					// fixed point: 491520 is 120 << 12
					g.fillRect(28, 179, (int) ((long) 491520 * bar >> 12) >> 12, 5);
				}
				break;
			}
			case 5:
			case 6:
			case 7:
			case 12: {
				// Menu phases draw the model that changeScene built, read under syncLock so it
				// cannot change during the draw.
				ScoreClient menu = currentMenu;
				int screenId = this.screenId;

				g.setClip(0, 0, 176, 208);
				// menuStyle selects the layout below, and gameClass holds the mode flags passed to
				// initScene, tested with hasFlags.
				int menuStyle = menu.getFlags();
				int gameClass = menu.getIntState()[1];

				// Mode flag 32768 skips the background so the rest is drawn over the previous
				// content.
				if (!GreenChallenge.hasFlags(32768, gameClass)) {
					g.setClip(0, 0, 176, 208);
					if (screenId == 5) {
						g.setColor(0x551E65);
						g.fillRect(0, 0, 176, 208);

						g.drawImage(this.backgroundImage2, 88, 104,
								Graphics.VCENTER | Graphics.HCENTER);
					} else if (screenId == 8) {
						if (bgMap != null) {
							bgMap.draw(g, 0, 0);
						}
					} else if (screenId == 9) {
						int[] b = { 8, 6, 4 };
						int[] c = { 7, 5, 3 };
						// Picks a frame from b according to the scroll position. For example,
						// bgHeight 176 gives index 3 * 175 / 176 = 2, frame 4, and bgHeight 1
						// gives frame 8.
						int bgParam = b[b.length * (this.bgHeight - 1) / 176];
						int rowHeight = this.bonusScene.getHeight(bgParam);
						for (int starY = 0; starY < 208; starY += rowHeight) {
							bonusScene.paintFrame(g, bgParam, this.bgHeight, starY, false);
						}
						int frm = c[c.length * (this.bgHeight - 1) / 176];
						int frmHeight = this.bonusScene.getHeight(frm);

						bonusScene.paintFrame(g, frm, this.bgHeight, 208 - frmHeight / 2,
								false);
						// Screen 9 scrolls by one tile width per paint. Once the position falls
						// below 0 it is reset and paint itself switches to scene 8.
						this.bgHeight -= bgMap.tileWidth;
						if (this.bgHeight < 0) {
							this.bgHeight = 176;
							changeScene(8);
						}
					} else if (screenId == 6) {
						drawHud(g, false, false);
					} else if (screenId == 7) {
						drawHud(g, true, true);
						overlay.paint(g, 0);
					} else {
						drawHud(g, false, false);
					}
				}
				int simpleTextY = 20;
				// Mode flag 2048 draws the title image at the bottom; changeScene kept space for
				// it out of freeHeight.
				if (GreenChallenge.hasFlags(2048, gameClass)) {
					if (cachedImage != null) {
						g.drawImage(cachedImage, 88, 208 - cachedImage.getHeight() + 3, Graphics.TOP | Graphics.HCENTER);
					}
				}

				switch (menuStyle) {
				case 1:
				case 4:
				case 8:
				// These styles draw title lines, then a vertical list that scrolls by selection or
				// by scroll record.
				case 128: {
					if (screenId == 1) {
						simpleTextY += 20;
					}

					if (menu.getNames() != null) {

						g.setColor(0x0);
						int crop;
						// Mode flag 1024 passes 0 instead of 384 as the extra anchor bits given to
						// drawChars for titles.
						if (GreenChallenge.hasFlags(1024, gameClass)) {
							crop = 0;
						} else {
							crop = 384;
						}
						for (int i = 0; i < menu.getNames().length; i++) {
							font.drawChars(g, menu.getNames()[i], 0,
									menu.getNames()[i].length, 88, simpleTextY, 0x11 | crop);
							simpleTextY += font.height + 3;
						}
					}

					// Mode flag 65536 shows the title in the dialog box, so the list starts below
					// the box icon.
					if (GreenChallenge.hasFlags(65536, gameClass)) {
						simpleTextY += dialogBox.icon.originY + 3;
					}

					if (menu.getLevels() != null) {
						// vertical menu
						int freeHeight = this.freeHeight;
						int startY = simpleTextY;
						int lineHeight = font.height;
						// Rows that fit, each row being a line plus 3 pixels of gap. For example,
						// freeHeight 97 and a 14-pixel font give 100 / 17 = 5 rows.
						int visibleItems = (freeHeight + 3) / (lineHeight + 3);
						int labels = menu.getTotalLength();
						int freeHeightNeeded = visibleItems * (lineHeight + 3) - 3;
						int startPoint = startY;
						int minIdx = 0;
						int scrollFull = 0;
						int maxIdx = 0;
						boolean left = false;
						boolean right = false;
						int itemStyle = menu.getFlags();
						char[][][] items = menu.getLevels();
						// Styles other than 128 scroll so that the selected row stays visible;
						// style 128 follows the active scroll record.
						if (itemStyle != 128) {
							if (labels > visibleItems) {
								int col_item = menu.getIntState()[7];
								int startAxis = (lineHeight + 3) * col_item;
								right = true;
								left = true;
								minIdx = 0;
								scrollFull = visibleItems;
								maxIdx = labels;
								// Scrolling begins only once the selected row is more than half
								// the free height down. The list then centres that row, but never
								// scrolls past the point where the last entries fill the view.
								if (startAxis > freeHeight / 2) {
									int firstRow;
									minIdx = Math.min(firstRow = col_item - visibleItems / 2,
											labels - visibleItems);
									int offset = (lineHeight + 3) * firstRow
											+ (items[menu.getIntState()[2]].length - 1)
											* (lineHeight + 3) / 2;
									int maxV = (labels - visibleItems)
											* (lineHeight + 3);
									if (offset < maxV) {
										startPoint -= offset;
									} else {
										startPoint -= maxV;
									}
								}
							}
						} else {
							minIdx = getScrollStart();
							scrollFull = getVisibleCount();
							maxIdx = getScrollTotal();
							// scroll offset stored for the current table cell
							int cell = this.cellStride * 7;
							// Shifts the list by offset times row height from the active record,
							// fields 0 and 3.
							startPoint -= this.cellData[cell] * this.cellData[cell + 3];
							left = !isSpriteStopped();
							right = !isSpriteReady();
						}
						int availWidth = 174;
						if (left || right) {// scrolling
							availWidth = 174 - (lastLaneIndex + 3);
						}
						int idx;
						// A list that fits is centred in the free height, or placed a third of the
						// way down when mode flag 65536 is set.
						if (!left && !right) {
							int yHeight = labels * (lineHeight + 3) - 3;

							if (GreenChallenge.hasFlags(65536, menu.getIntState()[1])) {
								idx = (freeHeight - yHeight) / 3;
							} else {
								idx = (freeHeight - yHeight) / 2;
							}
						} else {
							idx = (freeHeight - freeHeightNeeded) / 2;
						}
						int itemY = startPoint + idx;
						g.clipRect(1, startY + idx, availWidth,
								freeHeightNeeded);
						int textStartX = 1 + availWidth / 2;
						for (int column = 0; column < items.length; column++) {
							// Only selection-driven styles highlight the selected entry; style 128
							// uses frameHeight below.
							boolean selected = menu.getIntState()[2] == column
									&& (itemStyle == 1 || itemStyle == 4 || itemStyle == 8);
							if (itemStyle == 128) {
								// frameHeight is one-based here, so 0 highlights no row.
								selected = column == frameHeight - 1;
							}
							// The highlight must cover the widest line of a multi-line entry.
							int maxw = 0;
							for (int i = 0; i < items[column].length; i++) {
								maxw = Math.max(maxw, font.charsWidth(items[column][i],
										0, items[column][i].length));
							}

							int x0 = 0;
							// Scene kind 12 reserves room for an icon on the left and shifts the
							// text right by half that width.
							if (menu.getIntState()[0] == 12) {
								x0 = GameScreen.sprites.getWidth(28);
							}

							if (selected) {

								int itemH = lineHeight;
								int itemW = maxw + 30;
								int ty = itemY;
								g.setColor(0x5A4D88);
								for (int i = 0; i < items[column].length; i++) {
									g.fillRect(textStartX - itemW / 2 + x0 / 2,
											ty, itemW, itemH);
									ty += lineHeight;
								}
							}
							g.setColor(0);
							int nowy = itemY;
							for (int i = 0; i < items[column].length; i++) {
								// On scene kind 12 the icon marks entries whose bit in
								// grantedAchievements is still clear.
								if (menu.getIntState()[0] == 12
										&& (GameScreen.grantedAchievements & 1 << column) == 0) {
									GameScreen.sprites.paintFrame(g, 28, 1 + x0 / 2, nowy + lineHeight / 2,
											false);
								}
								font.drawChars(g, items[column][i], 0,
										items[column][i].length, textStartX + x0
												/ 2, nowy, Graphics.TOP
												| Graphics.HCENTER);
								nowy += lineHeight;
							}
							// Lines inside an entry are one font height apart, and entries advance
							// by the full 3-pixel step per line.
							itemY += items[column].length * (lineHeight + 3);
						}
						g.setClip(0, 0, 176, 208);
						// Mode flag 16384 sets the total to 0, which drawLabelsAndBar takes as a
						// request to skip the bar track.
						if (GreenChallenge.hasFlags(16384, menu.getIntState()[1])) {
							maxIdx = 0;
						}
						g.setColor(0);
						drawLabelsAndBar(g, availWidth + 1 + 3, startY,
								lastLaneIndex, freeHeight, left,
								right, minIdx, scrollFull, maxIdx);
					}

					// Mode flag 8192 draws the extra lines that changeScene prepared, below the
					// list area.
					if (GreenChallenge.hasFlags(8192, gameClass)) {
						g.setColor(0x0);
						int headerY = simpleTextY + (this.freeHeight + 3);
						drawTextLines(g, extraLines, 0, extraLines.length,
								font, 88, headerY, 3, 273);
					}
					break;
				}

				case 2:
				// Text pages scrolled through the active record: visibleCount rows from the
				// record's offset.
				case 256: {
					g.setColor(0);
					char[][] titleLines;
					if ((titleLines = menu.getNames()) != null) {
						int crop;
						if (GreenChallenge.hasFlags(1024, gameClass)) {
							crop = 0;
						} else {
							crop = 384;
						}
						// Screen 8 shifts its title right by half a tile and adds half a line of
						// space around it.
						if (screenId == 8) {
							simpleTextY = 20 + (font.height >> 1);
						}
						for (int i = 0; i < titleLines.length; i++) {
							if (screenId == 8) {
								font.drawChars(g, titleLines[i], 0, titleLines[i].length,
										88 + bgMap.tileWidth / 2, simpleTextY, 145);
							} else {
								font.drawChars(g, titleLines[i], 0, titleLines[i].length,
										88, simpleTextY, 0x11 | crop);
							}
							simpleTextY += font.height + 3;
						}
						if (screenId == 8) {
							simpleTextY += font.height >> 1;
						}
					}
					if (GreenChallenge.hasFlags(65536, gameClass)) {
						simpleTextY += dialogBox.icon.originY + 3;
					}
					boolean l = !isSpriteStopped();
					boolean r = !isSpriteReady();
					// Never draws more rows than the page holds, even if the record allows more.
					int visibleCount = Math.min(menu.getLevels()[0].length, getVisibleCount());
					int topY = simpleTextY;
					int maxw = 174;
					if (l || r) {
						maxw = 174 - (lastLaneIndex + 3);
					}
					int freeHeight = this.freeHeight;
					int centerY = simpleTextY + freeHeight / 2;
					int from;
					int to = (from = getScrollStart()) + visibleCount;
					// Screen 8 indents the text past the tile and the left arrow sprite and draws
					// both arrows at mid-screen; screen 13 draws the arrows without the indent.
					if (screenId == 8) {
						int bw = GameScreen.sprites.getWidth(0);
						drawTextLines(g, menu.getLevels()[0], from, to, font,
								1 + bgMap.tileWidth + bw, centerY, 3, 6);
						GameScreen.sprites.paintFrame(g, 0,
								1 + bgMap.tileWidth + bw / 2, 104, false);
						GameScreen.sprites.paintFrame(g, 1, maxw
								+ 1 - bw / 2, 104, false);
					} else {
						drawTextLines(g, menu.getLevels()[0], from, to, font,
								1 + maxw / 2, centerY, 3, 3);
						if (screenId == 13) {
							int bw = GameScreen.sprites.getWidth(0);
							GameScreen.sprites.paintFrame(g, 0, 1 + bw / 2, 104, false);
							GameScreen.sprites.paintFrame(g, 1, maxw + 1 - bw / 2, 104, false);
						}
					}
					int total;
					if (GreenChallenge.hasFlags(16384, gameClass)) {
						total = 0;
					} else {
						total = getScrollTotal();
					}
					// The bar starts one font height lower and is two font heights shorter than
					// the text area, leaving room for the scroll marks.
					drawLabelsAndBar(g, maxw + 1 + 3, topY + font.height,
							lastLaneIndex, freeHeight - 2 * font.height, l, r,
							from, visibleCount, total);
					break;
				}

				case 16:
				case 32: {
					int bgColor;
					Image im;
					// Both styles use a white fill. Style 32 draws the background image and style
					// 16 passes no image.
					if (menuStyle == 32) {
						bgColor = 0xFFFFFF;
						im = background;
					} else {
						bgColor = 0xFFFFFF;
						im = null;
					}
					g.setColor(bgColor);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(im, 88, 104, Graphics.VCENTER | Graphics.HCENTER);
					// Text is drawn only in the visible half of the blink cycle that run toggles.
					if (this.animated) {
						g.setColor(0);
						int textY = 208 - 2 * font.height * menu.getLevels()[0].length;
						int from;
						int to = (from = getScrollStart()) + getVisibleCount();
						drawTextLines(g, menu.getLevels()[0], from, to, font,
								88, textY, 3, 17);
					}
					break;
				}

				case 64: {
					if (this.animated) {
						g.setColor(0);
						int from;
						int to = (from = getScrollStart()) + getVisibleCount();
						drawTextLines(g, menu.getLevels()[0], from, to, font,
								88, 114, 3, 17);
					}
					break;
				}
				default:
					break;
				}
				// The dialog box, the subclass message and the soft-key labels go on top of every
				// menu layout.
				this.dialogBox.paint(g, 0);
				paintMessage(g);
				drawMessages(g, statusText, hintText);
				break;
			}
			case 8:
				// Only inputMode 1 draws play; any other mode leaves the screen as it is.
				switch (this.inputMode) {
				case 1:
					paintScene(g);
					drawMessages(g, statusText, hintText);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}

			// Debug lines are drawn last on a magenta band as wide as each line, so they stay
			// readable over any scene.
			if ((textLines[0] != null || textLines[2] != null) && font2 != null) {
				g.setClip(0, 0, 176, 208);
				int textHeight = font2.height + 1;
				int yDraw = 0;
				for (int i = 0; i < 3; i++) {
					char[] txt;
					if ((txt = textLines[i]) != null) {
						int drawW = font2.charsWidth(txt, 0, txt.length);

						g.setColor(0xFF00FF);
						g.fillRect(0, yDraw, drawW, textHeight);

						g.setColor(0);
						font2.drawChars(g, txt, 0, txt.length, 0, yDraw, Graphics.TOP | Graphics.LEFT);
					}
					yDraw += textHeight;
				}
			}

		}
	}

    public final void run()
    {
        // Recreates the key arrays and lock, so nothing pressed before the loop starts counts.
        initKeyStates();

        timestamp = System.currentTimeMillis();
        int j;
        long startTime = System.currentTimeMillis();
        int i = 0;
        while (running)
        {

            // cheatIndex is a one-shot request that is reset to -1 below. Values 0 and 1 toggle
            // the overlay lines: a null entry means hidden, "N/A" is a placeholder until the first
            // real value. Any other value indexes codeOptions.
            if (cheatIndex != -1)
            {
                if (cheatIndex == 0)
                {
                    textLines[0] = textLines[0] == null ? "N/A".toCharArray() : null;
                }
                else if (cheatIndex == 1)
                {
                    textLines[1] = textLines[2] = textLines[2] == null ? "N/A".toCharArray() : null;
                }
                else
                {
                    handleCheatCode((String) codeOptions.elementAt(cheatIndex));
                }
                cheatIndex = -1;
            }

            synchronized(lock)
            {
                // The snapshot is taken under the key lock so recordKey cannot change a slot
                // mid-copy.
                System.arraycopy(keyStates, 0, previousKeyStates, 0, 23);
                for(int count = 0; count < 23; count++)
                {
                    // 3 and 7 are complete press-and-release cycles and are cleared. Any other
                    // live slot gains bit 4, so isKeyDown reports it in no later frame.
                    if(keyStates[count] == 7 || keyStates[count] == 3)
                    {
                        keyStates[count] = 0;
                    } else if(keyStates[count] != 0)
                    {
                        keyStates[count] |= 4;
                    }
                }
            }
            int tickSlice;
            // Screen 1 runs one frame per second and everything else runs at 75 ms per frame. The
            // same value is added to the scene timers below.
            if(screenId == 1)
                tickSlice = 1000;
            else
                tickSlice = 75;
            synchronized(syncLock)
            {
                // Drains loading commands for up to 100 ms per frame, so the loading screen
                // repaints its progress between batches. A pause in phase 9 sets busy and stops
                // the drain.
                if(!busy && queueCount > 0)
                {
                    long timeSlice = System.currentTimeMillis();
                    do
                    {
                        if(!loadEvent(eventQueue[queueHead]))
                            throw new IllegalArgumentException("Unable to load event id = " + eventQueue[queueHead]);
                        queueHead = (queueHead + 1) % eventQueue.length;
                        queueCount--;
                        if(queueCount <= 0)
                        {
                            queueCount = 0;
                            // The buffer is dropped when it empties, and enqueueCommand allocates
                            // a new one on the next command.
                            eventQueue = null;
                            break;
                        }
                    } while (System.currentTimeMillis() - timeSlice < 100L);
                } else
                {
                    // Clearing the count makes getEventId return -4096, which the phase checks
                    // below read as loading finished.
                    idleCount = 0;
                }
                if(usesCommunity() && listener instanceof ScoreClient)
                    ((ScoreClient)listener).onUpdate(this);

                int sceneId = getPhase();
                // Loading phases move on once the queue is done: 0 to 1, then 1, 2, 3, 10 and 11
                // to 5, 9 to 8 and 4 to 6. Each move runs through addEvent.
                switch(sceneId)
                {
                case 0: // '\0'
                    if(backgroundImage == null)
                    {
                        backgroundImage = GreenChallenge.loadImage("/iplay.png");
                    }
                    if(getEventId() == -4096)
                        replaceTopState(1);
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 10: // '\n'
                    if(getEventId() == -4096)
                    {
                        // The image loaded for phase 1 is freed once that screen is left.
                        if(sceneId == 1)
                            backgroundImage = null;
                        replaceTopState(5);
                    }
                    break;

                case 11: // '\013'
                    if(getEventId() == -4096)
                        replaceTopState(5);
                    break;

                case 9: // '\t'
                    if(getEventId() == -4096)
                        replaceTopState(8);
                    break;

                case 4: // '\004'
                    if(getEventId() == -4096)
                        replaceTopState(6);
                    break;

                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                case 12: // '\f'
                    int temp = tickSlice;
                    long previousTick = lastTick;
                    // Both scene timers advance by the nominal tick, not by measured time.
                    lastTick += temp;
                    elapsedB += temp;
                    int kind = currentMenu.getIntState()[0];
                    updateScene(temp, kind);
                    // lastTick was zero before this frame only on the first frame after
                    // changeScene, so input is skipped then and the key that opened a scene does
                    // not act on it again.
                    if (previousTick > 0L)
                    {
                        int menuType = currentMenu.getFlags();

                        if(menuType != 1)
                        {
                            boolean flag = false;
                            if (cellStride != -1) {
                                int k3 = cellStride * 7;
                                // Field 5 chooses horizontal keys (right to advance, left to go
                                // back) or vertical ones (down and up). Field 6 also lets the
                                // action keys jump a page.
                                boolean flag1 = cellData[k3 + 5] == 1;
                                short word0 = cellData[k3];
                                short word1 = cellData[k3 + 2];
                                short word2 = cellData[k3 + 4];
                                short word3 = cellData[k3 + 1];
                                boolean flag2 = cellData[k3 + 6] == 1;
                                short word4 = word0;
                                if (anyKeyDown(flag1 ? fireKeyCodes : downKeys2))
                                {
                                    // Moving forward stops at field 2, the largest offset. For
                                    // example, 12 items with 5 visible allow offsets 0 to 7.
                                    if (word0 < word1)
                                        word4 = (short) Math.min(word0 + 1, word1);
                                } else if (anyKeyDown(flag1 ? keyCodesA : downKeys))
                                {
                                    word4 = (short) Math.max(word0 - 1, 0);
                                } else if (flag2 && anyKeyDown(actionKeys) && word0 < word2 - word3)
                                {
                                    word4 = (short) Math.min(word0 + word3, word2 - 1);
                                }
                                cellData[k3] = word4;
                                flag = word0 != word4;
                            }
                            // Only a changed offset rebuilds the scene, through handleKeyPress.
                            if(flag)
                                handleKeyPress(currentMenu, screenId);
                        }

                        boolean flag3 = menuType == 4 || menuType == 8;
                        // Styles 4 and 8 are text entry; they pass every key to their own handlers
                        // instead of the list navigation below.
                        if(menuType == 4)
                            updateKeyInput(tickSlice);
                        else
                        if(menuType == 8)
                            updateSecondaryInput(tickSlice);
                        else
                        if(flag3 && isKeyDown(16) || !flag3 && anyKeyDown(downKeys2) && kind != 7)
                        {
                            char[][][] content = currentMenu.getLevels();
                            int[] arg = currentMenu.getIntState();
                            int position = arg[2];
                            // Mode 2 moves through rows (arg[7]) without wrapping. Other modes
                            // move through entries (arg[2]) with wrap-around and point arg[7] at
                            // the entry's first row. For example, with 3 entries, moving down from
                            // entry 2 gives entry 0.
                            if(arg[1] != 2)
                            {
                                arg[2] = position + 1 >= content.length ? 0 : position + 1;
                                arg[7] = currentMenu.sumLengths(arg[2]);
                            } else
                            {
                                arg[7] = Math.min(currentMenu.getTotalLength() - 1, position + 1);
                            }
                        } else
                        if(flag3 && isKeyDown(15) || !flag3 && anyKeyDown(downKeys) && kind != 7)
                        {
                            char[][][] content = currentMenu.getLevels();
                            int[] arg = currentMenu.getIntState();
                            int position = arg[2];
                            if(arg[1] != 2)
                            {
                                arg[2] = position - 1 < 0 ? content.length - 1 : position - 1;
                                arg[7] = currentMenu.sumLengths(arg[2]);
                            } else
                            {
                                arg[7] = Math.max(0, position - 1);
                            }
                        }
                        // Scene kind 7 is left out here because updateScene handles its keys.
                        if(flag3 && isKeyDown(14) || !flag3 && anyKeyDown(actionKeys) && kind != 7)
                            dispatchCommand();
                        else
                        if(isKeyDown(21) && kind != 7)
                        {
                            char[] cmd = getLeftLabel2();
                            // indexOfKey returns -3 for no action, -2 to act on the selected
                            // entry, -1 to run the screen's command, and otherwise a scene id to
                            // open.
                            int action = currentMenu.indexOfKey(cmd);
                            if(action != -3)
                                if(action == -2)
                                    dispatchCommand();
                                else
                                if(action == -1)
                                    handleCommand(currentMenu, screenId, cmd);
                                else
                                    changeScene(action);
                        } else
                        if(isKeyDown(22))
                        {
                            char[] cmd = getRightLabel();
                            int action = currentMenu.indexOfKey(cmd);
                            if(action != -3)
                                if(action == -2)
                                    dispatchCommand();
                                else
                                if(action == -1)
                                    handleCommand(currentMenu, screenId, cmd);
                                else
                                    changeScene(action);
                        }
                    }
                    int k1 = currentMenu.getIntState()[5];
                    // Field 5 is a timeout in milliseconds. For example, screen 3 sets 2000, and
                    // after it runs out handleCommand(3) moves to scene 5.
                    if(k1 != -1 && lastTick > k1)
                    {
                        int id = screenId;
                        int scene = getPhase();
                        if(scene == 5 || scene == 6)
                            handleCommand(id);
                    }
                    k1 = currentMenu.getIntState()[6];
                    if (k1 != -1 && elapsedB > k1) {
                        // Subtracting one period keeps the leftover time, so the periodic action
                        // does not drift.
                        elapsedB -= k1;
                        int id = screenId;
                        int scene = getPhase();
                        if(scene != 5 && scene != 6)
                            break;
                        if(id == 3 || id == 5)
                        {
                            animated = !animated;
                        } else
                        if(id == 1)
                        {
                            // Counts down once per period. Below zero, a failed saveSettings(-1)
                            // goes to scene 29.
                            animationStep--;
                            if(animationStep < 0)
                            {
                                if(!saveSettings(-1))
                                {
                                    changeScene(29);
                                } else
                                if(usesCommunity())
                                {
                                    if(buildLabel(false).length != 0)
                                        changeScene(31);
                                    else
                                    {
                                        awaitReply(31, 36);
                                        this.inputHandler.queueNickname(listener);
                                    }
                                } else
                                {
                                    changeScene(5);
                                }
                            } else
                            {
                                // Rebuilds the counter text so the new animationStep value is
                                // shown.
                                currentMenu.setSlot(6, buildCounterLines());
                            }
                        }
                    }
                    break;

                case 8: // '\b'
                    switch(inputMode)
                    {
                    case 1: // '\001'
                        // The right soft key (slot 22) pauses play: restoreBuffers saves the
                        // labels and pushes pause phase 7.
                        if(commandsEnabled && isKeyDown(22))
                            restoreBuffers();
                        runFrame();
                        break;
                    }
                    break;
                }
            }
            // serviceRepaints blocks until paint returns, and paint takes syncLock, so this must
            // run after the update block has released it.
            repaint();
            serviceRepaints();
            i++;
            saveVersion++;
            boolean flag5;
            synchronized(this)
            {
                // The pause is carried out here, between frames, so no update or draw is half done
                // when it starts.
                if(currentState == 1)
                {
                    markKeysHeld();
                    currentState = 2;
                    flushEvents();
                    try
                    {
                        // wait releases the object's monitor; waitForResume wakes the thread with
                        // notifyAll.
                        wait();
                    }
                    catch(Exception exception) { }
                    // Shifts the challenge timers by the time spent paused, measured from the
                    // lastTime that pauseGame recorded.
                    adjustTimers(lastTime, System.currentTimeMillis() - lastTime);
                    lastTime = -1L;
                } else
                if(currentState == 3)
                {
                    // A resume came before run reached the pause, so it applies the same
                    // bookkeeping without waiting.
                    markKeysHeld();
                    flushEvents();
                    adjustTimers(lastTime, System.currentTimeMillis() - lastTime);
                    lastTime = -1L;
                    currentState = 0;
                }
                j = 0;
                // The first pass through the sleep loop always sleeps at least 1 ms, so other
                // threads get time even when a frame ran late.
                flag5 = true;
            }
            long l3;
            do
            {
                l3 = System.currentTimeMillis();
                // Milliseconds left in this frame's slice. For example, a 75 ms slice with 30 ms
                // used sleeps 45 ms.
                j = (int)((long)tickSlice - (l3 - timestamp));
                if(flag5)
                {
                    j = Math.max(1, j);
                    flag5 = false;
                }
                if(j > 0)
                    try
                    {
                        Thread.sleep(j);
                    }
                    catch(Exception exception1) { }
            } while(j > 0);
            Thread.yield();
            timestamp = l3;
            char astring[][] = textLines;
            if(l3 - startTime > 1000L)
            {
                startTime = l3;
                if(astring[0] != null)
                    astring[0] = Integer.toString(i).toCharArray();
                i = 0;
            }
            if(astring[2] != null)
            {
                astring[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                astring[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
            }
        }
        // Runs after stopGame has cleared running, so leaving the loop ends the application.
        if(MidletHolder.instance != null)
            MidletHolder.instance.notifyDestroyed();
    }

    private boolean anyKeyDown(int[] keys)
    {
        for(int i = 0; i < keys.length; i++)
        {
            if(isKeyDown(keys[i]))
                return true;
        }

        return false;
    }

    private void openUrl(String url)
    {
        try
        {
            // platformRequest returning true means the MIDlet must exit before the request is
            // served, so the game then stops and saves.
            if(MidletHolder.instance.platformRequest(url))
                stopGame(false);
        }
        catch(Exception exception) { }
    }

    public final void setLeftLabel(char[] label)
    {
        this.statusText = label;
    }

    public final void setRightLabel(char[] label)
    {
        this.hintText = label;
    }

    public final char[] getLeftLabel2()
    {
        return statusText;
    }

    public final char[] getRightLabel()
    {
        return hintText;
    }

    private boolean hasInputRoom()
    {
        // Room remains only while no letter is pending and the text is below boxWidth; scenes 28
        // and 33 show their caret on that condition.
        return !editing && inputText.length < boxWidth;
    }

    /**
     * Removing a character also commits any pending multi-tap letter and rebuilds the scene to
     * show the shorter text.
     */
    private boolean deleteLastChar()
    {
        boolean result = false;
        if(inputText.length != 0)
        {
            char tmp[] = new char[inputText.length - 1];
            System.arraycopy(inputText, 0, tmp, 0, inputText.length - 1);
            inputText = tmp;
            repeatScreen();
            result = true;
            cursorPos = 0;
            lastKeyIndex = -1;
            editing = false;
        }
        return result;
    }

    private boolean deleteLastSecondary()
    {
        boolean result = false;
        if(inputHint.length != 0)
        {
            char tmp[] = new char[inputHint.length - 1];
            System.arraycopy(inputHint, 0, tmp, 0, inputHint.length - 1);
            inputHint = tmp;
            repeatScreen();
            result = true;
        }
        return result;
    }

    private void updateKeyInput(int elapsed)
    {
        if(!editing)
        {
            // The caret blinks only while no letter is pending, every 500 ms of frame time.
            columnWidth -= elapsed;
            if(columnWidth < 0)
            {
                columnWidth = 500;
                wrapping = !wrapping;
                repeatScreen();
            }
        }
        if(isKeyDown(10))
        {
            // '*' flips the case and, if a letter is pending, rewrites it in the new case.
            inputDirty = !inputDirty;
            if(editing)
            {
                char symbol = keyTable[lastKeyIndex][cursorPos];
                appendTypedChar(symbol);
            }
            optionCount = 1000;
            return;
        } else
        if(isKeyDown(15))
        {
            clearSelection();
            return;
        } else
        if(isKeyDown(16))
        {
            clearSelection();
            return;
        } else
        if(isKeyDown(17))
        {
            deleteLastChar();
            return;
        }
        for(int numKey = 0; numKey < keyTable.length; numKey++)
        {
            if(!isKeyDown(numKey + 0))
                continue;
            // Pressing the same key again while its letter is pending cycles through its letters.
            // For example, key 2 pressed three times gives 'a', then 'b', then 'c'.
            if(lastKeyIndex == numKey && keyTable[numKey].length > 1)
            {
                cursorPos = (cursorPos + 1) % keyTable[numKey].length;
                char symbol = keyTable[numKey][cursorPos];
                appendTypedChar(symbol);
            } else
            if(inputText.length < boxWidth)
            {
                lastKeyIndex = numKey;
                cursorPos = 0;
                editing = true;
                char symbol = keyTable[numKey][0];
                char tmp[] = new char[inputText.length + 1];
                System.arraycopy(inputText, 0, tmp, 0, inputText.length);
                tmp[inputText.length] = inputDirty ? symbol : Character.toUpperCase(symbol);
                inputText = tmp;
                repeatScreen();
            }
            // A key with one symbol commits on the next frame; a key with several letters waits
            // 1000 ms for another tap.
            optionCount = keyTable[numKey].length <= 1 ? 1 : 1000;
        }

        // When the wait runs out the letter is committed: cycling stops and the caret restarts in
        // its visible phase.
        if(optionCount > 0)
        {
            optionCount -= elapsed;
            if(optionCount <= 0)
            {
                optionCount = 0;
                lastKeyIndex = -1;
                columnWidth = 500;
                wrapping = true;
                cursorPos = 0;
                editing = false;
                repeatScreen();
            }
        }
    }

    private void updateSecondaryInput(int elapsed)
    {
        if(!editing)
        {
            columnWidth -= elapsed;
            if(columnWidth < 0)
            {
                columnWidth = 500;
                wrapping = !wrapping;
                repeatScreen();
            }
        }
        if(isKeyDown(15))
        {
            clearSelection();
            return;
        } else
        if(isKeyDown(16))
        {
            clearSelection();
            return;
        } else
        if(isKeyDown(17))
        {
            deleteLastSecondary();
            return;
        }
        // Digits are appended only while inputHint is shorter than cursor, the limit of 10.
        if(inputHint.length >= cursor)
            return;
        for(int i = 0; i < altKeyTable.length; i++)
        {
            if(!isKeyDown(i + 0))
                continue;
            char symbol = altKeyTable[i];
            char tmp[] = new char[inputHint.length + 1];
            System.arraycopy(inputHint, 0, tmp, 0, inputHint.length);
            tmp[inputHint.length] = symbol;
            inputHint = tmp;
            repeatScreen();
        }

    }

    /**
     * Replaces the pending last character, so cycling does not grow the text.
     */
    private void appendTypedChar(char symbol)
    {
        inputText[inputText.length - 1] = inputDirty ? symbol : Character.toUpperCase(symbol);
        repeatScreen();
    }

    /**
     * Returns to the previous scroll record when a scrolling menu closes. It stops at 0, so the
     * index never goes back to -1.
     */
    private void decrementCooldown()
    {
        cellStride = Math.max(cellStride - 1, 0);
    }

    /**
     * True when no record is active or when the offset has reached its last page. For example, 12
     * items with 5 visible are on the last page from offset 7.
     */
    private boolean isSpriteReady()
    {
        if(cellStride != -1)
        {
            boolean val = false;
            int off = cellStride * 7;
            if(cellData[off + 0] >= (cellData[off + 4] - cellData[off + 1]))
                val = true;
            return val;
        } else
        {
            return true;
        }
    }

    private boolean isSpriteStopped()
    {
        if(cellStride != -1)
            return cellData[cellStride * 7 + 0] == 0;
        else
            return true;
    }

    /**
     * Pages forward by the visible row count, stopping at the last page. For example, 12 items
     * with 5 visible go 0, 5, 7.
     */
    private void advanceSprite()
    {
        int off = cellStride * 7;
        short idx = cellData[off + 0];
        short limit = cellData[off + 4];
        short stride = cellData[off + 1];
        if(idx < limit - stride)
            idx = (short) Math.min(idx + stride, limit - stride);
        cellData[off] = idx;
    }

    /**
     * These three read the active record and need cellStride to be at least 0.
     */
    private int getVisibleCount()
    {
        return cellData[cellStride * 7 + 1];
    }

    private int getScrollTotal()
    {
        return cellData[cellStride * 7 + 4];
    }

    private int getScrollStart()
    {
        int off = cellStride * 7;
        return cellData[off + 0];
    }

    /**
     * Resets the shown menu to an empty screen 0: no title, no soft keys, no timeout and no
     * entries.
     */
    private void clearMenu()
    {
        pendingEvents = null;
        screenId = 0;
        currentMenu.getIntState()[1] = 0;
        currentMenu.setSlot(6, null);
        currentMenu.setKeyA(null, -3);
        currentMenu.setKeyB(null, -3);
        currentMenu.getIntState()[5] = -1;
        currentMenu.setSelection(-1);
        currentMenu.resetCounters();
    }

    private void initScene(int kind, int mode, char title[],
                           char[] optionsData, int optionsFlags, char[] footerData, int footerFlags)
    {
        // Intent fields 0 and 1 are the scene kind and mode flags. Fields 5 and 6, the timeout and
        // the period, start at -1, meaning off.
        activeCursor = new ScoreClient();
        activeCursor.getIntState()[0] = kind;
        activeCursor.getIntState()[1] = mode;
        activeCursor.getIntState()[5] = -1;
        activeCursor.getIntState()[6] = -1;
        activeCursor.resetCounters();
        setCurrentText((char[]) null);
        // Mode flag 65536 shows the title in the dialog box; otherwise it is wrapped into the
        // menu's title lines.
        if(GreenChallenge.hasFlags(65536, mode))
        {
            setCurrentText(title);
        } else
        {
            char title2d[][] = title != null ? wrapText(title, null, mode, kind, -1) : null;
            activeCursor.setSlot(6, title2d);
        }
        // Binds the two soft-key labels with their actions: -3 none, -2 act on the selected entry,
        // -1 run the screen's command, or a scene id.
        activeCursor.setKeyA(optionsData, optionsFlags);
        activeCursor.setKeyB(footerData, footerFlags);
        activeCursor.setSlot(7, null);
    }

    private void addTextRecord(int type, int targetId, char message[], char placeholders[][], int flags)
    {
        // type is passed as the layout and targetId as the selection argument of wrapText, so
        // entries with id -1 get the full width without the scroll-bar column.
        char message2d[][] = wrapText(message, placeholders != null ? placeholders : null, activeCursor.getIntState()[1], type, targetId);
        if(pendingEvents == null)
            pendingEvents = new Vector(2);
        pendingEvents.addElement(message2d);
        pendingEvents.addElement(new int[] {
            targetId, flags
        });
    }

    /**
     * Turns the pending pairs into three parallel slots: texts (1), entry ids (2) and actions (3).
     * dispatchCommand looks up the action of the selected entry in slot 3.
     */
    private ScoreClient finishScene()
    {
        ScoreClient cursor = activeCursor;
        activeCursor = null;
        if(pendingEvents != null)
        {
            int count = pendingEvents.size() / 2;
            cursor.setSlot(1, new char[count][0][0]);
            cursor.setSlot(2, new int[count]);
            int targets[] = new int[count];
            for(int i = 0; i < count; i++)
                targets[i] = -1;

            cursor.setSlot(3, targets);
            for(int pos = 0; pos < pendingEvents.size(); pos += 2)
            {
                int entry[] = (int[])pendingEvents.elementAt(pos + 1);
                int i = pos / 2;
                char message2d[][] = (char[][])pendingEvents.elementAt(pos);
                int eventId = entry[0];
                ((char[][][])cursor.getSlot(1))[i] = message2d;
                ((int[])cursor.getSlot(2))[i] = eventId;
                i = pos / 2;
                int action = entry[1];
                ((int[])cursor.getSlot(3))[i] = action;
            }

            pendingEvents = null;
        }
        return cursor;
    }

  private void changeScene(int newId)
  {
    // Restarting both timers makes timeouts count from the scene's start and makes run skip input
    // on its first frame.
    int oldId = this.screenId;
    this.screenId = newId;

    lastTick = 0L;
    elapsedB = 0L;

    ScoreClient menu = null;
    int state = getPhase();
    ScoreClient oldMenu = currentMenu;

    // The current phase decides which ids can be built: menu phases 1 to 6, pause phases 7 and 9,
    // and the resume screen of phase 12. An id without a case keeps the old menu.
    switch (state) {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      menu = oldMenu;
      switch (newId) {
      case 0:
        // The language list is offered only when more than one language exists.
        if (hasMultipleSections()) {
          initScene(0, 1, null, this.labelC, -2, null, -3);
          for (int i = 0; i < getSectionCount(); i++) {
            addTextRecord(0, i, this.hintLines[i], null, -1);
          }
          menu = finishScene(); } break;
      case 1:
        // Screen 1 is the sound prompt with a counter. run runs it at one frame per second and
        // reduces animationStep once per period.
        initScene(1, 1025, null, this.labelC, -2, null, -3);

        addTextRecord(1, 0, getPageChars(1), null, -1);
        addTextRecord(1, 1, getPageChars(2), null, -1);
        menu = finishScene();

        menu.setSlot(6, buildCounterLines());
        // soundOn selects row 0 and the default layout selects row 1.
        menu.setLevel(soundOn ? 0 : 1);

        menu.setSelection(1000); break;
      case 3:
        initScene(3, 36896, null, null, -3, null, -3);
        addTextRecord(3, 0, getPageChars(65642), null, -1);
        menu = finishScene();
        menu.setSelection(600);
        // After 2000 ms, run calls handleCommand(3), which moves to scene 5.
        menu.getIntState()[5] = 2000;
        break;
      case 5:
        initScene(5, 6208, null, null, -3, null, -3);
        addTextRecord(5, 0, getPageChars(65642), null, -1);
        menu = finishScene();
        menu.setSelection(600);
        // After 10000 ms, handleCommand(5) moves to scene 6, or to scene 7 in demo mode.
        menu.getIntState()[5] = 10000;
        playSound(0, 0); break;
      case 6: {
        initScene(6, 65537, getPageChars(65688), this.labelC, -2, this.aboutChars, 24);
        overlay.reset();
        overlay.close();

        addTextRecord(6, 1, getPageChars(65734), null, 7);

        // The continue entry appears only when a saved name exists in extraText.
        boolean hasExtra = this.extraText.length != 0;
        if (hasExtra) {
          addTextRecord(6, 0, getPageChars(65686), null, -1);
        }
        if ((usesCommunity()) && (!playingOffline)) {
          if (gameMode == 2)
            addTextRecord(6, 43, getPageChars(65692), null, 43);
          else {
            addTextRecord(6, 43, getPageChars(65713), null, 43);
          }
        }
        addTextRecord(12, 5, getPageChars(65647), null, 12);

        if (isNonDefaultSection())
        {
          usesCommunity();
        }

        addTextRecord(6, 4, getPageChars(65648), null, 11);

        if (catalogAvailable) {
          addTextRecord(6, 6, getPageChars(65649), null, 16);
        }

        if (!usesCommunity()) {
          addTextRecord(6, 9, getPageChars(102), null, 18);
        }

        addTextRecord(6, 8, getPageChars(7), null, 20);

        addTextRecord(6, 10, getPageChars(8), null, 24);
        menu = finishScene();

        // A total above the last recorded best starts score handling. The new best is remembered
        // afterwards so the same total is handled once.
        int count = GameScreen.totalBestScore();
        if (count > GameScreen.lastBestTotal) {
          if (!checkUpgraded()) {
            // Online in auto-play the new count becomes the level and the game is saved at once.
            // Otherwise the count goes to the cursor and the top state becomes 4.
            if (usesCommunity() && playingOffline) {
              levelNumber = count;
              saveGame(-1);
            } else {
              char[] txt = this.extraText;
              if (usesCommunity()) {
                this.cursorIndex = count;
              } else {
                if ((txt == null) || (txt.length == 0)) {
                  txt = "DEFAULT".toCharArray();
                }
                // Offline play puts the score into the local table. "DEFAULT" is used when no name
                // exists, and the table is saved only when the score placed.
                frameHeight = insertHighScore(txt, count);
                this.cursorIndex = count;
                if (frameHeight != -1) {
                  saveGame(-1);
                }
              }
              replaceTopState(4);
            }
          }
          GameScreen.lastBestTotal = count;
        } } break;
      case 7:
        initScene(7, 0, null, this.labelC, -2, this.backText, 6);
        menu = finishScene(); break;
      case 8: {
        // skip to the next slot that holds a message
        while (GameScreen.getLevelName(GameScreen.currentLevel) == null) {
          GameScreen.currentLevel = (GameScreen.currentLevel + 1) % 16;
        }
        char[] txt = GameScreen.getLevelName(GameScreen.currentLevel);
        initScene(8, 2, txt, null, -3, this.backText, 7);
        addTextRecord(8, 0, GameScreen.getHintText(GameScreen.currentLevel), null, -3);
        menu = finishScene(); } break;
      case 9:
        initScene(9, 0, null, null, -3, null, -3);
        menu = finishScene();
        break;
      case 10:
      case 14:
      case 25:
        break;
      case 11:
        initScene(11, 65537, getPageChars(65648), this.labelC, -2, this.backText, 6);

        if (isNonDefaultSection()) {
          addTextRecord(11, 0, getPageChars(65650), null, -1);
        }
        addTextRecord(11, 1, this.soundOn ? getPageChars(9) : getPageChars(10), null, -1);

        if (!checkUpgraded()) {
          addTextRecord(11, 2, getPageChars(65651), null, 15);
        }
        menu = finishScene();

        if (oldId == 11) {
          menu.setLevel(oldMenu.getIntState()[2]);
        }
        break;
      case 12:
        initScene(12, 65537, getPageChars(65647), this.labelC, -2, this.backText, 6);
        // One entry per bit 0 to 17. mapKeyToAction turns each bit into a text id.
        for (int i = 0; i < 18; i++) {
          int mask = 1 << i;
          addTextRecord(12, i, getPageChars(mapKeyToAction(mask)), null, 13);
        }
        menu = finishScene(); break;
      case 13: {
        int mask = 1 << this.alpha;
        initScene(13, 65538, getPageChars(mapKeyToAction(mask)), null, -3, this.backText, 12);
        // The same bit index picks the matching description text for the selected entry.
        addTextRecord(13, 0, getPageChars(new int[] { 65673, 65675, 65679, 65670, 65671, 65672, 65667, 65668, 65669, 65674, 65666, 65683, 65676, 65677, 65678, 65680, 65681, 65682 }[MathUtil.bitIndex(mask)]), null, -3);
        menu = finishScene(); } break;
      case 15:
        initScene(15, 2, null, this.cancelText, -2, this.exitText, 11);
        addTextRecord(15, 0, getPageChars(65652), null, -1);
        menu = finishScene(); break;
      case 16:
        initScene(16, 2, null, this.cancelText, -1, this.exitText, 6);
        addTextRecord(16, 0, getPageChars(65656), null, -1);
        menu = finishScene(); break;
      case 17:
        // Rebuilding the same scene keeps the menu and its scroll record and only changes the left
        // key: none on the last page, a next-page key otherwise. Scenes 19, 42, 52 and 53 follow
        // the same pattern.
        if (oldId == newId) {
          menu = this.currentMenu;
          if (isSpriteReady())
            menu.setKeyA(null, -3);
          else
            menu.setKeyA(this.backText2, -2);
        } else {
          menu = buildListMenu(17, this.backText2, -2, this.backText, 6);
        }break;
      case 18:
        initScene(18, 65538, getPageChars(102), null, -3, this.backText, 6);
        addTextRecord(18, 0, GameScreen.bestScoresText(), null, -3);
        menu = finishScene(); break;
      case 19:
        if (oldId == newId) {
          menu = this.currentMenu;
          if (isSpriteReady())
            menu.setKeyA(this.labelA, -2);
          else
            menu.setKeyA(this.backText2, -2);
        } else {
          menu = buildListMenu(19, this.backText2, -2, null, -3);
        }break;
      case 20:
        menu = buildMenu(newId, 6); break;
      case 21:
      case 22:
        menu = buildMenu(newId, oldId); break;
      case 23: {
        char[][] txt = new char[3][];

        // Name, version and vendor come from the MIDlet attributes, with placeholders for missing
        // ones.
        String appProperty = MidletHolder.instance.getAppProperty("MIDlet-Name");
        if (appProperty == null) {
          appProperty = "??";
        }
        txt[0] = appProperty.toCharArray();

        appProperty = MidletHolder.instance.getAppProperty("MIDlet-Version");
        if (appProperty == null) {
          appProperty = "?.?.?";
        }
        txt[1] = appProperty.toCharArray();

        appProperty = MidletHolder.instance.getAppProperty("MIDlet-Vendor");
        if (appProperty == null) {
          appProperty = "??";
        }
        txt[2] = appProperty.toCharArray();

        menu = buildOptionMenu(23, 65792, 65653, 65654, txt, oldId); } break;
      case 24:
        initScene(24, 2, null, this.cancelText, -1, this.exitText, 6);
        addTextRecord(24, 0, getPageChars(65657), null, -1);
        menu = finishScene(); break;
      case 26:
        initScene(26, 65537, getPageChars(65650), this.labelC, -2, this.backText, 11);

        for (int i = 0; i < getSectionCount(); i++) {
          addTextRecord(26, i, this.hintLines[i], null, -1);
        }
        menu = finishScene(); break;
      case 27:
        initScene(27, 2, null, this.cancelText, -1, this.exitText, 6);
        addTextRecord(27, 0, getPageChars(-1), null, -1);
        menu = finishScene(); break;
      case 28: {
        char[] txt = this.inputText;
        // show a caret while more input fits
        if (hasInputRoom()) {
          char[] withCaret = new char[txt.length + 1];
          System.arraycopy(txt, 0, withCaret, 0, txt.length);
          withCaret[txt.length] = (this.wrapping ? '*' : ' ');
          txt = withCaret;
        }

        // With text entered, the soft keys confirm or delete; with none, the left key is absent
        // and the right key goes back.
        initScene(28, 4, null, this.inputText.length != 0 ? this.labelC : null, this.inputText.length != 0 ? -1 : -3, this.inputText.length != 0 ? this.altText2 : this.backText, -1);

        addTextRecord(28, 0, getPageChars(65687), null, -3);
        addTextRecord(28, 1, txt, null, -3);
        menu = finishScene();
        // Level 1 is the input line, so the list shows the field being edited.
        menu.setLevel(1); } break;
      case 29:
        initScene(29, 2, null, this.labelA, -2, null, -3);

        addTextRecord(29, 0, getPageChars(65689), null, -1);
        menu = finishScene(); break;
      default:
        if (usesCommunity()) {
          switch (newId) {
          case 30:
            // The waiting scene shows a right key only when defaultState is nonzero, and times out
            // after 60000 ms.
            initScene(30, 2, null, null, -3, this.defaultState == 0 ? null : this.errorChars, this.defaultState == 0 ? -3 : -1);

            addTextRecord(30, 0, getPageChars(65720), null, -1);
            menu = finishScene();

            menu.getIntState()[5] = 60000; break;
          case 31:
            initScene(31, 2, getPageChars(65730), this.confirmText, -2, null, -3);

            addTextRecord(31, 0, buildLabel(true), null, -1);
            menu = finishScene(); break;
          case 32:
            initScene(32, 1, getPageChars(65729), this.labelC, -1, null, -3);

            addTextRecord(32, 0, getPageChars(this.gameMode == 2 ? 65694 : 65714), null, -1);

            addTextRecord(32, 1, getPageChars(65731), null, -1);
            menu = finishScene(); break;
          case 33:
          case 34: {
            char[] txt = this.inputText;
            char[] hintChars = this.inputHint;
            boolean hasText;

            // show a caret on the field being edited while more input fits
            if (newId == 33) {
              if (hasInputRoom()) {
                char[] withCaret = new char[txt.length + 1];
                System.arraycopy(txt, 0, withCaret, 0, txt.length);
                withCaret[txt.length] = (this.wrapping ? '*' : ' ');
                txt = withCaret;
              }
              hasText = this.inputText.length != 0;
            } else {
              if (this.inputHint.length < this.cursor) {
                char[] withCaret = new char[hintChars.length + 1];
                System.arraycopy(hintChars, 0, withCaret, 0, hintChars.length);
                withCaret[hintChars.length] = (this.wrapping ? '*' : ' ');
                hintChars = withCaret;
              }
              hasText = this.inputHint.length != 0;
            }

            // Confirming needs a name, and in gameMode 2 also the second field.
            boolean canConfirm = (this.inputText.length > 0) && ((this.gameMode != 2) || (this.inputHint.length > 0));

            int flags = newId == 33 ? 4 : 8;

            initScene(newId, flags, getPageChars(65722), canConfirm ? this.labelC : null, hasText ? -1 : -3, hasText ? this.altText2 : this.backText, -1);

            addTextRecord(newId, 0, getPageChars(65723), null, -3);
            addTextRecord(newId, 1, txt, null, -3);

            if (this.gameMode == 2) {
              addTextRecord(newId, 2, getPageChars(65724), null, -3);
              addTextRecord(newId, 3, hintChars, null, -3);
            }
            menu = finishScene();
            // Focuses the input line of the field being edited: row 1 for the name, row 3 for the
            // second field.
            menu.setLevel(newId == 33 ? 1 : 3); } break;
          case 35: {
            int target = 33;
            char[] saveText = this.bufferChars;

            // Codes from -39 to 0 show a fixed message whose entry has the -1 action; any other
            // code shows the service text, and its entry leads back to scene 33.
            if ((this.bufferLength <= 0) && (this.bufferLength > -40)) {
              target = -1;
              saveText = this.gameMode == 2 ? getPageChars(65691) : getPageChars(65716);
            }

            initScene(35, 2, null, this.labelA, -2, null, -3);

            addTextRecord(35, 0, saveText, null, target);
            menu = finishScene(); }
            break;
          case 36:
            initScene(36, 2, null, this.labelA, -2, null, -3);
            addTextRecord(36, 0, getPageChars(this.gameMode == 2 ? 65690 : 65717), null, -1);
            menu = finishScene(); break;
          case 37:
            initScene(37, 2, null, this.labelA, -2, null, -3);

            addTextRecord(37, 0, this.bufferChars, null, -1);
            menu = finishScene(); break;
          case 38:
            initScene(38, 1, getPageChars(65719), this.labelC, -2, this.backText, 43);
            if (this.gameMode == 1) {
              addTextRecord(38, 5, getPageChars(65737), null, -1);
              addTextRecord(38, 6, getPageChars(65738), null, -1);
              addTextRecord(38, 7, getPageChars(65739), null, -1);
              addTextRecord(38, 8, getPageChars(65740), null, -1);
              addTextRecord(38, 9, getPageChars(65741), null, -1);
            } else {
              addTextRecord(38, 0, getPageChars(65703), null, -1);
              addTextRecord(38, 1, getPageChars(65704), null, -1);
              addTextRecord(38, 2, getPageChars(65705), null, -1);
              addTextRecord(38, 3, getPageChars(65706), null, -1);
              addTextRecord(38, 4, getPageChars(65707), null, -1);
              addTextRecord(38, 5, getPageChars(65708), null, -1);
              addTextRecord(38, 6, getPageChars(65709), null, -1);
              addTextRecord(38, 7, getPageChars(65710), null, -1);
              addTextRecord(38, 8, getPageChars(65711), null, -1);
              addTextRecord(38, 9, getPageChars(65712), null, -1);
            }
            menu = finishScene(); break;
          case 39: {
            int level = this.difficulty;
            char[][] messages = new char[1][];
            // Mode 2 uses one text per rating from 65703. Mode 1 offers ratings 5 to 9 with texts
            // from 65737, so rating 7 picks 65739, the same text its entry showed in scene 38.
            int resId = this.gameMode == 2 ? level + 65703 : 65737 + (level - 5);

            messages[0] = getPageChars(resId);

            initScene(39, 2, null, this.confirmText, -2, this.backText, 38);
            addTextRecord(39, 0, getPageChars(65700), messages, 43);
            menu = finishScene(); } break;
          case 40:
            initScene(40, 2, null, this.labelA, -2, null, -3);
            addTextRecord(40, 0, getPageChars(65727), null, 43);
            menu = finishScene(); break;
          case 41:
            initScene(41, 2, null, this.labelA, -2, null, -3);
            addTextRecord(41, 0, getPageChars(65726), null, 43);
            menu = finishScene(); break;
          case 42:
            if (newId == oldId) {
              menu = this.currentMenu;
              if (isSpriteReady())
                menu.setKeyA(null, -3);
              else
                menu.setKeyA(this.backText2, -2);
            } else {
              initScene(42, 8320, getPageChars(102), this.backText2, -2, this.backText, 43);

              // An empty table shows a single message instead of ranked rows.
              if (this.displayable.count == 0) {
                addTextRecord(42, 0, getPageChars(65728), null, -1);
              } else {
                int count = this.displayable.count;
                for (int row = 0; row < count; row++) {
                  char[] name = this.displayable.names[row].toCharArray();
                  addTextRecord(42, row + 1, formatHighScore(row + 1, name, this.displayable.values[row]), null, -1);
                }
              }
              // A nonzero header value fills the $0 marker of text 65732, wrapped to the full
              // 176-pixel width for the extra lines.
              if (this.displayable.headerValue != 0) {
                char[][] format = new char[1][];
                format[0] = ("" + this.displayable.headerValue).toCharArray();
                this.extraLines = layoutLine(this.font, getPageChars(65732), 176, format);
              } else {
                this.extraLines = layoutLine(this.font, getPageChars(65733), 176, null);
              }
              menu = finishScene();
            }break;
          case 43:
            initScene(43, 1, getPageChars(this.gameMode == 2 ? 65692 : 65713), this.labelC, -2, this.backText, 6);

            addTextRecord(43, 0, getPageChars(65725), null, -1);
            addTextRecord(43, 1, getPageChars(65697), null, -1);

            if (this.gameMode == 2) {
              addTextRecord(43, 3, getPageChars(65696), null, -1);
              addTextRecord(43, 2, getPageChars(65693), null, -1);
            }
            menu = finishScene(); break;
          case 44:
            initScene(44, 2, null, null, -3, this.backText, -2);
            addTextRecord(44, 0, getPageChars(65742), null, 43);
            menu = finishScene(); break;
          case 45: {
            initScene(45, 2, getPageChars(65696), null, -3, this.backText, -2);

            StringBuffer txt = new StringBuffer();
            txt.insert(0, getPageChars(65698));
            txt.append("\n\n");

            // Item names are joined as " a,b,c" below the heading text.
            for (int i = 0; i < this.itemNames.length; i++) {
              String itemName = this.itemNames[i];
              txt.append(i == 0 ? ' ' : ',');
              txt.append(itemName);
            }

            char[] chars = new char[txt.length()];
            txt.getChars(0, txt.length(), chars, 0);
            addTextRecord(45, 0, chars, null, 43);
            menu = finishScene(); } break;
          case 46:
            initScene(46, 2, null, this.labelA, 43, null, -3);

            addTextRecord(46, 0, getPageChars(65699), null, 43);
            menu = finishScene(); break;
          case 51:
            initScene(51, 2, null, this.cancelText, -1, this.exitText, -1);
            addTextRecord(51, 0, getPageChars(65718), null, -1);
            menu = finishScene(); break;
          case 52:
            if (newId == oldId) {
              menu = this.currentMenu;
              if (isSpriteReady())
                menu.setKeyA(this.labelA, -2);
              else
                menu.setKeyA(this.backText2, -2);
            } else {
              initScene(52, 2, null, this.backText2, -2, null, -3);

              addTextRecord(52, 0, getPageChars(65701), null, -1);
              menu = finishScene();
            }break;
          case 53:
            if (newId == oldId) {
              menu = this.currentMenu;
              if (isSpriteReady())
                menu.setKeyA(this.labelA, -2);
              else
                menu.setKeyA(this.backText2, -2);
            } else {
              initScene(53, 2, null, this.backText2, -2, null, -3);

              if (this.bufferChars == null) {
                addTextRecord(53, 0, getPageChars(65702), null, -1);
              } else {
                addTextRecord(53, 0, this.bufferChars, null, -1);
              }
              menu = finishScene();
            }break;
          default:
            break;
          }
        }
        break;
      }
      break;
    case 7:
    case 9:
      menu = oldMenu;
      switch (newId) {
      case 21:
      case 22:
        menu = buildMenu(newId, oldId); break;
      case 47:
        initScene(47, 65537, getPageChars(35), this.labelC, -2, this.backText, -1);
        addTextRecord(47, 0, getPageChars(36), null, -1);
        addTextRecord(47, 1, getPageChars(37), null, 48);
        addTextRecord(47, 2, this.soundOn ? getPageChars(9) : getPageChars(10), null, -1);
        addTextRecord(47, 3, getPageChars(7), null, 50);
        addTextRecord(47, 4, getPageChars(40), null, 49);
        menu = finishScene();

        if (oldId == 47) {
          menu.setLevel(oldMenu.getIntState()[2]);
        }
        break;
      case 48:
        initScene(48, 2, null, this.cancelText, -2, this.exitText, 47);
        addTextRecord(48, 0, getPageChars(39), null, -1);
        menu = finishScene(); break;
      case 49:
        initScene(49, 2, null, this.cancelText, -2, this.exitText, 47);
        addTextRecord(49, 0, getPageChars(41), null, -1);
        menu = finishScene(); break;
      case 50:
        menu = buildMenu(newId, 47); break;
      default:
        break;
      }
      break;
    case 12:
      initScene(2, 2, getPageChars(35), null, -3, null, -3);
      addTextRecord(2, 0, getPageChars(65642), null, -1);
      menu = finishScene();
      break;
    default:
      break;
    }

    // freeHeight is 208 minus title lines, the soft-key row, extra lines, a 40-pixel margin and
    // the title image. For example, a 14-pixel font and two title lines give 208 - 34 - 17 - 40 =
    // 117.
    int attributes = menu.getIntState()[1];
    int imageHeight = 0;
    if (GreenChallenge.hasFlags(2048, attributes)) {
      imageHeight = this.cachedImage != null ? this.cachedImage.getHeight() + 3 : 0;
    }
    int textHeight = 0;
    char[][] lines = menu.getNames();
    if (lines != null) {
      textHeight = (this.font.height + 3) * lines.length;
      if (menu.getIntState()[0] == 8)
        textHeight += this.font.height;
    }
    if (GreenChallenge.hasFlags(65536, attributes)) {
      textHeight = this.dialogBox.icon.originY + 3;
    }
    int extraHeight = 0;
    if (GreenChallenge.hasFlags(8192, attributes)) {
      extraHeight = this.extraLines.length * (this.font.height + 3);
    }
    this.freeHeight = (208 - textHeight - (this.font.height + 3) - extraHeight - 40 - imageHeight);

    // Scroll records change when the scene kind changes, and on kinds 8 and 13, which rebuild
    // themselves with new content. Styles 0, 1, 4 and 8 never own a record.
    if ((menu.getIntState()[0] != currentMenu.getIntState()[0]) || ((menu.getIntState()[0] == 8) || (menu.getIntState()[0] == 13))) {
      int mode = currentMenu.getFlags();
      if ((mode != 0) && (mode != 1) && (mode != 4) && (mode != 8)) {
        decrementCooldown();
      }
      mode = menu.getFlags();
      if ((mode != 0) && (mode != 1) && (mode != 4) && (mode != 8)) {
        int available = this.freeHeight + 3;
        int itemCount = menu.getTotalLength();
        int rowHeight = this.font.height + 3;

        // scroll record: offset, visible rows, hidden rows, row height, item count
        this.cellStride = Math.min(this.cellStride + 1, 4);
        int base = 7 * this.cellStride;
        if (rowHeight != 0) {
          this.cellData[(base + 1)] = ((short)(available / rowHeight));
          this.cellData[(base + 2)] = ((short)(itemCount - this.cellData[(base + 1)]));
        } else {
          this.cellData[(base + 2)] = 0;
          this.cellData[(base + 1)] = 0;
        }
        this.cellData[(base + 3)] = ((short)rowHeight);
        this.cellData[(base + 4)] = ((short)itemCount);
        this.cellData[(base + 0)] = 0;
        this.cellData[(base + 6)] = 0;
        this.cellData[(base + 5)] = 0;
      }
    }

    // Opening the main menu from a loading phase moves the stack to menu phase 5.
    if ((newId == 6) && (state != 5)) {
      replaceTopState(5);
    }
    this.currentMenu = menu;
    // The soft-key labels come from slots 4 and 5 of the new menu, so drawing and dispatch follow
    // the scene.
    this.statusText = ((char[])this.currentMenu.getSlot(4));
    this.hintText = ((char[])this.currentMenu.getSlot(5));

    // Entering a new scene lets handleKeyPress rebuild the scenes that page themselves.
    if (newId != oldId)
      handleKeyPress(this.currentMenu, newId);
  }

   // -3 does nothing, -1 runs the command bound to the current screen, any other value is a scene id
   private void dispatchCommand() {
      int action;
      // The action of the selected entry comes from slot 3 at index intState[2].
      if ((action = ((int[]) this.currentMenu.getSlot(3))[this.currentMenu.getIntState()[2]]) != -3) {
         if (action == -1) {
            ScoreClient menu = this.currentMenu;
            int command = this.screenId;
            int phase;
            if ((phase = this.getPhase()) == 5 || phase == 6) {
               int selection = menu.getCurrent();
               switch(command) {
               case 0:
                  if (!this.hasMultipleSections()) {
                     return;
                  }

                  this.launchSection(selection);
                  this.saveSettings(-1);
                  this.replaceTopState(11);
                  return;
               case 1:
                  // Selection 0 turns sound on and 1 turns it off.
                  this.setSoundEnabled(selection == 0);
                  if (selection == 0) {
                     ++GameScreen.totalRetries;
                  }

                  // Both saves must succeed to go on; otherwise scene 29 reports the failure.
                  if (this.saveGame(-1) && this.saveSettings(-1)) {
                     if (this.usesCommunity()) {
                        // An empty nickname starts a nickname request and waits in scene 30; a
                        // known one goes straight to scene 31.
                        if (this.buildLabel(false) == null || this.buildLabel(false).length == 0) {
                           this.awaitReply(31, 36);
                           this.inputHandler.queueNickname(this.listener);
                           return;
                        }

                        this.changeScene(31);
                        return;
                     }

                     this.changeScene(5);
                     return;
                  }

                  this.changeScene(29);
                  return;
               case 3:
               case 5:
                  this.handleCommand(command);
                  return;
               case 6:
                  // Selections 0 and 1 start play through phase 9. Selection 3 takes the nickname
                  // online and otherwise opens name entry in scene 28.
                  if (selection == 0) {
                     this.replaceTopState(9);
                     return;
                  }

                  if (selection == 3) {
                     if (this.usesCommunity() && !this.playingOffline) {
                        this.extraText = this.buildLabel(false);
                        this.replaceTopState(9);
                        return;
                     }

                     this.changeScene(28);
                     return;
                  }

                  if (selection == 1) {
                     this.replaceTopState(9);
                     return;
                  }
                  break;
               case 7:
                  this.replaceTopState(9);
                  return;
               case 11:
                  if (this.hasMultipleSections() && selection == 0) {
                     this.changeScene(26);
                     return;
                  }

                  if (selection == 1) {
                     // This passes the inverse of soundOn. When soundOn is then true, the
                     // cursor goes back to 0,0, and the scene is shown again.
                     this.setSoundEnabled(!this.soundOn);
                     this.saveSettings(-1);
                     if (this.soundOn) {
                        this.playSound(0, 0);
                     }

                     this.changeScene(11);
                     return;
                  }
                  break;
               case 15:
                  GameScreen.resetProgress();
                  this.initHighScores();
                  this.saveGame(-1);
                  this.changeScene(6);
                  return;
               case 17:
               case 21:
               case 22:
               // These paged scenes move forward one page and rebuild in place.
               case 23:
                  this.advanceSprite();
                  this.changeScene(command);
                  return;
               case 19:
                  // Scene 19 closes once the last page has been shown and forgets the pending
                  // score.
                  if (!this.isSpriteReady()) {
                     this.advanceSprite();
                     this.changeScene(command);
                     return;
                  }

                  this.cursorIndex = -1;
                  this.changeScene(6);
                  return;
               case 26:
                  if (!this.hasMultipleSections()) {
                     return;
                  }

                  // Sets the hub refresh flag, then applies the chosen language and moves to phase
                  // 10, which reloads text.
                  GameScreen.enabled = true;
                  this.launchSection(selection);
                  this.replaceTopState(10);
                  this.saveSettings(-1);
                  return;
               case 29:
                  if (this.usesCommunity()) {
                     if (this.buildLabel(false).length == 0) {
                        this.awaitReply(31, 36);
                        this.inputHandler.queueNickname(this.listener);
                        return;
                     }

                     this.changeScene(31);
                     return;
                  }

                  this.changeScene(5);
                  return;
               // Commands not listed above act only while usesCommunity holds.
               default:
                  if (this.usesCommunity()) {
                     switch(command) {
                     case 31:
                        this.playingOffline = false;
                        this.changeScene(5);
                        return;
                     case 32:
                        if (selection == 0) {
                           this.changeScene(33);
                           return;
                        }

                        this.changeScene(5);
                        this.playingOffline = true;
                        return;
                     case 35:
                     case 36:
                     case 37:
                        this.changeScene(5);
                        return;
                     case 38:
                        this.flushPendingCommand();
                        this.difficulty = selection;
                        // The service gets 10 minus the selected rating. Any score still open is
                        // closed first.
                        this.inputHandler.queueRate(10 - selection, null, this.listener);
                        this.awaitReply(38, 38);
                        return;
                     case 42:
                        this.advanceSprite();
                        this.changeScene(command);
                        return;
                     case 43:
                        if (selection == 1) {
                           this.changeScene(38);
                           return;
                        }

                        if (selection == 0) {
                           // Each online request below first ends the open session. It then parks
                           // the menu in scene 30 through awaitReply.
                           this.flushPendingCommand();
                           this.inputHandler.queueHighScoreGet("", 0, this.listener);
                           this.awaitReply(42, 43);
                           return;
                        }

                        if (selection == 3) {
                           this.flushPendingCommand();
                           this.inputHandler.queueRecommend(this.listener);
                           this.awaitReply(45, 43);
                           return;
                        }

                        if (selection == 2) {
                           StringBuffer url;
                           (url = new StringBuffer()).append(MidletHolder.instance.getAppProperty("PCS-Game-Lobby-URI"));
                           url.append(MidletHolder.instance.getAppProperty("PCS-Game-Main"));
                           this.closePlayer();
                           this.openUrl(url.toString());
                           return;
                        }
                        break;
                     case 52:
                     case 53:
                        if (this.isSpriteReady()) {
                           this.replaceTopState(5);
                           return;
                        }

                        this.advanceSprite();
                        this.changeScene(command);
                        return;
                     }
                  }
               }

            } else {
               // Pause phase 7 handles the pause menu: resume, sound toggle and the two level
               // actions.
               if (phase == 7) {
                  int selection = menu.getCurrent();
                  switch(command) {
                  case 21:
                  case 22:
                     this.advanceSprite();
                     this.changeScene(command);
                     break;
                  case 47:
                     if (selection == 0) {
                        this.popState();
                     } else if (selection == 2) {
                        this.setSoundEnabled(!this.soundOn);
                        this.saveSettings(-1);
                        if (this.soundOn) {
                           this.playSound(0, 0);
                        }

                        this.changeScene(47);
                     }
                     break;
                  case 48:
                     // Both commands reset the menu, drop its scroll record and pop the pause
                     // phase. 48 then ends the level, while 49 counts a retry and replaces the
                     // top state with 2.
                     this.clearMenu();
                     this.decrementCooldown();
                     this.popState();
                     this.finishLevel();
                     break;
                  case 49:
                     this.clearMenu();
                     this.decrementCooldown();
                     this.popState();
                     this.countRetry();
                     this.replaceTopState(2);
                  }

               } else if (phase == 12) {
                  // Phase 12 was pushed by flushEvents; popping it back to 5 makes addEvent reopen
                  // returnScreenId.
                  this.popState();
               }
            }
         } else {
            this.changeScene(action);
         }
      }
   }

   /**
    * Stops the current request handler and creates a fresh one, so a late reply from an abandoned
    * request is not handled by the new one.
    */
   private void resetController() {
      this.inputHandler.stop();
      this.inputHandler = new ScoreClient(false, false);
   }

   /**
    * Never returns null. For example, a 15-character name shortened gives its first 9 characters
    * followed by "...".
    */
   private char[] buildLabel(boolean shorten) {
      if (this.cachedText == null) {
         this.cachedText = new char[0];
      }

      char[] label = this.cachedText;
      if (shorten && label.length > 12) {
         label = new char[12];
         System.arraycopy(this.cachedText, 0, label, 0, 12);
         System.arraycopy("...".toCharArray(), 0, label, 9, 3);
      }

      return label;
   }

   /**
    * A reply arrived, so the wait in scene 30 ends by opening the scene recorded by awaitReply.
    */
   public final void showDialog(int id, RecordTable target, String text, int value) {
      this.displayable = target;
      this.changeScene(this.replyScreen);
   }

   public final void resetItem(int id) {
      this.changeScene(41);
   }

   private void onKeyAction(int value) {
      // levelNumber -1 means no session is open. If one is open, the new value waits in
      // focusIndex, and setNamedValue starts it once the current session calls back.
      if (this.levelNumber != -1) {
         this.focusIndex = value;
         this.inputHandler.queueAddScore(this.levelNumber, "", GameScreen.getStatistics(), this.listener);
      } else {
         this.levelNumber = value;
         this.inputHandler.queueAddScore(value, "", GameScreen.getStatistics(), this.listener);
      }
   }

   public final void setItemText(int id, int code, String text) {
      // A failed submission closes the open score, so the next onKeyAction submits at once.
      this.levelNumber = -1;
   }

   /**
    * When another score is waiting it is submitted now; otherwise the chain ends and scene 53
    * shows the service message, or a default text when there is none.
    */
   public final void setNamedValue(int id, int code, String text) {
      if (this.focusIndex != -1) {
         this.levelNumber = this.focusIndex;
         this.focusIndex = -1;
         this.inputHandler.queueAddScore(this.levelNumber, "", GameScreen.getStatistics(), this.listener);
      } else {
         this.levelNumber = -1;
         this.bufferChars = null;
         if (text != null) {
            this.bufferChars = text.toCharArray();
         } else {
            this.bufferChars = null;
         }

         this.changeScene(53);
      }
   }

   public final void selectItem2(int id) {
      this.changeScene(52);
   }

   /**
    * A nickname reply is stored and saved in both records before the welcome scene opens.
    */
   public final void setOption(int id, String name) {
      this.cachedText = name.toCharArray();
      this.saveSettings(-1);
      this.saveGame(-1);
      this.changeScene(31);
   }

   public final void setItemState(int id, int code) {
      // Code -40 leads to scene 32. Any other code shows scene 36 with playingOffline on.
      if (code == -40) {
         this.changeScene(32);
      } else {
         this.changeScene(36);
         this.playingOffline = true;
      }
   }

   public final void setItemCount(int id, int code) {
      this.changeScene(39);
   }

   public final void hideItem(int id) {
      this.changeScene(40);
   }

   /**
    * An empty list opens scene 44; otherwise scene 45 shows the names.
    */
   public final void setOptions(int id, String[] entries) {
      if (entries.length == 0) {
         this.changeScene(44);
      } else {
         this.itemNames = entries;
         this.changeScene(45);
      }
   }

   public final void showItem(int id) {
      this.changeScene(46);
   }

   /**
    * A successful registration adopts the typed name as the nickname, saves it, and shows the
    * service message in scene 37.
    */
   public final void setTextPair(int id, String title, String message) {
      this.cachedText = this.inputText;
      this.saveSettings(-1);
      this.saveGame(-1);
      this.bufferChars = message.toCharArray();
      this.changeScene(37);
      this.playingOffline = false;
   }

   public final void setLabelValue(int id, String text, int length) {
      this.bufferLength = length;
      // A null text becomes empty so scene 35 can always show it.
      this.bufferChars = text == null ? "".toCharArray() : text.toCharArray();
      this.changeScene(35);
   }

   public final void setTitle(String text) {
      // Saves only when the service sends a different nickname.
      if (text != null && !(new String(this.buildLabel(false))).equals(text)) {
         this.cachedText = text.toCharArray();
         this.saveGame(-1);
      }

   }

   /**
    * Online features need a recognised community, gameMode above 0, and no demo mode.
    */
   private boolean usesCommunity() {
      return this.gameMode > 0 && !this.checkUpgraded();
   }

   private boolean checkUpgraded() {
      if (this.showHints) {
         String key = "bce_isUpgraded";
         "bce_isUpgraded".length();
         return true;
      }

      return false;
   }

   private void flushPendingCommand() {
      // Closes an open score submission with a short request before a new request starts.
      if (this.levelNumber != -1) {
         this.inputHandler.queueAddScoreShort(this.levelNumber, "", this.listener);
      }

   }

   private void loadPageText(int index) {
      char[][] page;
      if (this.langOffsets != null) {
         int language = this.languageIndex == -1 ? 0 : this.languageIndex;
         // langOffsets holds two characters per language. Language 1 reads characters 2 and 3 of
         // it to build the file name. A languageIndex of -1 falls back to language 0.
         page = this.loadPage(new StringBuffer().append("/text_").append(new String(this.langOffsets, language * 2, 2)).append(".utf8").toString(), index);
      } else {
         page = this.loadPage("/text_.utf8", index);
      }

      if (this.frameText == null) {
         // The array is created on the first load and sized one less than pageOffsets, so
         // pageOffsets holds one more entry than there are pages. The page index must stay below
         // pageOffsets.length - 1.
         this.frameText = new char[this.pageOffsets == null ? 0 : this.pageOffsets.length - 1][][];
      }

      // frameText is sized from pageOffsets at the first load, and later loads reuse that size.
      this.frameText[index] = page;
   }

   // The high 16 bits pick the page, the low 16 bits the text id within it
   public final char[] getPageChars(int id) {
      // The page is the high half of the id. The text index is the low half minus
      // pageOffsets[page], the first id held on that page. So id 0x00020005 with pageOffsets[2]
      // equal to 3 gives line 2 of page 2. Any offset outside the page gives null.
      char[][] page = id >= 0 ? this.frameText[id >>> 16] : null;
      // The page must already have been loaded by loadPageText; a negative id gives null.
      char[] line = null;
      int offset;
      if (id >= 0 && (offset = (id & 0xffff) - this.pageOffsets[id >>> 16]) >= 0 && offset < page.length) {
         line = page[offset];
      }

      return line;
   }

   /**
    * -1 starts ScoreClient with default settings; any other section passes its two-letter code.
    */
   private void launchSection(int section) {
      this.languageIndex = section;
      if (section != -1 && this.langOffsets != null) {
         ScoreClient.initWithLanguage(MidletHolder.instance, new String(this.langOffsets, section * 2, 2));
      } else {
         ScoreClient.init(MidletHolder.instance);
      }
   }

   /**
    * Language menus appear only when more than one language exists.
    */
   private boolean hasMultipleSections() {
      return this.hintLines != null && this.hintLines.length > 1;
   }

   /**
    * True when several languages exist and gameMode is not 2.
    */
   private boolean isNonDefaultSection() {
      return this.hasMultipleSections() && this.gameMode != 2;
   }

   /**
    * Counts one section when no language list was loaded.
    */
   private int getSectionCount() {
      return this.hintLines == null ? 1 : this.hintLines.length;
   }

   private void resetPageBuffer() {
      // Frees page 2, which loading command 6 loads for play, and lets the subclass release its
      // own data.
      this.frameText[2] = null;
      this.onExit();
   }

   /**
    * Saves the play labels for the resume in addEvent, calls startTimer on timers 1 and 0, and
    * pushes pause phase 7.
    */
   private void restoreBuffers() {
      this.hintText2 = this.statusText;
      this.hintTextAlt = this.hintText;
      GreenChallenge.startTimer(1);
      GreenChallenge.startTimer(0);
      this.pushState(7);
   }

   private void awaitReply(int phase, int state) {
      // This records the scene that showDialog moves to once the service replies. It then
      // shows scene 30 in the meantime.
      this.replyScreen = phase;
      // defaultState is where a timeout or a cancel in scene 30 returns.
      this.defaultState = state;
      this.changeScene(30);
   }

   private void updateScene(int elapsed, int scene) {
      // Applied once per menu frame, before the scene logic runs.
      GameScreen.applyCheats();
      switch(scene) {
      case 7:
         this.now = GameScreen.gameTime();
         // Keys act only while no scripted step is pending and the overlay is closed; otherwise
         // the timed steps below run.
         if(GameScreen.pendingScreen == 0 && !this.overlay.active) {
            this.statusText = this.labelA;
            if(this.phase == 1) {
               // Up, through slot 15 or digit 2, moves the focus to the selector, but only once
               // flag 0x100 has enabled it.
               if(GameScreen.keyDown(15) || GameScreen.keyDown(2)) {
                  if((GameScreen.achievementFlags & 0x100) != 0) {
                     this.phase = 2;
                     GameScreen.achievementFlags = GameScreen.achievementFlags & ~0x30 | 0x40;
                     this.hudText = this.getPageChars(68);
                  }
               } else if(GameScreen.keyDown(17) || GameScreen.keyDown(4)) {
                  // combo stays within 0 to 3 while hubSlot wraps, so the selected slot moves to
                  // the edge column and the rest rotate around it. For example, moving right from
                  // combo 3 and hubSlot 7 gives combo 3 and hubSlot 0.
                  this.combo--;
                  if(this.combo < 0) {
                     this.combo = 0;
                  }

                  this.hubSlot--;
                  if(this.hubSlot < 0) {
                     // hubSlot wraps within 0..7, the eight entries of keyMap and the low eight
                     // bits tested in unlockMask.
                     this.hubSlot = 7;
                  }

                  this.hudText = this.buildHintText();
               } else if(GameScreen.keyDown(18) || GameScreen.keyDown(6)) {
                  this.combo++;
                  if(this.combo >= 3) {
                     this.combo = 3;
                  }

                  this.hubSlot++;
                  if(this.hubSlot >= 8) {
                     this.hubSlot = 0;
                  }

                  this.hudText = this.buildHintText();
               } else if(GameScreen.keyDown(14) || GameScreen.keyDown(5) || GameScreen.keyDown(21)) {
                  // Only an entry whose bit is set in unlockMask starts step 41. Otherwise
                  // message 48 is shown and the step stays 0.
                  int mask = 1 << this.hubSlot;
                  if((GameScreen.unlockMask & mask) != 0) {
                     GameScreen.pendingScreen = 41;
                     this.hintText = null;
                  } else {
                     this.overlay.addText(48, null);
                  }
               }

               // GameScreen.enabled asks for a one-time refresh of the hint text after a language
               // change.
               if(GameScreen.enabled) {
                  GameScreen.enabled = false;
                  this.hudText = this.buildHintText();
               }
            } else {
               // In phase 2, down returns focus to the slots and the action keys start step 45.
               if(GameScreen.keyDown(16) || GameScreen.keyDown(8)) {
                  this.phase = 1;
                  GameScreen.achievementFlags = GameScreen.achievementFlags & ~0x40 | 0x30;
                  this.hudText = this.buildHintText();
               } else if(GameScreen.keyDown(14) || GameScreen.keyDown(5) || GameScreen.keyDown(21)) {
                  GameScreen.pendingScreen = 45;
               }

               if(GameScreen.enabled) {
                  GameScreen.enabled = false;
                  this.hudText = this.getPageChars(68);
               }
            }

            if(this.hudText != null) {
               this.setCurrentText(this.hudText);
            } else {
               this.setCurrentText(this.buildHintText());
            }
         } else if(this.deadline < this.now && !this.overlay.active) {
            this.statusText = null;
            // timed event sequence, advanced one step each time the deadline passes
            switch(GameScreen.pendingScreen) {
            case 1:
               this.hudText = null;
               this.deadline = this.now + 2000L;
               // The intro starts with animation 20 and energy 15, then lets the gauge grow toward
               // 100 from step 2.
               GameScreen.totalStars = 20;
               this.showMessage(8, false);
               GameScreen.energy = 15;
               GameScreen.progressPercent = 100;
               GameScreen.pendingScreen = 2;
               GameScreen.currentStatus = 0;
               GameScreen.setProgress(0, true);
               this.updateBackground();
               break;
            case 2:
               // stepGauge moves energy each frame and returns true on arrival, which ends step 2.
               if(stepGauge(elapsed)) {
                  this.deadline = this.now + 2000L;
                  GameScreen.setProgress(100, false);
                  GameScreen.pendingScreen = 3;
               }
               break;
            case 3:
               if(isGaugeSettled()) {
                  GameScreen.pendingScreen = 4;
                  this.deadline = this.now + 500L;
               }
               break;
            case 4:
               GameScreen.totalStars = 0;
               this.showMessage(8, false);
               GameScreen.pendingScreen = 5;
               this.deadline = this.now + 3000L;
               break;
            case 5:
               GameScreen.pendingScreen = 6;
               this.overlay.addText(65684, null);
               break;
            case 6:
               GameScreen.pendingScreen = 7;
               GameScreen.achievementFlags |= 3;
               this.deadline = this.now + 1500L;
               break;
            case 7:
               GameScreen.pendingScreen = 8;
               GameScreen.achievementFlags &= ~2;
               this.overlay.addText(65685, null);
               break;
            case 8:
               this.setCurrentText(this.buildHintText());
               this.overlay.setPosition(GameScreen.playerName, GameScreen.currentStatus);
               GameScreen.pendingScreen = 9;
               break;
            case 9:
               this.phase = 1;
               GameScreen.pendingScreen = 0;
               // Flag 0x1000 makes loading command 5 start later sessions at step 19 instead of
               // replaying the intro.
               GameScreen.achievementFlags |= 0x1010;
               break;
            case 19:
               this.hudText = null;
               GameScreen.totalStars = 15;
               this.showMessage(8, true);
               GameScreen.updateProgressPercent();
               // The energy value jumps straight to the recomputed percentage.
               GameScreen.setProgress(GameScreen.energy = GameScreen.progressPercent, true);
               this.updateBackground();
               GameScreen.pendingScreen = 24;
               this.deadline = this.now + 1000L;
               break;
            case 20:
               this.deadline = this.now + 1000L;
               GameScreen.updateProgressPercent();
               GameScreen.totalStars = 15;
               this.showMessage(8, true);
               GameScreen.achievementFlags &= ~0x2a0;
               GameScreen.pendingScreen = 21;
               break;
            case 21:
               if(stepGauge(elapsed)) {
                  GameScreen.pendingScreen = 22;
                  this.deadline = this.now + 1000L;
               }
               break;
            case 22:
               GameScreen.setProgress(GameScreen.progressTarget = GameScreen.energy, false);
               GameScreen.pendingScreen = 23;
               break;
            case 23:
               if(isGaugeSettled()) {
                  this.deadline = this.now + 500L;
                  GameScreen.pendingScreen = 24;
               }
               break;
            case 24:
               GameScreen.countStars();
               this.showMessage(8, false);
               GameScreen.pendingScreen = 25;
               break;
            case 25:
               if(this.iconAnim.isFinished()) {
                  GameScreen.pendingScreen = 26;
               }
               break;
            case 26:
               // A new unlock is merged into unlockMask and blinks through flag 4 for 2 seconds.
               if(GameScreen.unlockBit != 0) {
                  GameScreen.unlockMask |= GameScreen.unlockBit;
                  GameScreen.achievementFlags |= 4;
                  this.deadline = this.now + 2000L;
               }

               GameScreen.pendingScreen = 27;
               break;
            case 27:
               GameScreen.achievementFlags &= ~4;
               GameScreen.unlockBit = 0;
               // When the selector is not yet enabled and a hint has been seen, step 28 enables it
               // with a blink.
               if((GameScreen.achievementFlags & 0x100) == 0 && GameScreen.anyHintSeen()) {
                  GameScreen.pendingScreen = 28;
                  GameScreen.achievementFlags |= 0x300;
                  this.deadline = this.now + 2000L;
                  break;
               }

               GameScreen.pendingScreen = 40;
               break;
            case 28:
               GameScreen.achievementFlags = GameScreen.achievementFlags & ~0x200 | 0xa0;
               GameScreen.pendingScreen = 29;
               this.overlay.addText(67, null);
               break;
            case 29:
               this.phase = 1;
               GameScreen.pendingScreen = 0;
               GameScreen.achievementFlags = GameScreen.achievementFlags & ~0x80 | 0x30;
               break;
            case 31:
               GameScreen.countStars();
               this.showMessage(8, true);
               GameScreen.pendingScreen = 27;
               break;
            case 35:
               this.deadline = this.now + 1000L;
               GameScreen.updateProgressPercent();
               GameScreen.progressTarget = GameScreen.energy = GameScreen.progressPercent;
               GameScreen.totalStars = 15;
               this.showMessage(8, true);
               GameScreen.setProgress(GameScreen.progressTarget, false);
               GameScreen.pendingScreen = 36;
               break;
            case 36:
               GameScreen.countStars();
               this.showMessage(8, true);
               // achievementLevel 2 and 3 pick status 5 and 6 with texts 44 and 45. Any other mode uses
               // status 4 and text 43.
               if(GameScreen.achievementLevel == 2) {
                  GameScreen.currentStatus = 5;
               } else if(GameScreen.achievementLevel == 3) {
                  GameScreen.currentStatus = 6;
               } else {
                  GameScreen.currentStatus = 4;
               }

               GameScreen.playerName = "party";
               this.overlay.setPosition(GameScreen.playerName, GameScreen.currentStatus);
               GameScreen.pendingScreen = 37;
               if(GameScreen.achievementLevel == 2) {
                  this.overlay.addText(44, null);
                  break;
               }

               if(GameScreen.achievementLevel == 3) {
                  this.overlay.addText(45, null);
                  break;
               }

               this.overlay.addText(43, null);
               break;
            case 37:
               this.setCurrentText(this.buildHintText());
               this.phase = 1;
               GameScreen.pendingScreen = 0;
               break;
            case 40:
               GameScreen.updateProgressPercent();
               this.phase = 1;
               GameScreen.achievementFlags = GameScreen.achievementFlags & ~0x2c0 | 0x10;
               if((GameScreen.achievementFlags & 0x100) != 0) {
                  GameScreen.achievementFlags |= 0x20;
               }

               this.setCurrentText(this.buildHintText());
               GameScreen.pendingScreen = 0;
               break;
            case 41:
               // Flag 0x800 draws the highlighted icon variant during the 1400 ms before step 42.
               GameScreen.achievementFlags = GameScreen.achievementFlags & ~0xc0 | 0x810;
               GameScreen.pendingScreen = 42;
               this.deadline = this.now + 1400L;
               break;
            case 42:
               GameScreen.pendingScreen = 0;
               this.overlay.close();
               GameScreen.playerName = "shocked";
               this.overlay.reset();
               GameScreen.pendingCount = this.hubSlot;
               // hubSlot must be 0..7 here, since keyMap has 8 entries.
               GameScreen.setCurrentLevel(keyMap[this.hubSlot]);
               GameScreen.achievementFlags &= ~0x800;
               this.replaceTopState(9);
               break;
            case 45:
               // Step 45 points the level at keyMap[0] and opens scene 8 after 1400 ms.
               GameScreen.currentLevel = keyMap[0];
               GameScreen.achievementFlags = GameScreen.achievementFlags & ~0xf0 | 0x800;
               GameScreen.pendingScreen = 46;
               this.deadline = this.now + 1400L;
               break;
            case 46:
               GameScreen.pendingScreen = 47;
               this.overlay.close();
               GameScreen.playerName = "shocked";
               this.overlay.reset();
               GameScreen.achievementFlags &= ~0x800;
               this.changeScene(8);
               break;
            case 47:
               GameScreen.pendingScreen = 0;
               GameScreen.achievementFlags = GameScreen.achievementFlags & ~0xb0 | 0x40;
               this.setCurrentText(this.getPageChars(68));
               break;
            default:
               break;
            }
         }

         // move the displayed value toward its target at 250 units per second
         int diff;
         // progressValue moves toward progressDisplay. For example, a 75 ms frame gives a step of
         // 18, so 500 heading for 600 becomes 518. Frames under 4 ms give a step of 0.
         if((diff = GameScreen.progressValue - GameScreen.progressDisplay) != 0) {
            int step = elapsed * 250 / 1000;
            if(diff < 0) {
               if((GameScreen.progressValue += step) > GameScreen.progressDisplay) {
                  GameScreen.progressValue = GameScreen.progressDisplay;
               }
            } else if((GameScreen.progressValue -= step) < GameScreen.progressDisplay) {
               GameScreen.progressValue = GameScreen.progressDisplay;
            }

            // Each change recolours the background, since updateBackground derives its palette
            // from progressValue.
            this.updateBackground();
         }

         // Animations and both dialog boxes advance once per frame while the hub is shown.
         this.iconAnim.update(true);
         this.animPf.update(true);
         this.animBook.update(false);
         this.dialogBox.tick();
         this.overlay.tick();
         this.overlay.update();
         break;
      case 8:
         int index = 0;

         // Finds the position of the current level in keyMap; a level not listed counts as
         // position 0.
         for(int i = 0; i < keyMap.length; ++i) {
            if(keyMap[i] == GameScreen.currentLevel) {
               index = i;
            }
         }

         if(this.isKeyDown(17) || this.isKeyDown(4)) {
            // Left and right cycle through keyMap with wrap-around and rebuild scene 8 for the new
            // level.
            GameScreen.currentLevel = index - 1 < 0 ? keyMap[keyMap.length - 1] : keyMap[index - 1];
            this.changeScene(8);
         }

         if(this.isKeyDown(18) || this.isKeyDown(6)) {
            GameScreen.currentLevel = index + 1 > keyMap.length - 1 ? keyMap[0] : keyMap[index + 1];
            this.changeScene(8);
         }

         // A pending bonus queues every hint text of the current level into the dialog box once.
         if(GameScreen.bonusPending) {
            int[] texts = GameScreen.hintTextIds()[GameScreen.currentLevel];

            for(int i = 0; i < texts.length; ++i) {
               this.dialogBox.addText(texts[i], null);
            }

            GameScreen.bonusPending = false;
         }
         break;
      case 12:
         // Scene 12 keeps alpha equal to the selected entry, which scene 13 then opens.
         this.alpha = this.currentMenu.getCurrent();
         break;
      case 13:
         if(this.isKeyDown(17) || this.isKeyDown(4)) {
            // Left and right cycle alpha through 0 to 17 and rebuild scene 13.
            this.alpha = this.alpha - 1 < 0 ? 17 : this.alpha - 1;
            this.changeScene(13);
         }

         if(!this.isKeyDown(18) && !this.isKeyDown(6)) {
            break;
         }

         this.alpha = (this.alpha + 1) % 18;
         this.changeScene(13);
         break;
      default:
         break;
      }

      // These run for every scene kind, after the scene-specific update.
      this.dialogBox.update();
      this.updateMessage();
   }

   private final char[][] buildCounterLines() {
      char[][] args = new char[1][];
      // The single argument is animationStep as decimal digits. soundOn selects page 65644 or
      // 65643.
      args[0] = Integer.toString(this.animationStep).toCharArray();
      return this.wrapText(this.getPageChars(this.soundOn ? 65644 : 65643), args, 1025, 1, -1);
   }

   /**
    * Builds the settings-type menus. Scene 20 has a third entry that leads to scene 23.
    */
   private ScoreClient buildMenu(int id, int param) {
      ScoreClient menu = null;
      switch(id) {
      case 20:
      case 50:
         char[] title = this.getPageChars(7);
         this.initScene(id, 65537, title, this.labelC, -2, this.backText, param);
         this.addTextRecord(id, 0, this.getPageChars(11), null, 21);
         this.addTextRecord(id, 1, this.getPageChars(12), null, 22);
         if(id == 20) {
            this.addTextRecord(id, 2, this.getPageChars(65653), null, 23);
         }

         menu = this.finishScene();
         break;
      case 21:
         menu = this.buildOptionMenu(id, 65792, 11, 13, null, param);
         break;
      case 22:
         // The first argument is altText, substituted for $0 in text 15. The second slot stays
         // null and is never reached, since only $0 is used.
         char[][] params = new char[2][];
         params[0] = this.altText;
         menu = this.buildOptionMenu(id, 65792, 12, 15, params, param);
         break;
      default:
         break;
      }

      return menu;
   }

   /**
    * Callers pass the previous scene as panelType, so the right key returns there. When it equals
    * id, the scene is being rebuilt and only the left key is updated.
    */
   private ScoreClient buildOptionMenu(int id, int param, int key, int select, char[][] params, int panelType) {
      ScoreClient menu;
      if(panelType == id) {
         menu = this.currentMenu;
         if(this.isSpriteReady()) {
            menu.setKeyA(null, -3);
         } else {
            menu.setKeyA(this.backText2, -2);
         }
      } else {
         char[] title = this.getPageChars(key);
         this.initScene(id, param, title, this.backText2, -2, this.backText, panelType);
         this.addTextRecord(id, 0, this.getPageChars(select), params, -1);
         menu = this.finishScene();
      }

      return menu;
   }

   private ScoreClient buildListMenu(int id, char[] a2, int a3, char[] a4, int a5) {
      this.initScene(id, 65664, this.getPageChars(102), a2, -2, a4, a5);
      int n;
      // The count stops at the first null, so entries after a gap are never listed. highScoreNames
      // needs at least 10 slots.
      for(n = 0; n < 10; ++n) {
         // highScoreNames needs at least 10 slots.
         if(this.highScoreNames[n] == null) {
            break;
         }
      }

      for(int i = 0; i < n; ++i) {
         char[] line = this.highScoreNames[i];
         // Ranks start at 1, matching the 1-based rank returned by insertHighScore.
         this.addTextRecord(id, i + 1, this.formatHighScore(i + 1, line, this.highScores[i]), null, -1);
      }

      return this.finishScene();
   }

   /**
    * Drops page 1 and the title image and resets the menu before a level loads.
    */
   private void clearCachedImages() {
      this.frameText[1] = null;
      this.cachedImage = null;
      this.clearMenu();
   }

   /**
    * Timeouts and commands of non-list scenes: screen 3 goes to 5, and screen 5 goes to 6, or to 7
    * in demo mode, freeing their images.
    */
   private void handleCommand(int id) {
      switch(id) {
      case 3:
         this.background = null;
         this.changeScene(5);
         return;
      case 5:
         this.backgroundImage2 = null;
         this.cachedImage = null;
         if(this.checkUpgraded()) {
            this.changeScene(7);
            return;
         }

         this.changeScene(6);
         return;
      case 25:
         return;
      default:
         // Command 30 acts only while an event is pending. replyScreen 31 handles the key action
         // and then falls through to the return.
         if(this.usesCommunity()) {
            switch(id) {
            case 30:
               // A timed-out wait replaces the request handler so a late reply cannot act.
               this.resetController();
               switch(this.replyScreen) {
               case 31:
                  this.setItemState(-1, -1);
                  break;
               case 33:
               case 34:
                  this.setLabelValue(-1, null, -1);
                  return;
               case 38:
                  this.changeScene(40);
                  return;
               case 42:
                  this.changeScene(41);
                  return;
               case 45:
                  this.changeScene(46);
                  return;
               case 51:
                  this.changeScene(52);
                  return;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }

         return;
      }
   }

   /**
    * Rebuilding the current scene shows edited text or a new caret phase.
    */
   private void repeatScreen() {
      this.changeScene(this.screenId);
   }

   private final void clearSelection() {
      // Only gameMode 2 has a second field; otherwise the keys do nothing.
      if(this.gameMode == 2) {
         if(this.screenId == 33) {
            this.changeScene(34);
            return;
         }

         if(this.screenId == 34) {
            this.changeScene(33);
         }
      }
   }

   // inserts an entry before the first lower value; returns its 1-based rank or -1
   private int insertHighScore(char[] a, int a2) {
      // For example, scores 100, 90 and 80 with a new 85 stop at index 2. The 80 and the lower
      // entries shift down one, the last is dropped, and 3 is returned. An equal score goes after
      // the existing one.
      int i = 0;
      while(true) {
         if(i >= this.highScores.length) {
            return -1;
         }

         if(a2 > this.highScores[i]) {
            break;
         }

         i++;
      }

      System.arraycopy(this.highScoreNames, i, this.highScoreNames, i + 1, this.highScoreNames.length - i - 1);
      System.arraycopy(this.highScores, i, this.highScores, i + 1, this.highScores.length - i - 1);
      this.highScoreNames[i] = a;
      this.highScores[i] = a2;
      return i + 1;
   }

   /**
    * For example, rank 3, the name "ABCDEFGH" and 500 give "3", text 65736, " ABCDEF", text 103, "
    * : 500".
    */
   private char[] formatHighScore(int a, char[] a2, int a3) {
      StringBuffer sb = new StringBuffer();
      sb.append(a);
      sb.append(this.getPageChars(65736));
      sb.append(" ");
      // names longer than 6 characters are cut and get a suffix
      StringBuffer name = new StringBuffer();
      if(a2.length > 6) {
         name.append(a2, 0, 6);
         name.append(this.getPageChars(103));
      } else if(a2.length > 0) {
         name.append(a2, 0, a2.length);
      }

      sb.append(name.toString().toCharArray());
      sb.append(" ");
      sb.append(":");
      sb.append(" ");
      sb.append(a3);
      return sb.toString().toCharArray();
   }

   private static int mapKeyToAction(int a) {
      // MathUtil.bitIndex must return 0..17, the table size; any other index throws
      // ArrayIndexOutOfBoundsException.
      return (new int[]{23, 25, 29, 20, 21, 22, 17, 18, 19, 24, 16, 33, 26, 27, 28, 30, 31, 32})[MathUtil.bitIndex(a)];
   }

   /**
    * Restarts the hub at the slot last played, in the first column, with the scripted step allowed
    * to run immediately.
    */
   public final void resetState() {
      this.showMessage(8, true);
      this.hubSlot = GameScreen.pendingCount;
      this.combo = 0;
      this.phase = 0;
      this.deadline = this.now;
   }

   private char[] buildHintText() {
      int mask = 1 << this.hubSlot;
      char[] text;
      // A locked slot shows text 47; an unlocked one shows the text for its level from itemIds.
      if((GameScreen.unlockMask & mask) != 0) {
         int item = keyMap[this.hubSlot];
         text = this.getPageChars(this.itemIds[item]);
      } else {
         text = this.getPageChars(47);
      }

      return text;
   }

    /**
     * Layer order matters because each fill covers the ones before it: panel, background layer and
     * overlays, then the gauge, slot icons, selector, arrows and hints. The achievementFlags bits used
     * here are 1 for slot icons, 2 and 4 to blink unlocked and new slots, 0x10 for arrows, 0x20
     * and 0x40 for hints, 0x80 to blink hints, 0x100 for the selector, 0x200 to blink it, and
     * 0x800 for the highlighted icon variant.
     */
    private void drawHud(Graphics graphics, boolean drawOverlays, boolean drawGauge) {
        // 1 during the first half of every 500 ms, used for blinking elements
        int blinkOn = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
        // The menu tile map is drawn first as the base layer.
        if (mapTiles != null) {
            mapTiles.draw(graphics, 0, 0);
        }
        // List-type screens skip the background layer and its overlays, so only the tile map shows
        // behind them.
        if (screenId != 21 && screenId != 22 && screenId != 23 && screenId != 18
                && screenId != 12 && screenId != 13 && screenId != 8) {
            backgroundLayer.paintFrame(graphics, 0, 0, 0, false);
            if (drawOverlays) {
                if (overlayBank != null && overlayVisible) {
                    animPf.draw(graphics, 0, 0);
                }
                if (iconBank != null) {
                    iconAnim.draw(graphics, 0, 0);
                }
            }
        }
        if (drawGauge) {
            int x = gaugeX;
            int y = gaugeY;
            int energy = GameScreen.energy;
            // For example, energy 50 of gaugeMax 100 in a 104-pixel gauge fills 52 pixels, and a
            // 50 percent shortfall blends the two colours halfway.
            int fillHeight = gaugeHeight * energy / gaugeMax;
            int missingPercent = (gaugeMax - energy) * 100 / gaugeMax;
            int fillColor = MathUtil.blendColor(gaugeColorFull, gaugeColorEmpty, missingPercent);
            int radius = gaugeWidth >> 1;
            int bulbX = x - radius;
            int bulbY = y + gaugeHeight - radius;
            int bulbSize = (gaugeWidth << 1) - 1;
            graphics.setColor(16777215);
            // White shapes 2 pixels larger are drawn first, so the black well and the fill leave a
            // white outline.
            graphics.fillRoundRect(x - 2, y - 2, gaugeWidth + 4, gaugeHeight + 4, radius + 4, radius + 4);
            graphics.fillArc(bulbX - 2, bulbY - 2, bulbSize + 4, bulbSize + 4, 0, 360);
            graphics.setColor(0);
            graphics.fillRoundRect(x, y, gaugeWidth, gaugeHeight, radius, radius);
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x, y + (gaugeHeight - fillHeight), gaugeWidth, fillHeight, radius, radius);
            graphics.fillArc(bulbX, bulbY, bulbSize, bulbSize, 0, 360);
            graphics.setColor(16777215);
            // A white arc inside the bulb is drawn last, on top of the fill.
            graphics.drawArc(bulbX + 2, bulbY + 2, bulbSize - 6, bulbSize - 6, 110, 120);
            for (int column = 0; column < 4; column++) {
                int visible = (GameScreen.achievementFlags & 1) != 0 ? 1 : 0;
                int iconX = buttonCounts[column];
                int iconY = this.slotY;
                int wrapped;
                // Rotates the 8 slots so the selected column shows slot hubSlot. Only one +8 is
                // added, so the difference must be at least -8 for slot to land in 0..7. For
                // example, hubSlot 1, combo 3 and column 0 give -2, which becomes 6.
                if ((wrapped = hubSlot - combo + column) < 0) {
                    wrapped += 8;
                }
                int slot = wrapped % 8;
                // Star pips to draw for the level shown in this slot.
                int levels = GameScreen.stars[keyMap[slot]];
                int slotMask = 1 << slot;
                int icon = slotIcons[keyMap[slot]];
                if ((GameScreen.achievementFlags & 2) != 0 && (GameScreen.unlockMask & slotMask) != 0) {
                    visible &= blinkOn;
                }
                if ((GameScreen.achievementFlags & 4) != 0 && (GameScreen.unlockBit & slotMask) != 0) {
                    visible &= blinkOn;
                }
                if (visible != 0) {
                    if ((GameScreen.unlockMask & slotMask) != 0) {
                        // Icon frames are offset by 8 for unlocked, 16 for selected and a further
                        // 8 for the highlight. For example, an unlocked, selected and highlighted
                        // slot uses icon + 32.
                        icon += 8;
                        if (column == combo && phase != 2) {
                            icon += 16;
                            if ((GameScreen.achievementFlags & 0x800) != 0) {
                                icon += 8;
                            }
                        }
                    } else if (column == combo && phase != 2) {
                        icon += 16;
                    }
                    int frame = bonusScene.findFrame("icon", icon);
                    bonusScene.paintFrame(graphics, frame, iconX, iconY, false);
                    int pipX = iconX + pipOffsetX;
                    int pipY = iconY + pipOffsetY;
                    for (int pip = 0; pip < levels; pip++) {
                        // Pips use frames 2, 1 and 0 from left to right, pipSpacing apart.
                        bonusScene.paintFrame(graphics, 2 - pip, pipX, pipY, false);
                        pipX += pipSpacing;
                    }
                }
            }
            if ((GameScreen.achievementFlags & 0x100) != 0) {
                int selectorVisible = 1;
                if ((GameScreen.achievementFlags & 0x200) != 0) {
                    selectorVisible = blinkOn;
                }
                if (selectorVisible != 0) {
                    // In phase 2 the highlight frame is drawn under the book animation, frame 1
                    // when flag 0x800 is set.
                    if (phase == 2) {
                        int highlight = 0;
                        if ((GameScreen.achievementFlags & 0x800) != 0) {
                            highlight++;
                        }
                        int frame = bonusScene.findFrame("hl", highlight);
                        bonusScene.paintFrame(graphics, frame, selectorX, selectorY, false);
                    }
                    animBook.draw(graphics, selectorX, selectorY);
                }
            }
            int hintsVisible = 1;
            if ((GameScreen.achievementFlags & 0x80) != 0) {
                hintsVisible = blinkOn;
            }
            if ((GameScreen.achievementFlags & 0x10) != 0) {
                GameScreen.sprites.paintFrame(graphics, 0, leftArrowX, arrowY, false);
                GameScreen.sprites.paintFrame(graphics, 1, rightArrowX, arrowY, false);
            }
            if (hintsVisible != 0) {
                if ((GameScreen.achievementFlags & 0x20) != 0) {
                    GameScreen.sprites.paintFrame(graphics, 2, leftHintX, leftHintY, false);
                }
                if ((GameScreen.achievementFlags & 0x40) != 0) {
                    GameScreen.sprites.paintFrame(graphics, 3, rightHintX, rightHintY, false);
                }
            }
        }
    }

    // Moves the energy toward its target (down by 50 per second, up by 100 per second); true once reached.
    private static boolean stepGauge(int elapsedMillis) {
        int current = GameScreen.energy;
        int next;
        // For example, energy 15 heading for 100 in a 75 ms frame rises by 75 * 100 / 1000 = 7, to
        // 22; a fall would move 3.
        if (GameScreen.progressPercent - GameScreen.energy < 0) {
            next = GreenChallenge.max(current - elapsedMillis * 50 / 1000, GameScreen.progressPercent);
        } else {
            next = GreenChallenge.min(current + elapsedMillis * 100 / 1000, GameScreen.progressPercent);
        }
        GameScreen.energy = next;
        if (GameScreen.progressPercent == next) {
            return true;
        }
        return false;
    }

    private static boolean isGaugeSettled() {
        // True once the moving value has reached its target.
        if (GameScreen.progressValue - GameScreen.progressDisplay == 0) {
            return true;
        }
        return false;
    }

    /**
     * progressValue is split into a palette index and a blend percentage. For example, 250 blends
     * palettes[2] and palettes[3] at 50. A nonzero fraction needs palettes[index + 1] to exist. If
     * palettes[0] is null, the previous currentPalette is reused.
     */
    private void updateBackground() {
        if (palettes[0] != null) {
            int index = GameScreen.progressValue / 100;
            int fraction;
            if ((fraction = GameScreen.progressValue % 100) <= 0) {
                currentPalette = palettes[index];
            } else {
                currentPalette = PaletteUtil.blend(palettes[index], palettes[index + 1], fraction);
            }
        }
        Image image;
        // The palette is patched into the stored image bytes to build a new image each time.
        if ((image = SpriteSet.createPatchedImage(imageData, currentPalette)) == null) {
            // retry once after freeing memory
            System.gc();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {}
            image = SpriteSet.createPatchedImage(imageData, currentPalette);
        }
        if (image != null) {
            // On a second failure the old image stays.
            backgroundLayer.image = image;
        }
        // The overlay animation appears only once progressValue passes 850.
        overlayVisible = GameScreen.progressValue > 850;
    }

    /**
     * The index argument is not read; the animation comes from GameScreen.totalStars. When
     * jumping, an animation with no frames gets frame 0.
     */
    public final void showMessage(int index, boolean jumpToLastFrame) {
        // GameScreen.totalStars must index durationLabels, 0 to 25.
        this.iconAnim.setAnimation(durationLabels[GameScreen.totalStars]);
        this.iconAnim.setFlags(8);
        SpriteAnimator anim;
        if (jumpToLastFrame && (anim = this.iconAnim).animationIndex != -1) {
            int lastFrame;
            if ((lastFrame = anim.sprites.getAnimation(anim.animationIndex).frames.length - 1) < 0) {
                lastFrame = 0;
            }
            anim.frameIndex = lastFrame;
        }
    }

    private void setCurrentText(char[] text) {
        if (text == null) {
            dialogBox.close();
            return;
        }
        // The box starts at the icon's origin x and runs to 3 pixels from the right edge, on the
        // top half of the screen.
        int left = dialogBox.icon.originX;
        dialogBox.showText(text, null, left, 3, 176 - left - 3, 104, 1);
        dialogBox.setDelay(4);
        dialogBox.setPosition(GameScreen.playerName, GameScreen.currentStatus);
    }

    /**
     * Draws the up mark at the top of the column and the down mark at its bottom, then a track
     * between them with a white thumb.
     */
    private void drawLabelsAndBar(Graphics graphics, int x, int y, int width, int height, boolean showUp, boolean showDown, int first, int visible, int total) {
        if (showUp) {
            font.drawChars(graphics, leftLabel, 0, leftLabel.length, x, y, 20);
        }
        if (showDown) {
            font.drawChars(graphics, scrollDownMark, 0, scrollDownMark.length, x, y + height, 36);
        }
        if ((showUp || showDown) && total != 0) {
            int markHeight = font.height;
            int trackY = y + markHeight;
            int trackHeight = height - (markHeight << 1);
            graphics.setColor(0);
            graphics.fillRect(x, trackY, width, trackHeight);
            graphics.setColor(16777215);
            // Thumb position and length are proportional to first and visible over total. For
            // example, a 100-pixel track with first 7, visible 5 and total 12 starts at 58 and
            // runs to the end.
            int thumbY = trackY + trackHeight * first / total;
            graphics.fillRect(x, thumbY, width, trackY + trackHeight * (first + visible) / total - thumbY);
        }
    }

    private char[][] wrapText(char[] text, char[][] lines, int flags, int layout, int selection) {
        int width;
        // Entries with an id lose room for the scroll-bar column, 174 minus its width minus 3,
        // unless mode flag 4096 is set.
        if (!GreenChallenge.hasFlags(4096, flags) && selection != -1) {
            width = 171 - lastLaneIndex;
        } else {
            width = 174;
        }
        // Layouts 8, 12 and 13 subtract the arrow sprites, the tile and the icon that their paint
        // layouts draw beside the text.
        if (layout == 8) {
            width = (width - GameScreen.sprites.getWidth(0) * 2) - bgMap.tileWidth;
        } else if (layout == 12) {
            width -= GameScreen.sprites.getWidth(28);
        } else if (layout == 13) {
            width -= GameScreen.sprites.getWidth(0) * 2;
        }
        return layoutLine(font, text, width, lines);
    }

    private static int drawTextLines(Graphics graphics, char[][] lines, int from, int to, TextRenderer font, int x, int y, int width, int anchor) {
        if (to > lines.length) {
            to = lines.length;
        }
        // Splits a Graphics anchor: HCENTER, LEFT and RIGHT are kept for each line, and BOTTOM or
        // VCENTER lift the whole block. For example, 6 (VCENTER and LEFT) centres the block on y.
        int horizontal = anchor & 0xd;
        int vertical = anchor & 0x32;
        int lineStep = font.height + 3;
        int totalHeight = (to - from) * lineStep - 3;
        if (vertical == 32) {
            y -= totalHeight;
        } else if (vertical == 2) {
            y -= totalHeight / 2;
        }
        for (int line = from; line < to; line++) {
            font.drawChars(graphics, lines[line], 0, lines[line].length, x, y, horizontal | 0x10);
            y += lineStep;
        }
        // The block height leaves out the gap after the last line.
        return totalHeight;
    }

    /**
     * Reads fields in exactly the order writeState writes them; any change to one must be made to
     * the other.
     */
    private void readState(DataInputStream stream) throws IOException {
        for (int slot = 0; slot < 16; slot++) {
            GameScreen.bestScores[slot] = stream.readInt();
            GameScreen.stars[slot] = stream.readInt();
            GameScreen.hintFlags[slot] = stream.readByte();
            GameScreen.levelTimes[slot] = stream.readInt();
        }
        GameScreen.energy = stream.readInt();
        GameScreen.progressPercent = stream.readInt();
        GameScreen.unlockMask = stream.readInt();
        GameScreen.currentStatus = stream.readInt();
        GameScreen.progressTarget = stream.readInt();
        GameScreen.progressValue = stream.readInt();
        GameScreen.pendingScreen = stream.readInt();
        GameScreen.achievementFlags = stream.readInt();
        GameScreen.grantedAchievements = stream.readInt();
        extraText = stream.readUTF().toCharArray();
        int count = stream.readInt();
        // The table size comes from the record, so a restored table can differ from the 10 slots
        // of the defaults.
        highScoreNames = new char[count][];
        highScores = new int[count];
        for (int entry = 0; entry < count; entry++) {
            highScoreNames[entry] = stream.readUTF().toCharArray();
            highScores[entry] = stream.readInt();
        }
        cachedText = stream.readUTF().toCharArray();
        levelNumber = stream.readInt();
        GameScreen.lastBestTotal = stream.readInt();
        for (int n = 0; n < GameScreen.levelScoresCache.length; n++) {
            GameScreen.levelScoresCache[n] = stream.readInt();
        }
        for (int n = 0; n < GameScreen.levelAttempts.length; n++) {
            GameScreen.levelAttempts[n] = stream.readShort();
        }
        for (int n = 0; n < GameScreen.levelRetries.length; n++) {
            GameScreen.levelRetries[n] = stream.readShort();
        }
        GameScreen.launchCount = stream.readInt();
        GameScreen.averageSessionTime = stream.readInt();
        GameScreen.totalRetries = stream.readInt();
        GameScreen.totalHints = stream.readInt();
        GameScreen.totalLevels = stream.readInt();
        GameScreen.startTime = stream.readLong();
    }

    /**
     * This changes live state as well as writing it, because unlockBit is merged into
     * unlockMask. extraText must be non-null, and highScoreNames needs at least
     * highScores.length entries. writeUTF fails for strings over 65535 encoded bytes.
     */
    private boolean writeState(DataOutputStream stream) throws IOException {
        for (int slot = 0; slot < 16; slot++) {
            stream.writeInt(GameScreen.bestScores[slot]);
            stream.writeInt(GameScreen.stars[slot]);
            stream.writeByte(GameScreen.hintFlags[slot]);
            stream.writeInt(GameScreen.levelTimes[slot]);
        }
        // newly unlocked slots are stored as unlocked
        if (GameScreen.unlockBit != 0) {
            // Merging here stores a pending unlock as already unlocked.
            GameScreen.unlockMask |= GameScreen.unlockBit;
        }
        stream.writeInt(GameScreen.energy);
        stream.writeInt(GameScreen.progressPercent);
        stream.writeInt(GameScreen.unlockMask);
        stream.writeInt(GameScreen.currentStatus);
        stream.writeInt(GameScreen.progressTarget);
        stream.writeInt(GameScreen.progressValue);
        stream.writeInt(GameScreen.pendingScreen);
        stream.writeInt(GameScreen.achievementFlags);
        stream.writeInt(GameScreen.grantedAchievements);
        stream.writeUTF(new String(extraText));
        // A missing table is written as zero entries.
        int count = highScores == null ? 0 : highScores.length;
        stream.writeInt(count);
        for (int entry = 0; entry < count; entry++) {
            stream.writeUTF(new String(highScoreNames[entry]));
            stream.writeInt(highScores[entry]);
        }
        // The text written here is rebuilt by buildLabel, not taken from the cachedText
        // field.
        stream.writeUTF(new String(buildLabel(false)));
        stream.writeInt(levelNumber);
        stream.writeInt(GameScreen.lastBestTotal);
        for (int n = 0; n < GameScreen.levelScoresCache.length; n++) {
            stream.writeInt(GameScreen.levelScoresCache[n]);
        }
        for (int n = 0; n < GameScreen.levelAttempts.length; n++) {
            stream.writeShort(GameScreen.levelAttempts[n]);
        }
        for (int n = 0; n < GameScreen.levelRetries.length; n++) {
            stream.writeShort(GameScreen.levelRetries[n]);
        }
        stream.writeInt(GameScreen.launchCount);
        stream.writeInt(GameScreen.averageSessionTime);
        stream.writeInt(GameScreen.totalRetries);
        stream.writeInt(GameScreen.totalHints);
        stream.writeInt(GameScreen.totalLevels);
        stream.writeLong(GameScreen.startTime);
        return true;
    }

    private void flushEvents() {
        int state;
        // Pausing in a menu phase on screens 1, 3 or 5 pushes phase 12, so the resume reopens the
        // same screen. Phase 9 halts loading, and phase 8 opens the pause menu.
        if ((state = getPhase()) != 9 && state != 8) {
            if (state == 5) {
                if (screenId == 3 || screenId == 5 || screenId == 1) {
                    returnScreenId = screenId;
                    pushState(12);
                }
            }
            return;
        }
        if (state == 9) {
            busy = true;
            return;
        }
        restoreBuffers();
    }

    // Shifts the challenge timers by the time spent paused.
    private void adjustTimers(long now, long pausedFor) {
        busy = false;
        if (GreenChallenge.elapsedTimes != null) {
            for (int n = 0; n < GreenChallenge.elapsedTimes.length; n++) {
                GreenChallenge.elapsedTimes[n] += pausedFor;
                if (GreenChallenge.startTimes[n] != 0L) {
                    // A start time after the pause began is moved to the pause end; earlier ones
                    // shift by the pause length.
                    if (now < GreenChallenge.startTimes[n]) {
                        GreenChallenge.startTimes[n] = now + pausedFor;
                    } else {
                        GreenChallenge.startTimes[n] += pausedFor;
                    }
                }
            }
        }
    }

    /**
     * The first sequence clears the nickname and saves, the second calls GameScreen.unlockAll, and
     * the third toggles cheatsOn.
     */
    public void handleCheatCode(String cheatCode) {
        if (cheatCode.equals("#3000")) {
            cachedText = null;
            saveGame(-1);
            return;
        }
        if (cheatCode.equals("#6736")) {
            GameScreen.unlockAll();
            return;
        }
        if (cheatCode.equals("#3767")) {
            cheatsOn = !cheatsOn;
        }
    }

    /**
     * Replacing the top still reports the old and new phase to addEvent, which reacts to the new
     * one.
     */
    public final void replaceTopState(int state) {
        int previous = stateStack[cursorRow];
        stateStack[cursorRow] = state;
        addEvent(previous, state);
    }

    /**
     * The stack holds 10 phases and the index is not checked.
     */
    private void pushState(int state) {
        int previous = stateStack[cursorRow];
        cursorRow++;
        stateStack[cursorRow] = state;
        addEvent(previous, state);
    }

    private int popState() {
        // Reports the popped phase as the previous one and the one below as the new one.
        addEvent(stateStack[cursorRow], stateStack[--cursorRow]);
        return stateStack[cursorRow];
    }

    /**
     * Play gives way to the pause menu: the level's music stops and the menu's plays, the reverse
     * of the return to play.
     */
    private void storeState() {
        stopSound(1);
        playSound(0, 0);
    }

    /**
     * The top of the phase stack; run and paint both branch on it.
     */
    private int getPhase() {
        return stateStack[cursorRow];
    }

	/**
	 * Reacts to an action taken on a scene, queueing loading commands or
	 * switching to the next scene.
	 */
	private void addEvent(int state, int action) {
		switch (action) {
			// Startup runs every loading command in an order with dependencies: 12 creates the
			// font and the language list, 1 sets defaults that 9 and 10 then overwrite from the
			// stores, 0 loads the text page that 11 reads labels from, and 5 needs both the font
			// and those labels.
			case 1:
				enqueueCommand(12);
				enqueueCommand(8);
				enqueueCommand(3);
				enqueueCommand(1);
				enqueueCommand(10);
				enqueueCommand(9);
				enqueueCommand(0);
				enqueueCommand(11);
				enqueueCommand(5);
				enqueueCommand(2);
				enqueueCommand(13);
				enqueueCommand(4);
				enqueueCommand(14);
				enqueueCommand(15);
				return;
			case 2:
			case 3:
			case 4:
				// Leaving play or its pause frees page 2 and the menu before these loading phases.
				if (state == 7 || state == 8 || state == 9) {
					resetPageBuffer();
					clearMenu();
				}
				statusText = null;
				hintText = null;
				// Command 4 reloads page 1 and the menu images, and command 13 holds the loading
				// screen for a second.
				enqueueCommand(4);
				enqueueCommand(13);
				stopSound(1);
				if (action == 4) {
					stopSound(0);
					return;
				}
				break;
			case 5:
				// Entering menu phase 5 picks its first scene from the phase it came from.
				if (state == 6) {
					playSound(0, 0);
					changeScene(6);
					return;
				}
				if (state == 2) {
					playSound(0, 0);
					changeScene(6);
					return;
				}
				if (state == 3) {
					playSound(0, 0);
					changeScene(7);
					return;
				}
				if (state == 1) {
					// A single language, or several with none chosen outside the default case,
					// starts section 0. If a choice is still missing, the language list opens
					// instead of the sound prompt.
					if (hasMultipleSections() && languageIndex == -1 && !isNonDefaultSection()) {
						launchSection(0);
					} else if (!hasMultipleSections()) {
						launchSection(0);
					}
					if (hasMultipleSections() && languageIndex == -1) {
						changeScene(0);
						return;
					}
					changeScene(1);
					return;
				}
				if (state == 10) {
					playSound(0, 0);
					changeScene(11);
					return;
				}
				if (state == 11) {
					changeScene(1);
					return;
				}
				if (state == 12) {
					changeScene(returnScreenId);
					return;
				}
				break;
			case 6:
				// After a level, an online gameMode 2 submits cursorIndex and waits in scene 30;
				// other online modes show scene 51, and offline play shows the local list.
				if (usesCommunity()) {
					if (gameMode == 2) {
						awaitReply(51, 6);
						onKeyAction(cursorIndex);
						return;
					}
					changeScene(51);
					return;
				}
				changeScene(19);
				return;
			case 7:
				// The pause phase opens only from play or from level loading. Pausing during play
				// swaps the level music for the menu music.
				if (state != 8 && state != 9) {
					break;
				}
				if (state == 8) {
					storeState();
				}
				changeScene(47);
				return;
			case 8:
				// Play starting after loading starts the level music and timer 0 and shows altText
				// on the right key.
				if (state == 9) {
					playSound(1, 0);
					GreenChallenge.resetTimer(0);
					inputMode = 1;
					switch (inputMode) {
						case 1:
							statusText = null;
							hintText = altText;
							break;
						default:
							break;
					}
					return;
				}
				// Play resuming from the pause menu restores the saved labels. stopTimer 0 runs,
				// and stopTimer 1 only while GameScreen.isClockRunning is true.
				if (state == 7) {
					stopSound(0);
					playSound(1, 0);
					statusText = hintText2;
					hintText = hintTextAlt;
					GreenChallenge.stopTimer(0);
					if (GameScreen.isClockRunning()) {
						GreenChallenge.stopTimer(1);
					}
					return;
				}
				break;
			case 9:
				// Loading a level clears the menu unless it came from the pause phase; from the
				// main menu it also frees the cached images. It then saves, loads the level text
				// and pauses for a second.
				if (state != 7) {
					clearMenu();
					decrementCooldown();
					if (state == 5) {
						clearCachedImages();
					}
					enqueueCommand(7);
					enqueueCommand(6);
					enqueueCommand(13);
				}
				stopSound(0);
				statusText = null;
				hintText = null;
				break;
			case 10:
			case 11:
				// Reloads text, labels and menu images and pauses for a second.
				enqueueCommand(0);
				enqueueCommand(11);
				enqueueCommand(4);
				enqueueCommand(13);
				stopSound(0);
				return;
			case 12:
				changeScene(2);
				return;
			default:
				break;
		}
	}

	private void enqueueCommand(int command) {
		// A fresh buffer is created when the queue is empty, which also restarts the progress
		// count.
		queueDirty = false;
		if (queueCount == 0) {
			eventQueue = new int[10];
			queueHead = 0;
			idleCount = 0;
		}
		int len = eventQueue.length;
		if (queueCount == len) {
			// Grow the buffer, unwrapping it so that the head starts at 0
			int tail = len - queueHead;
			int[] grown = new int[len + 10];
			System.arraycopy(eventQueue, queueHead, grown, 0, tail);
			System.arraycopy(eventQueue, 0, grown, tail, queueHead);
			eventQueue = grown;
			queueHead = 0;
			len += 10;
		}

		// New commands go at the tail, count positions past the head, modulo the buffer length.
		int slot = (queueHead + queueCount) % len;
		eventQueue[slot] = command;
		queueCount++;
		idleCount++;
	}

	/**
	 * Gets the share of queued commands already processed, as a 12-bit
	 * fixed-point value; -4096 when nothing has been queued.
	 */
	private int getEventId() {
		if (idleCount == 0) {
			return -4096;
		}
		// Both values carry 12 fraction bits, so the quotient comes out as done / total scaled to
		// 4096. For example, 6 of 8 done gives 3072.
		int done = idleCount - queueCount << 12;
		int total = idleCount << 12;
		return (int) (((long) done << 24) / total >> 12);
	}

	/**
	 * Runs one loading command.
	 * @return always true.
	 */
	private boolean loadEvent(int eventIndex) {
		switch (eventIndex) {
			case 0:
				loadPageText(0);
				break;
			case 1: {
				// Sets defaults that the later restore commands may replace: sound off, no
				// language, empty entry fields and the default high score table.
				new Random();
				backgroundImage2 = GreenChallenge.loadImage("/splash.png");
				setSoundEnabled(false);
				addOption("#3000");
				addOption("#6736");
				addOption("#3767");
				launchSection(-1);
				inputText = new char[0];
				inputHint = new char[0];
				lastKeyIndex = -1;
				cursor = 10;
				boxWidth = 15;
				altKeyTable = "0123456789".toCharArray();
				// Indexed by key slot: digits 0 to 9, null for '*' (slot 10) and '_' for '#' (slot
				// 11).
				keyTable = new char[][] { "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
						"def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(),
						"pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray(), null, "_".toCharArray() };
				boxWidth = 8;
				GreenChallenge.startTimes = new long[2];
				GreenChallenge.elapsedTimes = new long[2];
				GreenChallenge.resetTimer(1);
				loadHud();
				initHighScores();
				break;
			}
			case 2: {
				// path and content type pairs
				String[] trackTable = {
						"/carbon4.mid",
						"audio/midi",
						"/carbon4.mid",
						"audio/midi" };
				// The table holds path and type pairs, so the count is half its length.
				int trackCount = trackTable.length / 2;

				player = null;
				soundFiles = new String[trackCount];
				soundTypes = new String[trackCount];
				loopCounts = new int[trackCount];
				for (int t = 0; t < trackCount; t++) {
					loopCounts[t] = 1;
				}
				requestedTrack = -1;
				playingIndex = -1;

				String[] tracks = { "/carbon4.mid", "audio/midi" };
				for (int t = 0; t < tracks.length; t += 2) {
					if (tracks[t] != "") {
						// A slot that already has a resource keeps it.
						if (!hasSound(t / 2)) {
							setSound(tracks[t], tracks[t + 1], t / 2);
						}
					}
				}
				// Slot 0 loops without end whenever it is started.
				loopSound(0, -1);
				break;
			}
			case 3:
				// The catalogue entry on the main menu appears only when this property exists.
				catalogAvailable = MidletHolder.instance.getAppProperty(
						"UNITYGAMECATALOGURL") != null;
				animationStep = 10;
				break;
			case 4: {
				try {
					resetPageBuffer();
					try {
						if (iconBank.image == null) {
							iconBank.image = GreenChallenge.loadImage("/me.png");
						}
						if (overlayBank.image == null) {
							overlayBank.image = GreenChallenge.loadImage("/pf.png");
						}
					} catch (Exception exception) {
					}
				} catch (Exception exception1) {
				}
				loadPageText(1);
				cachedImage = GreenChallenge.loadImage("/title.png");
				break;
			}
			case 5: {
				currentMenu = new ScoreClient();
				// The scroll-bar column is as wide as the up mark, measured once the labels from
				// command 11 exist.
				lastLaneIndex = font.charsWidth(leftLabel, 0, leftLabel.length);

				if (mapTiles != null) {
					mapTiles.release();
					mapTiles = null;
				}
				mapTiles = new TileMap();
				mapTiles.load("/mnu", "/mnu", null);
				mapWidth = mapTiles.pixelWidth;
				mapHeight = mapTiles.pixelHeight;
				overlayVisible = false;

				iconBank = new SpriteSet(GameScreen.instance);
				iconBank.load("/me.png", "/me.dat", "/me.ani");
				iconAnim = new SpriteAnimator(iconBank);
				overlayBank = new SpriteSet(GameScreen.instance);
				overlayBank.load("/pf.png", "/pf.dat", "/pf.ani");
				animPf = new SpriteAnimator(overlayBank);
				animPf.setAnimation("fire");
				showMessage(8, true);

				backgroundLayer = new SpriteSet(GameScreen.instance);
				backgroundLayer.load("/mw.png", "/mw.dat");
				imageData = GreenChallenge.readAllBytes("/mw.png");
				// Ten palettes: progressValue / 100 picks one, so values up to 999 stay within the
				// table.
				palettes = new byte[10][];
				for (int p = 0; p < 10; p++) {
					String palettePath = new StringBuffer().append("/mw_pal").append(p).append(".pal").toString();
					palettes[p] = SpriteSet.readPackedBytes(palettePath);
				}

				bonusScene = new SpriteSet(GameScreen.instance);
				bonusScene.load("/mi.png", "/mi.dat", "/mi.ani");
				bonusScene.centerOrigin(34);
				animBook = new SpriteAnimator(bonusScene);
				animBook.setAnimation("book");

				int columnPos = 22;
				hubSlot = GameScreen.pendingCount;
				combo = 0;
				phase = 0;
				gaugeMax = 100;
				gaugeWidth = 5;
				gaugeHeight = 104;
				gaugeX = 165;
				// The gauge is centred vertically, 8 pixels higher than centre.
				gaugeY = 104 - gaugeHeight / 2 - 8;
				gaugeColorEmpty = 255;
				gaugeColorFull = 0xFF0000;
				// This gives columns at x 22, 66, 110 and 154. buttonCounts must already hold at least
				// four entries.
				for (int c = 0; c < 4; c++) {
					buttonCounts[c] = columnPos;
					columnPos += 44;
				}
				slotY = 180;
				arrowY = 180;
				leftHintY = 180;

				int cellW = bonusScene.getWidth(2);
				int cellH = bonusScene.getHeight(2);
				int iconIndex = bonusScene.findFrame("icon", 0);
				// Pip offsets are derived from the star cell and icon frame sizes, so they follow
				// the art.
				pipOffsetX = -(cellW * 150 / 100 - cellW / 2);
				pipOffsetY = bonusScene.getHeight(iconIndex) * 66 / 100 + cellH / 2;
				pipSpacing = cellW;
				leftArrowX = GameScreen.sprites.getWidth(0) * 110 / 100;
				rightArrowX = 176 - GameScreen.sprites.getWidth(1) * 110 / 100;
				leftHintX = 88;
				selectorX = 176 - bonusScene.originX;
				selectorY = bonusScene.originY * 125 / 100;
				rightHintX = selectorX;
				rightHintY = selectorY + bonusScene.originY / 2;

				// The intro runs first; once step 9 has set flag 0x1000, later loads start at step
				// 19.
				GameScreen.pendingScreen = 1;
				if ((GameScreen.achievementFlags & 0x1000) != 0) {
					GameScreen.pendingScreen = 19;
				}
				deadline = now;

				if (bgMap != null) {
					bgMap.release();
					bgMap = null;
				}
				bgMap = new TileMap();
				bgMap.load("/fb", "/fb", null);
				bgHeight = 176;

				cellStride = -1;
				// 35 shorts hold five 7-short scroll records, and cellStride -1 means none is
				// active.
				cellData = new short[35];
				break;
			}
			case 6:
				try {
					clearCachedImages();
					try {
						iconBank.image = null;
						overlayBank.image = null;
					} catch (Exception exception) {
					}
				} catch (Exception exception1) {
				}

				switch (eventIndex) {
					case 6:
						onEnter();
						loadPageText(2);
						// Page 2 must be loaded by the line before for this text to resolve.
						layoutLine(font, getPageChars(131291), 176, null);
						break;
					default:
						break;
				}
				break;
			case 7:
				saveGame(-1);
				break;
			case 8: {
				// Demo mode, if present, turns off all online features through usesCommunity.
				showHints = MidletHolder.instance.getAppProperty("UNITYDEMOMODE") != null;
				listener = new ScoreClient(false);
				String community = MidletHolder.instance.getAppProperty("OPERATORCOMMUNITY");
				int communityId = -1;
				if (community != null) {
					if (community.equals("IPC")) {
						communityId = 1;
					} else if (community.equals("SPR")) {
						communityId = 2;
					}
				}
				gameMode = communityId;
				// A request handler is created only for online modes, and only once.
				if (usesCommunity() && inputHandler == null) {
					inputHandler = new ScoreClient(false, false);
				}
				playingOffline = true;
				break;
			}
			case 9: {
				// restore saved state
				byte[] d = decodeText("a");
				if (d != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(d);
					DataInputStream dis = new DataInputStream(bis);
					try {
						try {
							readState(dis);
						} finally {
							dis.close();
						}
					} catch (Exception e) {
					}
				}
				// dirty is set even with no record, so the first save of a fresh install can
				// proceed.
				dirty = true;
				break;
			}
			case 10: {
				// restore sound setting and section
				byte[] d = decodeText("b");
				if (d != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(d);
					DataInputStream dis = new DataInputStream(bis);
					try {
						try {
							// Read in the order saveSettings writes: sound flag, then language.
							setSoundEnabled(dis.readBoolean());
							launchSection(dis.readInt());
						} finally {
							dis.close();
						}
					} catch (Exception e) {
					}
				}
				paused = true;
				break;
			}
			case 11:
				// getPageChars returns the same array for the same id, so labelA, labelC,
				// cancelText and confirmText are one object, as are exitText, aboutChars and
				// errorChars, and backText2 and scrollDownMark. The reference comparisons in
				// handleCommand therefore match any label of a group.
				labelA = getPageChars(0);
				backText = getPageChars(3);
				labelC = getPageChars(0);
				cancelText = getPageChars(0);
				exitText = getPageChars(1);
				aboutChars = getPageChars(1);
				altText = getPageChars(4);
				altText2 = getPageChars(2);
				confirmText = getPageChars(0);
				errorChars = getPageChars(1);
				backText2 = getPageChars(7);
				leftLabel = getPageChars(6);
				scrollDownMark = getPageChars(7);
				break;
			case 12: {
				// language names, each followed by its two-letter code
				try {
					DataInputStream is = GreenChallenge.openResource("/langs.utf8");
					try {
						// The count is two strings per language, a name then a code. For example,
						// 6 gives three languages, and only the first two characters of each code
						// are kept.
						short entries = is.readShort();
						hintLines = new char[entries / 2][];
						langOffsets = new char[entries];
						for (int lineNo = 0; lineNo < hintLines.length; lineNo++) {
							hintLines[lineNo] = is.readUTF().toCharArray();
							System.arraycopy(is.readUTF().toCharArray(), 0, langOffsets, lineNo << 1, 2);
						}
					} finally {
						is.close();
					}
				} catch (Exception e) {
				}
				font = new TextRenderer();
				font2 = font;
				break;
			}
			case 13:
				try {
					// Exceeds the 100 ms drain budget, so this command ends the current frame's
					// drain with the loading screen shown.
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
				}
				break;
			case 14:
				overlay = new DialogScreen(this);
				overlay.init();
				dialogBox = new DialogScreen(this);
				dialogBox.init();
				// Both boxes share one icon image, so it is held once.
				dialogBox.icon.image = overlay.icon.image;
				break;
			case 15: {
				long currentTime = System.currentTimeMillis();
				// The first launch time is kept once, and every launch increases the launch count.
				if (GameScreen.startTime == 0L) {
					GameScreen.startTime = currentTime;
				}
				GameScreen.launchCount++;
				break;
			}
			default:
				break;
		}

		return true;
	}

    // Fills the table with its default names and scores
    private void initHighScores() {
        // Inserting in descending order places each default at the end of the filled part, giving
        // ranks 1 to 10.
        this.highScoreNames = new char[10][];
        this.highScores = new int[10];
        this.insertHighScore("ACE".toCharArray(), 100000);
        this.insertHighScore("BOB".toCharArray(), 90000);
        this.insertHighScore("CLEO".toCharArray(), 80000);
        this.insertHighScore("DAN".toCharArray(), 70000);
        this.insertHighScore("EMMA".toCharArray(), 60000);
        this.insertHighScore("FIN".toCharArray(), 40000);
        this.insertHighScore("GUS".toCharArray(), 20000);
        this.insertHighScore("HOLY".toCharArray(), 10000);
        this.insertHighScore("IVO".toCharArray(), 5000);
        this.insertHighScore("JUNO".toCharArray(), 1000);
        this.extraText = new char[0];
        // No score submission is open and none is waiting after a reset.
        this.levelNumber = -1;
        this.focusIndex = -1;
    }

    private void handleKeyPress(final ScoreClient obj, final int n) {
        int p;
        // Scenes that page themselves are rebuilt when entered or when their offset changes.
        // Online lists 42, 52 and 53 are handled the same way in the menu phases.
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
     * Soft-key commands. obj2 is the pressed label and is compared by reference with the shared
     * label arrays, so labels loaded from the same text id match each other.
     */
    private void handleCommand(final ScoreClient obj, final int n, final Object obj2) {
        final int p = this.getPhase();
        if (p != 5 && p != 6) {
            if (p == 7) {
                if (n == 47) {
                    this.popState();
                }
            }
            return;
        }
        switch (n) {
            case 16: {
                // Saves first, because opening the catalogue may end the application through
                // openUrl.
                if (obj2 == this.cancelText) {
                    this.saveSettings(-1);
                    this.saveGame(-1);
                    this.closePlayer();
                    this.openUrl(MidletHolder.instance.getAppProperty("UNITYGAMECATALOGURL"));
                    this.changeScene(6);
                    return;
                }
                break;
            }
            case 24: {
                if (obj2 == this.cancelText) {
                    this.stopGame(false);
                    return;
                }
                break;
            }
            case 27: {
                if (obj2 == this.cancelText) {
                    // Online with a nickname, play starts under that name; otherwise the name
                    // entry scene opens.
                    if (this.usesCommunity() && !this.playingOffline) {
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
                    if (this.inputText.length > 0) {
                        // The typed name becomes the saved name and play starts through phase 9.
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
                if (this.usesCommunity()) {
                    switch (n) {
                        case 30: {
                            this.resetController();
                            this.changeScene(this.defaultState);
                            break;
                        }
                        case 32: {
                            if (obj2 == this.labelC) {
                                if (obj.getCurrent() == 0) {
                                    this.changeScene(33);
                                }
                                else {
                                    this.playingOffline = true;
                                    this.changeScene(5);
                                }
                                break;
                            }
                            break;
                        }
                        case 31: {
                            this.playingOffline = false;
                            this.changeScene(5);
                            break;
                        }
                        case 33:
                        case 34: {
                            if (obj2 == this.labelC) {
                                // The second field is sent only in gameMode 2, and the reply is
                                // awaited with this scene as both target and fallback.
                                this.inputHandler.queueRegister(new String(this.inputText), (this.gameMode == 2) ? new String(this.inputHint) : null, this.listener);
                                this.awaitReply(n, n);
                            }
                            else if (obj2 == this.altText2) {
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
                            // Confirm sends the rating for the selected entry; any other label
                            // returns to scene 43.
                            if (obj2 == this.labelC) {
                                final int d = obj.getCurrent();
                                this.flushPendingCommand();
                                this.inputHandler.queueRate(10 - d, null, this.listener);
                                this.awaitReply(38, 38);
                            }
                            else {
                                this.changeScene(43);
                            }
                            break;
                        }
                        case 51: {
                            if (obj2 == this.cancelText) {
                                // Cancel-type labels submit the stored score and wait; any other
                                // label returns the stack to menu phase 5.
                                this.awaitReply(51, 6);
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
        // Both labels share the bottom row in white, one aligned left at x 1 and the other
        // right-aligned 1 pixel from the edge.
        final int n = 208 - this.font.height;
        graphics.setColor(16777215);
        if (array != null) {
            this.font.drawChars(graphics, array, 0, array.length, 1, n, 20);
        }
        if (array2 != null) {
            final TextRenderer font = this.font;
            final int length = array2.length;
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

    public final char[] getNextLabel() {
        return this.backText2;
    }

    public void pointerPressed(final int n, final int n2) {
    }

    public void pointerDragged(final int n, final int n2) {
    }

    public void pointerReleased(final int n, final int n2) {
    }

    public final void paintImageFrame(final Graphics g, final Image src, final int x_src, final int y_src, final int width, final int height, final int x_dest, final int y_dest) {
        if (src == null) {
            System.out.println("paintImageBankFrame() - Error : NULL IMAGE ");
            return;
        }
        // Anchor 20 is TOP | LEFT, with no transform.
        g.drawRegion(src, x_src, y_src, width, height, 0, x_dest, y_dest, 20);
    }

    static {
        GameScreen2.initialized = false;
    }

    /**
     * Passing false to GameCanvas keeps key events coming to keyPressed and keyReleased, which the
     * key state tracking depends on.
     */
    public GameScreen2() {
        super(false);
        this.setFullScreenMode(true);
        this.lastTime = -1L;
        this.currentState = 0;
        new Object();
        this.soundOn = false;
        this.requestedTrack = -1;
        this.playingIndex = -1;
        this.cheatIndex = -1;
        this.longestCode = 0;
        this.codeOptions = new Vector();
        this.syncLock = new Object();
        this.textLines = new char[3][];
        this.initKeyStates();
        // These two sequences take indices 0 and 1 of codeOptions, the overlay toggles that run
        // checks first.
        this.addOption("#7377");
        this.addOption("#2006");
        this.running = true;
        this.commandsEnabled = true;
        this.hintText2 = null;
        this.hintTextAlt = null;
        this.animated = true;
        this.buttonCounts = new int[4];
        this.gaugeColorEmpty = 0;
        this.gaugeColorFull = 0;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.mapTiles = null;
        this.currentPalette = null;
        this.durationLabels = new String[] { "0m", "1m", "2m", "3m", "4m", "5m", "6m", "7m", "8m", "9m", "10m", "11m", "12m", "13m", "14m", "15m", "16m", "17m", "18m", "19m", "20m", "21m", "22m", "23m", "24m", "24m" };
        // itemIds and slotIcons are parallel tables of 20 entries each, indexed by the same
        // value, so they must stay the same length.
        this.itemIds = new int[] { -1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662, -1, -1, 65660, 65661, -1, 65665, 65665, 65665, 65665,
                65665 };
        this.slotIcons = new int[] { 0, 0, 0, 0, 0, 0, 5, 6, 1, 3, 0, 0, 2, 4, 0, 7, 0, 0, 0, 0 };
        this.hudText = null;
        this.busy = false;
        // A starting buffer; enqueueCommand replaces it when the first command arrives with the
        // queue empty.
        this.eventQueue = new int[10];
        this.queueHead = 0;
    }

}
