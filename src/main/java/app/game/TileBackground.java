/*
 * Paints a background inside the Animation framework, either by tiling one image across a grid or
 * by filling a rectangle with one palette color.
 */
package app.game;

import app.ui.Animation;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileBackground extends Animation {
    public int tilesWide;
    public int tilesHigh;
    public int colorIndex;
    /**
     * colorIndex selects an entry here, so a non-negative index must be in 0..7.
     */
    public static final int[] PALETTE = new int[]{0xBBCEF1, 0x282828, 0x675C49, 0x424242, 0x313131, 0x595885, 0xD6AB76, 0x52483C};

    public TileBackground(int tilesWide, int tilesHigh, int colorIndex) {
        this.tilesWide = tilesWide;
        this.tilesHigh = tilesHigh;
        this.colorIndex = colorIndex;
    }

    /**
     * A negative colorIndex tiles the image in items[0], and tilesWide and tilesHigh then count
     * tiles: a 16x16 image at 11 by 13 tiles covers 176x208. Otherwise those two fields are the
     * pixel width and height of the filled rectangle.
     */
    protected void drawItem(Graphics g, Object item, int index) {
        if (this.colorIndex < 0) {
            int tileWidth = ((Image)this.items[0]).getWidth();
            int tileHeight = ((Image)this.items[0]).getHeight();

            for(int i = 0; i < this.tilesHigh; ++i) {
                for(int j = 0; j < this.tilesWide; ++j) {
                    // Anchor 20 is TOP|LEFT, so each tile's corner is placed at its grid position.
                    g.drawImage((Image)this.items[0], tileWidth * j, tileHeight * i, 20);
                }
            }
        } else {
            g.setColor(PALETTE[this.colorIndex]);
            g.fillRect(0, 0, this.tilesWide, this.tilesHigh);
        }

    }
}
