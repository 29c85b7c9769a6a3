/*
 * Starts on an empty handset, wraps the menu marker up to Exit and checks that choosing it writes
 * the save record, ends the MIDlet and clears the game static.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitSavesProgressAndEndsTheMidlet() throws Exception {
        toMenu(null);
        assertNull("a new handset has nothing saved", record("XKID"));
        tap(UP);
        assertEquals("Up wraps to Exit", 3, num("MainCanvas", "menuIndex"));
        // Press and release are sent without tap, because tap waits for a frame after the release
        // and none may come once the MIDlet has ended.
        press(FIRE);
        release(FIRE);
        waitFor("the MIDlet to end", () -> !midlet().equals("app.game.XKidApp"), 10000);
        assertArrayEquals(new byte[] {0, 1, 0, 0}, record("XKID"));
        assertNull(get("XKidApp", "game"));
    }
}
