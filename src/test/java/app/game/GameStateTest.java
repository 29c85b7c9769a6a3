/*
 * Brings the game into tutorial play once for the whole class, then reads GameState, Player and
 * TileBackground statics and calls their methods by reflection. The setup leaves play paused on
 * the opening hint, so most tests work while the kid stands still. Every test shares that one
 * running game. The Fire test walks to the goods first if the kid is not already on them, and the
 * hand test puts the held items back afterwards.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameStateTest {
    @BeforeClass
    public static void start() throws Exception {
        toMenu(null);
        select(0);
        select(4);
        play(0);
        waitFor("the opening hint", () -> flag("GameState", "paused"), 5000);
    }

    /**
     * Level data comes in records of six values. Records with a type other than 8 and below 16
     * must end in two zeros, which is the padding. A door (type 8) keeps all six values: the
     * tutorial's door is {440, 108, 8, 24, 300, 22}, and 300, 22 is where MovesTest's door carries
     * the kid.
     */
    @Test
    public void shortRecordsArePaddedToSixValuesAndAMissingLevelGivesNull() {
        for (int level = 0; level <= 6; level++) {
            short[] data = (short[]) call("GameState", "loadLevelData", level);
            assertEquals(0, data.length % 6);
            for (int i = 0; i < data.length; i += 6) {
                int type = data[i + 2];
                if (type != 8 && type < 16) {
                    assertEquals("level " + level + " record " + i / 6, 0, data[i + 4] | data[i + 5]);
                }
            }
        }
        short[] tutorial = (short[]) call("GameState", "loadLevelData", 0);
        int door = 0;
        while (tutorial[door + 2] != 8) {
            door += 6;
        }
        assertArrayEquals("a door keeps its target", new short[] {440, 108, 8, 24, 300, 22},
                Arrays.copyOfRange(tutorial, door, door + 6));
        // Level 7 has no data, so loading it yields null.
        assertNull(call("GameState", "loadLevelData", 7));
    }

    @Test
    public void theLevelIndexListsDoorsHolesGoodsSlotsAndObstacles() {
        // The index lists come from the tutorial's records: spawnList holds the door's 440
        // followed by its target 300, 22, and holes keeps groups of three whose last value is the
        // type, 16 and then the door's 8.
        assertArrayEquals(new int[] {440, 300, 22}, (int[]) get("GameState", "spawnList"));
        assertArrayEquals(new int[] {340, 40, 16, 440, 108, 8}, (int[]) get("Player", "holes"));
        assertArrayEquals(new int[] {142, 24, 270, 148, 495, 140}, (int[]) get("Player", "segments"));
        assertArrayEquals(new int[] {470, 150, 0, 0}, (int[]) get("GameState", "slotCoords"));
        // slotFlags comes in pairs, four for the tutorial. The first pair's second value is 0, and
        // every later pair's second value is a kind from 1 to 3.
        int[] goods = (int[]) get("GameState", "slotFlags");
        assertEquals(8, goods.length);
        assertEquals("the tutorial's first goods are empty", 0, goods[1]);
        for (int i = 3; i < goods.length; i += 2) {
            assertTrue(goods[i] >= 1 && goods[i] <= 3);
        }
        // Starting from the second pair, each pair's second value must not be larger than the one
        // before it.
        int[] order = (int[]) get("GameState", "orderList");
        for (int i = 3; i < order.length; i += 2) {
            assertTrue("sorted by right edge, largest first", order[i - 2] >= order[i]);
        }
    }

    @Test
    public void fireActsOnGoodsButUpAndDownDoNot() {
        // Walks right only when the kid is not already on goods (cell type 6). The hint that opens
        // over the goods pauses play, which ends the wait.
        if (num("GameState", "cellType") != 6) {
            dismissHint();
            press(RIGHT);
            waitFor("the goods' hint", () -> flag("GameState", "paused") && num("GameState", "cellType") == 6, 20000);
            release(RIGHT);
            frames(1);
        }
        // Each pair is a code passed to computeNextState followed by the pendingState it must set:
        // 101 gives 4, while 1 and 6 both give 0.
        int[] next = {101, 4, 1, 0, 6, 0};
        for (int i = 0; i < next.length; i += 2) {
            call("GameState", "computeNextState", next[i]);
            assertEquals("key " + next[i], next[i + 1], num("GameState", "pendingState"));
        }
    }

    @Test
    public void anEmptyHandCountsAsAThirdKind() {
        int[] held = (int[]) get("GameState", "heldItems");
        int[] before = held.clone();
        // The expected result is the hand's index plus one, so these four hands must give 1, 2, 3
        // and 4 in turn.
        int[][] hands = {{3, 1, 2}, {3, 3, 1}, {3, 0, 0}, {1, 1, 2}};
        for (int i = 0; i < hands.length; i++) {
            System.arraycopy(hands[i], 0, held, 0, 3);
            assertEquals(i + 1, call("GameState", "countDistinctKinds"));
        }
        // heldItems is the array the running game itself reads, so the original hand is copied
        // back for the other tests.
        System.arraycopy(before, 0, held, 0, 3);
    }

    @Test
    public void aTiledBackgroundLaysItsTilesAcrossAndThenDown() throws Exception {
        // A new mutable image is white and its graphics draw in black by default, so the tile is
        // solid black.
        Image tile = Image.createImage(2, 2);
        tile.getGraphics().fillRect(0, 0, 2, 2);
        Constructor<?> tiles = type("TileBackground").getConstructor(int.class, int.class, int.class);
        tiles.setAccessible(true);
        Object threeWide = tiles.newInstance(3, 1, -1);
        call(threeWide, "setItem", tile);
        Image screen = Image.createImage(6, 6);
        call(threeWide, "drawItem", screen.getGraphics(), tile, 0);
        int[] across = new int[1];
        int[] down = new int[1];
        // Pixel (5, 0) falls in the third 2-pixel tile across, and (0, 5) falls below the first
        // row. Only the first pixel may have been drawn over.
        screen.getRGB(across, 0, 1, 5, 0, 1, 1);
        screen.getRGB(down, 0, 1, 0, 5, 1, 1);
        assertEquals("the third tile across", 0, across[0] & 0xFFFFFF);
        assertEquals("no second row", 0xFFFFFF, down[0] & 0xFFFFFF);
    }
}
