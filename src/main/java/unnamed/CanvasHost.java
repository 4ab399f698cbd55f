package unnamed;

import app.App;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas and loop: ticks, paints and hands the keys to the current screen, one at a
 * time, since screens change from inside key handling and paint.
 */
public final class CanvasHost extends Canvas implements Runnable {

    /**
     * Set by each new canvas, so it always names the one made last.
     */
    public static CanvasHost canvas;
    /**
     * [0]-[4] the number keys 2, 8, 4, 6 and 5, which also move and select; [8]-[11] up, down,
     * left, right; [12] fire; [13] and [14] the soft keys. [5]-[7] are unused.
     */
    public int[] keyCodes = new int[15];
    // Bit i is set while keyCodes[i] is held down.
    public int keyState;
    // The loop ticks the screen only while this is set; the pause hooks clear it.
    public boolean running = true;
    /**
     * Slept after every frame, so a frame takes at least this long plus the tick and paint time.
     */
    public long frameTimeMs = 50;
    public BaseScreen screen;
    private App midlet;
    private Thread loop;

    public CanvasHost(App midlet) {
        canvas = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        keyCodes[0] = KEY_NUM2;
        keyCodes[1] = KEY_NUM8;
        keyCodes[2] = KEY_NUM4;
        keyCodes[3] = KEY_NUM6;
        keyCodes[4] = KEY_NUM5;
        // A device may map a game action to a number key too; keyBits then sets both bits for that
        // one key.
        keyCodes[8] = getKeyCode(UP);
        keyCodes[9] = getKeyCode(DOWN);
        keyCodes[10] = getKeyCode(LEFT);
        keyCodes[11] = getKeyCode(RIGHT);
        keyCodes[12] = getKeyCode(FIRE);
        keyCodes[13] = -6;
        keyCodes[14] = -7;
    }

    public final void start() {
        loop = new Thread(this);
        loop.start();
    }

    // Ends the loop; the screen is told first, as before any other leave.
    public final synchronized void stop() {
        screen.onHide();
        // run sees this at its next check and leaves after the current frame.
        loop = null;
    }

    public final void run() {
        Thread current = Thread.currentThread();
        // Only the thread start() made last keeps looping; an older one exits.
        while (loop == current) {
            // Ticks under the lock so key handling, paint and setScreen never run in the middle of
            // a tick.
            synchronized (this) {
                if (running) {
                    screen.tick();
                }
            }
            // Outside the lock: serviceRepaints waits for paint, which takes the lock itself.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(frameTimeMs);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Order is old onHide, old releaseResources, then next loadResources and reset; reset's result
     * is not used.
     */
    public final synchronized void setScreen(BaseScreen next) {
        if (screen != null) {
            screen.onHide();
            screen.releaseResources();
        }
        // Set before the hooks run, so code in loadResources and reset already sees the new
        // screen.
        screen = next;
        next.loadResources();
        next.reset();
    }

    public final boolean isKeyDown(int index) {
        return (keyState & (1 << index)) != 0;
    }

    public final void requestExit(boolean unconditional) {
        // notifyDestroyed does not call destroyApp, so it is called here first.
        midlet.destroyApp(unconditional);
        midlet.notifyDestroyed();
    }

    protected final synchronized void paint(Graphics g) {
        screen.paint(g);
        // Drawn last, over the screen.
        DebugOverlay.render(g);
    }

    // The keyState bits of every keyCodes entry that is this key.
    private int keyBits(int keyCode) {
        // 0 for a key in no entry: keyState is unchanged, yet onKey still gets the key.
        int bits = 0;
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == keyCode) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    protected final synchronized void keyPressed(int keyCode) {
        keyState |= keyBits(keyCode);
        screen.onKey(keyCode);
    }

    protected final synchronized void keyReleased(int keyCode) {
        keyState &= ~keyBits(keyCode);
    }

    protected final synchronized void hideNotify() {
        screen.setPaused(true);
    }

    protected final synchronized void showNotify() {
        screen.setPaused(false);
    }

    // null when the resource is missing.
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Throws EOFException if the stream ends before length bytes; a length of 0 reads nothing.
     */
    public static void readFully(InputStream input, byte[] buffer, int offset, int length) throws IOException {
        while (length > 0) {
            int read = input.read(buffer, offset, length);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
            length -= read;
        }
    }

    // Big-endian.
    public static void putInt(int value, byte[] data, int offset) {
        // putInt(0x01020304) stores 01 02 03 04.
        data[offset] = (byte) (value >>> 24);
        data[offset + 1] = (byte) (value >>> 16);
        data[offset + 2] = (byte) (value >>> 8);
        data[offset + 3] = (byte) value;
    }

    public static int getInt(byte[] data, int offset) {
        // Only the top byte goes unmasked: its sign bits shift out past bit 31.
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    // One record per row, in order.
    public static void saveRecord(String name, byte[][] rows) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            for (int i = 0; i < rows.length; i++) {
                // Row i lives in record id i + 1; records past rows.length are left as they are.
                if (i < store.getNumRecords()) {
                    store.setRecord(i + 1, rows[i], 0, rows[i].length);
                } else {
                    store.addRecord(rows[i], 0, rows[i].length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("RMS:").append(e.toString()).toString());
        }
    }

    // null when there is no such record store.
    public static byte[][] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // An empty store gives an empty array, not null.
            byte[][] rows = new byte[store.getNumRecords()][];
            for (int i = 0; i < rows.length; i++) {
                rows[i] = store.getRecord(i + 1);
            }
            store.closeRecordStore();
            return rows;
        } catch (Exception e) {
            return null;
        }
    }

    // null when no player can be made.
    public final Player createPlayer(String path, String type) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            // Realized and prefetched here so that start has less left to do.
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    // loops -1 plays on until stopped.
    public final void startPlayer(Object player, int loops, long time) {
        try {
            Player p = (Player) player;
            // Any exception here, such as a null or non-Player argument, skips the rest and is
            // ignored.
            p.setLoopCount(loops);
            p.setMediaTime(time);
            p.start();
        } catch (Exception e) {
        }
    }

    public final void stopPlayer(Object player) {
        try {
            ((Player) player).stop();
        } catch (Exception e) {
        }
    }

    public static void closePlayer(Object player) {
        try {
            ((Player) player).close();
        } catch (Exception e) {
        }
    }
}
