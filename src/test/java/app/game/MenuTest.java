package app.game;

import static app.Handset.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

public class MenuTest {
    /** The colour of the screen pixel at x, y. */
    static int pixel(int x, int y) throws Exception {
        Field emulator = app.Handset.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        J2SEMutableImage screen = (J2SEMutableImage) ((EmulatorContext) context.get(emulator.get(null)))
                .getDisplayComponent().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void upAndDownMoveTheMarkerAndWrapWhileTheKidAndAPolicemanWalk() throws Exception {
        toMenu(null);
        int marker = ImageIO.read(MenuTest.class.getResource("/res/s2.png")).getRGB(0, 0) & 0xFFFFFF;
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
