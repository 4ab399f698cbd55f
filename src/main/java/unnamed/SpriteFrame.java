/*
 * Holds one sprite frame's images, pivot, size, trim offset, flags and per-region rectangle lists,
 * as filled in by SpriteSheet.loadFrom and read by drawFrame.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {
    public Image image;
    public short pivotX;
    public short pivotY;
    public Image flippedImage;
    public short width;
    public short height;
    public short[][] regions;
    public boolean trimmed;
    public short offsetX;
    public short offsetY;
    public short frameId;
    public byte flags;
}
