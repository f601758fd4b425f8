/*
 * Runs a key-driven, stage-based game on a MIDP canvas. A thread started by startGame repeatedly
 * snapshots the key table that keyPressed and keyReleased fill, calls the subclass's updateFrame
 * under frameLock, repaints, honours pause requests and sleeps out the rest of the frame.
 * processFrame turns that snapshot into scrolling, multi-tap text entry, page navigation and
 * soft-key actions for the current stage, and enterStage replaces the stage through the subclass's
 * createStageState. A stage is assembled by calling setupStage, then addPage for each page, then
 * buildPendingState. Pausing is a handshake on pauseRequest between pauseGame, wakeThread and the
 * loop, synchronized on this canvas; the other helpers load resources, text banks and sounds, save
 * record stores and pass queued listener commands to the stage-changing callbacks.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply drawing, stage creation and the abstract callbacks at the end; this class owns
 * timing, key decoding, text wrapping and persistence.
 */
public abstract class GameEngineCanvas extends GameCanvas implements Runnable, GameListener
{
	// key table indices: 14 fire, 15 up, 16 down, 17 left, 18 right, 0-9 digit keys
	public static final int[] fireKeys, leftKeys, rightKeys, upKeys, downKeys;

	volatile  boolean running; // game loop runs while set
	/**
	 * Changed under this canvas's monitor by pauseGame, startGame, wakeThread and the loop's pause
	 * check.
	 */
	volatile  int pauseRequest; // 0 - running, 1 - request to pause, 2 - waiting, 3 - resumed before pause was handled
	private   Object frameLock; // lock for updating and drawing frames
	public    int screenWidth, screenHeight;
	private   static int loopCount; // number of times to loop the current sound
	public    static boolean inBackground = false;
	private   Thread  thread; // game loop
	private   boolean soundEnabled; // flag which is set if the sound is enabled
	private   byte[][] soundData; // loaded sound data
	private   int pendingMenuIndex; // menu item entered on the keypad, handled by the game loop
	private   int frameCounter;
	private   String[] soundTypes; // loaded sound data types
	/**
	 * Time at which the previous frame's sleep ended; the next frame's remaining time is measured
	 * from it.
	 */
	private   long lastFrameTime;
	private   int maxAltInputLength;
	private   Player player; // sound player
	/**
	 * Entry 0 holds the frames-per-second text, 1 the free memory and 2 the total memory; paint
	 * skips null entries.
	 */
	private   char[][] statusLines; // frame counter and memory text drawn over the screen
	private   char[][] keypadLetters; // letters for multi-tap text entry
	private   Object soundLock; // lock for switching players
	private   int currentSoundIndex; // index of currently playing sound
	private   Sprite pendingState; // stage state being set up
	private   char[] digitChars;
	private   boolean demoMode;
	private   int maxMenuItemLength;
	private   long elapsedTime; // time since the current stage was entered
	private   int keyRepeatTimer; // time until the multi-tap character is committed
	private   StringBuffer typedDigits; // buffer containing the currently entered key codes
	private   long tickTimer;
	private   boolean lowerCase;
	private   Vector menuItems; // menu items
	private   Vector pendingDrawCalls; // pages of the stage being set up, as text and info pairs
	private   int lastKeyIndex;
	private   int multiTapIndex;
	private   boolean multiTapPending;
	private   int blinkTimer; // blink timer for drawn input caret
	public    char[] leftSoftText, rightSoftText;
	/**
	 * -1 while no pause is pending; pauseGame only sets it when it is -1, so repeated pause calls
	 * keep the first start time.
	 */
	public    long transitionStart; // pause start time
	public    Sprite currentState;
	public    int currentStage; // last stage entered
	/**
	 * Each flag must be set before its saveState method writes anything.
	 */
	public    boolean canSaveA, canSaveB;
	public    int maxInputLength;
	public    char[] inputText, altInputText;
	public    boolean blinkOn; // blink state for drawn input caret
	public    Sprite textFont;
	/**
	 * Cumulative line counts from readTextBank: entry b is the global number of bank b's first
	 * line, and the last entry is the total line count.
	 */
	public    int[] textOffsets;
	public    short[] scrollers; // seven values per scroller: value, step, maximum, -, range, horizontal, page on fire
	/**
	 * -1 means no scroller; otherwise it selects a group of seven entries in scrollers.
	 */
	public    int activeScroller;
	char[] displayText;
	boolean dirty;
	Sprite dialogState;
	GameListener commandListener;
	char[] messageText;
	int messageCode;
	Sprite nextState;
	String[] menuOptions;
	/**
	 * -1 means no dialog; queueDialog fills pendingDialog first and keeps at most one further id
	 * in queuedDialog.
	 */
	int pendingDialog, queuedDialog, operatorCode;
	Object keyLock;
	/**
	 * Each byte is a bit set: 1 pressed, 2 released, 4 already seen by a frame. keyStates is live
	 * and guarded by keyLock, and keyStatesCopy is the per-frame snapshot that isKeyPressed
	 * normally reads.
	 */
	byte[] keyStates, keyStatesCopy; // key state buffers
	int languageIndex;
	char[][] languageNames;
	char[] languageCodes; // two characters per language
	/**
	 * One array of lines per bank, allocated on the first loadTextBank call and sized from
	 * textOffsets.
	 */
	char[][][] textBanks;

	static
	{
		// A loop count of 1 makes each started player play its sound once.
		loopCount = 1;
		fireKeys = new int[] { 14, 5 };
		leftKeys = new int[] { 17, 4 };
		rightKeys = new int[] { 18, 6 };
		upKeys = new int[] { 15, 2 };
		downKeys = new int[] { 16, 8 };
	}

	public final int getScrollStep()
	{
		return scrollers[activeScroller * 7 + 1];
	}

	public final int getScrollRange()
	{
		return scrollers[activeScroller * 7 + 4];
	}

	public final int getScrollValue()
	{
		int base = activeScroller * 7;
		return scrollers[base];
	}

	public final boolean isScrollAtStart()
	{
		// With no active scroller (-1), the view counts as being at both its start and its end.
		if( activeScroller != -1 && scrollers[activeScroller * 7] != 0 )
			return false;
		return true;
	}

	public final boolean isScrollAtEnd()
	{
		if( activeScroller != -1 ) {
			int base = activeScroller * 7;
			// The scroller is at its end once value reaches range minus step; range 10 and step 4
			// put the end at 6 or more.
			if( scrollers[base] < scrollers[base + 4] - scrollers[base + 1] )
				return false;
		}
		return true;
	}

	/**
	 * Needs initSounds to have sized soundData first.
	 */
	public final boolean isSoundLoaded( int index )
	{
		return soundData[index] != null;
	}

	public final int getLanguageCount()
	{
		if( languageNames != null )
			return languageNames.length;
		// Without a language list, the game still reports one language.
		return 1;
	}

	public final boolean hasMultipleLanguages()
	{
		return languageNames != null && languageNames.length > 1;
	}

	public final boolean canAppendDigit()
	{
		return altInputText.length < maxAltInputLength;
	}

	public final boolean canAppendChar()
	{
		// A pending multi-tap letter blocks appending, because the next press of the same key may
		// still replace it.
		return !multiTapPending && inputText.length < maxInputLength;
	}

	public final boolean canSelectLanguage()
	{
		// Operator code 2 disables language selection even when several languages exist.
		return hasMultipleLanguages() && operatorCode != 2;
	}

	public final boolean isOperatorNeedingUpgrade()
	{
		// Both values come from initOperator; demo mode overrides any operator code.
		return operatorCode > 0 && !isDemoMode();
	}

	public final boolean isDemoMode()
	{
		if( demoMode ) {
			"bce_isUpgraded".length();
			return true;
		}
		return false;
	}

	/**
	 * Copies all but the last character into a shorter array. Returns false and leaves the text
	 * untouched when it is empty.
	 */
	public final boolean deleteDigit()
	{
		if( altInputText.length != 0 ) {
			char[] text = new char[altInputText.length - 1];
			System.arraycopy( altInputText, 0, text, 0, altInputText.length - 1 );
			altInputText = text;
			onInputChanged();
			return true;
		}
		return false;
	}

	public final boolean deleteChar()
	{
		if( inputText.length != 0 ) {
			char[] text = new char[inputText.length - 1];
			System.arraycopy( inputText, 0, text, 0, inputText.length - 1 );
			inputText = text;
			onInputChanged();
			// Clearing the multi-tap state makes the next key press start a new letter instead of
			// cycling the deleted one.
			multiTapIndex = 0;
			lastKeyIndex = -1;
			multiTapPending = false;
			return true;
		}
		return false;
	}

	/** Handles the input of the current stage for a frame of the given length */
	public final void processFrame( int delta )
	{
		// Only enterStage resets elapsedTime, so previousTime is zero only on a stage's first
		// processed frame, and that frame's input is skipped.
		long previousTime = elapsedTime;
		elapsedTime += delta;
		tickTimer += delta;
		// Entry 0 of the state array is the stage type from setupStage. Type 7 blocks page
		// navigation, the fireKeys selection and the left soft key below.
		int stageType = currentState.getState()[0];
		// updateStage runs on every frame, including the first frame, whose input is ignored.
		updateStage( delta, stageType );
		// input is ignored on the first frame of a stage
		if( previousTime > 0 ) {
			int inputMode = currentState.getInputMode();
			// Input mode 1 disables scrolling; every other mode lets the arrow tables move the
			// active scroller.
			if( inputMode != 1 ) {
				boolean scrolled = false;
				if( activeScroller != -1 ) {
					int base = activeScroller * 7;
					boolean horizontal = scrollers[base + 5] == 1;
					short value = scrollers[base];
					short max = scrollers[base + 2];
					short range = scrollers[base + 4];
					short step = scrollers[base + 1];
					boolean pageOnFire = scrollers[base + 6] == 1;
					short newValue;
					// Right or down raises the value by one up to the maximum, and left or up
					// lowers it by one down to zero. When paging on fire is enabled, fire jumps a
					// step ahead capped at range - 1; value 3, step 4 and range 10 give 7.
					if( isAnyKeyPressed( horizontal ? rightKeys : downKeys ) ) {
						if( value < max )
							newValue = (short)Math.min( value + 1, max );
						else
							newValue = value;
					}
					else if( isAnyKeyPressed( horizontal ? leftKeys : upKeys ) )
						newValue = (short)Math.max( value - 1, 0 );
					else if( pageOnFire && isAnyKeyPressed( fireKeys ) && value < range - step )
						newValue = (short)Math.min( value + step, range - 1 );
					else
						newValue = value;
					scrollers[base] = newValue;
					// Only a real change notifies the subclass through onStateChanged.
					scrolled = value != newValue;
				}
				if( scrolled )
					onStateChanged( currentState, currentStage );
			}
			// In the text modes the digit keys type characters, so only the dedicated fire key
			// (14) selects, not the fireKeys table that includes digit 5.
			boolean textInput = inputMode == 4 || inputMode == 8;
			if( inputMode == 4 ) {
				// multi-tap text entry
				if( !multiTapPending && (blinkTimer -= delta) < 0 ) {
					// The caret toggles every 500 ms, but this timer is frozen while a multi-tap
					// letter is pending.
					blinkTimer = 500;
					blinkOn = !blinkOn;
					onInputChanged();
				}
				// Star (10) toggles case and re-cases a pending letter at once; resetting
				// keyRepeatTimer gives another full second to keep cycling.
				if( isKeyPressed( 10 ) ) {
					lowerCase = !lowerCase;
					if( multiTapPending )
						replaceLastInputChar( keypadLetters[lastKeyIndex][multiTapIndex] );
					keyRepeatTimer = 1000;
				}
				else if( isKeyPressed( 15 ) )
					onInputUp();
				else if( isKeyPressed( 16 ) )
					onInputDown();
				else if( isKeyPressed( 17 ) )
					deleteChar();
				else {
					// Digits 0-9 and pound are scanned here. Star at index 10 has a null letter
					// list, but a star press is taken by the branch above, so that entry is never
					// read.
					for( int key = 0; key < keypadLetters.length; key++ ) {
						if( isKeyPressed( key + 0 ) ) {
							// Pressing the same key while its letter is pending cycles through
							// that key's letters: key 2 pressed three times gives a, b, then c,
							// and a fourth press gives 2.
							if( lastKeyIndex == key && keypadLetters[key].length > 1 ) {
								multiTapIndex = (multiTapIndex + 1) % keypadLetters[key].length;
								replaceLastInputChar( keypadLetters[key][multiTapIndex] );
							}
							else if( inputText.length < maxInputLength ) {
								// Any other key appends a new character when there is room, which
								// leaves the previous letter in place.
								lastKeyIndex = key;
								multiTapIndex = 0;
								multiTapPending = true;
								char c = keypadLetters[key][0];
								char[] text = new char[inputText.length + 1];
								System.arraycopy( inputText, 0, text, 0, inputText.length );
								int length = inputText.length;
								if( !lowerCase )
									c = Character.toUpperCase( c );
								text[length] = c;
								inputText = text;
								onInputChanged();
							}
							// A 1 ms timer makes single-letter keys (0, 1, pound) commit in this
							// same frame, since the countdown below subtracts the frame length at
							// once; multi-letter keys wait 1000 ms.
							keyRepeatTimer = keypadLetters[key].length <= 1 ? 1 : 1000;
						}
					}
					// commit the multi-tap character once the timer runs out
					if( keyRepeatTimer > 0 ) {
						// Committing forgets the last key and shows the caret steadily, so the
						// next press of any key appends a new letter.
						keyRepeatTimer -= delta;
						if( keyRepeatTimer <= 0 ) {
							keyRepeatTimer = 0;
							lastKeyIndex = -1;
							blinkTimer = 500;
							blinkOn = true;
							multiTapIndex = 0;
							multiTapPending = false;
							onInputChanged();
						}
					}
				}
			}
			else if( inputMode == 8 ) {
				// digit entry
				if( !multiTapPending && (blinkTimer -= delta) < 0 ) {
					blinkTimer = 500;
					blinkOn = !blinkOn;
					onInputChanged();
				}
				if( isKeyPressed( 15 ) )
					onInputUp();
				else if( isKeyPressed( 16 ) )
					onInputDown();
				else if( isKeyPressed( 17 ) )
					deleteDigit();
				else if( altInputText.length < maxAltInputLength ) {
					// Each pressed digit key appends its character from digitChars.
					for( int key = 0; key < digitChars.length; key++ ) {
						if( isKeyPressed( key + 0 ) ) {
							char c = digitChars[key];
							char[] text = new char[altInputText.length + 1];
							System.arraycopy( altInputText, 0, text, 0, altInputText.length );
							text[altInputText.length] = c;
							altInputText = text;
							onInputChanged();
						}
					}
				}
			}
			else {
				// page navigation
				if( textInput && isKeyPressed( 16 ) || !textInput && isAnyKeyPressed( downKeys ) && stageType != 7 ) {
					// Down advances the page. If page mode data[1] is not 2, data[2] wraps (3
					// pages at page 2 go to 0) and data[7] takes that page's target; in mode 2
					// only data[7] moves, clamped to the last page.
					Sprite state = currentState;
					char[][][] pages = state.getPages();
					int[] data = state.getState();
					int page = data[2];
					if( data[1] != 2 ) {
						data[2] = page + 1 >= pages.length ? 0 : page + 1;
						data[7] = state.getPageTarget( data[2] );
					}
					else
						data[7] = Math.min( state.getPageCount() - 1, page + 1 );
				}
				else if( textInput && isKeyPressed( 15 ) || !textInput && isAnyKeyPressed( upKeys ) && stageType != 7 ) {
					Sprite state = currentState;
					char[][][] pages = state.getPages();
					int[] data = state.getState();
					int page = data[2];
					if( data[1] != 2 ) {
						// Up mirrors this, wrapping page 0 round to the last page.
						data[2] = page - 1 < 0 ? pages.length - 1 : page - 1;
						data[7] = state.getPageTarget( data[2] );
					}
					else
						data[7] = Math.max( 0, page - 1 );
				}
			}
			// Selection runs the selected page's action through handleSelect.
			if( textInput && isKeyPressed( 14 ) || !textInput && isAnyKeyPressed( fireKeys ) && stageType != 7 )
				handleSelect();
			else if( isKeyPressed( 21 ) && stageType != 7 ) {
				char[] softText = leftSoftText;
				// resolveAction maps the soft-key text to -3 (nothing), -2 (select), -1 (the
				// subclass's onSoftKey) or a stage number to enter.
				int action = currentState.resolveAction( softText );
				if( action != -3 ) {
					if( action == -2 )
						handleSelect();
					else if( action == -1 )
						onSoftKey( currentState, currentStage, softText );
					else
						enterStage( action );
				}
			}
			else if( isKeyPressed( 22 ) ) {
				char[] softText = rightSoftText;
				int action = currentState.resolveAction( softText );
				if( action != -3 ) {
					if( action == -2 )
						handleSelect();
					else if( action == -1 )
						onSoftKey( currentState, currentStage, softText );
					else
						enterStage( action );
				}
			}
		}
		// Entry 5 is a timeout in ms, and -1 disables it. onStageTimeout fires on every frame
		// after the timeout until enterStage resets elapsedTime.
		int timeout = currentState.getState()[5];
		if( timeout != -1 && elapsedTime > timeout )
			onStageTimeout( currentStage );
		int interval = currentState.getState()[6];
		// Entry 6 is a repeating interval, and subtracting it keeps the overshoot: interval 100
		// and tickTimer 130 give one tick and leave 30. At most one tick fires per frame.
		if( interval != -1 && tickTimer > interval ) {
			tickTimer -= interval;
			onStageTick( currentStage );
		}
	}

	/** Runs the main game loop */
	public final void run()
	{
		// Recreating the key buffers here discards any key state recorded before the loop started.
		initBuffers();
		lastFrameTime = System.currentTimeMillis();
		long fpsTimer = System.currentTimeMillis();
		int frameCount = 0;

		// main game loop
		while( running ) {

			// process menu commands
			if( pendingMenuIndex != -1 ) {
				// Menu item 0 toggles the frames-per-second line and item 1 the two memory lines,
				// which show N/A until the loop fills them; later items go to handleMenuCommand.
				if( pendingMenuIndex == 0 )
					statusLines[0] = statusLines[0] != null ? null : "N/A".toCharArray();
				else if( pendingMenuIndex == 1 )
					statusLines[2] = statusLines[1] = statusLines[2] == null ? "N/A".toCharArray() : null;
				else
					handleMenuCommand( (String)menuItems.elementAt( pendingMenuIndex ) );
				// Clearing the index makes each typed code run once.
				pendingMenuIndex = -1;
			}

			// copy the key states for this frame, clear released keys and mark the others as consumed
			synchronized( keyLock ) {
				// A key pressed and released within one frame (3) is still copied into this
				// frame's snapshot before it is cleared, as is one seen earlier and now released
				// (7). Held keys get bit 4, so they count as newly pressed only in their first
				// frame.
				System.arraycopy( keyStates, 0, keyStatesCopy, 0, 23 );
				for( int i = 0; i < 23; i++ ) {
					if( keyStates[i] == 7 || keyStates[i] == 3 )
						keyStates[i] = 0;
					else if( keyStates[i] != 0 )
						keyStates[i] |= 4;
				}
			}

			// update frame and repaint
			int frameDelay = getFrameDelay();
			// frameLock keeps paint from drawing while updateFrame changes the frame.
			synchronized( frameLock ) {
				updateFrame( frameDelay );
			}
			// serviceRepaints blocks until the pending paint has run, so each update is drawn
			// before the loop waits.
			repaint();
			serviceRepaints();
			frameCounter++;

			// handle pause requests
			boolean firstWait;
			synchronized( this ) {
				frameCount++;
				// For request 1, held keys are released, the state becomes 2, and the thread waits
				// on this canvas until wakeThread notifies it. The pause length is then reported
				// from transitionStart.
				if( pauseRequest == 1 ) {
					releaseAllKeys();
					pauseRequest = 2;
					onStop();
					try {
						wait();
					} catch( Exception e ) {
					}
					onTimeUpdate( transitionStart, System.currentTimeMillis() - transitionStart );
					transitionStart = -1;
				}
				else if( pauseRequest == 3 ) {
					// State 3 means the game resumed before the loop saw the pause, so the pause
					// callbacks still run, but without waiting.
					releaseAllKeys();
					onStop();
					onTimeUpdate( transitionStart, System.currentTimeMillis() - transitionStart );
					transitionStart = -1;
					pauseRequest = 0;
				}
				firstWait = true;
			}

			// sleep until the frame is finished, at least 30 ms
			while( true ) {
				// The first pass forces a sleep of at least 30 ms. With frameDelay 50, a 10 ms
				// frame sleeps 40 ms and a 45 ms frame still sleeps 30 ms; the next pass then
				// finds no time left and ends the frame.
				long now = System.currentTimeMillis();
				int remaining = (int)(frameDelay - (now - lastFrameTime));
				if( firstWait ) {
					firstWait = false;
					remaining = Math.max( 30, remaining );
				}
				if( remaining <= 0 ) {
					lastFrameTime = now;
					char[][] lines = statusLines;
					// The frame count is shown and reset once more than a second has passed, while
					// memory figures refresh every frame while they are shown.
					if( now - fpsTimer > 1000 ) {
						if( lines[0] != null )
							lines[0] = Integer.toString( frameCount ).toCharArray();
						frameCount = 0;
						fpsTimer = now;
					}
					if( lines[2] != null ) {
						lines[2] = Integer.toString( (int)Runtime.getRuntime().totalMemory() ).toCharArray();
						lines[1] = Integer.toString( (int)Runtime.getRuntime().freeMemory() ).toCharArray();
					}
					break;
				}
				try {
					Thread.sleep( remaining );
				} catch( Exception e ) {
				}
			}
		}

		// The loop ends only after running is cleared, for example by stopGame; then the MIDlet is
		// asked to finish.
		if( GameMidlet.instance != null )
			((MIDlet)GameMidlet.instance).notifyDestroyed();
	}

	/** Completes the stage being set up with its collected pages and returns it */
	public final Sprite buildPendingState()
	{
		// Call this after setupStage and any addPage calls; the pending state is handed over and
		// cleared.
		Sprite state = pendingState;
		pendingState = null;
		if( pendingDrawCalls != null ) {
			// pendingDrawCalls alternates line arrays and {pageId, action} pairs, so half its size
			// is the page count. Slot 1 gets the lines, slot 2 the ids and slot 3 the actions;
			// with no pages, these slots are left untouched.
			int count = pendingDrawCalls.size() / 2;
			state.setSlot( 1, new char[count][0][0] );
			state.setSlot( 2, new int[count] );
			int[] actions = new int[count];
			for( int i = 0; i < count; i++ )
				actions[i] = -1;
			state.setSlot( 3, actions );
			for( int i = 0; i < pendingDrawCalls.size(); i += 2 ) {
				int[] info = (int[])pendingDrawCalls.elementAt( i + 1 );
				char[][] lines = (char[][])pendingDrawCalls.elementAt( i );
				int pageId = info[0];
				char[][][] pages = (char[][][])state.getSlot( 1 );
				int page = i / 2;
				pages[page] = lines;
				((int[])state.getSlot( 2 ))[page] = pageId;
				int action = info[1];
				((int[])state.getSlot( 3 ))[i / 2] = action;
			}
			pendingDrawCalls = null;
		}
		return state;
	}

	/** Plays the sound with the given index */
	public final void playSound( int index, int priority )
	{
		// Each call closes any previous player and builds a new one from the stored bytes and
		// type, so only one sound plays at a time. On failure currentSoundIndex keeps its old
		// value.
		synchronized( soundLock ) {
			if( player != null && player.getState() == Player.STARTED && 0 < 0 )
				return;

			if( soundEnabled && index >= 0 ) {
				try {
					if( player != null ) {
						player.deallocate();
						player.close();
						player = null;
					}

					if( player == null ) {
						player = Manager.createPlayer( new ByteArrayInputStream( soundData[index] ), soundTypes[index] );
						player.realize();
						player.setLoopCount( loopCount );
					}

					player.start();
					currentSoundIndex = index;
				} catch( Exception e ) {
				}
			}
		}
	}

	/** Stops the sound if it is currently playing */
	public final void stopSound( int index )
	{
		synchronized( soundLock ) {
			// Only the sound started last can be stopped; other indexes are ignored.
			if( index >= 0 && index == currentSoundIndex && player != null ) {
				try {
					player.stop();
				} catch( Exception e ) {
				}
			}
		}
	}

	/** Runs the action of the selected page */
	private void handleSelect()
	{
		// Slot 3 holds one action per page, and data[2] is the selected page. -3 does nothing, -1
		// goes to onExitStageOrSelect, and any other value is a stage to enter.
		int action = ((int[])currentState.getSlot( 3 ))[currentState.getState()[2]];
		if( action != -3 ) {
			if( action == -1 ) {
				onExitStageOrSelect( currentState, currentStage );
				return;
			}
			enterStage( action );
		}
	}

	public final void keyReleased( int keyCode )
	{
		// While hidden, key releases are not recorded; releasing 5 leaves the background and
		// resumes, matching the message paint shows.
		if( !inBackground ) {
			setKeyState( keyCode, 2 );
			return;
		}
		if( keyCode == KEY_NUM5 ) {
			inBackground = false;
			showNotify();
		}
	}

	/** Returns the current display text, truncated to 12 characters if requested */
	public final char[] getDisplayText( boolean isTruncated )
	{
		if( displayText == null )
			displayText = new char[0];
		char[] text = displayText;
		// A 15-character text, for example, becomes its first 9 characters followed by three dots.
		if( isTruncated && text.length > 12 ) {
			text = new char[12];
			System.arraycopy( displayText, 0, text, 0, 12 );
			System.arraycopy( "...".toCharArray(), 0, text, 9, 3 );
		}
		return text;
	}

	/** Loads a sound resource into the given empty slot */
	public final boolean loadSound( String resource, String type, int index )
	{
		// An occupied slot is never overwritten. A missing resource, a negative index or an index
		// past the slots all return false.
		try {
			byte[] data = loadBytes( resource );
			if( index >= 0 && data != null ) {
				if( soundData[index] == null ) {
					soundData[index] = data;
					soundTypes[index] = type;
					return true;
				}
				return false;
			}
		} catch( Exception e ) {
		}
		return false;
	}

	/** Replaces the record store with one holding the given data */
	private static boolean saveRecord( byte[] data, String name )
	{
		try {
			try {
				// Deleting first normally leaves a new empty store, so the data becomes record 1;
				// the setRecord branch covers a store that survived the delete. Any failure
				// returns false.
				RecordStore.deleteRecordStore( name );
			} catch( Exception e ) {
			}
			RecordStore store = RecordStore.openRecordStore( name, true );
			try {
				if( store.getNumRecords() == 0 )
					store.addRecord( data, 0, data.length );
				else
					store.setRecord( 1, data, 0, data.length );
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch( Exception e ) {
			return false;
		}
	}

	/** Reads the first record of a record store, or null */
	public static byte[] loadRecord( String name )
	{
		byte[] data = null;
		try {
			RecordStore store = RecordStore.openRecordStore( name, false );
			try {
				// Only record 1 is read; a missing store or record yields null.
				data = store.getRecord( 1 );
			} finally {
				store.closeRecordStore();
			}
		} catch( Exception e ) {
		}
		return data;
	}

	public final boolean saveStateA( int slot )
	{
		boolean saved = false;
		// Only slots up to 3 are accepted, and the shown callers pass -1. The result of
		// writeStateA is ignored; only the record write decides the return value.
		if( slot <= 3 && canSaveA ) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			try {
				try {
					writeStateA( out );
					out.flush();
					saved = saveRecord( bytes.toByteArray(), "a" );
				} finally {
					out.close();
				}
			} catch( Exception e ) {
			}
			return saved;
		}
		return false;
	}

	public final boolean saveStateB( int slot )
	{
		boolean saved = false;
		// Works like saveStateA but writes store b and has no slot check.
		if( canSaveB ) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			try {
				try {
					writeStateB( out );
					out.flush();
					saved = saveRecord( bytes.toByteArray(), "b" );
				} finally {
					out.close();
				}
			} catch( Exception e ) {
			}
			return saved;
		}
		return false;
	}

	/** Opens the given URL and stops the game if the platform requires it */
	public final void openUrl( String url )
	{
		try {
			// platformRequest returns true when the MIDlet must exit before the request can be
			// served, so the game is stopped in that case.
			if( ((MIDlet)GameMidlet.instance).platformRequest( url ) )
				stopGame( false );
		} catch( Exception e ) {
		}
	}

	public static Image loadImage( String resource )
	{
		try {
			byte[] data = loadBytes( resource );
			// Memory is collected before decoding; a missing resource or a decode failure returns
			// null.
			System.gc();
			return Image.createImage( data, 0, data.length );
		} catch( Exception e ) {
			return null;
		}
	}

	/** Pauses the game */
	public final synchronized void pauseGame()
	{
		if( transitionStart == -1 )
			transitionStart = System.currentTimeMillis(); // store start of pause

		// stop playing music if it is playing
		try {
			// Any exception here is ignored, including when no player exists yet.
			player.stop();
		} catch( Exception e ) {
		}
		// Only a running loop gets a request, and a loop already waiting (2) is left alone.
		if( running && pauseRequest != 2 )
			pauseRequest = 1;
	}

	/** Starts the game thread, or wakes it if it is already running */
	public final synchronized void startGame()
	{
		// The thread is created once, and only while running is set; later calls resume a paused
		// loop.
		if( thread == null && running ) {
			pauseRequest = 0;
			thread = new Thread( this );
			thread.start();
			return;
		}
		wakeThread();
	}

	/** Wakes the game thread, or cancels a pause request it has not handled yet */
	private synchronized void wakeThread()
	{
		// A request the loop has not reached (1) becomes 3, so the loop skips waiting. A waiting
		// or running loop is set to 0 and notified, and 3 stays unchanged.
		if( pauseRequest == 1 )
			pauseRequest = 3;
		else if( pauseRequest != 3 ) {
			pauseRequest = 0;
			notifyAll();
		}
	}

	protected final void cancelDialog()
	{
		if( pendingDialog != -1 )
			dialogState.showDialog( pendingDialog, "", commandListener );
	}

	public final void showNotify()
	{
		// While in the background the game stays paused until key 5 is released (see keyReleased).
		if( !inBackground )
			wakeThread();
	}

	public final void setSoundEnabled( boolean enabled )
	{
		soundEnabled = enabled;
		if( !enabled )
			stopCurrentSound();
	}

	/** Enters the given stage */
	public final void enterStage( int stage )
	{
		// Resetting both timers makes processFrame skip input on the stage's first frame and
		// restarts timeout and tick counting.
		int previousStage = currentStage;
		currentStage = stage;
		elapsedTime = 0L;
		tickTimer = 0L;
		// createStageState gets the stage being left as well; slots 4 and 5 of the new state
		// supply the soft-key texts.
		currentState = createStageState( stage, previousStage );
		leftSoftText = (char[])currentState.getSlot( 4 );
		rightSoftText = (char[])currentState.getSlot( 5 );
		// Re-entering the same stage builds a new state but does not call onStateChanged.
		if( stage != previousStage )
			onStateChanged( currentState, stage );
	}

	/** Returns a text line; the bank is in the upper 16 bits of the id */
	public final char[] getTextLine( int id )
	{
		if( id >= 0 ) {
			char[][] lines = textBanks[id >>> 16];
			int line = (id & 0xffff) - textOffsets[id >>> 16];
			if( line >= 0 && line < lines.length )
				return lines[line];
		}
		return null;
	}

	public final void stopCurrentSound()
	{
		// Before initSounds the lock is null, and nothing happens.
		if( soundLock != null ) {
			synchronized( soundLock ) {
				if( currentSoundIndex != -1 )
					stopSound( currentSoundIndex );
			}
		}
	}

	public final void setFrames( int categoryID, String[] options )
	{
		// No options leads to stage 44; otherwise the options are kept in menuOptions and stage 45
		// is entered.
		if( options.length == 0 ) {
			enterStage( 44 );
			return;
		}
		menuOptions = options;
		enterStage( 45 );
	}

	public final void setSize( int id, int code )
	{
		// Code -40 enters stage 32; any other code enters stage 36 and sets dirty.
		if( code == -40 ) {
			enterStage( 32 );
			return;
		}
		enterStage( 36 );
		dirty = true;
	}

	public final void playAnimTimes( int id, String text, int code )
	{
		messageCode = code;
		// A null text becomes an empty message.
		messageText = text != null ? text.toCharArray() : "".toCharArray();
		enterStage( 35 );
	}

	private void replaceLastInputChar( char newChar )
	{
		// Edits inputText in place and applies the current case; inputText must not be empty,
		// which holds while a multi-tap letter is pending.
		char[] text = inputText;
		int last = inputText.length - 1;
		if( !lowerCase )
			newChar = Character.toUpperCase( newChar );
		text[last] = newChar;
		onInputChanged();
	}

	public final void scrollPageForward()
	{
		int base = activeScroller * 7;
		short value = scrollers[base];
		short range = scrollers[base + 4];
		short step = scrollers[base + 1];
		// Moves a page ahead but stops at range - step, the same boundary isScrollAtEnd uses;
		// value 3, step 4 and range 10 move to 6.
		if( value < range - step )
			value = (short)Math.min( value + step, range - step );
		scrollers[base] = value;
	}

	public final void setLanguage( int index )
	{
		languageIndex = index;
		// Codes take two characters per language, so index 2 reads characters 4 and 5. Index -1,
		// or no code list, selects the default language.
		if( index != -1 && languageCodes != null ) {
			Sprite.applyLanguage( GameMidlet.instance, new String( languageCodes, index * 2, 2 ) );
			return;
		}
		Sprite.applyDefaultLanguage( GameMidlet.instance );
	}

	public final void setLabel( String text )
	{
		// Store a is saved only when the label actually changes.
		if( text != null && !new String( getDisplayText( false ) ).equals( text ) ) {
			displayText = text.toCharArray();
			saveStateA( -1 );
		}
	}

	public final void playAnimPair( int id, String name, String message )
	{
		// The typed text becomes the display text and both stores are saved before stage 37 shows
		// the message.
		displayText = inputText;
		saveStateB( -1 );
		saveStateA( -1 );
		messageText = message.toCharArray();
		enterStage( 37 );
		dirty = false;
	}

	public final void playAnim( int id, String name )
	{
		// The name becomes the display text, and both stores are saved before stage 31 is entered.
		displayText = name.toCharArray();
		saveStateB( -1 );
		saveStateA( -1 );
		enterStage( 31 );
	}

	public final void setPosition( int id, int code )
	{
		enterStage( 39 );
	}

	public final void setOrder( int id )
	{
		enterStage( 52 );
	}

	public final void setLayer( int id )
	{
		enterStage( 40 );
	}

	public final void setDepth( int id )
	{
		enterStage( 41 );
	}

	public final void setAlpha( int id )
	{
		enterStage( 46 );
	}

	public GameEngineCanvas( boolean log1 )
	{
		this( false, false );
	}

	/** Stops the game loop */
	public final void stopGame( boolean b )
	{
		// Waking the thread lets a paused loop leave its wait and see running cleared.
		running = false;
		wakeThread();
		onExit();
	}

	public final void setSprite( int id, Sprite state, String text, int code )
	{
		// The given state is kept in nextState, and the stage from getInitialStage is entered.
		nextState = state;
		enterStage( getInitialStage() );
	}

	public final void initDefaults()
	{
		// Input starts empty, with room for 15 letters and 10 digits.
		inputText = new char[0];
		altInputText = new char[0];
		lastKeyIndex = -1;
		maxAltInputLength = 10;
		maxInputLength = 15;
		// digitChars serves digit entry. In keypadLetters below, index 10 (star) is null because
		// star toggles case, and index 11 (pound) types an underscore.
		digitChars = "0123456789".toCharArray();
		// letters for the keys 0 to 9, star and pound
		keypadLetters = new char[][] {
						"0".toCharArray(),
						"1".toCharArray(),
						"abc2".toCharArray(),
						"def3".toCharArray(),
						"ghi4".toCharArray(),
						"jkl5".toCharArray(),
						"mno6".toCharArray(),
						"pqrs7".toCharArray(),
						"tuv8".toCharArray(),
						"wxyz9".toCharArray(),
						null,
						"_".toCharArray()
						};
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3 )
	{
		this( false, false, false, false );
		pendingMenuIndex = -1;
		maxMenuItemLength = 0;
		menuItems = new Vector();
		frameLock = new Object();
		statusLines = new char[3][];
		initBuffers();
		// key codes typed on the keypad: the first toggles the frame counter, the second the memory display
		addMenuItem( "#7377" );
		addMenuItem( "#2006" );
		// With running set, startGame can create the loop thread.
		running = true;
	}

	public final void initSounds( int count )
	{
		// Must run before loadSound, playSound or isSoundLoaded; count fixes the number of sound
		// slots.
		soundData = new byte[count][];
		soundTypes = new String[count];
		currentSoundIndex = -1;
		soundLock = new Object();
	}

	public final void initBuffers()
	{
		// 23 entries cover every index setKeyState can produce (0 to 22).
		keyStates = new byte[23];
		keyStatesCopy = new byte[23];
		keyLock = new Object();
	}

	public final void resetStage()
	{
		// Drops unfinished pages and puts the current state back to stage 0, with its soft keys
		// cleared and its timeout disabled.
		pendingDrawCalls = null;
		currentStage = 0;
		currentState.getState()[1] = 0;
		currentState.setSlot( 6, (Object)null );
		currentState.setLeftAction( (char[])null, -3 );
		currentState.setRightAction( null, -3 );
		currentState.getState()[5] = -1;
		currentState.setTimer( -1 );
		currentState.initState();
	}

	public final void selectPreviousScroller()
	{
		// Never goes below 0, so this cannot select the -1 no-scroller value.
		activeScroller = Math.max( activeScroller - 1, 0 );
	}

	/** Adds a key code to the menu */
	public final void addMenuItem( String item )
	{
		menuItems.addElement( item );
		// The longest code limits how many keys keyPressed collects after pound.
		maxMenuItemLength = Math.max( item.length(), maxMenuItemLength );
	}

	/** Returns whether any one of the keys in a list is newly pressed */
	public final boolean isAnyKeyPressed( int[] keys )
	{
		for( int i = 0; i < keys.length; i++ )
			if( isKeyPressed( keys[i] ) )
				return true;
		return false;
	}

	public static final DataInputStream openResource( String resource )
	{
		// String's class is used only to reach getResourceAsStream, so names must be absolute
		// paths such as /text_.utf8. A missing resource gives a stream over null that fails on
		// first read, which the callers catch.
		InputStream in = resource.getClass().getResourceAsStream( resource );
		return new DataInputStream( in );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10, boolean log11, boolean log12, boolean log13,
			boolean log14, boolean log15, boolean log16 )
	{
		this( false, false, false, false, false, false, false, false, false, false, false, false );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8 )
	{
		this( false, false, false, false, false );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6 )
	{
		this( false, false, false );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7 )
	{
		this( false, false, false, false, false, false );
	}

	protected GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10, boolean log11, boolean log12, boolean log13,
			boolean log14, boolean log15 )
	{
		super( false );
		// Every constructor chain ends here, so each canvas runs full screen.
		setFullScreenMode( true );
	}

	protected GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10, boolean log11 )
	{
		this( false, false, false, false, false, false, false, false, false, false, false, false, false );
		transitionStart = -1;
		pauseRequest = 0;
	}

	protected GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10, boolean log11, boolean log12, boolean log13,
			boolean log14 )
	{
		this( false, false, false, false, false, false, false, false, false, false, false );
	}

	protected GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10, boolean log11, boolean log12, boolean log13 )
	{
		this( false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
				false );
	}

	/**
	 * Size changes are ignored; screenWidth and screenHeight keep the values read during
	 * construction.
	 */
	public final void sizeChanged( int width, int height )
	{
	}

	public final void showText( int index, int length, String text )
	{
		// Clears the pending dialog without showing a queued one.
		pendingDialog = -1;
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9 )
	{
		this( false );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10 )
	{
		this( false, false, false, false, false, false, false, false, false, false, false, false, false, false, false );
	}

	/**
	 * The constructors form one chain; this one passes through every overload. After super, the
	 * bodies run in this order: full-screen mode, screen size, pause fields, then menu codes and
	 * key buffers.
	 */
	public GameEngineCanvas()
	{
		this( false, false, false, false, false, false, false, false, false );
	}

	/** Pauses the game while it is hidden */
	public final void hideNotify()
	{
		// Setting inBackground makes paint show the resume message and keyPressed ignore keys.
		inBackground = true;
		pauseGame();
	}

	protected final void recreateDialogState()
	{
		dialogState.clear();
		dialogState = new Sprite( false, false, false, false );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5, boolean log6,
			boolean log7, boolean log8, boolean log9, boolean log10, boolean log11, boolean log12 )
	{
		this( false, false, false, false, false, false, false, false, false, false );
		// Read after the chain's last constructor has switched to full-screen mode.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4 )
	{
		this( false, false, false, false, false, false, false, false, false, false, false, false, false, false );
	}

	public GameEngineCanvas( boolean log1, boolean log2, boolean log3, boolean log4, boolean log5 )
	{
		this( false, false, false, false, false, false, false );
	}

	public GameEngineCanvas( boolean log1, boolean log2 )
	{
		this( false, false, false, false, false, false, false, false );
	}

	public final boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	/** Draws the current stage. Implemented in the concrete canvas subclass. */
	public abstract void drawStage( Graphics g, Sprite state, int mode );

	/** Stores a key event in the key state table; 1 - pressed, 2 - released */
	private void setKeyState( int keyCode, int nextValue )
	{
		// Digit keys map to 0-9, star to 10, pound to 11, fire 14, up 15, down 16, left 17, right
		// 18, left soft 21 and right soft 22. Codes -8 and -11 map to 19 and 20, and unknown codes
		// are dropped.
		int arrayIndex;

		// convert key code to array index
		if( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 )
			arrayIndex = keyCode - KEY_NUM0;
		else {
			switch( keyCode ) {
				case -11: arrayIndex = 20; break;
				case -8:  arrayIndex = 19; break;
				case -7:  arrayIndex = 22; break;
				case -6:  arrayIndex = 21; break;
				case -5:  arrayIndex = 14; break;
				case -4:  arrayIndex = 18; break;
				case -3:  arrayIndex = 17; break;
				case -2:  arrayIndex = 16; break;
				case -1:  arrayIndex = 15; break;
				case KEY_POUND: arrayIndex = 11; break;
				case KEY_STAR:  arrayIndex = 10; break;
				default:  arrayIndex = -1; break;
			}
		}

		// apply new key state to table
		synchronized( keyLock ) {
			if( arrayIndex != -1 ) {
				// A press overwrites the entry with 1, clearing old release and seen bits. A
				// release only adds bit 2 to a key that is down, so a stray release leaves 0.
				if( nextValue != 1 ) {
					if( keyStates[arrayIndex] != 0 )
						keyStates[arrayIndex] |= nextValue;
				}
				else
					keyStates[arrayIndex] = (byte)nextValue;
			}
		}
	}

	public final void drawText( int index, int length, String text )
	{
		// With no dialog queued, the pending one is dropped and stage 53 shows the text; otherwise
		// the queued dialog becomes pending and is shown.
		if( queuedDialog == -1 ) {
			pendingDialog = -1;
			messageText = null;
			if( text != null )
				messageText = text.toCharArray();
			else
				messageText = null;
			enterStage( 53 );
			return;
		}
		pendingDialog = queuedDialog;
		queuedDialog = -1;
		dialogState.showStatusDialog( pendingDialog, "", GameMain.buildStatsString(), commandListener );
	}

	/** Shows a status dialog, or queues it if one is already shown */
	public final void queueDialog( int id )
	{
		// Only one id can wait: a second call while a dialog is pending replaces queuedDialog, and
		// the pending dialog is shown again.
		if( pendingDialog == -1 ) {
			pendingDialog = id;
			dialogState.showStatusDialog( id, "", GameMain.buildStatsString(), commandListener );
			return;
		}
		queuedDialog = id;
		dialogState.showStatusDialog( pendingDialog, "", GameMain.buildStatsString(), commandListener );
	}

	/** Loads a text bank for the current language */
	public final void loadTextBank( int bank )
	{
		char[][] lines;
		if( languageCodes != null ) {
			// No selected language (-1) falls back to the first code; a code pair ab reads
			// /text_ab.utf8.
			int language = languageIndex == -1 ? 0 : languageIndex;
			lines = readTextBank( new StringBuffer().append( "/text_" ).append( new String( languageCodes, language * 2, 2 ) ).append( ".utf8" ).toString(), bank );
		}
		else
			lines = readTextBank( "/text_.utf8", bank );
		// The bank array is sized once, from the offsets of the first load, with one entry per
		// bank.
		if( textBanks == null )
			textBanks = new char[textOffsets != null ? textOffsets.length - 1 : 0][][];
		textBanks[bank] = lines;
	}

	public final void keyPressed( int keyCode )
	{
		if( !inBackground ) {
			// Pound starts collecting a menu code. Only digits, star and pound extend it while it
			// is shorter than the longest code; any other key abandons it. Key codes equal their
			// characters, so pound then 2 builds "#2".
			if( keyCode == KEY_POUND )
				typedDigits = new StringBuffer();
			if( typedDigits != null ) {
				if( typedDigits.length() < maxMenuItemLength && (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) ) {
					typedDigits.append( (char)keyCode );
					int index = menuItems.indexOf( typedDigits.toString() );
					if( index != -1 ) {
						typedDigits = null;
						// The run loop picks up pendingMenuIndex on its next pass.
						pendingMenuIndex = index;
					}
				}
				else
					typedDigits = null;
			}
			System.currentTimeMillis();
			// Keys typed as part of a code are still recorded as ordinary presses.
			setKeyState( keyCode, 1 );
		}
	}

	/** Starts setting up a stage */
	public final void setupStage( int state, int oldState, char[] prompt, char[] leftSoft, int leftAction,
								  char[] rightSoft, int rightAction )
	{
		// Must come before addPage and buildPendingState. Entry 0 is the stage type and entry 1
		// the page mode processFrame reads (2 clamps navigation); timeout and tick start disabled
		// at -1.
		pendingState = new Sprite( false, false, false, false, false, false, false );
		int[] data = pendingState.getState();
		data[0] = state;
		data[1] = oldState;
		data[5] = -1;
		data[6] = -1;
		pendingState.initState();
		// Stage type 47 tells the subclass through onTextEntered, with no text.
		if( state == 47 )
			onTextEntered( (char[])null );
		// The prompt is wrapped with page id -1 into slot 6; a null prompt stores null.
		char[][] lines = prompt != null ? wrapText( prompt, null, oldState, state, -1 ) : null;
		pendingState.setSlot( 6, (Object)lines );

		// set soft key arguments
		pendingState.setLeftAction( leftSoft, leftAction );
		pendingState.setRightAction( rightSoft, rightAction );
		pendingState.setSlot( 7, (Object)null );
	}

	/** Adds a page to the stage being set up */
	public final void addPage( int stage, int pageId, char[] text, char[][] args, int action )
	{
		if( args == null )
			args = null;
		// Each page is wrapped at once using the pending page mode, then stored as its lines
		// followed by its {pageId, action} pair.
		char[][] lines = wrapText( text, args, pendingState.getState()[1], stage, pageId );
		if( pendingDrawCalls == null )
			pendingDrawCalls = new Vector( 2 );
		pendingDrawCalls.addElement( lines );
		pendingDrawCalls.addElement( new int[] { pageId, action } );
	}

	/** Reads a resource into a byte array, or returns null */
	public static byte[] loadBytes( String resourceName )
	{
		byte[] result = null;
		try {
			InputStream in = openResource( resourceName );
			try {
				// Full 1024-byte blocks go into a list and a fresh block starts. For 2500 bytes,
				// two full blocks plus 452 bytes in the last block are copied into one 2500-byte
				// array.
				int used = 0;
				Vector blocks = new Vector();
				byte[] block = new byte[1024];
				int read = 0;
				do {
					used += read;
					if( used == 1024 ) {
						used = 0;
						blocks.addElement( block );
						block = new byte[1024];
					}
					// The loop ends when read returns -1 at end of stream, and that value is never
					// added to used.
					read = in.read( block, used, 1024 - used );
				} while( read > 0 );
				int count = blocks.size();
				byte[] data = new byte[(count << 10) + used];
				for( int i = 0; i < count; i++ )
					System.arraycopy( (byte[])blocks.elementAt( i ), 0, data, i << 10, 1024 );
				if( used > 0 )
					System.arraycopy( block, 0, data, count << 10, used );
				result = data;
			} finally {
				in.close();
			}
		} catch( Exception e ) {
		}
		return result;
	}

	/** Reads the lines of one bank from a text file, and the bank offsets into textOffsets */
	public final char[][] readTextBank( String resourceName, int bank )
	{
		char[][] lines = null;
		try {
			DataInputStream in = openResource( resourceName );
			try {
				// The header is an unsigned-byte bank count, then one short line count per bank;
				// counts 20 and 30 give offsets {0, 20, 50}. textOffsets is replaced on every
				// call.
				int bankCount = in.readUnsignedByte();
				textOffsets = new int[bankCount + 1];
				int offset = 0;
				for( int i = 0; i < bankCount; i++ ) {
					offset += in.readShort();
					textOffsets[i + 1] = offset;
				}
				int start = textOffsets[bank];
				int end = textOffsets[bank + 1];
				lines = new char[end - start][];
				int count = 0;
				// Lines follow as UTF strings in bank order, so the lines of earlier banks are
				// read and skipped; bank 1 above reads 50 strings and keeps the last 30.
				for( int i = 0; i < end; i++ ) {
					String line = in.readUTF();
					if( line == null )
						break;
					if( i >= start ) {
						lines[count] = line.toCharArray();
						count++;
					}
				}
			} finally {
				in.close();
			}
		} catch( Exception e ) {
		}
		return lines;
	}

	/** Fills in $0-$9 arguments and breaks the text into lines no wider than the given width */
	public static char[][] wrapLines( Sprite font, char[] text, int width, char[][] args )
	{
		// A $ followed by a digit within args is replaced by that argument: "Score $0" with args
		// {"42"} becomes "Score 42", while $5 with two args stays as written.
		if( args != null && args.length > 0 ) {
			int length = text.length;
			StringBuffer buffer = new StringBuffer();
			int start = 0;
			boolean escape = false;
			for( int i = 0; i < length; i++ ) {
				char c = text[i];
				if( c != '$' ) {
					if( escape && c >= '0' && c <= '9' && c - 48 < args.length ) {
						int count = i - 1 - start;
						if( text.length != 0 )
							buffer.append( text, start, count );
						char[] arg = args[c - 48];
						if( arg.length != 0 )
							buffer.append( arg, 0, arg.length );
						start = i + 1;
						escape = false;
					}
					// Any other character cancels a pending $.
					escape = false;
				}
				else
					escape = true;
			}
			int count = length - start;
			if( text.length != 0 )
				buffer.append( text, start, count );
			text = new char[buffer.length()];
			if( buffer.length() != 0 )
				buffer.getChars( 0, buffer.length(), text, 0 );
		}
		int length = text.length;
		Vector lines = new Vector( 10 );
		// Empty text yields one empty line.
		if( text.length != 0 ) {
			StringBuffer buffer = new StringBuffer();
			int lineStart = 0;
			int lastSpace = 0;
			int lastSpaceLength = 0;
			for( int i = 0; i < length; i++ ) {
				boolean endLine = false;
				char c = text[i];
				// line breaks and break hints are not drawn
				if( c != '\n' && c != '\u0082' && c != '\u200b' && c != '\u00ad' )
					buffer.append( c );
				// The line is measured at a space, a newline or the last character. A trailing
				// space is left out of the measured length.
				if( c == ' ' || i == length - 1 || c == '\n' ) {
					int lineLength = buffer.length();
					if( c == ' ' )
						lineLength--;
					char[] line = new char[lineLength];
					if( lineLength != 0 )
						buffer.getChars( 0, lineLength, line, 0 );
					if( font.measureText( line, 0, lineLength ) > width ) {
						if( lastSpace == 0 ) {
							// no space to break at: try break hints, then cut the word
							boolean broken = false;
							int tail = 0;
							for( int back = 0; back < i - lineStart - lastSpace; back++ ) {
								if( text[i - back] != '\u0082' && text[i - back] != '\u200b' && text[i - back] != '\u00ad' )
									tail++;
								else if( text[i - back] == '\u00ad' ) {
									char[] hyphen = { '-' };
									if( width - font.measureText( hyphen, 0, hyphen.length ) >= font.measureText( line, 0, buffer.length() - tail ) ) {
										broken = true;
										buffer.delete( buffer.length() - tail, buffer.length() );
										buffer.append( '-' );
										i -= back;
										break;
									}
								}
								else if( font.measureText( line, 0, buffer.length() - tail ) <= width ) {
									i -= back;
									buffer.delete( buffer.length() - tail, buffer.length() );
									broken = true;
									break;
								}
							}
							// Without a usable hint, the word itself is cut at a position found by
							// measuring prefixes against width.
							if( !broken ) {
								for( int split = lastSpace; split < buffer.length() - lastSpaceLength - 1; split++ ) {
									if( font.measureText( line, 0, split ) > width ) {
										buffer.delete( split - 1, i - lineStart + 1 );
										i = lineStart + (split - 1) - 1;
									}
								}
							}
						}
						else {
							// If the line is too wide after an earlier space, the buffer is cut
							// back to the text before that space and i rewinds to it, so the next
							// line starts after the space.
							buffer.delete( lastSpaceLength, buffer.length() );
							i = lastSpace;
						}
						endLine = true;
					}
					else if( i != length - 1 && c != '\n' ) {
						// The line still fits, so this space becomes the fallback break, stored
						// with the buffer length before it; a newline or the last character ends
						// the line here instead.
						lastSpaceLength = buffer.length() - 1;
						lastSpace = i;
					}
					else
						endLine = true;
				}
				if( endLine ) {
					int lineLength = buffer.length();
					char[] line = new char[lineLength];
					if( lineLength != 0 )
						buffer.getChars( 0, lineLength, line, 0 );
					buffer = new StringBuffer();
					lines.addElement( line );
					lastSpace = 0;
					lastSpaceLength = 0;
					// Break points are forgotten, so the next line breaks only at its own spaces.
					lineStart = i + 1;
				}
			}
		}
		else
			lines.addElement( text );
		char[][] result = new char[lines.size()][];
		for( int i = 0; i < lines.size(); i++ )
			result[i] = (char[])lines.elementAt( i );
		return result;
	}

	/** Draws the frame, or the resume message while the game is in the background */
	public final void paint( Graphics g )
	{
		// While hidden, only the message screen is drawn, and the game frame is left alone.
		if( inBackground ) {
			Font font1 = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
			Font font2 = g.getFont();
			g.setFont( font1 );
			String[] lines = new String[5];
			lines[0] = "Press 5 to Continue";
			lines[1] = "Appuie sur 5 pour continuer";
			lines[2] = "Premi 5 per continuare";
			lines[3] = "Dr\u00fccke 5 zum Fortfahren";
			lines[4] = "Pulsa 5 para continuar";
			g.setColor( 0 );
			g.fillRect( 0, 0, getWidth(), getHeight() );
			g.setColor( 0xFFFFFF );
			int height = getHeight() / ( g.getFont().getHeight() * lines.length ) + ( g.getFont().getHeight() << 1 );
			for( int i = 0; i < lines.length; i++ ) {
				g.drawString( lines[i], (getWidth() >> 1) - (g.getFont().stringWidth( lines[1] ) >> 1), height, Graphics.LEFT | Graphics.TOP );
				height += 5 + Font.getDefaultFont().getHeight();
			}
			g.setFont( font2 );
			return;
		}
		// Drawing under frameLock stops updateFrame from changing the frame mid-paint.
		synchronized( frameLock ) {
			drawFrame( g );
			// draw the frame counter and memory display
			if( (statusLines[0] != null || statusLines[2] != null) && textFont != null ) {
				// Each status line gets a magenta box behind black text, spaced one font line
				// height plus 1 apart.
				g.setClip( 0, 0, screenWidth, screenHeight );
				int lineHeight = textFont.lineHeight + 1;
				for( int i = 0, lineY = 0; i < 3; i++, lineY += lineHeight ) {
					char[] text = statusLines[i];
					if( text != null ) {
						int textWidth = textFont.measureText( text, 0, text.length );
						g.setColor( 0xFF00FF );
						g.fillRect( 0, lineY, textWidth, lineHeight );
						g.setColor( 0 );
						textFont.drawText( g, text, 0, text.length, 0, lineY, Graphics.LEFT | Graphics.TOP );
					}
				}
			}
		}
	}

	/** Runs the commands queued by the command listener */
	public final void processCommands()
	{
		// Commands run only when an operator needs the upgrade and the listener is the state
		// object initOperator created. Each queued entry is an Object array holding the command
		// code, then its arguments.
		if( isOperatorNeedingUpgrade() && commandListener instanceof Sprite ) {
			int eventCode = -1;
			Object[] eventData = null;
			Sprite dialogs = (Sprite)commandListener;
			// The first pass starts with code -1 and runs nothing, so it only fetches the first
			// command; the loop stops when the queue is empty.
			do {
				switch( eventCode ) {
					case 0:  ((GameListener)this).drawText( ((Integer)eventData[1]).intValue(), ((Integer)eventData[2]).intValue(), (String)eventData[3] ); break;
					case 1:  ((GameListener)this).showText( ((Integer)eventData[1]).intValue(), ((Integer)eventData[2]).intValue(), (String)eventData[3] ); break;
					case 2:  ((GameListener)this).setOrder( ((Integer)eventData[1]).intValue() ); break;
					case 3:  ((GameListener)this).setSprite( ((Integer)eventData[1]).intValue(), (Sprite)eventData[2], (String)eventData[3], ((Integer)eventData[4]).intValue() ); break;
					case 4:  ((GameListener)this).setDepth( ((Integer)eventData[1]).intValue() ); break;
					case 5:  ((GameListener)this).playAnim( ((Integer)eventData[1]).intValue(), (String)eventData[2] ); break;
					case 6:  ((GameListener)this).setSize( ((Integer)eventData[1]).intValue(), ((Integer)eventData[2]).intValue() ); break;
					case 7:  ((GameListener)this).setPosition( ((Integer)eventData[1]).intValue(), ((Integer)eventData[2]).intValue() ); break;
					case 8:  ((GameListener)this).setLayer( ((Integer)eventData[1]).intValue() ); break;
					case 9:  ((GameListener)this).setFrames( ((Integer)eventData[1]).intValue(), (String[])eventData[2] ); break;
					case 10: ((GameListener)this).setAlpha( ((Integer)eventData[1]).intValue() ); break;
					case 11: ((GameListener)this).playAnimPair( ((Integer)eventData[1]).intValue(), (String)eventData[2], (String)eventData[3] ); break;
					case 12: ((GameListener)this).playAnimTimes( ((Integer)eventData[1]).intValue(), (String)eventData[2], ((Integer)eventData[3]).intValue() ); break;
					case 13: ((GameListener)this).setLabel( (String)eventData[1] ); break;
					default: break;
				}
				// get next command from the queue, -1 if the queue is empty
				synchronized( dialogs.eventQueue ) {
					if( dialogs.eventQueue.size() > 0 ) {
						eventData = (Object[])dialogs.eventQueue.elementAt( 0 );
						dialogs.eventQueue.removeElementAt( 0 );
						eventCode = ((Integer)eventData[0]).intValue();
					}
					else
						eventCode = -1;
				}
			} while( eventCode != -1 );
		}
	}

	/** Reads the demo mode and operator settings from the application properties */
	protected final void initOperator()
	{
		// Demo mode is on whenever the property exists, whatever its value.
		boolean demo = ((MIDlet)GameMidlet.instance).getAppProperty( "UNITYDEMOMODE" ) != null;
		int code = -1;
		demoMode = demo;
		commandListener = new Sprite( false, false, false, false, false );
		String operatorCom = ((MIDlet)GameMidlet.instance).getAppProperty( "OPERATORCOMMUNITY" );
		// Only two property values set an operator code (1 or 2); anything else leaves -1.
		if( operatorCom != null ) {
			if( operatorCom.equals( "IPC" ) )
				code = 1;
			else if( operatorCom.equals( "SPR" ) )
				code = 2;
		}
		operatorCode = code;
		// The dialog state is created only when an operator upgrade applies.
		if( isOperatorNeedingUpgrade() && dialogState == null )
			dialogState = new Sprite( false, false, false, false );
		dirty = true;
	}

	/** Returns whether a key is newly pressed; with bit 0x8000000 set the live state is checked and consumed */
	public final boolean isKeyPressed( int keyCode )
	{
		// A plain index tests the frame snapshot and is true only when pressed and not seen by an
		// earlier frame. With bit 0x8000000, the snapshot is tested first, then the live table,
		// and a live hit marks the key released so the next frame clears it.
		boolean isSpecial = ( keyCode & 0x8000000 ) != 0;
		int index = keyCode & 0xf7ffffff;
		byte[] states = isSpecial ? keyStates : keyStatesCopy;
		if( isSpecial && isKeyPressed( index ) )
			return true;
		boolean pressed = ( states[index] & 1 ) != 0 && ( states[index] & 4 ) == 0;
		if( isSpecial && pressed )
			keyStates[index] |= 2;
		return pressed;
	}

	public final void releaseAllKeys()
	{
		// Marks every held key released so the next frame clears it; the loop calls this when
		// pausing.
		for( int i = 0; i < 23; i++ ) {
			if( keyStates[i] != 0 )
				keyStates[i] |= 2;
		}
	}

	/**
	 * Called by setupStage for the prompt (page id -1) and by addPage for each page, with the page
	 * mode passed as previousStage.
	 */
	public abstract char[][] wrapText( char[] text, char[][] args, int previousStage, int stage, int pageId );

	/**
	 * Called by enterStage; the returned state becomes currentState.
	 */
	public abstract Sprite createStageState( int stage, int previousStage );

	/**
	 * Receives the soft-key text when resolveAction returns -1.
	 */
	public abstract void onSoftKey( Sprite state, int stage, Object softText );

	/**
	 * Called by the loop after a pause, with its start time and its length in ms.
	 */
	public abstract void onTimeUpdate( long start, long duration );

	/**
	 * Fills the data for store a; saveStateA stores whatever was written even if this returns
	 * false.
	 */
	public abstract boolean writeStateA( DataOutputStream out );

	public abstract boolean writeStateB( DataOutputStream out );

	/**
	 * Called after entering a different stage and after the active scroller moves.
	 */
	public abstract void onStateChanged( Sprite state, int stage );

	/**
	 * Called by handleSelect when the selected page's action is -1.
	 */
	public abstract void onExitStageOrSelect( Sprite state, int stage );

	/** Notifies the concrete canvas that the game loop is pausing */
	public abstract void onStop();

	public abstract void onUpdate();

	/**
	 * Called from stopGame after running is cleared.
	 */
	public abstract void onExit();

	/**
	 * Called whenever inputText, altInputText or the caret blink state changes.
	 */
	public abstract void onInputChanged();

	/**
	 * Called on the up key (15) in text-entry modes; onInputDown gets the down key (16).
	 */
	public abstract void onInputUp();

	public abstract void onInputDown();

	/** Returns the frame interval */
	public abstract int getFrameDelay();

	/**
	 * Gives the stage that setSprite enters.
	 */
	protected abstract int getInitialStage();

	/** Draws the current frame to the screen */
	public abstract void drawFrame( Graphics g );

	/**
	 * Called at most once per frame when the stage's tick interval has passed.
	 */
	public abstract void onStageTick( int stage );

	/**
	 * Called on every frame after the stage timeout has passed.
	 */
	public abstract void onStageTimeout( int stage );

	/** Handles a key code menu item */
	public abstract void handleMenuCommand( String s );

	/**
	 * Called first in processFrame, with the frame length and the stage type.
	 */
	public abstract void updateStage( int delta, int stageType );

	/**
	 * Called with null when a stage of type 47 is set up.
	 */
	protected abstract void onTextEntered( char[] text );

	/**
	 * Called by the loop under frameLock, with the delay from getFrameDelay.
	 */
	public abstract void updateFrame( int delta );
}
