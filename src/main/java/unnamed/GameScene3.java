/*
 * Abstract base for a game scene that keeps its state in public fields and moves actors with 16.16
 * fixed-point values. It loads and animates a tile map through Background, runs a three-particle
 * burst, awards star thresholds and drives the result and fail menus. Each frame it moves
 * obstacles and pooled actors, steers or aims the player and traces a bouncing aim path, calling
 * back into the subclass's update, handleInput, paint, reset, resolveCollision, canPlace and
 * tryMove methods. loadLevel must run before the tile accessors, initEffects before the burst
 * methods, and obstacles and enemyPool must exist before updateFrame. The collision helpers report
 * through the shared hitX, hitY and hitDistSq fields, which callers read straight after each call.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;

abstract class GameScene3 {
    /**
     * Set by centerVertically to half the difference between tileMap.d and screenWidth.
     */
    public int centerOffsetY = 0;
    public int tileWidth = 0;
    public int tileHeight = 0;
    /**
     * Half of tileWidth and tileHeight, taken by a right shift in loadLevel, so an odd width of 17
     * gives 8.
     */
    public int halfTileWidth = 0;
    public int halfTileHeight = 0;

    /**
     * Copied from tileMap.g and tileMap.h_2 by loadLevel. setTile and getTile compare their x and
     * y against these directly, and the pixel variants divide by the tile size first, so the check
     * is made in tile-grid units.
     */
    private int mapWidthPx = 0;
    private int mapHeightPx = 0;
    public int layerCount = 0;
    /**
     * Stays -1 until loadLevel resets it to 0; setFrame then stores the bounded frame here and in
     * tileMap.a.
     */
    private int frameIndex = -1;
    public int frameCount = 0;

    /**
     * frameOffset and frameData are refreshed together by setFrame from tileMap.a and tileMap.b
     * for the current frame.
     */
    public int frameOffset = 0;
    public byte[] frameData = null;
    public Background tileMap = null;
    /**
     * Read by updateTileAnimation as the present moment for the tile animation schedule; being
     * protected, subclasses can write it.
     */
    protected long timeStamp = 0L;
    /**
     * Both start at -1, but the three-argument constructor sets them to 128, so the layout math in
     * initEffects, start and createPool runs on 128 by 128 unless the fields are changed first.
     */
    public int screenWidth = -1;
    public int screenHeight = -1;
    public Game host;
    /**
     * Scene state: start sets 0; finishLevel, showThresholds and the result menu set 1; the menus
     * set 2 on leaving; checkStarRewards sets 4 after awarding a star.
     */
    public int state;
    public long lastTick;
    public int score = 0;
    public boolean newRecord = false;
    /**
     * True while handleResultMenu still has to save the font's u and v texts. It is cleared after
     * saving and set again when either menu key restores them, so the save happens once per visit.
     */
    private boolean needsReset = true;
    /**
     * Scores for the first, second and third star. checkStarRewards tests starThreshold3 first, so
     * a score passing several thresholds is rewarded for the highest unclaimed one.
     */
    public int starThreshold1 = 0;
    public int starThreshold2 = 0;
    public int starThreshold3 = 0;
    /**
     * Bits 1, 2 and 4 mark a star earned for the result screen. Bits 8, 16 and 32 mark the same
     * stars as handled; handleResultMenu sets them so that checkStarRewards does not award them
     * again.
     */
    public int starFlags = 0;
    public int stateTimer;
    public int lastSlot;
    public int roundNumber = 1;
    public int variant;
    public int upgradeFlags;
    public Atlas effectSheet = null;
    private ParticleSystem particleSystem = null;
    public Angles particles;
    /**
     * setTriggerFrame sets both fields to the same value. spawnBurst fires when frameCounter
     * equals triggerFrame, and a triggerFrame of 0 disables the burst.
     */
    private int triggerFrame = 0;
    private int frameCounter = 0;
    /**
     * True while any burst particle is live; while it is set, spawnBurst neither fires nor counts.
     */
    public boolean effectActive;
    /**
     * Fixed-point base for the burst's growth: 75 percent of screenHeight shifted left 16, so a
     * height of 128 gives 96 << 16.
     */
    private int effectRadius;
    private CircleOrbit orbit;
    /**
     * Three ids from particles.a(), one per burst particle; updateBurst sets an entry to -1 after
     * releasing it.
     */
    private int[] particleIds;
    private int effectStartX;
    private int effectSpacing = 0;
    /**
     * Nine frame names, handed to every burst particle together with arrowFrames.length.
     */
    private static final String[] arrowFrames = new String[] {
        "arrow1_1", "arrow1_2", "arrow1_3", "arrow1_4", "arrow1_5", "arrow1_6", "arrow1_7", "arrow1_8", "arrow1_9"
    };

    /**
     * Sum of Game.N() values since the last pulse step; drawTrail advances pulsePhase once this
     * reaches 50.
     */
    private int pulseTimer;

    /**
     * Offset, 0 to 19, of the first trail dot. Stepping it shifts all dots outward, and it wraps
     * every 20 steps.
     */
    private int pulsePhase;
    /**
     * Fixed-point player anchor. spawnEntities copies it into new actors, the aim trace starts
     * from it, and drawAim shifts it right 16 to get pixels.
     */
    public int playerX;
    public int playerY;
    public int spawnHint;

    public Actor player;

    /**
     * Fixed-point steering speed. start sets it to 90 percent of screenWidth shifted left 16, and
     * once speedResetTime passes it is replaced by player.g.
     */
    public int baseSpeed;
    /**
     * Steering sign as a fixed-point factor: -65536, 65536 or 0. It is multiplied into baseSpeed
     * by movePlayer and by the continuous drift in updateFrame.
     */
    public int steerInput;
    /**
     * Aim angle in units of 256 per step, since turn divides it by 256 before building dirX and
     * dirY; 69120 therefore gives 270.
     */
    public int heading;
    /**
     * Once this is earlier than Game.L(), baseSpeed is reloaded from player.g and the field goes
     * back to -1, which disables the check.
     */
    public long speedResetTime;
    /**
     * Set to 50 by the constructor. updateFrame turns by (turnRate << 8) * elapsedMs / 1000, so 20
     * ms gives 12800 * 20 / 1000 = 256, which is one step after turn divides by 256.
     */
    public int turnRate;

    /**
     * Built by turn from MathUtil.b and MathUtil.a of the heading. Spawns copy it into e and f,
     * and drawTrail multiplies it by a pixel length and shifts right 16, so it is used as a 16.16
     * value.
     */
    public int dirX;
    public int dirY;
    abstract public void update();

    /**
     * Pooled actors built by createPool. updateFrame moves the active ones, and spawnEntities
     * reuses inactive slots through findInactive.
     */
    public Actor[] enemyPool;
    /**
     * Entries may be null, and each loop over the array here checks for null first.
     */
    public Actor[] obstacles;
    /**
     * Bit flags tested one by one across the class, for example 2048 for the aim path and 131072
     * for held-key steering. A few whole values are also compared directly to pick mode-specific
     * rules.
     */
    public int modeFlags;
    /**
     * Only index 2 is read here. Its bits 1, 2, 4 and 8 make the left, right, top and bottom
     * screen walls solid; bits 16 to 128 enable the edges in clampToBounds; bit 256 enables
     * reflection off obstacles.
     */
    public int[] wallFlags;
    private int[] scratchA;
    private int[] scratchB;
    private int pathPointCount;
    /**
     * Ten ints holding up to five fixed-point x,y pairs of the traced aim path; pathPointCount
     * tells drawPath how many pairs to read.
     */
    private int[] pathPoints;
    private int hitCountA;
    /**
     * The constructor copies boundsWidth and boundsHeight from the screen size. moveAndCollide
     * uses both for its inside test, and clampToBounds uses boundsHeight for the bottom edge.
     */
    private int boundsWidth;
    private int resetCount;

    public int boundsHeight;
    /**
     * Percentage applied to obstacle speed; updateFrame puts it back to 100 once slowdownEnd is
     * earlier than Game.L().
     */
    public int speedPercent;
    public long slowdownEnd;
    /**
     * Gate for spawnEntities. With cooldownMs at -1 there is no gate; otherwise each spawn sets
     * nextReadyTime to Game.L() plus cooldownMs.
     */
    private long nextReadyTime;
    private long cooldownMs;
    /**
     * Scratch actor passed to resolveCollision in place of the real obstacle when stopOnHit is
     * false, so a trace cannot change the game's obstacles.
     */
    private Actor tempEntity;
    public Atlas uiSheet;
    public ParticleSystem atlas;
    public ParticleSystem backgroundAtlas;
    public AnimPlayer effectSprite;

    /**
     * 1 while the round runs. updateFrame switches it to 2 when the time limit or the progress
     * goal is reached, and start and restart set it back to 1.
     */
    public int phase;
    /**
     * -1 means no limit; start and restart set it to Game.L() plus 45000, but only when modeFlags
     * is 84808.
     */
    private long timeLimitEnd;
    public long phaseEndTime;

    private int failCount;
    /**
     * A progressGoal of -1 disables the goal check. When progress reaches the goal, updateFrame
     * ends the phase and sets progress back to 0.
     */
    public int progress;
    public int progressGoal;

    /**
     * updateFrame clears bonusActive once bonusEndTime, when it is not -1, is earlier than
     * Game.L().
     */
    public long bonusEndTime;
    public boolean bonusActive;

    public long lastSpawnTime;
    public boolean dualSpawn;
    public long lastSpawnTick;
    public long spawnInterval;
    public long lastHitTime;
    public long pauseEnd;

    public int hitCountB;
    public int hitCountC;
    public int hitCountD;
    public int hitCountE;
    public int hitCountF;
    public int unusedCounter;
    /**
     * Pixel result of the latest segmentHit, or of sweepCollide with storeHit; when bouncing,
     * moveAndCollide leaves its nearest hit here. hitDistSq is the squared pixel distance from the
     * segment's start.
     */
    public int hitX;
    public int hitY;
    private int hitDistSq;
    /**
     * While this is 3, updateFrame calls Game.k(131072) every frame.
     */
    public int endFlag;
    /**
     * Cleared at the start of each updateFrame and set by grantUpgrade when a new upgrade arrives.
     */
    public boolean dirty;
    public int tickCount;
    abstract public void handleInput(int dt);
    abstract public void paintOverlay(Graphics g);

    abstract public void paintWorld(Graphics g);

    abstract public void resetState();

    abstract public void onReset();

    abstract public int resolveCollision(Actor mover, Actor original, Actor target, boolean applyHit);

    abstract public boolean canPlace(Actor actor);

    abstract public boolean tryMove(Actor actor, int x, int y);

    /**
     * Replaces the tile map: the old Background gets a() before it is dropped, the new one loads
     * mapFile and levelFile, and its metrics are copied into the fields the tile helpers use.
     * setFrame and the tile accessors dereference tileMap, so this must run first.
     */
    public final void loadLevel(String mapFile, String levelFile, String mechanic) {
        if (tileMap != null) {
            tileMap.a();
            tileMap = null;
        }
        tileMap = new Background();
        frameIndex = 0;
        tileMap.a(mapFile, levelFile, null);
        frameCount = tileMap.f;
        tileWidth = tileMap.b;
        tileHeight = tileMap.c;
        halfTileWidth = (tileWidth >> 1);
        halfTileHeight = (tileHeight >> 1);
        mapWidthPx = tileMap.g;
        mapHeightPx = tileMap.h_2;
        layerCount = tileMap.e;
    }
    /**
     * Steps the tile animation on a schedule kept in the map. Once map.m is earlier than
     * timeStamp, map.m moves to timeStamp plus map.l; if advance is set, each of the map.e entries
     * of map.k is replaced by its successor from map.i. A successor of -1 holds the entry, so with
     * k[0] = 2, i[2] = 5 and i[5] = -1 the entry goes to 5 and stays there. The schedule moves
     * even when advance is false.
     */
    public final void updateTileAnimation(boolean advance) {
        if (tileMap != null) {
            long now = timeStamp;
            Background map = tileMap;
            if (map.i != null && map.m < now) {
                map.m = now + map.l;
                if (advance) {
                    for (int i = 0; i < map.e; i++) {
                        short current = map.k[i];
                        short next = map.i[current];
                        if (next != -1) {
                            map.k[i] = next;
                        }
                    }
                }
            }
        }
    }
    /**
     * Draws through the map with layerIndex and a fixed 0; nothing is drawn before loadLevel.
     */
    public final void drawMap(Graphics graphics, int layerIndex, int layerIndex2) {
        if (tileMap != null) {
            tileMap.a(graphics, layerIndex, 0);
        }
    }
    /**
     * Stores MathUtil.b(frame, 0, frameCount) in frameIndex and tileMap.a, then reloads frameData
     * and frameOffset for that frame. tileMap is not checked for null here.
     */
    public final void setFrame(int frame) {
        int clamped = MathUtil.b(frame, 0, frameCount);
        frameIndex = clamped;
        tileMap.a = clamped;
        frameData = tileMap.b(frameIndex);
        frameOffset = tileMap.a(frameIndex);
    }

    public final int getFrameCount() {
        return frameCount;
    }
    /**
     * Writes only when x and y fall inside the map's width and height fields; any other
     * coordinates, negatives included, are dropped without an error.
     */
    public final void setTile(int x, int y, int tile) {
        if (x >= 0 && x < mapWidthPx && y >= 0 && y < mapHeightPx) {
            tileMap.a(x, y, tile);
        }
    }
    /**
     * Converts pixels to a grid cell by integer division, so with tileWidth 16 an x of 40 lands in
     * column 2. With a zero tile size nothing is written, which also avoids dividing by zero.
     */
    public final void setTilePixel(int x, int y, int tile) {
        if (tileWidth > 0 && tileHeight > 0) {
            setTile(x / tileWidth, y / tileHeight, tile);
        }
    }

    /**
     * Returns 0 for coordinates outside the map; before loadLevel both bounds are 0, so it returns
     * 0 for every input.
     */
    public final int getTile(int x, int y) {
        int i = 0;
        if (x >= 0 && x < mapWidthPx && y >= 0 && y < mapHeightPx) {
            i = tileMap.a(x, y);
        }
        return i;
    }

    public final int getTilePixel(int x, int y) {
        if (tileWidth > 0 && tileHeight > 0) {
            return getTile(x / tileWidth, y / tileHeight);
        }
        return 0;
    }

    /**
     * Integer division truncates toward zero, so with 16-pixel tiles the pixels -1 to -15 also map
     * to column 0. It returns 0 while tileWidth is unset.
     */
    public final int pixelToTileX(int px) {
        if (tileWidth > 0) {
            return px / tileWidth;
        }
        return 0;
    }

    public final int pixelToTileY(int py) {
        if (tileHeight > 0) {
            return py / tileHeight;
        }
        return 0;
    }
    /**
     * Stores half of tileMap.d minus screenWidth, so 200 and 128 give 36; a smaller tileMap.d
     * gives a negative offset.
     */
    public final void centerVertically() {
        centerOffsetY = (tileMap.d - screenWidth) >> 1;
    }
    /**
     * Builds the burst. The pu sheet is loaded once and kept, while the particle system, the
     * Angles wrapper and the orbit are rebuilt on every call. The start x lays out three slots of
     * width w, the value particleSystem.b gives for particleSystem.d, with gaps of w / 6. With w =
     * 24 the gaps are 4, the row is 72 + 8 = 80 wide, the left edge is (128 - 80) >> 1 = 24 and
     * the first centre is 24 + 12 = 36, stored as 36 << 16.
     */
    public final void initEffects() {
        if (effectSheet == null) {
            effectSheet = new Atlas(host);
            effectSheet.b("/pu.png", "/pu.dat");
            effectSheet.d(34);
        }
        particleSystem = new ParticleSystem(Game.H);
        particleSystem.a("/ptcl.png", "/ptcl.dat", "/ptcl.ani");
        particleSystem.a(particleSystem.a / 2, particleSystem.b / 2);
        particles = new Angles(particleSystem);
        // The third argument is screenHeight * 200 / 100, which is 256 on a 128-pixel screen.
        orbit = new CircleOrbit(360, 90, screenHeight * 200 / 100);
        orbit.a(Angles.a, -90);
        particleIds = new int[3];
        effectSpacing = particleSystem.b(particleSystem.d) / 6;
        effectStartX = particleSystem.b(particleSystem.d) * 3 + 2 * effectSpacing;
        effectStartX = screenWidth - effectStartX >> 1;
        effectStartX += particleSystem.b(particleSystem.d) >> 1;
        effectStartX <<= 16;
        effectRadius = 75 * screenHeight / 100 << 16;
    }
    /**
     * Moves to state 1 and clears the font. When increaseScore is set, the score is replaced by
     * starThreshold1 + 1, just over the first threshold.
     */
    public final void finishLevel(boolean increaseScore) {
        state = 1;
        stateTimer = 0;
        if (increaseScore) {
            score = starThreshold1 + 1;
        }
        ((GameScreen2) host).primaryFont.e();
    }

    /**
     * Starting the counter equal to the trigger makes the next spawnBurst call fire straight away.
     */
    public final void setTriggerFrame(int frame) {
        triggerFrame = frame;
        frameCounter = triggerFrame;
    }

    /**
     * Fires when the counter has come round to triggerFrame and then restarts it at 1; otherwise
     * it counts one call. With triggerFrame 3 it fires, the next two idle calls move the counter
     * to 2 and 3, and the third idle call fires again. Calls made while the burst is active
     * neither fire nor count.
     */
    public final void spawnBurst() {
        if (!this.effectActive) {
            if (this.triggerFrame != 0 && this.frameCounter == this.triggerFrame) {
                this.frameCounter = 1;
                this.effectActive = true;
                int block = this.particleSystem.d;
                int x = this.effectStartX;
                for (int i = 0; i < 3; i++) {
                    // Each particle gets a fresh id, the arrow frames on the shared orbit, a start
                    // at (x, 0) and its settings; x then steps on by one slot plus one gap in
                    // fixed point.
                    this.particleIds[i] = this.particles.a();
                    this.particles.a(this.particleIds[i], arrowFrames.length, this.orbit, arrowFrames);
                    this.particles.b(this.particleIds[i], x, 0);
                    this.particles.d(this.particleIds[i], 4, this.effectRadius);
                    this.particles.a(this.particleIds[i], 1);
                    this.particles.a(this.particleIds[i], 16);
                    this.particles.b(this.particleIds[i], 32);
                    x += (this.particleSystem.b(block) + this.effectSpacing) << 16;
                }
                return;
            }
            this.frameCounter++;
        }
    }

    /**
     * Advances the burst. A particle whose d(id, 6) value is below half the screen height in 16.16
     * (64 << 16 for 128) gets c(id, 0, ...) with effectRadius scaled by elapsedMs / 1000 in 16.16;
     * 20 ms gives (20 << 16) / 1000 = 1310. Past that value it is kept with a(id, 32) while
     * particles.c(id) holds, and otherwise released and marked -1. effectActive drops once no
     * particle keeps the burst running.
     */
    public final void updateBurst(int elapsedMs) {
        if (this.effectActive) {
            boolean finished = true;
            for (int i = 0; i < 3; i++) {
                if (this.particleIds[i] != -1) {
                    int radius = this.particles.d(this.particleIds[i], 6);
                    if (radius >= (this.screenHeight << 16) >> 1) {
                        if (this.particles.c(this.particleIds[i])) {
                            finished = false;
                            this.particles.a(this.particleIds[i], 32);
                        } else {
                            this.particles.a(this.particleIds[i]);
                            this.particleIds[i] = -1;
                        }
                    } else {
                        this.particles.c(this.particleIds[i], 0,
                            MathUtil.c(this.effectRadius, (elapsedMs << 16) / 1000));
                        finished = false;
                    }
                    this.particles.a(this.particleIds[i], elapsedMs, this.screenWidth, this.screenHeight);
                }
            }
            this.effectActive = !finished;
        }
    }
    /**
     * Draws each burst particle that particles.b reports, passing screenHeight; nothing is drawn
     * while effectActive is false.
     */
    public final void drawBurst(Graphics g) {
        if (effectActive) {
            for (int i = 0; i < 3; i++) {
                if (particles.b(particleIds[i])) {
                    particles.a(particleIds[i], g, screenHeight);
                }
            }
        }
    }

    /**
     * Awards at most one star per call, testing the third threshold first and skipping any star
     * whose handled bit (32, 16 or 8) is set. For star n it counts the Game.f entries reached
     * through MenuScreen.keyOrder that are at least n. If that count is one short of the key list
     * and Game.f[Game.b] is below n, it calls Game.k with 32, 16 or 8; otherwise it uses 256, 128
     * or 64. With five keys, four at 3 and Game.f[Game.b] at 2, a score over starThreshold3 gives
     * Game.k(32). The earned bit is set and state becomes 4.
     */
    public final void checkStarRewards() {
        GameScene3 self = this;
        if (self.score >= self.starThreshold3 && (self.starFlags & 32) == 0) {
            int count = 0;
            for (int i = 0; i < MenuScreen.keyOrder.length; i++) {
                if (Game.f[MenuScreen.keyOrder[i]] >= 3) {
                    count++;
                }
            }
            if (count == MenuScreen.keyOrder.length - 1 && Game.f[Game.b] < 3) {
                Game.k(32);
            } else {
                Game.k(256);
            }
            self.starFlags |= 4;
            self.state = 4;
            return;
        } else if (self.score >= self.starThreshold2 && (self.starFlags & 16) == 0) {
            int count = 0;
            for (int i = 0; i < MenuScreen.keyOrder.length; i++) {
                if (Game.f[MenuScreen.keyOrder[i]] >= 2) {
                    count++;
                }
            }
            if (count == (MenuScreen.keyOrder.length - 1) && Game.f[Game.b] < 2) {
                Game.k(16);
            } else {
                Game.k(128);
            }
            self.starFlags |= 2;
            self.state = 4;
            return;
        } else if (self.score >= self.starThreshold1 && (self.starFlags & 8) == 0) {
            int count = 0;
            for (int i = 0; i < MenuScreen.keyOrder.length; i++) {
                if (Game.f[MenuScreen.keyOrder[i]] >= 1) {
                    count++;
                }
            }
            if (count == (MenuScreen.keyOrder.length - 1) && Game.f[Game.b] < 1) {
                Game.k(8);
            } else {
                Game.k(64);
            }
            self.starFlags |= 1;
            self.state = 4;
        }
    }

    /**
     * Shows message 57 filled with the three thresholds as decimal text, then returns to state 1.
     */
    public final void showThresholds() {
        char[][] values = new char[3][];
        values[0] = Integer.toString(starThreshold1).toCharArray();
        values[1] = Integer.toString(starThreshold2).toCharArray();
        values[2] = Integer.toString(starThreshold3).toCharArray();
        ((GameScreen2) host).primaryFont.a(57, values);
        state = 1;
    }
    /**
     * Runs the star result screen on each call until a key is taken. It closes at once when
     * Game.f[Game.b] already covers the score: 1 with a score below starThreshold2, 2 below
     * starThreshold3, or 3. Otherwise it shows icon 58, 59 or 60 for the highest earned star bit
     * and swaps in the menu texts. Game.i(21) returns to play in state 1; Game.i(22) shows a
     * record message if there is one, calls host.R() and goes to state 2.
     */
    public final void handleResultMenu() {
        GameScene3 self = this;
        int icon = 0;
        boolean locked = (Game.f[Game.b] == 1 && self.score < self.starThreshold2)
            || (Game.f[Game.b] == 2 && self.score < self.starThreshold3)
            || Game.f[Game.b] == 3;
        if (locked) {
            ((GameScreen2) self.host).primaryFont.b();
            self.state = 1;
        } else {
            // Later tests overwrite earlier ones, so flags 3 give icon 59 and flags 7 give icon
            // 60.
            if ((self.starFlags & 1) == 1) {
                icon = 58;
            }
            if ((self.starFlags & 2) == 2) {
                icon = 59;
            }
            if ((self.starFlags & 4) == 4) {
                icon = 60;
            }
            // Saves the font's current v and u texts once per visit so that both exit keys can
            // restore them.
            if (self.needsReset) {
                ((GameScreen2) self.host).primaryFont.v = ((GameScreen2) self.host).getSecondaryText();
                ((GameScreen2) self.host).primaryFont.u = ((GameScreen2) self.host).getPrimaryText();
                self.needsReset = false;
            }
            ParticleSystem frames = ((GameScreen2) self.host).primaryFont.r;
            int y = frames.b - 1;
            int width = screenWidth - 6;
            int height = (screenHeight * 3) / 4;
            ((GameScreen2) self.host).primaryFont.a(Game.h(icon), null, 3, y, width, height, 1);
            ((GameScreen2) self.host).primaryFont.a(16);
            ((GameScreen2) self.host).primaryFont.a("shocked", 1);
            ((GameScreen2) self.host).onMenuSelect(((GameScreen) self.host).getBackText());
            ((GameScreen2) self.host).onSoundDone(((GameScreen) self.host).getMenuText());
            ((GameScreen2) self.host).started = false;
            // Game.a(false) is called before the keys are polled, and both exits call Game.a(true)
            // again.
            Game.a(false);
            if (Game.i(21)) {
                Game.a(true);
                ((GameScreen2) self.host).primaryFont.b();
                self.state = 1;
                ((GameScreen2) self.host).started = true;
                ((GameScreen2) self.host).onSoundDone(((GameScreen2) self.host).primaryFont.v);
                ((GameScreen2) self.host).onMenuSelect(((GameScreen2) self.host).primaryFont.u);
                self.needsReset = true;
            } else if (Game.i(22)) {
                Game.a(true);
                ((GameScreen2) self.host).primaryFont.b();
                ((GameScreen2) self.host).onSoundDone(((GameScreen2) self.host).primaryFont.v);
                ((GameScreen2) self.host).onMenuSelect(((GameScreen2) self.host).primaryFont.u);
                self.needsReset = true;
                ((GameScreen2) self.host).started = true;
                if (self.newRecord) {
                    char[][] values = new char[1][];
                    values[0] = Integer.toString(self.score).toCharArray();
                    ((GameScreen2) self.host).primaryFont.a(61, values);
                }
                self.host.R();
                self.state = 2;
            }
        }
        // Runs on every call, locked or not: each earned bit 1, 2 or 4 is copied to handled bit 8,
        // 16 or 32, so checkStarRewards will not award that star again.
        if ((self.starFlags & 1) == 1) {
            self.starFlags |= 8;
        }
        if ((self.starFlags & 2) == 2) {
            self.starFlags |= 16;
        }
        if ((self.starFlags & 4) == 4) {
            self.starFlags |= 32;
        }
    }

    /**
     * Shows message 61 with the score when newRecord is set and message 63 otherwise. It adds
     * message 62 when the score falls short of the threshold above the stored Game.f[Game.b]
     * level, then calls host.R() and moves to state 2.
     */
    public final void showFailMenu() {
        char[][] values = new char[1][];
        values[0] = Integer.toString(score).toCharArray();
        if (newRecord) {
            ((GameScreen2) host).primaryFont.a(61, values);
        } else {
            ((GameScreen2) host).primaryFont.a(63, values);
        }
        // The first clause applies at any stored level except 3. The others add starThreshold2 at
        // level 1 and starThreshold3 at level 2. At level 3 no clause holds.
        if ((score < starThreshold1 && Game.f[Game.b] != 3)
                || (Game.f[Game.b] == 1 && score < starThreshold2)
                || (Game.f[Game.b] == 2 && score < starThreshold3)) {
            ((GameScreen2) host).primaryFont.a(62, null);
        }
        host.R();
        state = 2;
    }

    /**
     * Chains to the three-argument constructor with a null path, mode 3 and variant 0, then sets
     * defaults. boundsWidth and boundsHeight copy the 128 by 128 screen size set there.
     */
    public GameScene3(String name, int first, int second, int third) {
        this(null, 3, 0);

        turnRate = 50;
        tempEntity = new Actor();
        pathPoints = new int[10];
        scratchB = null;
        scratchA = null;

        hitCountD = 0;
        hitCountE = 0;
        hitCountF = 0;
        hitCountC = 0;
        hitCountB = 0;

        progressGoal = -1;
        boundsWidth = screenWidth;
        boundsHeight = screenHeight;
        lastSpawnTick = -1L;
        hitCountA = 0;
        resetCount = 0;
        cooldownMs = -1L;
        endFlag = 0;
    }

    /**
     * Opens a round. It clears the font, passes itself to host.a with 7, and sets baseSpeed to 90
     * percent of screenWidth in 16.16 (128 gives 115 << 16). It then calls the subclass update()
     * and starts phase 1 with tickCount at 1. The time limit is armed only for modeFlags 84808.
     */
    public void start() {
        state = 0;

        ((GameScreen2) this.host).primaryFont.b();
        ((GameScreen2) this.host).primaryFont.e();
        host.a(this, 7);
        host.a(10000, 16380928, 16331776);

        steerInput = 0;
        baseSpeed = screenWidth * 90 / 100;
        baseSpeed = baseSpeed << 16;
        update();

        timeLimitEnd = -1L;
        if (modeFlags == 84808) {
            timeLimitEnd = Game.L() + 45000L;
        }
        phase = 1;
        bonusEndTime = -1L;
        lastTick = Game.L();
        dirty = false;
        tickCount = 1;
    }
    /**
     * Allocates the actor pool: one actor when bit 1024 is set, otherwise 20, each with g at 80
     * percent of screenWidth (102 on a 128 screen). For modeFlags 84808 and 66370 each actor also
     * gets an AnimPlayer built from the current atlas.
     */
    public final void createPool() {
        enemyPool = new Actor[((modeFlags & 1024) != 0) ? 1 : 20];
        for (int i = 0; i < enemyPool.length; i++) {
            enemyPool[i] = new Actor();
            enemyPool[i].g = screenWidth * 80 / 100;
        }
        if (modeFlags == 84808 || modeFlags == 66370) {
            for (int i = 0; i < enemyPool.length; i++) {
                enemyPool[i].x = new AnimPlayer(atlas);
            }
        }
    }
    /**
     * Per-frame step in a fixed order: the phase-end check, spawning, steering and turning,
     * obstacle and pool movement, player drift, the aim trace, the subclass handleInput, animation
     * ticks, then timers. Speeds are multiplied by elapsedMs and divided by 1000.
     */
    public void updateFrame(int elapsedMs) {
        // A negative frame time would run every movement backwards, so it is treated as 0.
        if (elapsedMs < 0) {
            elapsedMs = 0;
        }
        dirty = false;
        long now = Game.L();

        // Ends phase 1 when the time limit, if armed, has passed or the progress goal, if set, is
        // met. The subclass resetState runs, failCount and roundNumber go up, and progress
        // restarts at 0.
        if (phase == 1 && ((timeLimitEnd != -1L && timeLimitEnd < now) || (progressGoal != -1 && progress >= progressGoal))) {
            timeLimitEnd = -1L;
            phase = 2;
            phaseEndTime = Game.L();
            resetState();
            failCount++;
            roundNumber++;
            progress = 0;
        }

        // A spawn key triggers spawnEntities when no cooldown is configured or nextReadyTime has
        // passed; each spawn then pushes nextReadyTime out by cooldownMs.
        if ((Game.i(14) || Game.i(5)) && (cooldownMs == -1L || nextReadyTime < Game.L())) {
            spawnEntities();
            if (cooldownMs != -1L) {
                nextReadyTime = Game.L() + cooldownMs;
            }
        }

        // With bit 131072, steering is stepwise: steerInput is cleared and each held direction
        // calls movePlayer. Holding both keys calls it twice and leaves steerInput at 65536.
        if ((modeFlags & 131072) != 0) {
            steerInput = 0;
            if (Game.j(17) || Game.j(4)) {
                movePlayer(elapsedMs, -65536);
            }
            if (Game.j(18) || Game.j(6)) {
                movePlayer(elapsedMs, 65536);
            }
        }
        // Bit 65536 turns the aim, and bit 32 switches the turn keys from Game.j to Game.i.
        if ((modeFlags & 65536) != 0) {
            if ((modeFlags & 32) != 0) {
                if (Game.i(17) || Game.i(4)) {
                    // The turn step is (turnRate << 8) * elapsedMs / 1000 in heading units, with
                    // the same size either way; only the sign gives the direction.
                    turn(-(turnRate << 8) * elapsedMs / 1000);
                }
                if (Game.i(18) || Game.i(6)) {
                    turn((turnRate << 8) * elapsedMs / 1000);
                }
            } else {
                if (Game.j(17) || Game.j(4)) {
                    turn(-(turnRate << 8) * elapsedMs / 1000);
                }
                if (Game.j(18) || Game.j(6)) {
                    turn((turnRate << 8) * elapsedMs / 1000);
                }
            }
        }

        if (slowdownEnd < Game.L()) {
            speedPercent = 100;
        }

        // Moves obstacles whose i flag is set, or every non-null one under bit 262144. The step is
        // e or f times g scaled by speedPercent, times elapsedMs over 1000. With g 100 at 50
        // percent over 20 ms the factor is 1000 / 1000 = 1, so a grows by exactly e.
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i] != null && (obstacles[i].i || (modeFlags & 262144) != 0)) {
                if (obstacles[i].g != 0) {
                    int speed = obstacles[i].g * speedPercent / 100;
                    obstacles[i].a += obstacles[i].e * (speed * elapsedMs) / 1000;
                    obstacles[i].b += obstacles[i].f * (speed * elapsedMs) / 1000;
                }
                // Bit 16384 keeps obstacles on screen. With n bit 1 an obstacle is clamped and
                // bounced at the enabled edges; with n bit 2 it drifts until fully inside, then
                // swaps bit 2 for bit 1. Under modeFlags 84808 it also gains n bit 4, and q is set
                // to Game.L() plus MathUtil.e(1000, 15000).
                if ((modeFlags & 16384) != 0) {
                    if ((obstacles[i].n & 1) != 0) {
                        clampToBounds(obstacles[i], true);
                    } else if ((obstacles[i].n & 2) != 0 && !clampToBounds(obstacles[i], false)) {
                        obstacles[i].n ^= 2;
                        Actor actor = obstacles[i];
                        actor.n |= 1;
                        if (modeFlags == 84808) {
                            actor.n |= 4;
                            actor.q = Game.L() + MathUtil.e(1000, 15000);
                        }
                    }
                }
                // Obstacles with n bit 4 are deactivated once they are below screenHeight or past
                // the left or right edge; the top exit is tested only while j is false.
                if ((obstacles[i].n & 4) != 0) {
                    if ((obstacles[i].b >> 16) - obstacles[i].u > screenHeight) {
                        obstacles[i].i = false;
                    }
                    if (!obstacles[i].j && (obstacles[i].b >> 16) - obstacles[i].u + obstacles[i].w < 0
                            || (obstacles[i].a >> 16) - obstacles[i].t + obstacles[i].v < 0
                            || (obstacles[i].a >> 16) - obstacles[i].t > screenWidth) {
                        obstacles[i].i = false;
                    }
                }
            }
        }

        // Moves the active pool actors. Under bit 512 an actor outside the screen rectangle is
        // deactivated first, but it is still moved this frame.
        for (int i = 0; i < enemyPool.length; i++) {
            if (enemyPool[i].i) {
                if ((modeFlags & 512) != 0) {
                    Actor shot = enemyPool[i];
                    boolean onScreen = shot.a >= -2 && shot.a <= screenWidth + 2 << 16
                            && shot.b >= -2 && shot.b <= screenHeight + 2 << 16;
                    if (!onScreen) {
                        enemyPool[i].i = false;
                    }
                }
                // The long cast keeps e * (g * elapsedMs) from overflowing an int: e = 65536 and g
                // = 102 over 400 ms already give 65536 * 40800, over 2.6 billion.
                int nextX = (int) (enemyPool[i].a + (long) enemyPool[i].e * (enemyPool[i].g * elapsedMs) / 1000L);
                int nextY = (int) (enemyPool[i].b + (long) enemyPool[i].f * (enemyPool[i].g * elapsedMs) / 1000L);
                // n bit 8 moves the actor with no collision tests. Otherwise the subclass tryMove
                // may accept the move; when it refuses, moveWithBounce handles walls and obstacles
                // with stopOnHit set, so hits are counted.
                if ((enemyPool[i].n & 8) != 0) {
                    enemyPool[i].a = nextX;
                    enemyPool[i].b = nextY;
                } else if (!tryMove(enemyPool[i], nextX, nextY)) {
                    moveWithBounce(enemyPool[i], nextX, nextY, true, false, true);
                }
            }
        }

        // Continuous drift for modeFlags 1446672 with bit 131072 clear: the player keeps moving by
        // steerInput times baseSpeed over the frame and is held between 0 and screenWidth minus v.
        if ((modeFlags & 131072) == 0 && modeFlags == 1446672) {
            if (speedResetTime != -1L && speedResetTime < Game.L()) {
                speedResetTime = -1L;
                baseSpeed = player.g;
            }
            int delta = MathUtil.d(MathUtil.c(MathUtil.c(steerInput, baseSpeed), elapsedMs), 1000);
            player.a += delta;
            if (player.a < 0) {
                player.a = 0;
            } else if ((player.a >> 16) + player.v > screenWidth) {
                player.a = screenWidth - player.v << 16;
            }
            playerX = player.a + (player.t << 16);
        }

        if ((modeFlags & 2048) != 0) {
            // Trace the aiming path with up to four bounces
            int reach = screenWidth + screenHeight;
            // The probe starts at the player, points in the aim direction and has m set to -1, so
            // no obstacle is skipped as the last one touched.
            Actor probe = new Actor();
            pathPoints[0] = probe.a = playerX;
            pathPoints[1] = probe.b = playerY;
            probe.e = dirX;
            probe.f = dirY;
            pathPointCount = 1;
            probe.m = -1;
            while (pathPointCount < 5) {
                // Each leg aims reach (screenWidth + screenHeight) times the direction ahead, so a
                // direction part of 65536 ends reach pixels away, past any edge of the screen.
                int endX = probe.a + probe.e * reach;
                int endY = probe.b + probe.f * reach;
                // Runs with stopOnHit false and allowWallBounce true, so walls flip the probe's e
                // and f in place and obstacles are resolved against tempEntity. A hit stores the
                // point, moves the probe there and continues in the reflected direction, up to
                // five points in all.
                if (moveWithBounce(probe, endX, endY, false, true, (modeFlags & 32768) != 0)) {
                    probe.a = pathPoints[pathPointCount << 1] = hitX << 16;
                    probe.b = pathPoints[(pathPointCount << 1) + 1] = hitY << 16;
                    pathPointCount++;
                    continue;
                }
                // With no hit, the full-length end point closes the path.
                pathPoints[pathPointCount << 1] = endX;
                probe.a = endX;
                pathPoints[(pathPointCount << 1) + 1] = endY;
                probe.b = endY;
                pathPointCount++;
                break;
            }
        }
        // handleInput runs after all movement and before the animation players of the obstacles
        // and pool actors are stepped with a(false).
        handleInput(elapsedMs);
        for (int i = 0; i < obstacles.length; i++) {
            if (obstacles[i] != null) {
                if (obstacles[i].x != null) {
                    obstacles[i].x.a(false);
                }
                if (obstacles[i].y != null) {
                    obstacles[i].y.a(false);
                }
            }
        }
        for (int i = 0; i < enemyPool.length; i++) {
            if (enemyPool[i] != null && enemyPool[i].x != null) {
                enemyPool[i].x.a(false);
            }
        }

        if (bonusEndTime != -1L && bonusEndTime < Game.L()) {
            bonusActive = false;
            bonusEndTime = -1L;
        }

        if (endFlag == 3) {
            Game.k(131072);
        }
    }

    /**
     * Draws back to front: the tile layer, the subclass's world and overlay, and host.c last.
     */
    public void render(Graphics g) {
        drawMap(g, 0, 0);
        paintWorld(g);
        paintOverlay(g);
        host.c(g);
    }

    /**
     * Lets the subclass reset through onReset, then re-arms phase 1 and, for modeFlags 84808, the
     * 45000 time limit, without the rest of start.
     */
    public final void restart() {
        onReset();
        phase = 1;
        if (modeFlags == 84808) {
            timeLimitEnd = Game.L() + 45000L;
        }
    }
    /**
     * Moves the player by one frame of steering. The delta uses the same MathUtil.c and MathUtil.d
     * chain over steer, baseSpeed, elapsedMs and 1000 as the continuous drift. A pending speed
     * reset for modeFlags 1446672 is applied first, so the delta uses the restored speed.
     */
    private void movePlayer(int elapsedMs, int steer) {
        if (modeFlags == 1446672 && speedResetTime != -1L && speedResetTime < Game.L()) {
            speedResetTime = -1L;
            baseSpeed = player.g;
        }
        steerInput = steer;
        int steerDelta = MathUtil.d(MathUtil.c(MathUtil.c(steerInput, baseSpeed), elapsedMs), 1000);
        // Each active shot is tested at its position moved back by the delta against the player
        // box. Shots that hit are carried forward by the same delta before the player itself
        // moves.
        if ((modeFlags & 4096) != 0) {
            // Push shots that the paddle sweeps into along with it
            for (int i = 0; i < enemyPool.length; i++) {
                if (enemyPool[i].i && sweepCollide(player, enemyPool[i], enemyPool[i].a - steerDelta,
                        enemyPool[i].b, false, true, steerInput)) {
                    enemyPool[i].a += steerDelta;
                }
            }
        }
        // The player is held between 0 and screenWidth minus v, and playerX is the new a plus t in
        // 16.16.
        player.a += steerDelta;
        if (player.a < 0) {
            player.a = 0;
        } else if ((player.a >> 16) + player.v > screenWidth) {
            player.a = screenWidth - player.v << 16;
        }
        playerX = player.a + (player.t << 16);
    }

    /**
     * Default scoring of one point per counted hit; moveAndCollide calls it when the hit
     * obstacle's l is 0 after a(-1).
     */
    public void onEntityHit(Actor actor, boolean z) {
        score++;
    }

    /**
     * Turns (dx, dy) into a 16.16 direction by dividing each part, shifted left 16, by the
     * MathUtil.j(MathUtil.g(...)) value of dx² + dy². If that value is 5 for (3, 4), e becomes
     * 196608 / 5 = 39321. A zero value leaves e and f unchanged, and parts beyond 32767 overflow
     * the shift.
     */
    public static void normalizeVelocity(Actor actor, int dx, int dy) {
        int dist;
        if ((dist = MathUtil.j(MathUtil.g((dx * dx) + (dy * dy)))) != 0) {
            actor.e = (dx << 16) / dist;
            actor.f = (dy << 16) / dist;
        }
    }

    /**
     * Squared pixel distance between the two anchors minus size squared, so the result is negative
     * when they are closer than size: anchors 10 pixels apart with size 12 give 100 - 144 = -44.
     */
    public static int collisionMargin(Actor actor0, Actor actor1, int size) {
        int x = (actor0.a - actor1.a) >> 16;
        int y = (actor0.b - actor1.b) >> 16;
        int dist = ((x * x) + (y * y)) - (size * size);
        return dist;
    }

    /**
     * Puts the player anchor at 0,0 and restores full speed.
     */
    public final void resetPlayer() {
        playerX = 0;
        playerY = 0;
        speedPercent = 100;
    }
    /**
     * Activates the first inactive pool actor at the player anchor, heading along dirX and dirY,
     * but only if the subclass canPlace accepts it; its n is cleared and m set to -1, so it can
     * hit any obstacle. With dualSpawn two more actors go out at the heading plus and minus 30,
     * each from the next free slot, so a nearly full pool spawns fewer.
     */
    private void spawnEntities() {
        Actor spawn = findInactive(enemyPool, 0);
        if (spawn != null) {
            spawn.a = playerX;
            spawn.b = playerY;
            spawn.n = 0;
            spawn.m = -1;
            if (canPlace(spawn)) {
                spawn.i = true;
                spawn.e = dirX;
                spawn.f = dirY;
            }
        }
        if (dualSpawn) {
            for (int i = 0; i < 2; i++) {
                Actor split = findInactive(enemyPool, 0);
                if (split != null && canPlace(split)) {
                    split.i = true;
                    split.a = playerX;
                    split.b = playerY;
                    int offset = 30;
                    if (i == 1) {
                        offset = -30;
                    }
                    // heading / 256 gives whole steps; with heading 69120 that is 270, so the pair
                    // go out at 300 and 240.
                    int angle = heading / 256 + offset;
                    split.e = MathUtil.b((angle << 8) / 360);
                    split.f = MathUtil.a((angle << 8) / 360);
                }
            }
        }
    }

    /**
     * Adds delta to the heading and rebuilds dirX and dirY from heading / 256. Under bit 64 the
     * heading is held between 51200 and 87040, which divide to 200 and 340. The division
     * truncates, so the direction changes only once the heading crosses a multiple of 256.
     */
    private void turn(int delta) {
        heading += delta;
        if ((modeFlags & 64) != 0) {
            if (heading > 87040) {
                heading = 87040;
            } else if (heading < 51200) {
                heading = 51200;
            }
        }
        int degrees = heading / 256;
        dirX = MathUtil.b((degrees << 8) / 360);
        dirY = MathUtil.a((degrees << 8) / 360);
    }

    /**
     * Draws each traced leg as a glow: lines at offsets 2, 1 and 0 on both sides, with the blend
     * factor width * 100 / 2 giving 100, 50 and 0 from the outer lines to the centre. A path of n
     * points has n - 1 legs read as 2(n - 1) ints, so a single point draws nothing.
     */
    public final void drawPath(Graphics g) {
        int count = pathPointCount - 1 << 1;
        for (int i = 0; i < count; i += 2) {
            int x1 = pathPoints[i] >> 16;
            int y1 = pathPoints[i + 1] >> 16;
            int x2 = pathPoints[i + 2] >> 16;
            int y2 = pathPoints[i + 3] >> 16;
            int colorBase = 1607343;
            int colorTop = 65535;
            for (int width = 2; width >= 0; width--) {
                g.setColor(MathUtil.a(colorTop, colorBase, width * 100 / 2));
                g.drawLine(x1 + width, y1, x2 + width, y2);
                g.drawLine(x1 - width, y1, x2 - width, y2);
            }
        }
    }

    /**
     * Draws the aim guide as two dotted rays, each half screenHeight long, offset by 5 times the
     * MathUtil.b and MathUtil.a values of the heading plus 90, one on each side. The traced path
     * is drawn first when bit 2048 is set and withPath is true.
     */
    public final void drawAim(Graphics g, boolean withPath) {
        if ((modeFlags & 2048) != 0 && withPath) {
            drawPath(g);
        }
        int angle = heading / 256;
        int size = screenHeight >> 1;
        int offsetX = MathUtil.b((angle + 90 << 8) / 360);
        int offsetY = MathUtil.a((angle + 90 << 8) / 360);
        drawTrail(g, (playerX >> 16) + (offsetX * 5 >> 16), (playerY >> 16) + (offsetY * 5 >> 16), size);
        drawTrail(g, (playerX >> 16) - (offsetX * 5 >> 16), (playerY >> 16) - (offsetY * 5 >> 16), size);
    }

    /**
     * Dots sit at i percent of size along dirX and dirY, for i from pulsePhase to 100 in steps of
     * 20; with size 64 and i = 40 the direction is scaled by 64 * 40 / 100 = 25 before the shift.
     * Every 50 units summed from Game.N(), pulsePhase steps up and wraps at 20, so the dots creep
     * outward in a loop. drawAim calls this twice per frame, and both calls feed the same timer.
     */
    private void drawTrail(Graphics graph, int drawX, int drawY, int size) {
        for (int i = pulsePhase; i <= 100; i = i + 20) {
            int colorA = 65535;
            int colorB = 3149150;

            graph.setColor(MathUtil.a(colorA, colorB, i));
            int bx2 = drawX + (dirX * (size * i / 100) >> 16);
            int by2 = drawY + (dirY * (size * i / 100) >> 16);
            graph.drawRect(bx2, by2, 1, 1);
        }
        pulseTimer = ((int) (pulseTimer + Game.N()));
        if (pulseTimer >= 50) {
            pulsePhase = pulsePhase + 1;
            pulsePhase = pulsePhase % 20;
            pulseTimer = 0;
        }
    }

    /**
     * Plain pass-through to Graphics.drawLine.
     */
    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Moves an actor with collisions, retrying from its far corner. The anchor path is tried
     * first. If nothing is hit and c or d is nonzero, the target is shifted by (c, d) and the move
     * retried from startX + c, startY + d, then with only x shifted, then with only y. A retry
     * that hits copies the position back with the shift removed, along with e, f, i and l, and
     * returns true.
     */
    private boolean moveWithBounce(Actor mover, int nx, int ny, boolean stopOnHit, boolean allowWallBounce, boolean allowSlide) {
        int startX = mover.a;
        int startY = mover.b;

        // When nothing is hit, the first attempt may already have moved mover to the target, so
        // the retries start from the saved start.
        boolean blocked = moveAndCollide(mover, nx, ny, stopOnHit, allowWallBounce, allowSlide);
        if (blocked) {
            return true;
        }

        if (mover.c == 0 && mover.d == 0) {
            return false;
        }

        // Retry with the opposite corner of the bounding box
        int dx = mover.c;
        int dy = mover.d;
        // trial is copied after the first attempt and reused by all three retries, each of which
        // resets its a and b.
        Actor trial = new Actor(mover);

        trial.a = startX + dx;
        trial.b = startY + dy;
        boolean slideXY = moveAndCollide(trial, nx + dx, ny + dy, stopOnHit, allowWallBounce, allowSlide);
        if (slideXY) {
            mover.a = trial.a - trial.c;
            mover.b = trial.b - trial.d;
            mover.e = trial.e;
            mover.f = trial.f;
            mover.i = trial.i;
            mover.l = trial.l;
            return true;
        }

        trial.a = startX + dx;
        trial.b = startY;
        boolean slideX = moveAndCollide(trial, nx + dx, ny + dy, stopOnHit, allowWallBounce, allowSlide);
        if (slideX) {
            mover.a = trial.a - trial.c;
            mover.b = trial.b;
            mover.e = trial.e;
            mover.f = trial.f;
            mover.i = trial.i;
            mover.l = trial.l;
            return true;
        }

        trial.a = startX;
        trial.b = startY + dy;
        boolean slideY = moveAndCollide(trial, nx + dx, ny + dy, stopOnHit, allowWallBounce, allowSlide);
        if (slideY) {
            mover.a = trial.a;
            mover.b = trial.b - trial.d;
            mover.e = trial.e;
            mover.f = trial.f;
            mover.i = trial.i;
            mover.l = trial.l;
            return true;
        }

        return false;
    }

    /**
     * Resolves one move of mover toward (nx, ny) against the screen walls (bit 256) and the
     * obstacles (allowSlide), returning true on a wall or a counted obstacle hit. stopOnHit makes
     * hits act on the real objects. allowWallBounce reflects without snapping, considers every
     * wall and keeps the nearest hit. When nothing blocks and no bounce is requested, mover ends
     * at (nx, ny).
     */
    private boolean moveAndCollide(Actor mover, int nx, int ny, boolean stopOnHit, boolean allowWallBounce, boolean allowSlide) {
        // Snapshot taken before any change, so every wall reads the original velocity and
        // resolveCollision gets the unmoved actor.
        Actor moverCopy = new Actor(mover);
        int bestDist = -1;
        int bestHitX = 0;
        int bestHitY = 0;
        boolean wallHit = false;
        boolean obstacleHit = false;
        boolean restore = true;
        Actor hitEntity = null;
        int hitIndex = -1;

        if ((modeFlags & 256) != 0) {
            // Walls are checked only when the target leaves the bounds rectangle, while the walls
            // themselves lie on the screen edges; the two match while both keep the constructor's
            // values.
            boolean inside = ny > 0 && ny < boundsHeight << 16 && nx > 0 && nx < boundsWidth << 16;
            if (!inside) {
                int wallX = screenWidth << 16;
                int wallY = screenHeight << 16;
                int vx = moverCopy.e;
                int vy = moverCopy.f;
                // A wall is solid when its flag is set, unless the actor's matching flag inverts it
                if (nx >= wallX && ((wallFlags[2] & 2) != 0 && (mover.n & 16) == 0
                        || (wallFlags[2] & 2) == 0 && (mover.n & 16) != 0)) {
                    // segmentHit writes hitX, hitY and hitDistSq even when its crossing falls
                    // outside the segment, and the code here reads them without checking its
                    // result.
                    segmentHit(mover.a, mover.b, nx, ny, wallX, 0, wallX, wallY);
                    bestHitX = hitX;
                    bestHitY = hitY;
                    bestDist = hitDistSq;
                    vx = -moverCopy.e;
                    wallHit = true;
                }
                // Later walls are tested only when no wall has been hit yet or when bouncing; a
                // smaller squared distance replaces the chosen point and direction.
                if ((!wallHit || allowWallBounce) && nx < 0
                        && ((wallFlags[2] & 1) != 0 && (mover.n & 32) == 0
                        || (wallFlags[2] & 1) == 0 && (mover.n & 32) != 0)) {
                    segmentHit(mover.a, mover.b, nx, ny, 0, 0, 0, wallY);
                    if (bestDist == -1 || bestDist > hitDistSq) {
                        bestHitX = hitX;
                        bestHitY = hitY;
                        bestDist = hitDistSq;
                        vx = -moverCopy.e;
                    }
                    wallHit = true;
                }
                if ((!wallHit || allowWallBounce) && ny < 0
                        && ((wallFlags[2] & 4) != 0 && (mover.n & 64) == 0
                        || (wallFlags[2] & 4) == 0 && (mover.n & 64) != 0)) {
                    segmentHit(mover.a, mover.b, nx, ny, 0, 0, wallX, 0);
                    if (bestDist == -1 || bestDist > hitDistSq) {
                        bestHitX = hitX;
                        bestHitY = hitY;
                        bestDist = hitDistSq;
                        vx = moverCopy.e;
                        vy = -moverCopy.f;
                    }
                    wallHit = true;
                }
                if ((!wallHit || allowWallBounce) && ny > wallY
                        && ((wallFlags[2] & 8) != 0 && (mover.n & 128) == 0
                        || (wallFlags[2] & 8) == 0 && (mover.n & 128) != 0)) {
                    segmentHit(mover.a, mover.b, nx, ny, 0, wallY, wallX, wallY);
                    if (bestDist == -1 || bestDist > hitDistSq) {
                        bestHitX = hitX;
                        bestHitY = hitY;
                        bestDist = hitDistSq;
                        vx = moverCopy.e;
                        vy = -moverCopy.f;
                    }
                    wallHit = true;
                }
                // The new direction takes effect at once; without bouncing, the mover also snaps
                // to the chosen wall point, converted back to 16.16.
                if (wallHit) {
                    mover.e = vx;
                    mover.f = vy;
                    if (!allowWallBounce) {
                        mover.a = bestHitX << 16;
                        mover.b = bestHitY << 16;
                    }
                    // The y component is adjusted before x, so the x test sees the rebuilt value.
                    // The signs saved first restore the direction of whichever part is rebuilt.
                    if ((modeFlags & 1048576) != 0) {
                        // Keep the direction away from a too flat angle
                        boolean negX = mover.e < 0;
                        boolean negY = mover.f < 0;
                        if (mover.f < 0 && mover.f > -11430) {
                            mover.f -= 1143;
                            mover.e = MathUtil.j(65536 - MathUtil.c(mover.f, mover.f)) << 8;
                            if (negX) {
                                mover.e = -mover.e;
                            }
                        } else if (mover.f >= 0 && mover.f < 11430) {
                            mover.f += 1143;
                            mover.e = MathUtil.j(65536 - MathUtil.c(mover.f, mover.f)) << 8;
                            if (negX) {
                                mover.e = -mover.e;
                            }
                        }
                        if (mover.e < 0 && mover.e > -11430) {
                            mover.e -= 1143;
                            mover.f = MathUtil.j(65536 - MathUtil.c(mover.e, mover.e)) << 8;
                            if (negY) {
                                mover.f = -mover.f;
                            }
                        } else if (mover.e >= 0 && mover.e < 11430) {
                            mover.e += 1143;
                            mover.f = MathUtil.j(65536 - MathUtil.c(mover.e, mover.e)) << 8;
                            if (negY) {
                                mover.f = -mover.f;
                            }
                        }
                    }
                }
                // A wall hit cancels the later move to (nx, ny).
                restore = !wallHit;
            }
        }
        if (allowSlide) {
            boolean obstacleCollide = false;
            // Skips null and inactive obstacles and those with z or A set. Without bouncing the
            // first hit ends the search; with bouncing every obstacle is tested and the nearest by
            // hitDistSq is kept.
            for (int j = 0; j < obstacles.length; j++) {
                if (obstacles[j] != null && obstacles[j].i && !obstacles[j].z && !obstacles[j].A
                        && (obstacleCollide = sweepCollide(obstacles[j], mover, nx, ny, true, !allowWallBounce, 0))) {
                    hitIndex = j;
                    if (!allowWallBounce) {
                        break;
                    }
                    if (bestDist == -1 || bestDist > hitDistSq) {
                        bestHitX = hitX;
                        bestHitY = hitY;
                        bestDist = hitDistSq;
                    }
                }
            }
            // The reflection uses the obstacle at hitIndex and the hitX and hitY left by the last
            // sweep.
            if (obstacleCollide && allowWallBounce && (wallFlags[2] & 256) != 0 && (mover.n & 256) == 0) {
                reflectVelocity(mover, obstacles[hitIndex].a >> 16, obstacles[hitIndex].b >> 16,
                        obstacles[hitIndex].c >> 16, obstacles[hitIndex].d >> 16, hitX, hitY, 0);
            }
        }
        // An obstacle equal to mover.m, remembered from an earlier resolve, is not resolved again.
        // Otherwise the mover is first placed on the hit point.
        if (hitIndex != -1 && mover.m != hitIndex) {
            mover.a = hitX << 16;
            mover.b = hitY << 16;
            Actor target = obstacles[hitIndex];
            if (!stopOnHit) {
                tempEntity.a(target);
                target = tempEntity;
            }
            // Result bits from the subclass: 2 lets the move go on to (nx, ny), 4 remembers this
            // obstacle in m, and 1 counts it as a hit.
            int result = resolveCollision(mover, moverCopy, target, stopOnHit);
            restore = (result & 2) != 0;
            if ((result & 4) != 0) {
                mover.m = hitIndex;
            }
            if ((result & 1) != 0) {
                obstacleHit = true;
                hitEntity = obstacles[hitIndex];
                if ((modeFlags & 128) != 0) {
                    mover.m = hitIndex;
                    // 131072 is 2 << 16, a band two pixels wide. A hit within it of the left or
                    // right edge flips x; otherwise a hit near the top or bottom flips y, both
                    // taken from the snapshot.
                    int tolerance = 131072;
                    if (!inRange(mover.a, obstacles[hitIndex].a, tolerance)
                            && !inRange(mover.a, obstacles[hitIndex].a + obstacles[hitIndex].c, tolerance)) {
                        if (inRange(mover.b, obstacles[hitIndex].b, tolerance)
                                || inRange(mover.b, obstacles[hitIndex].b + obstacles[hitIndex].d, tolerance)) {
                            mover.e = moverCopy.e;
                            mover.f = -1 * moverCopy.f;
                        }
                    } else {
                        mover.e = -1 * moverCopy.e;
                        mover.f = moverCopy.f;
                    }
                }
            }
        } else if ((modeFlags & 524288) == 0) {
            mover.m = -1;
        }
        // A counted hit with stopOnHit calls a(-1) on both actors and scores through onEntityHit
        // when the obstacle's l has reached 0.
        if (obstacleHit && stopOnHit) {
            mover.a(-1);
            if (hitIndex != -1) {
                hitEntity.a(-1);
                if (hitEntity.l == 0) {
                    onEntityHit(hitEntity, false);
                }
            }
        }
        // Without bouncing, a move that nothing stopped, or that resolveCollision allowed with bit
        // 2, ends at the target.
        if (restore && !allowWallBounce) {
            mover.a = nx;
            mover.b = ny;
        }
        // When bouncing, the nearest hit is written back to hitX and hitY for the caller, since
        // later tests may have overwritten them.
        if (allowWallBounce && bestDist != -1) {
            hitX = bestHitX;
            hitY = bestHitY;
        }
        return obstacleHit || wallHit;
    }

    /**
     * Clips the segment from objectBox's anchor to (endX, endY) against moverBox's rectangle, a
     * and b to a + c and b + d, using outcodes; a hit counts only when the start lies outside the
     * box. Segments wholly inside, or wholly beyond one side, are rejected at once. The hit point
     * is packed with x in the high 32 bits and y in the low; storeHit turns it into pixel hitX and
     * hitY, and allowBounce reflects objectBox off the box.
     */
    public final boolean sweepCollide(Actor moverBox, Actor objectBox, int endX, int endY, boolean storeHit, boolean allowBounce, int dir) {
        int left = moverBox.a;
        int top = moverBox.b;
        int right = moverBox.a + moverBox.c;
        int bottom = moverBox.b + moverBox.d;
        int startX = objectBox.a;
        int startY = objectBox.b;
        int startCode = outcodeOf(left, top, right, bottom, startX, startY);
        int endCode = outcodeOf(left, top, right, bottom, endX, endY);
        long hit;
        if ((startCode & endCode) == 0 && (startCode | endCode) != 0) {
            // Make the segment start outside the box
            if (startCode == 0 && endCode != 0) {
                int swap = startX;
                startX = endX;
                endX = swap;
                swap = startY;
                startY = endY;
                endY = swap;
            }
            int pointX;
            int pointY;
            // A vertical segment lying on the left or right edge touches at its start, clamped
            // between top and bottom. One elsewhere enters through top when moving toward larger
            // y, through bottom when moving the other way, and by the nearer edge when it has no
            // length; its x is clamped into the box.
            if (startX == endX) {
                if (startX == left) {
                    pointX = left;
                    if (startY <= top) {
                        pointY = top;
                    } else if (startY >= bottom) {
                        pointY = bottom;
                    } else {
                        pointY = startY;
                    }
                } else if (startX == right) {
                    pointX = right;
                    if (startY <= top) {
                        pointY = top;
                    } else if (startY >= bottom) {
                        pointY = bottom;
                    } else {
                        pointY = startY;
                    }
                } else {
                    if (startY < endY) {
                        pointY = top;
                    } else if (startY <= endY) {
                        if (startY == top) {
                            pointY = top;
                        } else if (startY != bottom && Math.abs(startY - bottom) < Math.abs(startY - top)) {
                            pointY = top;
                        } else {
                            pointY = bottom;
                        }
                    } else {
                        pointY = bottom;
                    }
                    if (startX <= left) {
                        pointX = left;
                    } else if (startX >= right) {
                        pointX = right;
                    } else {
                        pointX = startX;
                    }
                }
            } else if (startY == endY) {
                // Horizontal segments mirror that: one lying on the top or bottom edge touches at
                // its clamped start x, and others enter at the left edge when moving toward larger
                // x and at the right edge otherwise.
                if (startY == top) {
                    pointY = top;
                    if (startX < left) {
                        pointX = left;
                    } else if (startX > right) {
                        pointX = right;
                    } else {
                        pointX = startX;
                    }
                } else if (startY == bottom) {
                    pointY = bottom;
                    if (startX < left) {
                        pointX = left;
                    } else if (startX > right) {
                        pointX = right;
                    } else {
                        pointX = startX;
                    }
                } else {
                    if (startX < endX) {
                        pointX = left;
                    } else {
                        pointX = right;
                    }
                    if (startY < top) {
                        pointY = top;
                    } else if (startY > bottom) {
                        pointY = bottom;
                    } else {
                        pointY = startY;
                    }
                }
            } else {
                // General case: the edges facing the motion are picked and the slope gives the
                // crossing with each. The horizontal edge wins when its crossing lies between left
                // and right, else the vertical one, and the point is then clamped into the box.
                int edgeX;
                if (startX < endX) {
                    edgeX = left;
                } else {
                    edgeX = right;
                }
                int edgeY;
                if (startY < endY) {
                    edgeY = top;
                } else {
                    edgeY = bottom;
                }
                // y where the segment crosses the vertical edge
                int crossY;
                if (startX == endX) {
                    crossY = -1;
                } else if (startY == endY) {
                    crossY = startY;
                } else {
                    crossY = startY + MathUtil.c(MathUtil.d(endY - startY, endX - startX), edgeX - startX);
                }
                pointY = crossY;
                // x where the segment crosses the horizontal edge
                int crossX;
                if (startX == endX) {
                    crossX = startX;
                } else if (startY == endY) {
                    crossX = -1;
                } else {
                    crossX = startX + MathUtil.d(edgeY - startY, MathUtil.d(endY - startY, endX - startX));
                }
                pointX = crossX;
                if (crossX >= left && pointX <= right) {
                    pointY = edgeY;
                } else if (pointY >= top && pointY <= bottom) {
                    pointX = edgeX;
                }
                if (pointX < left) {
                    pointX = left;
                } else if (pointX > right) {
                    pointX = right;
                }
                if (pointY < top) {
                    pointY = top;
                } else if (pointY > bottom) {
                    pointY = bottom;
                }
            }
            hit = (long) pointX << 32 | pointY;
        } else {
            hit = -1L;
        }
        // No candidate point, or a start inside the box, reports no hit.
        if (hit >= 0L && outcodeOf(moverBox.a, moverBox.b, moverBox.a + moverBox.c, moverBox.b + moverBox.d, objectBox.a, objectBox.b) != 0) {
            if (storeHit) {
                // The packed fixed-point coordinates are shifted right 16 to get pixels, and
                // hitDistSq is measured from objectBox's anchor.
                hitX = (int) (hit >> 32) >> 16;
                hitY = (int) hit >> 16;
                int dx = (objectBox.a >> 16) - hitX;
                int dy = (objectBox.b >> 16) - hitY;
                hitDistSq = dx * dx + dy * dy;
            }
            // Reflection also needs bit 256 of wallFlags[2] and neither actor carrying n bit 256;
            // dir becomes the gate of reflectVelocity.
            if (allowBounce && (wallFlags[2] & 256) != 0 && (moverBox.n & 256) == 0 && (objectBox.n & 256) == 0) {
                reflectVelocity(objectBox, moverBox.a >> 16, moverBox.b >> 16, moverBox.c >> 16, moverBox.d >> 16,
                        (int) (hit >> 32) >> 16, (int) hit >> 16, dir);
            }
            return true;
        }
        return false;
    }
    /**
     * Tests the drawn rectangle, the anchor minus (t, u) with extent (v, w), against the edges
     * enabled by bits 16, 32, 64 and 128 of wallFlags[2]; the right edge uses screenWidth and the
     * bottom uses boundsHeight. It returns whether any edge was crossed; with clamp the actor is
     * set back on the edge and that velocity part negated. With t = 5 and a at 3 << 16, offsetX is
     * -2, so a becomes 5 << 16 and e flips.
     */
    private boolean clampToBounds(Actor actor, boolean clamp) {
        int offsetX = (actor.a >> 16) - actor.t;
        int offsetY = (actor.b >> 16) - actor.u;
        boolean outside = false;
        if ((wallFlags[2] & 16) != 0 && offsetX < 0) {
            if (clamp) {
                actor.a = actor.t << 16;
                actor.e = -actor.e;
            }
            outside = true;
        }
        if ((wallFlags[2] & 32) != 0 && offsetX + actor.v > screenWidth) {
            if (clamp) {
                actor.a = screenWidth - actor.v + actor.t << 16;
                actor.e = -actor.e;
            }
            outside = true;
        }
        if ((wallFlags[2] & 64) != 0 && offsetY < 0) {
            if (clamp) {
                actor.b = actor.u << 16;
                actor.f = -actor.f;
            }
            outside = true;
        }
        if ((wallFlags[2] & 128) != 0 && offsetY + actor.w > boundsHeight) {
            if (clamp) {
                actor.b = boundsHeight - actor.w + actor.u << 16;
                actor.f = -actor.f;
            }
            outside = true;
        }
        return outside;
    }
    /**
     * turn(69120) sets the heading to 270 after the division by 256 and rebuilds dirX and dirY.
     */
    public final void resetHeading() {
        heading = 0;
        turn(69120);
    }
    /**
     * Records an upgrade bit once and shows its message through the font; a repeat returns early
     * without setting dirty. Flags 1, 4, 64 and 32768 use frame 5 of the font's r atlas, and 2, 8
     * and 16384 use frame 4. The rest pair upgradeSheet frames with font frames, most lists ending
     * in a null atlas. A flag with no case is recorded without a message.
     */
    public final void grantUpgrade(int upgradeFlag, Atlas upgradeSheet, Atlas unusedSheet) {
        GameScene3 self = this;
        if ((self.upgradeFlags & upgradeFlag) != 0) {
            return;
        }
        self.dirty = true;
        self.upgradeFlags |= upgradeFlag;
        switch (upgradeFlag) {
            case 1:
            case 4:
            case 64:
            case 32768:
                ((GameScreen2) self.host).primaryFont.a(-1, null,
                        ((GameScreen2) self.host).primaryFont.r, 5);
                break;
            case 2:
            case 8:
            case 16384:
                ((GameScreen2) self.host).primaryFont.a(-1, null,
                        ((GameScreen2) self.host).primaryFont.r, 4);
                break;
            case 16: {
                Atlas[] atlases = {
                        ((GameScreen2) self.host).primaryFont.r,
                        ((GameScreen2) self.host).primaryFont.r,
                        upgradeSheet
                };
                int[] frames = { 3, 1, 15 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 32: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        ((GameScreen2) self.host).primaryFont.r
                };
                int[] frames = { 101, 0, 13, 1, 5 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 128: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        null
                };
                int[] frames = { 41, 1, 0 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 256: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        null
                };
                int[] frames = { 84, 1, 0 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 512: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        null
                };
                int[] frames = { 49, 1, 0 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 1024: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        null
                };
                int[] frames = { 82, 1, 0 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 4096: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        null
                };
                int[] frames = { 83, 1, 4 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            case 8192: {
                Atlas[] atlases = {
                        upgradeSheet,
                        ((GameScreen2) self.host).primaryFont.r,
                        null
                };
                int[] frames = { 85, 1, 0 };
                ((GameScreen2) self.host).primaryFont.a(-1, null, atlases, frames);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Intersects the infinite lines through both segments in pixels, using a*x + b*y = c and
     * Cramer's rule. The crossing is accepted only inside the first segment's range with two
     * pixels of slack, so the second acts as an unbounded wall line. (10,10)-(150,10) against the
     * wall x = 128 gives det 17920, hitX 2293760 / 17920 = 128, hitY 179200 / 17920 = 10 and
     * hitDistSq 118² = 13924. Parallel lines leave all three hit fields unchanged.
     */
    private boolean segmentHit(
            int x1,
            int y1,
            int x2,
            int y2,
            int x3,
            int y3,
            int x4,
            int y4) {
        int x42 = x4 >> 16;
        int y42 = y4 >> 16;
        int x32 = x3 >> 16;
        int y32 = y3 >> 16;
        int x22 = x2 >> 16;
        int y22 = y2 >> 16;
        int x12 = x1 >> 16;
        int y12 = y1 >> 16;
        // Line equations a*x + b*y = c for both segments
        int a1 = y22 - y12;
        int b1 = x12 - x22;
        int c1 = (a1 * x12) + (b1 * y12);
        int a2 = y42 - y32;
        int b2 = x32 - x42;
        int c2 = (a2 * x32) + (b2 * y32);

        int det = (a1 * b2) - (a2 * b1);

        if (det != 0) {
            int crossX = (b2 * c1) - (b1 * c2);
            int crossY = (a1 * c2) - (a2 * c1);
            hitX = crossX / det;
            hitY = crossY / det;
            int minX = GreenChallenge.b(x12, x22);
            int maxX = GreenChallenge.c(x12, x22);
            int minY = GreenChallenge.b(y12, y22);
            int maxY = GreenChallenge.c(y12, y22);
            int dx = x12 - hitX;
            int dy = y12 - hitY;
            hitDistSq = (dx * dx) + (dy * dy);
            if (withinRange(minX, hitX, maxX, 2) && withinRange(minY, hitY, maxY, 2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when value lies in [lower - 2, upper + 2]; the slack is the fixed 2.
     */
    private static boolean withinRange(int lower, int value, int upper, int margin) {
        boolean range2 = (lower - 2) <= value && value <= (upper + 2);
        return range2;
    }

    /**
     * Open interval test, so a value exactly tolerance away from center counts as outside.
     */
    private static boolean inRange(int value, int center, int tolerance) {
        if (value <= center - tolerance || value >= (center + tolerance)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the first index from offset on whose i flag is false, or -1; every entry it reaches
     * must be non-null.
     */
    public static int indexOfInactive(Actor[] actors, int offset) {
        for (int idx = offset; idx < actors.length; idx++) {
            if (!actors[idx].i) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns null when no entry from offset on is inactive.
     */
    public final Actor findInactive(Actor[] actors, int offset) {
        int found = indexOfInactive(actors, offset);
        if (found > -1) {
            return actors[found];
        }
        return null;
    }

    /**
     * True when every entry's i flag is false, judged by countActive over the whole array; an
     * empty array gives true.
     */
    public final boolean allInactive(Actor[] actors) {
        boolean result = false;
        if (countActive(actors, 0, actors.length) == actors.length) {
            result = true;
        }
        return result;
    }

    /**
     * Scans indexes from 0 up to endIndex and counts the entries whose i flag is false.
     */
    public static int countActive(Actor[] actors, int startIndex, int endIndex) {
        int count = 0;
        for (int i = 0; i < endIndex; i++) {
            if (actors[i].i) {
                continue;
            }
            count++;
        }
        return count;
    }

    /**
     * Matches by reference rather than equals; returns -1 when the entity is absent.
     */
    public static int indexOfEntity(Actor entity, Actor[] list) {
        for (int i = 0; i < list.length; i++) {
            Actor item = list[i];

            if (entity == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Masks, then shifts right: bits 52 (110100), mask 48 (110000) and shift 4 give 3. The shift
     * is arithmetic, so a mask that holds bit 31 can give a negative result.
     */
    public static int extractBits(int bits, int mask, int shift) {
        int i = bits & mask;
        return i >> shift;
    }

    /**
     * Clears the masked bits by XOR with themselves, then ORs in value shifted into place and cut
     * to the mask. Bits 15, value 1, mask 12 and shift 2 give 15 ^ 12 = 3, then 3 | (4 & 12) = 7.
     * Value bits beyond the mask are dropped.
     */
    public static int insertBits(int bits, int value, int mask, int shift) {
        int cleared = (bits & mask);
        cleared = cleared >> shift;
        cleared = bits ^ (cleared << shift);

        int shifted = value << shift;
        int masked = shifted & mask;
        return cleared | masked;
    }

    /**
     * Returns the index of the first negative entry, or -1 when there is none.
     */
    public static int indexOfNegative(int[] values) {
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Normalises negative extents by moving the origin back and taking MathUtil.g of the extent,
     * then tests with strict inequalities. Rectangles that only share an edge therefore do not
     * overlap: (0,0,10,10) and (10,0,5,5) return false.
     */
    public static boolean rectOverlap(int r1x, int r1y, int r1w, int r1h, int r2x, int r2y, int r2w, int r2h) {
        if (r1w < 0) {
            r1x += r1w;
            r1w = MathUtil.g(r1w);
        }
        if (r1h < 0) {
            r1y += r1h;
            r1h = MathUtil.g(r1h);
        }
        if (r2w < 0) {
            r2x += r2w;
            r2w = MathUtil.g(r2w);
        }
        if (r2h < 0) {
            r2y += r2h;
            r2h = MathUtil.g(r2h);
        }
        if (r2x < (r1x + r1w) && (r2x + r2w) > r1x
                && r2y < (r1y + r1h) && (r2y + r2h) > r1y) {
            return true;
        }
        return false;
    }

    // 1 = left, 2 = right, 4 = below, 8 = above the box
    private static int outcodeOf(int x0, int y0, int x1, int y1, int px, int py) {
        // Points on an edge count as outside, so only a point strictly between x0 and x1 and
        // strictly between y0 and y1 gets 0; left and right, like below and above, exclude each
        // other.
        int code = 0;
        if (px <= x0) {
            code = 1;
        } else if (px >= x1) {
            code = 2;
        }
        if (py >= y1) {
            code |= 4;
        } else if (py <= y0) {
            code |= 8;
        }
        return code;
    }

    /**
     * Bounces actor off the face of a box it hit. A velocity part is negated only when it points
     * into the face named by the hit's outcode. When anything flipped, the angle from MathUtil.b
     * is folded into the first quadrant and shifted by where on the face the hit landed; on top or
     * bottom faces a nonzero gate adds or removes 10. The angle is then clamped to 10..80,
     * unfolded, and turned back into e and f.
     */
    private void reflectVelocity(Actor actor, int wallX, int wallY, int wallW, int wallH, int hitX, int hitY, int gate) {
        boolean flippedY = true;
        boolean flippedX = true;
        int offset = hitX - wallX;
        int half = wallW >> 1;
        int extra = 0;
        int region = outcodeOf(wallX, wallY, wallX + wallW, wallY + wallH, hitX, hitY);
        int mirror = 0;

        if ((region & 1) != 0 && actor.e > 0 || (region & 2) != 0 && actor.e < 0) {
            actor.e = -actor.e;
        } else {
            flippedX = false;
        }

        if ((region & 8) != 0 && actor.f > 0 || (region & 4) != 0 && actor.f < 0) {
            actor.f = -actor.f;
        } else {
            flippedY = false;
        }

        if (flippedX || flippedY) {
            int angle = MathUtil.b(actor.e, actor.f);

            // Map the angle into the first quadrant
            if (angle > 270) {
                mirror = 360;
                gate = -gate;
            } else if (angle > 180) {
                mirror = -180;
            } else if (angle > 90) {
                mirror = 180;
                gate = -gate;
            }

            // Folding and unfolding undo each other: 300 folds to 360 - 300 = 60 and unfolds to
            // 300, and 200 folds to 20 and unfolds to 200. Folding from above 90 or above 270 also
            // flips gate's sign.
            if (mirror != 0) {
                if (mirror == -180) {
                    angle += mirror;
                } else {
                    angle = mirror - angle;
                }
            }

            // Top and bottom hits take their offset along the width from the face's centre; side
            // hits replace it with the negated offset along the height from its centre, in 16.16.
            if ((region & 8) == 0 && (region & 4) == 0) {
                if ((region & 1) != 0 || (region & 2) != 0) {
                    int offsetY = hitY - wallY;
                    half = wallH >> 1;
                    offset = -(offsetY - half << 16);
                }
            } else {
                offset = -(offset - half) << 16;
            }

            int angleOffset = MathUtil.c(2293760, MathUtil.d(offset, half << 16)) >> 16;

            if ((region & 8) != 0 || (region & 4) != 0) {
                if (gate < 0) {
                    extra = 10;
                } else if (gate > 0) {
                    extra = -10;
                }
            }

            // A zero total leaves the flipped velocity as it is; otherwise the clamp keeps the
            // folded angle at least 10 away from both 0 and 90.
            if (angleOffset + extra != 0) {
                int newAngle = angle + (angleOffset + extra);
                if (newAngle < 10) {
                    newAngle = 10;
                }
                if (newAngle > 80) {
                    newAngle = 80;
                }

                if (mirror != 0) {
                    if (mirror == -180) {
                        newAngle -= mirror;
                    } else {
                        newAngle = mirror - newAngle;
                    }
                }

                actor.e = MathUtil.d(newAngle);
                actor.f = MathUtil.c(newAngle);
            }
        }
    }

    /**
     * Unlike applyAnimation, this dereferences target.x without a null check.
     */
    public final void setAnimation(String animId, Actor target, ParticleSystem atlas) {
        target.x.a(animId);
        applyAnimation(target, atlas);
    }
    /**
     * Steps the actor's player, then copies the current frame's metrics into the actor. s takes
     * the frame from x.c(); v and w come from atlas for that frame; c and d hold them in 16.16; t
     * and u hold the negated offsets from x.a. Any null in the chain returns with the actor
     * unchanged.
     */
    public static void applyAnimation(Actor actor, ParticleSystem atlas) {
        if (actor == null || atlas == null || actor.x == null || actor.x.a() == null) {
            return;
        }
        actor.x.a(false);
        actor.s = actor.x.c();
        actor.v = atlas.b(actor.s);
        actor.w = atlas.c(actor.s);
        actor.c = actor.v << 16;
        actor.d = actor.w << 16;
        actor.t = -actor.x.a.a(0, actor.s, false);
        actor.u = -actor.x.a.b(0, actor.s);
    }
    /**
     * Takes the host from AppContext.d, fixes the screen at 128 by 128, stores variantId and
     * starts lastTick at Game.L().
     */
    public GameScene3(String levelPath, int mode, int variantId) {
        host = (Game) AppContext.d;
        screenWidth = 128;
        screenHeight = 128;
        variant = variantId;
        lastTick = Game.L();
        effectActive = false;
    }
}
