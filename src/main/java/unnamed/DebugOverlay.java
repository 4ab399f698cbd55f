/*
 * Draws up to 20 debug values as white text with a black outline, one per row from the top-left
 * corner of the canvas. Callers place objects in entries, and slot i is drawn on row i. A
 * DebugEntry is shown as ":key=value" and any other object through toString. render saves and
 * restores the caller's font, clip and translation, so it can be called from the middle of any
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class DebugOverlay {

    public static Object[] entries = new Object[20];
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Four black copies, each shifted by one pixel, form an outline, so the white text stays
     * readable on light and dark backgrounds.
     */
    private static final void drawOutlinedText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.setColor(16777215);
        g.drawString(text, x, y, 0);
    }

    public static final void render(Graphics g) {
        Font prevFont = g.getFont();
        g.setFont(font);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        // The translation is undone and the clip widened to the whole canvas, so rows land at
        // fixed screen positions whatever state the caller left.
        g.translate(-tx, -ty);
        g.setClip(0, 0, CanvasHost.canvas.getWidth(), CanvasHost.canvas.getHeight());
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                if (entries[i] instanceof DebugEntry) {
                    DebugEntry entry = (DebugEntry) entries[i];
                    drawOutlinedText(g, new StringBuffer().append(":").append(entry.getKey()).append("=").append(entry.getValue()).toString(), 0, i * font.getHeight());
                } else {
                    drawOutlinedText(g, entries[i].toString(), 0, i * font.getHeight());
                }
            }
        }
        g.translate(tx, ty);
        g.setClip(cx, cy, cw, ch);
        g.setFont(prevFont);
    }
}
