/*
 * Checks that events leave in arrival order, a full queue refuses the newest event, and an empty
 * one polls as 0.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class EventQueueTest {
    @Test
    public void aFullQueueDropsTheNewEventAndAnEmptyOneReadsZero() {
        EventQueue queue = new EventQueue(2);
        assertTrue(queue.offer(7));
        assertTrue(queue.offer(8));
        assertFalse(queue.offer(9));
        assertEquals(7, queue.poll());
        assertTrue("the freed place is used again", queue.offer(10));
        assertEquals(8, queue.poll());
        assertEquals(10, queue.poll());
        assertEquals(0, queue.poll());
    }

    @Test
    public void noCapacityMeansSixteen() {
        // A capacity of 0 gives sixteen places: 1 to 16 fit, and 17 is refused.
        EventQueue queue = new EventQueue(0);
        for (int i = 1; i <= 16; i++) {
            assertTrue(queue.offer(i));
        }
        assertFalse(queue.offer(17));
    }
}
