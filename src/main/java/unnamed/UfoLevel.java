package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UfoLevel extends BaseScene {
  private Actor target;
  private boolean hasCaptured;
  private long releaseTime;
  private int hooverState;
  private SpriteSet objectSheet;
  private int suckTimer;
  private long flyerSpawnTime;
  private long shootingStarTime;
  private int difficulty;
  private int spawnInterval;
  private int suckDelay;
  private int suckDuration;
  private int releaseDelay;
  private int maxGrabs;
  private static final String[] startwinkleFrames = { "startwinkle1", "startwinkle2" };
  private static final String[] bluesparkFrames = { "bluespark1", "bluespark2" };
  private static final String[] smokeFrames = { "smokeparticle" };
  private Dial sparkGaugeBlue;
  private Dial sparkGaugeWhite;
  private Dial smokeGauge;
  private int[] effectIds = new int[10];

  public UfoLevel() {
    super(null, 3, 0, 0);
  }

  protected final void initLevel() {
    int[] points = new int[10];
    lineOffset = 67;
    points[0] = 50;
    points[1] = 85;
    points[2] = 243;
    groundY = screenHeight * 80 / 100;
    levelPoints = points;
    seed = 84808;
    resetState();
    scoreCounter = 0;
    this.loadMap("/aim", "/aim", null);
    this.setPalette(0);
    this.levelDone = false;
    this.sheet = new SpriteSet(GameScreen.instance);
    Image image = GreenChallenge.loadImage("/acd.png");
    this.sheet.image = image;
    this.sheet.loadData("/acd.dat");
    int sheetOffsetX = this.sheet.frameX(0, 1, false);
    int sheetOffsetY = this.sheet.frameY(0, 1);
    this.sheet.setOffset(sheetOffsetX, sheetOffsetY);
    this.objectSheet = new SpriteSet(GameScreen.instance);
    this.objectSheet.load("/aca.png", "/aca.dat", "/aca.ani");
    this.objectSheet.shift(sheetOffsetX, sheetOffsetY);
    this.pointerSprite = new SpriteSet(GameScreen.instance);
    this.pointerSprite.load("/acp.png", "/acp.dat", "/acp.ani");
    this.pointerSprite.setOffset(this.pointerSprite.width / 2, this.pointerSprite.height / 2);
    this.boxSprite = new SpriteSet(GameScreen.instance);
    this.boxSprite.load("/acb.png", "/acb.dat", "/acb.ani");
    this.boxAnimator = new SpriteAnimator(this.boxSprite);
    this.limit = 50;

    this.smokeGauge = new Dial(360, 360, this.screenHeight * 75 / 100);
    this.sparkGaugeBlue = new Dial(360, 30, this.screenHeight * 40 / 100);
    this.sparkGaugeWhite = new Dial(360, 90, this.screenHeight * 50 / 100);
    this.sparkGaugeWhite.setEnabled(true);
    this.sparkGaugeWhite.setValue(this.screenHeight * 30 / 100 << 16);
    this.sparkGaugeWhite.setAngle(Direction.DEFAULT_ANCHOR, -45);

    // Effects still held from an earlier run are released. Every entry is then set to -1, the free
    // marker the loops test for.
    for (int i = 0; i < this.effectIds.length; ++i) {
      if (this.effectIds[i] != -1) {
        this.effects.releaseSlot(this.effectIds[i]);
      }

      this.effectIds[i] = -1;
    }

    this.energy = 10000;
    this.flashFrames = 45;
    this.dangerLevel = 70;
    this.maxHealth = 100;
    if (this.tileMap.getAnimIndex(0) > 0) {
      byte[] frames = this.tileMap.getAnimFrames(0);
      // aim starts at the centre of the tile given by the map, in 16.16 fixed point
      this.hooverX = 0 + (frames[0] & 0xff) * this.tileMap.tileWidth + (this.tileMap.tileWidth >> 1) << 16;
      this.hooverY = 0 + (frames[2] & 0xff) * this.tileMap.tileHeight + (this.tileMap.tileHeight >> 1) << 16;
      // Kept relative to the camera, so it matches screen coordinates.
      this.hooverY -= this.camY << 16;
    }

    ((GameScreen2)this.display).matchesAt("/carbon4.mid", "audio/midi", 1);
    ((GameScreen2)this.display).resetLoopCount(1, -1);
    this.setStage(1);
    this.difficulty = 0;
    this.spawnInterval = 10000;
    this.suckDelay = 7000;
    this.suckDuration = 3000;
    this.releaseDelay = 3000;
    this.maxGrabs = 10;
    this.loadAssets();
    this.initSpawns();
    this.initLayout();
  }

  protected final void initSpawns() {
    // Slots 0 to 4 have fixed roles: kind 4, kind 3, the kind 5 hoover, kind 6 and kind 7. Slots 5
    // and up hold regular kinds 0 to 2.
    this.actors = new Actor[19];
    // Timers are absolute times from GameScreen.deleteLastChar(). The first regular spawn comes
    // after 2 s, kind 4 after 180 s, kind 3 after 90 s, kind 6 after 100 s and kind 7 after 20 s.
    this.nextSpawnTime = GameScreen.deleteLastChar() + 2000L;
    this.bossTimer = GameScreen.deleteLastChar() + 180000L;
    this.bonusTimer = GameScreen.deleteLastChar() + 90000L;
    this.flyerSpawnTime = GameScreen.deleteLastChar() + 100000L;
    this.shootingStarTime = GameScreen.deleteLastChar() + 20000L;

    for (int i = 0; i < this.actors.length; ++i) {
      this.actors[i] = new Actor();
      this.actors[i].mainAnim = new SpriteAnimator(this.objectSheet);
      this.actors[i].extraAnim = new SpriteAnimator(this.objectSheet);
    }

    // The last slot starts at the screen centre before play begins.
    this.spawnFromEdge(this.actors[this.actors.length - 1], 0, 3, 0);
    this.screenId = -1;
    this.ufoTimer = GameScreen.deleteLastChar() + 35000L;
    this.sparkCount = 0;
  }

  protected final boolean prepareEntity(Actor actor) {
    actor.mainAnim.play("plug");
    actor.slot = -1;
    return true;
  }

  private boolean findTarget() {
    for (int i = 5; i < this.actors.length; ++i) {
      // Both 0x1000 and 0x200 must be set. The four actors from resetLevel carry both until
      // suction clears 0x200.
      if ((this.actors[i].typeFlags & 0x1200) == 0x1200) {
        this.target = this.actors[i];
        return true;
      }
    }

    this.target = null;
    return false;
  }

  private void placeEntity(Actor actor, int kind, int x, int y, int velX, int velY) {
    actor.posX = x;
    actor.posY = y;
    actor.velX = velX;
    actor.velY = velY;
    actor.kind = kind;
    // Each kind owns two frames: kind << 1 gives the hit size and kind << 1 + 1 the drawn image.
    // Offsets are taken relative to frame 1, the one setOffset used.
    actor.offsetX = this.sheet.frameX(0, kind << 1, false) - this.sheet.frameX(0, 1, false);
    actor.offsetY = this.sheet.frameY(0, kind << 1) - this.sheet.frameY(0, 1);
    actor.frameW = this.sheet.frameWidth((kind << 1) + 1);
    actor.frameH = this.sheet.frameHeight((kind << 1) + 1);
    actor.widthFp = this.sheet.frameWidth(kind << 1) << 16;
    actor.heightFp = this.sheet.frameHeight(kind << 1) << 16;
    actor.active = true;
    actor.stateFlags = 2;
    actor.timerA = 0L;
    actor.timerB = 0L;
    this.applyStateFlags(actor, 1);
    actor.typeFlags = 1;
    if (kind == 4) {
      actor.typeFlags = 2048;
      return;
    }
    if (kind == 3) {
      actor.typeFlags = 1024;
      return;
    }
    if (kind == 6) {
      actor.typeFlags = 8192;
      return;
    }
    if (kind == 7) {
      actor.typeFlags = 16384;
      actor.mainAnim.play("shootingstardust");
      actor.stateFlags &= ~2;
      return;
    }
    if (kind == 5) {
      actor.typeFlags = 32768;
      return;
    }

    String[] mainAnims = {"fart1", "fart2", null};
    String[] extraAnims = {null, "burp", "burp2"};
    if (kind < mainAnims.length && kind < extraAnims.length) {
      actor.mainAnim.play(mainAnims[kind]);
      actor.extraAnim.play(extraAnims[kind]);
    }

    // After 90 s, half of new regular actors start already in state 24, 8 or 16, depending on
    // kind.
    if (GameScreen.deleteLastChar() > this.levelStart + 90000L && MathUtil.random(10) < 5) {
      if (actor.kind == 1) {
        this.applyStateFlags(actor, 24);
        actor.typeFlags = 24;
      }

      if (actor.kind == 2) {
        this.applyStateFlags(actor, 8);
        actor.typeFlags = 8;
      }

      if (actor.kind == 0) {
        this.applyStateFlags(actor, 16);
        actor.typeFlags = 16;
      }
    }
  }

  private void spawnFromEdge(Actor actor, int kind, int edge, int band) {
    int marginX = this.screenWidth / 8;
    int marginY = this.screenHeight / 8;
    switch (edge) {
    case 0:
      actor.posX = -marginX;
      actor.posY = MathUtil.randomRange(-marginY, this.groundY);
      break;
    case 1:
      actor.posX = this.screenWidth + marginX;
      actor.posY = MathUtil.randomRange(-marginY, this.groundY);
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
      actor.posY = MathUtil.randomRange(this.screenHeight / 2, this.groundY);
      break;
    default:
      break;
    }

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
    if (edge == 3) {
      dirX = MathUtil.random(65536);
      dirY = MathUtil.random(65536);
    } else {
      // Non-centre spawns head for a random point in the middle 60% of the screen. Band 1 narrows
      // the height range to 20-40%.
      dirX = MathUtil.randomRange(minX, maxX) - actor.posX;
      dirY = MathUtil.randomRange(minY, maxY) - actor.posY;
    }

    if (edge == 0 || edge == 1 || edge == 4 || edge == 5) {
      if (dirY > 0 && actor.posY > this.screenWidth / 2) {
        dirY = -dirY;
      }

      if (dirY < 0 && actor.posY < this.screenWidth / 2) {
        dirY = -dirY;
      }
    }

    if (edge == 2) {
      if (dirX < 0 && actor.posX < this.screenWidth / 2) {
        dirX = -dirX;
      }

      if (dirX > 0 && actor.posX > this.screenWidth / 2) {
        dirX = -dirX;
      }
    }

    // Positions become 16.16 here, before moveActor and placeEntity. placeEntity gets the actor's
    // own position and velocity back, so only its size, flags and timers change.
    actor.posX <<= 16;
    actor.posY <<= 16;
    moveActor(actor, dirX, dirY);
    this.placeEntity(actor, kind, actor.posX, actor.posY, actor.velX, actor.velY);
  }

  protected final void paintSprites(Graphics graphics) {
    if (this.ufoTimer == -1L) {
      this.boxAnimator.draw(graphics);
    }

    for (int i = this.actors.length - 1; i >= 0; --i) {
      Actor actor;
      if ((actor = this.actors[i]) != null && actor.active) {
        int shakeX = 0;
        int shakeY = 0;
        // A 0x8000 actor shakes by up to 1/30 of the screen while timerB lies ahead, which each
        // hit sets 500 ms out. It shakes for good once timerB is -1 after onEntityFreed.
        if ((actor.typeFlags & 0x8000) != 0 && (actor.timerB > GameScreen.deleteLastChar() || actor.timerB == -1L)) {
          shakeX = 0 + MathUtil.random(this.screenWidth / 30);
          shakeY = 0 + MathUtil.random(this.screenHeight / 30);
        }

        int drawX = (actor.posX >> 16) - actor.offsetX + shakeX;
        int drawY = (actor.posY >> 16) - actor.offsetY + shakeY;
        if ((actor.typeFlags & 0x10000) != 0) {
          // Frames from 16 come in threes per kind: the alternate body, then the 0x200 overlay,
          // then the 0x100 overlay.
          this.sheet.drawFrame(graphics, 16 + actor.kind * 3, drawX, drawY, false);
        } else {
          this.sheet.drawFrame(graphics, (actor.kind << 1) + 1, drawX, drawY, false);
        }

        if ((actor.typeFlags & 0x200) != 0) {
          this.sheet.drawFrame(graphics, 16 + actor.kind * 3 + 1, drawX, drawY, false);
        }

        if ((actor.typeFlags & 0x100) != 0) {
          this.sheet.drawFrame(graphics, 16 + actor.kind * 3 + 2, drawX, drawY, false);
        }

        // 0xc010 covers the 0x10 state, kind 7 and the hoover.
        if (actor.mainAnim != null && (actor.typeFlags & 0xc010) != 0) {
          actor.mainAnim.draw(graphics, drawX, drawY);
        }

        if (actor.extraAnim != null && (actor.typeFlags & 8) != 0) {
          actor.extraAnim.draw(graphics, drawX, drawY);
        }

        if (actor.effectId != -1) {
          this.effects.drawEffect(actor.effectId, graphics, this.screenHeight);
        }
      }
    }

    if (this.phase == 1) {
      for (int i = 0; i < this.fallingItems.length; ++i) {
        if (this.fallingItems[i].active) {
          int itemX = this.fallingItems[i].posX >> 16;
          int itemY = this.fallingItems[i].posY >> 16;
          this.fallingItems[i].mainAnim.draw(graphics, itemX, itemY);
        }
      }
    }

    for (int i = 0; i < this.effectIds.length; ++i) {
      if (this.effectIds[i] != -1) {
        this.effects.drawEffect(this.effectIds[i], graphics, this.screenHeight);
      }
    }
  }

  protected final void paintHoover(Graphics graphics) {
    this.drawHud(graphics, this.gaugeActive);
    // aimAngle / 256 is taken as degrees. Subtracting it from 360 gives the counter-clockwise
    // angle drawArc uses, and a 90-degree arc is centred on it.
    int angle = 360 - this.aimAngle / 256;
    graphics.setColor(65535);
    graphics.fillArc((this.hooverX >> 16) - 10, (this.hooverY >> 16) - 10, 20, 20, 0, 360);
    graphics.setColor(0);

    // Four arcs, from radius 8 down to 5, make a band about four pixels thick.
    for (int radius = 8; radius >= 5; --radius) {
      graphics.drawArc((this.hooverX >> 16) - radius, (this.hooverY >> 16) - radius, (radius << 1) - 1, (radius << 1) - 1, angle - 45, 90);
    }

    this.sheet.drawFrame(graphics, 25, this.hooverX >> 16, this.hooverY >> 16, 2);
  }

  protected final void updateGame(int elapsed) {
    long now = GameScreen.deleteLastChar();
    switch (this.phase) {
    case 0:
      ((GameScreen2)this.display).overlay.addText(56, null);
      this.phase = 3;
      return;
    case 1:
      if (this.mode == 1) {
        for (int i = 0; i < this.effectIds.length; ++i) {
          if (this.effectIds[i] != -1 && !this.effects.isActive(this.effectIds[i])) {
            this.effects.releaseSlot(this.effectIds[i]);
            this.effectIds[i] = -1;
          }
        }

        if (this.nextSpawnTime < now) {
          Actor free = null;
          // Timed spawns reuse only slots 5 to 9. If all five are active, nextSpawnTime stays past
          // and the check repeats every frame.
          for (int i = 5; i < 10; ++i) {
            if (!this.actors[i].active) {
              free = this.actors[i];
              break;
            }
          }

          if (free != null) {
            int[] kinds = new int[]{0, 2, 1};
            int choices = 1;
            // Kinds unlock over time: only 0 at first, 2 after 45 s, and 1 after 90 s.
            if (now - this.levelStart > 90000L) {
              choices = 3;
            } else if (now - this.levelStart > 45000L) {
              choices = 2;
            }

            this.spawnFromEdge(free, kinds[MathUtil.random(choices)], MathUtil.random(3), 0);
            this.nextSpawnTime = GameScreen.deleteLastChar() + this.spawnInterval;
          }
        }

        // -1 marks a timer as spent. handleCollision rearms it when that actor is hit: 350 s for
        // kind 4, 180 s for kind 3, 140 s for kind 6 and 60 s for kind 7.
        if (this.bossTimer != -1L && this.bossTimer < now && !this.actors[0].active) {
          this.spawnFromEdge(this.actors[0], 4, MathUtil.random(3), 0);
          this.bossTimer = -1L;
        }

        if (this.bonusTimer != -1L && this.bonusTimer < now && !this.actors[1].active) {
          this.spawnFromEdge(this.actors[1], 3, MathUtil.random(3), 0);
          this.bonusTimer = -1L;
        }

        if (this.flyerSpawnTime != -1L && this.flyerSpawnTime < now && !this.actors[3].active) {
          this.spawnFromEdge(this.actors[3], 6, MathUtil.random(3), 0);
          this.flyerSpawnTime = -1L;
        }

        if (this.smokeEnd != -1L && this.smokeEnd < now) {
          this.smokeEnd = -1L;
          this.smokeActive = false;
        }

        if (this.shootingStarTime != -1L && this.shootingStarTime < now && !this.actors[4].active) {
          this.spawnFromEdge(this.actors[4], 7, 4, 1);
          this.actors[4].speed = this.screenWidth * (22 + this.difficulty) / 100;
          this.shootingStarTime = -1L;
        }
      } else if (this.mode == 2) {
        Actor hoover = this.actors[2];
        long time = GameScreen.deleteLastChar();
        // A new approach starts only suckDelay ms after the last grab, and only while a target
        // exists.
        if (this.hooverState == 0 && this.lastGrab + this.suckDelay < time && this.findTarget()) {
          this.hooverState = 1;
          hoover.stateFlags &= ~1;
        }

        if (this.hooverState == 1 && this.target != null) {
          // The hoover aims below the target: half a frame width right, and one frame height plus
          // 10% of the screen down.
          int destX = this.target.posX + (this.sheet.frameWidth(1) / 2 << 16);
          int margin = this.screenHeight * 10 / 100;
          int destY = this.target.posY + (this.sheet.frameHeight(1) + margin << 16);
          // Shift binds looser than minus, so the whole fixed-point difference is turned into
          // pixels before moveActor sets the heading.
          moveActor(hoover, destX - hoover.posX >> 16, destY - hoover.posY >> 16);
          int nearX = this.screenWidth / 30;
          int nearY = this.screenHeight / 30;
          boolean closeX = MathUtil.abs(destX - hoover.posX) < nearX << 16;
          boolean closeY = MathUtil.abs(destY - hoover.posY) < nearY << 16;
          // Within 1/30 of the screen on both axes, the hoover snaps onto the point and sucks for
          // suckDuration ms.
          if (closeX && closeY) {
            hoover.posX = destX;
            hoover.posY = destY;
            this.suckTimer = this.suckDuration;
            this.hooverState = 2;
            hoover.mainAnim.play("hooversuck");
            hoover.speed = 0;
          } else {
            int step = this.screenWidth * 18 / 100;
            hoover.speed = 0;
            // Speed is a share of screen width per second: at width 240, step is 43, and a 50 ms
            // frame adds velX * 2150 / 1000, about 2.15 pixels for a velX of 65536.
            hoover.posX += hoover.velX * (step * elapsed) / 1000;
            hoover.posY += hoover.velY * (step * elapsed) / 1000;
          }
        }

        if (this.hooverState == 2) {
          this.suckTimer -= elapsed;
          if (this.suckTimer < 0) {
            // The caught actor starts draining through 0x10 and loses 0x10000, 0x200 and 0x100, so
            // findTarget skips it and its overlay frames stop.
            this.target.typeFlags |= 0x10;
            this.target.typeFlags &= ~0x10300;
            Actor caught = this.target;
            Actor drop;
            if ((drop = this.findInactive(this.fallingItems, 0)) != null && caught != null && this.prepareEntity(drop)) {
              int frame = 16 + caught.kind * 3 + 1;
              drop.active = true;
              drop.posX = caught.posX + (this.sheet.frameX(0, frame, false) - this.pointerSprite.frameWidth(0) / 2 << 16);
              drop.posY = caught.posY + (this.sheet.frameY(0, frame) - this.pointerSprite.frameHeight(0) / 2 << 16);
              drop.velX = 0;
              drop.velY = 65536;
              drop.stateFlags = 8;
            }

            this.target = null;
            this.hasCaptured = true;
            this.hooverState = 3;
            // After a grab the hoover heads for the screen centre. It waits releaseDelay ms before
            // looking for a new target.
            moveActor(hoover, this.screenWidth / 2 - (hoover.posX >> 16), this.screenHeight / 2 - (hoover.posY >> 16));
            hoover.stateFlags |= 2;
            hoover.speed = this.screenWidth * (18 + this.difficulty) / 100;
            this.lastGrab = time;
            this.releaseTime = time + this.releaseDelay;
          }
        }

        if (this.hooverState == 3 && this.releaseTime < time && this.findTarget()) {
          this.hooverState = 1;
          hoover.stateFlags &= ~3;
        }

        for (int i = 5; i < this.actors.length; ++i) {
          // Actors dropped in by resetLevel keep 0x1000 and halt once they pass 10% of the screen
          // height.
          if (this.actors[i].active && this.actors[i].kind == 0 && (this.actors[i].typeFlags & 0x1000) != 0) {
            int top = this.screenHeight * 10 / 100;
            if (this.actors[i].posY >> 16 > top) {
              this.actors[i].speed = 0;
            }
          }
        }
      }

      if (this.actors[2].effectId != -1) {
        if (!this.actors[2].active) {
          this.effects.releaseSlot(this.actors[2].effectId);
          this.actors[2].effectId = -1;
        } else {
          // Effects take y measured up from the screen bottom in 16.16, so the sprite's lower edge
          // is mirrored against screenHeight << 16.
          this.effects.setPosition(
              this.actors[2].effectId,
              this.actors[2].posX,
              (this.screenHeight << 16) - (this.actors[2].posY + (this.actors[2].frameH - this.actors[2].offsetY << 16)));
        }
      }

      int drainCount = 0;

      for (int i = 5; i < this.actors.length; ++i) {
        if (this.actors[i].active) {
          if ((this.actors[i].typeFlags & 0x10) != 0) {
            ++drainCount;
          }

          if ((this.actors[i].typeFlags & 8) != 0) {
            ++drainCount;
          }

          // When this timer runs out, a plain actor (typeFlags exactly 1) enters waiting state 2,
          // 4 or 6 with 0x10000. On the next expiry, bit 2 becomes 0x10 and bit 4 becomes 8.
          if (this.actors[i].timerA != -1L && this.actors[i].timerA < now) {
            if (this.actors[i].typeFlags == 1) {
              if (this.actors[i].kind == 1) {
                this.applyStateFlags(this.actors[i], 6);
                this.actors[i].typeFlags = 65542;
              }

              if (this.actors[i].kind == 2) {
                this.applyStateFlags(this.actors[i], 4);
                this.actors[i].typeFlags = 65540;
              }

              if (this.actors[i].kind == 0) {
                this.applyStateFlags(this.actors[i], 2);
                this.actors[i].typeFlags = 65538;
              }
            } else {
              boolean changed = false;
              if ((this.actors[i].typeFlags & 2) != 0) {
                this.applyStateFlags(this.actors[i], 16);
                this.actors[i].typeFlags |= 0x10;
                changed = true;
              }

              if ((this.actors[i].typeFlags & 4) != 0) {
                this.applyStateFlags(this.actors[i], 8);
                this.actors[i].typeFlags |= 8;
                changed = true;
              }

              if (changed) {
                this.actors[i].typeFlags &= ~0x10006;
                int[] angles = new int[3];
                if ((this.actors[i].typeFlags & 0x10) != 0) {
                  angles[0] = 270;
                  angles[1] = 180;
                  angles[2] = 270;
                } else {
                  angles[0] = 0;
                  angles[1] = 360;
                  angles[2] = 270;
                }

                int spread = MathUtil.random(90) - 45;
                // Degrees plus a spread of -45..44 are scaled to a 256-step circle: 270 degrees
                // with no spread gives 270 * 256 / 360 = 192. The table is indexed by kind, so
                // only kinds 0 to 2 may reach here.
                int angle = (angles[this.actors[i].kind] + spread << 8) / 360;
                this.actors[i].velX = MathUtil.cos(angle);
                this.actors[i].velY = MathUtil.sin(angle);
              }
            }
          }
        }
      }

      // Each active regular actor drains 75 energy per second for its 0x10 bit and 75 more for its
      // 8 bit. Multiplying before dividing keeps short frames from rounding to zero: two counts
      // over 50 ms take 2 * 75 * 50 / 1000 = 7.
      this.energy -= drainCount * 75 * elapsed / 1000;
      this.updateMotion();
      if (this.hitCount > GameScreen.bestScores[GameScreen.currentLevel]) {
        this.levelDone = true;
      }

      if (this.energy <= 0 && this.phase != 4) {
        this.energy = 0;
        this.gameOver();
      }

      // -1 means the box animation is playing. When tick reports it done, the next one is due 35 s
      // later, and none starts while mode is 2.
      if (this.ufoTimer == -1L) {
        if (this.boxAnimator.tick(false)) {
          this.ufoTimer = now + 35000L;
          break;
        }
      } else if (this.ufoTimer < now && this.mode != 2) {
        String[] ufoAnims = new String[]{"ufo1", "ufo2"};
        this.boxAnimator.play(ufoAnims[MathUtil.random(ufoAnims.length)]);
        this.boxAnimator.stop();
        this.ufoTimer = -1L;
      }

      return;
    case 2:
      this.display.refresh();
      break;
    case 3:
      this.updateOverlay();
      return;
    case 4:
      this.updateGameOver();
      return;
    default:
      break;
    }
  }

  private void applyStateFlags(Actor actor, int flags) {
    // Speeds are percentages of screen width raised by difficulty: at width 240 and difficulty 10,
    // bit 1 gives 240 * 18 / 100 = 43.
    if ((flags & 1) != 0) {
      actor.timerA = -1L;
      actor.speed = this.screenWidth * (8 + this.difficulty) / 100;
    }

    // Bits 2 and 4 start a 2 s wait that updateGame turns into the 0x10 or 8 state.
    if ((flags & 6) != 0) {
      actor.timerA = GameScreen.deleteLastChar() + 2000L;
      actor.speed = this.screenWidth * (0 + this.difficulty) / 100;
    }

    if ((flags & 0x18) != 0) {
      if (actor.mainAnim != null) {
        actor.mainAnim.stop();
      }

      if (actor.extraAnim != null) {
        actor.extraAnim.stop();
      }

      actor.timerA = -1L;
      actor.speed = this.screenWidth * (30 + this.difficulty) / 100;
    }

    // Scoring reads the actor's current typeFlags, so callers must clear its 0x18 and 6 bits
    // before passing 0x100 or 0x200.
    if ((flags & 0x300) != 0 && (actor.typeFlags & 0x18) == 0 && (actor.typeFlags & 6) == 0) {
      actor.timerA = -1L;
      actor.speed = this.screenWidth * (18 + this.difficulty) / 100;
      actor.stateFlags &= ~1;
      actor.stateFlags &= ~2;
      if (this.mode != 2) {
        ++this.missCount;
      }

      ++this.hitCount;
      this.sendEvent(64, null, null);
      // Outside fast mode, reaching milestone sends input 1024 once and zeroes milestone. In fast
      // mode, a non-zero milestone rises by one per hit.
      if (!this.fastMode) {
        if (this.hitCount == this.milestone) {
          GameScreen.updateSecondaryInput(1024);
          this.milestone = 0;
          return;
        }
      } else if (this.milestone != 0) {
        ++this.milestone;
      }
    }
  }

  protected final void resetLevel() {
    this.hooverState = 0;
    this.hasCaptured = false;
    int top = this.screenHeight / 8;

    for (int i = 0; i < 4; ++i) {
      Actor actor;
      if ((actor = this.findInactive(this.actors, 5)) != null) {
        // Four actors enter at 1/5 to 4/5 of the width, one eighth of the height above the screen,
        // moving straight down.
        this.placeEntity(actor, 0, this.screenWidth * (i + 1) / 5 << 16, -top << 16, 0, 65536);
        actor.speed = this.screenWidth * (8 + this.difficulty) / 100;
        this.nextSpawnTime = GameScreen.deleteLastChar() + this.spawnInterval;
        // 70400 is 0x11300: 0x1000 holds the actor in place, 0x200 and 0x100 show both overlays,
        // and 0x10000 selects the alternate frame.
        actor.typeFlags = 70400;
      }
    }

    this.spawnFromEdge(this.actors[2], 5, 5, 0);
    this.actors[2].slot = this.maxGrabs;
    this.actors[2].speed = this.screenWidth * (18 + this.difficulty) / 100;
  }

  protected final void nextWave() {
    for (int i = 5; i < this.actors.length; ++i) {
      this.actors[i].typeFlags &= ~0x1000;
      this.applyStateFlags(this.actors[i], this.actors[i].typeFlags);
      moveActor(this.actors[i], MathUtil.random(65536), MathUtil.random(65536));
    }

    // Per wave: difficulty rises by 5 up to 30, and spawnInterval goes 10000, 7000, then 5000.
    // suckDelay drops by 2000 to no less than 3000, and suckDuration and releaseDelay by 500 to no
    // less than 1000. maxGrabs rises by 5 up to 40.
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

    this.updateDifficulty();
    // Input 32768 is sent only after a wave in which nothing was captured, since resetLevel clears
    // hasCaptured.
    if (!this.hasCaptured) {
      GameScreen.updateSecondaryInput(32768);
    }
  }

  protected final void onEntityFreed(Actor actor, boolean flag) {
    // A freed hoover stays active and falls straight down, and hooverState 4 ends the grab cycle.
    // timerB -1 keeps it shaking.
    if ((actor.typeFlags & 0x8000) != 0) {
      this.dropTarget();
      actor.timerB = -1L;
      actor.slot = -1;
      actor.active = true;
      actor.stateFlags = 4;
      actor.speed = this.screenWidth * (18 + this.difficulty) / 100;
      actor.velY = 65536;
      this.hooverState = 4;
    }

    super.onEntityFreed(actor, flag);
  }

  protected final int handleCollision(Actor shot, Actor source, Actor struck, boolean direct) {
    if (direct) {
      long now = GameScreen.deleteLastChar();
      if ((struck.typeFlags & 0x800) != 0) {
        struck.active = false;
        this.bossTimer = now + 350000L;
        this.bonusLevel = 50;
        this.bonusEnd = now + 15000L;
        ++this.sparkCount;
      }

      if ((struck.typeFlags & 0x400) != 0) {
        this.energy += 2000;
        if (this.energy > 10000) {
          this.energy = 10000;
        }

        this.bonusTimer = now + 180000L;
        struck.active = false;
      }

      if ((struck.typeFlags & 0x4000) != 0) {
        this.gaugeActive = true;
        this.blueSparkTime = now + 20000L;
        this.shootingStarTime = now + 60000L;
        struck.active = false;
        int slot;
        // No effect starts when all ten effectIds are taken or allocSlot returns -1.
        if ((slot = BaseScene.findFreeSlot(this.effectIds)) > -1) {
          this.effectIds[slot] = this.effects.allocSlot();
          if (this.effectIds[slot] != -1) {
            this.effects.startEffect(this.effectIds[slot], 15, this.sparkGaugeWhite, startwinkleFrames);
            this.effects.setPosition(this.effectIds[slot], struck.posX, (this.screenHeight << 16) - struck.posY);
            this.effects.setParam(this.effectIds[slot], 3, 1500);
            this.effects.setParam(this.effectIds[slot], 4, 40 * this.screenHeight / 100);
            this.effects.addFlags(this.effectIds[slot], 1);
            this.effects.addFlags(this.effectIds[slot], 16);
            this.effects.addFlags(this.effectIds[slot], 4);
            this.effects.addFlags(this.effectIds[slot], 2);
          }
        }
      }

      if ((struck.typeFlags & 0x2000) != 0) {
        this.flyerSpawnTime = now + 140000L;
        this.smokeEnd = now + 15000L;
        struck.active = false;
        this.smokeActive = true;
        int slot;
        if ((slot = BaseScene.findFreeSlot(this.effectIds)) > -1) {
          this.effectIds[slot] = this.effects.allocSlot();
          if (this.effectIds[slot] != -1) {
            this.effects.startEffect(this.effectIds[slot], 15, this.sparkGaugeBlue, bluesparkFrames);
            this.effects.setPosition(this.effectIds[slot], struck.posX, (this.screenHeight << 16) - struck.posY);
            this.effects.setParam(this.effectIds[slot], 3, 1500);
            this.effects.setParam(this.effectIds[slot], 4, 40 * this.screenHeight / 100);
            this.effects.addFlags(this.effectIds[slot], 16);
            this.effects.addFlags(this.effectIds[slot], 4);
            this.effects.addFlags(this.effectIds[slot], 2);
          }
        }
      }

      if ((struck.typeFlags & 0x1e) != 0) {
        // hit position relative to the sprite, in percent of its size
        int relX = (this.targetX - (struck.posX >> 16)) * 100 / (struck.widthFp >> 16);
        int relY = (this.targetY - (struck.posY >> 16)) * 100 / (struck.heightFp >> 16);
        // Kind 0 hit in its lower half, or kind 1 in its right half, takes the 0x200 branch. Other
        // kind 1 hits and kind 2 hits on its left half take 0x100.
        if (struck.kind == 0 && relY > 50 || struck.kind == 1 && relX > 50) {
          if ((struck.typeFlags & 0x12) != 0) {
            struck.typeFlags &= ~0x10;
            struck.typeFlags &= ~2;
            // The 0x10 and 2 bits are cleared first because applyStateFlags only scores a 0x300
            // hit while the actor's own 0x18 and 6 bits are clear.
            this.applyStateFlags(struck, 512);
            struck.typeFlags |= 0x200;
          }
        } else if ((struck.kind == 1 || struck.kind == 2 && relX < 50) && (struck.typeFlags & 0xc) != 0) {
          struck.typeFlags &= ~8;
          struck.typeFlags &= ~4;
          this.applyStateFlags(struck, 256);
          struck.typeFlags |= 0x100;
          this.sendEvent(64, null, null);
        }
      }

      // Knock-on applies only without stateFlags bit 2 and without 0x8000 or 0x1000. The actor
      // takes the shot's heading and gains 1/8 of its speed, capped at (35 + difficulty)% of
      // screen width.
      if ((struck.stateFlags & 2) == 0 && (struck.typeFlags & 0x9000) == 0) {
        struck.velX = source.velX;
        struck.velY = source.velY;
        int maxSpeed = this.screenWidth * (35 + this.difficulty) / 100;
        struck.speed += source.speed / 8;
        if (struck.speed > maxSpeed) {
          struck.speed = maxSpeed;
        }
      }
    }

    // This runs for indirect hits too. A hoover whose timerB is -1 after onEntityFreed is skipped,
    // and an existing smoke effect only loses flag 2.
    if ((struck.typeFlags & 0x8000) != 0 && struck.timerB != -1L) {
      struck.timerB = GameScreen.deleteLastChar() + 500L;
      if (struck.effectId == -1) {
        struck.effectId = this.effects.allocSlot();
        if (struck.effectId != -1) {
          this.effects.startEffect(struck.effectId, 2, this.smokeGauge, smokeFrames);
          this.effects.setPosition(struck.effectId, struck.posX, (this.screenHeight << 16) - (struck.posY + (struck.frameH - struck.offsetY << 16)));
          this.effects.setParam(struck.effectId, 3, 1000);
        }
      } else {
        this.effects.removeFlags(struck.effectId, 2);
      }
    }

    // The shot is always spent, whatever it struck.
    shot.active = false;
    return 1;
  }

  protected final boolean shouldSkip(Actor actor, int x, int y) {
    return false;
  }
}
