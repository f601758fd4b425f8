package unnamed;

import com.ixtatec.greenchallenge.GreenChallenge;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class GameScreen2 extends GameCanvas implements Runnable, Listener {

	/* ---- process flow ---- */
	private static boolean initialized = false;
	private int[] keyCodes;
	private boolean stateLoaded;
	private boolean paused;
	private volatile boolean running;
	private Thread gameThread;

	/** Current scene. */
	private volatile int currentState;

	/* ---- sound ---- */
	private int requestedTrack;
	private int playingIndex;
	private String[] sectionNames;
	private String[] trackPaths;
	private int[] trackTypes;
	private Player player;

	/* ---- timing ---- */
	private long timestamp;

	/* ---- text ---- */
	private char[][] textLines;
	private int scrollOffset;
	private int elapsedTicks;
	private StringBuffer textBuffer;
	private TextRenderer currentFont;
	private static int[] actionKeys = {14, 5};

	/* ---- option menu ---- */
	private char[] statusText;
	private char[] hintText;
	private int cursor;
	private int cursorPos;
	private char[][] keyTable;
	private char[] altKeyTable;
	private boolean inputDirty;
	private int selectedRow;
	private char[] inputText;
	private char[] inputHint;
	private short[] markers;
	private int markerIndex;
	private Layout layout;
	private long deadline;

	/* ---- misc runtime state ---- */
	private boolean servicesReady;
	private InputHandler inputHandler;
	private Listener listener;
	private int operatorCommunity;
	private boolean demoMode;
	private int currentSection;
	private char[][] languageNames;
	private char[] languageCodes;
	private int pageMode;
	private char[] resumeStatusText;
	private char[] resumeHintText;

	public DialogScreen overlay;

	private DialogScreen dialogBox;

	private int cursorIndex;
	private int animationStep;

	/** Set when the application descriptor names a game catalog. */
	private boolean catalogAvailable;

	public static final int[] keyMap = {6, 9, 8, 15, 7, 4, 13, 12};

	/* ---- menu graphics ---- */
	private SpriteSet iconBank;
	private SpriteSet overlayBank;
	private SpriteAnimator animMe;
	private SpriteAnimator animPf;
	private DrawItem frameSprites;
	private byte[] frameImageData;
	private byte[][] framePalettes;
	private boolean menuReady;
	private int[] columnX;
	private int panelTop;
	private int slideX;
	private int slideY;
	private int leftLabelX;
	private int rightLabelX;
	private int centerX;
	private int slideOffset;
	private int bookTargetX;
	private int bookTargetY;
	private int iconOffsetX;
	private int iconOffsetY;
	private int iconWidth;
	private int bookX;
	private int bookY;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	private int alphaLevel;
	private int barColor;
	private int mapWidth;
	private int mapHeight;
	private TileMap mapTiles;
	private int cursorTick;
	private int combo;
	private int phase;
	private SpriteSet bonusScene;
	private SpriteAnimator animBook;
	private long lastTick;
	private long now;
	private int labelWidth;
	private TileMap bgMap;
	private int bgHeight;

	/* ---- loading command queue (ring buffer) ---- */
	private int[] eventQueue;
	private int queueHead;
	private int queueCount;
	private int idleCount;
	private boolean dirty;

	private TextRenderer font;
	private Image titleImage;

	/* ---- text lines for script screens ---- */
	private char[] labelA;
	private char[] backText;
	private char[] labelC;
	private char[] cancelText;
	private char[] exitText;
	private char[] aboutChars;
	private char[] altText;
	private char[] altText2;
	private char[] confirmText;
	private char[] errorChars;
	private char[] backText2;
	private char[] leftLabel;
	private char[] msgEnd;

	private int returnScene;
	private Image splashImage;

	/**
	 * Reacts to an action taken on a scene, queueing loading commands or
	 * switching to the next scene.
	 */
	private void addEvent(int state, int action) {
		switch (action) {
			// Order matters here. Command 12 creates the font and 11 loads leftLabel, and command
			// 5 reads both. Command 10 runs after 1, so a saved section replaces the -1 that 1
			// sets. Command 5 creates the sprite banks whose images 4 reloads.
			case 1:
				enqueueCommand(12);
				enqueueCommand(8);
				enqueueCommand(3);
				enqueueCommand(1);
				enqueueCommand(10);
				enqueueCommand(9);
				enqueueCommand(0);
				enqueueCommand(11);
				enqueueCommand(5);
				enqueueCommand(2);
				enqueueCommand(13);
				enqueueCommand(4);
				enqueueCommand(14);
				enqueueCommand(15);
				return;
			case 2:
			case 3:
			case 4:
				if (state == 7 || state == 8 || state == 9) {
					resetPageBuffer();
					cancelPending();
				}
				statusText = null;
				hintText = null;
				enqueueCommand(4);
				enqueueCommand(13);
				selectMenu(1);
				// Action 4 ends on menu 0, while actions 2 and 3 stay on menu 1.
				if (action == 4) {
					selectMenu(0);
					return;
				}
				break;
			case 5:
				if (state == 6) {
					moveCursor(0, 0);
					changeScene(6);
					return;
				}
				if (state == 2) {
					moveCursor(0, 0);
					changeScene(6);
					return;
				}
				if (state == 3) {
					moveCursor(0, 0);
					changeScene(7);
					return;
				}
				if (state == 1) {
					// When not at the limit, section 0 is always launched. At the limit it is
					// launched only if no section is set and isNonDefaultSection is false.
					if (isAtLimitOrNone() && currentSection == -1 && !isNonDefaultSection()) {
						launchSection(0);
					} else if (!isAtLimitOrNone()) {
						launchSection(0);
					}
					// With the limit reached and still no section, scene 0 is shown instead of
					// scene 1.
					if (isAtLimitOrNone() && currentSection == -1) {
						changeScene(0);
						return;
					}
					changeScene(1);
					return;
				}
				if (state == 10) {
					moveCursor(0, 0);
					changeScene(11);
					return;
				}
				if (state == 11) {
					changeScene(1);
					return;
				}
				if (state == 12) {
					changeScene(returnScene);
					return;
				}
				break;
			case 6:
				if (hasPendingEvent()) {
					// Community 2 opens scene 51 from scene 6 and runs the key action at
					// cursorIndex. Other communities just switch to scene 51.
					if (operatorCommunity == 2) {
						openScene(51, 6);
						handleKeyAction(cursorIndex);
						return;
					}
					changeScene(51);
					return;
				}
				changeScene(19);
				return;
			case 7:
				if (state != 8 && state != 9) {
					break;
				}
				// Only scene 8 stores its state before moving to scene 47.
				if (state == 8) {
					storeState();
				}
				changeScene(47);
				return;
			case 8:
				if (state == 9) {
					moveCursor(1, 0);
					GreenChallenge.resetTimer(0);
					pageMode = 1;
					switch (pageMode) {
						case 1:
							statusText = null;
							hintText = altText;
							break;
						default:
							break;
					}
					return;
				}
				if (state == 7) {
					selectMenu(0);
					moveCursor(1, 0);
					statusText = resumeStatusText;
					hintText = resumeHintText;
					GreenChallenge.stopTimer(0);
					if (GameScreen.isBonusTimerActive()) {
						GreenChallenge.stopTimer(1);
					}
					return;
				}
				break;
			case 9:
				if (state != 7) {
					cancelPending();
					resetScene();
					if (state == 5) {
						clearCachedImages();
					}
					// The game is saved before command 6 drops the bank images. Command 4 later
					// reloads them because it only loads an image that is null.
					enqueueCommand(7);
					enqueueCommand(6);
					enqueueCommand(13);
				}
				selectMenu(0);
				statusText = null;
				hintText = null;
				break;
			case 10:
			case 11:
				enqueueCommand(0);
				enqueueCommand(4);
				enqueueCommand(13);
				selectMenu(0);
				return;
			case 12:
				changeScene(2);
				return;
			default:
				break;
		}
	}

	private void enqueueCommand(int command) {
		dirty = false;
		// An empty queue is rebuilt with ten slots and idleCount is zeroed, so progress starts
		// again from 0 for each new batch of commands.
		if (queueCount == 0) {
			eventQueue = new int[10];
			queueHead = 0;
			idleCount = 0;
		}
		int len = eventQueue.length;
		if (queueCount == len) {
			// Grow the buffer, unwrapping it so that the head starts at 0
			int tail = len - queueHead;
			int[] grown = new int[len + 10];
			System.arraycopy(eventQueue, queueHead, grown, 0, tail);
			System.arraycopy(eventQueue, 0, grown, tail, queueHead);
			eventQueue = grown;
			queueHead = 0;
			len += 10;
		}

		// This uses the grown length, so after growth the new command lands right after the last
		// existing one.
		int slot = (queueHead + queueCount) % len;
		eventQueue[slot] = command;
		queueCount++;
		idleCount++;
	}

	/**
	 * Gets the share of queued commands already processed, as a 12-bit
	 * fixed-point value; -4096 when nothing has been queued.
	 */
	private int getEventId() {
		if (idleCount == 0) {
			return -4096;
		}
		// Subtraction binds tighter than the shift, so this is the processed count in 12-bit fixed
		// point. With 14 queued and 7 left, done is 28672 and total is 57344, which gives 2048,
		// half of the full 4096.
		int done = idleCount - queueCount << 12;
		int total = idleCount << 12;
		// The long cast keeps done << 24 from overflowing an int before the division.
		return (int) (((long) done << 24) / total >> 12);
	}

	/**
	 * Runs one loading command.
	 * @return always true.
	 */
	private boolean loadEvent(int eventIndex) {
		switch (eventIndex) {
			case 0:
				loadPageText(0);
				break;
			case 1: {
				new Random();
				splashImage = GreenChallenge.loadImage("/splash.png");
				setSoundEnabled(false);
				addOption("#3000");
				addOption("#6736");
				addOption("#3767");
				launchSection(-1);
				inputText = new char[0];
				inputHint = new char[0];
				selectedRow = -1;
				cursor = 10;
				cursorPos = 15;
				altKeyTable = "0123456789".toCharArray();
				// Each row lists the characters for the keypad digit of that index. Row 10 is null
				// and row 11 holds the underscore.
				keyTable = new char[][] { "0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(),
						"def3".toCharArray(), "ghi4".toCharArray(), "jkl5".toCharArray(), "mno6".toCharArray(),
						"pqrs7".toCharArray(), "tuv8".toCharArray(), "wxyz9".toCharArray(), null, "_".toCharArray() };
				cursorPos = 8;
				// Two timer slots, for indexes 0 and 1, are allocated before timer 1 is reset.
				GreenChallenge.timerStarts = new long[2];
				GreenChallenge.timerTotals = new long[2];
				GreenChallenge.resetTimer(1);
				startScene();
				onStart();
				break;
			}
			case 2: {
				// path and content type pairs
				String[] trackTable = {
						"/carbon4.mid",
						"audio/midi",
						"/carbon4.mid",
						"audio/midi" };
				// Two path and type pairs give two track slots.
				int trackCount = trackTable.length / 2;

				player = null;
				sectionNames = new String[trackCount];
				trackPaths = new String[trackCount];
				trackTypes = new int[trackCount];
				for (int t = 0; t < trackCount; t++) {
					trackTypes[t] = 1;
				}
				requestedTrack = -1;
				playingIndex = -1;

				String[] tracks = { "/carbon4.mid", "audio/midi" };
				// Only the single pair in tracks is registered here, for slot 0.
				for (int t = 0; t < tracks.length; t += 2) {
					if (tracks[t] != "") {
						if (!canMove(t / 2)) {
							matchesAt(tracks[t], tracks[t + 1], t / 2);
						}
					}
				}
				playTrack(0, -1);
				break;
			}
			case 3:
				catalogAvailable = ((MIDlet) MidletHolder.midlet).getAppProperty(
						"UNITYGAMECATALOGURL") != null;
				animationStep = 10;
				break;
			case 4: {
				// Image load failures are ignored, so the page text and title still load.
				try {
					resetPageBuffer();
					try {
						if (iconBank.image == null) {
							iconBank.image = GreenChallenge.loadImage("/me.png");
						}
						if (overlayBank.image == null) {
							overlayBank.image = GreenChallenge.loadImage("/pf.png");
						}
					} catch (Exception exception) {
					}
				} catch (Exception exception1) {
				}
				loadPageText(1);
				titleImage = GreenChallenge.loadImage("/title.png");
				break;
			}
			case 5: {
				layout = new Layout();
				labelWidth = font.charsWidth(leftLabel, 0, leftLabel.length);

				// The previous map is released before a new one replaces it, so repeated runs of
				// this command do not keep both.
				if (mapTiles != null) {
					mapTiles.release();
					mapTiles = null;
				}
				mapTiles = new TileMap();
				mapTiles.load("/mnu", "/mnu", null);
				mapWidth = mapTiles.width;
				mapHeight = mapTiles.height;
				menuReady = false;

				iconBank = new SpriteSet(GameScreen.spriteContext);
				iconBank.load("/me.png", "/me.dat", "/me.ani");
				animMe = new SpriteAnimator(iconBank);
				overlayBank = new SpriteSet(GameScreen.spriteContext);
				overlayBank.load("/pf.png", "/pf.dat", "/pf.ani");
				animPf = new SpriteAnimator(overlayBank);
				animPf.setAnimation("fire");
				setOption(8, true);

				frameSprites = new DrawItem(GameScreen.spriteContext);
				frameSprites.loadSheet("/mw.png", "/mw.dat");
				frameImageData = GreenChallenge.readAllBytes("/mw.png");
				framePalettes = new byte[10][];
				for (int p = 0; p < 10; p++) {
					String palettePath = new StringBuffer().append("/mw_pal").append(p).append(".pal").toString();
					framePalettes[p] = DrawItem.loadPalette(palettePath);
				}

				bonusScene = new SpriteSet(GameScreen.spriteContext);
				bonusScene.load("/mi.png", "/mi.dat", "/mi.ani");
				bonusScene.setMode(34);
				animBook = new SpriteAnimator(bonusScene);
				animBook.setAnimation("book");

				int columnPos = 22;
				cursorTick = GameScreen.menuStartValue;
				combo = 0;
				phase = 0;
				panelTop = 100;
				barWidth = 5;
				barHeight = 104;
				barX = 165;
				// With a height of 104 this is 104 - 52 - 8 = 44.
				barY = 104 - barHeight / 2 - 8;
				alphaLevel = 255;
				barColor = 0xFF0000;
				// This gives columns at x 22, 66, 110 and 154. columnX must already hold at least
				// four entries.
				for (int c = 0; c < 4; c++) {
					columnX[c] = columnPos;
					columnPos += 44;
				}
				slideX = 180;
				slideY = 180;
				slideOffset = 180;

				int cellW = bonusScene.frameWidth(2);
				int cellH = bonusScene.frameHeight(2);
				int iconIndex = bonusScene.frameIndex("icon", 0);
				// For a cell width of 20 this is -(30 - 10) = -20.
				iconOffsetX = -(cellW * 150 / 100 - cellW / 2);
				iconOffsetY = bonusScene.frameHeight(iconIndex) * 66 / 100 + cellH / 2;
				iconWidth = cellW;
				leftLabelX = GameScreen.labelSprites.frameWidth(0) * 110 / 100;
				rightLabelX = 176 - GameScreen.labelSprites.frameWidth(1) * 110 / 100;
				// This is half of the 176 width used for the right-hand positions below.
				centerX = 88;
				bookX = 176 - bonusScene.width;
				bookY = bonusScene.height * 125 / 100;
				bookTargetX = bookX;
				bookTargetY = bookY + bonusScene.height / 2;

				GameScreen.initialState = 1;
				// Feature bit 0x1000 makes the game start at scene 19 instead of 1.
				if ((GameScreen.featureFlags & 0x1000) != 0) {
					GameScreen.initialState = 19;
				}
				now = lastTick;

				if (bgMap != null) {
					bgMap.release();
					bgMap = null;
				}
				bgMap = new TileMap();
				bgMap.load("/fb", "/fb", null);
				bgHeight = 176;

				markerIndex = -1;
				markers = new short[35];
				break;
			}
			case 6:
				try {
					// Clearing the bank images lets command 4 reload them later.
					clearCachedImages();
					try {
						iconBank.image = null;
						overlayBank.image = null;
					} catch (Exception exception) {
					}
				} catch (Exception exception1) {
				}

				switch (eventIndex) {
					case 6:
						onEnter();
						loadPageText(2);
						layoutLine(font, getPageChars(131291), 176, null);
						break;
					default:
						break;
				}
				break;
			case 7:
				saveGame(-1);
				break;
			case 8: {
				demoMode = ((MIDlet) MidletHolder.midlet).getAppProperty("UNITYDEMOMODE") != null;
				listener = new DefaultListener();
				String community = ((MIDlet) MidletHolder.midlet).getAppProperty("OPERATORCOMMUNITY");
				// This stays -1 for a missing or unrecognised community. Only "IPC" maps to 1 and
				// only "SPR" maps to 2.
				int communityId = -1;
				if (community != null) {
					if (community.equals("IPC")) {
						communityId = 1;
					} else if (community.equals("SPR")) {
						communityId = 2;
					}
				}
				operatorCommunity = communityId;
				if (hasPendingEvent() && inputHandler == null) {
					inputHandler = new InputHandler();
				}
				servicesReady = true;
				break;
			}
			case 9: {
				// restore saved state
				byte[] d = decodeText("a");
				if (d != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(d);
					DataInputStream dis = new DataInputStream(bis);
					try {
						try {
							readState(dis);
						} finally {
							dis.close();
						}
					} catch (Exception e) {
					}
				}
				// The state is marked loaded even when there is no saved data or reading it fails.
				stateLoaded = true;
				break;
			}
			case 10: {
				// restore sound setting and section
				byte[] d = decodeText("b");
				if (d != null) {
					ByteArrayInputStream bis = new ByteArrayInputStream(d);
					DataInputStream dis = new DataInputStream(bis);
					try {
						try {
							// The saved record is a boolean for sound followed by an int section,
							// read in that order.
							setSoundEnabled(dis.readBoolean());
							launchSection(dis.readInt());
						} finally {
							dis.close();
						}
					} catch (Exception e) {
					}
				}
				paused = true;
				break;
			}
			case 11:
				labelA = TextBank.get(0);
				backText = TextBank.get(3);
				labelC = TextBank.get(0);
				cancelText = TextBank.get(0);
				exitText = TextBank.get(1);
				aboutChars = TextBank.get(1);
				altText = TextBank.get(4);
				altText2 = TextBank.get(2);
				confirmText = TextBank.get(0);
				errorChars = TextBank.get(1);
				backText2 = TextBank.get(7);
				leftLabel = TextBank.get(6);
				msgEnd = TextBank.get(7);
				break;
			case 12: {
				// language names, each followed by its two-letter code
				try {
					DataInputStream is = GreenChallenge.openResource("/langs.utf8");
					try {
						short entries = is.readShort();
						languageNames = new char[entries / 2][];
						languageCodes = new char[entries];
						// The count read first is the number of code characters, two per language.
						// With 6 there are three names, and the codes fill indexes 0..5.
						for (int lineNo = 0; lineNo < languageNames.length; lineNo++) {
							languageNames[lineNo] = is.readUTF().toCharArray();
							// A code shorter than two characters makes the copy throw. The catch
							// below swallows it, which leaves the later names null.
							System.arraycopy(is.readUTF().toCharArray(), 0, languageCodes, lineNo << 1, 2);
						}
					} finally {
						is.close();
					}
				} catch (Exception e) {
				}
				// The font is created outside the try, so it exists even when the language file
				// fails to load.
				font = new TextRenderer();
				currentFont = font;
				break;
			}
			case 13:
				try {
					// This is a one-second pause. An interrupt ends it early and is ignored.
					Thread.sleep(1000L);
				} catch (InterruptedException e1) {
				}
				break;
			case 14:
				overlay = new DialogScreen(this);
				overlay.init();
				dialogBox = new DialogScreen(this);
				dialogBox.init();
				// This is assigned after both init calls, so the dialog box draws with the
				// overlay's sprite image.
				dialogBox.sprites.image = overlay.sprites.image;
				break;
			case 15: {
				long currentTime = System.currentTimeMillis();
				// The first launch time is recorded only once; later launches only raise the
				// count.
				if (GameScreen.firstLaunchTime == 0L) {
					GameScreen.firstLaunchTime = currentTime;
				}
				GameScreen.launchCount++;
				break;
			}
			default:
				break;
		}

		return true;
	}

}
