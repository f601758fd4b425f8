package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener
{
  private static boolean initialized;
  private int[] codeBuffer;
  private boolean dirty;
  private boolean paused;
  private volatile boolean running;
  private Thread gameThread;
  private volatile int currentState;
  private boolean altLayout;
  private int playingIndex;
  private String[] menuLabels;
  private int[] menuIds;
  private Player player;
  private Object lock;
  private long timestamp;
  private int elapsedTicks;
  private StringBuffer textBuffer;
  private char[] statusText;
  private char[] hintText;
  private int cursor;
  private char[][] keyTable;
  private char[] altKeyTable;
  private int optionCount;
  private int boxWidth;
  private char[] inputText;
  private char[] inputHint;
  private boolean wrapping;
  private short[] cellData;
  private int cellStride;
  private Menu currentMenu;
  private Menu activeCursor;
  private int screenId;
  private long lastTick;
  private long elapsedB;
  private boolean autoPlay;
  private char[] bufferChars;
  private int bufferLength;
  private Displayable2 displayable;
  private String[] itemNames;
  private int levelNumber;
  private int gameMode;
  private char[][] hintLines;
  public DialogScreen overlay;
  private DialogScreen dialogBox;
  private char[][] extraLines;
  private int difficulty;
  private int defaultState;
  private int cursorIndex;
  private int frameHeight;
  private boolean catalogAvailable;
  private int alpha;

  public static final int[] keyMap = new int[] { 6, 9, 8, 15, 7, 4, 13, 12 };

  private int freeHeight;

  private TextRenderer font;
  private Image cachedImage;
  private char[] labelA;
  private char[] backText;
  private char[] labelC;
  private char[] cancelText;
  private char[] exitText;
  private char[] aboutChars;
  private char[] altText2;
  private char[] confirmText;
  private char[] errorChars;
  private char[] backText2;
  private char[] extraText;

  private void changeScene(int newId)
  {
    int oldId = this.screenId;
    this.screenId = newId;

    // Both timers restart so the new screen's delays count from its own start.
    lastTick = 0L;
    elapsedB = 0L;

    Menu menu = null;
    int state = getPhase();
    Menu oldMenu = currentMenu;

    // In phases 1 to 7 and 9, an id with no case keeps the current menu, so the code after the
    // switch still has a menu to measure.
    switch (state) {
    case 1:
    case 2:
    case 3:
    case 4:
    case 5:
    case 6:
      menu = oldMenu;
      switch (newId) {
      case 0:
        if (hasMultipleSections()) {
          initScene(0, 1, null, this.labelC, -2, null, -3);
          // One row is added per section, so hintLines must hold at least getSectionCount()
          // entries.
          for (int i = 0; i < getSectionCount(); i++) {
            addTextRecord(0, i, this.hintLines[i], null, -1);
          }
          menu = finishScene(); } break;
      case 1:
        initScene(1, 1025, null, this.labelC, -2, null, -3);

        addTextRecord(1, 0, getPageChars(1), null, -1);
        addTextRecord(1, 1, getPageChars(2), null, -1);
        menu = finishScene();

        menu.setValue(6, getSectionLabels());
        // altLayout selects row 0 and the default layout selects row 1.
        menu.setSelection(altLayout ? 0 : 1);

        menu.setDelay(1000); break;
      case 3:
        initScene(3, 36896, null, null, -3, null, -3);
        addTextRecord(3, 0, getPageChars(65642), null, -1);
        menu = finishScene();
        menu.setDelay(600);
        menu.getAttributes()[5] = 2000;
        break;
      case 5:
        initScene(5, 6208, null, null, -3, null, -3);
        addTextRecord(5, 0, getPageChars(65642), null, -1);
        menu = finishScene();
        menu.setDelay(600);
        menu.getAttributes()[5] = 10000;
        moveCursor(0, 0); break;
      case 6: {
        initScene(6, 65537, getPageChars(65688), this.labelC, -2, this.aboutChars, 24);
        overlay.reset();
        overlay.refresh();

        addTextRecord(6, 1, getPageChars(65734), null, 7);

        // The extra row appears only when extraText is non-empty.
        boolean hasExtra = this.extraText.length != 0;
        if (hasExtra) {
          addTextRecord(6, 0, getPageChars(65686), null, -1);
        }
        // Row 43 is offered only with a pending event outside auto-play. Its label depends on mode
        // 2.
        if ((hasPendingEvent()) && (!autoPlay)) {
          if (gameMode == 2)
            addTextRecord(6, 43, getPageChars(65692), null, 43);
          else {
            addTextRecord(6, 43, getPageChars(65713), null, 43);
          }
        }
        addTextRecord(12, 5, getPageChars(65647), null, 12);

        if (isNonDefaultSection())
        {
          hasPendingEvent();
        }

        addTextRecord(6, 4, getPageChars(65648), null, 11);

        if (catalogAvailable) {
          addTextRecord(6, 6, getPageChars(65649), null, 16);
        }

        if (!hasPendingEvent()) {
          addTextRecord(6, 9, getPageChars(102), null, 18);
        }

        addTextRecord(6, 8, getPageChars(7), null, 20);

        addTextRecord(6, 10, getPageChars(8), null, 24);
        menu = finishScene();

        // Only a count above the last one seen triggers this branch. The stored count is updated
        // whatever the branch did, so each increase is handled once.
        int count = MessageStore.getCount();
        if (count > MessageStore.lastCount) {
          if ((!checkUpgraded()) && (hasPendingEvent())) {
            // In auto-play the new count becomes the level and the game is saved at once.
            // Otherwise the count goes to the cursor and the top state becomes 4.
            if (autoPlay) {
              levelNumber = count;
              saveGame(-1);
            } else {
              char[] txt = this.extraText;
              if (hasPendingEvent()) {
                this.cursorIndex = count;
              } else {
                // An empty or null text falls back to a fixed key for the lookup. A result of -1
                // means no entry, and then nothing is saved.
                if ((txt == null) || (txt.length == 0)) {
                  txt = "DEFAULT".toCharArray();
                }
                frameHeight = findEntry(txt, count);
                this.cursorIndex = count;
                if (frameHeight != -1) {
                  saveGame(-1);
                }
              }
              replaceTopState(4);
            }
          }
          MessageStore.lastCount = count;
        } } break;
      case 7:
        initScene(7, 0, null, this.labelC, -2, this.backText, 6);
        menu = finishScene(); break;
      case 8: {
        // skip to the next slot that holds a message
        while (MessageStore.getTitle(MessageStore.current) == null) {
          MessageStore.current = (MessageStore.current + 1) % 16;
        }
        char[] txt = MessageStore.getTitle(MessageStore.current);
        initScene(8, 2, txt, null, -3, this.backText, 7);
        addTextRecord(8, 0, MessageStore.getBody(MessageStore.current), null, -3);
        menu = finishScene(); } break;
      case 9:
        initScene(9, 0, null, null, -3, null, -3);
        menu = finishScene();
        break;
      case 10:
      case 14:
      case 25:
        break;
      case 11:
        initScene(11, 65537, getPageChars(65648), this.labelC, -2, this.backText, 6);

        if (isNonDefaultSection()) {
          addTextRecord(11, 0, getPageChars(65650), null, -1);
        }
        addTextRecord(11, 1, this.altLayout ? getPageChars(9) : getPageChars(10), null, -1);

        if (!checkUpgraded()) {
          addTextRecord(11, 2, getPageChars(65651), null, 15);
        }
        menu = finishScene();

        // Re-entering screen 11 from itself keeps the previously selected row, which is stored in
        // attribute 2.
        if (oldId == 11) {
          menu.setSelection(oldMenu.getAttributes()[2]);
        }
        break;
      case 12:
        initScene(12, 65537, getPageChars(65647), this.labelC, -2, this.backText, 6);
        // Row i stands for bit i. All rows open screen 13.
        for (int i = 0; i < 18; i++) {
          int mask = 1 << i;
          addTextRecord(12, i, getPageChars(mapKeyToAction(mask)), null, 13);
        }
        menu = finishScene(); break;
      case 13: {
        int mask = 1 << this.alpha;
        initScene(13, 65538, getPageChars(mapKeyToAction(mask)), null, -3, this.backText, 12);
        // The table has 18 entries indexed by the bit position of the mask, one per row of screen
        // 12. The value of alpha must therefore be 0 to 17.
        addTextRecord(13, 0, getPageChars(new int[] { 65673, 65675, 65679, 65670, 65671, 65672, 65667, 65668, 65669, 65674, 65666, 65683, 65676, 65677, 65678, 65680, 65681, 65682 }[MathUtil.bitIndex(mask)]), null, -3);
        menu = finishScene(); } break;
      case 15:
        initScene(15, 2, null, this.cancelText, -2, this.exitText, 11);
        addTextRecord(15, 0, getPageChars(65652), null, -1);
        menu = finishScene(); break;
      case 16:
        initScene(16, 2, null, this.cancelText, -1, this.exitText, 6);
        addTextRecord(16, 0, getPageChars(65656), null, -1);
        menu = finishScene(); break;
      case 17:
        // Refreshing the same screen keeps the existing menu and only switches the left command
        // according to isSpriteReady.
        if (oldId == newId) {
          menu = this.currentMenu;
          if (isSpriteReady())
            menu.setLeftCommand(null, -3);
          else
            menu.setLeftCommand(this.backText2, -2);
        } else {
          menu = buildListMenu(17, this.backText2, -2, this.backText, 6);
        }break;
      case 18:
        initScene(18, 65538, getPageChars(102), null, -3, this.backText, 6);
        addTextRecord(18, 0, MessageStore.getSummary(), null, -3);
        menu = finishScene(); break;
      case 19:
        if (oldId == newId) {
          menu = this.currentMenu;
          if (isSpriteReady())
            menu.setLeftCommand(this.labelA, -2);
          else
            menu.setLeftCommand(this.backText2, -2);
        } else {
          menu = buildListMenu(19, this.backText2, -2, null, -3);
        }break;
      case 20:
        menu = buildMenu(newId, 6); break;
      case 21:
      case 22:
        menu = buildMenu(newId, oldId); break;
      case 23: {
        char[][] txt = new char[3][];

        // Any missing application property falls back to placeholder text, so the about screen
        // always has three lines.
        String appProperty = ((MIDlet)MidletHolder.midlet).getAppProperty("MIDlet-Name");
        if (appProperty == null) {
          appProperty = "??";
        }
        txt[0] = appProperty.toCharArray();

        appProperty = ((MIDlet)MidletHolder.midlet).getAppProperty("MIDlet-Version");
        if (appProperty == null) {
          appProperty = "?.?.?";
        }
        txt[1] = appProperty.toCharArray();

        appProperty = ((MIDlet)MidletHolder.midlet).getAppProperty("MIDlet-Vendor");
        if (appProperty == null) {
          appProperty = "??";
        }
        txt[2] = appProperty.toCharArray();

        menu = buildOptionMenu(23, 65792, 65653, 65654, txt, oldId); } break;
      case 24:
        initScene(24, 2, null, this.cancelText, -1, this.exitText, 6);
        addTextRecord(24, 0, getPageChars(65657), null, -1);
        menu = finishScene(); break;
      case 26:
        initScene(26, 65537, getPageChars(65650), this.labelC, -2, this.backText, 11);

        for (int i = 0; i < getSectionCount(); i++) {
          addTextRecord(26, i, this.hintLines[i], null, -1);
        }
        menu = finishScene(); break;
      case 27:
        initScene(27, 2, null, this.cancelText, -1, this.exitText, 6);
        addTextRecord(27, 0, getPageChars(-1), null, -1);
        menu = finishScene(); break;
      case 28: {
        char[] txt = this.inputText;
        // show a caret while more input fits
        if (hasInputRoom()) {
          // The caret is added to a copy, so the stored input is unchanged. It is '*' while
          // wrapping and a space otherwise.
          char[] withCaret = new char[txt.length + 1];
          System.arraycopy(txt, 0, withCaret, 0, txt.length);
          withCaret[txt.length] = (this.wrapping ? '*' : ' ');
          txt = withCaret;
        }

        // With empty input the left command is hidden and the right one goes back. With input they
        // become confirm and the alternate text.
        initScene(28, 4, null, this.inputText.length != 0 ? this.labelC : null, this.inputText.length != 0 ? -1 : -3, this.inputText.length != 0 ? this.altText2 : this.backText, -1);

        addTextRecord(28, 0, getPageChars(65687), null, -3);
        addTextRecord(28, 1, txt, null, -3);
        menu = finishScene();
        menu.setSelection(1); } break;
      case 29:
        initScene(29, 2, null, this.labelA, -2, null, -3);

        addTextRecord(29, 0, getPageChars(65689), null, -1);
        menu = finishScene(); break;
      default:
        if (hasPendingEvent()) {
          switch (newId) {
          case 30:
            // When defaultState is 0 the right command is hidden.
            initScene(30, 2, null, null, -3, this.defaultState == 0 ? null : this.errorChars, this.defaultState == 0 ? -3 : -1);

            addTextRecord(30, 0, getPageChars(65720), null, -1);
            menu = finishScene();

            menu.getAttributes()[5] = 60000; break;
          case 31:
            initScene(31, 2, getPageChars(65730), this.confirmText, -2, null, -3);

            addTextRecord(31, 0, buildLabel(true), null, -1);
            menu = finishScene(); break;
          case 32:
            initScene(32, 1, getPageChars(65729), this.labelC, -1, null, -3);

            addTextRecord(32, 0, getPageChars(this.gameMode == 2 ? 65694 : 65714), null, -1);

            addTextRecord(32, 1, getPageChars(65731), null, -1);
            menu = finishScene(); break;
          case 33:
          case 34: {
            char[] txt = this.inputText;
            char[] hintChars = this.inputHint;
            boolean hasText;

            // show a caret on the field being edited while more input fits
            if (newId == 33) {
              if (hasInputRoom()) {
                char[] withCaret = new char[txt.length + 1];
                System.arraycopy(txt, 0, withCaret, 0, txt.length);
                withCaret[txt.length] = (this.wrapping ? '*' : ' ');
                txt = withCaret;
              }
              hasText = this.inputText.length != 0;
            } else {
              // The hint field shows a caret only while its length is below the cursor limit.
              if (this.inputHint.length < this.cursor) {
                char[] withCaret = new char[hintChars.length + 1];
                System.arraycopy(hintChars, 0, withCaret, 0, hintChars.length);
                withCaret[hintChars.length] = (this.wrapping ? '*' : ' ');
                hintChars = withCaret;
              }
              hasText = this.inputHint.length != 0;
            }

            // Confirming needs non-empty text, and in mode 2 a non-empty hint as well.
            boolean canConfirm = (this.inputText.length > 0) && ((this.gameMode != 2) || (this.inputHint.length > 0));

            int flags = newId == 33 ? 4 : 8;

            initScene(newId, flags, getPageChars(65722), canConfirm ? this.labelC : null, hasText ? -1 : -3, hasText ? this.altText2 : this.backText, -1);

            addTextRecord(newId, 0, getPageChars(65723), null, -3);
            addTextRecord(newId, 1, txt, null, -3);

            if (this.gameMode == 2) {
              addTextRecord(newId, 2, getPageChars(65724), null, -3);
              addTextRecord(newId, 3, hintChars, null, -3);
            }
            menu = finishScene();
            // Row 1 is the text field and row 3 the hint field, so the selection follows the field
            // being edited.
            menu.setSelection(newId == 33 ? 1 : 3); } break;
          case 35: {
            int target = 33;
            char[] saveText = this.bufferChars;

            // A buffer length from -39 to 0 replaces the buffered text with a fixed page and drops
            // the link to screen 33.
            if ((this.bufferLength <= 0) && (this.bufferLength > -40)) {
              target = -1;
              saveText = this.gameMode == 2 ? getPageChars(65691) : getPageChars(65716);
            }

            initScene(35, 2, null, this.labelA, -2, null, -3);

            addTextRecord(35, 0, saveText, null, target);
            menu = finishScene(); }
            break;
          case 36:
            initScene(36, 2, null, this.labelA, -2, null, -3);
            addTextRecord(36, 0, getPageChars(this.gameMode == 2 ? 65690 : 65717), null, -1);
            menu = finishScene(); break;
          case 37:
            initScene(37, 2, null, this.labelA, -2, null, -3);

            addTextRecord(37, 0, this.bufferChars, null, -1);
            menu = finishScene(); break;
          case 38:
            initScene(38, 1, getPageChars(65719), this.labelC, -2, this.backText, 43);
            if (this.gameMode == 1) {
              addTextRecord(38, 5, getPageChars(65737), null, -1);
              addTextRecord(38, 6, getPageChars(65738), null, -1);
              addTextRecord(38, 7, getPageChars(65739), null, -1);
              addTextRecord(38, 8, getPageChars(65740), null, -1);
              addTextRecord(38, 9, getPageChars(65741), null, -1);
            } else {
              addTextRecord(38, 0, getPageChars(65703), null, -1);
              addTextRecord(38, 1, getPageChars(65704), null, -1);
              addTextRecord(38, 2, getPageChars(65705), null, -1);
              addTextRecord(38, 3, getPageChars(65706), null, -1);
              addTextRecord(38, 4, getPageChars(65707), null, -1);
              addTextRecord(38, 5, getPageChars(65708), null, -1);
              addTextRecord(38, 6, getPageChars(65709), null, -1);
              addTextRecord(38, 7, getPageChars(65710), null, -1);
              addTextRecord(38, 8, getPageChars(65711), null, -1);
              addTextRecord(38, 9, getPageChars(65712), null, -1);
            }
            menu = finishScene(); break;
          case 39: {
            int level = this.difficulty;
            char[][] messages = new char[1][];
            // The page id comes from the difficulty. In mode 2 it is level + 65703, so level 2
            // gives 65705. Otherwise it is 65737 + (level − 5), so level 5 gives 65737. This
            // matches the ids of the rows listed on screen 38.
            int resId = this.gameMode == 2 ? level + 65703 : 65737 + (level - 5);

            messages[0] = getPageChars(resId);

            initScene(39, 2, null, this.confirmText, -2, this.backText, 38);
            addTextRecord(39, 0, getPageChars(65700), messages, 43);
            menu = finishScene(); } break;
          case 40:
            initScene(40, 2, null, this.labelA, -2, null, -3);
            addTextRecord(40, 0, getPageChars(65727), null, 43);
            menu = finishScene(); break;
          case 41:
            initScene(41, 2, null, this.labelA, -2, null, -3);
            addTextRecord(41, 0, getPageChars(65726), null, 43);
            menu = finishScene(); break;
          case 42:
            if (newId == oldId) {
              menu = this.currentMenu;
              if (isSpriteReady())
                menu.setLeftCommand(null, -3);
              else
                menu.setLeftCommand(this.backText2, -2);
            } else {
              initScene(42, 8320, getPageChars(102), this.backText2, -2, this.backText, 43);

              // An empty table shows one placeholder row. Otherwise rows are numbered from 1 and
              // row 0 is unused.
              if (this.displayable.count == 0) {
                addTextRecord(42, 0, getPageChars(65728), null, -1);
              } else {
                int count = this.displayable.count;
                for (int row = 0; row < count; row++) {
                  char[] name = this.displayable.names[row].toCharArray();
                  addTextRecord(42, row + 1, formatLine(row + 1, name, this.displayable.scores[row]), null, -1);
                }
              }
              if (this.displayable.total != 0) {
                char[][] format = new char[1][];
                format[0] = ("" + this.displayable.total).toCharArray();
                // The footer is laid out to a width of 176, with the total passed as the format
                // argument.
                this.extraLines = layoutLine(this.font, getPageChars(65732), 176, format);
              } else {
                this.extraLines = layoutLine(this.font, getPageChars(65733), 176, null);
              }
              menu = finishScene();
            }break;
          case 43:
            initScene(43, 1, getPageChars(this.gameMode == 2 ? 65692 : 65713), this.labelC, -2, this.backText, 6);

            addTextRecord(43, 0, getPageChars(65725), null, -1);
            addTextRecord(43, 1, getPageChars(65697), null, -1);

            if (this.gameMode == 2) {
              addTextRecord(43, 3, getPageChars(65696), null, -1);
              addTextRecord(43, 2, getPageChars(65693), null, -1);
            }
            menu = finishScene(); break;
          case 44:
            initScene(44, 2, null, null, -3, this.backText, -2);
            addTextRecord(44, 0, getPageChars(65742), null, 43);
            menu = finishScene(); break;
          case 45: {
            initScene(45, 2, getPageChars(65696), null, -3, this.backText, -2);

            StringBuffer txt = new StringBuffer();
            txt.insert(0, getPageChars(65698));
            txt.append("\n\n");

            for (int i = 0; i < this.itemNames.length; i++) {
              String itemName = this.itemNames[i];
              // Names are joined by commas, with a space before the first. For example, the names
              // a and b give " a,b". With no names only the header and the blank line remain.
              txt.append(i == 0 ? ' ' : ',');
              txt.append(itemName);
            }

            char[] chars = new char[txt.length()];
            txt.getChars(0, txt.length(), chars, 0);
            addTextRecord(45, 0, chars, null, 43);
            menu = finishScene(); } break;
          case 46:
            initScene(46, 2, null, this.labelA, 43, null, -3);

            addTextRecord(46, 0, getPageChars(65699), null, 43);
            menu = finishScene(); break;
          case 51:
            initScene(51, 2, null, this.cancelText, -1, this.exitText, -1);
            addTextRecord(51, 0, getPageChars(65718), null, -1);
            menu = finishScene(); break;
          case 52:
            if (newId == oldId) {
              menu = this.currentMenu;
              if (isSpriteReady())
                menu.setLeftCommand(this.labelA, -2);
              else
                menu.setLeftCommand(this.backText2, -2);
            } else {
              initScene(52, 2, null, this.backText2, -2, null, -3);

              addTextRecord(52, 0, getPageChars(65701), null, -1);
              menu = finishScene();
            }break;
          case 53:
            if (newId == oldId) {
              menu = this.currentMenu;
              if (isSpriteReady())
                menu.setLeftCommand(this.labelA, -2);
              else
                menu.setLeftCommand(this.backText2, -2);
            } else {
              initScene(53, 2, null, this.backText2, -2, null, -3);

              if (this.bufferChars == null) {
                addTextRecord(53, 0, getPageChars(65702), null, -1);
              } else {
                addTextRecord(53, 0, this.bufferChars, null, -1);
              }
              menu = finishScene();
            }break;
          default:
            break;
          }
        }
        break;
      }
      break;
    case 7:
    case 9:
      menu = oldMenu;
      switch (newId) {
      case 21:
      case 22:
        menu = buildMenu(newId, oldId); break;
      case 47:
        initScene(47, 65537, getPageChars(35), this.labelC, -2, this.backText, -1);
        addTextRecord(47, 0, getPageChars(36), null, -1);
        addTextRecord(47, 1, getPageChars(37), null, 48);
        addTextRecord(47, 2, this.altLayout ? getPageChars(9) : getPageChars(10), null, -1);
        addTextRecord(47, 3, getPageChars(7), null, 50);
        addTextRecord(47, 4, getPageChars(40), null, 49);
        menu = finishScene();

        // Re-entering screen 47 from itself keeps the previously selected row.
        if (oldId == 47) {
          menu.setSelection(oldMenu.getAttributes()[2]);
        }
        break;
      case 48:
        initScene(48, 2, null, this.cancelText, -2, this.exitText, 47);
        addTextRecord(48, 0, getPageChars(39), null, -1);
        menu = finishScene(); break;
      case 49:
        initScene(49, 2, null, this.cancelText, -2, this.exitText, 47);
        addTextRecord(49, 0, getPageChars(41), null, -1);
        menu = finishScene(); break;
      case 50:
        menu = buildMenu(newId, 47); break;
      default:
        break;
      }
      break;
    case 12:
      // In phase 12 the same screen is built whatever id is requested, although the id is still
      // recorded.
      initScene(2, 2, getPageChars(35), null, -3, null, -3);
      addTextRecord(2, 0, getPageChars(65642), null, -1);
      menu = finishScene();
      break;
    default:
      break;
    }

    int attributes = menu.getAttributes()[1];
    int imageHeight = 0;
    // Flag 2048 reserves the cached image height plus a 3-pixel gap, or nothing when there is no
    // image.
    if (GreenChallenge.hasFlags(2048, attributes)) {
      imageHeight = this.cachedImage != null ? this.cachedImage.getHeight() + 3 : 0;
    }
    int textHeight = 0;
    char[][] lines = menu.getLines();
    if (lines != null) {
      textHeight = (this.font.lineHeight + 3) * lines.length;
      if (menu.getAttributes()[0] == 8)
        textHeight += this.font.lineHeight;
    }
    // Flag 65536 replaces the line-based text height with the dialog content height plus 3, so the
    // line count no longer matters.
    if (GreenChallenge.hasFlags(65536, attributes)) {
      textHeight = this.dialogBox.content.height + 3;
    }
    int extraHeight = 0;
    if (GreenChallenge.hasFlags(8192, attributes)) {
      extraHeight = this.extraLines.length * (this.font.lineHeight + 3);
    }
    // The free height is 208 minus the text, one extra row, the extra lines, 40 and the image. For
    // example, with a line height of 12, three lines and no flags, the text takes 3 × 15 = 45 and
    // the result is 208 − 45 − 15 − 0 − 40 − 0 = 108.
    this.freeHeight = (208 - textHeight - (this.font.lineHeight + 3) - extraHeight - 40 - imageHeight);

    // Scroll state is recomputed when the screen kind changes, and always for kinds 8 and 13.
    // Modes 0, 1, 4 and 8 carry no scroll record, so those are neither cleared nor created.
    if ((menu.getAttributes()[0] != currentMenu.getAttributes()[0]) || ((menu.getAttributes()[0] == 8) || (menu.getAttributes()[0] == 13))) {
      int mode = currentMenu.getMode();
      if ((mode != 0) && (mode != 1) && (mode != 4) && (mode != 8)) {
        clearScrollState();
      }
      mode = menu.getMode();
      if ((mode != 0) && (mode != 1) && (mode != 4) && (mode != 8)) {
        int available = this.freeHeight + 3;
        int itemCount = menu.getItemCount();
        int rowHeight = this.font.lineHeight + 3;

        // scroll record: offset, visible rows, hidden rows, row height, item count
        this.cellStride = Math.min(this.cellStride + 1, 4);
        int base = 7 * this.cellStride;
        // A zero row height would make the division throw, so both counts are set to zero instead.
        if (rowHeight != 0) {
          // The visible row count is the free height plus the 3-pixel gap, divided by the row
          // height. For example, 108 + 3 = 111 and 111 / 15 gives 7 rows. With 10 items that
          // leaves 3 hidden. With fewer items than visible rows the hidden count goes negative.
          this.cellData[(base + 1)] = ((short)(available / rowHeight));
          this.cellData[(base + 2)] = ((short)(itemCount - this.cellData[(base + 1)]));
        } else {
          this.cellData[(base + 2)] = 0;
          this.cellData[(base + 1)] = 0;
        }
        this.cellData[(base + 3)] = ((short)rowHeight);
        this.cellData[(base + 4)] = ((short)itemCount);
        this.cellData[(base + 0)] = 0;
        this.cellData[(base + 6)] = 0;
        this.cellData[(base + 5)] = 0;
      }
    }

    // Entering screen 6 moves the top state to 5 unless the phase is already 5.
    if ((newId == 6) && (state != 5)) {
      replaceTopState(5);
    }
    // The status and hint texts are taken from values 4 and 5 of the new menu.
    this.currentMenu = menu;
    this.statusText = ((char[])this.currentMenu.getValue(4));
    this.hintText = ((char[])this.currentMenu.getValue(5));

    // The key handler runs only on a real change of screen, so a same-screen refresh does not run
    // it again.
    if (newId != oldId)
      handleKeyPress(this.currentMenu, newId);
  }
}
