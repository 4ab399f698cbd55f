/*
 * Loads a packed sprite resource into SpriteFrame objects and draws them. loadFrom reads a header,
 * the palettes and one record per frame. A frame's stored pixel data becomes an Image by wrapping
 * it in an indexed PNG built in pngBuffer: IHDR, PLTE, an optional tRNS, IDAT and IEND, each
 * sealed with a CRC-32. The data is copied verbatim as the IDAT payload, so it must already be
 * compressed PNG scanlines. Frames whose record names a parent get the parent's images afterwards.
 * drawFrame places a frame by its pivot, can mirror it, and clips trimmed frames to their part of
 * a shared image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    private static int[] crcTable = new int[256];

    public SpriteFrame[] frames;

    // CRC-32 lookup table for the PNG chunk checksums
    static {
        // Builds the reflected CRC-32 table with polynomial 0xedb88320, the one PNG uses, with one
        // entry per byte value.
        for (int n = 0; n < 256; n++) {
            int c = n;
            int k = 8;
            while (--k >= 0) {
                if ((c & 1) != 0) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * CRC over pngBuffer[offset, offset + length): it starts from all ones and inverts the result,
     * as PNG chunk checksums require.
     */
    private final int crc32(int offset, int length) {
        int crc = -1;
        while (--length >= 0) {
            crc = crcTable[(crc ^ pngBuffer[offset++]) & 0xff] ^ (crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Big-endian, the byte order every PNG integer field uses.
     */
    private final void writeInt(int pos, int value) {
        pngBuffer[pos] = (byte) (value >>> 24);
        pngBuffer[pos + 1] = (byte) (value >>> 16);
        pngBuffer[pos + 2] = (byte) (value >>> 8);
        pngBuffer[pos + 3] = (byte) value;
    }

    /**
     * The chunk data must already be in place at writePos + 8. This writes the length and type
     * before it and a CRC of the type plus data (length + 4 bytes) after it, then moves past all
     * length + 12 bytes.
     */
    private void writeChunk(String name, int length) {
        writeInt(writePos, length);
        System.arraycopy(name.getBytes(), 0, pngBuffer, writePos + 4, 4);
        writeInt(writePos + length + 8, crc32(writePos + 4, length + 4));
        writePos += length + 12;
    }

    // Builds an 8-bit indexed PNG in memory from raw image data and decodes it.
    private Image createPngImage(int width, int height, byte[] paletteData, int transparentIndex, DataInputStream input, int dataSize) {
        int ownsBuffer = 0;
        // When called outside loadFrom, a buffer is made for this one image and released at the
        // end; inside loadFrom, the buffer loadFrom made is reused.
        if (pngBuffer == null) {
            pngBuffer = new byte[10240];
            writePos = 0;
            ownsBuffer = 1;
        }
        // PNG signature
        writeInt(0, -1991225785);
        writeInt(4, 218765834);
        writePos = 8;
        // IHDR data: width, height, bit depth 8 and colour type 3, meaning indexed colour, with
        // compression, filter and interlace all 0.
        writeInt(writePos + 8, width);
        writeInt(writePos + 12, height);
        pngBuffer[writePos + 16] = 8;
        pngBuffer[writePos + 17] = 3;
        pngBuffer[writePos + 18] = 0;
        pngBuffer[writePos + 19] = 0;
        pngBuffer[writePos + 20] = 0;
        writeChunk("IHDR", 13);
        System.arraycopy(paletteData, 0, pngBuffer, writePos + 8, paletteData.length);
        writeChunk("PLTE", paletteData.length);
        int i;
        // tRNS gives full alpha to every entry before transparentIndex and alpha 0 to that entry;
        // later entries stay opaque. For index 2 this writes FF FF 00 as a 3-byte chunk.
        if (transparentIndex != -1) {
            i = 0;
            while (i < transparentIndex) {
                pngBuffer[writePos + 8 + i] = -1;
                ++i;
            }
            pngBuffer[writePos + 8 + i] = 0;
            writeChunk("tRNS", transparentIndex + 1);
        }
        // Grows the buffer so the pixel data fits along with the 24 bytes still to come: the IDAT
        // length and type, its CRC and the 12-byte IEND chunk. Only the bytes written so far are
        // copied over.
        if (writePos + dataSize + 24 > pngBuffer.length) {
            byte[] oldBuffer = pngBuffer;
            pngBuffer = new byte[writePos + dataSize + 24];
            System.arraycopy(oldBuffer, 0, pngBuffer, 0, writePos);
        }
        try {
            CanvasHost.readFully(input, pngBuffer, writePos + 8, dataSize);
        }
        catch (IOException ex) {
        }
        writeChunk("IDAT", dataSize);
        writeChunk("IEND", 0);
        // writePos now equals the total length of the assembled PNG.
        Image img = Image.createImage(pngBuffer, 0, writePos);
        if (ownsBuffer != 0) {
            pngBuffer = null;
        }
        return img;
    }

    public final SpriteSheet load(String path) throws IOException {
        return loadFrom(path, -1, -1);
    }

    /**
     * startId of -1 loads every frame; otherwise only frames with ids in [startId, endId] are
     * built, and the rest are read past in the stream.
     */
    private SpriteSheet loadFrom(String path, int startId, int endId) throws IOException {
        writePos = 0;
        pngBuffer = new byte[10240];
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream != null) {
            DataInputStream input = new DataInputStream(stream);
            byte headerSize = input.readByte();
            byte paletteCount = input.readByte();
            short frameCount = input.readShort();
            byte regionCount = input.readByte();
            if (headerSize > 4) {
                input.skip(headerSize - 4);
            }
            frames = new SpriteFrame[frameCount];
            short[] parentIds = new short[frameCount];
            byte[][] palettes = new byte[paletteCount][];
            short[] transparentIndices = new short[paletteCount];
            for (int p = 0; p < paletteCount; p++) {
                // The count byte holds the number of palette entries minus one, with 3 RGB bytes
                // per entry: 15 gives 48 bytes.
                palettes[p] = new byte[((input.readByte() & 0xff) + 1) * 3];
                input.readFully(palettes[p]);
                transparentIndices[p] = input.readShort();
            }
            int frameIndex = 0;
            for (int f = 0; f < frameCount; f++) {
                SpriteFrame frame = new SpriteFrame();
                frame.frameId = input.readShort();
                frame.pivotX = input.readShort();
                frame.pivotY = input.readShort();
                // parentIds is indexed by kept frames, so after filtering it still lines up with
                // frames.
                parentIds[frameIndex] = input.readShort();
                byte paletteIndex = input.readByte();
                boolean inRange = startId == -1 || (frame.frameId >= startId && frame.frameId <= endId);
                // A parent id of -1 means the frame carries its own pixel data. Any other id makes
                // it a trimmed view with an offset into its parent's image, and it stores no
                // pixels.
                if (!(frame.trimmed = (parentIds[frameIndex] != -1))) {
                    frame.offsetY = 0;
                    frame.offsetX = 0;
                    frame.width = input.readShort();
                    frame.height = input.readShort();
                    int dataSize = input.readInt();
                    if (inRange) {
                        frame.image = createPngImage(frame.width, frame.height, palettes[paletteIndex], transparentIndices[paletteIndex], input, dataSize);
                    } else {
                        input.skip(dataSize);
                    }
                } else {
                    frame.offsetX = input.readShort();
                    frame.offsetY = input.readShort();
                    frame.width = input.readShort();
                    frame.height = input.readShort();
                }
                if (inRange) {
                    frame.regions = new short[regionCount][];
                    for (int r = 0; r < regionCount; r++) {
                        byte rectCount = input.readByte();
                        if (rectCount > 0) {
                            // Each rectangle is four shorts stored one after another.
                            short[] rects = new short[rectCount << 2];
                            int remaining = rectCount;
                            int pos = 0;
                            while (remaining > 0) {
                                rects[pos] = input.readShort();
                                rects[pos + 1] = input.readShort();
                                rects[pos + 2] = input.readShort();
                                rects[pos + 3] = input.readShort();
                                remaining--;
                                pos += 4;
                            }
                            frame.regions[r] = rects;
                        }
                    }
                } else {
                    for (int r = 0; r < regionCount; r++) {
                        // Skipped regions take eight bytes per rectangle, matching the four shorts
                        // read above.
                        input.skip(input.readByte() << 3);
                    }
                }
                frame.flags = input.readByte();
                if ((frame.flags & 1) != 0) {
                    int flippedDataSize = input.readInt();
                    if (inRange) {
                        frame.flippedImage = createPngImage(frame.width, frame.height, palettes[paletteIndex], transparentIndices[paletteIndex], input, flippedDataSize);
                    } else {
                        input.skipBytes(flippedDataSize);
                    }
                }
                // Each frame record ends with a byte-counted block that is skipped.
                input.skip(input.readByte());
                if (inRange) {
                    frames[frameIndex++] = frame;
                }
            }
            if (startId != -1) {
                // Shrinks the array to the frames kept. When nothing was filtered, all frameCount
                // slots are already filled.
                SpriteFrame[] trimmed = new SpriteFrame[frameIndex];
                System.arraycopy(frames, 0, trimmed, 0, frameIndex);
                frames = trimmed;
            }
            // frames that reference another frame share its images
            for (int i = frames.length - 1; i >= 0; i--) {
                if (frames[i] != null && parentIds[i] != -1) {
                    SpriteFrame parent = frames[findFrameIndex(parentIds[i])];
                    frames[i].image = parent.image;
                    frames[i].flags = parent.flags;
                    frames[i].flippedImage = parent.flippedImage;
                }
            }
            input.close();
        }
        pngBuffer = null;
        return this;
    }

    public final void unload() {
        if (frames != null) {
            for (int i = frames.length - 1; i >= 0; i--) {
                frames[i].image = null;
                if (frames[i].regions != null) {
                    for (int r = frames[i].regions.length - 1; r >= 0; r--) {
                        frames[i].regions[r] = null;
                    }
                    frames[i].regions = null;
                }
            }
            frames = null;
        }
    }

    /**
     * Linear search from the end; it returns -1 when no frame has that id.
     */
    private int findFrameIndex(int frameId) {
        int i;
        for (i = frames.length - 1; i >= 0 && frames[i].frameId != frameId; i--) {
        }
        return i;
    }

    /**
     * Bit 1 of flags mirrors horizontally, using flippedImage only when the frame has one; bit 2
     * only mirrors the pivot vertically. With width 20, pivotX 5 and x 100, dx is 95 normally and
     * 100 - 14 = 86 when mirrored.
     */
    public final void drawFrame(Graphics g, int frameIndex, int x, int y, int flags) {
        if (frameIndex >= 0 && frameIndex < frames.length) {
            SpriteFrame frame = frames[frameIndex];
            Image img = (flags & 1) != 0 && (frame.flags & 1) != 0 ? frame.flippedImage : frame.image;
            int dx = (flags & 1) == 0 ? x - frame.pivotX : x - (frame.width - frame.pivotX - 1);
            int dy = (flags & 2) == 0 ? y - frame.pivotY : y - (frame.height - frame.pivotY - 1);
            // A trimmed frame is clipped to its own rectangle, and the shared image is shifted so
            // its part at offsetX/offsetY lands there. When mirrored, the offset is measured from
            // the image's right edge. The caller's clip is restored afterwards.
            if (frame.trimmed) {
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();
                g.clipRect(dx, dy, frame.width, frame.height);
                if ((flags & 1) != 0 && (frame.flags & 1) != 0) {
                    dx -= img.getWidth() - (frame.offsetX + frame.width);
                } else {
                    dx -= frame.offsetX;
                }
                g.drawImage(img, dx, dy - frame.offsetY, 0);
                g.setClip(cx, cy, cw, ch);
            } else {
                g.drawImage(img, dx, dy, 0);
            }
        }

    }

    /**
     * Scratch buffer for building PNG data; loadFrom releases it when it finishes.
     */
    private byte[] pngBuffer;

    private int writePos;
}
