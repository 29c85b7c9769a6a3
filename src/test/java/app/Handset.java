package app;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs XKidApp in a headless MicroEmulator with record stores in memory, presses its keys and
 * reads the game's statics through the MIDlet's own class loader.
 */
public final class Handset {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** A key the game maps to nothing: it only closes a tutorial hint box. */
    public static final int NONE = 48;

    private static Common emulator;
    private static ClassLoader loader;

    /** Launches the MIDlet; save, if given, is the "XKID" record a former run left behind. */
    public static void launch(byte[] save) throws Exception {
        if (emulator == null) {
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "app.game.XKidApp")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            if (save != null) {
                RecordStore store = emulator.getRecordStoreManager().openRecordStore("XKID", true);
                store.addRecord(save, 0, save.length);
                store.closeRecordStore();
            }
        }
        emulator.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        loader = midlet.getClass().getClassLoader();
    }

    /** Launches and waits, through the splash and the trial check, for the main menu. */
    public static void toMenu(byte[] save) throws Exception {
        launch(save);
        awaitMenu();
    }

    /** Waits for the main menu to be shown and to take keys. */
    public static void awaitMenu() {
        waitFor("the main menu", () -> game() != null && scene() == 1 && shown() == game(), 20000);
        frames(1);
    }

    /** Waits for play to begin on a level: its opening wipe is over and the kid has looked around. */
    public static void play(int level) {
        waitFor("play on level " + level, () -> num("GameState", "levelIndex") == level && scene() == 4, 30000);
        frames(2);
    }

    /** The running MIDlet's class name, or the launcher's once the MIDlet has ended. */
    public static String midlet() {
        return MIDletBridge.getCurrentMIDlet().getClass().getName();
    }

    public static Object shown() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Record 1 of a record store, or null when the store has none. */
    public static byte[] record(String store) throws Exception {
        RecordStore rs = emulator.getRecordStoreManager().openRecordStore(store, false);
        return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
    }

    /** The colour of the screen's pixel at x, y. */
    public static int pixel(int x, int y) {
        try {
            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            J2SEMutableImage screen = (J2SEMutableImage) ((EmulatorContext) context.get(emulator))
                    .getDisplayComponent().getDisplayImage();
            return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The colour of a flat placeholder image. */
    public static int colour(String image) throws Exception {
        return ImageIO.read(Handset.class.getResource(image)).getRGB(0, 0) & 0xFFFFFF;
    }

    /** From the main menu: Start, Story, then New game (32) or Continue (33); waits for play. */
    public static void story(int entry, int level) {
        select(0);
        select(5);
        select(entry);
        play(level);
    }

    /** Up at a door, then let go: the kid is carried to the upper floor. */
    public static void upThroughDoor() {
        tap(UP);
        waitFor("the door to carry the kid up", () -> y("cursor") == 22 && num("GameState", "state") == 1, 10000);
    }

    /** Moves the menu marker to an entry of the menu that is open and selects it. */
    public static void select(int index) {
        while (num("MainCanvas", "menuIndex") != index) {
            tap(num("MainCanvas", "menuIndex") < index ? DOWN : UP);
        }
        tap(FIRE);
    }

    public static Object game() {
        return get("XKidApp", "game");
    }

    public static int scene() {
        return num("GameState", "phase");
    }

    public static Class<?> type(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "app.game." + name : name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field: static when owner is a type name, else the object's own. */
    public static Object get(Object owner, String field) {
        Class<?> c = owner instanceof String ? type((String) owner) : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(owner instanceof String ? null : owner);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException(field);
    }

    public static int num(Object type, String field) {
        return ((Number) get(type, field)).intValue();
    }

    public static boolean flag(Object type, String field) {
        return (Boolean) get(type, field);
    }

    /** Calls a public method of the game; target is the object, or a type name for a static one. */
    public static Object call(Object target, String method, Object... args) {
        Class<?> owner = target instanceof String ? type((String) target) : target.getClass();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(method);
    }

    public static int x(String field) {
        return (Integer) call(get("GameState", field), "getX");
    }

    public static int y(String field) {
        return (Integer) call(get("GameState", field), "getY");
    }

    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    public static void release(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Presses and releases a key once the game has taken the frame that is running. */
    public static void tap(int key) {
        press(key);
        frames(1);
        release(key);
        frames(1);
    }

    /** Waits for n more game frames. */
    public static void frames(int n) {
        int end = num("MainCanvas", "frameCounter") + n;
        waitFor(n + " frames", () -> num("MainCanvas", "frameCounter") >= end, 5000 + n * 500L);
    }

    /** Closes a tutorial hint box once it takes keys (7 frames after it opened). */
    public static boolean dismissHint() {
        if (num("GameState", "levelIndex") != 0 || !flag("GameState", "paused") || scene() != 4) {
            return false;
        }
        waitFor("the hint box to take keys",
                () -> num("MainCanvas", "frameCounter") - num("GameState", "lastBlinkTick") > 7, 5000);
        tap(NONE);
        return true;
    }

    /**
     * Holds a key until the kid stands where done says, closing hint boxes on the way. A side key
     * is let go every 12 frames, so that no crouch follows.
     */
    public static void hold(int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            press(key);
            int stop = num("MainCanvas", "frameCounter") + 12;
            waitFor("the kid to get there", () -> dismissHint() || done.getAsBoolean()
                    || num("MainCanvas", "frameCounter") >= stop, 10000);
            release(key);
            frames(1);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the kid did not get there");
            }
        }
    }

    public static int held() {
        int n = 0;
        for (int kind : (int[]) get("GameState", "heldItems")) {
            n += kind != 0 ? 1 : 0;
        }
        return n;
    }

    /** Holds Fire on goods until a hand takes them. */
    public static void take() {
        int before = held();
        press(FIRE);
        waitFor("the goods to be taken", () -> dismissHint() || held() > before, 10000);
        release(FIRE);
        frames(1);
        dismissHint();
    }

    /** Holds Fire at the marked slot until it is filled. */
    public static void drop() {
        dismissHint();
        int before = num("GameState", "filledSlots");
        press(FIRE);
        waitFor("the slot to be filled", () -> num("GameState", "filledSlots") > before, 15000);
        release(FIRE);
    }

    /** Walks with key until the kid stands on a cell of that type. */
    public static void walkTo(int key, int cell) {
        hold(key, () -> num("GameState", "cellType") == cell && num("GameState", "state") == 1);
        dismissHint();
    }

    public static void waitFor(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
