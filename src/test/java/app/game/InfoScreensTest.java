/*
 * Opens Help and About from the main menu and checks the page breaks each screen keeps for its
 * text. It also checks paging, and that the left soft key leads back to the menu (scene 1), where
 * the next test starts.
 */
package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class InfoScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        toMenu(null);
    }

    @Test
    public void helpShowsItsTextInPagesAndGoesBack() {
        select(1);
        assertEquals(8, scene());
        String help = ((String[]) get("MainCanvas", "texts"))[25];
        int[] lines = (int[]) get("MainCanvas", "pageBreaks");
        assertTrue("more lines than a page holds", lines.length > 14);
        assertEquals("How to play:", help.substring(lines[0], lines[1]));
        // pageIndex counts lines. One Down moves it by a page of 14 lines, a second Down cannot go
        // past the last page, and Up returns to 0.
        tap(DOWN);
        assertEquals(14, num("MainCanvas", "pageIndex"));
        tap(DOWN);
        assertEquals("the last page", 14, num("MainCanvas", "pageIndex"));
        tap(UP);
        assertEquals(0, num("MainCanvas", "pageIndex"));
        tap(SOFT_LEFT);
        assertEquals(1, scene());
    }

    @Test
    public void aboutShowsItsTextAndGoesBack() {
        select(2);
        assertEquals(9, scene());
        String about = ((String[]) get("MainCanvas", "texts"))[36];
        int[] lines = (int[]) get("MainCanvas", "singlePageBreaks");
        assertEquals(10, lines.length);
        assertEquals("XKid 1.0", about.substring(lines[2], lines[3]));
        tap(SOFT_LEFT);
        assertEquals(1, scene());
    }
}
