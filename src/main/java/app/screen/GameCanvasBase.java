/*
 * Abstract full-screen canvas base over FullCanvas that adds no members.
 */
package app.screen;

import com.nokia.mid.ui.FullCanvas;

public abstract class GameCanvasBase extends FullCanvas {

    public GameCanvasBase() {
    }
}
