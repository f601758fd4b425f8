package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Abstract game canvas. It draws the HUD, saves and loads the shared game state, and keeps a stack
 * of phases in stateStack, with the top at cursorRow.
 */
public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {
    private static boolean initialized = false;
    private int[] codeBuffer;
    private boolean paused;
    private boolean shown;
    private volatile boolean running;
    private Thread thread;
    private volatile int keyCode;
    private int screenWidth;
    private int screenHeight;
    private String[] menuLabels;
    private int[] menuIds;
    private Object pendingEvent;
    private long startTime;
    private char[][] lines;
    private int scrollOffset;
    private int visibleLines;
    private StringBuffer inputBuffer;
    private TextRenderer font;
    private final Object paintLock;
    private static int[] rangeFrom14 = {14, 5};
    private static int[] rangeFrom17 = {17, 4};
    private static int[] rangeFrom18 = {18, 6};
    private static int[] rangeFrom15 = {15, 2};
    private static int[] rangeFrom16 = {16, 8};
    private char[] titleText;
    private int titleWidth;
    private boolean dirty;
    private short[] levelData;
    private int levelIndex;
    private Element currentElement;
    private int screenId;
    private char[] cachedText;
    private int cachedTextId;
    private TextBox textBox;
    private int[] entryValues;
    private char[][] entryNames;
    /**
     * Maps a HUD slot position 0..7 to the index used in GameScreen.slotLevels and slotIcons.
     */
    public static final int[] keyMap = {6, 9, 8, 15, 7, 4, 13, 12};
    private SpriteSet iconBank;
    private SpriteSet overlayBank;
    private SpriteAnimator iconAnim;
    private SpriteAnimator overlayAnim;
    private Layer backgroundLayer;
    private byte[] imageData;
    private byte[][] palettes;
    private boolean overlayVisible;
    private int[] slotX;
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
    private Panel background;
    private int slotScroll;
    private int selectedSlot;
    private int focusArea;
    private SpriteSet hudSprites;
    private SpriteAnimator selectorAnim;
    private byte[] currentPalette;
    private String[] animationNames;
    private int[] slotIcons;
    private int marginWidth;
    private Panel sidePanel;
    private boolean suspended;
    private int[] stateStack;
    private int cursorRow;
    private TextRenderer textFont;
    private char[] scrollUpMark;
    private char[] scrollDownMark;
    private char[] profileName;
    private int returnScreenId;
    private static boolean cheatsOn;

    /**
     * Layer order matters because each fill covers the ones before it: panel, background layer and
     * overlays, then the gauge, slot icons, selector, arrows and hints. The hudFlags bits used
     * here are 1 for slot icons, 2 and 4 to blink unlocked and new slots, 0x10 for arrows, 0x20
     * and 0x40 for hints, 0x80 to blink hints, 0x100 for the selector, 0x200 to blink it, and
     * 0x800 for the highlighted icon variant.
     */
    private void drawHud(Graphics graphics, boolean drawOverlays, boolean drawGauge) {
        // 1 during the first half of every 500 ms, used for blinking elements
        int blinkOn = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
        if (background != null) {
            background.draw(graphics, 0, 0);
        }
        // On these screens the background layer and its overlays are left out and only the panel
        // is drawn.
        if (screenId != 21 && screenId != 22 && screenId != 23 && screenId != 18
                && screenId != 12 && screenId != 13 && screenId != 8) {
            backgroundLayer.draw(graphics, 0, 0, 0, false);
            if (drawOverlays) {
                if (overlayBank != null && overlayVisible) {
                    overlayAnim.draw(graphics, 0, 0);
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
            // gaugeMax must be nonzero. For example, with gaugeHeight 80, energy 30 and gaugeMax
            // 120, fillHeight is 20 and missingPercent is 75.
            int fillHeight = gaugeHeight * energy / gaugeMax;
            int missingPercent = (gaugeMax - energy) * 100 / gaugeMax;
            int fillColor = MathUtil.blendColor(gaugeColorFull, gaugeColorEmpty, missingPercent);
            int radius = gaugeWidth >> 1;
            int bulbX = x - radius;
            int bulbY = y + gaugeHeight - radius;
            int bulbSize = (gaugeWidth << 1) - 1;
            graphics.setColor(16777215);
            // The white outline is drawn 2 px larger on every side first, so the black well and
            // the fill drawn over it leave a rim.
            graphics.fillRoundRect(x - 2, y - 2, gaugeWidth + 4, gaugeHeight + 4, radius + 4, radius + 4);
            graphics.fillArc(bulbX - 2, bulbY - 2, bulbSize + 4, bulbSize + 4, 0, 360);
            graphics.setColor(0);
            graphics.fillRoundRect(x, y, gaugeWidth, gaugeHeight, radius, radius);
            graphics.setColor(fillColor);
            graphics.fillRoundRect(x, y + (gaugeHeight - fillHeight), gaugeWidth, fillHeight, radius, radius);
            graphics.fillArc(bulbX, bulbY, bulbSize, bulbSize, 0, 360);
            graphics.setColor(16777215);
            graphics.drawArc(bulbX + 2, bulbY + 2, bulbSize - 6, bulbSize - 6, 110, 120);
            for (int column = 0; column < 4; column++) {
                int visible = (GameScreen.hudFlags & 1) != 0 ? 1 : 0;
                int iconX = slotX[column];
                int iconY = this.slotY;
                int wrapped;
                // Rotates the 8 slots so the selected column shows slot slotScroll. Only one +8 is
                // added, so the difference must be at least -8 for slot to land in 0..7. For
                // example, slotScroll 1, selectedSlot 3 and column 0 give -2, which becomes 6.
                if ((wrapped = slotScroll - selectedSlot + column) < 0) {
                    wrapped += 8;
                }
                int slot = wrapped % 8;
                int levels = GameScreen.slotLevels[keyMap[slot]];
                int slotMask = 1 << slot;
                int icon = slotIcons[keyMap[slot]];
                if ((GameScreen.hudFlags & 2) != 0 && (GameScreen.unlockedSlots & slotMask) != 0) {
                    visible &= blinkOn;
                }
                if ((GameScreen.hudFlags & 4) != 0 && (GameScreen.newSlots & slotMask) != 0) {
                    visible &= blinkOn;
                }
                if (visible != 0) {
                    // Icon frames sit in groups of 8: +8 for unlocked, +16 for selected while the
                    // focus is not on the selector, and +8 more with flag 0x800.
                    if ((GameScreen.unlockedSlots & slotMask) != 0) {
                        icon += 8;
                        if (column == selectedSlot && focusArea != 2) {
                            icon += 16;
                            if ((GameScreen.hudFlags & 0x800) != 0) {
                                icon += 8;
                            }
                        }
                    } else if (column == selectedSlot && focusArea != 2) {
                        icon += 16;
                    }
                    int frame = hudSprites.frameIndex("icon", icon);
                    hudSprites.drawFrame(graphics, frame, iconX, iconY, false);
                    int pipX = iconX + pipOffsetX;
                    int pipY = iconY + pipOffsetY;
                    for (int pip = 0; pip < levels; pip++) {
                        // Pips use frames 2, 1, 0 in turn, so levels is expected to be at most 3.
                        hudSprites.drawFrame(graphics, 2 - pip, pipX, pipY, false);
                        pipX += pipSpacing;
                    }
                }
            }
            if ((GameScreen.hudFlags & 0x100) != 0) {
                int selectorVisible = 1;
                if ((GameScreen.hudFlags & 0x200) != 0) {
                    selectorVisible = blinkOn;
                }
                if (selectorVisible != 0) {
                    if (focusArea == 2) {
                        int highlight = 0;
                        if ((GameScreen.hudFlags & 0x800) != 0) {
                            highlight++;
                        }
                        int frame = hudSprites.frameIndex("hl", highlight);
                        hudSprites.drawFrame(graphics, frame, selectorX, selectorY, false);
                    }
                    selectorAnim.draw(graphics, selectorX, selectorY);
                }
            }
            int hintsVisible = 1;
            if ((GameScreen.hudFlags & 0x80) != 0) {
                hintsVisible = blinkOn;
            }
            if ((GameScreen.hudFlags & 0x10) != 0) {
                GameScreen.hudIcons.drawFrame(graphics, 0, leftArrowX, arrowY, false);
                GameScreen.hudIcons.drawFrame(graphics, 1, rightArrowX, arrowY, false);
            }
            if (hintsVisible != 0) {
                if ((GameScreen.hudFlags & 0x20) != 0) {
                    GameScreen.hudIcons.drawFrame(graphics, 2, leftHintX, leftHintY, false);
                }
                if ((GameScreen.hudFlags & 0x40) != 0) {
                    GameScreen.hudIcons.drawFrame(graphics, 3, rightHintX, rightHintY, false);
                }
            }
        }
    }

    // Moves the energy toward its target (down by 50 per second, up by 100 per second); true once reached.
    private static boolean stepEnergy(int elapsedMillis) {
        int current = GameScreen.energy;
        int next;
        if (GameScreen.targetEnergy - GameScreen.energy < 0) {
            next = MathUtil.max(current - elapsedMillis * 50 / 1000, GameScreen.targetEnergy);
        } else {
            next = MathUtil.min(current + elapsedMillis * 100 / 1000, GameScreen.targetEnergy);
        }
        GameScreen.energy = next;
        if (GameScreen.targetEnergy == next) {
            return true;
        }
        return false;
    }

    private static boolean isPaletteSettled() {
        if (GameScreen.paletteLevel - GameScreen.targetPalette == 0) {
            return true;
        }
        return false;
    }

    /**
     * paletteLevel is split into a palette index and a blend percentage. For example, 250 blends
     * palettes[2] and palettes[3] at 50. A nonzero fraction needs palettes[index + 1] to exist. If
     * palettes[0] is null, the previous currentPalette is reused.
     */
    private void updatePalette() {
        if (palettes[0] != null) {
            int index = GameScreen.paletteLevel / 100;
            int fraction;
            if ((fraction = GameScreen.paletteLevel % 100) <= 0) {
                currentPalette = palettes[index];
            } else {
                currentPalette = PaletteUtil.blend(palettes[index], palettes[index + 1], fraction);
            }
        }
        Image image;
        if ((image = Layer.createImage(imageData, currentPalette)) == null) {
            // retry once after freeing memory
            System.gc();
            try {
                Thread.sleep(20L);
            } catch (Exception e) {}
            image = Layer.createImage(imageData, currentPalette);
        }
        // If both attempts fail, the layer keeps its previous image.
        if (image != null) {
            backgroundLayer.image = image;
        }
        // The overlay shows only above level 850.
        overlayVisible = GameScreen.paletteLevel > 850;
    }

    /**
     * The index argument is not read; the animation comes from GameScreen.animationId. When
     * jumping, an animation with no frames gets frame 0.
     */
    public final void selectAnimation(int index, boolean jumpToLastFrame) {
        this.iconAnim.setAnimation(animationNames[GameScreen.animationId]);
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

    private void showMessage(char[] text) {
        // A null text hides the box instead of showing an empty message.
        if (text == null) {
            textBox.hide();
            return;
        }
        int left = textBox.frameSprites.width;
        textBox.setText(text, null, left, 3, 176 - left - 3, 104, 1);
        textBox.setStyle(4);
        textBox.setCursor(GameScreen.messageStyle, GameScreen.messageMode);
    }

    /**
     * Anchor 20 is TOP|LEFT and 36 is BOTTOM|LEFT, so the two marks sit at the top and bottom
     * edges and the track lies between them. With total 0 no track is drawn.
     */
    private void drawScrollbar(Graphics graphics, int x, int y, int width, int height, boolean showUp, boolean showDown, int first, int visible, int total) {
        if (showUp) {
            textFont.drawChars(graphics, scrollUpMark, 0, scrollUpMark.length, x, y, 20);
        }
        if (showDown) {
            textFont.drawChars(graphics, scrollDownMark, 0, scrollDownMark.length, x, y + height, 36);
        }
        if ((showUp || showDown) && total != 0) {
            int markHeight = textFont.lineHeight;
            int trackY = y + markHeight;
            int trackHeight = height - (markHeight << 1);
            graphics.setColor(0);
            graphics.fillRect(x, trackY, width, trackHeight);
            graphics.setColor(16777215);
            // The thumb is proportional to the visible window. For example, trackHeight 100, first
            // 10, visible 5 and total 50 give a thumb from trackY+20 that is 10 high.
            int thumbY = trackY + trackHeight * first / total;
            graphics.fillRect(x, thumbY, width, trackY + trackHeight * (first + visible) / total - thumbY);
        }
    }

    private char[][] wrapText(char[] text, char[][] lines, int flags, int layout, int selection) {
        int width;
        if (!GreenChallenge.a(4096, flags) && selection != -1) {
            width = 171 - marginWidth;
        } else {
            width = 174;
        }
        if (layout == 8) {
            width = (width - GameScreen.hudIcons.frameWidth(0) * 2) - sidePanel.width;
        } else if (layout == 12) {
            width -= GameScreen.hudIcons.frameWidth(28);
        } else if (layout == 13) {
            width -= GameScreen.hudIcons.frameWidth(0) * 2;
        }
        return layoutLine(textFont, text, width, lines);
    }

    /**
     * 0xd keeps the HCENTER, LEFT and RIGHT bits, and 0x32 keeps VCENTER, TOP and BOTTOM. Vertical
     * placement is applied here to the whole block, and each line is then drawn TOP-anchored. For
     * example, 3 lines with lineHeight 12 step 15 and total 42. An empty range returns -3.
     */
    private static int drawLines(Graphics graphics, char[][] lines, int from, int to, TextRenderer font, int x, int y, int width, int anchor) {
        if (to > lines.length) {
            to = lines.length;
        }
        int horizontal = anchor & 0xd;
        int vertical = anchor & 0x32;
        int lineStep = font.lineHeight + 3;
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
        return totalHeight;
    }

    /**
     * Fields must be read in exactly the order writeState writes them. Any change to one method
     * must be matched in the other, or every later value shifts.
     */
    private void readState(DataInputStream stream) throws IOException {
        for (int slot = 0; slot < 16; slot++) {
            GameScreen.slotScores[slot] = stream.readInt();
            GameScreen.slotLevels[slot] = stream.readInt();
            GameScreen.slotStates[slot] = stream.readByte();
            GameScreen.slotTimes[slot] = stream.readInt();
        }
        GameScreen.energy = stream.readInt();
        GameScreen.targetEnergy = stream.readInt();
        GameScreen.unlockedSlots = stream.readInt();
        GameScreen.messageMode = stream.readInt();
        GameScreen.totalScore = stream.readInt();
        GameScreen.paletteLevel = stream.readInt();
        GameScreen.coins = stream.readInt();
        GameScreen.hudFlags = stream.readInt();
        GameScreen.dayCount = stream.readInt();
        profileName = stream.readUTF().toCharArray();
        int count = stream.readInt();
        entryNames = new char[count][];
        entryValues = new int[count];
        for (int entry = 0; entry < count; entry++) {
            entryNames[entry] = stream.readUTF().toCharArray();
            entryValues[entry] = stream.readInt();
        }
        cachedText = stream.readUTF().toCharArray();
        cachedTextId = stream.readInt();
        GameScreen.stage = stream.readInt();
        for (int n = 0; n < GameScreen.records.length; n++) {
            GameScreen.records[n] = stream.readInt();
        }
        for (int n = 0; n < GameScreen.scoreHistory.length; n++) {
            GameScreen.scoreHistory[n] = stream.readShort();
        }
        for (int n = 0; n < GameScreen.moneyHistory.length; n++) {
            GameScreen.moneyHistory[n] = stream.readShort();
        }
        GameScreen.playCount = stream.readInt();
        GameScreen.bestScore = stream.readInt();
        GameScreen.bestStreak = stream.readInt();
        GameScreen.streak = stream.readInt();
        GameScreen.bonus = stream.readInt();
        GameScreen.playTime = stream.readLong();
    }

    /**
     * This changes live state as well as writing it, because newSlots are merged into
     * unlockedSlots. profileName must be non-null, and entryNames needs at least
     * entryValues.length entries. writeUTF fails for strings over 65535 encoded bytes.
     */
    private boolean writeState(DataOutputStream stream) throws IOException {
        for (int slot = 0; slot < 16; slot++) {
            stream.writeInt(GameScreen.slotScores[slot]);
            stream.writeInt(GameScreen.slotLevels[slot]);
            stream.writeByte(GameScreen.slotStates[slot]);
            stream.writeInt(GameScreen.slotTimes[slot]);
        }
        // newly unlocked slots are stored as unlocked
        if (GameScreen.newSlots != 0) {
            GameScreen.unlockedSlots |= GameScreen.newSlots;
        }
        stream.writeInt(GameScreen.energy);
        stream.writeInt(GameScreen.targetEnergy);
        stream.writeInt(GameScreen.unlockedSlots);
        stream.writeInt(GameScreen.messageMode);
        stream.writeInt(GameScreen.totalScore);
        stream.writeInt(GameScreen.paletteLevel);
        stream.writeInt(GameScreen.coins);
        stream.writeInt(GameScreen.hudFlags);
        stream.writeInt(GameScreen.dayCount);
        stream.writeUTF(new String(profileName));
        int count = entryValues == null ? 0 : entryValues.length;
        stream.writeInt(count);
        for (int entry = 0; entry < count; entry++) {
            stream.writeUTF(new String(entryNames[entry]));
            stream.writeInt(entryValues[entry]);
        }
        // The text written here is rebuilt by buildCachedText, not taken from the cachedText
        // field.
        stream.writeUTF(new String(buildCachedText(false)));
        stream.writeInt(cachedTextId);
        stream.writeInt(GameScreen.stage);
        for (int n = 0; n < GameScreen.records.length; n++) {
            stream.writeInt(GameScreen.records[n]);
        }
        for (int n = 0; n < GameScreen.scoreHistory.length; n++) {
            stream.writeShort(GameScreen.scoreHistory[n]);
        }
        for (int n = 0; n < GameScreen.moneyHistory.length; n++) {
            stream.writeShort(GameScreen.moneyHistory[n]);
        }
        stream.writeInt(GameScreen.playCount);
        stream.writeInt(GameScreen.bestScore);
        stream.writeInt(GameScreen.bestStreak);
        stream.writeInt(GameScreen.streak);
        stream.writeInt(GameScreen.bonus);
        stream.writeLong(GameScreen.playTime);
        return true;
    }

    /**
     * In phase 9 the game is only marked suspended, and phase 8 is exited. Phase 5 on screens 1, 3
     * and 5 pushes phase 12 and remembers the screen to return to. Other phases are left alone.
     */
    private void pause() {
        int state;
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
            suspended = true;
            return;
        }
        exitCurrentState();
    }

    // Shifts the challenge timers by the time spent paused.
    private void resume(long now, long pausedFor) {
        suspended = false;
        if (GreenChallenge.a != null) {
            for (int n = 0; n < GreenChallenge.a.length; n++) {
                GreenChallenge.a[n] += pausedFor;
                // Zero entries of b are left at zero. Entries still in the future are reset to now
                // + pausedFor, and past ones are shifted by pausedFor.
                if (GreenChallenge.b[n] != 0L) {
                    if (now < GreenChallenge.b[n]) {
                        GreenChallenge.b[n] = now + pausedFor;
                    } else {
                        GreenChallenge.b[n] += pausedFor;
                    }
                }
            }
        }
    }

    /**
     * A null code throws NullPointerException. Unknown codes do nothing.
     */
    public void handleCheatCode(String cheatCode) {
        if (cheatCode.equals("#3000")) {
            cachedText = null;
            saveGame(-1);
            return;
        }
        if (cheatCode.equals("#6736")) {
            GameScreen.applyCheat();
            return;
        }
        if (cheatCode.equals("#3767")) {
            cheatsOn = !cheatsOn;
        }
    }

    public final void replaceTopState(int state) {
        // No bounds check is made. A push past the end of stateStack, or a pop at cursorRow 0,
        // throws ArrayIndexOutOfBoundsException. Every change reports addEvent(old top, new top).
        int previous = stateStack[cursorRow];
        stateStack[cursorRow] = state;
        addEvent(previous, state);
    }

    private void pushState(int state) {
        int previous = stateStack[cursorRow];
        cursorRow++;
        stateStack[cursorRow] = state;
        addEvent(previous, state);
    }

    private int popState() {
        // The popped phase is reported first, then the phase now on top.
        addEvent(stateStack[cursorRow], stateStack[--cursorRow]);
        return stateStack[cursorRow];
    }

    private int getPhase() {
        return stateStack[cursorRow];
    }
}
