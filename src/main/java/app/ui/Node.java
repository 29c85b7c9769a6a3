/*
 * Tree of drawables. Each node keeps its own position, its children sorted by z-order, and an
 * optional handler that dispatchEvent forwards to. update recurses only into visible subtrees.
 * paint translates to the node's position, draws children with higher z first, then the node
 * itself, then the rest of the children.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Node extends Drawable implements EventHandler {

	protected EventHandler handler;
	protected Vector children;
	protected int zOrder;

	public Node() {
		visible = true;
	}

	public final int getZOrder() {
		return zOrder;
	}

	public void setZOrder(int z) {
		zOrder = z;
	}

	public void setSize(int w, int h) {
		width = w;
		height = h;
	}

	public final EventHandler getHandler() {
		return handler;
	}

	public void setHandler(EventHandler h) {
		handler = h;
	}

	public int dispatchEvent(int eventCode, int param, int param2, Object source) {
		if (handler != null) {
			// A null source is replaced by this node.
			return handler.handleEvent(eventCode, param, param2, source != null ? source : this);
		}
		return 0;
	}

	public int handleEvent(int arg0, int arg1, int arg2, Object arg3) {
		return 0;
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	public Node getChild(int i) {
		return children == null ? null : (Node) children.elementAt(i);
	}

	// Children are kept sorted by descending z-order
	public int addChild(Node child) {
		if (children == null) {
			children = new Vector();
		}

		int cz = child.getZOrder();
		int i = children.size() - 1;
		// A new child goes after existing children with equal z. Adding z 3 to [5,3,1] stops at
		// the 3 and inserts at index 2, giving [5,3,3,1], and returns 2.
		while (i >= 0 && cz > ((Node) children.elementAt(i)).getZOrder()) {
			--i;
		}
		children.insertElementAt(child, i + 1);
		return i + 1;
	}

	public void removeChild(Object child) {
		if (children == null) return;
		children.removeElement(child);
	}

	public void removeChildAt(int idx) {
		if (children == null) return;
		children.removeElementAt(idx);
	}

	public void update(long timeMs) {
		// An invisible node does not update its children.
		if (!visible) return;
		if (children != null) {
			int size = children.size();
			for (int i = 0; i < size; i++) {
				((Node) children.elementAt(i)).update(timeMs);
			}
		}
	}

	protected void paintSelf(Graphics g) {
	}

	public void paint(Graphics g) throws NullPointerException {
		if (!visible) return;
		if (g == null) throw new NullPointerException();

		int prevOffsetX = g.getTranslateX();
		int prevOffsetY = g.getTranslateY();
		g.translate(x, y);

		int j = 0;
		int childCount = 0;
		if (children != null) {
			childCount = children.size();
			while (j < childCount) {
				Node child = (Node) children.elementAt(j);
				// Children come in descending z, so those above this node's z are drawn first and
				// end up underneath it.
				if (child.zOrder <= zOrder) break;
				child.paint(g);
				++j;
			}
		}

		paintSelf(g);

		while (j < childCount) {
			((Node) children.elementAt(j)).paint(g);
			++j;
		}

		// Translating back by the difference restores the starting origin, whatever paintSelf or
		// the children left behind.
		g.translate(prevOffsetX - g.getTranslateX(), prevOffsetY - g.getTranslateY());
	}
}
