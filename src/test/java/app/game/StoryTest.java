/*
 * Enters the story menu, backs out and comes in again, then starts level 1 with New game. It
 * clears the level by taking three goods and filling the slot, and lets the police end the run on
 * level 2.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest {
    static final byte[] TUTORIAL_DONE = {0, 1, 0, 1};

    @Test
    public void newGameClearsLevelOneThenPoliceCatchTheKid() throws Exception {
        toMenu(TUTORIAL_DONE);
        select(0);
        select(5);
        assertEquals("story opens its own menu", 32, num("MainCanvas", "menuBase"));
        select(34);
        assertEquals("its Back returns to the mode menu", 4, num("MainCanvas", "menuBase"));
        select(5);
        select(32);
        play(1);
        Object police = ((Object[]) get("GameState", "units"))[0];
        int start = (Integer) call(police, "getX");
        upThroughDoor();
        assertTrue("the police walk towards the kid", (Integer) call(police, "getX") < start);
        take();
        walkTo(RIGHT, 3);
        take();
        walkTo(RIGHT, 6);
        take();
        walkTo(RIGHT, 13);
        drop();
        play(2);
        // savedMaxStage is 2 as soon as level 2 starts, and it stays 2 after the catch ends the
        // run.
        assertEquals(2, num("MainCanvas", "savedMaxStage"));
        waitFor("the police to catch the kid", () -> num("Player", "frozen") == 1, 60000);
        waitFor("the run to end in the menu", () -> scene() == 1, 20000);
        assertEquals(2, num("MainCanvas", "savedMaxStage"));
    }
}
