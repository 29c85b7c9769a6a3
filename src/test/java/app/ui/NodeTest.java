/*
 * Tests a node tree's child order and its painting. Children are kept sorted by descending z, with
 * ties in insertion order. paint draws the children whose z is above the parent's before the
 * parent, draws the rest after it, skips invisible nodes, and restores the graphics translation.
 */
package app.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class NodeTest {
    static List<String> painted = new ArrayList<>();

    static Node node(String name, int z) {
        Node node = new Node() {
            protected void paintSelf(Graphics g) {
                painted.add(name);
                // Shifting the graphics here checks that paint also undoes what a node's own
                // drawing does to the translation.
                g.translate(3, 3);
            }
        };
        node.setZOrder(z);
        return node;
    }

    @Test
    public void childrenStayInDescendingZOrderAndEqualZKeepsInsertionOrder() {
        Node root = node("root", 0);
        Node a = node("a", 3), b = node("b", 5), c = node("c", 3), d = node("d", 4);
        assertEquals(0, root.addChild(a));
        assertEquals(0, root.addChild(b));
        assertEquals(2, root.addChild(c));
        // d with z 4 goes between b (5) and a (3); c went in before it, after a, because their z
        // values are equal.
        assertEquals(1, root.addChild(d));
        assertSame(b, root.getChild(0));
        assertSame(d, root.getChild(1));
        assertSame(a, root.getChild(2));
        assertSame(c, root.getChild(3));
    }

    @Test
    public void childrenAboveTheParentsZPaintBehindItTheRestInFrontAndHiddenOnesNotAtAll() {
        painted.clear();
        Node root = node("root", 3);
        root.addChild(node("front", 1));
        root.addChild(node("same", 3));
        root.addChild(node("behind", 5));
        Node hidden = node("hidden", 2);
        hidden.setVisible(false);
        root.addChild(hidden);
        root.setPosition(10, 20);
        Graphics g = new Graphics();
        root.paint(g);
        assertEquals(Arrays.asList("behind", "root", "same", "front"), painted);
        assertEquals("the translation is undone", 0, g.getTranslateX());
        assertEquals(0, g.getTranslateY());
    }
}
