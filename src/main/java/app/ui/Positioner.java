/*
 * Acts as a view over a larger area: x and y are the scroll position. align moves the view toward
 * a target, optionally limited per call by gridSize, and clampToBounds keeps it within the bounds.
 * paint sets the graphics origin to minus the position and clips to a width-by-height area at the
 * screen origin; it paints no children.
 */
package app.ui;

import javax.microedition.lcdui.Graphics;

public class Positioner extends Node {

	protected int minX;
	protected int minY;
	protected int maxX;
	protected int maxY;
	protected int gridSize;
	protected int anchorOffset;

	public void paint(Graphics g) throws NullPointerException {
		g.translate(-x - g.getTranslateX(), -y - g.getTranslateY());
		g.setClip(x, y, width, height);
	}

	public void setBounds(int mx, int my, int MX, int MY) {
		minX = mx;
		minY = my;
		maxX = MX;
		maxY = MY;
		clampToBounds();
	}

	public final int getMinX() {
		return minX;
	}

	public final int getMinY() {
		return minY;
	}

	public final int getMaxX() {
		return maxX;
	}

	public final int getMaxY() {
		return maxY;
	}

	public void setGridSize(int g) {
		gridSize = g;
	}

	public void setAnchorOffset(int o) {
		anchorOffset = o;
	}

	public void alignTo(Drawable target, int anchor) {
		align(target.getX(), target.getY(), target.getWidth(), target.getHeight(), anchor);
	}

	public void align(int cx, int cy, int targetW, int targetH, int anchor) {
		// These offsets center the target in the view; with width 176 and target width 16, offX is
		// 80. Only a single LEFT, RIGHT, TOP or BOTTOM anchor shifts them by anchorOffset.
		int offX = width - targetW >> 1;
		int offY = height - targetH >> 1;

		switch (anchor) {
		case Graphics.LEFT:
			offX += anchorOffset;
			break;
		case Graphics.RIGHT:
			offX -= anchorOffset;
			break;
		case Graphics.TOP:
			offY += anchorOffset;
			break;
		case Graphics.BOTTOM:
			offY -= anchorOffset;
			break;
		}

		int targetX = cx - offX;
		int targetY = cy - offY;

		int dx = targetX - x;
		int dy = targetY - y;
		// For example, gridSize 8 turns a wanted dx of 20 into 8, so the view follows over several
		// calls.
		if (gridSize > 0) {
			dx = GameScreen.max(-gridSize, GameScreen.min(dx, gridSize));
			dy = GameScreen.max(-gridSize, GameScreen.min(dy, gridSize));
		}

		x += dx;
		y += dy;
		clampToBounds();
	}

	protected void clampToBounds() {
		x = clampAxis(x, width, minX, maxX);
		y = clampAxis(y, height, minY, maxY);
	}

	/**
	 * max is an extent measured from min, so the position stays in [min, min + max - size]; for
	 * example, min 0, max 500 and size 176 move 400 to 324. A larger size is centered instead: max
	 * 100 and size 176 give -38.
	 */
	protected int clampAxis(int pos, int size, int min, int max) {
		if (size > max) {
			return min - (size - max >> 1);
		}
		int p = pos + size;
		int limit = min + max;
		if (pos < min) {
			return min;
		}
		if (p > limit) {
			return limit - size;
		}
		return pos;
	}
}
