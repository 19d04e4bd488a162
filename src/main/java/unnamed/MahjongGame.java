/*
 * Runs a Mahjong-style tile-matching game on its own thread. start() launches run(), which calls
 * loadNextStep once per cycle until loading ends. After that, each cycle dispatches by phase to
 * the menu object, to the level logic (timers and handleKey) or to the deal animation
 * (shuffleStep), then requests a repaint and waits until paint sets frameDone. The board is the
 * static tileLayout[column][row][slot]: slot 0 holds the height of a stack's top level, or -1 when
 * the stack is empty, and slots 1–4 hold a tile kind, -1, or a MAHJONG_LAYERTYPE_FREETILE marker
 * before dealing. buildLayout pairs the marked cells and shuffleStep fills them in one pair per
 * cycle. Scores, saved games and profile statistics go through transferRecords.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.MahJong;

public final class MahjongGame
implements Runnable {

	/**
	 * Created at load step 6 and null before it, so menu-phase code and transferRecords can run
	 * only after that step.
	 */
	public GameMenu gameScreen = null;
	public static TextResources strings;
	/**
	 * Built at class initialisation so the loading screen can draw text before any other font
	 * exists; bigFont and smallFont may end up as this same object.
	 */
	public static BitmapFont defaultFont = new BitmapFont("fontbig", 32, false);
	public static BitmapFont bigFont = null;
	public static BitmapFont smallFont = null;
	public Image background = null; //Menu and board background
	public Image menuLogo = null; //Menu logo
	public boolean running = true;
	/**
	 * Set by pauseGame and cleared by resumeGame; run, loadNextStep, shuffleStep, drawHidden and
	 * paint all skip their work while it is set.
	 */
	public static boolean paused = false;
	/**
	 * onKey sets this and pendingKey; run consumes them only when keyRepeatTimer is 0, so a key
	 * that stays pending repeats every fourth cycle.
	 */
	public boolean keyPending = false;
	public static boolean needsRedraw = true; //Whether or not the board needs to be redrawn
	public int pendingKey;
	public int keyRepeatTimer = 0;
	/**
	 * Timestamp of the last timer update. Both timer modes add or subtract the time since it, so
	 * every level start, resume and menu change resets it to keep idle time out of the clock.
	 */
	public long lastTickTime;
	/* Game phases:
		0 - Loading
		1 - Menu
		-2 - Level
		3 - Shuffling
	*/
	public int phase = 0;
	/**
	 * Percentage for the loading bar, computed as step * 10, so it tops out at 90 for step 9
	 * before the phase switches.
	 */
	public int loadProgress = 0;
	/**
	 * Only element 0 is read or written here; it is the first value stored in the record and is
	 * restored from soundSaved on resume.
	 */
	public static boolean[] soundOn = {true, true};
	/**
	 * True from buildLayout until shuffleStep places the last pair; paint draws only tile backs
	 * while it is set.
	 */
	public boolean dealing = false;
	private static Random random = new Random();
	/**
	 * buildLayout sets it to the number of cells, and each match subtracts 2.
	 */
	public int tileCount;
	public int levelIndex = 0;
	public int gameMode = 0; //Game mode (0 -- normal, 1 -- pressured)
	/**
	 * Indexed [column 0–7][row 0–4][slot 0–4], with slot 0 holding the stack height. saveLevel and
	 * resumeLevel copy it to and from the active player.
	 */
	public static final byte[][][] tileLayout = new byte[8][5][5];
	/**
	 * Holds {x, y} of the first selected stack; allocated at load step 4, so handleKey must not
	 * run before loading reaches that step.
	 */
	public int[] selectedCell;
	public int selectionCount;
	public int cursorX = 0; //Cursor X position
	public int cursorY = 0; //Cursor Y position
	public int hintX = 0; //Possible-move tile X position
	public int hintY = 0; //Possible-move tile Y position
	public int hint2X = 0; //Possible-move tile X position 2
	public int hint2Y = 0; //Possible-move tile Y position 2
	public int moveDir = 0; //Last-used direction (0 -- none, 1--4 straight, 5--8 diagonal)
	/**
	 * Flipped when the same direction key is pressed twice in a row; the cursor searches use it to
	 * change which candidate wins on equal scores.
	 */
	public boolean reverseDir = false;
	public boolean showingHint = false;
	public static MahJong midlet;
	/**
	 * Kinds are drawn from [0, tileKinds) when dealing; drawBoard and drawHidden skip slot values
	 * outside that range.
	 */
	public int tileKinds = 42;
	public int boardCols = 8;
	public int boardRows = 5;
	public static Image cursorImage;
	public static Image tileSheet;
	public static Image[] tileImages;
	public Image buffer;
	public Graphics bufferGraphics;
	public GameScreen canvas;
	public SoundManager soundManager;
	//Pressured mode timer (in milliseconds)
	public int timeLeft = 10000; //Time left
	public int timeLimit = 10000; //Time limit
	public int loadStep = 0; //Loading step counter
	private Thread thread; //Thread for this screen
	public static boolean frameDone = false; //Whether or not the frame has been painted yet
	public static int splashFrames = 3;
	public byte[] tileCol = null; //Tile X position for shuffling
	public byte[] tileRow = null; //Tile Y position for shuffling
	public byte[] tileLevel = null; //Tile level for shuffling
	public byte[] tileMatch = null; //Tile matchup for shuffling
	public int shuffleGroups = 0; //Tile matchup groups for shuffling
	public byte[] shuffleOrder = null; //Tile matchup order for shuffling
	public static boolean keyHandled = false;

	/**
	 * If this is set when queueKey runs, the pending key is cleared instead of repeating.
	 */
	public static boolean keyReleased = false;

	/**
	 * Output of computeTarget, read back by moveCursor right after each call.
	 */
	private int pendingX;
	private int pendingY;
	/**
	 * Best position found by scanLine across its four calls for one radius.
	 */
	private int scanX;
	private int scanY;
	public int shuffleIndex = 0; //Tile matchup group index for shuffling
	public int matchIndex = 0; //Matched tile index for shuffling
	/**
	 * paint draws nothing until the first loadNextStep call clears this.
	 */
	private boolean firstLoad = true;
	public static boolean canDraw = true; //If set, we can draw the canvas now
	public static boolean resumePending = false; //Resume pending flag for game canvas
	/**
	 * Copy of soundOn[0] taken on pause and on record load, and written back by resumeGame.
	 */
	public static boolean soundSaved = false;


	/**
	 * Loads the images and screen layout before creating the canvas, because applyScreenSize needs
	 * the image sizes. start must be called afterwards to begin loading.
	 */
	public MahjongGame(MahJong phone) {
		midlet = phone;
		loadImages();
		canvas = new GameScreen(this);
	}

	/**
	 * The background's width and height and the logo's height are passed to
	 * ScreenLayout.applyScreenSize before loadConfig. Any failure is swallowed and leaves the
	 * images null.
	 */
	public final void loadImages() {
		try {
			background = Image.createImage("/res/bg.png");
			menuLogo = Image.createImage("/res/menulogo.png");
			ScreenLayout.applyScreenSize(background.getWidth(), background.getHeight(), menuLogo.getHeight());
			ScreenLayout.loadConfig();
		} catch (Exception ignored) {
		}
	}

	/**
	 * Does one loading step per call so run can repaint the progress bar between steps. Steps 0
	 * and 9 only advance the progress. Once loadStep reaches 10, the phase becomes 1 (menu).
	 */
	public final void loadNextStep() {
		try {
			firstLoad = false; //First load flag
			
			// Returns before loadStep advances, so the same step runs again after resume.
			if (paused) {
				return;
			}
			
			if (loadStep == 1) {
				strings = new TextResources("/res/StrConst.str");
			} else if (loadStep == 2) {
				soundManager = new SoundManager();
			} else if (loadStep == 3) {
				// With a back buffer, board and menu drawing go to an offscreen image that paint
				// copies to the screen. On screens 160 px tall or shorter, the buffer starts with
				// the background and logo already drawn.
				if (ScreenLayout.useBackBuffer > 0) {
					buffer = Image.createImage(ScreenLayout.screenWidth, ScreenLayout.screenHeight);
					bufferGraphics = buffer.getGraphics();
					if (ScreenLayout.screenHeight <= 160) {
						bufferGraphics.drawImage(background, 0, 0, 0);
						bufferGraphics.drawImage(menuLogo, 0, 0, 0);
					}
				}
			} else if (loadStep == 4) {
				selectedCell = new int[2];
			} else if (loadStep == 5) {
				// A separate big font is built only when preloading is on and phoneId differs from
				// defaultSelection; a separate small font only on screens taller than 147 px with
				// such a phoneId. Otherwise each falls back to the font before it.
				if (ScreenLayout.usePreload > 0 && ScreenLayout.phoneId != ScreenLayout.defaultSelection) {
					bigFont = new BitmapFont("fontbig", 32, true);
				} else {
					bigFont = defaultFont;
				}
				if (ScreenLayout.screenHeight > 147 && ScreenLayout.phoneId != ScreenLayout.defaultSelection) {
					smallFont = new BitmapFont("fontsmall", 32, false);
				} else {
					smallFont = bigFont;
				}
			} else if (loadStep == 6) {
				gameScreen = new GameMenu(midlet, this);
			} else if (loadStep == 7) {
				// Must follow step 6 because it fills gameScreen.slotScores and players.
				transferRecords(true);
			} else if (loadStep == 8) {
				// Index 0 is drawn for plain tiles and index 1 for highlighted ones; the images
				// are loaded only when preloading is on.
				tileImages = new Image[2];
				if (ScreenLayout.usePreload > 0) {
					tileSheet = Image.createImage("/res/tile01.png");
					tileImages[0] = Image.createImage("/res/empty.png");
					tileImages[1] = Image.createImage("/res/empty1.png");
					cursorImage = Image.createImage("/res/point.png");
				}
			}
			setLoadProgress(loadStep);
			loadStep++; //Advance loading step
			// After step 9 the menu phase starts, with lastTickTime set so the first menu cycle
			// measures time from here.
			if (loadStep >= 10) {
				phase = 1;
				lastTickTime = System.currentTimeMillis();
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	public final void setLoadProgress(int value) {
		loadProgress = value * 10;
	}

	/**
	 * Resets phase to 0 so the new thread starts by loading.
	 */
	public final void start() {
		running = true;
		phase = 0;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * One cycle runs loading or the current phase's logic, then one repaint, then the resume
	 * check, then the frame-pacing sleep. The loop ends only when running is cleared, after which
	 * sound is released and the midlet quits.
	 */
	public final void run() {
		int stalled = 0; //Set after a long stall so the elapsed time is not counted
		while (running) {
			try {
				if (paused) {	//Paused, just wait until we can continue...
					if (running) {
						Thread.sleep(20L);
						Thread.yield();
						continue;
					}					
				}

				final long time = System.currentTimeMillis();
				long delay;
				
				// Counts down once per cycle; key handling waits for 0 and then sets it back to 4.
				if (keyRepeatTimer > 0) {
					keyRepeatTimer--;
				}
				
				if (phase == 0) {
					loadNextStep();
				} else {
					switch (phase) {
						case -2: //Playing a level
							// A gap of more than 500 ms since the last tick counts as a stall: the
							// pending key is dropped and that gap is not applied to the clock.
							if (System.currentTimeMillis() > lastTickTime + 500L) {
								stalled = 1;
								clearKey(0);
							}

							// If the canvas is hidden while not paused, pausing and resuming at
							// once stops the sound and sets resumePending; checkMenuResume then
							// saves the level and leaves to the menu.
							if (!paused && !canvas.isShown()) {
								pauseGame();
								resumeGame();
							}

							// Pressured mode counts timeLeft down and ends the level at 0. Normal
							// mode counts it up as elapsed play time. While resumePending is set,
							// neither adds the elapsed time.
							if (gameMode == MAHJONG_GAMEMODE_PRESSURED) {
								if (!resumePending) {
									if (stalled == 0) {
										timeLeft -= (int) (System.currentTimeMillis() - lastTickTime);
									} else {
										stalled = 0;
									}
								}
								lastTickTime = System.currentTimeMillis();

								if (timeLeft <= 0) {
									onTimeUp();
								}
							} else {
								if (!resumePending) {
									if (stalled == 0) {
										timeLeft += (int) (System.currentTimeMillis() - lastTickTime);
									} else {
										stalled = 0;
									}
								}
								lastTickTime = System.currentTimeMillis();
							}

							// The key is dispatched by handleKey here but by gameScreen in the
							// menu phase, so the same pending key never reaches both.
							if (keyPending && keyRepeatTimer == 0) {
								handleKey(pendingKey);
								queueKey();
								keyRepeatTimer = 4;
							}
							break;
						case 1: //Menu
							if (keyPending && keyRepeatTimer == 0) {
								gameScreen.handleKey(pendingKey);
								queueKey();
								keyRepeatTimer = 4;
							}

							// Sound 7 loops on every menu except the six listed IDs.
							if (phase == 1 && gameScreen.menuId != 23 && gameScreen.menuId != 24 && gameScreen.menuId != 25 && gameScreen.menuId != 1 && gameScreen.menuId != 6 && gameScreen.menuId != 8) {
								soundManager.playRepeat(7, -1);
							}

							// Menu 21 is left after 3000 ms or once splashDone is set; logoImage
							// is dropped first so gc can reclaim it.
							if (gameScreen.menuId == 21 && (System.currentTimeMillis() - lastTickTime > 3000L || gameScreen.splashDone)) {
								gameScreen.logoImage = null;
								System.gc();
								if (ScreenLayout.useGamarama > 0) {
									gameScreen.openMenu(3, 0);
								} else {
									gameScreen.openMenu(0, 0);
								}
								gameScreen.splashDone = false;
							} else if (gameScreen.menuId == 22) {
								if (gameScreen.arrowLeftTick > 0) {
									gameScreen.arrowLeftTick--;
								}
								if (gameScreen.arrowRightTick > 0) {
									gameScreen.arrowRightTick--;
								}
							} else if (gameScreen.menuId == 19) {
								gameScreen.idleTick++;
								if (gameScreen.idleTick >= 20 && (gameScreen.inputField == 0 && gameScreen.nameChars[gameScreen.inputLength] != '\uffff' || gameScreen.inputField == 1 && gameScreen.passwordChars[gameScreen.inputLength] != '\uffff') && gameScreen.inputLength < 8) {
									gameScreen.inputLength++;
									gameScreen.keyCycle = 0;
									gameScreen.idleTick = 0;
								}
							} else if ((gameScreen.menuId == 6) || (gameScreen.menuId == 8)) {
								// Menus 6 and 8 get the milliseconds since the last tick, skipped
								// while a resume is pending.
								if (!resumePending) {
									gameScreen.update(System.currentTimeMillis() - lastTickTime);
								}
								lastTickTime = System.currentTimeMillis();
							}
							break;
						case 3: //Shuffling
							shuffleStep();
							break;
					}
				}

				// frameDone is cleared before the repaint and set by paint's finally block, so the
				// busy wait ends even when paint returns early or throws.
				frameDone = false;
				canvas.repaint();
				if (ScreenLayout.useServiceRepaints > 0) {
					canvas.serviceRepaints();
					Thread.yield();
				} else {
					while (!frameDone) {
						Thread.yield();
					}
				}

				// Runs after the frame so canDraw reflects whether paint has run since resume.
				checkMenuResume();
				// Pacing targets 50 ms per cycle and applies only with serviceRepaints. For
				// example, 12 ms of work sleeps 38 ms, and any cycle over 30 ms sleeps a flat 20
				// ms.
				if (ScreenLayout.useServiceRepaints > 0) {
					delay = System.currentTimeMillis() - time; //Get the time delay of this cycle
					if (delay > 30L) {
						Thread.sleep(20L);
					} else {
						Thread.sleep(50L - delay); //Sleep to keep the game speed consistent
					}
				}
			} catch (Exception error) {
				error.printStackTrace();
			}
		}
		if (soundManager != null) {
			soundManager.release();
		}
		midlet.quit(); //End the game
	}

	public static final int MAHJONG_GAMEMODE_PRESSURED = 1;

	/**
	 * Sets up a new level from the markers currently in tileLayout, records the play date for the
	 * profile, and saves. The phase is left unchanged here; buildLayout sets dealing.
	 */
	public final void startLevel(int level) {
		try {
			levelIndex = level;
			soundManager.stop();
			if (gameScreen.showingDemo) {
				gameScreen.loadLevel(gameScreen.slot);
				gameScreen.showingDemo = false;
			}
			// buildLayout sets tileCount, which the pressured time below depends on.
			buildLayout();
			cursorY = 0;
			cursorX = 0;
			if (gameScreen.profileMode != 0) {
				final Calendar calendar = Calendar.getInstance();
				// MONTH counts from 0, hence +1.
				gameScreen.players[1].lastPlayedDay = calendar.get(Calendar.DATE);
				gameScreen.players[1].lastPlayedMonth = calendar.get(Calendar.MONTH) + 1;
				gameScreen.players[1].lastPlayedYear = calendar.get(Calendar.YEAR);
				// Replacing an unfinished pressured game still counts in gamesPlayed, which the
				// averages in onLevelWon and onTimeUp use as the number of games.
				if (gameScreen.players[1].hasMapData && gameScreen.players[1].savedGameMode == MAHJONG_GAMEMODE_PRESSURED) {
					++gameScreen.players[1].gamesPlayed;
				}
			}
			// The old saved game is dropped and written out, so starting a level discards any
			// resumable one.
			gameScreen.players[gameScreen.profileMode].hasMapData = false; //Invalidate saved level data on load
			transferRecords(false);
			if (gameMode == 0) {
				timeLeft = 0;
			} else {
				// Pressured time is 1000 ms per tile, and the bar's full scale is twice that. For
				// 36 tiles timeLeft is 36000 and timeLimit 72000, so the bar starts half full;
				// each match adds 4000.
				timeLeft = tileCount * 1000;
				timeLimit = (timeLeft << 1);
			}
			System.gc();
			gameScreen.loadMenuImages(-2);
			showingHint = false;
			selectionCount = 0;
			lastTickTime = System.currentTimeMillis();
			MahjongGame.needsRedraw = true;
		} catch (Exception error) {
			error.printStackTrace();
		}
	}

	
	/**
	 * Restores a game stored by saveLevel and goes straight to phase -2, skipping the deal because
	 * tileLayout already holds the tiles.
	 */
	public final void resumeLevel() {
		soundManager.stop();
		// The field mapping must match saveLevel.
		gameScreen.players[gameScreen.profileMode].copyTilesTo(tileLayout);
		levelIndex = gameScreen.players[gameScreen.profileMode].savedLevel;
		gameMode = gameScreen.players[gameScreen.profileMode].savedGameMode;
		timeLeft = gameScreen.players[gameScreen.profileMode].savedTimeLeft;
		// Multiplication binds before the shift, so a target of 36 gives (36 * 1000) << 1 = 72000.
		timeLimit = gameScreen.targetScores[levelIndex] * 1000 << 1;
		tileCount = gameScreen.players[gameScreen.profileMode].savedTileCount;
		cursorX = gameScreen.players[gameScreen.profileMode].savedCursorX;
		cursorY = gameScreen.players[gameScreen.profileMode].savedCursorY;
		if (gameScreen.profileMode != 0) { //Store the current day, month and year
			final Calendar calendar = Calendar.getInstance();
			gameScreen.players[1].lastPlayedDay = calendar.get(Calendar.DATE);
			gameScreen.players[1].lastPlayedMonth = calendar.get(Calendar.MONTH) + 1;
			gameScreen.players[1].lastPlayedYear = calendar.get(Calendar.YEAR);
		}
		moveDir = 0;
		showingHint = false; //Hint display flag
		selectionCount = 0; //Number of selected cells
		System.gc();
		gameScreen.loadMenuImages(-2);
		MahjongGame.needsRedraw = true;
		phase = -2;
		lastTickTime = System.currentTimeMillis();			
	}
	
	/**
	 * Marker value a level's cells hold before buildLayout; it is not a tile kind.
	 */
	public static final byte MAHJONG_LAYERTYPE_FREETILE = 100;

	/**
	 * Counts and records every marked cell on levels 1–4, then picks distinct kinds for
	 * shuffleGroups. It pairs cells by simulated play: it picks random uncovered free cells in
	 * twos from different stacks and removes each pair from tileLayout, lowering slot 0, so later
	 * picks see newly exposed tiles. The leftovers form the last pair. The list is then sorted by
	 * pair number, descending, so the deal places the pair removed last first. tileLayout is left
	 * with the paired cells at -1, ready for shuffleStep.
	 */
	public final void buildLayout() {
		int layoutCount = 0;
		for (int ly = 1; ly < 5; ly++) {
			for (int ty = 0; ty < 5; ty++) {
				for (int tx = 0; tx < 8; tx++) {
					if (tileLayout[tx][ty][ly] == MAHJONG_LAYERTYPE_FREETILE) {
						layoutCount++;
					}
				}
			}
		}
		tileCount = layoutCount;
		tileCol = new byte[layoutCount]; //Initialize shuffle arrays
		tileRow = new byte[layoutCount];
		tileLevel = new byte[layoutCount];
		tileMatch = new byte[layoutCount];
		int tIndex = 0;
		for (int ly = 1; ly < 5; ly++) {
			for (int ty = 0; ty < 5; ty++) {
				for (int tx = 0; tx < 8; tx++) {
					if (tileLayout[tx][ty][ly] == MAHJONG_LAYERTYPE_FREETILE) { //Free tile
						tileCol[tIndex] = (byte) tx; //Save the tile position and level
						tileRow[tIndex] = (byte) ty;
						tileLevel[tIndex] = (byte) ly;
						tileMatch[tIndex] = -1; //Default: no match
						tIndex++;
					}
				}
			}
		}
		// Each kind covers matchesPerGroup tiles, because shuffleStep gives each pair the next
		// kind in turn. 72 tiles give 36 pairs over 12 kinds (6 tiles each); 36 tiles give 18
		// pairs over 9 kinds (4 each). The ceiling division adds a group for any remainder.
		final int matchesPerGroup = tileCount > 70 ? 6 : 4;
		shuffleGroups = tileCount / matchesPerGroup + ((tileCount % matchesPerGroup) == 0 ? 0 : 1); 
		shuffleOrder = new byte[shuffleGroups];

		int slot = 0;
		// Draws a kind in [0, tileKinds) and redraws while it equals one already chosen. This
		// needs shuffleGroups to be at most tileKinds, or no unused kind remains.
		for (int group = 0; group < shuffleGroups; group++) {
			while (slot == 0) {
				slot = 1;
				final int type = Math.abs(random.nextInt() % tileKinds);
				for (int k = 0; k < group; k++) {
					if (shuffleOrder[k] == type) {
						slot = 0;
					}
				}
				if (slot != 0) {
					shuffleOrder[group] = (byte) type;
					slot = 0;
					break;
				}
			}
		}

		int firstIndex = 0;
		tIndex = 0;
		slot = 0;
		for (int match = 0; match < (layoutCount >> 1); match++) {
			while (slot == 0) {
				// The last match takes every unassigned cell; with an even count that is exactly
				// the two remaining.
				if (match == (layoutCount >> 1) - 1) { //If we're on the last match, just use anything
					for (int x = 0; x < layoutCount; x++) {
						if (tileMatch[x] == -1) {
							tileMatch[x] = (byte) match;
						}
					}
					slot = 1;
					continue;
				}
				final int tile = Math.abs(random.nextInt() % layoutCount);
				if (tileMatch[tile] > -1) { //Skip if already used
					continue;
				}
				// tIndex 1 means a first cell is held, and its partner must come from another
				// stack.
				if ((tIndex == 1) && (tileCol[tile] == tileCol[firstIndex]) && (tileRow[tile] == tileRow[firstIndex])) { //Skip if we picked the same stack twice
					continue;
				}

				// Any value other than -1 in the level above, a marker included, counts as
				// covering.
				if ((tileLevel[tile] < 4) && (tileLayout[tileCol[tile]][tileRow[tile]][tileLevel[tile] + 1] != -1)) { //If tile is covered, ignore
					continue;
				}

				if (!isFreeTile(tileCol[tile], tileRow[tile])) { //Skip if the tile is blocked on both sides
					continue; 
				}

				if (tIndex == 0) { //If this is our first tile, it's all good
					tIndex++;
					firstIndex = tile;
					continue;
				}

				// Committing a pair removes both cells from the layout and lowers each stack's
				// height, or marks it empty at the last tile. This is what uncovers tiles for
				// later picks.
				tileMatch[firstIndex] = (byte) match; //Set it up!
				tileLayout[tileCol[firstIndex]][tileRow[firstIndex]][tileLevel[firstIndex]] = -1;
				if (tileLayout[tileCol[firstIndex]][tileRow[firstIndex]][0] > 1) {
					tileLayout[tileCol[firstIndex]][tileRow[firstIndex]][0]--;
				} else {
					tileLayout[tileCol[firstIndex]][tileRow[firstIndex]][0] = -1;
				}
				tileMatch[tile] = (byte) match;
				tileLayout[tileCol[tile]][tileRow[tile]][tileLevel[tile]] = -1;
				if (tileLayout[tileCol[tile]][tileRow[tile]][0] > 1) {
					tileLayout[tileCol[tile]][tileRow[tile]][0]--;
				} else {
					tileLayout[tileCol[tile]][tileRow[tile]][0] = -1;
				}
				tIndex = 0;
				slot = 1;
			}
			slot = 0;
		}

		// Selection-style swap sort, descending by tileMatch, that moves position fields with it.
		// Afterwards entries 2k and 2k+1 are the two cells of one pair.
		for (int sortStep = 0; sortStep < layoutCount; sortStep++) {
			for (int x = sortStep; x < layoutCount; x++) {
				if (tileMatch[x] > tileMatch[sortStep]) {
					final byte match = tileMatch[x];
					tileMatch[x] = tileMatch[sortStep];
					tileMatch[sortStep] = match;
					final byte col = tileCol[x];
					tileCol[x] = tileCol[sortStep];
					tileCol[sortStep] = col;
					final byte row = tileRow[x];
					tileRow[x] = tileRow[sortStep];
					tileRow[sortStep] = row;
					final byte level = tileLevel[x];
					tileLevel[x] = tileLevel[sortStep];
					tileLevel[sortStep] = level;
				}
			}
		}

		shuffleIndex = 0; //Shuffle group index
		matchIndex = 0; //Shuffle matchup index
		dealing = true;
	}

	/**
	 * Stacks in the first and last columns always count as free, even when empty. Elsewhere, a
	 * stack is free when it is non-empty and the left or right neighbour is -1 at its top level.
	 * For example, height 2 at x=3 is free if [2][y][2] or [4][y][2] is -1.
	 */
	public final boolean isFreeTile(int tx, int ty) {
		if ((tx == 0) || (tx == boardCols - 1)) {
			return true;
		}
		final int n2 = tileLayout[tx][ty][0];
		if (n2 <= 0) {
			return false;
		}
		return tileLayout[tx - 1][ty][n2] == -1 || tileLayout[tx + 1][ty][n2] == -1;
	}

	/**
	 * Returns the top slot's value, or -1 for positions off the board or empty stacks. Before
	 * dealing that value can be the marker, so callers check it against MAHJONG_TILETYPES.
	 */
	public final int tileAt(int tx, int ty) {
		if (tx < 0 || tx >= boardCols) {
			return -1;
		}
		if (ty < 0 || ty >= boardRows) {
			return -1;
		}
		final int n2 = tileLayout[tx][ty][0];
		if (n2 < 1) {
			return -1;
		}
		return tileLayout[tx][ty][n2];
	}

	/**
	 * Ends the level as a win and returns to the menu. Pressured mode compares the remaining time,
	 * in whole seconds, with the slot's best and updates profile statistics.
	 */
	public final void onLevelWon() {
		gameScreen.players[gameScreen.profileMode].hasMapData = false; //Level beat - no more active game
		phase = 1;
		gameScreen.slot = levelIndex;
		if (gameMode == 0) {
			soundManager.play(3);
			gameScreen.openMenu(23, 0);
			transferRecords(false);
			return;
		} else {
			// timeLeft is in seconds from here on, so slotScores, averageTimeLeft and bestTimeLeft
			// are all in seconds.
			timeLeft /= 1000;
			if (timeLeft > gameScreen.slotScores[levelIndex]) {
				gameScreen.slotScores[levelIndex] = timeLeft;
				gameScreen.openMenu(24, 0);
				soundManager.play(4);
			} else {
				gameScreen.openMenu(23, 0);
				soundManager.play(3);
			}
		}
		// Normal mode saved and returned above, so the statistics below count only pressured
		// games.
		if (gameScreen.profileMode != 0) { //Update the profile statistics
			if (gameScreen.players[1].gamesPlayed > 0) {
				// Running mean over gamesPlayed games. A mean of 30 over 2 games plus a 45 s finish
				// gives (60 + 45) / 3 = 35, with integer division truncating.
				gameScreen.players[1].averageTimeLeft = (gameScreen.players[1].averageTimeLeft * gameScreen.players[1].gamesPlayed + timeLeft) / (gameScreen.players[1].gamesPlayed + 1);
			} else {
				gameScreen.players[1].averageTimeLeft = timeLeft;
			}
			if (gameScreen.players[1].bestTimeLeft < timeLeft) {
				gameScreen.players[1].bestTimeLeft = timeLeft;
			}
			++gameScreen.players[1].gamesPlayed;
			++gameScreen.players[1].gamesWon;
		}
		transferRecords(false);
	}

	/**
	 * Ends the level as a loss. handleKey also calls it when no move remains. In pressured mode a
	 * loss enters the average as 0 s: a mean of 30 over 2 games becomes 60 / 3 = 20.
	 */
	public final void onTimeUp() {
		gameScreen.players[gameScreen.profileMode].hasMapData = false; //Level lost - no more active game
		if (gameScreen.profileMode != 0 && gameMode == MAHJONG_GAMEMODE_PRESSURED) { //Update the profile statistics
			if (gameScreen.players[1].gamesPlayed > 0) {
				gameScreen.players[1].averageTimeLeft = gameScreen.players[1].averageTimeLeft * gameScreen.players[1].gamesPlayed / (gameScreen.players[1].gamesPlayed + 1);
			} else {
				gameScreen.players[1].averageTimeLeft = 0;
			}
			++gameScreen.players[1].gamesPlayed;
		}
		transferRecords(false);
		soundManager.play(5);
		phase = 1;
		gameScreen.slot = levelIndex;
		MahjongGame.needsRedraw = true;
		gameScreen.openMenu(25, 0);
	}

	/**
	 * Maps soft-key codes onto softkey1Code and softkey2Code and stores the result as the pending
	 * key, replacing any earlier one. During loading, the second soft key stops the run loop
	 * instead.
	 */
	public final void onKey(int key) {
		// When starPoundSoftkeys is nonzero, '*' (42) and '#' (35) act as the first and second soft
		// keys.
		if (key != ScreenLayout.softkey11Code && !(key == 42 && ScreenLayout.starPoundSoftkeys != 0)) {
			if (key != ScreenLayout.softkey22Code && !(key == 35 && ScreenLayout.starPoundSoftkeys != 0)) {
			} else {
				key = ScreenLayout.softkey2Code;
			}
		} else {
			key = ScreenLayout.softkey1Code;
		}
		
		if (phase == 0 && key == ScreenLayout.softkey2Code) {
			running = false;
			return;
		}
		
		keyPending = true;
		pendingKey = key;
	}
	
	/**
	 * Drops the pending key and both release flags so nothing repeats; the argument is not read.
	 */
	public final void clearKey(int param) {
		keyReleased = false;
		keyHandled = false;
		keyPending = false;
		pendingKey = 0;
	}
	
	/**
	 * The key stays pending unless keyReleased was raised while it was handled.
	 */
	private void queueKey() {
		keyHandled = true;
		if (MahjongGame.keyReleased) {
			clearKey(0);
		}
	}
	
	/**
	 * Stores the board, level, mode, time, tile count and cursor in the active player and writes
	 * the record. It then opens menu 1 and returns to phase 1. resumeLevel reads the same fields
	 * back.
	 */
	private void saveLevel() {
		gameScreen.players[gameScreen.profileMode].setTiles(tileLayout);
		gameScreen.players[gameScreen.profileMode].savedLevel = levelIndex;
		gameScreen.players[gameScreen.profileMode].savedGameMode = gameMode;
		gameScreen.players[gameScreen.profileMode].savedTimeLeft = timeLeft;
		gameScreen.players[gameScreen.profileMode].savedTileCount = tileCount;
		gameScreen.players[gameScreen.profileMode].savedCursorX = cursorX;
		gameScreen.players[gameScreen.profileMode].savedCursorY = cursorY;
		gameScreen.players[gameScreen.profileMode].hasMapData = true;
		transferRecords(false);
		gameScreen.openMenu(1, 0);
		phase = 1;
		clearKey(0);
	}

	/**
	 * Keys are handled in this order: hint dismissal, quit (softkey2), selection (softkey1,
	 * softkey3 or '5'), hint ('0'), then movement. Movement uses the digit keys and codes 1, 2, 5
	 * and 6. Selection and hint fall through to the movement checks, which do not match their
	 * codes.
	 */
	public final void handleKey(int key) {

		if (key == 0) {
			return;
		}

		if (phase == 3) { //Shuffling, ignore all input
			return;
		}

		// Any key but '0' hides a shown hint and forces a full redraw.
		if (showingHint && key != 48) { //Showing hints
			MahjongGame.needsRedraw = true; //Reset hint flag
			showingHint = false;
		}

		if (key == ScreenLayout.softkey2Code) { //Trying to quit
			saveLevel();
			return;
		}

		if (key == ScreenLayout.softkey1Code || key == ScreenLayout.softkey3Code || key == 53) { //Picking a block
			final int cx = cursorX; //Current position of cursor
			final int cy = cursorY;
			// A blocked stack plays sound 2 and returns before clearKey.
			if (isFreeTile(cx, cy)) { //Only allow us to pick a tile if it's free...
				if (selectionCount == 0) { //No tiles are selected
					selectedCell[0] = cx;
					selectedCell[1] = cy;
					selectionCount = 1; //Select this tile
					soundManager.play(0);
					MahjongGame.needsRedraw = true;
				} else if (selectionCount == 1) { //One tile is already selected, try to match
					if (cx == selectedCell[0] && cy == selectedCell[1]) { //Unselect the tile!
						selectionCount = 0;
						MahjongGame.needsRedraw = true;
						return;
					}
					// On a mismatch the selection is dropped and the key is re-handled as '5',
					// which selects the stack under the cursor as the new first tile.
					if (tileAt(cx, cy) != tileAt(selectedCell[0], selectedCell[1])) { //Does not match, try us again
						selectionCount = 0;
						MahjongGame.needsRedraw = true;
						handleKey(53);
						return;
					}

					// Each stack's height gives the slot of its top tile. The tile is cleared and
					// the height drops by one, or becomes -1 when it was the last tile.
					final byte match1 = tileLayout[selectedCell[0]][selectedCell[1]][0];
					final byte match2 = tileLayout[cx][cy][0];
					tileLayout[selectedCell[0]][selectedCell[1]][match1] = -1; //Get rid of the old tiles
					tileLayout[cx][cy][match2] = -1;			
					if (match1 <= 1) {
						tileLayout[selectedCell[0]][selectedCell[1]][0] = -1;
					} else {
						tileLayout[selectedCell[0]][selectedCell[1]][0] = (byte) (tileLayout[selectedCell[0]][selectedCell[1]][0] - 1);
					}
					if (match2 <= 1) {
						tileLayout[cx][cy][0] = -1;
					} else {
						tileLayout[cx][cy][0] = (byte) (tileLayout[cx][cy][0] - 1);
					}
					selectionCount = 0; //Unselect both tiles
					MahjongGame.needsRedraw = true; //Force a repaint
					if (gameMode == MAHJONG_GAMEMODE_PRESSURED) {
						timeLeft += 4000;
					}
					tileCount -= 2; //Another pair has been eliminated
					// Taking the last pair wins. If pairs remain but findMove finds none, the
					// board is repainted first so it shows, then the level ends as a loss.
					if (tileCount == 0) { //If there are none left, we win!
						onLevelWon();
					} else if (!findMove()) {
						canvas.repaint();
						MahjongGame.needsRedraw = true; //Force a repaint
						canvas.serviceRepaints();
						onTimeUp();
					} else {
						soundManager.play(1);
						// A height of 1 or less before removal means the cursor's stack is now
						// empty, so the cursor jumps to the nearest tile.
						if (match2 <= 1) { //The stack under the cursor is gone
							moveCursorToNearestTile();
						}
					}
				}
			} else {
				soundManager.play(2);
				return;
			}
			clearKey(0);
		}

		// findMove sets both hint positions. In pressured mode a hint costs 10 s, clamped at 0,
		// and the sound plays only if no clamping occurred; run ends the level on the next cycle
		// when time reaches 0.
		if (key == 48) { //Player has requested a hint
			if (!findMove()) {
			} else {
				selectionCount = 0;
				MahjongGame.needsRedraw = true;
				if (gameMode == MAHJONG_GAMEMODE_PRESSURED) {
					timeLeft -= 10000;
					if (timeLeft < 0) {
						timeLeft = 0;
					} else {
						soundManager.play(6);
					}
				} else {
					soundManager.play(6);
				}
				showingHint = true;
			}
			clearKey(0);
		}

		// Without a back buffer, any key forces a full board redraw.
		if (buffer == null) {
			MahjongGame.needsRedraw = true;
		}

		//Move cursor
		if (key == 52 || key == 2) {
			if (moveDir == 3) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 3;
			}
			moveCursorHorizontal(-1);
			return;
		} else if (key == 54 || key == 5) {
			if (moveDir == 4) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 4;
			}
			moveCursorHorizontal(1);
			return;
		} else if (key == 50 || key == 1) {
			if (moveDir == 1) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 1;
			}
			moveCursorVertical(-1);
			return;
		} else if (key == 56 || key == 6) {
			if (moveDir == 2) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 2;
			}
			moveCursorVertical(1);
			return;
		} else if (key == 49) {
			if (moveDir == 5) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 5;
			}
			moveCursor(-1, -1);
			return;
		} else if (key == 51) {
			if (moveDir == 6) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 6;
			}
			moveCursor(1, -1);
			return;
		} else if (key == 55) {
			if (moveDir == 7) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 7;
			}
			moveCursor(-1, 1);
			return;
		} else if (key == 57) {
			if (moveDir == 8) {
				reverseDir = !reverseDir; //Reverse direction
			} else {
				reverseDir = false;
				moveDir = 8;
			}
			moveCursor(1, 1);
			return;
		}
	}
	
	/**
	 * Searches column rings at growing distance depth in direction hDir, wrapping round the board.
	 * Each tile scores rowOffset² + depth², plus 100 when it wrapped past the right edge. A
	 * candidate is taken once its row offset is at most depth; otherwise the rows are narrowed to
	 * those nearer than it and depth grows. From (3,2) going right: column 4 row 4 scores 5 but 2
	 * > 1, rows narrow to 1..3, and column 5 row 2 then scores 4 and is taken.
	 */
	private void moveCursorHorizontal(int hDir) {
		int topY = 0;
		int bottomY = boardRows - 1;
		int depth = 1;
		int bestScore = -1;
		int newX = 0;
		int newY = 0;
		while (true) {
			for (int y = topY; y <= bottomY; y++) {
				int nx = cursorX + (hDir * depth); //New X position
				final int ny = y; //New Y position
				int bridge = 0;
				if (nx > boardCols - 1) {
					bridge = 100;
				}
				nx = wrapX(nx);
				final int mc = tileAt(nx, ny);
				if (!(mc < 0) && !(mc >= MAHJONG_TILETYPES)) {
					final int score = (ny - cursorY) * (ny - cursorY) + (depth * depth) + (bridge);
					// On equal scores the later (lower) row wins, except for leftward moves with
					// reverseDir set, where the earlier row is kept.
					if (bestScore == -1 || (hDir > 0 && ((reverseDir) ? bestScore >= score : bestScore > score)) || ((reverseDir) ? bestScore > score : bestScore >= score)) {
						bestScore = score;
						newX = nx;
						newY = ny;
					}
				}
			}
			if (bestScore > -1) {
				if (Math.abs(newY - cursorY) <= depth) { //Close enough to the current row
					// moveDir stays set only when the jump went up on a right move or down on a
					// left move. Otherwise it is cleared, so the next press starts with reverseDir
					// off.
					moveDir = (hDir * newY < hDir * cursorY) ? ((hDir > 0) ? 4 : 3) : 0;
					cursorX = newX;
					cursorY = newY;
					return;
				}
				
				//Search only over the current range of possible positions
				topY = (cursorY - (Math.abs(newY - cursorY) - 1));
				if (topY < 0) {
					topY = 0;
				}
				bottomY = cursorY + (Math.abs(newY - cursorY) - 1);
				if (bottomY >= boardRows) {
					bottomY = boardRows - 1;
				}
			}
			depth++;
		}
	}
	
	/**
	 * Same search turned on its side: row rings at growing depth in direction vDir, with wrapping.
	 * Columns are scored by columnOffset² + depth², plus 100 for wrapping past the bottom, and
	 * narrowed the same way.
	 */
	private void moveCursorVertical(int vDir) {
		int leftX = 0;
		int rightX = boardCols - 1;		
		int depth = 1;
		int bestScore = -1;
		int newX = 0;
		int newY = 0;
		while (true) {
			for (int i = leftX; i <= rightX; i++) {
				final int nx = i;
				int ny = cursorY + (vDir * depth); //New Y position
				int bridge = 0;
				if (ny > boardRows - 1) {
					bridge = 100;
				}
				ny = wrapY(ny);
				final int mc2 = tileAt(nx, ny);
				if (!(mc2 < 0) && !(mc2 >= MAHJONG_TILETYPES)) {
					final int newScore = (nx - cursorX) * (nx - cursorX) + (depth * depth) + (bridge);
					// On equal scores the later (rightmost) column wins, except for upward moves
					// without reverseDir, where the first one found is kept.
					if (bestScore == -1 || (vDir > 0 && ((reverseDir) ? bestScore > newScore : bestScore >= newScore)) || ((reverseDir) ? bestScore >= newScore : bestScore > newScore)) {
						bestScore = newScore;
						newX = nx;
						newY = ny;
					}
				}
			}
			if (bestScore > -1) { //We found an optimal point
				if (Math.abs(newX - cursorX) <= depth) { //Close enough to the current column
					// moveDir stays set only when the jump went right on a down move or left on an
					// up move; otherwise it is cleared.
					moveDir = (vDir * newX > vDir * cursorX) ? ((vDir > 0) ? 2 : 1) : 0;
					cursorX = newX;
					cursorY = newY;
					return;
				}
				
				//Search only over the current range of possible positions
				leftX = cursorX - (Math.abs(newX - cursorX) - 1);
				if (leftX < 0) {
					leftX = 0;
				}
				rightX = cursorX + (Math.abs(newX - cursorX) - 1);
				if (rightX >= boardCols) {
					rightX = boardCols - 1;
				}
			}
			depth++;
		}
	}
	
	/**
	 * Turns ring distances into a board point relative to the cursor for one diagonal quadrant;
	 * one of vDist and hDist is always passed as 0. Down-right with vDist 0 gives (cursorX +
	 * range, cursorY + range - hDist), so range 2 and hDist 1 give (cursorX + 2, cursorY + 1).
	 */
	private void computeTarget(int vDir, int hDir, int range, int vDist, int hDist) {
		final int xDist = range - vDist;
		final int yDist = range - hDist;
		if (vDir > 0) {
			if (hDir > 0) {
				pendingX = cursorX + xDist;
				pendingY = cursorY + yDist;
			} else {
				pendingX = cursorX + yDist;
				pendingY = cursorY - xDist;
			}
			return;
		}
		if (hDir > 0) {
			pendingX = cursorX - yDist;
			pendingY = cursorY + xDist;
		} else {
			pendingX = cursorX - xDist;
			pendingY = cursorY - yDist;
		}
	}

	/**
	 * Here vDir shifts x and hDir shifts y. The cursor steps diagonally when a tile is there,
	 * without wrapping. Otherwise it searches rings of growing range, wrapping. Each ring tries
	 * one edge, then the other, and points nearer the diagonal score lower: for range 4, depth 2
	 * scores 8 and depth 1 scores 10. If nothing turns up before range reaches 2 * boardCols, the
	 * cursor stays put.
	 */
	private void moveCursor(final int vDir, final int hDir) {
		final int next = tileAt(cursorX + vDir, cursorY + hDir);
		if (!(next < 0) && !(next >= MAHJONG_TILETYPES)) {
			cursorY += hDir;
			cursorX += vDir;
			return;
		}

		int range = 2;
		int newX = 0;
		int newY = 0;
		pendingX = pendingY = 0;
		while (range < boardCols * 2) {
			int bestScore = -1;
			newX = 0;
			newY = 0;
			for (int depth = 1; depth < range; depth++) {
				if (reverseDir) {
					computeTarget(vDir, hDir, range, depth, 0);
				} else {
					computeTarget(vDir, hDir, range, 0, depth);
				}
				pendingX = wrapX(pendingX);
				pendingY = wrapY(pendingY);
				final int mc = tileAt(pendingX, pendingY);
				if (!(mc < 0) && !(mc >= MAHJONG_TILETYPES)) {
					final int newScore = depth * depth + (range - depth) * (range - depth);
					if (bestScore == -1 || bestScore > newScore) {
						bestScore = newScore;
						newX = pendingX;
						newY = pendingY;
					}
				}
			}
			if (bestScore > -1) { //We found an optimal point
				cursorX = newX;
				cursorY = newY;
				if (vDir > 0) {
					if (hDir > 0) {
						moveDir = 8;
					} else {
						moveDir = 6;
					}
				} else if (hDir > 0) {
					moveDir = 7;
				} else {
					moveDir = 5;
				}
				return;
			}
			// A hit on this second edge clears moveDir, so a repeated press does not flip
			// reverseDir.
			for (int depth = 0; depth < range; depth++) {
				if (reverseDir) {
					computeTarget(vDir, hDir, range, 0, depth);
				} else {
					computeTarget(vDir, hDir, range, depth, 0);
				}
				pendingX = wrapX(pendingX);
				pendingY = wrapY(pendingY);
				final int mc = tileAt(pendingX, pendingY);
				if (!(mc < 0) && !(mc >= MAHJONG_TILETYPES)) {
					final int score = depth * depth + (range - depth) * (range - depth);
					if (bestScore == -1 || bestScore > score) {
						bestScore = score;
						newX = pendingX;
						newY = pendingY;
					}
				}
			}
			if (bestScore > -1) {
				cursorX = newX;
				cursorY = newY;
				moveDir = 0;
				return;
			}
			range++;
		}
	}

	/**
	 * Wraps by one board width only: -1 becomes 7 and 8 becomes 0. Values farther out stay off the
	 * board, and tileAt rejects them.
	 */
	private int wrapX(int tx) {
		if (tx < 0) {
			tx += boardCols;
		}
		if (tx >= boardCols) {
			tx -= boardCols;
		}
		return tx;
	}

	private int wrapY(int ty) {
		if (ty < 0) {
			ty += boardRows;
		}
		if (ty >= boardRows) {
			ty -= boardRows;
		}
		return ty;
	}

	/**
	 * Walks the points at Manhattan distance radius in one quadrant, (cursorX + vDir·(radius−i),
	 * cursorY + hDir·i), without wrapping. It keeps the lowest i² + (radius−i)², which favours
	 * points near the diagonal; for radius 2, (±1,±1) scores 2 and (0,±2) scores 4.
	 */
	private int scanLine(int score, int vDir, int hDir, int radius) {
		for (int i = radius; i >= 0; i--) {
			final int nx = cursorX + vDir * (radius - i);
			final int ny = cursorY + hDir * i;
			final int mc = tileAt(nx, ny);
			if (!(mc < 0) && !(mc >= MAHJONG_TILETYPES)) {
				final int newScore = i * i + (radius - i) * (radius - i);
				if (score == -1 || score > newScore) {
					score = newScore;
					scanX = nx;
					scanY = ny;
				}
			}
		}
		return score;
	}

	/**
	 * Finds the tile with the smallest Manhattan distance. Ties go to the point nearest a
	 * diagonal, and then to the earliest quadrant scanned, since only a strictly lower score
	 * replaces one. If no tile lies within 2 * boardCols, the cursor is unchanged.
	 */
	public final void moveCursorToNearestTile() {
		for (int radius = 1; radius <= 2 * boardCols; radius++) {
			int score = -1; 
			scanX = 0;
			scanY = 0;
			score = scanLine(score, -1, -1, radius); //Scan left to up
			score = scanLine(score, -1, 1, radius); //Scan left to down
			score = scanLine(score, 1, -1, radius); //Scan right to up
			score = scanLine(score, 1, 1, radius); //Scan right to down
			if (score > -1) { //A tile has been found
				cursorX = scanX;
				cursorY = scanY; //Set this cursor position
				break;
			}
		}
	}

	/**
	 * Redraws every tile into bufferGraphics only when needsRedraw or resumePending is set, then
	 * copies the buffer to the screen and draws the HUD and cursor. Without a back buffer, paint
	 * has aliased bufferGraphics to the screen.
	 */
	private void drawBoard(final Graphics g) {
		if (MahjongGame.needsRedraw || resumePending) {
			MahjongGame.needsRedraw = false;
			bufferGraphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
			// Back-to-front order (rows, then columns, then levels upward) lets higher levels and
			// lower-right neighbours overdraw what they overlap. Each level is shifted up and left
			// by layerOffset.
			for (int y = 0; y < 5; y++) {
				for (int x = 0; x < 8; x++) {
					for (int level = 1; level < 5; level++) {
						final byte tile = tileLayout[x][y][level];
						boolean highlight = false;
						if (!(tile < 0) && !(tile >= tileKinds)) {
							if (showingHint) {
								if ((hintX == x && hintY == y) || (hint2X == x && hint2Y == y)) {
									highlight = true;
								}
							} else if (selectionCount > 0 && selectedCell[0] == x && selectedCell[1] == y && tileLayout[x][y][0] == level) {
								highlight = true;
							}
							bufferGraphics.setClip(ScreenLayout.boardX + ((ScreenLayout.tileWidth - ScreenLayout.layerOffset) * x) - ScreenLayout.layerOffset * (level - 1), ScreenLayout.boardY + ((ScreenLayout.tileHeight - ScreenLayout.layerOffset) * y) - ScreenLayout.layerOffset * (level - 1), ScreenLayout.tileWidth, ScreenLayout.tileHeight);
							// A tile background is drawn when it is the top tile, sits on the
							// right or bottom edge, or any of its right, lower or lower-right
							// neighbours at this level is empty; otherwise those neighbours cover
							// it.
							final boolean nextTileFullyVisible = (level == tileLayout[x][y][0]) || (x + 1 == 8) || (y + 1 == 5) || (x + 1 < 8 && y + 1 < 5 && tileLayout[x + 1][y + 1][level] == -1) || (x + 1 < 8 && tileLayout[x + 1][y][level] == -1) || (y + 1 < 5 && tileLayout[x][y + 1][level] == -1);
							if (nextTileFullyVisible) { //No other tiles are covering this area
								bufferGraphics.drawImage(tileImages[(highlight ? 1 : 0)], bufferGraphics.getClipX(), bufferGraphics.getClipY(), 0);
							}
							if (level == tileLayout[x][y][0]) {
								// The sheet is drawn shifted so the tile's clip window shows grid
								// cell (tile % 7, tile / 7), a sheet 7 tiles wide; for example,
								// kind 9 shows column 2, row 1.
								final int xPos = ScreenLayout.boardX + ((ScreenLayout.tileWidth - ScreenLayout.layerOffset) * x) - ScreenLayout.layerOffset * (level - 1) - ScreenLayout.tileWidth * (tile % 7);
								final int yPos = ScreenLayout.boardY + ((ScreenLayout.tileHeight - ScreenLayout.layerOffset) * y) - ScreenLayout.layerOffset * (level - 1) - ScreenLayout.tileHeight * (tile / 7);					
								bufferGraphics.drawImage(MahjongGame.tileSheet, xPos, yPos, Graphics.TOP | Graphics.LEFT);
							}
						}
					}
				}
			}
		}
		
		// Above 160 px the soft keys go straight to the screen after the copy. At the listed
		// heights they are drawn into the buffer first. Other heights draw none here.
		if (buffer != null && ScreenLayout.screenHeight > 160) {
			g.drawImage(buffer, 0, 0, 0);
			gameScreen.drawSoftKeys(g, (byte)57, (byte)71);
		} else if (buffer != null && (ScreenLayout.screenHeight == 160 || ScreenLayout.screenHeight == 128 || ScreenLayout.screenHeight == 142 || ScreenLayout.screenHeight == 130 || ScreenLayout.screenHeight == 147)) {
			gameScreen.drawSoftKeys(bufferGraphics, (byte)57, (byte)71);
			g.drawImage(buffer, 0, 0, 0);
		} else if (buffer != null) {
			g.drawImage(buffer, 0, 0, 0);
		}
		drawHud(g);
		byte cursorHeight;
		//Draw cursor
		if (cursorX >= 0 && cursorY >= 0) {
			cursorHeight = tileLayout[cursorX][cursorY][0];
		} else {
			cursorHeight = 0;
		}
		if (cursorHeight < 0) {
			cursorHeight = 0;
		}
		g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
		g.drawImage(cursorImage, ScreenLayout.boardX + (cursorX * (ScreenLayout.tileWidth - ScreenLayout.layerOffset)) - ScreenLayout.layerOffset * (cursorHeight - 1) - 9,  ScreenLayout.boardY + (cursorY * (ScreenLayout.tileHeight - ScreenLayout.layerOffset)) - ScreenLayout.layerOffset * (cursorHeight - 1) + (ScreenLayout.tileHeight >> 1), Graphics.TOP | Graphics.LEFT);
	}	
	
	/**
	 * Pressured mode shows the remaining seconds and a bar. Multiplying before dividing keeps
	 * precision: a 100 px bar with 36000 of 72000 ms is 50 px wide. Normal mode shows elapsed time
	 * as h:mm:ss, with the hour only when nonzero, so 3725000 ms reads 1:02:05.
	 */
	public final void drawHud(final Graphics g) {
		String timeString = "";
		if (gameMode == MAHJONG_GAMEMODE_PRESSURED) {
			//Pressured mode
			if (buffer == null) {
				// Without a back buffer, the background is redrawn under the text area first so
				// old digits are erased.
				g.setClip(ScreenLayout.timeBarX + ScreenLayout.timeBarWidth + 5, 0, ScreenLayout.screenWidth, ScreenLayout.timeBarY + ScreenLayout.timeBarHeight + 2);
				g.drawImage(background, 0, 0, 0);
			}
			timeString = new StringBuffer().append("").append(timeLeft / 1000).toString();
			smallFont.drawAligned(g, timeString, ScreenLayout.timeBarX + ScreenLayout.timeBarWidth + 5, ScreenLayout.timeBarY + ScreenLayout.timeBarHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
			g.setColor(3080192);
			g.fillRect(ScreenLayout.timeBarX - 2, ScreenLayout.timeBarY - 2, ScreenLayout.timeBarWidth + 4, ScreenLayout.timeBarHeight + 4);
			g.setColor(12328733);
			g.drawRect(ScreenLayout.timeBarX - 1, ScreenLayout.timeBarY - 1, ScreenLayout.timeBarWidth + 1, ScreenLayout.timeBarHeight + 1);
			g.setColor(15859712);
			g.fillRect(ScreenLayout.timeBarX, ScreenLayout.timeBarY, ScreenLayout.timeBarWidth * timeLeft / timeLimit, ScreenLayout.timeBarHeight);
			return;
		} else {
			int timeLeftHours = (timeLeft / 3600000);
			if (timeLeftHours > 0) {
				timeString = new StringBuffer().append(timeString).append(timeLeftHours).append(":").toString();
			}
			int timeLeftMinutes;
			if ((timeLeftMinutes = (timeLeft / 60000) % 60) < 10) { //Show "0x:xx" instead of "x:xx"
				timeString = new StringBuffer().append(timeString).append("0").append(timeLeftMinutes).append(":").toString();
			} else {
				timeString = new StringBuffer().append(timeString).append(timeLeftMinutes).append(":").toString();
			}
			int timeLeftSeconds;
			if ((timeLeftSeconds = (timeLeft / 1000) % 60) < 10) { //Show "x:0x" instead of "x:x"
				timeString = new StringBuffer().append(timeString).append("0").append(timeLeftSeconds).toString();
			} else {
				timeString = new StringBuffer().append(timeString).append(timeLeftSeconds).toString();
			}
		}
		
		if (buffer == null) {
			g.setClip(8, 0, 100, ScreenLayout.timeBarY + ScreenLayout.timeBarHeight + 2);
			g.drawImage(background, 0, 0, 0);
		}
		smallFont.drawAligned(g, new StringBuffer().append(strings.getString(86)).append(timeString).toString(), 8, ScreenLayout.timeBarY + ScreenLayout.timeBarHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
		
	}

	
	/**
	 * Each call deals one pair, entries matchIndex and matchIndex + 1, with kind
	 * shuffleOrder[shuffleIndex]. It raises each stack's height to the placed level and cycles the
	 * kind index through the groups.
	 */
	public final void shuffleStep() {
		if (paused) {
			return;
		}

		if (matchIndex == 0) {
			soundManager.playRepeat(8, -1);
		}

		tileLayout[tileCol[matchIndex]][tileRow[matchIndex]][tileLevel[matchIndex]] = shuffleOrder[shuffleIndex]; //Place the next tile of the group
		if (tileLayout[tileCol[matchIndex]][tileRow[matchIndex]][0] < tileLevel[matchIndex]) {
			tileLayout[tileCol[matchIndex]][tileRow[matchIndex]][0] = tileLevel[matchIndex];
		}
		matchIndex++;
		tileLayout[tileCol[matchIndex]][tileRow[matchIndex]][tileLevel[matchIndex]] = shuffleOrder[shuffleIndex]; //Place its partner
		if (tileLayout[tileCol[matchIndex]][tileRow[matchIndex]][0] < tileLevel[matchIndex]) {
			tileLayout[tileCol[matchIndex]][tileRow[matchIndex]][0] = tileLevel[matchIndex];
		}
		matchIndex++;
		shuffleIndex++; //Advance to next group
		if (shuffleIndex >= shuffleGroups) {
			shuffleIndex = 0; //Reset to first group
		}
		// This finishes after tileCount/2 calls, one pair per frame.
		if (matchIndex >= tileCount) { //All tiles have been placed
			final int cornerTile = tileAt(0, 0);
			if (cornerTile < 0 || cornerTile > MAHJONG_TILETYPES) { //Move the cursor off an empty corner
				moveCursorHorizontal(1);
			}
			// The deal arrays are released here; buildLayout allocates new ones for the next
			// level.
			shuffleOrder = null;
			tileCol = null;
			tileRow = null;
			tileLevel = null;
			tileMatch = null;
			System.gc(); //Free memory in a reasonable fashion
			moveDir = 0;
			soundManager.stop();
			dealing = false;
			phase = -2;
			return;
		}
	}

	
	/**
	 * Draws tile backs for every occupied slot while dealing, with no faces, and stops early if a
	 * pause arrives mid-frame.
	 */
	private void drawHidden(final Graphics g) {
		int level = 0;
		int y = 0;
		int x = 0;
		for (y = 0; y < 5; y++) {
			for (x = 0; x < 8; x++) {
				for (level = 1; level < 5; level++) {
					if (paused) {
						return;
					}
					final byte tile;
					if (!((tile = tileLayout[x][y][level]) < 0) && !(tile >= tileKinds)) {
						final int xPos = ScreenLayout.boardX + (ScreenLayout.tileWidth - ScreenLayout.layerOffset) * x - ScreenLayout.layerOffset * (level - 1);
						final int yPos = ScreenLayout.boardY + (ScreenLayout.tileHeight - ScreenLayout.layerOffset) * y - ScreenLayout.layerOffset * (level - 1);
						g.drawImage(MahjongGame.tileImages[0], xPos, yPos, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
	}

	/**
	 * Chooses what to draw by state: nothing while paused or before loading starts; the loading
	 * bar in phase 0; gameScreen in the menu phase; tile backs while dealing; otherwise the board.
	 * The finally block sets frameDone on every path, which run waits for.
	 */
	public final void paint(final Graphics graphics) {
		try {
			if (paused || firstLoad) {
				return;
			}
			
			// Setting canDraw on each drawn frame lets checkMenuResume finish a pending resume.
			canDraw = true;
			
			if (phase == 0) {
				graphics.drawImage(background, 0, 0, 0);
				graphics.drawImage(menuLogo, 0, 0, 0);
				
				defaultFont.drawAligned(graphics, "Loading...", ScreenLayout.loadBarX, ScreenLayout.loadBarY - 2, Graphics.BOTTOM | Graphics.LEFT);				
				graphics.setColor(3080192);
				graphics.fillRect(ScreenLayout.loadBarX - 2, ScreenLayout.loadBarY - 2, ScreenLayout.contentWidth + 4, ScreenLayout.loadBarHeight + 4);
				graphics.setColor(12328733);
				graphics.drawRect(ScreenLayout.loadBarX - 1, ScreenLayout.loadBarY - 1, ScreenLayout.contentWidth + 1, ScreenLayout.loadBarHeight + 1);
				graphics.setColor(15859712);
				graphics.fillRect(ScreenLayout.loadBarX, ScreenLayout.loadBarY, ScreenLayout.contentWidth * loadProgress / 100, ScreenLayout.loadBarHeight);
				
				defaultFont.drawAligned(graphics, (ScreenLayout.starPoundSoftkeys == 0) ? "Exit" : "#Exit", ScreenLayout.rightEdgeX, ScreenLayout.bottomEdgeY, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			}

			if (buffer == null) {
				bufferGraphics = graphics;
			}

			// In the menu phase the menu is drawn unless a resume is pending, except that menu 25
			// is still drawn when a back buffer is used.
			if ((!resumePending || (gameScreen.menuId == 25 && ScreenLayout.useBackBuffer > 0)) && phase == 1) {
				if (buffer != null) {
					gameScreen.paint(bufferGraphics);
					graphics.drawImage(buffer, 0, 0, 0);
					return;
				}
				gameScreen.paint(graphics);
				return;
			}

			if (dealing) {
				if (!paused) {
					graphics.drawImage(background, 0, 0, 0);
					drawHidden(graphics);
				}
				return;
			}

			// A full redraw clears to the background and adds the soft keys and pressured-mode
			// labels; drawBoard then draws the tiles and clears needsRedraw.
			if (MahjongGame.needsRedraw || resumePending) {
				bufferGraphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
				bufferGraphics.drawImage(background, 0, 0, 0);
				if (ScreenLayout.screenHeight > 116) {
					gameScreen.drawSoftKeys(graphics, (byte)57, (byte)71);
				}
				if (gameMode == MAHJONG_GAMEMODE_PRESSURED) {
					//Pressured mode
					if (ScreenLayout.screenHeight > 130) {
						smallFont.drawAligned(bufferGraphics, strings.getString(89), ScreenLayout.halfWidth, ScreenLayout.screenHeight - 16, Graphics.BOTTOM | Graphics.HCENTER);
					}
					smallFont.drawAligned(bufferGraphics, strings.getString(85), 8, ScreenLayout.timeBarY + ScreenLayout.timeBarHeight + 2, Graphics.BOTTOM | Graphics.LEFT);
				}
			}
			drawBoard(graphics);
		} catch (Exception error) {
			error.printStackTrace();
		} finally {
			frameDone = true;
		}
	}

	/**
	 * Scans stacks in row order from the one after the last hint, wrapping, until it returns to
	 * the start. For each free non-empty stack it scans forward, again wrapping, for another free
	 * stack with the same top kind. Starting after the last hint makes repeated hints step through
	 * different pairs. hintX and hintY are set to each candidate as it is tried.
	 */
	public final boolean findMove() {
		final int startX = hintX;
		final int startY;
		int ty = startY = hintY;
		int tx = startX + 1;
		//Walk the board from the last hint, wrapping around, until we are back at the start
		while (ty < 5) {
			while (tx < 8) {
				if (ty == startY && tx == startX) {
					return false;
				}
				if (!isFreeTile(tx, ty)) { //Tile unusable
					tx++;
					continue;
				}
				final byte matchLevel;
				if ((matchLevel = tileLayout[tx][ty][0]) > 0 && tileLayout[tx][ty][matchLevel] <= MAHJONG_TILETYPES) {
					hintX = tx;
					hintY = ty;
					int ty2 = ty;
					int tx2 = tx + 1;
					search: while (ty2 < 5) {
						while (tx2 < 8) {
							if (ty2 == ty && tx2 == tx) {
								break search;
							}
							if (!isFreeTile(tx2, ty2)) {
								tx2++;
								continue;
							}
							final byte level2;
							if ((level2 = tileLayout[tx2][ty2][0]) > 0 && tileLayout[tx2][ty2][level2] == tileLayout[hintX][hintY][matchLevel]) {
								hint2X = tx2;
								hint2Y = ty2;
								return true;
							}
							tx2++;
						}
						tx2 = 0;
						if (++ty2 >= 5) {
							ty2 = 0;
						}
					}
				}
				tx++;
			}
			tx = 0;
			if (++ty == 5) {
				ty = 0;
			}
		}
		return false;
	}
	
	/**
	 * Does nothing if already paused. Otherwise it remembers the sound flag, drops the pending key
	 * and stops sound.
	 */
	public final void pauseGame() {
		if (paused) {
			return;
		}
		
		paused = true;
		soundSaved = soundOn[0];
		clearKey(0);
		if (soundManager != null) {
			soundManager.stop();
		}	
	}
	
	/**
	 * In a level, or on menu 25 or 1, it marks a resume as pending and blocks canDraw until paint
	 * runs again. Resetting lastTickTime keeps the pause out of the clock.
	 */
	public final void resumeGame() {
		System.gc();
		clearKey(0);
		soundOn[0] = soundSaved;
		if (gameScreen != null && (phase == -2 || (gameScreen.menuId == 25 || gameScreen.menuId == 1))) {
			canDraw = false;
			resumePending = true;
			MahjongGame.needsRedraw = true;
		}
		lastTickTime = System.currentTimeMillis();
		paused = false;		
	}
		
	
	public final void checkMenuResume() { //Finish a pending resume once a frame has been drawn
		// In a level, a finished resume saves the game and returns to the menu through saveLevel.
		if (resumePending && canDraw) {
			if (phase == -2) {
				saveLevel();
			} else {
				MahjongGame.needsRedraw = true;
			}
			resumePending = false;
			lastTickTime = System.currentTimeMillis();
		}
	}
	
	/**
	 * The record is one block: the sound flag, 16 slot scores, the player count, then each
	 * player's data. Reading and writing must keep this order. Any exception ends the call
	 * quietly; a read that fails midway leaves the fields loaded so far. On first run the store
	 * does not exist yet, so opening it for reading throws and the defaults stay.
	 */
	public final void transferRecords(boolean read) {
		RecordStore recordStore = null;
		RecordStore recordStore2 = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			if (read) {
				//Load records
				recordStore = RecordStore.openRecordStore("mahjong", false);
				byte data[] = recordStore.getRecord(1);
				System.out.println(new StringBuffer().append("dataLoad ").append(data.length).toString());
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				soundOn[0] = dis.readBoolean();
				soundSaved = soundOn[0];
				for (int i = 0; i < 16; i++) {
					gameScreen.slotScores[i] = dis.readInt();
				}
				gameScreen.playerCount = dis.readInt();
				for (int i = 0; i < gameScreen.playerCount; i++) {
					gameScreen.players[i].load(dis);
				}
			} else {
				//Save records
				baos = new ByteArrayOutputStream();
				dos = new DataOutputStream(baos);
				dos.writeBoolean(soundOn[0]);
				for (int i = 0; i < 16; i++) {
					dos.writeInt(gameScreen.slotScores[i]);
				}
				dos.writeInt(gameScreen.playerCount);
				for (int i = 0; i < gameScreen.playerCount; i++) {
					gameScreen.players[i].save(dos);
				}
				byte data[] = baos.toByteArray();
				recordStore2 = RecordStore.openRecordStore("mahjong", true);
				try {					
					// Record 1 is overwritten when it exists; otherwise setRecord throws and
					// addRecord creates it, which is record 1 in a new store.
					recordStore2.setRecord(1, data, 0, data.length);
				} catch (Exception e) {
					//No record yet, add it
					try {
						recordStore2.addRecord(data, 0, data.length);
					} catch (Exception ex) {
					}
				}	
			}
		} catch (Exception error) {
			return;
		} finally {
			// Closing happens even after a failure; close errors are ignored.
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
				if (recordStore2 != null) {
					recordStore2.closeRecordStore();
				}
				if (bais != null) {
					bais.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (baos != null) {
					baos.close();
				}
				if (dos != null) {
					dos.close();
				}
			} catch (Exception error) {
			}
			System.gc();
		}
	}

	/**
	 * Values 0–41 count as tile kinds for cursor moves, tileAt checks and findMove.
	 */
	public static final int MAHJONG_TILETYPES = 42;

}
