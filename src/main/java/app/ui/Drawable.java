/*
 * Base for anything with a position, size and visibility that paints itself. move shifts the
 * position by a delta, setPosition replaces it, and subclasses supply paint.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public abstract class Drawable {

	protected int width;
	protected int height;
	protected int x;
	protected int y;
	protected boolean visible;

	public final int getHeight() {
		return height;
	}

	public final int getWidth() {
		return width;
	}

	public final int getX() {
		return x;
	}

	public final int getY() {
		return y;
	}

	public final boolean isVisible() {
		return visible;
	}

	public void move(int nx, int ny) {
		x += nx;
		y += ny;
	}

	public abstract void paint(Graphics g) throws NullPointerException;

	public void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	public void setVisible(boolean vis) {
		visible = vis;
	}
}
