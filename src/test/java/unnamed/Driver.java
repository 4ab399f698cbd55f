package unnamed;

import java.lang.reflect.Field;

import app.App;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs app.App in MicroEmulator's Headless host inside the test JVM, as the start command runs it
 * in a window. Once the canvas shows, its loop's ticks are held back so that a test steps the
 * frames itself; each frame ticks the current screen and paints the canvas into one 128x128
 * picture that stands for the screen.
 */
public final class Driver {

    public static CanvasHost canvas;
    public static Image screen;
    private static boolean emulatorUp;

    // A fresh start of the MIDlet; the record store survives it, as on a phone.
    public static void start() throws Exception {
        if (!emulatorUp) {
            // The emulator is booted once per JVM on a 128x128 device; later starts re-create the
            // MIDlet in it.
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "128", "app.App"});
            emulatorUp = true;
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        canvas = CanvasHost.canvas;
        // Waits up to about 2 s (200 x 10 ms) for the new canvas to show.
        for (int i = 0; i < 200 && !canvas.isShown(); i++) {
            Thread.sleep(10);
        }
        // Stops the loop's ticks; the loop still paints, but only frames() advances the game.
        canvas.running = false;
        screen = Image.createImage(128, 128);
    }

    // A first start: no saved game.
    public static void startClean() throws Exception {
        try {
            // Throws when there is no store; that is ignored.
            RecordStore.deleteRecordStore("PARTIDA");
        } catch (Exception e) {
        }
        start();
    }

    public static int menuState() throws Exception {
        // The title screen's state is a private byte, read by reflection.
        return ((Byte) field(App.mainMenu, "state")).byteValue();
    }

    // Starts (afresh when clean) and goes past the operator logo and the splash, skipping the
    // intro with a held key, to the title menu.
    public static void title(boolean clean) throws Exception {
        if (clean) {
            startClean();
        } else {
            start();
        }
        // At most 100 frames to reach state -2.
        for (int i = 0; i < 100 && menuState() != -2; i++) {
            frames(1);
        }
        // Fire is held across a frame so the screen sees it down, then released.
        canvas.keyPressed(canvas.keyCodes[12]);
        frames(1);
        canvas.keyReleased(canvas.keyCodes[12]);
        frames(1);
    }

    // On the title menu: steps right to the entry and chooses it.
    public static void choose(int entry) throws Exception {
        // At most 8 steps; if the entry never comes up, fire chooses whatever is selected.
        for (int i = 0; i < 8 && App.mainMenu.selected != entry; i++) {
            key(11);
        }
        key(12);
        frames(1);
    }

    // From the title: a new game of this difficulty and control mode.
    public static SudokuScreen newGame(int difficulty, int mode) throws Exception {
        // Set before choosing so the new game takes them.
        App.game.difficulty = (byte) difficulty;
        App.game.inputMode = (byte) mode;
        choose(0);
        return App.game;
    }

    // In a game: exits through the in-game menu (which saves), starts again and continues.
    public static SudokuScreen exitThenContinue() throws Exception {
        key(13);
        key(8);
        key(12);
        title(false);
        // With a save, the title opens on continue, which fire chooses.
        key(12);
        return App.game;
    }

    // Walks the cursor over every cell and types the solution's digit into each blank (control
    // mode 1), until the game is won.
    public static void solve() {
        SudokuScreen g = App.game;
        // A row of 9 right-steps brings the cursor back to column 0, then down moves to the next
        // row.
        for (int row = 0; row < 9 && g.state != SudokuScreen.STATE_WIN; row++) {
            for (int i = 0; i < 9 && g.state != SudokuScreen.STATE_WIN; i++) {
                if (g.board[g.cursorRow][g.cursorBand][g.cursorCol] == 0) {
                    // KEY_NUM0 + d is the key code of digit d, since KEY_NUM0 to KEY_NUM9 run in
                    // order.
                    press(Canvas.KEY_NUM0 + g.solution[g.cursorRow][g.cursorBand][g.cursorCol]);
                }
                key(11);
            }
            key(9);
        }
    }

    public static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Under the canvas lock, as in the loop, so events from other threads cannot cut into
            // a frame.
            synchronized (canvas) {
                canvas.screen.tick();
                canvas.paint(screen.getGraphics());
            }
        }
    }

    public static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // Released at once, so a tick never sees the key held.
        canvas.keyReleased(keyCode);
    }

    // Presses the key at keyCodes[index].
    public static void key(int index) {
        press(canvas.keyCodes[index]);
    }

    public static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off; colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    public static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public static void setField(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }
}
