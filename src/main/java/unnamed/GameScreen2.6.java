package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {
   private static boolean initialized = false;
   private int[] slots;
   private boolean dirty;
   private boolean paused;
   private Thread gameThread;
   private volatile int currentState;
   private boolean altLayout;
   private int counter;
   private String[] keys;
   private String[] texts;
   private int[] offsets;
   private Player player;
   private Object lock;
   private long timestamp;
   private char[][] textRows;
   private int width;
   private int height;
   private static int[] confirmKeys = {14, 5};
   private char[] statusText;
   private char[] pendingText;
   private int textStart;
   private int textEnd;
   private char[] inputText;
   private char[] editText;
   private boolean editing;
   private int cursor;
   private boolean shown;
   private short[] shortTable;
   private Menu currentMenu;
   private int screenId;
   private int gameMode;
   private char[][][] frameText;
   public DialogScreen overlay;
   private DialogScreen dialogBox;
   private int pendingScreen;
   private int[] lineWidths;
   private char[][] lineTexts;
   private Image background;
   private int animationStep;
   private int alpha;
   public static final int[] keyMap = {6, 9, 8, 15, 7, 4, 13, 12};
   private SpriteAnimator animMe;
   private SpriteAnimator animPf;
   private int cursorTick;
   private int combo;
   private int phase;
   private SpriteAnimator animBook;
   private long now;
   private long deadline;
   private int[] itemIds;
   private char[] hudText;
   private Image cachedImage;
   private char[] defaultStatusText;
   private char[] backText;
   private char[] labelC;
   private char[] altText;
   private char[] backText2;
   private Image backgroundImage2;

   private void updateScene(int elapsed, int scene) {
      GameState.refresh();
      switch(scene) {
      case 7:
         this.now = GameState.time();
         if(GameState.eventStep == 0 && !this.overlay.busy) {
            this.statusText = this.defaultStatusText;
            if(this.phase == 1) {
               if(GameState.canMove(15) || GameState.canMove(2)) {
                  // Switching to phase 2 requires bit 0x100, which is set only by the bonus path
                  // at step 27.
                  if((GameState.achievementFlags & 0x100) != 0) {
                     this.phase = 2;
                     // The phases swap flag bits: phase 2 clears 0x30 and sets 0x40, and line 122
                     // does the reverse.
                     GameState.achievementFlags = GameState.achievementFlags & ~0x30 | 0x40;
                     this.hudText = this.getPageChars(68);
                  }
               } else if(GameState.canMove(17) || GameState.canMove(4)) {
                  this.combo--;
                  if(this.combo < 0) {
                     // combo is clamped to 0..3 and does not wrap.
                     this.combo = 0;
                  }

                  this.cursorTick--;
                  if(this.cursorTick < 0) {
                     // cursorTick wraps within 0..7, the eight entries of keyMap and the low eight
                     // bits tested in unlockedMask.
                     this.cursorTick = 7;
                  }

                  this.hudText = this.buildHintText();
               } else if(GameState.canMove(18) || GameState.canMove(6)) {
                  this.combo++;
                  if(this.combo >= 3) {
                     this.combo = 3;
                  }

                  this.cursorTick++;
                  if(this.cursorTick >= 8) {
                     this.cursorTick = 0;
                  }

                  this.hudText = this.buildHintText();
               } else if(GameState.canMove(14) || GameState.canMove(5) || GameState.canMove(21)) {
                  // Only an entry whose bit is set in unlockedMask starts step 41. Otherwise
                  // message 48 is shown and the step stays 0.
                  int mask = 1 << this.cursorTick;
                  if((GameState.unlockedMask & mask) != 0) {
                     GameState.eventStep = 41;
                     this.pendingText = null;
                  } else {
                     this.overlay.addText(48, null);
                  }
               }

               // The enabled flag is consumed once. It is cleared here and the text is rebuilt a
               // single time.
               if(GameState.enabled) {
                  GameState.enabled = false;
                  this.hudText = this.buildHintText();
               }
            } else {
               if(GameState.canMove(16) || GameState.canMove(8)) {
                  this.phase = 1;
                  GameState.achievementFlags = GameState.achievementFlags & ~0x40 | 0x30;
                  this.hudText = this.buildHintText();
               } else if(GameState.canMove(14) || GameState.canMove(5) || GameState.canMove(21)) {
                  GameState.eventStep = 45;
               }

               if(GameState.enabled) {
                  GameState.enabled = false;
                  this.hudText = this.getPageChars(68);
               }
            }

            // If no HUD text is held, the hint for the current cursor entry is shown.
            if(this.hudText != null) {
               this.setCurrentText(this.hudText);
            } else {
               this.setCurrentText(this.buildHintText());
            }
         } else if(this.deadline < this.now && !this.overlay.busy) {
            this.statusText = null;
            // timed event sequence, advanced one step each time the deadline passes
            switch(GameState.eventStep) {
            case 1:
               this.hudText = null;
               this.deadline = this.now + 2000L;
               GameState.totalStars = 20;
               this.showMessage(8, false);
               GameState.energy = 15;
               GameState.progressPercent = 100;
               GameState.eventStep = 2;
               GameState.currentStatus = 0;
               GameState.setProgress(0, true);
               this.updateBackground();
               break;
            case 2:
               // The step repeats every frame until stepGauge reports true.
               if(stepGauge(elapsed)) {
                  this.deadline = this.now + 2000L;
                  GameState.setProgress(100, false);
                  GameState.eventStep = 3;
               }
               break;
            case 3:
               if(isGaugeSettled()) {
                  GameState.eventStep = 4;
                  this.deadline = this.now + 500L;
               }
               break;
            case 4:
               GameState.totalStars = 0;
               this.showMessage(8, false);
               GameState.eventStep = 5;
               this.deadline = this.now + 3000L;
               break;
            case 5:
               GameState.eventStep = 6;
               this.overlay.addText(65684, null);
               break;
            case 6:
               GameState.eventStep = 7;
               GameState.achievementFlags |= 3;
               this.deadline = this.now + 1500L;
               break;
            case 7:
               GameState.eventStep = 8;
               GameState.achievementFlags &= ~2;
               this.overlay.addText(65685, null);
               break;
            case 8:
               this.setCurrentText(this.buildHintText());
               this.overlay.setExpression(GameState.playerName, GameState.currentStatus);
               GameState.eventStep = 9;
               break;
            case 9:
               this.phase = 1;
               GameState.eventStep = 0;
               GameState.achievementFlags |= 0x1010;
               break;
            // This path jumps straight to step 24 and skips the gauge steps 20 to 23.
            case 19:
               this.hudText = null;
               GameState.totalStars = 15;
               this.showMessage(8, true);
               GameState.resetGauge();
               // Chained assignment: energy takes progressPercent, and that same value is passed
               // to setProgress.
               GameState.setProgress(GameState.energy = GameState.progressPercent, true);
               this.updateBackground();
               GameState.eventStep = 24;
               this.deadline = this.now + 1000L;
               break;
            case 20:
               this.deadline = this.now + 1000L;
               GameState.resetGauge();
               GameState.totalStars = 15;
               this.showMessage(8, true);
               GameState.achievementFlags &= ~0x2a0;
               GameState.eventStep = 21;
               break;
            case 21:
               if(stepGauge(elapsed)) {
                  GameState.eventStep = 22;
                  this.deadline = this.now + 1000L;
               }
               break;
            case 22:
               GameState.setProgress(GameState.progressTarget = GameState.energy, false);
               GameState.eventStep = 23;
               break;
            case 23:
               if(isGaugeSettled()) {
                  this.deadline = this.now + 500L;
                  GameState.eventStep = 24;
               }
               break;
            case 24:
               GameState.applyResult();
               this.showMessage(8, false);
               GameState.eventStep = 25;
               break;
            case 25:
               if(this.animMe.isFinished()) {
                  GameState.eventStep = 26;
               }
               break;
            case 26:
               if(GameState.newUnlocks != 0) {
                  GameState.unlockedMask |= GameState.newUnlocks;
                  GameState.achievementFlags |= 4;
                  // The deadline is extended only when something was unlocked, so bit 4 stays set
                  // for 2 seconds. Otherwise step 27 runs on the next frame.
                  this.deadline = this.now + 2000L;
               }

               GameState.eventStep = 27;
               break;
            case 27:
               GameState.achievementFlags &= ~4;
               GameState.newUnlocks = 0;
               // The bonus path runs only while bit 0x100 is clear. Once 0x100 is set, later runs
               // go to step 40.
               if((GameState.achievementFlags & 0x100) == 0 && GameState.hasBonus()) {
                  GameState.eventStep = 28;
                  GameState.achievementFlags |= 0x300;
                  this.deadline = this.now + 2000L;
                  break;
               }

               GameState.eventStep = 40;
               break;
            case 28:
               GameState.achievementFlags = GameState.achievementFlags & ~0x200 | 0xa0;
               GameState.eventStep = 29;
               this.overlay.addText(67, null);
               break;
            case 29:
               this.phase = 1;
               GameState.eventStep = 0;
               GameState.achievementFlags = GameState.achievementFlags & ~0x80 | 0x30;
               break;
            case 31:
               // This re-enters the sequence at step 27 after applying the result.
               GameState.applyResult();
               this.showMessage(8, true);
               GameState.eventStep = 27;
               break;
            case 35:
               this.deadline = this.now + 1000L;
               GameState.resetGauge();
               GameState.progressTarget = GameState.energy = GameState.progressPercent;
               GameState.totalStars = 15;
               this.showMessage(8, true);
               GameState.setProgress(GameState.progressTarget, false);
               GameState.eventStep = 36;
               break;
            case 36:
               GameState.applyResult();
               this.showMessage(8, true);
               // partyMode 2 and 3 pick status 5 and 6 with texts 44 and 45. Any other mode uses
               // status 4 and text 43.
               if(GameState.partyMode == 2) {
                  GameState.currentStatus = 5;
               } else if(GameState.partyMode == 3) {
                  GameState.currentStatus = 6;
               } else {
                  GameState.currentStatus = 4;
               }

               GameState.playerName = "party";
               this.overlay.setExpression(GameState.playerName, GameState.currentStatus);
               GameState.eventStep = 37;
               if(GameState.partyMode == 2) {
                  this.overlay.addText(44, null);
                  break;
               }

               if(GameState.partyMode == 3) {
                  this.overlay.addText(45, null);
                  break;
               }

               this.overlay.addText(43, null);
               break;
            case 37:
               this.setCurrentText(this.buildHintText());
               this.phase = 1;
               GameState.eventStep = 0;
               break;
            case 40:
               GameState.resetGauge();
               this.phase = 1;
               GameState.achievementFlags = GameState.achievementFlags & ~0x2c0 | 0x10;
               if((GameState.achievementFlags & 0x100) != 0) {
                  GameState.achievementFlags |= 0x20;
               }

               this.setCurrentText(this.buildHintText());
               GameState.eventStep = 0;
               break;
            case 41:
               GameState.achievementFlags = GameState.achievementFlags & ~0xc0 | 0x810;
               GameState.eventStep = 42;
               this.deadline = this.now + 1400L;
               break;
            case 42:
               GameState.eventStep = 0;
               this.overlay.setActive(false);
               GameState.playerName = "shocked";
               this.overlay.reset();
               GameState.selectedIndex = this.cursorTick;
               // cursorTick must be 0..7 here, since keyMap has 8 entries.
               GameState.isAtLimit(keyMap[this.cursorTick]);
               GameState.achievementFlags &= ~0x800;
               this.replaceTopState(9);
               break;
            case 45:
               // The level browser in scene 8 starts on the first keyMap entry.
               GameState.currentLevel = keyMap[0];
               GameState.achievementFlags = GameState.achievementFlags & ~0xf0 | 0x800;
               GameState.eventStep = 46;
               this.deadline = this.now + 1400L;
               break;
            case 46:
               // Step 47 is set before leaving, so it runs when scene 7 updates again.
               GameState.eventStep = 47;
               this.overlay.setActive(false);
               GameState.playerName = "shocked";
               this.overlay.reset();
               GameState.achievementFlags &= ~0x800;
               this.changeScene(8);
               break;
            case 47:
               GameState.eventStep = 0;
               GameState.achievementFlags = GameState.achievementFlags & ~0xb0 | 0x40;
               this.setCurrentText(this.getPageChars(68));
               break;
            default:
               break;
            }
         }

         // move the displayed value toward its target at 250 units per second
         int diff;
         if((diff = GameState.displayValue - GameState.targetValue) != 0) {
            // Integer division: 40 ms gives a step of 10. Frames under 4 ms give 0, so the value
            // does not move on those frames.
            int step = elapsed * 250 / 1000;
            if(diff < 0) {
               // The value is clamped so it never overshoots the target in either direction.
               if((GameState.displayValue += step) > GameState.targetValue) {
                  GameState.displayValue = GameState.targetValue;
               }
            } else if((GameState.displayValue -= step) < GameState.targetValue) {
               GameState.displayValue = GameState.targetValue;
            }

            this.updateBackground();
         }

         this.animMe.update(true);
         this.animPf.update(true);
         this.animBook.update(false);
         this.dialogBox.tick();
         this.overlay.tick();
         this.overlay.update();
         break;
      case 8:
         int index = 0;

         // If currentLevel is not in keyMap, index stays 0.
         for(int i = 0; i < keyMap.length; ++i) {
            if(keyMap[i] == GameState.currentLevel) {
               index = i;
            }
         }

         if(this.isKeyDown(17) || this.isKeyDown(4)) {
            GameState.currentLevel = index - 1 < 0 ? keyMap[keyMap.length - 1] : keyMap[index - 1];
            this.changeScene(8);
         }

         // index is computed once per frame. If both directions are held, this later branch wins
         // and the level ends at index + 1.
         if(this.isKeyDown(18) || this.isKeyDown(6)) {
            GameState.currentLevel = index + 1 > keyMap.length - 1 ? keyMap[0] : keyMap[index + 1];
            this.changeScene(8);
         }

         if(GameState.bonusPending) {
            // currentLevel is a keyMap value and is used directly as the row index. Every text id
            // in the row is queued, then the flag is cleared so the row is queued only once.
            int[] texts = GameState.spriteTable()[GameState.currentLevel];

            for(int i = 0; i < texts.length; ++i) {
               this.dialogBox.addText(texts[i], null);
            }

            GameState.bonusPending = false;
         }
         break;
      case 12:
         // In scene 12, alpha mirrors the menu's current selection each frame.
         this.alpha = this.currentMenu.getSelection();
         break;
      case 13:
         if(this.isKeyDown(17) || this.isKeyDown(4)) {
            // alpha wraps within 0..17: left from 0 goes to 17, and right from 17 goes to 0.
            this.alpha = this.alpha - 1 < 0 ? 17 : this.alpha - 1;
            this.changeScene(13);
         }

         if(!this.isKeyDown(18) && !this.isKeyDown(6)) {
            break;
         }

         this.alpha = (this.alpha + 1) % 18;
         this.changeScene(13);
         break;
      default:
         break;
      }

      // These two calls run for every scene, including unknown ones.
      this.dialogBox.update();
      this.clearScene();
   }

   private final char[][] buildCounterLines() {
      char[][] args = new char[1][];
      // The single argument is animationStep as decimal digits. altLayout selects page 65644 or
      // 65643.
      args[0] = Integer.toString(this.animationStep).toCharArray();
      return this.wrapText(this.getPageChars(this.altLayout ? 65644 : 65643), args, 1025, 1, -1);
   }

   private Menu buildMenu(int id, int param) {
      Menu menu = null;
      switch(id) {
      case 20:
      case 50:
         char[] title = this.getPageChars(7);
         this.initScene(id, 65537, title, this.labelC, -2, this.backText, param);
         this.addTextRecord(id, 0, this.getPageChars(11), null, 21);
         this.addTextRecord(id, 1, this.getPageChars(12), null, 22);
         // Ids 20 and 50 share this layout, and only id 20 gets the third record.
         if(id == 20) {
            this.addTextRecord(id, 2, this.getPageChars(65653), null, 23);
         }

         menu = this.finishScene();
         break;
      case 21:
         menu = this.buildOptionMenu(id, 65792, 11, 13, null, param);
         break;
      case 22:
         char[][] params = new char[2][];
         params[0] = this.altText;
         menu = this.buildOptionMenu(id, 65792, 12, 15, params, param);
         break;
      default:
         break;
      }

      // Unknown ids return null.
      return menu;
   }

   private Menu buildOptionMenu(int id, int param, int key, int select, char[][] params, int panelType) {
      Menu menu;
      // When the requested panel is already current, the existing menu is reused and only its
      // footer changes.
      if(panelType == id) {
         menu = this.currentMenu;
         if(this.isSpriteReady()) {
            menu.setFooter(null, -3);
         } else {
            menu.setFooter(this.backText2, -2);
         }
      } else {
         char[] title = this.getPageChars(key);
         this.initScene(id, param, title, this.backText2, -2, this.backText, panelType);
         this.addTextRecord(id, 0, this.getPageChars(select), params, -1);
         menu = this.finishScene();
      }

      return menu;
   }

   private Menu buildListMenu(int id, char[] a2, int a3, char[] a4, int a5) {
      this.initScene(id, 65664, this.getPageChars(102), a2, -2, a4, a5);
      int n;
      // The count stops at the first null, so entries after a gap are never listed. lineTexts
      // needs at least 10 slots.
      for(n = 0; n < 10; ++n) {
         if(this.lineTexts[n] == null) {
            break;
         }
      }

      for(int i = 0; i < n; ++i) {
         char[] line = this.lineTexts[i];
         // Ranks start at 1, matching the 1-based rank returned by insertLine.
         this.addTextRecord(id, i + 1, this.formatLine(i + 1, line, this.lineWidths[i]), null, -1);
      }

      return this.finishScene();
   }

   private void clearCachedImages() {
      this.frameText[1] = null;
      this.cachedImage = null;
      this.resetScene();
   }

   private void handleCommand(int id) {
      switch(id) {
      case 3:
         this.background = null;
         this.changeScene(5);
         return;
      case 5:
         this.backgroundImage2 = null;
         this.cachedImage = null;
         if(this.checkUpgraded()) {
            this.changeScene(7);
            return;
         }

         this.changeScene(6);
         return;
      case 25:
         return;
      default:
         // Command 30 acts only while an event is pending. pendingScreen 31 handles the key action
         // and then falls through to the return.
         if(this.hasPendingEvent()) {
            switch(id) {
            case 30:
               this.resetController();
               switch(this.pendingScreen) {
               case 31:
                  this.handleKeyAction(-1, -1);
                  break;
               case 33:
               case 34:
                  this.showDialog(-1, (String)null, -1);
                  return;
               case 38:
                  this.changeScene(40);
                  return;
               case 42:
                  this.changeScene(41);
                  return;
               case 45:
                  this.changeScene(46);
                  return;
               case 51:
                  this.changeScene(52);
                  return;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }

         return;
      }
   }

   private void repeatScreen() {
      this.changeScene(this.screenId);
   }

   private final void clearSelection() {
      // In gameMode 2, screens 33 and 34 toggle into each other. Other screens are left unchanged.
      if(this.gameMode == 2) {
         if(this.screenId == 33) {
            this.changeScene(34);
            return;
         }

         if(this.screenId == 34) {
            this.changeScene(33);
         }
      }
   }

   // inserts an entry before the first lower value; returns its 1-based rank or -1
   private int insertLine(char[] a, int a2) {
      int i = 0;
      while(true) {
         if(i >= this.lineWidths.length) {
            return -1;
         }

         // Strict comparison means an equal value goes after existing equal entries. A value no
         // higher than any stored one returns -1 and changes nothing.
         if(a2 > this.lineWidths[i]) {
            break;
         }

         i++;
      }

      // Shifting by length - i - 1 drops the last entry. For example, widths {50,30,10} with 40
      // inserted become {50,40,30}, the call returns 2, and 10 is lost.
      System.arraycopy(this.lineTexts, i, this.lineTexts, i + 1, this.lineTexts.length - i - 1);
      System.arraycopy(this.lineWidths, i, this.lineWidths, i + 1, this.lineWidths.length - i - 1);
      this.lineTexts[i] = a;
      this.lineWidths[i] = a2;
      return i + 1;
   }

   private char[] formatLine(int a, char[] a2, int a3) {
      StringBuffer sb = new StringBuffer();
      sb.append(a);
      sb.append(this.getPageChars(65736));
      sb.append(" ");
      // names longer than 6 characters are cut and get a suffix
      StringBuffer name = new StringBuffer();
      // An empty name adds nothing. A null name throws NullPointerException at the length check.
      if(a2.length > 6) {
         name.append(a2, 0, 6);
         name.append(this.getPageChars(103));
      } else if(a2.length > 0) {
         name.append(a2, 0, a2.length);
      }

      sb.append(name.toString().toCharArray());
      sb.append(" ");
      sb.append(":");
      sb.append(" ");
      sb.append(a3);
      return sb.toString().toCharArray();
   }

   private static int mapKeyToAction(int a) {
      // MathUtil.keyIndex must return 0..17, the table size; any other index throws
      // ArrayIndexOutOfBoundsException.
      return (new int[]{23, 25, 29, 20, 21, 22, 17, 18, 19, 24, 16, 33, 26, 27, 28, 30, 31, 32})[MathUtil.keyIndex(a)];
   }

   public final void resetState() {
      this.showMessage(8, true);
      this.cursorTick = GameState.selectedIndex;
      this.combo = 0;
      this.phase = 0;
      // Setting the deadline to now lets the first pending step run without waiting.
      this.deadline = this.now;
   }

   private char[] buildHintText() {
      int mask = 1 << this.cursorTick;
      char[] text;
      if((GameState.unlockedMask & mask) != 0) {
         int item = keyMap[this.cursorTick];
         text = this.getPageChars(this.itemIds[item]);
      } else {
         // Locked entries show page 47 instead of the item's own text.
         text = this.getPageChars(47);
      }

      return text;
   }
}
