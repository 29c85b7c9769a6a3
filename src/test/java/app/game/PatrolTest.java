/*
 * Continues the story at level 2 from a save and draws the police through the door. It then checks
 * that the patrol enters with its alert and catches the kid walking on the ground floor, which
 * ends the run.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PatrolTest {
    @Test
    public void thePatrolComesInWithItsAlertAndCatchesAKidOnTheGround() throws Exception {
        toMenu(new byte[] {0, 2, 0, 1});
        story(33, 2);
        Object police = ((Object[]) get("GameState", "units"))[0];
        upThroughDoor();
        walkTo(RIGHT, 18);
        waitFor("the police to follow through the door", () -> (Integer) get(police, "state") >= 4, 60000);
        hold(DOWN, () -> y("cursor") == 124);
        // The patrol's x must be below 380 << 2, which is 1520.
        assertTrue("it comes in from the right", x("patrol") < 380 << 2);
        waitFor("the alert", () -> flag("GameState", "alertShown"), 60000);
        assertEquals(1, num("MainCanvas", "alertMode"));
        hold(RIGHT, () -> num("Player", "frozen") == 1);
        assertTrue("the patrol caught the kid", Math.abs(x("patrol") - x("cursor")) < 20);
        waitFor("the run to end in the menu", () -> scene() == 1, 20000);
    }
}
