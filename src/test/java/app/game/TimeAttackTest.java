/*
 * Starts from a save at level 6 and checks that time attack is still shut. It clears level 6
 * through Continue, which sets savedFlagA and returns to the story menu. It then starts time
 * attack on level 1 and waits for its timer to run out.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TimeAttackTest {
    static final byte[] AT_LEVEL_SIX = {0, 6, 0, 1};

    @Test
    public void clearingLevelSixOpensTimeAttackWhichEndsWhenTimeIsUp() throws Exception {
        toMenu(AT_LEVEL_SIX);
        select(0);
        // Choosing entry 6 while it is shut leaves gameMode at 0 and the menu scene showing.
        select(6);
        assertEquals("time attack is greyed", 0, num("GameState", "gameMode"));
        assertEquals(1, scene());
        select(5);
        select(33);
        play(6);
        upThroughDoor();
        take();
        walkTo(LEFT, 1);
        take();
        walkTo(LEFT, 5);
        take();
        walkTo(LEFT, 13);
        drop();
        waitFor("the menu after level 6", () -> scene() == 1, 30000);
        assertEquals(1, num("MainCanvas", "savedFlagA"));
        assertEquals("the run ends in the story menu", 33, num("MainCanvas", "menuIndex"));
        select(34);
        select(6);
        play(1);
        assertEquals(2, num("GameState", "gameMode"));
        // play() lets a few frames pass before the timer is read, so the check accepts any value
        // from 491 to 500.
        int time = num("GameState", "timeLeft");
        assertTrue(time <= 500 && time > 490);
        Object police = ((Object[]) get("GameState", "units"))[0];
        upThroughDoor();
        walkTo(RIGHT, 18);
        waitFor("the police to go through the door", () -> (Integer) get(police, "state") >= 4, 60000);
        hold(DOWN, () -> y("cursor") == 124);
        // The kid waits on the ground floor while the timer runs. At 60 it is still free, and only
        // when timeLeft reaches 0 is it frozen.
        waitFor("the timer to run low", () -> num("GameState", "timeLeft") == 60, 600000);
        assertEquals(0, num("Player", "frozen"));
        waitFor("time up", () -> num("GameState", "timeLeft") == 0 && num("Player", "frozen") == 1, 120000);
        waitFor("the run to end in the menu", () -> scene() == 1, 20000);
    }
}
