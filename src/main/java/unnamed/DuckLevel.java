/*
 * Runs one level scene. update builds the level and resets every tuning value; handleInput is then
 * the per-frame driver, advancing timers, the sea mine, the duck (through turn) and the heli state
 * machine (through updateHeli), which releases drops into the shared pool. Each drop is an Actor
 * whose type, hit points, water damage and score share one packed int. Drops fall toward the water
 * line at playerY + spriteOffsetY, where they splash and may cost energy. The player's x follows
 * the duck, and a bomb hangs below it: canPlace hands its type to a fired bullet, and
 * resolveCollision applies each hit by drop type. Every finished wave raises the difficulty values
 * that spawnDrop and the heli read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class DuckLevel extends GameScene3 {

    // Values of state
    private static final int PHASE_INTRO = 0;
    private static final int PHASE_PLAY = 1;
    private static final int PHASE_PAUSE = 2;
    private static final int PHASE_THRESHOLDS = 3;
    private static final int PHASE_RESULT = 4;

    /**
     * Indexed by drop type 0 to 6, as stored in the low four bits of packed. Entries 4 and 5 are
     * empty because spawnDrop draws those two types from effectSheet frames rather than from a
     * named animation.
     */
    private static final String[] normalSpriteNames = {
        "barrel1normal",
        "barrel2normal",
        "flake",
        "bomb", "", "", "hat"
    };
    /**
     * Uses the same type indexing; chosen when a drop is knocked away without exploding, in
     * explodeAround and resolveCollision.
     */
    private static final String[] destroyedSpriteNames = {
        "barrel1destroyed",
        "barrel2destroyed",
        "flake",
        "bomb", "", "", "hat"
    };
    /**
     * Chosen by type when a drop passes the water line while the duck is not frozen; unlike the
     * arrays above, types 4 and 5 have names here.
     */
    private static final String[] splashSpriteNames = {
        "barrel1splash", "barrel2splash", "flakesplash", "bombsplash", "splash", "splash", "hatsplash",};
    /**
     * Replaces the splash names for the same types while duckFrozen is true.
     */
    private static final String[] iceSpriteNames = {
        "barrel1ice", "barrel2ice", "flakeice", "bombice", "icesplash", "icesplash", "hatice"};

    /**
     * Per-type hit points written into bits 4-15 of each new drop. update copies basePower back
     * in, and every completed wave adds powerStep, capped at maxPower.
     */
    private int[] powerLevels = {
        LevelData.basePower[0], LevelData.basePower[1], LevelData.basePower[2], LevelData.basePower[3],
        LevelData.basePower[4], LevelData.basePower[5], LevelData.basePower[6]};
    /**
     * Index 0 is the resting duck sprite; turn picks another entry each time spawnCountdown runs
     * out.
     */
    private static String[] duckSpriteNames = {"duck", "duck1", "duck2", "duck3"};

    private static int nextLevelId = 0;
    /**
     * Milliseconds of play, summed from delta. spawnDrop and the mine spawner only roll their
     * special cases once it is positive.
     */
    private int elapsedTime = 0;

    /**
     * Each timer accumulates delta in handleInput and is cleared when its interval check fires,
     * whether or not the random roll succeeds.
     */
    private int heliTimer = 0;
    private int barrelTimer = 0;
    private int shipTimer = 0;
    private int flakeTimer = 0;
    private int bombTimer = 0;
    private int mineTimer = 0;
    private int duckTimer = 0;
    /**
     * Launch limit used by the heli's column drop test. It starts at 4; the first completed wave
     * adds 2 and is clamped to the cap of 5.
     */
    private int maxLaunches;
    /**
     * spawnDrop sets a drop's speed to screenWidth * value / 100. dropSpeed is used for column
     * drops, and launchSpeed for pattern and reward drops. Both grow by 2 per wave up to 15.
     */
    private int dropSpeed;
    private int launchSpeed;
    private int nextRaiseTime;
    /**
     * Percent chance that spawnDrop turns a default type 0 into type 1.
     */
    private int pickupChance;
    /**
     * Each interval field is the number of milliseconds its matching timer must exceed before the
     * paired chance field, a percent, is rolled.
     */
    private int barrelInterval;
    private int barrelChance;
    private int shipInterval;
    private int shipChance;
    private int flakeInterval;
    private int flakeChance;
    private int bombInterval;
    private int bombChance;
    private int mineInterval;
    private int mineChance;
    /**
     * Milliseconds the heli may patrol in state 2 before it leaves. It is compared against
     * heliTimer, which setHeliState(2) clears.
     */
    private int heliMaxTime;
    /**
     * Hit points given to the heli when it enters state 16; each wave adds 5, up to 100.
     */
    private int bombLoad = 10;
    /**
     * Count of type 0 and 1 drops scored through explosions. At 10 or more, explodeAround unlocks
     * an achievement. Only update resets it.
     */
    private int hitCount;
    /**
     * Milliseconds until turn swaps the duck sprite; set back to 1000 after each swap.
     */
    private int spawnCountdown = 1000;
    /**
     * Heli states are the single-bit values 1, 2, 4, 8, 16 and 32. paintOverlay tests the mask 56
     * (8 | 16 | 32) to choose the heli's draw layer and its shake.
     */
    private int heliState = 0;
    private Actor heli = new Actor();
    /**
     * Frames of screen shake left after the heli hits an enemy. A hit sets it to 10, state 16
     * counts it down, and entering state 32 clears it.
     */
    private int shakeTimer;
    private Actor duck = new Actor();
    /**
     * Overlay animations drawn on the duck and on the hanging bomb; both play without looping.
     */
    private AnimPlayer duckWaves;
    private AnimPlayer penguin;
    /**
     * Drifts right along the water from off screen. If it touches the player while the duck is
     * unfrozen, it explodes and blasts nearby drops upward.
     */
    private Actor seaMine = new Actor();
    /**
     * The bomb hanging below the player. It follows the player every frame; canPlace copies its
     * type into the fired bullet and clears it, and handleInput re-arms it after a short delay.
     */
    private Actor bombShot = new Actor();
    /**
     * Set when key 8 is pressed while a hat is in stock, so the next re-arm loads type 2 instead
     * of type 0.
     */
    private boolean dropRequested = false;
    /**
     * Hat stock. Each caught type 6 drop adds one, each fired type 2 bomb removes one, and the HUD
     * shows the count next to frame 53.
     */
    private int score2 = 0;
    /**
     * While true, the duck runs the freeze sequence in turn, player input is off, the sea mine
     * neither spawns nor moves, and drops that reach the water use ice sprites.
     */
    private boolean duckFrozen = false;
    private boolean freezeStarted = false;
    /**
     * Freeze ramp counter running from 0 to 12. setFrame receives freezeStep / 3, so the scene
     * frame steps 0 to 4 while freezing and back down while thawing.
     */
    private int freezeStep = 0;
    /**
     * Milliseconds the duck roams while frozen, measured with duckTimer.
     */
    private int freezeDuration;
    /**
     * Pixel x the frozen duck heads for. When the duck reaches it, the target becomes the screen
     * edge in the direction of travel.
     */
    private int duckTargetX;


    /**
     * Dimensions of LevelData.dropMap. mapRow selects the row for the current wave, and mapCol the
     * column under the heli.
     */
    private int mapRows = LevelData.dropMap.length;
    private int mapCols = LevelData.dropMap[0].length;

    /**
     * Pixel x of column 0 and the spacing between columns of the heli's patrol grid, both derived
     * in update from the heli width.
     */
    private int firstCellX;
    private int cellWidth;

    private int mapRow = 0;
    private int mapCol = 0;
    /**
     * +1 or -1, added to mapCol after each column visit; it reverses at either end of the row.
     */
    private int heliDir;

    /**
     * Drop patterns read from tile map rows 5 and up. patternLengths holds each row's entry count
     * and patternData its bytes, 12 per entry. patternIndex limits how many patterns the heli may
     * choose from, and it grows by one with each attack.
     */
    private int patternCount;
    private int patternIndex;
    private int[] patternLengths;
    private byte[][] patternData;

    private static final String[] smokeParticleNames = {"smokeparticle"};
    private static final String[] frostParticleNames = {"frostparticle"};
    /**
     * Orbits that shape particle effects: smoke trails the damaged heli, and frost bursts where a
     * type 2 drop freezes the duck.
     */
    private CircleOrbit smokeEffects;
    private CircleOrbit frostEffects;
    /**
     * Particle handles for up to ten frost effects at once. -1 marks a free slot, and handleInput
     * restores that value when an effect dies.
     */
    private int[] frostEffectIds = new int[10];

    /**
     * Passes fixed arguments to GameScene3; all level state is set up in update rather than here.
     */
    public DuckLevel() {
        super(null, 3, 0, 0);
    }

    /**
     * Builds and resets the whole level, so calling it again starts over from the first wave. The
     * order matters: the heli animation must be loaded before the grid spacing is computed, and
     * the pool must be filled before createPool runs.
     */
    protected final void update() {
        int[] walls = new int[10];
        this.sceneId = 0x31;
        walls[0] = 0x32;
        walls[1] = 0x4b;
        walls[2] = 0;
        this.wallFlags = walls;
        this.modeFlags = 0x10342;

        this.resetPosition();
        this.loadLevel("/w3", "/w3", null);
        this.setFrame(this.freezeStep);
        this.starFlags = 0;
        this.newRecord = false;

        this.atlas = new ParticleSystem(Game.display);
        this.atlas.load("/w3s.png", "/w3s.dat", "/w3s.ani");
        this.atlas.setPivot(this.atlas.width / 2, this.atlas.height / 2);

        // The heli animation must be loaded first because firstCellX and cellWidth are taken from
        // heli.width.
        this.heli.anim = new AnimPlayer(this.atlas);
        this.loadTextAnim("helibelly", this.heli, this.atlas);
        this.firstCellX = this.heli.width >> 1;
        // Example: screenWidth 240, heli width 40 and 6 map columns give cellWidth (240 - 40 - 2)
        // / 5 = 39 and firstCellX 20, so the columns sit at x 20, 59, 98, 137, 176 and 215.
        this.cellWidth = (this.screenWidth - this.heli.width - 2) / (this.mapCols - 1);

        // Rows 0 to 4 are skipped, so pattern i comes from row i + 5. frameCount must be at least
        // 5, since a negative array size throws.
        this.patternCount = this.frameCount - 5;
        this.patternLengths = new int[this.patternCount];
        this.patternData = new byte[this.patternCount][];
        for (int i = 0; i < this.patternCount; i++) {
            this.patternLengths[i] = this.tileMap.getRowValue(i + 5);
            this.patternData[i] = this.tileMap.getRowBytes(i + 5);
        }

        // When row 0 has entries, it places the player: x at the screen centre, and y one cell
        // below the row in byte 2 plus 5 pixels, all shifted into 16.16 form. Example: byte 2 = 7
        // with cellHeight 16 gives (8 * 16 + 5) << 16, which is pixel y 133.
        if (this.tileMap.getRowValue(0) > 0) {
            final byte[] startRow = this.tileMap.getRowBytes(0);
            this.playerX = this.screenWidth >> 1 << 16;
            this.playerY = ((startRow[2] & 255) + 1) * this.tileMap.cellHeight + 5 << 16;
        }

        this.duck.anim = new AnimPlayer(this.atlas);
        this.penguin = new AnimPlayer(this.atlas);
        this.penguin.play("penguin");
        this.penguin.setLoop(false);
        this.duckWaves = new AnimPlayer(this.atlas);
        this.duckWaves.play("duckwaves");
        this.duckWaves.setLoop(false);
        this.seaMine.anim = new AnimPlayer(this.atlas);
        this.bombShot.anim = new AnimPlayer(this.atlas);

        // Half the width of atlas frame 0; canPlace and paintOverlay use it as the player's half
        // width.
        this.halfWidth = this.atlas.getFrameWidth(0) >> 1;

        // Arms the first type 0 bomb. The lines after set the hanging offset and re-place it.
        this.configureBomb(this.bombShot, 0);
        // 0x100000 is 16 pixels in 16.16 form, so the bomb hangs 16 pixels below the player.
        this.spriteOffsetX = this.dirX * -16;
        this.spriteOffsetY = 0x100000;
        this.bombShot.posX = this.playerX + this.spriteOffsetX;
        this.bombShot.posY = this.playerY + this.spriteOffsetY;

        // The frost orbit radius is set to half the screen height in fixed point.
        this.frostEffects = new CircleOrbit(360, 240, this.screenHeight * 75 / 100);
        this.frostEffects.setClockwise(true);
        this.frostEffects.setRadius(this.screenHeight * 50 / 100 << 16);
        this.frostEffects.setStart(Angles.start, -90);
        this.smokeEffects = new CircleOrbit(360, 360, this.screenHeight * 75 / 100);
        this.dropRequested = false;

        this.score = 0;
        this.hitCount = 0;
        // Energy starts at 10000, which is also the cap applied when type 4 drops refill it.
        // Reaching 0 ends play with the fail menu.
        this.energy = 10000;
        this.endFlag = 0;
        this.threshold1 = 100;
        this.threshold2 = 150;
        this.threshold3 = 200;
        this.elapsedTime = 0;

        this.heliTimer = 0;
        this.barrelTimer = 0;
        this.shipTimer = 0;
        this.flakeTimer = 0;
        this.bombTimer = 0;
        this.mineTimer = 0;
        this.score2 = 0;
        this.turnRate = 130;

        // Restores the per-type hit points from basePower, undoing the increases of earlier waves.
        System.arraycopy(LevelData.basePower, 0, this.powerLevels, 0, this.powerLevels.length);

        // Baseline difficulty for the first wave; updateHeli state 32 moves each of these toward a
        // cap after every wave.
        this.maxLaunches = 4;
        this.dropSpeed = 7;
        this.launchSpeed = 7;
        this.nextRaiseTime = 750;
        this.pickupChance = 30;
        this.barrelInterval = 3000;
        this.barrelChance = 2;
        this.shipInterval = 2000;
        this.shipChance = 3;
        this.flakeInterval = 3000;
        this.flakeChance = 1;
        this.bombInterval = 1000;
        this.bombChance = 1;
        this.mineInterval = 2000;
        this.mineChance = 15;
        this.heliMaxTime = 20000;
        this.bombLoad = 10;

        // packed -1 means the heli owns no smoke particle. heliState 0 falls into updateHeli's
        // default branch, which calls setHeliState(1) so the heli starts its descent.
        this.heli.active = true;
        this.heli.packed = -1;
        this.heliState = 0;
        this.updateHeli(0);
        this.spriteOffsetX = this.dirX * -16;
        this.spriteOffsetY = this.dirY * -16;
        this.duck.active = true;
        this.duck.posX = this.playerX;
        this.duck.posY = this.playerY;
        this.loadTextAnim(duckSpriteNames[0], this.duck, this.atlas);
        // turn(0) runs one duck step with no elapsed time, which also copies duck.posX into
        // playerX.
        this.turn(0);
        this.seaMine.active = false;
        this.duck.speed = 40;
        this.seaMine.speed = 30;
        this.heli.speed = 50;
        this.freezeStep = 0;
        this.duckFrozen = false;
        this.freezeDuration = 7000;
        this.duckTargetX = this.screenWidth >> 1;
        this.mapRow = 0;
        this.patternIndex = 0;
        // Marks every frost slot free before play starts.
        for (int i = 0; i < this.frostEffectIds.length; i++) {
            this.frostEffectIds[i] = -1;
        }
        this.spawnEntities();
        // Seven drop slots, each with its own AnimPlayer on the atlas. This fixed size bounds how
        // many drops and pattern entries can exist at once.
        this.pool = new Actor[7];
        for (int i = 0; i < this.pool.length; i++) {
            this.pool[i] = new Actor();
            this.pool[i].anim = new AnimPlayer(this.atlas);
        }
        this.createPool();
        this.setTriggerFrame(1);
    }

    /**
     * Arms an actor as a player bomb of the given type. It writes the type into the low four bits,
     * keeping the rest of packed, and places the actor at the player plus the sprite offset. Type
     * 2 gets the hat animation, layer 48 and hitPoints -1; every other type gets the ice animation
     * with 1 hit point.
     */
    private void configureBomb(Actor actor, int spriteIndex) {
        actor.packed = GameScene3.insertBits(actor.packed, spriteIndex, 15, 0);
        actor.hitPoints = 1;
        switch (spriteIndex) {
            case 2:
                this.loadTextAnim("hat", actor, this.atlas);
                actor.layer = 48;
                actor.hitPoints = -1;
                break;
            default:
                this.loadTextAnim("ice", actor, this.atlas);
        }

        actor.posX = this.playerX + this.spriteOffsetX;
        actor.posY = this.playerY + this.spriteOffsetY;
        actor.active = true;
    }

    /**
     * Decides whether a bullet may be fired, and arms it if so; this only happens in phase 1. The
     * sea mine is checked first: if it overlaps the player's box, which is sized from atlas frame
     * 0 and centred on the player, the mine explodes, nearby drops are pushed upward, and the
     * hanging bomb is cancelled instead of fired. Otherwise an armed bombShot passes its type to
     * the bullet, and a type 2 bomb uses up one hat.
     */
    protected final boolean canPlace(Actor bullet) {
        if (this.phase != 1) {
            return false;
        } else if (this.seaMine.active && !this.duckFrozen && GameScene3.rectOverlap(
                (this.seaMine.posX >> 16) - this.seaMine.pivotX,
                (this.seaMine.posY >> 16) - this.seaMine.pivotY,
                this.seaMine.width,
                this.seaMine.height,
                (this.playerX >> 16) - this.halfWidth,
                (this.playerY >> 16) - (this.atlas.getFrameHeight(0) >> 1),
                this.atlas.getFrameWidth(0),
                this.atlas.getFrameHeight(0))) {
            // dying keeps the explosion from restarting on later frames while the mine still
            // overlaps the player.
            if (!this.seaMine.dying) {
                this.seaMine.dying = true;
                this.loadTextAnim("seamineexplosion", this.seaMine, this.atlas);
                this.seaMine.anim.current().loops = 2;
                // 196608 is 3.0 in 16.16 form. With sourceMovesAway true, explodeAround launches
                // drops upward instead of destroying them.
                this.explodeAround(this.seaMine, 300, true, 196608);
            }
            // Clearing bombShot and reloadTicks means a fresh bomb is armed only after the usual
            // re-arm wait in handleInput.
            this.bombShot.active = false;
            this.reloadTicks = 0;
            return false;
        } else if (this.bombShot.active) {
            int type = GameScene3.extractBits(this.bombShot.packed, 15, 0);
            if (type == 2) {
                --this.score2;
            }

            this.configureBomb(bullet, type);
            this.bombShot.active = false;
            this.reloadTicks = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Initialises a pool slot as a falling drop at x, y in 16.16 fixed point. With typeOverride -1
     * the type is rolled: 0 by default, 1 with pickupChance percent, then each special whose timer
     * has passed its interval rolls its own chance. The checks run in the order 3, 2, 4, 5, so a
     * later success overwrites an earlier one.
     */
    private void spawnDrop(Actor actor, int x, int y, int speedMul, int typeOverride) {
        int type = typeOverride;
        if (typeOverride == -1) {
            type = 0;
            if (MathUtil.randomRange(0, 100) < this.pickupChance) {
                type = 1;
            }

            // Example: with shipInterval 2000 and shipTimer 2100, this rolls the 3 percent
            // shipChance and resets shipTimer to 0 either way, so the next chance comes no sooner
            // than 2000 ms later.
            if (this.elapsedTime > 0 && this.shipTimer > this.shipInterval) {
                if (MathUtil.randomRange(0, 100) < this.shipChance) {
                    type = 3;
                }

                this.shipTimer = 0;
            }

            if (this.elapsedTime > 0 && this.barrelTimer > this.barrelInterval) {
                if (MathUtil.randomRange(0, 100) < this.barrelChance) {
                    type = 2;
                }

                this.barrelTimer = 0;
            }

            if (this.elapsedTime > 0 && this.flakeTimer > this.flakeInterval) {
                if (MathUtil.randomRange(0, 100) < this.flakeChance) {
                    type = 4;
                }

                this.flakeTimer = 0;
            }

            if (this.elapsedTime > 0 && this.bombTimer > this.bombInterval) {
                if (MathUtil.randomRange(0, 100) < this.bombChance) {
                    type = 5;
                }

                this.bombTimer = 0;
            }
        }

        // packed: type in bits 0-3, hit points in 4-15, water damage in 16-23, score in 24-27
        actor.packed = 0;
        actor.packed = GameScene3.insertBits(actor.packed, type, 15, 0);
        // 65520 is the mask 0xFFF0 and 16711680 is 0xFF0000, matching the fields in the comment
        // above. A power level must fit in 12 bits, so it can be at most 4095.
        actor.packed = GameScene3.insertBits(actor.packed, this.powerLevels[type], 65520, 4);
        actor.packed = GameScene3.insertBits(actor.packed, LevelData.waterDamage[type], 16711680, 16);
        // Each drop is worth 1 point. The scoring code adds this field and then zeroes it, so the
        // same drop never scores twice.
        actor.packed = GameScene3.insertBits(actor.packed, 1, 251658240, 24);
        actor.dying = false;
        actor.spawning = false;
        // Types 4 and 5 have no entry in normalSpriteNames. They copy their size and pivot from
        // effectSheet frame 0 or 1 and get a null animation, which paintOverlay detects so it can
        // draw the effectSheet frame instead.
        if (type != 4 && type != 5) {
            this.loadTextAnim(normalSpriteNames[type], actor, actor.anim.sheet);
        } else {
            actor.frame = type == 4 ? 0 : 1;
            actor.width = this.effectSheet.getFrameWidth(actor.frame);
            actor.height = this.effectSheet.getFrameHeight(actor.frame);
            actor.widthFx = actor.width << 16;
            actor.heightFx = actor.height << 16;
            actor.pivotX = -this.effectSheet.getFrameOffsetX(0, actor.frame, false);
            actor.pivotY = -this.effectSheet.getFrameOffsetY(0, actor.frame);
            this.loadTextAnim(null, actor, this.atlas);
        }

        actor.posX = x;
        actor.posY = y;
        actor.dirX = 0;
        // 0x10000 is one unit downward in 16.16 form. Example: screenWidth 240 with dropSpeed 7
        // gives speed 16. baseSpeed records the speed that handleInput eases back to after a drop
        // is knocked upward.
        actor.dirY = 0x10000;
        actor.speed = this.screenWidth * speedMul / 100;
        actor.baseSpeed = actor.speed;
        actor.active = true;
        actor.layer = 6;
        actor.hittable = true;
    }

    /**
     * Draws the top layer back to front: the heli with its smoke in states 8, 16 and 32, the sea
     * mine, the drops from the last slot down, the heli above the drops in other states, enemies,
     * frost particles, the aim marker, the player frame, the hanging bomb, the lines from the
     * player's sides, the duck animations, the penguin, and the hat counter.
     */
    protected final void paintOverlay(final Graphics g) {
        int shake = 0;
        if (this.shakeTimer > 0) {
            // The shake moves only the heli's y, by -4 to 4 pixels each frame while shakeTimer is
            // positive.
            shake = MathUtil.randomRange(-4, 4);
        }

        if (this.heli != null && (this.heliState & 56) != 0) {
            this.heli.anim.draw(g, this.heli.posX >> 16, (this.heli.posY >> 16) + shake);
            this.particles.draw(this.heli.packed, g, this.screenHeight);
        }

        if (this.seaMine != null && this.seaMine.active) {
            this.seaMine.anim.draw(g, this.seaMine.posX >> 16, this.seaMine.posY >> 16);
        }

        for (int i = this.pool.length - 1; i >= 0; --i) {
            if (this.pool[i] != null && this.pool[i].active) {
                // Drops of types 4 and 5 have no current animation, so they are drawn as their
                // stored effectSheet frame.
                if (this.pool[i].anim.current() == null) {
                    this.effectSheet.drawFrame(
                            g, this.pool[i].frame, this.pool[i].posX >> 16, this.pool[i].posY >> 16, false);
                } else {
                    this.pool[i].anim.draw(g, this.pool[i].posX >> 16, this.pool[i].posY >> 16);
                }
            }
        }

        if (this.heli != null && (this.heliState & 56) == 0) {
            this.heli.anim.draw(g, this.heli.posX >> 16, this.heli.posY >> 16);
        }

        for (int i = this.enemyPool.length - 1; i >= 0; --i) {
            if (this.enemyPool[i] != null && this.enemyPool[i].active) {
                this.enemyPool[i].anim.draw(g, this.enemyPool[i].posX >> 16, this.enemyPool[i].posY >> 16);
            }
        }

        for (int i = 0; i < this.frostEffectIds.length; i++) {
            this.particles.draw(this.frostEffectIds[i], g, this.screenHeight);
        }

        // Frame 54 marks the aim point that handleInput computes ahead of the player; targetX and
        // targetY are already in pixels.
        this.atlas.drawFrame(g, 54, this.targetX, this.targetY, false);
        this.atlas.drawFrame(g, 0, this.duck.posX >> 16, this.duck.posY >> 16, false);
        if (this.bombShot != null && this.bombShot.active) {
            this.bombShot.anim.draw(g, this.bombShot.posX >> 16, this.bombShot.posY >> 16);
        }

        // Each of the three passes draws the lines one pixel lower, which makes them three pixels
        // thick. With no armed bomb, a single bar spans the player's width instead.
        for (int i = 0; i < 3; i++) {
            g.setColor(4465152);
            if (this.bombShot.active) {
                GameScene3.drawLine(g, (this.playerX >> 16) - this.halfWidth, (this.playerY >> 16) + i, (this.bombShot.posX >> 16) - 2, (this.bombShot.posY >> 16) + i);
                GameScene3.drawLine(g, (this.playerX >> 16) + this.halfWidth, (this.playerY >> 16) + i, (this.bombShot.posX >> 16) + 2, (this.bombShot.posY >> 16) + i);
            } else {
                GameScene3.drawLine(g, (this.playerX >> 16) - this.halfWidth, (this.playerY >> 16) + i, (this.playerX >> 16) + this.halfWidth, (this.playerY >> 16) + i);
            }
        }

        this.duck.anim.draw(g, this.duck.posX >> 16, this.duck.posY >> 16);
        this.duckWaves.draw(g, this.duck.posX >> 16, this.duck.posY >> 16);
        this.penguin.draw(g, this.bombShot.posX >> 16, this.bombShot.posY >> 16);
        this.atlas.drawFrame(g, 53, this.atlas.getFrameWidth(53) >> 1, this.canvas.getHeight() - (this.atlas.getFrameHeight(53) >> 1), false);
        // The hat count is printed to the right of icon frame 53 and lifted by the renderer's line
        // height from the bottom of the canvas.
        final char[] digits = Integer.toString(this.score2).toCharArray();
        ((GameCanvas) this.canvas).getRenderer().drawChars(g, digits, 0, digits.length, this.atlas.getFrameWidth(53), this.canvas.getHeight() - ((GameCanvas) this.canvas).getRenderer().height, 20);
    }

    /**
     * Draws the path only while both bonusActive and bit 2048 of modeFlags are set.
     */
    protected final void paintWorld(final Graphics g) {
        if ((this.modeFlags & 2048) != 0 && this.bonusActive) {
            this.drawPath(g);
        }
    }

    /**
     * Per-frame driver keyed on this.state. delta is in the milliseconds that the timers and the
     * speed * delta / 1000 steps use. Only PHASE_PLAY advances the game; the other states show the
     * intro message, the thresholds, the pause menu or the result menu.
     */
    protected final void handleInput(final int delta) {
        switch (this.state) {
            case PHASE_INTRO:
                ((BaseCanvas) this.canvas).primaryFont.show(53, null);
                this.state = PHASE_THRESHOLDS;
                return;
            case PHASE_PLAY:
                // All timers grow together, and each special spawn resets only its own timer.
                // spawnCountdown counts down instead, for turn's sprite swap.
                this.elapsedTime += delta;
                this.heliTimer += delta;
                this.barrelTimer += delta;
                this.shipTimer += delta;
                this.flakeTimer += delta;
                this.bombTimer += delta;
                this.mineTimer += delta;
                this.duckTimer += delta;
                this.spawnCountdown -= delta;
                // The penguin plays its walking animation only on frames where the newly computed
                // hanging offset differs from the stored one, which happens when dirX changes.
                int offsetX = this.dirX * -16;
                int offsetY = 0x100000;
                if (offsetX != this.spriteOffsetX || offsetY != this.spriteOffsetY) {
                    this.penguin.play("penguinwalk");
                } else {
                    this.penguin.play("penguin");
                }

                this.penguin.setLoop(false);
                this.spriteOffsetX = offsetX;
                this.spriteOffsetY = offsetY;
                // Addition binds tighter than >>, so the whole sum is shifted: the aim point is 60
                // direction units ahead of the player, converted to pixels.
                this.targetX = this.playerX + this.dirX * 60 >> 16;
                this.targetY = this.playerY + this.dirY * 60 >> 16;
                this.bombShot.posX = this.playerX + this.spriteOffsetX;
                this.bombShot.posY = this.playerY + this.spriteOffsetY;
                // Input stays off while the duck is frozen.
                this.setInputEnabled(!this.duckFrozen);
                if (!this.seaMine.active && !this.duckFrozen) {
                    if (this.elapsedTime > 0 && this.mineTimer > this.mineInterval) {
                        if (MathUtil.randomRange(0, 100) < this.mineChance) {
                            this.seaMine.dirX = 1;
                            this.seaMine.dirY = 0;
                            this.loadTextAnim("seamine", this.seaMine, this.atlas);
                            this.seaMine.dying = false;
                            this.seaMine.posX = -this.seaMine.widthFx;
                            // The mine starts one mine-width to the left of the screen and, since
                            // -1048576 is -16 pixels in 16.16 form, about 16 pixels below the
                            // player line.
                            this.seaMine.posY = this.playerY - -1048576 - 10;
                            this.seaMine.active = true;
                        }

                        // The timer resets after each due check, even when the roll fails.
                        this.mineTimer = 0;
                    }
                } else {
                    GameScene3.applyAnimation(this.seaMine, this.atlas);
                    if (!this.seaMine.dying) {
                        if (!this.duckFrozen) {
                            // The step is whole pixels per frame, speed * delta / 1000, shifted
                            // into fixed point and signed by direction. Example: speed 30 and
                            // delta 40 give 1 pixel. The mine is switched off once its left edge
                            // would pass the right screen edge.
                            int stepX = (this.seaMine.speed * delta / 1000 << 16) * this.seaMine.dirX;
                            int stepY = (this.seaMine.speed * delta / 1000 << 16) * this.seaMine.dirY;
                            int left = (this.seaMine.posX + stepX >> 16) - this.seaMine.pivotX;
                            if (left > this.screenWidth) {
                                this.seaMine.active = false;
                            } else {
                                this.seaMine.posX += stepX;
                                this.seaMine.posY += stepY;
                            }
                        }
                    } else if (this.seaMine.anim.isFinished()) {
                        // An exploding mine is removed only once its animation has finished.
                        this.seaMine.active = false;
                    }
                }

                this.turn(delta);
                this.updateHeli(delta);

                for (int i = 0; i < this.enemyPool.length; i++) {
                    GameScene3.applyAnimation(this.enemyPool[i], this.atlas);
                }

                for (int i = 0; i < this.pool.length; ++i) {
                    if (this.pool[i].active) {
                        // Each active drop is in one of four stages, tested in this order:
                        // spawning until its pending animation is gone, dying until its animation
                        // finishes, reaching the water line, or recovering from a knock.
                        int type = GameScene3.extractBits(this.pool[i].packed, 15, 0);
                        if (this.pool[i].spawning) {
                            if (this.pool[i].anim.pending() == null) {
                                this.pool[i].spawning = false;
                            }
                        } else if (this.pool[i].dying) {
                            if (this.pool[i].anim.isFinished()) {
                                this.pool[i].active = false;
                            }
                        } else if (this.pool[i].posY > this.playerY + this.spriteOffsetY) {
                            if (!this.pool[i].dying) {
                                if (!this.duckFrozen) {
                                    this.loadTextAnim(
                                            splashSpriteNames[type], this.pool[i], this.pool[i].anim.sheet);
                                } else {
                                    this.loadTextAnim(iceSpriteNames[type], this.pool[i], this.pool[i].anim.sheet);
                                }

                                this.pool[i].dirY = 0;
                                this.pool[i].dying = true;
                                if (type == 0 || type == 1) {
                                    this.energy -=
                                            100 * GameScene3.extractBits(this.pool[i].packed, 16711680, 16);
                                    this.triggerEvent(8, null, null);
                                }
                            }
                        } else if (this.pool[i].speed != this.pool[i].baseSpeed) {
                            // speed differs from baseSpeed only after a knock. A rising drop slows
                            // by 6 * speedPercent / 100 per frame until its speed reaches zero or
                            // below, then it turns and falls. A falling drop speeds up until it is
                            // clamped at baseSpeed, which ends this branch. Example: speedPercent
                            // 100 removes 6 per frame, and 50 removes 3.
                            if (this.pool[i].dirY < 0) {
                                this.pool[i].speed -= 6 * this.speedPercent / 100;
                                // If a rising drop landed exactly on baseSpeed, the speed !=
                                // baseSpeed test would end its recovery while it is still moving
                                // up; nudging the speed one lower keeps the slowdown going.
                                if (this.pool[i].speed == this.pool[i].baseSpeed) {
                                    --this.pool[i].speed;
                                } else if (this.pool[i].speed <= 0) {
                                    // A negative speed becomes positive and the direction flips,
                                    // so the drop starts to fall.
                                    this.pool[i].speed = -this.pool[i].speed;
                                    this.pool[i].dirY = -this.pool[i].dirY;
                                }
                            } else {
                                this.pool[i].speed += 6 * this.speedPercent / 100;
                                if (this.pool[i].speed > this.pool[i].baseSpeed) {
                                    this.pool[i].speed = this.pool[i].baseSpeed;
                                }
                            }
                        }
                    }
                }

                // Pressing key 8 with at least one hat drops the current bomb and asks for a hat
                // at the next re-arm.
                if (Game.isKeyPressed(8) && this.score2 > 0) {
                    this.bombShot.active = false;
                    this.dropRequested = true;
                }

                // The bomb is re-armed once reloadTicks exceeds 2. The counter rises on every
                // frame that does not re-arm, even while a bomb is armed, and canPlace and the
                // mine reset it, so a new bomb appears a few frames after each shot.
                if (!this.bombShot.active && this.reloadTicks > 2) {
                    if (!this.dropRequested) {
                        this.configureBomb(this.bombShot, 0);
                    } else {
                        this.configureBomb(this.bombShot, 2);
                        this.dropRequested = false;
                    }

                    this.reloadTicks = 0;
                } else {
                    ++this.reloadTicks;
                }

                // Dead frost effects are released and their slots set to -1 so that
                // resolveCollision can reuse them.
                for (int i = 0; i < this.frostEffectIds.length; i++) {
                    if (!this.particles.isAlive(this.frostEffectIds[i])) {
                        this.particles.release(this.frostEffectIds[i]);
                        this.frostEffectIds[i] = -1;
                    }
                }

                // newRecord becomes true once score beats the stored best for the current level,
                // and nothing here clears it during play.
                this.checkStarRewards();
                if (this.score > Game.bestScores[Game.currentLevel]) {
                    this.newRecord = true;
                }

                // Energy is clamped at 0 before the fail menu opens.
                if (this.energy <= 0 && this.state != 4) {
                    this.energy = 0;
                    this.showFailMenu();
                }

                return;
            case PHASE_PAUSE:
                this.canvas.onShowMenu();
                break;
            case PHASE_THRESHOLDS:
                this.showThresholds();
                return;
            case PHASE_RESULT:
                this.handleResultMenu();
        }
    }

    /**
     * Applies a blast from source to every active drop above the water line, after stopping the
     * source. Types 4 and 5 are tested before the animation name because their current animation
     * is null; other drops already showing bombexplosion are skipped. A drop within the radius,
     * where collisionMargin is zero or less, is launched upward when sourceMovesAway is true, and
     * destroyed and scored otherwise. With sourceMovesAway false, drops outside the radius but
     * above the source are also scored and flung away from it.
     */
    private void explodeAround(Actor source, int radius, boolean sourceMovesAway, int sourceForce) {
        source.dirX = 0;
        source.dirY = 0;

        for (int i = 0; i < this.pool.length; i++) {
            int spriteIndex = GameScene3.extractBits(this.pool[i].packed, 15, 0);
            if (this.pool[i].active
                    && this.pool[i].posY < this.playerY + this.spriteOffsetY
                    && (spriteIndex == 4
                    || spriteIndex == 5
                    || !this.pool[i].anim.current().name.equals("bombexplosion"))) {
                if (GameScene3.collisionMargin(source, this.pool[i], radius) <= 0) {
                    if (sourceMovesAway) {
                        // A falling drop is turned upward, its current speed is kept as the
                        // baseSpeed to recover to, and it is boosted by source.speed plus
                        // source.speed scaled by sourceForce. A drop that is already rising just
                        // gets baseSpeed + source.speed.
                        if (this.pool[i].dirY > 0) {
                            this.pool[i].dirY = -this.pool[i].dirY;
                            this.pool[i].baseSpeed = this.pool[i].speed;
                            this.pool[i].speed = this.pool[i].speed + source.speed + MathUtil.fixedMul(source.speed, sourceForce);
                        } else {
                            this.pool[i].speed = this.pool[i].baseSpeed + source.speed;
                        }
                    } else {
                        // Only types 0 and 1 score. Zeroing the score field means a later blast or
                        // collision adds nothing for the same drop.
                        if (spriteIndex < 2) {
                            this.score += GameScene3.extractBits(this.pool[i].packed, 251658240, 24);
                            this.pool[i].packed =
                                    GameScene3.insertBits(this.pool[i].packed, 0, 251658240, 24);
                            this.hitCount++;
                        }

                        this.pool[i].dirX = 0;
                        this.pool[i].dirY = 0;
                        this.pool[i].anim.setSheet(this.atlas);
                        this.pool[i].dying = true;
                        this.loadTextAnim("explosion", this.pool[i], this.atlas);
                        this.pool[i].hittable = false;
                    }
                } else if (!sourceMovesAway && this.pool[i].posY < source.posY) {
                    if (spriteIndex < 2) {
                        this.score += GameScene3.extractBits(this.pool[i].packed, 251658240, 24);
                        this.pool[i].packed = GameScene3.insertBits(this.pool[i].packed, 0, 251658240, 24);
                        this.hitCount++;
                    }

                    // The direction comes from the pixel offset between the drop and the source.
                    // Setting baseSpeed to the boosted speed keeps handleInput's recovery from
                    // slowing the drop.
                    GameScene3.normalizeVelocity(
                            this.pool[i], this.pool[i].posX - source.posX >> 16, this.pool[i].posY - source.posY >> 16);
                    this.pool[i].speed = this.pool[i].speed + source.speed;
                    this.pool[i].baseSpeed = this.pool[i].speed;
                    this.loadTextAnim(destroyedSpriteNames[spriteIndex], this.pool[i], this.atlas);
                    this.pool[i].hittable = false;
                }
            }
        }

        // Checked after every blast, so the unlock call repeats while hitCount stays at 10 or
        // more.
        if (this.hitCount >= 10) {
            Game.unlockAchievement(16384);
        }
    }

    /**
     * Moves the duck each frame and copies its x into playerX. When unfrozen, the duck heads for
     * the screen centre and swaps to a new sprite whenever spawnCountdown runs out. When frozen,
     * it goes through three stages: freezeStep climbs to 12 while random targets are picked, then
     * the duck roams until duckTimer reaches freezeDuration, then freezeStep counts back to 0 and
     * the freeze ends.
     */
    private void turn(int delta) {
        GameScene3.applyAnimation(this.duck, this.atlas);
        this.duckWaves.setLoop(false);
        if (this.duckFrozen) {
            // freezeStarted stays false until the ramp ends, so a repeat freeze that clears it
            // makes the ramp resume from the current freezeStep. duckTimer is cleared at each ramp
            // step, so the roaming time is counted from the end of the ramp.
            if (!this.freezeStarted && this.freezeStep / 3 < 4) {
                this.freezeStep = this.freezeStep + 1;
                this.setFrame(this.freezeStep / 3);
                this.duckTimer = 0;
                this.duckTargetX = MathUtil.randomRange(0, this.screenWidth);
                this.duckWaves.play("duckice");
                this.duckWaves.setLoop(false);
            } else if (this.duckTimer < this.freezeDuration) {
                this.freezeStarted = true;
                // moveTowards returns true when the duck reaches its target or a screen edge. The
                // next target is then the edge in the duck's current direction, so the duck keeps
                // sweeping from side to side.
                if (this.moveTowards(this.duck, delta, this.duckTargetX, this.playerY >> 16, true)) {
                    if (this.duck.dirX > 0) {
                        this.duckTargetX = this.screenWidth;
                    } else {
                        this.duckTargetX = 0;
                    }
                }
            } else if (this.freezeStep == 0) {
                this.duckFrozen = false;
                this.freezeStarted = false;
                this.duckWaves.play("duckwaves");
                this.duckWaves.setLoop(false);
                this.loadTextAnim("seamine", this.seaMine, this.atlas);
            } else {
                --this.freezeStep;
                this.setFrame(this.freezeStep / 3);
            }
        } else {
            this.moveTowards(this.duck, delta, this.screenWidth >> 1, this.playerY >> 16, true);
            if (this.spawnCountdown < 0) {
                int spriteIndex;
                // When MathUtil.random(100) is below 50, a sprite from index 1 up is chosen;
                // otherwise sprite 0 is restored.
                if (MathUtil.random(100) < 50) {
                    spriteIndex = MathUtil.randomRange(1, duckSpriteNames.length);
                } else {
                    spriteIndex = 0;
                }

                this.loadTextAnim(duckSpriteNames[spriteIndex], this.duck, this.atlas);
                this.spawnCountdown = 1000;
            }
        }

        this.playerX = this.duck.posX;
    }

    /**
     * Enters a heli state and does its one-time setup. State 1 places the heli above the screen
     * centre, heading down with the belly animation. State 2 starts a patrol: it resets heliTimer,
     * frees any smoke particle and picks the next grid column to the right. State 8 brings the
     * heli back in from above with heli1. State 16 gives it bombLoad hit points and unlocks one
     * more pattern. State 32 stops the shake.
     */
    private void setHeliState(int newState) {
        this.heliState = newState;
        switch (this.heliState) {
            case 1:
                this.heli.posX = this.screenWidth >> 1 << 16;
                this.loadTextAnim("helibelly", this.heli, this.atlas);
                this.heli.posX = this.screenWidth >> 1 << 16;
                this.heli.posY = -this.heli.heightFx;
                this.heli.dirX = 0;
                this.heli.dirY = 1;
                break;
            case 2:
                this.heliTimer = 0;
                this.heli.dirX = 1;
                this.heliDir = 1;
                // Example: heli x 137 with firstCellX 20 and cellWidth 39 gives column 3, so
                // mapCol becomes 4 unless 3 is already the last column. Because dirX was just set
                // to 1, the else branch is not taken here.
                int column = ((this.heli.posX >> 16) - this.firstCellX) / this.cellWidth;
                if (this.heli.dirX > 0) {
                    this.mapCol = column + 1 >= this.mapCols ? column : column + 1;
                } else {
                    this.mapCol = column;
                }

                if (this.heli.packed != -1) {
                    this.particles.release(this.heli.packed);
                    this.heli.packed = -1;
                }
                break;
            case 4:
                break;
            case 8:
                this.loadTextAnim("heli1", this.heli, this.atlas);
                this.heli.posX = this.screenWidth >> 1 << 16;
                this.heli.posY = -this.heli.heightFx;
                this.heli.dirX = 1;
                break;
            case 16:
                this.heli.hitPoints = this.bombLoad;
                // Unlocks one more pattern per attack, up to patternCount.
                if (++this.patternIndex > this.patternCount) {
                    this.patternIndex = this.patternCount;
                }

                this.triggerEvent(32, this.atlas, null);
                break;
            case 32:
                this.shakeTimer = 0;
        }
    }

    /**
     * Advances the heli state machine each frame. State 1 descends until posY reaches pivotY
     * pixels; 2 patrols the grid, dropping where dropMap allows; 4 climbs off screen and waits for
     * every drop to clear; 8 flies back in; 16 fights enemies and launches patterns; 32 climbs
     * away and, once all drops have cleared, applies the wave's difficulty increase. Afterwards
     * the smoke particle is moved to follow the heli.
     */
    private void updateHeli(int delta) {
        GameScene3.applyAnimation(this.heli, this.atlas);
        switch (this.heliState) {
            case 1:
                if (this.heli.posY < this.heli.pivotY << 16) {
                    this.heli.posY += this.heli.speed * delta / 1000 << 16;
                    // Clamped so the heli stops exactly at its pivot height before state 2 begins.
                    if (this.heli.posY > this.heli.pivotY << 16) {
                        this.heli.posY = this.heli.pivotY << 16;
                    }
                } else {
                    this.setHeliState(2);
                }
                break;
            case 2:
                if (this.heliTimer > this.heliMaxTime) {
                    this.setHeliState(4);
                    break;
                } else {
                    int column = this.firstCellX + this.mapCol * this.cellWidth;
                    // The pixels the heli moves this frame. The heli counts as over a column when
                    // it is strictly within that distance of it, so each column is caught once per
                    // pass. Example: speed 50 and delta 40 give 2, so x 136 matches the column at
                    // 137. With a step of 0, no column matches on that frame.
                    int step = (this.heli.speed * delta / 1000 << 16) >> 16;
                    int heliX = this.heli.posX >> 16;
                    if (heliX > column - step && heliX < column + step) {
                        int slot;
                        // A drop needs a positive dropMap cell for the current wave row and
                        // column, the launch check against maxLaunches to pass, and a free slot
                        // index above -1.
                        if (LevelData.dropMap[this.mapRow][this.mapCol] > 0
                                && this.pool.length - GameScene3.countActive(this.pool, 0, this.pool.length)
                                < this.maxLaunches
                                && (slot = GameScene3.indexOfInactive(this.pool, 0)) > -1) {
                            this.spawnDrop(
                                    this.pool[slot], this.heli.posX, this.heli.posY, this.dropSpeed, -1);
                        }

                        // mapCol bounces between the ends of the row, so the heli sweeps back and
                        // forth across the grid.
                        if (this.mapCol >= this.mapCols - 1) {
                            this.heliDir = -1;
                        } else if (this.mapCol <= 0) {
                            this.heliDir = 1;
                        }

                        this.mapCol += this.heliDir;
                    }

                    // In state 2, moveHeli keeps the heli within the screen and turns it at the
                    // edges.
                    this.moveHeli(delta);
                    break;
                }
            case 4:
                // Climbs until the heli's bottom edge is at or above the top of the screen, then
                // waits until allInactive reports that the pool is empty.
                if (this.heli.posY + this.heli.heightFx >> 16 > 0) {
                    this.heli.posY += -(this.heli.speed * delta / 1000 << 16);
                } else if (this.allInactive(this.pool)) {
                    this.setHeliState(8);
                    break;
                }
                break;
            case 8:
                // Flies in from above until posY reaches heightFx; then the attack starts.
                if (this.heli.posY - this.heli.heightFx < 0) {
                    this.heli.posY += this.heli.speed * delta / 1000 << 16;
                } else {
                    this.setHeliState(16);
                    break;
                }
                break;
            case 16: {
                this.moveHeli(delta);
                if (this.shakeTimer > 0) {
                    this.shakeTimer = this.shakeTimer - 1;
                }

                // Only the first overlapping enemy is taken each frame. It is removed, the screen
                // shakes for 10 frames, and the heli loses one hit point.
                Actor hit = null;
                int left = (this.heli.posX >> 16) - this.heli.pivotX;
                int top = (this.heli.posY >> 16) - this.heli.pivotY;

                for (int i = 0; i < this.enemyPool.length; ++i) {
                    if (this.enemyPool[i] != null
                            && this.enemyPool[i].active
                            && GameScene3.rectOverlap(
                            left,
                            top,
                            this.heli.width,
                            this.heli.height,
                            (this.enemyPool[i].posX >> 16) - this.enemyPool[i].pivotX,
                            (this.enemyPool[i].posY >> 16) - this.enemyPool[i].pivotY,
                            this.enemyPool[i].width,
                            this.enemyPool[i].height)) {
                        hit = this.enemyPool[i];
                        break;
                    }
                }

                if (hit != null) {
                    hit.active = false;
                    this.shakeTimer = 10;
                    // The first hit allocates a smoke particle and stores its handle in
                    // heli.packed, and later hits only call setValue on it. If allocate gives -1,
                    // the heli is left without smoke.
                    if (this.heli.packed == -1) {
                        this.heli.packed = this.particles.allocate();
                        if (this.heli.packed != -1) {
                            this.particles.startEffect(
                                    this.heli.packed, 1, this.smokeEffects, smokeParticleNames);
                            // Particle y is measured from the bottom of the screen: the screen
                            // height minus the heli's bottom edge, all in fixed point.
                            this.particles.setPosition(
                                    this.heli.packed, this.heli.posX, (this.screenHeight << 16) - (this.heli.posY + (this.heli.heightFx - (this.heli.pivotY << 16))));
                            this.particles.setParam(this.heli.packed, 3, 1000);
                        }
                    } else {
                        this.particles.setValue(this.heli.packed, 1);
                    }

                    this.heli.hitPoints--;
                }

                // A new round starts only once every pool slot is inactive. A beaten heli that is
                // fully inside the screen leaves for state 32 and releases one type 6 drop; a heli
                // with hit points left launches a random pattern instead.
                if (this.allInactive(this.pool)) {
                    if (this.heli.hitPoints <= 0
                            && this.heli.posX - (this.heli.pivotX << 16) > 0
                            && this.heli.posX + (this.heli.widthFx - (this.heli.pivotX << 16)) < this.screenWidth << 16) {
                        this.setHeliState(32);
                        int slot = GameScene3.indexOfInactive(this.pool, 0);
                        if (slot > -1) {
                            this.spawnDrop(
                                    this.pool[slot], this.heli.posX, this.heli.posY, this.launchSpeed, 6);
                        }
                    } else if (this.heli.hitPoints > 0) {
                        // Each pattern entry is 12 bytes. Byte 0 is a column and byte 2 a row,
                        // both converted to cell centres, and the drop type is one of the bytes
                        // from offset 8, chosen by randomRange(0, 4). Entries beyond the free
                        // slots are skipped.
                        int pattern = MathUtil.randomRange(0, this.patternIndex);
                        int lowest = 0;

                        for (int i = 0; i < this.patternLengths[pattern]; ++i) {
                            int slot;
                            if ((slot = GameScene3.indexOfInactive(this.pool, 0)) > -1) {
                                int dropX =
                                        (this.patternData[pattern][i * 12] & 255)
                                                * this.tileMap.cellWidth
                                                + (this.tileMap.cellWidth >> 1);
                                int dropY =
                                        (this.patternData[pattern][i * 12 + 2] & 255)
                                                * this.tileMap.cellHeight
                                                + (this.tileMap.cellHeight >> 1);
                                this.spawnDrop(
                                        this.pool[slot],
                                        dropX << 16,
                                        dropY << 16,
                                        this.launchSpeed,
                                        this.patternData[pattern][i * 12 + 8 + MathUtil.randomRange(0, 4)]);
                                // lowest tracks the largest y used. Subtracting it from every slot
                                // below puts the lowest entry at y 0 and lifts the rest above it,
                                // keeping the pattern's shape. Example: cellHeight 16 with rows 2
                                // and 5 gives y 40 and 88, and subtracting 88 leaves -48 and 0.
                                if (dropY << 16 > lowest) {
                                    lowest = dropY << 16;
                                }
                            }
                        }

                        // Lift the whole pattern above the screen
                        for (int i = 0; i < this.pool.length; i++) {
                            this.pool[i].posY -= lowest;
                        }
                    }
                }
                break;
            }
            case 32:
                // Leaves upward as in state 4. Once all drops have cleared, the next wave starts
                // at state 1 with harder values and the next dropMap row.
                if (this.heli.posY + this.heli.heightFx >> 16 > 0) {
                    this.heli.posY += -(this.heli.speed * delta / 1000 << 16);
                } else if (this.allInactive(this.pool)) {
                    this.setHeliState(1);
                    // Each value moves by a fixed step and is clamped. For example, maxLaunches
                    // goes from 4 to 6 and is clamped to 5, and dropSpeed climbs from 7 to its cap
                    // of 15 after four waves.
                    if ((this.maxLaunches += 2) > 5) {
                        this.maxLaunches = 5;
                    }

                    if ((this.dropSpeed += 2) > 15) {
                        this.dropSpeed = 15;
                    }

                    if ((this.launchSpeed += 2) > 15) {
                        this.launchSpeed = 15;
                    }

                    if ((this.nextRaiseTime += 750) < -50) {
                        this.nextRaiseTime = 100;
                    }

                    // Hit points for new drops grow by powerStep per type each wave, up to
                    // maxPower.
                    for (int i = 0; i < this.powerLevels.length; i++) {
                        this.powerLevels[i] += LevelData.powerStep[i];
                        if (this.powerLevels[i] > LevelData.maxPower[i]) {
                            this.powerLevels[i] = LevelData.maxPower[i];
                        }
                    }

                    this.duck.speed += 10;
                    if (this.duck.speed > 40) {
                        this.duck.speed = 40;
                    }

                    if ((this.pickupChance += 5) > 100) {
                        this.pickupChance = 100;
                    }

                    // The intervals shrink by 10 ms per wave down to their floors, so
                    // barrelInterval needs 100 waves to go from 3000 to 2000.
                    if ((this.barrelInterval -= 10) < 2000) {
                        this.barrelInterval = 2000;
                    }

                    if ((this.barrelChance += 5) > 50) {
                        this.barrelChance = 50;
                    }

                    if ((this.shipInterval -= 10) < 1000) {
                        this.shipInterval = 1000;
                    }

                    if ((this.shipChance += 5) > 20) {
                        this.shipChance = 20;
                    }

                    if ((this.flakeInterval -= 10) < 1000) {
                        this.flakeInterval = 1000;
                    }

                    // flakeChance goes from 1 to 6 and then reaches its cap of 10 on the second
                    // wave.
                    if ((this.flakeChance += 5) > 10) {
                        this.flakeChance = 10;
                    }

                    if ((this.bombInterval -= 10) < 1000) {
                        this.bombInterval = 1000;
                    }

                    // bombChance is forced to 0 after the first completed wave, so rolled drops
                    // can no longer become type 5; patterns can still place that type through
                    // typeOverride.
                    if (this.bombChance > 0) {
                        this.bombChance = 0;
                    }

                    if ((this.seaMine.speed += 5) > 50) {
                        this.seaMine.speed = 50;
                    }

                    if ((this.mineInterval -= 15) < 100) {
                        this.mineInterval = 100;
                    }

                    if ((this.mineChance += 5) > 40) {
                        this.mineChance = 40;
                    }

                    if ((this.freezeDuration += 500) > 7000) {
                        this.freezeDuration = 7000;
                    }

                    if ((this.heli.speed += 10) > 100) {
                        this.heli.speed = 100;
                    }

                    if ((this.bombLoad += 5) > 100) {
                        this.bombLoad = 100;
                    }

                    // Reset each wave to the same 20000 ms that update starts with.
                    this.heliMaxTime = 20000;
                    // mapRow wraps to 0 after the last dropMap row, so the wave rows repeat.
                    if (++this.mapRow >= this.mapRows) {
                        this.mapRow = 0;
                    }

                    this.spawnBurst();
                }
                break;
            // Any state outside the six, including the 0 that update sets, starts the descent.
            default:
                this.setHeliState(1);
        }

        // Keeps the smoke attached to the heli every frame, using the same bottom-up y as when the
        // smoke was created.
        if (this.heli.packed != -1) {
            this.particles.setPosition(
                    this.heli.packed, this.heli.posX, (this.screenHeight << 16) - (this.heli.posY + (this.heli.heightFx - (this.heli.pivotY << 16))));
        }
    }

    /**
     * Drives the heli toward a point one heli width beyond the screen edge it is heading for.
     * Screen bounds apply only in state 2, where the heli turns at the edges. In other states it
     * flies past the edge and turns only on reaching that point, where moveTowards flips dirX; the
     * matching heli1 or heli2 animation is then loaded.
     */
    private void moveHeli(int delta) {
        int oldDir = this.heli.dirX;
        this.moveTowards(this.heli, delta, oldDir > 0 ? this.screenWidth + (this.heli.widthFx >> 16) : -(this.heli.widthFx >> 16), this.heli.posY, this.heliState == 2);
        if (this.heli.dirX != oldDir && this.heliState != 2) {
            if (this.heli.dirX > 0) {
                this.loadTextAnim("heli1", this.heli, this.atlas);
            } else {
                this.loadTextAnim("heli2", this.heli, this.atlas);
            }
        }
    }

    /**
     * Moves an actor horizontally by speed * delta / 1000 pixels toward targetX, given in pixels.
     * It returns true when the actor reached the target, hit a screen edge with bounds on, or was
     * already there. Any overshoot is cut so the actor stops on the target. The edge test uses the
     * uncut next position and the actor's pivot and width; reaching an edge while moving toward it
     * reverses dirX and replaces the step.
     */
    private boolean moveTowards(Actor actor, int delta, int targetX, int fixedY, boolean bounds) {
        boolean touched = false;
        int fixedX = targetX << 16;
        if (actor.posX < fixedX) {
            actor.dirX = 1;
        } else if (actor.posX > fixedX) {
            actor.dirX = -1;
        } else if (actor.posX == fixedX) {
            // Standing exactly on the target flips the direction without moving, which is how
            // moveHeli turns the heli around.
            actor.dirX = -actor.dirX;
        }

        if (actor.posX != fixedX) {
            int dx = (actor.speed * delta / 1000 << 16) * actor.dirX;
            int nextX = actor.posX + dx;
            int leftEdge = nextX - (actor.pivotX << 16);
            int rightEdge = nextX + (actor.widthFx - (actor.pivotX << 16));
            if (actor.dirX < 0) {
                if (nextX < fixedX) {
                    // Example: posX 100 px, target 98 px and a step of -5 px give nextX 95, so dx
                    // becomes -5 - (95 - 98) = -2 and the actor lands on 98.
                    dx -= nextX - fixedX;
                    touched = true;
                }
            } else if (actor.dirX > 0 && nextX > fixedX) {
                dx -= nextX - fixedX;
                touched = true;
            }

            if (bounds) {
                if (leftEdge < 0) {
                    if (actor.dirX < 0) {
                        actor.dirX = 1;
                        // Example: pivot 10 px, posX 12 px and a step of -4 px give nextX 8 and
                        // leftEdge -2, so dx becomes 2 and the actor turns right.
                        dx -= leftEdge + dx;
                    }

                    touched = true;
                } else if (rightEdge > this.screenWidth << 16) {
                    if (actor.dirX > 0) {
                        actor.dirX = -1;
                        dx -= rightEdge + dx - (this.screenWidth << 16);
                    }

                    touched = true;
                }
            }

            actor.posX += dx;
        } else {
            touched = true;
        }

        return touched;
    }

    /**
     * Handles a hit between a player bomb (actor) and a drop (bulletActor). It returns 1 when the
     * drop was hittable and above the duck, and 0 otherwise. A type 6 drop is always collected as
     * a hat. Against a type 0 bomb: drop types 0 and 1 lose one hit point and bounce, or are
     * knocked away and scored on their last point; type 2 freezes the duck; 3 explodes; 5 halves
     * drop recovery for 10 s; 4 restores 2000 energy. A type 2 bomb freezes the duck on a type 2
     * drop and knocks away every other drop.
     */
    protected final int resolveCollision(Actor actor, Actor collisionActor, Actor bulletActor, boolean reverse) {
        boolean spawnEffect = false;
        boolean handled = false;
        int spriteIndex = GameScene3.extractBits(actor.packed, 15, 0);
        int bulletIndex = GameScene3.extractBits(bulletActor.packed, 15, 0);
        int ammoType = GameScene3.extractBits(bulletActor.packed, 65520, 4);
        // posY < duck.posY means the drop is still above the duck; drops below it are ignored.
        if (bulletActor.hittable && bulletActor.posY < this.duck.posY) {
            int slot;
            if (bulletIndex == 6) {
                this.score2++;
                bulletActor.active = false;
                this.triggerEvent(16, this.atlas, null);
            } else if (spriteIndex == 0) {
                if (bulletIndex != 0 && bulletIndex != 1) {
                    if (bulletIndex == 2) {
                        // A repeat freeze clears duckTimer and freezeStarted. turn then either
                        // restarts the roaming time or, if the thaw has already begun, ramps the
                        // freeze back up.
                        if (this.duckFrozen) {
                            this.duckTimer = 0;
                            this.freezeStarted = false;
                        }

                        this.duckFrozen = true;
                        this.loadTextAnim("seaminefrozen", this.seaMine, this.atlas);
                        bulletActor.active = false;
                        // A frost burst starts at the drop only when a slot is free and allocate
                        // returns a handle; its y is flipped to count from the bottom of the
                        // screen.
                        if ((slot = GameScene3.indexOfNegative(this.frostEffectIds)) > -1) {
                            this.frostEffectIds[slot] = this.particles.allocate();
                            if (this.frostEffectIds[slot] != -1) {
                                this.particles.startEffect(
                                        this.frostEffectIds[slot], 20, this.frostEffects, frostParticleNames);
                                this.particles.setPosition(this.frostEffectIds[slot], bulletActor.posX, (this.screenHeight << 16) - bulletActor.posY);
                                this.particles.setParam(this.frostEffectIds[slot], 3, 5000);
                                this.particles.setParam(
                                        this.frostEffectIds[slot], 4, 10 * this.screenHeight / 100);
                                this.particles.setFlag(this.frostEffectIds[slot], 1);
                                this.particles.setFlag(this.frostEffectIds[slot], 16);
                                this.particles.setFlag(this.frostEffectIds[slot], 2);
                            }
                        }
                    } else if (bulletIndex == 3) {
                        // dying keeps a second hit from restarting the explosion. Radius 80 with
                        // sourceMovesAway false destroys and scores nearby drops, and 65536 is 1.0
                        // in 16.16 form.
                        if (!bulletActor.dying) {
                            bulletActor.dying = true;
                            this.loadTextAnim("explosion", bulletActor, this.atlas);
                            bulletActor.anim.current().loops = 2;
                            this.explodeAround(bulletActor, 80, false, 65536);
                        }
                    } else if (bulletIndex == 5) {
                        // speedPercent 50 halves handleInput's per-frame recovery step;
                        // slowdownEnd is set to 10000 ms from now.
                        this.speedPercent = 50;
                        this.slowdownEnd = Game.now() + 10000L;
                        bulletActor.active = false;
                        this.endFlag++;
                    } else if (bulletIndex == 4) {
                        this.energy += 2000;
                        if (this.energy > 10000) {
                            this.energy = 10000;
                        }

                        bulletActor.active = false;
                    }
                } else {
                    // ammoType is the drop's remaining hit points. At 1, the drop takes the bomb's
                    // direction plus its speed and is scored. Otherwise it bounces up with its
                    // speed one below baseSpeed, so handleInput's recovery slows it, turns it and
                    // lets it fall again. Either way, one hit point is removed.
                    if (ammoType == 1) {
                        bulletActor.dirX = actor.dirX;
                        bulletActor.dirY = actor.dirY;
                        bulletActor.speed = bulletActor.speed + actor.speed;
                        bulletActor.baseSpeed = bulletActor.speed;
                        this.loadTextAnim(destroyedSpriteNames[bulletIndex], bulletActor, this.atlas);
                        spawnEffect = true;
                        bulletActor.hittable = false;
                    } else {
                        bulletActor.dirY = -bulletActor.dirY;
                        bulletActor.baseSpeed = bulletActor.speed;
                        --bulletActor.speed;
                    }

                    this.triggerEvent(4, null, null);
                    bulletActor.packed = GameScene3.insertBits(bulletActor.packed, --ammoType, 65520, 4);
                }
            } else if (spriteIndex == 2) {
                if (bulletIndex == 2) {
                    this.duckFrozen = true;
                    this.loadTextAnim("seaminefrozen", this.seaMine, this.atlas);
                    bulletActor.active = false;
                } else {
                    bulletActor.dirX = actor.dirX;
                    bulletActor.dirY = actor.dirY;
                    bulletActor.speed = bulletActor.speed + actor.speed;
                    bulletActor.baseSpeed = bulletActor.speed;
                    this.loadTextAnim(destroyedSpriteNames[bulletIndex], bulletActor, this.atlas);
                    spawnEffect = true;
                    bulletActor.hittable = false;
                }
            }

            if (spawnEffect) {
                // Points are taken from the score field and the field is zeroed, so a drop scores
                // at most once.
                this.score += GameScene3.extractBits(bulletActor.packed, 251658240, 24);
                bulletActor.packed = GameScene3.insertBits(bulletActor.packed, 0, 251658240, 24);
                if (!this.endFlagDirty) {
                    if (this.score == this.tickCount) {
                        Game.unlockAchievement(1024);
                        this.tickCount = 0;
                    }
                } else if (this.tickCount != 0) {
                    this.tickCount++;
                }
            }

            handled = true;
        }

        return (handled ? 1 : 0);
    }

    protected final void resetState() {
    }

    protected final void onReset() {
    }

    protected final boolean tryMove(Actor actor, int vx, int vy) {
        return false;
    }
}
