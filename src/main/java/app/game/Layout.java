/*
 * Holds the game's screen size and layout measurements as static fields, so callers read them as
 * Layout.x without needing an instance. The four final widths are compile-time constants. The
 * other values are set in the static initializer the first time the class is used, which happens
 * before MainCanvas.start receives screenWidth and screenHeight.
 */
package app.game;

public class Layout {
    public static final int panelWidth = 80;
    public static final int lineWidth = 6;
    public static final int sideMargin = 9;
    public static final int dividerWidth = 7;
    public static int panelHeight;
    public static byte alpha;
    public static int textSize;
    public static int fontSize;
    public static int rowHeight;
    public static int topMargin;
    /**
     * This is the only non-final field that gets its value at its declaration rather than in the
     * static block.
     */
    public static int speedLimitDefault = 150;
    public static int screenWidth;
    public static int screenHeight;
    public static int wipeWidth;
    public static boolean soundEnabled;
    public static int gapSmall;
    public static int iconSize;
    public static int buttonWidth;
    public static int boardOffsetY;
    public static int boardOffsetX;
    public static int headerHeight;
    public static int maxScore;

    static {
        // screenWidth and screenHeight are passed to MainCanvas.start at launch.
        screenWidth = 176;
        screenHeight = 208;
        wipeWidth = 176;
        panelHeight = 47;
        topMargin = 17;
        buttonWidth = 80;
        gapSmall = 10;
        iconSize = 14;
        headerHeight = 55;
        boardOffsetY = 17;
        boardOffsetX = 35;
        rowHeight = 20;
        maxScore = 110;
        fontSize = 35;
        textSize = 14;
        soundEnabled = true;
        alpha = 40;
    }

    /**
     * Every field is static, so an instance carries no state of its own.
     */
    public Layout() {
    }
}
