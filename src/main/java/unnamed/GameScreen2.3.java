package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener
{

    private static boolean initialized = false;
    private int[] codeBuffer;
    private boolean paused;
    private boolean dirty;
    private volatile boolean running;
    private Thread gameThread;
    private long lastTime;
    private volatile int currentState;
    private int elapsedTicks;
    private int pendingCount;
    private String[] textKeys;
    private String[] textValues;
    private int[] valueCodes;
    private Player player;
    private Object lock;
    private byte[] cellStates;
    private byte[] prevCellStates;
    private int saveVersion;
    private long timestamp;
    private char[][] textLines;
    private int scrollOffset;
    private int selectedIndex;
    private StringBuffer textBuffer;
    private Vector messages;
    private TextRenderer font2;
    private final Object syncLock;

    private static int[] actionKeys = {
        14, 5
    };
    private static int[] keyCodesA = {
        17, 4
    };
    private static int[] fireKeyCodes = {
        18, 6
    };
    private static int[] downKeys = {
        15, 2
    };
    private static int[] downKeys2 = {
        16, 8
    };

    private char[] statusText;
    private char[] hintText;
    private int cursor;
    private int boxWidth;
    private char[] keyTable[];
    private char altKeyTable[];
    private int optionCount;
    private boolean inputDirty;
    private int lastKeyIndex;
    private int cursorPos;
    private char inputText[];
    private char inputHint[];
    private boolean editing;
    private int columnWidth;
    private boolean wrapping;
    private short[] cellData;
    private int cellStride;
    private Menu currentMenu;
    private Menu activeCursor;
    private int screenId;
    private long lastTick;
    private long elapsedB;
    private Vector pendingEvents;
    private InputHandler inputHandler;
    private Listener listener;
    private int inputMode;
    public boolean redrawPending;
    private boolean animated;
    private int animationStep;

    public static final int[] keyMap =
    {
        6, 9, 8, 15, 7, 4, 13, 12
    };
    private boolean busy;
    private int[] eventQueue;
    private int queueHead;
    private int queueCount;
    private int idleCount;
    private Image backgroundImage;

    public final void run()
    {
        initKeyStates();

        timestamp = System.currentTimeMillis();
        int j;
        long startTime = System.currentTimeMillis();
        int i = 0;
        while (running)
        {

            // scrollOffset is a one-shot request that is reset to -1 below. Values 0 and 1 toggle
            // the overlay lines: a null entry means hidden, "N/A" is a placeholder until the first
            // real value. Any other value indexes messages.
            if (scrollOffset != -1)
            {
                if (scrollOffset == 0)
                {
                    textLines[0] = textLines[0] == null ? "N/A".toCharArray() : null;
                }
                else if (scrollOffset == 1)
                {
                    textLines[1] = textLines[2] = textLines[2] == null ? "N/A".toCharArray() : null;
                }
                else
                {
                    handleCheatCode((String) messages.elementAt(scrollOffset));
                }
                scrollOffset = -1;
            }

            synchronized(lock)
            {
                // Snapshot all 23 states before aging them, so the previous frame stays readable.
                // A state of 7 or 3 clears to 0; any other nonzero state gets bit 4 set, so 1
                // becomes 5 on the next frame.
                System.arraycopy(((Object) (cellStates)), 0, ((Object) (prevCellStates)), 0, 23);
                for(int count = 0; count < 23; count++)
                {
                    if(cellStates[count] == 7 || cellStates[count] == 3)
                    {
                        cellStates[count] = 0;
                    } else if(cellStates[count] != 0)
                    {
                        cellStates[count] |= 4;
                    }
                }
            }
            int tickSlice;
            if(screenId == 1)
                tickSlice = 1000;
            else
                tickSlice = 75;
            synchronized(syncLock)
            {
                // Drain queued events for at most about 100 ms per frame so a long queue cannot
                // stall rendering. The queue is circular: queueHead wraps modulo its length.
                if(!busy && queueCount > 0)
                {
                    long timeSlice = System.currentTimeMillis();
                    do
                    {
                        // A failed load throws out of run(), which ends the game thread.
                        if(!loadEvent(eventQueue[queueHead]))
                            throw new IllegalArgumentException("Unable to load event id = " + eventQueue[queueHead]);
                        queueHead = (queueHead + 1) % eventQueue.length;
                        queueCount--;
                        // Once the queue is empty the array is dropped. Anything that enqueues
                        // later must allocate a new one.
                        if(queueCount <= 0)
                        {
                            queueCount = 0;
                            eventQueue = null;
                            break;
                        }
                    } while (System.currentTimeMillis() - timeSlice < 100L);
                } else
                {
                    idleCount = 0;
                }
                if(hasPendingEvent() && listener instanceof UpdateHandler)
                    ((UpdateHandler)listener).onUpdate(this);

                int sceneId = getPhase();
                switch(sceneId)
                {
                case 0: // '\0'
                    // The background image is loaded once and released when scene 1 moves on.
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
                    // lastTick and elapsedB advance by the nominal slice, not by measured time.
                    lastTick += temp;
                    elapsedB += temp;
                    int kind = currentMenu.getState()[0];
                    updateScene(temp, kind);
                    // Keys are ignored on the first tick after lastTick was 0.
                    if (previousTick > 0L)
                    {
                        int menuType = currentMenu.getType();

                        if(menuType != 1)
                        {
                            boolean flag = false;
                            // cellStride selects a 7-short record in cellData. Offset 0 is the
                            // current value, 1 the step, 2 the cap for single steps, 4 the limit,
                            // 5 chooses the key set, and 6 enables a step-sized jump.
                            if (cellStride != -1) {
                                int k3 = cellStride * 7;
                                boolean flag1 = cellData[k3 + 5] == 1;
                                short word0 = cellData[k3];
                                short word1 = cellData[k3 + 2];
                                short word2 = cellData[k3 + 4];
                                short word3 = cellData[k3 + 1];
                                boolean flag2 = cellData[k3 + 6] == 1;
                                short word4 = word0;
                                if (anyKeyDown(flag1 ? fireKeyCodes : downKeys2))
                                {
                                    if (word0 < word1)
                                        word4 = (short) Math.min(word0 + 1, word1);
                                } else if (anyKeyDown(flag1 ? keyCodesA : downKeys))
                                {
                                    word4 = (short) Math.max(word0 - 1, 0);
                                } else if (flag2 && anyKeyDown(actionKeys) && word0 < word2 - word3)
                                {
                                    // Jump by one step, clamped below the limit. Example: value 3,
                                    // step 4, limit 10 gives min(7, 9) = 7.
                                    word4 = (short) Math.min(word0 + word3, word2 - 1);
                                }
                                cellData[k3] = word4;
                                flag = word0 != word4;
                            }
                            if(flag)
                                handleKeyPress(currentMenu, screenId);
                        }

                        boolean flag3 = menuType == 4 || menuType == 8;
                        if(menuType == 4)
                            updateKeyInput(tickSlice);
                        else
                        if(menuType == 8)
                            updateSecondaryInput(tickSlice);
                        else
                        if(flag3 && isKeyDown(16) || !flag3 && anyKeyDown(downKeys2) && kind != 7)
                        {
                            char[][][] content = currentMenu.getItems();
                            int[] arg = currentMenu.getState();
                            int position = arg[2];
                            if(arg[1] != 2)
                            {
                                // Selection wraps at both ends, e.g. 5 items at position 4 goes to
                                // 0. Mode 2 scrolls lines instead, clamped to the line count.
                                arg[2] = position + 1 >= content.length ? 0 : position + 1;
                                arg[7] = currentMenu.getItemOffset(arg[2]);
                            } else
                            {
                                arg[7] = Math.min(currentMenu.getLineCount() - 1, position + 1);
                            }
                        } else
                        if(flag3 && isKeyDown(15) || !flag3 && anyKeyDown(downKeys) && kind != 7)
                        {
                            char[][][] content = currentMenu.getItems();
                            int[] arg = currentMenu.getState();
                            int position = arg[2];
                            if(arg[1] != 2)
                            {
                                arg[2] = position - 1 < 0 ? content.length - 1 : position - 1;
                                arg[7] = currentMenu.getItemOffset(arg[2]);
                            } else
                            {
                                arg[7] = Math.max(0, position - 1);
                            }
                        }
                        if(flag3 && isKeyDown(14) || !flag3 && anyKeyDown(actionKeys) && kind != 7)
                            dispatchCommand();
                        else
                        if(isKeyDown(21) && kind != 7)
                        {
                            char[] cmd = getLeftLabel2();
                            int action = currentMenu.getActionFor(cmd);
                            // Soft-key actions: -3 does nothing, -2 runs the current command, -1
                            // passes the label to handleCommand, and any other value is a scene
                            // id.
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
                            int action = currentMenu.getActionFor(cmd);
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
                    // State[5] is a timeout against lastTick, and -1 disables it.
                    int k1 = currentMenu.getState()[5];
                    if(k1 != -1 && lastTick > k1)
                    {
                        int id = screenId;
                        int scene = getPhase();
                        if(scene == 5 || scene == 6)
                            onSceneTimeout(id);
                    }
                    k1 = currentMenu.getState()[6];
                    // State[6] is a period. Subtracting it keeps the remainder, so the phase does
                    // not drift. The break below leaves only the switch, not the loop.
                    if (k1 != -1 && elapsedB > k1) {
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
                            // Counts down once per period. Below zero, a failed updateCounter(-1)
                            // goes to scene 29.
                            animationStep--;
                            if(animationStep < 0)
                            {
                                if(!updateCounter(-1))
                                {
                                    changeScene(29);
                                } else
                                if(hasPendingEvent())
                                {
                                    if(buildLabel(false).length != 0)
                                        changeScene(31);
                                    else
                                    {
                                        applyOffset(31, 36);
                                        this.inputHandler.attach(listener);
                                    }
                                } else
                                {
                                    changeScene(5);
                                }
                            } else
                            {
                                currentMenu.setData(6, buildCountText());
                            }
                        }
                    }
                    break;

                case 8: // '\b'
                    switch(inputMode)
                    {
                    case 1: // '\001'
                        if(redrawPending && isKeyDown(22))
                            resetAnimation();
                        endScene();
                        break;
                    }
                    break;
                }
            }
            repaint();
            serviceRepaints();
            i++;
            saveVersion++;
            boolean flag5;
            synchronized(this)
            {
                // State 1 parks the thread until notified. State 3 resumes without waiting. Both
                // report the time since lastTime to adjustTimers and then clear lastTime.
                if(currentState == 1)
                {
                    markKeysHeld();
                    currentState = 2;
                    flushEvents();
                    try
                    {
                        wait();
                    }
                    catch(Exception exception) { }
                    adjustTimers(lastTime, System.currentTimeMillis() - lastTime);
                    lastTime = -1L;
                } else
                if(currentState == 3)
                {
                    markKeysHeld();
                    flushEvents();
                    adjustTimers(lastTime, System.currentTimeMillis() - lastTime);
                    lastTime = -1L;
                    currentState = 0;
                }
                j = 0;
                flag5 = true;
            }
            long l3;
            // Sleep out the rest of the frame. The first pass always sleeps at least 1 ms, even
            // when the frame overran, so other threads still get time. Example: with a 75 ms slice
            // and 60 ms already used, it sleeps 15 ms.
            do
            {
                l3 = System.currentTimeMillis();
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
            // Measure the next frame from the end of this sleep, not from the start of the work.
            timestamp = l3;
            char astring[][] = textLines;
            // Line 0 shows frames counted over the last second or more. Lines 1 and 2 show free
            // and total memory, refreshed every frame, but only while visible.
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
        // Leaving the loop ends the whole MIDlet.
        if(MidletHolder.instance != null)
            ((MIDlet)MidletHolder.instance).notifyDestroyed();
    }

    /**
     * True if any of the listed key codes is down. Each key set holds two alternative codes.
     */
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
            // platformRequest returns true when the MIDlet must exit before the request can be
            // served, so the loop is stopped. Exceptions are ignored.
            if(((MIDlet)MidletHolder.instance).platformRequest(url))
                setRunning(false);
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

    private boolean canAppend()
    {
        return !editing && inputText.length < boxWidth;
    }

    private boolean deleteLastChar()
    {
        boolean result = false;
        if(inputText.length != 0)
        {
            char tmp[] = new char[inputText.length - 1];
            System.arraycopy(((Object) (inputText)), 0, ((Object) (tmp)), 0, inputText.length - 1);
            inputText = tmp;
            repeatScreen();
            result = true;
            // Multi-tap state is cleared so the next key press starts a fresh character instead of
            // cycling the deleted one.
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
            System.arraycopy(((Object) (inputHint)), 0, ((Object) (tmp)), 0, inputHint.length - 1);
            inputHint = tmp;
            repeatScreen();
            result = true;
        }
        return result;
    }

    private void updateKeyInput(int elapsed)
    {
        // Cursor blink: wrapping flips every 500 ms, but only while no character is being
        // composed.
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
        // Key 10 toggles lower/upper case and re-applies it to the character still being composed.
        if(isKeyDown(10))
        {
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
        // Key codes 0 to keyTable.length-1 map to keyTable rows. Pressing the same row again
        // cycles its symbols and overwrites the last character. Any other row appends a new
        // character, but only while there is room below boxWidth.
        for(int numKey = 0; numKey < keyTable.length; numKey++)
        {
            if(!isKeyDown(numKey + 0))
                continue;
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
                System.arraycopy(((Object) (inputText)), 0, ((Object) (tmp)), 0, inputText.length);
                tmp[inputText.length] = inputDirty ? symbol : Character.toUpperCase(symbol);
                inputText = tmp;
                repeatScreen();
            }
            // A row with several symbols keeps the character open for 1000 ms. A single-symbol row
            // commits on the next tick.
            optionCount = keyTable[numKey].length <= 1 ? 1 : 1000;
        }

        // When the window runs out, the character is committed, multi-tap state is cleared and the
        // cursor blink restarts shown.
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
        // cursor is the length cap. Once it is reached, new keys are ignored, but the delete and
        // navigation keys above still work.
        if(inputHint.length >= cursor)
            return;
        for(int i = 0; i < altKeyTable.length; i++)
        {
            if(!isKeyDown(i + 0))
                continue;
            char symbol = altKeyTable[i];
            char tmp[] = new char[inputHint.length + 1];
            System.arraycopy(((Object) (inputHint)), 0, ((Object) (tmp)), 0, inputHint.length);
            tmp[inputHint.length] = symbol;
            inputHint = tmp;
            repeatScreen();
        }

    }

    /**
     * Precondition: inputText is not empty, because the last slot is overwritten. Case follows
     * inputDirty; false means uppercase.
     */
    private void appendTypedChar(char symbol)
    {
        inputText[inputText.length - 1] = inputDirty ? symbol : Character.toUpperCase(symbol);
        repeatScreen();
    }

    private void decrementCooldown()
    {
        // Never goes below 0; a value of -1 becomes 0.
        cellStride = Math.max(cellStride - 1, 0);
    }

    private boolean isSpriteReady()
    {
        if(cellStride != -1)
        {
            boolean val = false;
            int off = cellStride * 7;
            // Ready once the value can no longer take a full step. No record (-1) counts as ready.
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

    private void advanceSprite()
    {
        int off = cellStride * 7;
        short idx = cellData[off + 0];
        short limit = cellData[off + 4];
        short stride = cellData[off + 1];
        // Advance by one step, clamped to limit - step. Example: value 3, step 4, limit 10 gives
        // min(7, 6) = 6.
        if(idx < limit - stride)
            idx = (short) Math.min(idx + stride, limit - stride);
        cellData[off] = idx;
    }

    private int getSpriteSpeed()
    {
        return cellData[cellStride * 7 + 1];
    }

    private int getSpriteLimit()
    {
        return cellData[cellStride * 7 + 4];
    }

    private int getSpriteFrame()
    {
        int off = cellStride * 7;
        return cellData[off + 0];
    }

    /**
     * Returns the current menu to an empty state with no commands, and with the timeout and
     * interval disabled.
     */
    private void resetScene()
    {
        pendingEvents = null;
        screenId = 0;
        currentMenu.getState()[1] = 0;
        currentMenu.setData(6, null);
        currentMenu.setLeftCommand(null, -3);
        currentMenu.setRightCommand(null, -3);
        currentMenu.getState()[5] = -1;
        currentMenu.setInterval(-1);
        currentMenu.reset();
    }

    /**
     * Builds a new Menu in activeCursor. State[5] and [6] start at -1, so the timeout and the
     * periodic tick are off. With flag 65536 in mode the title becomes the current text unwrapped;
     * otherwise it is wrapped into data slot 6.
     */
    private void initScene(int kind, int mode, char title[],
                           char[] optionsData, int optionsFlags, char[] footerData, int footerFlags)
    {
        activeCursor = new Menu();
        activeCursor.getState()[0] = kind;
        activeCursor.getState()[1] = mode;
        activeCursor.getState()[5] = -1;
        activeCursor.getState()[6] = -1;
        activeCursor.reset();
        setCurrentText((char[]) null);
        if(GreenChallenge.hasFlag(65536, mode))
        {
            setCurrentText(title);
        } else
        {
            char title2d[][] = title != null ? wrapText(title, null, mode, kind, -1) : null;
            activeCursor.setData(6, title2d);
        }
        activeCursor.setLeftCommand(optionsData, optionsFlags);
        activeCursor.setRightCommand(footerData, footerFlags);
        activeCursor.setData(7, null);
    }

    /**
     * Entries are stored as pairs in pendingEvents: the wrapped text, then {targetId, flags}.
     * finishScene depends on this pairing.
     */
    private void addTextRecord(int type, int targetId, char message[], char placeholders[][], int flags)
    {
        char message2d[][] = wrapText(message, placeholders != null ? placeholders : null, activeCursor.getState()[1], type, targetId);
        if(pendingEvents == null)
            pendingEvents = new Vector(2);
        pendingEvents.addElement(message2d);
        pendingEvents.addElement(new int[] {
            targetId, flags
        });
    }

    /**
     * Hands over the built menu and clears activeCursor. Slot 1 receives the texts, slot 2 the
     * target ids and slot 3 the flags, one entry per pair. Without records none of these slots are
     * set.
     */
    private Menu finishScene()
    {
        Menu cursor = activeCursor;
        activeCursor = null;
        if(pendingEvents != null)
        {
            int count = pendingEvents.size() / 2;
            cursor.setData(1, new char[count][0][0]);
            cursor.setData(2, new int[count]);
            int targets[] = new int[count];
            for(int i = 0; i < count; i++)
                targets[i] = -1;

            cursor.setData(3, targets);
            for(int pos = 0; pos < pendingEvents.size(); pos += 2)
            {
                int entry[] = (int[])pendingEvents.elementAt(pos + 1);
                int i = pos / 2;
                char message2d[][] = (char[][])pendingEvents.elementAt(pos);
                int eventId = entry[0];
                ((char[][][])cursor.getData(1))[i] = message2d;
                ((int[])cursor.getData(2))[i] = eventId;
                i = pos / 2;
                int action = entry[1];
                ((int[])cursor.getData(3))[i] = action;
            }

            pendingEvents = null;
        }
        return cursor;
    }
}
