/*
 * Tests how a tile sheet cuts an image into cells, either on a grid or from a list of rectangles,
 * each read back as a packed long.
 */
package app.ui;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.Handset;

public class TileSheetTest {
    @BeforeClass
    public static void start() throws Exception {
        Handset.launch(null);
    }

    static long cell(int x, int y, int w, int h) {
        // Packs x, y, width and height into 16 bits each, with x highest.
        return (long) x << 48 | (long) y << 32 | w << 16 | h;
    }

    @Test
    public void cellsRunRowByRowAndAPartialTileIsLeftOut() {
        TileSheet sheet = new TileSheet(Image.createImage(40, 32), 16, 16);
        // 40 / 16 gives two whole columns, with the 8-pixel rest dropped, times two rows.
        assertEquals(4, sheet.getCount());
        assertEquals(cell(16, 0, 16, 16), sheet.getCellPacked(1));
        assertEquals(cell(0, 16, 16, 16), sheet.getCellPacked(2));
    }

    @Test
    public void aSheetCanTakeSomeCellsOfAnother() {
        short[] cells = {0, 0, 8, 8, 8, 0, 8, 8, 16, 0, 4, 6};
        // Offset 1 and count 2 take the second and third x, y, w, h quadruples.
        TileSheet sheet = new TileSheet(Image.createImage(20, 8), cells, 1, 2);
        assertEquals(2, sheet.getCount());
        assertEquals(cell(8, 0, 8, 8), sheet.getCellPacked(0));
        assertEquals(cell(16, 0, 4, 6), sheet.getCellPacked(1));
    }
}
