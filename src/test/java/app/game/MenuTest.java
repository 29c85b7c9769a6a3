/*
 * Steps the main menu marker down through all four entries and back up, checking the drawn marker
 * by pixel colour. It then checks that the kid and the policeman walking over the menu have both
 * moved.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import java.util.stream.IntStream;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownMoveTheMarkerAndWrapWhileTheKidAndAPolicemanWalk() throws Exception {
        toMenu(null);
        int marker = colour("/res/s2.png");
        Object policeman = call(get("GameState", "world"), "getChild", 1);
        int kidX = x("cursor");
        int policeX = (Integer) call(policeman, "getX");
        // Four Downs from entry 0 go to 1, 2, 3 and wrap to 0; one Up then wraps back to 3. Marker
        // rows lie 17 pixels apart from y 85, at x 20.
        int[] keys = {DOWN, DOWN, DOWN, DOWN, UP};
        int[] entries = {1, 2, 3, 0, 3};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            int entry = entries[i];
            assertEquals(entry, num("MainCanvas", "menuIndex"));
            // The kid and the policeman walk over the menu; the marker shows whole once they are past.
            waitFor("the marker beside entry " + entry + " alone", () -> IntStream.range(0, 4)
                    .allMatch(row -> (row == entry) == (pixel(20, 85 + row * 17) == marker)), 15000);
        }
        assertNotEquals(kidX, x("cursor"));
        assertNotEquals(policeX, call(policeman, "getX"));
    }
}
