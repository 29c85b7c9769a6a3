/*
 * MIDlet entry point that starts the splash screen and then builds and starts the main game
 * canvas. startApp runs its setup once, stores the instance and display, and starts a thread on
 * run. run blocks in the splash screen's run until the splash frames and the trial check finish.
 * It then loads the save, constructs MainCanvas and starts it at the Layout screen size. exit
 * saves progress and closes the save store before notifying destruction.
 */
package app.game;

import app.screen.ScreenSwitcher;

import app.ui.splash.SplashScreen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class XKidApp extends MIDlet implements Runnable, ScreenSwitcher {
    public static XKidApp instance = null;
    public static Layout gameData;
    public static Display display = null;
    public static MainCanvas game = null;
    /**
     * Set true while run builds the game, so pauseApp skips game.hideNotify until the canvas
     * exists. If loading throws, it stays true.
     */
    public static boolean loading = false;

    public XKidApp() {
    }

    public void onProgress(int value) {
    }

    // No other screen and no purchase path: a refused trial ends the MIDlet.
    public int SwitchBack(int screen) {
        return 0;
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void exit() {
        game = null;
        MainCanvas.saveProgress();
        MainCanvas.closeSaveStore();
        game = null;
        display.setCurrent(null);
        this.notifyDestroyed();
        instance = null;
        display = null;
    }

    protected void pauseApp() {
        if (!loading) {
            game.hideNotify();
        }

    }

    public void run() {
        try {
            if (game == null) {
                loading = true;
                // Because storedDay 1 has the high bit clear, a new store records one use. The
                // first launch counts it down to 0 and passes. A later launch reads 0, and the
                // splash screen ends the MIDlet because SwitchBack returns 0.
                SplashScreen splash = new SplashScreen(this, this, 1, "试用版一次");
                display.setCurrent(splash);
                splash.run();

                try {
                    gameData = new Layout();
                    MainCanvas.loadSave();
                    game = new MainCanvas();
                    GameState.paused = false;
                    loading = false;
                } catch (Exception e) {
                    ;
                }

                try {
                    // If loading threw above, game may still be null here, and the resulting
                    // exception is caught and ignored.
                    game.start(display, Layout.screenWidth, Layout.screenHeight);
                } catch (Exception e) {
                    ;
                }
            }
        } catch (Exception e) {
            ;
        }

    }

    protected void startApp() throws MIDletStateChangeException {
        try {
            if (display == null) {
                // display doubles as a run-once flag: a resume after pauseApp finds it set and
                // starts no second thread.
                instance = this;
                display = Display.getDisplay(this);
                (new Thread(this)).start();
            }
        } catch (Exception e) {
            ;
        }

    }
}
