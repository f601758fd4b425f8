/*
 * Runs a full-screen MIDP game canvas. A worker thread (run) takes a snapshot of the key states
 * each frame, calls updateGame under paintLock, repaints and then sleeps for the rest of the
 * frame, while subclasses supply drawing and game logic through the abstract hooks. On top of that
 * sits a small screen engine: buildMenuItem, queueOption and finishBuild assemble a ScoreClient
 * describing one screen, switchState installs it, and onTick reads the frame's key snapshot to
 * move selections, sliders and multi-tap text. The screens numbered from 30 up drive name and PIN
 * registration, ratings, high scores and recommendations, and queue requests on mainState;
 * processQueue turns the listener's queued replies into screen changes. Helpers load localized
 * text tables, play sounds through MMAPI and write settings and state to record stores.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Abstract base whose state is shared between the MIDP event thread and the frame thread.
 * keyPressed and keyReleased write keyStates under bufferLock, pauseGame and wakeUp change
 * threadState under this object's monitor, and paint shares paintLock with updateGame.
 */
public abstract class TextEntryCanvas extends GameCanvas implements Runnable, GameListener {
    /**
     * Cleared by stop to end the run loop; startLoop refuses to create a thread once it is false.
     */
    volatile boolean running;
    /**
     * Pause handshake between the event thread and run: 0 running, 1 pause requested, 2 waiting
     * inside run, 3 woken before the pause took effect, so run skips its wait once.
     */
    volatile int threadState;
    // key groups: fire/5, left/4, right/6, up/2, down/8
    public static final int[] fireKeys = {14, 5};
    public static final int[] leftKeys = {17, 4};
    public static final int[] rightKeys = {18, 6};
    public static final int[] upKeys = {15, 2};
    public static final int[] downKeys = {16, 8};
    /**
     * Held by paint around paintContent and by run around updateGame, so a frame is never drawn
     * while the game state is being updated.
     */
    private Object paintLock;
    /**
     * Screen size, read once during construction after full-screen mode is switched on.
     */
    public int canvasWidth;
    public int canvasHeight;
    /**
     * CRC-32 lookup table, built on the first call to applyPatch and reused afterwards.
     */
    private static long[] crcTable;
    /**
     * Passed to Player.setLoopCount for every newly created player; resetLoop sets it to -1, which
     * MMAPI treats as looping without end.
     */
    private static int loopCount = 1;
    /**
     * Accumulated milliseconds per timer, indexed by the ids passed to startTimer and stopTimer.
     */
    public static long[] elapsedTimes;
    /**
     * Start stamps per timer taken from currentTime; 0 marks a timer that is not running, which is
     * why startTimer only starts a stopped one.
     */
    public static long[] startTimes;
    private boolean audioEnabled;
    private Thread workerThread;
    /**
     * Only value 1 draws the background and soft keys and handles the pause key; startSession sets
     * it.
     */
    private int displayMode;
    private boolean demoMode;
    /**
     * Time of the last frame boundary; run measures the rest of the frame from it.
     */
    private long lastFrameTime;
    /**
     * Set to 0 when a player starts and -1 when it stops or is replaced; playSound keeps an
     * unrelated started player only while this is above zero.
     */
    private int playbackState;
    /**
     * Up to three overlay lines drawn by paint: frame rate in slot 0, free and total memory in
     * slots 1 and 2; a null slot is hidden.
     */
    private char[][] debugLines;
    /**
     * Index into soundPaths of the sound the current player was created for, or -1.
     */
    private int currentTrack;
    /**
     * Multi-tap letters per key slot, set by initTextEntry; slot 10 (star) is null because onTick
     * handles that key before any letter lookup.
     */
    private char[][] keyLetters;
    private String[] soundPaths;
    /**
     * Index into cheatCodes of a completed code, handed from keyPressed to run, which acts on it
     * at the start of the next frame and resets it to -1.
     */
    private int pendingCommand;
    private int maxDigits;
    /**
     * Milliseconds until the text cursor toggles; reset to 500 at each toggle.
     */
    private int blinkTimer;
    private String[] soundTypes;
    /**
     * Screen under construction between buildMenuItem and finishBuild; queueOption reads its
     * flags, so it must not be null at that point.
     */
    private ScoreClient stateBuilder;
    private char[] digitChars;
    private long stateTime;
    /**
     * Key characters typed since the last '#'; null while no code is being entered.
     */
    private StringBuffer cheatBuffer;
    /**
     * Milliseconds until the letter being cycled is committed; 0 when nothing is pending.
     */
    private int tapTimer;
    private Player player;
    private Vector cheatCodes;
    /**
     * Time on the current screen counted against its repeat interval in int state slot 6; reduced
     * by that interval each time onTimeout fires.
     */
    private long actionTime;
    /**
     * While false, letters entered by multi-tap are upper-cased; the star key toggles it.
     */
    private boolean lowerCase;
    /**
     * Length of the longest registered code, which caps how many digits keyPressed collects.
     */
    private int maxCheatLength;
    /**
     * Alternating entries built by queueOption: a laid-out line array, then an int pair of item id
     * and fire target; finishBuild consumes and clears it.
     */
    private Vector pendingItems;
    /**
     * Position within keyLetters[currentKeyIndex] of the letter shown last in firstLine.
     */
    private int charCycleIndex;
    /**
     * Row chosen on the rating list, kept so screen 39 can name it.
     */
    private int ratingIndex;
    /**
     * True while the last letter of firstLine can still change by pressing the same key again; the
     * cursor does not blink then and canAppend is false.
     */
    private boolean cycling;
    /**
     * Screen whose request the waiting screen 30 is serving; handleTimeout and showDialog pick the
     * follow-up screen from it.
     */
    private int returnState;
    /**
     * Screen the waiting screen's cancel key goes back to; 0 hides the cancel label.
     */
    private int returnSubState;
    /**
     * Key slot being cycled by multi-tap, or -1.
     */
    private int currentKeyIndex;
    private int tickCount;
    /**
     * Labels on the soft keys, copied from slots 4 and 5 of each new screen and looked up with
     * indexOfKey in onTick.
     */
    public char[] leftSoftLabel;
    public char[] rightSoftLabel;
    /**
     * Time the game was paused, or -1 while running; currentTime returns it while paused.
     */
    public long pausedAt;
    /**
     * Screen installed by switchState; int state slot 0 holds its id, 1 its flags, 2 the selected
     * item, 5 its time limit, 6 its repeat interval and 7 a line position set during navigation.
     */
    public ScoreClient currentState;
    /**
     * Id of the installed screen; switchState compares it with the next id to decide whether
     * onStateChanged runs.
     */
    public int stateId;
    /**
     * Guards saveState; when false nothing is written to record store a.
     */
    public boolean stateSaveEnabled;
    /**
     * Guards saveSettings; when false nothing is written to record store b.
     */
    public boolean savesEnabled;
    /**
     * Lets updateFrame open screen 7 when the right soft key slot (22) is pressed.
     */
    public boolean pauseKeyEnabled;
    public Sprite primarySprite;
    public Sprite secondarySprite;
    /**
     * Maximum length of firstLine for multi-tap entry; initTextEntry sets 15.
     */
    public int maxNameLength;
    /**
     * Name typed on screen 33 with multi-tap.
     */
    public char[] firstLine;
    /**
     * Digits typed on screen 34.
     */
    public char[] secondLine;
    /**
     * Cursor phase: buildScreen appends '*' when true and a blank when false after the field being
     * edited.
     */
    public boolean blinkOn;
    public LevelScreen font;
    /**
     * Running string counts from the text file header: entry g is the global number of the first
     * string of group g, and the last entry is the total.
     */
    public int[] charOffsets;
    // seven shorts per slider: value, step, limit, (unused), total, orientation, fire advances
    public short[] sliderStates;
    /**
     * Slider of the current screen, or -1 for none; its seven shorts start at sliderIndex * 7.
     */
    public int sliderIndex;
    /**
     * Current player name; getPreviewText shortens it for display.
     */
    char[] inputBuffer;
    boolean ready;
    /**
     * Client the score requests are queued on; resetMainState cancels it and replaces it with a
     * fresh one.
     */
    ScoreClient mainState;
    /**
     * Receives the replies to requests on mainState; processQueue drains its message list when it
     * is a ScoreClient.
     */
    GameListener listener;
    /**
     * Reply text shown by screens 35, 37 and 53.
     */
    char[] message;
    /**
     * Code of the last registration reply; screen 35 picks its text and target from it.
     */
    int errorCode;
    /**
     * Result passed to showDialog, read by screen 42 for entry names, scores and the player's
     * rank.
     */
    LevelScreen menu;
    String[] listItems;
    /**
     * Id whose score submission is in progress, or -1.
     */
    int activeId;
    /**
     * Id waiting for the submission in progress to finish, or -1; setNamedValue sends it next.
     */
    int queuedId;
    /**
     * Operator from the OPERATORCOMMUNITY property: 1 for "IPC", 2 for "SPR", -1 otherwise; it
     * changes wording and which fields the screens show.
     */
    int operatorType;
    /**
     * Soft key labels saved by saveSoftLabels before the pause screen opens.
     */
    char[] savedLeft;
    char[] savedRight;
    /**
     * Wrapped rank line for screen 42.
     */
    char[][] scoreLines;
    /**
     * Guards keyStates between the key callbacks and run's snapshot each frame.
     */
    Object bufferLock;
    /**
     * Live state per key slot, written by keyPressed and keyReleased and aged by run each frame.
     */
    byte[] keyStates;
    /**
     * Snapshot of keyStates taken at the start of each frame; plain isKeyDown reads only this.
     */
    byte[] keyStatesCopy;
    /**
     * Chosen language, or -1, in which case the first language's text file is loaded.
     */
    int languageIndex;
    char[][] languageNames;
    /**
     * Two characters per language, used as the text file suffix and passed to ScoreClient.init.
     */
    char[] languageCodes;
    /**
     * Strings per text group, filled by loadText; a group stays null until it is loaded.
     */
    char[][][] textTables;

    /**
     * Runs each frame with the elapsed milliseconds: both screen clocks advance, the subclass hook
     * runs, then keys are handled. Keys count only if stateTime was already above zero, so on the
     * first tick after switchState the press that opened the screen is not applied again. The
     * timers in int state slots 5 and 6 are checked last, even on that first tick.
     */
    public final void onTick(int delta) {
        boolean started = stateTime > 0L;
        stateTime += (long) delta;
        actionTime += (long) delta;
        int menuId = currentState.getIntState()[0];
        onTick(delta, menuId);
        if (started) {
            int type = currentState.getFlags();
            // Screens with flag value 1 ignore the slider.
            if (type != 1) {
                boolean changed = false;
                // Right or down raises the value by 1 up to the limit in slot 2, left or up lowers
                // it by 1 to 0, and with slot 6 set a fire press jumps by the step in slot 1, up
                // to slot 4 minus 1. Example: value 3, step 5, total 20 with fire gives min(8, 19)
                // = 8.
                if (sliderIndex != -1) {
                    int slotStart = sliderIndex * 7;
                    // Orientation 1 uses the right and left groups; any other value uses down and
                    // up.
                    boolean horizontal = sliderStates[slotStart + 5] == 1;
                    short oldValue = sliderStates[slotStart];
                    short currSlotMax = sliderStates[slotStart + 2];
                    short currSlotTotalMax = sliderStates[slotStart + 4];
                    short changeDelta = sliderStates[slotStart + 1];
                    boolean continuousHold = sliderStates[slotStart + 6] == 1;
                    short newValue;
                    if (!anyKeyDown(horizontal ? rightKeys : downKeys)) {
                        if (!anyKeyDown(horizontal ? leftKeys : upKeys)) {
                            // Fire advances only while the value is more than one step below the
                            // total, the same bound isAtMax uses.
                            if (continuousHold && anyKeyDown(fireKeys) && oldValue < currSlotTotalMax - changeDelta) {
                                newValue = (short) Math.min(oldValue + changeDelta, currSlotTotalMax - 1);
                            } else {
                                newValue = oldValue;
                            }
                        } else {
                            newValue = (short) Math.max(oldValue - 1, 0);
                        }
                    } else if (oldValue < currSlotMax) {
                        newValue = (short) Math.min(oldValue + 1, currSlotMax);
                    } else {
                        newValue = oldValue;
                    }
                    sliderStates[slotStart] = newValue;
                    changed = oldValue != newValue;
                }
                // onStateChanged also reports slider moves, with the unchanged state id.
                if (changed) {
                    onStateChanged(currentState, stateId);
                }
            }
            // Types 4 and 8 are the text entry screens built for 33 and 34.
            boolean editing = type == 4 || type == 8;
            if (type != 4) {
                if (type != 8) {
                    // Only screens that are not text entry reach this branch, and state 7 is left
                    // out. Most flags wrap the selected item in slot 2, e.g. three items with 2
                    // selected go to 0, and store that item's line in slot 7; flags 2 leaves the
                    // selection alone and sets slot 7 to the selected index plus one, capped at
                    // the last line.
                    if (editing && isKeyDown(16) || !editing && anyKeyDown(downKeys) && menuId != 7) {
                        ScoreClient state = currentState;
                        char[][][] items = state.getItems();
                        int[] intState = state.getIntState();
                        int selected = intState[2];
                        if (intState[1] != 2) {
                            intState[2] = selected + 1 >= items.length ? 0 : selected + 1;
                            intState[7] = state.getItemLine(intState[2]);
                        } else {
                            intState[7] = Math.min(state.getLineCount() - 1, selected + 1);
                        }
                    } else if (editing && isKeyDown(15) || !editing && anyKeyDown(upKeys) && menuId != 7) {
                        // Up mirrors down: the selection wraps from 0 to the last item, and with
                        // flags 2 slot 7 becomes the selected index minus one, but not below 0.
                        ScoreClient state = currentState;
                        char[][][] items = state.getItems();
                        int[] intState = state.getIntState();
                        int selected = intState[2];
                        if (intState[1] != 2) {
                            intState[2] = selected - 1 < 0 ? items.length - 1 : selected - 1;
                            intState[7] = state.getItemLine(intState[2]);
                        } else {
                            intState[7] = Math.max(0, selected - 1);
                        }
                    }
                } else {
                    // digit entry: blink the cursor while no key is cycling
                    if (!cycling && (blinkTimer -= delta) < 0) {
                        blinkTimer = 500;
                        blinkOn = !blinkOn;
                        refreshText();
                    }
                    // Slots 15 and 16 move the cursor through the subclass, slot 17 deletes the
                    // last digit, and otherwise each digit key appends its digit until maxDigits
                    // (10) digits are typed.
                    if (isKeyDown(15)) {
                        cursorLeft();
                    } else if (isKeyDown(16)) {
                        cursorRight();
                    } else if (isKeyDown(17)) {
                        deleteSecondChar();
                    } else if (secondLine.length < maxDigits) {
                        // Slot i is digit key i, since updateKeyState maps codes 48 to 57 onto
                        // slots 0 to 9.
                        for (int i = 0; i < digitChars.length; i++) {
                            if (isKeyDown(i + 0)) {
                                char value = digitChars[i];
                                char[] tfTextTmp = new char[secondLine.length + 1];
                                System.arraycopy(secondLine, 0, tfTextTmp, 0, secondLine.length);
                                tfTextTmp[secondLine.length] = value;
                                secondLine = tfTextTmp;
                                refreshText();
                            }
                        }
                    }
                }
            } else {
                // multi-tap name entry
                if (!cycling && (blinkTimer -= delta) < 0) {
                    blinkTimer = 500;
                    blinkOn = !blinkOn;
                    refreshText();
                }
                // Star (slot 10) toggles case and, while a letter is still cycling, redraws it in
                // the new case; tapTimer restarts so the letter stays open another second.
                if (isKeyDown(10)) {
                    lowerCase = !lowerCase;
                    if (cycling) {
                        replaceLastChar(keyLetters[currentKeyIndex][charCycleIndex]);
                    }
                    tapTimer = 1000;
                } else if (isKeyDown(15)) {
                    cursorLeft();
                } else if (isKeyDown(16)) {
                    cursorRight();
                } else if (isKeyDown(17)) {
                    // Deleting also ends cycling, so the next press starts a new letter.
                    deleteFirstChar();
                } else {
                    // The loop covers all twelve slots; keyLetters[10] is null but never read
                    // here, because a star press takes the branch above.
                    for (int i = 0; i < keyLetters.length; i++) {
                        if (isKeyDown(i + 0)) {
                            // Pressing the key that is already cycling moves to its next letter,
                            // e.g. three presses of key 2 show A, B, then C while lowerCase is
                            // false; any other key appends its first letter if the name has room.
                            if (currentKeyIndex == i && keyLetters[i].length > 1) {
                                charCycleIndex = (charCycleIndex + 1) % keyLetters[i].length;
                                replaceLastChar(keyLetters[i][charCycleIndex]);
                            } else if (firstLine.length < maxNameLength) {
                                currentKeyIndex = i;
                                charCycleIndex = 0;
                                cycling = true;
                                char value = keyLetters[i][0];
                                char[] tfTextTmp = new char[firstLine.length + 1];
                                System.arraycopy(firstLine, 0, tfTextTmp, 0, firstLine.length);
                                int lastIndex = firstLine.length;
                                if (!lowerCase) {
                                    value = Character.toUpperCase(value);
                                }
                                tfTextTmp[lastIndex] = value;
                                firstLine = tfTextTmp;
                                refreshText();
                            }
                            // Keys with one letter, such as 0, 1 and '#', get 1 ms so their letter
                            // commits on the next tick; others get a second for another press. The
                            // timer restarts even when a full name ignored the press.
                            tapTimer = keyLetters[i].length <= 1 ? 1 : 1000;
                        }
                    }
                    // When the timer runs out the letter is committed: cycling ends, the cursor
                    // restarts visible, and the next press of the same key appends instead of
                    // cycling.
                    if (tapTimer > 0) {
                        tapTimer -= delta;
                        if (tapTimer <= 0) {
                            tapTimer = 0;
                            currentKeyIndex = -1;
                            blinkTimer = 500;
                            blinkOn = true;
                            charCycleIndex = 0;
                            cycling = false;
                            refreshText();
                        }
                    }
                }
            }
            // Fire runs the selected item's action. The left (slot 21) and right (slot 22) soft
            // keys look up their label with indexOfKey: -3 does nothing, -2 runs the selected
            // action, -1 hands the label to onStateAction and any other value is a screen to
            // switch to. Only the right soft key still works on state 7.
            if (editing && isKeyDown(14) || !editing && anyKeyDown(fireKeys) && menuId != 7) {
                runAction();
            } else if (isKeyDown(21) && menuId != 7) {
                char[] left = leftSoftLabel;
                int command = currentState.indexOfKey(left);
                if (command != -3) {
                    if (command != -2) {
                        if (command != -1) {
                            switchState(command);
                        } else {
                            onStateAction(currentState, stateId, left);
                        }
                    } else {
                        runAction();
                    }
                }
            } else if (isKeyDown(22)) {
                char[] right = rightSoftLabel;
                int command = currentState.indexOfKey(right);
                if (command != -3) {
                    if (command != -2) {
                        if (command != -1) {
                            switchState(command);
                        } else {
                            onStateAction(currentState, stateId, right);
                        }
                    } else {
                        runAction();
                    }
                }
            }
        }
        // Once the time since entering the screen passes the limit in slot 5, onTimer is called on
        // every tick until the screen changes.
        int stateTimeLimit = currentState.getIntState()[5];
        if (stateTimeLimit != -1 && stateTime > stateTimeLimit) {
            onTimer(stateId);
        }
        // Slot 6 repeats: subtracting the interval keeps the overshoot, e.g. an interval of 1000
        // with actionTime 1030 fires onTimeout and leaves 30.
        int interactionTimer = currentState.getIntState()[6];
        if (interactionTimer != -1 && actionTime > interactionTimer) {
            actionTime -= (long) interactionTimer;
            onTimeout(stateId);
        }
    }

    /**
     * Builds the ScoreClient for screens 30 to 46 and 51 to 53, or returns the current screen for
     * other ids. prevScreenId lets screens 42, 52 and 53 tell a first entry from a rebuild of
     * themselves: on entry they are built anew, and on a rebuild only the confirm label changes,
     * showing the wait label until isAtMax. Targets follow the codes onTick and runAction read: -3
     * nothing, -2 run the selected item, -1 call the subclass, otherwise a screen id.
     */
    protected final ScoreClient buildScreen(int screenId, int prevScreenId) {
        ScoreClient tmp = currentState;
        switch (screenId) {
            case 30:
                {
                    // Waiting screen opened by enterMode: a cancel label appears only when
                    // returnSubState is non-zero, and the 60000 ms limit makes onTimer run once a
                    // minute has passed without leaving.
                    char[] cancelText = returnSubState == 0 ? null : getAbortLabel();
                    int cancelTarget = returnSubState == 0 ? -3 : -1;
                    buildMenuItem(30, 2, null, null, -3, cancelText, cancelTarget);
                    queueOption(30, 0, getStringResource(65659), null, -1);
                    ScoreClient screen = finishBuild();
                    screen.getIntState()[5] = 60000;
                    return screen;
                }
            // Shows the player's name, cut to 12 characters by getPreviewText.
            case 31:
                buildMenuItem(31, 2, getStringResource(65669), getNextLabel(), -2, null, -3);
                queueOption(31, 0, getPreviewText(true), null, -1);
                return finishBuild();
            // Two choices; handleSelection sends item 0 to name entry screen 33 and item 1 back to
            // screen 5.
            case 32:
                buildMenuItem(32, 1, getStringResource(65668), getSelectLabel(), -1, null, -3);
                queueOption(32, 0, getStringResource(operatorType == 2 ? 65633 : 65653), null, -1);
                queueOption(32, 1, getStringResource(65670), null, -1);
                return finishBuild();
            case 33:
            case 34:
                {
                    // Screens 33 and 34 share one layout: the field being edited gets the cursor
                    // character appended while there is room, the other is shown as typed.
                    // Example: name "AB" on screen 33 with blinkOn shows "AB*". The PIN rows 2 and
                    // 3 appear only for operator type 2.
                    char[] name = this.firstLine;
                    char[] pin = this.secondLine;
                    char[] pinText;
                    boolean hasText;
                    char[] nameText;
                    if (screenId != 33) {
                        // The PIN cursor shows only below maxDigits, the name cursor only when
                        // canAppend, so it hides while a letter is still cycling.
                        if (this.secondLine.length < maxDigits) {
                            int length = pin.length;
                            pinText = new char[pin.length + 1];
                            System.arraycopy(pin, 0, pinText, 0, pin.length);
                            pinText[length] = blinkOn ? '*' : ' ';
                        } else {
                            pinText = pin;
                        }
                        hasText = this.secondLine.length != 0;
                        nameText = name;
                    } else {
                        if (canAppend()) {
                            nameText = new char[name.length + 1];
                            System.arraycopy(name, 0, nameText, 0, name.length);
                            int length = name.length;
                            nameText[length] = blinkOn ? '*' : ' ';
                        } else {
                            nameText = name;
                        }
                        hasText = this.firstLine.length != 0;
                        pinText = pin;
                    }
                    // Select appears only when a name exists and, for operator type 2, a PIN as
                    // well; the right key deletes while the edited field has text and cancels
                    // otherwise.
                    boolean complete = this.firstLine.length > 0 && (operatorType != 2 || this.secondLine.length > 0);
                    int flags = screenId != 33 ? 8 : 4;
                    buildMenuItem(screenId, flags, getStringResource(65661), complete ? getSelectLabel() : null,
                            hasText ? -1 : -3, hasText ? getDeleteLabel() : getCancelLabel(), -1);
                    queueOption(screenId, 0, getStringResource(65662), null, -3);
                    queueOption(screenId, 1, nameText, null, -3);
                    if (operatorType == 2) {
                        queueOption(screenId, 2, getStringResource(65663), null, -3);
                        queueOption(screenId, 3, pinText, null, -3);
                    }
                    ScoreClient screen = finishBuild();
                    // setLevel gets the row of the edited field: 1 for the name, 3 for the PIN.
                    screen.setLevel(screenId == 33 ? 1 : 3);
                    return screen;
                }
            case 35:
                {
                    // Codes from 0 down to -39 show a fixed text and leave fire to the subclass;
                    // any other code shows the reply message and fire returns to name entry 33.
                    // Example: -5 gives the fixed text, -40 the message.
                    char[] text = message;
                    int target = 33;
                    if (errorCode <= 0 && errorCode > -40) {
                        target = -1;
                        text = getStringResource(operatorType != 2 ? 65655 : 65630);
                    }
                    // OK runs the selected item, so the option's target decides where fire leads.
                    buildMenuItem(35, 2, null, getOkLabel(), -2, null, -3);
                    queueOption(35, 0, text, null, target);
                    return finishBuild();
                }
            case 36:
                buildMenuItem(36, 2, null, getOkLabel(), -2, null, -3);
                queueOption(36, 0, getStringResource(operatorType == 2 ? 65629 : 65656), null, -1);
                return finishBuild();
            case 37:
                buildMenuItem(37, 2, null, getOkLabel(), -2, null, -3);
                queueOption(37, 0, message, null, -1);
                return finishBuild();
            case 38:
                // Rating list; handleSelection rates row n as 10 - n. Operator type 1 gets only
                // rows 5 to 9, with their own strings.
                buildMenuItem(38, 1, getStringResource(65658), getSelectLabel(), -2, getCancelLabel(), 43);
                if (operatorType != 1) {
                    queueOption(38, 0, getStringResource(65642), null, -1);
                    queueOption(38, 1, getStringResource(65643), null, -1);
                    queueOption(38, 2, getStringResource(65644), null, -1);
                    queueOption(38, 3, getStringResource(65645), null, -1);
                    queueOption(38, 4, getStringResource(65646), null, -1);
                    queueOption(38, 5, getStringResource(65647), null, -1);
                    queueOption(38, 6, getStringResource(65648), null, -1);
                    queueOption(38, 7, getStringResource(65649), null, -1);
                    queueOption(38, 8, getStringResource(65650), null, -1);
                    queueOption(38, 9, getStringResource(65651), null, -1);
                } else {
                    queueOption(38, 5, getStringResource(65676), null, -1);
                    queueOption(38, 6, getStringResource(65677), null, -1);
                    queueOption(38, 7, getStringResource(65678), null, -1);
                    queueOption(38, 8, getStringResource(65679), null, -1);
                    queueOption(38, 9, getStringResource(65680), null, -1);
                }
                return finishBuild();
            case 39:
                {
                    // Names the chosen rating with the string the list used for that row: 65642 +
                    // rating for operator type 2, otherwise 65676 + rating - 5 for the short list.
                    int rating = this.ratingIndex;
                    char[][] args = new char[1][];
                    args[0] = getStringResource(operatorType == 2 ? rating + 65642 : 65676 + (rating - 5));
                    buildMenuItem(39, 2, null, getNextLabel(), -2, getCancelLabel(), 38);
                    queueOption(39, 0, getStringResource(65639), args, 43);
                    return finishBuild();
                }
            case 40:
                buildMenuItem(40, 2, null, getOkLabel(), -2, null, -3);
                queueOption(40, 0, getStringResource(65666), null, 43);
                return finishBuild();
            case 41:
                buildMenuItem(41, 2, null, getOkLabel(), -2, null, -3);
                queueOption(41, 0, getStringResource(65665), null, 43);
                return finishBuild();
            case 42:
                {
                    // The first build lists each score entry, numbered from 1, or a fixed text
                    // when there are none, and wraps the rank line into scoreLines with the rank
                    // passed as argument 0.
                    if (prevScreenId != screenId) {
                        buildMenuItem(42, 8320, getStringResource(43), getWaitLabel(), -2, getCancelLabel(), 43);
                        if (menu.entryCount != 0) {
                            int count = menu.entryCount;
                            for (int i = 0; i < count; i++) {
                                queueOption(42, i + 1, formatEntry(i + 1, menu.entryNames[i].toCharArray(), menu.entryScores[i]), null, -1);
                            }
                        } else {
                            queueOption(42, 0, getStringResource(65667), null, -1);
                        }
                        if (menu.rank != 0) {
                            char[][] args = {("" + menu.rank).toCharArray()};
                            scoreLines = wrapString(getMenu(), getStringResource(65671), canvasWidth, args);
                        } else {
                            scoreLines = wrapString(getMenu(), getStringResource(65672), canvasWidth, null);
                        }
                        return finishBuild();
                    }
                    // Rebuild in place: the confirm key shows the wait label until isAtMax, then
                    // is removed.
                    ScoreClient screen = currentState;
                    if (!isAtMax()) {
                        screen.setKeyA(getWaitLabel(), -2);
                        return screen;
                    }
                    screen.setKeyA((char[]) null, -3);
                    return screen;
                }
            case 43:
                buildMenuItem(43, 1, getStringResource(operatorType != 2 ? 65652 : 65631), getSelectLabel(), -2, getCancelLabel(), 6);
                queueOption(43, 0, getStringResource(65664), null, -1);
                queueOption(43, 1, getStringResource(65636), null, -1);
                if (operatorType == 2) {
                    queueOption(43, 3, getStringResource(65635), null, -1);
                    queueOption(43, 2, getStringResource(65632), null, -1);
                }
                return finishBuild();
            case 44:
                buildMenuItem(44, 2, null, null, -3, getCancelLabel(), -2);
                queueOption(44, 0, getStringResource(65681), null, 43);
                return finishBuild();
            case 45:
                {
                    // Lists the returned items after a fixed text and a blank line, the first
                    // preceded by a space and the rest by commas, e.g. {"a", "b"} ends in " a,b".
                    int index = 0;
                    buildMenuItem(45, 2, getStringResource(65635), null, -3, getCancelLabel(), -2);
                    StringBuffer buffer = new StringBuffer();
                    buffer.insert(0, getStringResource(65637));
                    buffer.append("\n\n");
                    while (index < listItems.length) {
                        String item = listItems[index];
                        char separator = index != 0 ? ',' : ' ';
                        index++;
                        buffer.append(separator);
                        buffer.append(item);
                    }
                    char[] text = new char[buffer.length()];
                    buffer.getChars(0, buffer.length(), text, 0);
                    queueOption(45, 0, text, null, 43);
                    return finishBuild();
                }
            case 46:
                buildMenuItem(46, 2, null, getOkLabel(), 43, null, -3);
                queueOption(46, 0, getStringResource(65638), null, 43);
                return finishBuild();
            case 51:
                buildMenuItem(51, 2, null, getSubtitle(), -1, getHelp(), -1);
                queueOption(51, 0, getStringResource(65657), null, -1);
                return finishBuild();
            case 52:
                // Same refresh in place as 42, but at the slider's maximum the confirm key becomes
                // OK; the break leads to the final return of the same object.
                if (prevScreenId != screenId) {
                    buildMenuItem(52, 2, null, getWaitLabel(), -2, null, -3);
                    queueOption(52, 0, getStringResource(65640), null, -1);
                    return finishBuild();
                }
                tmp = currentState;
                if (!isAtMax()) {
                    tmp.setKeyA(getWaitLabel(), -2);
                    break;
                }
                tmp.setKeyA(getOkLabel(), -2);
                return tmp;
            case 53:
                {
                    if (prevScreenId != screenId) {
                        buildMenuItem(53, 2, null, getWaitLabel(), -2, null, -3);
                        if (message == null) {
                            queueOption(53, 0, getStringResource(65641), null, -1);
                        } else {
                            queueOption(53, 0, message, null, -1);
                        }
                        return finishBuild();
                    }
                    ScoreClient screen = currentState;
                    if (!isAtMax()) {
                        screen.setKeyA(getWaitLabel(), -2);
                        return screen;
                    }
                    screen.setKeyA(getOkLabel(), -2);
                    return screen;
                }
            default:
                break;
        }
        return tmp;
    }

    /**
     * Builds settings screens 47 to 49 and hands 21, 22 and 50 to buildChild; any other id returns
     * the current screen unchanged.
     */
    protected final ScoreClient buildSettingsScreen(int screenId, int prevScreenId) {
        ScoreClient tmp = currentState;
        switch (screenId) {
            case 21:
            case 22:
                return buildChild(screenId, prevScreenId);
            case 47:
                {
                    buildMenuItem(47, 65537, getStringResource(18), getSelectLabel(), -2, getCancelLabel(), -1);
                    queueOption(47, 0, getStringResource(19), null, -1);
                    queueOption(47, 1, getStringResource(20), null, 48);
                    char[] soundText;
                    // The sound row uses string 9 while audio is enabled and string 10 otherwise.
                    if (audioEnabled) {
                        soundText = getStringResource(9);
                    } else {
                        soundText = getStringResource(10);
                    }
                    queueOption(47, 2, soundText, null, -1);
                    queueOption(47, 3, getStringResource(7), null, 50);
                    queueOption(47, 4, getStringResource(23), null, 49);
                    ScoreClient vm = finishBuild();
                    // Rebuilding 47 over itself, such as after toggling sound, passes the old
                    // selection to setLevel.
                    if (prevScreenId == 47) {
                        vm.setLevel(tmp.getIntState()[2]);
                    }
                    return vm;
                }
            case 48:
                buildMenuItem(48, 2, null, getSubtitle(), -2, getHelp(), 47);
                queueOption(48, 0, getStringResource(22), null, -1);
                return finishBuild();
            case 49:
                buildMenuItem(49, 2, null, getSubtitle(), -2, getHelp(), 47);
                queueOption(49, 0, getStringResource(24), null, -1);
                return finishBuild();
            case 50:
                return buildChild(screenId, 47);
            default:
                return tmp;
        }
    }

    /**
     * Reacts to a confirmed item. item is the id given to queueOption, not the row position;
     * screen 43 queues id 3 before id 2.
     */
    protected final void handleSelection(int screenId, int item) {
        switch (screenId) {
            case 31:
                ready = false;
                switchState(5);
                return;
            case 32:
                if (item == 0) {
                    switchState(33);
                    return;
                }
                switchState(5);
                ready = true;
                break;
            case 35:
            case 36:
            case 37:
                switchState(5);
                return;
            // Rates 10 - item, e.g. row 0 sends 10 and row 9 sends 1, after commitSelection
            // resends any pending score; enterMode then shows the waiting screen with 38 as both
            // request and cancel target.
            case 38:
                commitSelection();
                this.ratingIndex = item;
                mainState.queueRating(10 - item, null, listener);
                enterMode(38, 38);
                return;
            // Moves the slider one step and rebuilds the same screen, which then only updates its
            // confirm label.
            case 42:
                clampSlider();
                switchState(screenId);
                return;
            // Item 1 opens the rating list, 0 asks for high scores, 3 asks for recommendations and
            // 2 opens a link built from two application properties, after which openUrl stops the
            // canvas.
            case 43:
                if (item != 1) {
                    if (item != 0) {
                        if (item != 3) {
                            if (item == 2) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(((MIDlet) AppMidlet.instance).getAppProperty("PCS-Game-Lobby-URI"));
                                buffer.append(((MIDlet) AppMidlet.instance).getAppProperty("PCS-Game-Main"));
                                openUrl(buffer.toString());
                                return;
                            }
                            break;
                        }
                        commitSelection();
                        mainState.queueRecommend(listener);
                        enterMode(45, 43);
                        return;
                    }
                    commitSelection();
                    mainState.queueHighScoreGet("", 0, listener);
                    enterMode(42, 43);
                    return;
                }
                switchState(38);
                return;
            // At the slider's maximum the player returns to screen 5; otherwise the slider moves
            // on and the screen refreshes.
            case 52:
            case 53:
                if (isAtMax()) {
                    returnToGame(5);
                    return;
                }
                clampSlider();
                switchState(screenId);
                return;
            default:
                break;
        }
    }

    /**
     * Handles a soft key label on a screen. Labels are compared by reference, so the label getters
     * must return the same array on every call for these branches to match.
     */
    protected final void handleAction(ScoreClient screen, int screenId, Object key) {
        switch (screenId) {
            // Cancelling the wait drops the pending client and goes back to returnSubState.
            case 30:
                resetMainState();
                switchState(returnSubState);
                return;
            case 31:
                ready = false;
                switchState(5);
                break;
            case 32:
                if (key == getSelectLabel()) {
                    if (screen.getCurrent() != 0) {
                        ready = true;
                        switchState(5);
                        return;
                    }
                    switchState(33);
                    return;
                }
                break;
            case 33:
            case 34:
                {
                    // The PIN is sent only for operator type 2; the request runs behind waiting
                    // screen 30, whose cancel returns to this same screen.
                    if (key == getSelectLabel()) {
                        String pin;
                        if (operatorType == 2) {
                            pin = new String(secondLine);
                        } else {
                            pin = null;
                        }
                        mainState.queueRegister(new String(firstLine), pin, listener);
                        enterMode(screenId, screenId);
                        return;
                    }
                    if (key != getDeleteLabel()) {
                        if (key == getCancelLabel()) {
                            switchState(32);
                            return;
                        }
                        break;
                    }
                    // Delete removes the last character of the field this screen edits.
                    if (screenId == 34) {
                        deleteSecondChar();
                        return;
                    }
                    deleteFirstChar();
                    return;
                }
            // Select rates the highlighted row the same way handleSelection does; any other key
            // goes to screen 43.
            case 38:
                if (key == getSelectLabel()) {
                    int rating = 10 - screen.getCurrent();
                    commitSelection();
                    mainState.queueRating(rating, null, listener);
                    enterMode(38, 38);
                    return;
                }
                switchState(43);
                return;
            // The subtitle label submits getScoreValue behind the waiting screen, whose cancel
            // leads to screen 6; any other key returns to the game.
            case 51:
                if (key == getSubtitle()) {
                    enterMode(51, 6);
                    submitScore(getScoreValue());
                    return;
                }
                returnToGame(5);
                return;
            default:
                break;
        }
    }

    /**
     * Subclass hook for each frame, called by onTick before key handling with the id from int
     * state slot 0.
     */
    public abstract void onTick(int delta, int menuId);

    /**
     * Called by switchState when the screen id changes and by onTick after a slider moves.
     */
    public abstract void onStateChanged(ScoreClient state, int stateId);

    /**
     * Called by runAction when the selected item's target is -1.
     */
    public abstract void onStateEnter(ScoreClient state, int stateId);

    protected abstract void onSetup();

    public abstract void onPause();

    public abstract void returnToGame(int screenId);

    /**
     * saveSoftLabels calls this with 7 to open the pause screen.
     */
    public abstract void showScreen(int screenId);

    /**
     * Called each time the current screen's repeat interval in int state slot 6 passes.
     */
    public abstract void onTimeout(int stateId);

    /**
     * Drawn by paint inside paintLock, before the debug overlay.
     */
    public abstract void paintContent(Graphics g);

    protected abstract void drawBackground(Graphics g);

    /**
     * Writes the settings that saveSettings stores in record store b; the result is ignored.
     */
    public abstract boolean writeSettings(DataOutputStream out);

    /**
     * Writes the state that saveState stores in record store a; the result is ignored.
     */
    public abstract boolean writeState(DataOutputStream out);

    /**
     * Turns text into display lines for a screen; headers pass item -1, options their item id.
     */
    public abstract char[][] layoutLines(char[] text, char[][] args, int flags, int state, int item);

    /**
     * Called by run after a pause with the pause start and its length in milliseconds.
     */
    public abstract void recordTime(long start, long duration);

    public abstract char[] getOkLabel();

    protected abstract char[] getSelectLabel();

    protected abstract char[] getNextLabel();

    protected abstract void onInit();

    public abstract void onActivate();

    protected abstract void onRefresh();

    /**
     * Called whenever the typed name, the digits or the cursor phase changes.
     */
    public abstract void refreshText();

    public abstract void cursorRight();

    public abstract void onDeactivate();

    public abstract void cursorLeft();

    public abstract void onDestroy();

    protected abstract void resetEntry();

    /**
     * Builds the screens buildSettingsScreen hands over (21, 22 and 50).
     */
    protected abstract ScoreClient buildChild(int screenId, int prevScreenId);

    /**
     * switchState uses it to get the screen for an id.
     */
    public abstract ScoreClient buildState(int screenId, int prevScreenId);

    /**
     * Receives a soft key label whose target resolved to -1.
     */
    public abstract void onStateAction(ScoreClient state, int stateId, Object key);

    protected abstract void setHeader(char[] text);

    protected abstract void drawSoftKeys(Graphics g, char[] left, char[] right);

    /**
     * Formats one high score row for screen 42; position counts from 1.
     */
    protected abstract char[] formatEntry(int position, char[] name, int score);

    /**
     * Records the press for the frame loop and feeds the code matcher: '#' always starts a new
     * buffer, digits are added while it is shorter than the longest code, '*' and '#' are added at
     * any length, and any other key drops the buffer. A full match stores the code's index in
     * pendingCommand for run.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == 35) {
            cheatBuffer = new StringBuffer();
        }
        if (cheatBuffer != null) {
            if (cheatBuffer.length() < maxCheatLength && keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
                cheatBuffer.append((char) keyCode);
                // The whole buffer must equal a code, and the buffer always starts at a '#', so
                // only codes beginning with '#' can ever match.
                int index = cheatCodes.indexOf(cheatBuffer.toString());
                if (index != -1) {
                    cheatBuffer = null;
                    pendingCommand = index;
                }
            } else {
                cheatBuffer = null;
            }
        }
        System.currentTimeMillis();
        updateKeyState(keyCode, 1);
    }

    /**
     * Reads application properties: UNITYDEMOMODE being present turns on demo mode, which makes
     * isOperatorSet false. mainState is created only when an operator is set and none exists yet.
     */
    protected final void initOperator() {
        demoMode = ((MIDlet) AppMidlet.instance).getAppProperty("UNITYDEMOMODE") != null;
        listener = new ScoreClient(false);
        String s = ((MIDlet) AppMidlet.instance).getAppProperty("OPERATORCOMMUNITY");
        int i = -1;
        if (s != null) {
            if (s.equals("IPC")) {
                i = 1;
            } else if (s.equals("SPR")) {
                i = 2;
            }
        }
        operatorType = i;
        if (isOperatorSet() && mainState == null) {
            mainState = new ScoreClient(false, false);
        }
        ready = true;
    }

    // bit 0x8000000 asks for the live state and marks the key as handled
    public final boolean isKeyDown(int keyCode) {
        // A slot counts as pressed when bit 1 is set and bit 4 is clear, which in the frame
        // snapshot holds for exactly one frame per press. With the flag bit the snapshot is
        // checked first by a plain call, then the live buffer, so a press that came after this
        // frame's snapshot is also caught.
        boolean nexus = (keyCode & 0x8000000) != 0;
        int index = keyCode & 0xf7ffffff;
        byte[] buffer = nexus ? keyStates : keyStatesCopy;
        if (nexus && isKeyDown(index)) {
            return true;
        }
        boolean pressed = (buffer[index] & 1) != 0 && (buffer[index] & 4) == 0;
        if (nexus && pressed) {
            keyStates[index] |= 2;
        }
        return pressed;
    }

    /**
     * Loads one text group from the chosen language's file, from the first language's when none is
     * chosen, or from /text_.utf8 when no language codes exist. textTables is sized from the group
     * count the first read leaves in charOffsets.
     */
    public final void loadText(int group) {
        char[][] arr;
        if (languageCodes != null) {
            int language = languageIndex == -1 ? 0 : languageIndex;
            arr = readTextTable("/text_" + new String(languageCodes, language * 2, 2) + ".utf8", group);
        } else {
            arr = readTextTable("/text_.utf8", group);
        }
        if (textTables == null) {
            textTables = new char[charOffsets != null ? charOffsets.length - 1 : 0][][];
        }
        textTables[group] = arr;
    }

    /**
     * Plays a sound when audio is on and a path is registered. Asking for the current track
     * restarts it from time 0 instead of creating a new player; any other track closes the old
     * player, waits 100 ms, then creates, realizes, prefetches and starts a new one with
     * loopCount. Any error leaves the sound silent.
     */
    public final void playSound(int id, int count) {
        if (audioEnabled && isSoundReady(id)) {
            try {
                if (currentTrack != -1) {
                    if (player != null) {
                        if (id == currentTrack) {
                            player.stop();
                            player.setMediaTime(0L);
                            player.start();
                            return;
                        }
                        // Player state 400 is MMAPI's STARTED.
                        if (playbackState > 0 && player.getState() == 400) {
                            return;
                        }
                        player.close();
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        player = null;
                    }
                    currentTrack = -1;
                    playbackState = -1;
                }
                player = Manager.createPlayer(getClass().getResourceAsStream(soundPaths[id]), soundTypes[id]);
                player.realize();
                player.prefetch();
                player.setLoopCount(loopCount);
                player.start();
                currentTrack = id;
                playbackState = 0;
                return;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reply to a score submission. With nothing waiting it ends the submission and shows screen 53
     * with the reply text; otherwise the waiting id becomes active and is sent with the current
     * save string.
     */
    public final void setNamedValue(int handle, int ikey, String text) {
        if (queuedId == -1) {
            activeId = -1;
            message = (text != null) ? text.toCharArray() : null;
            switchState(53);
            return;
        }
        activeId = queuedId;
        queuedId = -1;
        mainState.queueAddScore(activeId, "", GameCanvas2.buildSaveString(), listener);
    }

    /**
     * Only one submission is active at a time: a call during one stores its id in queuedId,
     * replacing any id already waiting, and sends the active id again; setNamedValue sends the
     * waiting one later.
     */
    public final void submitScore(int id) {
        if (activeId == -1) {
            activeId = id;
            mainState.queueAddScore(id, "", GameCanvas2.buildSaveString(), listener);
            return;
        }
        queuedId = id;
        mainState.queueAddScore(activeId, "", GameCanvas2.buildSaveString(), listener);
    }

    /**
     * Before a rating, score list or recommendation request, the active id is resent in short
     * form; nothing is sent when no submission is active.
     */
    protected final void commitSelection() {
        if (activeId != -1) {
            mainState.queueAddScoreShort(activeId, "", listener);
        }
    }

    /**
     * True when there is no slider or its value is 0.
     */
    public final boolean canAdvance() {
        if (sliderIndex != -1 && sliderStates[sliderIndex * 7] != 0) {
            return false;
        }
        return true;
    }

    /**
     * True when there is no slider or the value is within one step of the total, e.g. total 20 and
     * step 5 count as at maximum from 15 on.
     */
    public final boolean isAtMax() {
        if (sliderIndex != -1) {
            int st = sliderIndex * 7;
            if (sliderStates[st] < sliderStates[st + 4] - sliderStates[st + 1]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Removes the last character of the name (the first line), or returns false when it is empty,
     * and ends any multi-tap cycle so the next press appends.
     */
    public final boolean deleteFirstChar() {
        if (firstLine.length != 0) {
            char[] text = new char[firstLine.length - 1];
            System.arraycopy(firstLine, 0, text, 0, firstLine.length - 1);
            firstLine = text;
            refreshText();
            charCycleIndex = 0;
            currentKeyIndex = -1;
            cycling = false;
            return true;
        }
        return false;
    }

    /**
     * Removes the last PIN digit, or returns false when there is none.
     */
    public final boolean deleteSecondChar() {
        if (secondLine.length != 0) {
            char[] text = new char[secondLine.length - 1];
            System.arraycopy(secondLine, 0, text, 0, secondLine.length - 1);
            secondLine = text;
            refreshText();
            return true;
        }
        return false;
    }

    /**
     * A language choice is offered only with more than one language and not for operator type 2.
     */
    public final boolean hasLanguageChoice() {
        return hasLanguages() && operatorType != 2;
    }

    public final boolean hasLanguages() {
        return languageNames != null && languageNames.length > 1;
    }

    /**
     * Room for a new letter: the name is below maxNameLength and no letter is still cycling.
     */
    public final boolean canAppend() {
        return !cycling && firstLine.length < maxNameLength;
    }

    /**
     * Demo mode, from the UNITYDEMOMODE property, counts as upgraded.
     */
    public final boolean isUpgraded() {
        if (demoMode) {
            "bce_isUpgraded".length();
            return true;
        }
        return false;
    }

    /**
     * Requests are made only for operator type 1 or 2 and outside demo mode.
     */
    public final boolean isOperatorSet() {
        return operatorType > 0 && !isUpgraded();
    }

    /**
     * A sound id can play only if it lies inside soundPaths and has a path.
     */
    private boolean isSoundReady(int id) {
        return id >= 0 && soundPaths != null && id < soundPaths.length && soundPaths[id] != null;
    }

    /**
     * Stops the player only if it belongs to id, so stopping one sound never cuts off another.
     */
    public final void stopSound(int id) {
        if (player != null && id == currentTrack) {
            currentTrack = -1;
            playbackState = -1;
            player.close();
            player = null;
        }
    }

    public final void stopPlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    /**
     * When waiting screen 30 times out, the pending request is cancelled and the screen that
     * started it picks what follows: 31 goes through setItemState(-1, -1), which leads to screen
     * 36; 33 and 34 through setLabelValue with code -1, which screen 35 shows as its fixed text;
     * 38, 42, 45 and 51 go to screens 40, 41, 46 and 52.
     */
    protected final void handleTimeout(int screenId) {
        switch (screenId) {
            case 30:
                resetMainState();
                switch (returnState) {
                    case 31:
                        setItemState(-1, -1);
                        return;
                    case 33:
                    case 34:
                        setLabelValue(-1, (String) null, -1);
                        return;
                    case 38:
                        switchState(40);
                        return;
                    case 42:
                        switchState(41);
                        return;
                    case 45:
                        switchState(46);
                        return;
                    case 51:
                        switchState(52);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Event 6 resets the entry and reloads text group 2; every event reports true.
     */
    protected final boolean handleEvent(int event) {
        switch (event) {
            case 6:
                resetEntry();
                loadText(2);
                wrapString(getMenu(), getStringResource(131230), canvasWidth, null);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Takes the fire target of the selected item from slot 3: -3 does nothing, -1 calls
     * onStateEnter and any other value switches to that screen.
     */
    private void runAction() {
        int target = ((int[]) currentState.getSlot(3))[currentState.getIntState()[2]];
        if (target != -3) {
            if (target == -1) {
                onStateEnter(currentState, stateId);
                return;
            }
            switchState(target);
        }
    }

    /**
     * Resets both screen clocks, builds the new screen and caches its two soft key labels from
     * slots 4 and 5. Rebuilding the current id, as screens 42, 52 and 53 do while waiting, skips
     * onStateChanged.
     */
    public final void switchState(int nextState) {
        int lastStateId = stateId;
        stateId = nextState;
        stateTime = 0L;
        actionTime = 0L;
        currentState = buildState(nextState, lastStateId);
        leftSoftLabel = (char[]) currentState.getSlot(4);
        rightSoftLabel = (char[]) currentState.getSlot(5);
        if (nextState != lastStateId) {
            onStateChanged(currentState, nextState);
        }
    }

    /**
     * Adds the time since startTimer to the total and marks the timer stopped; does nothing when
     * the timer is not running or the arrays are absent.
     */
    public static final void stopTimer(int timerId) {
        if (startTimes != null && startTimes[timerId] != 0L) {
            long elapsed = currentTime() - startTimes[timerId];
            elapsedTimes[timerId] += elapsed;
            startTimes[timerId] = 0L;
        }
    }

    /**
     * Starts only a stopped timer, so repeated calls keep the first start time.
     */
    public static final void startTimer(int timerId) {
        if (startTimes != null && startTimes[timerId] == 0L) {
            startTimes[timerId] = currentTime();
        }
    }

    public static final void resetTimer(int timerId) {
        elapsedTimes[timerId] = currentTime();
        startTimes[timerId] = 0L;
    }

    /**
     * Marks every active slot as released so run clears it at the next snapshot; run calls this
     * when pausing so keys held across the pause are dropped.
     */
    public final void acknowledgeKeys() {
        for (int i = 0; i < 23; i++) {
            if (keyStates[i] != 0) {
                keyStates[i] |= 2;
            }
        }
    }

    /**
     * Moves the slider one step on, but not past total minus step, e.g. value 12, step 5, total 20
     * gives 15; a value already at or past that bound is left alone.
     */
    public final void clampSlider() {
        int root = sliderIndex * 7;
        short value = sliderStates[root];
        short max = sliderStates[root + 4];
        short step = sliderStates[root + 1];
        if (value < max - step) {
            value = (short) Math.min(value + step, max - step);
        }
        sliderStates[root] = value;
    }

    /**
     * Empties both fields and sets the limits and key tables; keyLetters is indexed by key slot,
     * so slot 2 holds "abc2" and slot 11 ('#') an underscore.
     */
    public final void initTextEntry() {
        firstLine = new char[0];
        secondLine = new char[0];
        currentKeyIndex = -1;
        maxDigits = 10;
        maxNameLength = 15;
        digitChars = "0123456789".toCharArray();
        keyLetters = new char[][]{"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(),
                "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(),
                "tuv8".toCharArray(), "wxyz9".toCharArray(), null, "_".toCharArray()};
    }

    /**
     * Keeps the current soft labels, starts timers 0 and 1 and asks the subclass to show screen 7.
     */
    protected final void saveSoftLabels() {
        savedLeft = leftSoftLabel;
        savedRight = rightSoftLabel;
        startTimer(1);
        startTimer(0);
        showScreen(7);
    }

    /**
     * True if any slot of the group reports a press this frame; each group pairs a direction slot
     * with a digit slot, e.g. fire is slot 14 or digit 5.
     */
    public final boolean anyKeyDown(int[] keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (isKeyDown(keyCodes[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The platform calls this when the canvas is hidden; it pauses the frame loop and audio.
     */
    public final void hideNotify() {
        pauseGame();
    }

    /**
     * The platform calls this when the canvas is shown again; it resumes the frame loop.
     */
    public final void showNotify() {
        wakeUp();
    }

    public final boolean isAudioEnabled() {
        return audioEnabled;
    }

    public static void resetLoop(int val) {
        loopCount = -1;
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public final void sizeChanged(int w, int h) {
    }

    /**
     * Returns the name, creating an empty one if needed; with tooLong a name over 12 characters is
     * cut to 9 plus "...", e.g. 20 characters become 12.
     */
    public final char[] getPreviewText(boolean tooLong) {
        if (inputBuffer == null) {
            inputBuffer = new char[0];
        }
        char[] bufs = inputBuffer;
        if (tooLong && bufs.length > 12) {
            bufs = new char[12];
            System.arraycopy(inputBuffer, 0, bufs, 0, 12);
            System.arraycopy("...".toCharArray(), 0, bufs, 9, 3);
        }
        return bufs;
    }

    /**
     * Overwrites the last name character in place, applying the current case.
     */
    private void replaceLastChar(char c) {
        char[] text = this.firstLine;
        int last = this.firstLine.length - 1;
        if (!lowerCase) {
            c = Character.toUpperCase(c);
        }
        text[last] = c;
        refreshText();
    }

    // high 16 bits select the text group, low 16 bits the string within it
    public final char[] getStringResource(int index) {
        // The low 16 bits count strings across the whole file; subtracting the group's start in
        // charOffsets gives the row in that group's table. Example: with charOffsets[2] = 3, index
        // 0x20005 returns row 2 of group 2. Numbers outside the loaded group give null.
        char[][] page = textTables[index >>> 16];
        if (index >= 0) {
            int offset = (index & 0xffff) - charOffsets[index >>> 16];
            if (offset >= 0 && offset < page.length) {
                return page[offset];
            }
        }
        return null;
    }

    /**
     * Counts one language even when none are listed.
     */
    public final int getLanguageCount() {
        if (languageNames != null) {
            return languageNames.length;
        }
        return 1;
    }

    /**
     * Turning audio off also closes the current player.
     */
    public final void setAudio(boolean enabled) {
        this.audioEnabled = enabled;
        if (!enabled) {
            stopPlayer();
        }
    }

    public final boolean canPlaySound(int id) {
        return isSoundReady(id);
    }

    /**
     * Ends the active submission without showing anything.
     */
    public final void setItemText(int handle, int ikey, String text) {
        activeId = -1;
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7) {
        this(false, false, false, false, false);
        pendingCommand = -1;
        maxCheatLength = 0;
        cheatCodes = new Vector();
        paintLock = new Object();
        debugLines = new char[3][];
        initBuffers();
        // Registration order fixes the indices run treats specially: index 0 toggles the frame
        // rate line and index 1 the memory lines.
        addCheatCode("#7377");
        addCheatCode("#2006");
        running = true;
    }

    protected TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6) {
        this(false, false, false, false, false, false, false, false, false);
        audioEnabled = false;
        playbackState = -1;
        currentTrack = -1;
    }

    /**
     * Must run before setSoundSource, which writes into these arrays.
     */
    public final void initSounds(int size) {
        player = null;
        soundPaths = new String[size];
        soundTypes = new String[size];
        playbackState = -1;
        currentTrack = -1;
    }

    /**
     * The listener replies from here to setItemCount only switch screens; their handle and values
     * are not used.
     */
    public final void hideItem(int handle) {
        switchState(40);
    }

    public final void showItem(int handle) {
        switchState(46);
    }

    public final void resetItem(int handle) {
        switchState(41);
    }

    public final void selectItem(int handle) {
        switchState(52);
    }

    public final void setItemCount(int handle, int count) {
        switchState(39);
    }

    /**
     * Shows waiting screen 30, remembering the screen the request belongs to and the screen cancel
     * returns to.
     */
    protected final void enterMode(int state, int returnState) {
        this.returnState = state;
        this.returnSubState = returnState;
        switchState(30);
    }

    /**
     * Creates the frame thread once; later calls resume it instead.
     */
    public final synchronized void startLoop() {
        if (workerThread == null && running) {
            threadState = 0;
            workerThread = new Thread(this);
            workerThread.start();
            return;
        }
        wakeUp();
    }

    /**
     * Moves to the previous slider but not below 0.
     */
    public final void decrementSlider() {
        sliderIndex = Math.max(sliderIndex - 1, 0);
    }

    /**
     * The slider accessors assume sliderIndex is not -1.
     */
    public final int sliderMax() {
        return sliderStates[sliderIndex * 7 + 4];
    }

    public final int sliderStep() {
        return sliderStates[sliderIndex * 7 + 1];
    }

    public final int sliderValue() {
        int st = sliderIndex * 7;
        return sliderStates[st];
    }

    /**
     * Ends the loop: run finishes its current frame and then calls notifyDestroyed; wakeUp frees
     * it if it is waiting in a pause.
     */
    public final void stop(boolean forced) {
        running = false;
        wakeUp();
        onDestroy();
    }

    /**
     * High score reply: keeps the result and rebuilds the screen that asked for it.
     */
    public final void showDialog(int handle, LevelScreen d, String title, int flags) {
        menu = d;
        switchState(returnState);
    }

    /**
     * An empty reply shows screen 44, otherwise screen 45 lists the items.
     */
    public final void setOptions(int handle, String[] items) {
        if (items.length != 0) {
            listItems = items;
            switchState(45);
            return;
        }
        switchState(44);
    }

    /**
     * A name reply becomes the player name, is saved to both stores and shown on screen 31.
     */
    public final void setOption(int handle, String text) {
        inputBuffer = text.toCharArray();
        saveSettings(-1);
        saveState(-1);
        switchState(31);
    }

    /**
     * Keeps the typed name as the player name, saves, and shows text2 on screen 37.
     */
    public final void setTextPair(int handle, String text1, String text2) {
        inputBuffer = firstLine;
        saveSettings(-1);
        saveState(-1);
        message = text2.toCharArray();
        switchState(37);
        ready = false;
    }

    /**
     * Returns the current screen to a blank state with id 0, no header, no soft keys and no time
     * limit, and drops any options queued for a build.
     */
    public final void resetState() {
        pendingItems = null;
        stateId = 0;
        currentState.getIntState()[1] = 0;
        currentState.setSlot(6, (Object) null);
        currentState.setKeyA((char[]) null, -3);
        currentState.setKeyB(null, -3);
        currentState.getIntState()[5] = -1;
        currentState.setIndex(-1);
        currentState.resetCounters();
    }

    /**
     * Frees text group 2 and lets the subclass refresh.
     */
    protected final void releaseResources() {
        textTables[2] = null;
        onRefresh();
    }

    /**
     * Allocates the 23 slots updateKeyState maps codes into; run calls it again when the thread
     * starts, which clears any earlier key state.
     */
    public final void initBuffers() {
        keyStates = new byte[23];
        keyStatesCopy = new byte[23];
        bufferLock = new Object();
    }

    /**
     * Cancels the current client and starts a fresh one for the next request.
     */
    protected final void resetMainState() {
        mainState.cancel();
        mainState = new ScoreClient(false, false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        // Read after setFullScreenMode in the 19-argument constructor, so the size covers the full
        // screen.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    protected TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false);
        // -1 means not paused, so currentTime follows the system clock.
        pausedAt = -1;
        threadState = 0;
    }

    protected TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false, false, false, false, false, false);
    }

    public TextEntryCanvas(boolean flag1) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
        pauseKeyEnabled = true;
        savedLeft = null;
        savedRight = null;
    }

    public TextEntryCanvas(boolean flag1, boolean flag2) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    /**
     * Constructors ignore their flags and only call one another. From here the chain reaches the
     * 19-argument constructor, which sets full-screen mode, and the other bodies then run on the
     * way back: screen size, pause defaults, audio defaults, code matcher and key buffers, and
     * last the pause key. Calling another constructor directly runs only the part of the chain
     * after it.
     */
    public TextEntryCanvas() {
        this(false);
    }

    protected TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19) {
        super(false);
        setFullScreenMode(true);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false);
    }

    public final void keyReleased(int keyCode) {
        updateKeyState(keyCode, 2);
    }

    /**
     * Reads taken while paused return the pause start instead of the system clock.
     */
    public static long currentTime() {
        long st = AppMidlet.canvas.pausedAt;
        if (st == -1) {
            return System.currentTimeMillis();
        }
        return st;
    }

    /**
     * Selects a language and initializes ScoreClient with its two-letter code, or without one for
     * index -1 or when no codes exist.
     */
    public final void setLanguage(int index) {
        this.languageIndex = index;
        if (index != -1 && languageCodes != null) {
            ScoreClient.init(AppMidlet.instance, new String(languageCodes, index * 2, 2));
            return;
        }
        ScoreClient.init(AppMidlet.instance);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Looks the path up as a resource through String's class and wraps it for the typed reads
     * readTextTable needs.
     */
    public static final DataInputStream openStream(String path) {
        InputStream is = path.getClass().getResourceAsStream(path);
        return new DataInputStream(is);
    }

    /**
     * Tracks the longest code so keyPressed knows when to stop collecting digits.
     */
    public final void addCheatCode(String code) {
        cheatCodes.addElement(code);
        maxCheatLength = Math.max(code.length(), maxCheatLength);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14) {
        this(false, false, false, false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17) {
        this(false, false, false);
    }

    public TextEntryCanvas(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false);
    }

    /**
     * Records the pause start once, silences audio and asks run to pause at the end of the frame
     * unless it already waits.
     */
    public final synchronized void pauseGame() {
        if (pausedAt == -1) {
            pausedAt = System.currentTimeMillis();
        }
        stopPlayer();
        if (running && threadState != 2) {
            threadState = 1;
        }
    }

    /**
     * A pause run has not reached yet (1) becomes 3 so run skips the wait; a waiting run (2) is
     * set running and notified; a pending 3 is kept.
     */
    private synchronized void wakeUp() {
        if (threadState != 1) {
            if (threadState != 3) {
                threadState = 0;
                notifyAll();
            }
            return;
        }
        threadState = 3;
    }

    /**
     * Reads the whole resource, runs the garbage collector before decoding and returns null on any
     * failure.
     */
    public static Image loadImage(String path) {
        try {
            byte[] buffer = readBytes(path);
            System.gc();
            return Image.createImage(buffer, 0, buffer.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * After handing the link to the platform the canvas stops; a failed request keeps it running.
     */
    public final void openUrl(String url) {
        try {
            ((MIDlet) AppMidlet.instance).platformRequest(url);
            stop(false);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Saves only when the name differs from the current one, avoiding a record store write.
     */
    public final void setUserName(String s) {
        if (s != null && !new String(getPreviewText(false)).equals(s)) {
            inputBuffer = s.toCharArray();
            saveState(-1);
        }
    }

    /**
     * Mode 1 draws the background and then the soft key labels on top.
     */
    protected final void paintFrame(Graphics g) {
        switch (displayMode) {
            case 1:
                drawBackground(g);
                drawSoftKeys(g, leftSoftLabel, rightSoftLabel);
                break;
            default:
                break;
        }
    }

    /**
     * The right soft key slot (22) opens the pause screen when allowed, then the subclass frame
     * setup runs.
     */
    protected final void updateFrame() {
        switch (displayMode) {
            case 1:
                if (pauseKeyEnabled && isKeyDown(22)) {
                    saveSoftLabels();
                }
                onSetup();
                break;
            default:
                break;
        }
    }

    /**
     * Starts a session: resets timer 0 and shows only the menu label on the right soft key.
     */
    protected final void startSession() {
        resetTimer(0);
        displayMode = 1;
        switch (displayMode) {
            case 1:
                leftSoftLabel = null;
                rightSoftLabel = getMenuLabel();
                break;
            default:
                break;
        }
    }

    /**
     * An index out of range or missing arrays give false instead of an exception.
     */
    public final boolean setSoundSource(String path, String type, int index) {
        try {
            soundPaths[index] = path;
            soundTypes[index] = type;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Serializes settings through writeSettings in memory and stores them as the only record of
     * store b; returns false when disabled or on any error. slot is not used.
     */
    public final boolean saveSettings(int slot) {
        boolean saved = false;
        if (savesEnabled) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                try {
                    writeSettings(dos);
                    dos.flush();
                    saved = writeRecord(bos.toByteArray(), "b");
                } finally {
                    dos.close();
                }
            } catch (Exception e) {
            }
        }
        return saved;
    }

    /**
     * Same as saveSettings for the game state in store a, and only for slot values up to 3.
     */
    public final boolean saveState(int slot) {
        boolean saved = false;
        if (slot <= 3 && stateSaveEnabled) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            try {
                try {
                    writeState(dos);
                    dos.flush();
                    saved = writeRecord(bos.toByteArray(), "a");
                } finally {
                    dos.close();
                }
            } catch (Exception e) {
            }
        }
        return saved;
    }

    /**
     * Deletes the store first so no old data remains; the setRecord branch covers a store that
     * could not be deleted and still holds record 1. Returns false on any record store error.
     */
    private static boolean writeRecord(byte[] data, String id) {
        try {
            try {
                RecordStore.deleteRecordStore(id);
            } catch (Exception e) {
            }
            RecordStore rs = RecordStore.openRecordStore(id, true);
            try {
                if (rs.getNumRecords() != 0) {
                    rs.setRecord(1, data, 0, data.length);
                } else {
                    rs.addRecord(data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads record 1 of a store, or null when it is missing or unreadable.
     */
    public static byte[] readRecord(String id) {
        byte[] record = null;
        try {
            RecordStore rs = RecordStore.openRecordStore(id, false);
            try {
                record = rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return record;
    }

    /**
     * Registration reply: keeps the code and text (empty when null) and shows screen 35.
     */
    public final void setLabelValue(int handle, String text, int errCode) {
        errorCode = errCode;
        message = (text != null) ? text.toCharArray() : "".toCharArray();
        switchState(35);
    }

    /**
     * Code -40 returns to choice screen 32; any other code shows screen 36.
     */
    public final void setItemState(int handle, int ikey) {
        if (ikey != -40) {
            switchState(36);
            ready = true;
            return;
        }
        switchState(32);
    }

    // key state bits: 1 pressed, 2 released, 4 already seen by a frame
    private void updateKeyState(int keyCode, int action) {
        // Digits map to slots 0 to 9, star to 10, '#' to 11 and the negative device codes to slots
        // between 14 and 22; other codes are ignored. A press overwrites the slot with 1, while a
        // release only adds bit 2 to a slot that holds a press, so a release without a press is
        // dropped.
        int index;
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
                    break;
            }
        }
        synchronized (bufferLock) {
            if (index != -1) {
                if (action != 1) {
                    if (keyStates[index] != 0) {
                        keyStates[index] |= action;
                    }
                } else {
                    keyStates[index] = (byte) action;
                }
            }
        }
    }

    /**
     * Lays out an option with the flags of the screen being built and keeps it with its item id
     * and fire target for finishBuild; buildMenuItem must come first.
     */
    public final void queueOption(int state, int item, char[] text, char[][] args, int target) {
        if (args == null) {
            args = null;
        }
        char[][] lines = layoutLines(text, args, stateBuilder.getIntState()[1], state, item);
        if (pendingItems == null) {
            pendingItems = new Vector(2);
        }
        pendingItems.addElement(lines);
        pendingItems.addElement(new int[]{item, target});
    }

    /**
     * Starts a new screen: id, flags, no time limit or interval, header laid out with item -1, and
     * confirm and cancel labels with their targets. Screen 47 also clears the subclass header.
     */
    public final void buildMenuItem(int state, int flags, char[] header, char[] confirmText, int confirmTrans,
            char[] cancelText, int cancelTrans) {
        stateBuilder = new ScoreClient();
        int[] intState = stateBuilder.getIntState();
        intState[0] = state;
        intState[1] = flags;
        intState[5] = -1;
        intState[6] = -1;
        stateBuilder.resetCounters();
        if (state == 47) {
            setHeader((char[]) null);
        }
        char[][] headerLines;
        if (header == null) {
            headerLines = null;
        } else {
            headerLines = layoutLines(header, null, flags, state, -1);
        }
        stateBuilder.setSlot(6, headerLines);
        stateBuilder.setKeyA(confirmText, confirmTrans);
        stateBuilder.setKeyB(cancelText, cancelTrans);
        stateBuilder.setSlot(7, (Object) null);
    }

    /**
     * Draws the subclass content, then the debug lines on magenta strips as wide as each text, one
     * line height apart even when a slot is empty; anchor 20 is Graphics.TOP | Graphics.LEFT.
     */
    public final void paint(Graphics g) {
        synchronized (paintLock) {
            paintContent(g);
            if (debugLines[0] != null || debugLines[2] != null && font != null) {
                int y = 0;
                g.setClip(0, 0, canvasWidth, canvasHeight);
                int lineHeight = font.lineHeight + 1;
                for (int i = 0; i < 3; i++) {
                    char[] line = debugLines[i];
                    if (line != null) {
                        int width = font.charsWidth(line, 0, line.length);
                        g.setColor(0xFF00FF);
                        g.fillRect(0, y, width, lineHeight);
                        g.setColor(0);
                        font.drawChars(g, line, 0, line.length, 0, y, 20);
                    }
                    y += lineHeight;
                }
            }
        }
    }

    /**
     * Blends patch towards base by alpha percent and rewrites a trailing CRC-32. The first four
     * bytes come from patch, each byte up to the last four becomes base + alpha * (patch - base) /
     * 100, and the last four hold the CRC-32 of all bytes before them. Example: base 100, patch
     * 200, alpha 50 gives 150. Returns null without a base or when patch is shorter than 11 bytes;
     * base must be at least patch.length - 4 long.
     */
    public static byte[] applyPatch(final byte[] base, final byte[] patch, final int alpha) {
        int blockSize = 3;
        int len = patch.length;
        int lenBlocks = (len - 8) / blockSize;
        if (base == null || lenBlocks <= 0) {
            return null;
        }
        final byte[] patched = new byte[len];
        int i = 0;
        while (i < 4) {
            patched[i] = patch[i];
            ++i;
        }
        while (i < (len - 4)) {
            final int d1 = base[i] & 255;
            int d2 = patch[i] & 255;
            final int s = d2 - d1;
            if (s != 0) {
                d2 = d1 + (alpha * s) / 100;
            }
            patched[i] = (byte) d2;
            ++i;
        }
        // Standard reflected CRC-32 with polynomial 0xEDB88320, all-ones start value and all-ones
        // final XOR.
        long crc = 0xffffffffL;
        if (crcTable == null) {
            crcTable = new long[256];
            for (int t = 0; t < 256; ++t) {
                long c = t;
                for (long k = 0; k < 8; ++k) {
                    if ((c & 1) == 0) {
                        c >>= 1;
                    } else {
                        c = 0xedb88320L ^ c >> 1;
                    }
                }
                crcTable[t] = c;
            }
        }
        for (int k = 0, count = len - 4; k < count; k = k + 1) {
            // patched[k] is sign-extended, but & 0xff keeps only the low byte, which is all the
            // table index needs.
            crc = crcTable[(int) (crc ^ patched[k]) & 0xff] ^ crc >> 8;
        }
        crc ^= 0xffffffffL;
        // The checksum is written most significant byte first.
        final int crcBits = (int) crc;
        patched[i++] = (byte) (crcBits >> 24);
        patched[i++] = (byte) (crcBits >> 16);
        patched[i++] = (byte) (crcBits >> 8);
        patched[i++] = (byte) crcBits;
        return patched;
    }

    /**
     * Substitutes arguments, then breaks the text into lines no wider than pixWidth in font g. A
     * '$' directly followed by a digit n below args.length is replaced by args[n], e.g. "Rank $0"
     * with {"7"} becomes "Rank 7". Lines break at spaces and line feeds; a word too wide for a
     * line of its own breaks at a soft break mark, with '-' added at U+00AD, or is otherwise
     * chopped.
     */
    public static char[][] wrapString(LevelScreen g, char[] text, int pixWidth, char[][] args) {
        if (args != null && args.length > 0) {
            int totalTextLen = text.length;
            StringBuffer sb = new StringBuffer();
            boolean mustMerge = false;
            int segStart = 0;
            for (int i = 0; i < totalTextLen; i++) {
                char cMarker = text[i];
                if (cMarker != '$') {
                    // "$n" is replaced by args[n]
                    if (mustMerge && cMarker >= '0' && cMarker <= '9' && cMarker - 48 < args.length) {
                        // segLen stops before the '$', so both the marker and the digit are
                        // dropped.
                        int segLen = i - 1 - segStart;
                        if (text.length != 0) {
                            sb.append(text, segStart, segLen);
                        }
                        char[] text2 = args[cMarker - 48];
                        if (text2.length != 0) {
                            sb.append(text2, 0, text2.length);
                        }
                        mustMerge = false;
                        segStart = i + 1;
                    }
                } else {
                    mustMerge = true;
                }
            }
            // Appends the text after the last substitution.
            int segLen = totalTextLen - segStart;
            if (text.length != 0) {
                sb.append(text, segStart, segLen);
            }
            text = new char[sb.length()];
            if (sb.length() != 0) {
                sb.getChars(0, sb.length(), text, 0);
            }
        }
        int length = text.length;
        Vector lines = new Vector(10);
        if (text.length != 0) {
            int wordPos = 0;
            StringBuffer sb = new StringBuffer();
            int linePos = 0;
            int wordEnd = 0;
            for (int c = 0; c < length; c++) {
                boolean flush = false;
                char nextChar = text[c];
                // line feeds and soft break marks are not drawn
                if (nextChar != '\n' && nextChar != '\u0082' && nextChar != '\u200b' && nextChar != '\u00ad') {
                    sb.append(nextChar);
                }
                // A word ends at a space, a line feed or the last character; the trailing space is
                // left out of the measured width.
                if (nextChar == ' ' || c == length - 1 || nextChar == '\n') {
                    int wordLen = sb.length();
                    if (nextChar == ' ') {
                        wordLen--;
                    }
                    char[] wordChars = new char[wordLen];
                    if (wordLen != 0) {
                        sb.getChars(0, wordLen, wordChars, 0);
                    }
                    if (g.charsWidth(wordChars, 0, wordLen) > pixWidth) {
                        // wordPos 0 means the line holds a single word that is too wide by itself.
                        if (wordPos == 0) {
                            int offset = 0;
                            boolean resolved = false;
                            // Scans back from the current character over the word, counting
                            // visible characters after the scan point, for the last break mark
                            // where the part before it still fits.
                            for (int i2 = 0; i2 < c - linePos - wordPos; i2++) {
                                if (text[c - i2] != '\u0082' && text[c - i2] != '\u200b' && text[c - i2] != '\u00ad') {
                                    offset++;
                                } else if (text[c - i2] == '\u00ad') {
                                    // optional hyphen: break here if the hyphenated part fits
                                    char[] hyphen = {'-'};
                                    if (pixWidth - g.charsWidth(hyphen, 0, hyphen.length) >= g.charsWidth(wordChars, 0, sb.length() - offset)) {
                                        sb.delete(sb.length() - offset, sb.length());
                                        resolved = true;
                                        sb.append('-');
                                        c -= i2;
                                        break;
                                    }
                                } else if (g.charsWidth(wordChars, 0, sb.length() - offset) <= pixWidth) {
                                    c -= i2;
                                    resolved = true;
                                    sb.delete(sb.length() - offset, sb.length());
                                    break;
                                }
                            }
                            if (!resolved) {
                                // no break mark fits: chop the word
                                for (int i2 = wordPos; i2 < sb.length() - wordEnd - 1; i2++) {
                                    if (g.charsWidth(wordChars, 0, i2) > pixWidth) {
                                        sb.delete(i2 - 1, c - linePos + 1);
                                        c = linePos + (i2 - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // move the last word to the next line
                            c = wordPos;
                            sb.delete(wordEnd, sb.length());
                        }
                        // Either way the buffer is emitted as a line and scanning goes on after c.
                        flush = true;
                    } else if (c != length - 1 && nextChar != '\n') {
                        // A word that fits is remembered as the last good break: wordEnd is the
                        // buffer length without its space and wordPos the space's position in
                        // text.
                        wordEnd = sb.length() - 1;
                        wordPos = c;
                    } else {
                        // A line feed or the end of the text emits the line as it is.
                        flush = true;
                    }
                }
                if (flush) {
                    int lineLen = sb.length();
                    char[] lineText = new char[lineLen];
                    if (lineLen != 0) {
                        sb.getChars(0, lineLen, lineText, 0);
                    }
                    // The next line starts at the character after c.
                    wordEnd = 0;
                    linePos = c + 1;
                    wordPos = 0;
                    sb = new StringBuffer();
                    lines.addElement(lineText);
                }
            }
        } else {
            // Empty text still yields one empty line.
            lines.addElement(text);
        }
        char[][] lineArray = new char[lines.size()][];
        for (int i = 0; i < lines.size(); i++) {
            lineArray[i] = (char[]) lines.elementAt(i);
        }
        return lineArray;
    }

    /**
     * Frame loop of the worker thread. Each pass acts on a pending code, snapshots and ages the
     * key states, asks getTime for the frame length, updates the game under paintLock, repaints
     * synchronously, handles a pause request, then sleeps until the frame length has passed. When
     * running turns false the MIDlet is told it is destroyed.
     */
    public final void run() {
        initBuffers();
        lastFrameTime = System.currentTimeMillis();
        long timer = System.currentTimeMillis();
        int frames = 0;
        while (running) {
            // Code index 0 toggles the frame rate line, 1 toggles both memory lines together, and
            // others go to onCheatCode.
            if (pendingCommand != -1) {
                if (pendingCommand != 0) {
                    if (pendingCommand == 1) {
                        char[] text = debugLines[2] != null ? null : "N/A".toCharArray();
                        debugLines[1] = text;
                        debugLines[2] = text;
                    } else {
                        onCheatCode((String) cheatCodes.elementAt(pendingCommand));
                    }
                } else {
                    debugLines[0] = debugLines[0] != null ? null : "N/A".toCharArray();
                }
                pendingCommand = -1;
            }
            // After the snapshot, a slot pressed and released before any frame saw it (3) or
            // released after being seen (7) is cleared, and other active slots get bit 4, so
            // isKeyDown reports each press in exactly one frame. Example: a tap between two frames
            // leaves 3, which this frame still sees as pressed.
            synchronized (bufferLock) {
                System.arraycopy(keyStates, 0, keyStatesCopy, 0, 23);
                for (int i = 0; i < 23; i++) {
                    if (keyStates[i] != 7 && keyStates[i] != 3) {
                        if (keyStates[i] != 0) {
                            keyStates[i] |= 4;
                        }
                    } else {
                        keyStates[i] = 0;
                    }
                }
            }
            int delay = getTime();
            synchronized (paintLock) {
                updateGame(delay);
            }
            repaint();
            // serviceRepaints blocks until paint has run, so drawing ends before the next update.
            serviceRepaints();
            frames++;
            tickCount++;
            boolean firstWait;
            // State 1: held keys are dropped, the thread waits for wakeUp, and the pause length
            // goes to recordTime. State 3: the pause was cancelled before it began, so the same
            // bookkeeping runs without waiting.
            synchronized (this) {
                if (threadState == 1) {
                    acknowledgeKeys();
                    threadState = 2;
                    onPause();
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                    recordTime(pausedAt, System.currentTimeMillis() - pausedAt);
                    pausedAt = -1;
                } else if (threadState == 3) {
                    acknowledgeKeys();
                    onPause();
                    recordTime(pausedAt, System.currentTimeMillis() - pausedAt);
                    pausedAt = -1;
                    threadState = 0;
                }
                firstWait = true;
            }
            // Sleeps for the rest of the frame, but always at least 30 ms first; e.g. with a frame
            // length of 50 and 35 ms used, it sleeps 30 and then finds the frame over.
            while (true) {
                long now = System.currentTimeMillis();
                int remaining = (int) (delay - (now - lastFrameTime));
                if (firstWait) {
                    remaining = Math.max(30, remaining);
                    firstWait = false;
                }
                if (remaining <= 0) {
                    lastFrameTime = now;
                    char[][] lines = debugLines;
                    // Frames are counted per window of just over a second, and the count is shown
                    // only while that line is enabled.
                    if (now - timer > 1000) {
                        if (lines[0] != null) {
                            lines[0] = Integer.toString(frames).toCharArray();
                        }
                        timer = now;
                        frames = 0;
                    }
                    if (lines[2] != null) {
                        lines[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        lines[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(remaining);
                } catch (Exception e) {
                }
            }
        }
        if (AppMidlet.instance != null) {
            ((MIDlet) AppMidlet.instance).notifyDestroyed();
        }
    }

    /**
     * Finishes the screen from buildMenuItem: options go into slot 1 (lines), slot 2 (item ids)
     * and slot 3 (fire targets) in the order they were queued, and the builder is cleared. Without
     * options those slots are left unset.
     */
    public final ScoreClient finishBuild() {
        ScoreClient state = stateBuilder;
        stateBuilder = null;
        if (pendingItems != null) {
            int count = pendingItems.size() / 2;
            state.setSlot(1, new char[count][0][0]);
            state.setSlot(2, new int[count]);
            int[] targets = new int[count];
            for (int i = 0; i < count; i++) {
                targets[i] = -1;
            }
            state.setSlot(3, targets);
            for (int i = 0; i < pendingItems.size(); i += 2) {
                int[] opt = (int[]) pendingItems.elementAt(i + 1);
                char[][] lines = (char[][]) pendingItems.elementAt(i);
                int item = opt[0];
                char[][][] pages = (char[][][]) state.getSlot(1);
                pages[i / 2] = lines;
                ((int[]) state.getSlot(2))[i / 2] = item;
                int target = opt[1];
                ((int[]) state.getSlot(3))[i / 2] = target;
            }
            pendingItems = null;
        }
        return state;
    }

    /**
     * Reads a whole resource in 1024-byte chunks, keeping full chunks in a Vector and copying them
     * into one array at the end. Example: 2500 bytes give two chunks plus 452 bytes. Returns null
     * on any error.
     */
    public static byte[] readBytes(String path) {
        byte[] result = null;
        try {
            InputStream is = openStream(path);
            try {
                int n = 0;
                int total = 0;
                Vector vector = new Vector();
                byte[] buffer = new byte[1024];
                do {
                    // The count from the previous read is added at the top, so a full chunk is
                    // stored before the next read.
                    total += n;
                    if (total == 1024) {
                        vector.addElement(buffer);
                        buffer = new byte[1024];
                        total = 0;
                    }
                    n = is.read(buffer, total, 1024 - total);
                } while (n > 0);
                int chunks = vector.size();
                byte[] data = new byte[(chunks << 10) + total];
                for (int i = 0; i < chunks; i++) {
                    System.arraycopy((byte[]) vector.elementAt(i), 0, data, i << 10, 1024);
                }
                if (total > 0) {
                    System.arraycopy(buffer, 0, data, chunks << 10, total);
                }
                result = data;
            } finally {
                is.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the header, a group count and then each group's string count, into charOffsets as
     * running totals, then reads strings up to the end of the requested group, keeping only that
     * group's. Example: counts 10 and 5 give offsets 0, 10, 15, and group 1 reads 15 strings and
     * keeps the last 5. On an error the partly filled table, or null, is returned.
     */
    public final char[][] readTextTable(String path, int group) {
        char[][] table = null;
        try {
            DataInputStream stream = openStream(path);
            try {
                int offset = 0;
                int groupCount = stream.readUnsignedByte();
                charOffsets = new int[groupCount + 1];
                for (int i = 0; i < groupCount; i++) {
                    offset += stream.readShort();
                    charOffsets[i + 1] = offset;
                }
                int first = charOffsets[group];
                int last = charOffsets[group + 1];
                char[][] lines = new char[last - first][];
                int index = 0;
                // Strings are stored back to back, so those of earlier groups are read and
                // skipped.
                for (int i = 0; i < last; i++) {
                    table = lines;
                    String s = stream.readUTF();
                    if (s == null) {
                        break;
                    }
                    if (i >= first) {
                        lines[index++] = s.toCharArray();
                    }
                }
                table = lines;
            } finally {
                stream.close();
            }
        } catch (Exception e) {
        }
        return table;
    }

    /**
     * Drains the listener's message list on the calling thread: each Object[] holds a type in
     * element 0 and arguments after it, and types 0 to 13 map to the reply handlers above. The
     * list lock is held only while taking one message, so handlers switch screens without it.
     */
    public final void processQueue() {
        if (isOperatorSet() && listener instanceof ScoreClient) {
            Object[] arr = null;
            int type = -1;
            ScoreClient loop = (ScoreClient) listener;
            do {
                // The first pass has type -1 and only fetches a message.
                switch (type) {
                    case 0:
                        setNamedValue(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue(), (String) arr[3]);
                        break;
                    case 1:
                        setItemText(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue(), (String) arr[3]);
                        break;
                    case 2:
                        selectItem(((Integer) arr[1]).intValue());
                        break;
                    case 3:
                        showDialog(((Integer) arr[1]).intValue(), (LevelScreen) arr[2], (String) arr[3],
                                ((Integer) arr[4]).intValue());
                        break;
                    case 4:
                        resetItem(((Integer) arr[1]).intValue());
                        break;
                    case 5:
                        setOption(((Integer) arr[1]).intValue(), (String) arr[2]);
                        break;
                    case 6:
                        setItemState(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue());
                        break;
                    case 7:
                        setItemCount(((Integer) arr[1]).intValue(), ((Integer) arr[2]).intValue());
                        break;
                    case 8:
                        hideItem(((Integer) arr[1]).intValue());
                        break;
                    case 9:
                        setOptions(((Integer) arr[1]).intValue(), (String[]) arr[2]);
                        break;
                    case 10:
                        showItem(((Integer) arr[1]).intValue());
                        break;
                    case 11:
                        setTextPair(((Integer) arr[1]).intValue(), (String) arr[2], (String) arr[3]);
                        break;
                    case 12:
                        setLabelValue(((Integer) arr[1]).intValue(), (String) arr[2], ((Integer) arr[3]).intValue());
                        break;
                    case 13:
                        setUserName((String) arr[1]);
                        break;
                    default:
                        break;
                }
                synchronized (loop.args) {
                    if (loop.args.size() > 0) {
                        arr = (Object[]) loop.args.elementAt(0);
                        loop.args.removeElementAt(0);
                        type = ((Integer) arr[0]).intValue();
                    } else {
                        type = -1;
                    }
                }
            } while (type != -1);
        }
    }

    public abstract char[] getSubtitle();

    public abstract char[] getHelp();

    protected abstract char[] getMenuLabel();

    public abstract char[] getWaitLabel();

    protected abstract char[] getCancelLabel();

    protected abstract char[] getDeleteLabel();

    protected abstract char[] getAbortLabel();

    public abstract int getCount();

    protected abstract int getScoreValue();

    /**
     * Frame length in milliseconds; run passes it to updateGame and waits until that much time has
     * passed since the last frame.
     */
    public abstract int getTime();

    public abstract LevelScreen getMenu();

    /**
     * Called on every tick while the screen's time limit in int state slot 5 is exceeded.
     */
    public abstract void onTimer(int stateId);

    /**
     * Receives the registered codes from index 2 on.
     */
    public abstract void onCheatCode(String code);

    /**
     * Called once per frame inside paintLock with the frame length from getTime.
     */
    public abstract void updateGame(int delta);
}
