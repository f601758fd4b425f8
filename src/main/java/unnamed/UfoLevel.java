/*
 * Runs one timed level in which actors cross the screen, move through bit-coded states kept in
 * their data field, and score when they are hit in the right place, while kinds 3, 4, 6 and 7
 * appear on their own timers. initLevel loads the sheets and sets the tunables, createMinePool
 * builds the 19-slot enemies array and arms the spawn timers, and tick then drives spawning, the
 * hoover chase in roundState 2, the state timeouts and the drain on timer. handleHit and
 * applyStateFlags share the data bits: handleHit clears the old bits before asking applyStateFlags
 * to score. onRestart raises difficulty and shortens the delays within fixed bounds.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UfoLevel extends BaseScene {
  /**
   * Actor the hoover in slot 2 moves to and empties; findTarget sets it, and it is null while no
   * slot from 5 up holds both 0x1000 and 0x200.
   */
  private Body target;
  /**
   * Set when a suck finishes and cleared by onRoundEnd; onRestart grants achievement 32768 only
   * while it is still false.
   */
  private boolean hasCaptured;
  /**
   * Absolute game time after which a hoover in state 3 looks for its next target.
   */
  private long releaseTime;
  /**
   * Hoover phase: 0 waits, 1 moves to the target, 2 sucks, 3 returns, and 4 is set by countHit and
   * handled by no branch of tick.
   */
  private int hooverState;
  private SpriteSet objectSheet;
  /**
   * Milliseconds left in hoover state 2, reduced by elapsed each tick.
   */
  private int suckTimer;
  private long flyerSpawnTime;
  private long shootingStarTime;
  /**
   * Percentage points added to every speed formula; onRestart raises it by 5 up to 30.
   */
  private int difficulty;
  /**
   * Delay between regular spawns; this and the next four fields are tightened by onRestart within
   * floors or caps.
   */
  private int spawnInterval;
  private int suckDelay;
  private int suckDuration;
  private int releaseDelay;
  private int maxGrabs;
  private static final String[] startwinkleFrames = { "startwinkle1", "startwinkle2" };
  private static final String[] bluesparkFrames = { "bluespark1", "bluespark2" };
  private static final String[] smokeFrames = { "smokeparticle" };
  private Projection sparkGaugeBlue;
  private Projection sparkGaugeWhite;
  private Projection smokeGauge;
  /**
   * Ten particle handles for the star and spark bursts, where -1 marks a free slot; tick releases
   * finished ones so handleHit can reuse them.
   */
  private int[] effectIds = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
  private long bossTimer;
  private int bonusLevel;
  private long bonusEnd;
  /**
   * Counts hits on kind-4 actors; createMinePool sets it back to 0.
   */
  private int sparkCount;

  public UfoLevel() {
    super(null, 3, 0, 0);
  }

  /**
   * Loads the assets and resets level state, then calls createSprites, createMinePool and
   * resetAngle last, so the pool timers count from the end of setup.
   */
  public final void initLevel() {
    int[] points = new int[10];
    levelNumber = 67;
    points[0] = 50;
    points[1] = 85;
    points[2] = 243;
    playfieldHeight = screenHeight * 80 / 100;
    levelFlags = points;
    levelMode = 84808;
    resetPlayer();
    awardMask = 0;
    this.loadMap("/aim", "/aim", null);
    this.setFrame(0);
    this.isNewRecord = false;
    this.sheetB = new SpriteSet(GameScreen.instance);
    Image image = GreenChallenge.loadImage("/acd.png");
    this.sheetB.image = image;
    this.sheetB.loadMetadata("/acd.dat");
    // The offset of sheetB frame 1 is shifted into both sheetB and objectSheet, and placeEntity
    // measures pivots against the same frame, so these must change together.
    int sheetOffsetX = this.sheetB.getFrameX(0, 1, false);
    int sheetOffsetY = this.sheetB.getFrameY(0, 1);
    this.sheetB.shift(sheetOffsetX, sheetOffsetY);
    this.objectSheet = new SpriteSet(GameScreen.instance);
    this.objectSheet.load("/aca.png", "/aca.dat", "/aca.ani");
    this.objectSheet.shift(sheetOffsetX, sheetOffsetY);
    this.spriteSheet = new SpriteSet(GameScreen.instance);
    this.spriteSheet.load("/acp.png", "/acp.dat", "/acp.ani");
    this.spriteSheet.shift(this.spriteSheet.originX / 2, this.spriteSheet.originY / 2);
    this.seaSprite = new SpriteSet(GameScreen.instance);
    this.seaSprite.load("/acb.png", "/acb.dat", "/acb.ani");
    this.texts = new SpriteAnimator(this.seaSprite);
    this.steerStep = 50;

    // Emitter shapes for the effects handleHit starts: smoke for the hoover, blue for kind 6 and a
    // jittering white one for kind 7.
    this.smokeGauge = new Projection(360, 360, this.screenHeight * 75 / 100);
    this.sparkGaugeBlue = new Projection(360, 30, this.screenHeight * 40 / 100);
    this.sparkGaugeWhite = new Projection(360, 90, this.screenHeight * 50 / 100);
    this.sparkGaugeWhite.setJitter(true);
    this.sparkGaugeWhite.setRadius(this.screenHeight * 30 / 100 << 16);
    this.sparkGaugeWhite.setOrigin(Direction.DEFAULT_ANCHOR, -45);

    // Releases effects left from an earlier run before marking every slot free, so a second
    // initLevel does not keep handles it can no longer reach.
    for (int i = 0; i < this.effectIds.length; ++i) {
      if (this.effectIds[i] != -1) {
        this.particles.release(this.effectIds[i]);
      }

      this.effectIds[i] = -1;
    }

    // Ten seconds of level time; tick drains it and a kind-3 hit refills it up to this same value.
    this.timer = 10000;
    this.goldThreshold = 45;
    this.silverThreshold = 70;
    this.bronzeThreshold = 100;
    // Only runs when map animation 0 has frames; otherwise playerX and playerY keep the values
    // they already had.
    if (this.tileMap.getAnimIndex(0) > 0) {
      byte[] frames = this.tileMap.getAnimFrames(0);
      // aim starts at the centre of the tile given by the map, in 16.16 fixed point
      this.playerX = 0 + (frames[0] & 0xff) * this.tileMap.tileWidth + (this.tileMap.tileWidth >> 1) << 16;
      // The shift binds looser than the additions, so the whole pixel sum is converted; with
      // tileHeight 16 and frames[2] = 3 this gives 3*16 + 8 = 56 px, stored as 56 << 16.
      this.playerY = 0 + (frames[2] & 0xff) * this.tileMap.tileHeight + (this.tileMap.tileHeight >> 1) << 16;
      this.playerY -= this.offsetY << 16;
    }

    this.game.setSound("/carbon4.mid", "audio/midi", 1);
    this.game.loopSound(1, -1);
    this.setWaveDelay(1);
    // Starting values for one round; each onRestart moves them toward their limits.
    this.difficulty = 0;
    this.spawnInterval = 10000;
    this.suckDelay = 7000;
    this.suckDuration = 3000;
    this.releaseDelay = 3000;
    this.maxGrabs = 10;
    this.createSprites();
    this.createMinePool();
    this.resetAngle();
  }

  public final void createMinePool() {
    // Slot 0 holds kind 4, slot 1 kind 3, slot 2 the hoover, slot 3 kind 6 and slot 4 kind 7;
    // slots from 5 up hold the regular actors.
    this.enemies = new Body[19];
    // Timers are absolute times from GameScreen.gameTime(). The first regular spawn comes
    // after 2 s, kind 4 after 180 s, kind 3 after 90 s, kind 6 after 100 s and kind 7 after 20 s.
    this.nextSpawnTime = GameScreen.gameTime() + 2000L;
    this.bossTimer = GameScreen.gameTime() + 180000L;
    this.lastHitTime = GameScreen.gameTime() + 90000L;
    this.flyerSpawnTime = GameScreen.gameTime() + 100000L;
    this.shootingStarTime = GameScreen.gameTime() + 20000L;

    for (int i = 0; i < this.enemies.length; ++i) {
      this.enemies[i] = new Body();
      this.enemies[i].anim = new SpriteAnimator(this.objectSheet);
      this.enemies[i].effect = new SpriteAnimator(this.objectSheet);
    }

    // The last slot starts at once as a kind-0 actor at the screen centre, heading in a random
    // direction.
    this.spawnFromEdge(this.enemies[this.enemies.length - 1], 0, 3, 0);
    this.killLimit = -1;
    // The ufo banner in tick starts once this time has passed.
    this.bonusUntil = GameScreen.gameTime() + 35000L;
    this.sparkCount = 0;
  }

  /**
   * Returns true in every case after setting the drop's "plug" animation and slot -1; tick calls
   * it last in its condition, so a drop is only set up once a ball is free.
   */
  public final boolean checkShipLanding(Body actor) {
    actor.anim.setAnimation("plug");
    actor.slot = -1;
    return true;
  }

  /**
   * Scans from slot 5 for the first actor whose data holds both 0x1000 and 0x200; onRoundEnd gives
   * actors 0x11300, which matches, and the end of a suck clears 0x200, so that actor is not chosen
   * again.
   */
  private boolean findTarget() {
    for (int i = 5; i < this.enemies.length; ++i) {
      if ((this.enemies[i].data & 0x1200) == 0x1200) {
        this.target = this.enemies[i];
        return true;
      }
    }

    this.target = null;
    return false;
  }

  private void placeEntity(Body actor, int kind, int x, int y, int velX, int velY) {
    actor.posX = x;
    actor.posY = y;
    actor.dirX = velX;
    actor.dirY = velY;
    actor.kind = kind;
    // Each kind owns two frames: kind << 1 gives the hit size and kind << 1 + 1 the drawn image.
    // Offsets are taken relative to frame 1, the one shift used.
    actor.pivotX = this.sheetB.getFrameX(0, kind << 1, false) - this.sheetB.getFrameX(0, 1, false);
    actor.pivotY = this.sheetB.getFrameY(0, kind << 1) - this.sheetB.getFrameY(0, 1);
    actor.width = this.sheetB.getWidth((kind << 1) + 1);
    actor.height = this.sheetB.getHeight((kind << 1) + 1);
    actor.boxW = this.sheetB.getWidth(kind << 1) << 16;
    actor.boxH = this.sheetB.getHeight(kind << 1) << 16;
    actor.active = true;
    actor.flags = 2;
    actor.timeout = 0L;
    actor.timerB = 0L;
    // Bit 1 sets timeout to -1 and the base speed of (8 + difficulty)% of screen width; data 1 is
    // the plain state that tick's timeout step looks for.
    this.applyStateFlags(actor, 1);
    actor.data = 1;
    // Special kinds get a single marker bit and return early, so they skip the animation tables
    // and the late-game state below.
    if (kind == 4) {
      actor.data = 2048;
      return;
    }
    if (kind == 3) {
      actor.data = 1024;
      return;
    }
    if (kind == 6) {
      actor.data = 8192;
      return;
    }
    if (kind == 7) {
      actor.data = 16384;
      actor.anim.setAnimation("shootingstardust");
      // Clearing flags bit 2 lets a shooting star be knocked on by hits in handleHit.
      actor.flags &= ~2;
      return;
    }
    if (kind == 5) {
      actor.data = 32768;
      return;
    }

    // Indexed by kind for kinds 0 to 2: kind 0 has no extra animation and kind 2 no main one.
    String[] mainAnims = {"fart1", "fart2", null};
    String[] extraAnims = {null, "burp", "burp2"};
    if (kind < mainAnims.length && kind < extraAnims.length) {
      actor.anim.setAnimation(mainAnims[kind]);
      actor.effect.setAnimation(extraAnims[kind]);
    }

    // After 90 s of level time, when random(10) is below 5, a regular actor starts in its active
    // state: kind 1 gets both 0x10 and 8, kind 2 gets 8 and kind 0 gets 0x10, each at (30 +
    // difficulty)% speed.
    if (GameScreen.gameTime() > this.startTime + 90000L && MathUtil.random(10) < 5) {
      if (actor.kind == 1) {
        this.applyStateFlags(actor, 24);
        actor.data = 24;
      }

      if (actor.kind == 2) {
        this.applyStateFlags(actor, 8);
        actor.data = 8;
      }

      if (actor.kind == 0) {
        this.applyStateFlags(actor, 16);
        actor.data = 16;
      }
    }
  }

  /**
   * Chooses a start point for the edge in pixels (0 left, 1 right, 2 top, 3 centre, 4 upper left,
   * 5 lower left), then aims at a random point; other edge values leave the position unchanged.
   */
  private void spawnFromEdge(Body actor, int kind, int edge, int band) {
    int marginX = this.screenWidth / 8;
    int marginY = this.screenHeight / 8;
    switch (edge) {
    case 0:
      actor.posX = -marginX;
      actor.posY = MathUtil.randomRange(-marginY, this.playfieldHeight);
      break;
    case 1:
      actor.posX = this.screenWidth + marginX;
      actor.posY = MathUtil.randomRange(-marginY, this.playfieldHeight);
      break;
    case 2:
      actor.posX = MathUtil.randomRange(-marginX, this.screenWidth + marginX);
      actor.posY = -marginY;
      break;
    case 3:
      actor.posX = this.screenWidth / 2;
      actor.posY = this.screenHeight / 2;
      break;
    case 4:
      actor.posX = -marginX;
      actor.posY = MathUtil.randomRange(-marginY, this.screenHeight / 2);
      break;
    case 5:
      actor.posX = -marginX;
      actor.posY = MathUtil.randomRange(this.screenHeight / 2, this.playfieldHeight);
      break;
    default:
      break;
    }

    // Aim points lie in the middle 60% of the screen; band 1 narrows the vertical range to 20–40%.
    // On a 240-wide screen, edge 0 starts at x = -30 and aims at x 48 to 192, so dirX is positive.
    int minX = this.screenWidth * 20 / 100;
    int maxX = this.screenWidth * 80 / 100;
    int minY = this.screenHeight * 20 / 100;
    int maxY = this.screenHeight * 80 / 100;
    if (band == 1) {
      minY = this.screenHeight * 20 / 100;
      maxY = this.screenHeight * 40 / 100;
    }

    int dirX;
    int dirY;
    // A centre spawn has no edge to aim from, so both components come straight from
    // MathUtil.random(65536).
    if (edge == 3) {
      dirX = MathUtil.random(65536);
      dirY = MathUtil.random(65536);
    } else {
      dirX = MathUtil.randomRange(minX, maxX) - actor.posX;
      dirY = MathUtil.randomRange(minY, maxY) - actor.posY;
    }

    // For side edges, dirY is turned toward the horizontal middle line: an actor below the middle
    // that heads down is sent up, and one above that heads up is sent down.
    if (edge == 0 || edge == 1 || edge == 4 || edge == 5) {
      if (dirY > 0 && actor.posY > this.screenHeight / 2) {
        dirY = -dirY;
      }

      if (dirY < 0 && actor.posY < this.screenHeight / 2) {
        dirY = -dirY;
      }
    }

    // For the top edge, dirX is likewise turned toward the centre column.
    if (edge == 2) {
      if (dirX < 0 && actor.posX < this.screenWidth / 2) {
        dirX = -dirX;
      }

      if (dirX > 0 && actor.posX > this.screenWidth / 2) {
        dirX = -dirX;
      }
    }

    // Positions become 16.16 here, before setVelocity and placeEntity. placeEntity gets the actor's
    // own position and velocity back, so only its size, flags and timers change.
    actor.posX <<= 16;
    actor.posY <<= 16;
    setVelocity(actor, dirX, dirY);
    this.placeEntity(actor, kind, actor.posX, actor.posY, actor.dirX, actor.dirY);
  }

  /**
   * Draws the enemies from the last slot to the first, so slot 0 is painted last and lies on top.
   */
  public final void drawWorld(Graphics graphics) {
    // The banner is drawn only while bonusUntil is -1, which is the time tick spends playing it.
    if (this.bonusUntil == -1L) {
      this.texts.draw(graphics);
    }

    for (int i = this.enemies.length - 1; i >= 0; --i) {
      Body actor;
      if ((actor = this.enemies[i]) != null && actor.active) {
        int shakeX = 0;
        int shakeY = 0;
        // A 0x8000 actor shakes by up to 1/30 of the screen while timerB lies ahead, which each
        // hit sets 500 ms out. It shakes for good once timerB is -1 after countHit.
        if ((actor.data & 0x8000) != 0 && (actor.timerB > GameScreen.gameTime() || actor.timerB == -1L)) {
          shakeX = 0 + MathUtil.random(this.screenWidth / 30);
          shakeY = 0 + MathUtil.random(this.screenHeight / 30);
        }

        int drawX = (actor.posX >> 16) - actor.pivotX + shakeX;
        int drawY = (actor.posY >> 16) - actor.pivotY + shakeY;
        // An actor in the waiting 0x10000 state shows frame 16 + kind*3 instead of its own image;
        // for kind 1 that is frame 19, with 0x200 and 0x100 overlays on frames 20 and 21.
        if ((actor.data & 0x10000) != 0) {
          this.sheetB.paintFrame(graphics, 16 + actor.kind * 3, drawX, drawY, false);
        } else {
          this.sheetB.paintFrame(graphics, (actor.kind << 1) + 1, drawX, drawY, false);
        }

        if ((actor.data & 0x200) != 0) {
          this.sheetB.paintFrame(graphics, 16 + actor.kind * 3 + 1, drawX, drawY, false);
        }

        if ((actor.data & 0x100) != 0) {
          this.sheetB.paintFrame(graphics, 16 + actor.kind * 3 + 2, drawX, drawY, false);
        }

        // 0xc010 covers the hoover, shooting-star and 0x10 bits, the only states whose anim is
        // drawn.
        if (actor.anim != null && (actor.data & 0xc010) != 0) {
          actor.anim.draw(graphics, drawX, drawY);
        }

        if (actor.effect != null && (actor.data & 8) != 0) {
          actor.effect.draw(graphics, drawX, drawY);
        }

        if (actor.effectId != -1) {
          // Particle positions are stored with y measured from the bottom (screenHeight << 16
          // minus y), so the screen height is passed on to draw them.
          this.particles.draw(actor.effectId, graphics, this.screenHeight);
        }
      }
    }

    if (this.state == 1) {
      for (int i = 0; i < this.balls.length; ++i) {
        if (this.balls[i].active) {
          int itemX = this.balls[i].posX >> 16;
          int itemY = this.balls[i].posY >> 16;
          this.balls[i].anim.draw(graphics, itemX, itemY);
        }
      }
    }

    for (int i = 0; i < this.effectIds.length; ++i) {
      if (this.effectIds[i] != -1) {
        this.particles.draw(this.effectIds[i], graphics, this.screenHeight);
      }
    }
  }

  public final void drawEffects(Graphics graphics) {
    this.drawAim(graphics, this.bannerShown);
    // heroAngle / 256 is taken as degrees. Subtracting it from 360 gives the counter-clockwise
    // angle drawArc uses, and a 90-degree arc is centred on it.
    int angle = 360 - this.heroAngle / 256;
    graphics.setColor(65535);
    graphics.fillArc((this.playerX >> 16) - 10, (this.playerY >> 16) - 10, 20, 20, 0, 360);
    graphics.setColor(0);

    // Four arcs, radius 8 down to 5 with width 2r - 1, stack into a thick 90-degree wedge on the
    // aim circle.
    for (int radius = 8; radius >= 5; --radius) {
      graphics.drawArc((this.playerX >> 16) - radius, (this.playerY >> 16) - radius, (radius << 1) - 1, (radius << 1) - 1, angle - 45, 90);
    }

    this.sheetB.paintCentered(graphics, 25, this.playerX >> 16, this.playerY >> 16, 2);
  }

  /**
   * State 0 queues overlay text 56 and moves to 3; state 1 is play; 3 and 4 hand off to the
   * message and result screens.
   */
  public final void tick(int elapsed) {
    long now = GameScreen.gameTime();
    switch (this.state) {
    case 0:
      this.game.overlay.addText(56, null);
      this.state = 3;
      return;
    case 1:
      if (this.roundState == 1) {
        // Finished effects are released here, which frees effectIds slots for new hits.
        for (int i = 0; i < this.effectIds.length; ++i) {
          if (this.effectIds[i] != -1 && !this.particles.isActive(this.effectIds[i])) {
            this.particles.release(this.effectIds[i]);
            this.effectIds[i] = -1;
          }
        }

        // Regular spawns use slots 5 to 9 only; if all five are active, nextSpawnTime stays in the
        // past and the spawn is tried again next tick.
        if (this.nextSpawnTime < now) {
          Body free = null;
          for (int i = 5; i < 10; ++i) {
            if (!this.enemies[i].active) {
              free = this.enemies[i];
              break;
            }
          }

          if (free != null) {
            // Before 45 s only kind 0 is chosen, until 90 s kinds 0 and 2, then all three; the
            // edge is picked from 0 to 2.
            int[] kinds = new int[]{0, 2, 1};
            int choices = 1;
            if (now - this.startTime > 90000L) {
              choices = 3;
            } else if (now - this.startTime > 45000L) {
              choices = 2;
            }

            this.spawnFromEdge(free, kinds[MathUtil.random(choices)], MathUtil.random(3), 0);
            this.nextSpawnTime = GameScreen.gameTime() + this.spawnInterval;
          }
        }

        // -1 marks a timer as spent. handleHit rearms it when that actor is hit: 350 s for
        // kind 4, 180 s for kind 3, 140 s for kind 6 and 60 s for kind 7.
        if (this.bossTimer != -1L && this.bossTimer < now && !this.enemies[0].active) {
          this.spawnFromEdge(this.enemies[0], 4, MathUtil.random(3), 0);
          this.bossTimer = -1L;
        }

        if (this.lastHitTime != -1L && this.lastHitTime < now && !this.enemies[1].active) {
          this.spawnFromEdge(this.enemies[1], 3, MathUtil.random(3), 0);
          this.lastHitTime = -1L;
        }

        if (this.flyerSpawnTime != -1L && this.flyerSpawnTime < now && !this.enemies[3].active) {
          this.spawnFromEdge(this.enemies[3], 6, MathUtil.random(3), 0);
          this.flyerSpawnTime = -1L;
        }

        // Ends the triple shot that a kind-6 hit turned on 15 s earlier.
        if (this.waveStartTime != -1L && this.waveStartTime < now) {
          this.waveStartTime = -1L;
          this.tripleShot = false;
        }

        if (this.shootingStarTime != -1L && this.shootingStarTime < now && !this.enemies[4].active) {
          this.spawnFromEdge(this.enemies[4], 7, 4, 1);
          // Set after spawnFromEdge, which gave the star the base speed, to (22 + difficulty)% of
          // screen width.
          this.enemies[4].speed = this.screenWidth * (22 + this.difficulty) / 100;
          this.shootingStarTime = -1L;
        }
      } else if (this.roundState == 2) {
        Body hoover = this.enemies[2];
        long time = GameScreen.gameTime();
        // The hoover waits suckDelay after roundEndTime and only leaves state 0 once findTarget
        // succeeds.
        if (this.hooverState == 0 && this.roundEndTime + this.suckDelay < time && this.findTarget()) {
          this.hooverState = 1;
          hoover.flags &= ~1;
        }

        if (this.hooverState == 1 && this.target != null) {
          // Destination is half the width of frame 1 right of the target and its height plus 10%
          // of the screen below it.
          int destX = this.target.posX + (this.sheetB.getWidth(1) / 2 << 16);
          int margin = this.screenHeight * 10 / 100;
          int destY = this.target.posY + (this.sheetB.getHeight(1) + margin << 16);
          // Shift binds looser than minus, so the whole fixed-point difference is turned into
          // pixels before setVelocity sets the heading.
          setVelocity(hoover, destX - hoover.posX >> 16, destY - hoover.posY >> 16);
          int nearX = this.screenWidth / 30;
          int nearY = this.screenHeight / 30;
          // Arrival means within 1/30 of the screen on both axes, after which the hoover snaps
          // onto the destination.
          boolean closeX = MathUtil.abs(destX - hoover.posX) < nearX << 16;
          boolean closeY = MathUtil.abs(destY - hoover.posY) < nearY << 16;
          if (closeX && closeY) {
            hoover.posX = destX;
            hoover.posY = destY;
            this.suckTimer = this.suckDuration;
            this.hooverState = 2;
            hoover.anim.setAnimation("hooversuck");
            hoover.speed = 0;
          } else {
            // Speed is held at 0 and the position is advanced here by dirX*(step*elapsed)/1000;
            // with width 240 (step 43) and elapsed 50, a dirX of 65536 moves about 2.15 px.
            int step = this.screenWidth * 18 / 100;
            hoover.speed = 0;
            hoover.posX += hoover.dirX * (step * elapsed) / 1000;
            hoover.posY += hoover.dirY * (step * elapsed) / 1000;
          }
        }

        if (this.hooverState == 2) {
          this.suckTimer -= elapsed;
          if (this.suckTimer < 0) {
            // The caught actor switches to the 0x10 state and loses 0x10000, 0x200 and 0x100, so
            // findTarget no longer picks it.
            this.target.data |= 0x10;
            this.target.data &= ~0x10300;
            Body caught = this.target;
            Body drop;
            if ((drop = this.findInactive(this.balls, 0)) != null && caught != null && this.checkShipLanding(drop)) {
              int frame = 16 + caught.kind * 3 + 1;
              drop.active = true;
              // A free ball becomes a drop at the overlay frame of the caught actor, centred on
              // the first frame of spriteSheet, and falls straight down.
              drop.posX = caught.posX + (this.sheetB.getFrameX(0, frame, false) - this.spriteSheet.getWidth(0) / 2 << 16);
              drop.posY = caught.posY + (this.sheetB.getFrameY(0, frame) - this.spriteSheet.getHeight(0) / 2 << 16);
              drop.dirX = 0;
              drop.dirY = 65536;
              drop.flags = 8;
            }

            this.target = null;
            this.hasCaptured = true;
            this.hooverState = 3;
            setVelocity(hoover, this.screenWidth / 2 - (hoover.posX >> 16), this.screenHeight / 2 - (hoover.posY >> 16));
            hoover.flags |= 2;
            hoover.speed = this.screenWidth * (18 + this.difficulty) / 100;
            // Resetting roundEndTime and setting releaseTime make the hoover pause in state 3 for
            // releaseDelay before it targets again.
            this.roundEndTime = time;
            this.releaseTime = time + this.releaseDelay;
          }
        }

        if (this.hooverState == 3 && this.releaseTime < time && this.findTarget()) {
          this.hooverState = 1;
          hoover.flags &= ~3;
        }

        // Kind-0 actors still holding 0x1000, which onRoundEnd drops from above, stop once they
        // pass the top 10% of the screen.
        for (int i = 5; i < this.enemies.length; ++i) {
          if (this.enemies[i].active && this.enemies[i].kind == 0 && (this.enemies[i].data & 0x1000) != 0) {
            int top = this.screenHeight * 10 / 100;
            if (this.enemies[i].posY >> 16 > top) {
              this.enemies[i].speed = 0;
            }
          }
        }
      }

      // The hoover's smoke follows the bottom edge of its sprite in bottom-up coordinates and is
      // released once the hoover is inactive.
      if (this.enemies[2].effectId != -1) {
        if (!this.enemies[2].active) {
          this.particles.release(this.enemies[2].effectId);
          this.enemies[2].effectId = -1;
        } else {
          this.particles.setPosition(
              this.enemies[2].effectId,
              this.enemies[2].posX,
              (this.screenHeight << 16) - (this.enemies[2].posY + (this.enemies[2].height - this.enemies[2].pivotY << 16)));
        }
      }

      // Each active actor from slot 5 counts once for 0x10 and once for 8, so an actor with both
      // counts twice.
      int drainCount = 0;

      for (int i = 5; i < this.enemies.length; ++i) {
        if (this.enemies[i].active) {
          if ((this.enemies[i].data & 0x10) != 0) {
            ++drainCount;
          }

          if ((this.enemies[i].data & 8) != 0) {
            ++drainCount;
          }

          // When this timer runs out, a plain actor (data exactly 1) enters waiting state 2,
          // 4 or 6 with 0x10000. On the next expiry, bit 2 becomes 0x10 and bit 4 becomes 8.
          if (this.enemies[i].timeout != -1L && this.enemies[i].timeout < now) {
            if (this.enemies[i].data == 1) {
              if (this.enemies[i].kind == 1) {
                this.applyStateFlags(this.enemies[i], 6);
                this.enemies[i].data = 65542;
              }

              if (this.enemies[i].kind == 2) {
                this.applyStateFlags(this.enemies[i], 4);
                this.enemies[i].data = 65540;
              }

              if (this.enemies[i].kind == 0) {
                this.applyStateFlags(this.enemies[i], 2);
                this.enemies[i].data = 65538;
              }
            } else {
              boolean changed = false;
              if ((this.enemies[i].data & 2) != 0) {
                this.applyStateFlags(this.enemies[i], 16);
                this.enemies[i].data |= 0x10;
                changed = true;
              }

              if ((this.enemies[i].data & 4) != 0) {
                this.applyStateFlags(this.enemies[i], 8);
                this.enemies[i].data |= 8;
                changed = true;
              }

              if (changed) {
                this.enemies[i].data &= ~0x10006;
                // Heading angles are indexed by kind: 270, 180, 270 with 0x10, or else 0, 360,
                // 270, each spread by up to 45 degrees.
                int[] angles = new int[3];
                if ((this.enemies[i].data & 0x10) != 0) {
                  angles[0] = 270;
                  angles[1] = 180;
                  angles[2] = 270;
                } else {
                  angles[0] = 0;
                  angles[1] = 360;
                  angles[2] = 270;
                }

                int spread = MathUtil.random(90) - 45;
                // The addition binds before the shift, turning degrees into 256 steps per turn:
                // 270 with no spread gives (270 << 8)/360 = 192.
                int angle = (angles[this.enemies[i].kind] + spread << 8) / 360;
                this.enemies[i].dirX = MathUtil.cos(angle);
                this.enemies[i].dirY = MathUtil.sin(angle);
              }
            }
          }
        }
      }

      // Drains 75 per second per count; with 2 counts and elapsed 40 that is 6, while 1 count at
      // elapsed 10 truncates to 0.
      this.timer -= drainCount * 75 * elapsed / 1000;
      this.checkUnlocks();
      if (this.score > GameScreen.bestScores[GameScreen.currentLevel]) {
        this.isNewRecord = true;
      }

      // The state check stops showGameOver from running again once the result state 4 is reached.
      if (this.timer <= 0 && this.state != 4) {
        this.timer = 0;
        this.showGameOver();
      }

      if (this.bonusUntil == -1L) {
        // Once the banner animation reports it is done, the next one is scheduled 35 s later;
        // break leaves the switch like the return below.
        if (this.texts.update(false)) {
          this.bonusUntil = now + 35000L;
          break;
        }
      } else if (this.bonusUntil < now && this.roundState != 2) {
        String[] ufoAnims = new String[]{"ufo1", "ufo2"};
        this.texts.setAnimation(ufoAnims[MathUtil.random(ufoAnims.length)]);
        this.texts.restart();
        this.bonusUntil = -1L;
      }

      return;
    case 2:
      this.game.applyCheats();
      break;
    case 3:
      this.showRoundMessage();
      return;
    case 4:
      this.handleRoundResult();
      return;
    default:
      break;
    }
  }

  /**
   * Applies each bit group in order, so when several are set the last group decides timeout and
   * speed: bit 1 gives 8%, bits 2 and 4 give 0%, 0x18 gives 30% and 0x300 gives 18%, each plus
   * difficulty.
   */
  private void applyStateFlags(Body actor, int flags) {
    if ((flags & 1) != 0) {
      actor.timeout = -1L;
      actor.speed = this.screenWidth * (8 + this.difficulty) / 100;
    }

    // Bits 2 and 4 start a 2 s wait that tick turns into the 0x10 or 8 state.
    if ((flags & 6) != 0) {
      actor.timeout = GameScreen.gameTime() + 2000L;
      actor.speed = this.screenWidth * (0 + this.difficulty) / 100;
    }

    if ((flags & 0x18) != 0) {
      if (actor.anim != null) {
        actor.anim.restart();
      }

      if (actor.effect != null) {
        actor.effect.restart();
      }

      actor.timeout = -1L;
      actor.speed = this.screenWidth * (30 + this.difficulty) / 100;
    }

    // Scoring reads the actor's current data, so callers must clear its 0x18 and 6 bits
    // before passing 0x100 or 0x200.
    if ((flags & 0x300) != 0 && (actor.data & 0x18) == 0 && (actor.data & 6) == 0) {
      actor.timeout = -1L;
      actor.speed = this.screenWidth * (18 + this.difficulty) / 100;
      actor.flags &= ~1;
      actor.flags &= ~2;
      // Kills count only outside roundState 2, while score rises in both.
      if (this.roundState != 2) {
        ++this.killCount;
      }

      ++this.score;
      this.playEffect(64, null, null);
      // Before the hint is shown, reaching bonusStep grants achievement 1024 once and sets
      // bonusStep to 0; after it, a nonzero bonusStep just counts up.
      if (!this.hintShown) {
        if (this.score == this.bonusStep) {
          GameScreen.grantAchievement(1024);
          this.bonusStep = 0;
          return;
        }
      } else if (this.bonusStep != 0) {
        ++this.bonusStep;
      }
    }
  }

  /**
   * Resets the hoover, then drops up to four kind-0 actors from above at 1/5 to 4/5 of screen
   * width, each with data 0x11300 so findTarget can pick it, and puts the hoover in slot 2 at the
   * lower left with slot set to maxGrabs.
   */
  public final void onRoundEnd() {
    this.hooverState = 0;
    this.hasCaptured = false;
    int top = this.screenHeight / 8;

    for (int i = 0; i < 4; ++i) {
      Body actor;
      if ((actor = this.findInactive(this.enemies, 5)) != null) {
        this.placeEntity(actor, 0, this.screenWidth * (i + 1) / 5 << 16, -top << 16, 0, 65536);
        actor.speed = this.screenWidth * (8 + this.difficulty) / 100;
        this.nextSpawnTime = GameScreen.gameTime() + this.spawnInterval;
        // Set after placeEntity, replacing whatever plain or late-game state it chose.
        actor.data = 70400;
      }
    }

    this.spawnFromEdge(this.enemies[2], 5, 5, 0);
    this.enemies[2].slot = this.maxGrabs;
    this.enemies[2].speed = this.screenWidth * (18 + this.difficulty) / 100;
  }

  public final void onRestart() {
    // Every slot from 5 loses 0x1000 and gets a random heading, whether active or not.
    for (int i = 5; i < this.enemies.length; ++i) {
      this.enemies[i].data &= ~0x1000;
      // Only actors in play take their state again: one that has left keeps its last bits, and a
      // 0x200 or 0x100 among them would score with no hit.
      if (this.enemies[i].active) {
        this.applyStateFlags(this.enemies[i], this.enemies[i].data);
      }
      setVelocity(this.enemies[i], MathUtil.random(65536), MathUtil.random(65536));
    }

    // From the starting values, difficulty reaches 30 and maxGrabs 40 after six restarts,
    // spawnInterval its 5000 floor after two, and the suck and release times 1000 after four.
    this.difficulty += 5;
    if (this.difficulty > 30) {
      this.difficulty = 30;
    }

    this.spawnInterval -= 3000;
    if (this.spawnInterval < 5000) {
      this.spawnInterval = 5000;
    }

    this.suckDelay -= 2000;
    if (this.suckDelay < 3000) {
      this.suckDelay = 3000;
    }

    this.suckDuration -= 500;
    if (this.suckDuration < 1000) {
      this.suckDuration = 1000;
    }

    this.releaseDelay -= 500;
    if (this.releaseDelay < 1000) {
      this.releaseDelay = 1000;
    }

    this.maxGrabs += 5;
    if (this.maxGrabs > 40) {
      this.maxGrabs = 40;
    }

    this.updateWaves();
    if (!this.hasCaptured) {
      GameScreen.grantAchievement(32768);
    }
  }

  /**
   * Only for the hoover (0x8000): restarts the level, sets timerB to -1 so drawWorld shakes it
   * steadily and handleHit stops restarting its smoke, and sends it straight down in state 4,
   * which tick has no branch for.
   */
  public final void countHit(Body actor, boolean flag) {
    if ((actor.data & 0x8000) != 0) {
      this.restartLevel();
      actor.timerB = -1L;
      actor.slot = -1;
      actor.active = true;
      actor.flags = 4;
      actor.speed = this.screenWidth * (18 + this.difficulty) / 100;
      actor.dirY = 65536;
      this.hooverState = 4;
    }

    super.countHit(actor, flag);
  }

  /**
   * Direct hits apply the per-kind effects and scoring; the smoke step runs for every hit, the
   * shot is deactivated and 1 is returned in every case.
   */
  public final int handleHit(Body shot, Body source, Body struck, boolean direct) {
    if (direct) {
      long now = GameScreen.gameTime();
      // Kind 4 removes itself, sets its 350 s respawn and records a 15 s bonus of 50.
      if ((struck.data & 0x800) != 0) {
        struck.active = false;
        this.bossTimer = now + 350000L;
        this.bonusLevel = 50;
        this.bonusEnd = now + 15000L;
        ++this.sparkCount;
      }

      if ((struck.data & 0x400) != 0) {
        // Kind 3 adds two seconds of timer, capped at the starting 10000; a timer at 9000 ends at
        // 10000.
        this.timer += 2000;
        if (this.timer > 10000) {
          this.timer = 10000;
        }

        this.lastHitTime = now + 180000L;
        struck.active = false;
      }

      if ((struck.data & 0x4000) != 0) {
        // Kind 7 shows the banner for 20 s and starts a white twinkle burst where it was hit.
        this.bannerShown = true;
        this.bannerUntil = now + 20000L;
        this.shootingStarTime = now + 60000L;
        struck.active = false;
        int slot;
        // No effect starts when all ten effectIds are taken or allocate returns -1.
        if ((slot = BaseScene.indexOfNegative(this.effectIds)) > -1) {
          this.effectIds[slot] = this.particles.allocate();
          if (this.effectIds[slot] != -1) {
            this.particles.setEmitter(this.effectIds[slot], 15, this.sparkGaugeWhite, startwinkleFrames);
            this.particles.setPosition(this.effectIds[slot], struck.posX, (this.screenHeight << 16) - struck.posY);
            this.particles.setParam(this.effectIds[slot], 3, 1500);
            this.particles.setParam(this.effectIds[slot], 4, 40 * this.screenHeight / 100);
            this.particles.setFlag(this.effectIds[slot], 1);
            this.particles.setFlag(this.effectIds[slot], 16);
            this.particles.setFlag(this.effectIds[slot], 4);
            this.particles.setFlag(this.effectIds[slot], 2);
          }
        }
      }

      // Kind 6 turns on tripleShot, which tick turns off after 15 s, and starts a blue spark
      // burst.
      if ((struck.data & 0x2000) != 0) {
        this.flyerSpawnTime = now + 140000L;
        this.waveStartTime = now + 15000L;
        struck.active = false;
        this.tripleShot = true;
        int slot;
        if ((slot = BaseScene.indexOfNegative(this.effectIds)) > -1) {
          this.effectIds[slot] = this.particles.allocate();
          if (this.effectIds[slot] != -1) {
            this.particles.setEmitter(this.effectIds[slot], 15, this.sparkGaugeBlue, bluesparkFrames);
            this.particles.setPosition(this.effectIds[slot], struck.posX, (this.screenHeight << 16) - struck.posY);
            this.particles.setParam(this.effectIds[slot], 3, 1500);
            this.particles.setParam(this.effectIds[slot], 4, 40 * this.screenHeight / 100);
            this.particles.setFlag(this.effectIds[slot], 16);
            this.particles.setFlag(this.effectIds[slot], 4);
            this.particles.setFlag(this.effectIds[slot], 2);
          }
        }
      }

      // 0x1e covers the waiting bits 2 and 4 and the active bits 8 and 0x10.
      if ((struck.data & 0x1e) != 0) {
        // hit position relative to the sprite, in percent of its size
        int relX = (this.hitX - (struck.posX >> 16)) * 100 / (struck.boxW >> 16);
        int relY = (this.hitY - (struck.posY >> 16)) * 100 / (struck.boxH >> 16);
        // Kind 0 hit in its lower half, or kind 1 in its right half, moves from 0x10 or 2 to 0x200
        // and scores; the bits are cleared first so applyStateFlags' scoring check passes. A
        // kind-1 hit on the right without those bits changes nothing.
        if (struck.kind == 0 && relY > 50 || struck.kind == 1 && relX > 50) {
          if ((struck.data & 0x12) != 0) {
            struck.data &= ~0x10;
            struck.data &= ~2;
            this.applyStateFlags(struck, 512);
            struck.data |= 0x200;
          }
        } else if ((struck.kind == 1 || struck.kind == 2 && relX < 50) && (struck.data & 0xc) != 0) {
          struck.data &= ~8;
          struck.data &= ~4;
          this.applyStateFlags(struck, 256);
          struck.data |= 0x100;
          this.playEffect(64, null, null);
        }
      }

      // Knock-on applies only without flags bit 2 and without 0x8000 or 0x1000. The actor
      // takes the shot's heading and gains 1/8 of its speed, capped at (35 + difficulty)% of
      // screen width.
      if ((struck.flags & 2) == 0 && (struck.data & 0x9000) == 0) {
        struck.dirX = source.dirX;
        struck.dirY = source.dirY;
        int maxSpeed = this.screenWidth * (35 + this.difficulty) / 100;
        struck.speed += source.speed / 8;
        if (struck.speed > maxSpeed) {
          struck.speed = maxSpeed;
        }
      }
    }

    // This runs for indirect hits too. A hoover whose timerB is -1 after countHit is skipped,
    // and an existing smoke effect only loses flag 2.
    if ((struck.data & 0x8000) != 0 && struck.timerB != -1L) {
      struck.timerB = GameScreen.gameTime() + 500L;
      if (struck.effectId == -1) {
        struck.effectId = this.particles.allocate();
        if (struck.effectId != -1) {
          this.particles.setEmitter(struck.effectId, 2, this.smokeGauge, smokeFrames);
          this.particles.setPosition(struck.effectId, struck.posX, (this.screenHeight << 16) - (struck.posY + (struck.height - struck.pivotY << 16)));
          this.particles.setParam(struck.effectId, 3, 1000);
        }
      } else {
        this.particles.clearFlag(struck.effectId, 2);
      }
    }

    shot.active = false;
    return 1;
  }

  /**
   * Returns false without changing the ball.
   */
  public final boolean handleBallMove(Body actor, int x, int y) {
    return false;
  }
}
