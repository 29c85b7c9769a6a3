/*
 * Describes cells of a sheet image as four shorts each: x, y, width and height. The cells are
 * either cut in rows from a uniform grid or copied from a given table. drawCell clips to one cell
 * and draws the whole image shifted so that cell lands at the destination, then restores the clip.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {

	protected Image image;
	protected short[] cells;

	public TileSheet(Image sheet, int tileW, int tileH) {
		image = sheet;
		int tiles = (sheet.getHeight() / tileH) * (sheet.getWidth() / tileW);
		cells = new short[tiles << 2];

		int cx = 0;
		int cy = 0;
		int w = sheet.getWidth();
		int i = 0;
		int j = 0;
		// For example, a 64 by 32 image with 16 by 16 tiles gives 8 cells: x 0, 16, 32 and 48,
		// then the same again at y 16.
		while (j < tiles) {
			cells[i] = (short) cx;
			cells[i + 1] = (short) cy;
			cells[i + 2] = (short) tileW;
			cells[i + 3] = (short) tileH;
			cx += tileW;
			if (cx + tileW > w) {
				cx = 0;
				cy += tileH;
			}
			++j;
			i += 4;
		}
	}

	public TileSheet(Image sheet, short[] tiles, int startIdx, int count) {
		image = sheet;
		int start = startIdx << 2;
		// A negative count copies tiles.length shorts, starting at the start cell.
		int len = count < 0 ? tiles.length : (count << 2);
		cells = new short[len];
		System.arraycopy(tiles, start, cells, 0, len);
	}

	public int getCount() {
		return cells.length >> 2;
	}

	public long getCellPacked(int idx) {
		int base = idx << 2;
		// Packs x into bits 48-63, y into 32-47, width into 16-31 and height into 0-15.
		return ((long) cells[base]) << 48 | ((long) cells[base + 1]) << 32 & 0xFFFF00000000L |
				((long) cells[base + 2]) << 16 & 0xFFFFFFFFFFFF0000L | ((long) cells[base + 3]) & 0xFFFFL;
	}

	public void drawCell(Graphics g, int idx, int dstX, int dstY) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int base = idx << 2;
		// Intersecting keeps the caller's clip. drawCellExact instead replaces the clip and leaves
		// it set.
		g.clipRect(dstX, dstY, cells[base + 2], cells[base + 3]);
		g.drawImage(image, dstX - cells[base], dstY - cells[base + 1], Graphics.TOP | Graphics.LEFT);

		g.setClip(clipX, clipY, clipW, clipH);
	}

	public void drawCellExact(Graphics g, int idx, int dstX, int dstY) {
		int base = idx << 2;
		g.setClip(dstX, dstY, cells[base + 2], cells[base + 3]);
		g.drawImage(image, dstX - cells[base], dstY - cells[base + 1], Graphics.TOP | Graphics.LEFT);
	}
}
