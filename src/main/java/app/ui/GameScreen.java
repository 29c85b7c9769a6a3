/*
 * Runs a game loop on a canvas. Input callbacks pack key and pointer events into ints on an
 * EventQueue. start then loops: it pumps that queue into handleEvent, calls tick, and sleeps to
 * keep the rate set by setFps. Subclasses supply tick, handleEvent and the pause and stop hooks,
 * and may override loadResources, which start calls before showing the screen. Static helpers
 * cover images, rectangle overlap, clamping, random numbers and key mapping.
 */
package app.ui;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import app.screen.GameCanvasBase;

public abstract class GameScreen extends GameCanvasBase implements EventHandler {

	public Display display;
	protected EventQueue eventQueue;
	protected int fps;
	protected int frameDelay;
	protected int measuredFps;
	protected boolean stopped;
	public int width;
	public int height;

	protected int[][] keyMap;
	protected int[] keyCodes;

	public static final Random random = new Random(System.currentTimeMillis());

	public static final int ACTION_A = 101;
	public static final int ACTION_B = 102;

	protected void loadResources() throws IOException {
	}

	public void stop() {
		stopped = true;
	}

	// Type in bits 0-7, x in bits 8-19, y in bits 20-31
	public int packEvent(int type, int x, int y) {
		return type & 0xFF | (x & 0xfff) << 8 | (y & 0xfff) << 20;
	}

	public void setFps(int fps) {
		this.fps = fps;
		// The rate is in thousandths of a frame a second: 7000 gives 142 ms. A negative fps uses a
		// delay of 10 and also skips tick. An fps of 0 means no wait between frames.
		frameDelay = fps < 0 ? 10 : (fps == 0 ? 0 : 1000000 / fps);
	}

	public int getFps() {
		return fps;
	}

	public int getMeasuredFps() {
		return measuredFps;
	}

	protected final void pumpEvents() {
		int eventData;
		while (!stopped && (eventData = eventQueue.poll()) != 0) {
			// Unpacking sign-extends both coordinates, so key -1, packed as 0xFFF, comes back as
			// -1; values stay exact only from -2048 to 2047. Event types are 1 to 5, so no event
			// packs to 0.
			handleEvent(eventData & 0xff, eventData << 12 >> 20, eventData >> 20, this);
		}
	}

	public void start(Display screenRef, int screenW, int screenH) throws IOException {
		width = screenW;
		height = screenH;
		eventQueue = new EventQueue(16);
		loadResources();

		screenRef.setCurrent(this);

		long frameStart = System.currentTimeMillis();
		long lastSecond = frameStart;
		int frameCountThisSecond = 0;

		// With a negative fps, tick is skipped but events are still handled on each pass.
		while (!stopped) {
			pumpEvents();
			if (fps >= 0) {
				tick(frameStart);
				frameCountThisSecond++;
			}

			long now = System.currentTimeMillis();
			if (now - lastSecond >= 1000L) {
				measuredFps = frameCountThisSecond;
				frameCountThisSecond = 0;
				lastSecond = now;
			}

			// The sleep is clamped between 0 and frameDelay. For example, with frameDelay 142 and
			// 30 ms spent, it sleeps 112 ms as 50, 50 and 12, pumping events after each 50.
			int sleepTime = frameDelay - (int) (now - frameStart);
			if (sleepTime < 0) {
				sleepTime = 0;
			} else if (sleepTime > frameDelay) {
				sleepTime = frameDelay;
			}

			// frameStart becomes the expected wake time, and tick receives it on the next pass.
			frameStart = now + sleepTime;

			// Sleep in slices so events keep being handled
			while (sleepTime > 50) {
				sleep(50);
				sleepTime -= 50;
				pumpEvents();
			}
			sleep(sleepTime);
		}
	}

	protected abstract void tick(long timeMs);

	protected void keyPressed(int key) {
		eventQueue.offer(packEvent(1, key, 0));
	}

	protected void keyReleased(int key) {
		eventQueue.offer(packEvent(2, key, 0));
	}

	protected void pointerPressed(int screenX, int screenY) {
		eventQueue.offer(packEvent(3, screenX, screenY));
	}

	protected void pointerDragged(int screenX, int screenY) {
		eventQueue.offer(packEvent(5, screenX, screenY));
	}

	protected void pointerReleased(int screenX, int screenY) {
		eventQueue.offer(packEvent(4, screenX, screenY));
	}

	public abstract void onPause();

	public abstract boolean isRunning();

	public abstract void onStop();

	protected void hideNotify() {
		// Pauses only while the game is running, once the canvas is hidden.
		if (isRunning()) {
			onPause();
		}
	}

	public abstract int handleEvent(int type, int param2, int param3, Object source);

	public static final void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	public static final Image loadImage(String imagePath) {
		try {
			// Names without a leading slash are looked up under /res/. On failure it prints the
			// name and returns null.
			if (imagePath.charAt(0) != '/') {
				imagePath = "/res/" + imagePath;
			}
			return Image.createImage(imagePath);
		} catch (IOException e) {
			System.out.println("Can't load image " + '\"' + imagePath + '\"');
			return null;
		}
	}

	public static final boolean rectsOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// Edges that only touch do not count: a at x 0 with width 10 and b at x 10 give 10 > 10,
		// which is false.
		return ax + aw > bx && bx + bw > ax && ay + ah > by && by + bh > ay;
	}

	public static final int min(int a, int b) {
		return a < b ? a : b;
	}

	public static final int max(int a, int b) {
		return a > b ? a : b;
	}

	public static final int abs(int v) {
		return v > 0 ? v : -v;
	}

	public static final int clampRange(int value, int delta, int min, int max) {
		// value + delta is held within [min, max]; for example, (8, 5, 0, 10) gives 10.
		return max(min, min(value + delta, max));
	}

	public static final int randomBetween(int min, int max) {
		if (min == max) return min;
		// For min < max the result lies in [min, max); for example, (3, 7) gives 3 to 6. The mask
		// clears the sign bit so the remainder is never negative.
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min);
	}

	public final void setKeyMap(int[][] map, int[] codes) {
		keyMap = map;
		keyCodes = codes;
	}

	// Looks the key up in the map; negative keys are retried once as their game action
	public int mapKey(int key) {
		if (keyMap == null || keyCodes == null) {
			return key;
		}
		boolean canRetry = true;
		int gameAction = getGameAction(key);

		while (true) {
			// Each row lists key codes by column. A match in column j returns keyCodes[j], and
			// zero slots never match.
			for (int i = 0; i < keyMap.length; i++) {
				int[] keys = keyMap[i];
				for (int j = 0; j < keys.length; j++) {
					if (keys[j] != 0 && keys[j] == key) {
						return keyCodes[j];
					}
				}
			}
			if (!canRetry || key > 0) {
				return key;
			}
			canRetry = false;
			// Only a positive game action is searched; otherwise the key is returned as given.
			if (gameAction <= 0) {
				return key;
			}
			key = gameAction;
		}
	}
}
