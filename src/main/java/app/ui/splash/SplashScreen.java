/*
 * Shows up to four splash images, /l/0.png to /l/3.png, for about a second each, then checks a
 * trial limit kept in record store "tlg". isTrialExpired opens that store, or has saveRecord
 * create it, and passes it to checkExpiry. checkExpiry reads record 1, updates it through
 * saveRecord and closes the store. A key or pointer press cuts the current frame short.
 */
package app.ui.splash;

import app.screen.BaseCanvas;

import app.screen.ScreenSwitcher;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class SplashScreen extends BaseCanvas implements Runnable {
    private MIDlet midlet;
    private ScreenSwitcher switcher;
    private String caption;
    private int storedDay;
    public Image frameImage;
    public int frameIndex;
    public int tick;

    public SplashScreen(MIDlet midlet, ScreenSwitcher switcher, int storedDay, String caption) {
        this.frameIndex = 0;
        this.tick = 0;
        this.midlet = midlet;
        this.switcher = switcher;
        this.storedDay = storedDay;
        this.caption = caption;
    }

    public void run() {
        do {
            try {
                // frameIndex advances even when loading fails, so the outer loop always stops
                // after four attempts.
                this.frameImage = Image.createImage("/l/" + this.frameIndex++ + ".png");
            } catch (Exception e) {
                ;
            }

            if (this.frameImage != null) {
                this.repaint();
                this.serviceRepaints();
                this.tick = 0;
            }

            // After tick is reset to 0 this sleeps five times, about 1000 ms. If a frame failed to
            // load, tick keeps its old value and one 200 ms sleep follows. hideNotify setting tick
            // to 100 ends the wait after the current sleep.
            do {
                sleep(200);
            } while (++this.tick <= 4);

            // Clearing the image stops a failed next load from repainting the previous frame.
            this.frameImage = null;
        } while (this.frameIndex < 4);

        // The MIDlet is destroyed when the check returns false and the switcher is missing or
        // returns 0.
        if (!this.isTrialExpired() && (this.switcher == null || this.switcher.SwitchBack(-1) == 0)) {
            this.midlet.notifyDestroyed();
        }

    }

    /**
     * Returns true while the trial may still run. It returns false when the trial is used up or
     * past its day, or on a store error other than not-found.
     */
    private final boolean isTrialExpired() {
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore("tlg", false);
            return this.checkExpiry(store);
        } catch (RecordStoreNotFoundException e) {
            return this.checkExpiry(this.saveRecord(store));
        } catch (RecordStoreException e) {
            return false;
        }
    }

    private final boolean checkExpiry(RecordStore store) {
        // high bit set: the record holds a last allowed day, otherwise a remaining use count
        boolean valid = (this.storedDay & Integer.MIN_VALUE) != 0;

        try {
            byte[] record = store.getRecord(1);
            // The record is two bytes, low byte first, so {0x2C, 0x01} reads as 300.
            this.storedDay = record[0] & 255 | record[1] << 8;
            if (this.storedDay == 0) {
                return false;
            }

            if (valid) {
                // In day mode, the trial stays valid while the stored day is after today.
                valid = this.storedDay > this.currentDay();
            } else if (valid = this.storedDay > 0) {
                --this.storedDay;
                this.saveRecord(store);
            }

            if (!valid) {
                // Writing 0 makes every later check return false at once.
                this.storedDay = 0;
                this.saveRecord(store);
            }

            store.closeRecordStore();
        } catch (RecordStoreException e) {
            ;
        }

        return valid;
    }

    /**
     * Counts whole days since the epoch at 86,400,000 ms each, less a fixed offset; stored day
     * values use this scale.
     */
    public final int currentDay() {
        return (int)(System.currentTimeMillis() / 86400000L) - 12784;
    }

    /**
     * Given null, this creates "tlg" and adds record 1; otherwise it overwrites record 1. It
     * returns the store so the caller can keep using it.
     */
    public final RecordStore saveRecord(RecordStore store) {
        byte existing = 1;
        int value = this.storedDay;
        byte[] bytes = new byte[2];

        try {
            if (store == null) {
                store = RecordStore.openRecordStore("tlg", true);
                existing = 0;
                // packed setting: bits 16-23 days from now, bits 12-15 years, 8-11 months, 0-7 days
                if ((this.storedDay & Integer.MIN_VALUE) != 0) {
                    value = this.storedDay >> 16 & 255;
                    if (value > 0) {
                        value += this.currentDay();
                    }

                    // With days-from-now 0, 1 year, 0 months and 0 days, value is 0, so it becomes
                    // the limit, 365.
                    int limit = ((this.storedDay >> 12 & 15) * 365 + (this.storedDay >> 8 & 15) * 30 + (this.storedDay & 255));
                    if (value == 0 || value > limit && limit != 0) {
                        value = limit;
                    }
                }
            }

            // Only the low 16 bits are kept.
            bytes[0] = (byte)value;
            bytes[1] = (byte)(value >> 8);
            if (existing == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (RecordStoreException e) {
            ;
        }

        return store;
    }

    /**
     * Interruption is caught, so the wait can end early.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep((long)millis);
        } catch (Exception e) {
            ;
        }

    }

    protected void paint(Graphics g) {
        if (this.frameImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, 1000, 1000);
            // Anchor 17 is HCENTER|TOP, centering the frame horizontally and vertically by its
            // height.
            g.drawImage(this.frameImage, this.getWidth() / 2, (this.getHeight() - this.frameImage.getHeight()) / 2, 17);
            g.setColor(16777215);
            g.drawString(this.caption, this.getWidth() / 2, 10, 1 | 16);
        }

    }

    protected void keyPressed(int keyCode) {
        this.hideNotify();
    }

    protected void pointerPressed(int x, int y) {
        this.hideNotify();
    }

    /**
     * The system also calls this when the canvas is hidden, which likewise skips the current
     * frame's wait.
     */
    protected void hideNotify() {
        this.tick = 100;
    }
}
