package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// This file holds one section of a larger screen class. The section covers the state
// machine that reacts to commands, the online service callbacks, the label helpers and
// the loading of text pages.
public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {
   private static boolean initialized = false;
   private int[] codeBuffer;
   private boolean dirty;
   private boolean paused;
   private volatile boolean running;
   private Thread gameThread;
   private volatile int currentState;
   private boolean altLayout;
   private int extraCount;
   private int elapsedTicks;
   private String[] menuLabels;
   private String[] soundTypes;
   private int[] offsets;
   private Player player;
   private Object lock;
   private long time;
   private char[][] textLines;
   private int cursorRow;
   private int cursor;
   private TextRenderer font2;
   private static int[] fireKeyCodes = {18, 6};
   private char[] statusText;
   private char[] hintText;
   private int level;
   private int playingIndex;
   private char[][] keyTable;
   private char[] altKeyTable;
   private int cursorPos;
   private boolean inputDirty;
   private int framePosition;
   private char[] inputText;
   private Menu currentMenu;
   private Menu activeCursor;
   private int screenId;
   private long lastTick;
   private char[] cachedText;
   private boolean autoPlay;
   private InputHandler inputHandler;
   private Listener listener;
   private char[] bufferChars;
   private int bufferLength;
   private Displayable2 displayable;
   private String[] itemNames;
   private int levelNumber;
   private int focusIndex;
   private int gameMode;
   private boolean showHints;
   private int focusIndex2;
   private char[][] hintLines;
   private char[] langOffsets;
   private char[][][] frameText;
   public boolean keysHeld;
   private char[] hintText2;
   private char[] hintTextAlt;
   public DialogScreen overlay;
   private int difficulty;
   private int menuPhase;
   private int defaultState;
   private int cursorIndex;
   public static final int[] keyMap = {6, 9, 8, 15, 7, 4, 13, 12};
   private char[] extraText;

   // -3 does nothing, -1 runs the command bound to the current screen, any other value is a scene id
   private void processState() {
      int action;
      // The action comes from the current menu's data 3, indexed by its third index.
      if ((action = ((int[]) this.currentMenu.getData(3))[this.currentMenu.getIndices()[2]]) != -3) {
         if (action == -1) {
            Menu menu = this.currentMenu;
            int command = this.screenId;
            int phase;
            // Phases 5 and 6 share one command table, phase 7 has its own, and phase 12 just pops
            // the state.
            if ((phase = this.getPhase()) == 5 || phase == 6) {
               int selection = menu.getSelectedIndex();
               switch(command) {
               case 0:
                  if (!this.hasMultipleSections()) {
                     return;
                  }

                  this.launchSection(selection);
                  this.isAtLimit(-1);
                  this.replaceTopState(11);
                  return;
               case 1:
                  // Selection 0 turns sound on and also counts one more retry.
                  this.setSoundEnabled(selection == 0);
                  if (selection == 0) {
                     ++GameScreen.totalRetries;
                  }

                  // The online branch runs only when both the save and the limit check succeed.
                  // Otherwise scene 29 is shown.
                  if (this.saveGame(-1) && this.isAtLimit(-1)) {
                     if (this.hasPendingEvent()) {
                        // With no stored name, the service is asked for one first, and the answer
                        // comes back before scene 31.
                        if (this.buildLabel(false) == null || this.buildLabel(false).length == 0) {
                           this.applyOffset(31, 36);
                           this.inputHandler.fetchUserName(this.listener);
                           return;
                        }

                        this.changeScene(31);
                        return;
                     }

                     this.changeScene(5);
                     return;
                  }

                  this.changeScene(29);
                  return;
               case 3:
               case 5:
                  this.handleCommand(command);
                  return;
               case 6:
                  if (selection == 0) {
                     this.replaceTopState(9);
                     return;
                  }

                  if (selection == 3) {
                     if (this.hasPendingEvent() && !this.autoPlay) {
                        this.extraText = this.buildLabel(false);
                        this.replaceTopState(9);
                        return;
                     }

                     this.changeScene(28);
                     return;
                  }

                  if (selection == 1) {
                     this.replaceTopState(9);
                     return;
                  }
                  break;
               case 7:
                  this.replaceTopState(9);
                  return;
               case 11:
                  if (this.hasMultipleSections() && selection == 0) {
                     this.changeScene(26);
                     return;
                  }

                  if (selection == 1) {
                     // This passes the inverse of altLayout. When altLayout is then true, the
                     // cursor goes back to 0,0, and the scene is shown again.
                     this.setSoundEnabled(!this.altLayout);
                     this.isAtLimit(-1);
                     if (this.altLayout) {
                        this.moveCursor(0, 0);
                     }

                     this.changeScene(11);
                     return;
                  }
                  break;
               case 15:
                  // This clears input and resets high scores, then saves before returning to scene
                  // 6.
                  GameScreen.clearInput();
                  this.initHighScores();
                  this.saveGame(-1);
                  this.changeScene(6);
                  return;
               case 17:
               case 21:
               case 22:
               case 23:
                  this.advanceSprite();
                  this.changeScene(command);
                  return;
               case 19:
                  // While the sprite is not ready, it advances and the same scene shows again.
                  // Once it is ready, the cursor index is cleared and scene 6 follows.
                  if (!this.isSpriteReady()) {
                     this.advanceSprite();
                     this.changeScene(command);
                     return;
                  }

                  this.cursorIndex = -1;
                  this.changeScene(6);
                  return;
               case 26:
                  if (!this.hasMultipleSections()) {
                     return;
                  }

                  // Unlike command 0, this sets the global flag and replaces the top state with 10
                  // instead of 11.
                  GameScreen.enabled = true;
                  this.launchSection(selection);
                  this.replaceTopState(10);
                  this.isAtLimit(-1);
                  return;
               case 29:
                  if (this.hasPendingEvent()) {
                     if (this.buildLabel(false).length == 0) {
                        this.applyOffset(31, 36);
                        this.inputHandler.fetchUserName(this.listener);
                        return;
                     }

                     this.changeScene(31);
                     return;
                  }

                  this.changeScene(5);
                  return;
               // Commands not listed above act only while hasPendingEvent holds.
               default:
                  if (this.hasPendingEvent()) {
                     switch(command) {
                     case 31:
                        this.autoPlay = false;
                        this.changeScene(5);
                        return;
                     case 32:
                        if (selection == 0) {
                           this.changeScene(33);
                           return;
                        }

                        this.changeScene(5);
                        this.autoPlay = true;
                        return;
                     case 35:
                     case 36:
                     case 37:
                        this.changeScene(5);
                        return;
                     case 38:
                        // Any open session ends before the score goes out. Selection 0 submits 10
                        // and selection 3 submits 7.
                        this.flushPendingCommand();
                        this.difficulty = selection;
                        this.inputHandler.submitScore(10 - selection, null, this.listener);
                        this.applyOffset(38, 38);
                        return;
                     case 42:
                        this.advanceSprite();
                        this.changeScene(command);
                        return;
                     case 43:
                        if (selection == 1) {
                           this.changeScene(38);
                           return;
                        }

                        if (selection == 0) {
                           // Each online request below first ends the open session. It then parks
                           // the menu in scene 30 through applyOffset.
                           this.flushPendingCommand();
                           this.inputHandler.requestEntry("", 0, this.listener);
                           this.applyOffset(42, 43);
                           return;
                        }

                        if (selection == 3) {
                           this.flushPendingCommand();
                           this.inputHandler.requestStatus(this.listener);
                           this.applyOffset(3, 43);
                           return;
                        }

                        if (selection == 2) {
                           StringBuffer url;
                           (url = new StringBuffer()).append(((MIDlet) Main.instance).getAppProperty("PCS-Game-Lobby-URI"));
                           url.append(((MIDlet) Main.instance).getAppProperty("PCS-Game-Main"));
                           this.clearInput();
                           this.openUrl(url.toString());
                           return;
                        }
                        break;
                     case 52:
                     case 53:
                        // These commands are the reverse of 19: a ready sprite replaces the top
                        // state with 5.
                        if (this.isSpriteReady()) {
                           this.replaceTopState(5);
                           return;
                        }

                        this.advanceSprite();
                        this.changeScene(command);
                        return;
                     }
                  }
               }

            } else {
               if (phase == 7) {
                  int selection = menu.getSelectedIndex();
                  switch(command) {
                  case 21:
                  case 22:
                     this.advanceSprite();
                     this.changeScene(command);
                     break;
                  case 47:
                     // Selection 0 pops the state, selection 2 toggles as in command 11, and other
                     // selections do nothing.
                     if (selection == 0) {
                        this.popState();
                     } else if (selection == 2) {
                        this.setSoundEnabled(!this.altLayout);
                        this.isAtLimit(-1);
                        if (this.altLayout) {
                           this.moveCursor(0, 0);
                        }

                        this.changeScene(47);
                     }
                     break;
                  case 48:
                     // Both commands reset the scene and lower the cooldown. 48 then updates the
                     // scene, while 49 reloads resources and replaces the top state with 2.
                     this.resetScene();
                     this.decrementCooldown();
                     this.updateScene();
                     break;
                  case 49:
                     this.resetScene();
                     this.decrementCooldown();
                     this.loadResources();
                     this.replaceTopState(2);
                  }

               } else if (phase == 12) {
                  this.popState();
               }
            }
         } else {
            this.changeScene(action);
         }
      }
   }

   private void initInputHandler() {
      // The old handler is closed before the new one takes its place.
      this.inputHandler.close();
      this.inputHandler = new InputHandler();
   }

   private char[] buildLabel(boolean shorten) {
      // A null cachedText turns into an empty array, so this method never returns null.
      if (this.cachedText == null) {
         this.cachedText = new char[0];
      }

      char[] label = this.cachedText;
      // A label longer than 12 keeps its first 9 characters and ends in "...". A 15-character name
      // therefore becomes 12 characters. A shorter label is cachedText itself, not a copy.
      if (shorten && label.length > 12) {
         label = new char[12];
         System.arraycopy(this.cachedText, 0, label, 0, 12);
         System.arraycopy("...".toCharArray(), 0, label, 9, 3);
      }

      return label;
   }

   public final void setDisplayable(int id, Displayable2 target, String text, int value) {
      this.displayable = target;
      this.changeScene(this.menuPhase);
   }

   public final void openMenu(int id) {
      this.changeScene(41);
   }

   private void onKeyAction(int value) {
      // levelNumber -1 means no session is open. If one is open, the new value waits in
      // focusIndex, and showPrompt starts it once the current session calls back.
      if (this.levelNumber != -1) {
         this.focusIndex = value;
         this.inputHandler.startSession(this.levelNumber, "", GameScreen.getSpriteFrame(), this.listener);
      } else {
         this.levelNumber = value;
         this.inputHandler.startSession(value, "", GameScreen.getSpriteFrame(), this.listener);
      }
   }

   public final void clearSavedIndex(int id, int code, String text) {
      this.levelNumber = -1;
   }

   public final void showPrompt(int id, int code, String text) {
      // A queued focusIndex becomes the active level and its session starts. Otherwise the level
      // is cleared and the prompt text shows in scene 53.
      if (this.focusIndex != -1) {
         this.levelNumber = this.focusIndex;
         this.focusIndex = -1;
         this.inputHandler.startSession(this.levelNumber, "", GameScreen.getSpriteFrame(), this.listener);
      } else {
         this.levelNumber = -1;
         this.bufferChars = null;
         if (text != null) {
            this.bufferChars = text.toCharArray();
         } else {
            this.bufferChars = null;
         }

         this.changeScene(53);
      }
   }

   public final void showTextInput(int id) {
      this.changeScene(52);
   }

   public final void setTitleAndShow(int id, String name) {
      this.cachedText = name.toCharArray();
      this.isAtLimit(-1);
      this.saveGame(-1);
      this.changeScene(31);
   }

   public final void handleKeyAction(int id, int code) {
      // Code -40 leads to scene 32. Any other code shows scene 36 with autoPlay on.
      if (code == -40) {
         this.changeScene(32);
      } else {
         this.changeScene(36);
         this.autoPlay = true;
      }
   }

   public final void setSize(int id, int code) {
      this.changeScene(39);
   }

   public final void openListScreen(int id) {
      this.changeScene(40);
   }

   public final void showOptions(int id, String[] entries) {
      // An empty list shows scene 44, and a non-empty one is stored for scene 45.
      if (entries.length == 0) {
         this.changeScene(44);
      } else {
         this.itemNames = entries;
         this.changeScene(45);
      }
   }

   public final void openHelp(int id) {
      this.changeScene(46);
   }

   public final void showTextBox(int id, String title, String message) {
      // The label takes the inputText array itself and is saved before the message is shown.
      this.cachedText = this.inputText;
      this.isAtLimit(-1);
      this.saveGame(-1);
      this.bufferChars = message.toCharArray();
      this.changeScene(37);
      this.autoPlay = false;
   }

   public final void showDialog(int id, String text, int length) {
      this.bufferLength = length;
      // A null text becomes an empty buffer.
      this.bufferChars = text == null ? "".toCharArray() : text.toCharArray();
      this.changeScene(35);
   }

   public final void setStatusText(String text) {
      // The game saves only when the text differs from the current label.
      if (text != null && !(new String(this.buildLabel(false))).equals(text)) {
         this.cachedText = text.toCharArray();
         this.saveGame(-1);
      }

   }

   private boolean hasPendingEvent() {
      // This is true only with a positive gameMode while checkUpgraded is false.
      return this.gameMode > 0 && !this.checkUpgraded();
   }

   private boolean checkUpgraded() {
      if (this.showHints) {
         String key = "bce_isUpgraded";
         "bce_isUpgraded".length();
         return true;
      }

      return false;
   }

   private void flushPendingCommand() {
      if (this.levelNumber != -1) {
         this.inputHandler.endSession(this.levelNumber, "", this.listener);
      }

   }

   private void loadPageText(int index) {
      char[][] page;
      if (this.langOffsets != null) {
         int language = this.focusIndex2 == -1 ? 0 : this.focusIndex2;
         // langOffsets holds two characters per language. Language 1 reads characters 2 and 3 of
         // it to build the file name. A focusIndex2 of -1 falls back to language 0.
         page = this.loadPage(new StringBuffer().append("/text_").append(new String(this.langOffsets, language * 2, 2)).append(".utf8").toString(), index);
      } else {
         page = this.loadPage("/text_.utf8", index);
      }

      if (this.frameText == null) {
         // The array is created on the first load and sized one less than codeBuffer, so
         // codeBuffer holds one more entry than there are pages. The page index must stay below
         // codeBuffer.length - 1.
         this.frameText = new char[this.codeBuffer == null ? 0 : this.codeBuffer.length - 1][][];
      }

      this.frameText[index] = page;
   }

   // The high 16 bits pick the page, the low 16 bits the text id within it
   public final char[] readText(int id) {
      // The page is the high half of the id. The text index is the low half minus
      // codeBuffer[page], the first id held on that page. So id 0x00020005 with codeBuffer[2]
      // equal to 3 gives line 2 of page 2. Any offset outside the page gives null.
      char[][] page = this.frameText[id >>> 16];
      char[] line = null;
      int offset;
      if (id >= 0 && (offset = (id & 0xffff) - this.codeBuffer[id >>> 16]) >= 0 && offset < page.length) {
         line = page[offset];
      }

      return line;
   }

   private void launchSection(int section) {
      this.focusIndex2 = section;
      // A section of -1, or no language table, selects the default.
      if (section != -1 && this.langOffsets != null) {
         SectionLauncher.select(Main.instance, new String(this.langOffsets, section * 2, 2));
      } else {
         SectionLauncher.selectDefault(Main.instance);
      }
   }

   private boolean hasMultipleSections() {
      // This counts as multiple sections only with more than one hintLines entry.
      return this.hintLines != null && this.hintLines.length > 1;
   }

   private boolean isNonDefaultSection() {
      // Mode 2 counts as the default section even when several exist.
      return this.hasMultipleSections() && this.gameMode != 2;
   }

   private int getSectionCount() {
      // A null hintLines counts as one section.
      return this.hintLines == null ? 1 : this.hintLines.length;
   }

   private void resetPageBuffer() {
      // Text page 2 is dropped before onExit runs.
      this.frameText[2] = null;
      this.onExit();
   }

   private void restoreBuffers() {
      this.hintText2 = this.statusText;
      this.hintTextAlt = this.hintText;
      GreenChallenge.a(1);
      GreenChallenge.a(0);
      this.pushState(7);
   }

   private void applyOffset(int phase, int state) {
      // This records the scene that setDisplayable moves to once the service replies. It then
      // shows scene 30 in the meantime.
      this.menuPhase = phase;
      this.defaultState = state;
      this.changeScene(30);
   }

}
