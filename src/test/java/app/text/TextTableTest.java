/*
 * Loads a text table from the tests' own resource file through the MIDlet's class loader. It
 * checks how header lines, rows and escaped line breaks are split.
 */
package app.text;

import static app.Handset.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.classloader.MIDletClassLoader;

public class TextTableTest {
    static Class<?> type;

    @BeforeClass
    public static void start() throws Exception {
        launch(null);
        type = type("app.text.TextTable");
        // The MIDlet's class loader serves its resources; let it see the tests' too.
        ((MIDletClassLoader) type.getClassLoader()).addURL(TextTableTest.class.getResource("/"));
    }

    @Test
    public void headerLinesAreSetApartAndRowsCountFromThem() throws Exception {
        Object table = type.getConstructor().newInstance();
        // With 2 header lines and row 1 asked for, lines holds the two headers and the result is
        // the second row after them, {c, d}.
        String[] row = (String[]) call(table, "loadLines", "/table.txt", 2, 1);
        assertArrayEquals(new String[] {"first header", "second"}, (String[]) get(table, "lines"));
        assertArrayEquals(new String[] {"c", "d"}, row);
    }

    @Test
    public void anEscapedNewLineBecomesALineBreakAndTheNextLineStillReadsWhole() throws Exception {
        Object table = type.getConstructor().newInstance();
        // Row 0 reads {one\ntwo, b}: the file's escaped new line becomes a real line break.
        // selectLine(1) afterwards still finds the later row whole.
        call(table, "loadLines", "/table.txt", 2, 0);
        assertArrayEquals(new String[] {"one\ntwo", "b"}, (String[]) get(table, "entries"));
        call(table, "selectLine", 1);
        assertArrayEquals("a later row", new String[] {"c", "d"}, (String[]) get(table, "entries"));
    }
}
