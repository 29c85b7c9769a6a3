/*
 * Abstract full-screen canvas base over FullCanvas with no members of its own; SplashScreen
 * extends it.
 */
package app.screen;

import com.nokia.mid.ui.FullCanvas;

public abstract class BaseCanvas extends FullCanvas {
    public BaseCanvas() {}
}
