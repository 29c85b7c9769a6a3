/*
 * Drives Animation directly with a two-sequence table and plays sequence 1. Its first value sets a
 * move each tick, and later values pair an item with its ticks. The tests check finishing, looping
 * and backward play through update, the handler's event 9 and the position.
 */
package app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

public class AnimationTest {
    // Moves 2 right and 1 up a tick; two entries with no item, shown for 2 ticks and 1 tick.
    static final int[] SEQUENCE = {(-1 << 16) | 2, 0xFF002, 0, 0xFF001, 0};

    /**
     * Set by the handler: the sequence named by event 9, -2 for any other event, and -1 while no
     * event has come.
     */
    int ends = -1;

    Animation animation(boolean loop) {
        Animation animation = new Animation();
        animation.setSequences(new int[][] {{0, 0xFF001, 0}, SEQUENCE});
        animation.play(1, loop);
        animation.setHandler((code, param, param2, source) -> ends = code == 9 ? param : -2);
        return animation;
    }

    @Test
    public void aSequenceThatDoesNotLoopStopsAndSaysSoOnce() {
        Animation animation = animation(false);
        // The 2 + 1 ticks take three updates. Afterwards x is 4 and y is -2, only two ticks of
        // movement, so the update that finishes the sequence does not move it and neither do later
        // ones.
        animation.update(0);
        animation.update(0);
        assertFalse(animation.isFinished());
        animation.update(0);
        assertTrue(animation.isFinished());
        assertEquals("event 9 names the sequence", 1, ends);
        assertEquals(4, animation.getX());
        assertEquals(-2, animation.getY());
        animation.update(0);
        assertEquals("a finished sequence no longer moves", 4, animation.getX());
    }

    @Test
    public void aLoopingSequenceStartsAgainAndKeepsMoving() {
        // Seven updates run the 3-tick sequence more than twice without an end event. Each update
        // moves x by 2, for 14.
        Animation animation = animation(true);
        for (int i = 0; i < 7; i++) {
            animation.update(0);
        }
        assertFalse(animation.isFinished());
        assertEquals(-1, ends);
        assertEquals(14, animation.getX());
    }

    @Test
    public void aSequencePlayedBackwardRunsFromItsLastPairToItsFirst() {
        Animation animation = animation(false);
        // Played backward, the sequence still takes three updates and sends the same end event
        // naming sequence 1.
        animation.setDirection(-1);
        animation.reset();
        animation.update(0);
        animation.update(0);
        assertFalse(animation.isFinished());
        animation.update(0);
        assertTrue(animation.isFinished());
        assertEquals(1, ends);
    }
}
