/*
 * Shows an ending text that scrolls down one pixel per tick over a tiled background, then switches
 * the game to the result state. loadResources reads the text, puts the elapsed seconds in front of
 * one line, stores the lines in reverse order and gives each line a random colour from palette.
 * paint places lines[0] at scrollY and each later line one lineSpacing higher. It switches state
 * once every line has moved below the 128-pixel screen. A key press can skip to the same state
 * once scrollY is past 64.
 */
package unnamed;

import app.App;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CreditsScreen extends BaseScreen {

    public final boolean reset() {
        return true;
    }

    public final void onHide() {
    }

    public final void loadResources() {
        super.loadResources();
        logo = CanvasHost.loadImage("/fin");
        font = new BitmapFont("/fontblanca.fnt");
        String[] lines = App.loadLines("/end.txt", font, 122);
        // The third line from the end gets the whole seconds of elapsedMs put in front of it, so
        // 93500 ms turns it into "93 " plus the line; the text must have at least three lines.
        lines[lines.length - 3] = new StringBuffer().append(App.game.elapsedMs / 1000).append(" ").append(lines[lines.length - 3]).toString();
        // lines are stored bottom-up for scrolling
        this.lines = new String[lines.length];
        for (int i = 0; i < this.lines.length; i++) {
            this.lines[i] = lines[this.lines.length - i - 1];
        }

        lineColors = new int[this.lines.length];
        lineSpacing = font.height + 5;
        logo.getHeight();
        scrollY = 0;
        Random rnd = new Random();
        for (int i = 0; i < lineColors.length; i++) {
            // nextInt() % 3 gives a value from -2 to 2; negating the negative ones folds it into
            // 0..2, which is a valid index into the three palette colours.
            lineColors[i] = rnd.nextInt() % 3;
            if (lineColors[i] < 0) {
                lineColors[i] = -lineColors[i];
            }
            lineColors[i] = palette[lineColors[i]];
        }
    }

    public final void releaseResources() {
        super.releaseResources();
        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;
        logo = null;
        System.gc();
    }

    public final void tick() {
        scrollY++;
    }

    public final void paint(Graphics g) {
        MenuScreen.drawTiledBackground(g);
        int cy = scrollY;
        int i = 0;
        // Line i sits at scrollY - i * lineSpacing. Lines still below y 128 are stepped over
        // without drawing, and the loop ends at the first line that would sit wholly above the
        // top.
        for (; i < lines.length && cy > -lineSpacing; i++) {
            if (cy > 128) {
                cy -= lineSpacing;
            } else {
                g.setColor(lineColors[i]);
                font.drawString(g, lines[i], 64, cy, 1);
                cy -= lineSpacing;
            }
        }
        // cy ends below 128 only when every line, including the highest, has scrolled past the
        // bottom edge.
        if (cy > 128) {
            App.game.setState(SudokuScreen.STATE_RESULT);
        } else {
            g.drawImage(logo, 64, 128 - logo.getHeight() - 3, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final void onKey(int key) {
        // The skip keys only count once scrollY is above 64, which is 65 ticks after loadResources
        // resets it.
        if ((key == CanvasHost.canvas.keyCodes[13] || key == CanvasHost.canvas.keyCodes[14] || key == CanvasHost.canvas.keyCodes[12] || key == CanvasHost.canvas.keyCodes[4]) && scrollY > 64) {
            App.game.setState(SudokuScreen.STATE_RESULT);
        }
    }

    public final void setPaused(boolean paused) {
        // Pausing clears any held key bits and stops the canvas loop; resuming restarts it.
        CanvasHost.canvas.keyState = 0;
        CanvasHost.canvas.running = !paused;
    }

    public BitmapFont font;
    public int[] lineColors;
    public int scrollY;
    public Image logo;
    public int[] palette = {16777215, 12960962, 15987698};
    public String[] lines;
    public int lineSpacing;
}
