/*
 * Opens the mode menu on a fresh handset and checks that entries 5 and 6 leave it open. It then
 * checks that entry 7 returns to the main menu with the marker on its first entry, and that entry
 * 4 starts level 0 through its opening wipe (scene 6).
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class ModeMenuTest {
    @Test
    public void storyAndTimeAttackStayShutUntilUnlocked() throws Exception {
        toMenu(null);
        select(0);
        assertEquals(4, num("MainCanvas", "menuBase"));
        select(5);
        select(6);
        assertEquals("greyed entries do nothing", 4, num("MainCanvas", "menuBase"));
        assertEquals(1, scene());
        select(7);
        assertEquals(0, num("MainCanvas", "menuBase"));
        assertEquals(0, num("MainCanvas", "menuIndex"));
        select(0);
        select(4);
        waitFor("the tutorial's opening wipe", () -> scene() == 6, 5000);
        assertEquals(0, num("GameState", "levelIndex"));
    }
}
