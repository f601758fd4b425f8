/*
 * Runs one playable scene: it loads a tile map and sprite sheets, updates and draws each frame,
 * and grades the round against three score thresholds. The loop is update(), which reads input,
 * moves enemies, shots and the hero in 16.16 fixed point and traces the aim path, then calls
 * tick(). tick() is a state machine: 0 shows the intro text, 3 shows the thresholds, 1 plays, 4
 * settles an award and 2 hands control back to the game. While playing, tick() advances the
 * helicopter dropper, the duck that carries the player, the sea mine and the life cycle of each
 * enemy. Collisions run through moveWithCollision, bounceOff, sweepBody and intersectsSegment,
 * which report the contact point through the shared hitX, hitY and hitDistance fields. The
 * no-argument constructor chains to the other two, and startLevel must run before update so that
 * initLevel has loaded the map, sprites and pools.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses hook in through onRoundEnd, onRestart, handleBallMove, countHit and handleHit. The
 * no-argument constructor is the one that creates the heli, duck, mine and slot state that
 * initLevel and tick rely on.
 */
class BaseScene {

    /**
     * Pixel offsets of the map relative to the screen. loadMap sets offsetY to centre the map
     * vertically and centerMap sets offsetX; drawMap applies only offsetY.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Tile size in pixels, copied from the map by loadMap. While it is 0 (before any load), the
     * pixel-to-tile helpers return 0 instead of dividing.
     */
    public int tileWidth = 0;
    public int tileHeight = 0;
    public int halfTileWidth = 0;
    public int halfTileHeight = 0;
    /**
     * Bounds that setTile and getTile check their coordinates against, copied from the map's
     * pixelWidth and pixelHeight.
     */
    private int mapWidthPx = 0;
    private int mapHeightPx = 0;
    public int tileEntryCount = 0;
    /**
     * Stays -1 until loadMap sets it to 0; setFrame then keeps it clamped between 0 and
     * frameCount.
     */
    private int frameIndex = -1;
    /**
     * Number of map animation frames, taken from mapWidth. It is the clamp limit in setFrame, and
     * initLevel uses frameCount - 5 as the number of enemy formations.
     */
    private int frameCount = 0;
    public int frameFlags = 0;
    public byte[] frameData = null;
    public TileMap tileMap = null;
    /**
     * Time value that advanceTiles compares with the map's lastUpdate to decide whether a tile
     * remap is due.
     */
    protected long lastTick = 0L;
    /**
     * Screen size in pixels. It is -1 until the three-argument constructor sets the fixed 176 x
     * 208 size.
     */
    public int screenWidth = -1;
    public int screenHeight = -1;
    public GameScreen game;
    /**
     * Round state read by tick: 0 intro text, 3 threshold message, 1 playing, 4 award result
     * pending, 2 handed back to the game.
     */
    public int state;
    public long startTime;
    public int score = 0;
    public boolean isNewRecord = false;
    private boolean firstPass = true;
    /**
     * Score thresholds set by resetState to 150, 200 and 300. checkUnlocks tests them from the
     * highest (bronzeThreshold) down.
     */
    public int goldThreshold = 0;
    public int silverThreshold = 0;
    public int bronzeThreshold = 0;
    /**
     * Bits 1, 2 and 4 mark gold, silver and bronze reached but not yet settled. handleRoundResult
     * then sets 8, 16 and 32 to mark each one settled, so checkUnlocks never fires the same award
     * twice.
     */
    public int awardMask = 0;
    /**
     * Countdown in milliseconds that starts at 10000. Barrels reaching the water and pickups of
     * kind 4 change it, and reaching 0 in state 1 ends the game.
     */
    public int timer;
    public int pendingBonus;
    public int cycle = 1;
    public int levelNumber;
    /**
     * Effect bits that playEffect has already shown, so each overlay appears only once per scene.
     */
    public int powerFlags;
    public SpriteSet spriteBank;
    private SpriteSet particleSprite = null;
    /**
     * Particle manager; slot ids come from allocate() and use -1 for "none".
     */
    public Direction particles;
    /**
     * waveTimer counts up on each idle updateWaves call, and the three arrow particles launch when
     * it equals waveDelay. A delay of 0 never launches.
     */
    private int waveDelay = 0;
    private int waveTimer = 0;
    public boolean waveActive;
    /**
     * 75% of the screen height in 16.16; it is both the particles' spread parameter and their rise
     * per second.
     */
    private int spreadRadius;
    private Projection emitterPath;
    /**
     * Three particle slot ids for the arrow row, set to -1 once released.
     */
    private int[] particleIds;
    /**
     * 16.16 x of the centre of the first of the three arrows, computed by initSprites.
     */
    private int particleStartX;
    private int particleSpacing = 0;
    private static final String[] arrowNames = {
            "arrow1_1", "arrow1_2", "arrow1_3",
            "arrow1_4", "arrow1_5", "arrow1_6",
            "arrow1_7", "arrow1_8", "arrow1_9"
    };
    /**
     * blinkPhase cycles from 0 to 19 and offsets the aim dots. tickAccumulator collects elapsed
     * time until 50 is reached, then steps the phase.
     */
    private int tickAccumulator;
    private int blinkPhase;
    /**
     * Launch point in 16.16. updateDuck copies the duck's x into playerX every tick, so the
     * launcher rides on the duck.
     */
    public int playerX;
    public int playerY;
    public int scrollSpeed;
    public Body hero;
    /**
     * heroSpeed is pixels per second in 16.16. heroInput is -65536, 0 or 65536 (left, none, right)
     * and multiplies it in moveCamera.
     */
    public int heroSpeed;
    public int heroInput;
    /**
     * Aim angle in degrees times 256, so heroAngle / 256 gives whole degrees; resetAngle sets
     * 0x10e00, which is 270 * 256.
     */
    public int heroAngle;
    public long heroLockUntil;
    /**
     * Steering rate in degrees per second. rotateHero receives (steerStep << 8) * dt / 1000; with
     * resetState's 130 and dt 50 that is 1664, or 6.5 degrees.
     */
    public int steerStep;
    /**
     * Aim direction as a 16.16 unit vector, recomputed from heroAngle by rotateHero.
     */
    private int dirX;
    private int dirY;
    /**
     * Pools reused in place: balls are the player's shots and enemies are the dropped bodies. Free
     * entries have active == false.
     */
    public Body[] balls;
    public Body[] enemies;
    /**
     * Bit set that selects behaviour paths in update, bounceOff and rotateHero. initLevel sets
     * 66370 (0x10342), which turns on the 0x10000, 0x200, 0x100 and 0x40 paths.
     */
    public int levelMode;
    /**
     * levelFlags[2] holds the wall bits: 1, 2, 4 and 8 for shot bounces in bounceOff, 0x10 to 0x80
     * for enemy bounces in bounceWalls, and 0x100 for angle reflection.
     */
    public int[] levelFlags;
    private int[] lastPathX;
    private int[] lastPathY;
    private int pathCount;
    /**
     * Aim path points as x, y pairs in 16.16; the ten entries hold the five points that update
     * traces at most.
     */
    private int[] pathPoints;
    private int trailStart;
    private int playfieldWidth;
    private int trailEnd;
    public int playfieldHeight;
    /**
     * Percent applied to enemy speeds. A kind 5 pickup drops it to 50 until freezeUntil, after
     * which update restores 100.
     */
    public int enemySpeedPct;
    public long freezeUntil;
    /**
     * Fire rate limit. A cooldown of -1 means no limit; otherwise the next shot waits until
     * mineNextTime.
     */
    private long mineNextTime;
    private long mineCooldown;
    /**
     * Reused copy of a hit enemy, so that handleHit can run on it without changing the real body
     * when bounceOff is only probing.
     */
    private Body scratchBody;
    public SpriteSet sheetB;
    public SpriteSet spriteSheet;
    public SpriteSet seaSprite;
    public SpriteAnimator texts;
    /**
     * 1 while the round runs and 2 once the deadline or kill limit has ended it.
     */
    public int roundState;
    /**
     * Absolute end time of the round, or -1 for none; for levelMode 84808 it is set 45 seconds
     * ahead.
     */
    private long roundDeadline;
    public long roundEndTime;
    private int restartCount;
    public int killCount;
    /**
     * A kill limit of -1 disables the kill-count ending in update.
     */
    public int killLimit;
    public long bannerUntil;
    public boolean bannerShown;
    public long waveStartTime;
    public boolean tripleShot;
    public long bonusUntil;
    public long lastHitTime;
    public long nextSpawnTime;
    public long timeoutAt;
    /**
     * Counts ticks that the ship slot has stayed empty; tick refills the slot once it exceeds 2.
     */
    private int idleTicks;
    /**
     * 16.16 offset of the ship slot from the player, recomputed each tick as 16 px to one side
     * against the aim and 16 px down.
     */
    private int shipOffsetX;
    private int shipOffsetY;
    /**
     * Pixel point 100 px along the aim direction, where drawWorld draws frame 54.
     */
    private int hudX;
    private int hudY;
    /**
     * Half the width of sheet frame 0, used for the player's box and the line ends in drawWorld.
     */
    private int halfBodyWidth;
    /**
     * Shared output of intersectsSegment and sweepBody: contact point in pixels and squared pixel
     * distance from the mover. bounceOff reads these right after each call.
     */
    public int hitX;
    public int hitY;
    private int hitDistance;
    /**
     * Counts kind 5 pickups. While it equals 3, every update fires key action 131072.
     */
    public int mineCount;
    /**
     * Set when playEffect opens a new overlay and cleared at the start of each update; handleHit
     * uses it to choose how bonusStep moves.
     */
    public boolean hintShown;
    /**
     * Score that triggers key action 1024 in handleHit; 0 turns that check off.
     */
    public int bonusStep;

    /**
     * Name tables indexed by the kind held in the low four bits of body.data. spawnBody draws
     * kinds 4 and 5 from spriteBank frames, so normalNames is not consulted for them.
     */
    private static final String[] normalNames = {
            "barrel1normal", "barrel2normal", "flake", "bomb", "", "", "hat"
    };
    private static final String[] destroyedNames = {
            "barrel1destroyed", "barrel2destroyed", "flake", "bomb", "", "", "hat"
    };
    private static final String[] splashNames = {
            "barrel1splash", "barrel2splash", "flakesplash", "bombsplash", "splash", "splash", "hatsplash"
    };
    private static final String[] iceNames = {
            "barrel1ice", "barrel2ice", "flakeice", "bombice", "icesplash", "icesplash", "hatice"
    };
    /**
     * Starting health per kind, copied from LevelData.baseHealth. advanceTimers raises each entry
     * by LevelData.healthStep up to LevelData.maxHealth.
     */
    private int[] enemyTypeOrder;
    private static String[] duckNames = {
            "duck", "duck1", "duck2", "duck3"
    };
    private static int duckIndex = 0;
    /**
     * Millisecond accumulators advanced in tick state 1. timerA must be above 0 before spawnBody
     * picks special kinds, and timerB times heli phase 2 against maxTimer. timerC, D, E and F are
     * compared in spawnBody with flakeInterval, bombInterval, hatInterval and splashInterval.
     * timerG is compared with mineInterval and timerH with thawLimit.
     */
    private int timerA;
    private int timerB;
    private int timerC;
    private int timerD;
    private int timerE;
    private int timerF;
    private int timerG;
    private int timerH;
    /**
     * Most enemies allowed active at once while the heli drops them in phase 2.
     */
    private int maxSpawn;
    /**
     * Percent of the screen width per second given as speed to bodies dropped in phase 2.
     */
    private int dropCount;
    /**
     * Percent of the screen width per second given as speed to formation bodies and to the kind 6
     * body dropped after the heli is beaten.
     */
    private int barrelDamage;
    private int flakeScore;
    /**
     * Percent chances, rolled against randomRange(0, 100), and matching millisecond intervals.
     * spawnBody and tick decide which pairs go together, and advanceTimers moves each value toward
     * its cap.
     */
    private int flakeChance;
    private int flakeInterval;
    private int bombChance;
    private int bombInterval;
    private int hatChance;
    private int hatInterval;
    private int splashChance;
    private int splashInterval;
    private int iceBonus;
    private int mineInterval;
    private int mineChance;
    /**
     * Length of heli phase 2 in milliseconds before the heli rises away.
     */
    private int maxTimer;
    /**
     * Shots the heli must take in phase 16; setHeliPhase copies it into heliBody.hits.
     */
    private int ballRate;
    /**
     * Scoring kinds destroyed by explodeArea. From 10 onward, each explodeArea call fires key
     * action 16384.
     */
    private int explodeCount;
    /**
     * Milliseconds until updateDuck may pick another duck sprite.
     */
    private int duckTimer;
    /**
     * Heli phase as a single bit: 1, 2, 4, 8, 16 or 32. drawWorld tests heliPhase & 56 to draw it
     * behind the enemies in phases 8, 16 and 32.
     */
    private int heliPhase;
    /**
     * heliBody.data holds the smoke particle slot, or -1 when there is none.
     */
    private Body heliBody;
    private int shakeTicks;
    /**
     * The duck the launcher rides on. It is static, so every instance shares one body and
     * initLevel gives it a new animator.
     */
    private static Body ghostBody = new Body();
    private SpriteAnimator waveEffect;
    private SpriteAnimator penguinEffect;
    private Body mineBody;
    /**
     * The ship slot sitting at the player plus shipOffset. While active it holds the next object
     * that a shot will take on.
     */
    private Body shipBody;
    /**
     * Set when key 8 is pressed with ammo. The next refill of the ship slot then loads kind 2
     * instead of kind 0.
     */
    private boolean paused;
    private int ammo;
    /**
     * Freeze state: freezeStep climbs to 12 and back, the map frame is freezeStep / 3, thawing
     * marks the patrol stage, and thawLimit is how long that stage lasts in milliseconds.
     */
    private boolean frozen;
    private boolean thawing;
    private int freezeStep;
    private int thawLimit;
    /**
     * Pixel x the duck steers toward while frozen; updateDuck swaps it to a screen edge whenever
     * it is reached.
     */
    private int duckX;
    /**
     * Drop pattern state: frameWrap is the number of LevelData.patterns rows, columnCount the
     * entries per row, and frameCursor the current row. columnIndex is the column the heli is
     * heading to, and columnStartX plus columnSpacing give each column's pixel x.
     */
    private int frameWrap;
    private int columnCount;
    private int columnSpacing;
    private int columnStartX;
    private int frameCursor;
    private int columnIndex;
    /**
     * Column step of +1 or -1; it reverses at either end so the columns are visited back and
     * forth.
     */
    private int heliDir;
    /**
     * Enemy formations read from map animation frames 5 onward. levelSizes holds records per
     * formation (12 bytes each), and levelIndex caps which formations may be picked.
     */
    private int levelCount;
    private int levelIndex;
    private int[] levelSizes;
    private byte[][] levelData;
    private static final String[] smokeNames = {
            "smokeparticle"
    };
    private static final String[] frostNames = {
            "frostparticle"
    };
    private Projection particleProjection;
    private Projection spiralProjection;
    /**
     * Particle slots of frost bursts, -1 when free. indexOfNegative finds a free slot, and tick
     * releases slots that are no longer active.
     */
    private int[] slotIds;

    /**
     * Releases any previous map before loading, so calling this again swaps maps without keeping
     * two loaded.
     */
    public final void loadMap(String mapA, String mapB, String mapC) {
        if (tileMap != null) {
            tileMap.release();
            tileMap = null;
        }
        tileMap = new TileMap();
        frameIndex = 0;
        tileMap.load(mapA, mapB, null);
        frameCount = tileMap.mapWidth;
        tileWidth = tileMap.tileWidth;
        tileHeight = tileMap.tileHeight;
        halfTileWidth = tileWidth >> 1;
        halfTileHeight = tileHeight >> 1;
        mapWidthPx = tileMap.pixelWidth;
        mapHeightPx = tileMap.pixelHeight;
        tileEntryCount = tileMap.entryCount;
        // Subtraction binds tighter than the shift, so this is (pixelHeight - screenHeight) / 2; a
        // 240 px block on the 208 px screen gives 16.
        offsetY = tileMap.pixelHeight - screenHeight >> 1;
    }

    /**
     * Tile animation step: once the map's lastUpdate is before lastTick, it schedules the next
     * step remapOffset later. Only when resetTiles is true does it rewrite each tile index through
     * the remap table.
     */
    public final void advanceTiles(boolean resetTiles) {
        if (tileMap != null) {
            TileMap map = tileMap;
            long now = lastTick;
            boolean reset = resetTiles;
            long nowTime = now;
            TileMap map1 = map;
            // A map without a remap table never animates.
            if (map.remap != null && map1.lastUpdate < nowTime) {
                map1.lastUpdate = nowTime + map1.remapOffset;
                // tick passes !frozen here, so while frozen the schedule still moves on but tiles
                // keep their indices.
                if (reset) {
                    for (int i = 0; i < map1.entryCount; i++) {
                        short index = map1.tileIndex[i];
                        short mapped;
                        // A remap entry of -1 keeps that tile's index unchanged.
                        if ((mapped = map1.remap[index]) != -1) {
                            map1.tileIndex[i] = mapped;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws at the given x and at offsetY, so the map stays vertically centred on screen.
     */
    public final void drawMap(Graphics graphics, int x, int y) {
        if (tileMap != null) {
            int drawY = 0 + offsetY;
            tileMap.draw(graphics, x, drawY);
        }
    }

    /**
     * Selects a map animation frame and caches its bytes and index. updateDuck calls it with
     * freezeStep / 3 to show the freeze stages 0 to 4.
     */
    public final void setFrame(int frame) {
        int clamped = MathUtil.clamp(frame, 0, frameCount);
        frameIndex = clamped;
        tileMap.frameIndex = clamped;
        frameData = tileMap.getAnimFrames(frameIndex);
        frameFlags = tileMap.getAnimIndex(frameIndex);
    }

    public final int frameTotalCount() {
        return frameCount;
    }

    public final void setTile(int x, int y, int type) {
        // Coordinates outside the stored bounds are ignored without error.
        if (x >= 0 && x < mapWidthPx && y >= 0 && y < mapHeightPx) {
            tileMap.setTile(x, y, type);
        }
    }

    public final void setTileAtPixel(int x, int y, int type) {
        // Pixel to tile by integer division, e.g. x = 37 with 16 px tiles gives column 2. Skipped
        // while the tile size is 0 so nothing divides by zero before a map is loaded.
        if (tileWidth > 0 && tileHeight > 0) {
            setTile(x / tileWidth, y / tileHeight, type);
        }
    }

    /**
     * Returns 0 for coordinates outside the bounds, so callers cannot tell "outside" from a tile
     * of type 0.
     */
    public final int getTile(int x, int y) {
        int type = 0;
        if (x >= 0 && x < mapWidthPx && y >= 0 && y < mapHeightPx) {
            type = tileMap.getTileType(x, y);
        }
        return type;
    }

    public final int getTileAtPixel(int x, int y) {
        int type = 0;
        if (tileWidth > 0 && tileHeight > 0) {
            type = getTile(x / tileWidth, y / tileHeight);
        }
        return type;
    }

    public final int toTileX(int x) {
        if (tileWidth > 0) return x / tileWidth;
        return 0;
    }

    public final int toTileY(int y) {
        if (tileHeight > 0) return y / tileHeight;
        return 0;
    }

    public final void centerMap() {
        TileMap map1 = tileMap;
        int width = screenWidth;
        TileMap map2 = map1;
        // Same centring as offsetY: (pixelWidth - screenWidth) / 2.
        offsetX = map1.pixelWidth - width >> 1;
    }

    public final void initSprites() {
        // The power-up bank loads only once. The particle sprite, manager and emitter path are
        // rebuilt on every call.
        if (spriteBank == null) {
            spriteBank = new SpriteSet(game);
            spriteBank.load("/pu.png", "/pu.dat");
            spriteBank.centerOrigin(34);
        }
        particleSprite = new SpriteSet(GameScreen.instance);
        particleSprite.load("/ptcl.png", "/ptcl.dat", "/ptcl.ani");
        particleSprite.shift(particleSprite.originX / 2, particleSprite.originY / 2);
        particles = new Direction(particleSprite);
        emitterPath = new Projection(360, 90, screenHeight * 200 / 100);
        emitterPath.setOrigin(Direction.DEFAULT_ANCHOR, -90);
        particleIds = new int[3];
        // Lays three arrow frames in a centred row with gaps of one sixth of a frame width. With
        // 30 px frames the gap is 5, the row is 100 px, (176 - 100) / 2 = 38, and adding half a
        // frame gives 53 as the first centre before the shift to 16.16.
        particleSpacing = particleSprite.getWidth(particleSprite.frameCount) / 6;
        particleStartX = particleSprite.getWidth(particleSprite.frameCount) * 3 + 2 * particleSpacing;
        particleStartX = screenWidth - particleStartX >> 1;
        particleStartX += particleSprite.getWidth(particleSprite.frameCount) >> 1;
        particleStartX <<= 16;
        // 208 * 75 / 100 = 156 px, stored in 16.16.
        spreadRadius = 75 * screenHeight / 100 << 16;
    }

    /**
     * Forces the play state with the timer at 0, so the next tick reaches showGameOver unless
     * checkUnlocks first moves to state 4. With scored set, the score lands one point above
     * goldThreshold.
     */
    public final void resetRound(boolean scored) {
        state = 1;
        timer = 0;
        if (scored) score = goldThreshold + 1;
        game.overlay.reset();
    }

    public final void setWaveDelay(int delay) {
        // Starting the timer equal to the delay makes the next idle updateWaves call launch at
        // once.
        waveDelay = delay;
        waveTimer = waveDelay;
    }

    public final void updateWaves() {
        if (!waveActive) {
            // After a launch waveTimer restarts at 1, so a delay of 1 (initLevel's value) launches
            // again on the first idle call after the previous wave ends.
            if (waveDelay != 0 && waveTimer == waveDelay) {
                waveTimer = 1;
                waveActive = true;
                int frames = particleSprite.frameCount;
                int startX = particleStartX;
                for (int i = 0; i < 3; i++) {
                    // Each arrow gets a new slot, is placed at startX, and has flags 1 and 16 set
                    // and 32 cleared before it rises.
                    particleIds[i] = particles.allocate();
                    particles.setEmitter(particleIds[i], arrowNames.length, emitterPath, arrowNames);
                    particles.setPosition(particleIds[i], startX, 0);
                    particles.setParam(particleIds[i], 4, spreadRadius);
                    particles.setFlag(particleIds[i], 1);
                    particles.setFlag(particleIds[i], 16);
                    particles.clearFlag(particleIds[i], 32);
                    // The shift binds after the addition, so x moves by (frame width + gap) << 16
                    // between arrows.
                    startX += particleSprite.getWidth(frames) + particleSpacing << 16;
                }
                return;
            }
            waveTimer++;
        }
    }

    /**
     * Raises each arrow by spreadRadius per second until param 6 reaches half the screen height.
     * It then sets flag 32 while the arrow is alive and releases the slot once it is not. The wave
     * ends only when all three slots are gone.
     */
    public final void updateParticles(int dt) {
        if (waveActive) {
            // Despite its name, this stays 1 only when no slot is still moving or alive; any such
            // slot clears it to 0, and the last line turns that into waveActive.
            int anyActive = 1;
            for (int i = 0; i < 3; i++) {
                if (particleIds[i] != -1) {
                    if (particles.getParam(particleIds[i], 6) >= screenHeight << 16 >> 1) {
                        if (particles.isAlive(particleIds[i])) {
                            anyActive = 0;
                            particles.setFlag(particleIds[i], 32);
                        } else {
                            particles.release(particleIds[i]);
                            particleIds[i] = -1;
                        }
                    } else {
                        // (dt << 16) / 1000 is the elapsed time in seconds in 16.16; dt 50 gives
                        // 3276, about 0.05, so 156 px per second becomes about 7.8 px.
                        particles.addParam(particleIds[i], 0, MathUtil.mul(spreadRadius, (dt << 16) / 1000));
                        anyActive = 0;
                    }
                    particles.update(particleIds[i], dt, screenWidth, screenHeight);
                }
            }
            waveActive = anyActive == 0;
        }
    }

    public final void drawParticles(Graphics graphics) {
        if (waveActive) {
            for (int i = 0; i < 3; i++) {
                if (particles.isActive(particleIds[i])) {
                    particles.draw(particleIds[i], graphics, screenHeight);
                }
            }
        }
    }

    /**
     * Settles at most one award per call, trying the highest threshold first. Each award counts
     * how many levels in GameScreen2.keyMap already hold that many stars. If all but one do and
     * the current level is short, it fires the special action (32, 16 or 8), otherwise the normal
     * one (256, 128 or 64). It then marks the award pending and moves to state 4.
     */
    public final void checkUnlocks() {
        if (score >= bronzeThreshold && (awardMask & 32) == 0) {
            int count = 0;
            for (int i = 0; i < GameScreen2.keyMap.length; i++)
                if (GameScreen.stars[GameScreen2.keyMap[i]] >= 3) count++;
            // E.g. with five levels in keyMap, four at 3 stars and the current level at 2, the
            // bronze branch fires action 32.
            if (count == GameScreen2.keyMap.length - 1
                    && GameScreen.stars[GameScreen.currentLevel] < 3) {
                GameScreen.grantAchievement(32);
            } else {
                GameScreen.grantAchievement(256);
            }
            // Bit 4 is pending until handleRoundResult sets bit 32, and the (awardMask & 32) check
            // above blocks a repeat.
            awardMask |= 4;
            state = 4;
            return;
        }
        if (score >= silverThreshold && (awardMask & 16) == 0) {
            int count = 0;
            for (int i = 0; i < GameScreen2.keyMap.length; i++)
                if (GameScreen.stars[GameScreen2.keyMap[i]] >= 2) count++;
            if (count == GameScreen2.keyMap.length - 1
                    && GameScreen.stars[GameScreen.currentLevel] < 2) {
                GameScreen.grantAchievement(16);
            } else {
                GameScreen.grantAchievement(128);
            }
            awardMask |= 2;
            state = 4;
            return;
        }
        if (score >= goldThreshold && (awardMask & 8) == 0) {
            int count = 0;
            for (int i = 0; i < GameScreen2.keyMap.length; i++)
                if (GameScreen.stars[GameScreen2.keyMap[i]] >= 1) count++;
            if (count == GameScreen2.keyMap.length - 1
                    && GameScreen.stars[GameScreen.currentLevel] < 1) {
                GameScreen.grantAchievement(8);
            } else {
                GameScreen.grantAchievement(64);
            }
            awardMask |= 1;
            state = 4;
        }
    }

    public final void showRoundMessage() {
        // Shows the three thresholds as message 57 and starts play. It runs from state 3, which
        // state 0 enters after the intro text, so a round goes 0, 3, 1.
        char[][] text;
        (text = new char[3][])[0] = Integer.toString(goldThreshold).toCharArray();
        text[1] = Integer.toString(silverThreshold).toCharArray();
        text[2] = Integer.toString(bronzeThreshold).toCharArray();
        game.overlay.addText(57, text);
        state = 1;
    }

    /**
     * Runs on every tick while state is 4. If the star count already covers what this round
     * reached, it just closes the overlay and resumes. Otherwise it shows the award message and
     * waits for key 21, which resumes play, or key 22, which ends the round in state 2. In both
     * cases it restores the saved soft-key labels.
     */
    public final void handleRoundResult() {
        int choice = 0;
        // The current level's stars already cover this round: 1 star without reaching
        // silverThreshold, 2 without reaching bronzeThreshold, or any score at 3 stars.
        if ((GameScreen.stars[GameScreen.currentLevel] == 1
                && score < silverThreshold)
                || (GameScreen.stars[GameScreen.currentLevel] == 2
                && score < bronzeThreshold)
                || GameScreen.stars[GameScreen.currentLevel] == 3) {
            game.overlay.close();
            state = 1;
        } else {
            // Later checks overwrite earlier ones, so the highest pending award picks the message:
            // 58, 59 or 60.
            if ((awardMask & 0x1) == 1) choice = 58;
            if ((awardMask & 0x2) == 2) choice = 59;
            if ((awardMask & 0x4) == 4) choice = 60;
            // firstPass saves the soft-key labels only on the first tick of the wait, since later
            // ticks have already replaced them with back and next. It is reset on either exit.
            if (firstPass) {
                game.overlay.savedCaption = game.getSelectLabel();
                game.overlay.savedText = game.getLeftLabel();
                firstPass = false;
            }
            SpriteSet sprite;
            game.overlay.showText(
                    GameScreen.getTextChars(choice),
                    null, 3, (sprite = game.overlay.icon).originY - 1,
                    screenWidth - 6, screenHeight * 3 / 4, 1);
            game.overlay.setDelay(16);
            game.overlay.setPosition("shocked", 1);
            game.setLeftLabel(game.getRightLabel2());
            game.setRightLabel(game.getNextLabel());
            game.commandsEnabled = false;
            // Sound stays off while the message waits; both exits turn it back on.
            GameScreen.setClockRunning(false);
            if (GameScreen.keyTyped(21)) {
                GameScreen.setClockRunning(true);
                game.overlay.close();
                state = 1;
                game.commandsEnabled = true;
                game.setRightLabel(game.overlay.savedCaption);
                game.setLeftLabel(game.overlay.savedText);
                firstPass = true;
            } else if (GameScreen.keyTyped(22)) {
                GameScreen.setClockRunning(true);
                game.overlay.close();
                game.setRightLabel(game.overlay.savedCaption);
                game.setLeftLabel(game.overlay.savedText);
                firstPass = true;
                game.commandsEnabled = true;
                // Shows the score as a record when the round ended on one.
                if (isNewRecord) {
                    char[][] text;
                    (text = new char[1][])[0] = Integer.toString(score).toCharArray();
                    game.overlay.addText(61, text);
                }
                game.showNextHint();
                state = 2;
            }
        }
        // Every pending award is marked settled, whichever branch ran, so resuming play cannot
        // trigger it again.
        if ((awardMask & 1) == 1) awardMask |= 8;
        if ((awardMask & 2) == 2) awardMask |= 16;
        if ((awardMask & 4) == 4) awardMask |= 32;
    }

    /**
     * Ends the game with message 61 (new record) or 63, plus 62 when the score is below the next
     * threshold for the star count held. Moving to state 2 makes tick hand each later frame to
     * game.finishLevel.
     */
    public final void showGameOver() {
        char[][] text;
        (text = new char[1][])[0] = Integer.toString(score).toCharArray();
        if (isNewRecord) game.overlay.addText(61, text);
        else game.overlay.addText(63, text);
        if ((score < goldThreshold && GameScreen.stars[GameScreen.currentLevel] != 3)
                || (GameScreen.stars[GameScreen.currentLevel] == 1
                && score < silverThreshold)
                || (GameScreen.stars[GameScreen.currentLevel] == 2
                && score < bronzeThreshold))
            game.overlay.addText(62, null);
        game.showNextHint();
        state = 2;
    }

    public BaseScene(String name, int mode, int level, int variant) {
        // Chains to the three-argument constructor first, so screenWidth and screenHeight are
        // already 176 and 208 when the playfield copies them below.
        this(null, 3, 0);
        steerStep = 50;
        lastPathX = null;
        lastPathY = null;
        pathPoints = new int[10];
        scratchBody = new Body();
        idleTicks = 0;
        shipOffsetX = 0;
        shipOffsetY = 0;
        hudX = 0;
        hudY = 0;
        // -1 in killLimit, bonusUntil and mineCooldown means "off": no kill-limit ending, no bonus
        // expiry and no fire cooldown.
        killLimit = -1;
        bonusUntil = -1L;
        trailStart = 0;
        trailEnd = 0;
        playfieldWidth = screenWidth;
        playfieldHeight = screenHeight;
        mineCooldown = -1L;
        mineCount = 0;
    }

    public void startLevel() {
        // State 0 makes the first tick post the intro text. The overlay is closed and reset so
        // nothing from an earlier round stays on screen.
        state = 0;
        game.overlay.close();
        game.overlay.reset();
        game.setupLayout(this, 7);
        game.setBarStyle(10000, 16380928, 16331776);
        heroInput = 0;
        // 90% of the screen width per second in 16.16: 176 * 90 / 100 = 158 px.
        heroSpeed = screenWidth * 90 / 100 << 16;
        initLevel();
        roundDeadline = -1L;
        // Only levelMode 84808 has a time limit; restartLevel sets the same 45-second deadline
        // again.
        if (levelMode == 84808) {
            roundDeadline = GameScreen.gameTime() + 45000L;
        }
        roundState = 1;
        bannerUntil = -1L;
        startTime = GameScreen.gameTime();
        hintShown = false;
        bonusStep = 1;
    }

    /**
     * Fills the shot pool: one shot when levelMode has bit 0x400, otherwise 20. Each shot moves at
     * 80% of the screen width per second, 176 * 80 / 100 = 140 px.
     */
    public final void createSprites() {
        balls = new Body[(levelMode & 0x400) != 0 ? 1 : 20];
        for (int i = 0; i < balls.length; i++) {
            balls[i] = new Body();
            Body ball = balls[i];
            BaseScene scene = this;
            if (levelMode != 626209
                    && scene.levelMode != 66370
                    && scene.levelMode != 84808) {
                int mode = scene.levelMode;
            }
            int speed;
            ball.speed = speed = scene.screenWidth * 80 / 100;
        }
        // Only modes 84808 and 66370 give shots an animator. drawWorld and tick assume one exists,
        // so other modes need a subclass that draws shots differently.
        if (levelMode == 84808 || levelMode == 66370) {
            for (int i = 0; i < balls.length; i++) {
                balls[i].anim = new SpriteAnimator(spriteSheet);
            }
        }
    }

    /**
     * Per-frame driver. In order it handles the round end, fire input, camera or steering input,
     * enemy movement and culling, shot movement and collision, hero movement and the aim path. It
     * then runs tick() and advances all animators, since tick's logic relies on positions that are
     * already updated.
     */
    public void update(int dt) {
        // A negative dt would run motion backwards, so it is clamped to 0.
        if (dt < 0) dt = 0;
        hintShown = false;
        long now = GameScreen.gameTime();
        // The round ends once, when either the deadline passes or killCount reaches killLimit.
        // roundState 2 stops checkShipLanding from arming shots until restartLevel.
        if (roundState == 1) {
            if ((roundDeadline != -1L && roundDeadline < now)
                    || (killLimit != -1 && killCount >= killLimit)) {
                roundDeadline = -1L;
                BaseScene scene = this;
                roundState = 2;
                scene.roundEndTime = GameScreen.gameTime();
                scene.onRoundEnd();
                scene.restartCount++;
                scene.cycle++;
                killCount = 0;
            }
        }
        int dtCopy = dt;
        BaseScene scene = this;
        // Fire with key 14 or 5. With no cooldown a shot is tried on every update while the key is
        // held.
        if (GameScreen.keyTyped(14) || GameScreen.keyTyped(5)) {
            if (scene.mineCooldown == -1L || scene.mineNextTime < GameScreen.gameTime()) {
                int mode = scene.levelMode;
                scene.fireMine();
                if (scene.mineCooldown != -1L) {
                    scene.mineNextTime = GameScreen.gameTime() + scene.mineCooldown;
                }
            }
        }
        // Camera mode: clearInput consumes the left and right presses, so each press moves the
        // hero one frame's worth.
        if ((scene.levelMode & 0x20000) != 0) {
            scene.heroInput = 0;
            if (GameScreen.keyDown(17) || GameScreen.keyDown(4)) {
                scene.moveCamera(dtCopy, -65536);
            }
            if (GameScreen.keyDown(18) || GameScreen.keyDown(6)) {
                scene.moveCamera(dtCopy, 65536);
            }
        }
        if ((scene.levelMode & 0x10000) != 0) {
            // With bit 32, held keys steer continuously through canMove; without it, each press
            // steers once through clearInput.
            if ((scene.levelMode & 32) != 0) {
                if (GameScreen.keyTyped(17) || GameScreen.keyTyped(4)) {
                    scene.rotateHero(-(scene.steerStep << 8) * dtCopy / 1000);
                }
                if (GameScreen.keyTyped(18) || GameScreen.keyTyped(6)) {
                    scene.rotateHero((scene.steerStep << 8) * dtCopy / 1000);
                }
            } else {
                if (GameScreen.keyDown(17) || GameScreen.keyDown(4)) {
                    scene.rotateHero(-(scene.steerStep << 8) * dtCopy / 1000);
                }
                if (GameScreen.keyDown(18) || GameScreen.keyDown(6)) {
                    scene.rotateHero((scene.steerStep << 8) * dtCopy / 1000);
                }
            }
        }
        int dtScaled = dt;
        BaseScene scene2 = this;
        // When the slow-down from a kind 5 pickup expires, enemies return to full speed.
        if (freezeUntil < GameScreen.gameTime()) {
            scene2.enemySpeedPct = 100;
        }
        for (int i = 0; i < scene2.enemies.length; i++) {
            // With bit 0x40000, inactive enemies keep moving too.
            if (scene2.enemies[i] != null && (scene2.enemies[i].active || (scene2.levelMode & 0x40000) != 0)) {
                if (scene2.enemies[i].speed != 0) {
                    // dirX and dirY are 16.16 unit vectors and speed is in pixels per second. For
                    // speed 26, dt 50 and dirY 65536, y moves by 65536 * 1300 / 1000 = 85196,
                    // about 1.3 px.
                    int speed = scene2.enemies[i].speed * scene2.enemySpeedPct / 100;
                    scene2.enemies[i].posX += scene2.enemies[i].dirX * (speed * dtScaled) / 1000;
                    scene2.enemies[i].posY += scene2.enemies[i].dirY * (speed * dtScaled) / 1000;
                }
                if ((scene2.levelMode & 0x4000) != 0) {
                    if ((scene2.enemies[i].flags & 1) != 0) {
                        scene2.bounceWalls(scene2.enemies[i], true);
                    } else if ((scene2.enemies[i].flags & 2) != 0) {
                        // A body with flag 2 waits until bounceWalls finds it inside every enabled
                        // wall. It then switches to flag 1 and bounces from then on; in mode 84808
                        // it also gains flag 4 and a random timeout of 1 to 15 seconds.
                        if (!scene2.bounceWalls(scene2.enemies[i], false)) {
                            scene2.enemies[i].flags ^= 2;
                            Body body = scene2.enemies[i];
                            BaseScene other = scene2;
                            body.flags |= 1;
                            if (other.levelMode == 84808) {
                                body.flags |= 4;
                                body.timeout = GameScreen.gameTime() + MathUtil
                                        .randomRange(1000, 15000);
                            }
                        }
                    }
                }
                // Flag 4 culls bodies that leave the screen. Falling below the bottom always
                // deactivates.
                if ((scene2.enemies[i].flags & 4) != 0) {
                    if ((scene2.enemies[i].posY >> 16) - scene2.enemies[i].pivotY > scene2.screenHeight) {
                        scene2.enemies[i].active = false;
                    }
                    // && binds tighter than ||, so leaving through the left or right edge always
                    // deactivates. Leaving through the top deactivates only a body that is no
                    // longer live.
                    if (!scene2.enemies[i].live
                            && (scene2.enemies[i].posY >> 16) - scene2.enemies[i].pivotY + scene2.enemies[i].height < 0
                            || (scene2.enemies[i].posX >> 16) - scene2.enemies[i].pivotX + scene2.enemies[i].width < 0
                            || (scene2.enemies[i].posX >> 16) - scene2.enemies[i].pivotX > scene2.screenWidth) {
                        scene2.enemies[i].active = false;
                    }
                }
            }
        }
        Body[] ballList = scene2.balls;
        int step = 1;
        int dtBalls = dt;
        Body[] bodies = ballList;
        BaseScene scene3 = scene2;
        for (int i = 0; i < bodies.length; i++) {
            if (bodies[i].active) {
                // With bit 0x200, a shot is dropped once it leaves the screen area plus a small
                // margin.
                if ((scene3.levelMode & 0x200) != 0) {
                    Body body = bodies[i];
                    BaseScene other = scene3;
                    if (!(body.posX >= -2 && body.posX <= other.screenWidth + 2 << 16 && body.posY >= -2
                            && body.posY <= other.screenHeight + 2 << 16)) {
                        bodies[i].active = false;
                    }
                }
                // The product is widened to long so that dirX * speed * dt cannot overflow int
                // before the division.
                int nx = (int) (bodies[i].posX + (long) bodies[i].dirX
                        * (bodies[i].speed * dtBalls) / 1000L);
                int ny = (int) (bodies[i].posY + (long) bodies[i].dirY
                        * (bodies[i].speed * dtBalls) / 1000L);
                // Flag 8 moves a shot freely without collision. Otherwise a subclass's
                // handleBallMove may take the move over, and if it returns false the normal wall
                // and enemy collision runs.
                if ((bodies[i].flags & 8) != 0) {
                    bodies[i].posX = nx;
                    bodies[i].posY = ny;
                } else if (!scene3.handleBallMove(bodies[i], nx, ny)) {
                    scene3.moveWithCollision(bodies[i], nx, ny, true, false, true);
                }
            }
        }
        if ((scene2.levelMode & 0x20000) == 0) {
            int dtMove = dt;
            BaseScene scene4 = scene2;
            // Keyboard hero movement runs only in mode 1446672. It first ends any speed lock whose
            // time has passed, then clamps the hero to the screen.
            if (scene2.levelMode == 1446672) {
                if (scene4.heroLockUntil != -1L && scene4.heroLockUntil < GameScreen.gameTime()) {
                    scene4.heroLockUntil = -1L;
                    scene4.heroSpeed = scene4.hero.speed;
                }
                // heroInput (±1.0) * heroSpeed * dt / 1000 in fixed point; heroSpeed 158 px/s and
                // dt 50 move the hero about 7.9 px.
                int delta = MathUtil.div(
                        MathUtil.mul(
                                MathUtil.mul(scene4.heroInput, scene4.heroSpeed), dtMove), 1000);
                scene4.hero.posX += delta;
                if (scene4.hero.posX < 0) {
                    scene4.hero.posX = 0;
                } else if ((scene4.hero.posX >> 16) + scene4.hero.width > scene4.screenWidth) {
                    scene4.hero.posX = scene4.screenWidth - scene4.hero.width << 16;
                }
                scene4.playerX = scene4.hero.posX + (scene4.hero.pivotX << 16);
            }
        }
        // Aim preview: a probe is cast from the player along the aim, and each bounce point is
        // recorded, up to five points.
        if ((scene2.levelMode & 0x800) != 0) {
            BaseScene scene4 = scene2;
            int maxDist = scene2.screenWidth + scene4.screenHeight;
            Body probe = new Body();
            scene4.pathPoints[0] = probe.posX = scene4.playerX;
            scene4.pathPoints[1] = probe.posY = scene4.playerY;
            probe.dirX = scene4.dirX;
            probe.dirY = scene4.dirY;
            scene4.pathCount = 1;
            probe.lastHit = -1;
            // Each pass casts screenWidth + screenHeight pixels ahead, long enough to cross the
            // screen. Passing flagB = true makes bounceOff only reflect the probe and report the
            // nearest hit without moving it. The loop ends at the first segment that hits nothing.
            while (scene4.pathCount < 5) {
                int nx = probe.posX + probe.dirX * maxDist;
                int ny = probe.posY + probe.dirY * maxDist;
                // On a hit the probe restarts from the contact point, in pixels shifted back to
                // 16.16, carrying the direction bounceOff reflected.
                if (scene4.moveWithCollision(probe, nx, ny, false, true, (scene4.levelMode & 0x8000) != 0)) {
                    probe.posX = scene4.pathPoints[scene4.pathCount << 1] = scene4.hitX << 16;
                    probe.posY = scene4.pathPoints[(scene4.pathCount << 1) + 1] = scene4.hitY << 16;
                    scene4.pathCount++;
                    continue;
                }
                scene4.pathPoints[scene4.pathCount << 1] = nx;
                probe.posX = nx;
                scene4.pathPoints[(scene4.pathCount << 1) + 1] = ny;
                probe.posY = ny;
                scene4.pathCount++;
                break;
            }
        }
        // tick runs after all movement, so its lifecycle checks see this frame's positions.
        tick(dt);
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                if (enemies[i].anim != null)
                    enemies[i].anim.update(false);
                if (enemies[i].effect != null) {
                    enemies[i].effect.update(false);
                }
            }
        }
        for (int i = 0; i < balls.length; i++) {
            if (balls[i] != null && balls[i].anim != null)
                balls[i].anim.update(false);
        }
        // The banner hides once its end time passes, and -1 marks it as not timed.
        if (bannerUntil != -1L && bannerUntil < GameScreen.gameTime()) {
            bannerShown = false;
            bannerUntil = -1L;
        }
        // Fires on every update while the count stays at 3, not only on the frame it gets there.
        if (mineCount == 3) {
            GameScreen.grantAchievement(131072);
        }
    }

    public void paint(Graphics graphics) {
        // Drawing order, back to front: map, aim trail, world objects, then the game's own
        // sprites.
        drawMap(graphics, 0, 0);
        drawEffects(graphics);
        drawWorld(graphics);
        game.paintHud(graphics);
    }

    public final void restartLevel() {
        onRestart();
        roundState = 1;
        if (levelMode == 84808) roundDeadline = GameScreen.gameTime() + 45000L;
    }

    private void moveCamera(int dt, int turn) {
        int delta;
        // Ends the speed lock as in update's hero branch, so a lock ends whichever input path runs
        // first.
        if (levelMode == 1446672 && heroLockUntil != -1L
                && heroLockUntil < GameScreen.gameTime()) {
            heroLockUntil = -1L;
            heroSpeed = hero.speed;
        }
        heroInput = turn;
        // turn is ±65536, so delta is ±heroSpeed * dt / 1000 in 16.16.
        delta = MathUtil.div(
                MathUtil.mul(MathUtil.mul(heroInput, heroSpeed),
                        dt), 1000);
        // With bit 0x1000, the hero pushes shots: a shot moves by the same delta when the hero
        // would sweep into it at its shifted position.
        if ((levelMode & 0x1000) != 0) {
            for (int i = 0; i < balls.length; i++) {
                if (balls[i].active
                        && sweepBody(hero, balls[i], balls[i].posX - delta,
                        balls[i].posY, false, true, heroInput))
                    balls[i].posX += delta;
            }
        }
        hero.posX += delta;
        if (hero.posX < 0) hero.posX = 0;
        else if ((hero.posX >> 16) + hero.width > screenWidth)
            hero.posX = screenWidth - hero.width << 16;
        playerX = hero.posX + (hero.pivotX << 16);
    }

    public void countHit(Body body, boolean flag) {
        // Each call adds one point; bounceOff calls it when a target's hits reach zero.
        score++;
    }

    public static void setVelocity(Body body, int dx, int dy) {
        int length;
        // Turns (dx, dy) into a direction scaled by 65536 by dividing each part by the length from
        // MathUtil.sqrt. A zero length leaves the old direction unchanged.
        if ((length = MathUtil.sqrt(
                MathUtil.abs(dx * dx + dy * dy))) != 0) {
            body.dirX = (dx << 16) / length;
            body.dirY = (dy << 16) / length;
        }
    }

    public final void resetPlayer() {
        playerX = 0;
        playerY = 0;
        enemySpeedPct = 100;
    }

    private void fireMine() {
        Body body;
        // A shot is only made when the pool has a free shot and checkShipLanding finds the ship
        // slot loaded. spawnObject there moves the shot to the ship slot and gives it the slot's
        // kind.
        if ((body = findInactive(balls, 0)) != null) {
            body.posX = playerX;
            body.posY = playerY;
            body.flags = 0;
            body.lastHit = -1;
            if (checkShipLanding(body)) {
                body.active = true;
                body.dirX = dirX;
                body.dirY = dirY;
            }
        }
        BaseScene scene = this;
        // Triple shot also tries two more shots at 30 degrees either side of the aim. Each needs
        // its own free shot and a successful checkShipLanding.
        if (scene.tripleShot) {
            for (int i = 0; i < 2; i++) {
                Body body2;
                if ((body2 = scene
                        .findInactive(scene.balls, 0)) != null) {
                    if (scene.checkShipLanding(body2)) {
                        body2.active = true;
                        body2.posX = scene.playerX;
                        body2.posY = scene.playerY;
                        int angle = 30;
                        if (i == 1) angle = -30;
                        // Degrees map to MathUtil's 256-step circle by (deg << 8) / 360, e.g. 270
                        // + 30 = 300 gives 213.
                        int total = scene.heroAngle / 256 + angle;
                        body2.dirX = MathUtil.cos((total << 8) / 360);
                        body2.dirY = MathUtil.sin((total << 8) / 360);
                    }
                }
            }
        }
    }

    private void rotateHero(int delta) {
        heroAngle += delta;
        // With bit 0x40 the angle is kept between 50 << 10 and 85 << 10, which is 200 to 340 in
        // whole degrees (heroAngle / 256).
        if ((levelMode & 0x40) != 0) {
            if (heroAngle > 85 << 10)
                heroAngle = 85 << 10;
            else if (heroAngle < 50 << 10)
                heroAngle = 50 << 10;
        }
        // dirX and dirY always follow heroAngle, even when delta is 0, as in resetAngle.
        int angle = heroAngle / 256;
        dirX = MathUtil.cos((angle << 8) / 360);
        dirY = MathUtil.sin((angle << 8) / 360);
    }

    private void drawTrail(Graphics graphics) {
        // (pathCount - 1) * 2 coordinates cover each segment between consecutive points.
        int count = pathCount - 1 << 1;
        for (int i = 0; i < count; i += 2) {
            int x1 = pathPoints[i] >> 16;
            int y1 = pathPoints[i + 1] >> 16;
            int x2 = pathPoints[i + 2] >> 16;
            int y2 = pathPoints[i + 3] >> 16;
            int color = 1607343;
            int hi = 0xffff;
            int steps = 5;
            int ey = y2;
            int ex = x2;
            int sy = y1;
            int sx = x1;
            Graphics graphics1 = graphics;
            // Draws each segment as lines offset -2 to +2 px horizontally, blended 100%, 50% and
            // 0% toward the second colour from the outside in. The centre line at w = 0 is drawn
            // twice.
            for (int w = 2; w >= 0; w--) {
                graphics1.setColor(MathUtil.blendColor(hi, color, w * 100 / 2));
                graphics1.drawLine(sx + w, sy, ex + w, ey);
                graphics1.drawLine(sx - w, sy, ex - w, ey);
            }
        }
    }

    public final void drawAim(Graphics graphics, boolean flag) {
        if ((levelMode & 0x800) != 0 && flag)
            drawTrail(graphics);
        // The two dotted rays sit 5 px either side of the aim line, along the perpendicular angle
        // + 90, and reach half the screen height.
        int angle = (heroAngle / 256);
        int radius = (screenHeight >> 1);
        int cos = MathUtil.cos((angle + 90 << 8) / 360);
        int sin = MathUtil.sin((angle + 90 << 8) / 360);
        drawAimDots(graphics, (playerX >> 16) + (cos * 5 >> 16),
                (playerY >> 16) + (sin * 5 >> 16), radius);
        drawAimDots(graphics, (playerX >> 16) - (cos * 5 >> 16),
                (playerY >> 16) - (sin * 5 >> 16), radius);
    }

    private void drawAimDots(Graphics graphics, int x, int y, int h) {
        // Dots at blinkPhase, blinkPhase + 20 and so on up to 100 percent of h along the aim.
        // Stepping blinkPhase makes them crawl outward.
        for (int step = blinkPhase; step <= 100; step += 20) {
            graphics.setColor(MathUtil.blendColor(0xffff, 3149150, step));
            graphics.drawRect(x + (dirX * (h * step / 100) >> 16),
                    y + (dirY * (h * step / 100) >> 16), 1, 1);
        }
        // The value from GameScreen.frameDelta() adds up here; at 50 the phase steps.
        // drawAim calls this twice a frame, so both calls add to the same total.
        tickAccumulator = (int) (tickAccumulator + GameScreen.frameDelta());
        if (tickAccumulator >= 50) {
            blinkPhase++;
            blinkPhase %= 20;
            tickAccumulator = 0;
        }
    }

    private static void drawLine(Graphics graphics, int x1, int y1, int x2,
                                 int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private boolean moveWithCollision(Body body, int nx, int ny, boolean flagA,
                                      boolean flagB, boolean flagC) {
        int oldX = body.posX;
        int oldY = body.posY;
        boolean moved;
        // If the body's origin point hits nothing but it has a box, the move is retried from the
        // box's bottom-right, right and bottom points. That way any edge of the box can collide,
        // not only the origin.
        if (!(moved = bounceOff(body, nx, ny, flagA, flagB, flagC))
                && (body.boxW != 0 || body.boxH != 0)) {
            // The trial is a copy, so a failed probe leaves the body untouched. On success the
            // offset is removed and direction, activity and hits are copied back.
            Body trial;
            (trial = new Body(body)).posX = oldX + body.boxW;
            trial.posY = oldY + body.boxH;
            boolean hitCorner;
            if (hitCorner = bounceOff(trial, nx + body.boxW, ny + body.boxH, flagA,
                    flagB, flagC)) {
                body.posX = trial.posX - trial.boxW;
                body.posY = trial.posY - trial.boxH;
                body.dirX = trial.dirX;
                body.dirY = trial.dirY;
                body.active = trial.active;
                body.hits = trial.hits;
                return true;
            }
            trial.posX = oldX + body.boxW;
            trial.posY = oldY;
            boolean hitSide;
            if (hitSide = bounceOff(trial, nx + body.boxW, ny + body.boxH, flagA,
                    flagB, flagC)) {
                body.posX = trial.posX - trial.boxW;
                body.posY = trial.posY;
                body.dirX = trial.dirX;
                body.dirY = trial.dirY;
                body.active = trial.active;
                body.hits = trial.hits;
                return true;
            }
            trial.posX = oldX;
            trial.posY = oldY + body.boxH;
            boolean hitBottom;
            if (hitBottom = bounceOff(trial, nx + body.boxW, ny + body.boxH,
                    flagA, flagB, flagC)) {
                body.posX = trial.posX;
                body.posY = trial.posY - trial.boxH;
                body.dirX = trial.dirX;
                body.dirY = trial.dirY;
                body.active = trial.active;
                body.hits = trial.hits;
                return true;
            }
            return false;
        }
        return moved;
    }

    private boolean bounceOff(Body body, int nx, int ny, boolean flagA,
                              boolean flagB, boolean flagC) {
        // Keeps the state before the move, so reflections can mirror the incoming direction and
        // handleHit can see the shot as it arrived.
        Body copy = new Body(body);
        int bestDist = -1;
        int bestX = 0;
        int bestY = 0;
        int wallHit = 0;
        int bodyHit = 0;
        int hitFlag = 1;
        Body hitBody = null;
        int hitIndex = -1;
        int bounded;
        // With bit 0x100, only a target outside the playfield is tested against the four screen
        // edges. Each edge bounces when enabled by levelFlags[2] (bits 2, 1, 4, 8 for right, left,
        // top, bottom), or reversed for a body whose own flag (16, 32, 64, 128) is set, which
        // works as an exclusive or.
        if ((bounded = (levelMode & 0x100) != 0 ? 1 : 0) != 0) {
            int ty = ny;
            int tx = nx;
            BaseScene scene = this;
            // The inside test uses the playfield size, while the edge lines below use the screen
            // size; both are equal unless a subclass changes the playfield.
            if (!(ty > 0 && ty < scene.playfieldHeight << 16 && tx > 0 && tx < scene.playfieldWidth << 16)) {
                int maxX = screenWidth << 16;
                int maxY = screenHeight << 16;
                int ex = copy.dirX;
                int ey = copy.dirY;
                // bounceOff uses the hitX and hitY that intersectsSegment writes, whether or not
                // the call returns true. In probe mode (flagB) later edges are still tested and
                // the nearest crossing wins, with the direction mirrored accordingly.
                if (nx >= maxX
                        && (((levelFlags[2] & 2) != 0 && (body.flags & 16) == 0) || ((levelFlags[2] & 2) == 0 && (body.flags & 16) != 0))) {
                    intersectsSegment(body.posX, body.posY, nx, ny, maxX, 0, maxX,
                            maxY);
                    bestX = hitX;
                    bestY = hitY;
                    bestDist = hitDistance;
                    ex = -copy.dirX;
                    wallHit = 1;
                }
                if ((wallHit == 0 || flagB) && nx < 0
                        && (((levelFlags[2] & 1) != 0 && (body.flags & 32) == 0) || ((levelFlags[2] & 1) == 0 && (body.flags & 32) != 0))) {
                    intersectsSegment(body.posX, body.posY, nx, ny, 0, 0, 0, maxY);
                    if (bestDist == -1 || bestDist > hitDistance) {
                        bestX = hitX;
                        bestY = hitY;
                        bestDist = hitDistance;
                        ex = -copy.dirX;
                    }
                    wallHit = 1;
                }
                if ((wallHit == 0 || flagB) && ny < 0
                        && (((levelFlags[2] & 4) != 0 && (body.flags & 64) == 0) || ((levelFlags[2] & 4) == 0 && (body.flags & 64) != 0))) {
                    intersectsSegment(body.posX, body.posY, nx, ny, 0, 0, maxX, 0);
                    if (bestDist == -1 || bestDist > hitDistance) {
                        bestX = hitX;
                        bestY = hitY;
                        bestDist = hitDistance;
                        ex = copy.dirX;
                        ey = -copy.dirY;
                    }
                    wallHit = 1;
                }
                if ((wallHit == 0 || flagB)
                        && ny > maxY
                        && (((levelFlags[2] & 8) != 0 && (body.flags & 128) == 0) || ((levelFlags[2] & 8) == 0 && (body.flags & 128) != 0))) {
                    intersectsSegment(body.posX, body.posY, nx, ny, 0, maxY, maxX,
                            maxY);
                    if (bestDist == -1 || bestDist > hitDistance) {
                        bestX = hitX;
                        bestY = hitY;
                        bestDist = hitDistance;
                        ex = copy.dirX;
                        ey = -copy.dirY;
                    }
                    wallHit = 1;
                }
                // The direction always reflects, but only a real move (not a probe) snaps the body
                // to the wall point.
                if (wallHit != 0) {
                    body.dirX = ex;
                    body.dirY = ey;
                    if (!flagB) {
                        body.posX = bestX << 16;
                        body.posY = bestY << 16;
                    }
                    // keep the bounce away from nearly horizontal or vertical directions
                    if ((levelMode & 0x100000) != 0) {
                        // A component smaller than 11430 in size (about 0.17 in 16.16) is pushed
                        // outward by 1143 each bounce, and the other component is rebuilt from
                        // sqrt(1 - c²) with its sign kept.
                        int negX = body.dirX < 0 ? 1 : 0;
                        int negY = (body.dirY < 0 ? 1 : 0);
                        if (body.dirY < 0 && body.dirY > -11430) {
                            body.dirY -= 1143;
                            body.dirX = (MathUtil.sqrt(65536 - MathUtil.mul(body.dirY,
                                    body.dirY)) << 8);
                            if (negX != 0) body.dirX = (-body.dirX);
                        } else if (body.dirY >= 0 && body.dirY < 11430) {
                            body.dirY += 1143;
                            body.dirX = (MathUtil.sqrt(65536 - MathUtil.mul(body.dirY,
                                    body.dirY)) << 8);
                            if (negX != 0) body.dirX = (-body.dirX);
                        }
                        if (body.dirX < 0 && body.dirX > -11430) {
                            body.dirX -= 1143;
                            body.dirY = (MathUtil.sqrt(65536 - MathUtil.mul(body.dirX,
                                    body.dirX)) << 8);
                            if (negY != 0) body.dirY = (-body.dirY);
                        } else if (body.dirX >= 0 && body.dirX < 11430) {
                            body.dirX += 1143;
                            body.dirY = (MathUtil.sqrt(65536 - MathUtil.mul(body.dirX,
                                    body.dirX)) << 8);
                            if (negY != 0) body.dirY = (-body.dirY);
                        }
                    }
                }
                // A wall hit clears hitFlag, so the body is not moved to the unclipped target at
                // the end.
                hitFlag = wallHit == 0 ? 1 : 0;
            }
        }
        // flagC adds enemy collision. Only active enemies that are neither spawning nor dying
        // count. A real move stops at the first enemy hit; a probe keeps the nearest and may
        // reflect off it.
        if (flagC) {
            boolean hitBodyFound = false;
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    if (enemies[i].active
                            && (!enemies[i].spawning && !enemies[i].dying)) {
                        int mode = 0;
                        if ((hitBodyFound = sweepBody(enemies[i], body,
                                nx, ny, true, !flagB, mode))) {
                            hitIndex = i;
                            if (!flagB) break;
                            if (bestDist == -1 || bestDist > hitDistance) {
                                bestX = hitX;
                                bestY = hitY;
                                bestDist = hitDistance;
                            }
                        }
                    }
                }
            }
            if (hitBodyFound) {
                if (flagB) {
                    if ((levelFlags[2] & 0x100) != 0
                            && (body.flags & 256) == 0) {
                        reflectBody(body, enemies[hitIndex].posX >> 16,
                                enemies[hitIndex].posY >> 16,
                                enemies[hitIndex].boxW >> 16,
                                enemies[hitIndex].boxH >> 16, hitX, hitY,
                                0);
                    }
                }
            }
        }
        // lastHit stops the same enemy from being hit again on following frames while the shot
        // still overlaps it.
        if (hitIndex != -1 && body.lastHit != hitIndex) {
            body.posX = hitX << 16;
            body.posY = hitY << 16;
            Body target = enemies[hitIndex];
            boolean flagCopy = flagA;
            Body targetB = target;
            Body copyB = copy;
            Body bodyB = body;
            BaseScene scene = this;
            // A probe (flagA false) runs handleHit on scratchBody, a copy, so the real enemy keeps
            // its state.
            if (!flagCopy) {
                scene.scratchBody.copyFrom(targetB);
                targetB = scene.scratchBody;
            }
            int result;
            // Bits of the handleHit result: 1 counts the contact, 2 lets the shot go on to its
            // target, and 4 records the enemy in lastHit.
            hitFlag = ((result = scene.handleHit(bodyB, copyB,
                    targetB, flagCopy)) & 2) != 0 ? 1 : 0;
            if ((result & 4) != 0) body.lastHit = hitIndex;
            if ((result & 1) != 0) {
                bodyHit = 1;
                hitBody = enemies[hitIndex];
                // With bit 0x80 the shot reflects off the box. Being within 2 px (131072) of its
                // left or right edge flips x; otherwise being near the top or bottom flips y.
                if ((levelMode & 0x80) != 0) {
                    body.lastHit = hitIndex;
                    int threshold = 131072;
                    if (!withinRange(body.posX, enemies[hitIndex].posX,
                            threshold)
                            && !withinRange(body.posX, enemies[hitIndex].posX
                                    + enemies[hitIndex].boxW, threshold)) {
                        if (withinRange(body.posY, enemies[hitIndex].posY,
                                threshold)
                                || withinRange(body.posY,
                                enemies[hitIndex].posY
                                        + enemies[hitIndex].boxH,
                                threshold)) {
                            body.dirX = copy.dirX;
                            body.dirY = (-1 * copy.dirY);
                        }
                    } else {
                        body.dirX = (-1 * copy.dirX);
                        body.dirY = copy.dirY;
                    }
                }
            }
        } else if ((levelMode & 0x80000) == 0) {
            // Without bit 0x80000, a frame with no enemy contact forgets lastHit, so the same
            // enemy can be hit again later.
            body.lastHit = -1;
        }
        // Only real moves trade damage: shot and enemy each lose one hit, and an enemy left at
        // zero is scored through countHit.
        if (bodyHit != 0 && flagA) {
            body.addHits(-1);
            if (hitIndex != -1) {
                hitBody.addHits(-1);
                if (hitBody.hits == 0) countHit(hitBody, false);
            }
        }
        // A probe never moves; a real move goes on to the target only when no wall stopped it and
        // handleHit allowed passing.
        if (hitFlag != 0 && !flagB) {
            body.posX = nx;
            body.posY = ny;
        }
        // A probe reports its nearest contact, whether wall or enemy, through hitX and hitY.
        if (flagB && bestDist != -1) {
            hitX = bestX;
            hitY = bestY;
        }
        if (bodyHit == 0 && wallHit == 0) return false;
        return true;
    }

    /**
     * Finds where the mover's path from its current position to (nx, ny) enters box, with each
     * point classed by regionFlags. If the mover is outside and the path crosses the box, it
     * returns true. With flagA it records the entry point and squared distance, and with flagB it
     * reflects the mover off the box.
     */
    public final boolean sweepBody(Body box, Body mover, int nx, int ny,
                                   boolean flagA, boolean flagB, int spin) {
        int ax = box.posX;
        int ay = box.posY;
        int bx = box.posX + box.boxW;
        int by = box.posY + box.boxH;
        int cx = mover.posX;
        int cy = mover.posY;
        int endY = ny;
        int endX = nx;
        int startY = cy;
        int startX = cx;
        int bottom = by;
        int right = bx;
        int top = ay;
        int left = ax;
        BaseScene scene = this;
        int clipX = 0;
        int clipY = 0;
        int sideA = regionFlags(left, top, right, bottom, startX, startY);
        int sideB = regionFlags(left, top, right, bottom, endX, endY);
        long packed;
        // A segment is rejected when both ends lie beyond the same side (shared bit) or both lie
        // inside (no bits).
        if ((sideA & sideB) == 0 && (sideA | sideB) != 0) {
            int t1;
            int t2;
            int resX;
            int resY;
            // When the start is inside and the end outside, the ends are swapped so the start is
            // always the outside end.
            if (sideA == 0 && sideB != 0) {
                t1 = startX;
                startX = endX;
                endX = t1;
                t2 = startY;
                startY = endY;
                endY = t2;
            }
            // A vertical path enters through the top or bottom edge, depending on its direction,
            // unless it runs along a side edge. When it does not move at all, the edge nearer the
            // start is chosen.
            if (startX == endX) {
                if (startX == left) {
                    resX = left;
                    if (startY <= top)
                        resY = top;
                    else if (startY >= bottom)
                        resY = bottom;
                    else
                        resY = startY;
                } else if (startX == right) {
                    resX = right;
                    if (startY <= top) resY = top;
                    else if (startY >= bottom)
                        resY = bottom;
                    else
                        resY = startY;
                } else {
                    if (startY < endY)
                        resY = top;
                    else if (startY <= endY) {
                        if (startY == top)
                            resY = top;
                        else if (startY == bottom)
                            resY = bottom;
                        else {
                            resY = Math.abs(startY - bottom) < Math
                                    .abs(startY - top) ? top : bottom;
                        }
                    } else {
                        resY = bottom;
                    }
                    if (startX <= left) {
                        resX = left;
                    } else if (startX >= right) {
                        resX = right;
                    } else
                        resX = startX;
                }
            } else if (startY == endY) {
                // A horizontal path enters through the left or right edge, or runs along the top
                // or bottom edge.
                if (startY == top) {
                    resY = top;
                    if (startX < left)
                        resX = left;
                    else if (startX > right)
                        resX = right;
                    else
                        resX = startX;
                } else if (startY == bottom) {
                    resY = bottom;
                    if (startX < left)
                        resX = left;
                    else if (startX > right)
                        resX = right;
                    else
                        resX = startX;
                } else {
                    if (startX < endX) resX = left;
                    else resX = right;
                    if (startY < top)
                        resY = top;
                    else if (startY > bottom) resY = bottom;
                    else resY = startY;
                }
            } else {
                // A diagonal path uses the near edges: left when moving right and top when moving
                // down. It computes y where the path meets the near vertical edge and x where it
                // meets the near horizontal edge, both in 16.16 slope arithmetic.
                int edgeX = startX < endX ? left : right;
                int edgeY = startY < endY ? top : bottom;
                int ny2 = endY;
                int nx2 = endX;
                int cy2 = startY;
                int cx2 = startX;
                int ex2 = edgeX;
                int tmpY;
                if (cx2 == nx2) tmpY = -1;
                else if (cy2 == ny2) tmpY = cy2;
                else {
                    tmpY = cy2
                            + MathUtil.mul(
                                    MathUtil.div(ny2 - cy2, nx2 - cx2),
                                    ex2 - cx2);
                }
                resY = tmpY;
                ny2 = endY;
                nx2 = endX;
                cy2 = startY;
                cx2 = startX;
                int edgeY2 = edgeY;
                int tmpX;
                if (cx2 == nx2) tmpX = cx2;
                else if (cy2 == ny2) {
                    tmpX = -1;
                } else tmpX = cx2
                        + MathUtil.div(edgeY2 - cy2,
                        MathUtil.div(ny2 - cy2, nx2 - cx2));
                resX = tmpX;
                // If the crossing on the horizontal edge lies within the box's width, the path
                // enters there. Otherwise it enters through the vertical edge, and the point is
                // then clamped onto the box.
                if (tmpX >= left && resX <= right) {
                    resY = edgeY;
                } else if (resY >= top && resY <= bottom) {
                    resX = edgeX;
                }
                if (resX < left) {
                    resX = left;
                } else if (resX > right) resX = right;

                if (resY < top) {
                    resY = top;
                } else if (resY > bottom) {
                    resY = bottom;
                }
            }
            // Packs x into the high 32 bits and y into the low ones; -1 marks a miss. The >= 0
            // check below also treats any packed value with a negative x as a miss.
            packed = (long) resX << 32 | resY;
        } else
            packed = -1L;
        long hitPacked = packed;
        if (packed >= 0L) {
            // A mover already inside the box does not count, which stops a shot from hitting the
            // same box again while leaving it.
            if (regionFlags(box.posX, box.posY, box.posX + box.boxW, box.posY + box.boxH, mover.posX, mover.posY) != 0) {
                if (flagA) {
                    // Converted to whole pixels; hitDistance is squared, so comparisons need no
                    // square root.
                    hitX = (int) (hitPacked >> 32) >> 16;
                    hitY = (int) hitPacked >> 16;
                    int dxh = (mover.posX >> 16) - hitX;
                    int dyh = (mover.posY >> 16) - hitY;
                    hitDistance = (dxh * dxh + dyh * dyh);
                }
                if (flagB) {
                    if ((levelFlags[2] & 0x100) != 0 && (box.flags & 256) == 0
                            && (mover.flags & 256) == 0) {
                        reflectBody(mover, box.posX >> 16, box.posY >> 16, box.boxW >> 16,
                                box.boxH >> 16, (int) (hitPacked >> 32) >> 16,
                                (int) (hitPacked) >> 16, spin);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private boolean bounceWalls(Body body, boolean apply) {
        int relX = (body.posX >> 16) - body.pivotX;
        int relY = (body.posY >> 16) - body.pivotY;
        boolean hit = false;
        // Wall bits in levelFlags[2]: 0x10 left, 0x20 right, 0x40 top, 0x80 bottom at
        // playfieldHeight. With apply set, the body is pushed back inside and that axis is
        // reversed; without it, this only reports whether any enabled wall is crossed.
        if ((levelFlags[2] & 0x10) != 0 && relX < 0) {
            if (apply) {
                body.posX = (body.pivotX << 16);
                body.dirX = (-body.dirX);
            }
            hit = true;
        }
        if ((levelFlags[2] & 0x20) != 0 && relX + body.width > screenWidth) {
            if (apply) {
                body.posX = (screenWidth - body.width + body.pivotX << 16);
                body.dirX = (-body.dirX);
            }
            hit = true;
        }
        if ((levelFlags[2] & 0x40) != 0 && relY < 0) {
            if (apply) {
                body.posY = (body.pivotY << 16);
                body.dirY = (-body.dirY);
            }
            hit = true;
        }
        if ((levelFlags[2] & 0x80) != 0
                && relY + body.height > playfieldHeight) {
            if (apply) {
                body.posY = (playfieldHeight - body.height + body.pivotY << 16);
                body.dirY = (-body.dirY);
            }
            hit = true;
        }
        return hit;
    }

    public final void resetAngle() {
        // 0x10e00 is 270 * 256, so the aim starts at 270 degrees and rotateHero fills in dirX and
        // dirY.
        heroAngle = 0;
        rotateHero(0x10e00);
    }

    public final void playEffect(int effect, SpriteSet item1,
                                 SpriteSet item2) {
        // Each effect bit opens its overlay only the first time. hintShown records that an overlay
        // opened during this update.
        if ((powerFlags & effect) == 0) {
            hintShown = true;
            powerFlags |= effect;
            // The item arrays and count arrays go straight to the overlay, which decides how they
            // are laid out.
            switch (effect) {
                case 1:
                case 4:
                case 64:
                case 32768:
                    game.overlay.addItem(-1, null, game.overlay.icon, 5);
                    return;
                case 2:
                case 8:
                case 16384:
                    game.overlay.addItem(-1, null, game.overlay.icon, 4);
                    return;
                case 16:
                {
                    SpriteSet[] items = {
                                    game.overlay.icon,
                                    game.overlay.icon, item1 };
                    int[] counts = { 3, 1, 15 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                case 32:
                {
                    SpriteSet[] items = {
                                    item1, game.overlay.icon, item1,
                                    game.overlay.icon,
                                    game.overlay.icon };
                    int[] counts = { 101, 0, 13, 1, 5 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    break;
                }
                case 128:
                {
                    SpriteSet[] items = { item1,
                                    game.overlay.icon, null };
                    int[] counts = { 41, 1, 0 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                case 256:
                {
                    SpriteSet[] items = { item1,
                                    game.overlay.icon, null };
                    int[] counts = { 84, 1, 0 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                case 512:
                {
                    SpriteSet[] items = { item1,
                                    game.overlay.icon, null };
                    int[] counts = { 49, 1, 0 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                case 1024:
                {
                    SpriteSet[] items = { item1,
                                    game.overlay.icon, null };
                    int[] counts = { 82, 1, 0 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                case 4096:
                {
                    SpriteSet[] items = { item1,
                                    game.overlay.icon, null };
                    int[] counts = { 83, 1, 4 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                case 8192:
                {
                    SpriteSet[] items = { item1,
                                    game.overlay.icon, null };
                    int[] counts = { 85, 1, 0 };
                    game.overlay.addItems(-1, null,
                            items, counts);
                    return;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Line intersection in whole pixels. Each line takes the form a x + b y = c, with a = y2 - y1,
     * b = x1 - x2 and c = a x1 + b y1, and Cramer's rule gives the crossing point. E.g. a move
     * from (100, 50) to (200, 50) against the edge x = 176 gives det 20800 and hit (176, 50), with
     * distance 76² = 5776.
     */
    private boolean intersectsSegment(int fromX, int fromY, int toX, int toY, int edgeX1,
                                      int edgeY1, int edgeX2, int edgeY2) {
        int y8 = edgeY2 >> 16;
        int y7 = edgeX2 >> 16;
        int y6 = edgeY1 >> 16;
        int y5 = edgeX1 >> 16;
        int y4 = toY >> 16;
        int y3 = toX >> 16;
        int y2 = fromY >> 16;
        int y1 = fromX >> 16;
        BaseScene scene = this;
        int dA = y4 - y2;
        int dB = y1 - y3;
        int cA = dA * y1 + dB * y2;
        int dC = y8 - y6;
        int dD = y5 - y7;
        int cB = dC * y5 + dD * y6;
        int det;
        // Parallel lines (det 0) return false and leave hitX and hitY as they were.
        if ((det = dA * dD - dC * dB) != 0) {
            int px = dD * cA - dB * cB;
            int py = dA * cB - dC * cA;
            scene.hitX = px / det;
            scene.hitY = py / det;
            int minA = GreenChallenge.min(y1, y3);
            int maxA = GreenChallenge.max(y1, y3);
            int minB = GreenChallenge.min(y2, y4);
            int maxB = GreenChallenge.max(y2, y4);
            int ddx = y1 - scene.hitX;
            int ddy = y2 - scene.hitY;
            scene.hitDistance = (ddx * ddx + ddy * ddy);
            // hitX, hitY and hitDistance are written even when the crossing falls outside the
            // moving segment's range, in which case the method returns false.
            if (inRange(minA, scene.hitX, maxA, 2)
                    && inRange(minB, scene.hitY, maxB, 2))
                return true;
        }
        return false;
    }

    private static boolean inRange(int min, int value, int max, int margin) {
        // Inclusive check that accepts values up to 2 beyond either end.
        if (min - 2 <= value && value <= max + 2) return true;
        return false;
    }

    private static boolean withinRange(int value, int center, int range) {
        // Strict check: a value exactly range away from centre is outside.
        if (value > center - range && value < center + range) return true;
        return false;
    }

    public static int indexOfInactive(Body[] bodies, int start) {
        // Every entry must be non-null, since each is read for active. The result is -1 when all
        // are in use.
        for (int i = start; i < bodies.length; i++)
            if (!bodies[i].active) return i;
        return -1;
    }

    public final Body findInactive(Body[] bodies, int start) {
        int index;
        if ((index = indexOfInactive(bodies, start)) > -1) {
            return bodies[index];
        }
        return null;
    }

    private boolean allInactive(Body[] bodies) {
        // true only when no body in the array is active.
        if (countInactive(bodies, 0, bodies.length) == bodies.length) {
            return true;
        }
        return false;
    }

    private static int countInactive(Body[] bodies, int start, int end) {
        int count = 0;
        for (int i = 0; i < end; i++) {
            if (!bodies[i].active) count++;
        }
        return count;
    }

    public static int indexOfBody(Body body, Body[] bodies) {
        for (int i = 0; i < bodies.length; i++)
            if (body == bodies[i]) return i;
        return -1;
    }

    public static int extractBits(int value, int mask, int shift) {
        return (value & mask) >> shift;
    }

    // replaces the bits selected by mask with bits shifted left by shift
    public static int setBits(int value, int bits, int mask, int shift) {
        // ^ binds tighter than |, so this is (value with its masked bits cleared) | ((bits <<
        // shift) & mask). E.g. setBits(0x12345, 0xA, 0xF0, 4) gives 0x123A5; the mask bits must
        // begin at shift for the >> << pair to keep them intact.
        return value ^ (value & mask) >> shift << shift
                | bits << shift & mask;
    }

    public static int indexOfNegative(int[] values) {
        for (int i = 0; i < values.length; i++)
            if (values[i] < 0) return i;
        return -1;
    }

    public static boolean overlaps(int x1, int y1, int w1, int h1, int x2,
                                   int y2, int w2, int h2) {
        // A negative width or height is turned into a positive one by moving the origin, so boxes
        // may be given from either corner.
        if (w1 < 0) {
            x1 += w1;
            w1 = (MathUtil.abs(w1));
        }
        if (h1 < 0) {
            y1 += h1;
            h1 = (MathUtil.abs(h1));
        }
        if (w2 < 0) {
            x2 += w2;
            w2 = (MathUtil.abs(w2));
        }
        if (h2 < 0) {
            y2 += h2;
            h2 = (MathUtil.abs(h2));
        }
        // Strict test: boxes that only touch, e.g. (0, 0, 10, 10) and (10, 0, 5, 5), do not
        // overlap.
        if (x2 < x1 + w1 && x2 + w2 > x1 && y2 < y1 + h1 && y2 + h2 > y1)
            return true;
        return false;
    }

    private static int regionFlags(int left, int top, int right, int bottom,
                                   int x, int y) {
        int flags = 0;
        // Outcode bits: 1 left, 2 right, 4 below, 8 above. Points on an edge count as outside, so
        // 0 means strictly inside.
        if (x <= left) flags = 1;
        else if (x >= right) flags = 2;
        if (y >= bottom) flags |= 4;
        else if (y <= top) flags |= 8;
        return flags;
    }

    /**
     * Bounces body off a w x h box at (x, y) from contact point (px, py). It first reverses the
     * direction part that points into the side it hit. Then it bends the angle by how far from the
     * side's centre the contact was, up to 35 degrees, plus a 10-degree nudge from speedDelta, and
     * keeps the result between 10 and 80 degrees in its quadrant.
     */
    private void reflectBody(Body body, int x, int y, int w, int h,
                             int px, int py, int speedDelta) {
        int flipX = 1;
        int flipY = 1;
        int pad = 0;
        int dx = px - x;
        int half = w >> 1;
        int nudge = 0;
        int flags = regionFlags(x, y, x + w, y + h, px, py);
        int turn = 0;
        int angle;
        // A component flips only when it moves toward the box from that side, so a body already
        // moving away is not turned back.
        if (((flags & 1) != 0 && body.dirX > 0)
                || ((flags & 2) != 0 && body.dirX < 0)) {
            body.dirX = (-body.dirX);
        } else flipY = 0;
        if (((flags & 8) != 0 && body.dirY > 0)
                || ((flags & 4) != 0 && body.dirY < 0)) {
            body.dirY = (-body.dirY);
        } else flipX = 0;
        if (flipY != 0 || flipX != 0) {
            // The 90, 180 and 270 thresholds treat the angle as degrees. It is folded into the
            // first quadrant (turn records how) so the 10 to 80 limits apply the same way in every
            // quadrant, and it is unfolded afterwards.
            if ((angle = MathUtil.angle(body.dirX,
                    body.dirY))
                    > 270) {
                turn = 360;
                speedDelta = (-speedDelta);
            } else if (angle > 180) {
                turn = -180;
            } else if (angle > 90) {
                turn = 180;
                speedDelta = (-speedDelta);
            }
            if (turn != 0) {
                if (turn == -180) angle += turn;
                else angle = turn - angle;
            }
            // Offset of the contact from the centre of the hit side in 16.16. At the left end of
            // the top side it is +half << 16, and at the centre it is 0.
            if ((flags & 8) != 0 || (flags & 4) != 0)
                dx = (-(dx - half) << 16);
            else if ((flags & 1) != 0 || (flags & 2) != 0) {
                int dy = py - y;
                half = h >> 1;
                dx = (-(dy - half << 16));
            }
            // 2293760 is 35 << 16, so the offset ratio of -1 to 1 becomes -35 to 35 degrees; a
            // contact at the centre adds no spin.
            int spin = MathUtil.mul(2293760, MathUtil
                    .div(dx, half << 16)) >> 16;
            // speedDelta adds a 10-degree nudge only for top and bottom contacts, with its sign
            // flipped in the quadrants that reverse the angle.
            if ((flags & 8) != 0 || (flags & 4) != 0) {
                if (speedDelta < 0) nudge = 10;
                else if (speedDelta > 0) nudge = -10;
            }
            if (spin + nudge != 0) {
                int newAngle;
                if ((newAngle = angle + (spin + nudge)) < 10) newAngle = 10;
                if (newAngle > 80) newAngle = 80;
                if (turn != 0) {
                    if (turn == -180) newAngle -= turn;
                    else newAngle = turn - newAngle;
                }
                body.dirX = MathUtil.cosDegrees(newAngle);
                body.dirY = MathUtil.sinDegrees(newAngle);
            }
        }
    }

    public final void loadBodySprite(String spriteName, Body body,
                                     SpriteSet sprite) {
        // spawnBody passes a null name here for kinds 4 and 5; initBodySprite then changes nothing
        // unless the animator still has a current animation.
        body.anim.setAnimation(spriteName);
        initBodySprite(body, sprite);
    }

    /**
     * Syncs the body's size and pivot with its current animation frame.
     */
    public static void initBodySprite(Body body, SpriteSet sprite) {
        if (body != null && sprite != null) {
            if (body.anim != null && body.anim.current() != null) {
                body.anim.update(false);
                body.frame = body.anim.currentFrame();
                body.width = sprite.getWidth(body.frame);
                body.height = sprite.getHeight(body.frame);
                body.boxW = (body.width << 16);
                body.boxH = (body.height << 16);
                SpriteAnimator anim1 = body.anim;
                // The pivot is the negated offset of layer 0 of the current frame, so positions
                // refer to the sprite's anchor rather than its corner.
                body.pivotX = (-anim1.sprites.getFrameX(0, body.frame, false));
                SpriteAnimator anim2 = body.anim;
                body.pivotY = (-anim2.sprites.getFrameY(0, body.frame));
            }
        }
    }

    /**
     * The full construction path. It chains down to the three-argument constructor for the screen
     * and game, then creates the heli, mine and ship bodies, the pattern limits and the frost
     * slots that initLevel and tick use.
     */
    public BaseScene() {
        this(null, 3, 0, 0);
        // A copy of the base health values, so that advanceTimers can raise them without changing
        // LevelData.baseHealth.
        enemyTypeOrder = new int[]{
                LevelData.baseHealth[0], LevelData.baseHealth[1], LevelData.baseHealth[2],
                LevelData.baseHealth[3], LevelData.baseHealth[4], LevelData.baseHealth[5],
                LevelData.baseHealth[6]
        };
        timerA = 0;
        timerB = 0;
        timerC = 0;
        timerD = 0;
        timerE = 0;
        timerF = 0;
        timerG = 0;
        timerH = 0;
        ballRate = 10;
        duckTimer = 1000;
        heliPhase = 0;
        heliBody = new Body();
        mineBody = new Body();
        shipBody = new Body();
        paused = false;
        ammo = 0;
        frozen = false;
        thawing = false;
        freezeStep = 0;
        // Assumes LevelData.patterns has at least one row, and that every row is as long as row 0.
        frameWrap = LevelData.patterns.length;
        columnCount = LevelData.patterns[0].length;
        frameCursor = 0;
        columnIndex = 0;
        slotIds = new int[10];
    }

    /**
     * Sets up the level: constants and mode, map w3 and its formations, the sprite sheet and every
     * body's animator, the projections and music. It then resets state, fills the pools and sets
     * the aim. resetState runs before createSprites and createMinePool because they need the
     * sprite sheet it relies on, and resetAngle comes after so dirX and dirY are set for the first
     * tick.
     */
    public void initLevel() {
        int[] flags = new int[10];
        // levelNumber and levelFlags are fixed here and override whatever the constructor stored.
        levelNumber = 49;
        flags[0] = 50;
        flags[1] = 75;
        flags[2] = 0;
        levelFlags = flags;
        levelMode = 66370;
        resetPlayer();
        BaseScene scene = this;
        scene.loadMap("/w3", "/w3", null);
        scene.setFrame(scene.freezeStep);
        scene.awardMask = 0;
        scene.isNewRecord = false;
        scene.spriteSheet = new SpriteSet(GameScreen.instance);
        scene.spriteSheet.load("/w3s.png", "/w3s.dat", "/w3s.ani");
        scene.spriteSheet.shift(scene.spriteSheet.originX / 2,
                scene.spriteSheet.originY / 2);
        scene.heliBody.anim = new SpriteAnimator(scene.spriteSheet);
        scene.loadBodySprite("helibelly", scene.heliBody, scene.spriteSheet);
        // Spaces the heli's stops evenly between half its width from the left and the right edge.
        // A 40 px heli with 6 columns gives (176 - 40 - 2) / 5 = 26, so stops at 20, 46 and so on
        // up to 150.
        scene.columnStartX = scene.heliBody.width >> 1;
        scene.columnSpacing = (scene.screenWidth - scene.heliBody.width - 2)
                / (scene.columnCount - 1);
        // Map animation frames 0 to 4 are not formations: frame 0 holds the start row below and
        // setFrame uses 0 to 4 for the freeze stages. Each later frame is one enemy formation.
        scene.levelCount = scene.frameCount - 5;
        scene.levelSizes = new int[scene.levelCount];
        scene.levelData = new byte[scene.levelCount][];
        for (int i = 0; i < scene.levelCount; i++) {
            scene.levelSizes[i] = scene.tileMap.getAnimIndex(i + 5);
            scene.levelData[i] = scene.tileMap.getAnimFrames(i + 5);
        }
        // The third byte of animation frame 0 is read as a tile row. The player stands one tile
        // below it, horizontally centred, and shifted up by offsetY to screen coordinates.
        if (scene.tileMap.getAnimIndex(0) > 0) {
            byte[] bytes = scene.tileMap.getAnimFrames(0);
            scene.playerX = (scene.screenWidth >> 1 << 16);
            scene.playerY = ((bytes[2] & 255) + 1) * scene.tileMap.tileHeight
                    << 16;
            scene.playerY -= scene.offsetY << 16;
        }
        ghostBody.anim = new SpriteAnimator(scene.spriteSheet);
        scene.penguinEffect = new SpriteAnimator(scene.spriteSheet);
        scene.penguinEffect.setAnimation("penguin");
        scene.penguinEffect.update(false);
        scene.waveEffect = new SpriteAnimator(scene.spriteSheet);
        scene.waveEffect.setAnimation("duckwaves");
        scene.waveEffect.update(false);
        scene.mineBody.anim = new SpriteAnimator(scene.spriteSheet);
        scene.shipBody.anim = new SpriteAnimator(scene.spriteSheet);
        scene.halfBodyWidth = scene.spriteSheet.getWidth(0) >> 1;
        // The ship slot starts loaded with kind 0, the ice object.
        scene.spawnObject(scene.shipBody, 0);
        scene.shipOffsetX = scene.dirX * -16;
        scene.shipOffsetY = 16 << 16;
        scene.shipBody.posX = scene.playerX + scene.shipOffsetX;
        scene.shipBody.posY = scene.playerY + scene.shipOffsetY;
        scene.spiralProjection = new Projection(360, 240,
                scene.screenHeight * 75 / 100);
        scene.spiralProjection.setJitter(true);
        scene.spiralProjection
                .setRadius(scene.screenHeight * 50 / 100 << 16);
        scene.spiralProjection.setOrigin(Direction.DEFAULT_ANCHOR, -90);
        scene.particleProjection = new Projection(360, 360,
                scene.screenHeight * 75 / 100);
        scene.paused = false;
        scene.game.setSound("/waste3.mid", "audio/midi",
                1);
        scene.game.loopSound(1, -1);
        // resetState needs the sprite sheet and the ghost, heli and mine animators created above.
        scene.resetState();
        createSprites();
        createMinePool();
        resetAngle();
        setWaveDelay(1);
    }

    /* new game */
    public void resetState() {
        // Starts a new game: score, timer and every difficulty value go back to their first-wave
        // settings.
        score = 0;
        explodeCount = 0;
        timer = 10000;
        mineCount = 0;
        // Thresholds 150, 200 and 300; checkUnlocks tests them from the highest down.
        goldThreshold = 150;
        silverThreshold = 200;
        bronzeThreshold = 300;
        timerA = 0;
        timerB = 0;
        timerC = 0;
        timerD = 0;
        timerE = 0;
        timerF = 0;
        timerG = 0;
        ammo = 0;
        steerStep = 130;
        System.arraycopy(LevelData.baseHealth, 0, enemyTypeOrder, 0,
                enemyTypeOrder.length);
        maxSpawn = 4;
        dropCount = 15;
        barrelDamage = 15;
        flakeScore = 750;
        flakeChance = 30;
        flakeInterval = 3000;
        bombChance = 2;
        bombInterval = 2000;
        hatChance = 3;
        hatInterval = 3000;
        splashChance = 1;
        splashInterval = 1000;
        iceBonus = 1;
        mineInterval = 2000;
        mineChance = 15;
        maxTimer = 20000;
        ballRate = 10;
        heliBody.active = true;
        heliBody.data = -1;
        heliPhase = 0;
        // heliPhase is 0 here, so updateHeli reaches its default branch and enters phase 1,
        // starting the heli's descent at once.
        updateHeli(0);
        shipOffsetX = dirX * -16;
        shipOffsetY = dirY * -16;
        ghostBody.active = true;
        ghostBody.posX = playerX;
        ghostBody.posY = playerY;
        loadBodySprite(duckNames[0], ghostBody, spriteSheet);
        updateDuck(0);
        mineBody.active = false;
        ghostBody.speed = 40;
        mineBody.speed = 30;
        heliBody.speed = 50;
        freezeStep = 0;
        frozen = false;
        thawLimit = 7000;
        duckX = (screenWidth >> 1);
        frameCursor = 0;
        levelIndex = 0;
        // Clears the frost slot table to "free".
        for (int i = 0; i < slotIds.length; i++) {
            slotIds[i] = -1;
        }
    }

    /**
     * increase difficulty
     */
    public void advanceTimers() {
        // Each value steps toward a cap and is clamped, e.g. maxSpawn 4 + 2 = 6 is cut to 5, and
        // dropCount goes 15, 20, 25. Called once per heli cycle when phase 32 ends.
        if ((maxSpawn += 2) > 5) {
            maxSpawn = 5;
        }
        if ((dropCount += 5) > 25) {
            dropCount = 25;
        }
        if ((barrelDamage += 4) > 25) {
            barrelDamage = 25;
        }
        if ((flakeScore += 750) < -0x32) {
            flakeScore = 100;
        }
        // Each kind gets tougher by LevelData.healthStep, up to LevelData.maxHealth.
        for (int i = 0; i < enemyTypeOrder.length; i++) {
            if ((enemyTypeOrder[i] += LevelData.healthStep[i]) > LevelData.maxHealth[i]) {
                enemyTypeOrder[i] = LevelData.maxHealth[i];
            }
        }
        if ((ghostBody.speed += 10) > 40) {
            ghostBody.speed = 40;
        }
        if ((flakeChance += 5) > 100) {
            flakeChance = 100;
        }
        if ((flakeInterval -= 10) < 2000) {
            flakeInterval = 2000;
        }
        if ((bombChance += 5) > 50) {
            bombChance = 50;
        }
        if ((bombInterval -= 10) < 1000) {
            bombInterval = 1000;
        }
        if ((hatChance += 5) > 20) {
            hatChance = 20;
        }
        if ((hatInterval -= 10) < 1000) {
            hatInterval = 1000;
        }
        if ((splashChance += 5) > 10) {
            splashChance = 10;
        }
        if ((splashInterval -= 10) < 1000) {
            splashInterval = 1000;
        }
        if ((iceBonus += 0) > 0) {
            iceBonus = 0;
        }
        if ((mineBody.speed += 5) > 50) {
            mineBody.speed = 50;
        }
        if ((mineInterval -= 15) < 100) {
            mineInterval = 100;
        }
        if ((mineChance += 5) > 40) {
            mineChance = 40;
        }
        if ((thawLimit += 500) > 7000) {
            thawLimit = 7000;
        }
        if ((heliBody.speed += 10) > 100) {
            heliBody.speed = 100;
        }
        if ((ballRate += 5) > 100) {
            ballRate = 100;
        }
        maxTimer = 20000;
        // The next heli pass uses the next drop pattern row, wrapping back to row 0.
        if (++frameCursor >= frameWrap) {
            frameCursor = 0;
        }
        // If no arrow wave is running, this may launch one (see waveDelay).
        updateWaves();
    }

    private void spawnObject(Body body, int type) {
        // Only the type bits of data change; the other bits keep their values.
        body.data = setBits(body.data, type, 15, 0);
        body.hits = 1;
        switch (type) {
            case 2:
                loadBodySprite("hat", body, spriteSheet);
                // Kind 2 gets flags 16 and 32, which reverse the right and left wall rules for it
                // in bounceOff. Its hit count is -1.
                body.flags = 48;
                body.hits = -1;
                break;
            default:
                loadBodySprite("ice", body, spriteSheet);
                break;
        }
        // New objects always appear at the ship slot, beside the player.
        body.posX = playerX + shipOffsetX;
        body.posY = playerY + shipOffsetY;
        body.active = true;
    }

    public boolean checkShipLanding(Body body) {
        if (roundState == 1) {
            // Firing while the live, unfrozen sea mine overlaps the player's box sets it off once.
            // The explosion loops twice and kicks nearby enemies upward through explodeArea. The
            // loaded object is lost and no shot is made.
            if (mineBody.active && !frozen
                    && overlaps((mineBody.posX >> 16) - mineBody.pivotX, (mineBody.posY >> 16) - mineBody.pivotY,
                    mineBody.width, mineBody.height,
                    (playerX >> 16) - halfBodyWidth, (playerY >> 16) - (spriteSheet.getHeight(0) >> 1),
                    spriteSheet.getWidth(0), spriteSheet.getHeight(0))) {
                BaseScene scene = this;
                if (!mineBody.dying) {
                    scene.mineBody.dying = true;
                    scene.loadBodySprite("seamineexplosion", scene.mineBody,
                            scene.spriteSheet);
                    AnimState anim = scene.mineBody.anim.current();
                    anim.loops = 2;
                    scene.explodeArea(scene.mineBody, 300, true, 196608);
                }
                // Clearing idleTicks makes the refill in tick wait its full delay again.
                shipBody.active = false;
                idleTicks = 0;
                return false;
            }
            if (shipBody.active) {
                int raw = shipBody.data;
                int index = shipBody.data & 15;
                int kind;
                // raw & (raw & 15) is just the low four type bits. Firing a loaded kind 2 uses up
                // one ammo.
                if ((kind = (raw & index) >> 0) == 2) --ammo;
                spawnObject(body, kind);
                shipBody.active = false;
                idleTicks = 0;
                return true;
            }
        }
        return false;
    }

    public void createMinePool() {
        // Six bodies with their own animators, so at most six enemies exist at once.
        enemies = new Body[6];
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Body();
            enemies[i].anim = new SpriteAnimator(spriteSheet);
        }
    }

    private void spawnBody(Body body, int x, int y, int scale, int type) {
        int typeIndex = type;
        // Type -1 picks a kind at random. Kind 0 is the default and flakeChance may give kind 1.
        // Once timerA is past 0, each due interval rolls for a special kind (3, 2, 4, 5 in that
        // order), and a later success overrides an earlier one. Each checked interval timer is
        // reset whether or not its roll succeeds.
        if (type == -1) {
            typeIndex = 0;
            if (MathUtil.randomRange(0, 100) < flakeChance) {
                typeIndex = 1;
            }
            if (timerA > 0 && timerD > bombInterval) {
                if (MathUtil.randomRange(0, 100) < hatChance) {
                    typeIndex = 3;
                }
                timerD = 0;
            }
            if (timerA > 0 && timerC > flakeInterval) {
                if (MathUtil.randomRange(0, 100) < bombChance) {
                    typeIndex = 2;
                }
                timerC = 0;
            }
            if (timerA > 0 && timerE > hatInterval) {
                if (MathUtil.randomRange(0, 100) < splashChance) {
                    typeIndex = 4;
                }
                timerE = 0;
            }
            if (timerA > 0 && timerF > splashInterval) {
                if (MathUtil.randomRange(0, 100) < iceBonus) {
                    typeIndex = 5;
                }
                timerF = 0;
            }
        }
        // data bits: 0-3 type, 4-15 health, 16-23 damage, 24-27 score
        body.data = 0;
        // Packs kind, starting health for that kind, damage from LevelData.damageValues, and a
        // score field of 1 into the bit layout noted above.
        body.data = setBits(body.data, typeIndex, 15, 0);
        body.data = setBits(body.data, enemyTypeOrder[typeIndex], 65520,
                4);
        body.data = setBits(body.data, LevelData.damageValues[typeIndex], 16711680,
                16);
        body.data = setBits(body.data, 1, 251658240, 24);
        body.dying = false;
        body.spawning = false;
        // Kinds 4 and 5 use frames 0 and 1 of spriteBank instead of the sheet, so their size and
        // pivot come from that bank. drawWorld draws them from spriteBank when they have no
        // current animation.
        if (typeIndex != 4 && typeIndex != 5) {
            SpriteAnimator anim;
            loadBodySprite(
                    normalNames[typeIndex],
                    body,
                    (anim = body.anim).sprites);
        } else {
            body.frame = ((typeIndex == 4) ? 0 : 1);
            body.width = spriteBank.getWidth(body.frame);
            body.height = spriteBank.getHeight(body.frame);
            body.boxW = (body.width << 16);
            body.boxH = (body.height << 16);
            body.pivotX = (-spriteBank.getFrameX(0, body.frame, false));
            body.pivotY = (-spriteBank.getFrameY(0, body.frame));
            loadBodySprite(null, body, spriteSheet);
        }
        body.posX = x;
        body.posY = y;
        body.dirX = 0;
        body.dirY = 65536;
        // Speed is scale percent of the screen width per second, e.g. 15 gives 26 px. The body
        // falls straight down.
        body.speed = (screenWidth * scale / 100);
        body.baseSpeed = body.speed;
        body.active = true;
        // Flags 2 and 4: 2 is the wait-until-inside wall state in update, and 4 turns on
        // off-screen culling.
        body.flags = 6;
        body.live = true;
    }

    public void drawWorld(Graphics graphics) {
        int shake = 0;
        // While shakeTicks runs after a heli hit, the heli is drawn up to 4 px off vertically.
        if (shakeTicks > 0) shake = MathUtil.randomRange(-4, 4);
        if (heliBody != null) {
            // In phases 8, 16 and 32 the heli and its smoke are drawn behind enemies; in the other
            // phases it is drawn after them, further down.
            if ((heliPhase & 56) != 0) {
                heliBody.anim.draw(graphics, heliBody.posX >> 16, (heliBody.posY >> 16) + shake);
                particles.draw(heliBody.data, graphics, screenHeight);
            }
        }
        if (mineBody != null && mineBody.active)
            mineBody.anim.draw(graphics, mineBody.posX >> 16, mineBody.posY >> 16);
        // Enemies are drawn from the last slot to the first, so lower slots appear on top.
        for (int i = enemies.length - 1; i >= 0; i--) {
            if (enemies[i] != null && enemies[i].active) {
                if (enemies[i].anim.current() == null) {
                    spriteBank.paintFrame(graphics, enemies[i].frame,
                            enemies[i].posX >> 16, enemies[i].posY >> 16, false);
                } else {
                    enemies[i].anim.draw(graphics, enemies[i].posX >> 16, enemies[i].posY >> 16);
                }
            }
        }
        if (heliBody != null) {
            if ((heliPhase & 56) == 0) {
                heliBody.anim.draw(graphics, heliBody.posX >> 16, heliBody.posY >> 16);
            }
        }
        for (int i = balls.length - 1; i >= 0; i--) {
            if (balls[i] != null && balls[i].active)
                balls[i].anim.draw(graphics, balls[i].posX >> 16, balls[i].posY >> 16);
        }
        for (int i = 0; i < slotIds.length; i++)
            particles.draw(slotIds[i], graphics, screenHeight);
        // Frame 54 marks the point 100 px along the aim.
        spriteSheet.paintFrame(graphics, 54, hudX, hudY, false);
        spriteSheet.paintFrame(graphics, 0, (ghostBody.posX >> 16), (ghostBody.posY >> 16),
                false);
        if (shipBody != null && shipBody.active) {
            shipBody.anim.draw(graphics, shipBody.posX >> 16, shipBody.posY >> 16);
        }
        // Three one-pixel lines give a 3 px band: from the player's two edges to the ship slot
        // while it is loaded, or straight across when it is empty.
        for (int i = 0; i < 3; i++) {
            graphics.setColor(4465152);
            if (shipBody.active) {
                drawLine(graphics, (playerX >> 16) - halfBodyWidth,
                        (playerY >> 16) + i, (shipBody.posX >> 16) - 2,
                        (shipBody.posY >> 16) + i);
                drawLine(graphics, (playerX >> 16) + halfBodyWidth,
                        (playerY >> 16) + i, (shipBody.posX >> 16) + 2,
                        (shipBody.posY >> 16) + i);
            } else {
                drawLine(graphics, (playerX >> 16) - halfBodyWidth,
                        (playerY >> 16) + i, (playerX >> 16)
                                + halfBodyWidth, (playerY >> 16) + i);
            }
        }
        ghostBody.anim.draw(graphics, ghostBody.posX >> 16, ghostBody.posY >> 16);
        waveEffect.draw(graphics, ghostBody.posX >> 16,
                ghostBody.posY >> 16);
        penguinEffect.draw(graphics, shipBody.posX >> 16, shipBody.posY >> 16);
        // The ammo icon and count sit in the bottom-left corner, with the value returned by
        // game.getBarY() used as the bottom y.
        spriteSheet.paintFrame(graphics, 53, spriteSheet.getWidth(53) >> 1,
                game.getBarY() - (spriteSheet.getHeight(53) >> 1), false);
        char[] digits = Integer.toString(ammo).toCharArray();
        TextRenderer font;
        game.getFont().drawChars(graphics, digits, 0,
                digits.length, spriteSheet.getWidth(53), game.getBarY()
                        - (font = game.getFont()).height, 20);
    }

    public void drawEffects(Graphics graphics) {
        if ((levelMode & 0x800) != 0 && bannerShown)
            drawTrail(graphics);
    }

    public void tick(int dt) {
        // Per-tick logic for the state described at the state field. Only state 1 runs gameplay;
        // the others post overlay text or wait for the result.
        switch (state) {
            case 1: {
                // All timers add up in milliseconds together, and each is reset separately when
                // its event is checked.
                timerA += dt;
                timerB += dt;
                timerC += dt;
                timerD += dt;
                timerE += dt;
                timerF += dt;
                timerG += dt;
                timerH += dt;
                duckTimer -= dt;
                // The ship slot sits 16 px to the side against the aim and 16 px down. The penguin
                // plays its walk animation only on ticks where that offset changed.
                int newShipX = dirX * -16;
                int newShipY = 16 << 16;
                if (newShipX == shipOffsetX && newShipY == shipOffsetY)
                    penguinEffect.setAnimation("penguin");
                else
                    penguinEffect.setAnimation("penguinwalk");
                penguinEffect.update(false);
                shipOffsetX = newShipX;
                shipOffsetY = newShipY;
                // dirX * 100 is 100 px in 16.16, and the shift brings the sum back to whole
                // pixels.
                hudX = playerX + dirX * 100 >> 16;
                hudY = playerY + dirY * 100 >> 16;
                shipBody.posX = (playerX + shipOffsetX);
                shipBody.posY = (playerY + shipOffsetY);
                // Tiles stop animating while frozen.
                advanceTiles(!frozen);
                int dtCopy = dt;
                BaseScene scene = this;
                // Sea mine: a live mine drifts right and vanishes past the right edge, freezing
                // stops it, and an exploding mine disappears when its animation ends. Without a
                // mine, one may appear every mineInterval ms with mineChance percent, entering
                // from the left 16 px below the player.
                if (mineBody.active || scene.frozen) {
                    initBodySprite(scene.mineBody, scene.spriteSheet);
                    if (!scene.mineBody.dying) {
                        int dtInner = dtCopy;
                        BaseScene scene2 = scene;
                        if (!scene.frozen) {
                            // Here dirX is 1 or 0, not 16.16, and the pixel step is truncated
                            // first, so speed 30 and dt 50 move exactly 1 px.
                            int dx = (scene2.mineBody.speed * dtInner / 1000 << 16)
                                    * scene2.mineBody.dirX;
                            int dy = (scene2.mineBody.speed * dtInner / 1000 << 16)
                                    * scene2.mineBody.dirY;
                            int nextX;
                            if ((nextX = (scene2.mineBody.posX + dx >> 16)
                                    - scene2.mineBody.pivotX) > scene2.screenWidth)
                                scene2.mineBody.active = false;
                            else {
                                scene2.mineBody.posX += dx;
                                scene2.mineBody.posY += dy;
                            }
                        }
                    } else if (scene.mineBody.anim.isFinished()) {
                        // A mine that is still frozen but no longer active is kept in this branch
                        // until the thaw ends.
                        scene.mineBody.active = false;
                    }
                } else {
                    if (scene.timerA > 0 && scene.timerG > scene.mineInterval) {
                        if (MathUtil.randomRange(0, 100) < scene.mineChance) {
                            scene.mineBody.dirX = 1;
                            scene.mineBody.dirY = 0;
                            scene.loadBodySprite("seamine", scene.mineBody,
                                    scene.spriteSheet);
                            scene.mineBody.dying = false;
                            scene.mineBody.posX = (-scene.mineBody.boxW);
                            // Subtracting -1048576 adds 16 << 16, placing the mine 16 px below the
                            // player.
                            scene.mineBody.posY = (scene.playerY - -1048576);
                            scene.mineBody.active = true;
                        }
                        scene.timerG = 0;
                    }
                }
                updateDuck(dt);
                updateHeli(dt);
                for (int i = 0; i < balls.length; i++) {
                    initBodySprite(balls[i], spriteSheet);
                }
                // Enemy life cycle: spawning ends when no next animation is queued, and dying ends
                // with the animation. Reaching the water line below the player starts a splash, or
                // ice when frozen. Otherwise a body slowed or boosted by a blast eases back to its
                // base speed.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].active) {
                        int raw = enemies[i].data;
                        int index = enemies[i].data & 15;
                        int kind = (raw & index) >> 0;
                        if (enemies[i].spawning) {
                            if (enemies[i].anim.nextAnimation() == null)
                                enemies[i].spawning = false;
                        } else if (enemies[i].dying) {
                            if (enemies[i].anim.isFinished())
                                enemies[i].active = false;
                        } else if (enemies[i].posY > playerY + shipOffsetY) {
                            // A barrel (kind 0 or 1) reaching the water costs 100 ms of timer per
                            // point of its damage field, bits 16 to 23.
                            if (!enemies[i].dying) {
                                if (!frozen) {
                                    SpriteAnimator anim;
                                    loadBodySprite(splashNames[kind], enemies[i], (anim = enemies[i].anim).sprites);
                                } else {
                                    SpriteAnimator anim;
                                    loadBodySprite(iceNames[kind], enemies[i], (anim = enemies[i].anim).sprites);
                                }
                                enemies[i].dirY = 0;
                                enemies[i].dying = true;
                                if (kind == 0 || kind == 1) {
                                    int timer1 = timer;
                                    int p1 = enemies[i].data;
                                    int shift = 16;
                                    int mask = 16711680;
                                    int raw2 = p1;
                                    timer = timer1 - 100 * ((p1 & mask) >> shift);
                                    playEffect(8, null, null);
                                }
                            }
                        } else if (enemies[i].speed != enemies[i].baseSpeed) {
                            // A body thrown upward slows by 6 * enemySpeedPct / 100 each tick
                            // until its speed reaches 0. It then turns down and speeds back up to
                            // baseSpeed. Hitting baseSpeed exactly on the way up takes one more
                            // point off, so the != check above keeps the body easing.
                            if (enemies[i].dirY < 0) {
                                enemies[i].speed -= 6 * enemySpeedPct / 100;
                                if (enemies[i].speed == enemies[i].baseSpeed)
                                    --enemies[i].speed;
                                else if (enemies[i].speed <= 0) {
                                    enemies[i].speed = -enemies[i].speed;
                                    enemies[i].dirY = (-enemies[i].dirY);
                                }
                            } else {
                                enemies[i].speed += 6 * enemySpeedPct / 100;
                                if (enemies[i].speed > enemies[i].baseSpeed) {
                                    enemies[i].speed = enemies[i].baseSpeed;
                                }
                            }
                        }
                    }
                }
                // Key 8 with ammo empties the ship slot and marks the next refill as kind 2.
                if (GameScreen.keyTyped(8) && ammo > 0) {
                    shipBody.active = false;
                    paused = true;
                }
                // The slot refills on the fourth tick after it empties: idleTicks counts 1, 2, 3,
                // then the > 2 test passes.
                if (!shipBody.active && idleTicks > 2) {
                    if (!paused) {
                        spawnObject(shipBody, 0);
                    } else {
                        spawnObject(shipBody, 2);
                        paused = false;
                    }
                    idleTicks = 0;
                } else {
                    idleTicks++;
                }
                // Frost slots whose particles have ended are released and marked free.
                for (int i = 0; i < slotIds.length; i++) {
                    if (!particles.isActive(slotIds[i])) {
                        particles.release(slotIds[i]);
                        slotIds[i] = -1;
                    }
                }
                // An award reached this tick moves to state 4 before the timeout check, which then
                // skips game over.
                checkUnlocks();
                if (score > GameScreen.bestScores[GameScreen.currentLevel]) {
                    isNewRecord = true;
                }
                if (timer <= 0 && state != 4) {
                    timer = 0;
                    showGameOver();
                }
                return;
            }
            // Posts the intro text once and moves to state 3, which shows the thresholds and
            // starts play.
            case 0:
                game.overlay.addText(53, null);
                state = 3;
                return;
            case 2: {
                game.finishLevel();
                return;
            }
            case 3: {
                showRoundMessage();
                return;
            }
            case 4: {
                handleRoundResult();
                return;
            }
            default:
        }
    }

    private void explodeArea(Body center, int radius, boolean flag, int speed) {
        // The exploding body stops where it is. Only active enemies above the water line are
        // affected, and a bomb already exploding is skipped. Kinds 4 and 5 are exempt from the
        // animation-name check.
        center.dirX = 0;
        center.dirY = 0;
        for (int i = 0; i < enemies.length; i++) {
            int raw = enemies[i].data;
            int index = enemies[i].data & 15;
            int kind = (raw & index) >> 0;
            AnimState anim;
            if (enemies[i].active && enemies[i].posY < playerY
                    + shipOffsetY
                    && (kind == 4 || kind == 5 || !(anim = enemies[i].anim
                    .current()).name.equals("bombexplosion"))) {
                Body target = enemies[i];
                int r = radius;
                Body target2 = target;
                Body src = center;
                int dxe = (center.posX - target2.posX) >> 16;
                int dye = (src.posY - target2.posY) >> 16;
                // Squared pixel distance against radius²; a body exactly on the radius counts as
                // inside.
                if (dxe * dxe + dye * dye - r * r <= 0) {
                    // Mine blast (flag set): a falling body is thrown upward with its old speed
                    // saved as baseSpeed and center.speed * (1 + speed / 65536) added. With 196608
                    // (3.0) and a mine speed of 30, that adds 120. A body already rising gets
                    // baseSpeed + center.speed instead.
                    if (flag) {
                        if (enemies[i].dirY > 0) {
                            enemies[i].dirY = (-enemies[i].dirY);
                            enemies[i].baseSpeed = enemies[i].speed;
                            enemies[i].speed += center.speed + MathUtil
                                    .mul(center.speed, speed);
                        } else {
                            enemies[i].speed = (enemies[i].baseSpeed + center.speed);
                        }
                    } else {
                        // Bomb blast: bodies inside the radius explode. Scoring kinds (0, 1) add
                        // their score field and clear it, so the same body cannot score twice.
                        if (kind < 2) {
                            int scoreNow = score;
                            int p = enemies[i].data;
                            int shift = 24;
                            int mask = 251658240;
                            int raw2 = p;
                            score = scoreNow + ((p & mask) >> shift);
                            enemies[i].data = setBits(enemies[i].data, 0,
                                    251658240, 24);
                            explodeCount++;
                        }
                        enemies[i].dirX = 0;
                        enemies[i].dirY = 0;
                        enemies[i].anim.setSprites(spriteSheet);
                        enemies[i].dying = true;
                        loadBodySprite("explosion", enemies[i], spriteSheet);
                        enemies[i].live = false;
                    }
                } else if (!flag) {
                    // Outside the radius, a bomb still knocks away bodies above it along the line
                    // from the bomb centre. Scoring kinds score, and the body shows its destroyed
                    // sprite.
                    if (enemies[i].posY < center.posY) {
                        if (kind < 2) {
                            int scoreNow = score;
                            int p = enemies[i].data;
                            int shift = 24;
                            int mask = 251658240;
                            int raw2 = p;
                            score = scoreNow + ((p & mask) >> shift);
                            enemies[i].data = setBits(enemies[i].data, 0,
                                    251658240, 24);
                            explodeCount++;
                        }
                        setVelocity(enemies[i], enemies[i].posX - center.posX >> 16,
                                enemies[i].posY - center.posY >> 16);
                        enemies[i].speed += (center.speed);
                        enemies[i].baseSpeed = (enemies[i].speed);
                        loadBodySprite(destroyedNames[kind],
                                enemies[i], spriteSheet);
                        enemies[i].live = (false);
                    }
                }
            }
        }
        // Fires on every blast from the tenth destroyed scorer onward.
        if (explodeCount >= 10) {
            GameScreen.grantAchievement(16384);
        }
    }

    private void updateDuck(int dt) {
        // The duck's size and pivot follow its current frame each tick, and playerX follows its x
        // at the end.
        initBodySprite(ghostBody, spriteSheet);
        waveEffect.update(false);
        if (frozen) {
            // Freeze build-up: one step per tick up to freezeStep 12, with the map frame going 0,
            // 0, 1, 1, 1, ... 4. Each step restarts the thaw timer and picks a random patrol
            // target.
            if (!thawing && freezeStep / 3 < 4) {
                ++freezeStep;
                setFrame(freezeStep / 3);
                timerH = 0;
                duckX = MathUtil.randomRange(0, screenWidth);
                waveEffect.setAnimation("duckice");
                waveEffect.update(false);
            } else if (timerH < thawLimit) {
                thawing = true;
                if (steerBody(ghostBody, dt, duckX,
                        playerY >> 16, true)) {
                    if (ghostBody.dirX > 0) duckX = (screenWidth);
                    else duckX = 0;
                }
            } else if (freezeStep == 0) {
                frozen = false;
                thawing = false;
                waveEffect.setAnimation("duckwaves");
                waveEffect.update(false);
                loadBodySprite("seamine", mineBody, spriteSheet);
            } else {
                --freezeStep;
                setFrame(freezeStep / 3);
            }
        } else {
            // Unfrozen, the duck keeps steering back to the screen centre.
            steerBody(ghostBody, dt, screenWidth >> 1,
                    (playerY >> 16), true);
            // Once a second there is a 50% chance of a random alternate duck sprite; otherwise the
            // plain one is used.
            if (duckTimer < 0) {
                int roll;
                int pick;
                if ((roll = MathUtil.random(100)) < 50)
                    pick = MathUtil.randomRange(1, duckNames.length);
                else pick = 0;
                loadBodySprite(duckNames[pick], ghostBody, spriteSheet);
                duckTimer = 1000;
            }
        }
        playerX = ghostBody.posX;
    }

    private void setHeliPhase(int phase) {
        heliPhase = phase;
        // Entry actions for each heli phase. Phase order is 1 descend, 2 drop, 4 leave, 8
        // re-enter, 16 fight, 32 leave, then back to 1 with higher difficulty.
        switch (heliPhase) {
            case 1:
                heliBody.posX = screenWidth >> 1 << 16;
                loadBodySprite("helibelly", heliBody, spriteSheet);
                heliBody.posX = (screenWidth >> 1 << 16);
                heliBody.posY = (-heliBody.boxH);
                heliBody.dirX = 0;
                heliBody.dirY = 1;
                break;
            // Starts the drop timer and heads for the column right of the heli's position, or the
            // last column. Any smoke emitter from the fight is released.
            case 2: {
                timerB = 0;
                heliBody.dirX = 1;
                heliDir = 1;
                BaseScene scene = this;
                // E.g. x = 88 with start 20 and spacing 26 gives column 2, so the heli heads for
                // column 3.
                int col = ((heliBody.posX >> 16) - scene.columnStartX)
                        / scene.columnSpacing;
                columnIndex = scene.heliBody.dirX > 0 ? col + 1 >= scene.columnCount ? col
                        : col + 1 : col;
                if (heliBody.data != -1) {
                    particles.release(heliBody.data);
                    heliBody.data = -1;
                }
                break;
            }
            case 4:
                break;
            case 8:
                loadBodySprite("heli1", heliBody, spriteSheet);
                heliBody.posX = (screenWidth >> 1 << 16);
                heliBody.posY = (-heliBody.boxH);
                heliBody.dirX = 1;
                break;
            // The fight needs ballRate hits, and each fight allows one more formation for the
            // random pick.
            case 16:
                heliBody.hits = ballRate;
                if (++levelIndex > levelCount) {
                    levelIndex = levelCount;
                }
                playEffect(32, spriteSheet, null);
                break;
            case 32:
                shakeTicks = 0;
                break;
            default:
                break;
        }
    }

    private void updateHeli(int dt) {
        initBodySprite(heliBody, spriteSheet);
        // Moves the heli for its phase, then keeps the smoke emitter on it.
        switch (heliPhase) {
            case 1: {
                // Descends until its top edge (posY minus pivot) reaches the screen top, then
                // starts dropping.
                if (heliBody.posY < heliBody.pivotY << 16) {
                    heliBody.posY += heliBody.speed * dt / 1000 << 16;
                    if (heliBody.posY > heliBody.pivotY << 16)
                        heliBody.posY = (heliBody.pivotY << 16);
                } else {
                    setHeliPhase(2);
                }
                break;
            }
            case 2: {
                // After maxTimer ms of dropping the heli leaves.
                if (timerB > maxTimer) {
                    setHeliPhase(4);
                } else {
                    int targetX = columnStartX + columnIndex
                            * columnSpacing;
                    int stepX = heliBody.speed * dt / 1000 << 16;
                    int curX = heliBody.posX >> 16;
                    int halfStep = stepX >> 16;
                    int lo = curX;
                    int hi = targetX;
                    boolean arrived;
                    // The heli counts as over the current column when its x is within one step
                    // (this tick's move in pixels). It then drops a random body if the pattern row
                    // has a positive entry for that column and fewer than maxSpawn enemies are
                    // active. The column index moves back and forth.
                    if (arrived = (lo > hi - halfStep && lo < hi + halfStep)) {
                        int a1;
                        if (LevelData.patterns[frameCursor][columnIndex] > 0
                                && enemies.length
                                - countInactive(enemies, 0,
                                enemies.length) < maxSpawn) {
                            if ((a1 = indexOfInactive(enemies, 0)) > -1) {
                                spawnBody(enemies[a1], heliBody.posX,
                                        heliBody.posY, dropCount, -1);
                            }
                        }
                        if (columnIndex >= columnCount - 1) {
                            heliDir = -1;
                        } else if (columnIndex <= 0) {
                            heliDir = 1;
                        }
                        columnIndex += heliDir;
                    }
                    int dt2 = dt;
                    BaseScene scene = this;
                    int prevDir = scene.heliBody.dirX;
                    boolean dropping = scene.heliPhase == 2;
                    // The steer target lies past the screen edge in the heli's direction, but
                    // clamp is true in phase 2, so the heli turns at the screen edges and sweeps
                    // back and forth.
                    scene.steerBody(
                            scene.heliBody,
                            dt2,
                            prevDir > 0 ? scene.screenWidth
                                    + (scene.heliBody.boxW >> 16) : -(scene.heliBody.boxW >> 16),
                            scene.heliBody.posY, dropping);
                    if (scene.heliBody.dirX != prevDir && scene.heliPhase != 2) {
                        if (scene.heliBody.dirX > 0) {
                            scene.loadBodySprite("heli1", scene.heliBody,
                                    scene.spriteSheet);
                        } else {
                            scene.loadBodySprite("heli2", scene.heliBody,
                                    scene.spriteSheet);
                        }
                    }
                }
                break;
            }
            case 4: {
                // Rises until fully above the screen, then waits for every enemy to clear before
                // coming back.
                if (heliBody.posY + heliBody.boxH >> 16 > 0) {
                    heliBody.posY += -(heliBody.speed * dt / 1000 << 16);
                } else {
                    if (allInactive(enemies))
                        setHeliPhase(8);
                }
                break;
            }
            case 8: {
                // Descends until posY - boxH reaches 0, then the fight starts.
                if (heliBody.posY - heliBody.boxH < 0) {
                    heliBody.posY += heliBody.speed * dt / 1000 << 16;
                } else {
                    setHeliPhase(16);
                }
                break;
            }
            case 16: {
                // The first active shot overlapping the heli is used up and counts one hit. It
                // shakes the heli for 10 ticks and starts smoke, or emits more if smoke already
                // exists.
                moveHeli(dt);
                if (shakeTicks > 0) --shakeTicks;
                BaseScene scene = this;
                int i2 = 0;
                int hx = (scene.heliBody.posX >> 16) - scene.heliBody.pivotX;
                int hy = (scene.heliBody.posY >> 16) - scene.heliBody.pivotY;
                Body hit;
                while (true) {
                    if (i2 >= scene.balls.length) {
                        hit = null;
                        break;
                    }
                    if (scene.balls[i2] != null && scene.balls[i2].active) {
                        if (overlaps(hx, hy, scene.heliBody.width, scene.heliBody.height,
                                (scene.balls[i2].posX >> 16)
                                        - scene.balls[i2].pivotX,
                                (scene.balls[i2].posY >> 16)
                                        - scene.balls[i2].pivotY,
                                scene.balls[i2].width, scene.balls[i2].height)) {
                            hit = scene.balls[i2];
                            break;
                        }
                    }
                    i2++;
                }
                Body hitBody = hit;
                if (hit != null) {
                    hitBody.active = false;
                    shakeTicks = 10;
                    if (heliBody.data == -1) {
                        heliBody.data = particles.allocate();
                        if (heliBody.data != -1) {
                            particles.setEmitter(heliBody.data, 1,
                                    particleProjection, smokeNames);
                            particles.setPosition(
                                    heliBody.data,
                                    heliBody.posX,
                                    (screenHeight << 16)
                                            - (heliBody.posY + (heliBody.boxH - (heliBody.pivotY << 16))));
                            particles.setParam(heliBody.data, 3, 1000);
                        }
                    } else {
                        particles.emit(heliBody.data, 1);
                    }
                    heliBody.hits--;
                }
                // New actions happen only when the field is clear. A beaten heli that is fully on
                // screen leaves and drops the kind 6 body; handleHit turns that into one ammo.
                if (allInactive(enemies)) {
                    if (heliBody.hits <= 0
                            && (heliBody.posX - (heliBody.pivotX << 16) > 0)
                            && (heliBody.posX + (heliBody.boxW - (heliBody.pivotX << 16)) < (screenWidth << 16))) {
                        setHeliPhase(32);
                        int a1;
                        if ((a1 = indexOfInactive(enemies, 0)) > -1)
                            spawnBody(enemies[a1], heliBody.posX,
                                    heliBody.posY, barrelDamage, 6);
                    } else if (heliBody.hits > 0) {
                        BaseScene scene2 = this;
                        // Otherwise a formation is picked from those unlocked so far. Each 12-byte
                        // record gives a tile column (byte 0) and row (byte 2), and the kind comes
                        // from bytes 8 onward, chosen by randomRange(0, 4). Bodies are placed at
                        // tile centres.
                        int pick = MathUtil.randomRange(0, scene2.levelIndex);
                        int maxY = 0;
                        int cnt = 0;
                        for (int i7 = 0; i7 < scene2.levelSizes[pick]; i7++) {
                            int a1;
                            if ((a1 = indexOfInactive(scene2.enemies, 0)) > -1) {
                                int tx = (scene2.levelData[pick][i7 * 12] & 255)
                                        * scene2.tileMap.tileWidth
                                        + (scene2.tileMap.tileWidth >> 1);
                                int ty = (scene2.levelData[pick][i7 * 12 + 2] & 255)
                                        * scene2.tileMap.tileHeight
                                        + (scene2.tileMap.tileHeight >> 1);
                                scene2.spawnBody(scene2.enemies[a1],
                                        tx << 16,
                                        ty << 16,
                                        scene2.barrelDamage,
                                        scene2.levelData[pick][i7 * 12 + 8
                                                + MathUtil.randomRange(0, 4)]);
                                if (ty << 16 > maxY) {
                                    maxY = ty << 16;
                                }
                            }
                        }
                        // Moving every enemy up by the lowest formation y puts the formation just
                        // above the screen, so it falls into view.
                        for (int i7 = 0; i7 < scene2.enemies.length; i7++) {
                            scene2.enemies[i7].posY -= maxY;
                        }
                    }
                }
                break;
            }
            case 32: {
                if (heliBody.posY + heliBody.boxH >> 16 > 0) {
                    heliBody.posY += -(heliBody.speed * dt / 1000 << 16);
                } else {
                    // The heli only comes back, with advanceTimers raising difficulty, after every
                    // enemy has cleared.
                    if (allInactive(enemies)) {
                        setHeliPhase(1);
                        advanceTimers();
                    }
                }
                break;
            }
            // Any phase not listed, including the 0 left by resetState, restarts at phase 1.
            default:
                setHeliPhase(1);
                break;
        }
        // Particle y counts up from the bottom of the screen, so the heli's bottom edge is turned
        // into screenHeight - y.
        if (heliBody.data != -1) {
            particles.setPosition(heliBody.data, heliBody.posX,
                    (screenHeight << 16)
                            - (heliBody.posY + (heliBody.boxH - (heliBody.pivotY << 16))));
        }
    }

    private void moveHeli(int dt) {
        // Fight-phase flight: the steer target lies beyond the screen edge and clamp is off, so
        // the heli flies off screen and turns there. Its sprite swaps between heli1 and heli2
        // whenever its direction changes.
        int prevDir = heliBody.dirX;
        steerBody(heliBody, dt,
                prevDir > 0 ? screenWidth
                        + (heliBody.boxW >> 16) : -(heliBody
                        .boxW >> 16), heliBody.posY,
                heliPhase == 2);
        if (heliBody.dirX != prevDir && heliPhase != 2) {
            if (heliBody.dirX > 0) {
                loadBodySprite("heli1", heliBody, spriteSheet);
            } else {
                loadBodySprite("heli2", heliBody, spriteSheet);
            }
        }
    }

    private boolean steerBody(Body body, int dt, int x, int y,
                              boolean clamp) {
        // Moves body horizontally toward pixel x at speed px/s and returns true when it arrives or
        // touches a clamped edge. A body already exactly on x reverses direction and reports
        // arrival.
        boolean hitEdge = false;
        x <<= 16;
        if (body.posX < x) {
            body.dirX = 1;
        } else if (body.posX > x) {
            body.dirX = -1;
        } else if (body.posX == x) {
            body.dirX = (-body.dirX);
        }
        // An overshoot is cut back to land exactly on x. E.g. 100 px toward 110 at 50 px/s over
        // 300 ms steps 15 px, is cut back by 5 and returns true.
        if (body.posX != x) {
            int moveDelta = (body.speed * dt / 1000 << 16)
                    * body.dirX;
            int nextX;
            int leftEdge = (nextX = body.posX + moveDelta)
                    - (body.pivotX << 16);
            int rightEdge = nextX
                    + (body.boxW - (body.pivotX << 16));
            if (body.dirX < 0) {
                if (nextX < x) {
                    moveDelta -= nextX - x;
                    hitEdge = true;
                }
            } else if (body.dirX > 0) {
                if (nextX > x) {
                    moveDelta -= nextX - x;
                    hitEdge = true;
                }
            }
            // With clamp set, the sprite box is kept within the screen: at an edge the body turns
            // back and the move is limited to stop at that edge.
            if (clamp) {
                if (leftEdge < 0) {
                    if (body.dirX < 0) {
                        body.dirX = 1;
                        moveDelta -= leftEdge + moveDelta;
                    }
                    hitEdge = true;
                } else if (rightEdge > screenWidth << 16) {
                    if (body.dirX > 0) {
                        body.dirX = -1;
                        moveDelta -= (rightEdge + moveDelta) - (screenWidth << 16);
                    }
                    hitEdge = true;
                }
            }
            body.posX += moveDelta;
        } else {
            hitEdge = true;
        }
        return hitEdge;
    }

    public int handleHit(Body shot, Body before, Body target, boolean apply) {
        // Decides the effect of shot on target and returns 1 when the contact counts, 0 when the
        // target was not eligible. Only live targets above the duck take hits.
        int result = 0;
        int scored = 0;
        int kind = (shot.data & 15) >> 0;
        int kindC = (target.data & 15) >> 0;
        int levelC = (target.data & 0xfff0) >> 4;
        if (target.live && target.posY < ghostBody.posY) {
            // Kind 6 is the heli's prize: picking it up gives one ammo.
            if (kindC == 6) {
                ++ammo;
                target.active = false;
                playEffect(16, spriteSheet, null);
            } else if (kind == 0) {
                // Ice shot (kind 0) on a barrel: at 1 health the barrel is knocked along the
                // shot's path and scores. Otherwise it bounces back up, loses one speed point, and
                // keeps the old speed as baseSpeed so tick eases it back.
                if (kindC == 0 || kindC == 1) {
                    if (levelC == 1) {
                        target.dirX = shot.dirX;
                        target.dirY = shot.dirY;
                        target.speed += shot.speed;
                        target.baseSpeed = (target.speed);
                        loadBodySprite(destroyedNames[kindC],
                                target, spriteSheet);
                        scored = 1;
                        target.live = false;
                    } else {
                        target.dirY = (-target.dirY);
                        target.baseSpeed = (target.speed);
                        target.speed--;
                    }
                    playEffect(4, null, null);
                    // Health lives in bits 4 to 15 and drops by one on every ice hit.
                    target.data = setBits(target.data, --levelC, 65520, 4);
                } else if (kindC == 2) {
                    // Hitting kind 2 freezes the scene and bursts frost particles. If already
                    // frozen, the thaw timer restarts and updateDuck goes back to the freeze
                    // stage.
                    if (frozen) {
                        timerH = 0;
                        thawing = false;
                    }
                    frozen = true;
                    loadBodySprite("seaminefrozen", mineBody, spriteSheet);
                    target.active = false;
                    int slot;
                    if ((slot = indexOfNegative(slotIds)) > -1) {
                        slotIds[slot] = particles.allocate();
                        if (slotIds[slot] != -1) {
                            particles.setEmitter(slotIds[slot], 20,
                                    spiralProjection, frostNames);
                            // Particle y counts up from the bottom of the screen.
                            particles.setPosition(slotIds[slot], target.posX,
                                    (screenHeight << 16) - target.posY);
                            particles.setParam(slotIds[slot], 3, 5000);
                            particles
                                    .setParam(
                                            slotIds[slot],
                                            4,
                                            10
                                                    * screenHeight
                                                    / 100);
                            particles.setFlag(slotIds[slot], 1);
                            particles.setFlag(slotIds[slot], 16);
                            particles.setFlag(slotIds[slot], 2);
                        }
                    }
                } else if (kindC == 3) {
                    // Kind 3 explodes once with a radius of 80 px, scoring the barrels it catches
                    // through explodeArea.
                    Body body5 = target;
                    BaseScene scene = this;
                    if (!body5.dying) {
                        body5.dying = true;
                        scene.loadBodySprite("explosion", body5,
                                scene.spriteSheet);
                        AnimState anim1 = body5.anim.current();
                        anim1.loops = 2;
                        scene.explodeArea(body5, 80, false, 65536);
                    }
                } else if (kindC == 5) {
                    // Kind 5 halves enemy speed for 10 seconds and counts toward the mineCount
                    // trigger in update.
                    enemySpeedPct = 50;
                    freezeUntil = GameScreen.gameTime() + 10000L;
                    target.active = false;
                    mineCount++;
                } else if (kindC == 4) {
                    // Kind 4 adds 2 seconds to the timer, up to the starting 10 seconds.
                    timer += 2000;
                    if (timer > 10000) timer = 10000;
                    target.active = false;
                }
            } else if (kind == 2) {
                // A kind 2 shot freezes on kind 2 and destroys any other kind outright, scoring
                // it.
                if (kindC == 2) {
                    frozen = true;
                    loadBodySprite("seaminefrozen", mineBody, spriteSheet);
                    target.active = false;
                } else {
                    target.dirX = shot.dirX;
                    target.dirY = shot.dirY;
                    target.speed += shot.speed;
                    target.baseSpeed = (target.speed);
                    loadBodySprite(destroyedNames[kindC],
                            target, spriteSheet);
                    scored = 1;
                    target.live = (false);
                }
            }
            // The score field (bits 24 to 27) is added and cleared, so each body scores once.
            if (scored != 0) {
                int scoreNow = score;
                int p = target.data;
                int shift = 24;
                int mask = 251658240;
                int raw2 = p;
                score = (scoreNow + ((p & mask) >> shift));
                target.data = (setBits(target.data, 0, 251658240, 24));
                // bonusStep counts along while overlays open: it steps up on updates where an
                // overlay opened. On other updates a score equal to bonusStep fires action 1024
                // and switches the check off.
                if (!hintShown) {
                    if (score == bonusStep) {
                        GameScreen.grantAchievement(1024);
                        bonusStep = 0;
                    }
                } else if (bonusStep != 0) ++bonusStep;
            }
            result = 1;
        }
        return result;
    }

    /**
     * Called once when update ends the round; a subclass can override it.
     */
    public void onRoundEnd() {
    }

    /**
     * Called first by restartLevel, before the round state and deadline are set again.
     */
    public void onRestart() {
    }

    /**
     * Returning true tells update the subclass moved the shot, which skips the built-in collision.
     */
    public boolean handleBallMove(Body body, int x, int y) {
        return false;
    }

    /**
     * Fixes the screen at 176 x 208 and takes the game screen from MidletHolder. Of its arguments
     * only level is stored.
     */
    public BaseScene(String name, int mode, int level) {
        game = (GameScreen) MidletHolder.screen;
        screenWidth = 176;
        screenHeight = 208;
        levelNumber = level;
        startTime = GameScreen.gameTime();
        waveActive = false;
    }
}
