/*
 * Runs the level 34 and level 65 playfield games on one pool of moving objects: `objects` holds 16
 * slots of 16 ints, and `slots` holds three per-side records of 15 ints with spawn points,
 * character and item positions and flags. startLevel must run before update or paint, because it
 * loads the map and sprites, sets the difficulty constants, clears both arrays and places the map
 * entries. update dispatches on `state`: 0 runs a scripted tutorial, 1 runs the game with key
 * actions, timed spawns and periodic difficulty steps, and 2 to 4 hand off to base-scene handlers.
 * The key actions (catchItem, throwItem, raiseItems, releaseItems) only change an object's state,
 * target and velocity, and updateObjects then moves the object and settles scores. paint draws the
 * map, the side views, the effects and the objects, all shifted by the camera offset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Gameplay scene for the reforestation (level 34) and waste sorting (level 65) mini-games.
 * Handles playfield logic, spawning, movement, scoring, and controls.
 */
class PlayScene extends BaseScene {
	/** The bar's full value (timer), set per level. */
	public int maxEnergy;
	/** Max objects on screen. */
	private static final int MAX_OBJECTS = 16;
	/** Object slot size (int entries). */
	private static final int OBJ_SIZE = 16;
	/** Special effect entries (3 ints each). */
	private static final int FX_COUNT = 10;
	/** Special effect slot size. */
	private static final int FX_SIZE = 3;

	//Object slot fields (0..15).
	private static final int OBJ_TYPE = 0;			//Type id.
	private static final int OBJ_POSITION_INDEX = 1;	//Side index the object belongs to.
	private static final int OBJ_X = 2;			//Current x (pixels, fixed-point with 8 bits).
	private static final int OBJ_Y = 3;			//Current y (pixels, fixed-point with 8 bits).
	/**
	 * Targets are whole pixels, unlike OBJ_X and OBJ_Y, so the code compares them against a
	 * position shifted right by 8 and shifts them left by 8 when snapping to them.
	 */
	private static final int OBJ_TARGET_X = 4;		//Target x (pixels).
	private static final int OBJ_TARGET_Y = 5;		//Target y (pixels).
	/**
	 * Holds one bit out of 2, 4, 8 and 16, which cellAt reads as west, east, north and south;
	 * chooseDirection sets any other value to 0.
	 */
	private static final int OBJ_DIRECTION = 6;		//Movement direction flags.
	/**
	 * Is added to the 8-bit fixed-point position as v * deltaTime / 1000, so a value of 256 moves
	 * one pixel per 1000 time units.
	 */
	private static final int OBJ_VX = 8;			//X velocity.
	private static final int OBJ_VY = 9;			//Y velocity.
	private static final int OBJ_SPEED_ALT = 10;		//Secondary speed value.
	private static final int OBJ_GRAVITY = 11;		//Gravity acceleration.
	/**
	 * Counts down from 500 in state 4, and counts up in states 11 (bulge) and 12 (held).
	 */
	private static final int OBJ_TIMER = 12;		//Timer (fall delay or bulge time).
	private static final int OBJ_STATE = 13;		//Current state (movement/fall/etc.).
	/**
	 * Names the side whose item position the object flies to when thrown or raised, and whose fire
	 * stage or bin it affects.
	 */
	private static final int OBJ_OWNER = 14;		//Side the object is sent to.
	/**
	 * Bit 2 makes the next level 34 lane step four times longer and is then cleared; raiseItems
	 * sets bit 1.
	 */
	private static final int OBJ_FLAGS = 15;		//Per-object flags (speed boost, etc.).

	//Object type ids.
	private static final int OBJ_TYPE_WIND = 9;

	/** Special effect slots (optional overlays). */
	private int[] effects;
	private SpriteSet mainSprites;
	/**
	 * Holds one animator per object slot, found as slot offset / 16, which is the slot number
	 * because OBJ_SIZE is 16.
	 */
	private SpriteAnimator[] objectViews;
	/**
	 * Level 34 fills one set; level 65 fills three sets that share one image with different
	 * palettes, chosen by a side's item parameter.
	 */
	private SpriteSet[] extraSprites;
	private SpriteSet bonusSprites;
	/** Per-side item animators. */
	private SpriteAnimator[] itemViews;
	/** Per-side character animators. */
	private SpriteAnimator[] animalViews;
	/**
	 * Decides in paint whether the side views are drawn under the objects (true) or over them
	 * (false).
	 */
	private boolean spritesLoaded;
	/**
	 * Level 34 only: per side, the tick at which its fire stage next advances; -1 makes
	 * updateAnimals start the clock on the next call.
	 */
	private long[] nextAnimTimes;
	/**
	 * Ticks between fire stages; each difficulty step takes 165 from it, down to 2800.
	 */
	private int animInterval;

	//Object state.
	public int[] objects;
	/**
	 * Accumulates deltaTime; when it passes spawnTickLimit, update raises the difficulty and sets
	 * it back to 0.
	 */
	private int spawnTimer;
	/**
	 * Per-side fields at side*15: 0-1 spawn point, 2 character parameter, 3-4 character position,
	 * 7 character-present bit, 8 item parameter or palette, 9 fire stage, 10-11 item position, 14
	 * item-present bit.
	 */
	private int[] slots;
	/** Per-type table [category, colour index]. */
	private int[][] typeTable;
	/**
	 * Pairs of [type, first cycle]; a pair becomes a spawn choice once cycle reaches its second
	 * value, and a second value of 0 never does.
	 */
	private int[] spawnWeights;
	/**
	 * Number of spawnWeights pairs eligible at the current cycle, recomputed by countActiveSpawns.
	 */
	private int activeSpawnCount;
	/**
	 * Run of correct level 65 sorts; at 30 it grants an achievement and becomes -1, and while it
	 * is -1 a wrong sort leaves it unchanged.
	 */
	private int hitCount;

	//Timers and difficulty.
	private long lastSpawnTime;
	/**
	 * Minimum ticks between spawn attempts. Each difficulty step adds spawnDelayStep and clamps at
	 * minSpawnDelay; level 34 goes 3500, 3030, 2560, 2090, 1620, then 1500.
	 */
	private int spawnDelay;
	private int spawnDelayStep;
	private int minSpawnDelay;
	/**
	 * Horizontal lane speed given to new objects. It is negative in level 34 (moving left) and
	 * positive in level 65, and all speeds are multiplied by tileWidth so that motion scales with
	 * tile size.
	 */
	private int moveSpeedH;
	private int driftSpeedStep;
	private int moveSpeedV;
	private int fallSpeedStep;
	private int fallSpeedAlt;
	private int accelY;
	private int maxDrift;
	/**
	 * Caps downward velocity in applyGravity; raiseItems launches upward at -maxFall / 6.
	 */
	private int maxFall;
	/**
	 * aimAtTarget uses throwSpeed >> 8 and the level 65 rebound uses throwSpeed >> 10; e.g. level
	 * 34 with tileWidth 16 gives 18944 >> 8 = 74.
	 */
	private int throwSpeed;
	/**
	 * Roughly one spawn in cycleLength is a bonus type. Each difficulty step adds cycleStep and
	 * clamps at cycleMin; level 34 goes 30, 25, 20, 15, 10, then 7.
	 */
	private int cycleLength;
	private int cycleStep;
	private int cycleMin;
	/**
	 * While set, updateObjects halves deltaTime; update clears it once lastTick passes slowUntil.
	 */
	private boolean slowMotion;
	private long slowUntil;
	private int spawnTickLimit;

	/**
	 * Per side, set once its fire stage reaches 6; a later return to stage 0 on that side grants
	 * an achievement.
	 */
	private boolean[] burntFlags;
	private SpriteAnimator hudView;
	/**
	 * Fire-stage names indexed by slots[side*15+9], 0 to 7; 7 counts as a burnt side.
	 */
	private String[] burnNames;
	/**
	 * Three names per object type: index type*3 is the idle animation and type*3+2 the falling
	 * one.
	 */
	private String[] frameNames;
	private String[] itemNames;
	private String[] fruitNames;
	private String[] cannedNames;
	private String[] binNames;
	/**
	 * Ticks an object may stay in state 11 before it bursts; it drops by 2000 per difficulty step,
	 * to a minimum of 2000 (6000, 4000, 2000).
	 */
	private int bulgeThreshold;
	/**
	 * Read and written only by the level 34 tutorial's fire animation on side 1.
	 */
	private int burnIndex;
	/**
	 * Bits 1, 2 and 4 enable the first action key of sides 0, 1 and 2, and bits 8, 16 and 32 the
	 * second; 63 enables all six.
	 */
	private int controlMask;

	public PlayScene(String str, int i, int j) {
		super(null, i, j);
	}

	/**
	 * Keeps bits 2, 4, 8 and 16 of i, and returns 0 if any kept bit is also in j; e.g. i = 7 gives
	 * 6, so j = 4 returns 0 and j = 8 returns 6.
	 */
	public static int maskFlags(int i, int j) {
		int k;
		if (((k = i & 30) & j) != 0x0)
			return 0;
		else
			return k;
	}

	/**
	 * Converts the fixed-point position to a cell and tests bit 1 of neighbour tiles. A west or
	 * east mover (2 or 4) turns to 16 or 8; a north or south mover (8 or 16) turns to 2 or 4, with
	 * the check order depending on the current direction. If neither neighbour has the bit, the
	 * direction stays as it is; any other direction becomes 0. Each turn goes through
	 * setDirection, which also snaps the object to the cell centre.
	 */
	public final void chooseDirection(int i) {
		int tx = objects[i * OBJ_SIZE + OBJ_X];
		int ty = objects[i * OBJ_SIZE + OBJ_Y];
		int direction = objects[i * OBJ_SIZE + OBJ_DIRECTION];
		tx = toTileX(tx >> 8);
		ty = toTileY(ty >> 8);
		if (direction == 2) {
			if (isSouthBlocked(tx, ty)) {
				setDirection(i, 16);
			} else if (isNorthBlocked(tx, ty)) {
				setDirection(i, 8);
			}
		} else if (direction == 4) {
			if (isNorthBlocked(tx, ty)) {
				setDirection(i, 8);
			} else if (isSouthBlocked(tx, ty)) {
				setDirection(i, 16);
			}
		} else if (direction == 8) {
			if (isWestBlocked(tx, ty)) {
				setDirection(i, 2);
			} else if (isEastBlocked(tx, ty)) {
				setDirection(i, 4);
			}
		} else if (direction == 16) {
			if (isEastBlocked(tx, ty)) {
				setDirection(i, 4);
			} else if (isWestBlocked(tx, ty)) {
				setDirection(i, 2);
			}
		} else {
			setDirection(i, 0);
		}
	}

	/** Snap object to tile grid and set direction. */
	public final void setDirection(int i, int j) {
		objects[i * OBJ_SIZE + OBJ_DIRECTION] = j;
		int i1 = objects[i * OBJ_SIZE + OBJ_X] >> 8;
		int j1 = objects[i * OBJ_SIZE + OBJ_Y] >> 8;
		int k1;
		// Integer division finds the cell's left edge and half a tile is added to reach its
		// centre; e.g. tileWidth 16 and x 37 give 32 + 8 = 40. Division truncates toward zero, so
		// x -5 also maps to 8.
		int l1 = (k1 = i1 / tileWidth * tileWidth) + halfTileWidth;
		int i2;
		int j2 = (i2 = j1 / tileHeight * tileHeight) + halfTileHeight;
		objects[i * OBJ_SIZE + OBJ_X] = l1 << 8;
		objects[i * OBJ_SIZE + OBJ_Y] = j2 << 8;
	}

	/**
	 * All four neighbour tests read bit 1 of the adjacent tile through getTile; the cell arguments
	 * are tile indexes, not pixels.
	 */
	public final boolean isWestBlocked(int cellX, int cellY) {
		if ((getTile(cellX - 1, cellY) & 1) != 0)
			return true;
		else
			return false;
	}

	public final boolean isEastBlocked(int cellX, int cellY) {
		if ((getTile(cellX + 1, cellY) & 1) != 0)
			return true;
		else
			return false;
	}

	public final boolean isNorthBlocked(int cellX, int cellY) {
		if ((getTile(cellX, cellY - 1) & 1) != 0)
			return true;
		else
			return false;
	}

	public final boolean isSouthBlocked(int cellX, int cellY) {
		if ((getTile(cellX, cellY + 1) & 1) != 0)
			return true;
		else
			return false;
	}

	//Cell flags next to a pixel position in the given direction.
	public final int cellAt(int px, int py, int mask) {
		int i = 0;
		if (tileWidth > 0) {
			if (tileHeight <= 0)
				return 0;
			// Only the first matching bit is used, in the order north, south, west, east, so a
			// mask of 0x0C moves the probe north only. A zero tile size returns 0, which avoids
			// dividing by zero.
			if ((mask & 8) != 0)
				py -= halfTileHeight;
			else if ((mask & 0x10) != 0)
				py += halfTileHeight;
			else if ((mask & 2) != 0)
				px -= halfTileWidth;
			else if ((mask & 4) != 0)
				px += halfTileWidth;
			i = getTile(px / tileWidth, py / tileHeight);
		}
		return i;
	}

	/**
	 * Returns true when a half-tile step in the masked direction lands in a different cell. One
	 * tile is added first so that stepping back stays non-negative near zero; e.g. tileWidth 16
	 * and i = 7 with mask 2 gives 23 → cell 1 and 15 → cell 0, so true, while i = 10 gives 26 and
	 * 18, both cell 1, so false.
	 */
	public final boolean crossesCell(int i, int j, int mask) {
		if (tileWidth > 0 && tileHeight > 0) {
			int k = i + tileWidth;
			int l = j + tileHeight;
			int i1 = k / tileWidth;
			int j1 = l / tileHeight;
			if ((mask & 8) != 0)
				l -= halfTileHeight;
			else if ((mask & 0x10) != 0)
				l += halfTileHeight;
			else if ((mask & 2) != 0)
				k -= halfTileWidth;
			else if ((mask & 4) != 0)
				k += halfTileWidth;
			int k1 = k / tileWidth;
			int l1 = l / tileHeight;
			if (k1 != i1 || l1 != j1)
				return true;
		}
		return false;
	}

	public PlayScene(int type) {
		this(null, 2, type);
		//Per-side slot data, 15 ints per side.
		slots = new int[45];
		//Init burnt tracking.
		burntFlags = new boolean[3];
		//Frame name tables.
		fruitNames = new String[]{
			"jar", "jarhold", "jarfall",
			"bag", "baghold", "bagfall",
			"bottle", "bottlehold", "bottlefall",
			"apple", "apple", "applefall",
			"banana", "banana", "banana",
			"cabbage", "cabbage", "cabbage",
			"jumper", "jumperhold", "jumperfall"
		};
		String[] riderNames = new String[]{
			"granny", "granny", "granny", "babe", "babe", "babe", "man", "man", "man", "", "", "", "", "", "", "", "", "", "","",""
		};
		// Level 65 frame names, three per type for types 0 to 2 in the same idle, hold, fall order
		// as fruitNames.
		cannedNames = new String[]{
			"jar", "jar", "jarfall",
			"can", "can", "canfall",
			"apple", "apple", "applefall"
		};
		String[] vehicleNames = new String[]{
			"bus", "bus", "bus", "boat", "boat", "boat", "train", "train", "train", "plane", "plane", "plane"
		};
		// Level 65 item names per bin palette: palette*3 is the idle bin and palette*3+1 the
		// animation queued after a correct sort.
		binNames = new String[]{
			"binidle", "binlick", "binidle",
			"binidle", "binlick", "binidle",
			"binidle", "binlick", "binidle",
			"", "" , ""
		};
		// The eight fire stages stored in slots[side*15+9]; stage 7 is the burnt state that
		// updateAnimals counts.
		burnNames = new String[]{
			"tree", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6", "burnt"
		};
		burnIndex = 0;
	}

	public void startLevel() {
		//Load map and sprites for the current level.
		if (levelNumber == 34) {
			loadMap("/cat2", "/cattile", null);
		} else if (levelNumber == 65) {
			loadMap("/cat4", "/cat4", null);
		}

		centerMap();
		setFrame(0);
		// Every side starts without views, so only sides named by a map entry below get an item or
		// character animator.
		itemViews = new SpriteAnimator[3];
		animalViews = new SpriteAnimator[3];
		for (int i = 0; i < 3; i++) {
			itemViews[i] = null;
			animalViews[i] = null;
		}
		bonusSprites = null;
		hudView = null;
		nextAnimTimes = null;
		if (levelNumber == 34) {
			mainSprites = new SpriteSet(GameScreen.instance);
			mainSprites.load("/cto.png", "/cto.dat", "/cto.ani");
			mainSprites.centerOrigin(34);
			objectViews = new SpriteAnimator[MAX_OBJECTS];
			for (int j = 0; j < MAX_OBJECTS; j++)
				objectViews[j] = new SpriteAnimator(mainSprites);

			extraSprites = new SpriteSet[1];
			extraSprites[0] = new SpriteSet(GameScreen.instance);
			extraSprites[0].load("/ct.png", "/ct.dat", "/ct.ani");
			extraSprites[0].centerOrigin(34);
			spritesLoaded = true;
			// A value of -1 makes updateAnimals set each side's clock to the current tick the
			// first time it runs.
			nextAnimTimes = new long[3];
			for (int k = 0; k < 3; k++)
				nextAnimTimes[k] = -1L;

			frameNames = fruitNames;
			typeTable = typeTableA;
		} else if (levelNumber == 65) {
			mainSprites = new SpriteSet(GameScreen.instance);
			mainSprites.load("/rub.png", "/rub.dat", "/rub.ani");
			mainSprites.centerOrigin(34);
			objectViews = new SpriteAnimator[MAX_OBJECTS];
			for (int l = 0; l < MAX_OBJECTS; l++)
				objectViews[l] = new SpriteAnimator(mainSprites);

			String sf[] = new String[3];
			sf[0] = "/cc_blue.pal";
			sf[1] = "/cc_white.pal";
			sf[2] = "/cc_default.pal";
			// One sprite set per palette file; a map entry's param later chooses which set a
			// side's bin uses, and the same param is stored as the palette in slots[side*15+8].
			extraSprites = new SpriteSet[sf.length];
			for (int i1 = 0; i1 < sf.length; i1++) {
				extraSprites[i1] = new SpriteSet(GameScreen.instance);
				extraSprites[i1].load("/cc.png", "/cc.dat", "/cc.ani", sf[i1]);
				extraSprites[i1].centerOrigin(34);
			}

			spritesLoaded = true;
			frameNames = cannedNames;
			itemNames = binNames;
			typeTable = typeTableB;
		}
		//Allocate object and effect buffers.
		objects = new int[MAX_OBJECTS * OBJ_SIZE];
		effects = new int[FX_COUNT * FX_SIZE];
		for (int k1 = 0; k1 < FX_COUNT; k1++)
			effects[k1 * FX_SIZE + 0] = 0;

		cycle = 1;
		state = 3;
		int tipText = 0;
		awardMask = 0;
		isNewRecord = false;
		game.overlay.close();
		game.overlay.reset();
		// Per-level tuning: time bar size, medal thresholds, spawn table and speeds, each speed
		// multiplied by tileWidth.
		if (levelNumber == 34) {
			maxEnergy = 800;
			tipText = 54;
			goldThreshold = 40;
			silverThreshold = 70;
			bronzeThreshold = 100;
			spawnWeights = new int[] {
				0, 1
			};
			controlMask = 63;
			animInterval = 4100;
			spawnDelay = 3500;
			spawnDelayStep = -470;
			minSpawnDelay = 1500;
			// moveSpeedH starts at -560 and is clamped by magnitude to maxDrift, so the first
			// difficulty step (-568) already sets it to -528 × tileWidth, where it stays.
			maxDrift = -528 * tileWidth;
			maxFall = 0x3800 * tileWidth;
			moveSpeedH = -560 * tileWidth;
			moveSpeedV = 4096 * tileWidth;
			driftSpeedStep = -8 * tileWidth;
			fallSpeedStep = 64 * tileWidth;
			fallSpeedAlt = 544 * tileWidth;
			accelY = 6144 * tileWidth;
			throwSpeed = 1184 * tileWidth;
			cycleLength = 30;
			cycleStep = -5;
			cycleMin = 7;
			spawnTickLimit = 20000;
			bulgeThreshold = 6000;
			if ((powerFlags & 0x100) == 0) {
				state = 0;
			}
			game.setSound("/reforest2.mid", "audio/midi", 1);
			game.loopSound(1, -1);
			setWaveDelay(2);
		} else if (levelNumber == 65) {
			maxEnergy = 100;
			tipText = 52;
			goldThreshold = 50;
			silverThreshold = 80;
			bronzeThreshold = 120;
			spawnWeights = (new int[] {
				0, 1, 1, 2, 2, 6
			});
			controlMask = 63;
			spawnDelay = 4650;
			spawnDelayStep = -535;
			minSpawnDelay = 1200;
			// Here the lane speed grows from 304 by 26 per step until its magnitude passes 1280,
			// which takes 38 steps.
			maxDrift = 1280 * tileWidth;
			maxFall = 0x3800 * tileWidth;
			moveSpeedH = 304 * tileWidth;
			moveSpeedV = 4096 * tileWidth;
			driftSpeedStep = 26 * tileWidth;
			fallSpeedStep = 64 * tileWidth;
			fallSpeedAlt = 544 * tileWidth;
			accelY = 6144 * tileWidth;
			throwSpeed = 8704 * tileWidth;
			cycleLength = 70;
			cycleStep = -2;
			cycleMin = 50;
			spawnTickLimit = 20000;
			game.setSound("/waste1.mid", "audio/midi", 1);
			game.loopSound(1, -1);
			setWaveDelay(2);
		}
		game.setupLayout(this, 7);
		game.setBarStyle(maxEnergy, 16380928, 16331776);
		PlayScene scene = this;
		long time = GameScreen.gameTime();
		// Must follow the setting of spawnWeights and cycle; at cycle 1 both levels have exactly
		// one eligible pair.
		scene.countActiveSpawns();
		scene.score = 0;
		scene.timer = scene.maxEnergy;
		scene.cycle = 1;
		scene.spawnTimer = 0;
		for (int slotIdx = 0; slotIdx < scene.slots.length; slotIdx++)
			scene.slots[slotIdx] = 0;

		// Frees every object slot the same way removeObject does, by setting type -1 and state 0.
		for (int slotIdx = 0; slotIdx < scene.objects.length; slotIdx += OBJ_SIZE) {
			scene.objects[slotIdx] = -1;
			scene.objects[slotIdx + OBJ_STATE] = 0;
		}

		scene.lastSpawnTime = time;
		PlayScene scene3 = scene;
		// Clears the item-present (14) and character-present (7) bits so that only sides set by
		// the map entries below are updated and drawn.
		for (int slotIdx = 0; slotIdx < 3; slotIdx++) {
			scene3.slots[slotIdx * 15 + 14] = 0;
			scene3.slots[slotIdx * 15 + 7] = 0;
		}

		//Place the level's entries.
		for (int entryIdx = 0; entryIdx < scene3.frameFlags; entryIdx++) {
			// Each map record is 12 bytes: byte 7 is the kind, 0 and 2 the tile x and y, 8 the
			// side or slot index, and 9 a parameter, all read as unsigned; positions become
			// cell-centre pixels.
			int kind = scene3.frameData[entryIdx * 12 + 7] & 0xff;
			int tileX = scene3.frameData[entryIdx * 12] & 0xff;
			int tileY = scene3.frameData[entryIdx * 12 + 2] & 0xff;
			int index = scene3.frameData[entryIdx * 12 + 8] & 0xff;
			int param = scene3.frameData[entryIdx * 12 + 9] & 0xff;
			int pixelX = tileX * scene3.tileWidth + scene3.halfTileWidth;
			int pixelY = tileY * scene3.tileHeight + scene3.halfTileHeight;
			switch (kind) {
				// Kind 0 sets the side's spawn point, which spawnObject and state 2 use as the
				// lane start and lane height.
				case 0:
					scene3.slots[index * 15] = pixelX;
					scene3.slots[index * 15 + 1] = pixelY;
					break;

				// Kinds 1 and 16 place a "truck" character on the side; level 65 state 5 bumps the
				// character on side 0.
				case 1:
				case 16:
					scene3.animalViews[index] = new SpriteAnimator(scene3.mainSprites);
					scene3.animalViews[index].setAnimation("truck");
					scene3.slots[index * 15 + 2] = param;
					scene3.slots[index * 15 + 7] = 1;
					scene3.slots[index * 15 + 3] = pixelX;
					scene3.slots[index * 15 + 4] = pixelY;
					break;

				// Level 65 picks the palette sprite set by param, so param must be below the three
				// loaded palettes; the idle name is itemNames[param*3].
				case 2:
					if (scene3.levelNumber == 65)
						scene3.itemViews[index] = new SpriteAnimator(scene3.extraSprites[param]);
					else
						scene3.itemViews[index] = new SpriteAnimator(scene3.extraSprites[0]);
					scene3.itemViews[index].setAnimation(scene3.itemNames[param * 3]);
					scene3.slots[index * 15 + 8] = param;
					scene3.slots[index * 15 + 14] = 1;
					scene3.slots[index * 15 + 10] = pixelX;
					scene3.slots[index * 15 + 11] = pixelY;
					break;

				// Index picks an effect slot directly, so it must be below FX_COUNT; paint draws
				// each active effect as sprite frame index + 14.
				case 3:
					if (scene3.levelNumber == 65) {
					}
					scene3.effects[index * FX_SIZE] = 1;
					scene3.effects[index * FX_SIZE + 1] = pixelX;
					scene3.effects[index * FX_SIZE + 2] = pixelY;
					break;

				// A fire item starting at stage param; field 8 is set to 0 so the bin palette
				// logic does not apply.
				case 7:
					scene3.itemViews[index] = new SpriteAnimator(scene3.extraSprites[0]);
					scene3.itemViews[index].setAnimation(scene3.burnNames[param]);
					scene3.slots[index * 15 + 9] = param;
					scene3.slots[index * 15 + 8] = 0;
					scene3.slots[index * 15 + 14] = 1;
					scene3.slots[index * 15 + 10] = pixelX;
					scene3.slots[index * 15 + 11] = pixelY;
					break;

				// Item 0 gets an animator with no sprite set, and its fields are written at fixed
				// offsets 8, 10, 11 and 14 of side 0.
				case 10:
					scene3.itemViews[0] = new SpriteAnimator(null);
					scene3.slots[8] = 0;
					scene3.slots[14] = 1;
					scene3.slots[10] = pixelX;
					scene3.slots[11] = pixelY;
					break;

				// Fixed offsets 23, 25, 26 and 29 are side 1's fields 8, 10, 11 and 14 (15 +
				// field), so this places a bin on side 1.
				case 11:
					scene3.itemViews[1] = new SpriteAnimator(scene3.extraSprites[0]);
					scene3.itemViews[1].setAnimation("binidle");
					scene3.slots[23] = 1;
					scene3.slots[29] = 1;
					scene3.slots[25] = pixelX;
					scene3.slots[26] = pixelY;
					break;

				// Places a "cow" character; catchItem, throwItem and the bulge burst play
				// animations on it and then queue "cow" again.
				case 14:
					scene3.animalViews[index] = new SpriteAnimator(scene3.mainSprites);
					scene3.animalViews[index].setAnimation("cow");
					scene3.slots[index * 15 + 2] = param;
					scene3.slots[index * 15 + 7] = 1;
					scene3.slots[index * 15 + 3] = pixelX;
					scene3.slots[index * 15 + 4] = pixelY;
					break;

				// The plane character is drawn from extraSprites[0], not from mainSprites.
				case 15:
					scene3.animalViews[index] = new SpriteAnimator(scene3.extraSprites[0]);
					scene3.animalViews[index].setAnimation("plane");
					scene3.slots[index * 15 + 2] = param;
					scene3.slots[index * 15 + 7] = 1;
					scene3.slots[index * 15 + 3] = pixelX;
					scene3.slots[index * 15 + 4] = pixelY;
					break;

				default:
					break;
			}
		}

		game.overlay.addText(tipText, null);
		// Every path leaves state 0 here, so update starts with the scripted tutorial, and the
		// tutorial moves to state 3 when it finishes.
		state = 0;
	}

	public void update(int j) {
		//Main update loop.
		int deltaTime = j;
		// This label lets the tutorial's inner switch leave the whole state switch at once after
		// changing state.
		switchBlock:
		switch (state) {
			// The tutorial moves objects and characters like the real game but has no timed spawns
			// and no free key actions; each step waits for one scripted event.
			case 0: {
				advanceTiles(true);
				updateObjects(deltaTime);
				updateAnimals();
				if (levelNumber == 34) {
					PlayScene scene = this;
					//Tutorial steps.
					switch (tutorialStep) {
						case 0:
							// Spawns type 0 into slot 0, so the steps below read slot 0 directly:
							// objects[0] is its type, [13] its state and [15] its flags.
							scene.spawnObject(0, 0, 0, scene.slots[0], scene.slots[1]);
							scene.tutorialStep = 1;
							break;

						// effects[9] is effect slot 3's active flag, blinked every 250 ms as a
						// prompt. Key 3 while the object is still in the lane boosts it; the step
						// ends when it reaches state 11.
						case 1:
							scene.effects[9] = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
							if (scene.objects[13] == 1 && GameScreen.keyTyped(3)) {
								scene.objects[15] |= 2;
							} else
								if (scene.objects[13] == 11)
									scene.tutorialStep = 2;
							break;

						// If the bulge times out and removes the object before key 3 is pressed,
						// the script goes back to step 0 and spawns again.
						case 2:
							scene.effects[9] = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
							if (GameScreen.keyTyped(3)) {
								scene.catchItem(0);
								scene.effects[9] = 1;
								scene.tutorialStep = 3;
							} else
								if (scene.objects[0] == -1) {
									scene.effects[9] = 1;
									scene.tutorialStep = 0;
								}
							break;

						// effects[12] is effect slot 4; key 4 throws the held object at side 1's
						// fire.
						case 3:
							scene.effects[12] = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
							if (GameScreen.keyTyped(4)) {
								scene.throwItem(1);
								scene.effects[12] = 1;
								scene.tutorialStep = 4;
							}
							break;

						// Ends once the thrown object is removed. The script resets side 1's fire
						// clock and frame, sets the 0x100 power flag and moves to state 3.
						case 4:
							if (scene.objects[0] == -1) {
								scene.nextAnimTimes[1] = -1L;
								scene.itemViews[1].setFrameIndex(0);
								scene.game.overlay.addItem(-1, null, scene.game.overlay.icon, 5);
								scene.powerFlags |= 0x100;
								scene.state = 3;
								break switchBlock;
							}
							break;
					}

					// During the tutorial side 1's fire starts at stage 3 and climbs by one each
					// animInterval, stopping at 6, so it never reaches the burnt stage.
					if (scene.nextAnimTimes[1] == -1L) {
						scene.burnIndex = 3;
						scene.itemViews[1].setAnimation(scene.burnNames[scene.burnIndex]);
						scene.nextAnimTimes[1] = scene.lastTick + scene.animInterval;
					} else if (scene.nextAnimTimes[1] < scene.lastTick) {
						scene.burnIndex++;
						if (scene.burnIndex > 6)
							scene.burnIndex = 6;
						scene.itemViews[1].setAnimation(scene.burnNames[scene.burnIndex]);
						scene.nextAnimTimes[1] = scene.lastTick + scene.animInterval;
					}
					break;
				}

				if (levelNumber == 65) {
					PlayScene scene = this;
					//Tutorial steps.
					switch (tutorialStep) {
						case 0:
							// Spawns type 2 into slot 0 at side 2's spawn point (slots 30 and 31
							// are side 2's fields 0 and 1).
							scene.spawnObject(0, 0, 2, scene.slots[30], scene.slots[31]);
							scene.tutorialStep = 1;
							break;

						case 1:
							int j2;
							// Steps one tile at a time east of the spawn point until a tile with
							// bit 0x20; e.g. such a tile three tiles away with tileWidth 16 gives
							// j2 = 48, so the hint shows once the object is more than 24 px past
							// the spawn.
							for (j2 = 0; (scene.cellAt(scene.slots[30] + j2, scene.slots[31], 4) & 0x20) == 0; j2 += scene.tileWidth);
							if ((scene.objects[2] >> 8) - scene.slots[30] > j2 / 2) {
								SpriteSet items[] = new SpriteSet[3];
								items[0] = scene.mainSprites;
								items[1] = scene.game.overlay.icon;
								items[2] = scene.extraSprites[0];
								int i = 3;
								int counts[] = new int[i];
								counts[0] = 1;
								counts[1] = 1;
								counts[2] = 13;
								scene.game.overlay.addItems(-1, null, items, counts);
								scene.tutorialStep = 2;
								break switchBlock;
							}
							break;

						case 2:
							// Bit 0x20 is the tile bit that releaseItems requires, so the clock
							// pauses exactly when a release becomes possible.
							if ((scene.getTileAtPixel(scene.objects[2] >> 8, scene.objects[3] >> 8) & 0x20) != 0) {
								GameScreen.setClockRunning(false);
								scene.tutorialStep = 3;
							}
							break;

						case 3:
							scene.effects[27] = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
							// effects[27] is effect slot 9; key 9 releases side 2's object, moving
							// it from state 1 to state 3.
							if (GameScreen.keyTyped(9)) {
								scene.effects[27] = 1;
								scene.releaseItems(2, false);
								scene.tutorialStep = 4;
							}
							break;

						case 4:
							scene.effects[12] = System.currentTimeMillis() % 500L < 250L ? 1 : 0;
							// Key 4 acts only once slot 0 is in state 3; it launches the object
							// toward side 1's bin and restarts the clock.
							if (GameScreen.keyTyped(4) && scene.objects[13] == 3) {
								scene.effects[12] = 1;
								GameScreen.setClockRunning(true);
								scene.raiseItems(1);
								scene.tutorialStep = 5;
							}
							break;

						case 5:
							// Finishes only after every object slot is empty, whether the object
							// was sorted or removed.
							PlayScene scene2 = scene;
							int k1 = 0;
							for (int k2 = 0; k2 < scene2.objects.length; k2 += OBJ_SIZE)
								if (scene2.objects[k2] != -1)
									k1++;

							if (k1 == 0) {
								scene.game.overlay.addItem(-1, null, scene.game.overlay.icon, 5);
								scene.state = 3;
							}
							break;
					}
				}
				break;
			}

			case 1: {
				advanceTiles(true);
				updateObjects(deltaTime);
				updateAnimals();
				// The third argument of releaseItems is true only on level 51, so on these levels
				// a release affects every eligible object. Keys 1, 4 and 7 act on sides 0, 1 and 2
				// as throw (level 34) or raise (level 65); keys 3, 6 and 9 act as catch or
				// release.
				boolean bonusMode = levelNumber == 51;
				//Keypad controls for the three sides.
				if ((controlMask & 1) != 0 && GameScreen.keyTyped(1)) {
					if (levelNumber == 34)
						throwItem(0);
					else
						raiseItems(0);
				}
				if ((controlMask & 8) != 0 && GameScreen.keyTyped(3)) {
					if (levelNumber == 34)
						catchItem(0);
					else
						releaseItems(0, bonusMode);
				}
				if ((controlMask & 2) != 0 && GameScreen.keyTyped(4)) {
					if (levelNumber == 34)
						throwItem(1);
					else
						raiseItems(1);
				}
				if ((controlMask & 0x10) != 0 && GameScreen.keyTyped(6)) {
					if (levelNumber == 34)
						catchItem(1);
					else
						releaseItems(1, bonusMode);
				}
				if ((controlMask & 4) != 0 && GameScreen.keyTyped(7)) {
					if (levelNumber == 34)
						throwItem(2);
					else
						raiseItems(2);
				}
				if ((controlMask & 0x20) != 0 && GameScreen.keyTyped(9)) {
					if (levelNumber == 34)
						catchItem(2);
					else
						releaseItems(2, bonusMode);
				}
				//Spawn a new object on timer.
				if (lastTick - lastSpawnTime > spawnDelay) {
					// The spawn clock resets even when no slot is free or the spawn is skipped, so
					// a blocked attempt waits a full spawnDelay.
					lastSpawnTime = lastTick;
					int spawnCell = -1;
					PlayScene scene = this;
					PlayScene scene2 = this;
					int k1 = -1;
					// Takes the first free slot; k1 is a slot offset, not an index.
					for (int k2 = 0; k2 < scene2.objects.length; k2 += OBJ_SIZE)
						if (scene2.objects[k2] == -1) {
							k1 = k2;
							break;
						}

					spawnCell = k1;
					if (k1 != -1) {
						int spawnType;
						// With chance (cycleLength-1)/cycleLength a normal type is picked: rnd
						// selects the rnd-th eligible pair. E.g. level 65 at cycle 2 has pairs 0
						// and 1 eligible, so rnd 1 skips type 0 and picks type 1. If no pair
						// matches, k2 stays 0 and the first pair's type is used.
						if (MathUtil.random(scene.cycleLength) != 0) {
							int rnd = MathUtil.random(scene.activeSpawnCount);
							int k2 = 0;
							for (int l2 = 0; l2 < scene.spawnWeights.length; l2 += 2) {
								int i3;
								if ((i3 = scene.spawnWeights[l2 + 1]) != 0 && i3 <= scene.cycle) {
									if (rnd == 0) {
										k2 = l2;
										break;
									}
									rnd--;
								}
							}

							spawnType = scene.spawnWeights[k2];
						} else {
							// Bonus spawns pick one of two types with equal chance: 7 or 9 on
							// level 34, 7 or 8 otherwise.
							int bonusTypes[];
							if (scene.levelNumber == 34) {
								int j2 = 2;
								bonusTypes = new int[j2];
								bonusTypes[0] = 7;
								bonusTypes[1] = 9;
							} else {
								int k2 = 2;
								bonusTypes = new int[k2];
								bonusTypes[0] = 7;
								bonusTypes[1] = 8;
							}
							spawnType = bonusTypes[MathUtil.random(bonusTypes.length)];
						}
						int side = MathUtil.random(3);
						int targetX = scene.slots[side * 15];
						int targetY = scene.slots[side * 15 + 1];
						// Skips the spawn if an object of the same side is less than a tile from
						// that side's spawn x, so new objects never overlap one still leaving the
						// spawn.
						int safe = 1;
						for (int i3 = 0; i3 < scene.objects.length; i3 += OBJ_SIZE)
							if (scene.objects[i3] != -1 && scene.objects[i3 + OBJ_POSITION_INDEX] == side) {
								int j3;
								if (MathUtil.abs(j3 = (scene.objects[i3 + OBJ_X] >> 8) - scene.slots[side * 15]) < scene.tileWidth) {
									safe = 0;
									break;
								}
							}

						if (safe != 0)
							scene.spawnObject(spawnCell, spawnType, side, targetX, targetY);
					}
				}
				spawnTimer += deltaTime;
				//Raise the difficulty level.
				if (spawnTimer > spawnTickLimit) {
					// Each step raises cycle and applies every per-step delta with its clamp; the
					// clamps compare magnitudes and substitute the max value with its own sign.
					PlayScene scene = this;
					cycle++;
					scene.spawnDelay += scene.spawnDelayStep;
					if (scene.spawnDelay < scene.minSpawnDelay)
						scene.spawnDelay = scene.minSpawnDelay;
					scene.moveSpeedH += scene.driftSpeedStep;
					scene.moveSpeedH = (MathUtil.abs(scene.moveSpeedH)) > (MathUtil.abs(scene.maxDrift)) ? scene.maxDrift : scene.moveSpeedH;
					scene.moveSpeedV += scene.fallSpeedStep;
					scene.moveSpeedV = MathUtil.abs(scene.moveSpeedV) > MathUtil.abs(scene.maxFall) ? scene.maxFall : scene.moveSpeedV;
					scene.cycleLength += scene.cycleStep;
					if (scene.cycleLength < scene.cycleMin)
						scene.cycleLength = scene.cycleMin;
					if (scene.levelNumber == 34) {
						// Only level 34 shortens the bulge time (6000 → 4000 → 2000) and the fire
						// interval (4100 down by 165 per step, reaching the 2800 floor at step 8).
						scene.bulgeThreshold -= 2000;
						if (scene.bulgeThreshold < 2000)
							scene.bulgeThreshold = 2000;
						scene.animInterval -= 165;
						if (scene.animInterval < 2800)
							scene.animInterval = 2800;
					}
					// Must run after cycle++ so that pairs whose first cycle was just reached
					// become spawnable.
					scene.countActiveSpawns();
					scene.updateWaves();
					spawnTimer = 0;
				}
				checkUnlocks();
				if (score > GameScreen.bestScores[GameScreen.currentLevel])
					isNewRecord = true;
				// The state != 4 test keeps game over from being triggered again once state is 4.
				if (timer <= 0 && state != 4
					) {
					timer = 0;
					showGameOver();
				}
				// Slow motion set by a level 65 type 8 bonus ends here, once lastTick passes
				// slowUntil.
				if (slowMotion && lastTick > slowUntil)
					slowMotion = false;
				break;
			}

			case 2: {
				game.finishLevel();
				break;
			}

			case 3: {
				showRoundMessage();
				break;
			}

			case 4: {
				handleRoundResult();
				break;
			}

		}
	}

	/**
	 * Advances each active slot according to OBJ_STATE. 1 and 3 move along the lane, 2 drops to
	 * the lane, 4 heads to the drop point and waits, 5 falls, 6 rises, 7 and 9 fly straight, 8
	 * chooses the next flight, 10 arcs back, 11 bulges, 12 is held and 13 pops up. Key handlers
	 * only set up these states.
	 */
	private void updateObjects(int i) {
		//Update all active objects.
		int deltaTime = i;
		// E.g. a delta of 40 becomes 20, so every motion and timer below runs at half speed.
		if (slowMotion)
			deltaTime /= 2;
		for (int i1 = 0; i1 < objects.length; i1 += OBJ_SIZE) {
			if (objects[i1] == -1)
				continue;
			int k1 = objects[i1 + OBJ_TARGET_X];
			int l1 = objects[i1 + OBJ_TARGET_Y];
			int i2 = objects[i1 + OBJ_TYPE];
			switch (objects[i1 + OBJ_STATE]) {
				case 1:
				case 3:
					// Flag 2 multiplies this tick's lane move by 4 and is cleared straight away,
					// so each catch key press gives one boosted tick.
					int layer = 1;
					if (levelNumber == 34) {
						if ((objects[i1 + OBJ_FLAGS] & 2) != 0) {
							layer = 4;
							objects[i1 + OBJ_FLAGS] &= -3;
						}
					}
					int j2;
					int i3 = MathUtil.abs(j2 = objects[i1 + OBJ_VX] * layer * deltaTime / 1000);
					// Moves in steps of at most half a tile in fixed-point so that the tile check
					// cannot skip a cell; e.g. halfTileWidth 8 and a move of 5000 gives steps of
					// 2048, 2048 and 904. The tile is read at the position before each step.
					while (i3 > 0) {
						int j3 = objects[i1 + OBJ_X];
						int k3 = objects[i1 + OBJ_Y];
						int l3;
						if (i3 > halfTileWidth << 8)
							l3 = halfTileWidth << 8;
						else
							l3 = i3;
						objects[i1 + OBJ_X] += j2 > 0 ? l3 : -l3;
						int i4;
						// A tile without bit 1 ends the lane: the object stops moving and the
						// per-level reaction below runs.
						if (((i4 = getTileAtPixel(j3 >> 8, k3 >> 8)) & 1) == 0) {
							switch (levelNumber) {
								default:
									break;

								case 17:
									fallObject(i1);
									break;

								case 34:
									int l4 = toTileX(j3 >> 8);
									// Level 34 snaps x to the right edge of the cell and starts
									// the bulge with timer 0.
									objects[i1 + OBJ_X] = (l4 + 1) * tileWidth << 8;
									objects[i1 + OBJ_STATE] = 11;
									objects[i1 + OBJ_TIMER] = 0;
									break;

								case 51:
									timer -= 5;
									removeObject(i1);
									break;

								case 65:
									// Level 65 gives a small upward pop under its own gravity
									// (state 13); fallObject runs once it starts to drop.
									objects[i1 + OBJ_VY] = -1024 * tileWidth;
									objects[i1 + OBJ_GRAVITY] = 1536 * tileWidth;
									objects[i1 + OBJ_STATE] = 13;
									if (i2 < 7)
										objectViews[i1 / 16].setAnimation(frameNames[i2 * 3 + 2]);
									break;
							}
							break;
						}
						i3 -= halfTileWidth << 8;
					}
					break;

				case 2:
					applyGravity(i1, deltaTime);
					// The landing height is the spawn y of the object's side, shifted into
					// fixed-point.
					int k2 = slots[objects[i1 + OBJ_POSITION_INDEX] * 15 + 1] << 8;
					if (objects[i1 + OBJ_Y] >= k2) {
						objects[i1 + OBJ_Y] = k2;
						if (i2 < 7)
							objectViews[i1 / 16].setAnimation(frameNames[i2 * 3]);
						objects[i1 + OBJ_STATE] = 1;
					}
					break;

				// Moves right at OBJ_VX until the target x, then counts OBJ_TIMER down from 500;
				// e.g. with delta 40 it goes below 0 on the 13th tick at the target and switches
				// to state 5.
				case 4:
					objects[i1 + OBJ_X] += objects[i1 + OBJ_VX] * deltaTime / 1000;
					if (objects[i1 + OBJ_X] >> 8 >= k1) {
						objects[i1 + OBJ_X] = k1 << 8;
						// The timer is exactly 500 only on the first tick at the target, so the
						// fall animation starts once.
						if (objects[i1 + OBJ_TIMER] == 500 && i2 < 7)
							objectViews[i1 / 16].setAnimation(frameNames[i2 * 3 + 2]);
						objects[i1 + OBJ_TIMER] -= deltaTime;
						if (objects[i1 + OBJ_TIMER] < 0)
							objects[i1 + OBJ_STATE] = 5;
					}
					break;

				case 5:
					applyGravity(i1, deltaTime);
					// Level 65: passing below the target y counts as landing in the truck;
					// category 1 types cost 5 time, and side 0's character always plays the bump.
					if (objects[i1 + OBJ_Y] >> 8 > l1 && levelNumber == 65) {
						int typeIdx = i2;
						int slotIdx = i1;
						PlayScene scene = this;
						switch (typeTable[typeIdx][0]) {
							case 1:
								scene.timer -= 5;
								break;
						}
						scene.animalViews[0].setAnimation("truckbump");
						scene.animalViews[0].queue("truck");
						scene.removeObject(slotIdx);
					}
					break;

				case 6:
					applyGravity(i1, deltaTime);
					// The upward launch from raiseItems slows under gravity; at the apex (vy ≥ 0)
					// the object aims at its target and flies straight.
					if (objects[i1 + OBJ_VY] >= 0) {
						aimAtTarget(i1);
						objects[i1 + OBJ_STATE] = 7;
					}
					break;

				case 7:
					objects[i1 + OBJ_X] += objects[i1 + OBJ_VX] * deltaTime / 1000;
					objects[i1 + OBJ_Y] += objects[i1 + OBJ_VY] * deltaTime / 1000;
					if (levelNumber == 34) {
						int owner = objects[i1 + OBJ_OWNER];
						int limitX = k1;
						int objIdx = i1;
						PlayScene scene = this;
						int newFrame;
						// Level 34 flights go left and resolve once x passes the target x, so the
						// object is always removed here.
						if (objects[objIdx + OBJ_X] >> 8 < limitX) {
							int kind = scene.objects[objIdx];
							newFrame = -1;
							int minLevels[] = new int[3];
							minLevels[0] = 2;
							minLevels[1] = 1;
							minLevels[2] = 4;
							// Type 7 adds 20 time (capped at maxEnergy) and lowers the owner's
							// fire by 3; type 9 raises it by 3 (capped at 7) once cycle reaches
							// the owner's minimum; other types score below.
							switch (scene.typeTable[kind][0]) {
								case 10:
									if (kind == 7) {
										scene.timer += 20;
										if (scene.timer > scene.maxEnergy)
											scene.timer = scene.maxEnergy;
										if ((newFrame = scene.slots[owner * 15 + 9] - 3) < 0)
											newFrame = 0;
									} else
										if (kind == 9 && scene.cycle >= minLevels[owner])
											if ((newFrame = scene.slots[owner * 15 + 9] + 3) > 7)
												newFrame = 7;
									break;

								default:
									// Ordinary objects score and lower the fire by one only on
									// stages 1 to 6; at stage 0 or 7 they are spent without
									// effect. E.g. stage 4 becomes 3 and score rises by 1.
									if (scene.slots[owner * 15 + 9] > 0 && scene.slots[owner * 15 + 9] < 7) {
										scene.score++;
										GameScreen.grantAchievement(1024);
										if ((newFrame = scene.slots[owner * 15 + 9] - 1) < 0)
											newFrame = 0;
									}
									break;
							}
							if (newFrame != -1) {
								scene.slots[owner * 15 + 9] = newFrame;
								scene.itemViews[owner].setAnimation(scene.burnNames[newFrame]);
								scene.nextAnimTimes[owner] = scene.lastTick + scene.animInterval;
							}
							scene.removeObject(objIdx);
						}
						break;
					}
					if (levelNumber == 65) {
						int owner = objects[i1 + OBJ_OWNER];
						int limitY = l1;
						int limitX = k1;
						int objIdx = i1;
						PlayScene scene = this;
						int newFrame;
						// Level 65: the object snaps to the bin, and its colour (typeTable column
						// 1, types below 7 only) is compared with the bin's palette index.
						if (objects[objIdx + OBJ_X] >> 8 < limitX) {
							scene.objects[objIdx + OBJ_X] = limitX << 8;
							scene.objects[objIdx + OBJ_Y] = limitY << 8;
							int paletteIdx = scene.slots[owner * 15 + 8];
							int kind = scene.objects[objIdx];
							newFrame = -1;
							if (kind < 7)
								newFrame = scene.typeTable[kind][1];
							switch (scene.typeTable[kind][0]) {
								case 1:
									// A match scores, plays the bin's second animation and queues
									// idle. A mismatch costs 5 time and sends the object back
									// toward its own spawn point at a fixed launch angle, with
									// state 8 moving it to the arc of state 10.
									if (newFrame == paletteIdx) {
										scene.score++;
										scene.removeObject(objIdx);
										scene.itemViews[owner].setAnimation(scene.itemNames[paletteIdx * 3 + 1]);
										scene.itemViews[owner].queue(scene.itemNames[paletteIdx * 3]);
										scene.hitCount++;
										if (scene.hitCount == 30) {
											GameScreen.grantAchievement(8192);
											scene.hitCount = -1;
										}
									} else {
										scene.timer -= 5;
										scene.objects[objIdx + OBJ_TARGET_X] = scene.slots[owner * 15];
										scene.objects[objIdx + OBJ_TARGET_Y] = scene.slots[owner * 15 + 1];
										scene.objects[objIdx + OBJ_POSITION_INDEX] = owner;
										int speed = scene.throwSpeed >> 10;
										scene.objects[objIdx + OBJ_VX] = (speed * MathUtil.sin(32)) >> 8;
										scene.objects[objIdx + OBJ_VY] = (-speed * MathUtil.cos(32)) >> 8;
										scene.objects[objIdx + OBJ_STATE] = 8;
										if (scene.hitCount != -1) {
											scene.hitCount = 0;
										}
									}
									break;
								default:
									// Category 10 bonuses: type 7 refills 20 time and type 8
									// starts slow motion; either way the object is removed.
									if (kind == 7) {
										scene.timer += 20;
										if (scene.timer > scene.maxEnergy)
											scene.timer = scene.maxEnergy;
									} else
										if (kind == 8) {
											scene.slowMotion = true;
											// Lasts 10000 time units from now and is cleared in
											// update.
											scene.slowUntil = scene.lastTick + 10000L;
										}
									scene.removeObject(objIdx);
									break;
							}
						}
					}
					break;

				case 8:
					// Level 34 retargets to side 1's item x (slots[25]) and flies to it in state
					// 9; level 65 starts the rebound arc on the next tick.
					if (levelNumber == 34) {
						objects[i1 + OBJ_TARGET_X] = slots[25];
						aimAtTarget(i1);
						objects[i1 + OBJ_STATE] = 9;
						break;
					}
					if (levelNumber == 65)
						objects[i1 + OBJ_STATE] = 10;
					break;

				// Flies until x passes right of the target, then snaps and hands over to
				// fallObject.
				case 9:
					objects[i1 + OBJ_X] += objects[i1 + OBJ_VX] * deltaTime / 1000;
					objects[i1 + OBJ_Y] += objects[i1 + OBJ_VY] * deltaTime / 1000;
					if (objects[i1 + OBJ_X] >> 8 > k1) {
						objects[i1 + OBJ_X] = k1 << 8;
						fallObject(i1);
					}
					break;

				case 10:
					applyGravity(i1, deltaTime);
					objects[i1 + OBJ_X] += objects[i1 + OBJ_VX] * deltaTime / 1000;
					// Back at lane height, the object takes the current difficulty speeds and
					// rejoins the lane in state 1.
					if (objects[i1 + OBJ_Y] >> 8 > l1) {
						objects[i1 + OBJ_VX] = moveSpeedH;
						objects[i1 + OBJ_VY] = moveSpeedV;
						objects[i1 + OBJ_SPEED_ALT] = fallSpeedAlt;
						objects[i1 + OBJ_GRAVITY] = accelY;
						objects[i1 + OBJ_Y] = l1 << 8;
						objects[i1 + OBJ_STATE] = 1;
						objects[i1 + OBJ_TARGET_X] = objects[i1 + OBJ_X];
						objects[i1 + OBJ_TARGET_Y] = objects[i1 + OBJ_Y];
					}
					break;

				case 11:
					objects[i1 + OBJ_TIMER] += deltaTime;
					int l2 = objects[i1 + OBJ_TIMER];
					switch (i2) {
						case 7:
						case 9:
							if (l2 > 5000)
								removeObject(i1);
							break;

						default:
							// Types 7 and 9 simply vanish after 5000 ticks. Other types burst at
							// bulgeThreshold: the side's character gushes and this object and the
							// side's held object are removed.
							if (l2 >= bulgeThreshold) {
								int j4 = objects[i1 + OBJ_POSITION_INDEX];
								animalViews[j4].setAnimation("gush");
								animalViews[j4].queue("cow");
								removeObject(i1);
								int i5;
								if ((i5 = findFallingIndex(j4)) != -1)
									removeObject(i5);
							} else {
								// Picks bulge1 to bulge5 from elapsed time; e.g. threshold 6000
								// and timer 3000 gives 3000*5/6000 + 1 = 3.
								int k4 = (l2 * 5) / bulgeThreshold + 1;
								objectViews[i1 / 16].setAnimation(new StringBuffer().append("bulge").append(Integer.toString(k4)).toString());
							}
							break;
					}
					break;

				case 12:
					// Held time grows every tick; throwItem throws the object held longest.
					objects[i1 + OBJ_TIMER] += deltaTime;
					break;

				case 13:
					// Position moves first with the old velocity, as in applyGravity but without
					// the fall cap; the apex hands over to fallObject.
					objects[i1 + OBJ_Y] += objects[i1 + OBJ_VY] * deltaTime / 1000;
					objects[i1 + OBJ_VY] += objects[i1 + OBJ_GRAVITY] * deltaTime / 1000;
					if (objects[i1 + OBJ_VY] >= 0)
						fallObject(i1);
					break;
			}
			objectViews[i1 / 16].update(false);
		}

	}

	/**
	 * Level 34 fire spread, which runs only in state 1, followed by view updates for every level.
	 */
	private void updateAnimals() {
		if (levelNumber == 34 && state == 1) {
			PlayScene scene = this;
			int minLevels[] = new int[3];
			minLevels[0] = 2;
			minLevels[1] = 1;
			minLevels[2] = 4;
			for (int idx = 0; idx < 3; idx++) {
				// The first call starts the side's clock instead of advancing its fire.
				if (scene.nextAnimTimes[idx] == -1L) {
					scene.nextAnimTimes[idx] = scene.lastTick;
					continue;
				}
				// Sides start burning at different cycles: side 1 at 1, side 0 at 2, side 2 at 4.
				if (scene.cycle < minLevels[idx])
					continue;
				if (scene.nextAnimTimes[idx] < scene.lastTick) {
					int k1;
					// Each interval raises the stage by one, up to 7, and costs that many time
					// units unless burnt; e.g. stage 3 → 4 costs 4.
					if ((k1 = scene.slots[idx * 15 + 9] + 1) > 7)
						k1 = 7;
					scene.slots[idx * 15 + 9] = k1;
					scene.itemViews[idx].setAnimation(scene.burnNames[k1]);
					if (k1 != 7)
						scene.timer -= k1;
					scene.nextAnimTimes[idx] = scene.lastTick + scene.animInterval;
					// The first time any side reaches stage 6, a hint is shown once, guarded by
					// power flag 0x200.
					if ((scene.powerFlags & 0x200) == 0 && k1 == 6) {
						SpriteSet items[] = new SpriteSet[3];
						items[0] = scene.extraSprites[0];
						items[1] = scene.game.overlay.icon;
						items[2] = scene.game.overlay.icon;
						int i = 3;
						int counts[] = new int[i];
						counts[0] = 50;
						counts[1] = 1;
						counts[2] = 6;
						scene.game.overlay.addItems(-1, null, items, counts);
						scene.powerFlags |= 0x200;
					}
				}
			}

			int k3 = 0;
			for (int j1 = 0; j1 < 3; j1++) {
				int l1;
				if ((l1 = scene.slots[j1 * 15 + 9]) == 7)
					k3++;
				else if (l1 == 6)
					scene.burntFlags[j1] = true;
				else if (l1 == 0 && scene.burntFlags[j1])
					GameScreen.grantAchievement(65536);
			}

			// Two or more burnt sides empty the timer, and update then shows game over.
			if (k3 >= 2)
				scene.timer = 0;
		}
		// Only views whose present bit was set by a map entry are advanced, since the other array
		// entries are null.
		for (int i1 = 0; i1 < 3; i1++) {
			if ((slots[i1 * 15 + 14] & 1) != 0)
				itemViews[i1].update(true);
			if ((slots[i1 * 15 + 7] & 1) != 0)
				animalViews[i1].update(true);
		}

	}

	/**
	 * Takes the angle of the vector from the target to the object (y flipped to point up) and
	 * builds a velocity of magnitude throwSpeed >> 8 along it for the straight flights of states 7
	 * and 9.
	 */
	private void aimAtTarget(int i) {
		int dx = (objects[i + OBJ_X] >> 8) - objects[i + OBJ_TARGET_X];
		int dy = -((objects[i + OBJ_Y] >> 8) - objects[i + OBJ_TARGET_Y]);
		int i1 = MathUtil.angleOf(dx, dy);
		int j1 = throwSpeed >> 8;
		objects[i + OBJ_VX] = (-j1 * MathUtil.sin(i1)) >> 8;
		objects[i + OBJ_VY] = (j1 * MathUtil.cos(i1)) >> 8;
	}

	/**
	 * Position uses the old velocity before gravity adds to it; only downward speed is capped, so
	 * upward launches are never clipped.
	 */
	private void applyGravity(int i, int j) {
		objects[i + OBJ_Y] += objects[i + OBJ_VY] * j / 1000;
		objects[i + OBJ_VY] += objects[i + OBJ_GRAVITY] * j / 1000;
		if (objects[i + OBJ_VY] > maxFall)
			objects[i + OBJ_VY] = maxFall;
	}

	//Spawn an object into a slot.
	private void spawnObject(int i, int j, int k, int l, int i1) {
		// i is a slot offset (a multiple of 16), and its view is objectViews[i / 16]. Both levels
		// start the object at the spawn point in lane state 1 with the current difficulty speeds.
		String s = "";
		objects[i] = j;
		objects[i + OBJ_POSITION_INDEX] = k;
		objects[i + OBJ_VX] = moveSpeedH;
		objects[i + OBJ_VY] = moveSpeedV;
		objects[i + OBJ_SPEED_ALT] = fallSpeedAlt;
		objects[i + OBJ_GRAVITY] = accelY;
		objects[i + OBJ_TARGET_X] = l;
		objects[i + OBJ_TARGET_Y] = i1;
		objects[i + OBJ_FLAGS] = 0;
		if (levelNumber == 34) {
			objects[i + OBJ_X] = l << 8;
			objects[i + OBJ_Y] = i1 << 8;
			objects[i + OBJ_TIMER] = 0;
			objects[i + OBJ_STATE] = 1;
			if (j < 7)
				s = "bulge1";
			else if (j == 7)
				s = "hartbulge";
			else if (j == OBJ_TYPE_WIND)
				s = "windbulge";
		} else if (levelNumber == 65) {
			objects[i + OBJ_X] = l << 8;
			objects[i + OBJ_Y] = i1 << 8;
			objects[i + OBJ_TIMER] = 0;
			objects[i + OBJ_STATE] = 1;
			if (j < 7)
				s = frameNames[j * 3];
		}
		objectViews[i / 16].setAnimation(s);
		int type = j;
		PlayScene scene = this;
		if (levelNumber == 34) {
			// Each hint is shown once per level run, guarded by its power flag: 0x400 for the wind
			// type on level 34, and 0x1000000 and 0x2000000 for types 1 and 2 on level 65.
			if (type == OBJ_TYPE_WIND && (scene.powerFlags & 0x400) == 0) {
				SpriteSet items1[] = new SpriteSet[3];
				items1[0] = scene.mainSprites;
				items1[1] = scene.game.overlay.icon;
				items1[2] = scene.game.overlay.icon;
				int j2 = 3;
				int counts1[] = new int[j2];
				counts1[0] = 10;
				counts1[1] = 1;
				counts1[2] = 6;
				scene.game.overlay.addItems(-1, null, items1, counts1);
				scene.powerFlags |= 0x400;
			}
		} else if (scene.levelNumber == 65) {
			if (type == 1 && (scene.powerFlags & 0x1000000) == 0) {
				SpriteSet items2[] = new SpriteSet[3];
				items2[0] = scene.mainSprites;
				items2[1] = scene.game.overlay.icon;
				items2[2] = scene.extraSprites[1];
				int k2 = 3;
				int counts2[] = new int[k2];
				counts2[0] = 10;
				counts2[1] = 1;
				counts2[2] = 13;
				scene.game.overlay.addItems(-1, null, items2, counts2);
				scene.powerFlags |= 0x1000000;
			}
			if (type == 2 && (scene.powerFlags & 0x2000000) == 0) {
				SpriteSet items3[] = new SpriteSet[3];
				items3[0] = scene.mainSprites;
				items3[1] = scene.game.overlay.icon;
				items3[2] = scene.extraSprites[2];
				int l2 = 3;
				int counts3[] = new int[l2];
				counts3[0] = 5;
				counts3[1] = 1;
				counts3[2] = 13;
				scene.game.overlay.addItems(-1, null, items3, counts3);
				scene.powerFlags |= 0x2000000;
			}
		}
	}

	//Clear an object slot.
	private void removeObject(int i) {
		// Resetting the state as well keeps checks such as the tutorial's objects[13] from seeing
		// the old state.
		objects[i] = -1;
		objects[i + OBJ_STATE] = 0;
	}

	/**
	 * Releases the side's lane objects (state 1) that stand on a tile with bit 32, or on any tile
	 * on level 51. When bonusLevel is set, only the one furthest right is released, and l starting
	 * at 0 means objects at x 0 or less are never picked.
	 */
	private void releaseItems(int side, boolean bonusLevel) {
		int i = 0;
		int l = 0;
		int best = -1;
		for (int i1 = 0; i1 < objects.length; i1 += OBJ_SIZE) {
			int k1 = objects[i1 + OBJ_STATE];
			if (objects[i1] != -1 && k1 == 1 && objects[i1 + OBJ_POSITION_INDEX] == side) {
				int i2;
				if ((((i2 = getTileAtPixel(objects[i1 + OBJ_X] >> 8, objects[i1 + OBJ_Y] >> 8)) & 32) != 0 ||
					levelNumber == 51)) {
					if (!bonusLevel) {
						objects[i1 + OBJ_STATE] = 3;
						i = 1;
					} else if (objects[i1 + OBJ_X] > l) {
						best = i1;
						l = objects[i1 + OBJ_X];
						i = 1;
					}
				}
			}
		}

		if (bonusLevel && best != -1)
			objects[best + OBJ_STATE] = 3;
		if (i == 0)
			timer = timer;
	}

	//Tap given player slot to catch/attach an object.
	private void catchItem(int side) {
		// Only the first state 11 object of the side is acted on. Any of the side's objects still
		// in the lane get a boost through flag 2.
		int i = 0;
		for (int i1 = 0; i1 < objects.length; i1 += OBJ_SIZE) {
			int l;
			if ((l = objects[i1]) == -1 || objects[i1 + OBJ_POSITION_INDEX] != side)
				continue;
			int j1 = objects[i1 + OBJ_STATE];
			if (i == 0 && j1 == 11) {
				switch (l) {
					default:
						// If the side already holds an object, the new one is removed and the
						// character plays "stream"; otherwise it becomes the held object, with its
						// sprite hidden at the character's position.
						if (findFallingIndex(side) != -1) {
							removeObject(i1);
							animalViews[side].setAnimation("stream");
							animalViews[side].queue("ready");
						} else {
							objects[i1 + OBJ_STATE] = 12;
							objects[i1 + OBJ_X] = slots[side * 15 + 3] << 8;
							objects[i1 + OBJ_Y] = slots[side * 15 + 4] << 8;
							objects[i1 + OBJ_TIMER] = 0;
							objectViews[i1 / 16].setAnimation((String) null);
							animalViews[side].setAnimation("fill");
							animalViews[side].queue("ready");
						}
						break;

					// A wind object is not held but sent straight back at the side's own item,
					// which raises its fire in state 7.
					case 9:
					{
						objects[i1 + OBJ_OWNER] = side;
						objects[i1 + OBJ_TARGET_X] = slots[side * 15 + 10];
						objects[i1 + OBJ_TARGET_Y] = slots[side * 15 + 11];
						aimAtTarget(i1);
						objects[i1 + OBJ_STATE] = 7;
						objectViews[i1 / 16].setAnimation("wind");
						break;
					}
				}
				i = 1;
			} else if (j1 == 1)
				objects[i1 + OBJ_FLAGS] |= 2;
		}

	}

	//Throw held objects upward towards the given side.
	private void raiseItems(int side) {
		// Launches every released object (state 3), whatever its side, straight up toward the
		// chosen side's item. The raise animation on item 0 restarts only when it is not already
		// playing.
		if (levelNumber == 17)
			side = 0;
		for (int k = 0; k < objects.length; k += OBJ_SIZE) {
			if (objects[k] == -1 || objects[k + OBJ_STATE] != 3)
				continue;
			objects[k + OBJ_VX] = 0;
			objects[k + OBJ_VY] = -maxFall / 6;
			objects[k + OBJ_STATE] = 6;
			objects[k + OBJ_FLAGS] |= 1;
			objects[k + OBJ_OWNER] = side;
			objects[k + OBJ_TARGET_X] = slots[side * 15 + 10];
			objects[k + OBJ_TARGET_Y] = slots[side * 15 + 11];
			if (itemViews[0] != null) {
				AnimState state;
				if ((state = itemViews[0].current()) != null && state.name.equals("raise"))
					continue;
				itemViews[0].setAnimation("raise");
			}
		}

	}

	//Throw the longest-held filled object at the given side.
	private void throwItem(int side) {
		// Scans all sides for the held object with the largest hold time; on a tie the lower slot
		// wins. The holder's side is read from OBJ_POSITION_INDEX for the character animation.
		int i = -1;
		int j = -1;
		for (int k = 0; k < objects.length; k += OBJ_SIZE)
			if (objects[k] != -1 && objects[k + OBJ_STATE] == 12) {
				int l = objects[k + OBJ_TIMER];
				if (j == -1 || l > j) {
					i = k;
					j = l;
				}
			}

		if (i != -1) {
			objects[i + OBJ_OWNER] = side;
			objects[i + OBJ_TARGET_X] = slots[side * 15 + 10];
			objects[i + OBJ_TARGET_Y] = slots[side * 15 + 11];
			aimAtTarget(i);
			objects[i + OBJ_STATE] = 7;
			objectViews[i / 16].setAnimation("splash");
			int k = objects[i + OBJ_POSITION_INDEX];
			animalViews[k].setAnimation("throw");
			animalViews[k].queue("cow");
		}
	}

	//Send an object off to its drop point.
	private void fallObject(int i) {
		// Ignores free slots. Level 65 sends the object right toward side 0's character (slots 3
		// and 4) with a 500-tick wait; other levels send it toward side 1's item (slots 25 and
		// 26).
		if (objects[i] == -1)
			return;
		objects[i + OBJ_STATE] = 4;
		switch (levelNumber) {
			case 65:
				objects[i + OBJ_TIMER] = 500;
				objects[i + OBJ_OWNER] = 0;
				objects[i + OBJ_TARGET_X] = slots[3];
				objects[i + OBJ_TARGET_Y] = slots[4];
				objects[i + OBJ_VX] = 1024 * tileWidth;
				objects[i + OBJ_VY] = moveSpeedV;
				objects[i + OBJ_GRAVITY] = accelY;
				return;

			default:
				objects[i + OBJ_TIMER] = 500;
				objects[i + OBJ_OWNER] = 1;
				objects[i + OBJ_TARGET_X] = slots[25];
				objects[i + OBJ_TARGET_Y] = slots[26];
				objects[i + OBJ_VX] = moveSpeedH;
				objects[i + OBJ_VY] = moveSpeedV;
				objects[i + OBJ_SPEED_ALT] = fallSpeedAlt;
				objects[i + OBJ_GRAVITY] = accelY;
				break;
		}
	}

	//Find the filled object held at the given side.
	private int findFallingIndex(int i) {
		// Returns the slot offset, not the index, of the first held object on the side, or -1 when
		// there is none.
		for (int j = 0; j < objects.length; j += OBJ_SIZE)
			if (objects[j] != -1 && objects[j + OBJ_STATE] == 12 && objects[j + OBJ_POSITION_INDEX] == i)
				return j;

		return -1;
	}

	/**
	 * E.g. level 65 at cycle 6 counts three pairs (first cycles 1, 2 and 6).
	 */
	public void countActiveSpawns() {
		activeSpawnCount = 0;
		// Counts only pairs with a nonzero minimum level that has been reached, matching the pick
		// in update.
		for (int i = 1; i < spawnWeights.length; i += 2) {
			int j;
			if ((j = spawnWeights[i]) != 0 && j <= cycle)
				activeSpawnCount++;
		}
	}

	public void paint(Graphics graphics) {
		drawMap(graphics, offsetX, 0);
		// When spritesLoaded is true the side views go under the effects and objects; otherwise
		// the loop after the objects draws them on top.
		if (spritesLoaded) {
			for (int side = 0; side < 3; side++) {
				if ((slots[side * 15 + 14] & 1) != 0)
					itemViews[side].draw(graphics, slots[side * 15 + 10] - offsetX, slots[side * 15 + 11] - offsetY);
				if ((slots[side * 15 + 7] & 1) != 0)
					animalViews[side].draw(graphics, slots[side * 15 + 3] - offsetX, slots[side * 15 + 4] - offsetY);
			}

		}
		// Active effects draw frame j + 14 from the shared GameScreen sprite bank, at the world
		// position shifted by the camera.
		for (int j = 0; j < FX_COUNT; j++)
			if (effects[j * 3] != 0)
				GameScreen.sprites.paintFrame(graphics, j + 14, effects[j * 3 + 1] - offsetX, effects[j * 3 + 2] - offsetY, false);

		for (int k = 0; k < objects.length; k += OBJ_SIZE) {
			if (objects[k] == -1)
				continue;
			int l = (objects[k + OBJ_X] >> 8) - offsetX;
			int i1 = (objects[k + OBJ_Y] >> 8) - offsetY;
			int j1;
			// Released objects (state 3) get a filled disc two tiles across under their sprite.
			if ((j1 = objects[k + OBJ_STATE]) == 3) {
				int size = tileWidth << 1;
				graphics.setColor(16777215);
				graphics.fillArc(l - (size >> 1), i1 - (size >> 1), size, size, 0, 360);
			}
			// Type 7 uses its animator only on level 34 in the lane or bulge states, and otherwise
			// spriteBank frame 0; type 8 always uses frame 1.
			if (objects[k] == 7) {
				if (levelNumber == 34 && (j1 == 1 || j1 == 11))
					objectViews[k / 16].draw(graphics, l, i1);
				else
					spriteBank.paintFrame(graphics, 0, l, i1, false);
			} else
				if (objects[k] == 8) {
					spriteBank.paintFrame(graphics, 1, l, i1, false);
				} else
					objectViews[k / 16].draw(graphics, l, i1);
		}

		if (!spritesLoaded) {
			for (int side = 0; side < 3; side++) {
				if ((slots[side * 15 + 14] & 1) != 0)
					itemViews[side].draw(graphics, slots[side * 15 + 10] - offsetX, slots[side * 15 + 11] - offsetY);
				if ((slots[side * 15 + 7] & 1) != 0)
					animalViews[side].draw(graphics, slots[side * 15 + 3] - offsetX, slots[side * 15 + 4] - offsetY);
			}

		}
		game.paintHud(graphics);
	}

	static {
		int spareTableA[][] = {
			{0, 0}, {0, 0}, {0, 0}, {1, 1}, {1, 1}, {1, 1}, {0, 0}, {1, 1}, {0, 0}
		};
		// Rows are [category, colour index] per type. On level 34 types 0 to 6 are category 0,
		// which takes the scoring default in state 7, and types 7 to 9 are category 10 bonuses.
		typeTableA = new int[][] {
			{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {10, 0}, {10, 0}, {10, 0}
		};
		int spareTableB[][] = {
			{0, 0}, {1, 1}, {2, 2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {10, 0}, {10, 0}
		};
	}

	//Type table for level 34.
	private static int typeTableA[][];

	//Special effects (3 ints per slot):
	//0 = active flag
	//1 = x position
	//2 = y position
	//Type table for level 65.
	private static int typeTableB[][] = {
		{
			1, 0
		}, {
			1, 1
		}, {
			1, 2
		}, {
			1, 1
		}, {
			1, 1
		}, {
			1, 1
		}, {
			1, 1
		}, {
			10, 0
		}, {
			10, 0
		}
	};

	//Tutorial progress.
	private int tutorialStep;

}
