/*
 * Follows a first launch through the four splash frames and the trial check to the menu. It then
 * exits, and launches again on the same in-memory record stores to see the trial check end the
 * second run.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void splashThenTheTrialAllowsOneLaunch() throws Exception {
        launch(null);
        waitFor("the splash", () -> shown() != null && shown().getClass().getName().endsWith("SplashScreen"), 10000);
        Object splash = shown();
        assertEquals("试用版一次", get(splash, "caption"));
        for (int frame = 1; frame <= 4; frame++) {
            int shownFrame = frame;
            waitFor("splash frame " + frame, () -> num(splash, "frameIndex") == shownFrame
                    && get(splash, "frameImage") != null, 5000);
            if (frame == 2) {
                // Waits for frame 2's wait to begin (tick 1) so that the key lands inside it. The
                // tick then jumping to 100 or more shows that the key cut the wait short.
                waitFor("the frame's wait to begin", () -> num(splash, "tick") == 1, 2000);
                press(NONE);
                release(NONE);
                waitFor("the key to cut the frame short", () -> num(splash, "tick") >= 100, 1000);
            }
        }
        awaitMenu();

        call(get("XKidApp", "instance"), "exit");
        assertFalse("exit() ends the MIDlet", midlet().equals("app.game.XKidApp"));
        assertArrayEquals("exit() saves progress", new byte[] {0, 1, 0, 0}, record("XKID"));

        launch(null);
        assertEquals("app.game.XKidApp", midlet());
        waitFor("the trial check to refuse the second launch", () -> !midlet().equals("app.game.XKidApp"), 20000);
        // The refused launch leaves {0, 0} in the tlg store, and the display no longer shows the
        // game canvas.
        assertArrayEquals(new byte[] {0, 0}, record("tlg"));
        assertNotSame(game(), shown());
    }
}
