package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Cloud level: the skater bounces balls up into clouds that release pigs
 * and bonuses; the solar panels along the floor show the remaining energy.
 */
public final class PinataLevel extends BaseScene {

    /**
     * Even entries are the plain tier sprites and odd entries the "exp" variants. Tier N uses
     * indices 2*(N-1) and 2*(N-1)+1.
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
     * Index 0 is the starting look. Drained energy advances each panel toward index 3.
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
    private Actor[] solars;
    private Actor[] pigs;
    private SpriteSet spriteSheet;

    // ----------------------------------------------------------------
    // Run state
    // ----------------------------------------------------------------
    private int activeCount;    // balls airborne
    private int pigsPopped;     // pigs popped since start()

    // ----------------------------------------------------------------
    // Energy / drain tracking (set up in resetLevel())
    // ----------------------------------------------------------------
    private int activeTargets;
    private int energy;                // 0..100
    private int energyPerHit;
    private int solarStep;             // 100 / (solars.length * solarNames.length)

    // ----------------------------------------------------------------
    // Level traversal
    // ----------------------------------------------------------------
    private int frameCount;
    private int frameIndex;
    private int[] frameObjectCounts;
    private byte[][] frameData;

    // ----------------------------------------------------------------
    // Bonus power-up
    // ----------------------------------------------------------------
    private int bonusType;
    private boolean bonusActive;
    private int scrollDirection;        // 1 or -1
    private int scrollRange;            // stride per second in 16.16 fixed

    // ----------------------------------------------------------------
    // Transient
    // ----------------------------------------------------------------
    private boolean finishing;          // true once level-end events fire

    public PinataLevel() {
        super(null, 3, 0, 0);
    }

    // ----------------------------------------------------------------
    // start(): full initialisation of the level.
    // ----------------------------------------------------------------
    public final void start() {
        int[] thresholdValues = new int[10];
        this.tileSize = 2 << 4;     // 0x20 = 32
        thresholdValues[0] = 50;
        thresholdValues[1] = 80;
        thresholdValues[2] = 263;
        this.thresholds = thresholdValues;
        this.backColor = 1446672;
        super.initBase();

        this.elapsed = 0;
        this.newRecord = false;

        // Piñata sprite sheet + level-data sheet.
        this.spriteSheet = new SpriteSet(GameScreen.instance);
        this.spriteSheet.load("/asc.png", "/asc.dat", "/asc.ani");
        this.spriteSheet.shift(
            this.spriteSheet.originX >> 1,
            this.spriteSheet.originX >> 1);
        this.hudSheet = this.spriteSheet;
        this.loadSprite("/solar", "/solar", null);

        // Level frame 0 only holds the start position. Playable frames start at 1, so frameData[i]
        // holds level frame i + 1.
        this.frameCount = this.getLevelFrames() - 1;
        this.frameObjectCounts = new int[this.frameCount];
        this.frameData = new byte[this.frameCount][];
        int i = 0;
        while (i < this.frameCount) {
            this.frameObjectCounts[i] = this.levelSet.objectCount(i + 1);
            this.frameData[i] = this.levelSet.objectData(i + 1);
            ++i;
        }

        if (this.levelSet.objectCount(0) > 0) {
            byte[] startData = this.levelSet.objectData(0);
            // (byte + 1) * tile gives the far edge of the start tile, in 16.16.
            this.startX = 0 + (((startData[0] & 255) + 1) * this.levelSet.tileWidth << 16);
            this.floorY = 0 + (((startData[2] & 255) + 1) * this.levelSet.tileHeight << 16);
            this.floorY -= this.scrollY << 16;
        }

        this.skater = new Actor();
        // 90% of the screen width per second, in 16.16.
        this.skater.speed = this.screenWidth * 90 / 100 << 16;
        this.skater.animator = new SpriteAnimator(this.spriteSheet);
        this.playAnim("skate", this.skater, this.spriteSheet);
        // floorY is lifted by the skater height so the skater stands on the floor. The panels add
        // the height back to sit on the floor line.
        this.floorY -= this.skater.height;
        this.skater.posX = this.startX - (this.skater.offsetX << 16);
        this.skater.posY = this.floorY - (this.skater.offsetY << 16);
        this.lastAnchor = this.skater.anchor;
        this.layoutTop = 140;
        this.layoutMid = 380;
        this.layoutBottom = 650;

        ((GameScreen2) this.owner).matchesAt("/energy2.mid", "audio/midi", 1);
        ((GameScreen2) this.owner).resetLoopCount(1, -1);

        this.initPlayfield();
        this.createPigs();
        this.loadSprites();

        // pigs[i] always belongs to clouds[i]; the two arrays must stay the same length.
        this.pigs = new Actor[this.clouds.length];
        i = 0;
        while (i < this.pigs.length) {
            this.pigs[i] = new Actor();
            this.pigs[i].animator = new SpriteAnimator(this.spriteSheet);
            ++i;
        }

        for (i = 0; i < this.balls.length; ++i) {
            this.balls[i].anim = new SpriteAnimator(this.spriteSheet);
        }
        this.playAnim("ball", this.balls[0],
            this.balls[0].anim.sheet);

        this.solars = new Actor[4];
        // Four panels spaced evenly across the screen. On a 240 px screen each gap is 240 / 5 =
        // 48, so the panels sit at 48, 96, 144 and 192.
        int solarX = this.screenWidth / (this.solars.length + 1) << 16;
        i = 0;
        while (i < this.solars.length) {
            this.solars[i] = new Actor();
            this.solars[i].animator = new SpriteAnimator(this.spriteSheet);
            this.solars[i].level = 0;
            this.playAnim(solarNames[this.solars[i].level],
                this.solars[i],
                this.solars[i].animator.sheet);
            this.solars[i].posX = solarX;
            this.solars[i].posY = this.floorY
                + (this.solars[i].offsetY << 16)
                + this.skater.height;
            solarX += this.screenWidth / (this.solars.length + 1) << 16;
            ++i;
        }

        this.frameIndex = 0;
        this.bonusType = 0;
        this.bonusActive = false;
        this.scrollDirection = 1;
        // Example: 240 * 20 / 100 = 48 px per second, stored in 16.16.
        this.scrollRange = this.screenWidth * this.scrollPercent / 100 << 16;

        this.health = 10000;
        this.score = 0;
        this.pigsPopped = 0;
        this.splashUntil = GameScreen.now();
        this.limitY = this.skater.speed;

        this.setStage(1);
        this.resetLevel();
    }

    /**
     * Reset per-frame counters and re-deploy clouds/pigs/solars from the
     * current level frame's object data. Re-used every level transition.
     */
    public final void resetLevel() {
        this.finishing = false;

        // Clear any clouds and pigs still active from the previous frame.
        for (int i = 0; i < this.clouds.length; ++i) {
            this.clouds[i].active = false;
            this.pigs[i].active = false;
            this.pigs[i].visible = false;
            this.pigs[i].dying = false;
        }

        for (int i = 0; i < this.solars.length; ++i) {
            this.solars[i].level = 0;
            this.playAnim(
                solarNames[this.solars[i].level],
                this.solars[i],
                this.solars[i].animator.sheet);
        }

        for (int i = 0; i < this.balls.length; ++i) {
            this.balls[i].active = false;
        }

        this.activeCount = 0;
        this.energy = 100;

        // Reset solar panel animations before re-deploying.
        int i = 0;
        while (i < this.solars.length) {
            this.playAnim(
                solarNames[0],
                this.solars[i],
                this.solars[i].animator.sheet);
            ++i;
        }
        this.bonusActive = false;

        // When the camera is offset, find the vertical extent of this
        // frame's objects so their rows can be squeezed into the visible band.
        int ceiling = this.groundY;
        int floor = 0;
        if (this.scrollY > 0 || this.scrollX > 0) {
            i = 0;
            while (i < this.frameObjectCounts[this.frameIndex]) {
                int base = i * 12;
                int yTile = (this.frameData[this.frameIndex][base + 2] & 255) + 1;
                int yPos = this.levelSet.tileHeight * yTile - (this.levelSet.tileHeight >> 1);
                ceiling = ceiling > yPos ? yPos : ceiling;
                floor = floor < yPos ? yPos : floor;
                ++i;
            }
        }

        i = 0;
        while (i < this.frameObjectCounts[this.frameIndex]) {
            int base = i * 12;
            int kind = this.frameData[this.frameIndex][base + 7];
            // Each object record in frameData is 12 bytes. Byte 0 is the x tile, byte 2 the y
            // tile, byte 7 the kind and byte 8 the tier or bonus type.
            if (kind != 28) {
                // Only 50 cloud slots exist. Objects beyond a full set are skipped, together with
                // their pigs.
                int slot = BaseScene.findFree(this.clouds, 0);
                if (slot <= -1) {
                    ++i;
                    continue;
                }

                int xTile = (this.frameData[this.frameIndex][base] & 255) + 1;
                // Tiles are stored zero-based. Adding 1 and subtracting half a tile gives the tile
                // centre: tile byte 3 with 16 px tiles gives 4*16 - 8 = 56.
                int xPos = 0 + this.levelSet.tileWidth * xTile - (this.levelSet.tileWidth >> 1);
                int yTile = (this.frameData[this.frameIndex][base + 2] & 255) + 1;
                int yPos = 0 + this.levelSet.tileHeight * yTile - (this.levelSet.tileHeight >> 1);

                if (this.scrollY > 0) {
                    // Rows are squeezed into the visible band. The highest object row maps to 8
                    // and the lowest maps to floor - scrollY, with the others spread linearly
                    // between. For example, ceiling 40, floor 200 and scrollY 100 give top 32. A
                    // row at 40 ends at 8, and a row at 200 ends at 200 - 32 - 68 = 100.
                    int percent = (yPos - ceiling) * 100 / (floor - ceiling);
                    int top = ceiling - 8;
                    yPos = yPos - top - percent * (this.scrollY - top) / 100;
                } else {
                    yPos -= this.scrollY;
                }

                int tierByte = this.frameData[this.frameIndex][base + 8];
                yPos <<= 16;
                xPos <<= 16;
                // Kinds 19 to 27 map to 0 to 8, the same indices used by bonusNames.
                int cloudKind = kind - 19;
                Actor cloud = this.clouds[slot];

                BaseScene base2 = this;
                cloud.props = 0;
                // The kind lives in the low 8 bits of props, which every other method reads back
                // with getBits(props, 255, 0).
                cloud.props = BaseScene.setBits(cloud.props, cloudKind, 255, 0);
                // slot is stored so collision code can reach the matching pig through
                // clouds[other.slot].
                cloud.slot = BaseScene.indexOf(cloud, base2.clouds);
                // A tier byte of 0 or less stores -1.
                cloud.level = tierByte > 0 ? tierByte : -1;
                cloud.speed = 0;
                cloud.dirX = 0;
                cloud.dirY = 0;
                cloud.active = false;
                cloud.visible = true;
                cloud.transitioning = false;
                cloud.dying = false;
                cloud.timer = -1L;
                // Kinds above 4 are bonus clouds drawn with their own animation. Kinds 0 to 4 use
                // the plain sprite of their tier, found at cloudSpriteNames[2 * (tier - 1)].
                if (cloudKind > 4) {
                    base2.playAnim(bonusNames[cloudKind], cloud, cloud.animator.sheet);
                } else {
                    base2.playAnim(
                        cloudSpriteNames[2 * (cloud.level - 1)],
                        cloud,
                        cloud.animator.sheet);
                }

                cloud.posX = xPos - (cloud.offsetX << 16);
                cloud.posY = yPos - (cloud.offsetY << 16);
                int pigTier = kind - 19;
                int pigSlot = slot;
                // Kind 0 clouds carry no pig.
                if (pigTier != 0) {
                    this.pigs[pigSlot].props = 0;
                    this.pigs[pigSlot].props = BaseScene.setBits(this.pigs[pigSlot].props, pigTier, 255, 0);
                    this.pigs[pigSlot].level = -1;
                    this.pigs[pigSlot].speed = 0;
                    this.pigs[pigSlot].dirX = 0;
                    this.pigs[pigSlot].dirY = 0;
                    this.pigs[pigSlot].dying = false;
                    this.pigs[pigSlot].active = true;
                    this.pigs[pigSlot].released = false;
                    this.pigs[pigSlot].visible = true;
                    this.playAnim(bonusNames[pigTier],
                        this.pigs[pigSlot],
                        this.pigs[pigSlot].animator.sheet);
                    // Pigs start at the right edge of their cloud.
                    this.pigs[pigSlot].posX = this.clouds[pigSlot].posX
                        + this.clouds[pigSlot].width
                        - (this.pigs[pigSlot].offsetX << 16);
                    this.pigs[pigSlot].posY = this.clouds[pigSlot].posY
                        + (this.pigs[pigSlot].offsetY << 16);
                    // Kind 6 hides the cloud and draws the pig in its place. Kinds 5, 7 and 8 keep
                    // the pig hidden until it is released.
                    if (pigTier == 6) {
                        this.clouds[pigSlot].visible = false;
                        this.pigs[pigSlot].posX = this.clouds[pigSlot].posX
                            + (this.pigs[pigSlot].offsetX << 16);
                        this.pigs[pigSlot].posY = this.clouds[pigSlot].posY
                            + (this.pigs[pigSlot].offsetY << 16);
                    } else if (pigTier > 4) {
                        this.pigs[pigSlot].visible = false;
                    }

                    if (pigTier == 2) {
                        this.pigs[pigSlot].posX -= 0 << 16;
                    }
                } else {
                    this.pigs[pigSlot].active = false;
                }

                this.clouds[slot].active = true;
            } else {
                // Kind 28 is not a cloud. Its byte 8 selects the bonus type for this frame.
                // bonusType is never cleared here, so a frame without a kind-28 entry keeps the
                // previous value.
                this.bonusType = this.frameData[this.frameIndex][base + 8];
                if (this.bonusType == 2) {
                    this.bonusActive = true;
                }

                ++i;
                continue;
            }

            ++i;
        }

        if (this.countActive(this.clouds, false) > 0) {
            // Each cloud destroyed drains an equal share of the 100 energy. Integer division
            // leaves a remainder: with 7 clouds the share is 14, so clearing all of them leaves
            // energy at 2, not 0.
            this.energyPerHit = 100 / this.countActive(this.clouds, false);
            // With 4 panels of 4 stages each, 100 / 16 = 6 energy per panel stage.
            this.solarStep = 100 / (this.solars.length * solarNames.length);
        } else {
            // With no clouds, one step is the whole 100, so the panels only change after all
            // energy is gone.
            this.energyPerHit = 100;
            this.solarStep = 100;
        }

        this.activeTargets = this.countActive(this.clouds, false);
    }

    public final void nextFrame() {
        // Frames wrap back to the first playable frame after the last.
        if (++this.frameIndex >= this.frameCount) {
            this.frameIndex = 0;
        }

        this.scrollDirection = 1;
        this.scrollRange = this.screenWidth * this.scrollPercent / 100 << 16;
        this.resetLevel();
    }

    protected final void createPigs() {
        this.clouds = new Actor[50];
        int i = 0;
        while (i < this.clouds.length) {
            this.clouds[i] = new Actor();
            this.clouds[i].animator = new SpriteAnimator(this.spriteSheet);
            this.clouds[i].active = false;
            ++i;
        }
    }

    /**
     * frontLayer selects released pigs, otherwise unreleased ones; each pig is drawn in exactly
     * one of the two passes.
     */
    private void paintPigs(Graphics g, boolean frontLayer) {
        if (this.pigs == null)
            return;
        int i = 0;
        while (i < this.pigs.length) {
            if (this.pigs[i].active == true
                && this.pigs[i].visible == true
                && (frontLayer && this.pigs[i].released || !frontLayer && !this.pigs[i].released)) {
                this.pigs[i].animator.paint(g, this.pigs[i].posX >> 16, this.pigs[i].posY >> 16);
            }
            ++i;
        }
    }

    protected final void paintScene(Graphics g) {
        int unusedSlot = 0;
        if (this.solars != null) {
            int i = 0;
            while (i < this.solars.length) {
                this.solars[i].animator.paint(g, this.solars[i].posX >> 16, this.solars[i].posY >> 16);
                ++i;
            }
        }

        if (this.clouds != null) {
            int i = 0;
            while (i < this.clouds.length) {
                if (this.clouds[i].active == true && this.clouds[i].visible == true) {
                    // Clouds were placed at centre minus offset, so adding the offset back draws
                    // them at their tile centre.
                    this.clouds[i].animator.paint(
                        g,
                        (this.clouds[i].posX >> 16) + this.clouds[i].offsetX,
                        (this.clouds[i].posY >> 16) + this.clouds[i].offsetY);
                }
                ++i;
            }
        }

        // Caged pigs are drawn behind the skater and released pigs in front of it.
        this.paintPigs(g, false);

        this.skater.animator.paint(
            g,
            (this.skater.posX >> 16) + this.skater.offsetX,
            (this.skater.posY >> 16) + this.skater.offsetY);
        // The resting ball is drawn on the skater only while a launch would be allowed; this
        // matches the check in launchBall().
        if ((this.activeTargets > 0 || this.frameIndex == this.frameCount - 1)
            && this.activeCount == 0) {
            this.hudSheet.drawFrame(g,
                this.balls[0].anim.frame(
                    this.balls[0].anim.frameIndex),
                (this.skater.posX + (this.skater.width >> 1) >> 16)
                    + this.balls[0].pivotX,
                (this.skater.posY >> 16)
                    - (this.balls[0].height - this.balls[0].pivotY),
                false);
        }

        this.paintPigs(g, true);
        if (this.balls != null) {
            int i = 0;
            while (i < this.balls.length) {
                if (this.balls[i].active) {
                    this.balls[i].anim.paint(g,
                        (this.balls[i].posX >> 16) + this.balls[i].pivotX,
                        (this.balls[i].posY >> 16) + this.balls[i].pivotY);
                }
                ++i;
            }
        }
    }

    @Override
    protected final void paintOverlay(Graphics g) { }

    protected final void update(int dt) {
        // Phase 0 shows overlay 49 and moves to phase 3, which shows the level end.
        switch (this.phase) {
            case 4:
                this.showPause();
                return;
            case 0:
                ((GameScreen2) this.owner).overlay.addText(49, null);
                this.phase = 3;
                return;
            case 1:
                this.activeTargets = this.countActive(this.clouds, false);
                int pigsLive = this.countActive(this.pigs, true);
                // On the last frame pigsLive is never 0, so the play branch below always runs.
                // That frame never reaches finishLevel() and is left only through game over.
                if (this.frameIndex == this.frameCount - 1 && pigsLive == 0) {
                    pigsLive = 1;
                }

                Actor[] ballArr = this.balls;
                int activeBalls = 0;
                int ballIdx = 0;
                while (ballIdx < ballArr.length) {
                    int ballKind = BaseScene.getBits(ballArr[ballIdx].props, 255, 0);
                    if (ballArr[ballIdx].active && ballKind != 1) {
                        ++activeBalls;
                    }
                    ++ballIdx;
                }

                // A ball has just been lost: some were airborne last update and no regular ball is
                // airborne now. Each loss costs 1000 of the 10000 health. Kind-1 zaps are left out
                // of this count, so they never trigger it.
                if ((this.activeTargets > 0 || this.frameIndex == this.frameCount - 1)
                    && activeBalls == 0
                    && this.activeCount != 0) {
                    this.adjustHealth(-1000);
                }

                this.activeCount = activeBalls;
                if (this.activeTargets > 0 || pigsLive > 0) {
                    // Worked example with solarStep 6: energy 70 gives (100-70)/6 = 5 steps. That
                    // makes 5/4 = 1 full panel: panel 0 shows solarNames[3], panel 1 shows
                    // solarNames[5 % 4 = 1], and panels 2 and 3 stay at solarNames[0].
                    int solarProgress = (100 - this.energy) / this.solarStep;
                    int fullySolar = solarProgress / solarNames.length;

                    int sIdx = 0;
                    while (sIdx < this.solars.length) {
                        int solarLevel = sIdx < fullySolar
                            ? solarNames.length - 1
                            : sIdx == fullySolar ? solarProgress % solarNames.length : 0;
                        this.playAnim(
                            solarNames[solarLevel],
                            this.solars[sIdx],
                            this.solars[sIdx].animator.sheet);
                        ++sIdx;
                    }

                    int cSlot = 0;
                    while (cSlot < this.clouds.length) {
                        if (this.clouds[cSlot].active) {
                            if (this.clouds[cSlot].transitioning) {
                                if (this.clouds[cSlot].animator.queued() == null) {
                                    this.clouds[cSlot].transitioning = false;
                                }
                            } else if (this.clouds[cSlot].dying) {
                                if (this.clouds[cSlot].animator.finished()) {
                                    this.clouds[cSlot].active = false;
                                }
                            } else if (BaseScene.getBits(this.clouds[cSlot].props, 255, 0) < 5) {
                                // Each update, an idle tier cloud has a 25% chance to show its
                                // "exp" variant instead of its plain sprite.
                                if (MathUtil.random(100) < 25) {
                                    this.playAnim(
                                        cloudSpriteNames[2 * (this.clouds[cSlot].level - 1) + 1],
                                        this.clouds[cSlot],
                                        this.clouds[cSlot].animator.sheet);
                                } else {
                                    this.playAnim(
                                        cloudSpriteNames[2 * (this.clouds[cSlot].level - 1)],
                                        this.clouds[cSlot],
                                        this.clouds[cSlot].animator.sheet);
                                }
                            }
                        }
                        ++cSlot;
                    }

                    if (this.bonusActive) {
                        // Strafe all clouds sideways, bouncing off the screen edges.
                        int horizDelta = MathUtil.mul(this.scrollRange, (dt << 16) / 1000) * this.scrollDirection;
                        BaseScene base0 = this;
                        // leftEdge starts at the screen width and rightEdge at 0, so with no
                        // active clouds both stay at these starting values.
                        int leftEdge = base0.screenWidth << 16;
                        for (int idx = 0; idx < base0.clouds.length; ++idx) {
                            if (base0.clouds[idx].active && base0.clouds[idx].posX < leftEdge) {
                                leftEdge = base0.clouds[idx].posX;
                            }
                        }

                        BaseScene base1 = this;
                        int rightEdge = 0;
                        for (int ridx = 0; ridx < base1.clouds.length; ++ridx) {
                            if (base1.clouds[ridx].active && base1.clouds[ridx].posX + base1.clouds[ridx].width > rightEdge) {
                                rightEdge = base1.clouds[ridx].posX + base1.clouds[ridx].width;
                            }
                        }

                        // The strafing group reverses when the next step would cross a screen
                        // edge. If the group already lies past that edge, it does not move this
                        // frame and only the direction flips.
                        if (this.scrollDirection < 0) {
                            if (leftEdge > 0) {
                                if (leftEdge + horizDelta < 0) {
                                    horizDelta -= leftEdge;
                                    this.scrollDirection = 1;
                                }
                            } else {
                                horizDelta = 0;
                                this.scrollDirection = 1;
                            }
                        } else if (this.scrollDirection > 0) {
                            if (rightEdge < this.screenWidth << 16) {
                                if (rightEdge + horizDelta > this.screenWidth << 16) {
                                    horizDelta -= rightEdge - (this.screenWidth << 16);
                                    this.scrollDirection = -1;
                                }
                            } else {
                                horizDelta = 0;
                                this.scrollDirection = -1;
                            }
                        }

                        if (horizDelta != 0) {
                            int slot = 0;
                            while (slot < this.clouds.length) {
                                if (this.clouds[slot].active) {
                                    this.clouds[slot].posX += horizDelta;
                                }
                                // Pigs not yet released ride along with their slot's cloud;
                                // released pigs keep their own motion.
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
                    // Elapsed time in seconds, in 16.16. For example, dt = 50 ms gives 3276.
                    int pigDelta = (dt << 16) / 1000;
                    while (pSlot < this.pigs.length) {
                        int pigKind = BaseScene.getBits(this.pigs[pSlot].props, 255, 0);
                        if (this.pigs[pSlot].active) {
                            this.pigs[pSlot].animator.advance(false);
                            if (this.pigs[pSlot].released && !this.pigs[pSlot].dying) {
                                if (!this.pigs[pSlot].transitioning) {
                                    // dirX and dirY are plain integer multipliers here. The
                                    // product is a 16.16 speed per second, and mul() scales it by
                                    // the elapsed seconds held in pigDelta.
                                    this.pigs[pSlot].posX += MathUtil.mul(this.pigs[pSlot].dirX * this.pigs[pSlot].speed, pigDelta);
                                    this.pigs[pSlot].posY += MathUtil.mul(this.pigs[pSlot].dirY * this.pigs[pSlot].speed, pigDelta);
                                } else if (this.pigs[pSlot].animator.queued() == null) {
                                    this.pigs[pSlot].transitioning = false;
                                }

                                // Pigs that fall below groundY are removed without effect.
                                if (this.pigs[pSlot].posY >> 16 > this.groundY) {
                                    this.pigs[pSlot].active = false;
                                    this.pigs[pSlot].visible = false;
                                } else if (pigKind == 5) {
                                    this.pigs[pSlot].active = false;
                                    this.pigs[pSlot].released = false;
                                    this.playAnim(
                                        "pinatapop",
                                        this.clouds[pSlot],
                                        this.clouds[pSlot].animator.sheet);
                                    this.clouds[pSlot].dying = true;

                                    int burstHeading = 22860;
                                    int bk = 0;
                                    while (bk < 2) {
                                        Actor shot = this.acquire(this.balls, 1);
                                        if (shot != null) {
                                            shot.posX = this.clouds[pSlot].posX + (this.clouds[pSlot].width >> 1);
                                            shot.posY = this.clouds[pSlot].posY + (this.clouds[pSlot].height >> 1);
                                            this.spawnObject(shot, 0);
                                            shot.dirX = burstHeading;
                                            // The vertical component is derived from the fixed
                                            // horizontal one so the pair has length one in 16.16
                                            // (65536 = 1.0). An integer square root of a 16.16
                                            // value has 8 fractional bits, so the shift by 8
                                            // restores 16.16. The minus sign makes the shot travel
                                            // upward.
                                            shot.dirY = -MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
                                            shot.active = true;
                                        }
                                        burstHeading = -burstHeading;
                                        ++bk;
                                    }
                                } else if (pigKind == 2) {
                                    this.pigs[pSlot].dying = true;

                                    // Heart pig: every other cloud within 60px bursts.
                                    int cIdx = 0;
                                    Actor p, cand;
                                    int dx, dy;
                                    while (cIdx < this.clouds.length) {
                                        if (this.clouds[cIdx].active && cIdx != pSlot) {
                                            p = this.pigs[pSlot];
                                            cand = this.clouds[cIdx];
                                            dx = p.posX + p.offsetX - (cand.posX + cand.offsetX);
                                            dy = p.posY + p.offsetY - (cand.posY + cand.offsetY);
                                            // mul() of two 16.16 deltas shifted right by 16 gives
                                            // the squared distance in whole pixels, so 3600 is a
                                            // radius of 60 px. The cloud the pig came from is
                                            // excluded.
                                            if ((MathUtil.mul(dx, dx) + MathUtil.mul(dy, dy)) >> 16 < 3600) {
                                                this.playAnim(
                                                    "puff",
                                                    this.clouds[cIdx],
                                                    this.clouds[cIdx].animator.sheet);
                                                this.clouds[cIdx].animator.current().loops = 2;
                                                this.clouds[cIdx].dying = true;
                                                this.pigs[cIdx].active = false;
                                            }
                                        }
                                        ++cIdx;
                                    }
                                } else {
                                    if (BaseScene.overlaps(
                                        this.pigs[pSlot].posX - (this.pigs[pSlot].offsetX << 16),
                                        this.pigs[pSlot].posY - (this.pigs[pSlot].offsetY << 16),
                                        this.pigs[pSlot].width,
                                        this.pigs[pSlot].height,
                                        this.skater.posX,
                                        this.skater.posY,
                                        this.skater.width,
                                        this.skater.height)) {
                                        // Catching a pig with the skater applies its effect once.
                                        // dying then keeps this branch from running again.
                                        this.pigs[pSlot].dying = true;
                                        switch (pigKind) {
                                            case 1: {
                                                int spread = 22860;
                                                int nk = 0;
                                                while (nk < 2) {
                                                    Actor blast = this.acquire(this.balls, 1);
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
                                                this.playAnim(
                                                    "splash",
                                                    this.pigs[pSlot],
                                                    this.pigs[pSlot].animator.sheet);
                                                // The splash effect lasts 15 seconds from now.
                                                this.splashUntil = GameScreen.now() + 15000L;
                                                this.limitY = this.screenWidth * 158 / 100 << 16;
                                                break;
                                            case 4:
                                                this.adjustHealth(1500);
                                                break;
                                            case 6:
                                                this.pigs[pSlot].caught = true;
                                                break;
                                            case 7:
                                                this.score += 10;
                                                break;
                                        }
                                    }

                                    // A pig the skater missed is checked against the panels; only
                                    // the first overlapping panel counts.
                                    if (!this.pigs[pSlot].dying) {
                                        int sScan = 0;
                                        while (sScan < this.solars.length) {
                                            if (this.solars[sScan].level < solarNames.length - 1
                                                && BaseScene.overlaps(
                                                    this.pigs[pSlot].posX - (this.pigs[pSlot].offsetX << 16),
                                                    this.pigs[pSlot].posY - (this.pigs[pSlot].offsetY << 16),
                                                    this.pigs[pSlot].width,
                                                    this.pigs[pSlot].height,
                                                    this.solars[sScan].posX - (this.solars[sScan].offsetX << 16),
                                                    this.solars[sScan].posY - (this.solars[sScan].offsetY << 16),
                                                    this.solars[sScan].width,
                                                    this.solars[sScan].height)) {
                                                this.pigs[pSlot].dying = true;
                                                switch (pigKind) {
                                                    case 1:
                                                        this.adjustHealth(-1500);
                                                        break;
                                                    case 3:
                                                        this.playAnim(
                                                            "splash",
                                                            this.pigs[pSlot],
                                                            this.pigs[pSlot].animator.sheet);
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
                                // Kind 3 stays active until its splash animation ends. Kinds other
                                // than 3 and 6 are removed as soon as they are dying.
                                switch (pigKind) {
                                    case 3:
                                        if (this.pigs[pSlot].animator.finished()) {
                                            this.pigs[pSlot].active = false;
                                        }
                                        break;
                                    case 6:
                                        if (this.pigs[pSlot].caught) {
                                            if (this.pigs[pSlot].animator.current().name.equals("pigfall")
                                                && this.pigs[pSlot].dirX == 0) {
                                                this.playAnim(
                                                    "pigbounce",
                                                    this.pigs[pSlot],
                                                    this.pigs[pSlot].animator.sheet);
                                                this.pigs[pSlot].dirX = 0;
                                                this.pigs[pSlot].timer = (long) this.pigs[pSlot].dirX;
                                                this.pigs[pSlot].dirY = -MathUtil.sqrt(65536 - MathUtil.mul(this.pigs[pSlot].dirX, this.pigs[pSlot].dirX)) << 8;
                                                this.pigs[pSlot].speed = this.screenWidth * 50 / 100 << 16;
                                            } else if (this.pigs[pSlot].posY > this.solars[0].posY + (this.solars[0].frameHeight - this.solars[0].offsetX << 16)) {
                                                if (!this.pigs[pSlot].animator.current().name.equals("pigrun")) {
                                                    this.playAnim(
                                                        "pigrun",
                                                        this.pigs[pSlot],
                                                        this.pigs[pSlot].animator.sheet);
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
                                        } else if (!this.pigs[pSlot].animator.current().name.equals("pigrun")) {
                                            // An uncaught kind-6 pig falls straight down until its
                                            // bottom passes the panel line, then runs left off
                                            // screen.
                                            if (this.pigs[pSlot].posY + (this.pigs[pSlot].frameHeight - this.pigs[pSlot].offsetY << 16) > this.solars[0].posY) {
                                                this.playAnim(
                                                    "pigrun",
                                                    this.pigs[pSlot],
                                                    this.pigs[pSlot].animator.sheet);
                                                this.pigs[pSlot].dirX = -65536;
                                                this.pigs[pSlot].dirY = 0;
                                                this.pigs[pSlot].speed = this.screenWidth * 50 / 100 << 16;
                                            } else {
                                                this.pigs[pSlot].dirY = 65536;
                                            }
                                        }

                                        // The pig is removed once its right edge has moved past
                                        // the left screen edge.
                                        if (this.pigs[pSlot].posX + this.pigs[pSlot].width >= 0) {
                                            // Caught kind-6 pigs carry 16.16 direction components,
                                            // so these are fixed-point multiplies, unlike the
                                            // plain multipliers used for released pigs above.
                                            this.pigs[pSlot].posX += MathUtil.mul(MathUtil.mul(this.pigs[pSlot].dirX, this.pigs[pSlot].speed), pigDelta);
                                            this.pigs[pSlot].posY += MathUtil.mul(MathUtil.mul(this.pigs[pSlot].dirY, this.pigs[pSlot].speed), pigDelta);
                                        } else {
                                            this.pigs[pSlot].active = false;
                                        }
                                        break;
                                    default:
                                        this.pigs[pSlot].active = false;
                                }
                                this.pigs[pSlot].animator.advance(false);
                            }
                        }
                        ++pSlot;
                    }

                    int sclock = 0;
                    while (sclock < this.solars.length) {
                        BaseScene.objectUpdate(this.solars[sclock], this.solars[sclock].animator.sheet);
                        ++sclock;
                    }

                    if (this.skater.animator.current() != null) {
                        if (this.moveInput != 0
                            && !this.skater.animator.current().name.equals("skatemove")) {
                            this.playAnim("skatemove", this.skater, this.spriteSheet);
                        } else if (this.moveInput == 0
                            && !this.skater.animator.current().name.equals("skate")) {
                            this.playAnim("skate", this.skater, this.spriteSheet);
                        } else {
                            BaseScene.objectUpdate(this.skater, this.spriteSheet);
                        }
                    }

                    this.lastAnchor = this.skater.anchor;
                } else if (!this.finishing) {
                    this.finishing = true;
                    this.finishLevel();
                } else if (!this.ready) {
                    this.nextFrame();
                }

                this.updateHud();
                if (this.score > GameScreen.bestScores[GameScreen.currentLevel]) {
                    this.newRecord = true;
                }

                // The phase check keeps a pause that has already begun from being replaced by game
                // over.
                if (this.health <= 0 && this.phase != 4) {
                    this.health = 0;
                    this.gameOver();
                }
                return;
            case 2:
                this.owner.exitLevel();
                return;
            case 3:
                this.showLevelEnd();
        }

    }

    private int countActive(Actor[] owner, boolean pigFilter) {
        int active = 0;
        int i = 0;
        while (i < owner.length) {
            if (owner[i].active == true
                && (!pigFilter || owner[i].released)) {
                // The kind is always read from the cloud in the same slot, even when counting
                // pigs. This works because pigs[i] and clouds[i] share slot indices. Kinds 7 and 8
                // never count as targets, so those clouds do not block the end of a frame.
                int kind = BaseScene.getBits(
                    this.clouds[i].props, 255, 0);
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
    protected final boolean tryFire(Actor projA, int dx, int dy) {
        // A hit on the skater resets the ball's point value to 1.
        if (!this.sweepCollide(this.skater, projA, dx, dy, false, true, this.moveInput)) {
            return false;
        }
        this.balls[projA.slot].points = 1;
        return true;
    }

    /** Launch a ball from the skater when none is in the air. */
    protected final boolean launchBall(Actor ball) {
        // A ball launches only during play, with none airborne, and while there is something to
        // hit or this is the last frame.
        if (this.phase != 1
            || this.activeCount != 0) {
            return false;
        }
        if (this.activeTargets <= 0 && this.frameIndex != this.frameCount - 1) {
            return false;
        }
        ball.posX = this.skater.posX + (this.skater.width >> 1);
        ball.posY = this.skater.posY - (ball.frameHeight - ball.offsetY << 16);
        this.spawnObject(ball, 0);
        ++this.activeCount;
        return true;
    }

    /**
     * Prepares a ball from the balls pool. Type 0 is a regular ball worth 1 point. Type 1 is a zap
     * worth 0 points that moves faster and upward at a fixed slant.
     */
    private void spawnObject(Actor ball, int type) {
        ball.level = -1;
        ball.flags = 0;
        ball.slot = BaseScene.indexOf(ball, this.balls);
        ball.props = BaseScene.setBits(ball.props, type, 255, 0);

        switch (type) {
            case 0:
                // Unlike the skater speed, this value is not shifted to 16.16.
                ball.speed = this.screenWidth * 75 / 100;
                ball.points = 1;
                this.playAnim("ball", ball, ball.animator.sheet);
                break;
            case 1:
                ball.flags = 368;
                ball.speed = this.screenWidth * 130 / 100;
                ball.points = 0;
                ball.active = true;
                if (ball.dirX < 0) {
                    this.playAnim("zapleft", ball, ball.animator.sheet);
                } else {
                    this.playAnim("zapright", ball, ball.animator.sheet);
                }
                ball.dirY = -MathUtil.sqrt(65536 - MathUtil.mul(22860, 22860)) << 8;
                break;
        }

        ball.width = 0;
        ball.height = 0;
    }

    protected final void onTouch(Actor ball, boolean secondary) {
    }

    protected final int onCollision(Actor ball, Actor cloud, Actor other, boolean direct) {
        int cloudSlot = BaseScene.indexOf(other, this.clouds);
        int cloudType = BaseScene.getBits(other.props, 255, 0);
        other.hitTime = GameScreen.now() + 1000L;
        int payload = BaseScene.getBits(ball.props, 255, 0);

        // Payload 0 is a regular ball. Any other payload, such as a zap, takes the
        // destroy-outright path below.
        if (payload == 0) {
            // Cloud hit by a regular ball. Decide what to spawn and score.
            if (other.level == 1) {
                // Last hit: release the pig and drain energy.
                this.energy -= this.energyPerHit;
                this.activatePig(this.pigs[cloudSlot], cloudSlot);
                if (cloudType < 5) {
                    if (cloudType == 2) {
                        this.playAnim(
                            "puffstar", other, other.animator.sheet);
                    } else {
                        this.playAnim("puff", other, other.animator.sheet);
                    }
                    other.animator.current().loops = 2;
                } else if (cloudType == 5) {
                    this.playAnim("pinatapop", other, other.animator.sheet);
                } else if (cloudType == 6) {
                    // pigsPopped only rises between start() calls, so the == 5 check fires
                    // updateSecondaryInput(2) once per run.
                    ++this.pigsPopped;
                    if (this.pigsPopped == 5) {
                        GameScreen.updateSecondaryInput(2);
                    }
                    this.clouds[cloudSlot].active = false;
                    // The cloud disappears at once. The pig plays pigpop and then pigfall, and its
                    // transitioning flag holds its motion until the queue empties.
                    this.playAnim("pigpop", this.pigs[cloudSlot], this.pigs[cloudSlot].animator.sheet);
                    this.pigs[cloudSlot].animator.queue("pigfall");
                    this.pigs[cloudSlot].transitioning = true;
                }
                this.clouds[cloudSlot].dying = true;
            } else {
                // Non-fatal hit: queue the next-lower tier sprite; a
                // lightning cloud also drops a copy of its pig.
                if (cloudType < 5) {
                    this.playAnim("puff2", other, other.animator.sheet);
                    this.clouds[cloudSlot].transitioning = true;
                    int next = other.level - 1;
                    other.animator.queue(cloudSpriteNames[2 * (next - 1)]);
                    if (cloudType == 1) {
                        Actor dup = this.acquire(this.pigs, 0);
                        dup.copyFrom(this.pigs[cloudSlot]);
                        this.activatePig(dup, cloudSlot);
                        this.playAnim(
                            this.pigs[cloudSlot].animator.current().name,
                            dup,
                            dup.animator.sheet);
                    }
                }
            }

            if (cloudType < 5) {
                // Regular cloud — scored points.
                this.postEvent(1, null, null);
                this.score += this.balls[ball.slot].points;
                // Without doubleBonus, reaching exactly bonusTarget fires once, and the target is
                // cleared so it cannot fire again. With doubleBonus, the target advances one per
                // scored hit instead.
                if (!this.doubleBonus) {
                    if (this.score == this.bonusTarget) {
                        GameScreen.updateSecondaryInput(1024);
                        this.bonusTarget = 0;
                    }
                } else if (this.bonusTarget != 0) {
                    this.bonusTarget += 1;
                }
            } else if (cloudType == 7) {
                this.activatePig(this.pigs[cloudSlot], cloudSlot);
            } else if (cloudType == 8) {
                this.playAnim("hardhathit", this.clouds[cloudSlot], this.clouds[cloudSlot].animator.sheet);
                this.clouds[cloudSlot].animator.restart();
            }
            return 1;
        }

        // Any other projectile destroys the cloud outright.
        if (cloudType != 8 && cloudType != 7) {
            // Forcing the last tier makes this destruction count like a final regular hit. Kinds 7
            // and 8 cannot be destroyed by a non-regular payload.
            other.level = 1;
            this.energy -= this.energyPerHit;
            this.activatePig(this.pigs[cloudSlot], cloudSlot);
            this.playAnim("puff", other, other.animator.sheet);
            other.animator.current().loops = 2;
            this.clouds[other.slot].dying = true;

            if (cloudType == 6) {
                ++this.pigsPopped;
                if (this.pigsPopped == 5) {
                    GameScreen.updateSecondaryInput(2);
                }
            }
        }
        return 2;
    }

    private void activatePig(Actor pig, int sourceCloud) {
        // Only a pig still waiting inside its cloud can be released. Inactive or already released
        // pigs are ignored, so repeated hits do not re-launch the same pig.
        if (pig.active != true || pig.released) {
            return;
        }
        Actor target = pig;
        int type = BaseScene.getBits(pig.props, 255, 0);
        // A kind-7 cloud releases a coin in a free pig slot instead of its own pig. The original
        // pig stays unreleased, so every later call spawns another coin.
        if (type == 7) {
            target = this.acquire(this.pigs, 0);
            this.playAnim("coin", target, target.animator.sheet);
        }
        if (target == null) {
            return;
        }
        target.active = true;
        target.props = BaseScene.setBits(target.props, type, 255, 0);
        target.released = true;
        target.visible = true;
        target.dying = false;
        target.caught = false;
        target.posX = this.clouds[sourceCloud].posX + (this.clouds[sourceCloud].offsetX << 16);
        target.posY = this.clouds[sourceCloud].posY + (this.clouds[sourceCloud].offsetY << 16);
        // For released pigs, dirY is a plain multiplier on speed in the motion code, so 1 means
        // falling straight down at full speed (30% of the screen width per second).
        target.dirY = 1;
        target.speed = this.screenWidth * 30 / 100 << 16;
    }

    // ----------------------------------------------------------------
    // Inherited lifecycle (no-ops)
    // ----------------------------------------------------------------
    protected final void onShow() { }

    protected final void onHide() { }

    /**
     * Health is kept within 0 to 10000. Any loss also posts event 2.
     */
    private void adjustHealth(int delta) {
        if (delta < 0) {
            this.postEvent(2, null, null);
        }
        this.health += delta;
        if (this.health > 10000) {
            this.health = 10000;
        } else if (this.health < 0) {
            this.health = 0;
        }
    }
}
