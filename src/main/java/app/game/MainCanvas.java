/*
 * Runs the game's screen flow as a state machine keyed on GameState.phase: tick advances the
 * current scene, paint draws it, and handleEvent sends keys either to GameState during play or to
 * menu, help and about navigation. loadResources must run first, because it builds the texts,
 * sounds, Layout and line-break arrays that paint and handleEvent index into. Every scene change
 * goes through setScene, which resets or loads GameState for the new scene. Moves between menu and
 * levels are animated by shrinking or growing layout.wipeWidth together with slideOffset. Progress
 * lives in four static bytes that loadSave reads from, and saveProgress writes to, record 1 of the
 * "XKID" record store.
 */
package app.game;

import app.text.TextTable;
import app.ui.Animation;
import app.ui.GameScreen;
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class MainCanvas extends GameScreen {
	public static final int KEY_SOFT_RIGHT = 102;

	public static final int SCENE_ABOUT = 9;

	public static final int SCENE_WIPE_TO_LEVEL = 5;

	public static final int SCENE_HELP = 8;

	public static final int SCENE_MENU = 1;

	public static final int SCENE_LEVEL_INTRO = 6;

	public static final int SCENE_WIPE_TO_MENU = 7;

	public static final int SCENE_LEVEL_END = 3;

	public static final int SCENE_PLAY = 4;

	/**
	 * Passed with KEY_CODES to setKeyMap in loadResources. handleEvent then tests the mapped
	 * codes: 1 steps the selection back, 6 steps it forward, and 101 or 103 confirm.
	 */
	public static final int[][] KEY_MAP = { { 52, 54, 50, 56, 53 },
			{ 2, 5, 1, 6, 8, -7, -6 }, };

	public static final int[] KEY_CODES = { 2, 5, 1, 6, 101, 102, 103 };

	public static final int KEY_SOFT_LEFT = 103;

	public static final int KEY_FIRE = 101;

	public static final byte TEXT_ABOUT = 36;

	public static final byte MENU_STORY = 5;

	public static final byte MENU_BACK = 7;

	public static final byte FRAME_31 = 31;

	public static final byte MENU_TIME_ATTACK = 6;

	public static final byte MENU_CONTINUE = 33;

	public static final byte FRAME_37 = 37;

	public static final byte MENU_EXIT = 3;

	public static final byte MENU_HELP = 1;

	public static final byte FRAME_25 = 25;

	public static final byte FRAME_27 = 27;

	public static final byte FRAME_26 = 26;

	public static final byte FRAME_08 = 8;

	public static final byte FRAME_09 = 9;

	public static final byte MENU_STORY_BACK = 34;

	public static final byte MENU_NEW_GAME = 32;

	public static final byte FRAME_24 = 24;

	public static final byte FRAME_23 = 23;

	public static final byte FRAME_28 = 28;

	public static final byte MENU_ABOUT = 2;

	public static final byte MENU_START = 0;

	public static final byte FRAME_30 = 30;

	public static final byte MENU_TUTORIAL = 4;

	public static final byte FRAME_10 = 10;

	public static final byte FRAME_19 = 19;

	public static final byte FRAME_20 = 20;

	public static final byte FRAME_21 = 21;

	public static final byte FRAME_22 = 22;

	public static final byte FRAME_29 = 29;

	public static final byte FRAME_11 = 11;

	public static final byte FRAME_12 = 12;

	public static final byte FRAME_13 = 13;

	public static final byte FRAME_14 = 14;

	public static final byte FRAME_15 = 15;

	public static final byte FRAME_16 = 16;

	public static final byte FRAME_17 = 17;

	public static final byte FRAME_18 = 18;

	public static final byte FRAME_35 = 35;

	public static String[] texts;

	/**
	 * Start/end index pairs into texts[36], one pair per About line, filled by computeLineBreaks.
	 */
	public static int[] singlePageBreaks;

	/**
	 * Start/end index pairs into texts[25], one pair per Help line, filled by computePageBreaks.
	 */
	public static int[] pageBreaks;

	/**
	 * Set by hideNotify and cleared by showNotify; tick does nothing while it is set.
	 */
	public static boolean paused;

	public static Layout layout;

	public static int screenHeight;

	/**
	 * Left and top edge of the wipe clip window. It moves 8 per tick against wipeWidth's 16, so
	 * the window stays centred.
	 */
	public static int slideOffset;

	/**
	 * Index into pageBreaks of the first pair on the visible Help page; it moves in steps of 14,
	 * which is seven lines of two entries.
	 */
	public static int pageIndex = 0;

	/**
	 * Frame number around which drawTileRow lifts the held-item row.
	 */
	public static int cursorBase;

	/**
	 * Highlighted entry as an index into texts: 0 to 3 in the main menu, 4 to 7 in the mode menu
	 * and 32 to 34 in the story menu, matching menuBase.
	 */
	public static int menuIndex;

	/**
	 * First text index of the visible menu, one of 0, 4 or 32.
	 */
	public static int menuBase = 0;

	/**
	 * Level that Continue starts from; the level-end wipe raises it as levels are passed.
	 */
	public static byte savedMaxStage;

	/**
	 * Unlocks the story entry and is drawn greyed while 0; set to 1 when a level ends with
	 * levelIndex 0 or lastBlinkTick 1.
	 */
	public static byte savedFlagB;

	/**
	 * Unlocks time attack and is drawn greyed while 0; set to 1 once level 6 is passed.
	 */
	public static byte savedFlagA;

	/**
	 * Byte 0 of the save record; this class only loads and stores it.
	 */
	public static byte savedProgress;

	/**
	 * Incremented on each unpaused tick and zeroed on entering the level intro, which times its
	 * text and its switch to play.
	 */
	public static int frameCounter = 0;

	public static Image backgroundImage = null;

	public static Image frameImage = null;

	public static RecordStore recordStore;

	public static Sound soundLoop;

	public static Sound soundWin;

	public static Sound soundMenu;

	public static Sound soundFail;

	public static Sound soundBonus;

	public static int alertMode = 1;

	public static int screenWidth;

	/**
	 * Stores the scene in GameState.phase and prepares it. Entering the menu or the menu wipe
	 * moves the highlight from MENU_TUTORIAL (4) or MENU_NEW_GAME (32) to the next entry.
	 */
	public static void setScene(int scene) {

		GameState.phase = scene;
		switch (GameState.phase) {
		case SCENE_MENU:
			if ((menuIndex == 4) || (menuIndex == 32)) {
                menuIndex += 1;
            }
			GameState.cellType = 0;
			GameState.hintIndex = 30;
			GameState.resetState();
			GameState.initScene();
		// The menu case has no break, so entering the menu also resets pageIndex as Help does.
		case SCENE_HELP:
			pageIndex = 0;
			break;
		// Loads the level, drops frameImage so drawScene reloads it later, and zeroes frameCounter
		// so the intro timing starts fresh.
		case SCENE_LEVEL_INTRO:
			GameState.resetState();
			GameState.loadLevel();
			frameImage = null;
			GameState.spawnVisibleSprites();
			frameCounter = 0;
			System.gc();
			break;
		case SCENE_WIPE_TO_MENU:
			if ((menuIndex == 4) || (menuIndex == 32)) {
                menuIndex += 1;
            }
			break;
        }

	}

	/**
	 * Close errors are ignored, and the reference is dropped either way, so a later open starts
	 * over.
	 */
	public static void closeSaveStore() {
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (RecordStoreException e) {
			}
			recordStore = null;
		}
	}

	/**
	 * Draws backgroundImage, then each held item as one cell of a strip image. Item id k is shown
	 * by shifting the image left by k*tileSize under a clip one cell wide. For example, heldItems
	 * {2, 5, 0} with tileSize 13 draws the image at x-26 and then at x+13-65, and stops at the
	 * zero.
	 */
	public void drawTileRow(Graphics g, int x, int y, int tileSize, int elementSize, Image image) {
		if (!(GameState.itemTaken || GameState.slotState == 3)) {
			return;
		}
		// y offset by frame relative to cursorBase. With cursorBase 100: frames 100 to 113 add 18,
		// frames 99 and 114 add 12, and frames 98 and 115 add 6. Any other frame releases
		// itemTaken.
		if (GameState.slotState == 3) {
			y += 18;
		} else if ((frameCounter >= cursorBase) && (frameCounter < (cursorBase + 14))) {
            y += 18;
        } else if (((frameCounter == (cursorBase - 2)) || (frameCounter == (cursorBase + 15))) || 
                   ((frameCounter == (cursorBase - 1)) || (frameCounter == (cursorBase + 14)))) {
				if ((frameCounter == (cursorBase - 2)) || (frameCounter == (cursorBase + 15))) {
					y += 6;
                } else {
                    y += 12;
                } 
        } else {
            GameState.itemTaken = false;
        }
		int j = 0;
		int x0 = x;
		g.drawImage(backgroundImage, x - 2, y - 2, 16 | 4);
		// With slotState 3 the items are drawn only on even frames, so they blink.
		if ((GameState.slotState != 3) || ((frameCounter & 1) == 0)) {
    		for (; j < GameState.heldItems.length; j++) {
			if (GameState.heldItems[j] == 0) {
                break;
            }
			g.setClip(x0, y, tileSize, elementSize);
			g.drawImage(image, x0 - (GameState.heldItems[j] * tileSize), y, 16 | 4);
			x0 += tileSize;

    	    }
		}
	}

	/**
	 * Tiles brickImage in a 6 by 9 grid of 32x24 cells starting at y -10, then draws the bottom
	 * bar. Mode 0 is the menu, mode 1 is Help and any other mode is About.
	 */
	public static void drawScene(Graphics g, int mode) {

		for (int i = 0; i < 9; i++) {

			for (int j = 0; j < 6; j++)
				g.drawImage(GameState.brickImage, 32 * j, (24 * i) - 10, 16 | 4);

		}
		g.setColor(4342338);
		g.fillRect(0, 184, 176, 4);
		g.setColor(6446172);
		g.fillRect(0, 188, 176, 20);
		g.setFont(GameState.smallFont);

		switch (mode) {
		case 0:

			if (GameState.phase == SCENE_MENU) {
				GameState.paintBanner(g, layout.topMargin,
						80 + ((menuIndex) % 4) * layout.topMargin);
			}
			if (frameImage == null) {
				frameImage = loadImage("fm.png");
			}

			g.drawImage(frameImage, layout.panelHeight, layout.gapSmall,
					16 | 1);

			for (int i = 0; i < 4; i++) {

				// The story menu has three entries, so its fourth row is skipped.
				if ((menuBase == 32) && (i == 3)) {
					break;
				} else {
					// Time attack (index 6) and story (index 5) are drawn grey until savedFlagA or
					// savedFlagB unlock them.
					if ((menuBase == 4) && (i + 4 == 6) && (savedFlagA == 0)) {
						g.setColor(8224125);
					} else {
						if ((menuBase == 4) && (i + 4 == 5) && (savedFlagB == 0)) {
							g.setColor(8224125);
						} else {
							g.setColor(0xFFFFFF);
						}
					}

					// In the story menu the third row shows the label texts[7], while its
					// selectable index stays 34.
					g.drawString((menuBase == 32) && (i == 2)?texts[7] :texts[i + menuBase], 87, 80 + (i * 17),
							16 | 1);
				}
			}
			if (GameState.phase == SCENE_MENU) {
				GameState.world.paint(g);
			}
			break;
		case 1:
			g.setColor(16777215);
			for (int j = 0; j < 7; j++) {

				// Line j of the page is the pair at pageIndex + 2j, and drawing stops when that
				// pair would run past the array.
				if ((pageIndex + (j * 2)) + 1 > pageBreaks.length) {
                    break;
                }
				int lineStart = pageBreaks[pageIndex + (j * 2)];
				int lineEnd = pageBreaks[((pageIndex + (j * 2)) + 1)];

				g.drawString(texts[25].substring(lineStart, lineEnd), 14, 5 + (j * 14),
						16 | 4);

			}
			g.setColor(16776960);
			g.drawString(texts[34], 4, screenHeight - 15, 16 | 4);

			// Current page / page count, seven lines per page
			g.drawString(new StringBuffer()
					.append((pageIndex / (2 * 7)) + 1).append(
							"/").append(
							pageBreaks.length % 7 == 0 ? pageBreaks.length / (2 * 7)
									: pageBreaks.length / (2 * 7) + 1)
					.toString(), 156, screenHeight - 15, 16 | 4);
			break;
		default:
            g.setColor(16777215);
			for (int j = 0; j < 12; j++) {

				if ((j * 2) + 1 > singlePageBreaks.length) {
                    break;
                }
				int lineStart = singlePageBreaks[j * 2];
				int lineEnd = singlePageBreaks[(j * 2) + 1];

				g.drawString(texts[TEXT_ABOUT].substring(lineStart, lineEnd), 14,
						5 + (j * 14), 16 | 4);

			}
			g.setColor(16776960);
			g.drawString(texts[34], 4, screenHeight - 15, 16 | 4);

			g.drawString("1/1", 156, screenHeight - 15, 16 | 4);
			break;
		}
	}

	/**
	 * Reads the four save bytes from record 1. If the store is missing, it is created with
	 * progress 0, max stage 1 and both flags 0, and no record is added, which saveProgress handles
	 * later. Any other store error sets only savedMaxStage to 1.
	 */
	public static void loadSave() {
		try {

			recordStore = RecordStore.openRecordStore("XKID", false);

			byte[] data = recordStore.getRecord(1);
			savedProgress = data[0];
			savedMaxStage = data[1];
			savedFlagA = data[2];
			savedFlagB = data[3];
		} catch (RecordStoreNotFoundException e) {

			closeSaveStore();
			try {
				recordStore = RecordStore.openRecordStore("XKID", true);
				savedProgress = 0;
				savedMaxStage = 1;

				savedFlagA = 0;
				savedFlagB = 0;
			} catch (RecordStoreException e1) {
			}
		} catch (RecordStoreException e) {
			savedMaxStage = 1;
		}
	}

	public int handleEvent(int eventType, int keyCode, int param3, Object param4) {
		keyCode = mapKey(keyCode);

		// The play scene receives every event type and skips the scene-specific key handling
		// below. All other scenes react only to event type 1.
		if (GameState.phase == SCENE_PLAY) {
			GameState.handleEvent(eventType, keyCode, param3, param4);
			return 0;
		}

		if (eventType != 1) {
		    return 0;
        }
		switch (GameState.phase) {
		case SCENE_MENU:
			if (keyCode == 1) {
				GameState.initDone = false;
				menuIndex -= 1;
				// Wraps around within the current menu's range. For example, in the mode menu,
				// stepping back from 4 gives 3, which is below 4, so the index becomes 7.
				if (menuIndex < ((menuBase == 0) ? 0 : (menuBase == 4) ? 4 : 32)) {
					menuIndex = ((menuBase == 0) ? 3 : (menuBase == 4) ? 7 : 34);
                }
			}
			if (keyCode == 6) {
				GameState.initDone = false;
				menuIndex += 1;
				if (menuIndex > ((menuBase == 0) ? 3 : (menuBase == 4) ? 7 : 34)) {
					menuIndex = ((menuBase == 0) ? 0 : (menuBase == 4) ? 4 : 32);
                }
			}
			if ((keyCode == KEY_FIRE) || (keyCode == KEY_SOFT_LEFT)) {
				onMenuSelect(menuIndex);
			}
			break;
		case SCENE_HELP:
			// pageCount is the number of Help lines, and leftover is the number of lines on the
			// last, partly filled page.
			int pageCount = pageBreaks.length / 2;
			int leftover = pageCount % 7;
			if (keyCode == 1) {
				// Moves back one page of 14 entries and stops at 0.
				pageIndex -= ((pageIndex == 0) ? 0 : (2 * 7));
			}
			if (keyCode == 6) {
				// Moves forward unless pageIndex is already the start of the last page. For
				// example, 20 lines give a length of 40 and leftover 6, so pages start at 0, 14
				// and 28, and 28 stays put.
				pageIndex += (((pageIndex == pageBreaks.length
						- ((leftover != 0) ? (leftover * 2) : (7 * 2))) ? 0 : (2 * 7)));
			}

			if (keyCode == KEY_SOFT_LEFT) {
                setScene(SCENE_MENU);
            }
			break;
		case SCENE_ABOUT:
			if (keyCode == KEY_SOFT_LEFT) {
                setScene(SCENE_MENU);
            }
			break;
		}

		return 0;

	}

	protected void hideNotify() {
		paused = true;
	}

	/**
	 * Image load failures are swallowed and leave the earlier values in place. The break
	 * computations run last because they need texts, layout and GameState.smallFont.
	 */
	public void loadResources() {
		System.gc();
		try {

			super.loadResources();
			backgroundImage = Image.createImage("/res/pd.png");
			frameImage = Image.createImage("/res/fm.png");
		} catch (Exception localException) {
		}
		TextTable textTable = new TextTable();
		texts = textTable.loadLines("/text.txt", 37, 0);

		loadSounds();
		// Fixed at 176x208, the same size the hard-coded drawing coordinates assume.
		screenWidth = 176;
		screenHeight = 208;
		layout = new Layout();

		GameState.initAssets();

		setFps(7000);
		setKeyMap(KEY_MAP, KEY_CODES);
		computePageBreaks();
		computeLineBreaks();
		System.gc();
	}

	// Splits texts[36] into start/end index pairs per line; '*' forces a line break
	public static void computeLineBreaks() {

		// Fills singlePageBreaks the same way computePageBreaks fills pageBreaks, but with a width
		// budget of layout.speedLimitDefault.
		int currentWidth = 0;
		// Holds 60 entries, which is room for 30 lines.
		int[] tempBuffer = new int[60];
		int i = 0;
		int j = 0;
		StringBuffer sb = new StringBuffer();
		int lim = 0;
		while (true) {
			tempBuffer[lim++] = j;

			boolean breakFlag = false;
			currentWidth = layout.speedLimitDefault;
			for (char ch = texts[36].charAt(i); (ch != 42)
					&& (i <= texts[36].length() - 2); ch = texts[36].charAt(i)) {
				sb.delete(0, sb.length());
				sb.append(ch);

				currentWidth -= GameState.smallFont.stringWidth(sb.toString());
				if (currentWidth < 0) {
					breakFlag = true;
					break;
				}
				i++;
			}

			tempBuffer[lim++] = i;
			if (i > texts[36].length() - 2) {

				int[] result = new int[lim];
				for (int k = 0; k < lim; k++) {
					result[k] = tempBuffer[k];
				}

				singlePageBreaks = result;
				break;
			}

			if (!breakFlag) {
                i++;
            }
			j = i;
		}
	}

	// Splits texts[25] into start/end index pairs per line of at most 150 px; '*' forces a line break
	public static void computePageBreaks() {
		// Subtracts each character's width from the 150 px budget. The character that drives the
		// budget below zero is not taken and starts the next line.
		int maxWidth = 0;
		int[] tempBuffer = new int[60];
		int i = 0;
		int j = 0;
		StringBuffer sb = new StringBuffer();
		int lim = 0;
		while (true) {

			tempBuffer[lim++] = j;
			boolean breakFlag = false;
			maxWidth = 150;
			// Scanning stops at '*' (42) or once i reaches the string's last index, so the final
			// character is never measured.
			for (char ch = texts[25].charAt(i); (ch != 42)
					&& (i <= texts[25].length() - 2); ch = texts[25].charAt(i)) {
				sb.delete(0, sb.length());
				sb.append(ch);

				maxWidth -= GameState.smallFont.stringWidth(sb.toString());
				if (maxWidth < 0) {
					breakFlag = true;
					break;
				}
				i++;
			}

			tempBuffer[lim++] = i;
			// For example, "ab*cd" yields {0, 2, 3, 4}, which is the lines "ab" and "c".
			if (i > texts[25].length() - 2) {

				int[] result = new int[lim];
				for (int k = 0; k < lim; k++) {
					result[k] = tempBuffer[k];
				}
				pageBreaks = result;
				break;
			}

			// After a '*' stop, i steps past the '*' so it is not drawn. After a width stop, the
			// overflowing character opens the next line.
			if (!breakFlag) {
                i++;
            }
			j = i;
		}
	}

	/**
	 * Builds the five Sound objects from byte arrays with type 1. A failure is swallowed and
	 * leaves any remaining fields null.
	 */
	public static void loadSounds() {

		byte[] bgMusic = { 2, 74, 58, 64, 4, 0, 19, 36, -126, -112, 44, -62, 16, 41, 2, -20, 33, 2, -116, 0 };

		byte[] clearMusic = { 2, 74, 58, 64, 4, 0, 41, 36, -125, -116, 33, 3, -112, 73, 54, 32, -29, 8, 49, 37, -112,
				94, 4, 32, 105, -124, 32, 94, 6, -104, 66, 7, 8, 0 };

		byte[] gameOverMusic = { 2, 74, 58, 64, 4, 0, 37, 34, -125, 45, 33, 3, -116, 33, 3, 48, 73, 38, -112, -127, 38,
				-112, -126, 12, 48, -124, 11, -64, -85, 9, 16, 0 };

		byte[] gameplayMusic = { 2, 74, 58, 64, 4, 0, -111, 40, -125, 116, 57, 68, -111, -95, 42, 19, -95, 74, 21, -95,
				106, 23, -95, -118, 25, -95, -86, 27, -95, -54, 40, -115, 9, 80, -107, 8, -47, 39, 40, 110, -122, -88,
				102, -122, 40, 94, -123, -88, 86, -123, 40, 78, -124, -88, 70, -120, 57, 67, 116, 57, 68, -111, -95, 42,
				19, -95, 74, 21, -95, 106, 23, -95, -118, 25, -95, -86, 27, -95, -54, 40, -115, 9, 80, -107, 8, -47, 39,
				40, 110, -122, -88, 102, -122, 40, 94, -123, -88, 86, -123, 40, 78, -124, -88, 70, -120, 57, 64, 0 };

		byte[] rewardMusic = { 2, 74, 58, 64, 4, 0, 59, 28, -126, 48, 35, 2, -112, 43, 3, 16, 49, 2, -112, 43, 2, -48,
				45, 3, 48, 53, 4, -111, -127, 24, 32, -52, 13, 64, -116, 8, -64, -92, 10, -64, -60, 12, 64, -92, 10,
				-64, -117, 0, 0 };

		try {
			soundMenu = new Sound(bgMusic, 1);
			soundWin = new Sound(clearMusic, 1);
			soundFail = new Sound(gameOverMusic, 1);
			soundLoop = new Sound(gameplayMusic, 1);
			soundBonus = new Sound(rewardMusic, 1);
		} catch (Exception localException) {
		}

	}

	public boolean isRunning() {
		return true;
	}

	public static int randomInRange(int min, int max) {
		System.out.println("randing.......");
		return randomBetween(min , max +1);
	}

	public void paint(Graphics g) {

		switch (GameState.phase) {
		case SCENE_MENU:
			drawScene(g, 0);

			break;
		case SCENE_LEVEL_INTRO:
		case SCENE_LEVEL_END:
			g.setColor(0);
			g.fillRect(0, 0, layout.screenWidth, layout.screenHeight);
			GameState.background.paint(g);
			// Undoes the current translation so the wipe clip and fill are placed in screen
			// coordinates.
			int offX = -g.getTranslateX();
			int offY = -g.getTranslateY();

			// wipeWidth changes by 16 and slideOffset by 8 per tick, so this clip window stays
			// centred at 88. For example, wipeWidth 96 pairs with slideOffset 40, giving x from 40 to 136.
			g.setClip(offX + slideOffset, offY + slideOffset, layout.wipeWidth,
					layout.wipeWidth + 32);
			g.setColor(6446172);
			g.fillRect(offX, offY, layout.screenWidth, layout.screenHeight);
			GameState.world.paint(g);

			// The level title and slot count appear only on frames 9 to 23, and never for level 0.
			// Time attack (gameMode 2) uses the title text texts[31] instead of texts[26].
			if ((GameState.phase == SCENE_LEVEL_INTRO) && (frameCounter > 8)
					&& (frameCounter < 24) && (GameState.levelIndex != 0)) {

				g.setColor(16777215);
				g.setFont(GameState.smallFont);

				g.drawString(new StringBuffer()
						.append(texts[GameState.gameMode == 2 ? 31 : 26]).append(
								GameState.levelIndex).toString(), offX + 88,
						offY + 50, 16 | 1);
				// slotCoords holds four ints per slot, so shifting its length right by 2 gives the
				// slot count.
				g.drawString(new StringBuffer().append(texts[27]).append(
						GameState.slotCoords.length >> 2).toString(),
						offX + 88, offY + 70, 16 | 1);
			}
			break;
		case SCENE_PLAY:
			g.setColor(6446172);
			g.fillRect(0, 0, layout.screenWidth, layout.screenHeight);
			GameState.background.paint(g);
			GameState.world.paint(g);
			GameState.paintOverlay(g);
			offX = -g.getTranslateX() + layout.boardOffsetX;
			offY = -g.getTranslateY() - layout.boardOffsetY;

			// Draws the held items as 13x13 cells cut from cursorImage.
			drawTileRow(g, offX, offY, 13, 13, GameState.cursorImage);
			break;

		case SCENE_WIPE_TO_LEVEL:
		case SCENE_WIPE_TO_MENU:
			g.setColor(0);
			g.fillRect(0, 0, layout.screenWidth, layout.screenHeight);
			offX = slideOffset;
			offY = slideOffset;
			// The menu is drawn only inside the shrinking or growing wipe window.
			g.setClip(offX, offY, layout.wipeWidth, layout.wipeWidth + 32);

			drawScene(g, 0);
			break;
		case SCENE_HELP:
			drawScene(g, 1);
			break;
		case SCENE_ABOUT:
			drawScene(g, 2);
		}
	}

	public void onPause() {
	}

	public static void playSound(Sound s) {
	}

	public void onStop() {

	}

	/**
	 * Reopens the store and adds the record if the store is empty, so it becomes record 1;
	 * otherwise it overwrites record 1. Store errors are ignored, and the store is left open.
	 */
	public static void saveProgress() {
		byte[] data = new byte[4];
		data[0] = savedProgress;
		data[1] = savedMaxStage;
		data[2] = savedFlagA;
		data[3] = savedFlagB;
		try {
			closeSaveStore();
			recordStore = RecordStore.openRecordStore("XKID", false);

			if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, 4);
            } else {
                recordStore.setRecord(1, data, 0, 4);
            }
		} catch (RecordStoreException localRecordStoreException) {
		}
	}

	/**
	 * Clears the pause flag and lets GameState resume its own state.
	 */
	protected void showNotify() {
		paused = false;
		GameState.resumeFromPause();
	}

	public void tick(long arg0) {
		if (paused) {
            return;
        }

		// Counted before the scene logic, so the first intro tick after setScene sees frame 1.
		frameCounter++;

		switch (GameState.phase) {
		case SCENE_MENU:
			int kidX = GameState.cursor.getX();
			int policeX = GameState.world.getChild(1).getX();
			Animation police = (Animation) GameState.world.getChild(1);

			// The kid turns back once it leaves the range -100 to 276.
			if ((kidX < -100) || (kidX > 276)) {
                GameState.cursor.play(kidX < 0 ? 1 : 0, true);
            }
			// cursorSlot latches the facing state. The policeman turns to the kid within 20 px and
			// turns away only past a random threshold of 20 to 50 that is drawn anew each tick.
			if (GameScreen.abs(policeX - kidX) < 20) {
				GameState.cursorSlot = 1;
				police.play(policeX > kidX ? 2 : 3, true);
			} else if ((GameScreen.abs(policeX - kidX) > GameScreen.randomBetween(20, 50))
					&& (GameState.cursorSlot == 1)) {
				GameState.cursorSlot = 0;
				police.play(policeX > kidX ? 0 : 1, true);
			}
			GameState.world.update(arg0);

			break;
		case SCENE_WIPE_TO_LEVEL:
			// Closing wipe. From 176 it takes 12 ticks to drop below 0, because after 11 ticks
			// wipeWidth is exactly 0. The level intro is then set up fully closed, with wipeWidth 0
			// and slideOffset 88.
			layout.wipeWidth -= 16;
			slideOffset += 8;
			if (layout.wipeWidth < 0) {
				setScene(SCENE_LEVEL_INTRO);
				layout.wipeWidth = 0;
				slideOffset = 88;
			}
			break;
		case SCENE_LEVEL_INTRO:
			layout.wipeWidth += 16;
			slideOffset -= 8;
			// Keeps the background aligned with the cursor while the level opens.
			GameState.background.alignTo(GameState.cursor, 8);
			// When level 0 finishes opening it goes straight to play. Other levels wait for the
			// frame 24 check below.
			if (layout.wipeWidth > 176) {
				if (GameState.levelIndex == 0) {
                    setScene(SCENE_PLAY);
                }

				layout.wipeWidth = 176;
				slideOffset = 0;
			}

			// Other levels switch to play on frame 24. The wipe has already fully opened on frame
			// 12, after 12 steps of 16 from 0.
			if ((GameState.levelIndex == 0) || (frameCounter <= 23)) {
				break;
			}
			setScene(SCENE_PLAY);

			break;
		case SCENE_WIPE_TO_MENU:
			layout.wipeWidth += 16;
			slideOffset -= 8;

			if (layout.wipeWidth > 176) {
				setScene(SCENE_MENU);
				layout.wipeWidth = 176;
				slideOffset = 0;
			}
			break;
		// Once the wipe is fully closed, the tutorial or a run with lastBlinkTick 1 returns to the
		// menu and unlocks story. Otherwise the next level begins.
		case SCENE_LEVEL_END:
			layout.wipeWidth -= 16;
			slideOffset += 8;
			if (layout.wipeWidth < 0) {
				if ((GameState.levelIndex == 0) || (GameState.lastBlinkTick == 1)) {
					savedFlagB = 1;
					setScene(SCENE_WIPE_TO_MENU);
				} else {
					GameState.levelIndex += 1;
					// Passing level 6 unlocks time attack, resets Continue to level 1 and returns
					// to the menu.
					if (GameState.levelIndex == 7) {
						savedMaxStage = 1;
						GameState.levelIndex = 1;
						savedFlagA = 1;
						setScene(SCENE_WIPE_TO_MENU);
					} else {

						// The saved bytes change only in memory here; this class writes them to
						// the store only when Exit is chosen.
						if (GameState.levelIndex > savedMaxStage) {
                            savedMaxStage = (byte) GameState.levelIndex;
                        }
						setScene(SCENE_LEVEL_INTRO);
					}
				}
				layout.wipeWidth = 0;
				slideOffset = 88;
			}
			break;
		case SCENE_PLAY:
			// While GameState is paused the world freezes, but the screen is still repainted.
			if (!GameState.paused) {
				GameState.world.update(arg0);
				GameState.tick();
				GameState.background.alignTo(GameState.cursor, 8);
		    }
		}

		// Every unpaused tick repaints and waits for the paint to finish before returning.
		repaint();
		serviceRepaints();
	}

	public static void onMenuSelect(int i) {
		switch (i) {
		case MENU_START:
		case MENU_BACK:
		case MENU_STORY_BACK:
			// Start and story Back open the mode menu on the tutorial entry, and mode Back returns
			// to the main menu on entry 0.
			menuBase = (menuIndex = (i == MENU_BACK) ? MENU_START : MENU_TUTORIAL);
			break;
		case MENU_HELP:
			setScene(SCENE_HELP);
			break;
		case MENU_ABOUT:
			setScene(SCENE_ABOUT);
			break;

		case MENU_EXIT:
			saveProgress();
			closeSaveStore();

			// The game reference is cleared before the application reports itself destroyed.
			XKidApp.game = null;
			XKidApp.instance.notifyDestroyed();
			break;
		case MENU_TUTORIAL:
			GameState.gameMode = 0;
			GameState.levelIndex = 0;
			setScene(SCENE_WIPE_TO_LEVEL);
			break;
		case MENU_STORY:
			// Story only opens the story menu once savedFlagB is set. gameMode 1 then stays in
			// force for New Game and Continue.
			if (savedFlagB == 1) {
				GameState.gameMode = 1;
				menuBase = (menuIndex = MENU_NEW_GAME);
			}
			break;
		case MENU_TIME_ATTACK:
			if (savedFlagA == 1) {
				GameState.gameMode = 2;
				GameState.levelIndex = 1;
				setScene(SCENE_WIPE_TO_LEVEL);
			}
			break;
		case MENU_NEW_GAME:
			GameState.levelIndex = 1;
			setScene(SCENE_WIPE_TO_LEVEL);
			break;
		case MENU_CONTINUE:
			// Continue starts from the furthest level reached.
			GameState.levelIndex = savedMaxStage;
			setScene(SCENE_WIPE_TO_LEVEL);
			break;
		}
	}
}
