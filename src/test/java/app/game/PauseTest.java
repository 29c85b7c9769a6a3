/*
 * Starts level 1 with the story's New game and toggles pause with the right soft key, checking
 * that it holds the kid. It then pauses through the handset, resumes through showNotify, and
 * leaves play with the left soft key.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void softKeysAndTheHandsetPauseFreezeAndLeavePlay() throws Exception {
        toMenu(new byte[] {0, 1, 0, 1});
        story(32, 1);
        tap(SOFT_RIGHT);
        assertTrue(flag("GameState", "paused"));
        int x = x("cursor");
        press(RIGHT);
        frames(4);
        release(RIGHT);
        assertEquals("paused play holds the kid", x, x("cursor"));
        tap(SOFT_RIGHT);
        assertFalse(flag("GameState", "paused"));
        hold(RIGHT, () -> x("cursor") > x);

        MIDletBridge.getMIDletAccess().pauseApp();
        int frame = num("MainCanvas", "frameCounter");
        Thread.sleep(1000);
        assertEquals("the handset's pause freezes the game", frame, num("MainCanvas", "frameCounter"));
        // Play resumes through the canvas's showNotify, called directly, and two frames then show
        // the game running again.
        call(game(), "showNotify");
        frames(2);

        tap(SOFT_LEFT);
        assertEquals(1, scene());
    }
}
