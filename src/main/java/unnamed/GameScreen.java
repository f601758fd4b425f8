package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameScreen2 {

	/** Id of the screen to show next */
	public static int pendingScreen = 1;
	
	public static int achievementFlags = 0;
	public static int achievementLevel = 0;
	
	public static int grantedAchievements = 0;
	
	/** Currently active level id */
	public static int currentLevel;

	public static int pendingCount;
	
	public static int unlockBit;
	
	/** Bitmask of the unlocked levels */
	public static int unlockMask;
	
	public static byte[] hintFlags = new byte[16];
	
	public static int currentStatus;
	
	public static boolean bonusPending = false;
	
	/** The total number of stars the player has earned */
	public static int totalStars = 15;

	public static String playerName;

	public static int energy;
	public static int progressDisplay;
	public static int progressTarget;
	public static int progressPercent;
	public static int progressValue;

	/** How many times the player has started each level */
	public static short[] levelAttempts = new short[16];	
	/** How many times the player has restarted each level */
	public static short[] levelRetries = new short[16];
	/** The time that the player spent in each level */
	public static int[] levelTimes = new int[16];
	
	/** The number of stars that the player earned in each level */
	public static int[] stars = new int[16];
	
	public static int averageSessionTime;	
	public static int totalRetries;	
	public static int totalLevels;	
	public static int totalHints;
	/** The time, in milliseconds, at which the player first started the game */	
	public static long startTime;
	
	public static int[] levelScoresCache = new int[16];
	public static int launchCount;
	
	public static int lastBestTotal;
	
	public static boolean enabled = true;
	
	/** Number of completed levels needed for each completion medal */
	private static int milestoneCount = 8;
	
	public static GameScreen instance;

	/** Pairs of sprite id and text id of the messages shown for achievements and by the tutorial */
	private static final int[] tutorialSteps = new int[] {
		27, 23,
		27, 25,
		27, 29,
		26, 20,
		26, 21,
		26, 22,
		26, 17,
		26, 18,
		26, 19,
		26, 24,
		25, 16,
		25, 33,
		25, 26,
		25, 27,
		25, 28,
		25, 30,
		25, 31,
		25, 32,
		};

	/** Show a message box with the given sprite and text */
	private void showMessage (int index, char[] messageChars) {
		
		// Places the sprite above one line of text at the bottom of the 208-pixel-high screen,
		// with a 2-pixel gap.
		int logoY = 208 - getFont().height - sprites.getHeight(index) - 2;
		
		messageBox.items = new SpriteSet[] { sprites };
		messageBox.itemCounts = new int[] { index };
		messageBox.layoutText(messageChars, null, 3, logoY, 170, 52, 1, 
			sprites.getWidth(index), sprites.getHeight(index), 6);
		messageBox.layoutItems(messageBox.items, messageBox.itemCounts, 6);

		messageShownAt = System.currentTimeMillis();
	}
	
	/** Redefine the game screen layout */
	public final void setupLayout (BaseScene scene, int screenId) {
		
		levelView = scene;
		
		// paintHud draws the status bar when bit 1 is set and the score when bit 2 is set.
		renderFlags = 7;
		
		barWidth = MathUtil.scaleValue (scene.screenWidth * 70 / 100);
		barHeight = MathUtil.scaleValue (scene.screenHeight * 3 / 100);
		
		// Centers the bar horizontally. Its top sits at 93% of the height, which is 193 on a
		// 208-pixel scene.
		barX = (scene.screenWidth - barWidth) >> 1;
		barY2 = (scene.screenHeight * 93) / 100;
		
		// Keeps the score icon half its width plus a 2% margin inside the right edge.
		digitX = scene.screenWidth - (sprites.getWidth(14) / 2 + (scene.screenWidth << 1) / 100);
		digitY = sprites.getHeight(14) / 2 + ((scene.screenHeight << 1) / 100);

		digitStartX = digitX + 3 * sprites.getWidth(4) / 2;
		digitBaseY = digitY;
		// The default bar range is 0..100 until setBarStyle changes it.
		maxValue = 100;
		
		fillColor = 0x00F9F400;
		warnColor = 0x00F93400;
	}
	
	/** Set the maximum value and the colors of the status bar */
	public final void setBarStyle (int maxValue, int fillColor, int warnColor) {
		
		this.maxValue = maxValue;
		this.fillColor = fillColor;
		this.warnColor = warnColor;
	}

	/** Loads the HUD sprites and creates the HUD components */
	public final void loadHud () {
		
		MathUtil.reset();
		MathUtil.setTime (System.currentTimeMillis());
		
		sprites = new SpriteSet (this);
		
		sprites.load ("/" + "hud.png", "/" + "hud.dat", "/" + "hud.ani");
		sprites.centerOrigin (34);
		
		digitSprites = new SpriteAnimator[4];
		
		for (int i = 0; i < 4; i++)
			digitSprites[i] = new SpriteAnimator (sprites);

		messageBox = new MessageBox (this);
	}
	
	/** Resets the player's progress to its default state */
	public static void resetProgress() {

		// Unlike the constructor, this sets every best score to 0, including non-keyMap levels.
		// Attempts and retries are not reset.
		for (int levelId = 0; levelId < 16; levelId ++) {
			levelTimes[levelId] = 0;
			stars[levelId] = 0;
			hintFlags[levelId] = 0;
			bestScores[levelId] = 0;
		}
		
		for (int levelId = 0; levelId < GameScreen2.keyMap.length; levelId ++) {
			bestScores[GameScreen2.keyMap[levelId]] = 0;
		}

		grantedAchievements = 0;
		
		pendingCount = 0;
		unlockMask = 3;
		unlockBit = 0;
		totalStars = 15;
		currentStatus = 0;
		
		playerName = "shocked";

		progressTarget = 20;
		progressValue = 0;
		energy = 15;
		progressPercent = 15;

		currentLevel = 0;
		
		pendingScreen = 1;
		achievementLevel = 0;
		achievementFlags = 0;

		// Runs after the static fields are reset.
		GameScreen.instance.resetState();
	}
	
	/** Advances the tutorial on a key press, otherwise hides the message box after 3 seconds */
	public final void updateMessage () {
		
		if (tutorialRunning) {
			
			if (isKeyDown(10)) {
				
				messageBox.close();
				messageShownAt = 0;
				
				// tutorialSteps holds 18 sprite and text pairs, so step << 1 indexes the sprite
				// and the next entry indexes the text.
				if (++tutorialStep >= 18) {
					
					tutorialRunning = false;
					
				} else {
					
					instance.showMessage (tutorialSteps[(tutorialStep << 1)], instance.getPageChars (tutorialSteps[(tutorialStep << 1) + 1]));
				}
			}
			
		} 
		else {
			
			// Only messages outside the tutorial close by themselves after 3000 ms. Tutorial
			// messages stay until key 10 is pressed.
			if (messageBox.visible && System.currentTimeMillis() - messageShownAt > 3000) {
				
				messageBox.close();
				messageShownAt = 0;
			}
		}
	}

	/** Set the target percentage which will drive the status bar */
	public static void setProgress(int target, boolean force) {
		progressTarget = target;
		// The display value is target * 9 clamped to 0..900, so a target of 20 gives 180 and
		// anything at or above 100 gives 900. Without force, progressValue is left for the caller
		// to move toward it.
		progressDisplay = MathUtil.clamp (target * 9, 0, 900);

		if (force)
			progressValue = progressDisplay;
	}
			
	/** Returns the y position of the status bar */
	public final int getBarY() {
		return barY2;
	}

	/** Draws the message box */
	public final void paintMessage (Graphics g) {
		messageBox.paint (g, 0);		
	}
	
	/** (Re)draw the HUD */
	public final void paintHud (Graphics g) {
		
		if (levelView == null)
			return;
		
		if ((renderFlags & 1) != 0) {

			// The fill is proportional to levelView.timer, while fillPercent is the empty share.
			// With maxValue 100 and value 25, the bar is a quarter full and fillPercent is 75.
			// maxValue must be non-zero.
			filledWidth = (barWidth * levelView.timer) / maxValue;
			int fillPercent = ((maxValue - levelView.timer) * 100) / maxValue;
			int fillColor = MathUtil.blendColor (this.fillColor, warnColor, fillPercent);

			int radius = barHeight >> 1;
			
			g.setColor (0x002B6F3B);
			g.fillRoundRect (barX - 2, barY2 - 2, barWidth + 4, barHeight + 4, radius + 4, radius + 4);
			
			g.setColor (0x00689D51);
			g.fillRoundRect (barX, barY2, barWidth, barHeight, radius, radius);
			
			g.setColor (fillColor);
			
			if (fillPercent > 90) {
				
				// The nearly empty bar blinks, changing colour every 256 ms.
				boolean inverted = ((System.currentTimeMillis() & 256L) != 0L);
				
				if (inverted)
					g.setColor (0x002B6F3B);
			}
			
			g.fillRoundRect (barX, barY2, filledWidth, barHeight, radius, radius);
		}
		
		if ((renderFlags & 2) != 0) {

			sprites.paintFrame (g, 14, digitX, digitY, false);
			
			int value = levelView.score;
			int x = digitStartX;
			int y = digitBaseY;
			
			// Digits are drawn least significant first, moving left by one digit width, so 1234 is
			// drawn as 4, 3, 2, 1 from right to left. Leading zeros are drawn, and scores above
			// 9999 show only their last four digits.
			int digit = value % 10;
			
			for (int i = 0; i < 4; i++) {
				
				digitSprites[i].setAnimation (Integer.toString (digit));
				digitSprites[i].draw (g, x, y);

				x -= sprites.getWidth(4);
				
				value /= 10;
				digit = value % 10;
			}
		}
	}
	
	/** Returns the play time elapsed between the last two frames */
	public static long frameDelta() {
		
		// previousTime is -1 until the second frame after onEnter, so the first frame reports a
		// delta of 0.
		if (previousTime != -1)
			return (currentTime - previousTime);
			
		else return 0;
	}
	
	/** Ends the current level and calculates the player's reward */
	public final void finishLevel() {
		
		int levelId;
		int starCount = 0;
		int silverCount = 0;
		int goldCount = 0;
		
		// Bits 0x1001 are set only once; bit 0x1000 marks that this has already happened.
		if ((achievementFlags & 0x1000) == 0)
		achievementFlags |= 0x1001;
		
		if (currentScene.score >= currentScene.goldThreshold) {
				
			boolean firstTime = (stars[currentLevel] == 0);

			if (firstTime) {
				
				// Pick the first level that is not unlocked yet
				
				for (int i = 0; i < 8; i++) {
					
					int levelBit = 1 << i;
					
					if ((unlockMask & levelBit) == 0) {
							
						unlockBit = levelBit;
						break;
					}
					
					unlockBit = 0;
				}
			}
			
			// Determine how well the player performed, in order to assign the appropriate amount of stars 
			
			if (currentScene.score >= currentScene.bronzeThreshold) {
				
				stars[currentLevel] = 3;
				currentStatus = 3;
				
			} else if (currentScene.score >= currentScene.silverThreshold && stars[currentLevel] != 3) {
				
				stars[currentLevel] = 2;
				currentStatus = 2;
				
			} else if (stars[currentLevel] != 3 && stars[currentLevel] != 2) {
			
				stars[currentLevel] = 1;
				currentStatus = 1;
			}
			
			totalStars = 15;
			showMessage (8, true);
			pendingScreen = 20;
		// Record and display a failed level
		} else {
			currentStatus = 7;

			totalStars = 15;
			
			showMessage (8, true);
			pendingScreen = 31;
			
			// A failed level in phase 2 grants achievement bit 1.
			if (currentScene.roundState == 2)
				grantAchievement (1);
		}
			
		// Grants achievement 512 only when every keyMap level has all four hint bits set (15).
		boolean fullHints = true;
		
		for (int i = 0; i < GameScreen2.keyMap.length; i ++) {
			
			if (hintFlags[GameScreen2.keyMap[i]] != 15) {
				
				fullHints = false;
				break;
			}
		}	
			
		if (fullHints)
			grantAchievement (512);
					
		levelTimes[currentLevel] = currentScene.powerFlags;
			
		for (levelId = 0; levelId < 16; levelId ++) {
			
			if (stars[levelId] != 0) {
					
				starCount ++;
						
				if (stars[levelId] >= 2) 
					silverCount ++;
						
				if (stars[levelId] >= 3)
					goldCount ++;
			}
		}
			
		// Grant any new achievements
		if (starCount >= milestoneCount) {
			
			if ((achievementFlags & 0x10000) == 0) {
				
				achievementFlags |= 0x10000;
				pendingScreen = 35;
				achievementLevel = 1;
			}
		}
				
		if (silverCount >= milestoneCount) {
			
			if ((achievementFlags & 0x20000) == 0) {
				
				achievementFlags |= 0x20000;
				pendingScreen = 35;
				achievementLevel = 2;
			}
		}
				
		if (goldCount >= milestoneCount) {
			
			if ((achievementFlags & 0x40000) == 0) {
				
				achievementFlags |= 0x40000;
				pendingScreen = 35;
				achievementLevel = 3;
			}
		}
			
		// The best score is only ever raised, never lowered.
		if (currentScene.score > bestScores[currentLevel]) {
				
			bestScores[currentLevel] = currentScene.score;
		}			
		
		// The overlay is applied and reset before saving, and the screen state is replaced only
		// after saveGame has run.
		overlay.close();
		overlay.reset();
		saveGame (1);

		replaceTopState (3);
	}

	/** Unlocks all levels, hints and achievements */
	public static void unlockAll() {
		
		unlockMask = 0xFF;
		
		for (int i = 0; i < 16; i ++) {

			if (stars[i] < 3) {
				// Each call raises every level by one star, up to 3, so several calls are needed
				// to reach gold everywhere.
				stars[i] ++;
			}
		}
		
		for (int i = 0; i < hintFlags.length; i ++)
			hintFlags[i] |= 0xF;

		// -1 sets every achievement bit, so grantAchievement shows nothing afterwards.
		grantedAchievements = -1;
	}
	
	/** Sets the current level */
	public static void setCurrentLevel(int levelId) {
		
		currentLevel = levelId;
	}

	public static char[] getTextChars(int textId) {
		
		return instance.getPageChars (textId);
	}

	public static boolean keyDown(int key) {
		
		return instance.isKeyDown (key);
	}

	public static boolean keyTyped(int key) {
		
		return instance.isKeyReleased (key);
	}

	/** Grants the given achievement bit once and shows its message */
	public static boolean grantAchievement(int achievement) {
		
		// Achievements are neither shown nor recorded while the tutorial runs, so the same bit can
		// be granted later.
		if (!tutorialRunning && (grantedAchievements & achievement) == 0) {
			
			// Each achievement bit selects a sprite and text pair in tutorialSteps, so only bits
			// whose pair exists there can be passed.
			int index = MathUtil.bitIndex (achievement) << 1;
			instance.showMessage (tutorialSteps[index], instance.getPageChars (tutorialSteps[index + 1]));
			grantedAchievements |= achievement;
			return true;
		}
		
		return false;
	}

	/** Returns the name of the given level, or null if it has none */
	public static char[] getLevelName(int levelId) {
		
		// -1 marks a level without a name; levelId must be in 0..15.
		int[] nameIds = { -1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662, -1, -1, 65660, 65661, -1, 65665 };
		
		if (nameIds[levelId] != -1)
			return instance.getPageChars (nameIds[levelId]);
		
		return null;
	}

	/** Text ids of the four hints of each level */
	public static int[][] hintTextIds() {
		
		return new int[][] { null, null, null, null, { 70, 71, 72, 73 }, null, { 90, 91, 92, 93 }, { 94, 95, 96, 97 },
			{ 74, 75, 76, 77 }, { 83, 87, 88, 89 }, null, null, { 78, 79, 80, 81 }, { 82, 86, 84, 85 }, null,
			{ 98, 99, 100, 101 } };
	}

	/** Returns the text of the hints the player has seen for the given level */
	public static char[] getHintText(int levelId) {
		
		int[][] hintIds = hintTextIds();
		
		if (hintIds[levelId] == null)
			return null;
		
		// The result is empty when no hint bit is set. Each hint but the last is followed by a
		// blank line.
		String text = "";
		
		if ((hintFlags[levelId] & 1) != 0)
			text = new StringBuffer().append (text).append (String.valueOf (instance.getPageChars (hintIds[levelId][0]))).append ("\n\n").toString();
		
		if ((hintFlags[levelId] & 2) != 0)
			text = new StringBuffer().append (text).append (String.valueOf (instance.getPageChars (hintIds[levelId][1]))).append ("\n\n").toString();
		
		if ((hintFlags[levelId] & 4) != 0)
			text = new StringBuffer().append (text).append (String.valueOf (instance.getPageChars (hintIds[levelId][2]))).append ("\n\n").toString();
		
		if ((hintFlags[levelId] & 8) != 0)
			text = new StringBuffer().append (text).append (String.valueOf (instance.getPageChars (hintIds[levelId][3]))).append ("\n").toString();
		
		return text.toCharArray();
	}

	/** Digits of the score display */
	private SpriteAnimator[] digitSprites;

	private BaseScene levelView;
	
	/** The HUD element image collection */
	public static SpriteSet sprites;
	
	private int renderFlags = 0;
	
	private int maxValue;		
	
	private int barX;
	private int barY2;
	private int barWidth;
	private int barHeight;
	private int filledWidth;
	
	/** Status bar color values */
	private int fillColor;
	private int warnColor;

	private MessageBox messageBox;
	private long messageShownAt;
	
	private int digitX;
	private int digitY;
	
	private int digitStartX;
	private int digitBaseY;

	/** Play time of the current frame */
	private static long currentTime = -1;
	/** Play time of the previous frame */
	private static long previousTime = -1;
	
	private BaseScene currentScene;					
	
	private static boolean clockRunning = true;
	
	/** All of the available cheats codes */
	private static int[] cheatCodes = {
		4946,
		5673,
		5433, 
		8398,
		3228,
		5385,
		7687, 
		4272
	};

	/** Set when a cheat code has been entered and not applied yet */
	private static boolean[] cheatTriggered = new boolean[8];

	public final void handleCheatCode (final String code) {

		super.handleCheatCode (code);
		
		for (int i = 0; i < 8; i++) {
			
			// Codes are matched as "#" followed by the number. Entering a code twice before it is
			// applied cancels it.
			if (code.equals (new StringBuffer().append ("#").append (cheatCodes[i]).toString())) {
				
				cheatTriggered[i] = !cheatTriggered[i];
				break;
			}
		}
	}
	
	/** Applies the cheats that have been entered */
	public static void applyCheats() {

		// Runs every frame from endScene, and each entered cheat is consumed once. Cheat 1 is
		// handled before cheat 0, so entering both in one frame leaves sound enabled.
		if (cheatTriggered[1]) {
			
			cheatTriggered[1] = false;

			if (instance.currentScene != null)
				instance.currentScene.resetRound (false);
		}
		
		if (cheatTriggered[0]) {
			
			cheatTriggered[0] = false;

			if (instance.currentScene != null)
				instance.currentScene.resetRound (true);
		}

		if (cheatTriggered[3]) {
				
			cheatTriggered[3] = false;
				
			tutorialStep = 0;
			instance.showMessage (tutorialSteps[0], instance.getPageChars (tutorialSteps[1]));
			tutorialRunning = true;
		}

		if (cheatTriggered[4]) {
				
			cheatTriggered[4] = false;
			bonusPending = true;
		}
		
		if (cheatTriggered[6]) {
			
			cheatTriggered[6] = false;
			if (instance.currentScene != null)
				instance.currentScene.score += 20;
		}
		
		if (cheatTriggered[7]) {
			
			cheatTriggered[7] = false;
			System.gc();
			System.gc();		
		}

		if (cheatTriggered[2]) {
			
			cheatTriggered[2] = false;
			if (instance.currentScene != null)
				instance.currentScene.timer = 0x2710;
		}
	}

	private static boolean tutorialRunning = false;
	private static int tutorialStep = 0;

	public final void onEnter() {
		
		previousTime = -1;
		currentTime = -1;
		
		// Levels without a case leave currentScene null, and overlay then only clears the screen
		// to white.
		switch (currentLevel) {

		case 6: 
			currentScene = new PlayScene (34); 
			break;

		case 13: 
			currentScene = new PlayScene (65); 
			break;

		case 7: 
			currentScene = new GameplayScreen (35); 
			break;

		case 12: 
			currentScene = new GameplayScreen (64); 
			break;
			
		case 4: 
			currentScene = new PinataLevel(); 
			break;
			
		case 15: 
			currentScene = new UfoLevel(); 
			break;
			
		case 8: 
			currentScene = new WhackGame (8); 
			break;
			
		case 9: 
			currentScene = new BaseScene(); 
			break;
		}

		// Notify the active scene that it has been entered
		if (currentScene != null) {
			currentScene.powerFlags = levelTimes[currentLevel];
			currentScene.initSprites();
			currentScene.startLevel();
		}

		// The count increases even when no scene was created for the level.
		++levelAttempts[currentLevel];
	}
	
	/** Clear any resources that the active scene was using */
	public final void onExit() {

		// With levelView null, paintHud draws nothing.
		levelView = null;
		
		if (currentScene != null)
			currentScene = null;
	}
	
	public final void paintScene(final Graphics g) {
		
		if (currentScene != null) {
			
			currentScene.paint (g);
			currentScene.drawParticles(g);
			
			overlay.paint (g, 0);			
			paintMessage (g);
			
		} else {

			g.setColor (0x00FFFFFF);
			// The fill covers a fixed 176 by 208 area.
			g.fillRect (0, 0, 176, 208);
		}
	}
	
	/** Runs one frame of the game */
	public final void runFrame() {

		// previousTime must take the old value before currentTime is refreshed, otherwise the
		// frame delta would always be 0.
		previousTime = currentTime;
		currentTime = gameTime();
		
		applyCheats();
		
		overlay.tick();
		
		// While the overlay reports it is busy, the scene neither ticks nor receives input for
		// that frame.
		if (overlay.update()) 
			return;

		int input;

			if (currentScene != null) {

				// Both calls return the same delta, because the two times are not changed between
				// them.
				input = (int) frameDelta();
		
				if (!currentScene.waveActive) {
				
					currentScene.lastTick = gameTime();
					currentScene.particles.update (input, currentScene.screenWidth, currentScene.screenHeight);

					try {
						
						currentScene.update((int) frameDelta());
						
					} 
					catch (Exception ex) {
						
						// Errors thrown by the scene are ignored
					}
					
				} 
				else {
					
					currentScene.updateParticles (input);
				}

				updateMessage();
				
				// Advance the score digits' animations
				for (int i = 0; i < 4; i ++)
					digitSprites[i].update (false);
		
	}	
	}
	

    public static void countStars() {
            // Sum the stars the player has earned in all levels
           
            int totalStars = 0;
           
            for (int i = 0; i < GameScreen2.keyMap.length; i ++)
                    totalStars += stars[GameScreen2.keyMap[i]];
           
            GameScreen.totalStars = totalStars;          
    }
   
   

    public static void updateProgressPercent() {
            int maximumTotalStars = GameScreen2.keyMap.length * 3;
           
            int currentTotalStars = 0;
           
            for (int i = 0; i < GameScreen2.keyMap.length; i ++)
                    currentTotalStars += stars[GameScreen2.keyMap[i]];

            // Maps stars over the keyMap levels to a value from 15 to 100: no stars gives 100 and
            // all three stars everywhere gives 15. With eight levels, 12 of 24 stars gives 15 + 12
            // * 85 / 24 = 57. keyMap must not be empty or the division fails.
            GameScreen.progressPercent = 15 + (maximumTotalStars - currentTotalStars) * 85 / maximumTotalStars;
    }

	public static long gameTime() {
		
		// While startTimes[1] is non-zero, the time is measured from that stored value rather than
		// from the current clock.
		if (GreenChallenge.startTimes[1] != 0)
			return GreenChallenge.startTimes[1] - GreenChallenge.elapsedTimes[1];
			
		return GreenChallenge.now() - GreenChallenge.elapsedTimes[1];
	}
	
	/**
	 * true runs the game clock and false stops it: timer 1 runs while the clock is stopped, and
	 * gameTime leaves its time out. The flag is kept as given and returned by
	 * isClockRunning.
	 */
	public static void setClockRunning(boolean running) {
		
		if (running) {

			GreenChallenge.stopTimer (1);
			
		} else {

			GreenChallenge.startTimer (1);
		}
		
		clockRunning = running;
	}
	
	public static boolean isClockRunning() {
		return clockRunning;
	}
	
	public final void countRetry() {

		// Called on a restart. The time spent so far is stored before saving.
		levelRetries[currentLevel] ++;
		
		overlay.close();
		overlay.reset();

		levelTimes[currentLevel] = currentScene.powerFlags;
		saveGame (1);
	}
	
	/** Returns the play statistics as a '/'-separated string, ending with the number of days since the game was first started */
	public static String getStatistics() {

		int days;
		String statistics = "";
		// The fields are 16 best scores, 16 attempts and 16 retries, then five totals and the day
		// count. Unplayed levels appear as -1, and averageSessionTime is written without a cap.
		String arrayToAdd = "/";
		
		for (int i = 0; i < bestScores.length; i ++)
			statistics = new StringBuffer().append (statistics).append (bestScores[i] < 9999 ? Integer.toString (bestScores[i]) : Integer.toString (9999)).append (arrayToAdd).toString();
	
		for (int i = 0; i < levelAttempts.length; i ++)
			statistics = new StringBuffer().append (statistics).append (levelAttempts[i] < 999 ? Integer.toString (levelAttempts[i]) : Integer.toString (999)).append (arrayToAdd).toString();
		
		for (int i = 0; i < levelRetries.length; i ++)
			statistics = new StringBuffer().append (statistics).append (levelRetries[i] < 999 ? Integer.toString (levelRetries[i]) : Integer.toString (999)).append (arrayToAdd).toString();
		
		statistics = new StringBuffer().append (statistics).append (launchCount < 999 ? Integer.toString (launchCount) : Integer.toString (999)).append (arrayToAdd).toString();			
		statistics = new StringBuffer().append (statistics).append (Integer.toString (averageSessionTime)).append (arrayToAdd).toString();			
		statistics = new StringBuffer().append (statistics).append (totalRetries < 999 ? Integer.toString (totalRetries) : Integer.toString (999)).append (arrayToAdd).toString();			
		statistics = new StringBuffer().append (statistics).append (totalHints < 999 ? Integer.toString (totalHints) : Integer.toString (999)).append (arrayToAdd).toString();			
		statistics = new StringBuffer().append (statistics).append (totalLevels < 999 ? Integer.toString (totalLevels) : Integer.toString (999)).append (arrayToAdd).toString();			
		
		// A day is 86,400,000 ms, which still fits in an int. Partial days are dropped.
		days = (int) ((System.currentTimeMillis() - startTime) / (1000 * 60 * 60 * 24));
		
		statistics = new StringBuffer().append (statistics).append (Integer.toString (days)).toString();
		
		return statistics;
	}

	/** Best score of each level, -1 for levels that are not played */
	public static int[] bestScores = new int[16];		
	
	public static char[] bestScoresText() {
		
		int totalScore = 0;
		int[] nameIds = new int[] { -1, -1, -1, -1, 65658, -1, 65663, 65664, 65659, 65662, -1, -1, 65660, 65661, -1, 65665 };
		
		String rankingChars = "";
		String totalScoreString;
		
		for (int i = 0; i < GameScreen2.keyMap.length; i ++) {
			
			// Every keyMap level needs a name id other than -1 here.
			totalScore += bestScores[GameScreen2.keyMap[i]];

			rankingChars = new StringBuffer().append (rankingChars)
				.append (String.valueOf (instance.getPageChars (nameIds[GameScreen2.keyMap[i]]))).append (":  ").append (bestScores[GameScreen2.keyMap[i]]).append ("\n\n").toString();			
		}
		
		totalScoreString = new StringBuffer().append (rankingChars).append ("\n").append (String.valueOf (instance.getPageChars (64))).append (" ").append (totalScore).toString();
		
		return totalScoreString.toCharArray();
	}

	/** Determine how many points the player has scored */
	public static int totalBestScore() {
		
		int total = 0;
		
		// Levels left at -1 are not played and are skipped.
		for (int i = 0; i < bestScores.length; i ++)
			if (bestScores[i] != -1)
				total += bestScores[i];

		return total;
	}
	
	public final void showNextHint() {
		
		int hintId = 0;
		int hintFlag = 0;
		
		int[][] hintIds = hintTextIds();	
		
		// Once all four hints have been seen, a mix of the first and fourth hint ids is shown.
		// Otherwise the first unseen hint, in order 1, 2, 4, 8, is shown and marked. currentLevel
		// must have a hint row, or the lookup fails on null.
		if ((hintFlags[currentLevel] & 1) != 0 && (hintFlags[currentLevel] & 2) != 0 && (hintFlags[currentLevel] & 4) != 0 && (hintFlags[currentLevel] & 8) != 0) {

			hintId = MathUtil.mix (hintIds[currentLevel][0], hintIds[currentLevel][3]);
			
		} else {
			// Determine which hint the user has not seen yet and add its flag to the showing set	
			if ((hintFlags[currentLevel] & 1) == 0) {
				
				hintId = hintIds[currentLevel][0];
				hintFlag = 1;
				
			} else if ((hintFlags[currentLevel] & 2) == 0) {
				
				hintId = hintIds[currentLevel][1];
				hintFlag = 2;
				
			} else if ((hintFlags[currentLevel] & 4) == 0) {
				
				hintId = hintIds[currentLevel][2];
				hintFlag = 4;
				
			} else if ((hintFlags[currentLevel] & 8) == 0) {
				
				hintId = hintIds[currentLevel][3];
				hintFlag = 8;
			}

			hintFlags[currentLevel] |= hintFlag;
		}
		
		// Display the hint TextBox
		overlay.addText (69, null);
		overlay.addText (hintId, null);
	}
	public static boolean anyHintSeen() {		

		boolean hintsViewed = false;
		
		for (int i = 0; i < 16; i ++) {
			
			if (hintFlags[i] != 0)
				hintsViewed = true;
		}
		
		return hintsViewed;
	}


	/** Create a new Game Screen handler, initialising the level statuses */
	
	public GameScreen (int screenId) {
		
		int[] scoreMilestones = {				
			100, 90, 80, 70, 60,
			50, 40, 30, 20, 10, 0			
		};
		
		instance = this;

		currentScene = null;
		
		for (int i = 0; i < 16; i ++) {
			
			levelTimes[i] = 0;
			stars[i] = 0;
			// Only keyMap levels start at 0; all other levels keep -1, which marks them as not
			// played.
			bestScores[i] = -1;
			levelAttempts[i] = -1;
			levelRetries[i] = -1;
		}
		
		for (int i = 0; i < GameScreen2.keyMap.length; i ++) {
			bestScores[GameScreen2.keyMap[i]] = 0;
			levelAttempts[GameScreen2.keyMap[i]] = 0;
			levelRetries[GameScreen2.keyMap[i]] = 0;
		}

		pendingCount = 0;
		unlockMask = 3;
		unlockBit = 0;
		totalStars = 15;
		currentStatus = 0;			
		
		playerName = "shocked";

		progressTarget = 20;
		progressValue = 0;
		
		energy = 15;
		// The game starts on level 12.
		currentLevel = 12;
		
		// Registers every cheat code as an option, in the same "#" form that handleCheatCode
		// matches.
		for (int i = 0; i < 8; i++)
			addOption (new StringBuffer().append ("#").append (cheatCodes[i]).toString());
	}
}
