import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The pixels of one sprite sheet: a list of rectangular modules cut from one image per palette.
 * Frames and animations live in Actor's tables; a part there names a module here by its index.
 * The bitmap font is a sheet too, with one module per glyph code.
 * <p>
 * File format (big-endian): u16 module count N; N times u16 x, u16 y, u8 width, u8 height; u8
 * palette count P; P times s32 length and that many bytes of PNG, all images with the same layout.
 */
final class SpriteSheet {

    int moduleCount;

    /**
     * Width and height per module, as unsigned bytes.
     */
    byte[] moduleSizes;

    private short[] modulePos;

    /**
     * One image per palette; null after release.
     */
    Image[] data;

    /**
     * ARGB per module, moduleCount entries per palette; a transparent pixel is 0. Built by select
     * only when prepared is set.
     */
    int[][] pixels;

    int paletteIndex;

    boolean prepared;

    int[] frameDurations;

    /**
     * Reads the sheet from a resource. A missing or broken file leaves the sheet empty.
     */
    void load(String name) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(name));
            moduleCount = in.readUnsignedShort();
            moduleSizes = new byte[moduleCount << 1];
            modulePos = new short[moduleCount << 1];
            for (int m = 0; m < moduleCount; m++) {
                modulePos[m << 1] = in.readShort();
                modulePos[(m << 1) + 1] = in.readShort();
                moduleSizes[m << 1] = in.readByte();
                moduleSizes[(m << 1) + 1] = in.readByte();
            }
            data = new Image[in.readUnsignedByte()];
            for (int p = 0; p < data.length; p++) {
                byte[] png = new byte[in.readInt()];
                in.readFully(png);
                data[p] = Image.createImage(png, 0, png.length);
            }
            in.close();
        } catch (Exception e) {
            System.out.println("SpriteSheet " + name + ": " + e);
        }
    }

    /**
     * Makes palette the current one (palette 0 where the sheet has no such palette) and, for a
     * prepared sheet, copies the ARGB of palette 0 and of the current palette into pixels. The
     * second value is not used.
     */
    void select(int palette, int unused) {
        paletteIndex = data != null && palette >= 0 && palette < data.length && data[palette] != null ? palette : 0;
        if (!prepared || data == null) {
            return;
        }
        pixels = new int[moduleCount * data.length][];
        for (int m = 0; m < moduleCount; m++) {
            pixels[m] = modulePixels(0, m);
            pixels[m + moduleCount * paletteIndex] = modulePixels(paletteIndex, m);
        }
    }

    void selectSkin(int skin) {
        select(skin, 0);
    }

    private int[] modulePixels(int palette, int m) {
        int w = moduleWidth(m);
        int h = moduleHeight(m);
        int[] argb = new int[w * h];
        data[palette].getRGB(argb, 0, w, modulePos[m << 1], modulePos[(m << 1) + 1], w, h);
        for (int i = 0; i < argb.length; i++) {
            if ((argb[i] >>> 24) == 0) {
                argb[i] = 0;
            }
        }
        return argb;
    }

    int moduleWidth(int m) {
        return moduleSizes[m << 1] & 0xff;
    }

    int moduleHeight(int m) {
        return moduleSizes[(m << 1) + 1] & 0xff;
    }

    void drawModule(Graphics graphics, int m, int x, int y, int transform) {
        drawModuleWithPalette(graphics, m, x, y, transform, paletteIndex);
    }

    /**
     * Draws module m with its top-left corner at x, y; transform is a Sprite TRANS_ value. A
     * palette the sheet lacks falls back to the current one.
     */
    void drawModuleWithPalette(Graphics graphics, int m, int x, int y, int transform, int palette) {
        if (data == null || m < 0 || m >= moduleCount || moduleWidth(m) == 0 || moduleHeight(m) == 0) {
            return;
        }
        if (palette < 0 || palette >= data.length || data[palette] == null) {
            palette = paletteIndex;
        }
        graphics.drawRegion(data[palette], modulePos[m << 1], modulePos[(m << 1) + 1], moduleWidth(m), moduleHeight(m), transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Builds palette target as a copy of palette 0 with colour from replaced by colour to.
     */
    void setTint(int from, int to, int target) {
        if (data == null) {
            return;
        }
        Image source = data[0];
        int[] argb = new int[source.getWidth() * source.getHeight()];
        source.getRGB(argb, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());
        for (int i = 0; i < argb.length; i++) {
            if (argb[i] == from) {
                argb[i] = to;
            }
        }
        if (target >= data.length) {
            Image[] grown = new Image[target + 1];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        data[target] = Image.createRGBImage(argb, source.getWidth(), source.getHeight(), true);
    }

    /**
     * Nothing changes over time in a sheet; the frames advance in Actor.
     */
    void update() {
    }

    /**
     * Frees the images and pixels. The module sizes stay, since actors may still be bound.
     */
    void release() {
        data = null;
        pixels = null;
    }

    /**
     * Line height of a font sheet: its tallest glyph.
     */
    int getHeight(int unused) {
        int height = 0;
        for (int m = 0; m < moduleCount; m++) {
            height = Math.max(height, moduleHeight(m));
        }
        return height;
    }

    int getCharWidth(short c) {
        return c >= 0 && c < moduleCount ? moduleWidth(c) : 0;
    }

    void drawChar(Graphics graphics, short c, int x, int y, int palette) {
        drawModuleWithPalette(graphics, c, x, y, 0, palette);
    }
}
