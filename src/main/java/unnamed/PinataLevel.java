/*
 * Runs a level in which a ball launched from a player-controlled body knocks down targets laid out
 * frame by frame from tile-map data. Each target can drop a paired falling object whose effect
 * depends on its kind. initLevel loads sprites, builds the pools and calls resetLevel, which
 * deploys the current frame. tick drives play and, once a frame's counted targets and released
 * falling objects are gone and the wave hook has finished, calls nextFrame. Target i in enemies
 * and falling object i in pigs share a slot, so every method pairs them by index. The timer serves
 * as health: adjustHealth moves it within 0..10000, and reaching 0 ends the run.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Cloud level: the skater bounces balls up into clouds that release pigs
 * and bonuses; the solar panels along the floor show the remaining energy.
 */
public final class PinataLevel extends BaseScene {

    /**
     * Three tiers stored as base/alternate pairs. A cloud with hits h uses entry 2*(h-1) normally
     * and entry 2*(h-1)+1 when tick picks the alternate. For hits 3 that gives indices 4 and 5.
     */
    private static final String[] cloudSpriteNames = {
        "cloud1", "cloud1exp", "cloud2", "cloud2exp", "cloud3", "cloud3exp"
    };

    // Animation names indexed by the object kind stored in an actor's props.
    // Kind 0 has no sprite of its own.
    private static final String[] bonusNames = {
        "", "lightning", "sun", "rainfall", "heart", "pinatafly", "pigfly", "rainbow", "hardhat"
    };

    /**
     * Indexed by a panel's hits. Index 0 is the full-energy sprite and 3 the last one, which tick
     * shows for fully drained panels and which the panel overlap test in tick skips.
     */
    private static final String[] solarNames = {
        "solar4", "solar3", "solar2", "solar1"
    };

    /** Cloud strafe speed, as a percentage of the screen width per second. */
    private int scrollPercent = 20;

    /** Energy below which a type-1 bonus starts the cloud strafe. */
    private int bonusThreshold = 50;

    // ----------------------------------------------------------------
    // Live objects
    // ----------------------------------------------------------------
    private Body[] solars;
    /**
     * Falling-object pool, the same length as enemies; pigs[i] belongs to the cloud in enemies[i].
     */
    private Body[] pigs;
    /**
     * Every animator built in this class uses this sheet. It is also stored as sheetB, from which
     * drawWorld paints the resting ball.
     */
    private SpriteSet spriteSheet;

    // ----------------------------------------------------------------
    // Run state
    // ----------------------------------------------------------------
    private int activeCount;    // balls airborne
    /**
     * Compared against 5 in handleHit to grant achievement 2.
     */
    private int pigsPopped;     // pigs popped since start()

    // ----------------------------------------------------------------
    // Energy / drain tracking (set up in resetLevel())
    // ----------------------------------------------------------------
    private int activeTargets;
    /**
     * Lowered by energyPerHit each time a cloud is destroyed; tick turns the amount lost into
     * panel sprites.
     */
    private int energy;                // 0..100
    /**
     * 100 divided by the counted clouds at deployment, using integer division: 3 clouds give 33,
     * so destroying all three leaves energy at 1.
     */
    private int energyPerHit;
    /**
     * With 4 panels and 4 sprites this is 100 / 16 = 6, so each 6 points of lost energy moves one
     * panel one sprite further.
     */
    private int solarStep;             // 100 / (solars.length * solarNames.length)

    // ----------------------------------------------------------------
    // Level traversal
    // ----------------------------------------------------------------
    private int frameCount;
    /**
     * Zero-based index into frameData; level frame 0 is tile-map anim 1.
     */
    private int frameIndex;
    /**
     * Number of 12-byte object records in each frame.
     */
    private int[] frameObjectCounts;
    /**
     * Raw records per frame: byte 0 is the x tile, byte 2 the y tile, byte 7 the object kind and
     * byte 8 a tier or setting, as read in resetLevel.
     */
    private byte[][] frameData;

    // ----------------------------------------------------------------
    // Bonus power-up
    // ----------------------------------------------------------------
    private int bonusType;
    /**
     * When true, tick strafes every active cloud sideways on each play tick.
     */
    private boolean bonusActive;
    /**
     * Flipped when the cloud group reaches a screen edge; nextFrame sets it back to 1.
     */
    private int scrollDirection;        // 1 or -1
    /**
     * For example, a screenWidth of 240 at 20 % gives 48 px, stored as 48 << 16.
     */
    private int scrollRange;            // stride per second in 16.16 fixed

    // ----------------------------------------------------------------
    // Transient
    // ----------------------------------------------------------------
    private boolean finishing;          // true once level-end events fire

    /**
     * The arguments are passed to BaseScene as they stand; all level setup happens in initLevel.
     */
    public PinataLevel() {
        super(null, 3, 0, 0);
    }

    // ----------------------------------------------------------------
    // start(): full initialisation of the level.
    // ----------------------------------------------------------------
    public final void initLevel() {
        // Only the first three entries are set; the rest stay 0.
        int[] thresholdValues = new int[10];
        this.levelNumber = 2 << 4;     // 0x20 = 32
        thresholdValues[0] = 50;
        thresholdValues[1] = 80;
        thresholdValues[2] = 263;
        this.levelFlags = thresholdValues;
        this.levelMode = 1446672;
        super.resetPlayer();

        this.awardMask = 0;
        this.isNewRecord = false;

        // Piñata sprite sheet + level-data sheet.
        this.spriteSheet = new SpriteSet(GameScreen.instance);
        this.spriteSheet.load("/asc.png", "/asc.dat", "/asc.ani");
        // Offsets the sheet by half its originX on both axes.
        this.spriteSheet.shift(
            this.spriteSheet.originX >> 1,
            this.spriteSheet.originX >> 1);
        // sheetB is the sheet from which drawWorld paints the resting ball.
        this.sheetB = this.spriteSheet;
        this.loadMap("/solar", "/solar", null);

        // Tile-map anim 0 holds the start position, so only the remaining anims are level frames;
        // with 6 anims frameCount is 5.
        this.frameCount = this.frameTotalCount() - 1;
        this.frameObjectCounts = new int[this.frameCount];
        this.frameData = new byte[this.frameCount][];
        int i = 0;
        while (i < this.frameCount) {
            // The value stored here is used as the record count by the deploy loops in resetLevel.
            this.frameObjectCounts[i] = this.tileMap.getAnimIndex(i + 1);
            this.frameData[i] = this.tileMap.getAnimFrames(i + 1);
            ++i;
        }

        // The start tile is one-based after the +1, like the cloud tiles. Byte value 4 with a
        // tileWidth of 16 gives (4 + 1) * 16 = 80 px, stored in 16.16.
        if (this.tileMap.getAnimIndex(0) > 0) {
            byte[] startData = this.tileMap.getAnimFrames(0);
            this.playerX = 0 + (((startData[0] & 255) + 1) * this.tileMap.tileWidth << 16);
            this.playerY = 0 + (((startData[2] & 255) + 1) * this.tileMap.tileHeight << 16);
            // Moves playerY into screen space by the vertical camera offset.
            this.playerY -= this.offsetY << 16;
        }

        this.hero = new Body();
        // Nine tenths of the screen width per second, in 16.16; heroSpeed is copied from it
        // further down.
        this.hero.speed = this.screenWidth * 90 / 100 << 16;
        this.hero.anim = new SpriteAnimator(this.spriteSheet);
        this.loadBodySprite("skate", this.hero, this.spriteSheet);
        // playerY is lifted by the skater height so the skater stands on the floor. The panels add
        // the height back to sit on the floor line.
        this.playerY -= this.hero.height;
        // posX/posY are the top-left corner: the pivot is subtracted from the anchor point here,
        // and drawWorld adds it back when painting.
        this.hero.posX = this.playerX - (this.hero.pivotX << 16);
        this.hero.posY = this.playerY - (this.hero.pivotY << 16);
        this.scrollSpeed = this.hero.anchor;
        this.goldThreshold = 140;
        this.silverThreshold = 380;
        this.bronzeThreshold = 650;

        this.game.setSound("/energy2.mid", "audio/midi", 1);
        this.game.loopSound(1, -1);

        this.createSprites();
        // Must run before pigs is created, because pigs takes its length from enemies.
        this.createMinePool();
        this.resetAngle();

        // One falling object per cloud slot, so indexes match across the two arrays.
        this.pigs = new Body[this.enemies.length];
        i = 0;
        while (i < this.pigs.length) {
            this.pigs[i] = new Body();
            this.pigs[i].anim = new SpriteAnimator(this.spriteSheet);
            ++i;
        }

        // Every ball gets its own animator on the shared sheet. Only balls[0] has its sprite
        // loaded here, and drawWorld reads its frame and size for the resting ball.
        for (i = 0; i < this.balls.length; ++i) {
            this.balls[i].anim = new SpriteAnimator(this.spriteSheet);
        }
        this.loadBodySprite("ball", this.balls[0],
            this.balls[0].anim.sprites);

        // Four panels are spaced evenly with a step of screenWidth / 5, so at 240 px wide they sit
        // at 48, 96, 144 and 192.
        this.solars = new Body[4];
        int solarX = this.screenWidth / (this.solars.length + 1) << 16;
        i = 0;
        while (i < this.solars.length) {
            this.solars[i] = new Body();
            this.solars[i].anim = new SpriteAnimator(this.spriteSheet);
            this.solars[i].hits = 0;
            this.loadBodySprite(solarNames[this.solars[i].hits],
                this.solars[i],
                this.solars[i].anim.sprites);
            this.solars[i].posX = solarX;
            this.solars[i].posY = this.playerY
                + (this.solars[i].pivotY << 16)
                + this.hero.height;
            solarX += this.screenWidth / (this.solars.length + 1) << 16;
            ++i;
        }

        // Play starts at frame 0 with no bonus and a rightward strafe.
        this.frameIndex = 0;
        this.bonusType = 0;
        this.bonusActive = false;
        this.scrollDirection = 1;
        this.scrollRange = this.screenWidth * this.scrollPercent / 100 << 16;

        // The timer doubles as health; adjustHealth caps it at this same 10000.
        this.timer = 10000;
        this.score = 0;
        this.pigsPopped = 0;
        // No speed boost is pending at the start: the lock time is now and heroSpeed is the normal
        // speed.
        this.heroLockUntil = GameScreen.gameTime();
        this.heroSpeed = this.hero.speed;

        this.setWaveDelay(1);
        // Deploys frame 0.
        this.resetLevel();
    }

    /**
     * Reset per-frame counters and re-deploy clouds/pigs/solars from the
     * current level frame's object data. Re-used every level transition.
     */
    public final void resetLevel() {
        // Cleared so the level-end branch in tick can fire once for the new frame.
        this.finishing = false;

        // Clear any clouds and pigs still active from the previous frame.
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].active = false;
            // Pig slots run parallel to enemies, so one loop clears both.
            this.pigs[i].active = false;
            this.pigs[i].visible = false;
            this.pigs[i].dying = false;
        }

        // Every panel goes back to sprite 0, the full-energy look.
        for (int i = 0; i < this.solars.length; ++i) {
            this.solars[i].hits = 0;
            this.loadBodySprite(
                solarNames[this.solars[i].hits],
                this.solars[i],
                this.solars[i].anim.sprites);
        }

        // Balls in flight are dropped, and activeCount is zeroed to match, so a launch is allowed
        // again.
        for (int i = 0; i < this.balls.length; ++i) {
            this.balls[i].active = false;
        }

        this.activeCount = 0;
        // Full energy; the next play tick redraws the panels from this value.
        this.energy = 100;

        // Reset solar panel animations before re-deploying.
        int i = 0;
        while (i < this.solars.length) {
            this.loadBodySprite(
                solarNames[0],
                this.solars[i],
                this.solars[i].anim.sprites);
            ++i;
        }
        // Cleared here; a kind 28 record in this frame can turn it back on.
        this.bonusActive = false;

        // When the camera is offset, find the vertical extent of this
        // frame's objects so their rows can be squeezed into the visible band.
        int ceiling = this.screenHeight;
        int floor = 0;
        if (this.offsetY > 0 || this.offsetX > 0) {
            i = 0;
            // Each record is 12 bytes, and byte 2 is the y tile, converted to the tile's centre.
            // With 16 px tiles, byte value 2 gives yTile 3 and 3 * 16 - 8 = 40.
            while (i < this.frameObjectCounts[this.frameIndex]) {
                int base = i * 12;
                int yTile = (this.frameData[this.frameIndex][base + 2] & 255) + 1;
                int yPos = this.tileMap.tileHeight * yTile - (this.tileMap.tileHeight >> 1);
                // ceiling ends as the smallest centre y and floor as the largest. With no records
                // they stay at screenHeight and 0.
                ceiling = ceiling > yPos ? yPos : ceiling;
                floor = floor < yPos ? yPos : floor;
                ++i;
            }
        }

        i = 0;
        // Deploy pass. Kind 28 records configure the frame's bonus; every other record becomes a
        // cloud in a free slot, with its pig in the same slot.
        while (i < this.frameObjectCounts[this.frameIndex]) {
            int base = i * 12;
            int kind = this.frameData[this.frameIndex][base + 7];
            if (kind != 28) {
                // When all 50 slots are taken, the record is skipped.
                int slot = BaseScene.indexOfInactive(this.enemies, 0);
                if (slot <= -1) {
                    ++i;
                    continue;
                }

                // The tile's centre, using the same formula as the ceiling scan.
                int xTile = (this.frameData[this.frameIndex][base] & 255) + 1;
                int xPos = 0 + this.tileMap.tileWidth * xTile - (this.tileMap.tileWidth >> 1);
                int yTile = (this.frameData[this.frameIndex][base + 2] & 255) + 1;
                int yPos = 0 + this.tileMap.tileHeight * yTile - (this.tileMap.tileHeight >> 1);

                if (this.offsetY > 0) {
                    // Rows are mapped linearly so the top row lands 8 px below the screen top and
                    // the bottom row is lifted by offsetY. With ceiling 40, floor 140 and offsetY
                    // 60, top is 32: yPos 40 becomes 8 and yPos 140 becomes 140 - 32 - 28 = 80. A
                    // single row, where floor equals ceiling, gets percent 0.
                    int percent = floor > ceiling ? (yPos - ceiling) * 100 / (floor - ceiling) : 0;
                    int top = ceiling - 8;
                    yPos = yPos - top - percent * (this.offsetY - top) / 100;
                } else {
                    yPos -= this.offsetY;
                }

                // Byte 8 gives the cloud's hit count; a value of 0 or less gives it -1.
                int tierByte = this.frameData[this.frameIndex][base + 8];
                yPos <<= 16;
                xPos <<= 16;
                // Record kinds start at 19, so kind 19 gives cloud kind 0, kind 24 gives 5, and so
                // on.
                int cloudKind = kind - 19;
                Body cloud = this.enemies[slot];

                cloud.data = 0;
                // The kind lives in the low 8 bits of props, which every other method reads back
                // with extractBits(props, 255, 0).
                cloud.data = BaseScene.setBits(cloud.data, cloudKind, 255, 0);
                // Cached slot index, which handleHit later uses as enemies[other.slot].
                cloud.slot = BaseScene.indexOfBody(cloud, this.enemies);
                cloud.hits = tierByte > 0 ? tierByte : -1;
                cloud.speed = 0;
                cloud.dirX = 0;
                cloud.dirY = 0;
                // Kept inactive while being set up; it is enabled at the end of this record.
                cloud.active = false;
                cloud.visible = true;
                cloud.spawning = false;
                cloud.dying = false;
                cloud.timer = -1L;
                // Kinds 5 and up draw their bonusNames sprite. Kinds 0 to 4 draw the base tier
                // sprite, so a cloud with hits 2 shows cloudSpriteNames[2], cloud2.
                if (cloudKind > 4) {
                    this.loadBodySprite(bonusNames[cloudKind], cloud, cloud.anim.sprites);
                } else {
                    this.loadBodySprite(
                        cloudSpriteNames[2 * (cloud.hits - 1)],
                        cloud,
                        cloud.anim.sprites);
                }

                cloud.posX = xPos - (cloud.pivotX << 16);
                cloud.posY = yPos - (cloud.pivotY << 16);
                // The pig's kind equals the cloud's kind; kind 0 clouds carry no pig.
                int pigTier = kind - 19;
                int pigSlot = slot;
                if (pigTier != 0) {
                    this.pigs[pigSlot].data = 0;
                    this.pigs[pigSlot].data = BaseScene.setBits(this.pigs[pigSlot].data, pigTier, 255, 0);
                    this.pigs[pigSlot].hits = -1;
                    this.pigs[pigSlot].speed = 0;
                    this.pigs[pigSlot].dirX = 0;
                    this.pigs[pigSlot].dirY = 0;
                    this.pigs[pigSlot].dying = false;
                    // Active but not released: the pig sits with its cloud, moves with a strafe
                    // and is drawn behind the skater until activatePig releases it.
                    this.pigs[pigSlot].active = true;
                    this.pigs[pigSlot].released = false;
                    this.pigs[pigSlot].visible = true;
                    this.loadBodySprite(bonusNames[pigTier],
                        this.pigs[pigSlot],
                        this.pigs[pigSlot].anim.sprites);
                    // Default placement puts the pig's pivot against the cloud's right edge.
                    this.pigs[pigSlot].posX = this.enemies[pigSlot].posX
                        + this.enemies[pigSlot].width
                        - (this.pigs[pigSlot].pivotX << 16);
                    this.pigs[pigSlot].posY = this.enemies[pigSlot].posY
                        + (this.pigs[pigSlot].pivotY << 16);
                    // Kind 6 swaps roles: the cloud is hidden and the pig is drawn at the cloud's
                    // position instead. Kinds 5, 7 and 8 hide the pig until it is released.
                    if (pigTier == 6) {
                        this.enemies[pigSlot].visible = false;
                        this.pigs[pigSlot].posX = this.enemies[pigSlot].posX
                            + (this.pigs[pigSlot].pivotX << 16);
                        this.pigs[pigSlot].posY = this.enemies[pigSlot].posY
                            + (this.pigs[pigSlot].pivotY << 16);
                    } else if (pigTier > 4) {
                        this.pigs[pigSlot].visible = false;
                    }

                    if (pigTier == 2) {
                        this.pigs[pigSlot].posX -= 0 << 16;
                    }
                } else {
                    // Kind 0 slot: the pig stays off, so activatePig ignores it.
                    this.pigs[pigSlot].active = false;
                }

                this.enemies[slot].active = true;
            } else {
                // Kind 28 records deploy nothing, and byte 8 selects the bonus. Value 2 strafes
                // from the start of the frame; value 1 waits until energy drops below
                // bonusThreshold.
                this.bonusType = this.frameData[this.frameIndex][base + 8];
                if (this.bonusType == 2) {
                    this.bonusActive = true;
                }

                ++i;
                continue;
            }

            ++i;
        }

        // energyPerHit splits 100 across the counted clouds; countActive leaves out kinds 7 and 8.
        // With no counted clouds both values are 100, so the division by solarStep in tick never
        // divides by zero.
        if (this.countActive(this.enemies, false) > 0) {
            this.energyPerHit = 100 / this.countActive(this.enemies, false);
            this.solarStep = 100 / (this.solars.length * solarNames.length);
        } else {
            this.energyPerHit = 100;
            this.solarStep = 100;
        }

        // Seeds the count that drawWorld and checkShipLanding read before the first tick.
        this.activeTargets = this.countActive(this.enemies, false);
    }

    /**
     * Moves to the following level frame, wrapping past the last one. It then restores the default
     * strafe direction and speed and redeploys through resetLevel.
     */
    public final void nextFrame() {
        if (++this.frameIndex >= this.frameCount) {
            this.frameIndex = 0;
        }

        this.scrollDirection = 1;
        this.scrollRange = this.screenWidth * this.scrollPercent / 100 << 16;
        this.resetLevel();
    }

    /**
     * Builds the 50 cloud slots. resetLevel reuses them and skips records once no slot is free.
     */
    public final void createMinePool() {
        this.enemies = new Body[50];
        int i = 0;
        while (i < this.enemies.length) {
            this.enemies[i] = new Body();
            this.enemies[i].anim = new SpriteAnimator(this.spriteSheet);
            this.enemies[i].active = false;
            ++i;
        }
    }

    /**
     * Draws the pigs of one layer: unreleased ones when frontLayer is false, released ones when it
     * is true. Pigs are drawn at their position without adding the pivot, unlike clouds, skater
     * and balls.
     */
    private void paintPigs(Graphics g, boolean frontLayer) {
        if (this.pigs == null)
            return;
        int i = 0;
        while (i < this.pigs.length) {
            if (this.pigs[i].active == true
                && this.pigs[i].visible == true
                && (frontLayer && this.pigs[i].released || !frontLayer && !this.pigs[i].released)) {
                this.pigs[i].anim.draw(g, this.pigs[i].posX >> 16, this.pigs[i].posY >> 16);
            }
            ++i;
        }
    }

    /**
     * Paints back to front: panels, clouds, unreleased pigs, skater, resting ball, released pigs,
     * then balls in flight. Clouds, skater and balls are drawn at position plus pivot, undoing the
     * pivot subtraction used when placing them.
     */
    public final void drawWorld(Graphics g) {
        int unusedSlot = 0;
        if (this.solars != null) {
            int i = 0;
            while (i < this.solars.length) {
                this.solars[i].anim.draw(g, this.solars[i].posX >> 16, this.solars[i].posY >> 16);
                ++i;
            }
        }

        if (this.enemies != null) {
            int i = 0;
            while (i < this.enemies.length) {
                if (this.enemies[i].active == true && this.enemies[i].visible == true) {
                    this.enemies[i].anim.draw(
                        g,
                        (this.enemies[i].posX >> 16) + this.enemies[i].pivotX,
                        (this.enemies[i].posY >> 16) + this.enemies[i].pivotY);
                }
                ++i;
            }
        }

        this.paintPigs(g, false);

        this.hero.anim.draw(
            g,
            (this.hero.posX >> 16) + this.hero.pivotX,
            (this.hero.posY >> 16) + this.hero.pivotY);
        // The resting ball is drawn on the skater only while a launch would be allowed; this
        // matches the check in checkShipLanding().
        if ((this.activeTargets > 0 || this.frameIndex == this.frameCount - 1)
            && this.activeCount == 0) {
            // The ball is drawn at the skater's top centre, using the current frame of balls[0].
            this.sheetB.paintFrame(g,
                this.balls[0].anim.frame(
                    this.balls[0].anim.frameIndex),
                (this.hero.posX + (this.hero.width >> 1) >> 16)
                    + this.balls[0].pivotX,
                (this.hero.posY >> 16)
                    - (this.balls[0].height - this.balls[0].pivotY),
                false);
        }

        this.paintPigs(g, true);
        if (this.balls != null) {
            int i = 0;
            while (i < this.balls.length) {
                if (this.balls[i].active) {
                    this.balls[i].anim.draw(g,
                        (this.balls[i].posX >> 16) + this.balls[i].pivotX,
                        (this.balls[i].posY >> 16) + this.balls[i].pivotY);
                }
                ++i;
            }
        }
    }

    @Override
    public final void drawEffects(Graphics g) { }

    /**
     * One update step per call. Time is converted by (dt << 16) / 1000, so 1000 units of dt count
     * as one whole. State 0 queues overlay text 49 and moves to 3; state 3 shows the round
     * message; state 1 is play; state 2 finishes the level; state 4 handles the round result. Any
     * other state does nothing.
     */
    public final void tick(int dt) {
        switch (this.state) {
            case 4:
                this.handleRoundResult();
                return;
            case 0:
                this.game.overlay.addText(49, null);
                this.state = 3;
                return;
            case 1:
                // Recounted every play tick, so drawWorld, checkShipLanding and the branches below
                // see current values.
                this.activeTargets = this.countActive(this.enemies, false);
                // Counts only pigs that are active and released, in slots whose cloud kind is
                // below 7.
                int pigsLive = this.countActive(this.pigs, true);
                // On the last frame pigsLive is never 0, so the play branch below always runs.
                // That frame never reaches updateWaves() and is left only through game over.
                if (this.frameIndex == this.frameCount - 1 && pigsLive == 0) {
                    pigsLive = 1;
                }

                Body[] ballArr = this.balls;
                int activeBalls = 0;
                int ballIdx = 0;
                while (ballIdx < ballArr.length) {
                    // Type 1 balls from spawnObject are side shots; only the other balls count as
                    // the player's ball.
                    int ballKind = BaseScene.extractBits(ballArr[ballIdx].data, 255, 0);
                    if (ballArr[ballIdx].active && ballKind != 1) {
                        ++activeBalls;
                    }
                    ++ballIdx;
                }

                // A ball was in flight last tick, as recorded in activeCount, but none is now
                // while targets remain. The lost ball costs 1000 from the timer.
                if ((this.activeTargets > 0 || this.frameIndex == this.frameCount - 1)
                    && activeBalls == 0
                    && this.activeCount != 0) {
                    this.adjustHealth(-1000);
                }

                this.activeCount = activeBalls;
                // Play continues while counted clouds or released pigs remain; otherwise the
                // level-end branches run.
                if (this.activeTargets > 0 || pigsLive > 0) {
                    // Lost energy is measured in solarStep units and filled panel by panel. With
                    // energy 67 and solarStep 6: progress is 33 / 6 = 5 and fullySolar is 1. Panel
                    // 0 shows sprite 3, panel 1 shows sprite 5 % 4 = 1, and panels 2 and 3 show
                    // sprite 0.
                    int solarProgress = (100 - this.energy) / this.solarStep;
                    int fullySolar = solarProgress / solarNames.length;

                    int sIdx = 0;
                    while (sIdx < this.solars.length) {
                        int solarLevel = sIdx < fullySolar
                            ? solarNames.length - 1
                            : sIdx == fullySolar ? solarProgress % solarNames.length : 0;
                        this.solars[sIdx].hits = solarLevel;
                        this.loadBodySprite(
                            solarNames[solarLevel],
                            this.solars[sIdx],
                            this.solars[sIdx].anim.sprites);
                        ++sIdx;
                    }

                    // A spawning cloud waits until its queued animations run out. A dying cloud is
                    // switched off when its animation finishes. An idle cloud of kind 0 to 4
                    // switches to its alternate tier sprite when MathUtil.random(100) is below 25.
                    int cSlot = 0;
                    while (cSlot < this.enemies.length) {
                        if (this.enemies[cSlot].active) {
                            if (this.enemies[cSlot].spawning) {
                                if (this.enemies[cSlot].anim.nextAnimation() == null) {
                                    this.enemies[cSlot].spawning = false;
                                }
                            } else if (this.enemies[cSlot].dying) {
                                if (this.enemies[cSlot].anim.isFinished()) {
                                    this.enemies[cSlot].active = false;
                                }
                            } else if (BaseScene.extractBits(this.enemies[cSlot].data, 255, 0) < 5) {
                                if (MathUtil.random(100) < 25) {
                                    this.loadBodySprite(
                                        cloudSpriteNames[2 * (this.enemies[cSlot].hits - 1) + 1],
                                        this.enemies[cSlot],
                                        this.enemies[cSlot].anim.sprites);
                                } else {
                                    this.loadBodySprite(
                                        cloudSpriteNames[2 * (this.enemies[cSlot].hits - 1)],
                                        this.enemies[cSlot],
                                        this.enemies[cSlot].anim.sprites);
                                }
                            }
                        }
                        ++cSlot;
                    }

                    if (this.bonusActive) {
                        // Strafe all clouds sideways, bouncing off the screen edges.
                        int horizDelta = MathUtil.mul(this.scrollRange, (dt << 16) / 1000) * this.scrollDirection;
                        // leftEdge starts at the screen width and ends as the smallest active
                        // cloud x. rightEdge starts at 0 and ends as the largest right side.
                        int leftEdge = this.screenWidth << 16;
                        for (int idx = 0; idx < this.enemies.length; ++idx) {
                            if (this.enemies[idx].active && this.enemies[idx].posX < leftEdge) {
                                leftEdge = this.enemies[idx].posX;
                            }
                        }

                        int rightEdge = 0;
                        for (int ridx = 0; ridx < this.enemies.length; ++ridx) {
                            if (this.enemies[ridx].active && this.enemies[ridx].posX + this.enemies[ridx].width > rightEdge) {
                                rightEdge = this.enemies[ridx].posX + this.enemies[ridx].width;
                            }
                        }

                        // Moving left, a step that would cross x 0 is cut to land exactly on it
                        // and the direction flips. With leftEdge at 3 px and a step of -5 px, the
                        // step becomes -3 px. If the group is already at or past 0, it does not
                        // move this tick and turns. Moving right mirrors this against the screen
                        // width.
                        if (this.scrollDirection < 0) {
                            if (leftEdge > 0) {
                                if (leftEdge + horizDelta < 0) {
                                    horizDelta = -leftEdge;
                                    this.scrollDirection = 1;
                                }
                            } else {
                                horizDelta = 0;
                                this.scrollDirection = 1;
                            }
                        } else if (this.scrollDirection > 0) {
                            if (rightEdge < this.screenWidth << 16) {
                                if (rightEdge + horizDelta > this.screenWidth << 16) {
                                    horizDelta = (this.screenWidth << 16) - rightEdge;
                                    this.scrollDirection = -1;
                                }
                            } else {
                                horizDelta = 0;
                                this.scrollDirection = -1;
                            }
                        }

                        // Unreleased pigs in every slot move with the clouds, so each stays
                        // attached to its cloud; released pigs keep their own path.
                        if (horizDelta != 0) {
                            int slot = 0;
                            while (slot < this.enemies.length) {
                                if (this.enemies[slot].active) {
                                    this.enemies[slot].posX += horizDelta;
                                }
                                if (!this.pigs[slot].released) {
                                    this.pigs[slot].posX += horizDelta;
                                }
                                ++slot;
                            }
                        }
                    } else if (this.bonusType == 1 && this.energy < this.bonusThreshold) {
                        this.bonusActive = true;
                    }

                    int pSlot = 0;
                    // The same 16.16 time fraction as the strafe step.
                    int pigDelta = (dt << 16) / 1000;
                    while (pSlot < this.pigs.length) {
                        int pigKind = BaseScene.extractBits(this.pigs[pSlot].data, 255, 0);
                        if (this.pigs[pSlot].active) {
                            this.pigs[pSlot].anim.update(false);
                            // Released and not yet dying: the pig moves unless it is still
                            // spawning, and then its kind decides what happens.
                            if (this.pigs[pSlot].released && !this.pigs[pSlot].dying) {
                                if (!this.pigs[pSlot].spawning) {
                                    this.pigs[pSlot].posX += MathUtil.mul(this.pigs[pSlot].dirX * this.pigs[pSlot].speed, pigDelta);
                                    this.pigs[pSlot].posY += MathUtil.mul(this.pigs[pSlot].dirY * this.pigs[pSlot].speed, pigDelta);
                                } else if (this.pigs[pSlot].anim.nextAnimation() == null) {
                                    this.pigs[pSlot].spawning = false;
                                }

                                // Pigs that fall below screenHeight are removed without effect.
                                if (this.pigs[pSlot].posY >> 16 > this.screenHeight) {
                                    this.pigs[pSlot].active = false;
                                    this.pigs[pSlot].visible = false;
                                } else if (pigKind == 5) {
                                    this.pigs[pSlot].active = false;
                                    this.pigs[pSlot].released = false;
                                    this.loadBodySprite(
                                        "pinatapop",
                                        this.enemies[pSlot],
                                        this.enemies[pSlot].anim.sprites);
                                    this.enemies[pSlot].dying = true;

                                    int burstHeading = 22860;
                                    int bk = 0;
                                    while (bk < 2) {
                                        Body shot = this.findInactive(this.balls, 1);
                                        if (shot != null) {
                                            shot.posX = this.enemies[pSlot].posX + (this.enemies[pSlot].width >> 1);
                                            shot.posY = this.enemies[pSlot].posY + (this.enemies[pSlot].height >> 1);
                                            this.spawnObject(shot, 0);
                                            shot.dirX = burstHeading;
                                            shot.dirY = -MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
                                            shot.active = true;
                                        }
                                        // Mirrors the heading so the second ball goes the other
                                        // way.
                                        burstHeading = -burstHeading;
                                        ++bk;
                                    }
                                } else if (pigKind == 2) {
                                    this.pigs[pSlot].dying = true;

                                    // Heart pig: every other cloud within 60px bursts.
                                    int cIdx = 0;
                                    Body p, cand;
                                    int dx, dy;
                                    while (cIdx < this.enemies.length) {
                                        if (this.enemies[cIdx].active && cIdx != pSlot) {
                                            p = this.pigs[pSlot];
                                            cand = this.enemies[cIdx];
                                            dx = p.posX + p.pivotX - (cand.posX + cand.pivotX);
                                            dy = p.posY + p.pivotY - (cand.posY + cand.pivotY);
                                            // The squares of two 16.16 deltas shifted right by 32
                                            // give the squared distance in whole pixels, so 3600 is a
                                            // radius of 60 px. The cloud the pig came from is
                                            // excluded.
                                            if (((long) dx * dx + (long) dy * dy) >> 32 < 3600L) {
                                                this.loadBodySprite(
                                                    "puff",
                                                    this.enemies[cIdx],
                                                    this.enemies[cIdx].anim.sprites);
                                                this.enemies[cIdx].anim.current().loops = 2;
                                                this.enemies[cIdx].dying = true;
                                                // The burst cloud's pig is switched off, so
                                                // activatePig will ignore it.
                                                this.pigs[cIdx].active = false;
                                            }
                                        }
                                        ++cIdx;
                                    }
                                } else {
                                    // Other kinds are caught when their box, measured from
                                    // position minus pivot, overlaps the skater. A catch sets
                                    // dying and applies the kind's effect.
                                    if (BaseScene.overlaps(
                                        this.pigs[pSlot].posX - (this.pigs[pSlot].pivotX << 16),
                                        this.pigs[pSlot].posY - (this.pigs[pSlot].pivotY << 16),
                                        this.pigs[pSlot].boxW,
                                        this.pigs[pSlot].boxH,
                                        this.hero.posX,
                                        this.hero.posY,
                                        this.hero.width,
                                        this.hero.height)) {
                                        this.pigs[pSlot].dying = true;
                                        switch (pigKind) {
                                            case 1: {
                                                // Kind 1 sends up to two type 1 side shots from the
                                                // pig's position, one each way.
                                                int spread = 22860;
                                                int nk = 0;
                                                while (nk < 2) {
                                                    Body blast = this.findInactive(this.balls, 1);
                                                    if (blast != null) {
                                                        blast.posX = this.pigs[pSlot].posX;
                                                        blast.posY = this.pigs[pSlot].posY;
                                                        blast.dirX = spread;
                                                        this.spawnObject(blast, 1);
                                                    }
                                                    spread = -spread;
                                                    ++nk;
                                                }
                                                break;
                                            }
                                            case 3:
                                                this.loadBodySprite(
                                                    "splash",
                                                    this.pigs[pSlot],
                                                    this.pigs[pSlot].anim.sprites);
                                                // Kind 3 sets heroSpeed to 158 % of the screen width
                                                // per second, with heroLockUntil set 15000 game-time
                                                // units ahead.
                                                this.heroLockUntil = GameScreen.gameTime() + 15000L;
                                                this.heroSpeed = this.screenWidth * 158 / 100 << 16;
                                                break;
                                            case 4:
                                                this.adjustHealth(1500);
                                                break;
                                            case 6:
                                                // Kind 6 is only marked caught here; the dying
                                                // branch runs its bounce.
                                                this.pigs[pSlot].caught = true;
                                                break;
                                            case 7:
                                                this.score += 10;
                                                break;
                                        }
                                    }

                                    // An uncaught pig is checked against panels that are not yet
                                    // at their last sprite. The first overlap ends the pig, and
                                    // kinds 1 and 6 cost timer. Setting sScan to the length stops
                                    // the scan after one hit.
                                    if (!this.pigs[pSlot].dying) {
                                        int sScan = 0;
                                        while (sScan < this.solars.length) {
                                            if (this.solars[sScan].hits < solarNames.length - 1
                                                && BaseScene.overlaps(
                                                    this.pigs[pSlot].posX - (this.pigs[pSlot].pivotX << 16),
                                                    this.pigs[pSlot].posY - (this.pigs[pSlot].pivotY << 16),
                                                    this.pigs[pSlot].boxW,
                                                    this.pigs[pSlot].boxH,
                                                    this.solars[sScan].posX - (this.solars[sScan].pivotX << 16),
                                                    this.solars[sScan].posY - (this.solars[sScan].pivotY << 16),
                                                    this.solars[sScan].boxW,
                                                    this.solars[sScan].boxH)) {
                                                this.pigs[pSlot].dying = true;
                                                switch (pigKind) {
                                                    case 1:
                                                        this.adjustHealth(-1500);
                                                        break;
                                                    case 3:
                                                        this.loadBodySprite(
                                                            "splash",
                                                            this.pigs[pSlot],
                                                            this.pigs[pSlot].anim.sprites);
                                                        break;
                                                    case 6:
                                                        this.adjustHealth(-3000);
                                                        break;
                                                }
                                                sScan = this.solars.length;
                                            }
                                            ++sScan;
                                        }
                                    }
                                }
                            } else if (this.pigs[pSlot].dying) {
                                // Dying pigs: kind 3 is removed when its splash ends, kind 6 runs
                                // its fall, bounce and run sequence, and any other kind is removed
                                // on this tick.
                                switch (pigKind) {
                                    case 3:
                                        if (this.pigs[pSlot].anim.isFinished()) {
                                            this.pigs[pSlot].active = false;
                                        }
                                        break;
                                    case 6:
                                        // A caught kind 6 pig in pigfall with no sideways motion
                                        // starts pigbounce. It heads straight up at half the
                                        // screen width per second, with timer zeroed.
                                        if (this.pigs[pSlot].caught) {
                                            if (this.pigs[pSlot].anim.current().name.equals("pigfall")
                                                && this.pigs[pSlot].dirX == 0) {
                                                this.loadBodySprite(
                                                    "pigbounce",
                                                    this.pigs[pSlot],
                                                    this.pigs[pSlot].anim.sprites);
                                                this.pigs[pSlot].dirX = 0;
                                                this.pigs[pSlot].timer = (long) this.pigs[pSlot].dirX;
                                                this.pigs[pSlot].dirY = -MathUtil.sqrt(65536 - MathUtil.mul(this.pigs[pSlot].dirX, this.pigs[pSlot].dirX)) << 8;
                                                this.pigs[pSlot].speed = this.screenWidth * 50 / 100 << 16;
                                            } else if (this.pigs[pSlot].posY > this.solars[0].posY + (this.solars[0].height - this.solars[0].pivotY << 16)) {
                                                if (!this.pigs[pSlot].anim.current().name.equals("pigrun")) {
                                                    this.loadBodySprite(
                                                        "pigrun",
                                                        this.pigs[pSlot],
                                                        this.pigs[pSlot].anim.sprites);
                                                    this.pigs[pSlot].dirX = -65536;
                                                    this.pigs[pSlot].dirY = 0;
                                                    this.pigs[pSlot].speed = this.screenWidth * 50 / 100 << 16;
                                                }
                                            } else if ((this.pigs[pSlot].timer += 34290L) < 102870L) {
                                                this.pigs[pSlot].dirX -= 34290;
                                                this.pigs[pSlot].dirY = -MathUtil.sqrt(65536 - MathUtil.mul(this.pigs[pSlot].dirX, this.pigs[pSlot].dirX)) << 8;
                                            } else {
                                                this.pigs[pSlot].dirX += 34290;
                                                if (this.pigs[pSlot].dirX > 0) {
                                                    this.pigs[pSlot].dirX = 0;
                                                }
                                                this.pigs[pSlot].dirY = MathUtil.sqrt(65536 - MathUtil.mul(this.pigs[pSlot].dirX, this.pigs[pSlot].dirX)) << 8;
                                            }
                                        } else if (!this.pigs[pSlot].anim.current().name.equals("pigrun")) {
                                            if (this.pigs[pSlot].posY + (this.pigs[pSlot].height - this.pigs[pSlot].pivotY << 16) > this.solars[0].posY) {
                                                this.loadBodySprite(
                                                    "pigrun",
                                                    this.pigs[pSlot],
                                                    this.pigs[pSlot].anim.sprites);
                                                this.pigs[pSlot].dirX = -65536;
                                                this.pigs[pSlot].dirY = 0;
                                                this.pigs[pSlot].speed = this.screenWidth * 50 / 100 << 16;
                                            } else {
                                                this.pigs[pSlot].dirY = 65536;
                                            }
                                        }

                                        // Keeps moving until posX + boxW falls below 0, at which
                                        // point the pig is removed.
                                        if (this.pigs[pSlot].posX + this.pigs[pSlot].boxW >= 0) {
                                            this.pigs[pSlot].posX += MathUtil.mul(MathUtil.mul(this.pigs[pSlot].dirX, this.pigs[pSlot].speed), pigDelta);
                                            this.pigs[pSlot].posY += MathUtil.mul(MathUtil.mul(this.pigs[pSlot].dirY, this.pigs[pSlot].speed), pigDelta);
                                        } else {
                                            this.pigs[pSlot].active = false;
                                        }
                                        break;
                                    default:
                                        this.pigs[pSlot].active = false;
                                }
                                this.pigs[pSlot].anim.update(false);
                            }
                        }
                        ++pSlot;
                    }

                    int sclock = 0;
                    while (sclock < this.solars.length) {
                        BaseScene.initBodySprite(this.solars[sclock], this.solars[sclock].anim.sprites);
                        ++sclock;
                    }

                    // The skater animation follows input: skatemove while heroInput is non-zero,
                    // skate otherwise. The sprite is reloaded only on a change; otherwise
                    // initBodySprite runs.
                    if (this.hero.anim.current() != null) {
                        if (this.heroInput != 0
                            && !this.hero.anim.current().name.equals("skatemove")) {
                            this.loadBodySprite("skatemove", this.hero, this.spriteSheet);
                        } else if (this.heroInput == 0
                            && !this.hero.anim.current().name.equals("skate")) {
                            this.loadBodySprite("skate", this.hero, this.spriteSheet);
                        } else {
                            BaseScene.initBodySprite(this.hero, this.spriteSheet);
                        }
                    }

                    this.scrollSpeed = this.hero.anchor;
                } else if (!this.finishing) {
                    this.finishing = true;
                    this.updateWaves();
                } else if (!this.waveActive) {
                    this.nextFrame();
                }

                // Runs on every play tick, whichever branch ran above.
                this.checkUnlocks();
                if (this.score > GameScreen.bestScores[GameScreen.currentLevel]) {
                    this.isNewRecord = true;
                }

                // A timer at or below 0 ends the run: it is clamped to 0 before showGameOver, and
                // nothing happens if state is already 4.
                if (this.timer <= 0 && this.state != 4) {
                    this.timer = 0;
                    this.showGameOver();
                }
                return;
            case 2:
                this.game.finishLevel();
                return;
            case 3:
                this.showRoundMessage();
        }

    }

    /**
     * Counts active bodies in owner, only released ones when pigFilter is set, whose slot's cloud
     * kind is below 7, so kind 7 and 8 clouds never count as targets. owner must be no longer than
     * enemies; both pools here have 50 slots.
     */
    private int countActive(Body[] owner, boolean pigFilter) {
        int active = 0;
        int i = 0;
        while (i < owner.length) {
            if (owner[i].active == true
                && (!pigFilter || owner[i].released)) {
                int kind = BaseScene.extractBits(
                    this.enemies[i].data, 255, 0);
                if (kind < 7) {
                    ++active;
                }
            }
            ++i;
        }
        return active;
    }

    // ----------------------------------------------------------------
    // Bonus hooks
    // ----------------------------------------------------------------

    /**
     * Sweep-test a ball against the skater. On a hit the ball's point
     * value is reset to 1 and true is returned.
     */
    public final boolean handleBallMove(Body projA, int dx, int dy) {
        // On a hit, the reset point value is what handleHit adds to the score for each regular
        // cloud the ball strikes afterwards.
        if (!this.sweepBody(this.hero, projA, dx, dy, false, true, this.heroInput)) {
            return false;
        }
        this.balls[projA.slot].points = 1;
        return true;
    }

    /** Launch a ball from the skater when none is in the air. */
    public final boolean checkShipLanding(Body ball) {
        // A launch needs the play state, no ball in flight, and either a counted cloud left or the
        // last frame.
        if (this.state != 1
            || this.activeCount != 0) {
            return false;
        }
        if (this.activeTargets <= 0 && this.frameIndex != this.frameCount - 1) {
            return false;
        }
        // The ball starts at the skater's top centre, where drawWorld shows the resting ball.
        ball.posX = this.hero.posX + (this.hero.width >> 1);
        ball.posY = this.hero.posY - (ball.height - ball.pivotY << 16);
        this.spawnObject(ball, 0);
        // Bumped at once so a second call in the same tick is refused; tick then resets it to the
        // real count of the player's balls.
        ++this.activeCount;
        return true;
    }

    /**
     * Prepares a ball of the given type: 0 is the player's ball, 1 a side shot. The type goes into
     * the low 8 bits of data, where tick and handleHit read it back.
     */
    private void spawnObject(Body ball, int type) {
        ball.hits = -1;
        ball.flags = 0;
        ball.slot = BaseScene.indexOfBody(ball, this.balls);
        ball.data = BaseScene.setBits(ball.data, type, 255, 0);

        switch (type) {
            case 0:
                // Speed is 75 % of the screen width, and the ball is worth 1 point.
                ball.speed = this.screenWidth * 75 / 100;
                ball.points = 1;
                this.loadBodySprite("ball", ball, ball.anim.sprites);
                break;
            case 1:
                // Type 1 shots carry flags 368 and no points, so a hit by one scores nothing. The
                // sprite faces dirX, which callers set before this call.
                ball.flags = 368;
                ball.speed = this.screenWidth * 130 / 100;
                ball.points = 0;
                ball.active = true;
                if (ball.dirX < 0) {
                    this.loadBodySprite("zapleft", ball, ball.anim.sprites);
                } else {
                    this.loadBodySprite("zapright", ball, ball.anim.sprites);
                }
                ball.dirY = -MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
                break;
        }

        ball.boxW = 0;
        ball.boxH = 0;
    }

    public final void countHit(Body ball, boolean secondary) {
    }

    /**
     * Handles a ball striking the cloud passed as other. A type 0 ball returns 1. On the cloud's
     * last hit (hits == 1), energy drops, the pig is released and the cloud dies; otherwise the
     * next lower tier sprite is queued. Any other ball returns 2 and destroys every cloud except
     * kinds 7 and 8.
     */
    public final int handleHit(Body ball, Body cloud, Body other, boolean direct) {
        int cloudSlot = BaseScene.indexOfBody(other, this.enemies);
        int cloudType = BaseScene.extractBits(other.data, 255, 0);
        // hitTime is set 1000 time units ahead on every call.
        other.hitTime = GameScreen.gameTime() + 1000L;
        int payload = BaseScene.extractBits(ball.data, 255, 0);

        if (payload == 0) {
            // Cloud hit by a regular ball. Decide what to spawn and score.
            if (other.hits == 1) {
                // Last hit: release the pig and drain energy.
                this.energy -= this.energyPerHit;
                this.activatePig(this.pigs[cloudSlot], cloudSlot);
                if (cloudType < 5) {
                    if (cloudType == 2) {
                        this.loadBodySprite(
                            "puffstar", other, other.anim.sprites);
                    } else {
                        this.loadBodySprite("puff", other, other.anim.sprites);
                    }
                    // The puff plays twice; tick removes the cloud when it finishes, because dying
                    // is set below.
                    other.anim.current().loops = 2;
                } else if (cloudType == 5) {
                    this.loadBodySprite("pinatapop", other, other.anim.sprites);
                } else if (cloudType == 6) {
                    // pigsPopped only rises between start() calls, so the == 5 check fires
                    // grantAchievement(2) once per run.
                    ++this.pigsPopped;
                    if (this.pigsPopped == 5) {
                        GameScreen.grantAchievement(2);
                    }
                    // A kind 6 cloud vanishes at once. Its pig plays pigpop then pigfall, and
                    // spawning holds it still until the queue ends.
                    this.enemies[cloudSlot].active = false;
                    this.loadBodySprite("pigpop", this.pigs[cloudSlot], this.pigs[cloudSlot].anim.sprites);
                    this.pigs[cloudSlot].anim.queue("pigfall");
                    this.pigs[cloudSlot].spawning = true;
                }
                this.enemies[cloudSlot].dying = true;
            } else {
                // Non-fatal hit: queue the next-lower tier sprite; a
                // lightning cloud also drops a copy of its pig.
                if (cloudType < 5) {
                    this.loadBodySprite("puff2", other, other.anim.sprites);
                    this.enemies[cloudSlot].spawning = true;
                    // Queues the sprite for one hit fewer: hits 3 queues cloudSpriteNames[2],
                    // cloud2. spawning makes tick wait for the queue to end before the
                    // alternate-sprite flicker resumes.
                    int next = other.hits - 1;
                    other.anim.queue(cloudSpriteNames[2 * (next - 1)]);
                    if (cloudType == 1) {
                        // A kind 1 cloud also releases a copy of its pig into a free pig slot,
                        // using the same sprite, while the original stays with the cloud.
                        Body dup = this.findInactive(this.pigs, 0);
                        dup.copyFrom(this.pigs[cloudSlot]);
                        this.activatePig(dup, cloudSlot);
                        this.loadBodySprite(
                            this.pigs[cloudSlot].anim.current().name,
                            dup,
                            dup.anim.sprites);
                    }
                }
            }

            if (cloudType < 5) {
                // Regular cloud — scored points.
                this.playEffect(1, null, null);
                // Adds the points of the ball's slot: 1 for the player's ball.
                this.score += this.balls[ball.slot].points;
                // Without hintShown, reaching exactly bonusStep fires once, and the target is
                // cleared so it cannot fire again. With hintShown, the target advances one per
                // scored hit instead.
                if (!this.hintShown) {
                    if (this.score == this.bonusStep) {
                        GameScreen.grantAchievement(1024);
                        this.bonusStep = 0;
                    }
                } else if (this.bonusStep != 0) {
                    this.bonusStep += 1;
                }
            } else if (cloudType == 7) {
                // Each hit on a kind 7 cloud can release a further coin into a free pig slot,
                // because activatePig never marks the original pig as released.
                this.activatePig(this.pigs[cloudSlot], cloudSlot);
            } else if (cloudType == 8) {
                // A type 0 ball never destroys a kind 8 cloud; the cloud restarts hardhathit
                // instead.
                this.loadBodySprite("hardhathit", this.enemies[cloudSlot], this.enemies[cloudSlot].anim.sprites);
                this.enemies[cloudSlot].anim.restart();
            }
            return 1;
        }

        // Any other projectile destroys the cloud outright.
        if (cloudType != 8 && cloudType != 7) {
            // Side shots end any other cloud in one hit: hits is forced to 1, followed by the same
            // energy drain, pig release and puff.
            other.hits = 1;
            this.energy -= this.energyPerHit;
            this.activatePig(this.pigs[cloudSlot], cloudSlot);
            this.loadBodySprite("puff", other, other.anim.sprites);
            other.anim.current().loops = 2;
            this.enemies[other.slot].dying = true;

            if (cloudType == 6) {
                ++this.pigsPopped;
                if (this.pigsPopped == 5) {
                    GameScreen.grantAchievement(2);
                }
            }
        }
        return 2;
    }

    /**
     * Releases the pig waiting in a cloud's slot. Kind 7 instead fills a free pig slot with a coin
     * and leaves the waiting one in place; if no slot is free, nothing happens. The released body
     * starts at the cloud's pivot point and falls at 30 % of the screen width per second.
     */
    private void activatePig(Body pig, int sourceCloud) {
        if (pig.active != true || pig.released) {
            return;
        }
        Body target = pig;
        int type = BaseScene.extractBits(pig.data, 255, 0);
        if (type == 7) {
            target = this.findInactive(this.pigs, 0);
            this.loadBodySprite("coin", target, target.anim.sprites);
        }
        if (target == null) {
            return;
        }
        target.active = true;
        target.data = BaseScene.setBits(target.data, type, 255, 0);
        target.released = true;
        target.visible = true;
        target.dying = false;
        target.caught = false;
        target.posX = this.enemies[sourceCloud].posX + (this.enemies[sourceCloud].pivotX << 16);
        target.posY = this.enemies[sourceCloud].posY + (this.enemies[sourceCloud].pivotY << 16);
        target.dirY = 1;
        target.speed = this.screenWidth * 30 / 100 << 16;
    }

    // ----------------------------------------------------------------
    // Inherited lifecycle (no-ops)
    // ----------------------------------------------------------------
    public final void onRoundEnd() { }

    public final void onRestart() { }

    /**
     * Adds delta to the timer and clamps the result to 0..10000: timer 9500 plus 1500 gives 10000,
     * and timer 800 minus 1000 gives 0. Losses also play effect 2.
     */
    private void adjustHealth(int delta) {
        if (delta < 0) {
            this.playEffect(2, null, null);
        }
        this.timer += delta;
        if (this.timer > 10000) {
            this.timer = 10000;
        } else if (this.timer < 0) {
            this.timer = 0;
        }
    }
}
