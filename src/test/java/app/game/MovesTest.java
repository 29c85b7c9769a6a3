/*
 * Plays the tutorial level from its start and drives the kid's moves one by one, each time waiting
 * on the GameState fields that the move changes.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MovesTest {
    @Test
    public void theKidIdlesCrouchesSlidesHopsClimbsAndUsesDoors() throws Exception {
        toMenu(null);
        select(0);
        select(4);
        play(0);
        dismissHint();
        waitFor("the idle animation", () -> (Integer) get(get("GameState", "cursor"), "sequenceIndex") == 15, 15000);
        // Right is held for 16 frames, longer than hold's 12, so letting go makes the kid crouch
        // (state 12).
        press(RIGHT);
        frames(16);
        release(RIGHT);
        waitFor("a crouch after a long hold", () -> num("GameState", "state") == 12, 2000);
        waitFor("the crouch to end", () -> dismissHint() || num("GameState", "state") == 1, 5000);

        // Fire on cell type 11 slides the kid down to y 124 and more than 90 pixels to the right.
        walkTo(RIGHT, 11);
        int x = x("cursor");
        press(FIRE);
        waitFor("the slide down", () -> y("cursor") == 124, 10000);
        release(FIRE);
        assertTrue(x("cursor") > x + 90);

        walkTo(RIGHT, 10);
        x = x("cursor");
        tap(FIRE);
        waitFor("the hop", () -> num("GameState", "state") == 1, 5000);
        assertTrue("the hop clears the obstacle", x("cursor") > x + 30 && y("cursor") == 124);

        // Cells of types 16 and 17 are climbed with Up and Down between the floors at y 124 and y
        // 22.
        walkTo(RIGHT, 16);
        hold(UP, () -> y("cursor") == 22);
        hold(DOWN, () -> y("cursor") == 124);
        walkTo(RIGHT, 17);
        hold(UP, () -> y("cursor") == 22);
        walkTo(LEFT, 16);
        hold(DOWN, () -> y("cursor") == 124);

        // Up on the door cell (type 8) carries the kid to 300, 22, the target held in the
        // tutorial's door record.
        walkTo(RIGHT, 8);
        tap(UP);
        waitFor("the door to carry the kid to its target", () -> x("cursor") == 300 && y("cursor") == 22
                && num("GameState", "state") == 1, 10000);
    }
}
