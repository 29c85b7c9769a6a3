package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void upAndDownMoveTheMarkerAndWrapWhileTheKidAndAPolicemanWalk() throws Exception {
        toMenu(null);
        int marker = colour("/res/s2.png");
        Object policeman = call(get("GameState", "world"), "getChild", 1);
        int kidX = x("cursor");
        int policeX = (Integer) call(policeman, "getX");
        int[] keys = {DOWN, DOWN, DOWN, DOWN, UP};
        int[] entries = {1, 2, 3, 0, 3};
        for (int i = 0; i < keys.length; i++) {
            tap(keys[i]);
            assertEquals(entries[i], num("MainCanvas", "menuIndex"));
            frames(4);
            for (int row = 0; row < 4; row++) {
                assertEquals("marker beside entry " + entries[i] + ", row " + row, row == entries[i],
                        pixel(20, 85 + row * 17) == marker);
            }
        }
        assertNotEquals(kidX, x("cursor"));
        assertNotEquals(policeX, call(policeman, "getX"));
    }
}
