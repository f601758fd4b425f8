/*
 * Runs level play, grading and score bookkeeping on top of GameScreen, with per-level tables of
 * best scores, stars, saved progress and start and finish counts shared as statics through the
 * single instance. resetEntry builds a LevelScreen for currentLevel and restores its progress.
 * Each onSetup applies toggled actions and advances that screen by the change in timer 1. onClose
 * turns the final score into stars, unlock bits and achievement tiers, then saves and moves to
 * state 3. Messages of the form "#" plus a code toggle entries of pendingActions, which the next
 * onSetup consumes. Paint methods draw the screen, an energy bar and a four-digit score, and
 * buildReport and buildSaveString turn the tables into text.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameCanvas2 extends GameScreen implements GameListener, Runnable {

    /**
     * Set by the public constructor; getText, isKeyDown2, processPendingActions and peekValue
     * dereference it, so they may run only after a GameCanvas2 exists.
     */
    public static GameCanvas2 instance;
    /**
     * Index i here pairs with index i of pendingActions: the constructor registers "#" plus each
     * value as a shortcut, and onMessage matches incoming messages against those same strings.
     */
    private static int[] hashCodes;
    /**
     * Toggled by onMessage and cleared by processPendingActions when acted on.
     */
    private static boolean[] pendingActions;
    /**
     * -1 means no tick has been read since the last resetEntry, which makes onSetup use a delta of
     * 0.
     */
    private static long lastTickTime = -1;
    private static long currentTickTime = -1;
    private static boolean soundEnabled2 = true;

    public static int currentLevel;
    /**
     * -1 marks level indices outside GameScreen.slotIndices (set by the constructor), and
     * totalScore skips those entries.
     */
    public static int[] bestScores = new int[16];
    public static int[] savedProgress = new int[16];
    public static int[] levelStars = new int[16];
    public static int progressPercent;
    public static int roundCounter;
    public static boolean introPending = true;
    public static byte[] flags = new byte[16];
    public static int unlockMask;
    public static int lastUnlockBit;
    public static int maxEnergy;
    public static int ratingLevel = 15;
    public static int lastStatus;
    public static int bonusPoints;
    public static int timeLimit;
    public static int volumeLevel;
    public static int lastSelection;
    public static int nextMessage = 1;
    public static int achievementFlags = 0;
    public static LevelScreen hud;
    public static int[] slotCounts = new int[16];
    /**
     * Both count tables start at -1 for non-slot levels, so the first increment of such a level
     * gives 0.
     */
    public static short[] startCounts = new short[16];
    public static short[] finishCounts = new short[16];
    public static int coinsCollected;
    public static int itemsUsed;
    public static int enemiesDefeated;
    public static int hintsUsed;
    public static int retries;
    public static long installTime;
    public static int pendingIndex;

    public static boolean isSoundEnabled() {
        return soundEnabled2;
    }

    /**
     * Scans all 16 entries and is true when any flags byte is nonzero, for example after
     * unlockAllStages.
     */
    public static boolean hasAnyProgress() {
        boolean found = false;
        for (int i = 0; i < 16; i++) {
            if (flags[i] != 0) {
                found = true;
            }
        }
        return found;
    }

    /**
     * With bestScores {-1, 40, 25, -1, ...} and every other entry -1, the total is 65.
     */
    public static int totalScore() {
        int total = 0;
        for (int i = 0; i < bestScores.length; i++) {
            if (bestScores[i] != -1) {
                total += bestScores[i];
            }
        }
        return total;
    }

    /**
     * Minimum number of levels at a given star count needed for each achievement tier in onClose.
     */
    private static int achievementThreshold = 2;
    public static int achievementTier = 0;

    /**
     * attachHud computes these layout fields once and paintHud reads them; until attachHud runs,
     * hudTarget is null and paintHud draws nothing.
     */
    private int hudBarWidth;
    private int hudBarHeight;
    private int hudBarX;
    private int hudDigitX;
    private int hudDigitY;
    private int hudDigitYStart;
    private int hudBarLeft;
    private int hudBarTop;
    private int hudBarFullWidth;
    private int hudBarColor;
    private int hudMaxValue;
    private LevelScreen hudTarget;
    private LevelScreen currentLevelScreen;
    /**
     * Bit 1 turns on the energy bar and bit 2 the score box in paintHud; attachHud sets 7.
     */
    private int hudFlags = 0;

    static {
        int[] table = {27, -1, 27, -1, 27, -1, 26, -1, 26, -1, 26, -1, 26, -1, 26, -1, 26, -1, 26, -1, 25, -1, 25, -1, 25,
                -1, 25, -1, 25, -1, 25, -1, 25, -1, 25, -1};
        hashCodes = new int[]{
                4946, 5673, 5433, 8398, 3228, 5385, 7687, 4272
        };
        pendingActions = new boolean[8];
    }

    /**
     * Seeds LevelScreen's random source from the clock, then loads the HUD sprite sheet into the
     * static hud that paintHud draws frames 4 to 14 from.
     */
    public final void loadAssets() {
        LevelScreen.seedRandom(System.currentTimeMillis());
        hud = new LevelScreen(this, false);
        hud.loadAnimation("/hud.png", "/hud.dat", "/hud.ani");
        hud.loadState(34);
        new LevelScreen((TextEntryCanvas) this);
    }

    /**
     * Example: level 20 gives volumeLevel 180, which is passed to LevelScreen.clamp with bounds 0
     * and 900; bonusPoints is copied only on restart.
     */
    public static void setPlayerLevel(int level, boolean restart) {
        timeLimit = level;
        volumeLevel = level * 9;
        volumeLevel = LevelScreen.clamp(volumeLevel, 0, 900);
        if (restart) {
            bonusPoints = volumeLevel;
        }
    }

    // Time on timer 1, measured up to now while the timer is still running.
    public static long elapsedTime() {
        if (TextEntryCanvas.timerStopTimes[1] == 0L) {
            return TextEntryCanvas.currentTime() - TextEntryCanvas.timerStartTimes[1];
        }
        return TextEntryCanvas.timerStopTimes[1] - TextEntryCanvas.timerStartTimes[1];
    }

    /**
     * Only records the level; resetEntry reads currentLevel when the next level starts.
     */
    public static void enqueueEvent(int level) {
        currentLevel = level;
    }

    protected static char[] getText(int id) {
        return ((TextEntryCanvas) instance).getStringResource(id);
    }

    /**
     * Each flag is cleared before its effect, so an action applies once, even when no level screen
     * exists to receive it. Action 1 disables before action 0 enables, so if both are set in the
     * same frame the screen ends enabled. Action 4 is only cleared.
     */
    public static void processPendingActions() {
        if (pendingActions[1]) {
            pendingActions[1] = false;
            if (instance.currentLevelScreen != null) {
                instance.currentLevelScreen.setEnabled(false);
            }
        }

        if (pendingActions[0]) {
            pendingActions[0] = false;
            if (instance.currentLevelScreen != null) {
                instance.currentLevelScreen.setEnabled(true);
            }
        }

        if (pendingActions[4]) {
            pendingActions[4] = false;
        }

        if (pendingActions[6]) {
            pendingActions[6] = false;
            if (instance.currentLevelScreen != null) {
                instance.currentLevelScreen.score += 20;
            }
        }

        if (pendingActions[7]) {
            pendingActions[7] = false;
            System.gc();
            System.gc();
        }

        if (pendingActions[2]) {
            pendingActions[2] = false;
            if (instance.currentLevelScreen != null) {
                instance.currentLevelScreen.energy = 10000;
            }
        }
    }

    /**
     * Without a level screen the whole canvas is filled white (16777215 is 0xFFFFFF).
     */
    protected final void paintOverlay(Graphics graphics) {
        if (currentLevelScreen != null) {
            currentLevelScreen.paint(graphics);
            ((TextEntryCanvas) this).leftSoftKey.paint(graphics, 0);
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, ((TextEntryCanvas) this).canvasWidth,
                    ((TextEntryCanvas) this).canvasHeight);
        }
    }

    /**
     * Empty; the public constructor chains here and then does all the setup.
     */
    GameCanvas2(boolean v) {
    }

    public GameCanvas2() {
        this(false);
        int[] thresholds = new int[]{
                100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 0
        };
        instance = this;
        currentLevelScreen = null;

        // Marks every level unplayed, with score and counts at -1 and progress and stars at 0; the
        // next loop sets the slot levels to 0.
        int i;
        for (i = 0; i < 16; ++i) {
            savedProgress[i] = 0;
            levelStars[i] = 0;
            bestScores[i] = -1;
            startCounts[i] = -1;
            finishCounts[i] = -1;
        }

        for (i = 0; i < GameScreen.slotIndices.length; ++i) {
            bestScores[GameScreen.slotIndices[i]] = 0;
            startCounts[GameScreen.slotIndices[i]] = 0;
            finishCounts[GameScreen.slotIndices[i]] = 0;
        }

        // Same defaults as peekValue, except that currentLevel starts at 12 here instead of 0.
        roundCounter = 0;
        unlockMask = 3;
        lastUnlockBit = 0;
        ratingLevel = 15;
        lastStatus = 0;
        timeLimit = 20;
        bonusPoints = 0;
        maxEnergy = 15;
        currentLevel = 12;

        // Registers the eight "#" plus code strings so that onMessage can receive them.
        for (i = 0; i < 8; ++i) {
            ((TextEntryCanvas) this).addShortcut(new StringBuffer().append("#")
                    .append(hashCodes[i]).toString());
        }
    }

    /**
     * Each tick shifts the previous reading into lastTickTime, reads timer 1 and applies pending
     * actions, and the level advances only while the left soft key is inactive. Example: readings
     * 1000 then 1040 give update(40); the first tick after resetEntry gives update(0).
     */
    protected final void onSetup() {
        lastTickTime = currentTickTime;
        currentTickTime = elapsedTime();
        processPendingActions();
        if (!((TextEntryCanvas) this).leftSoftKey.isActive()) {
            if (this.currentLevelScreen != null) {
                this.currentLevelScreen.elapsed = elapsedTime();
                LevelScreen screen = this.currentLevelScreen;
                long delta = 0L;
                if (lastTickTime != -1L) {
                    delta = currentTickTime - lastTickTime;
                }

                screen.update((int) delta);
            }
        }
    }

    /**
     * Dropping the screen makes paintOverlay fall back to white and stops onSetup from updating a
     * level.
     */
    protected final void onRefresh() {
        if (this.currentLevelScreen != null) {
            this.currentLevelScreen = null;
        }
    }

    /**
     * Resets the tick sentinels so the first onSetup delta is 0. Only levels 7 and 12 get a new
     * LevelScreen; for any other level currentLevelScreen keeps whatever it held.
     */
    protected final void resetEntry() {
        lastTickTime = -1L;
        currentTickTime = -1L;
        switch (currentLevel) {
            case 7:
                this.currentLevelScreen = new LevelScreen(35);
                break;
            case 12:
                this.currentLevelScreen = new LevelScreen(64);
        }

        if (this.currentLevelScreen != null) {
            // Saved progress is restored before reset and start run.
            this.currentLevelScreen.progress = savedProgress[currentLevel];
            this.currentLevelScreen.reset();
            this.currentLevelScreen.start();
        }

        // Counted even when no screen was created; for a non-slot level the first start turns -1
        // into 0.
        ++startCounts[currentLevel];
    }

    /**
     * Needs a non-null currentLevelScreen. It records the finish, clears the soft key, stores
     * progress and saves state 1, which are the same steps onClose performs without any grading.
     */
    public final void onLayout() {
        ++finishCounts[currentLevel];
        ((TextEntryCanvas) this).leftSoftKey.clear();
        ((TextEntryCanvas) this).leftSoftKey.reset();
        savedProgress[currentLevel] = this.currentLevelScreen.progress;
        ((TextEntryCanvas) this).saveState(1);
    }

    /**
     * Only the first matching code is toggled, and other messages only reach super. A second
     * identical message before the next onSetup cancels the first.
     */
    public final void onMessage(String message) {
        super.onMessage(message);

        int i = 0;
        while (i < 8) {
            if (message.equals(new StringBuffer().append("#")
                    .append(hashCodes[i]).toString())) {
                boolean[] actions = pendingActions;
                int index = i;
                boolean toggled;
                if (!pendingActions[i]) {
                    toggled = true;
                } else {
                    toggled = false;
                }

                actions[index] = toggled;
                break;
            }

            ++i;
        }

    }

    /**
     * Bar width is hudBarFullWidth * energy / hudMaxValue, e.g. 168 * 50 / 100 = 84. Three rounded
     * rects are drawn: a border 2 px larger on every side, the track at full width, then the fill
     * at current width, with corner radius half the bar height.
     */
    public final void paintHud(Graphics graphics) {
        if (this.hudTarget != null) {
            if ((this.hudFlags & 1) != 0) {
                this.hudBarWidth = this.hudBarFullWidth
                        * ((LevelScreen) this.hudTarget).energy / this.hudMaxValue;
                int color = this.hudBarColor;
                int radius = this.hudBarHeight >> 1;
                graphics.setColor(2846523);
                graphics.fillRoundRect(this.hudBarLeft - 2, this.hudBarTop - 2,
                        this.hudBarFullWidth + 4, this.hudBarHeight + 4,
                        radius + 4, radius + 4);
                graphics.setColor(6856017);
                graphics.fillRoundRect(this.hudBarLeft, this.hudBarTop,
                        this.hudBarFullWidth, this.hudBarHeight, radius, radius);
                graphics.setColor(color);
                graphics.fillRoundRect(this.hudBarLeft, this.hudBarTop,
                        this.hudBarWidth, this.hudBarHeight, radius, radius);
            }

            if ((this.hudFlags & 2) != 0) {
                hud.drawFrame(graphics, 14, this.hudBarX,
                        this.hudDigitY, false);
                int score = this.hudTarget.score;
                int digitX = this.hudDigitX;
                int digitY = this.hudDigitYStart;
                // Example: score 1234 draws 4, 3, 2, 1 from right to left. Score 56 shows as 0056
                // because digit 0 uses frame 4, and a score above 9999 shows only its last four
                // digits.
                int digit = score % 10;
                score /= 10;

                // Four digits, drawn from the lowest one leftwards.
                for (int i = 0; i < 4; ++i) {
                    hud.drawFrame(graphics, digit + 4, digitX,
                            digitY, false);
                    digit = score % 10;
                    score /= 10;
                    // Each step moves left by the width of frame 4.
                    digitX -= hud.frameWidth(4);
                }
            }
        }
    }

    /**
     * The second argument is ignored. The bar is 70% of screen width and 3% of its height after
     * LevelScreen.scale, centred because the shift applies after the subtraction, with its top at
     * 93% of the height. For width 240 and a scaled width of 168, hudBarLeft is 36. The score box
     * sits half a frame-14 width plus 2% of the width in from the right edge, and the digits start
     * 1.5 digit widths to its right.
     */
    public final void attachHud(LevelScreen screen, int unused) {
        this.hudTarget = screen;
        this.hudFlags = 7;
        this.hudBarFullWidth = LevelScreen
                .scale(screen.width * 70 / 100);
        this.hudBarHeight = LevelScreen.scale(screen.height * 3 / 100);
        this.hudBarLeft = screen.width - this.hudBarFullWidth >> 1;
        this.hudBarTop = screen.height * 93 / 100;
        this.hudBarX = screen.width
                - (hud.frameWidth(14) / 2 + (screen.width << 1)
                / 100);
        this.hudDigitY = hud.frameHeight(14) / 2 + (
                screen.height << 1) / 100;
        this.hudDigitX =
                this.hudBarX + hud.frameWidth(4) * 3 / 2;
        this.hudDigitYStart = this.hudDigitY;
        // Energy is shown on a 0 to 100 scale.
        this.hudMaxValue = 100;
        this.hudBarColor = 16380928;
    }

    public static boolean isKeyDown2(int key) {
        return ((TextEntryCanvas) instance).isKeyDown(key);
    }

    /**
     * Needs a non-null currentLevelScreen. A score at or above passScore grades the level and sets
     * message 20; otherwise lastStatus becomes 7 and message 31.
     */
    public final void onClose() {
        // Bits 4096 and 1 are set together, and only the first time.
        if ((achievementFlags & 4096) == 0) {
            achievementFlags |= 4096 + 1;
        }

        if (this.currentLevelScreen.score >= ((LevelScreen) currentLevelScreen).passScore) {
            // On the first pass of a level with 0 stars, lastUnlockBit gets the lowest clear bit
            // of unlockMask: 4 with the default mask 3, and 0 once all eight bits are set.
            // unlockMask itself is left unchanged.
            if (levelStars[currentLevel] == 0) {
                for (int i = 0; i < 8; ++i) {
                    int bit = 1 << i;
                    if ((unlockMask & bit) == 0) {
                        lastUnlockBit = bit;
                        break;
                    }

                    lastUnlockBit = 0;
                }
            }

            // Stars only rise. A 3-star level that scores just over passScore keeps 3 stars, and
            // lastStatus is left unchanged.
            if (this.currentLevelScreen.score < ((LevelScreen) currentLevelScreen).topScore) {
                if (this.currentLevelScreen.score >= ((LevelScreen) currentLevelScreen).goodScore
                        && levelStars[currentLevel] != 3) {
                    levelStars[currentLevel] = 2;
                    lastStatus = 2;
                } else if (levelStars[currentLevel] != 3
                        && levelStars[currentLevel] != 2) {
                    levelStars[currentLevel] = 1;
                    lastStatus = 1;
                }
            } else {
                levelStars[currentLevel] = 3;
                lastStatus = 3;
            }

            ratingLevel = 15;
            ((GameScreen) this).playSprite(8, true);
            nextMessage = 20;
        } else {
            lastStatus = 7;
            ratingLevel = 15;
            ((GameScreen) this).playSprite(8, true);
            nextMessage = 31;
        }

        // Counts over all 16 levels: levels with any stars, with at least 2, and with 3.
        int twoStarLevels = 0;
        int threeStarLevels = 0;
        int playedLevels = 0;
        int i = 0;
        savedProgress[currentLevel] = this.currentLevelScreen.progress;
        while (i < 16) {
            if (levelStars[i] != 0) {
                ++playedLevels;
                if (levelStars[i] >= 2) {
                    ++twoStarLevels;
                }

                if (levelStars[i] >= 3) {
                    ++threeStarLevels;
                }
            }

            ++i;
        }

        // Each tier is granted once, tracked by its bit in achievementFlags. If several are first
        // reached in one call, the last one sets achievementTier, and message 35 replaces 20 or
        // 31.
        if (playedLevels >= achievementThreshold && (achievementFlags & 65536) == 0) {
            achievementFlags |= 65536;
            nextMessage = 35;
            achievementTier = 1;
        }

        if (twoStarLevels >= achievementThreshold && (achievementFlags & 131072) == 0) {
            achievementFlags |= 131072;
            nextMessage = 35;
            achievementTier = 2;
        }

        if (threeStarLevels >= achievementThreshold && (achievementFlags & 262144) == 0) {
            achievementFlags |= 262144;
            nextMessage = 35;
            achievementTier = 3;
        }

        // Because non-slot levels hold -1, any score of 0 or more replaces that value.
        if (this.currentLevelScreen.score > bestScores[currentLevel]) {
            bestScores[currentLevel] = this.currentLevelScreen.score;
        }

        ((TextEntryCanvas) this).leftSoftKey.clear();
        ((TextEntryCanvas) this).leftSoftKey.reset();
        ((TextEntryCanvas) this).saveState(1);
        ((GameScreen) this).goToState(3);
    }

    /**
     * Enabling sound stops timer 1 and disabling starts it, so elapsedTime and the onSetup delta
     * follow this setting.
     */
    public static void setSoundEnabled(boolean v) {
        if (v) {
            TextEntryCanvas.stopTimer(1);
        } else {
            TextEntryCanvas.startTimer(1);
        }

        soundEnabled2 = v;
    }

    /**
     * Each slot adds stars * 8 / slot count, rounded down per term. Example: 4 slots with 3 stars
     * each add 6 apiece, so rating is 24; with no stars it is 0.
     */
    public static void isBarAnimationDone() {
        int rating = 0;

        int i;
        for (i = 0; i < GameScreen.slotIndices.length; ++i) {
            rating += levelStars[GameScreen.slotIndices[i]] * 8 / GameScreen.slotIndices.length;
        }

        ratingLevel = rating;
    }

    /**
     * Example: 4 slots with 6 stars in total give 15 + 6 * 85 / 12 = 57; no stars give 100 and all
     * three stars give 15. slotIndices must not be empty, or the division throws
     * ArithmeticException.
     */
    public static void refreshPalette() {
        int starSum = 0;
        int maxStars = GameScreen.slotIndices.length * 3;

        for (int i = 0; i < GameScreen.slotIndices.length; ++i) {
            starSum += levelStars[GameScreen.slotIndices[i]];
        }

        progressPercent = 15 + (maxStars - starSum) * 85 / maxStars;
    }

    /**
     * Raises each level's stars by one, capped at 3, rather than setting them to 3. It also sets
     * all eight unlock bits and the low four bits of every flags byte.
     */
    public static void unlockAllStages() {
        unlockMask = 255;

        int i;
        for (i = 0; i < 16; ++i) {
            if (levelStars[i] < 3) {
                ++levelStars[i];
            }
        }

        for (i = 0; i < flags.length; ++i) {
            flags[i] = (byte) (flags[i] | 15);
        }

        lastSelection = -1;
    }

    /**
     * Resets progress to defaults and then resets the menu cursor and deadline on instance. Unlike
     * the constructor, it sets bestScores to 0 for every level and leaves startCounts and
     * finishCounts as they are.
     */
    public static void peekValue() {
        for (int i = 0; i < 16; ++i) {
            savedProgress[i] = 0;
            levelStars[i] = 0;
            flags[i] = 0;
            bestScores[i] = 0;
        }

        for (int i = 0; i < GameScreen.slotIndices.length; ++i) {
            bestScores[GameScreen.slotIndices[i]] = 0;
        }

        lastSelection = 0;
        roundCounter = 0;
        unlockMask = 3;
        lastUnlockBit = 0;
        ratingLevel = 15;
        lastStatus = 0;
        timeLimit = 20;
        bonusPoints = 0;
        maxEnergy = 15;
        progressPercent = 15;
        currentLevel = 0;
        nextMessage = 1;
        achievementTier = 0;
        achievementFlags = 0;
        GameCanvas2 screen = instance;
        screen.playSprite(8, true);
        screen.cursorIndex = roundCounter;
        screen.cursorRow = 0;
        screen.menuState = 0;
        screen.deadline = ((GameScreen) instance).frameTime;
    }

    public static char[] buildReport() {
        // Maps a level index to a string resource id, with -1 where a level has no label;
        // getStringResource is called only for indices in slotIndices.
        int[] textIds = new int[16];
        textIds[0] = -1;
        textIds[1] = -1;
        textIds[2] = -1;
        textIds[3] = -1;
        textIds[4] = 65597;
        textIds[5] = -1;
        textIds[6] = 65602;
        textIds[7] = 65603;
        textIds[8] = 65598;
        textIds[9] = 65601;
        textIds[10] = -1;
        textIds[11] = -1;
        textIds[12] = 65599;
        textIds[13] = 65600;
        textIds[14] = -1;
        int i = 0;
        String report = "";
        int total = 0;
        textIds[15] = 65604;

        // Each slot adds a line "label:  score" and a blank line; the sum is then written after
        // string 40.
        for (; i < GameScreen.slotIndices.length; ++i) {
            total += bestScores[GameScreen.slotIndices[i]];
            report = new StringBuffer()
                    .append(report)
                    .append(String.valueOf(((TextEntryCanvas) instance)
                            .getStringResource(textIds[GameScreen.slotIndices[i]]))).append(":  ")
                    .append(bestScores[GameScreen.slotIndices[i]])
                    .append("\n\n")
                    .toString();
        }

        report = new StringBuffer()
                .append(report)
                .append("\n")
                .append(String.valueOf(((TextEntryCanvas) instance)
                        .getStringResource(40))).append(" ").append(total)
                .toString();
        return report.toCharArray();
    }

    /**
     * Builds 54 slash-separated fields with no trailing slash: 16 best scores capped at 9999, 16
     * start and 16 finish counts capped at 999, then coins, itemsUsed, enemies, hints and retries,
     * with all but itemsUsed capped at 999, and finally the days since installTime. Entries of -1
     * are written as "-1".
     */
    public static String buildSaveString() {
        String result = "";

        int i;
        for (i = 0; i < bestScores.length; ++i) {
            result = new StringBuffer()
                    .append(result)
                    .append(bestScores[i] < 9999 ? Integer
                            .toString(bestScores[i]) : Integer.toString(9999))
                    .append("/")
                    .toString();
        }

        for (i = 0; i < startCounts.length; ++i) {
            result = new StringBuffer()
                    .append(result)
                    .append(startCounts[i] < 999 ? Integer
                            .toString(startCounts[i]) : Integer.toString(999))
                    .append("/")
                    .toString();
        }

        for (i = 0; i < finishCounts.length; ++i) {
            result = new StringBuffer()
                    .append(result)
                    .append(finishCounts[i] < 999 ? Integer
                            .toString(finishCounts[i])
                            : Integer.toString(999)).append("/")
                    .toString();
        }

        result = new StringBuffer()
                .append(result)
                .append(coinsCollected < 999 ? Integer
                        .toString(coinsCollected) : Integer.toString(999))
                .append("/")
                .toString();
        result = new StringBuffer().append(result).append(Integer.toString(itemsUsed))
                .append("/").toString();
        String stats = new StringBuffer()
                .append(result)
                .append(enemiesDefeated >= 999 ? Integer
                .toString(999) : Integer.toString(enemiesDefeated))
                .append("/")
                .toString();
        stats = new StringBuffer()
                .append(stats)
                .append(hintsUsed < 999 ? Integer.toString(hintsUsed) : Integer
                        .toString(999)).append("/")
                .toString();
        stats = new StringBuffer().append(stats)
                .append(retries < 999 ? Integer.toString(retries) : Integer
                        .toString(999)).append("/")
                .toString();
        // 86400000 ms per day, truncated, so 3.5 days gives 3.
        int days = (int) ((System.currentTimeMillis() - installTime) / 86400000L);
        stats = new StringBuffer().append(stats)
                .append(Integer.toString(days)).toString();
        return stats;
    }

}
