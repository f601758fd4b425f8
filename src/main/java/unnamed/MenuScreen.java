/*
 * Drives a game's menu screens. buildMenu2 turns a numeric screen id into a MenuModel through
 * openMenu, addMenuEntry and buildMenuNow, and the handle methods answer row selections, soft-key
 * presses, timeouts and ticks by calling switchScreen with the next screen id or by calling
 * onSubmit. Screen ids from 30 up are built and handled only while needsNetwork() is true; they
 * cover login, page requests and an online results table, and each request goes through
 * setKeyState, which records the running operation and a fallback screen before showing waiting
 * screen 30. A local score table is kept in two parallel arrays, names and descending scores,
 * which insertEntry fills and buildEntryMenu lists. Several screens rebuild in place when the
 * reference id equals their own id, changing only the soft-key text as an animation advances.
 */
package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply the texts, images and hooks declared abstract here. Every concrete method is
 * final or private, so the order of screens set out below cannot be overridden.
 */
public abstract class MenuScreen
extends GameScreen2
{
    /**
     * Lines of the rank message built the first time screen 42 is shown, wrapped by formatMessage
     * with a width argument of 128; getLabels hands them out.
     */
    private char[][] menuLabels;
    /**
     * Row chosen on page screen 38; screen 39 uses it to pick the label of that same row.
     */
    private int pageIndex;
    /**
     * Id of the network operation in progress, set by setKeyState. handleCommand(30) switches on
     * it to choose which failure callback gets -1.
     */
    private int currentState;
    /**
     * Screen that waiting screen 30 returns to when its key is pressed; a value of 0 also hides
     * screen 30's footer key.
     */
    private int pendingState;
    /**
     * Scores of the local table, kept in descending order by insertEntry and read in parallel with
     * entryNames at the same index.
     */
    private int[] thresholds;
    /**
     * Names of the local table; a null slot ends the list for buildEntryMenu.
     */
    private char[][] entryNames;
    /**
     * Star count of the latest new best from screen 6, reset to -1 when the table screen 19 is
     * left; screen 51 passes it to setSelectedEntry.
     */
    private int selectedEntry;
    /**
     * Rank returned by the last insertEntry call from screen 6, 1-based, or -1 when the score did
     * not get into the table.
     */
    private int insertedIndex;
    private Image backgroundImage;
    /**
     * Flipped on each tick of screens 3 and 5, and read through isBlinkOn.
     */
    private boolean blinkOn = true;
    /**
     * Ticks left on screen 1; checkCatalogUrl sets it to 10 and handleTick(1) lowers it, moving on
     * once it goes below zero.
     */
    private int countdown;
    /**
     * Set by checkCatalogUrl; the main menu only offers the catalog row (entry 6, leading to 16)
     * when it is true.
     */
    private boolean catalogAvailable;
    /**
     * Highlighted row of the 18-row list on screen 12, kept in the range 0 to 17 by onEvent.
     */
    private int cursorRow;
    /**
     * Order in which screen 8 steps through values of Game.selectedIndex; onEvent moves one place
     * back or forward in it and wraps at both ends.
     */
    public static final int[] keyOrder = new int[]{6, 9, 8, 15, 7, 4, 13, 12};

    public MenuScreen() {
    }

    public abstract String getCaption();

    /**
     * Together with getCaption and handleBack, gives the three strings that fill the body of
     * screen 23.
     */
    public abstract String latchKeys();

    public abstract String handleBack();

    /**
     * Receives the typed name or the cursor text just before onSubmit(9) is called.
     */
    public abstract void showText(char[] var1);

    /**
     * Called when screen 15 is confirmed, after Game.saveProgress and before saveStateA.
     */
    public abstract void initKeyStates();

    public abstract Image getIcon();

    public abstract void setIcon(Image var1);

    public abstract void setBackdrop(Image var1);

    public abstract Image getPreview();

    /**
     * Called by onEvent when the current screen code is 7, with the value onEvent received.
     */
    public abstract void selectOption(int var1);

    /**
     * Called at the end of every onEvent, after the loader has been flushed.
     */
    public abstract void updateView();

    /**
     * Returns the array set on the first build of screen 42; it keeps its earlier value until
     * then.
     */
    protected final char[][] getLabels() {
        return this.menuLabels;
    }

    /**
     * Returns currentState, the operation id last passed to setKeyState, not a count of rows.
     */
    protected final int getMenuSize() {
        return this.currentState;
    }

    /**
     * Records the running operation and the screen to fall back to, then shows waiting screen 30.
     * Callers pair it with a network request; for example (42, 43) follows a query, so leaving the
     * wait returns to online menu 43.
     */
    protected final void setKeyState(int i, int pendingId) {
        this.currentState = i;
        this.pendingState = pendingId;
        this.switchScreen(30);
    }

    /**
     * Must run before screens 1 and 6 are used, since it fixes whether the catalog row appears and
     * starts the countdown of screen 1 at 10.
     */
    public final void checkCatalogUrl() {
        // The catalog row depends only on whether the application property is present, not on its
        // value.
        this.catalogAvailable = ((MIDlet) AppContext.midlet).getAppProperty("UNITYGAMECATALOGURL") != null;
        this.countdown = 10;
    }

    /**
     * Key handling for the current screen, where code is the screen id. Every path ends with
     * loader.flush and updateView, so loads queued for screen 8 are flushed at once and the view
     * is redrawn even when no case matches.
     */
    public final void onEvent(int n, int code) {
        Game.refresh();
        switch (code) {
            case 7: { 
                this.selectOption(n);
                break;
            }
            case 8: { 
                // Finds where the current selection sits in keyOrder; when the value is absent the
                // position stays 0, and the loop keeps the last match.
                int n10 = 0;
                for (int i = 0; i < keyOrder.length; ++i) {
                    if (keyOrder[i] != Game.selectedIndex) continue;
                    n10 = i;
                }
                if (this.isKeyDown(17) || this.isKeyDown(4)) {
                    // Stepping back wraps around: with Game.selectedIndex 6 the position is 0, so
                    // the new value is keyOrder[7], which is 12.
                    Game.selectedIndex = n10 - 1 < 0 ? keyOrder[keyOrder.length - 1] : keyOrder[n10 - 1];
                    this.switchScreen(8);
                }
                if (this.isKeyDown(18) || this.isKeyDown(6)) {
                    // Stepping forward wraps too: from 12 at position 7 the value goes back to
                    // keyOrder[0], which is 6. Both key groups are checked in turn, so each held
                    // group applies its step.
                    Game.selectedIndex = n10 + 1 > keyOrder.length - 1 ? keyOrder[0] : keyOrder[n10 + 1];
                    this.switchScreen(8);
                }
                // Slot ids of the selected page are queued only while Game.dirty is set; clearing
                // the flag afterwards stops later events from queuing them again.
                if (!Game.dirty) break;
                int[] arrn = Game.getSlotTable()[Game.selectedIndex];
                for (int j = 0; j < arrn.length; ++j) {
                    this.loader.load(arrn[j], null);
                }
                Game.dirty = false;
                break;
            }
            case 12: { 
                // Remembers the highlighted row of list 12 so that detail screen 13 can show the
                // matching entry.
                this.cursorRow = this.getCurrentMenu().getSelectedIndex();
                break;
            }
            case 13: { 
                if (this.isKeyDown(17) || this.isKeyDown(4)) {
                    // Moving up from row 0 wraps to row 17, the last of the 18 rows.
                    this.cursorRow = this.cursorRow - 1 < 0 ? 17 : this.cursorRow - 1;
                    this.switchScreen(13);
                }
                if (!this.isKeyDown(18) && !this.isKeyDown(6)) break;
                // Moving down from row 17 gives (17 + 1) % 18 = 0, back to the first row.
                this.cursorRow = (this.cursorRow + 1) % 18;
                this.switchScreen(13);
                break;
            }
        }
        this.loader.flush();
        this.updateView();
    }

    /**
     * Loads text table 1 and the title image into the icon, then reports success; it always
     * returns true.
     */
    public final boolean showTitleScreen() {
        this.loadTextTable(1);
        this.setIcon(GreenChallenge.loadImage("/title.png"));
        return true;
    }

    /**
     * Builds the prompt of screen 1 with the countdown as its single argument. The text id depends
     * on the sound setting, and a countdown of 7 passes the string "7" to formatText.
     */
    private final char[][] resumeThread() {
        char[][] arrc = new char[][]{Integer.toString(this.countdown).toCharArray()};
        return this.formatText(this.getText(this.isSoundEnabled() ? 65644 : 65643), arrc, 1025, 1, -1);
    }

    /**
     * Builds the model for screen n. referenceId is either compared with n, where equality means a
     * rebuild of the screen already shown, or passed on as a target. It starts from getMenu(), so
     * ids 10, 14 and 25, id 0 without languages and network ids while needsNetwork() is false all
     * return the current menu unchanged.
     */
    public final MenuModel buildMenu2(int n, int referenceId) {
        int n2;
        MenuModel menuModel = this.getMenu();
        switch (n) {
            case 0: {
                // The language list is only built when languages exist; otherwise the current menu
                // is kept.
                if (!this.hasLanguages()) break;
                this.openMenu(0, 1, null, this.getCancelText(), -2, null, -3);
                for (n2 = 0; n2 < this.getLanguageCount(); ++n2) {
                    this.addMenuEntry(0, n2, this.getLanguageName(n2), null, -1);
                }
                menuModel = this.buildMenuNow();
                break;
            }
            case 1: {
                this.openMenu(1, 1025, null, this.getCancelText(), -2, null, -3);
                this.addMenuEntry(1, 0, this.getText(1), null, -1);
                this.addMenuEntry(1, 1, this.getText(2), null, -1);
                menuModel = this.buildMenuNow();
                // After building, the rows are replaced by the countdown prompt, and the row that
                // matches the current sound setting is selected, row 0 when sound is on.
                menuModel.setItems(this.resumeThread());
                menuModel.setSelected(this.isSoundEnabled() ? 0 : 1);
                menuModel.setTimeout(1000);
                break;
            }
            case 3: {
                this.openMenu(3, 36896, null, null, -3, null, -3);
                this.addMenuEntry(3, 0, this.getText(65642), null, -1);
                menuModel = this.buildMenuNow();
                menuModel.setTimeout(600);
                // Slot 5 of the model's values is written after buildMenuNow; screens 3, 5 and 30
                // put 2000, 10000 and 60000 there.
                menuModel.getValues()[5] = 2000;
                break;
            }
            case 5: {
                this.openMenu(5, 6208, null, null, -3, null, -3);
                this.addMenuEntry(5, 0, this.getText(65642), null, -1);
                menuModel = this.buildMenuNow();
                menuModel.setTimeout(600);
                menuModel.getValues()[5] = 10000;
                // Sound 0 plays each time screen 5 is built.
                this.playSound(0, 0);
                break;
            }
            case 6: {
                this.openMenu(6, 65537, this.getText(65688), this.getCancelText(), -2, this.getHelpText(), 24);
                this.textLayout.reset();
                this.textLayout.rebuild();
                // Main menu rows and where they lead: entry 1 leads to 7, entry 4 to options 11,
                // entry 8 to 20 and entry 10 to 24; the rest depend on the checks around them.
                this.addMenuEntry(6, 1, this.getText(65734), null, 7);
                // Entry 0 is added only when getRenderer returns a non-empty array.
                boolean bl = this.getRenderer().length != 0;
                if (bl) {
                    this.addMenuEntry(6, 0, this.getText(65686), null, -1);
                }
                // The online row 43 appears only when a network is needed but not yet ready, and
                // its label follows getOperator().
                if (this.needsNetwork() && !this.isReady()) {
                    if (this.getOperator() == 2) {
                        this.addMenuEntry(6, 43, this.getText(65692), null, 43);
                    } else {
                        this.addMenuEntry(6, 43, this.getText(65713), null, 43);
                    }
                }
                this.addMenuEntry(12, 5, this.getText(65647), null, 12);
                if (this.isLanguageSelectable()) {
                    this.needsNetwork();
                }
                this.addMenuEntry(6, 4, this.getText(65648), null, 11);
                if (this.catalogAvailable) {
                    this.addMenuEntry(6, 6, this.getText(65649), null, 16);
                }
                // Entry 9, leading to 18, appears only when no network is needed.
                if (!this.needsNetwork()) {
                    this.addMenuEntry(6, 9, this.getText(102), null, 18);
                }
                this.addMenuEntry(6, 8, this.getText(7), null, 20);
                this.addMenuEntry(6, 10, this.getText(8), null, 24);
                menuModel = this.buildMenuNow();
                // A star count above Game.bestStars counts as a new best. Game.bestStars is raised
                // in every case, so the same count is not handled twice, but the score is recorded
                // only when the game is not upgraded.
                int n3 = Game.getStars();
                if (n3 > Game.bestStars) {
                    char[] arrc2;
                    if (!this.isUpgraded()) {
                        // With a ready network the count is only stored as pending and state A is
                        // saved; nothing is added to the local table.
                        if (this.needsNetwork() && this.isReady()) {
                            this.setPendingId(n3);
                            this.saveStateA(-1);
                        } else {
                            arrc2 = this.getRenderer();
                            // With a network that is not ready, the count is kept in selectedEntry
                            // but no table entry is made.
                            if (this.needsNetwork()) {
                                this.selectedEntry = n3;
                            } else {
                                // Without a network, an empty or null name falls back to "DEFAULT"
                                // before the entry is inserted.
                                if (arrc2 == null || arrc2.length == 0) {
                                    arrc2 = "DEFAULT".toCharArray();
                                }
                                this.insertedIndex = this.insertEntry(arrc2, n3);
                                this.selectedEntry = n3;
                                // State A is saved only when the score made it into the table,
                                // that is when insertEntry returned a rank.
                                if (this.insertedIndex != -1) {
                                    this.saveStateA(-1);
                                }
                            }
                            // Both non-ready branches then call onSubmit(4).
                            this.onSubmit(4);
                        }
                    }
                    Game.bestStars = n3;
                }
                break;
            }
            case 7: {
                this.openMenu(7, 0, null, this.getCancelText(), -2, this.getInfoText(), 6);
                menuModel = this.buildMenuNow();
                break;
            }
            case 8: {
                // Skips page indices whose icon name is null, wrapping modulo 16; at least one
                // index from 0 to 15 must have a name for this loop to end.
                while (Game.getIconName(Game.selectedIndex) == null) {
                    Game.selectedIndex = (Game.selectedIndex + 1) % 16;
                }
                this.openMenu(8, 2, Game.getIconName(Game.selectedIndex), null, -3, this.getInfoText(), 7);
                this.addMenuEntry(8, 0, Game.getIconDescription(Game.selectedIndex), null, -3);
                menuModel = this.buildMenuNow();
                break;
            }
            case 9: {
                this.openMenu(9, 0, null, null, -3, null, -3);
                menuModel = this.buildMenuNow();
                break;
            }
            case 10: 
            case 14: 
            case 25: {
                break;
            }
            case 11: {
                // Options screen: entry 0, language, appears only when languages can be chosen;
                // entry 1 toggles sound; entry 2, leading to 15, appears only when not upgraded.
                this.openMenu(11, 65537, this.getText(65648), this.getCancelText(), -2, this.getInfoText(), 6);
                if (this.isLanguageSelectable()) {
                    this.addMenuEntry(11, 0, this.getText(65650), null, -1);
                }
                // The sound row shows text 9 or text 10 depending on the current setting.
                this.addMenuEntry(11, 1, this.isSoundEnabled() ? this.getText(9) : this.getText(10), null, -1);
                if (!this.isUpgraded()) {
                    this.addMenuEntry(11, 2, this.getText(65651), null, 15);
                }
                MenuModel builtModel = this.buildMenuNow();
                if (referenceId == 11) {
                    // keep the row that was selected in the previous instance of this menu
                    builtModel.setSelected(menuModel.getValues()[2]);
                }
                menuModel = builtModel;
                break;
            }
            case 12: {
                this.openMenu(12, 65537, this.getText(65647), this.getCancelText(), -2, this.getInfoText(), 6);
                // One row for each of 18 bits: row 3 passes 1 << 3 = 8 to bitName, which picks a
                // text id through MathUtil.log2.
                for (n2 = 0; n2 < 18; ++n2) {
                    this.addMenuEntry(12, n2, this.getText(MenuScreen.bitName(1 << n2)), null, 13);
                }
                menuModel = this.buildMenuNow();
                break;
            }
            case 13: {
                // The title is taken from the list row remembered in cursorRow, and the body from
                // a second 18-entry table indexed the same way, so a row's title and body stay
                // paired.
                this.openMenu(13, 65538, this.getText(MenuScreen.bitName(1 << this.cursorRow)), null, -3, this.getInfoText(), 12);
                int n4 = 1 << this.cursorRow;
                int n5 = new int[]{65673, 65675, 65679, 65670, 65671, 65672, 65667, 65668, 65669, 65674, 65666, 65683, 65676, 65677, 65678, 65680, 65681, 65682}[MathUtil.log2(n4)];
                this.addMenuEntry(13, 0, this.getText(n5), null, -3);
                menuModel = this.buildMenuNow();
                break;
            }
            case 15: {
                this.openMenu(15, 2, null, this.getSecondaryText(), -2, this.getMenuText(), 11);
                this.addMenuEntry(15, 0, this.getText(65652), null, -1);
                menuModel = this.buildMenuNow();
                break;
            }
            case 16: {
                this.openMenu(16, 2, null, this.getSecondaryText(), -1, this.getMenuText(), 6);
                this.addMenuEntry(16, 0, this.getText(65656), null, -1);
                menuModel = this.buildMenuNow();
                break;
            }
            case 17: {
                // A rebuild of screen 17 keeps the rows and only updates the left key: none once
                // the animation has finished, the status text while it runs.
                if (referenceId == n) {
                    menuModel = this.getMenu();
                    if (this.isAnimFinished()) {
                        menuModel.setText(null, -3);
                    } else {
                        menuModel.setText(this.getStatusText(), -2);
                    }
                } else {
                    // On a first visit, lists the local table with ranks.
                    menuModel = this.buildEntryMenu(17, this.getStatusText(), -2, this.getInfoText(), 6);
                }
                break;
            }
            case 18: {
                this.openMenu(18, 65538, this.getText(102), null, -3, this.getInfoText(), 6);
                this.addMenuEntry(18, 0, Game.getHelpLabel(), null, -3);
                menuModel = this.buildMenuNow();
                break;
            }
            case 19: {
                if (referenceId == n) {
                    menuModel = this.getMenu();
                    // On screen 19 the finished state offers the back text, so the player can
                    // leave.
                    if (this.isAnimFinished()) {
                        menuModel.setText(this.getBackText(), -2);
                    } else {
                        menuModel.setText(this.getStatusText(), -2);
                    }
                } else {
                    menuModel = this.buildEntryMenu(19, this.getStatusText(), -2, null, -3);
                }
                break;
            }
            case 20: {
                // Screen 20 always gets 6 as its reference, unlike 21 and 22, which pass the
                // caller's referenceId on.
                menuModel = this.buildSubmenu(n, 6);
                break;
            }
            case 21: 
            case 22: {
                menuModel = this.buildSubmenu(n, referenceId);
                break;
            }
            case 23: {
                char[][] arrc;
                // The three strings from the subclass become the format arguments of screen 23's
                // body text.
                arrc = new char[][]{this.getCaption().toCharArray(), this.latchKeys().toCharArray(), this.handleBack().toCharArray()};
                menuModel = this.buildItem(23, 65792, 65653, 65655, arrc, referenceId);
                break;
            }
            case 24: {
                this.openMenu(24, 2, null, this.getSecondaryText(), -1, this.getMenuText(), 6);
                this.addMenuEntry(24, 0, this.getText(65657), null, -1);
                menuModel = this.buildMenuNow();
                break;
            }
            case 26: {
                this.openMenu(26, 65537, this.getText(65650), this.getCancelText(), -2, this.getInfoText(), 11);
                for (n2 = 0; n2 < this.getLanguageCount(); ++n2) {
                    this.addMenuEntry(26, n2, this.getLanguageName(n2), null, -1);
                }
                menuModel = this.buildMenuNow();
                break;
            }
            case 27: {
                this.openMenu(27, 2, null, this.getSecondaryText(), -1, this.getMenuText(), 6);
                this.addMenuEntry(27, 0, this.getText(-1), null, -1);
                menuModel = this.buildMenuNow();
                break;
            }
            case 28: {
                // Name entry screen: the typed text gets a cursor character appended while more
                // input is allowed.
                char[] arrc = this.getInputText();
                if (this.canAddInput()) {
                    char[] arrc3 = new char[arrc.length + 1];
                    System.arraycopy(arrc, 0, arrc3, 0, arrc.length);
                    // The cursor alternates between '*' (42) and a space (32) as isCursorVisible
                    // changes.
                    arrc3[arrc.length] = (char) (this.isCursorVisible() ? 42 : 32);
                    arrc = arrc3;
                }
                // With non-empty input the left key confirms and the right key deletes; with empty
                // input only the right key shows, with the info text.
                this.openMenu(28, 4, null, this.getInputText().length != 0 ? this.getCancelText() : null, this.getInputText().length != 0 ? -1 : -3, this.getInputText().length != 0 ? this.getErrorText() : this.getInfoText(), -1);
                this.addMenuEntry(28, 0, this.getText(65687), null, -3);
                this.addMenuEntry(28, 1, arrc, null, -3);
                menuModel = this.buildMenuNow();
                // Selects row 1, the typed text, rather than the label in row 0.
                menuModel.setSelected(1);
                break;
            }
            case 29: {
                this.openMenu(29, 2, null, this.getBackText(), -2, null, -3);
                this.addMenuEntry(29, 0, this.getText(65689), null, -1);
                menuModel = this.buildMenuNow();
                break;
            }
            default: {
                // Network screens are built only while needsNetwork() is true; otherwise the
                // current menu stays.
                if (!this.needsNetwork()) break;
                int n6 = n;
                MenuScreen menuScreen = this;
                MenuModel menuModel2 = this.getMenu();
                switch (n6) {
                    case 30: {
                        // The footer key shows only when a fallback screen other than 0 was
                        // recorded by setKeyState.
                        menuScreen.openMenu(30, 2, null, null, -3, menuScreen.pendingState == 0 ? null : menuScreen.getFooterText(), menuScreen.pendingState == 0 ? -3 : -1);
                        menuScreen.addMenuEntry(30, 0, menuScreen.getText(65720), null, -1);
                        MenuModel menuModel9 = menuScreen.buildMenuNow();
                        menuModel9.getValues()[5] = 60000;
                        menuModel2 = menuModel9;
                        break;
                    }
                    case 31: {
                        menuScreen.openMenu(31, 2, menuScreen.getText(65730), menuScreen.getConfirmText(), -2, null, -3);
                        // Shows the cursor text from getCursorText(true) as the only row.
                        menuScreen.addMenuEntry(31, 0, menuScreen.getCursorText(true), null, -1);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 32: {
                        menuScreen.openMenu(32, 1, menuScreen.getText(65729), menuScreen.getCancelText(), -1, null, -3);
                        // Row 0 leads to login form 33 and row 1 continues without logging in; the
                        // label of row 0 depends on the operator.
                        menuScreen.addMenuEntry(32, 0, menuScreen.getText(menuScreen.getOperator() == 2 ? 65694 : 65714), null, -1);
                        menuScreen.addMenuEntry(32, 1, menuScreen.getText(65731), null, -1);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 33: 
                    case 34: {
                        char[] arrc = menuScreen.getInputText();
                        char[] arrc4 = menuScreen.getInputTextNumeric();
                        boolean bl;
                        // Screen 33 edits the text field and screen 34 the numeric field; only the
                        // field being edited gets the cursor character, and bl records whether
                        // that field is non-empty.
                        if (n6 == 33) {
                            if (menuScreen.canAddInput()) {
                                char[] arrc5 = new char[arrc.length + 1];
                                System.arraycopy(arrc, 0, arrc5, 0, arrc.length);
                                arrc5[arrc.length] = (char) (menuScreen.isCursorVisible() ? 42 : 32);
                                arrc = arrc5;
                            }
                            bl = menuScreen.getInputText().length != 0;
                        } else {
                            if (menuScreen.canAddNumeric()) {
                                char[] arrc6 = new char[arrc4.length + 1];
                                System.arraycopy(arrc4, 0, arrc6, 0, arrc4.length);
                                arrc6[arrc4.length] = (char) (menuScreen.isCursorVisible() ? 42 : 32);
                                arrc4 = arrc6;
                            }
                            bl = menuScreen.getInputTextNumeric().length != 0;
                        }
                        // The confirm key needs text, and for operator 2 also a number: with
                        // operator 2, text "ab" and an empty number it stays hidden.
                        boolean bl3 = menuScreen.getInputText().length > 0 && (menuScreen.getOperator() != 2 || menuScreen.getInputTextNumeric().length > 0);
                        menuScreen.openMenu(n6, n6 == 33 ? 4 : 8, menuScreen.getText(65722), bl3 ? menuScreen.getCancelText() : null, bl ? -1 : -3, bl ? menuScreen.getErrorText() : menuScreen.getInfoText(), -1);
                        menuScreen.addMenuEntry(n6, 0, menuScreen.getText(65723), null, -3);
                        menuScreen.addMenuEntry(n6, 1, arrc, null, -3);
                        // Only operator 2 shows the numeric field, as rows 2 and 3.
                        if (menuScreen.getOperator() == 2) {
                            menuScreen.addMenuEntry(n6, 2, menuScreen.getText(65724), null, -3);
                            menuScreen.addMenuEntry(n6, 3, arrc4, null, -3);
                        }
                        menuModel2 = menuScreen.buildMenuNow();
                        // Highlights the field being edited: row 1 for text, row 3 for numbers.
                        menuModel2.setSelected(n6 == 33 ? 1 : 3);
                        break;
                    }
                    case 35: {
                        int n9 = 33;
                        char[] arrc = menuScreen.getPayload();
                        // A last code in the range -39 to 0 replaces the payload with a fixed
                        // text, and the row then leads nowhere (-1); for example -5 shows the
                        // fixed text, while 3 shows the payload and leads back to form 33.
                        if (menuScreen.getLastCode() <= 0 && menuScreen.getLastCode() > -40) {
                            n9 = -1;
                            arrc = menuScreen.getOperator() == 2 ? menuScreen.getText(65691) : menuScreen.getText(65716);
                        }
                        menuScreen.openMenu(35, 2, null, menuScreen.getBackText(), -2, null, -3);
                        menuScreen.addMenuEntry(35, 0, arrc, null, n9);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 36: {
                        menuScreen.openMenu(36, 2, null, menuScreen.getBackText(), -2, null, -3);
                        menuScreen.addMenuEntry(36, 0, menuScreen.getText(menuScreen.getOperator() == 2 ? 65690 : 65717), null, -1);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 37: {
                        menuScreen.openMenu(37, 2, null, menuScreen.getBackText(), -2, null, -3);
                        menuScreen.addMenuEntry(37, 0, menuScreen.getPayload(), null, -1);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 38: {
                        // Operator 1 gets five choices with ids 5 to 9; other operators get ten
                        // with ids 0 to 9.
                        menuScreen.openMenu(38, 1, menuScreen.getText(65719), menuScreen.getCancelText(), -2, menuScreen.getInfoText(), 43);
                        if (menuScreen.getOperator() == 1) {
                            menuScreen.addMenuEntry(38, 5, menuScreen.getText(65737), null, -1);
                            menuScreen.addMenuEntry(38, 6, menuScreen.getText(65738), null, -1);
                            menuScreen.addMenuEntry(38, 7, menuScreen.getText(65739), null, -1);
                            menuScreen.addMenuEntry(38, 8, menuScreen.getText(65740), null, -1);
                            menuScreen.addMenuEntry(38, 9, menuScreen.getText(65741), null, -1);
                        } else {
                            menuScreen.addMenuEntry(38, 0, menuScreen.getText(65703), null, -1);
                            menuScreen.addMenuEntry(38, 1, menuScreen.getText(65704), null, -1);
                            menuScreen.addMenuEntry(38, 2, menuScreen.getText(65705), null, -1);
                            menuScreen.addMenuEntry(38, 3, menuScreen.getText(65706), null, -1);
                            menuScreen.addMenuEntry(38, 4, menuScreen.getText(65707), null, -1);
                            menuScreen.addMenuEntry(38, 5, menuScreen.getText(65708), null, -1);
                            menuScreen.addMenuEntry(38, 6, menuScreen.getText(65709), null, -1);
                            menuScreen.addMenuEntry(38, 7, menuScreen.getText(65710), null, -1);
                            menuScreen.addMenuEntry(38, 8, menuScreen.getText(65711), null, -1);
                            menuScreen.addMenuEntry(38, 9, menuScreen.getText(65712), null, -1);
                        }
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 39: {
                        int n7 = menuScreen.pageIndex;
                        // Maps pageIndex back to the label of that row on screen 38: operator 2
                        // with index 3 gives 65706, and another operator with index 7 gives 65737
                        // + 2 = 65739.
                        int n8 = menuScreen.getOperator() == 2 ? n7 + 65703 : 65737 + (n7 - 5);
                        char[][] formatMessage = new char[][]{menuScreen.getText(n8)};
                        menuScreen.openMenu(39, 2, null, menuScreen.getConfirmText(), -2, menuScreen.getInfoText(), 38);
                        // The chosen label is passed as the format argument of text 65700.
                        menuScreen.addMenuEntry(39, 0, menuScreen.getText(65700), formatMessage, 43);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 40: {
                        menuScreen.openMenu(40, 2, null, menuScreen.getBackText(), -2, null, -3);
                        menuScreen.addMenuEntry(40, 0, menuScreen.getText(65727), null, 43);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 41: {
                        menuScreen.openMenu(41, 2, null, menuScreen.getBackText(), -2, null, -3);
                        menuScreen.addMenuEntry(41, 0, menuScreen.getText(65726), null, 43);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 42: {
                        if (referenceId != n6) {
                            menuScreen.openMenu(42, 8320, menuScreen.getText(102), menuScreen.getStatusText(), -2, menuScreen.getInfoText(), 43);
                            // An empty result shows one fixed row instead of rank rows.
                            if (menuScreen.getLastResult().count == 0) {
                                menuScreen.addMenuEntry(42, 0, menuScreen.getText(65728), null, -1);
                            } else {
                                int count = menuScreen.getLastResult().count;
                                for (int i6 = 0; i6 < count; ++i6) {
                                    // Result rows get ids and ranks from 1, formatted by
                                    // formatEntry from the parallel names and scores.
                                    menuScreen.addMenuEntry(42, i6 + 1, menuScreen.formatEntry(i6 + 1, menuScreen.getLastResult().names[i6].toCharArray(), menuScreen.getLastResult().scores[i6]), null, -1);
                                }
                            }
                            // A non-zero rank is put into text 65732 as a decimal string; a rank
                            // of 0 uses text 65733 with no arguments.
                            if (menuScreen.getLastResult().rank != 0) {
                                char[][] formatMessage = new char[][]{new StringBuffer().append("").append(menuScreen.getLastResult().rank).toString().toCharArray()};
                                menuScreen.menuLabels = GameScreen2.formatMessage(menuScreen.getFont(), menuScreen.getText(65732), 128, formatMessage);
                            } else {
                                menuScreen.menuLabels = GameScreen2.formatMessage(menuScreen.getFont(), menuScreen.getText(65733), 128, null);
                            }
                            menuModel2 = menuScreen.buildMenuNow();
                            break;
                        }
                        // A rebuild of screen 42 only updates the left key, as screens 17 and 19
                        // do.
                        menuModel2 = menuScreen.getMenu();
                        if (menuScreen.isAnimFinished()) {
                            menuModel2.setText(null, -3);
                            break;
                        }
                        menuModel2.setText(menuScreen.getStatusText(), -2);
                        break;
                    }
                    case 43: {
                        int titleId = menuScreen.getOperator() == 2 ? 65692 : 65713;
                        menuScreen.openMenu(43, 1, menuScreen.getText(titleId), menuScreen.getCancelText(), -2, menuScreen.getInfoText(), 6);
                        menuScreen.addMenuEntry(43, 0, menuScreen.getText(65725), null, -1);
                        menuScreen.addMenuEntry(43, 1, menuScreen.getText(65697), null, -1);
                        // Operator 2 adds the info row 3 before the lobby row 2, so the ids do not
                        // follow the display order.
                        if (menuScreen.getOperator() == 2) {
                            menuScreen.addMenuEntry(43, 3, menuScreen.getText(65696), null, -1);
                            menuScreen.addMenuEntry(43, 2, menuScreen.getText(65693), null, -1);
                        }
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 44: {
                        menuScreen.openMenu(44, 2, null, null, -3, menuScreen.getInfoText(), -2);
                        menuScreen.addMenuEntry(44, 0, menuScreen.getText(65742), null, 43);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 45: {
                        menuScreen.openMenu(45, 2, menuScreen.getText(65696), null, -3, menuScreen.getInfoText(), -2);
                        // Builds the info text as text 65698, a blank line, then the options
                        // joined by commas with a leading space: options {"a", "b"} give " a,b"
                        // after the blank line.
                        StringBuffer stringBuffer = new StringBuffer();
                        stringBuffer.insert(0, menuScreen.getText(65698));
                        stringBuffer.append("\n\n");
                        for (int i6 = 0; i6 < menuScreen.getOptions().length; ++i6) {
                            String string = menuScreen.getOptions()[i6];
                            stringBuffer.append(i6 == 0 ? ' ' : ',');
                            stringBuffer.append(string);
                        }
                        char[] arrc = new char[stringBuffer.length()];
                        stringBuffer.getChars(0, stringBuffer.length(), arrc, 0);
                        menuScreen.addMenuEntry(45, 0, arrc, null, 43);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 46: {
                        menuScreen.openMenu(46, 2, null, menuScreen.getBackText(), 43, null, -3);
                        menuScreen.addMenuEntry(46, 0, menuScreen.getText(65699), null, 43);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 51: {
                        menuScreen.openMenu(51, 2, null, menuScreen.getSecondaryText(), -1, menuScreen.getMenuText(), -1);
                        menuScreen.addMenuEntry(51, 0, menuScreen.getText(65718), null, -1);
                        menuModel2 = menuScreen.buildMenuNow();
                        break;
                    }
                    case 52: {
                        // Screens 52 and 53 follow the same rebuild-in-place pattern, but show the
                        // back text once the animation is finished.
                        if (referenceId != n6) {
                            menuScreen.openMenu(52, 2, null, menuScreen.getStatusText(), -2, null, -3);
                            menuScreen.addMenuEntry(52, 0, menuScreen.getText(65701), null, -1);
                            menuModel2 = menuScreen.buildMenuNow();
                            break;
                        }
                        menuModel2 = menuScreen.getMenu();
                        if (menuScreen.isAnimFinished()) {
                            menuModel2.setText(menuScreen.getBackText(), -2);
                            break;
                        }
                        menuModel2.setText(menuScreen.getStatusText(), -2);
                        break;
                    }
                    case 53: {
                        if (referenceId != n6) {
                            menuScreen.openMenu(53, 2, null, menuScreen.getStatusText(), -2, null, -3);
                            // A null payload falls back to text 65702.
                            if (menuScreen.getPayload() == null) {
                                menuScreen.addMenuEntry(53, 0, menuScreen.getText(65702), null, -1);
                            } else {
                                menuScreen.addMenuEntry(53, 0, menuScreen.getPayload(), null, -1);
                            }
                            menuModel2 = menuScreen.buildMenuNow();
                            break;
                        }
                        menuModel2 = menuScreen.getMenu();
                        if (menuScreen.isAnimFinished()) {
                            menuModel2.setText(menuScreen.getBackText(), -2);
                            break;
                        }
                        menuModel2.setText(menuScreen.getStatusText(), -2);
                    }
                }
                menuModel = menuModel2;
            }
        }
        return menuModel;
    }

    /**
     * Only the listed screen ids are switched to; any other code is ignored.
     */
    public final void handleMenuNext(MenuModel menuModel, int code) {
        if (code == 22 || code == 21 || code == 23 || code == 17 || code == 19) {
            this.switchScreen(code);
        } else if (code == 42 || code == 52 || code == 53) {
            this.switchScreen(code);
        }
    }

    /**
     * Builds screens 20, 50, 21 and 22; any other id returns null.
     */
    public final MenuModel buildSubmenu(int n, int referenceId) {
        MenuModel menuModel = null;
        switch (n) {
            case 20: 
            case 50: {
                // Rows 0 and 1 lead to 21 and 22; row 2, leading to 23, is added only for screen
                // 20, not for 50.
                this.openMenu(n, 65537, this.getText(7), this.getCancelText(), -2, this.getInfoText(), referenceId);
                this.addMenuEntry(n, 0, this.getText(11), null, 21);
                this.addMenuEntry(n, 1, this.getText(12), null, 22);
                if (n == 20) {
                    this.addMenuEntry(n, 2, this.getText(65653), null, 23);
                }
                menuModel = this.buildMenuNow();
                break;
            }
            case 21: {
                menuModel = this.buildItem(n, 65792, 11, 13, null, referenceId);
                break;
            }
            case 22: {
                char[][] formatMessage = new char[2][];
                // Only the first argument slot is filled, with the loading text; the second stays
                // null.
                formatMessage[0] = (char[])this.getLoadingText();
                menuModel = this.buildItem(n, 65792, 12, 15, formatMessage, referenceId);
            }
        }
        return menuModel;
    }

    /**
     * Builds a single-text screen whose id is the first parameter and whose reference is the last.
     * When the two are equal the current menu is reused and only the left key changes with the
     * animation state; otherwise the title and body come from the given text ids.
     */
    private MenuModel buildItem(int referenceId, int caption, int textId, int loadingId, char[][] items, int n2) {
        MenuModel menuModel;
        if (n2 == referenceId) {
            menuModel = this.getMenu();
            if (this.isAnimFinished()) {
                menuModel.setText(null, -3);
            } else {
                menuModel.setText(this.getStatusText(), -2);
            }
        } else {
            this.openMenu(referenceId, caption, this.getText(textId), this.getStatusText(), -2, this.getInfoText(), n2);
            this.addMenuEntry(referenceId, 0, this.getText(loadingId), items, -1);
            menuModel = this.buildMenuNow();
        }
        return menuModel;
    }

    /**
     * Lists the local table on screen 'reference'. Counting stops at 10 or at the first null name,
     * so entryNames needs at least 10 slots unless a null comes earlier, and thresholds must be at
     * least as long as the listed names.
     */
    private MenuModel buildEntryMenu(int reference, char[] status, int titleRef, char[] footer, int footerRef) {
        this.openMenu(reference, 65664, this.getText(102), status, -2, footer, footerRef);
        int i = 0;
        while (i < 10 && this.entryNames[i] != null) {
            ++i;
        }
        for (int j = 0; j < i; ++j) {
            // Row ids and ranks start at 1, so the top entry shows as rank 1.
            this.addMenuEntry(reference, j + 1, this.formatEntry(j + 1, this.entryNames[j], this.thresholds[j]), null, -1);
        }
        MenuModel menuModel = this.buildMenuNow();
        return menuModel;
    }

    /**
     * Clears the menus, drops the icon and releases resources; no menu is rebuilt here.
     */
    public final void showSubmenuReset() {
        this.resetMenus(1);
        this.setIcon(null);
        this.releaseResources();
    }

    /**
     * Handles a confirmed row on screen n, where n2 is the model's selected index.
     */
    public final void handleMenuResult(MenuModel model, int n) {
        int n2 = model.getSelectedIndex();
        switch (n) {
            case 0: {
                if (!this.hasLanguages()) break;
                this.setLanguage(n2);
                // The chosen language is saved through state B before onSubmit(11).
                this.saveStateB(-1);
                this.onSubmit(11);
                break;
            }
            case 1: {
                // Row 0 turns sound on and also raises Game.sessionCount.
                this.setSoundEnabled(n2 == 0);
                if (n2 == 0) {
                    ++Game.sessionCount;
                }
                // Both saves must succeed; because of &&, state B is not attempted when A fails,
                // and either failure leads to error screen 29.
                if (this.saveStateA(-1) && this.saveStateB(-1)) {
                    if (this.needsNetwork()) {
                        // Without a cursor text a connection is started while waiting screen 30
                        // shows, with 36 as fallback; otherwise screen 31 shows the existing text.
                        if (this.getCursorText(false) == null || this.getCursorText(false).length == 0) {
                            this.setKeyState(31, 36);
                            this.getNetwork().connect(this.getListener());
                        } else {
                            this.switchScreen(31);
                        }
                        break;
                    }
                    this.switchScreen(5);
                    break;
                }
                this.switchScreen(29);
                break;
            }
            case 3: 
            case 5: {
                this.handleCommand(n);
                break;
            }
            case 6: {
                if (n2 == 0) {
                    this.onSubmit(9);
                    break;
                }
                // Index 3 opens name entry 28, unless the network is needed but not ready, in
                // which case the cursor text is submitted straight away.
                if (n2 == 3) {
                    if (this.needsNetwork() && !this.isReady()) {
                        this.showText(this.getCursorText(false));
                        this.onSubmit(9);
                        break;
                    }
                    this.switchScreen(28);
                    break;
                }
                if (n2 != 1) break;
                this.onSubmit(9);
                break;
            }
            case 7: {
                this.onSubmit(9);
                break;
            }
            case 11: {
                if (this.hasLanguages() && n2 == 0) {
                    this.switchScreen(26);
                    break;
                }
                if (n2 != 1) break;
                // Toggles sound, saves state B, plays a sample when sound is now on, and rebuilds
                // screen 11, which keeps the selected row.
                this.setSoundEnabled(!this.isSoundEnabled());
                this.saveStateB(-1);
                if (this.isSoundEnabled()) {
                    this.playSound(0, 0);
                }
                this.switchScreen(11);
                break;
            }
            case 15: {
                // Confirming screen 15 saves progress, resets the key states and saves state A
                // before returning to the main menu.
                Game.saveProgress();
                this.initKeyStates();
                this.saveStateA(-1);
                this.switchScreen(6);
                break;
            }
            case 17: 
            case 21: 
            case 22: 
            case 23: {
                // Advances the animation, then shows the same screen again so that it can rebuild
                // its soft key.
                this.stepAnimation();
                this.switchScreen(n);
                break;
            }
            case 19: {
                if (!this.isAnimFinished()) {
                    this.stepAnimation();
                    this.switchScreen(n);
                    break;
                }
                // Clearing selectedEntry when the table is left ends the highlight of the new
                // score.
                this.selectedEntry = -1;
                this.switchScreen(6);
                break;
            }
            case 26: {
                if (!this.hasLanguages()) break;
                // Game.forceShow is set before the language changes, and state B is saved after
                // onSubmit(10).
                Game.forceShow = true;
                this.setLanguage(n2);
                this.onSubmit(10);
                this.saveStateB(-1);
                break;
            }
            case 29: {
                // Same path as after the sound question on screen 1, without the null check on the
                // cursor text.
                if (this.needsNetwork()) {
                    if (this.getCursorText(false).length == 0) {
                        this.setKeyState(31, 36);
                        this.getNetwork().connect(this.getListener());
                    } else {
                        this.switchScreen(31);
                    }
                    break;
                }
                this.switchScreen(5);
                break;
            }
            default: {
                if (this.needsNetwork()) {
                    int n3 = n2;
                    MenuScreen menuScreen = this;
                    switch (n) {
                        case 31: {
                            // Leaving screen 31 marks the network not ready and continues to
                            // screen 5.
                            menuScreen.setReady(false);
                            menuScreen.switchScreen(5);
                            break;
                        }
                        case 32: {
                            if (n3 == 0) {
                                menuScreen.switchScreen(33);
                                break;
                            }
                            menuScreen.switchScreen(5);
                            // Row 1 skips login and marks the network ready.
                            menuScreen.setReady(true);
                            break;
                        }
                        case 35: 
                        case 36: 
                        case 37: {
                            menuScreen.switchScreen(5);
                            break;
                        }
                        case 38: {
                            menuScreen.clearPending();
                            // The chosen row is stored for screen 39, and 10 minus the row is
                            // requested: row 3 asks for 7. The wait falls back to 38.
                            menuScreen.pageIndex = n3;
                            menuScreen.getNetwork().requestPage(10 - n3, null, menuScreen.getListener());
                            menuScreen.setKeyState(38, 38);
                            break;
                        }
                        case 42: {
                            menuScreen.stepAnimation();
                            menuScreen.switchScreen(n);
                            break;
                        }
                        case 43: {
                            // Row 1 opens page choice 38, row 0 sends a query, row 3 asks for
                            // info, and row 2 opens a URL made by joining two application
                            // properties.
                            if (n3 == 1) {
                                menuScreen.switchScreen(38);
                                break;
                            }
                            if (n3 == 0) {
                                menuScreen.clearPending();
                                menuScreen.getNetwork().query("", 0, menuScreen.getListener());
                                menuScreen.setKeyState(42, 43);
                                break;
                            }
                            if (n3 == 3) {
                                menuScreen.clearPending();
                                menuScreen.getNetwork().requestInfo(menuScreen.getListener());
                                menuScreen.setKeyState(45, 43);
                                break;
                            }
                            if (n3 != 2) break;
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(((MIDlet) AppContext.midlet).getAppProperty("PCS-Game-Lobby-URI"));
                            stringBuffer.append(((MIDlet) AppContext.midlet).getAppProperty("PCS-Game-Main"));
                            menuScreen.openUrl(stringBuffer.toString());
                            break;
                        }
                        case 53: 
                        case 52: {
                            // Once the animation is done the result is submitted with code 5;
                            // until then each press advances it and rebuilds the screen.
                            if (menuScreen.isAnimFinished()) {
                                menuScreen.onSubmit(5);
                                break;
                            }
                            menuScreen.stepAnimation();
                            menuScreen.switchScreen(n);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the follow-up for a screen: 5 goes to the main menu, or to 7 when upgraded; 3 goes to
     * 5. Screen 30 cancels the running network operation.
     */
    public final void handleCommand(int referenceId) {
        switch (referenceId) {
            case 25: {
                break;
            }
            case 5: {
                // Clears the backdrop and icon so that the images of the splash screens are
                // released before the menu.
                this.setBackdrop(null);
                this.setIcon(null);
                if (this.isUpgraded()) {
                    this.switchScreen(7);
                    break;
                }
                this.switchScreen(6);
                break;
            }
            case 3: {
                // Drops the background image before moving from splash 3 to splash 5.
                this.backgroundImage = null;
                this.switchScreen(5);
                break;
            }
            default: {
                if (!this.needsNetwork()) break;
                int command = referenceId;
                MenuScreen menuScreen = this;
                switch (command) {
                    case 30: {
                        // Resets the network, then reports failure with -1 to the callback that
                        // matches the operation recorded by setKeyState; the login forms 33 and 34
                        // share one callback.
                        menuScreen.resetNetwork();
                        switch (menuScreen.currentState) {
                            case 51: {
                                menuScreen.onReload(-1);
                                break;
                            }
                            case 31: {
                                menuScreen.resetPending(-1, -1);
                                break;
                            }
                            case 33: 
                            case 34: {
                                menuScreen.setPendingIdAlt(-1, null, -1);
                                break;
                            }
                            case 38: {
                                menuScreen.onRetry(-1);
                                break;
                            }
                            case 42: {
                                menuScreen.onDone(-1);
                                break;
                            }
                            case 45: {
                                menuScreen.onDismiss(-1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Timer ticks: screens 3 and 5 flip the blink flag, and screen 1 counts down its prompt.
     */
    public final void handleTick(int reference) {
        if (reference == 3 || reference == 5) {
            this.blinkOn = !this.blinkOn;
        } else if (reference == 1) {
            // While the count is 0 or above, only the prompt text is refreshed; a fall below zero,
            // after 11 ticks from 10, saves state B and moves on with the current sound setting.
            --this.countdown;
            if (this.countdown < 0) {
                // A failed save shows error screen 29; otherwise the path matches the one after a
                // confirmed answer on screen 1.
                if (!this.saveStateB(-1)) {
                    this.switchScreen(29);
                } else if (this.needsNetwork()) {
                    if (this.getCursorText(false).length == 0) {
                        this.setKeyState(31, 36);
                        this.getNetwork().connect(this.getListener());
                    } else {
                        this.switchScreen(31);
                    }
                } else {
                    this.switchScreen(5);
                }
            } else {
                this.getMenu().setItems(this.resumeThread());
            }
        }
    }

    /**
     * Handles soft-key presses; n2 is compared by identity (==) with the text arrays returned by
     * the getters, so it must be the same array instance those getters hand out.
     */
    public final void handleMenuEvent(MenuModel menuModel, int n, Object n2) {
        switch (n) {
            case 14: {
                this.switchScreen(11);
                break;
            }
            case 16: {
                // Only the secondary key opens the catalog; both states are saved first, and the
                // main menu is shown afterwards.
                if (n2 != this.getSecondaryText()) break;
                this.saveStateB(-1);
                this.saveStateA(-1);
                this.openUrl(((MIDlet) AppContext.midlet).getAppProperty("UNITYGAMECATALOGURL"));
                this.switchScreen(6);
                break;
            }
            case 24: {
                if (n2 != this.getSecondaryText()) break;
                this.onInit();
                break;
            }
            case 27: {
                // The secondary key behaves like row 3 of the main menu; the menu key returns to
                // the main menu.
                if (n2 == this.getSecondaryText()) {
                    if (this.needsNetwork() && !this.isReady()) {
                        this.showText(this.getCursorText(false));
                        this.onSubmit(9);
                        break;
                    }
                    this.switchScreen(28);
                    break;
                }
                if (n2 != this.getMenuText()) break;
                this.switchScreen(6);
                break;
            }
            case 28: {
                // Confirming an empty name does nothing; a non-empty name is passed to showText
                // and then submitted.
                if (n2 == this.getCancelText()) {
                    if (this.getInputText().length <= 0) break;
                    this.showText(this.getInputText());
                    this.onSubmit(9);
                    break;
                }
                if (n2 == this.getErrorText()) {
                    this.deleteLastChar();
                    break;
                }
                if (n2 != this.getInfoText()) break;
                this.switchScreen(6);
                break;
            }
            default: {
                if (this.needsNetwork()) {
                    int n4 = n;
                    MenuModel menuModel3 = menuModel;
                    MenuScreen menuScreen = this;
                    switch (n4) {
                        // Leaving the wait resets the network and returns to the fallback screen
                        // recorded by setKeyState.
                        case 30: {
                            menuScreen.resetNetwork();
                            menuScreen.switchScreen(menuScreen.pendingState);
                            break;
                        }
                        case 31: {
                            menuScreen.setReady(false);
                            menuScreen.switchScreen(5);
                            break;
                        }
                        case 32: {
                            // On screen 32 only the confirm key acts, on the selected row: row 0
                            // goes to login, any other row continues without it.
                            if (n2 != menuScreen.getCancelText()) break;
                            int n5 = menuModel3.getSelectedIndex();
                            if (n5 == 0) {
                                menuScreen.switchScreen(33);
                                break;
                            }
                            menuScreen.setReady(true);
                            menuScreen.switchScreen(5);
                            break;
                        }
                        case 33: 
                        case 34: {
                            if (n2 == menuScreen.getCancelText()) {
                                // Sends the text field, and for operator 2 the numeric field too;
                                // the wait falls back to the same form so the input can be
                                // corrected.
                                String string = menuScreen.getOperator() == 2 ? new String(menuScreen.getInputTextNumeric()) : null;
                                menuScreen.getNetwork().login(new String(menuScreen.getInputText()), string, menuScreen.getListener());
                                menuScreen.setKeyState(n4, n4);
                                break;
                            }
                            if (n2 == menuScreen.getErrorText()) {
                                // Deleting works on the field being edited: numeric on 34, text on
                                // 33.
                                if (n4 == 34) {
                                    menuScreen.deleteLastNumeric();
                                    break;
                                }
                                menuScreen.deleteLastChar();
                                break;
                            }
                            if (n2 == menuScreen.getInfoText()) {
                                menuScreen.switchScreen(32);
                            }
                            break;
                        }
                        case 38: {
                            // Any key other than confirm returns to the online menu; confirm
                            // requests 10 minus the selected row without storing pageIndex.
                            if (n2 != menuScreen.getCancelText()) {
                                menuScreen.switchScreen(43);
                                break;
                            }
                            int n6 = menuModel3.getSelectedIndex();
                            menuScreen.clearPending();
                            menuScreen.getNetwork().requestPage(10 - n6, null, menuScreen.getListener());
                            menuScreen.setKeyState(38, 38);
                            break;
                        }
                        case 51: {
                            // The secondary key waits on operation 51 with the main menu as
                            // fallback and submits the stored score; any other key calls
                            // onSubmit(5).
                            if (n2 == menuScreen.getSecondaryText()) {
                                menuScreen.setKeyState(51, 6);
                                menuScreen.setSelectedEntry(menuScreen.selectedEntry);
                                break;
                            }
                            menuScreen.onSubmit(5);
                            break;
                        }
                    }
                }
            }
        }
    }

    public final void onInputChanged() {
        // Rebuilds the screen already shown so that typed characters and the cursor appear.
        this.switchScreen(this.getCurrentScreen());
    }

    public final void onNextKey() {
        this.toggleSubState();
    }

    public final void onPrevKey() {
        this.toggleSubState();
    }

    /**
     * Only operator 2 has a second field, so only then do the next and previous keys switch
     * between forms 33 and 34.
     */
    private final void toggleSubState() {
        if (this.getOperator() == 2) {
            if (this.getCurrentScreen() == 33) {
                this.switchScreen(34);
            } else if (this.getCurrentScreen() == 34) {
                this.switchScreen(33);
            }
        }
    }

    /*
     * Inserts the entry before the first lower threshold; returns its 1-based rank, or -1 if it ranks below all.
     */
    public final int insertEntry(char[] prefixLabel, int threshold) {
        int n = -1;
        int n2 = 0;
        // Finds the first stored score strictly below the new one, so an equal score goes after
        // the existing entries.
        while (n2 < this.thresholds.length) {
            if (threshold > this.thresholds[n2]) break;
            ++n2;
        }
        // With thresholds {50, 30, 10}, a score of 10 finds no lower entry and returns -1, leaving
        // both arrays unchanged.
        if (n2 >= this.thresholds.length) {
            return n;
        }
        // Shifts the tail down by one and drops the last entry: inserting 40 into {50, 30, 10}
        // stops at index 1, gives {50, 40, 30} and returns 2. Both arrays must have the same
        // length.
        System.arraycopy(this.entryNames, n2, this.entryNames, n2 + 1, this.entryNames.length - n2 - 1);
        System.arraycopy(this.thresholds, n2, this.thresholds, n2 + 1, this.thresholds.length - n2 - 1);
        this.entryNames[n2] = prefixLabel;
        this.thresholds[n2] = threshold;
        int n3 = n2 + 1;
        return n3;
    }

    public final Image getBackgroundImage() {
        return this.backgroundImage;
    }

    /**
     * Always returns null.
     */
    public final Image getFallbackImage() {
        return null;
    }

    public final char[][] getEntryNames() {
        return this.entryNames;
    }

    public final void setEntryNames(char[][] arrc) {
        this.entryNames = arrc;
    }

    public final int[] getThresholds() {
        return this.thresholds;
    }

    public final void setThresholds(int[] arrn) {
        this.thresholds = arrn;
    }

    public final int getSelectedEntry() {
        return this.selectedEntry;
    }

    public final int getInsertedIndex() {
        return this.insertedIndex;
    }

    public final boolean isBlinkOn() {
        return this.blinkOn;
    }

    /**
     * Builds a row such as "2", text 65736, a space, a name of at most three characters, " : " and
     * the score.
     */
    private char[] formatEntry(int rank, char[] name, int score) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(rank);
        buffer.append(this.getText(65736));
        buffer.append(" ");
        // names longer than three characters are cut and get a suffix
        StringBuffer shortName = new StringBuffer();
        // A name such as "ABCDE" becomes "ABC" plus text 103; an empty name adds nothing.
        if (name.length > 3) {
            shortName.append(name, 0, 3);
            shortName.append(this.getText(103));
        } else if (name.length > 0) {
            shortName.append(name, 0, name.length);
        }
        buffer.append(shortName.toString().toCharArray());
        buffer.append(" ");
        buffer.append(":");
        buffer.append(" ");
        buffer.append(score);
        return buffer.toString().toCharArray();
    }

    /**
     * Maps a one-bit value to a text id through MathUtil.log2 and an 18-entry table, matching the
     * 18 rows of screen 12; a result of 3 from log2 picks 20.
     */
    private static int bitName(int code) {
        int[] names = new int[]{23, 25, 29, 20, 21, 22, 17, 18, 19, 24, 16, 33, 26, 27, 28, 30, 31, 32};
        return names[MathUtil.log2(code)];
    }
}
