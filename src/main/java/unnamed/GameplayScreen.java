/*
 * Runs two tile-map delivery stages, chosen by levelNumber 35 or 64. Moving objects spawn at a map
 * point and travel the track in 1/256-pixel steps, steered by up to nine switch tiles that keys 1
 * to 9 rotate; when an object leaves the track it fills a nearby target record. startLevel loads
 * assets and sizes the shared arrays, then setupLevel reads the stage's frame records into the
 * switch table (pickups), the target table (objects2) and the spawn point, and it runs again each
 * time a stage is cleared. Each update moves objects, resolves deliveries in updateObjects, ages
 * targets, schedules spawns and rebuilds the sorted draw list through updateAnimals, which paint
 * then draws with the map, bars, popups and HUD. startLevel must run before update or paint,
 * because it allocates every array they index.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;

/**
 * Relies on inherited PlayScene state such as state, objects, timer, levelNumber, lastTick,
 * offsetX/offsetY and the tile sizes; every branch here tests levelNumber, so only levels 35 and
 * 64 get assets and tables.
 */
public final class GameplayScreen extends PlayScene
{
	/**
	 * Bounds which barValues entries get a colour from barColors; barPalette has exactly this many
	 * colours, so a larger value would index past it.
	 */
	private static final int ENERGY_COLOR_COUNT = 4;
	/**
	 * Cells per energy bar. The barHeight formula in startLevel multiplies by 4 with a shift, so
	 * it must change together with this value.
	 */
	private static final int ENERGY_BAR_LENGTH = 4;
	/**
	 * Passed with cycle to MathUtil.stageIndex; that result minus one indexes the 12-entry
	 * per-stage tables, so it must land in 0..11.
	 */
	private int levelStep;
	/**
	 * Upper bound for the frame number setupLevel passes to setFrame.
	 */
	private int maxLevelCount;
	private int[] stepSizes;
	private int[] delays;
	private int[] extraDelays;
	private int[] chanceTable;
	/**
	 * Number of object types the level-35 spawner cycles through; typeCounts has 8 entries, so
	 * this must not exceed 8.
	 */
	private int choiceCount;
	/**
	 * Type of the last level-35 spawn; the next search starts after it plus a random offset.
	 */
	private int startIndex;
	/**
	 * Speed of leaving targets in tiles per second, multiplied by tileWidth to get pixels.
	 */
	private int moveRate;
	/**
	 * Sum of the clamped per-type demand, recomputed at each level-35 spawn check.
	 */
	private int totalDemand;
	/**
	 * Level-64 count of type 1 and 3 deliveries in the current stage; the stage ends when it
	 * reaches thresholds for that stage.
	 */
	private int fedCount;
	/**
	 * When true at the end of a play frame, update advances cycle and rebuilds the stage through
	 * setupLevel.
	 */
	private boolean allDone;
	/**
	 * Per-type demand: free capacity of matching targets minus objects of that type already
	 * moving.
	 */
	private int[] typeCounts;
	/**
	 * Level-64 wait in ms after a type-6 target emits a cloud; set only when chanceTable is set.
	 */
	private int extraDelay;
	/**
	 * Set true at the start of each level-64 frame and cleared by any type-7 target below
	 * capacity, so it stays true only when all of them are full.
	 */
	private boolean bonusReady;
	/**
	 * Level-35 count of type-3 objects that missed their target while a type-10 target exists; at
	 * 5 an achievement is granted.
	 */
	private int achievementCount;
	private boolean showBars;
	private int colorCount;
	private int barLength;
	/**
	 * Per-target bar contents: each cell holds a colour index into barColors, or -1 for an unlit
	 * grey cell.
	 */
	private int[][] barValues;
	private int barWidth;
	private int barHeight;
	/**
	 * Side of one bar cell in pixels; cells are spaced cellSize + 1 apart.
	 */
	private int cellSize;
	private int barOffsetX;
	private int barOffsetY;
	private int[] barColors;
	/**
	 * First tile index whose type has bit 0x20; level 35 writes markIndex plus the fill count into
	 * a marked cell, so the following tile indices form the fill stages.
	 */
	private int markIndex;
	/**
	 * Milliseconds between spawns for the current stage.
	 */
	private int delay;
	/**
	 * Level-64 percent chance that a spawned cloud is type 2 rather than type 0.
	 */
	private int chance;
	/**
	 * Spawn tile coordinates taken from the stage's kind-0 frame record, defaulting to (2, 1).
	 */
	private int spawnX;
	private int spawnY;
	/**
	 * Object speed in 1/256 pixels per second: the stage table value times tileWidth. Example: 576
	 * with tileWidth 16 gives 9216, that is 36 px or 2.25 tiles per second.
	 */
	private int stepSize;
	/**
	 * Indexed by the high byte of a draw-list code; only sets 0 and 1 are loaded.
	 */
	private SpriteSet[] spriteSets = new SpriteSet[4];
	private SpriteSet effectSprites;
	/**
	 * Pool of five effect animators; a new effect takes the first one whose isAvailable returns
	 * true and is dropped when none is free.
	 */
	private SpriteAnimator[] popups;
	/**
	 * Level 64 only: one animator per moving slot, drawn for objects whose frameMap entry is
	 * negative.
	 */
	private SpriteAnimator[] slotSprites = null;
	/**
	 * Level 64 only: one animator per target record, with the same index as the record in
	 * objects2.
	 */
	private SpriteAnimator[] objectSprites = null;
	/**
	 * Level 35 only: drawn under each moving object, frame chosen through tileTypes.
	 */
	private SpriteSet tileLayer;
	
	/**
	 * Direction bits for object and target directions. Switch exit masks use a different layout
	 * (north 1, east 2, south 4, west 8), and setupLevel converts between the two.
	 */
	private static final int DIR_WEST = 2;
	private static final int DIR_EAST = 4;
	private static final int DIR_NORTH = 8;
	private static final int DIR_SOUTH = 16;
	
	
	/**
	 * Slot k's record starts at k << 4, the same as k * OBJ_STRIDE. Type -1 marks a free slot, and
	 * positions are pixels times 256.
	 */
	private static final int OBJ_STRIDE = 16;
	private static final int OBJ_TYPE = 0;
	private static final int OBJ_POS_X = 2;
	private static final int OBJ_POS_Y = 3;
	private static final int OBJ_DIR = 6;
	private static final int OBJ_SPEED = 7;

	
	/**
	 * Number of moving-object slots; objects is sized 16 * slotCount and every slot loop stops
	 * here.
	 */
	private int slotCount;
	/**
	 * Maps each of the six switch rotations to the first tile index whose 0x1e bits match that
	 * rotation, or -1; filled by startLevel and used when a switch is redrawn.
	 */
	private int[] dirSlots ={
        -1,
        -1,
        -1,
        -1,
        -1,
        -1
	};
	/**
	 * Triples of (x, y, code) for each drawable. 147 = 49 * 3, and 49 covers 9 slots plus 20
	 * targets with up to two entries each.
	 */
	private int[] drawList;
	/**
	 * Indices into drawList triples, sorted by updateAnimals from back to front.
	 */
	private int[] drawOrder;
	private int drawCount;
	/**
	 * Maps object type to a frame code; a negative entry makes the slot animator draw it when
	 * slotSprites exists.
	 */
	private int[] frameMap;
	// pairs of (next rotation, exit mask the rotation needs)
	private int[] switchTable ={
        1,
        2,
        2,
        4,
        3,
        8,
        0,
        1,
        5,
        15,
        4,
        15
	};
	/**
	 * Switch records of four ints: tile x, tile y, rotation (-1 when the switch is absent) and
	 * exit mask. Record n is driven by key n + 1.
	 */
	private int[] pickups;
	
	/**
	 * Target records: tile cell (AN_X, AN_Y), pixel centre (AN_POS), graphic code (-1 means the
	 * entry animator draws it), a second moving position (AN_TC) used with flag 0x20, flags,
	 * direction, type, fill and capacity. Flag 1 makes a record active and visible, 0x10 makes it
	 * leave, and 0x100 gives it a bar.
	 */
	private static final int ANIMAL_SLOTS = 20;
	private static final int ANIMAL_STRIDE = 13;
	private static final int AN_X = 0;
	private static final int AN_Y = 1;
	private static final int AN_POS_X = 2;
	private static final int AN_POS_Y = 3;
	private static final int AN_GFX = 4;
	private static final int AN_TC_X = 6;
	private static final int AN_TC_Y = 7;
	private static final int AN_FLAGS = 8;
	private static final int AN_DIR = 9;
	private static final int AN_TYPE = 10;
	private static final int AN_FILLED = 11;
	private static final int AN_CAPACITY = 12;
	private int[] objects2;
	/**
	 * lastTick time of the next spawn check; zero makes the first check run at once.
	 */
	private long nextTick = 0L;
	/**
	 * Per-target time of the next fill drain in level 64; -1 means not yet scheduled.
	 */
	private long[] nextActionAt;
	/**
	 * Per-target time of the next cloud emission check in level 64; -1 means not yet scheduled.
	 */
	private long[] nextSpawnAt;
	
	/**
	 * Per-stage tables of 12 entries, indexed by the stage index from MathUtil.stageIndex minus
	 * one.
	 */
	private int[] stepSizesEasy;
	private int[] delaysEasy;
	private int[] stepSizesHard;
	private int[] delaysHard;
	private int[] extraDelaysHard;
	private int[] cooldownsEasy;
	private int[] cooldownsHard;
	private int[] chanceTableHard;
	private int[] thresholds;
	
	private String cloudNames[];
    private int tileTypes[];
    private int frameIndex[];
    private int frameIndexAlt[];
    private int barPalette[];
    private String buildingNames[];
    private String transportNames[];
    private String frameLabels[];
	
	/**
	 * The argument goes to PlayScene together with null and 1; the constructor only builds the
	 * lookup tables, and startLevel later does the loading.
	 */
	public GameplayScreen(int i)
	{
		super( null, 1, i );
		
		int[] stepSizesOld = { 320, 608, 608, 640, 672, 640, 688, 720, 704, 736, 800, 864 };
		int[] delaysOld = { 8000, 4600, 4200, 3800, 3400, 3000, 2600, 2200, 1800, 1400, 1000, 600 };
		int[] levelTable = { 3, 10, 16, 9000, 3, 13, 32, 8600, 4, 13, 33, 8200, 5, 23, 17, 7800, 5, 23, 34, 7400, 5, 23, 34,
				7000, 5, 23, 34, 6600, 5, 23, 34, 6200, 5, 23, 34, 5800, 5, 23, 35, 5400, 5, 23, 35, 5000, 5, 23, 35,
				4600 };
		stepSizesEasy = new int[] {		576, 608, 608, 640, 672, 640, 688, 720, 704, 736, 800, 864 };
		delaysEasy = new int[] {		5000, 4600, 4200, 3800, 3400, 3000, 2600, 2200, 1800, 1400, 1000, 600 };
		stepSizesHard = new int[] {		512, 528, 560, 560, 560, 576, 592, 720, 704, 736, 800, 864 };
		delaysHard = new int[] {		4500, 3500, 3000, 2800, 2300, 2200, 1000, 1000, 1000, 1000, 1000, 600 };
		extraDelaysHard = new int[] {	4000, 3000, 2500, 2000, 2500, 2500, 2000, 1000, 1000, 1000, 1000, 1000 };
		cooldownsEasy = new int[] {	5500, 6000, 5250, 4250, 3750, 5500, 6000, 6000, 3000, 3000, 3000, 3000 };
		cooldownsHard = new int[] {	7000, 6000, 5000, 4750, 4500, 4700, 5000, 5000, 4000, 4000, 4000, 4000 };
		chanceTableHard = new int[] {	5, 8, 15, 15, 20, 20, 20, 10, 10, 10, 10, 10 };
		thresholds = new int[] {	5, 9, 20, 40, 30, 40, 40, 400, 23, 23, 23, 23 };
		String[] itemNames = { "water", "alcohol", "dung", "apple", "can" };
		String[] toolNames = { "gardener", "fertilizer", "seeds", "can", "spade" };
		cloudNames = new String[] { "cloud1", "lightning1", "cloud2", "lightning2" };
		// Maps a level-35 object type to its tileLayer frame; paint skips any type outside this
		// table.
		tileTypes = new int[] { 2, 1, 0, 3, 4 };
		int[] typeColors = { 0xff0080, 0x808080, 0xffff00, 0xff8000, 0xffa0a0 };
		int[] frameTable = { -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0 };
		// Level-35 frameMap: frame in spriteSets[0] for object types 0 to 3, also shown as the
		// hint icon for each type's first spawn.
		frameIndex = new int[] { 2, 1, 0, 3, 0, 0, 0, 0, 0, 0, 0, 0 };
		int[] frameTableAlt = { -1, -1, -1, -1, 0, 256, 0, 0, 0, 0, 0, 0 };
		// Level-64 frameMap: types 0 to 3 are -1, so clouds are drawn by their slot animators.
		frameIndexAlt = new int[] { -1, -1, -1, -1, 0, 0, 0, 0, 0, 0 };
		int[] markerColors = { 0xff0000, 0xff00, 0xff, 0xffff00, 0xff00ff };
		// Colour of each bar cell by index; cell c of a lit bar uses colour c.
		barPalette = new int[] { 0xff0000, 0xffaa44, 0x1d536, 0xff00 };
		// Frame names in spriteSets[1] for targets from kind-2 records, indexed by target type.
		buildingNames = new String[] { "bike", "car", "house", "" };
		// Frame names in spriteSets[1] for other targets and for the level-35 hint icon, indexed
		// by type.
		transportNames = new String[] { "coach", "train", "bus", "truck" };
		// Type-7 animation per fill level; fill runs 0 to 4 with capacity 4, which matches these
		// five labels.
		frameLabels = new String[] { "l0", "l1", "l2", "l3", "l4" };
		slotCount = 9;
	}
	
	/**
	 * The argument is the frame time in ms. State 0 is set by startLevel, state 1 is play, and
	 * states 3 and 4 are handled by showRoundMessage and handleRoundResult.
	 */
	public final void update( int i )
    {
		int j;
		switch (state)
		{
			case 0:
				state = 3;
				return;
			case 1: 
			{
				// Shows the level-64 tutorial once; bit 1 of powerFlags records that it was shown.
				if( levelNumber==64 && ( powerFlags&1 )==0 )
				{
					int frame=spriteSets[0].findFrame("tut",0);
					( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { spriteSets[0], game.overlay.icon, spriteSets[0] }, new int[] { frame, 1, 12 } );
					powerFlags|=1;
				}
				
				advanceTiles( true );
				
				// Caps each sub-step at half a tile in 1/256 px. The while loop repeats until the
				// frame's distance is spent, so crossesCell is tested at least every half tile.
				// Example: halfTileWidth 8 gives 2048.
				int i1 = halfTileWidth << 8;
				for (int k = 0; k < slotCount; k++) {
					if (objects[k << 4] != -1)
					{
						// Distance for this frame: speed times ms divided by 1000. Example: 9216 *
						// 50 / 1000 = 460 units, about 1.8 px, so one sub-step.
						int cnt = ( objects[( k << 4 ) + OBJ_SPEED] * i ) / 1000;
						if( levelNumber==35 )
							cnt -= 0 / 100;
						while (cnt > 0) 
						{
							int j1 = objects[( k << 4 ) + OBJ_POS_X];
							int k1 = objects[( k << 4 ) + OBJ_POS_Y];
							int l1 = objects[( k << 4 ) + OBJ_DIR];
							int i2 = cnt <= i1 ? cnt : i1;
							// Tile flags under the object before it moves. With bit 1 clear the
							// object is off the track, so updateObjects resolves the delivery and
							// frees the slot.
							int fl = getTileAtPixel( j1 >> 8, k1 >> 8 );
							if ( ( fl & 1 )==0 ) {
								updateObjects( k );
								cnt = 0;
								continue;
							}
							// West and north move toward smaller coordinates.
							if ( ( l1 & ( DIR_WEST|DIR_NORTH ) ) != 0)
								i2 = -i2;
							if ( ( l1 & ( DIR_NORTH|DIR_SOUTH ) ) != 0)
								k1 += i2;
							else
								if ( ( l1 & ( DIR_EAST|DIR_WEST ) ) != 0)
									j1 += i2;
							objects[( k << 4 ) + OBJ_POS_X] = j1;
							objects[( k << 4 ) + OBJ_POS_Y] = k1;
							// push apart objects that overlap this one
							boolean blocked = false;
							// Re-reads the position just stored so the overlap pass starts from
							// the moved point.
							int j2 = objects[( k << 4 ) + OBJ_POS_X];
							int k2 = objects[( k << 4 ) + OBJ_POS_Y];
							int l2 = objects[( k << 4 ) + OBJ_DIR];
							for (int l = 0; l < slotCount; l++) {
								if (objects[l << 4] == -1 || l == k)
									continue;
								int i3 = j2 - objects[( l << 4 ) + OBJ_POS_X];
								int j3 = k2 - objects[( l << 4 ) + OBJ_POS_Y];
								// Two objects overlap when both axis distances are under 1536,
								// which is 6 px. The object is pushed along its own axis to remove
								// the overlap. Example: dx = 1000 moves it 536 farther away.
								if ( ( MathUtil.abs( i3 ) < 1536 ) && ( MathUtil.abs( j3 ) < 1536 ) )
								{
									blocked = true;
									int k3 = ( 1536 - MathUtil.abs( i3 ) ) * MathUtil.sign( i3 );
									int l3 = ( 1536 - MathUtil.abs( j3 ) ) * MathUtil.sign( j3 );
									if ( ( l2 & ( DIR_NORTH|DIR_SOUTH ) ) != 0)
										k2 += l3;
									else
										if ( ( l2 & ( DIR_EAST|DIR_WEST ) ) != 0)
											j2 += k3;
								}
							}

							objects[( k << 4 ) + OBJ_POS_X] = j2;
							objects[( k << 4 ) + OBJ_POS_Y] = k2;
							objects[( k << 4 ) + OBJ_DIR] = l2;
							// A blocked object drops the rest of this frame's distance, so it
							// waits in place until the other object moves.
							if (blocked) {
								cnt = 0;
								continue;
							}
							// Uses the moved but not yet pushed position and the direction before
							// any turn. Tile bit 0x20 ends the trip, tile direction bits turn the
							// object through maskFlags and setDirection, and a plain cell with
							// cellAt 0 lets chooseDirection pick a new way.
							if( crossesCell( j1 >> 8, k1 >> 8, l1 ) )
							{
								if ( ( fl & 0x20 )!=0 ) {
									updateObjects( k );
									cnt = 0;
									continue;
								}
								
								if ( ( fl & ( DIR_NORTH|DIR_EAST|DIR_SOUTH|DIR_WEST ) )!=0)
								{
									int mask=maskFlags( fl, l1 );
									if( mask!=0 )
										setDirection(k,mask);
								}
								else
								{
									int cell = cellAt( j1 >> 8, k1 >> 8, l1 );
									if (cell == 0)
										chooseDirection(k);
								}
							}
							// Subtracts a full half tile even when the last step was shorter, so
							// the loop always ends.
							cnt -= i1;
						}
					}
					// Animators advance for every slot, occupied or not.
					if (slotSprites != null)
						slotSprites[k].update( false );
					if (objectSprites != null)
						objectSprites[k].update( false );
				}

				// The entry animators past the moving slots advance here.
				for (int k = slotCount; objectSprites != null && k < ANIMAL_SLOTS; k++)
					objectSprites[k].update( false );

				// Keys 1 to 9 rotate switch records 0 to 8.
				if (GameScreen.keyTyped( 1 ))
					aimAtTarget(0);
				if (GameScreen.keyTyped( 2 ))
					aimAtTarget(1);
				if (GameScreen.keyTyped( 3 ))
					aimAtTarget(2);
				if (GameScreen.keyTyped( 4 ))
					aimAtTarget(3);
				if (GameScreen.keyTyped( 5 ))
					aimAtTarget(4);
				if (GameScreen.keyTyped( 6 ))
					aimAtTarget(5);
				if (GameScreen.keyTyped( 7 ))
					aimAtTarget(6);
				if (GameScreen.keyTyped( 8 ))
					aimAtTarget(7);
				if (GameScreen.keyTyped( 9 ))
					aimAtTarget(8);
				
				// Starts true each frame; the type-7 loop below clears it if any target is not
				// full.
				if (levelNumber == 64)
					bonusReady = true;
				for (int m = 0; m < ANIMAL_SLOTS; m++) {
					int t = objects2[m * ANIMAL_STRIDE + AN_TYPE];
					if (t == -1 || ( objects2[m * ANIMAL_STRIDE + AN_FLAGS]&1 )==0 )
						continue;
					if ( ( objects2[m * ANIMAL_STRIDE + AN_FLAGS]&0x10 )!=0 )
					{
						// leaving the screen
						int l7 = objects2[m * ANIMAL_STRIDE + AN_DIR];
						int j9;
						int k9;
						// With 0x20 the parked record stays at AN_POS while a copy moves from
						// AN_TC, so the target stays where it was.
						if ( ( objects2[m * ANIMAL_STRIDE + AN_FLAGS]&0x20 )!=0 )
						{
							j9 = objects2[m * ANIMAL_STRIDE + AN_TC_X];
							k9 = objects2[m * ANIMAL_STRIDE + AN_TC_Y];
						}
						else
						{
							j9 = objects2[m * ANIMAL_STRIDE + AN_POS_X];
							k9 = objects2[m * ANIMAL_STRIDE + AN_POS_Y];
						}
						// Speed is in pixels. Example: moveRate 3, tileWidth 16 and a 50 ms frame
						// give 2 px. Only south, west and east move the entry.
						int i10 = moveRate * tileWidth * i / 1000;
						if ( ( l7&0x10 )!=0 )
							k9 += i10;
						else
							if ( ( l7&2 )!=0 )
								j9 -= i10;
							else
								if ( ( l7&4 )!=0 )
									j9 += i10;
						// A mover counts as gone once it is two tiles past any screen edge, for
						// example 32 px with tileWidth 16.
						int margin = 2 * tileWidth;
						boolean flag1 = false;
						if (j9 < -margin
						|| j9 > screenWidth + margin)
							flag1 = true;
						else
							if (k9 < -margin
							|| k9 > screenHeight + margin)
								flag1 = true;
						if ( ( objects2[m * ANIMAL_STRIDE + AN_FLAGS]&0x20 )!=0 )
						{
							objects2[m * ANIMAL_STRIDE + AN_TC_X] = j9;
							objects2[m * ANIMAL_STRIDE + AN_TC_Y] = k9;
						}
						else
						{
							objects2[m * ANIMAL_STRIDE + AN_POS_X] = j9;
							objects2[m * ANIMAL_STRIDE + AN_POS_Y] = k9;
						}
						// For a moving copy, clearing 0x10 and 0x20 returns it to its parked
						// position; otherwise the record is hidden by clearing flag 1.
						if (flag1) {
							if( ( (objects2[m * ANIMAL_STRIDE + AN_FLAGS])&0x20 )!=0 )
								objects2[m * ANIMAL_STRIDE + AN_FLAGS] &= ~( 0x10 | 0x20 );
							else
								objects2[m * ANIMAL_STRIDE + AN_FLAGS] &= ~1;
						}
					} else
					{
						// Level 35: targets with room stay put. A full target with flag 2 sends a
						// copy away, resets its fill so it can take deliveries again and shows
						// smoke; other full targets leave themselves.
						if( levelNumber==35 )
						{
							if ( ( objects2[m * ANIMAL_STRIDE + AN_CAPACITY] - objects2[m * ANIMAL_STRIDE + AN_FILLED] )>0 )
								continue;
							if ( ( (objects2[m * ANIMAL_STRIDE + AN_FLAGS])&2 )!=0 )
							{
								objects2[m * ANIMAL_STRIDE + AN_TC_X] = objects2[m * ANIMAL_STRIDE + AN_POS_X];
								objects2[m * ANIMAL_STRIDE + AN_TC_Y] = objects2[m * ANIMAL_STRIDE + AN_POS_Y];
								objects2[m * ANIMAL_STRIDE + AN_FLAGS] |= 0x10 | 0x20 ;
								objects2[m * ANIMAL_STRIDE + AN_FILLED] = 0;
								int x3 = objects2[m * ANIMAL_STRIDE + AN_POS_X];
								int y3 = objects2[m * ANIMAL_STRIDE + AN_POS_Y];
								
								String gfx = "smoke";
								x3 -= offsetX;
								y3 -= offsetY;
								// Takes the first free popup; setting slot to the length ends the
								// loop after one start.
								for( int slot = 0; slot < popups.length; slot++ )
									if ( popups[ slot ].isAvailable()) {
										popups[slot].setAnimation( gfx );
										popups[slot].setPosition(
											(x3), (y3) 
										);
										slot = popups.length;
									}
							} else
							{
								( objects2[m * ANIMAL_STRIDE + AN_FLAGS] ) |= 0x10;
							}
							continue;
						}
						
						if( levelNumber==64 )
						{
							j = objects2[ m * 13 + AN_TYPE ];
							long t1 = lastTick;
							// Stage index for the per-stage cooldown tables; it must fall in
							// 0..11.
							int i3 = MathUtil.stageIndex( cycle, levelStep )-1;
							// Type 6: its fill drains by one every cooldownsEasy ms, and the first
							// drain gets an extra random delay. Fill sets the animation speed
							// (fill * 5), and at fill 3 or more the target emits a cloud.
							if( j == 6 )
							{
								int i10 = objects2[ m * 13 + AN_FILLED ];
								if( nextActionAt[m] == -1L )
									nextActionAt[m] = t1 + cooldownsEasy[i3] + MathUtil.random( 8000 );
								if( nextActionAt[m] < t1 )
								{
									if( i10 > 0 )
									{
										i10 = GreenChallenge.max( i10 - 1, 0 );
										objects2[ m * 13 + AN_FILLED ] = i10;
									}
									nextActionAt[m] = t1 + cooldownsEasy[i3];
								}
								if( objectSprites != null )
									objectSprites[m].setSpeed( i10 * 5 );
								if( nextSpawnAt[m]==-1L )
									nextSpawnAt[m] = t1 + MathUtil.random(1000);
								if( nextSpawnAt[m]<t1 )
								{
									// Below fill 3 the emission check retries every 250 ms.
									if( i10<3 )
										nextSpawnAt[m]=t1+250L;
									else
									{
										// Emits into the neighbouring cell in the target's
										// direction. Example: DIR_EAST|DIR_SOUTH from (4, 2) emits
										// at (5, 3).
										int dir=objects2[ m * 13 + AN_DIR ];
										int ocx=objects2[ m * 13 + AN_X ];
										int ocy=objects2[ m * 13 + AN_Y ];
										if( ( dir&DIR_WEST )!=0 )
											--ocx;
										if( ( dir&DIR_EAST )!=0 )
											++ocx;
										if( ( dir&DIR_NORTH )!=0 )
											--ocy;
										if( ( dir&DIR_SOUTH )!=0 )
											++ocy;
										
										// At fill 3 it emits a type-1 cloud; at fill 4, the
										// capacity, it emits a type-3 cloud, which fills a target
										// by two.
										if( objects2[ m * 13 + AN_FILLED ]==3 )
											spawnObject( ocx, ocy, 1, dir, cloudNames );
										else
											spawnObject( ocx, ocy, 3, dir, cloudNames );
										
										// Bit 0x10 of powerFlags makes the emission hint show
										// once.
										if( ( powerFlags&0x10 )==0 )
										{
											int a0=spriteSets[ 0 ].findFrame("lit",3);
											int a1=spriteSets[ 0 ].findFrame("lit",4);
											( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { spriteSets[ 0 ], game.overlay.icon, spriteSets[ 0 ], game.overlay.icon, spriteSets[ 0 ] }, new int[] { 12, 0, a0, 1, a1 } );
											powerFlags|=0x10;
										}
										
										nextSpawnAt[m]=t1+extraDelay;
									}
								}
								// Lights the first i10 cells. Cell c uses colour c, and unlit
								// cells are -1, which paint draws grey.
								for( int c = 0; c < barValues[ m ].length; c++ )
								{
									if( c < i10 )
										barValues[ m ][ c ] = c;
									else
										barValues[ m ][ c ] = -1;
								}
							}
							else if( j == 7 )
							{
								int i10 = objects2[ m * 13 + AN_FILLED ];
								if( i10 < objects2[ m * 13 + AN_CAPACITY ] )
									bonusReady = false;
								if( nextActionAt[m] == -1L )
									nextActionAt[m] = t1 + cooldownsHard[i3] + MathUtil.random( 6000 );
								if( nextActionAt[m] < t1 )
								{
									if( i10 > 0 )
									{
										i10 = GreenChallenge.max( i10 - 1, 0 );
										// Bits 0x40 and 0x80 of powerFlags make the low-fill and
										// empty hints show once each.
										if( i10==1 && ( powerFlags&0x40 )==0 )
										{
											int a0=spriteSets[ 0 ].findFrame("lit",1);
											( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { spriteSets[ 0 ], game.overlay.icon, game.overlay.icon }, new int[] { a0, 1, 4 } );
											powerFlags|=0x40;
										}
										if( i10==0 )
										{
											if( ( powerFlags&0x80 )==0 )
											{
												( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { game.overlay.icon }, new int[] { 4 } );
												powerFlags|=0x80;
											}
											timer-=4;
										}
										objects2[ m * 13 + AN_FILLED ] = i10;
										nextActionAt[m] = t1 + cooldownsHard[i3];
									}
									else
									{
										// An empty type-7 target keeps costing 4 timer every
										// second until it is fed.
										timer-=4;
										nextActionAt[m] = t1 + 1000L;
									}
								}
								if( objectSprites != null )
									objectSprites[m].setAnimation( frameLabels[ i10 ] );
							}
						}
					}
				}

				if( levelNumber==64 && bonusReady )
					GameScreen.grantAchievement(4096);
					
				for( int x = 0; x < popups.length; x++ )
					popups[ x ].update( false );
				
				// Spawn checks run only once lastTick passes nextTick.
				if (nextTick < lastTick)
				{
					if( levelNumber==35 )
					{
						// Level 35 demand: free capacity of targets with type below 8, minus
						// objects of each type already moving, clamped at zero. allDone is true
						// only when no such target has room.
						int i7;
						for (int j8 = 0; j8 < 8; j8++)
							typeCounts[j8] = 0;

						allDone = true;
						for (int i8 = 0; i8 < ANIMAL_SLOTS; i8++)
						{
							if( (i7 = objects2[i8 * ANIMAL_STRIDE + AN_TYPE])!=-1 && i7<8 )
							{
								int k5;
								k5 = objects2[i8 * ANIMAL_STRIDE + AN_CAPACITY] - objects2[i8 * ANIMAL_STRIDE + AN_FILLED];
								if (k5 > 0)
									allDone = false;
								typeCounts[i7] += k5;
							}
						}

						for (int j8 = 0; j8 < slotCount; j8++)
							if ( (i7 = objects[j8 * OBJ_STRIDE]) != -1 && i7 < 8 )
								typeCounts[i7]--;
									
						totalDemand = 0;
						for (int j8 = 0; j8 < 8; j8++)
						{
							if (typeCounts[j8] < 0)
								typeCounts[j8] = 0;
							totalDemand += typeCounts[j8];
						}

						// With nothing in demand the check retries after 500 ms; a spawn pushes it
						// out by delay.
						nextTick = lastTick +500L;
						// pick the next type still in demand, starting after the last one sent
						for (int k8 = choiceCount, type = startIndex + MathUtil.random(choiceCount); k8 > 0; k8--)
						{
							type++;
							type %= choiceCount;
							if (typeCounts[type] <= 0)
								continue;
							spawnObject(spawnX, spawnY, type, DIR_SOUTH, null);
							startIndex = type;
							nextTick = lastTick + delay;
							// In level 35, bits 1 << type of powerFlags make each type's hint show
							// only on its first spawn.
							if ((powerFlags&( 1<<type ))==0)
							{
								int la=frameIndex[type] & 0xff;
								int a=spriteSets[ 1 ].findFrame(transportNames[type],0);
								( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { spriteSets[ 0 ], game.overlay.icon, spriteSets[ 1 ] }, new int[] { la, 1, a } );
								powerFlags|=1<<type;
							}
							break;
						}

					}
					else if( levelNumber==64 )
					{
						// Level 64 stage goal: fedCount must reach thresholds for the stage. Until
						// then a cloud spawns every delay ms, type 2 when random(100) <= chance
						// and type 0 otherwise.
						int i3 = MathUtil.stageIndex( cycle, levelStep )-1;
						allDone = fedCount>=thresholds[i3];
						if( !allDone )
						{
							nextTick = lastTick + 500L;
							int type;
							nextTick = lastTick + delay;
							if( MathUtil.random(100 )<= chance )
								type = 2;
							else
								type = 0;
							spawnObject( spawnX, spawnY, type, DIR_SOUTH, cloudNames );
						}
					}
				}
				// Rebuilds the draw list after all moves so paint sees this frame's positions.
				updateAnimals();
				if( score>GameScreen.bestScores[GameScreen.currentLevel] )
					isNewRecord=true;
				
				// Running out of timer is checked first, so a stage cannot be cleared on the same
				// frame the timer hits zero.
				if( timer <= 0 && state!=4 )
				{
					timer = 0;
					showGameOver();
				} else if( allDone )
				{
					// Advancing cycle changes the stage index used by setupLevel for its speeds
					// and delays.
					cycle++;
					updateWaves();
					setupLevel();
				}
				checkUnlocks();
				return;
			}
			case 2:
				game.finishLevel();
				break;

			case 3:
				showRoundMessage();
				return;
			case 4:
				handleRoundResult();
				return;
			default:
				break;
		}
    }
	
	/**
	 * Draw order from back to front: map, level-35 markers, switches, depth-sorted objects and
	 * targets, bars, popups, then HUD.
	 */
	public final void paint( Graphics g )
	{
		int i7;

		drawMap( g, offsetX, 0);
		
		if (tileLayer != null)
			for (int i = 0; i < slotCount; i++) {
				// Only types inside tileTypes get a marker; free slots have type -1 and are
				// skipped.
				if ((i7 = objects[( i << 4 ) + OBJ_TYPE]) < 0 || i7 >= tileTypes.length)
					continue;
				int j = objects[( i << 4 ) + OBJ_POS_X] >> 8;
				int k = objects[( i << 4 ) + OBJ_POS_Y] >> 8;
				j -= offsetX;
				k -= offsetY;
				tileLayer.paintFrame( g, tileTypes[i7], j, k, false );
			}

		// Each present switch is drawn with frame 15 + its index, centred on the cell below its
		// own cell (y = (ry + 1.5) * tileHeight).
		for (int k8 = 0; k8 < 9; k8++) {
			if ((i7 = pickups[( k8 * 4 ) + 2]) == -1)
				continue;
			int l1 = pickups[k8*4] * tileWidth + halfTileWidth;
			int j2 = pickups[( k8 * 4 ) + 1] * tileHeight + tileHeight * 3 / 2;
			l1 -= offsetX;
			j2 -= offsetY;
			GameScreen.sprites.paintFrame( g, k8 + 15, l1, j2, false );
		}

		for (int k = 0; k < drawCount; k++) {
			int i1 = drawOrder[k] * 3;
			int x = drawList[i1];
			int y = drawList[i1 + 1];
			x -= offsetX;
			y -= offsetY;
			// The high byte of the code picks the source: 14 is a slot animator, 15 a target
			// animator, any other value a spriteSets index. The low byte is the animator or frame
			// index, so frames must be below 256.
			if( ( i7 = drawList[ i1 + 2 ]>>8 )==14 )
			{
				int spr = drawList[ i1 + 2 ] & 0xff;
				if (slotSprites != null)
					slotSprites[spr].draw( g, x, y );
			} else if( i7 == 15 ) 
			{
				int spr = drawList[i1 + 2] & 0xff;
				if (objectSprites != null)
					objectSprites[spr].draw( g, x, y );
			} else
			{
				int spr = drawList[i1 + 2] & 0xff;
				spriteSets[i7].paintFrame( g, spr, x, y, false );
			}
		}

		// Only targets with flag 0x100 and a bar array get a bar.
		if (showBars) {
			for (int i8 = 0; i8 < ANIMAL_SLOTS; i8++) {
				if (objects2[i8 * ANIMAL_STRIDE + AN_TYPE] == -1 )
					continue;
				if (barValues[i8] == null
				|| (objects2[i8 * ANIMAL_STRIDE + AN_FLAGS]&0x100 )==0 )
					continue;
				int x = objects2[i8 * ANIMAL_STRIDE + AN_POS_X];
				int y = objects2[i8 * ANIMAL_STRIDE + AN_POS_Y];
				x -= offsetX;
				y -= offsetY;
				// A south-facing target gets a vertical bar one tile toward the screen centre,
				// kept 4 px inside the top and bottom edges. Its cells are read in reverse, so
				// cell 0 ends at the bottom.
				if ((objects2[i8 * ANIMAL_STRIDE + AN_DIR]&0x10 )!=0 )
				{
					if (x > screenWidth / 2)
						x-=tileWidth;
					else
						x+=tileWidth;
					x -= barOffsetX;
					y -= barOffsetY;
					int barWid = barWidth;
					int barHt = barHeight;
					if (y < 4)
						y = 4;
					if (y > screenHeight - (barHt + 4))
						y = screenHeight - (barHt + 4);
					// Each next cell moves down by cellSize + 1, which leaves a 1 px gap.
					int j1 = 0;
					int k1 = cellSize + 1;
	
					g.setColor(0x808080);
					g.fillRect(x, y, barWid, barHt);
					g.setColor(0xa0a0a0);
					g.drawRect(x, y, barWid - 1, barHt - 1);
					x += 2;
					y += 2;
					int i3 = 0;
					for (int k2 = 0; k2 < barLength; k2++) {
						if ((objects2[i8 * ANIMAL_STRIDE + AN_DIR]&0x10 )!=0 )
							i3 = barValues[i8][barLength - 1 - k2];
						else
							i3 = barValues[i8][k2];
						if (i3 >= 0 && i3 < colorCount)
							g.setColor(barColors[i3]);
						else
							g.setColor(0xa0a0a0);
						g.fillRect(x, y, cellSize, cellSize);
						x += j1;
						y += k1;
					}
	
				} else {
					// Other targets get a horizontal bar one tile lower, with width and height
					// swapped, kept 4 px inside the left and right edges.
					y += tileHeight;
					x -= barOffsetY;
					y -= barOffsetX;
					int barWid = barHeight;
					int barHt = barWidth;
					if (x < 4)
						x = 4;
					if (x > screenWidth - (barWid + 4))
						x = screenWidth - (barWid + 4);
					int j1 = cellSize + 1;
					int k1 = 0;
	
					g.setColor(0x808080);
					g.fillRect(x, y, barWid, barHt);
					g.setColor(0xa0a0a0);
					g.drawRect(x, y, barWid - 1, barHt - 1);
					x += 2;
					y += 2;
					int i3 = 0;
					for (int k2 = 0; k2 < barLength; k2++) {
						if ((objects2[i8 * ANIMAL_STRIDE + AN_DIR]&0x10 )!=0 )
							i3 = barValues[i8][barLength - 1 - k2];
						else
							i3 = barValues[i8][k2];
						if (i3 >= 0 && i3 < colorCount)
							g.setColor(barColors[i3]);
						else
							g.setColor(0xa0a0a0);
						g.fillRect(x, y, cellSize, cellSize);
						x += j1;
						y += k1;
					}
				}
			}
			
		}
		
		for( int x = 0; x < popups.length; x++ )
			popups[ x ].draw( g );
		
		game.paintHud(g);
	}
	/**
	 * Places a new object at the centre of tile (scrX, scrY) in the first free slot and returns
	 * that slot, or -1 when all slots are busy, in which case the spawn is dropped. A non-null gfx
	 * needs slotSprites, so only level 64 passes one.
	 */
	private int spawnObject(int scrX, int scrY, int type, int dir, String gfx[])
	{
		int tx = scrX * tileWidth + halfTileWidth;
		int ty = scrY * tileHeight + halfTileHeight;
		for (int i = 0; i < slotCount; i++) {
			if (objects[i << 4] != -1)
				continue;
			objects[( i << 4 ) + OBJ_POS_X] = tx << 8;
			objects[( i << 4 ) + OBJ_POS_Y] = ty << 8;
			objects[i << 4] = type;
			objects[( i << 4 ) + OBJ_DIR] = dir;
			objects[( i << 4 ) + OBJ_SPEED] = stepSize;
			if (gfx != null)
				slotSprites[i].setAnimation( gfx[type] );
			return i;
		}

		return -1;
	}

	/**
	 * Resolves an object that left the track, scores or penalises it, and always frees its slot at
	 * the end.
	 */
	private void updateObjects(int changed) {
		int i = changed;
		if( levelNumber==35 )
		{
			// Level 35: looks for the first target of the same type with room within one cell of
			// the object's cell in both axes.
			int j = objects[( i << 4 ) + OBJ_POS_X] >> 8;
			int k = objects[( i << 4 ) + OBJ_POS_Y] >> 8;
			int l = objects[i << 4];
			int k2 = toTileX( j );
			int l2 = toTileY( k );
			int type = l;
			int cx = k2;
			int cy = l2;
			int k1 = -1;
			for( int z = 0; z < ANIMAL_SLOTS; z++ )
			{
				if( objects2[z * ANIMAL_STRIDE + AN_TYPE] != type
				|| objects2[z * ANIMAL_STRIDE + AN_FILLED] >= objects2[z * ANIMAL_STRIDE + AN_CAPACITY] )
					continue;
				int dx = objects2[z * ANIMAL_STRIDE + AN_X] - cx;
				int dy = objects2[z * ANIMAL_STRIDE + AN_Y] - cy;
				if ( ( MathUtil.abs( dx ) > 1 )
				|| ( MathUtil.abs( dy ) > 1 ) )
					continue;
				k1 = z;
				break;
			}

			// nearest car slot
			int i1 = 10;
			int nearX = cx;
			int nearY = cy;
			int i2 = -1;
			int j1 = 9999;
			for (int l1 = 0; l1 < ANIMAL_SLOTS; l1++) {
				if (objects2[l1 * ANIMAL_STRIDE + AN_TYPE] != i1)
					continue;
				int dx = objects2[l1 * ANIMAL_STRIDE + AN_X] - nearX;
				int dy = objects2[l1 * ANIMAL_STRIDE + AN_Y] - nearY;
				int dist = dx * dx + dy * dy;
				if (dist < j1) {
					j1 = dist;
					i2 = l1;
				}
			}

			// A match adds one fill and one point and moves a marked cell to the next fill tile.
			// Example: markIndex 40 and new fill 2 set tile 42.
			if( k1 != -1 && objects2[k1 * ANIMAL_STRIDE + AN_TYPE] == l) {
				if( ( powerFlags&0x20 )==0 )
				{
					( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { game.overlay.icon }, new int[] { 5 } );
					powerFlags|=0x20;
				}
				objects2[k1 * ANIMAL_STRIDE + AN_FILLED]++;
				score++;
				if ((getTileAtPixel(j, k)&0x20 )!=0 )
					setTileAtPixel(j, k, markIndex + objects2[k1 * ANIMAL_STRIDE + AN_FILLED]);
			}
			else
			{
				// A miss costs 5 timer and adds one fill to the nearest type-10 target if there is
				// one; a type-10 target has capacity 1, so the next update sends its copy away.
				timer -= 5;
				if (i2 != -1) {
					if( ( powerFlags&0x10 )==0 )
					{
						( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { game.overlay.icon }, new int[] { 4 } );
						powerFlags|=0x10;
					}
					if (l == 3) {
						achievementCount++;
						if (achievementCount == 5)
							GameScreen.grantAchievement( 4 );
					}
					objects2[i2 * ANIMAL_STRIDE + AN_FILLED]++;
				}
			}
		} else if( levelNumber == 64 )
		{
			int j = objects[( i << 4 ) + OBJ_POS_X];
			int k = objects[( i << 4 ) + OBJ_POS_Y];
			int l = objects[i << 4];
			int k2 = toTileX( j >> 8 );
			int l2 = toTileY( k >> 8 );
			int i3 = MathUtil.stageIndex( cycle, levelStep )-1;
			// Types 1 and 3 count toward fedCount and score. Types 0 and 2 only add fill. Type
			// 3 and type 2 add two units. The fill is capped at capacity.
			if( l==1 || l==3 )
			{
				// Any target type with room next to the cell takes the delivery; the index order
				// of objects2 decides between several.
				int a=findFallingIndex(k2,l2);
				if ( a!=-1 )
				{
					if( ( powerFlags&0x20 )==0 )
					{
						( ( GameScreen2 )game ).overlay.addItems( -1, null, new SpriteSet[] { game.overlay.icon }, new int[] { 5 } );
						powerFlags|=0x20;
					}
					if( l==1 )
						objects2[ a * ANIMAL_STRIDE + AN_FILLED ]++;
					else
						objects2[ a * ANIMAL_STRIDE + AN_FILLED ]+=2;
					if( objects2[ a * ANIMAL_STRIDE + AN_FILLED ]>objects2[ a * ANIMAL_STRIDE + AN_CAPACITY ] )
						objects2[ a * ANIMAL_STRIDE + AN_FILLED ]=objects2[ a * ANIMAL_STRIDE + AN_CAPACITY ];
					// A delivery postpones that target's next drain by a full cooldown.
					nextActionAt[a]=lastTick+cooldownsHard[i3];
					score++;
					fedCount++;
				}
			} else if( l==0 || l==2 )
			{
				int a=findFallingIndex(k2,l2);
				if ( a!=-1 )
				{
					if( l==0 )
						objects2[ a * ANIMAL_STRIDE + AN_FILLED ]++;
					else
						objects2[ a * ANIMAL_STRIDE + AN_FILLED ]+=2;
					if( objects2[ a * ANIMAL_STRIDE + AN_FILLED ]>objects2[ a * ANIMAL_STRIDE + AN_CAPACITY ] )
						objects2[ a * ANIMAL_STRIDE + AN_FILLED ]=objects2[ a * ANIMAL_STRIDE + AN_CAPACITY ];
					nextActionAt[a] = lastTick + cooldownsEasy[i3];
				}

			}
		}

		objects[i << 4] = -1;
	}
	
	/**
	 * Returns the first target in index order that is not full and whose cell is at most one cell
	 * away on each axis, or -1. A target with capacity 0 is never returned.
	 */
	private int findFallingIndex( int cx, int cy )
	{
		for( int a = 0; a < ANIMAL_SLOTS; a++ )
		{
			if( objects2[ a * ANIMAL_STRIDE + AN_TYPE ]==-1
			|| objects2[ a * ANIMAL_STRIDE + AN_FILLED ]>=objects2[ a * ANIMAL_STRIDE + AN_CAPACITY ] )
				continue;
			
			int dx = objects2[ a * ANIMAL_STRIDE + AN_X ] - cx;
			int dy = objects2[ a * ANIMAL_STRIDE + AN_Y ] - cy;
			if ( ( MathUtil.abs( dx )<=1 )
			&& ( MathUtil.abs( dy )<=1 ) )
				return a;
		}
		return -1;
	}

	// rotates a switch to its next rotation that has an exit; returns the new rotation or -1
	private int aimAtTarget( int index )
	{
		int current = pickups[( index << 2 ) + 2];
		int exits = pickups[( index << 2 ) + 3];
		for( int n = 0; n < 4; n++ )
		{
			if( current != -1 )
			{
				int need = switchTable[( current << 1 ) + 1];
				current = switchTable[current << 1];
				if( ( exits & need )!=0 )
				{
					pickups[( index << 2 ) + 2] = current;
					// dirSlots holds a tile index per rotation, or -1 if startLevel found no tile
					// for it. Only then is the cell redrawn.
					if( dirSlots[current] != -1 )
						setTile( pickups[index << 2], pickups[( index << 2 ) + 1], dirSlots[current] );
					return current;
				}
			}
		}
		// Also reached for an absent switch (rotation -1), which is left unchanged.
		return -1;
	}

	// fills the draw list with objects and animals, sorted by y then x
	private void updateAnimals()
	{
		// Slot objects use pixel positions from the fixed-point fields; targets already store
		// pixels.
		int n = 0;
		drawCount = 0;
		for( int s = 0; s < slotCount; s++ )
		{
			int type;
			if( ( type = objects[s << 4] ) != -1 )
			{
				drawList[n] = objects[( s << 4 ) + OBJ_POS_X] >> 8;
				drawList[n + 1] = objects[( s << 4 ) + OBJ_POS_Y] >> 8;
				int frame = frameMap[type];
				// 0xe00 + slot and 0xf00 + target index make paint use the animator arrays.
				if( slotSprites != null && frame < 0 )
					drawList[n + 2] = s + 0xe00;
				else
					drawList[n + 2] = frame;
				drawCount++;
				n += 3;
			}
		}
		for( int a = 0; a < ANIMAL_SLOTS; a++ )
		{
			if( objects2[a * ANIMAL_STRIDE + AN_TYPE] != -1 && ( objects2[a * ANIMAL_STRIDE + AN_FLAGS]&1 )!=0 )
			{
				drawList[n] = objects2[a * ANIMAL_STRIDE + AN_POS_X];
				drawList[n + 1] = objects2[a * ANIMAL_STRIDE + AN_POS_Y];
				if( objects2[a * ANIMAL_STRIDE + AN_GFX] == -1 )
					drawList[n + 2] = a + 0xf00;
				else
					drawList[n + 2] = objects2[a * ANIMAL_STRIDE + AN_GFX];
				drawCount++;
				n += 3;
				// A target with a moving copy gets a second entry at AN_TC with the same graphic
				// code.
				if( ( objects2[a * ANIMAL_STRIDE + AN_FLAGS]&0x20 )!=0 )
				{
					drawList[n] = objects2[a * ANIMAL_STRIDE + AN_TC_X];
					drawList[n + 1] = objects2[a * ANIMAL_STRIDE + AN_TC_Y];
					drawList[n + 2] = objects2[a * ANIMAL_STRIDE + AN_GFX];
					drawCount++;
					n += 3;
				}
			}
		}
		// Bubble sort on indices by y, then x, ending early after a pass with no swaps, so lower
		// items are painted over higher ones.
		for( int k = 0; k < drawCount; k++ )
			drawOrder[k] = k;
		boolean sorted = false;
		for( int pass = 0; pass < drawCount && !sorted; pass++ )
		{
			sorted = true;
			for( int k = 1; k < drawCount; k++ )
			{
				int prev = drawOrder[k - 1];
				int cur = drawOrder[k];
				int prevY = drawList[prev * 3 + 1];
				int curY = drawList[cur * 3 + 1];
				if( prevY > curY )
				{
					drawOrder[k - 1] = cur;
					drawOrder[k] = prev;
					sorted = false;
				}
				else if( prevY == curY && drawList[prev * 3] > drawList[cur * 3] )
				{
					drawOrder[k - 1] = cur;
					drawOrder[k] = prev;
					sorted = false;
				}
			}
		}
	}

	/**
	 * Loads the map for the level, builds dirSlots, loads sprites, allocates the shared arrays,
	 * sets the level tables and HUD, and builds the first stage.
	 */
	public final void startLevel() {
		if( levelNumber==35 )
			loadMap( "/dist2", "/disttile", null );
		else if( levelNumber==64 )
			loadMap( "/dist4", "/disttile", null );
		
		centerMap();
		setFrame(0);

		if (tileMap != null)
			for (int i = 0; i < tileEntryCount; i++) {
				int j = 0;
				int k = tileMap.tileTypes[i];
				// Tile bits 0x1e map to a rotation index: 8→0, 4→1, 16→2, 2→3, 24→4 and 6→5. Only
				// the first tile of each kind is kept.
				switch (k & 0x1e) {
				case 8: // '\b'
					j = 0;
					break;
				case 4: // '\004'
					j = 1;
					break;
				case 24: // '\030'
					j = 4;
					break;
				case 16: // '\020'
					j = 2;
					break;
				case 6: // '\006'
					j = 5;
					break;
				case 2: // '\002'
					j = 3;
					break;
				default:
					continue;
				}
				if (dirSlots[j] == -1) {
					dirSlots[j] = i;
				}
			}

		// Sized for 9 slots plus 20 targets, each with up to two entries.
		drawOrder = new int[49];
		drawList = new int[147];
		drawCount = 0;
		tileLayer = null;
		if( levelNumber==35 )
		{
			tileLayer = new SpriteSet(GameScreen.instance);
			tileLayer.load("/cols.png","/cols.dat");
			tileLayer.centerOrigin(34);
	
			spriteSets[ 0 ] = new SpriteSet(GameScreen.instance);
			spriteSets[ 0 ].load( "/ppl.png","/ppl.dat" );
			spriteSets[ 0 ].centerOrigin( 34 );
	
			spriteSets[ 1 ] = new SpriteSet(GameScreen.instance);
			spriteSets[ 1 ].load("/car.png","/car.dat","/car.ani");
			spriteSets[ 1 ].centerOrigin( 34 );
	
			effectSprites = new SpriteSet(GameScreen.instance);
			effectSprites.load("/fxs.png","/fxs.dat","/fxs.ani");
			effectSprites.centerOrigin( 34 );
			
			// Level 35 types 0 to 3 get fixed frames from spriteSets[0].
			frameMap = frameIndex;
			achievementCount = 0;
		}
		else if( levelNumber==64 )
		{
			spriteSets[ 0 ] = new SpriteSet(GameScreen.instance);
			spriteSets[ 0 ].load("/wind.png","/wind.dat","/wind.ani");
			spriteSets[ 0 ].centerOrigin( 34 );
			
			effectSprites = new SpriteSet(GameScreen.instance);
			effectSprites.load("/fxs.png","/fxs.dat","/fxs.ani");
			effectSprites.centerOrigin( 34 );
			// Created before setupLevel, which sets the animation of type 6 and 7 targets.
			objectSprites = new SpriteAnimator[ ANIMAL_SLOTS ];
			for( int x = 0; x < ANIMAL_SLOTS; x++ )
				objectSprites[ x ] = new SpriteAnimator( spriteSets[ 0 ] );
			frameMap = frameIndexAlt;
			slotSprites = new SpriteAnimator[slotCount];
			for (int x = 0; x < slotCount; x++)
				slotSprites[x] = new SpriteAnimator( spriteSets[ 0 ] );
			bonusReady=false;
		}
		
		// Both levels load effectSprites first, since every popup is built on it.
		popups = new SpriteAnimator[5];
		for( int x=0;x<5;x++)
			popups[ x ] = new SpriteAnimator( effectSprites );
	
		// objects2 holds 20 records of 13 ints; setupLevel fails if a stage has more target
		// records.
		objects2 = new int[20 * 13];
		pickups = new int[9 * 6];
		objects = new int[16 * slotCount];
		typeCounts = new int[8];
		allDone = false;
		
		// Stage numbering starts at 1; setupLevel uses cycle - 1 as the frame number.
		cycle = 1;
		showBars = false;
		awardMask = 0;

		isNewRecord = false;
		
		( ( GameScreen2 )game ).overlay.close();
		( ( GameScreen2 )game ).overlay.reset();
		
		if( levelNumber==35 )
		{
			goldThreshold = 54;
			silverThreshold = 99;
			bronzeThreshold = 135;
			
			maxLevelCount = frameTotalCount();
			levelStep = 12;
			timer = 100;
			
			choiceCount = 4;
			stepSizes = stepSizesEasy;
			delays = delaysEasy;
			extraDelays = null;
			moveRate = 3;
			chanceTable = null;
			nextActionAt=null;
			nextSpawnAt=null;
				
			( ( GameScreen2 )game ).setSound("/carbon2.mid", "audio/midi", 1);
			( ( GameScreen2 )game ).loopSound(1,-1);
			
			( ( GameScreen2 )game ).overlay.addText( 55,null);

			setWaveDelay( 1 );
			
		}
		else if( levelNumber==64 )
		{
			goldThreshold = 74;
			silverThreshold = 104;
			bronzeThreshold = 144;
			
			maxLevelCount = frameTotalCount();
			levelStep = 12;
			
			timer = 100;
			choiceCount = 4;
			stepSizes = stepSizesHard;
			delays = delaysHard;
			extraDelays = extraDelaysHard;
			moveRate = 3;
			chanceTable = chanceTableHard;
			barColors=barPalette;
			nextActionAt=new long[ANIMAL_SLOTS];
			nextSpawnAt=new long[ANIMAL_SLOTS];
			
			showBars = true;
			colorCount = ENERGY_COLOR_COUNT;
			barLength = ENERGY_BAR_LENGTH;
			// Example: tileWidth 16 gives 16 / 3 = 5, which roundUpPow2 raises; at 8, barWidth is
			// 12 and barHeight is (9 << 2) + 3 = 39.
			cellSize = tileWidth / 3;
			cellSize = MathUtil.roundUpPow2( cellSize );
			barWidth = cellSize + 4;
			barHeight = ( ( cellSize + 1 ) << 2 ) + 2 + 1;
			// Half sizes, so the bar centres on the anchor point.
			barOffsetX = barWidth / 2;
			barOffsetY = barHeight / 2;
			barValues = new int[ANIMAL_SLOTS][];
			for( int x = 0; x < ANIMAL_SLOTS; x++ )
			{
				barValues[ x ] = new int[ ENERGY_BAR_LENGTH ];
				for( int c = 0; c < ENERGY_BAR_LENGTH; c++ )
					barValues[ x ][ c ] = -1;
			}
			
			( ( GameScreen2 )game ).setSound("/energy4.mid", "audio/midi", 1);
			( ( GameScreen2 )game ).loopSound(1,-1);
			( ( GameScreen2 )game ).overlay.addText( 51,null);
			
			setWaveDelay( 1 );
			
		}
		// setupLevel below needs objectSprites, barValues and the arrays sized above. State 0
		// moves to 3 on the next frame, so the stage starts through showRoundMessage.
		game.setupLayout(this,7);
		
		setupLevel();
		
		// Set after setupLevel so the next update moves to state 3.
		state=0;
	}

	/**
	 * Builds one stage from cycle: speeds and delays from the stage tables, then slots, switches,
	 * targets and the spawn point from the frame records, then level-35 marker resets.
	 */
	private void setupLevel() {
		int i = cycle - 1;
		int levelIndex = MathUtil.stageIndex( cycle, levelStep )-1;
		// Only the frame number is clamped; the table index from stageIndex is not.
		if (i > maxLevelCount - 1)
			i = maxLevelCount - 1;
		stepSize = stepSizes[levelIndex] * tileWidth;
		delay = delays[levelIndex];
		if (chanceTable != null)
			chance = chanceTable[levelIndex];
		else
			chance = 0;
		// extraDelays is set whenever chanceTable is set, so level 35 keeps zero.
		if (chanceTable != null)
			extraDelay = extraDelays[levelIndex];
		else
			extraDelay = 0;
		
		fedCount = 0;
		
		setFrame(i);

		for (int j = 0; j < slotCount; j++)
			objects[j * OBJ_STRIDE] = -1;

		int l1 = 0;
		int ti=0;
		for (int i2 = 0; i2 < 9; i2++) {
			pickups[( i2 * 4 ) + 2] = -1;
		}
		for( int a = 0; a < ANIMAL_SLOTS; a++ )
		{
			objects2[a * ANIMAL_STRIDE+AN_TYPE]=-1;
			objects2[a * ANIMAL_STRIDE+AN_FILLED]=0;
			objects2[a * ANIMAL_STRIDE+AN_CAPACITY]=0;
		}

		// Each frame record has 12 bytes: kind at 7, x at 0, y at 2, direction at 4 and subtype at
		// 8. Kinds 2, 4 and 8 take the subtype as target type, kind 3 is a switch, kind 0 is the
		// spawn point, and kinds 5, 6, 7 and 9 map to types 6, 7, 5 and 10.
		for (int j2 = 0; j2 < frameFlags; j2++) {
			int type = (frameData[j2 * 12 + 7]&0xff);
			int rx = (frameData[j2 * 12]&0xff);
			int ry = (frameData[j2 * 12 + 2]&0xff);
			int dir = (frameData[j2 * 12 + 4]&0xff);
			int subType = (frameData[j2 * 12 + 8]&0xff);
			int animal = -1;
			switch (type) {
			case 2: // '\002'
			case 4: // '\004'
			case 8: // '\b'
				animal = subType;
				break;
			case 3: // '\003'
				int i11 = 0;
				int j3;
				// Switch rotation comes from the tile's 0x1e bits, using the same mapping as
				// dirSlots. Rotations 4 and 5 get all exits (15).
				if ((j3 = getTile(rx, ry)&0x1e)!=0) {
					int k3;
					switch (j3) {
					case 8: // '\b'
						k3 = 0;
						break;
					case 4: // '\004'
						k3 = 1;
						break;
					case 24: // '\030'
						k3 = 4;
						
						i11 = 15;
						break;
					case 16: // '\020'
						k3 = 2;
						break;
					case 2: // '\002'
						k3 = 3;
						break;
					case 6: // '\006'
						k3 = 5;
						
						i11 = 15;
						break;
					default:
						k3 = 0;
						break;
					}
					// Exits come from the record's direction bits, converted to north 1, east 2,
					// south 4, west 8, or from the neighbour tests when the record has none.
					if( ( dir&0x1e )==0 )
					{
						i11|=isNorthBlocked(rx,ry)?1:0;
						i11|=isEastBlocked(rx,ry)?2:0;
						i11|=isWestBlocked(rx,ry)?8:0;
						i11|=isSouthBlocked(rx,ry)?4:0;
					}
					else
					{
						i11|=( (dir&DIR_NORTH)!=0 )?1:0;
						i11|=( (dir&DIR_EAST)!=0 )?2:0;
						i11|=( (dir&DIR_WEST)!=0 )?8:0;
						i11|=( (dir&DIR_SOUTH)!=0 )?4:0;
					}
					

					// Subtype n from 1 to 9 stores the switch as record n - 1, driven by key n;
					// other subtypes are skipped.
					if (subType > 0 && subType <= 9) {
						pickups[( subType - 1 ) * 4] = rx;
						pickups[( ( subType - 1 ) * 4 ) + 1] = ry;
						pickups[( ( subType - 1 ) * 4 ) + 2] = k3;
						pickups[( ( subType - 1 ) * 4 ) + 3] = i11;
						l1++;
					}
				}
				break;
			
			case 5: // '\005'
				animal = 6;
				break;
			case 6: // '\006'
				animal = 7;
				break;
			case 7: // '\007'
				animal = 5;
				break;

			case 9: // '\t'
				animal = 10;
				break;
			}
			// Targets are packed in record order from index 0; ti / ANIMAL_STRIDE gives the
			// target's index.
			if (animal != -1) {
				objects2[ti+AN_TYPE] = animal;
				objects2[ti+AN_X] = rx;
				objects2[ti+AN_Y] = ry;
				objects2[ti+AN_POS_X] = halfTileWidth + rx * tileWidth;
				objects2[ti+AN_POS_Y] = halfTileHeight + ry * tileHeight;
				objects2[ti+AN_TC_X] = objects2[ti+AN_POS_X];
				objects2[ti+AN_TC_Y] = objects2[ti+AN_POS_Y];
				objects2[ti+AN_FLAGS] = 1;
				
				objects2[ti+AN_DIR] = dir;
				
				switch( animal )
				{
					case 10:
					{
						int jj=0;
						jj+=( (dir&DIR_EAST)!=0 )?1:0;
						// Frame 0 of the car is west or north, +1 east and +2 south. Flag 2 makes
						// a full car send a copy away instead of leaving.
						objects2[ti+AN_GFX]=(0x100)|spriteSets[ 1 ].findFrame("car",jj+( ( (dir&DIR_SOUTH)!=0 )?2:0 ));
						objects2[ti+AN_FLAGS] |= 0x2;
						objects2[ti+AN_CAPACITY]=1;
					}
					break;
					case 4:
						// 0x100 in the graphic code makes paint draw from spriteSets[1].
						objects2[ti+AN_GFX]=2|(0x100);
						objects2[ti+AN_CAPACITY]=9999;
						objects2[ti+AN_FLAGS]|=0x100;
					break;
					case 5:
						objects2[ti+AN_GFX]=4|(0x100);
						// Flags 0 keeps a type-5 target inactive, so it is never updated or drawn.
						objects2[ti+AN_FLAGS]=0;
						objects2[ti+AN_CAPACITY]=9999;
					break;
					case 6:
						objects2[ti+AN_GFX]=-1;
						// Type 6 starts with fill from the subtype, and its animation speed is
						// fill * 5, as update keeps it.
						objectSprites[ti / ANIMAL_STRIDE].setAnimation("wnd");
						objectSprites[ti / ANIMAL_STRIDE].setSpeed(subType*5);
						objects2[ti+AN_FILLED] = subType;
						objects2[ti+AN_CAPACITY] = 4;
						objects2[ti+AN_FLAGS]|=0x100;
					break;
					case 7:
						objects2[ti+AN_GFX]=-1;
						// The subtype is the starting fill and must be 0 to 4 to index
						// frameLabels.
						objectSprites[ti / ANIMAL_STRIDE].setAnimation(frameLabels[subType]);
						objects2[ti+AN_FILLED] = subType;
						objects2[ti+AN_CAPACITY] = 4;
					break;
					default:
						if( type == 2 )
						{
							objects2[ti+AN_GFX]=(0x100)|spriteSets[ 1 ].findFrame(buildingNames[animal],0 );
							objects2[ti+AN_CAPACITY]=3;
							objects2[ti+AN_FLAGS]|=0x100;
						}
						else
						{
							int jj=0;
							jj+=( (dir&DIR_EAST)!=0 )?1:0;
							objects2[ti+AN_GFX]=(0x100)|spriteSets[ 1 ].findFrame(transportNames[animal],jj+( ( (dir&DIR_SOUTH)!=0 )?2:0 ) );
							objects2[ti+AN_CAPACITY]=3;
						}
					break;
				}
				ti+=ANIMAL_STRIDE;
			}
		}

		spawnX = 2;
		spawnY = 1;
		// The last kind-0 record wins.
		for (int k2 = 0; k2 < frameFlags; k2++) {
			if ((frameData[k2 * 12 + 7]&0xff) == 0) {
				spawnX = frameData[k2 * 12]&0xff;
				spawnY = frameData[k2 * 12 + 2]&0xff;
			}
		}

		nextTick = 0L;
		startIndex = MathUtil.random( 4 );
		for (int k4 = 0; k4 < ANIMAL_SLOTS; k4++)
		{
			if( k4 < 8 )
				typeCounts[k4] = 0;
			// Drain and emission timers restart unscheduled, so each stage draws fresh random
			// first delays.
			if( nextActionAt != null )
				nextActionAt[k4]=-1L;
			if( nextSpawnAt != null )
				nextSpawnAt[k4]=-1L;
		}

		if( levelNumber==35 )
		{
			// Level 35 resets every marked cell to the base mark tile, which removes fill marks
			// from the previous stage; markIndex stays -1 if no tile type has bit 0x20.
			markIndex = -1;
			if (tileMap != null) {
				for (int j4 = 0; j4 < tileEntryCount; j4++) {
					if ( ( tileMap.tileTypes[j4]&0x20 )!=0 ) {
						markIndex = j4;
						break;
					}
				}
	
			}
			for (int l4 = 0; l4 < tileMap.blockHeight; l4++)
				for (int i5 = 0; i5 < tileMap.blockWidth; i5++) {
					int cellVal = tileMap.getTileType( i5, l4 );
					if ( ( cellVal&0x20 )!=0 )
						tileMap.setTile(i5, l4, markIndex);
				}
		}
		
		// Builds the draw list now so the first paint shows the new stage.
		updateAnimals();
	}
}
