/*
 * Plays the tutorial from a fresh handset to its end: the kid takes three goods, slides, hops and
 * fills the slot. The run then passes the closing wipe (scene 3) and the result (scene 7) back to
 * the menu, with savedFlagB set to 1.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest {
    @Test
    public void tutorialIsPlayedToTheEndAndUnlocksStory() throws Exception {
        toMenu(null);
        // Two Fires choose the main menu's first entry, then the mode menu entry the marker starts
        // on, which begins the tutorial.
        tap(FIRE);
        tap(FIRE);
        waitFor("the opening wipe", () -> scene() == 6, 5000);
        play(0);
        assertEquals(22, y("cursor"));
        waitFor("the opening hint", () -> flag("GameState", "paused"), 5000);
        press(RIGHT);
        frames(3);
        release(RIGHT);
        // The opening hint box keeps the kid at x 20 despite Right. The hint's colour is read at
        // both ends of the box at y 92.
        assertEquals("a hint box holds play", 20, x("cursor"));
        assertEquals("the box lies whole on the screen", 0xFCE75A, pixel(36, 92));
        assertEquals(0xFCE75A, pixel(140, 92));
        dismissHint();
        walkTo(RIGHT, 6);
        take();
        // The can image is flat, so its corner pixel gives the colour that the held goods show at
        // 36, 5.
        int goods = colour("/res/can.png");
        waitFor("the held goods to slide into view", () -> pixel(36, 5) == goods, 5000);
        walkTo(RIGHT, 11);
        press(FIRE);
        waitFor("the slide down", () -> y("cursor") == 124, 10000);
        release(FIRE);
        walkTo(RIGHT, 10);
        tap(FIRE);
        waitFor("the hop", () -> num("GameState", "state") == 1, 5000);
        assertTrue("the hop clears the obstacle", num("GameState", "cellType") != 10);
        walkTo(RIGHT, 3);
        take();
        walkTo(RIGHT, 5);
        take();
        assertEquals(3, num("GameState", "slotState"));
        walkTo(RIGHT, 13);
        drop();
        assertEquals(0, held());
        waitFor("the closing wipe", () -> scene() == 3, 20000);
        waitFor("the result", () -> scene() == 7, 10000);
        waitFor("the menu", () -> scene() == 1, 10000);
        assertEquals(1, num("MainCanvas", "savedFlagB"));
    }
}
