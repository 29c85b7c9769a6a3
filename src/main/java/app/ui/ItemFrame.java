/*
 * Holds the items to draw, which may be tile sheets, images, drawables or nested arrays of these.
 * drawItem picks the draw call by type and recurses into arrays with the same frame. paintSelf
 * draws only the first item, at frame 0.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemFrame extends Node {

	protected Object[] items;

	public void setItem(Object item) {
		items = new Object[1];
		items[0] = item;
	}

	public void setItems(Object[] items) {
		this.items = items;
	}

	/**
	 * If the image fails to load, null is stored as the item, and drawItem skips it.
	 */
	public void setImageName(String name) {
		setItem(GameScreen.loadImage(name));
	}

	protected void drawItem(Graphics g, Object item, int frame) {
		if (item instanceof TileSheet) {
			((TileSheet) item).drawCell(g, frame, 0, 0);
		} else if (item instanceof Image) {
			g.drawImage((Image) item, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else if (item instanceof Drawable) {
			((Drawable) item).paint(g);
		} else if (item instanceof Object[]) {
			Object[] inner = (Object[]) item;
			for (int j = 0; j < inner.length; j++) {
				drawItem(g, inner[j], frame);
			}
		}
	}

	protected void paintSelf(Graphics g) throws NullPointerException {
		if (items == null) return;
		drawItem(g, items[0], 0);
	}
}
