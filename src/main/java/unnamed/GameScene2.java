/*
 * Runs one game scene in which the player skates along the bottom of the screen and launches balls
 * at rows of balloons read from tile-map level data; items attached to balloons fall when their
 * balloon pops, and four ground actors show how much health has been lost. update() builds every
 * actor and must run first; spawnEntities() fills the balloon and item slots for levelIndex;
 * handleInput(dt) drives the per-frame logic for each state; and resolveCollision() applies a ball
 * hit to a balloon. The balloons and pigs arrays are parallel, so slot i of pigs always belongs to
 * balloons[i]. Positions are 16.16 fixed point and are shifted right by 16 only when drawing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameScene2
        extends GameScene3 {

    /**
     * Pairs of base and alternate animations for cloud kinds 1 to 3: index 2*(kind-1) is the base
     * and the next index is the alternate, which handleInput shows at random.
     */
    private static final String[] CLOUD_ANIMS = new String[] { //balloon animations
        "cloud1",
        "cloud1exp",
        "cloud2",
        "cloud2exp",
        "cloud3",
        "cloud3exp"
    };

    /**
     * Indexed by level entry type minus 19, so entry types 19 to 27 map to 0 to 8. Index 0 marks a
     * plain cloud with no attached item, and no code path looks up that empty name.
     */
    private static final String[] BONUS_ANIMS = new String[] {
        "",
        "lightning",
        "sun",
        "rainfall",
        "heart",
        "pinatafly",
        "pigfly",
        "rainbow",
        "hardhat"
    };

    /**
     * Ordered from the frame shown at no damage (index 0) to the frame shown when a solar is fully
     * filled (index 3). A solar's kind field holds its index here.
     */
    private static final String[] SOLAR_ANIMS = new String[] {
        "solar4",
        "solar3",
        "solar2",
        "solar1"
    };

    /**
     * Four actors spaced evenly along a line just below the player. Falling items that touch one
     * that is not yet at its last frame are handled as missed catches.
     */
    private Actor[] solars;

    /**
     * Same length as balloons, so pigs[i] is the item attached to balloons[i]. The moving flag
     * separates an item still riding its balloon (false) from one released by dropBonus (true); it
     * also decides draw order and whether scrolling carries the item.
     */
    private Actor[] pigs;

    /**
     * One sheet shared by every actor in the scene and also handed to the base class as uiSheet.
     */
    private ParticleSystem spriteSet;

    /**
     * Raw 12-byte entries for each level, copied from tile-map frames 1 to levelCount. Frame 0
     * holds only the player spawn point.
     */
    private int[] levelEntryCounts;
    private byte[][] levelEntries;
    private int levelCount;

    /**
     * Index into levelEntries; it wraps back to 0 after the last level.
     */
    private int levelIndex;
    /**
     * Parameter byte of the level's type-28 entry. The value 2 starts scrolling as soon as the
     * level spawns; the value 1 starts it once health falls below lowHealthLimit.
     */
    private int pendingEvent;
    /**
     * Either 1 or -1; it flips when the balloon group reaches a screen edge.
     */
    private int scrollDirection;
    /**
     * Fixed-point pixels per second, equal to scrollRatio percent of the screen width; for
     * example, a 240-pixel screen gives 48 px/s.
     */
    private int scrollSpeed;
    /**
     * Balls in flight that are not kind 1, recounted every frame in state 1. Zero means canPlace
     * may hand out a new ball.
     */
    private int activeBallCount;
    private int balloonsLeft;
    /**
     * Counts pops of type-6 balloons across the whole scene; the achievement fires only when the
     * count equals exactly 5.
     */
    private int pigHitCount;

    /**
     * Starts at 100 for each level and drops by damagePerPop for each pop; it can go below zero.
     */
    private int health;
    private int damagePerPop;
    /**
     * Health lost per solar animation step. With 4 solars and 4 frames, this is 100/16 = 6.
     */
    private int stepSize;

    private int scrollRatio = 20;
    private int lowHealthLimit = 50;

    /**
     * Set on the first frame after a level is cleared, so spawnBurst runs once; spawnEntities
     * clears it again.
     */
    private boolean waiting;
    /**
     * When true, the balloon group slides left and right each frame.
     */
    private boolean launching;

    /**
     * Actors are not built here; update() must run before any drawing or input handling.
     */
    public GameScene2() {
        super(null, 3, 0, 0);
    }

    /**
     * Full scene setup. The order matters: the sheet loads before the level, the player animation
     * is set before its height is used, the solars need the final playerY, and spawnEntities runs
     * last because it reads the level data, balloons, pigs, solars and balls.
     */
    public void update() {
        variant = 32;
        wallFlags = new int[] { 50, 80, 263, 0, 0, 0, 0, 0, 0, 0 };
        modeFlags = 1446672;
        resetPosition();

        starsEarned = 0;
        newRecord = false;

        spriteSet = new ParticleSystem(Game.resources);
        spriteSet.load("/asc.png", "/asc.dat", "/asc.ani");
        // Both pivot coordinates use half the sheet width.
        spriteSet.setPivot(spriteSet.width >> 1, spriteSet.width >> 1);
        uiSheet = spriteSet;

        // Fills tileMap; frame 0 is the spawn frame, so the number of levels is the frame count
        // minus one.
        loadLevel("/solar", "/solar", null);

        levelCount = getFrameCount() - 1;

        levelEntryCounts = new int[levelCount];
        levelEntries = new byte[levelCount][];

        for (int i = 0; i < levelCount; i++) {
            levelEntryCounts[i] = tileMap.getEntryCount(i + 1);
            levelEntries[i] = tileMap.getEntries(i + 1);
        }

        if (tileMap.getEntryCount(0) > 0) {
            int offsetX = 0;
            int offsetY = 11;
            byte[] spawnEntry = tileMap.getEntries(0);

            // Shift binds looser than addition, so the whole sum becomes 16.16. Example: column
            // byte 4 with 16-pixel cells gives (4+1)*16 = 80 px, then 80 << 16. The Y value adds
            // 11 to the row's lower edge.
            playerX = offsetX + (((spawnEntry[0] & 255) + 1) * tileMap.cellWidth) << 16;
            playerY = offsetY + (((spawnEntry[2] & 255) + 1) * tileMap.cellHeight) << 16;
        }

        player = new Actor();
        // Fixed-point pixels per second, 90% of the screen width. It is also kept as baseSpeed
        // further down.
        player.speed = screenWidth * 90 / 100 << 16;
        player.anim = new AnimPlayer(spriteSet);

        setAnimation("skate", player, spriteSet);

        // Lifts the player by its own height so its bottom rests on the spawn line; the anchor is
        // then subtracted to get the drawing origin.
        playerY -= player.height;
        player.posX = playerX - (player.anchorX << 16);
        player.posY = playerY - (player.anchorY << 16);
        spawnHint = player.facing;

        starThreshold1 = 131;
        starThreshold2 = 200;
        starThreshold3 = 320;

        createPool();

        // Fifty slots cap how many entries a level can spawn; spawnEntities skips entries once no
        // inactive slot is left.
        balloons = new Actor[50];

        for (int i = 0; i < balloons.length; i++) {
            balloons[i] = new Actor();
            balloons[i].anim = new AnimPlayer(spriteSet);
            balloons[i].active = false;
        }

        resetHeading();

        pigs = new Actor[balloons.length];

        for (int i = 0; i < pigs.length; i++) {
            pigs[i] = new Actor();
            pigs[i].anim = new AnimPlayer(spriteSet);
        }

        for (int i = 0; i < balls.length; i++) {
            balls[i].anim = new AnimPlayer(spriteSet);
        }

        // Only balls[0] gets the ball animation here; paintOverlay uses its current frame to draw
        // the ready ball above the player.
        setAnimation("ball", balls[0], balls[0].anim.sheet);

        solars = new Actor[4];

        // Splits the width into five gaps, so solars sit at 1/5 to 4/5 of the screen; for example,
        // 48, 96, 144 and 192 px on a 240-pixel screen.
        int displacementX = screenWidth / (solars.length + 1) << 16;
        int offsetX = displacementX;

        for (int i = 0; i < solars.length; i++) {
            solars[i] = new Actor();
            solars[i].anim = new AnimPlayer(spriteSet);
            solars[i].kind = 0;

            setAnimation(SOLAR_ANIMS[solars[i].kind], solars[i], solars[i].anim.sheet);
            solars[i].posX = offsetX;
            // Places each solar just below the player's feet; the falling-item code compares
            // against solars[0].posY as the ground line.
            solars[i].posY = playerY + (solars[i].anchorY << 16) + player.height;
            offsetX += displacementX;
        }

        levelIndex = 0;

        pendingEvent = 0;

        launching = false;

        scrollDirection = 1;
        scrollSpeed = screenWidth * scrollRatio / 100 << 16;

        // Full timer. turn() never lets it exceed this value, and running out in state 1 opens the
        // fail menu.
        stateTimer = 10000;
        score = 0;
        pigHitCount = 0;
        speedResetTime = Game.now();
        baseSpeed = player.speed;
        setTriggerFrame(1);
        spawnEntities();
    }

    /**
     * Clears every slot and rebuilds the current level. levelIndex must be below levelCount. Each
     * 12-byte entry holds a column byte at 0, a row byte at 2, a type at 7 and a parameter at 8.
     */
    private void spawnEntities() {
        int tempOffsetX;
        int tempOffsetY;

        waiting = false;

        // Balloons and pigs share one loop because the two arrays have the same length.
        for (int i = 0; i < balloons.length; i++) {
            balloons[i].active = false;
            pigs[i].active = false;
            pigs[i].visible = false;
            pigs[i].dying = false;
        }

        // Returns every solar to frame 0 (no damage) to match health being reset to 100 below.
        for (int i = 0; i < solars.length; i++) {
            solars[i].kind = 0;
            setAnimation(SOLAR_ANIMS[solars[i].kind], solars[i], solars[i].anim.sheet);
        }

        for (int i = 0; i < balls.length; i++) {
            balls[i].active = false;
        }

        activeBallCount = 0;
        health = 100;

        for (int i = 0; i < solars.length; i++) {
            setAnimation(SOLAR_ANIMS[0], solars[i], solars[i].anim.sheet);
        }

        launching = false;

        // each level entry takes 12 bytes; type 28 carries a level event instead of a spawn
        for (int i = 0; i < levelEntryCounts[levelIndex]; i++) {
            int type = levelEntries[levelIndex][i * 12 + 7];

            if (type != 28) {
                // Returns -1 when all 50 slots are in use, and the entry is then dropped.
                int slotIndex = indexOfInactive(balloons, 0);

                if (slotIndex > -1) {
                    // Centre of the cell: (col+1)*cw - cw/2 equals col*cw + cw/2. For example,
                    // column 3 with 16-pixel cells gives 64 - 8 = 56. The Y value adds 5 to the
                    // row's centre.
                    tempOffsetX = 0 + (((levelEntries[levelIndex][i * 12] & 255) + 1) * tileMap.cellWidth) - (tileMap.cellWidth >> 1);
                    tempOffsetY = 5 + (((levelEntries[levelIndex][i * 12 + 2] & 255) + 1) * tileMap.cellHeight) - (tileMap.cellHeight >> 1);
                    occupyBalloonSlot(slotIndex, type, tempOffsetX, tempOffsetY, levelEntries[levelIndex][i * 12 + 8]);

                    // Set after the call because occupyBalloonSlot itself clears active.
                    balloons[slotIndex].active = true;
                }
            } else {
                // Only the last type-28 entry of a level decides pendingEvent.
                pendingEvent = levelEntries[levelIndex][i * 12 + 8];

                if (pendingEvent == 2) {
                    launching = true;
                }
            }
        }

        // Integer division, so each pop removes an equal share of health; for example, 7 countable
        // balloons give 14 each, and seven pops leave 2. countActive skips types 7 and 8, so those
        // balloons do not count toward the share.
        if (countActive(balloons, false) > 0) {
            damagePerPop = 100 / countActive(balloons, false);
            stepSize = 100 / (solars.length * SOLAR_ANIMS.length);
        } else {
            // With nothing countable, any single pop takes the whole 100.
            damagePerPop = 100;
            stepSize = 100;
        }

        balloonsLeft = countActive(balloons, false);
    }

    /**
     * Resets one balloon slot and its paired item slot from one level entry. The type is stored as
     * type minus 19 in the low 8 bits. Cloud types 0 to 4 need a kind from 1 to 3 to index
     * CLOUD_ANIMS, and a kind byte of zero or less is stored as -1.
     */
    private void occupyBalloonSlot(int tempBalloonIndex, int type, int tempOffsetX, int tempOffsetY, byte kind) {
        Actor balloon = balloons[tempBalloonIndex];

        balloon.bits = 0;
        balloon.bits = insertBits(balloon.bits, type - 19, 255, 0);
        // Stores the slot's own index; resolveCollision later marks balloons[entity.ballIndex] as
        // dying through it.
        balloon.ballIndex = indexOfEntity(balloon, balloons);
        balloon.kind = kind > 0 ? (int) kind : -1;
        balloon.speed = 0;
        balloon.velX = 0;
        balloon.velY = 0;
        balloon.active = false;
        balloon.visible = true;
        balloon.animWait = false;
        balloon.dying = false;
        balloon.lastChange = -1;

        if (type - 19 > 4) {
            setAnimation(BONUS_ANIMS[type - 19], balloon, balloon.anim.sheet);
        } else {
            setAnimation(CLOUD_ANIMS[2 * (balloon.kind - 1)], balloon, balloon.anim.sheet);
        }

        // Converts the entry's pixel centre into a top-left origin by subtracting the animation
        // anchor.
        balloon.posX = (tempOffsetX << 16) - (balloon.anchorX << 16);
        balloon.posY = (tempOffsetY << 16) - (balloon.anchorY << 16);

        // Any type other than 0 gets a paired item with the same type, attached (not moving) to
        // its balloon.
        if (type - 19 != 0) {
            pigs[tempBalloonIndex].bits = 0;
            pigs[tempBalloonIndex].bits = insertBits(pigs[tempBalloonIndex].bits, type - 19, 255, 0);
            pigs[tempBalloonIndex].kind = -1;
            pigs[tempBalloonIndex].speed = 0;
            pigs[tempBalloonIndex].velX = 0;
            pigs[tempBalloonIndex].velY = 0;
            pigs[tempBalloonIndex].dying = false;
            pigs[tempBalloonIndex].active = true;
            pigs[tempBalloonIndex].moving = false;
            pigs[tempBalloonIndex].visible = true;

            setAnimation(BONUS_ANIMS[type - 19], pigs[tempBalloonIndex], pigs[tempBalloonIndex].anim.sheet);
            // Hangs the item at the balloon's right edge, offset by its own anchor.
            pigs[tempBalloonIndex].posX = balloons[tempBalloonIndex].posX + balloons[tempBalloonIndex].width - (pigs[tempBalloonIndex].anchorX << 16);
            pigs[tempBalloonIndex].posY = balloons[tempBalloonIndex].posY + (pigs[tempBalloonIndex].anchorY << 16);

            // For type 6 the balloon itself is hidden and the item is drawn in its place. Types 5,
            // 7 and 8 keep the item hidden until dropBonus makes it visible.
            if (type - 19 == 6) {
                balloons[tempBalloonIndex].visible = false;
                pigs[tempBalloonIndex].posX = balloons[tempBalloonIndex].posX + (pigs[tempBalloonIndex].anchorX << 16);
                pigs[tempBalloonIndex].posY = balloons[tempBalloonIndex].posY + (pigs[tempBalloonIndex].anchorY << 16);
            } else if (type - 19 > 4) {
                pigs[tempBalloonIndex].visible = false;
            }

            // Type 2 is shifted 9 pixels further left.
            if (type - 19 == 2) {
                pigs[tempBalloonIndex].posX -= 9 << 16;
            }
        } else {
            pigs[tempBalloonIndex].active = false;
        }
    }

    /**
     * The front pass draws released (moving) items and the back pass draws attached ones.
     * paintOverlay calls both passes so attached items appear behind the player and falling ones
     * in front.
     */
    private void drawPigs(Graphics g, boolean front) {
        if (pigs != null) {
            for (int i = 0; i < pigs.length; i++) {
                if (pigs[i].active && pigs[i].visible && ((front && pigs[i].moving) || (!front && !pigs[i].moving))) {
                    pigs[i].anim.draw(g, pigs[i].posX >> 16, pigs[i].posY >> 16);
                }
            }
        }
    }

    /**
     * Draw order sets stacking: solars, balloons, attached items, player, ready ball, falling
     * items, then balls in flight.
     */
    protected void paintOverlay(Graphics g) {
        if (solars != null) {
            for (int i = 0; i < solars.length; i++) {
                solars[i].anim.draw(g, solars[i].posX >> 16, solars[i].posY >> 16);
            }
        }

        if (balloons != null) {
            for (int i = 0; i < balloons.length; i++) {
                if (balloons[i].active && balloons[i].visible) {
                    balloons[i].anim.draw(g, (balloons[i].posX >> 16) + balloons[i].anchorX, (balloons[i].posY >> 16) + balloons[i].anchorY);
                }
            }
        }

        drawPigs(g, false);

        player.anim.draw(g, (player.posX >> 16) + player.anchorX, (player.posY >> 16) + player.anchorY);

        // The same condition canPlace uses, so the ready ball is drawn only when a launch would
        // succeed.
        if ((balloonsLeft > 0 || levelIndex == levelCount - 1) && activeBallCount == 0) {
            uiSheet.drawFrame(g, balls[0].anim.frameAt(balls[0].anim.frameIndex), (player.posX + (player.width >> 1) >> 16) + balls[0].anchorX, (player.posY >> 16) - (balls[0].extentY - balls[0].anchorY), false);
        }

        drawPigs(g, true);

        if (balls != null) {
            for (int i = 0; i < balls.length; i++) {
                if (balls[i].active) {
                    balls[i].anim.draw(g, (balls[i].posX >> 16) + balls[i].anchorX, (balls[i].posY >> 16) + balls[i].anchorY);
                }
            }
        }
    }

    protected void paintWorld(Graphics g) {
    }

    /**
     * State 1 is active play; the other states show messages, thresholds, the tutorial or the
     * result menu.
     */
    protected void handleInput(int dt) {
        switch (state) {
            case 1:
                // Refreshed every frame so paintOverlay and canPlace use the current value.
                balloonsLeft = countActive(balloons, false);

                int pigCount = countActive(pigs, true);

                // Forcing at least one item on the last level means the clear branch below is
                // never taken there; play continues until the timer ends.
                if (levelIndex == levelCount - 1 && pigCount == 0) {
                    pigCount = 1;
                }

                // Kind-1 balls (bits value 1) are left out, so they never keep a turn alive.
                int liveBallCount = 0;

                for (int i = 0; i < balls.length; i++) {
                    int bits = extractBits(balls[i].bits, 255, 0);

                    if (balls[i].active && bits != 1) {
                        liveBallCount++;
                    }
                }

                // Fires only on the frame the last live ball disappears, because the previous
                // count was nonzero. It costs 1000 off stateTimer through turn().
                if ((balloonsLeft > 0 || levelIndex == levelCount - 1) && liveBallCount == 0 && activeBallCount != 0) {
                    turn(-1000);
                }

                activeBallCount = liveBallCount;

                // The level is cleared. The first frame starts the burst effect; later frames wait
                // for effectActive to drop, then move to the next level with scrolling reset.
                if (balloonsLeft <= 0 && pigCount <= 0) {
                    if (!waiting) {
                        waiting = true;
                        spawnBurst();
                    } else if (!effectActive) {
                        levelIndex++;

                        if (levelIndex >= levelCount) {
                            levelIndex = 0;
                        }

                        scrollDirection = 1;
                        scrollSpeed = screenWidth * scrollRatio / 100 << 16;

                        spawnEntities();
                    }
                } else {
                    // Example: health 70 gives (100-70)/6 = 5 steps, so fullSolars is 1; solar 0
                    // shows frame 3, solar 1 shows frame 5%4 = 1, and the rest show frame 0. Once
                    // health is low enough that progress reaches 16, all four solars show frame 3.
                    int progress = (100 - health) / stepSize;
                    int fullSolars = progress / SOLAR_ANIMS.length;

                    for (int i = 0; i < solars.length; i++) {
                        int solarFrame;

                        if (i < fullSolars) {
                            solarFrame = SOLAR_ANIMS.length - 1;
                        } else if (i == fullSolars) {
                            solarFrame = progress % SOLAR_ANIMS.length;
                        } else {
                            solarFrame = 0;
                        }

                        solars[i].kind = solarFrame;
                        setAnimation(SOLAR_ANIMS[solarFrame], solars[i], solars[i].anim.sheet);
                    }

                    for (int i = 0; i < balloons.length; i++) {
                        if (balloons[i].active) {
                            // Waits for a queued animation chain to empty before the balloon
                            // resumes normal behaviour.
                            if (balloons[i].animWait) {
                                if (balloons[i].anim.nextState() == null) {
                                    balloons[i].animWait = false;
                                }
                            } else if (balloons[i].dying) {
                                if (balloons[i].anim.isFinished()) {
                                    balloons[i].active = false;
                                }
                            } else {
                                int bits = extractBits(balloons[i].bits, 255, 0);

                                // Cloud types re-pick their animation every frame, with a 25%
                                // chance of the alternate one.
                                if (bits < 5) {
                                    if (MathUtil.randomInt(100) < 25) {
                                        setAnimation(CLOUD_ANIMS[2 * (balloons[i].kind - 1) + 1], balloons[i], balloons[i].anim.sheet);
                                    } else {
                                        setAnimation(CLOUD_ANIMS[2 * (balloons[i].kind - 1)], balloons[i], balloons[i].anim.sheet);
                                    }
                                }
                            }
                        }
                    }

                    if (launching) {
                        // slide the balloon row sideways, turning back at the screen edges
                        int dx = scrollSpeed;
                        // dt is in milliseconds; dt*65536/1000 is seconds in 16.16, so mulFix
                        // gives distance. For example, 48 px/s with dt 50 gives 3277, about 0.05
                        // s, or about 2.4 px.
                        dx = MathUtil.mulFix(dx, dt * 65536 / 1000) * scrollDirection;

                        // Starting at the screen width and at 0 ensures any active balloon
                        // replaces the starting value; with no active balloons, the starting
                        // values trigger the reverse branches with dx 0.
                        int minX = screenWidth << 16;

                        for (int i = 0; i < balloons.length; i++) {
                            if (balloons[i].active && balloons[i].posX < minX) {
                                minX = balloons[i].posX;
                            }
                        }

                        int maxX = 0;

                        for (int i = 0; i < balloons.length; i++) {
                            if (balloons[i].active && balloons[i].posX + balloons[i].width > maxX) {
                                maxX = balloons[i].posX + balloons[i].width;
                            }
                        }

                        // If the group would cross an edge, it moves exactly to that edge and
                        // reverses; if it is already at or past the edge, it does not move and
                        // only reverses.
                        if (scrollDirection < 0) {
                            if (minX > 0) {
                                if (minX + dx < 0) {
                                    dx = -minX;
                                    scrollDirection = 1;
                                }
                            } else {
                                dx = 0;
                                scrollDirection = 1;
                            }
                        } else if (scrollDirection > 0) {
                            if (maxX < screenWidth << 16) {
                                if (maxX + dx > screenWidth << 16) {
                                    dx = (screenWidth << 16) - maxX;
                                    scrollDirection = -1;
                                }
                            } else {
                                dx = 0;
                                scrollDirection = -1;
                            }
                        }

                        if (dx != 0) {
                            for (int i = 0; i < balloons.length; i++) {
                                if (balloons[i].active) {
                                    balloons[i].posX += dx;
                                }

                                // Every attached item moves with its balloon, whether or not it is
                                // active, so the pair stays aligned.
                                if (!pigs[i].moving) {
                                    pigs[i].posX += dx;
                                }
                            }
                        }
                    } else if (pendingEvent == 1) {
                        // Event 1 starts scrolling once health falls below lowHealthLimit.
                        if (health < lowHealthLimit) {
                            launching = true;
                        }
                    }

                    int dt2 = dt * 65536 / 1000;

                    for (int i = 0; i < pigs.length; i++) {
                        int temp = extractBits(pigs[i].bits, 255, 0);

                        if (pigs[i].active) {
                            pigs[i].anim.update(false);

                            if (pigs[i].moving && !pigs[i].dying) {
                                if (!pigs[i].animWait) {
                                    // velX and velY are plain multipliers of speed here; dropBonus
                                    // sets velY to 1, so a released item falls at its full speed.
                                    pigs[i].posX += MathUtil.mulFix(pigs[i].velX * pigs[i].speed, dt2);
                                    pigs[i].posY += MathUtil.mulFix(pigs[i].velY * pigs[i].speed, dt2);
                                } else if (pigs[i].anim.nextState() == null) {
                                    pigs[i].animWait = false;
                                }

                                // Items that fall below the screen bottom are removed without
                                // effect.
                                if (pigs[i].posY >> 16 > screenHeight) {
                                    pigs[i].active = false;
                                    pigs[i].visible = false;
                                } else {
                                    // A released type-5 item pops its balloon at once and throws
                                    // two kind-0 balls from the balloon's centre, one to each
                                    // side. 22860 is velX in 16.16, and velY is derived from 65536
                                    // minus velX squared.
                                    if (temp == 5) {
                                        pigs[i].active = false;
                                        pigs[i].moving = false;

                                        setAnimation("pinatapop", balloons[i], balloons[i].anim.sheet);

                                        balloons[i].dying = true;

                                        int ballVelX = 22860;

                                        for (int j = 0; j < 2; j++) {
                                            Actor ball = findInactive(balls, 1);

                                            if (ball != null) {
                                                ball.posX = balloons[i].posX + (balloons[i].width >> 1);
                                                ball.posY = balloons[i].posY + (balloons[i].height >> 1);

                                                setBallKind(ball, 0);

                                                ball.velX = ballVelX;
                                                ball.velY = MathUtil.fixedSqrt(65536 - MathUtil.mulFix(22860, 22860)) << 8;
                                                ball.active = true;
                                            }

                                            ballVelX = -ballVelX;
                                        }
                                    } else if (temp == 2) {
                                        pigs[i].dying = true;

                                        for (int j = 0; j < balloons.length; j++) {
                                            if (balloons[j].active && j != i) {
                                                long distX = pigs[i].posX + pigs[i].anchorX - (balloons[j].posX + balloons[j].anchorX);
                                                long distY = pigs[i].posY + pigs[i].anchorY - (balloons[j].posY + balloons[j].anchorY);

                                                if ((distX * distX >> 16) + (distY * distY >> 16) >> 16 < 3600) {
                                                    setAnimation("puff", balloons[j], balloons[j].anim.sheet);

                                                    balloons[j].anim.getState().mode = 2;
                                                    balloons[j].dying = true;
                                                    pigs[j].active = false;
                                                }
                                            }
                                        }
                                    } else {
                                        // The player catches the item by overlapping it. Type 1
                                        // throws two kind-1 balls, type 3 raises baseSpeed to 158%
                                        // of the screen width with speedResetTime 15000 ms ahead,
                                        // type 4 adds 1500 to the timer, type 6 is carried, and
                                        // type 7 adds 10 points.
                                        if (rectOverlap(pigs[i].posX - (pigs[i].anchorX << 16), pigs[i].posY - (pigs[i].anchorY << 16), pigs[i].width, pigs[i].height, player.posX, player.posY, player.width, player.height)) {
                                            pigs[i].dying = true;

                                            switch (temp) {
                                                case 1:
                                                    int ballVelX = 22860;

                                                    for (int j = 0; j < 2; j++) {
                                                        Actor ball = findInactive(balls, 1);

                                                        if (ball != null) {
                                                            ball.posX = pigs[i].posX;
                                                            ball.posY = pigs[i].posY;
                                                            // velX is set before setBallKind because that method
                                                            // picks the left or right animation from its sign.
                                                            ball.velX = ballVelX;

                                                            setBallKind(ball, 1);
                                                        }

                                                        ballVelX = -ballVelX;
                                                    }
                                                    break;

                                                case 3:
                                                    setAnimation("splash", pigs[i], pigs[i].anim.sheet);
                                                    speedResetTime = Game.now() + 15000;
                                                    baseSpeed = screenWidth * 158 / 100 << 16;
                                                    break;

                                                case 4:
                                                    turn(1500);
                                                    break;

                                                case 6:
                                                    pigs[i].carrying = true;
                                                    break;

                                                case 7:
                                                    score += 10;
                                                    break;
                                            }
                                        }

                                        // An item the player missed that touches a solar not yet
                                        // at its last frame is spent. Type 1 costs 1500 and type 6
                                        // costs 3000 from the timer.
                                        if (!pigs[i].dying) {
                                            for (int j = 0; j < solars.length; j++) {
                                                if (solars[j].kind < SOLAR_ANIMS.length - 1 && rectOverlap(pigs[i].posX - (pigs[i].anchorX << 16), pigs[i].posY - (pigs[i].anchorY << 16), pigs[i].width, pigs[i].height, solars[j].posX - (solars[j].anchorX << 16), solars[j].posY - (solars[j].anchorY << 16), solars[j].width, solars[j].height)) {
                                                    pigs[i].dying = true;

                                                    switch (temp) {
                                                        case 1:
                                                            turn(-1500);
                                                            break;

                                                        case 3:
                                                            setAnimation("splash", pigs[i], pigs[i].anim.sheet);
                                                            break;

                                                        case 6:
                                                            turn(-3000);
                                                            break;
                                                    }

                                                    // Stops the scan after the first solar hit, so one
                                                    // item is handled only once.
                                                    j = solars.length;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else if (pigs[i].dying) {
                                // Dying items: type 3 stays until its splash finishes, type 6 runs
                                // its own motion, and every other type is removed at once.
                                switch (temp) {
                                    case 3:
                                        if (pigs[i].anim.isFinished()) {
                                            pigs[i].active = false;
                                        }
                                        break;

                                    case 6:
                                        if (pigs[i].carrying) {
                                            // A carried item finishing its fall with velX 0
                                            // bounces upward at 50% of the screen width per
                                            // second.
                                            if (pigs[i].anim.getState().name.equals("pigfall") && pigs[i].velX == 0) {
                                                setAnimation("pigbounce", pigs[i], pigs[i].anim.sheet);
                                                pigs[i].velX = 0;
                                                pigs[i].lastChange = pigs[i].velX;
                                                pigs[i].velY = -MathUtil.fixedSqrt(65536 - MathUtil.mulFix(pigs[i].velX, pigs[i].velX)) << 8;
                                                pigs[i].speed = screenWidth * 50 / 100 << 16;
                                            } else if (pigs[i].posY > solars[0].posY + (solars[0].extentY - solars[0].anchorY << 16)) {
                                                if (!pigs[i].anim.getState().name.equals("pigrun")) {
                                                    setAnimation("pigrun", pigs[i], pigs[i].anim.sheet);
                                                    pigs[i].velX = -65536;
                                                    pigs[i].velY = 0;
                                                    pigs[i].speed = screenWidth * 50 / 100 << 16;
                                                }
                                            } else {
                                                // Per-frame arc: lastChange grows by 34290 each
                                                // frame. After the bounce the values are 34290, then
                                                // 68580, which tilt velX left and keep velY upward;
                                                // from 102870 on, velX steps back toward 0 and velY
                                                // turns downward.
                                                pigs[i].lastChange += 34290;

                                                if (pigs[i].lastChange < 102870) {
                                                    pigs[i].velX -= 34290;
                                                    pigs[i].velY = -MathUtil.fixedSqrt(65536 - MathUtil.mulFix(pigs[i].velX, pigs[i].velX)) << 8;
                                                } else {
                                                    pigs[i].velX += 34290;

                                                    if (pigs[i].velX > 0) {
                                                        pigs[i].velX = 0;
                                                    }

                                                    pigs[i].velY = MathUtil.fixedSqrt(65536 - MathUtil.mulFix(pigs[i].velX, pigs[i].velX)) << 8;
                                                }
                                            }
                                        } else if (!pigs[i].anim.getState().name.equals("pigrun")) {
                                            // An uncarried type-6 item falls straight down until
                                            // its bottom passes solars[0].posY, then runs left.
                                            if (pigs[i].posY + (pigs[i].extentY - pigs[i].anchorY << 16) > solars[0].posY) {
                                                setAnimation("pigrun", pigs[i], pigs[i].anim.sheet);
                                                pigs[i].velX = -65536;
                                                pigs[i].velY = 0;
                                                pigs[i].speed = screenWidth * 50 / 100 << 16;
                                            } else {
                                                pigs[i].velY = 65536;
                                            }
                                        }

                                        // It keeps moving while its right edge is at x 0 or
                                        // beyond, and is removed once it is fully off the left
                                        // side.
                                        if (pigs[i].posX + pigs[i].width >= 0) {
                                            pigs[i].posX += MathUtil.mulFix(MathUtil.mulFix(pigs[i].velX, pigs[i].speed), dt2);
                                            pigs[i].posY += MathUtil.mulFix(MathUtil.mulFix(pigs[i].velY, pigs[i].speed), dt2);
                                        } else {
                                            pigs[i].active = false;
                                        }
                                        break;

                                    default:
                                        pigs[i].active = false;
                                        break;
                                }

                                pigs[i].anim.update(false);
                            }
                        }
                    }

                    for (int i = 0; i < solars.length; i++) {
                        applyAnimation(solars[i], solars[i].anim.sheet);
                    }

                    if (player.anim.getState() != null) {
                        // Swaps the player between the skate and skatemove animations as steering
                        // starts or stops; otherwise it advances the current animation.
                        if (steerInput != 0 && !player.anim.getState().name.equals("skatemove")) {
                            setAnimation("skatemove", player, spriteSet);
                        } else if (steerInput == 0 && !player.anim.getState().name.equals("skate")) {
                            setAnimation("skate", player, spriteSet);
                        } else {
                            applyAnimation(player, spriteSet);
                        }
                    }

                    spawnHint = player.facing;
                }

                checkStarRewards();

                if (score > Game.highScores[Game.currentLevel]) {
                    newRecord = true;
                }

                // State 4 is left alone so the result menu is not replaced by the fail menu.
                if (stateTimer <= 0 && state != 4) {
                    stateTimer = 0;
                    showFailMenu();
                }
                break;

            case 2:
                host.showTutorial();
                break;

            // Shows message 49 once, then moves to state 3.
            case 0:
                ((GameScreen2) host).primaryFont.showMessage(49, null);
                state = 3;
                break;

            case 3:
                showThresholds();
                break;

            case 4:
                handleResultMenu();
                break;
        }
    }

    /**
     * Counts active entries (and, when the flag is set, only moving ones) whose type is below 7.
     * The type is always read from balloons[i], so for the pigs array the paired balloon's type
     * decides. arr must not be longer than balloons.
     */
    private int countActive(Actor[] arr, boolean count) {
        int c = 0;
        int type = 0;

        for (int i = 0; i < arr.length; i++) {
            if (arr[i].active && (!count || arr[i].moving)) {
                type = extractBits(balloons[i].bits, 255, 0);

                if (type < 7) {
                    c++;
                }
            }
        }

        return c;
    }

    /**
     * Places the ball at the player's horizontal centre, just above the player. Incrementing
     * activeBallCount refuses a second request before the next frame recount.
     */
    protected boolean canPlace(Actor ball) {
        if (state == 1 && activeBallCount == 0 && (balloonsLeft > 0 || levelIndex == levelCount - 1)) {
            ball.posX = player.posX + (player.width >> 1);
            ball.posY = player.posY - (ball.extentY - ball.anchorY << 16);

            setBallKind(ball, 0);

            activeBallCount++;

            return true;
        }

        return false;
    }

    protected boolean tryMove(Actor ball, int index, int kind) {
        // After sweepCollide reports a hit, the ball's hitWeight goes back to 1; resolveCollision
        // adds hitWeight to the score.
        if (sweepCollide(player, ball, index, kind, false, true, steerInput)) {
            balls[ball.ballIndex].hitWeight = 1;

            return true;
        }

        return false;
    }

    /**
     * Prepares a ball of kind 0 (normal) or kind 1 (zap). Speeds are set as plain percentages of
     * the screen width, without the 16.16 shift used for player.speed. For kind 1, velX must
     * already be set, because its sign picks the zapleft or zapright animation.
     */
    private void setBallKind(Actor ball, int kindBits) {
        ball.kind = -1;
        ball.spawnDelay = 0;
        ball.ballIndex = indexOfEntity(ball, balls);
        ball.bits = insertBits(ball.bits, kindBits, 255, 0);

        if (kindBits == 0) {
            ball.speed = screenWidth * 45 / 100;
            ball.hitWeight = 1;

            setAnimation("ball", ball, ball.anim.sheet);
        } else if (kindBits == 1) {
            // Zap balls have hitWeight 0, so their pops add nothing to the score.
            ball.spawnDelay = 368;
            ball.speed = screenWidth * 130 / 100;
            ball.hitWeight = 0;
            ball.active = true;

            if (ball.velX < 0) {
                setAnimation("zapleft", ball, ball.anim.sheet);
            } else {
                setAnimation("zapright", ball, ball.anim.sheet);
            }

            ball.velY = -MathUtil.fixedSqrt(65536 - MathUtil.mulFix(22860, 22860)) << 8;
        }

        ball.width = 0;
        ball.height = 0;
    }

    /**
     * Applies a ball hit to the balloon entity. It returns 1 for kind-0 balls and 2 for all
     * others. Kind-0 hits pop only a balloon whose kind is 1 and only downgrade the look of other
     * cloud types; other balls pop any balloon except types 7 and 8.
     */
    protected int resolveCollision(Actor ball, Actor other, Actor entity, boolean tryMoving) {
        int index = indexOfEntity(entity, balloons);
        int type = extractBits(entity.bits, 255, 0);

        // Sets the balloon's nextTick 1000 ms ahead.
        entity.nextTick = Game.now() + 1000;

        if (extractBits(ball.bits, 255, 0) == 0) {
            // kind 1 is the last hit the balloon can take: health drops, the attached item is
            // released, and the pop animation depends on the type.
            if (entity.kind == 1) {
                health -= damagePerPop;

                dropBonus(pigs[index], index);

                if (type < 5) {
                    if (type == 2) {
                        setAnimation("puffstar", entity, entity.anim.sheet);
                    } else {
                        setAnimation("puff", entity, entity.anim.sheet);
                    }

                    entity.anim.getState().mode = 2;
                } else if (type == 5) {
                    setAnimation("pinatapop", entity, entity.anim.sheet);
                } else if (type == 6) {
                    // Type-6 pops count toward the 5-pop achievement; the item switches to a
                    // pigpop animation followed by pigfall, and animWait holds its movement until
                    // that chain ends.
                    pigHitCount++;

                    if (pigHitCount == 5) {
                        Game.unlockAchievement(2);
                    }

                    balloons[index].active = false;

                    setAnimation("pigpop", pigs[index], pigs[index].anim.sheet);
                    pigs[index].anim.play("pigfall");
                    pigs[index].animWait = true;
                }

                balloons[index].dying = true;
            } else if (type < 5) {
                // puff2 plays first, then the base animation of the next lower cloud kind; index
                // 2*(kind-2) is the base of kind-1.
                setAnimation("puff2", entity, entity.anim.sheet);

                balloons[index].animWait = true;

                entity.anim.play(CLOUD_ANIMS[2 * (entity.kind - 1 - 1)]);

                // A type-1 cloud also drops a copy of its item from a free item slot, leaving its
                // own item attached.
                if (type == 1) {
                    Actor bonus = findInactive(pigs, 0);
                    bonus.copyFrom(pigs[index]);

                    dropBonus(bonus, index);

                    setAnimation(pigs[index].anim.getState().name, bonus, bonus.anim.sheet);
                }
            }

            // Cloud types add the ball's hitWeight to the score. When dirty is false and the score
            // equals tickCount, achievement 1024 unlocks and tickCount is cleared; when dirty is
            // true, a nonzero tickCount is incremented instead.
            if (type < 5) {
                grantUpgrade(1, null, null);

                score += balls[ball.ballIndex].hitWeight;

                if (!dirty) {
                    if (score == tickCount) {
                        Game.unlockAchievement(1024);
                        tickCount = 0;
                    }
                } else if (tickCount != 0) {
                    tickCount++;
                }
            } else if (type == 7) {
                dropBonus(pigs[index], index);
            } else if (type == 8) {
                setAnimation("hardhathit", balloons[index], balloons[index].anim.sheet);
                balloons[index].anim.stop();
            }

            return 1;
        }

        // Setting kind to 1 makes the pop final whatever hits were left.
        if (type != 8 && type != 7) {
            entity.kind = 1;

            health -= damagePerPop;

            dropBonus(pigs[index], index);

            setAnimation("puff", entity, entity.anim.sheet);

            entity.anim.getState().mode = 2;
            balloons[entity.ballIndex].dying = true;

            if (type == 6) {
                pigHitCount++;

                if (pigHitCount == 5) {
                    Game.unlockAchievement(2);
                }
            }
        }

        return 2;
    }

    protected void onEntityHit(Actor cFamilyActor, boolean isPlayer) {
    }

    /**
     * Acts only on an item still attached to its balloon. Type 7 leaves its own item in place and
     * releases a coin from a free item slot instead, doing nothing if none is free. The released
     * item starts at the balloon's anchor and falls at 30% of the screen width per second; for
     * example, 72 px/s on a 240-pixel screen.
     */
    private void dropBonus(Actor pig, int index) {
        if (pig.active && !pig.moving) {
            Actor bonus = pig;
            int type = extractBits(pig.bits, 255, 0);

            if (type == 7) {
                bonus = findInactive(pigs, 0);

                if (bonus != null) {
                    setAnimation("coin", bonus, bonus.anim.sheet);
                }
            }

            if (bonus != null) {
                bonus.active = true;
                bonus.bits = insertBits(bonus.bits, type, 255, 0);
                bonus.moving = true;
                bonus.visible = true;
                bonus.dying = false;
                bonus.carrying = false;
                bonus.posX = balloons[index].posX + (balloons[index].anchorX << 16);
                bonus.posY = balloons[index].posY + (balloons[index].anchorY << 16);
                bonus.velY = 1;
                bonus.speed = screenWidth * 30 / 100 << 16;
            }
        }
    }

    /**
     * Adds timeBonus to stateTimer and clamps it to the range 0 to 10000. A negative bonus also
     * calls grantUpgrade(2).
     */
    private void turn(int timeBonus) {
        if (timeBonus < 0) {
            grantUpgrade(2, null, null);
        }

        stateTimer += timeBonus;

        if (stateTimer > 10000) {
            stateTimer = 10000;
        } else if (stateTimer < 0) {
            stateTimer = 0;
        }
    }

    /**
     * The base-class reset hooks do nothing in this scene; update() and spawnEntities() do all
     * resetting.
     */
    protected void resetState() {
    }

    protected void onReset() {
    }
}
