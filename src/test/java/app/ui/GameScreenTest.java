/*
 * Tests the game screen's input path and its key mapping. A minimal screen subclass records each
 * event it is handed, so that the key and pointer calls can be compared with what pumpEvents
 * delivers from the queue.
 */
package app.ui;

import static app.Handset.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    @BeforeClass
    public static void start() throws Exception {
        toMenu(null);
    }

    static class Screen extends GameScreen {
        List<String> events = new ArrayList<>();

        Screen() {
            // Four places, exactly as many as the events the queue test pushes before pumping.
            eventQueue = new EventQueue(4);
        }

        protected void tick(long timeMs) {
        }

        protected void paint(Graphics g) {
        }

        public void onPause() {
        }

        public boolean isRunning() {
            return true;
        }

        public void onStop() {
        }

        public int handleEvent(int type, int a, int b, Object source) {
            events.add(type + ":" + a + "," + b);
            return 0;
        }
    }

    @Test
    public void keysAndPointerPlacesComeBackFromTheQueueInTwelveBits() {
        Screen screen = new Screen();
        screen.keyPressed(-7);
        screen.keyReleased(53);
        // x 3000 does not fit in twelve signed bits and comes back as 3000 - 4096 = -1096, while y
        // 100 fits unchanged.
        screen.pointerPressed(3000, 100);
        screen.pointerDragged(-1, 2047);
        screen.pumpEvents();
        assertEquals(Arrays.asList("1:-7,0", "2:53,0", "3:-1096,100", "5:-1,2047"), screen.events);
    }

    @Test
    public void theGameMapsKeysAndGameActionsToItsOwnCodes() {
        // Each pair is an input key and the game code expected for it; '5' and FIRE both give 101,
        // and NONE maps to itself.
        int[][] keys = {{'5', 101}, {'8', 6}, {SOFT_RIGHT, 102}, {SOFT_LEFT, 103}, {UP, 1}, {FIRE, 101}, {NONE, NONE}};
        for (int[] key : keys) {
            assertEquals("key " + key[0], key[1], call(game(), "mapKey", key[0]));
        }
    }
}
