package app.screen;

/**
 * Told when the splash's trial check refuses the launch; a result of 0 lets the MIDlet end.
 */
public interface ScreenSwitcher {
    int SwitchBack(int screen);
}
