/*
 * Runs a MIDP game canvas. A stack of screen states decides which loading screen, menu or level is
 * drawn and gets input. Each state change queues numbered loading events, and runEvents works
 * through them in slices of about 100 ms while a progress bar is drawn. Level play goes through
 * currentScreen: updateFrame advances it by the time elapsed on a pausable clock, paintGame draws
 * it, and paintGauge overlays a bar and a four-digit counter. Progress, statistics and options
 * live in static fields that writeStateA and writeStateB serialise and that load events 9 and 10
 * read back in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameMain
  extends GameCanvas2
  implements Runnable, GameListener
{
  /**
   * Seed of the linear congruential generator in randomInt; load event 1 replaces it with the
   * current wall-clock time.
   */
  private static long randomSeed = 305419896L;
  /**
   * 256 entries covering one full turn, in 16.16 fixed point so that 65536 stands for 1.0; filled
   * by load event 1 and read by sin and cos.
   */
  private static int[] sineTable;
  private static boolean debugMode = false;
  /**
   * previousTick and lastTick hold the two most recent getElapsedTime readings; updateFrame
   * advances the level by their difference, and -1 marks that no reading has been taken yet.
   */
  private static long previousTick = -1;
  private static long lastTick = -1;
  /**
   * Whether timer 1 is meant to be running; when it is, entering state 8 from state 7 resumes
   * timer 1 as well as timer 0.
   */
  private static boolean timerRunning = true;
  /**
   * Number of levels that must hold at least one, two or three stars before completeLevel fires
   * the matching one-time milestone.
   */
  private static int medalThreshold = 4;
  private static int[] commandHashes;
  /**
   * One toggle per cheat command, indexed in step with commandHashes; onCheatCode flips them and
   * processPendingCommands applies and clears them once per frame.
   */
  private static boolean[] pendingCommands;
  /**
   * For each timer, the base time that elapsed time is measured from; resuming moves it forward by
   * the length of the pause.
   */
  public static long[] accumulatedTimes;
  /**
   * For each timer, the moment it was halted, or 0 while it is running; getElapsedTime reads a
   * halted timer as frozen at this moment.
   */
  public static long[] timerStarts;
  public static GameObject digitFont;
  public static int milestoneReached = 0;
  public static int unlockFlags;
  public static int statCounter;
  /**
   * Per-level tables are indexed by level number 0 to 15, and load and save always walk all 16
   * entries.
   */
  public static int[] levelStats = new int[16];
  public static short[] playCounts = new short[16];
  public static short[] winCounts = new short[16];
  public static int launchCount;
  public static int averageElapsed;
  public static int lossCount;
  public static int drawCount;
  public static int quitCount;
  public static long firstLaunchTime;
  public static GameMain instance;
  public static int currentLevel;
  public static boolean autoAdvance = true;
  /**
   * Despite the name, completeLevel keeps the highest value reached here; the constructor puts -1
   * in levels outside activeSlots so that totalBestTime can skip them.
   */
  public static int[] bestTimes = new int[16];
  public static int[] levelScores = new int[16];
  /**
   * Stars earned per level, from 0 to 3; completeLevel never lowers them.
   */
  public static int[] levelStars = new int[16];
  public static int hintCount;
  public static int ratingPercent;
  public static int startOffset;
  public static byte[] levelFlags = new byte[16];
  /**
   * Bit set of collected medals. It starts at 3, so the two lowest bits count as owned, and
   * completeLevel claims the lowest clear bit below activeSlots.length.
   */
  public static int collectedMask;
  /**
   * Bit claimed by the latest first-time bronze, or 0; writeStateA merges it into collectedMask
   * before saving.
   */
  public static int newMedalBit;
  public static int animStep = 15;
  public static int resultCode;
  public static int bonusTime;
  public static int bestMultiplier;
  public static int progressWidth;
  public static int nextScreenId = 1;
  /**
   * Flag word of one-time events: bit 0x1000 marks a first completion, and 0x10000, 0x20000 and
   * 0x40000 mark the three star-count milestones.
   */
  public static int statusFlags = 0;

  private int gaugeIconY;
  private int barWidth;
  private int digitY;
  private int barFillWidth;
  /**
   * Bit mask for paintGauge: bit 1 draws the bar and bit 2 draws the icon and digits; setupGauge
   * sets 7.
   */
  private int drawMode;
  private int gaugeIconX;
  private int barHeight;
  private int digitX;
  /**
   * eventBuffer is a ring of queued load events: eventHead indexes the oldest, eventCount is how
   * many remain, and eventTotal counts all queued since the ring was last empty, for getProgress.
   */
  private int eventCount;
  private int stackPointer;
  private int eventTotal;
  private char[] titleText;
  private char[] subtitleText;
  private char[] footerText;
  private char[] extraText;
  private char[] levelName;
  private int pendingMenuId;
  private Image splashImage;
  private GameObject currentScreen;
  private int[] eventBuffer;
  private GameObject gaugeScreen;
  private int eventHead;
  private int gaugeMax;
  private int barX;
  private int barY;
  /**
   * State stack with room for ten entries; stackPointer indexes the current top, and pushing past
   * index 9 throws ArrayIndexOutOfBoundsException.
   */
  private int[] stack = new int[10];
  private GameObject fontRenderer;
  private int gaugeColor;
  private Image logoImage;
  private char[] menuText;
  private char[] helpText;
  private char[] buttonText;
  private char[] dialogText;
  private char[] statusText;
  private char[] promptText;
  private char[] tipText;
  private char[] warningText;
  private char[] messageText2;

  static {
    // the decoded table is not kept
    char count = "".charAt(0);
    int index = 0;
    int position = 1;
    short[] decoded = new short[count];
    while (index < count) {
      decoded[index] = (short) "".charAt(position++);
      index++;
    }
    String[] portraitLabels = { "Switch to Portait", "Passe en mode portrait", "Passa a display verticale", "Ins Hochformat wechseln", "Cambiar a vertical" };
    decodeIntArray(257, "");
    commandHashes = decodeIntArray(306, "");
    // Eight command toggles, one per entry of commandHashes that onCheatCode and the constructor
    // read.
    pendingCommands = new boolean[8];
  }

  /**
   * Replaces the high-score table with ten descending default entries from 100000 down to 1000,
   * and clears the level name and any pending dialog.
   */
  protected final void initHighScores() {
    super.scoreNames = new char[10][];
    super.scoreValues = new int[10];
    addHighScore("".toCharArray(), 100000);
    addHighScore("".toCharArray(), 90000);
    addHighScore("KIWI".toCharArray(), 80000);
    addHighScore("".toCharArray(), 70000);
    addHighScore("JADE".toCharArray(), 60000);
    addHighScore("".toCharArray(), 40000);
    addHighScore("".toCharArray(), 20000);
    addHighScore("ROCK".toCharArray(), 10000);
    addHighScore("".toCharArray(), 5000);
    addHighScore("FROG".toCharArray(), 1000);
    levelName = new char[0];
    pendingDialog = -1;
    pendingDialogArg = -1;
  }

  /**
   * Overrides the maximum and the fill colour chosen by setupGauge; max is the divisor in
   * paintGauge, so it must not be zero.
   */
  public final void setGauge(int max, int color, int unused) {
    gaugeMax = max;
    gaugeColor = color;
  }

  /**
   * Writes only the sound switch and the language index; load event 10 reads these two values back
   * in this order.
   */
  public final boolean writeStateB(DataOutputStream dos)
  {
    try
    {
      dos.writeBoolean(isSoundEnabled());
      dos.writeInt(languageIndex);
      return true;
    } catch (Throwable t) {
      // rethrow never returns, so writing throw in front of it only gives the method a way to end.
      throw rethrow(t);
    }
  }

  protected final void setLevelName(char[] data) {
    levelName = data;
  }

  protected final void setSplashImage(Image i) {
    splashImage = i;
  }

  /**
   * Makes timer i running from now with zero elapsed time; the timer arrays must already exist,
   * because there is no null check here.
   */
  public static final void resetTimer(int i) {
    accumulatedTimes[i] = nowMillis();
    timerStarts[i] = 0L;
  }

  public final void shutdown() {
    // Folds this session into a running mean weighted by launchCount; for example, mean 100 over 3
    // launches plus 500 gives (500 + 300) / 4 = 200.
    averageElapsed = ((int) getElapsedTime() + averageElapsed * launchCount) / (launchCount + 1);
    if (!debugMode) {
      saveStateA(-1);
      saveStateB(-1);
      return;
    }
    // debug mode wipes the saved records instead of saving them
    try {
      // Failures are swallowed, so a record store that does not exist is not an error here.
      RecordStore.deleteRecordStore("");
      RecordStore.deleteRecordStore("");
    }
    catch (Exception e) {}
  }

  protected void pointerDragged(int x, int y) {}

  protected void pointerPressed(int x, int y) {}

  /**
   * Reads a length-prefixed run of chars as ints: the char at index i gives the count, and that
   * many chars after it become the values.
   */
  public static int[] decodeIntArray(int i, String s)
  {
    int pos = i + 1;
    char size = s.charAt(i);
    int[] res = new int[size];
    for (int index = 0; index < size; index++) {
      res[index] = s.charAt(pos++);
    }
    return res;
  }

  /**
   * Passing true resumes timer 1 and passing false halts it; the flag is then stored for the state
   * 8 transition to consult.
   */
  public static void setTimerRunning(boolean running) {
    if (running) {
      stopTimer(1);
    }
    else {
      startTimer(1);
    }
    timerRunning = running;
  }

  public static void setCurrentLevel(int level) { currentLevel = level; }

  public final char[] getMenuText() { return menuText; }

  protected final char[] getWarningText() { return warningText; }

  protected final char[] getButtonText() { return buttonText; }

  protected final char[] getPromptText() { return promptText; }

  protected final char[] getHelpText() { return helpText; }

  public final char[] getDialogText() { return dialogText; }

  protected final char[] getFooterText() { return footerText; }

  public final char[] getStatusText() { return statusText; }

  public final char[] getSubtitleText() { return subtitleText; }

  protected final char[] getLevelNameText() { return levelName; }

  protected final char[] getTipText()
  {
    return tipText;
  }

  protected final char[] getMessageText2() { return messageText2; }

  protected final char[] getTitleText() { return titleText; }

  protected final char[] getExtraText() { return extraText; }

  public final GameObject getFontRenderer() { return fontRenderer; }

  protected final Image getSplashImage() { return splashImage; }

  /**
   * Halts timer t by recording the current time; calling it again while halted keeps the first
   * mark, and before load event 1 creates the arrays it does nothing.
   */
  public static final void startTimer(int t) {
    if (timerStarts != null) {
      if (timerStarts[t] == 0L)
      {
        timerStarts[t] = nowMillis();
      }
    }
  }

  /**
   * Resumes timer t by moving its base forward by the halted span. For example, reset at 1000,
   * halted at 5000 and resumed at 8000 gives base 4000, so elapsed reads 5000 at 9000.
   */
  public static final void stopTimer(int t) {
    if (timerStarts != null) {
      if (timerStarts[t] != 0L)
      {
        long j = nowMillis() - timerStarts[t];
        accumulatedTimes[t] += j;
        timerStarts[t] = 0L;
      }
    }
  }

  /**
   * Moves every timer's base forward by l2, so l2 milliseconds vanish from elapsed time. Halt
   * marks at or before l1 move with it, and later marks are pulled to l1 + l2.
   */
  public final void shiftTimers(long l1, long l2)
  {
    if (accumulatedTimes != null) {
      for (int i = 0; i < accumulatedTimes.length; i++) {
        accumulatedTimes[i] += l2;
        if (timerStarts[i] != 0L) {
          if (l1 >= timerStarts[i]) {
            timerStarts[i] += l2;
          }
          else
          {
            timerStarts[i] = (l1 + l2); }
        }
      } }
  }

  /**
   * Applies and clears the command toggles on each frame; flag 1 resumes the level before flag 0
   * pauses it, so when both are set the level ends up paused.
   */
  public static void processPendingCommands() {
    if (pendingCommands[1]) {
      pendingCommands[1] = false;
      if (instance.currentScreen != null) {
        instance.currentScreen.setPaused(false);
      }
    }

    if (pendingCommands[0]) {
      pendingCommands[0] = false;
      if (instance.currentScreen != null) {
        instance.currentScreen.setPaused(true);
      }
    }

    // Flag 4 is only cleared; flags 3 and 5 are not examined in this method.
    if (pendingCommands[4])
    {
      pendingCommands[4] = false;
    }

    if (pendingCommands[6])
    {
      pendingCommands[6] = false;
      if (instance.currentScreen != null) {
        instance.currentScreen.value += 20;
      }
    }

    if (pendingCommands[7])
    {
      pendingCommands[7] = false;
      System.gc();System.gc();
    }

    if (pendingCommands[2])
    {
      pendingCommands[2] = false;
      if (instance.currentScreen != null)
        instance.currentScreen.gaugeValue = 10000;
    }
  }

  protected static char[] getText(int i) {
    return instance.getTextLine(i);
  }

  public static boolean checkCondition(int a) {
    return instance.isKeyPressed(a);
  }

  /**
   * Reads the current top of the state stack without changing it.
   */
  private int peekState() {
    return stack[stackPointer];
  }

  public final int popState() {
    // Java evaluates the arguments left to right, so the first is the old top and the second is
    // the entry below it after the decrement; the new top is returned.
    transitionState(stack[stackPointer], stack[--stackPointer]);
    return stack[stackPointer];
  }

  /**
   * Swaps the top state in place and runs the transition from the old top to the new one, so stack
   * depth is unchanged.
   */
  public final void replaceState(int state) {
    int previous = stack[stackPointer];
    stack[stackPointer] = state;
    transitionState(previous, state);
  }

  /**
   * Adds a state on top, so a later popState returns to the one below, and runs the transition
   * into the new state.
   */
  public final void pushState(int state) {
    int previous = stack[stackPointer];
    stackPointer++;
    stack[stackPointer] = state;
    transitionState(previous, state);
  }

  /**
   * Innermost constructor in the chain that the no-argument constructor starts; its boolean
   * arguments are ignored.
   */
  public GameMain(boolean unused1, boolean unused2) {
    stackPointer = 0;
  }

  GameMain(boolean unused) {
    this(false, false, false);
    drawMode = 0;
  }

  public GameMain(boolean unused1, boolean unused2, boolean unused3) {
    this(false, false);
  }

  public static int roundUpEven(int i) {
    // Addition binds tighter than the mask, so this is (i + 1) with bit 0 cleared: 5 becomes 6,
    // and 6 stays 6.
    return i + 1 & ~1;
  }

  public static int cos(int i) {
    // A quarter turn is 64 of the 256 steps, so cosine reads the sine table a quarter turn ahead;
    // the mask wraps every angle into 0 to 255.
    return sineTable[i + 64 & 0xff];
  }

  public static int sin(int i) {
    return sineTable[i & 0xff];
  }

  /**
   * Blends each 8-bit channel linearly, with percent from 0 to 100; for example, red 0 to 255 at
   * 50 gives 255 * 50 / 100 = 127.
   */
  public static int blendColor(int from, int to, int percent) {
    int red = from >> 16 & 0xff;
    int result = red + ((to >> 16 & 0xff) - red) * percent / 100 << 16;
    int green = from >> 8 & 0xff;
    result = result | green + ((to >> 8 & 0xff) - green) * percent / 100 << 8;
    int blue = from & 0xff;
    return result | blue + ((to & 0xff) - blue) * percent / 100;
  }

  protected final String getAppName() {
    // getAppProperty returns null for an attribute the descriptor lacks, which is why each of
    // these three getters has a placeholder fallback.
    String appProperty = ((MIDlet) App.midlet).getAppProperty("MIDlet-Name");
    if (appProperty == null) {
      return "??";
    }
    return appProperty;
  }

  protected final String getAppVersion() {
    String appProperty = ((MIDlet) App.midlet).getAppProperty("MIDlet-Version");
    if (appProperty != null) {
      return appProperty;
    }
    return "?.?.?";
  }

  protected final String getAppVendor() {
    String appProperty = ((MIDlet) App.midlet).getAppProperty("MIDlet-Vendor");
    if (appProperty != null) {
      return appProperty;
    }
    return "??";
  }

  public static void setBonusTime(int qTime, boolean init) { bonusTime = qTime;
    // Scales the bonus time by nine, capped at 900: 20 becomes 180, and 150 becomes 900.
    progressWidth = clamp(qTime * 9, 0, 900);
    if (init) {
      bestMultiplier = progressWidth;
    }
  }

  /**
   * Milliseconds since timer 1's base, frozen at the halt mark while halted; load event 1 must
   * have created the timer arrays first.
   */
  public static long getElapsedTime()
  {
    if (timerStarts[1] == 0L) {
      return nowMillis() - accumulatedTimes[1];
    }

    return timerStarts[1] - accumulatedTimes[1];
  }

  public static long nowMillis()
  {
    // A frozenTime of -1 means the live clock is used; any other value is returned unchanged, so
    // time stands still while it is set.
    long t = App.engine.frozenTime;
    if (t == -1L) {
      return System.currentTimeMillis();
    }

    return t;
  }

  /**
   * Sums bestTimes, skipping the -1 entries that mark levels outside activeSlots.
   */
  public static int totalBestTime() {
    int totalTime = 0;
    for (int levelIndex = 0; levelIndex < bestTimes.length; levelIndex++) {
      if (bestTimes[levelIndex] != -1) {
        totalTime += bestTimes[levelIndex];
      }
    }
    return totalTime;
  }

  /**
   * True if any of the 16 levels has a nonzero flag byte; the loop checks every entry and does not
   * stop early.
   */
  public static boolean hasAnyFlag()
  {
    boolean hasFlag = false;
    for (int i = 0; i < 16; i++) {
      if (levelFlags[i] != 0) {
        hasFlag = true;
      }
    }
    return hasFlag;
  }

  /**
   * Each level's stars times eight are divided by the slot count before summing, so truncation
   * happens per term. Two slots with 3 and 1 stars give 12 + 4 = 16, and all gold gives 24.
   */
  public static void computeMedalRating() {
    int scoreSum = 0;
    for (int i = 0; i < GameCanvas2.activeSlots.length; i++) {
      scoreSum += (levelStars[GameCanvas2.activeSlots[i]] << 3) / GameCanvas2.activeSlots.length;
    }
    animStep = scoreSum;
  }

  /**
   * Maps stars onto 15 to 100 percent, lower being better: all gold gives 15 and no stars gives
   * 100. Four slots holding 6 stars give 15 + 6 * 85 / 12 = 57, and an empty activeSlots would
   * divide by zero.
   */
  public static void computeRating() {
    int maxScore = GameCanvas2.activeSlots.length * 3;
    int sum = 0;
    for (int i = 0; i < GameCanvas2.activeSlots.length; i++) {
      sum += levelStars[GameCanvas2.activeSlots[i]];
    }
    ratingPercent = 15 + (maxScore - sum) * 85 / maxScore;
  }

  protected final void releaseScreen() {
    if (currentScreen != null) {
      currentScreen = null;
    }
  }

  public final int getFrameDelay() {
    // Stage 1 uses a one-second delay between frames; every other stage uses 150 ms.
    if (currentStage == 1) {
      return 1000;
    }
    return 150;
  }

  // loading progress as a 12-bit fixed point fraction, -4096 when nothing is queued
  private int getProgress()
  {
    if (eventTotal != 0) {
      // Done events are scaled by 2^36 and divided by total scaled by 2^12, leaving a 2^12
      // fraction: 5 done of 10 gives 2048. Right after the ring empties this reads 4096, and only
      // the next runEvents call resets eventTotal to produce -4096.
      return (int) (((long) (eventTotal - eventCount << 12) << 24) / (eventTotal << 12) >> 12);
    }
    return -4096;
  }

  public static int randomInt(int i)
  {
    if (i >= 2)
    {
      // Advances the seed, keeps its low 31 bits so the value is not negative, and reduces it
      // modulo i; i below 2 returns 0 without touching the seed.
      return (int) ((randomSeed = randomSeed * 1103515245L + 12345) & 0x7fffffffL) % i;
    }

    return 0;
  }

  public static int signum(int i)
  {
    // Zero counts as positive and gives 1.
    return i >= 0 ? 1 : -1;
  }

  public static int absInt(int i)
  {
    return i > 0 ? i : -i;
  }

  public static int min(int i, int j)
  {
    if (i > j) return j;
    return i;
  }

  public static int max(int i, int j)
  {
    if (i < j) return j;
    return i;
  }

  public static int clamp(int i, int j, int k)
  {
    // The result is pulled into the range 0 to k.
    if (i < 0) i = 0;
    if (i > k) i = k;
    return i;
  }

  // angle of the vector (x, y) on a 256 step circle
  public static int angleOf(int x, int y) {
    int absX;
    if (x >= 0) {
      absX = x;
    } else {
      absX = -x;
    }
    if (absX == 0) {
      absX = 1;
    }
    int angle;
    if (y < 0) {
      angle = 24576 - ((y + absX << 8) / (absX - y) * 8192 >> 8);
    } else {
      angle = 8192 - ((y - absX << 8) / (y + absX) * 8192 >> 8);
    }
    int result = angle >> 8;
    if (x >= 0) {
      return result;
    }
    return 256 - result;
  }

  /**
   * Lays the gauge out from the screen size: the bar is 70 percent wide and 3 percent high, both
   * rounded up to even, centred, with its top at 93 percent. For 240 by 320 that is 168 by 10 at
   * (36, 297), with the icon and digits near the top right.
   */
  public final void setupGauge(GameObject screen, int unused) {
    gaugeScreen = screen;
    drawMode = 7;
    barWidth = roundUpEven(screen.width * 70 / 100);
    barHeight = roundUpEven(screen.height * 3 / 100);
    barX = screen.width - barWidth >> 1;
    barY = screen.height * 93 / 100;
    gaugeIconX = screen.width - (digitFont.glyphWidth(14) / 2 + (screen.width << 1) / 100);
    gaugeIconY = digitFont.glyphHeight(14) / 2 + (screen.height << 1) / 100;
    // The digit column starts one and a half digit widths to the right of the icon centre and is
    // drawn leftwards from there.
    digitX = gaugeIconX + digitFont.glyphWidth(4) * 3 / 2;
    digitY = gaugeIconY;
    gaugeMax = 100;
    gaugeColor = 16380928;
  }

  protected final void startLevel() {
    // lastTick is not reset here, so the next updateFrame copies it into previousTick straight
    // away.
    previousTick = -1;
    // Only levels 7, 8, 12 and 13 build a screen; for any other level currentScreen keeps whatever
    // it held before, yet the play count is still incremented.
    switch (currentLevel) {
    case 7:
      currentScreen = new SharedLevelScreen(35);
      break;
    case 8:
      currentScreen = new LevelEightScreen(8);
      break;
    case 12:
      currentScreen = new SharedLevelScreen(64);
      break;
    case 13:
      currentScreen = new LevelThirteenScreen(65);
      break;
    default:
      break;
    }
    if (currentScreen != null) {
      currentScreen.savedScore = levelScores[currentLevel];
      currentScreen.init();
      currentScreen.start();
    }
    playCounts[currentLevel]++;
  }

  /**
   * The field order here must match load event 9 exactly, because the record has no tags; a field
   * added or moved on one side shifts every value read after it.
   */
  public final boolean writeStateA(DataOutputStream dos)
  {
    try
    {
      for (int i = 0; i < 16; i++) {
        dos.writeInt(levelScores[i]);
        dos.writeInt(levelStars[i]);
        dos.writeByte(levelFlags[i]);
        dos.writeInt(bestTimes[i]);
      }
      if (newMedalBit != 0) {
        collectedMask |= newMedalBit;
      }
      dos.writeInt(hintCount);
      dos.writeInt(ratingPercent);
      dos.writeInt(collectedMask);
      dos.writeInt(resultCode);
      dos.writeInt(bonusTime);
      dos.writeInt(bestMultiplier);
      dos.writeInt(nextScreenId);
      dos.writeInt(statusFlags);
      dos.writeInt(unlockFlags);
      dos.writeUTF(new String(levelName));

      // The high-score count is written before the pairs so the reader can size its arrays, and a
      // missing table is written as zero entries.
      dos.writeInt(super.scoreValues != null ? super.scoreValues.length : 0);
      for (int i = 0; i < (super.scoreValues != null ? super.scoreValues.length : 0); i++) {
        dos.writeUTF(new String(super.scoreNames[i]));
        dos.writeInt(super.scoreValues[i]);
      }
      dos.writeUTF(new String(getDisplayText(false)));
      dos.writeInt(pendingDialog);
      dos.writeInt(statCounter);
      for (int i = 0; i < levelStats.length; i++) {
        dos.writeInt(levelStats[i]);
      }
      for (int i = 0; i < playCounts.length; i++) {
        dos.writeShort(playCounts[i]);
      }
      for (int i = 0; i < winCounts.length; i++) {
        dos.writeShort(winCounts[i]);
      }
      dos.writeInt(launchCount);
      dos.writeInt(averageElapsed);
      dos.writeInt(lossCount);
      dos.writeInt(drawCount);
      dos.writeInt(quitCount);
      dos.writeLong(firstLaunchTime);
      return true;
    }
    catch (Throwable t)
    {
      throw rethrow(t);
    }
  }

  /**
   * Builds one slash-separated line: 16 best values, 16 play counts, 16 win counts, five counters
   * and then whole days since first launch, at 86400000 ms per day. Most counters are capped at
   * 999 and best values at 9999, and inactive levels show -1.
   */
  public static String buildStatsString() {
    String result = "";

    for (int i = 0; i < bestTimes.length; i++)
      result = new StringBuffer().append(result).append(bestTimes[i] < 9999 ?
        Integer.toString(bestTimes[i]) : Integer.toString(9999)).append("/").toString();
    for (int i = 0; i < playCounts.length; i++)
      result = new StringBuffer().append(result).append(playCounts[i] < 999 ?
        Integer.toString(playCounts[i]) : Integer.toString(999)).append("/").toString();
    for (int i = 0; i < winCounts.length; i++)
      result = new StringBuffer().append(result).append(winCounts[i] < 999 ?
        Integer.toString(winCounts[i]) : Integer.toString(999)).append("/").toString();
    result = new StringBuffer().append(result).append(launchCount >= 999 ?
      Integer.toString(999) : Integer.toString(launchCount)).append("/").toString();
    result = new StringBuffer().append(result).append(Integer.toString(averageElapsed)).append("/").toString();
    result = new StringBuffer().append(result).append(lossCount >= 999 ?
      Integer.toString(999) : Integer.toString(lossCount)).append("/").toString();
    result = new StringBuffer().append(result).append(drawCount < 999 ?
      Integer.toString(drawCount) : Integer.toString(999)).append("/").toString();
    result = new StringBuffer().append(result).append(quitCount < 999 ?
      Integer.toString(quitCount) : Integer.toString(999)).append("/").toString();

    int days = (int)((System.currentTimeMillis() - firstLaunchTime) / 86400000L);
    result = new StringBuffer().append(result).append(Integer.toString(days)).toString();
    return result;
  }

  public static char[] buildReport() {
    // Maps each level number to the text id of its label, with -1 for levels that have none; only
    // entries named in activeSlots are read.
    int[] t = new int[16];
    t[0] = -1;
    t[1] = -1;
    t[2] = -1;
    t[3] = -1;
    t[4] = 65658;
    t[5] = -1;
    t[6] = 65663;
    t[7] = 65664;
    t[8] = 65659;
    t[9] = 65662;
    t[10] = -1;
    t[11] = -1;
    t[12] = 65660;
    t[13] = 65661;
    t[14] = -1;
    t[15] = 65665;

    int total = 0;
    String temp = "";
    for (int i = 0; i < GameCanvas2.activeSlots.length; i++) {
      total += bestTimes[GameCanvas2.activeSlots[i]];
      temp = new StringBuffer().append(temp).append(String.valueOf(instance.getTextLine(t[GameCanvas2.activeSlots[i]]))).append(":  ").append(bestTimes[GameCanvas2.activeSlots[i]]).append("\n\n").toString();
    }

    return new StringBuffer().append(temp).append("\n").append(String.valueOf(instance.getTextLine(64))).append(" ").append(total).toString().toCharArray();
  }

  public final void onCheatCode(String code) {
    if (code.equals("#3000")) {
      // #3000 clears the display text and saves state A. #6736 grants one more star on every level
      // below three, sets the low four flag bits everywhere and sets all unlock bits. #3767
      // toggles debug mode, which makes shutdown delete the saved records.
      displayText = null;
      saveStateA(-1);
    }
    else if (code.equals("#6736")) {
      collectedMask = 255;
      for (int i = 0; i < 16; i++) {
        if (levelStars[i] < 3) {
          levelStars[i]++;
        }
      }
      for (int i = 0; i < levelFlags.length; i++) {
        levelFlags[i] |= 0xf;
      }
      unlockFlags = -1;
    }
    else if (code.equals("#3767")) {
      debugMode = !debugMode;
    }
    // Every code is also matched against the command list, where the first match flips its toggle
    // for processPendingCommands to act on next frame; entering a code twice before then cancels
    // it.
    for (int i = 0; i < 8; i++) {
      if (code.equals(new StringBuffer().append("#").append(commandHashes[i]).toString())) {
        pendingCommands[i] = !pendingCommands[i];
        break;
      }
    }
  }

  public final void completeLevel() {
    // Bit 0x1000 guards the first-completion mark, so 0x1001 is set only once.
    if ((statusFlags & 0x1000) == 0) {
      statusFlags |= 0x1001;
    }
    if (currentScreen.value >= currentScreen.bronzeScore) {
      if (levelStars[currentLevel] == 0) {
        // A first pass over bronze on a level with no stars claims the lowest clear medal bit. If
        // every bit below the slot count is already set, the loop ends with newMedalBit at 0.
        for (int i = 0; i < GameCanvas2.activeSlots.length; i++) {
          int bit = 1 << i;
          if ((collectedMask & bit) == 0) {
            newMedalBit = bit;
            collectedMask |= bit;
            break;
          }
          newMedalBit = 0;
        }
      }
      // Gold always sets three stars. Silver sets two unless gold is held, and bronze sets one
      // only when neither silver nor gold is held, so a worse run never lowers a grade.
      if (currentScreen.value < currentScreen.goldScore) {
        if (currentScreen.value >= currentScreen.silverScore && levelStars[currentLevel] != 3) {
          levelStars[currentLevel] = 2;
          resultCode = 2;
        } else if (levelStars[currentLevel] != 3 && levelStars[currentLevel] != 2) {
          levelStars[currentLevel] = 1;
          resultCode = 1;
        }
      } else {
        levelStars[currentLevel] = 3;
        resultCode = 3;
      }
      animStep = 15;
      setHighlight(8, true);
      nextScreenId = 20;
    } else {
      // A value below bronze records result 7 and routes to screen 31 instead of 20.
      resultCode = 7;
      animStep = 15;
      setHighlight(8, true);
      nextScreenId = 31;
    }
    int goldCount = 0;
    int silverCount = 0;
    int medalCount = 0;
    levelScores[currentLevel] = currentScreen.savedScore;
    // Counts levels holding at least one, two and three stars across all 16 levels, including
    // inactive ones.
    for (int i = 0; i < 16; i++) {
      if (levelStars[i] != 0) {
        medalCount++;
        if (levelStars[i] >= 2) {
          silverCount++;
        }
        if (levelStars[i] >= 3) {
          goldCount++;
        }
      }
    }
    if (medalCount >= medalThreshold && (statusFlags & 0x10000) == 0) {
      statusFlags |= 0x10000;
      nextScreenId = 35;
      milestoneReached = 1;
    }
    if (silverCount >= medalThreshold && (statusFlags & 0x20000) == 0) {
      statusFlags |= 0x20000;
      nextScreenId = 35;
      milestoneReached = 2;
    }
    // Each milestone fires at most once per reset through its status bit; when several fire
    // together, the gold check runs last and decides milestoneReached.
    if (goldCount >= medalThreshold && (statusFlags & 0x40000) == 0) {
      statusFlags |= 0x40000;
      nextScreenId = 35;
      milestoneReached = 3;
    }
    if (currentScreen.value > bestTimes[currentLevel]) {
      bestTimes[currentLevel] = currentScreen.value;
    }
    // Closes the menu and saves progress before replacing the top state with 3, whose transition
    // queues the text page and a one-second pause.
    super.mainMenu.close();
    super.mainMenu.reset();
    saveStateA(1);
    replaceState(3);
  }

  /**
   * Wipes all progress back to the new-game values without touching play statistics such as play
   * counts, win counts or launch counts, then points the menu back at its start.
   */
  public static void resetGame()
  {
    for (int i = 0; i < 16; i++) {
      levelScores[i] = 0;
      levelStars[i] = 0;
      levelFlags[i] = 0;
      bestTimes[i] = 0;
    }
    for (int i = 0; i < GameCanvas2.activeSlots.length; i++) { bestTimes[GameCanvas2.activeSlots[i]] = 0;
    }
    unlockFlags = 0;
    startOffset = 0;
    collectedMask = 3;
    newMedalBit = 0;
    animStep = 15;
    resultCode = 0;
    bonusTime = 20;
    bestMultiplier = 0;
    hintCount = 15;
    ratingPercent = 15;
    currentLevel = 0;
    nextScreenId = 1;
    milestoneReached = 0;
    statusFlags = 0;

    GameCanvas2 g = instance;
    g.setHighlight(8, true);
    g.menuStart = startOffset;
    g.menuRow = 0;
    g.menuColumn = 0;
    g.selectedLevel = g.defaultLevel;
  }

  /**
   * Builds the instance that the static helpers reach through instance. Levels outside activeSlots
   * get -1 in the best, play and win tables, active ones get 0, and the first level is 12.
   */
  public GameMain() {
    this(false);
    decodeIntArray(294, "");
    instance = this;
    currentScreen = null;
    for (int i = 0; i < 16; i++) {
      levelScores[i] = 0;
      levelStars[i] = 0;
      bestTimes[i] = -1;
      playCounts[i] = -1;
      winCounts[i] = -1;
    }
    for (int i = 0; i < GameCanvas2.activeSlots.length; i++) {
      bestTimes[GameCanvas2.activeSlots[i]] = 0;
      playCounts[GameCanvas2.activeSlots[i]] = 0;
      winCounts[GameCanvas2.activeSlots[i]] = 0;
    }
    startOffset = 0;
    collectedMask = 3;
    newMedalBit = 0;
    animStep = 15;
    resultCode = 0;
    bonusTime = 20;
    bestMultiplier = 0;
    hintCount = 15;
    currentLevel = 12;
    // Registers each command code as a menu item, so each entry of commandHashes must already
    // exist from the static initialiser.
    for (int i = 0; i < 8; i++) {
      addMenuItem(new StringBuffer().append("#").append(commandHashes[i]).toString());
    }
  }

  /**
   * Reads the clock once per frame, applies pending commands, and while the main menu is closed
   * advances the level by the milliseconds since the previous frame; the very first frame, with
   * lastTick still -1, advances by 0.
   */
  protected final void updateFrame() {
    previousTick = lastTick;
    lastTick = getElapsedTime();
    processPendingCommands();
    if (!super.mainMenu.isActive() && this.currentScreen != null) {
      this.currentScreen.elapsedTime = getElapsedTime();
      GameObject screen = this.currentScreen;
      long delta;
      if (previousTick != -1) {
        delta = lastTick - previousTick;
      } else {
        delta = 0L;
      }
      screen.advance((int) delta);
    }
  }

  protected final void paintGame(Graphics g) {
    if (currentScreen != null) {
      currentScreen.paint(g);
      // The menu layer is painted after the level so that it sits on top.
      super.mainMenu.paintLayer(g, 0);
      return;
    }
    g.setColor(16777215);
    g.fillRect(0, 0, screenWidth, screenHeight);
  }

  public final void drawSoftKeys(Graphics g, char[] left, char[] right) {
    // The font renderer's value is used as the line height, so both labels sit one line above the
    // bottom edge.
    int fontHeight = fontRenderer.value;
    int y = screenHeight - fontHeight;
    g.setColor(16777215);
    if (left != null) {
      // Anchor 20 is Graphics.TOP plus Graphics.LEFT; the left label starts 1 px in, and the right
      // label is measured so that it ends 1 px from the right edge.
      fontRenderer.drawText(g, left, 0, left.length, 1, y, 20);
    }
    if (right != null) {
      fontRenderer.drawText(g, right, 0, right.length, screenWidth - fontRenderer.measureText(right, 0, right.length) - 1, y, 20);
    }
  }

  /**
   * Menu callbacks dispatch on the top state: states 5 and 6 pass them to the item handlers, and
   * in state 7 event 47 pops back to the previous state.
   */
  public final void onMenuEvent(GameObject source, int eventType, Object data)
  {
    int state = peekState();
    if ((state == 5) || (state == 6)) {
      onItemEvent(source, eventType, data);
    }
    else if (state == 7) {
      switch (eventType) {
      case 47:
        popState();
        break;
      default:
        break;
      }
    }
  }

  public final void onMenuKey(GameObject source, int keyCode)
  {
    int state = peekState();
    if ((state == 1) || (state == 2) || (state == 3) || (state == 4) || (state == 5) || (state == 6))
    {
      onItemKey(source, keyCode);
    }
    else if ((state == 7) || (state == 9))
    {
      if ((keyCode == 22) || (keyCode == 21)) {
        enterStage(keyCode);
      }
    }
  }

  /**
   * Picks the menu builder by the top state, always attaches the shared command bar, and forces
   * state 5 when id 6 is built from any other state.
   */
  public final GameObject createMenu(int id, int arg) {
    GameObject menu = null;
    int state = peekState();
    GameObject bar = commandBar;
    if ((state == 1) || (state == 2) || (state == 3) || (state == 4) || (state == 5) || (state == 6)) {
      menu = createMainMenu(id, arg);
    }
    else if ((state == 7) || (state == 9)) {
      menu = createPauseMenu(id, arg);
    }
    else if (state == 12) {
      addMenuEntry(2, 2, getTextLine(35), null, -3, null, -3);
      addSimpleMenuEntry(2, 0, getTextLine(65642), null, -1);
      menu = buildMenu();
    }
    attachCommandBar(menu, bar);
    if (id == 6 && state != 5) {
      replaceState(5);
    }
    return menu;
  }

  public final void paintStatusBar(Graphics goal) {
    int state = peekState();
    switch (state) {
    case 1:
    case 2:
    case 3:
    case 4:
    case 9:
    case 10:
    case 11:
      // State 1 draws the logo centred (anchor 3 is HCENTER plus VCENTER) on a plain fill; the
      // other loading states use a flat background.
      if (state == 1) {
        goal.setColor(16777215);
        goal.fillRect(0, 0, screenWidth, screenHeight);
        if (logoImage != null) {
          goal.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
        }
      }
      else
      {
        goal.setColor(4859006);
        goal.fillRect(0, 0, screenWidth, screenHeight);
      }

      int p = getProgress();
      if (p != -4096) {
        // Sizes are in tenths of a percent: the bar sits at 85 percent of the height, 70 percent
        // wide, starts 15 percent in and is 4 percent high. For 240 by 320 that is x 36, y 272 and
        // 168 by 12.
        int h = screenHeight * 1000 / 100;
        int y = h * 85 / 1000;

        if (state != 1)
        {
          char[] text = getTextLine(0);
          goal.setColor(0);
          fontRenderer.drawText(goal, text, 0, text.length, screenWidth / 2 - fontRenderer.measureText(text, 0, text.length) / 2, y - 2 * fontRenderer.value, 20);
        }

        int w = screenWidth * 1000 / 100;
        goal.setColor(0);
        int bw = w * 70 / 1000;
        int top = y + 1;
        int bh = (h << 2) / 1000;
        int x = w * 15 / 1000;
        goal.drawRect(x, top, bw, bh);
        int fillX = x + 2;
        goal.setColor(11206665);
        // The fill is (bw - 3) times the 2^12 progress fraction: with bw 168 at half progress, 165
        // * 2048 / 4096 gives 82 px.
        goal.fillRect(fillX, top + 2, (int) ((long) (bw - 3 << 12) * p >> 12) >> 12, bh - 3);
      }
      break;
    case 5:
    case 6:
    case 7:
    case 12:
      paintMenu(goal, commandBar, currentStage);
      return;
    case 8:
      paintStage(goal);
      return;
    default:
      break;
    }
  }

  public final void paintGauge(Graphics g) {
    if (gaugeScreen != null) {
      if ((drawMode & 1) != 0) {
        // gaugeValue is scaled against gaugeMax, so 50 of 100 on a 168 px bar fills 84 px; values
        // above gaugeMax overrun the bar.
        barFillWidth = barWidth * gaugeScreen.gaugeValue / gaugeMax;
        int color = this.gaugeColor;
        int radius = barHeight >> 1;
        g.setColor(2846523);
        g.fillRoundRect(barX - 2, barY - 2, barWidth + 4, barHeight + 4, radius + 4, radius + 4);
        g.setColor(6856017);
        g.fillRoundRect(barX, barY, barWidth, barHeight, radius, radius);
        g.setColor(color);
        g.fillRoundRect(barX, barY, barFillWidth, barHeight, radius, radius);
      }
      if ((drawMode & 2) != 0) {
        digitFont.drawGlyph(g, 14, gaugeIconX, gaugeIconY, false);
        int value = gaugeScreen.value;
        int x = this.digitX;
        int y = this.digitY;
        // Digit glyphs start at index 4, so digit d is glyph d + 4. Leading zeros are drawn, and
        // only the lowest four digits of larger values appear.
        int digit = value % 10;
        // four digits drawn right to left
        for (int pos = 0; pos < 4; pos++) {
          digitFont.drawGlyph(g, digit + 4, x, y, false);
          x -= digitFont.glyphWidth(4);
          value /= 10;
          digit = value % 10;
        }
      }
    }
  }

  public final void onMenuSelect(GameObject s, int state)
  {
    // In state 7, options 21 and 22 change stage; under option 47, entry 0 pops back and entry 2
    // toggles sound and saves it.
    int v = peekState();
    if ((v == 5) || (v == 6))
    {
      onItemSelect(s, state);
    } else if (v == 7) {
      int index = s.getSelection();
      switch (state) {
      case 21:
      case 22:
        resetValueBar();
        enterStage(state);
        return;
      case 47:
        if (index == 0) {
          popState();
          return;
        }
        if (index == 2) {
          setSoundEnabled(!isSoundEnabled());
          saveStateB(-1);
          if (isSoundEnabled()) {
            playSound(0, 0);
          }
          enterStage(47);
          return;
        }
        break;
      case 48:
        // Option 48 clears input, leaves the pause state and grades the run through completeLevel.
        resetState();
        resetKeys();
        popState();
        completeLevel();
        return;
      case 49:
        resetState();
        resetKeys();
        popState();
        // Option 49 ends the run without grading: it counts a win, stores the saved score, saves,
        // and returns to state 2.
        winCounts[currentLevel]++;
        super.mainMenu.close();
        super.mainMenu.reset();
        levelScores[currentLevel] = currentScreen.savedScore;
        saveStateA(1);
        replaceState(2);
        return;
      default:
        break;
      }
    }
    else if (v == 12) {
      popState();
    }
  }

  public final void onKeyDown(int key) {
    int state = peekState();
    if ((state == 5) || (state == 6)) {
      onItemKeyDown(key);
    }
  }

  public final void onKeyUp(int key) {
    int state = peekState();
    if ((state == 5) || (state == 6)) {
      onItemKeyUp(key);
    }
  }

  protected void pointerReleased(int x, int y) {}

  /**
   * Back in state 8 or 9 cancels the pause. From state 5 in stage 1, 3 or 5 it remembers the stage
   * and pushes state 12, and popping back to state 5 re-enters that stage.
   */
  public final void onBack() {
    int mode = peekState();
    if ((mode == 9) || (mode == 8)) {
      cancelPause();
    }
    else if (mode == 5)
    {
      int id = currentStage;
      if ((id == 3) || (id == 5) || (id == 1)) {
        pendingMenuId = currentStage;
        pushState(12);
      }
    }
  }

  /**
   * Side effects keyed on the new state j, with i being the state left behind. Most entries only
   * queue load events, which runEvents processes and which the loading states wait on before
   * moving on.
   */
  private void transitionState(int i, int j) {
    switch (j) {
    case 1:
      // Entering state 1 queues the whole start-up load, in the order listed; saved progress (9)
      // and options (10) load before the text arrays (11) and the command bar (5).
      queueEvent(12);
      queueEvent(8);
      queueEvent(3);
      queueEvent(1);

      queueEvent(10);
      queueEvent(9);
      queueEvent(0);
      queueEvent(11);
      queueEvent(5);

      queueEvent(2);
      queueEvent(13);
      queueEvent(4);
      queueEvent(14);
      queueEvent(15);
      return;

    case 2:
    case 3:
    case 4:
      // Leaving a pause or play state clears the overlay and per-level state before the next text
      // page is queued.
      if ((i == 7) || (i == 8) || (i == 9)) {
        clearOverlay();
        resetState();
      }

      leftActionText = null;
      rightActionText = null;

      queueEvent(4);
      queueEvent(13);
      stopSound(1);
      if (j == 4) {
        stopSound(0);
        return;
      }
      break;

    case 5:
      if (i == 6)
      {
        playSound(0, 0);
        enterStage(6);
        return;
      }
      if (i == 2)
      {
        playSound(0, 0);
        enterStage(6);
        return;
      }
      if (i == 3)
      {
        playSound(0, 0);
        enterStage(7);
        return;
      }
      if (i == 1)
      {
        // Locale 0 is chosen outright when there is only one locale, or when none is chosen yet
        // and the locale menu is not to be shown.
        if ((hasMultipleLocales()) && (languageIndex == -1) && (!shouldShowLocaleMenu()) || (!hasMultipleLocales()))
          setLocale(0);
        if ((hasMultipleLocales()) && (languageIndex == -1)) {
          enterStage(0);
          break;
        }
        enterStage(1);
        return;
      }
      if (i == 10)
      {
        playSound(0, 0);
        enterStage(11);
        return;
      }
      if (i == 11)
      {
        enterStage(1);
        return;
      }
      if (i == 12)
      {
        enterStage(pendingMenuId);
        return;
      }
      break;
    case 6:
      if (!isOperatorNeedingUpgrade())
      {
        enterStage(19);
        return;
      }
      // Operator code 2 opens screen 51 with a queued dialog; other operators needing an upgrade
      // enter stage 51 directly.
      if (operatorCode == 2) {
        openScreen(51, 6);
        queueDialog(super.dialogIndex);
        return;
      }
      enterStage(51);
      return;
    case 7:
      if ((i != 8) && (i != 9)) {
        break;
      }
      if (i == 8) {
        // Options are committed only when arriving from state 8.
        commitOptions();
      }
      enterStage(47);
      return;
    case 8:
      if (i == 9)
      {
        playSound(1, 0);
        resumeGame();
        return;
      }
      if (i == 7)
      {
        stopSound(0);
        playSound(1, 0);
        leftActionText = super.pauseLeftText;
        rightActionText = super.pauseRightText;
        // Entering state 8 from state 7 resumes timer 0, and timer 1 too when timerRunning is set.
        stopTimer(0);
        if (timerRunning) {
          stopTimer(1);
          return;
        }
      }
      break;
    case 9:
      // Entering state 9 from anywhere but state 7 resets input, drops dynamic menu 1 when coming
      // from state 5, and queues a save, event 6 and the one-second pause.
      if (i != 7)
      {
        resetState();
        resetKeys();

        if (i == 5)
        {
          dynamicMenus[1] = null;
          resetState();
        }
        queueEvent(7);
        queueEvent(6);
        queueEvent(13);
      }

      stopSound(0);
      leftActionText = null;
      rightActionText = null;
      return;
    case 10:
    case 11:
      queueEvent(0);
      queueEvent(4);
      queueEvent(13);

      stopSound(0);
      return;
    case 12:
      enterStage(2);
      return;
    default:
      break;
    }
  }

  // events are kept in a growable ring buffer
  private void queueEvent(int i)
  {
    // An empty ring gets a fresh buffer and a zeroed eventTotal, so progress counts only events
    // queued since loading last finished.
    if (this.eventCount == 0) {
      eventBuffer = new int[10];
      eventHead = 0;
      eventTotal = 0;
    }

    int i2 = eventBuffer.length;
    if (this.eventCount == i2) {
      // When full, the buffer grows by ten and is unrolled so the oldest event lands at index 0,
      // keeping queue order.
      int[] grown = new int[i2 + 10];

      int i3 = i2 - eventHead;
      System.arraycopy(eventBuffer, eventHead, grown, 0, i3);
      System.arraycopy(eventBuffer, 0, grown, i3, eventHead);
      eventBuffer = grown;
      eventHead = 0;
      i2 += 10;
    }
    int index = (eventHead + this.eventCount) % i2;
    eventBuffer[index] = i;
    this.eventCount += 1;
    eventTotal += 1;
  }

  /**
   * Processes queued events in order until the ring empties or about 100 ms pass, then runs timers
   * and the handler for the top state; a loading state moves on only when getProgress reads -4096.
   */
  public final void runEvents(int delta)
  {
    if (this.eventCount > 0) {
      long startMillis = System.currentTimeMillis();
      do {
        int event = eventBuffer[eventHead];
        switch (event) {
        case 0:
          loadTextPage(0);
          break;
        case 1: {
          new Random();

          splashImage = GameEngineCanvas.loadImage("/splash.png");

          setSoundEnabled(false);
          addMenuItem("#3000");
          addMenuItem("#6736");
          addMenuItem("#3767");
          setLocale(-1);
          initDefaults();

          maxInputLength = 8;
          // Both timers are created here, so every timer call that does not check for null must
          // come after this event.
          accumulatedTimes = new long[2];
          timerStarts = new long[2];
          resetTimer(1);

          initHighScores();

          // the resource holds one quarter of the sine wave, the rest is mirrored
          DataInputStream input = null;
          try {
            sineTable = new int[256];
            byte[] quad = new byte[128];
            input = GameEngineCanvas.openResource("/sin.bin");

            for (int i = 0; i < 128; i++)
              quad[i] = input.readByte();

            int index = 0;
            for (int half = 0; half < 2; half++) {
              int signDelta = 2;
              int offset = 0;

              for (int r = 0; r < 128; r++) {
                int q;
                // The quarter wave is read two bytes at a time, low byte first, walking forwards
                // for the first 64 entries and backwards after the 65536 peak at index 64. The
                // second half repeats this negated.
                if (r != 64) {
                  q = quad[offset] & 0xFF | (quad[offset + 1] & 0xFF) << 8;
                } else {
                  q = 65536;
                  signDelta = -signDelta;
                }
                if (half == 1)
                  q = -q;
                sineTable[index++] = q;
                offset += signDelta;
              }
            }
          } catch (Exception e) {} finally {
            try {
              input.close();
              System.gc();
            } catch (Exception ex) {}
          }
          // Reseeds randomInt from the wall clock once loading reaches this event.
          randomSeed = System.currentTimeMillis();

          (digitFont = new GameObject(this, false)).loadFont("", "", "");
          digitFont.advance(34);
          new GameObject((GameCanvas2) this);
          break;
        }
        case 2: {
          String[] sounds = { "/carbon4.mid", "audio/midi", "/carbon4.ott", "audio/midi" };

          initSounds(sounds.length / 2);
          // Entries come in pairs of path and MIME type, so entry i3 / 2 is the sound slot; a slot
          // already loaded is skipped.
          for (int i3 = 0; i3 < sounds.length; i3 += 2) {
            if ((sounds[i3] != "") && (!hasSound(i3 / 2)))
              loadSound(sounds[i3], sounds[(i3 + 1)], i3 / 2);
          }
          break;
        }
        case 3:
          super.catalogAvailable = ((MIDlet) App.midlet).getAppProperty("UNITYGAMECATALOGURL") != null;
          super.catalogSize = 10;
          break;
        case 4:
          loadTextPage(1);
          break;
        case 5:
          commandBar = new GameObject(false, false, false, false, false, false, false);

          onUpdate();
          selectedUnit = -1;
          unitStats = new short[35];
          break;
        case 6:
          handleEvent(event);
          break;
        case 7:
          saveStateA(-1);
          break;
        case 8:
          initOperator();
          break;
        case 9: {
          // Reads the progress record in the same order writeStateA writes it. If a read fails
          // part way, fields read so far keep their new values and the rest keep their defaults.
          byte[] data = GameEngineCanvas.loadRecord("");
          if (data != null)
          {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);

            DataInputStream dis = new DataInputStream(stream);
            try
            {
              for (int i = 0; i < 16; i++) {
                levelScores[i] = dis.readInt();
                levelStars[i] = dis.readInt();
                levelFlags[i] = dis.readByte();
                bestTimes[i] = dis.readInt();
              }
              hintCount = dis.readInt();
              ratingPercent = dis.readInt();
              collectedMask = dis.readInt();
              resultCode = dis.readInt();
              bonusTime = dis.readInt();
              bestMultiplier = dis.readInt();
              nextScreenId = dis.readInt();
              statusFlags = dis.readInt();
              unlockFlags = dis.readInt();
              levelName = dis.readUTF().toCharArray();

              int t = dis.readInt();
              super.scoreNames = new char[t][];
              super.scoreValues = new int[t];
              for (int i = 0; i < t; i++) {
                super.scoreNames[i] = dis.readUTF().toCharArray();
                super.scoreValues[i] = dis.readInt();
              }
              displayText = dis.readUTF().toCharArray();
              pendingDialog = dis.readInt();

              statCounter = dis.readInt();
              for (int i = 0; i < levelStats.length; i++) {
                levelStats[i] = dis.readInt();
              }
              for (int i = 0; i < playCounts.length; i++) {
                playCounts[i] = dis.readShort();
              }
              for (int i = 0; i < winCounts.length; i++) {
                winCounts[i] = dis.readShort();
              }
              launchCount = dis.readInt();
              averageElapsed = dis.readInt();
              lossCount = dis.readInt();
              drawCount = dis.readInt();
              quitCount = dis.readInt();
              firstLaunchTime = dis.readLong();
            }
            catch (Exception e) {}

            finally
            {
              try {
                dis.close();
              }
              catch (Exception e) {}
            } }
          // Saving of state A is enabled even when no record existed or reading failed.
          canSaveA = true;
          break;
        }
        case 10: {
          byte[] qdata = GameEngineCanvas.loadRecord("");
          if (qdata != null)
          {
            ByteArrayInputStream qraw = new ByteArrayInputStream(qdata);

            DataInputStream qdis = new DataInputStream(qraw);
            try
            {
              setSoundEnabled(qdis.readBoolean());
              setLocale(qdis.readInt());
            }
            catch (Exception e) {}

            finally
            {
              try {
                qdis.close();
              }
              catch (Exception e) {}
            }
          }
          canSaveB = true;
          break;
        }
        case 11:
          menuText = GameObject.readTextArray(0);
          helpText = GameObject.readTextArray(3);
          buttonText = GameObject.readTextArray(0);
          dialogText = GameObject.readTextArray(0);
          statusText = GameObject.readTextArray(1);

          promptText = GameObject.readTextArray(1);
          tipText = GameObject.readTextArray(4);
          warningText = GameObject.readTextArray(2);

          messageText2 = GameObject.readTextArray(0);
          titleText = GameObject.readTextArray(1);
          subtitleText = GameObject.readTextArray(7);
          footerText = GameObject.readTextArray(6);
          extraText = GameObject.readTextArray(7);
          break;
        case 12: {
          DataInputStream dis = null;
          try
          {
            dis = GameEngineCanvas.openResource("/langs.utf8");
            short count = dis.readShort();
            // The file's leading count gives two code chars per language, so count / 2 names are
            // read, and each code's first two chars are copied to index 2i.
            localeNames = new char[count / 2][];
            localeCodes = new char[count];
            for (int i = 0; i < localeNames.length; i++) {
              localeNames[i] = dis.readUTF().toCharArray();
              System.arraycopy(dis.readUTF().toCharArray(), 0, localeCodes, i << 1, 2);
            }
          }
          catch (Exception e) {}

          finally
          {
            try {
              dis.close();
            }
            catch (Exception e) {}
          }

          fontRenderer = new GameObject(false, false);
          textFont = fontRenderer;
          break;
        }
        case 13:
          try {
            // Blocks the calling thread for a full second, well past the 100 ms slice, so each
            // queued event 13 holds the loading screen for at least that long.
            Thread.sleep(1000L);
          }
          catch (InterruptedException e) {}
          break;
        case 14:
          super.mainMenu = new GameObject((GameCanvas2) this, false);

          super.pauseMenu = new GameObject((GameCanvas2) this, false);
          break;
        case 15: {
          long now = System.currentTimeMillis();
          // The first-launch time is set once and then kept by later loads, while every load adds
          // one launch.
          if (firstLaunchTime == 0L) {
            firstLaunchTime = now;
          }
          launchCount += 1;
          break;
        }
        default:
          break;
        }
        if (1 == 0) {
          throw new IllegalArgumentException(new StringBuffer().append("Unable to load event id = ").append(eventBuffer[eventHead]).toString());
        }

        // Advances the head modulo the buffer length; when the last event is consumed the buffer
        // is dropped, and the next queueEvent allocates a new one.
        eventHead = (eventHead + 1) % eventBuffer.length;
        if (--this.eventCount <= 0) {
          this.eventCount = 0;
          eventBuffer = null;
          break;
        }
      } while (System.currentTimeMillis() - startMillis < 100L);
    }
    else {
      eventTotal = 0;
    }

    updateTimers();
    switch (peekState()) {
    // State 0 loads the logo and, once loading is idle, replaces itself with state 1, which queues
    // the start-up events.
    case 0:
      if (logoImage == null)
        logoImage = GameEngineCanvas.loadImage("/iplay.png");
      if (getProgress() == -4096) {
        replaceState(1);
      }
      break;
    case 1:
    case 2:
    case 3:
    case 10:
      if (getProgress() == -4096) {
        replaceState(5);
        return;
      }
      break;
    case 4:
      if (getProgress() == -4096) {
        replaceState(6);
        return;
      }
      break;
    case 5:
    case 6:
    case 7:
    case 12:
      runStage(delta);
      return;
    case 8:
      updateStage();
      return;
    case 9:
      if (getProgress() == -4096) {
        replaceState(8);
        return;
      }
      break;
    case 11:
      if (getProgress() == -4096) {
        replaceState(5);
        return;
      }
      break;
    default:
      break;
    }
  }

  // throws a checked exception without declaring it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked, so generic erasure lets the original throwable propagate
    // unchanged even when it is a checked exception.
    throw (T) thrown;
  }
}
