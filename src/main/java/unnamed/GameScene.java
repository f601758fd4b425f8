/*
 * Runs one game level. It loads the level's sprite sheets and particle orbits, fills a fixed
 * 19-slot actor array, then advances play frame by frame in handleInput. In phase 1, handleInput
 * spawns regular actors and timed bonuses into fixed slots. In phase 2, it drives the hoover in
 * slot 2 through chase, suck and retreat; reset places the hoover and its four targets, and
 * onReset raises the difficulty afterwards. Actor behaviour is carried in kindFlags bits that
 * setActorMode, handleInput and resolveCollision change, and resolveCollision also scores hits by
 * where they land. paintOverlay draws from the same bits, with timers in Game.now() milliseconds
 * and positions in 16.16 fixed point.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fields used here but not declared (actors, particles, enemyPool, score, state and the bonus
 * timers) are inherited. Bonus timers hold absolute times, with -1 meaning disarmed.
 */
public final class GameScene extends GameScene3 {
    // Vacuum/hoover mechanic
    private int hooverState;          // 0=idle, 1=chasing a target, 2=sucking, 3=retreating, 4=destroyed

    private Actor target;  // entity being sucked
    private boolean caught;                  // set once the hoover has sucked an actor this round
    private int hooverPower;                  // hit points given to the hoover (grows)

    private long suckUntil;           // time when the hoover may chase the next target
    private int hooverCooldown;           // delay before the first target is chased
    private int suckTime;          // duration of the sucking state
    private int hooverDuration;          // duration of the retreat after sucking
    private int difficulty;        // difficulty scaling
    private int spawnInterval2;     // delay between regular spawns
    /**
     * Every actor built in update plays its primary and secondary animations from this sheet,
     * which shares the collision anchor taken from uiSheet.
     */
    private ParticleSystem actorSheet;

    private static final String[] startwinkleNames = {"startwinkle1", "startwinkle2"};
    private static final String[] bluesparkNames = {"bluespark1", "bluespark2"};
    private static final String[] smokeNames = {"smokeparticle"};
    private CircleOrbit blueSparkFx, startwinkleFx, smokeFx;
    /**
     * Particle handles for the star and blue spark bursts; -1 marks a free slot, and phase 1
     * releases a slot once its particles stop being active.
     */
    private int[] fxSlots = new int[10];
    private long blueSparkAt;   // time when the next blue spark bonus appears
    private long startwinkleAt;     // time when the next shooting star appears
    /**
     * Counts down by each frame's delta, starting from suckTime, while hooverState is 2; the suck
     * ends once it drops below zero.
     */
    private int hooverTimer;        // timer for sucking state

    public GameScene() {
        super(null, 3, 0, 0);

    }

    /**
     * Builds the whole level on each call: level data, sheets, orbits, actors and all timers.
     */
    protected final void update() {
        variant = 67;
        wallFlags = new int[]{50, 85, 243, 0, 0, 0, 0, 0, 0, 0};
        // Actors spawned on the side edges pick their y up to this height, 80% of the screen.
        boundsHeight = (screenHeight * 80 / 100);
        modeFlags = 84808; // 65536 | 16384 | 2048 | 512 | 256 | 64 | 8
        resetPosition();
        starFlags = 0;
        loadLevel("/aim", "/aim", null);
        setFrame(0);

        newRecord = false;

        uiSheet = new Atlas(Game.instance);
        uiSheet.image = GreenChallenge.loadImage("/acd.png");
        uiSheet.loadData("/acd.dat");

        // One anchor from uiSheet serves as the collision anchor of both uiSheet and actorSheet,
        // while atlas uses the centre of its own size.
        int anchorX = uiSheet.pointX(0, 1, false);
        int anchorY = uiSheet.pointY(0, 1);
        uiSheet.setCollision(anchorX, anchorY);

        actorSheet = new ParticleSystem(Game.instance);
        actorSheet.load("/aca.png", "/aca.dat", "/aca.ani");
        actorSheet.setCollision(anchorX, anchorY);

        atlas = new ParticleSystem(Game.instance);
        atlas.load("/acp.png", "/acp.dat", "/acp.ani");
        atlas.setCollision(atlas.width / 2, atlas.height / 2);

        backgroundAtlas = new ParticleSystem(Game.instance);
        backgroundAtlas.load("/acb.png", "/acb.dat", "/acb.ani");
        effectSprite = new AnimPlayer(backgroundAtlas);
        turnRate = 50;

        // Orbit shapes for particle bursts: smoke for the hit hoover, and blue spark and twinkles
        // for the bonuses. Their sizes scale with screen height; only the twinkle orbit is set
        // outward, with a 30% radius given in 16.16.
        smokeFx = new CircleOrbit(360, 360, screenHeight * 75 / 100);
        blueSparkFx = new CircleOrbit(360, 30, screenHeight * 40 / 100);
        startwinkleFx = new CircleOrbit(360, 90, screenHeight * 50 / 100);
        startwinkleFx.setOutward(true);
        startwinkleFx.setRadius((screenHeight * 30 / 100) << 16);
        startwinkleFx.setAngles(Angles.table, -45);

        // Every slot ends at -1, and a handle left over from an earlier call is released first.
        for (int i = 0; i < fxSlots.length; i++) {
            if (fxSlots[i] != -1) {
                particles.free(fxSlots[i]);
            }
            fxSlots[i] = -1;
        }

        // The fail timer starts at 10 s, and resolveCollision caps it at the same value;
        // handleInput drains it only while flagged regular actors are in play.
        stateTimer = 10 * 1000;
        starThreshold1 = 45;
        starThreshold2 = 70;
        starThreshold3 = 100;
        // The player's start comes from the first object of list 0: byte 0 is its column and byte
        // 2 its row, placed at the tile's centre, 5 pixels lower, in 16.16. With 16-pixel tiles
        // and column 3, x is 0 + 48 + 8 = 56 pixels.
        if (tileMap.objectCount(0) > 0) {
            byte[] data = tileMap.objectData(0);
            int sx = 0;
            int dx = 5;
            playerX = (sx + (data[0] & 0xFF) * tileMap.tileWidth + (tileMap.tileWidth >> 1)) << 16;
            playerY = (dx + (data[2] & 0xFF) * tileMap.tileHeight + (tileMap.tileHeight >> 1)) << 16;
        }
        setTriggerFrame(1);


        // difficulty scaling
        difficulty = 0;

        // Round settings that onReset tightens after each round down to floors of 5 s, 3 s, 1 s
        // and 1 s, while hooverPower grows to at most 40.
        spawnInterval2 = 10 * 1000;
        hooverCooldown = 7 * 1000;
        suckTime = 3 * 1000;
        hooverDuration = 3 * 1000;
        hooverPower = 10;

        createPool();
        // Slots have fixed roles: 0 booster, 1 time bonus, 2 hoover, 3 blue spark, 4 shooting
        // star, and 5 to 18 regular actors. Timed spawning in phase 1 fills only slots 5 to 9.
        actors = new Actor[19];

        // initial timers
        spawnInterval = Game.now() + 2 * 1000;
        // Regular spawning begins after 2 s, the shooting star after 20 s, the time bonus after 90
        // s, the blue spark after 100 s and the booster after 180 s. Each bonus timer goes to -1
        // once its actor spawns and is rearmed on pickup.
        boosterAt = Game.now() + 180 * 1000;
        lastHitTime = Game.now() + 90 * 1000;
        blueSparkAt = Game.now() + 100 * 1000;
        startwinkleAt = Game.now() + 20 * 1000;
        // initialize actors

        for (int i = 0; i < actors.length; i++) {
            // Each actor gets two players over actorSheet; initActor decides which of them plays
            // for each type.
            actors[i] = new Actor();
            actors[i].primaryAnim = new AnimPlayer(actorSheet);
            actors[i].secondaryAnim = new AnimPlayer(actorSheet);
        }

        // the last actor starts in the centre of the screen
        spawnActor(actors[actors.length - 1], 0, 3, 0);

        progressGoal = -1;
        // initial pause before the UFO appears
        lastSpawnTick = Game.now() + 35 * 1000;
        boosterCount = 0;

        initHeading();
    }

    /**
     * Arms a pooled projectile: starts its plug animation and sets health to -1. It always
     * accepts, so the hoover's spit in handleInput never stops at this step.
     */
    protected final boolean canPlace(Actor a) {
        a.primaryAnim.play("plug");
        a.health = -1;
        return true;
    }

    /**
     * Finds the hoover's next target: the first regular actor from slot 5 with both 0x1000 and
     * 0x200 set, the pair reset gives its four top-row actors. Sucking clears 0x200, so each of
     * those can be taken once. Leaves target null and returns false when none qualifies.
     */
    private boolean spawnEntities() {
        for (int i = 5; i < actors.length; i++) {
            if ((actors[i].kindFlags & 0x1200) == 4608) {
                target = actors[i];
                return true;
            }
        }
        target = null;
        return false;
    }


    /*
     * Initialize an actor based on its id and mode
     * Sets trajectory values, collision box offsets, and flags
     */
    private void initActor(Actor a, int id, int x, int y, int dx, int dy) {
        int b = 2;
        a.posX = x;
        a.posY = y;
        a.dirX = dx;
        a.dirY = dy;

        a.type = id;
        // Index id*2 of uiSheet is the collision box and id*2+1 the drawn sprite, so id 3 uses
        // frames 6 and 7. The offsets are differences from the uiSheet point looked up at index b
        // - 1 = 1.
        a.offsetX = uiSheet.pointX(0, id << 1, false) - uiSheet.pointX(0, b - 1, false);
        a.offsetY = uiSheet.pointY(0, id << 1) - uiSheet.pointY(0, b - 1);
        a.spriteWidth = uiSheet.frameWidth((id << 1) + 1);
        a.spriteHeight = uiSheet.frameHeight((id << 1) + 1);
        // The collision size is stored in 16.16, the sprite size in plain pixels.
        a.width = uiSheet.frameWidth(id << 1) << 16;
        a.height = uiSheet.frameHeight(id << 1) << 16;
        a.active = true;
        a.moveFlags = 2;
        a.modeEndTime = 0;
        a.shakeEndTime = 0;

        // Each new actor first gets mode 1: no mode deadline and a cruising speed of 8% plus
        // difficulty of the screen width.
        setActorMode(a, 1); // cruising
        // The bonus ids get the single bit that resolveCollision and paintOverlay test: booster
        // 0x800, time bonus 0x400, blue spark 0x2000, shooting star 0x4000, hoover 0x8000.
        a.kindFlags = 1;
        if (id == 4) {
            a.kindFlags = 2048;
            return;
        }
        if (id == 3) {
            a.kindFlags = 1024;
            return;
        }
        if (id == 6) {
            a.kindFlags = 8192;
            return;
        }
        if (id == 7) {
            a.kindFlags = 16384;
            a.primaryAnim.play("shootingstardust");
            // Clears moveFlags bit 2 for the shooting star only.
            a.moveFlags &= -3;
            return;
        }
        if (id == 5) {
            a.kindFlags = 32768;
            return;
        }

        // Only ids 0 to 2 reach this point: id 0 plays just a primary animation, id 2 just a
        // secondary one, and id 1 plays both.
        final String[] primaryAnims = new String[]{"fart1", "fart2", null};
        final String[] secondaryAnims = new String[]{null, "burp", "burp2"};

        if (id < primaryAnims.length && id < secondaryAnims.length) {
            a.primaryAnim.play(primaryAnims[id]);
            a.secondaryAnim.play(secondaryAnims[id]);
        }
        // after 90 seconds, half of the actors start in a later mode
        if (Game.now() > lastTick + 90 * 1000 && MathUtil.random(10) < 5) {
            // A late regular actor can skip the pause states and start in its final mode at 30%
            // plus difficulty speed: type 1 with both 0x10 and 0x8, type 2 with 0x8, type 0 with
            // 0x10.
            if (a.type == 1) {
                setActorMode(a, 24);
                a.kindFlags = 24;
            }
            if (a.type == 2) {
                setActorMode(a, 8);
                a.kindFlags = 8;
            }
            if (a.type == 0) {
                setActorMode(a, 16);
                a.kindFlags = 16;
            }
        }
    }

    /*
     * Spawn at a screen edge or the centre
     * and aim toward the middle area of the screen
     * Trajectory normalized to speed
     */
    private void spawnActor(Actor a, int id, int triangle, int threat) {
        // Triangle selects where the actor spawns: 0 left edge, 1 right edge, 2 top edge, 3 screen
        // centre, 4 upper half of the left edge, 5 lower half of the left edge. Edge spawns sit
        // one eighth of the screen outside it.
        int w2 = screenWidth / 8;
        int h2 = screenHeight / 8;

        switch (triangle) {
            case 0:
                a.posX = -w2;
                a.posY = MathUtil.randomBetween(-h2,  boundsHeight);
                break;

            case 1:
                a.posX = screenWidth + w2;
                a.posY = MathUtil.randomBetween(-h2,  boundsHeight);
                break;

            case 2:
                a.posX = MathUtil.randomBetween(-w2, screenWidth + w2);
                a.posY = -h2;
                break;
            case 3:
                a.posX = screenWidth / 2;
                a.posY = screenHeight / 2;
                break;
            case 4:
                a.posX = -w2;
                a.posY = MathUtil.randomBetween(-h2, screenHeight / 2);
                break;
            case 5:
                a.posX = -w2;
                a.posY = MathUtil.randomBetween(screenHeight / 2,  boundsHeight);
                break;
        }
        // The aim point is random inside the middle 60% of the screen, or between 20% and 40% of
        // the height when threat is 1. The difference from the spawn point, in pixels, becomes the
        // direction.
        int minX = screenWidth * 20 / 100;
        int maxX = screenWidth * 80 / 100;
        int minY = screenHeight * 20 / 100;
        int maxY = screenHeight * 80 / 100;

        if (threat == 1) { // aim near the top
            minY = screenHeight * 20 / 100;
            maxY = screenHeight * 40 / 100;
        }

        int dx;
        int dy;
        if (triangle == 3) {
            // From the centre there is no aim point, only a random direction.
            dx = MathUtil.random(65536);
            dy = MathUtil.random(65536);
        } else {
            dx = MathUtil.randomBetween(minX, maxX) - a.posX;
            dy = MathUtil.randomBetween(minY, maxY) - a.posY;
        }

        // invert velocity depending if spawned next to center or border
        if (triangle == 0 || triangle == 1 || triangle == 4 || triangle == 5) {
            // For side spawns, dy is forced toward the vertical middle; for top spawns, dx toward
            // the horizontal middle. For example, an actor spawned at 70% of the height that aimed
            // lower gets dy negated and heads up.
            if (dy > 0 && a.posY > screenHeight / 2) dy = -dy;
            if (dy < 0 && a.posY < screenHeight / 2) dy = -dy;
        }
        if (triangle == 2) {
            if (dx < 0 && a.posX < screenWidth / 2) dx = -dx;
            if (dx > 0 && a.posX > screenWidth / 2) dx = -dx;
        }
        // The position becomes 16.16 only after dx and dy were taken in pixels. initActor then
        // gets back the position and the direction that normalizeVelocity left in a.
        a.posX <<= 16;
        a.posY <<= 16;
        GameScene3.normalizeVelocity(a, dx, dy);
        initActor(a, id, a.posX, a.posY, a.dirX, a.dirY);
    }

    /*
     * Paint actors from back to front, then the pool and the effect slots
     */
    protected final void paintOverlay(Graphics g) {
        // The UFO effect draws only while lastSpawnTick is -1, which handleInput sets while the
        // effect plays.
        if (lastSpawnTick == -1) effectSprite.draw(g);
        // Drawing from the last slot down puts the regular actors under the bonus and hoover
        // actors in slots 0 to 4.
        for (int i = actors.length - 1; i >= 0; i--) {
            Actor a;
            if ((a = actors[i]) == null) continue;
            if (!a.active) continue;

            int offX = 0;
            int offY = 0;

            // The hoover shakes by up to a thirtieth of the screen while shakeEndTime is ahead, or
            // -1, the value onEntityHit gives a destroyed hoover.
            if ((a.kindFlags & 0x8000) != 0 && (a.shakeEndTime > Game.now() || a.shakeEndTime == -1)) {
                offX += MathUtil.random(screenWidth / 30);
                offY += MathUtil.random(screenHeight / 30);
            }

            int dx = (a.posX >> 16) - a.offsetX + offX;
            int dy = (a.posY >> 16) - a.offsetY + offY;

            // 0x10000 swaps the base sprite for frame 16 + type*3, and 0x200 and 0x100 add the
            // next two frames on top; for type 1 these are frames 19, 20 and 21, against plain
            // frame 3.
            if ((a.kindFlags & 0x10000) != 0) {
                uiSheet.drawFrame(g, 16 + a.type * 3, dx, dy, false);
            } else {
                uiSheet.drawFrame(g, (a.type << 1) + 1, dx, dy, false);
            }
            if ((a.kindFlags & 0x200) != 0)
                uiSheet.drawFrame(g, 16 + a.type * 3 + 1, dx, dy, false);
            if ((a.kindFlags & 0x100) != 0)
                uiSheet.drawFrame(g, 16 + a.type * 3 + 2, dx, dy, false);
            // The primary animation shows for the star (0x4000), the hoover (0x8000) and actors
            // holding 0x10; the secondary one shows only with 0x8.
            if (a.primaryAnim != null && (a.kindFlags & 0xc010) != 0) a.primaryAnim.drawAt(g, dx, dy);
            if (a.secondaryAnim != null && (a.kindFlags & 0x8) != 0) a.secondaryAnim.drawAt(g, dx, dy);

            if (a.particleId != -1) {
                particles.draw(a.particleId, g, screenHeight);
            }
        }

        Graphics g2 = g;

        // Projectiles from enemyPool are drawn only in state 1, and the bonus bursts are drawn
        // last, over everything.
        if (state == 1) for (int i = 0; i < enemyPool.length; i++) {
            if (enemyPool[i].active) {
                int x = enemyPool[i].posX >> 16, y = enemyPool[i].posY >> 16;
                enemyPool[i].primaryAnim.drawAt(g2, x, y);
            }
        }
        for (int i = 0; i < fxSlots.length; i++) {
            if (fxSlots[i] != -1)
                particles.draw(fxSlots[i], g, screenHeight);
        }
    }

    /*
     * Paint the aim and the player's marker
     */
    protected final void paintWorld(Graphics g) {

        // The marker is a filled circle of radius 10. Four arcs of radius 8 down to 5 form a
        // 90-degree wedge centred on deg, which is derived from heading.
        drawAim(g, bonusActive);
        int deg = 360 - heading / 256;
        g.setColor(0xffff);
        g.fillArc((playerX >> 16) - 10, (playerY >> 16) - 10, 20, 20, 0, 360);
        g.setColor(0);
        for (int i = 8; i >= 5; i--) {
            g.drawArc((playerX >> 16) - i, (playerY >> 16) - i, (i << 1) - 1, (i << 1) - 1, deg - 45, 90);
        }
        uiSheet.drawFrameAnchored(g, 25, playerX >> 16, playerY >> 16, 2);
    }

    /*
     * Core gameplay logic
     * Manages spawning timers
     * Updates actor modes and speeds
     * Runs the hoover in phase 2 and tracks the score
     */
    protected final void handleInput(int delta) {
        long now = Game.now();

        // State 0 shows message 56 and moves straight to state 3, state 3 shows the thresholds, 2
        // and 4 hand over to the pause and result menus, and state 1 is play.
        switch (state) {
            case 0:
                GameUI pUI = ((GameScreen2) host).primaryFont;
                pUI.showMessage(56, null);
                state = 3;
                return;

            case 1:
                // Phase 1 spawns regular and bonus actors, and phase 2 runs the hoover; the code
                // after this if/else runs in every phase of state 1.
                if (phase == 1) {
                    int avail = 0;
                    // release finished effect slots
                    for (int i = 0; i < fxSlots.length; i++) {
                        // A burst slot is released only once its particles are no longer active,
                        // which frees it for the next bonus.
                        if (fxSlots[i] != -1 && !particles.isActive(fxSlots[i])) {
                            particles.free(fxSlots[i]);
                            fxSlots[i] = -1;
                        }
                    }
                    // spawn a regular actor when the spawn timer runs out
                    if (spawnInterval < now) {
                        Actor a = null;
                        // Only slots 5 to 9 take timed spawns. With all five busy, the timer stays
                        // expired and the next frame retries.
                        for (int i = 5; i < 10; i++) {
                            if (!actors[i].active) {
                                a = actors[i];
                                break;
                            }
                        }
                        if (a != null) {
                            int[] types = new int[]{0, 2, 1};
                            // idx bounds the random pick from types, widening the choice from type
                            // 0 to type 2 after 45 s and to type 1 after 90 s, counted from
                            // lastTick.
                            int idx = 1;
                            if (now - lastTick > 90 * 1000) idx = 3;
                            else if (now - lastTick > 45 * 1000) idx = 2;

                            // A new regular actor enters from the left, right or top edge
                            // (triangle 0 to 2).
                            spawnActor(a, types[MathUtil.random(idx)], MathUtil.random(3), 0);
                            spawnInterval = Game.now() + spawnInterval2;
                        }
                    }

                    // booster
                    if (boosterAt != -1 && boosterAt < now && !actors[0].active) {
                        // Each bonus spawns only when its timer is armed and past and its fixed
                        // slot is free. Setting the timer to -1 blocks repeats until
                        // resolveCollision rearms it on pickup.
                        spawnActor(actors[0], 4, MathUtil.random(3), 0);
                        boosterAt = -1;
                    }
                    // time bonus
                    if (lastHitTime != -1 && lastHitTime < now && !actors[1].active) {
                        spawnActor(actors[1], 3, MathUtil.random(3), 0);
                        lastHitTime = -1;
                    }
                    // blue spark bonus
                    if (blueSparkAt != -1 && blueSparkAt < now && !actors[3].active) {
                        spawnActor(actors[3], 6, MathUtil.random(3), 0);
                        blueSparkAt = -1;
                    }
                    // end of the dual spawn bonus
                    if (lastSpawnTime != -1 && lastSpawnTime < now) {
                        // dualSpawn, set by the blue spark pickup, lasts until lastSpawnTime
                        // passes.
                        lastSpawnTime = -1;
                        dualSpawn = false;
                    }

                    // shooting star
                    if (startwinkleAt != -1 && startwinkleAt < now && !actors[4].active) {
                        // The shooting star enters on the upper left, aims near the top, and
                        // replaces initActor's speed with 22% plus difficulty of the screen width.
                        spawnActor(actors[4], 7, 4, 1);
                        actors[4].speed = screenWidth * (22 + difficulty) / 100;
                        startwinkleAt = -1;
                    }
                } else if (phase == 2) {
                    // The hoover in slot 2 cycles through four steps. Idle waits hooverCooldown
                    // after phaseEndTime, chase flies to a spot under the target, suck waits
                    // suckTime, and retreat heads for the centre for hooverDuration before the
                    // next chase.
                    GameScene self = this;
                    Actor A = actors[2];
                    long time = Game.now();
                    if (self.hooverState == 0 && self.phaseEndTime + self.hooverCooldown < time) {
                        if (self.spawnEntities()) {
                            self.hooverState = 1;
                            A.moveFlags &= ~1;
                        }
                    }
                    if (self.hooverState == 1 && self.target != null) {
                        int irand = 0, cap = 0, tX = 0, tY = 0;
                        // The parking spot, in 16.16, lies half a uiSheet frame-1 width right of
                        // the target and one frame-1 height plus 10% of the screen below it.
                        tX = self.target.posX + ((self.uiSheet.frameWidth(1) / 2) << 16);
                        irand = self.screenHeight * 10 / 100;
                        tY = self.target.posY + ((self.uiSheet.frameHeight(1) + irand) << 16);
                        GameScene3.normalizeVelocity(A, (tX - A.posX) >> 16, (tY - A.posY) >> 16);
                        irand = self.screenWidth / 30;
                        cap = self.screenHeight / 30;
                        // Arrival means being within a thirtieth of the screen on both axes; the
                        // hoover then snaps onto the spot before sucking.
                        boolean CL = MathUtil.abs(tX - A.posX) < irand << 16;
                        boolean CT = MathUtil.abs(tY - A.posY) < cap << 16;
                        if (CL && CT) {
                            A.posX = tX;
                            A.posY = tY;
                            self.hooverTimer = self.suckTime;                    // pause before spitting
                            self.hooverState = 2;
                            A.primaryAnim.play("hooversuck");
                            A.speed = 0;
                        } else {
                            // Speed stays 0 and the position is stepped by hand at 18% of the
                            // width per second of delta. With a 240-pixel screen (43), delta 50 ms
                            // and dirX 65536, x moves 43*50*65536/1000 = 140902, about 2.15
                            // pixels.
                            irand = self.screenWidth * 18/100;
                            A.speed = 0;
                            A.posX += (irand * delta * A.dirX) / 1000;
                            A.posY += (irand * delta * A.dirY) / 1000;
                        }
                    }

                    if (self.hooverState == 2) {
                        self.hooverTimer -= delta;
                        if (self.hooverTimer < 0) {
                            // The sucked actor switches to 0x10 and loses 0x10000, 0x200 and
                            // 0x100. It then draws its plain sprite with its primary animation, no
                            // longer qualifies as a target, and counts toward draining stateTimer.
                            self.target.kindFlags |= 0x10;
                            self.target.kindFlags &= ~(0x10000 | 0x200 | 0x100);

                            Actor a1 = self.target;
                            GameScene self2 = self;
                            Actor bullet;
                            // spawn a projectile from the sucked actor
                            if ((bullet = self.findInactive(self2.enemyPool, 0)) != null && a1 != null) {
                                // A free enemyPool projectile is placed at the target's
                                // overlay-frame point, minus half of atlas frame 0, and fired
                                // straight down. Without a free projectile the suck still
                                // completes.
                                if (self2.canPlace(bullet)) {
                                    int frame = 16 + a1.type * 3 + 1;
                                    bullet.active = true;
                                    bullet.posX = a1.posX + ((self2.uiSheet.pointX(0, frame, false) - self2.atlas.frameWidth(0) / 2) << 16);
                                    bullet.posY = a1.posY + ((self2.uiSheet.pointY(0, frame) - self2.atlas.frameHeight(0) / 2) << 16);
                                    bullet.dirX = 0;
                                    bullet.dirY = 1 << 16;
                                    bullet.moveFlags = 8;
                                }
                            }
                            // Retreat aims at the screen centre at 18% plus difficulty speed,
                            // restarts the idle clock from now and allows the next chase after
                            // hooverDuration. caught records that a suck happened.
                            self.target = null;
                            self.caught = true;
                            self.hooverState = 3;
                            GameScene3.normalizeVelocity(A, (self.screenWidth / 2 - (A.posX >> 16)), (self.screenHeight / 2 - (A.posY >> 16)));
                            A.moveFlags |= 2;
                            A.speed = self.screenWidth * (18 + self.difficulty) / 100;
                            self.phaseEndTime = time;
                            self.suckUntil = time + self.hooverDuration;
                        }
                    }
                    // Once suckUntil passes, the retreating hoover chases the next target; with
                    // none left it stays in state 3.
                    if (self.hooverState == 3 && self.suckUntil < time) {
                        if (self.spawnEntities()) {
                            self.hooverState = 1;
                            A.moveFlags &= ~3;
                        }
                    }
                    // Top-row actors placed by reset (type 0 with 0x1000) descend and stop once
                    // they are more than 10% of the screen height from the top.
                    for (int i = 5; i < actors.length; i++) {
                        if (actors[i].active && actors[i].type == 0 && (actors[i].kindFlags & 0x1000) != 0) {
                            int irand = screenHeight * 10 / 100;
                            if ((actors[i].posY >> 16) > irand) {
                                actors[i].speed = 0;
                            }
                        }
                    }
                }
                // The hoover's smoke follows the foot of its sprite, with particle y measured from
                // the bottom, hence screenHeight minus y. The particle is freed once the hoover is
                // inactive.
                if (actors[2].particleId != -1) {
                    if (!actors[2].active) {
                        particles.free(actors[2].particleId);
                        actors[2].particleId = -1;
                    } else {
                        particles.setPosition(actors[2].particleId, actors[2].posX, (screenHeight << 16) - (actors[2].posY + ((actors[2].spriteHeight - actors[2].offsetY) << 16)));
                    }
                }
                // Counts one for 0x10 and one for 0x8 on each active regular actor. stateTimer
                // then loses 75 ms per count each second; two counts over a 100 ms frame remove
                // 2*75*100/1000 = 15 ms.
                int IhateSkill = 0;
                for (int i = 5; i < actors.length; i++) {
                    if (actors[i].active) {
                        if ((actors[i].kindFlags & 0x10) != 0) IhateSkill++;
                        if ((actors[i].kindFlags & 0x8) != 0) IhateSkill++;
                        // When a mode deadline passes, a plain actor (kindFlags exactly 1) enters
                        // its type's 2-second pause, tagged 0x10000 with bit 2, bit 4 or both. A
                        // paused actor instead moves on to mode 16 and/or 8 with a new heading.
                        if (actors[i].modeEndTime != -1 && actors[i].modeEndTime < now) {
                            if (actors[i].kindFlags == 1) {
                                if (actors[i].type == 1) {
                                    setActorMode(actors[i], 6);
                                    actors[i].kindFlags = 65542;
                                }
                                if (actors[i].type == 2) {
                                    setActorMode(actors[i], 4);
                                    actors[i].kindFlags = 65540;
                                }
                                if (actors[i].type == 0) {
                                    setActorMode(actors[i], 2);
                                    actors[i].kindFlags = 65538;
                                }
                            } else {
                                boolean newMode = false;
                                if ((actors[i].kindFlags & 2) != 0) {
                                    setActorMode(actors[i], 16);
                                    actors[i].kindFlags |= 16;
                                    newMode = true;
                                }
                                if ((actors[i].kindFlags & 4) != 0) {
                                    setActorMode(actors[i], 8);
                                    actors[i].kindFlags |= 8;
                                    newMode = true;
                                }
                                if (newMode) {
                                    // The pause bits and 0x10000 are cleared; the new mode sets no
                                    // deadline, so this branch does not fire again.
                                    actors[i].kindFlags &= ~0x10006;
                                    // The heading in degrees is picked by type, with about 45
                                    // degrees of jitter: 0x10 picks 270, 180 or 270, otherwise 0,
                                    // 360 or 270. It is scaled to a 256-step circle, so 270 with
                                    // no jitter gives (270<<8)/360 = 192.
                                    int[] angle = new int[3];
                                    if ((actors[i].kindFlags & 0x10) != 0) {
                                        angle[0] = 270;
                                        angle[1] = 180;
                                        angle[2] = 270;
                                    } else {
                                        angle[0] = 0;
                                        angle[1] = 360;
                                        angle[2] = 270;
                                    }

                                    int jitter = MathUtil.random(90) - 45;
                                    int dir = ((angle[actors[i].type] + jitter) << 8) / 360;
                                    actors[i].dirX = MathUtil.cos(dir);
                                    actors[i].dirY = MathUtil.sin(dir);
                                }
                            }
                        }
                    }
                }
                stateTimer -= (IhateSkill * 75 * delta) / 1000;
                checkStarRewards();
                if (score > Game.bestScores[Game.currentLevel]) {
                    newRecord = true;
                }

                if (stateTimer <= 0 && state != 4) {
                    stateTimer = 0;
                    showFailMenu();
                }

                // Once the UFO effect finishes, the next one is scheduled 35 s later; a UFO that
                // is due waits while phase 2 runs.
                if (lastSpawnTick == -1) {
                    if (effectSprite.isFinished(false)) lastSpawnTick = now + 35 * 1000;
                } else {
                    if (lastSpawnTick < now && phase != 2) {
                        String[] fxUFO = {"ufo1", "ufo2"};
                        effectSprite.play(fxUFO[MathUtil.random(fxUFO.length)]);
                        effectSprite.start();
                        lastSpawnTick = -1;
                    }
                }
                return;

            case 2:
                host.updatePaused();
                break;

            case 3:
                showThresholds();
                return;

            case 4:
                handleResultMenu();
                break;
        }
    }

    /**
     * Applies the mode bit groups in a fixed order, so when several are set the later groups
     * override speed and deadline. Speeds are a percentage of the screen width plus difficulty: at
     * 240 pixels and difficulty 10, mode 8 or 16 gives 240*40/100 = 96.
     */
    private void setActorMode(Actor a, int mode) {
        if ((mode & 1) != 0) {
            a.modeEndTime = -1;
            a.speed = screenWidth * (8 + difficulty) / 100;
        }
        if ((mode & 6) != 0) {
            a.modeEndTime = Game.now() + 2 * 1000;
            a.speed = screenWidth * (0 + difficulty) / 100;
        }
        if ((mode & 24) != 0) {
            if (a.primaryAnim != null) {
                a.primaryAnim.start();
            }
            if (a.secondaryAnim != null) {
                a.secondaryAnim.start();
            }
            a.modeEndTime = -1;
            a.speed = screenWidth * (30 + difficulty) / 100;
        }
        // The hit modes score only when the actor holds none of 0x2, 0x4, 0x8 and 0x10, so an
        // actor holding both 0x10 and 0x8 scores only on the hit that removes the last of them.
        // Progress counts only outside phase 2; score counts in every phase.
        if ((mode & 0x300) != 0) {
            if ((a.kindFlags & 0x18) == 0 && (a.kindFlags & 0x6) == 0) {
                a.modeEndTime = -1;
                a.speed = screenWidth * (18 + difficulty) / 100;
                a.moveFlags &= -2;
                a.moveFlags &= -3;
                if (phase != 2) {
                    progress++;
                }
                score++;
                grantUpgrade(64, null, null);
                // With dirty unset, reaching a score equal to tickCount unlocks 1024 and zeroes
                // tickCount; with dirty set, a nonzero tickCount grows by one per scored hit.
                if (!dirty) {
                    if (score == tickCount) {
                        Game.unlock(1024);
                        tickCount = 0;
                    }
                } else {
                    if (tickCount != 0)
                        tickCount++;
                }

            }
        }
    }

    /**
     * Four regular actors enter from above and head straight down, then the hoover (id 5) enters
     * from the lower left with health hooverPower.
     */
    protected final void reset() {
        hooverState = 0;
        caught = false;
        int h2 = screenHeight / 8;

        for (int i = 0; i < 4; i++) {
            Actor a;
            // With no free actor, that column is skipped.
            if ((a = findInactive(actors, 5)) == null) continue;

            // x is W*(i+1)/5 in 16.16, so a 240-pixel screen gives columns at 48, 96, 144 and 192.
            initActor(a, 0, (screenWidth * (i + 1) / (4 + 1)) << 16, -h2 << 16, 0, 65536);
            a.speed = screenWidth * (8 + difficulty) / 100;

            spawnInterval = Game.now() + spawnInterval2;

            // 70400 is 0x10000|0x1000|0x200|0x100, replacing the flags initActor set. It gives the
            // overlay sprite frames, makes the actor a hoover target and applies the descent stop
            // in handleInput.
            a.kindFlags = 70400;
        }

        spawnActor(actors[2], 5, 5, 0);
        actors[2].health = hooverPower;
        actors[2].speed = screenWidth * (18 + difficulty) / 100;
    }

    /*
     * Called when a round ends: release the actors and raise the difficulty
     */
    protected final void onReset() {
        for (int i = 5; i < actors.length; i++) {
            // Clearing 0x1000 on every regular slot ends target status and the descent stop, and
            // each slot gets a new random direction.
            actors[i].kindFlags &= -4097;
            // Only actors in play take their mode again: one that has left keeps its last flags,
            // and a 0x200 or 0x100 among them would score with no hit.
            if (actors[i].active) setActorMode(actors[i], actors[i].kindFlags);
            GameScene3.normalizeVelocity(actors[i], MathUtil.random(65536), MathUtil.random(65536));
        }
        // Difficulty goes from 0 to its cap of 30 after six rounds, spawnInterval2 from 10 s to 7
        // s and then 5 s, and hooverCooldown from 7 s to 5 s and then 3 s.
        difficulty += 5;
        if (difficulty > 30) difficulty = 30;
        spawnInterval2 -= 3 * 1000;
        if (spawnInterval2 < 5 * 1000) spawnInterval2 = 5 * 1000;
        hooverCooldown -= 2 * 1000;
        if (hooverCooldown < 3 * 1000) hooverCooldown = 3  * 1000;
        // The compound assignment narrows the double result back to int, so 3000 becomes 2500, and
        // the 1000 floor is reached after four rounds.
        suckTime -= 0.5 * 1000;
        if (suckTime < 1 * 1000) suckTime = 1 * 1000;
        hooverDuration -= 0.5 * 1000;
        if (hooverDuration < 1 * 1000) hooverDuration = 1 * 1000;
        hooverPower += 5;
        if (hooverPower > 40) hooverPower = 40;
        spawnBurst();
        // A round with no suck unlocks 32768.
        if (caught == false) Game.unlock(32768);
    }

    /*
     * When the hoover is hit it drops down before the default handling
     */
    protected final void onEntityHit(Actor a, boolean bonus) {
        if ((a.kindFlags & 0x8000) != 0) {
            restart();
            a.shakeEndTime = -1;
            a.health = -1;
            a.active = true;
            a.moveFlags = 4;
            a.speed = screenWidth * (18 + difficulty) / 100;
            a.dirY = 65536;
            hooverState = 4;
        }
        super.onEntityHit(a, bonus);
    }

    /*
     * Apply bonus effects
     */
    protected final int resolveCollision(Actor bullet, Actor obstacle, Actor hit, boolean noWeapon) {
        if (noWeapon) {
            Actor a = hit;
            Actor v = obstacle;
            GameScene self = this;
            long time = Game.now();
            if ((a.kindFlags & 0x800) != 0) {
                a.active = false;
                // The booster rearms 350 s later and sets boosterLevel to 50 for 15 s.
                self.boosterAt = time + (275 + 75) * 1000;
                self.boosterLevel = 50;
                self.boosterEndTime = time + 15 * 1000;
                self.boosterCount++;
            }
            if ((a.kindFlags & 0x400) != 0) {
                // The time bonus adds 2 s, capped at 10 s, so 9000 becomes 11000 and is clamped to
                // 10000; it rearms after 180 s.
                self.stateTimer = self.stateTimer + 2 * 1000;
                if (self.stateTimer > 10 * 1000) self.stateTimer = 10 * 1000;
                self.lastHitTime = time + 180 * 1000;
                a.active = false;
            }
            if ((a.kindFlags & 0x4000) != 0) {
                // The star turns the bonus aim on for 20 s and rearms after 60 s. If a burst slot
                // and a particle are free, twinkles burst where it was caught, with y measured
                // from the bottom.
                self.bonusActive = true;
                self.bonusEndTime = time + 20 * 1000;
                self.startwinkleAt = time + 60 * 1000;
                a.active = false;
                int slot;
                if ((slot = GameScene3.indexOfNegative(self.fxSlots)) > -1) {
                    self.fxSlots[slot] = self.particles.allocate();
                    if (self.fxSlots[slot] != -1) {
                        self.particles.setup(self.fxSlots[slot], 15, self.startwinkleFx, startwinkleNames);
                        self.particles.setPosition(self.fxSlots[slot], a.posX, (self.screenHeight << 16) - a.posY);
                        self.particles.setParam(self.fxSlots[slot], 3, 1500);
                        self.particles.setParam(self.fxSlots[slot], 4, 40 * self.screenHeight / 100);
                        self.particles.setFlag(self.fxSlots[slot], 0x1);
                        self.particles.setFlag(self.fxSlots[slot], 0x10);
                        self.particles.setFlag(self.fxSlots[slot], 0x4);
                        self.particles.setFlag(self.fxSlots[slot], 0x2);
                    }
                }
            }
            if ((a.kindFlags & 0x2000) != 0) {
                // The blue spark starts dual spawning for 15 s and rearms after 140 s. Its burst
                // matches the star's but uses the blue spark orbit and sets no 0x1 flag.
                self.blueSparkAt = time + 140 * 1000;
                self.lastSpawnTime = time + 15 * 1000;
                a.active = false;
                self.dualSpawn = true;
                int slot;
                if ((slot = GameScene3.indexOfNegative(self.fxSlots)) > -1) {
                    self.fxSlots[slot] = self.particles.allocate();
                    if (self.fxSlots[slot] != -1) {
                        self.particles.setup(self.fxSlots[slot], 15, self.blueSparkFx, bluesparkNames);
                        self.particles.setPosition(self.fxSlots[slot], a.posX, (self.screenHeight << 16) - a.posY);
                        self.particles.setParam(self.fxSlots[slot], 3, 1500);
                        self.particles.setParam(self.fxSlots[slot], 4, 40 * self.screenHeight / 100);
                        self.particles.setFlag(self.fxSlots[slot], 0x10);
                        self.particles.setFlag(self.fxSlots[slot], 0x4);
                        self.particles.setFlag(self.fxSlots[slot], 0x2);
                    }
                }
            }

            // The hit zone is a percentage of the collision box, so with width 40 and a hit 30
            // pixels in, pX is 75. Type 0 struck low, or type 1 struck right, trades 0x10/0x2 for
            // 0x200. Otherwise type 1 (&& binds first, so it has no pX test), or type 2 struck
            // left, trades 0x8/0x4 for 0x100 plus an upgrade.
            if ((a.kindFlags & 0x1e) != 0) {
                int pX = (self.hitX - (a.posX >> 16)) * 100 / (a.width >> 16);
                int pY = (self.hitY - (a.posY >> 16)) * 100 / (a.height >> 16);
                if ((a.type == 0 && pY > 50) || (a.type == 1 && pX > 50)) {
                    if ((a.kindFlags & 0x12) != 0) {
                        a.kindFlags &= -0x11;
                        a.kindFlags &= -0x3;
                        self.setActorMode(a, 0x200);
                        a.kindFlags |= 0x200;
                    }
                } else if (a.type == 1 || a.type == 2 && pX < 50) {
                    if ((a.kindFlags & 0xc) != 0) {
                        a.kindFlags &= -0x9;
                        a.kindFlags &= -0x5;
                        self.setActorMode(a, 0x100);
                        a.kindFlags |= 0x100;
                        self.grantUpgrade(0x40, null, null);
                    }
                }
            }

            // An actor without 0x8000 or 0x1000 and with moveFlags bit 2 clear takes the
            // obstacle's direction and an eighth of its speed. The result is capped at 35% plus
            // difficulty of the width, which is 84 for 240 pixels at difficulty 0.
            if ((a.moveFlags & 0x2) == 0) if ((a.kindFlags & 0x9000) == 0) {
                a.dirX = v.dirX;
                a.dirY = v.dirY;
                int cap = self.screenWidth * (35 + self.difficulty) / 100;
                a.speed += v.speed / 8;
                if (a.speed > cap) a.speed = cap;
            }

        }
        // A hoover not yet destroyed shakes for 500 ms per hit. Its first hit allocates a smoke
        // particle at the sprite's foot, and later hits emit more into it.
        if ((hit.kindFlags & 0x8000) != 0) {
            if (hit.shakeEndTime != -1) {
                hit.shakeEndTime = Game.now() + 500;
                if (hit.particleId == -1) {
                    hit.particleId = particles.allocate();
                    if (hit.particleId != -1) {
                        particles.setup(hit.particleId, 2, smokeFx, smokeNames);
                        particles.setPosition(hit.particleId, hit.posX, (screenHeight << 16) - (hit.posY + ((hit.spriteHeight - hit.offsetY) << 16)));
                        particles.setParam(hit.particleId, 3, 1000);
                    }
                } else {
                    particles.emit(hit.particleId, 2);
                }
            }
        }
        bullet.active = false;
        return (1);
    }

    /**
     * Refuses every move for any actor.
     */
    protected final boolean tryMove(Actor a, int i, int j) {
        return (false);
    }
}
