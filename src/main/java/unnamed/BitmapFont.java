package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image font: the glyphs stand side by side in one strip. A .fnt resource holds the characters
 * of the strip (writeUTF), the glyph height (a byte), one width byte per character, then the
 * length of the PNG strip (an int) and the PNG itself.
 */
public final class BitmapFont {

    public int height;
    public Image image;
    public String charMap;
    public int[] charOffsets;
    public byte[] charWidths;

    public BitmapFont(String path) {
        try {
            InputStream stream = getClass().getResourceAsStream(path);
            DataInputStream input = new DataInputStream(stream);
            charMap = input.readUTF();
            height = input.readByte();
            charWidths = new byte[charMap.length()];
            charOffsets = new int[charMap.length()];
            int x = 0;
            for (int i = 0; i < charWidths.length; i++) {
                charWidths[i] = input.readByte();
                // Offsets are running sums of the widths: widths 3, 5, 4 give offsets 0, 3, 8 in
                // the strip.
                charOffsets[i] = x;
                x += charWidths[i];
            }
            byte[] png = new byte[input.readInt()];
            // read may return fewer bytes than asked, so the PNG is read in a loop.
            CanvasHost.readFully(input, png, 0, png.length);
            image = Image.createImage(png, 0, png.length);
            input.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("FONT:").append(path).append(" ").append(e.toString()).toString());
        }
    }

    // Characters missing from the strip are skipped.
    public final int stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            // If a character appears twice in charMap, its first glyph is used.
            int c = charMap.indexOf(text.charAt(i));
            if (c >= 0) {
                width += charWidths[c];
            }
        }
        return width;
    }

    /**
     * anchor 0 starts the text at x, 1 centres it on x and 2 ends it at x; y is its top.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (anchor == 1) {
            // Half the width, rounded down: a 21 px string starts 10 px left of x.
            x -= stringWidth(text) >> 1;
        } else if (anchor == 2) {
            x -= stringWidth(text);
        }
        for (int i = 0; i < text.length(); i++) {
            int c = charMap.indexOf(text.charAt(i));
            if (c >= 0) {
                g.drawRegion(image, charOffsets[c], 0, charWidths[c], height, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += charWidths[c];
            }
        }
    }
}
