package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. CanvasHost calls these hooks as the screen becomes current or is left,
 * as the canvas is hidden or shown, and on each frame and key press.
 */
public abstract class BaseScreen {

    // On becoming the current screen.
    public void loadResources() {
    }

    // On leaving, after onHide.
    public void releaseResources() {
    }

    // After loadResources; true once the screen is ready.
    public abstract boolean reset();

    // Before leaving and before quitting.
    public abstract void onHide();

    // true when the canvas is hidden, false when it shows again.
    public abstract void setPaused(boolean paused);

    /**
     * Runs on the loop thread under the canvas lock, and only while CanvasHost.running is set.
     */
    public abstract void tick();

    public abstract void paint(Graphics g);

    /**
     * Called once per press, after the key's keyState bits are already set.
     */
    public abstract void onKey(int keyCode);
}
