/*
 * Runs the level scene as shared static state. loadLevel reads a level's records, buildLevelIndex
 * splits them into lookup arrays, and tick then drives each frame through sprite streaming, the
 * cursor state machine in updateGame, unit separation, off-screen cleanup and the patrol. Input
 * arrives through handleEvent, where computeNextState turns the cell under the cursor and the key
 * into a next state and handleKey starts the matching animation. The player takes item kinds from
 * slots into three held places, then fills a chosen target to earn a card. The level ends when
 * every target is filled, or after a freeze caused by the patrol or the timer; paintOverlay draws
 * the overlay and also scores fills.
 */
package app.game;

import app.ui.Animation;
import app.ui.GameScreen;
import app.ui.Positioner;
import app.ui.TileSheet;

import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static game scene: world building, level data, input handling, and per-frame logic.
 */
public class GameState {

    public static final int stepCount = 3;
    public static final int cellKind = 3;
    /**
     * groundY and topY are the two floor lines that units and the cursor stand on.
     */
    public static final int groundY = 124;
    /**
     * Values of state. computeNextState only leaves modeIdle, and moveCursorTo is the usual way
     * back to it.
     */
    public static final int modeIdle = 1;
    public static final int topY = 22;
    public static final int modeKidLadder = 15;
    public static final int modeLadder = 2;
    public static final int modeRope = 3;
    public static final int modeLand = 13;
    public static final int modeStow = 14;
    public static final int modeFall = 7;
    public static final int modeDoor = 9;
    public static final int modeCrouch = 12;
    public static final int modeCarried = 10;
    public static final int modeHop = 5;
    /**
     * Key codes passed as paramA to handleEvent; codes 6, 101, 102 and 103 are also handled there
     * by number.
     */
    public static final int keyUp = 1;
    public static final int modeTake = 4;
    public static final int modeSlide = 6;
    public static final int modeFill = 8;
    public static final int keyLeft = 2;
    public static final int keyRight = 5;

    /**
     * Pairs per distinct item slot: the x of the slot record, then the item kind it holds, 0 when
     * empty.
     */
    public static int[] slotFlags;
    /**
     * Item kinds carried in the three held places, 0 for a free place. modeStow fills them in
     * order, and they are all cleared together once a fill is scored.
     */
    public static int[] heldItems = new int[3];
    /**
     * Card images indexed by card level minus one. Entries 1 and 2 are loaded in initAssets; the
     * others are loaded on first use in paintMatchResult.
     */
    public static Image[] cardIcons = new Image[4];
    /**
     * Triples from type-8 records: x, then the target x and y used when modeDoor ends in
     * modeCarried.
     */
    public static int[] spawnList;
    /**
     * Pairs per record: the record's offset in spriteData, then its right edge (x plus width).
     * buildLevelIndex sorts the pairs by right edge, largest first.
     */
    public static int[] orderList;
    /**
     * Quads per fill target, taken from records of cell type 13: x, y, a filled flag set to 1 by
     * paintMatchResult, and a fourth field left 0. Its length >> 2 is the target count.
     */
    public static int[] slotCoords;
    /**
     * Root of the scene graph. The cursor, units, patrol, effect, cards and streamed sprites are
     * its children, and initScene and loadLevel rebuild it.
     */
    public static Animation world;
    // Per level, 12 entries: world width, unit count, unit start x (3), cursor start y,
    // line x1, y1, x2, y2, unit constructor argument (2)
    public static final short[] levelConfig = {
                515, 1, 520, 0, 20, 22, 84, 0, 240, 156, 1, 0,
                380, 1, 384, 0, 20, 124, 0, 0, 0, 0, 2, 0,
                380, 1, 384, 384, 20, 124, 0, 0, 0, 0, 1, 1,
                515, 2, 400, 500, 20, 124, 506, 0, 350, 156, 1, 2,
                515, 2, 300, 500, 20, 124, 0, 0, 0, 0, 1, 2,
                640, 2, 300, 400, 20, 124, 0, 0, 0, 0, 1, 2,
                640, 3, 300, 400, 20, 124, 0, 0, 0, 0, 1, 2
            };
    // Hint entries of 3: cell type (-1 for none), text index, shown flag
    public static final int[] hintTable = { 16, 10, 0, 17, 15, 0, 6, 13, 0, 3, 13, 0, 5, 13,
                0, 10, 12, 0, 11, 11, 0, 8, 14, 0, 13, 17, 0, 12, 29, 0, -1,
                16, 0, -1, 19, 0, -1, 20, 0, -1, 21, 0, -1, 22, 0 };
    /**
     * Set while the patrol warning text should flash; loadLevel clears it, and so does
     * updatePatrol when the patrol passes x between -20 and -10.
     */
    public static boolean alertShown = false;
    /**
     * Serves as the tutorial hold on level 0, where it is set while a hint box is drawn, and as
     * the key-102 pause toggle on other levels. While it is true, presses other than 102 and 103
     * do nothing.
     */
    public static boolean paused = true;
    /**
     * Which key is held: 0 none, 1 left or right, 2 key 1 or 6, 3 key 101. Every release resets it
     * to 0.
     */
    public static int inputState = 0;
    /**
     * Once true, handleEvent ignores all events. It is set by startPlay and when the last target
     * is filled.
     */
    public static boolean levelDone;
    /**
     * Frame a hint box was last shown, used to delay dismissal and the edge arrows. It is also set
     * to 0 or 1 just before the level-end scene: 0 when every target is filled, 1 after a freeze
     * or timeout.
     */
    public static int lastBlinkTick = 0;
    public static boolean itemTaken = false;
    /**
     * Latch shared by paintBanner and paintTimerBar so that blinkTick is set on their first frame.
     * Any release, resume, frozen tick or level load clears it, which restarts the bar.
     */
    public static boolean initDone = false;
    /**
     * Requests that hintTick be restarted 42 frames ahead; it is set by releases and after each
     * idle animation.
     */
    public static boolean needTimerSet = true;
    /**
     * Viewport over the world. Its x is copied to scrollX each tick, and its y anchors the
     * held-item target and the timer text.
     */
    public static Positioner background;
    /**
     * World x of the screen's left edge, refreshed at the start of each unfrozen tick.
     */
    public static int scrollX;
    /**
     * Has two uses: the pixel offset of the held item while it flies toward the held places, and
     * the per-frame velocity of the cursor while carried in modeCarried.
     */
    public static int dragX;
    public static int dragY;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Frame after which the current timed step ends. It is compared with >, so a step set to frame
     * + n ends on frame + n + 1.
     */
    public static int nextTick;
    /**
     * Index of the fill target chosen by pickFreeSlot once all three places are held; only that
     * target accepts a fill.
     */
    public static int cursorSlot;
    /**
     * Kind being stowed during modeStow; a non-zero value makes paintOverlay draw it.
     */
    public static int heldKind;
    /**
     * Set to 1 by updatePatrol when the patrol nears the screen's right side while the cursor is
     * on the ground and busy. From then on, any contact low on the ground ends the level.
     */
    public static int touchFlag = 0;
    /**
     * Index 0 to 2 of the held place to fill next, or 3 when all three are full. The value 3
     * enables fills and the target arrows.
     */
    public static int slotState;
    /**
     * 1-based orderList position of the next entry the left side may re-add. It starts past the
     * end and moves down as sprites leave on the left.
     */
    public static int spawnIndex;
    public static int levelIndex = 0;
    /**
     * 1-based spriteData record to add next on the right side. It moves up as records come into
     * view and down as sprites leave past the right edge.
     */
    public static int leftSpawn;
    /**
     * Landing point of a door carry, read from the type-8 record's spawnList triple.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Height at which the current fall began, used to tell long falls from short ones.
     */
    public static int startY;
    /**
     * The value 2 enables the countdown timer; paintInfoBox sets 1 once the first target on level
     * 0 is filled.
     */
    public static int gameMode;
    public static int phase;
    /**
     * Frame of the latest press. Together with lastInputT, the frame of the latest release, it
     * measures how long a key was held.
     */
    public static int lastInputTick;
    public static int lastInputT;
    /**
     * Result of computeNextState, 0 when the key does nothing on the current cell.
     */
    public static int pendingState = 0;
    /**
     * Facing: 1 after the right key and 0 after the left. It is added to base sequence numbers, so
     * each pair of sequences holds a left and a right version.
     */
    public static int dirSign = 1;
    /**
     * End frame of the bar or banner being drawn.
     */
    public static int blinkTick = 0;
    /**
     * Vertical step of the current fall, growing by 3 per frame up to 20.
     */
    public static int dropOffset = 0;
    /**
     * Count of fill targets done; when it equals slotCoords.length >> 2, the level is complete.
     */
    public static int filledSlots = 0;
    /**
     * Countdown used in gameMode 2. It is set to 500 and lowered once every 8 frames, so it lasts
     * 4000 frames.
     */
    public static int timeLeft;
    /**
     * Frame after which an idle cursor plays its idle sequence.
     */
    public static int hintTick;
    /**
     * 0 after key 1 and 1 after key 6. It is added to climbing sequence numbers and checked when a
     * climb nears the top line.
     */
    public static int touchDir = 0;
    public static int state;
    /**
     * Number of six-value records in spriteData.
     */
    public static int spawnCount;
    public static Image floorImage = null;
    /**
     * Images o40 to o47 for file indexes 40 to 47; index 4 is never loaded.
     */
    public static Image[] slotImages = new Image[8];
    /**
     * Sheet of 13 by 13 item icons, where the cell number is the item kind.
     */
    public static Image cursorImage = null;
    public static Image gridImage;
    /**
     * Cell 1 is drawn when the target lies left of the screen, cell 0 when it lies right, and cell
     * 2 above the target itself.
     */
    public static final TileSheet arrowSheet = new TileSheet(
                GameScreen.loadImage("jt.png"), 14, 10);
    public static final TileSheet[] kidSheets = {
                new TileSheet(GameScreen.loadImage("k1.png"), 19, 32),
                new TileSheet(GameScreen.loadImage("k2.png"), 21, 32) };
    public static Image brickImage;
    public static Image darkImage;
    /**
     * Cursor sequences, indexed by the number passed to cursor.play: 0 and 1 from the left and
     * right keys, 2 and 3 ladder, 4 and 5 crouch, 6 and 7 rope, 8 take, 9 and 10 hop, 11 fill, 12
     * door, 13 and 14 slide, 15 idle, 16 landing, 17 freeze.
     */
    public static final int[][] kidSequences = {
                {65532, 15728641, 0, 16777217, 0, 17825793, 0, 16777217, 0},
                {4, 2097153, 0, 1048577, 0, 1, 0, 1048577, 0},
                {-262144, 5242881, 0, 4194305, 0},
                {262144, 4194305, 0, 5242881, 0},
                {65533, 18874369, 0},
                {3, 3145729, 0},
                {-262144, 13631489, 0, 14680065, 0},
                {262144, 14680065, 0, 13631489, 0},
                {0, 7340033, 0, 8388609, 0},
                {-262150, 1052673, 0},
                {-327674, 4097, 0},
                {0, 9437185, 0, 10485761, 0},
                {0, 6291457, 0},
                {393211, 20971521, 0},
                {327685, 19922945, 0},
                {0, 11534337, 0, 12582913, 0},
                {0, 23068673, 0, 22020097, 0},
                {0, 24117249, 0} };
    /**
     * Level records of six shorts: x, y, cell type (also the image file index), width, then two
     * values. The two values go to TileBackground or, for type 8, give the carry target x and y.
     */
    public static short[] spriteData;
    /**
     * Cell type under the cursor from updateHover, 0 when none. cursorX is that record's x and
     * serves as its key in indexOfKind.
     */
    public static int cellType;
    public static int cursorX;
    // Hit box per cell type: x offset, y offset, width, height
    public static final byte[] hitBoxes = {
                0, 0, 0, 0,
                2, 3, 5, 15,
                21, 10, 12, 16,
                7, 2, 7, 15,
                10, 2, 7, 13,
                4, 10, 7, 40,
                6, 2, 9, 18,
                0, 0, 0, 0,
                2, 2, 20, 46,
                -5, 14, 22, 6,
                -1, 3, 28, 4,
                0, 0, 18, 3,
                -3, 0, 24, 5,
                3, 0, 9, 3,
                0, 0, 0, 0,
                0, 0, 0, 0,
                6, -8, 2, 106,
                0, Layout.alpha, 2, 120,
                18, -15, 10, 87
            };
    /**
     * Sprite moved by updatePatrol; its contact with the cursor can freeze the level.
     */
    public static Animation patrol;
    /**
     * Units of the level; their count comes from levelConfig.
     */
    public static Player[] units;
    /**
     * Looping effect shown during a fill; it is removed whenever a fill ends.
     */
    public static Animation messageSprite;
    /**
     * Latch so a completed fill is scored only once; it is cleared on release of key 101.
     */
    public static boolean playerReady = false;
    /**
     * Offset into hintTable of the hint to draw. Values 30 and up are fixed message hints that
     * paintInfoBox does not replace with the cell lookup.
     */
    public static int hintIndex;
    public static Animation cursor;

    public static void initPatrol() {
        patrol = new Animation();
        patrol.setItem(GameScreen.loadImage("o2.png"));
        world.addChild(patrol);
        // The patrol starts at four times the world width (515 << 2 = 2060) and moves in from
        // the far right through updatePatrol.
        patrol.setPosition(levelConfig[levelIndex * 12] << 2, 150);
    }

    /**
     * Builds the fill effect 15 px right of and 10 px above the cursor, looping a two-frame
     * sequence of a 16 by 14 sheet. It is called from handleKey when a fill starts.
     */
    public static void initEffect() {
        messageSprite = new Animation();
        messageSprite.setZOrder(5);
        TileSheet sheet = new TileSheet(GameScreen.loadImage("ef.png"), 16, 14);
        int[] sequence = {0, 1, 0, 1048577, 0};
        messageSprite.setItem(sheet);
        messageSprite.setSequence(sequence);
        messageSprite.play(0, true);
        messageSprite.setPosition(cursor.getX() + 15, cursor.getY() - 10);
        world.addChild(messageSprite);
    }

    /**
     * Freezes the level. levelDone blocks input, and Player.frozen = 1 makes tick stop world
     * updates and switch to the level-end scene 14 frames later. Sequence 17 plays except in
     * gameMode 2 or on a ladder, and the cursor is paused.
     */
    public static void startPlay() {
        levelDone = true;
        Player.frozen = 1;
        nextTick = MainCanvas.frameCounter + 14;
        if (gameMode != 2 && state != modeLadder) {
            cursor.play(17, false);
        }
        cursor.pause();
    }

    /**
     * Starts the animation for the state just set by handleEvent, so it must run after state is
     * updated. Keys that fit no case leave the cursor unchanged.
     */
    public static void handleKey(int keyCode) {
        switch (state) {
            case modeIdle:
                if (keyCode == 5) {
                    // Cells 9 to 12 block movement toward their side: with cursorX 200 and the
                    // cursor at 190, the right key does nothing.
                    if (!(cellType >= 9 && cellType <= 12 && cursorX > cursor.getX())) {
                        cursor.play(1, true);
                        cursor.resume();
                    }
                } else if (keyCode == 2) {
                    if (!(cellType >= 9 && cellType <= 12 && cursorX < cursor.getX())) {
                        cursor.play(0, true);
                        cursor.resume();
                    }
                }
                break;
            case modeLadder:
                if (keyCode == 1 || keyCode == 6) {
                    // Sequence 2 for key 1 and 3 for key 6.
                    cursor.play(touchDir + 2, true);
                    cursor.resume();
                }
                break;
            case modeRope:
                if (keyCode == 1 || keyCode == 6) {
                    cursor.play(touchDir + 6, true);
                    cursor.resume();
                }
                break;
            case modeTake:
                cursor.play(8, true);
                // If both first places hold the same kind as this slot, the slot's kind is changed
                // before the take, so a third identical item cannot be taken. For example, held
                // kinds 1, 1 with slot kind 1 turn the slot into option + 1.
                if (heldItems[0] != 0 && heldItems[1] != 0 && slotFlags[indexOfKind(2, cursorX)
                        + 1] != 0
                        && heldItems[0] == heldItems[1]
                        && heldItems[0] == slotFlags[indexOfKind(2, cursorX) + 1]) {
                    int option = MainCanvas.randomInRange(1, 2);
                    if (heldItems[0] == 1) {
                        slotFlags[indexOfKind(2, cursorX) + 1] = option + 1;
                    } else if (heldItems[0] == 3) {
                        slotFlags[indexOfKind(2, cursorX) + 1] = option;
                    } else {
                        // Kind 2 becomes 1 on even frames and 3 on odd ones.
                        slotFlags[indexOfKind(2, cursorX) + 1] = (MainCanvas.frameCounter & 1) == 0 ? 1
                                : 3;
                    }
                }
                // first free held slot
                int i;
                // slotState ends as 3 when every place is full, which updateGame treats as no
                // room.
                for (i = 0; i < heldItems.length && heldItems[i] != 0; i++) {
                }
                slotState = i;
                // The 7-frame wait matches the paintTimerBar(g, 7) bar that paintOverlay draws
                // during modeTake.
                nextTick = MainCanvas.frameCounter + 7;
                cursor.resume();
                break;
            case modeHop:
                // The hop starts from the current height, so modeFall judges it as a short fall.
                startY = cursor.getY();
                state = modeFall;
                // modeFall adds 3 before each move, so -5 produces vertical steps of -2, +1, +4,
                // +7 and so on up to 20: a short rise and then a fall.
                dropOffset = -5;
                cursor.play(dirSign + 9, true);
                cursor.resume();
                break;
            case modeSlide:
                // Sequence 13 when the cell lies left of the cursor, 14 when it lies right.
                cursor.play(cursorX < cursor.getX() ? 13 : 14, true);
                cursor.resume();
                break;
            case modeFill:
                cursor.play(11, true);
                cursor.resume();
                initEffect();
                break;
            case modeDoor:
                cursor.play(12, true);
                cursor.resume();
                break;
            case modeKidLadder:
                if (keyCode == 1 || keyCode == 6) {
                    cursor.play(touchDir + 2, true);
                    cursor.resume();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs the per-frame step for the current state, then checks common to all states: the
     * idle-animation timer, the hover lookup, and the floor and world-edge clamps. Timed states
     * wait until frameCounter passes nextTick, and most end with moveCursorTo, which sets
     * modeIdle.
     */
    public static void updateGame() {
        if (state == modeTake) {
            if (MainCanvas.frameCounter > nextTick) {
                // Takes only when a place is free and the slot still holds an item. The short wait
                // to nextTick gives paintHeldItem a few frames to fly the item before modeStow
                // stores it.
                if (slotState != 3 && slotFlags[indexOfKind(2, cursorX) + 1] != 0) {
                    if (slotFlags[indexOfKind(2, cursorX) + 1] != 0) {
                        heldKind = slotFlags[indexOfKind(2, cursorX) + 1];
                        itemTaken = true;
                        dragX = 0;
                        dragY = 0;
                        slotFlags[indexOfKind(2, cursorX) + 1] = 0;
                        nextTick = MainCanvas.cursorBase = MainCanvas.frameCounter + 2;
                        state = modeStow;
                    }
                } else {
                    // hintIndex indexes hintTable's 3-field hint entries, so hint 36 is queued
                    // only while its shown flag, hintTable[38], is still 0.
                    if (levelIndex == 0 && hintTable[38] == 0) {
                        hintIndex = 36;
                    }
                    moveCursorTo(cursor.getX(), cursor.getY());
                }
            }
        } else if (state == modeStow) {
            if (MainCanvas.frameCounter > nextTick) {
                heldItems[slotState] = heldKind;
                // Filling the third place picks the fill target and queues hint 39 on level 0;
                // filling an earlier place queues hint 33.
                if (slotState == 2) {
                    slotState = 3;
                    cursorSlot = pickFreeSlot();
                    if (levelIndex == 0 && hintTable[41] == 0) {
                        hintIndex = 39;
                    }
                } else if (levelIndex == 0 && hintTable[35] == 0) {
                    hintIndex = 33;
                }
                heldKind = 0;
                moveCursorTo(cursor.getX(), cursor.getY());
            }
        } else if (state == modeLadder) {
            // The ladder holds the cursor 2 px left of the cell's x. Near the top line, key 1
            // steps off onto topY, while key 6 holds the cursor at 38.
            cursor.setPosition(cursorX - 2, cursor.getY());
            if (cursor.getY() < 39) {
                if (touchDir == 0) {
                    moveCursorTo(cursor.getX(), topY);
                } else {
                    cursor.setPosition(cursor.getX(), 38);
                }
            }
        } else if (state == modeRope) {
            // On a rope the cursor hangs 9 px left of the cell's x. It drops into modeFall 14
            // frames after the last release if no key is held.
            cursor.setPosition(cursorX - 9, cursor.getY());
            if (touchDir == 0 && cursor.getY() < 39) {
                moveCursorTo(cursor.getX(), topY);
            }
            if (MainCanvas.frameCounter > lastInputT + 14 && inputState == 0) {
                cursor.resume();
                startY = cursor.getY();
                state = modeFall;
                dropOffset = 0;
            }
        } else if (state == modeDoor) {
            cursor.setPosition(cursorX, cursor.getY());
        } else if (state == modeCarried) {
            // Moves by the carry velocity each frame, and dragX stops once x passes targetX. After
            // 21 frames the cursor snaps to topY when targetY < 80, else to groundY, and is shown
            // again.
            cursor.setPosition(cursor.getX() + dragX, cursor.getY() + dragY);
            if ((dragX < 0 && cursor.getX() < targetX) || (dragX > 0 && cursor.getX() > targetX)) {
                dragX = 0;
            }
            if (MainCanvas.frameCounter > nextTick) {
                moveCursorTo(targetX, targetY < 80 ? topY : groundY);
                cursor.setVisible(true);
            }
        } else if (state == modeCrouch) {
            // The crouch lasts until nextTick, set 3 frames ahead on release.
            if (MainCanvas.frameCounter > nextTick) {
                moveCursorTo(cursor.getX(), cursor.getY());
            }
        } else if (state == modeFall) {
            dropOffset += 3;
            if (dropOffset > 20) {
                dropOffset = 20;
            }
            // A fall from topY covers 124 - 22 = 102 > 50, so it snaps to the ground, plays
            // sequence 16, and waits 21 frames in modeLand. Short hops skip this and are caught by
            // the ground clamp below.
            if (groundY - startY > 50 && groundY - cursor.getY() < 20) {
                cursor.setPosition(cursor.getX(), groundY);
                cursor.play(16, true);
                state = modeLand;
                nextTick = MainCanvas.frameCounter + 21;
            } else {
                cursor.setPosition(cursor.getX(), cursor.getY() + dropOffset);
            }
        } else if (state == modeLand) {
            if (MainCanvas.frameCounter > nextTick) {
                moveCursorTo(cursor.getX(), cursor.getY());
            }
        } else if (state == modeFill) {
            // Runs once paintMatchResult has scored the fill and reset slotState to 0. Filling the
            // last target also pauses all units and sets a delay of 56 frames on level 0 or 14
            // frames otherwise before tick switches scenes.
            if (slotState != 3) {
                world.removeChild(messageSprite);
                moveCursorTo(cursor.getX(), cursor.getY());
                if (filledSlots == slotCoords.length >> 2) {
                    for (int i = 0; i < levelConfig[levelIndex * 12 + 1]; i++) {
                        units[i].pause();
                    }
                    nextTick = MainCanvas.frameCounter + ((levelIndex == 0) ? 56 : 14);
                    levelDone = true;
                }
            }
        } else if (state == modeKidLadder && cursor.getY() < 39) {
            if (touchDir == 0) {
                moveCursorTo(cursor.getX(), topY);
            } else {
                cursor.setPosition(cursor.getX(), 38);
            }
        }
        // hintTick restarts 42 frames after each release or idle animation. When it passes with no
        // key held, an idle cursor off cells 9 to 12 plays sequence 15.
        if (needTimerSet) {
            hintTick = MainCanvas.frameCounter + 42;
            needTimerSet = false;
        }
        if (MainCanvas.frameCounter > hintTick && inputState == 0) {
            if (state == modeIdle && (cellType < 9 || cellType > 12)) {
                cursor.play(15, true);
                cursor.resume();
            }
            needTimerSet = true;
        }
        // Hover is refreshed after the state step, so the next key press sees the cell under the
        // new position.
        updateHover(cursor);
        // Standing on cells 9 to 12 returns the cursor to modeIdle every frame.
        if (cellType >= 9 && cellType <= 12) {
            moveCursorTo(cursor.getX(), cursor.getY());
        }
        // Any position below groundY, outside modeLand, is put back on the ground in idle.
        if (cursor.getY() > groundY && state != modeLand) {
            moveCursorTo(cursor.getX(), groundY);
            cursor.setVisible(true);
        }
        // Keeps x between 1 and the world width minus 15: x = -3 becomes 1, and on a 515-wide
        // level x = 505 becomes 500.
        if (cursor.getX() < 0
                || cursor.getX() > levelConfig[levelIndex * 12] - 15) {
            cursor.setPosition(
                    cursor.getX() < 0 ? 1
                            : levelConfig[levelIndex * 12] - 15, cursor.getY());
        }
    }

    /**
     * Scans every spriteData record against an entity's body box. For the cursor, the first
     * overlapping record of type 18 or lower sets cursorX and cellType and is returned; with no
     * overlap both stay 0 and 0 is returned. For a Player, only types 8 to 12 and 16 are checked;
     * each record in reach writes spriteX and pendingJump, and the result is 0.
     */
    public static int updateHover(Animation entity) {
        int x = entity.getX();
        int y = entity.getY();
        // spriteData entries of 6: x, y, cell type, ...
        for (int i = 0; i < spriteData.length; i += 6) {
            short ax = spriteData[i];
            short ay = spriteData[i + 1];
            short c = spriteData[i + 2];
            if (entity == cursor) {
                // Cheap range test before the box test. Records more than 30 px left or 20 px
                // right are skipped, except type 18, which has no left limit. Types 16 to 18 skip
                // the height test, matching their tall hit boxes.
                if (c <= 18
                        && (ax >= x - 30 || c == 18) && ax <= x + 20
                        && ((ay >= y - 40 && ay <= y + 32) || c >= 16)) {
                    // The cursor body box is 11 by 28 at (x + 4, y + 2), and the cell box comes
                    // from hitBoxes at c * 4. For example, type 8 at x 100, y 80 spans x 102 to
                    // 122 and y 82 to 128.
                    if (GameScreen.rectsOverlap(
                                x + 4,
                                y + 2,
                                11,
                                28,
                                ax + hitBoxes[c * 4 + 0],
                                ay + hitBoxes[c * 4 + 1],
                                hitBoxes[c * 4 + 2],
                                hitBoxes[c * 4 + 3])) {
                        cursorX = ax;
                        cellType = c;
                        return cellType;
                    } else {
                        cursorX = 0;
                        cellType = 0;
                    }
                } else {
                    cursorX = 0;
                    cellType = 0;
                }
            } else if (c >= 8 && c <= 16 && (c < 13 || c > 15)
                    && ax >= x - 20 && ax <= x + 20 && ((ay >= y - 40 && ay <= y + 32) || c == 16)) {
                Player object = (Player) entity;
                if (GameScreen.rectsOverlap(
                            x + 4,
                            y + 2,
                            14,
                            28,
                            ax + hitBoxes[c * 4 + 0],
                            ay + hitBoxes[c * 4 + 1],
                            hitBoxes[c * 4 + 2],
                            hitBoxes[c * 4 + 3])) {
                    object.spriteX = ax;
                    object.pendingJump = c;
                } else {
                    object.spriteX = 0;
                    object.pendingJump = 0;
                }
            }
        }
        return 0;
    }

    /**
     * Builds the scene sprite for one record and adds it to world. fileIdx >> 3 picks the group
     * and fileIdx & 7 the variant: groups 0, 1, 4 and 5 are plain images, 2, 3 and 6 are
     * TileBackground instances, and any other group gets an empty Animation still placed and
     * added. Width comes from srcWidth, and removeOffscreenSprites only ever removes children
     * whose width is non-zero.
     */
    public static void addSprite(int posX, int posY, int fileIdx, int srcWidth, int levelNum, int ledOffset) {
        StringBuffer sb = new StringBuffer();
        Animation sprite = new Animation();
        int type = fileIdx >> 3;
        int tile2 = fileIdx & 0x7;
        switch (type) {
            case 0:
            case 1:
            case 4:
            case 5:
                // File indexes 40 to 47 use the preloaded slotImages; 0 to 10 and 32 to 39 load
                // o<n>.png; 11 to 15 get no image.
                if (fileIdx >= 40 && fileIdx <= 47) {
                    sprite.setItem(slotImages[fileIdx - 40]);
                } else if (fileIdx <= 10 || fileIdx >= 32) {
                    sb.delete(0, sb.length());
                    sb.append("o").append(fileIdx).append(".png");
                    sprite.setItem(GameScreen.loadImage(sb.toString()));
                }
                // Groups 4 and 5 (type >> 1 == 2) draw at z 20 and groups 0 and 1 at z 10; index
                // 32 uses z 6.
                sprite.setZOrder(5 + (type >> 1 == 2 ? 15 : 5));
                if (fileIdx == 32) {
                    sprite.setZOrder(6);
                }
                break;
            case 2:
                sprite = new TileBackground(levelNum, ledOffset, -1);
                sprite.setItem(GameScreen.loadImage("o" + fileIdx + ".png"));
                sprite.setZOrder(10);
                break;
            case 3:
                // Group 3 passes the variant to TileBackground and sets only an image name suffix,
                // drawn at z 40.
                sprite = new TileBackground(levelNum, ledOffset, tile2);
                sprite.setImageName(".png");
                sprite.setZOrder(40);
                break;
            case 6:
                sprite = new TileBackground(levelNum, ledOffset, -1);
                Image image;
                // (tile2 + 1) >> 1 == 2 holds for variants 3 and 4: variant 3 is lan.png and 4 is
                // bw.png. Variant 0 is the grid, 1 the composed bricks, and 2 and 5 to 7 the dark
                // image.
                if (tile2 + 1 >> 1 == 2) {
                    image = GameScreen.loadImage((tile2 == 3) ? "lan.png" : "bw.png");
                } else if (tile2 == 0) {
                    image = gridImage;
                } else {
                    image = tile2 == 1 ? brickImage : darkImage;
                }
                sprite.setItem(image);
                // z is 1 for 51, 10 for 52, and 30 for the rest of the group.
                sprite.setZOrder(5 + (fileIdx == 51 ? -4 : (fileIdx != 52 ? 25 : 5)));
                break;
            default:
                break;
        }
        sprite.setPosition(posX, posY);
        sprite.setSize(srcWidth, 0);
        world.addChild(sprite);
    }

    /**
     * Acts only when phase is 4. Idle, blink and catch return to idle; drop and climb stay
     * paused where they are.
     */
    public static final void resumeFromPause() {
        if (phase == MainCanvas.SCENE_PLAY) {
            initDone = false;
            switch (state) {
                case modeIdle:
                case modeTake:
                    break;
                // On a rope the drop timer restarts, so the cursor does not fall at once after the
                // pause.
                case modeRope:
                    lastInputT = MainCanvas.frameCounter;
                    // falls through
                case modeLadder:
                    cursor.pause();
                    return;
                case modeFill:
                    // A fill in progress is cancelled and its effect removed before returning to
                    // idle.
                    world.removeChild(messageSprite);
                    break;
                default:
                    return;
            }
            moveCursorTo(cursor.getX(), cursor.getY());
        }
    }

    // Pushes a unit aside when it stands next to another one facing the same way
    public static void separateUnits() {
        if (levelConfig[levelIndex * 12 + 1] == 2) {
            // On level 4 the pair is left alone while unit 0 is left of x 115.
            if (levelIndex == 4 && units[0].getX() < 115) {
                return;
            }
            int x0 = units[0].getX();
            int x1 = units[1].getX();
            int y0 = units[0].getY();
            int y1 = units[1].getY();
            // Pushes only when both stand on the same floor line within 20 px, face the same way
            // and the other unit is not hidden. With x0 at 100 and x1 at 110, unit 0 moves to 95.
            if (Player.abs(x0 - x1) < 20 && (y0 == groundY || y0 == topY) && y0 == y1
                    && units[1].state != Player.STATE_HIDDEN && units[1].facing == units[0].facing) {
                units[0].setPosition(x0 > x1 ? x0 + 5 : x0 - 5, y0);
            }
        } else if (levelConfig[levelIndex * 12 + 1] == 3) {
            // Three units are checked as the pairs (0, 1), (1, 2) and (2, 0), nudging the first
            // unit of each pair.
            for (int i = 0; i < levelConfig[levelIndex * 12 + 1]; i++) {
                Player first = units[i < 2 ? i : 2];
                Player second = units[i < 2 ? i + 1 : 0];
                int x0 = first.getX();
                int y0 = first.getY();
                int x1 = second.getX();
                int y1 = second.getY();
                if (Player.abs(x0 - x1) < 20 && (y0 == groundY || y0 == topY) && y0 == y1
                        && second.state != Player.STATE_HIDDEN && second.facing == first.facing) {
                    first.setPosition(x0 > x1 ? x0 + 5 : x0 - 5, y0);
                }
            }
        }
    }

    /**
     * Deals item kinds into slotFlags. Beyond level 0, five distinct slot numbers from 1 to the
     * slot count each get a kind from randomInRange(1, 3), and other slots keep what they had.
     * This needs at least five slots, or the pick loop never ends. Level 0 fills every slot but
     * the first, which is emptied.
     */
    public static void shuffleSlots() {
        if (levelIndex != 0) {
            // pick 5 distinct slots
            int[] picks = new int[5];
            int count = 0;
            while (count < 5) {
                boolean unique = true;
                picks[count] = MainCanvas.randomInRange(1, slotFlags.length >> 1);
                for (int j = 0; j < count; j++) {
                    if (picks[j] == picks[count]) {
                        unique = false;
                        break;
                    }
                }
                if (unique) {
                    count++;
                }
            }
            boolean first = true;
            for (int j = 0; j < 5; j++) {
                int kind = MainCanvas.randomInRange(1, 3);
                if (kind == 4 && first) {
                    first = false;
                } else {
                    kind = MainCanvas.randomInRange(1, 3);
                }
                // Slot number p is stored at pair offset 2 * (p - 1), with its kind one after: p =
                // 3 writes slotFlags[5].
                slotFlags[2 * (picks[j] - 1) + 1] = kind;
            }
            return;
        }
        for (int j = 0; j < slotFlags.length; j += 2) {
            if (j != 0) {
                slotFlags[j + 1] = MainCanvas.randomInRange(1, 3);
            } else {
                slotFlags[1] = 0;
            }
        }
    }

    /**
     * Draws random target indexes until it finds one whose filled flag is not 1. At least one
     * unfilled target must remain, or the loop never ends.
     */
    public static int pickFreeSlot() {
        int slot;
        do {
            slot = MainCanvas.randomInRange(0, (slotCoords.length >> 2) - 1);
        } while (slotCoords[slot * 4 + 2] == 1);
        return slot;
    }

    /**
     * Draws a bobbing arrow 46 or 50 px above the chosen target on alternate frames. When the
     * target's x is off screen, it also draws an edge arrow pointing toward it. On level 0 the
     * edge arrow waits until 14 frames after a hint was last shown.
     */
    public static void paintArrows(Graphics g) {
        int slotX = slotCoords[cursorSlot << 2];
        int slotY = slotCoords[(cursorSlot << 2) + 1];
        boolean blink = (MainCanvas.frameCounter & 1) == 0;
        arrowSheet.drawCell(g, 2, slotX, slotY - (blink ? 50 : 46));
        if (slotX >= scrollX && slotX <= scrollX + Layout.screenWidth) {
            return;
        }
        // slot is off screen: point to it from the screen edge
        int left = -g.getTranslateX();
        int arrowX;
        if (slotX < scrollX) {
            arrowX = blink ? left + 3 : left + 6;
        } else if (blink) {
            arrowX = left + Layout.screenWidth - 17;
        } else {
            arrowX = left + Layout.screenWidth - 20;
        }
        int arrowY = background.getY() + 60;
        if (levelIndex != 0) {
            arrowSheet.drawCell(g, slotX < scrollX ? 1 : 0, arrowX, arrowY);
        } else if (MainCanvas.frameCounter - lastBlinkTick > 14) {
            arrowSheet.drawCell(g, slotX < scrollX ? 1 : 0, arrowX, arrowY);
        }
    }

    /**
     * Draws the stowed item at the cursor plus drag, then adds half the full gap to the target
     * near the top right to drag. The gap is measured from the unmoved cursor, so the item moves
     * in equal steps: a gap of 100 gives offsets 0, then 50, then 100. The third place targets
     * screenWidth - 28 and the others screenWidth - 38.
     */
    public static void paintHeldItem(Graphics g) {
        TileSheet items = new TileSheet(cursorImage, 13, 13);
        int x = cursor.getX();
        int y = cursor.getY();
        items.drawCell(g, heldKind, x + 10 + dragX, y + dragY);
        int offset;
        if (slotState == 2) {
            offset = Layout.screenWidth - 28;
        } else {
            offset = Layout.screenWidth - 38;
        }
        dragX = dragX + ((scrollX + offset - x) >> 1);
        dragY += (background.getY() - y) >> 1;
    }

    /**
     * Draws everything above the world for one frame. It also drives game logic: paintMatchResult,
     * reached only through here, scores fills, so a fill completes only while the overlay is
     * drawn.
     */
    public static void paintOverlay(Graphics g) {
        if (heldKind != 0) {
            paintHeldItem(g);
        }
        if (state == modeTake) {
            paintTimerBar(g, 7);
        } else if (state == modeFill) {
            paintMatchResult(g);
        }
        // Fields 6 to 9 of the level config hold a line, drawn when its first x is non-zero.
        int line = levelIndex * 12 + 6;
        if (levelConfig[line] != 0) {
            g.setColor(0xc1bdcd);
            g.drawLine(levelConfig[line], levelConfig[line + 1], levelConfig[line + 2], levelConfig[line + 3]);
        }
        int left = -g.getTranslateX();
        int top = -g.getTranslateY();
        if (slotState == 3) {
            paintArrows(g);
        }
        // Outside level 0, texts are drawn for a completed level, a freeze (text 30 when the timer
        // ran out in gameMode 2, else 9), the patrol warning and pause. Level 0 shows the hint box
        // instead, placed lower when the cursor is on the upper line.
        if (levelIndex != 0) {
            if (filledSlots == slotCoords.length >> 2) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                // 16 | 1 anchors text at its top centre (Graphics.TOP | HCENTER).
                g.drawString(MainCanvas.texts[8], scrollX + Layout.screenWidth / 2, background.getY() + 55, 16 | 1);
            }
            if (Player.frozen == 1) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString(MainCanvas.texts[gameMode == 2 && timeLeft == 0 ? 30 : 9],
                        left + Layout.screenWidth / 2, top + 55, 16 | 1);
            }
            // alertShown is set by updatePatrol while the patrol is 140 to 152 px past
            // the right edge.
            if (alertShown && (MainCanvas.frameCounter & 1) == 0 && MainCanvas.alertMode == 1) {
                g.setColor(0xffff00);
                g.setFont(smallFont);
                g.drawString(MainCanvas.texts[35], left + Layout.screenWidth / 2, top + 2, 16 | 1);
            }
            if (paused) {
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString(MainCanvas.texts[28], left + Layout.screenWidth / 2, top + 35, 16 | 1);
            }
        } else {
            paintInfoBox(g, left + Layout.screenWidth / 2, top + (cursor.getY() < 80 ? 80 : 50));
        }
        if (gameMode == 2) {
            StringBuffer sb = new StringBuffer();
            // The timer text is white above 60 and flashes white and red at 60 or less. It is
            // padded to three digits, so 7 shows as 007 and 42 as 042.
            g.setColor(timeLeft > 60 ? 0xffffff : (MainCanvas.frameCounter & 1) == 0 ? 0xffffff : 0xff0000);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            if (timeLeft >= 100) {
                sb.append(timeLeft);
            } else if (timeLeft < 100 && timeLeft >= 10) {
                sb.append(0).append(timeLeft);
            } else if (timeLeft < 10) {
                sb.append(0).append(0).append(timeLeft);
            }
            g.drawString(sb.toString(), left + 2, background.getY(), 16 | 4);
        }
    }

    /**
     * Draws two copies of card image 1, 23 px apart, revealing them from the left over three
     * frames. The clip width is 30 * (3 + frame - blinkTick), giving 0, 30, then 60 before full
     * drawing. The clip is reset to the whole screen afterwards.
     */
    public static void paintBanner(Graphics g, int v, int v2) {
        if (!initDone) {
            blinkTick = MainCanvas.frameCounter + 3;
            initDone = true;
        }
        if (MainCanvas.frameCounter < blinkTick) {
            g.setClip(v, v2, 30 * (3 + MainCanvas.frameCounter - blinkTick), 22);
            g.drawImage(cardIcons[1], v, v2, 16 | 4);
            g.drawImage(cardIcons[1], v + 23, v2, 16 | 4);
        } else {
            g.drawImage(cardIcons[1], v, v2, 16 | 4);
            g.drawImage(cardIcons[1], v + 23, v2, 16 | 4);
        }
        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * Draws a yellow bar above the cursor that grows toward 14 px over w frames, and returns true
     * once the time is up. Width is 14 * (w + frame - blinkTick) / w, so with w = 7 it reads 0, 2,
     * 4 up to 12. The first call after initDone is cleared sets the end frame.
     */
    public static boolean paintTimerBar(Graphics g, int w) {
        if (!initDone) {
            blinkTick = MainCanvas.frameCounter + w;
            initDone = true;
        }
        g.setColor(0xffff00);
        if (MainCanvas.frameCounter < blinkTick) {
            g.fillRect(cursor.getX() + 3, cursor.getY() - 5,
                    14 * (w + MainCanvas.frameCounter - blinkTick) / w, 2);
            return false;
        }
        return true;
    }

    /**
     * After a 21-frame bar, scores the fill once. It adds a card sprite chosen by
     * countDistinctKinds, empties the held places, marks the target filled, counts it and redeals
     * the slots. playerReady keeps later frames of the same hold from scoring again, and
     * updateGame then sees slotState 0 and ends the fill.
     */
    public static void paintMatchResult(Graphics g) {
        if (paintTimerBar(g, 21)) {
            MainCanvas.cursorBase = blinkTick;
            if (!playerReady) {
                Animation card = new Animation();
                card.setZOrder(7);
                int cardLevel = countDistinctKinds();
                if (cardIcons[cardLevel - 1] == null) {
                    cardIcons[cardLevel - 1] = GameScreen.loadImage("s" + cardLevel + ".png");
                }
                card.setItem(cardIcons[cardLevel - 1]);
                card.setPosition(cursor.getX() - 5, cursor.getY() - 20);
                world.addChild(card);
                for (int i = 0; i < 3; i++) {
                    heldItems[i] = 0;
                }
                slotState = 0;
                // cursorX is the x of the type-13 cell under the cursor, so this sets that
                // target's filled flag.
                slotCoords[indexOfKind(3, cursorX) + 2] = 1;
                filledSlots++;
                shuffleSlots();
                playerReady = true;
                return;
            }
        }
    }

    /**
     * Draws the level 0 hint box, and when it does, holds play by setting paused. A hint below
     * offset 30 is looked up from the cell under the cursor, while fixed hints from 30 up stay as
     * they are. A hint is drawn only while its flag at offset + 2 is 0. The method also resumes
     * unit 0 and sets gameMode 1 once the first target is filled.
     */
    public static void paintInfoBox(Graphics g, int centerX, int centerY) {
        StringBuffer sb = new StringBuffer();
        if (hintIndex < 30) {
            // Stops at the first -1 entry, so only the ten cell hints are searched; an unmatched
            // cell leaves hintIndex as it was.
            for (int i = 0; i < hintTable.length; i += 3) {
                if (cellType == hintTable[i]) {
                    hintIndex = i;
                    break;
                }
                if (hintTable[i] == -1) {
                    break;
                }
            }
        }
        if (slotCoords[2] == 1) {
            gameMode = 1;
            units[0].resume();
        }
        if (Player.frozen == 1) {
            hintIndex = 42;
        }
        if (hintTable[hintIndex + 2] == 0) {
            g.setColor(0xfce75a);
            g.fillRect(centerX - Layout.headerHeight, centerY - Layout.rowHeight, Layout.maxScore,
                    Layout.fontSize);

            g.setColor(0xffffff);
            g.drawLine(centerX - (Layout.headerHeight + 1), centerY - (Layout.rowHeight + 1),
                    centerX + (Layout.maxScore - Layout.headerHeight), centerY
                            - (Layout.rowHeight + 1));
            g.drawLine(centerX - (Layout.headerHeight + 1), centerY - (Layout.rowHeight + 1)
                    + (Layout.fontSize + 1), centerX + (Layout.maxScore
                    - Layout.headerHeight), centerY - (Layout.rowHeight + 1)
                    + (Layout.fontSize + 1));
            g.drawLine(centerX - Layout.headerHeight, centerY - (Layout.rowHeight + 1)
                    + (Layout.fontSize + 2), centerX + (Layout.maxScore - Layout.headerHeight + 1),
                    centerY - (Layout.rowHeight + 1) + (Layout.fontSize + 2));
            g.drawLine(centerX - (Layout.headerHeight + 1), centerY - (Layout.rowHeight
                    + 1), centerX - (Layout.headerHeight + 1), centerY
                    - (Layout.rowHeight + 1) + (Layout.fontSize + 1));
            g.drawLine(centerX + (Layout.maxScore - Layout.headerHeight), centerY
                    - (Layout.rowHeight + 1), centerX + (Layout.maxScore
                    - Layout.headerHeight), centerY - (Layout.rowHeight + 1)
                    + (Layout.fontSize + 1));

            g.drawLine(centerX + (Layout.maxScore - Layout.headerHeight + 1),
                    centerY - Layout.rowHeight, centerX + (Layout.maxScore - Layout.headerHeight
                            + 1), centerY - (Layout.rowHeight + 1)
                            + (Layout.fontSize + 2));
            g.drawImage(cardIcons[2], centerX - (Layout.headerHeight + 10),
                    centerY - (Layout.rowHeight + 18), 16 | 4);
            sb.delete(0, sb.length());
            g.setColor(0);
            g.setFont(smallFont);
            // Cell 13, a fill target, shows text 18 when all places are held and text 17 before
            // that.
            if (hintTable[hintIndex] == 13) {
                sb.append(MainCanvas.texts[slotState == 3 ? 18 : 17]);
            } else {
                sb.append(MainCanvas.texts[hintTable[hintIndex + 1]]);
            }
            // long texts are split over two lines
            if (sb.length() > Layout.textSize + 1) {
                g.drawString(sb.toString().substring(0, Layout.textSize), centerX
                        - Layout.headerHeight + Layout.maxScore / 2, centerY - 16,
                        16 | 1);
                g.drawString(sb.toString().substring(Layout.textSize, sb.length()),
                        centerX - Layout.headerHeight + Layout.maxScore / 2, centerY,
                        16 | 1);
            } else {
                g.drawString(sb.toString(), centerX - Layout.headerHeight + Layout.maxScore
                        / 2, centerY - 8, 16 | 1);
            }
            // The hold does not start after the last target is filled.
            if (filledSlots != slotCoords.length >> 2 && !paused) {
                paused = true;
                lastBlinkTick = MainCanvas.frameCounter;
            }
        }
    }

    /**
     * Finds a record by its first field, an x coordinate. Kind 1 searches spawnList triples, kind
     * 2 slotFlags pairs, and anything else slotCoords quads. Returns the array offset of the first
     * match, so callers add 1 or 2 to reach its fields, or -1 when nothing matches.
     */
    public static int indexOfKind(int kind, int cell) {
        int step;
        int[] array;
        if (kind == 1) {
            step = 3;
            array = spawnList;
        } else if (kind == 2) {
            step = 2;
            array = slotFlags;
        } else {
            step = 4;
            array = slotCoords;
        }
        for (int i = 0; i < array.length; i += step) {
            if (array[i] == cell) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Drops the per-level arrays and counters, including Player's shared arrays. world is set to
     * null until initScene or loadLevel builds a new one.
     */
    public static void resetState() {
        cursorSlot = 0;
        Player.frozen = 0;
        levelDone = false;
        filledSlots = 0;
        world = null;
        orderList = null;
        spawnList = null;
        slotFlags = null;
        slotCoords = null;
        Player.holes = null;
        Player.segments = null;
    }

    /**
     * Maps the cell under the cursor and the key to the next state, only from modeIdle. Key 101 on
     * cells 1 to 6 takes, on 9 and 10 hops, on 11 slides and on 13 fills. Key 1 on cell 8 enters a
     * door. Keys 1 and 6 on cells 16, 18 and 17 climb the ladder, kid ladder or rope. handleEvent
     * applies the result.
     */
    public static void computeNextState(int keyEvent) {
        pendingState = 0;
        if (state == modeIdle) {
            switch (cellType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    if (keyEvent == 101) {
                        pendingState = modeTake;
                    }
                    break;
                case 8:
                    if (keyEvent == 1) {
                        pendingState = modeDoor;
                    }
                    break;
                case 9:
                case 10:
                    if (keyEvent == 101) {
                        pendingState = modeHop;
                    }
                    break;
                case 11:
                    if (keyEvent == 101) {
                        pendingState = modeSlide;
                    }
                    break;
                case 13:
                    if (keyEvent == 101) {
                        pendingState = modeFill;
                    }
                    break;
                case 16:
                case 18:
                    if (keyEvent == 1 || keyEvent == 6) {
                        pendingState = cellType == 16 ? modeLadder : modeKidLadder;
                    }
                    break;
                case 17:
                    if (keyEvent == 1 || keyEvent == 6) {
                        pendingState = modeRope;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Input entry point: type 1 is a press, type 2 a release, and paramA is the key code. Presses
     * set inputState, may switch state through computeNextState, then call handleKey. Releases
     * stop or finish what the press started, so takes and fills need the key held until their
     * timers run out. Always returns 0.
     */
    public static int handleEvent(int eventType, int paramA, int paramB, Object paramC) {
        if (levelDone) {
            return 0;
        }
        if (eventType == 1) {
            lastInputTick = MainCanvas.frameCounter;
            // On level 0, any press more than 7 frames after a hint appeared dismisses it and
            // unpauses, and the same press then goes on to act.
            if (levelIndex == 0 && paused && MainCanvas.frameCounter - lastBlinkTick > 7) {
                hintTable[hintIndex + 2] = 1;
                paused = false;
                hintIndex = -1;
            }
            if (paused && paramA != 102) {
                if (paramA == 103) {
                    MainCanvas.setScene(MainCanvas.SCENE_MENU);
                }
                return 0;
            }
            switch (paramA) {
                case 1:
                case 6:
                    inputState = 2;
                    touchDir = paramA == 1 ? 0 : 1;
                    computeNextState(paramA);
                    if (pendingState != 0) {
                        state = pendingState;
                    }
                    handleKey(paramA);
                    break;
                case 2:
                case 5:
                    inputState = 1;
                    dirSign = paramA == 5 ? 1 : 0;
                    handleKey(paramA);
                    break;
                case 101: {
                    inputState = 3;
                    computeNextState(paramA);
                    int tempIdx = indexOfKind(3, cursorX);
                    // A fill is allowed only on the chosen target, only if it is unfilled and only
                    // when all three places are held. With cursorSlot 1, the target must sit at
                    // slotCoords offset 4. Other non-zero results apply at once.
                    if ((pendingState != modeFill && pendingState != 0)
                            || (pendingState == modeFill
                                    && slotCoords[tempIdx + 2] == 0
                                    && tempIdx == cursorSlot * 4
                                    && slotState == 3)) {
                        state = pendingState;
                    }
                    handleKey(paramA);
                    break;
                }
                case 102:
                    if (levelIndex != 0) {
                        paused = !paused;
                        if (paused) {
                            break;
                        }
                        resumeFromPause();
                    }
                    break;
                default:
                    break;
            }
        } else if (eventType == 2) {
            needTimerSet = true;
            initDone = false;
            inputState = 0;
            lastInputT = MainCanvas.frameCounter;
            switch (paramA) {
                case 1:
                    // Releasing key 1 in a door starts the carry. Horizontal speed is ((targetX -
                    // cursorX) / 10 + 1) >> 1, so a gap of 200 gives 10 px per frame, with a
                    // minimum of 1 px. Vertical speed is ±102 / 21, which is ±4 in integer
                    // division, upward when the target's y is below 80. The cursor is hidden for
                    // 21 frames.
                    if (state == modeDoor) {
                        targetX = spawnList[indexOfKind(1, cursorX) + 1];
                        targetY = spawnList[indexOfKind(1, cursorX) + 2];
                        dragX = (spawnList[indexOfKind(1, cursorX) + 1] - cursorX) / 10 + 1 >> 1;
                        if (dragX == 0) {
                            dragX = targetX > cursorX ? 1 : -1;
                        }
                        dragY = (spawnList[indexOfKind(1, cursorX) + 2] < 80 ? -102 : 102) / 21;
                        state = modeCarried;
                        nextTick = MainCanvas.frameCounter + 21;
                        cursor.setVisible(false);
                    }
                    break;
                case 2:
                case 5:
                    // A left or right key held more than 14 frames ends in a short crouch; a
                    // shorter hold just stops.
                    if (state == modeIdle) {
                        if (lastInputT - lastInputTick > 14 && !paused) {
                            state = modeCrouch;
                            cursor.play(dirSign + 4, true);
                            nextTick = MainCanvas.frameCounter + 3;
                            return 0;
                        }
                        moveCursorTo(cursor.getX(), cursor.getY());
                    }
                    return 0;
                case 6:
                    break;
                case 101:
                    playerReady = false;
                    // Releasing key 101 cancels a take or fill in progress and turns a slide into
                    // a fall from the current height.
                    if (state == modeFill) {
                        world.removeChild(messageSprite);
                    }
                    if (state == modeTake || state == modeFill) {
                        moveCursorTo(cursor.getX(), cursor.getY());
                    }
                    if (state == modeSlide) {
                        startY = cursor.getY();
                        state = modeFall;
                        dropOffset = 0;
                    }
                    return 0;
                case 103:
                    MainCanvas.setScene(MainCanvas.SCENE_MENU);
                    return 0;
                default:
                    return 0;
            }
            // Only releases of keys 1 and 6 reach here, and climbing freezes in place.
            if (state == modeLadder || state == modeRope
                    || state == modeKidLadder) {
                cursor.pause();
            }
        }
        return 0;
    }

    /**
     * Loads shared images and the cursor once, then opens the menu scene. brickImage is composed
     * in a 32 by 24 image from br1.png drawn on an 8 px grid, 4 across and 3 down; anchor 20 is
     * TOP | LEFT.
     */
    public static void initAssets() {
        StringBuffer sb = new StringBuffer();
        cursor = new Animation();
        cursor.setZOrder(5);
        cursor.setItems(kidSheets);
        cursor.setSequences(kidSequences);
        background = new Positioner();
        Image bricks = Image.createImage(32, 24);
        Image brick = GameScreen.loadImage("br1.png");
        Graphics bgg = bricks.getGraphics();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                bgg.drawImage(brick, 8 * j, 8 * i, 20);
            }
        }
        brickImage = bricks;

        for (int i = 0; i < 8; i++) {
            if (i != 4) {
                sb.delete(0, sb.length());
                sb.append("o4").append(i).append(".png");
                slotImages[i] = GameScreen.loadImage(sb.toString());
            }
        }

        gridImage = GameScreen.loadImage("rxd.png");
        cursorImage = GameScreen.loadImage("can.png");
        cardIcons[1] = GameScreen.loadImage("s2.png");
        cardIcons[2] = GameScreen.loadImage("s3.png");
        MainCanvas.setScene(MainCanvas.SCENE_MENU);
    }

    /**
     * Builds a small world with a police animation from the Player sprite set at x -150 and the
     * cursor at x -50, both 36 px above the screen bottom and both playing.
     */
    public static void initScene() {
        world = new Animation();
        Animation police = new Animation();
        police.setSequences(Player.SEQUENCES);
        police.setItem(Player.PLAYER_SPRITE);
        world.addChild(police);
        police.setPosition(-150, Layout.screenHeight - 36);
        police.play(1, true);
        police.resume();
        world.addChild(cursor);
        moveCursorTo(-50, Layout.screenHeight - 36);
        cursor.resume();
    }

    /**
     * Adds records as they enter the screen from either side. The first loop re-adds orderList
     * entries from position spawnIndex upward while their right edge is past scrollX; it only runs
     * once removals have lowered spawnIndex from its start past the end. The second loop adds
     * spriteData records in file order from leftSpawn while their x is before the screen's right
     * edge.
     */
    public static void spawnVisibleSprites() {
        while (spawnIndex <= spawnCount && orderList[2 * (spawnIndex - 1) + 1] > scrollX) {
            int idx = orderList[(spawnIndex - 1) * 2];
            addSprite(spriteData[idx], spriteData[idx + 1], spriteData[idx + 2], spriteData[idx + 3], spriteData[idx + 4], spriteData[idx + 5]);
            spawnIndex++;
        }
        while (leftSpawn <= spawnCount && spriteData[(leftSpawn - 1) * 6] < scrollX + Layout.screenWidth) {
            int idx = (leftSpawn - 1) * 6;
            addSprite(spriteData[idx], spriteData[idx + 1], spriteData[idx + 2], spriteData[idx + 3], spriteData[idx + 4], spriteData[idx + 5]);
            leftSpawn++;
        }
    }

    /**
     * Reads res/<n>.map as big-endian shorts up to a -1 terminator and returns six-value records.
     * Records of groups 2, 3 and 6 and of type 8 carry all six values. Other records carry four
     * and get two zeros appended, so a type-5 record x, y, 5, w becomes x, y, 5, w, 0, 0. Over 600
     * shorts, a missing file or a stream ending before -1 all return null.
     */
    public static short[] loadLevelData(int levelNum) {
        try {
            DataInputStream in = new DataInputStream(".map".getClass()
                    .getResourceAsStream("/res/" + levelNum + ".map"));
            short[] buf = new short[600];
            short value = 0;
            int count = 0;
            boolean shouldInsert = false;
            boolean paired = false;
            while (true) {
                if (!paired) {
                    value = in.readShort();
                    if (value == -1) {
                        break;
                    }
                    buf[count] = value;
                    // Field 2 decides whether this record needs padding.
                    if (count % 6 == 2) {
                        shouldInsert = value >> 3 != 2 && value >> 3 != 3
                                && value >> 3 != 6 && value != 8;
                    }
                    count++;
                    // Padding goes in right after field 3 is read.
                    paired = count % 6 == 4 && shouldInsert;
                } else {
                    // records without the last two values are padded with zeros
                    buf[count + 1] = 0;
                    buf[count] = 0;
                    count += 2;
                    paired = false;
                }
            }
            in.close();
            short[] result = new short[count];
            for (int i = 0; i < result.length; i++) {
                result[i] = buf[i];
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the level for levelIndex: a fresh world with the cursor, the records from
     * loadLevelData, the units, the viewport, the lookup arrays and a slot deal. It then resets
     * per-level input state and puts the cursor at x 20 on the config's start line.
     * buildLevelIndex must run before shuffleSlots and before the spawn counters are set, as both
     * depend on its arrays.
     */
    public static void loadLevel() {
        world = null;
        world = new Animation();
        world.addChild(cursor);
        spriteData = null;
        spriteData = loadLevelData(levelIndex);
        units = null;
        int enemyCount = levelConfig[levelIndex * 12 + 1];
        units = new Player[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            // Units 0 and 1 take their constructor argument and start x from the config and stand
            // on groundY; a third unit uses 2 and starts at x 50 on topY.
            units[i] = new Player(i != 2 ? levelConfig[levelIndex * 12 + 10 + i] : 2);
            units[i].setZOrder(6);
            units[i].setPosition(i != 2 ? levelConfig[levelIndex * 12 + 2 + i] : 50, i != 2 ? groundY : topY);
            world.addChild(units[i]);
        }
        // Level 0 starts with unit 0 paused until paintInfoBox resumes it, and clears every hint's
        // shown flag.
        if (levelIndex == 0) {
            units[0].pause();
            for (int i = 0; i < hintTable.length; i += 3) {
                hintTable[i + 2] = 0;
            }
        }
        background.setSize(Layout.screenWidth, Layout.screenHeight);
        // The viewport can scroll over the level width and 176 pixels of height.
        background.setBounds(0, 0, levelConfig[levelIndex * 12], 176);
        background.setAnchorOffset(20);
        background.setPosition(0, 0);
        scrollX = 0;
        buildLevelIndex();
        shuffleSlots();
        // leftSpawn 1 makes the first tick add records from the start, and spawnIndex past the end
        // means nothing is waiting on the left.
        leftSpawn = 1;
        spawnIndex = spawnCount + 1;
        for (int i = 0; i < 3; i++) {
            heldItems[i] = 0;
        }
        initDone = false;
        paused = false;
        alertShown = false;
        slotState = 0;
        dirSign = 1;
        moveCursorTo(20, levelConfig[levelIndex * 12 + 5]);
        touchFlag = 0;
        initPatrol();

        if (gameMode == 2) {
            timeLeft = 500;
        }
    }

    /**
     * Removes streamed sprites that lie wholly outside the screen's x range, one per pass,
     * restarting the scan after each removal because child indexes shift. The cursor, units and
     * zero-width children are kept. A sprite leaving past the right edge lowers leftSpawn, and one
     * leaving on the left lowers spawnIndex, so spawnVisibleSprites adds it again later.
     * Exceptions end the cleanup.
     */
    public static void removeOffscreenSprites() {
        try {
            boolean needsCleanup = true;
            int itemToRemove = 0;
            while (needsCleanup) {
                for (int i = 0; i < world.getChildCount(); i++) {
                    needsCleanup = false;
                    Animation child = (Animation) world.getChild(i);
                    if (child == cursor || child instanceof Player) {
                        continue;
                    }
                    if (child.getX() + child.getWidth() >= scrollX
                            && child.getX() <= scrollX + Layout.screenWidth) {
                        continue;
                    }
                    if (child.getWidth() != 0) {
                        if (child.getX() > scrollX + Layout.screenWidth) {
                            leftSpawn--;
                        } else {
                            spawnIndex--;
                        }
                        needsCleanup = true;
                        itemToRemove = i;
                        break;
                    }
                }
                if (needsCleanup) {
                    world.removeChildAt(itemToRemove);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Splits spriteData into lookup arrays: spawnList triples for type 8, Player.holes triples (x,
     * y, type) for types 8 and 16, slotFlags pairs for types 1 to 6, slotCoords quads for type 13
     * and Player.segments pairs for types 9 to 12, plus orderList for streaming. The temporary
     * arrays hold 10 spawns, 20 holes, 15 slots, 5 targets and 6 segments; a level with more
     * throws.
     */
    public static void buildLevelIndex() {
        int[] tempSpawnList = new int[30];
        int[] tempHoleList = new int[60];
        int[] tempSlotList = new int[30];
        int[] tempEmptyList = new int[20];
        int[] tempStairList = new int[12];
        int spawnLen = 0;
        int holeLen = 0;
        int slotListLen = 0;
        int emptyListLen = 0;
        int stairUpLen = 0;
        spawnCount = spriteData.length / 6;
        orderList = new int[spawnCount * 2];
        for (int i = 0; i < spawnCount; i++) {
            orderList[2 * i] = i * 6;
            orderList[2 * i + 1] = spriteData[i * 6] + spriteData[i * 6 + 3];
            short kind = spriteData[i * 6 + 2];
            if (kind == 8) {
                tempSpawnList[spawnLen + 0] = spriteData[i * 6];
                tempSpawnList[spawnLen + 1] = spriteData[i * 6 + 4];
                tempSpawnList[spawnLen + 2] = spriteData[i * 6 + 5];
                spawnLen += 3;
            }
            if (kind == 8 || kind == 16) {
                tempHoleList[holeLen + 0] = spriteData[i * 6];
                tempHoleList[holeLen + 1] = spriteData[i * 6 + 1];
                tempHoleList[holeLen + 2] = kind;
                holeLen += 3;
            }
            if (kind >= 1 && kind <= 6) {
                tempSlotList[slotListLen + 0] = spriteData[i * 6];
                slotListLen += 2;
            }
            if (kind == 13) {
                tempEmptyList[emptyListLen + 0] = spriteData[i * 6];
                tempEmptyList[emptyListLen + 1] = spriteData[i * 6 + 1];
                tempEmptyList[emptyListLen + 2] = 0;
                emptyListLen += 4;
            }
            if (kind >= 9 && kind <= 12) {
                tempStairList[stairUpLen + 0] = spriteData[i * 6];
                tempStairList[stairUpLen + 1] = spriteData[i * 6 + 1];
                stairUpLen += 2;
            }
        }
        // sort by right edge, descending
        for (int i = 0; i < spawnCount - 1; i++) {
            boolean swapped = false;
            for (int j = spawnCount - 1 - 1; j >= i; j--) {
                if (orderList[2 * (j + 1) + 1] > orderList[2 * j + 1]) {
                    int tempX = orderList[2 * (j + 1)];
                    int tempY = orderList[2 * (j + 1) + 1];
                    orderList[2 * (j + 1)] = orderList[2 * j];
                    orderList[2 * (j + 1) + 1] = orderList[2 * j + 1];
                    orderList[2 * j] = tempX;
                    orderList[2 * j + 1] = tempY;
                    swapped = true;
                }
            }
            if (!swapped) {
                break;
            }
        }
        int[] spawnInfoList = new int[spawnLen];
        for (int i = 0; i < spawnLen; i++) {
            spawnInfoList[i] = tempSpawnList[i];
        }
        spawnList = spawnInfoList;
        int[] holeInfoList = new int[holeLen];
        for (int i = 0; i < holeLen; i++) {
            holeInfoList[i] = tempHoleList[i];
        }
        Player.holes = holeInfoList;
        int[] slotInfoList = new int[slotListLen];
        for (int i = 0; i < slotListLen; i += 2) {
            slotInfoList[i] = tempSlotList[i];
        }
        // Slot records whose x equals the previous slot's x are merged, so xs 100, 100, 150 yield
        // pairs (100, 0) and (150, 0). Only neighbours in record order are compared.
        int duplicateCount = 0;
        for (int i = 0; i < slotListLen; i += 2) {
            if (i > 1 && slotInfoList[i] == slotInfoList[i - 2]) {
                slotInfoList[i + 1] = 1;
                duplicateCount++;
            }
        }
        int[] slotInfoListDeduped = new int[slotListLen - duplicateCount * 2];
        int removedCount = 0;
        for (int i = 0; i < slotListLen; i += 2) {
            if (slotInfoList[i + 1] != 1) {
                slotInfoListDeduped[removedCount] = slotInfoList[i];
                removedCount += 2;
            }
        }
        slotFlags = slotInfoListDeduped;
        int[] emptyInfoList = new int[emptyListLen];
        for (int i = 0; i < emptyListLen; i++) {
            emptyInfoList[i] = tempEmptyList[i];
        }
        slotCoords = emptyInfoList;
        int[] stairInfoList = new int[stairUpLen];
        for (int i = 0; i < stairUpLen; i++) {
            stairInfoList[i] = tempStairList[i];
        }
        Player.segments = stairInfoList;
    }

    /**
     * Puts the cursor at a point in modeIdle, on sequence dirSign (0 for left, 1 for right)
     * paused. Most states end through here.
     */
    public static void moveCursorTo(int posX, int posY) {
        state = modeIdle;
        cursor.setPosition(posX, posY);
        cursor.play(dirSign, true);
        cursor.pause();
        cursor.advance(1);
    }

    /**
     * Moves the patrol and checks its contact with the cursor, only while not frozen. The cursor
     * counts as busy while taking, filling, or idle with a left or right key held.
     */
    public static void updatePatrol() {
        boolean flag = state == modeTake || state == modeFill || (state == modeIdle && inputState == 1);
        if (Player.frozen == 1) {
            return;
        }
        // levelIndex >> 1 != 0 rules out levels 0 and 1, and (levelIndex + 1) >> 1 != 2 rules out
        // 3 and 4, so of the seven configured levels the patrol runs on 2, 5 and 6.
        if (levelIndex >> 1 != 0 && levelIndex + 1 >> 1 != 2) {
            // The patrol moves 6 px left per tick.
            patrol.setPosition(patrol.getX() - 6, 150);
            if (Player.abs(patrol.getX() - (scrollX + Layout.screenWidth - 20)) < 20) {
                if (cursor.getY() == groundY && flag) {
                    touchFlag = 1;
                }
            } else if (Player.abs(patrol.getX() - cursor.getX()) < 20 && cursor.getY() > 114
                    && state != modeCarried && (touchFlag == 1 || flag)) {
                // Reaching the cursor low on the ground while it is taking, filling or
                // stepping, or after touchFlag is set, ends the level.
                startPlay();
            } else {
                // At 6 px per tick the patrol crosses this 13-px window in two or three ticks; the
                // warning is raised then, and the later checks are skipped.
                if (patrol.getX() <= scrollX + Layout.screenWidth + 152
                        && patrol.getX() >= scrollX + Layout.screenWidth + 140) {
                    alertShown = true;
                    return;
                }
                if (patrol.getX() < -10 && patrol.getX() > -20) {
                    alertShown = false;
                } else if (patrol.getX() < -800) {
                    patrol.setPosition(levelConfig[levelIndex * 12] << 2, 150);
                }
            }
        }
    }

    // call every game tick
    public static void tick() {
        // While unfrozen the order matters. scrollX is read first so spawning, hover and cleanup
        // use this frame's viewport, and the level-end check runs after updateGame has set the
        // final delay. Exceptions from updateGame are printed and the tick goes on. Frozen frames
        // only wait out nextTick before the level-end scene.
        if (Player.frozen != 1) {
            scrollX = background.getX();
            spawnVisibleSprites();
            try {
                updateGame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            separateUnits();
            removeOffscreenSprites();
            updatePatrol();
            // Success path: all targets are filled and the delay set by updateGame has passed.
            if (filledSlots == slotCoords.length >> 2 && MainCanvas.frameCounter > nextTick) {
                lastBlinkTick = 0;
                MainCanvas.setScene(MainCanvas.SCENE_LEVEL_END);
            }
        } else {
            initDone = false;
            if (state == modeFill) {
                world.removeChild(messageSprite);
            }
            if (MainCanvas.frameCounter > nextTick) {
                lastBlinkTick = 1;
                MainCanvas.setScene(MainCanvas.SCENE_LEVEL_END);
            }
        }
        // The countdown runs whether or not the level is frozen. At zero it freezes the level
        // through startPlay once, then switches scene after that call's 14-frame delay.
        if (gameMode == 2) {
            if ((MainCanvas.frameCounter & 7) == 0 && timeLeft != 0) {
                timeLeft--;
            }
            if (timeLeft == 0 && !levelDone) {
                startPlay();
            }
            if (timeLeft == 0 && MainCanvas.frameCounter > nextTick) {
                lastBlinkTick = 1;
                MainCanvas.setScene(MainCanvas.SCENE_LEVEL_END);
            }
        }
    }

    /**
     * Rates the three held kinds as a card level from 1 to 4. Kind 3 and kind 1 form one group
     * each, and every other value, including 2, falls into the third group. All three groups give
     * 1, 3 with 1 gives 2, 3 with the third group gives 3, and anything else gives 4. For example,
     * 3, 1, 2 gives 1, and 3, 3, 3 gives 4.
     */
    public static int countDistinctKinds() {
        boolean high = false, mid = false, low = false;
        for (int i = 0; i < 3; i++) {
            if (heldItems[i] == 3) {
                high = true;
            } else if (heldItems[i] == 1) {
                mid = true;
            } else {
                low = true;
            }
        }
        if (high && mid && low) {
            return 1;
        }
        return (high && mid) ? 2 : ((high && low) ? 3 : 4);
    }
}
