/*
 * Tests how the positioner clamps its view to the bounds and how far one align call may move it.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class PositionerTest {
    @Test
    public void theViewStaysInsideItsBoundsAndIsCentredWhenLarger() {
        Positioner view = new Positioner();
        view.setSize(100, 50);
        view.setBounds(0, 0, 300, 40);
        // The bounds are 40 high and the view is 50, so it sits at (40 - 50) / 2 = -5.
        assertEquals("taller than its bounds: centred", -5, view.getY());
        view.align(1000, 0, 10, 10, 0);
        // Clamped to 300 - 100.
        assertEquals(200, view.getX());
        view.align(-1000, 0, 10, 10, 0);
        assertEquals(0, view.getX());
    }

    @Test
    public void theGridSizeLimitsEachStep() {
        Positioner view = new Positioner();
        view.setSize(100, 50);
        view.setBounds(0, 0, 300, 100);
        view.setGridSize(8);
        view.align(1000, 1000, 10, 10, 0);
        assertEquals(8, view.getX());
        assertEquals(8, view.getY());
    }
}
