import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the placeholder resources of the game into the folder given as the only argument
 * (src/main/resources): blank art of the sizes the code needs, the animation tables, the tracks,
 * glyph-code texts that are not text, the cosine table and short MIDI tunes.
 * Run from the project root: java tools/MakeResources.java src/main/resources
 */
public class MakeResources {

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        writeAnimations();
        writeTexts();
        writeCosineTable();
        writePacks();
        writeTracks();
        for (int i = 0; i < 7; i++) {
            write("sfx" + i, midi(i));
        }
    }

    // ---- files ------------------------------------------------------------------------------

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }

    /** A blank picture: a plain fill with a darker border. */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).darker());
        g.drawRect(0, 0, w - 1, h - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Resource pack: u8 count, a 7-bit varint size per chunk (low group first), the chunks. */
    static byte[] pack(List<byte[]> chunks) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(chunks.size());
        for (byte[] c : chunks) {
            int n = c.length;
            do {
                out.write((n & 0x7f) | (n > 0x7f ? 0x80 : 0));
                n >>>= 7;
            } while (n != 0);
        }
        for (byte[] c : chunks) {
            out.write(c);
        }
        return out.toByteArray();
    }

    static void imagePack(String name, int count, int w, int h, int rgb) throws IOException {
        List<byte[]> chunks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            chunks.add(png(w, h, rgb));
        }
        write(name, pack(chunks));
    }

    // ---- sprite sheets and animations -------------------------------------------------------

    /** One anim.bin slot and the sheet bound to it. */
    static class Slot {
        final int id;
        final List<int[]> modules = new ArrayList<>();   // w, h
        final List<int[]> frames = new ArrayList<>();    // parts: module, y, x, flags, ...
        final List<int[]> anims = new ArrayList<>();     // steps: frame, duration, dx, dy, ...

        Slot(int id) {
            this.id = id;
        }

        int module(int w, int h) {
            modules.add(new int[]{w, h});
            return modules.size() - 1;
        }

        /** A frame of one module of w x h whose bottom centre sits on the origin. */
        int frame(int w, int h) {
            int m = module(w, h);
            frames.add(new int[]{m, -h, -(w / 2), 0});
            return frames.size() - 1;
        }

        /** An animation of the given frames, each shown for ticks (0 on the last step ends it). */
        void anim(int ticks, boolean ends, int... frameNos) {
            int[] steps = new int[frameNos.length * 4];
            for (int i = 0; i < frameNos.length; i++) {
                steps[i * 4] = frameNos[i];
                steps[i * 4 + 1] = ends && i == frameNos.length - 1 ? 0 : ticks;
            }
            anims.add(steps);
        }
    }

    static final List<Slot> slots = new ArrayList<>();

    /** A slot of frameCount frames of w x h and animCount one-frame animations (anim a shows frame a). */
    static Slot slot(int id, int frameCount, int animCount, int w, int h) {
        Slot s = new Slot(id);
        for (int f = 0; f < frameCount; f++) {
            s.frame(w, h);
        }
        for (int a = 0; a < animCount; a++) {
            s.anim(2, false, a % frameCount);
        }
        slots.add(s);
        return s;
    }

    static void sheet(String name, Slot s, int palettes, int rgb) throws IOException {
        sheet(name, s.modules, palettes, rgb);
    }

    /** Sheet file: u16 N; N x (u16 x, u16 y, u8 w, u8 h); u8 P; P x (s32 length, PNG). */
    static void sheet(String name, List<int[]> modules, int palettes, int rgb) throws IOException {
        int width = 256;
        int[][] pos = new int[modules.size()][2];
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int m = 0; m < modules.size(); m++) {
            int[] size = modules.get(m);
            if (x + size[0] > width) {
                x = 0;
                y += rowHeight;
                rowHeight = 0;
            }
            pos[m][0] = x;
            pos[m][1] = y;
            x += size[0];
            rowHeight = Math.max(rowHeight, size[1]);
        }
        int height = Math.max(1, y + rowHeight);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(modules.size());
        for (int m = 0; m < modules.size(); m++) {
            out.writeShort(pos[m][0]);
            out.writeShort(pos[m][1]);
            out.writeByte(modules.get(m)[0]);
            out.writeByte(modules.get(m)[1]);
        }
        out.writeByte(palettes);
        for (int p = 0; p < palettes; p++) {
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            Color c = new Color(rgb);
            for (int i = 0; i < p; i++) {
                c = c.darker();
            }
            for (int m = 0; m < modules.size(); m++) {
                int w = modules.get(m)[0];
                int h = modules.get(m)[1];
                // the full-screen backdrop is filled so that it covers the screen before it
                if (h >= 160) {
                    g.setColor(c.darker().darker());
                    g.fillRect(pos[m][0], pos[m][1], w, h);
                }
                g.setColor(c);
                g.drawRect(pos[m][0], pos[m][1], w - 1, h - 1);
            }
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            out.writeInt(png.size());
            out.write(png.toByteArray());
        }
        write(name, bytes.toByteArray());
    }

    /** Sets the duration of the last step of each listed animation to 0, so that it ends. */
    static void ends(Slot s, int... animNos) {
        for (int a : animNos) {
            int[] steps = s.anims.get(a);
            steps[steps.length - 3] = 0;
        }
    }

    static void writeAnimations() throws IOException {
        // the loading bar: frame 1 is the fill, clipped to the progress over 152 pixels
        Slot s = slot(0, 3, 1, 224, 40);
        s.frames.set(1, new int[]{s.module(152, 22), -17, -77, 0});
        sheet("dl", s, 1, 0x4060C0);
        // karts and drivers: pose animations 0-10; frame 0 of both is rendered into one buffer of at
        // most 127 x 127; palette 1 is the second skin
        for (int n = 0; n < 6; n++) {
            sheet("rac" + n, slot(2 * n + 1, 11, 11, 40, 30), 2, 0xC04040);
            sheet("grac" + n, slot(2 * n + 2, 11, 11, 40, 30), 2, 0x40C040);
        }
        // the countdown ends; the win and lose animations 2 and 3 are empty, since the race end
        // waits on the countdown actor, which nothing advances during the race
        s = slot(13, 4, 0, 60, 60);
        s.anim(15, true, 0, 1, 2, 3);
        s.anim(2, false, 0);
        s.anims.add(new int[0]);
        s.anims.add(new int[0]);
        sheet("cd0", s, 1, 0xC0C040);
        // the results screen waits on the win and lose banners
        s = slot(14, 61, 2, 120, 40);
        ends(s, 0, 1);
        sheet("ui", s, 1, 0xC080C0);
        s = slot(15, 117, 4, 24, 18);
        ends(s, 3);
        sheet("selp", s, 1, 0x40C0C0);
        sheet("xfc", slot(16, 80, 20, 24, 24), 1, 0xC0C0C0);
        sheet("ht", slot(17, 9, 1, 20, 16), 1, 0xE08040);
        // roadside objects, rendered into buffers at the race start: every frame uses a module of
        // 11 to 16, the only ones whose pixels are kept after a copy, since an animation can be
        // rendered twice
        s = new Slot(18);
        for (int m = 0; m < 17; m++) {
            s.module(32, 32);
        }
        for (int f = 0; f < 38; f++) {
            s.frames.add(new int[]{11 + f % 6, -32, -16, 0});
            s.anim(2, false, f);
        }
        slots.add(s);
        sheet("bn", s, 1, 0x808080);
        // effects, items and the death banners: the animations the game waits on end
        s = slot(19, 99, 76, 24, 24);
        for (int a = 1; a < 76; a++) {
            if (a != 11) {
                ends(s, a);
            }
        }
        sheet("efa", s, 1, 0xE0E040);
        s = slot(20, 39, 21, 20, 20);
        for (int a = 0; a < 20; a++) {
            ends(s, a);
        }
        sheet("prop", s, 1, 0x80E080);
        s = slot(21, 176, 14, 12, 12);
        ends(s, 6, 7, 8, 9, 10);
        sheet("pin", s, 1, 0xE0E0E0);
        s = slot(22, 19, 2, 200, 40);
        s.frames.set(16, new int[]{s.module(240, 160), -160, -120, 0, s.module(240, 160), 0, -120, 0});
        sheet("OP", s, 1, 0x6080E0);
        // the splash logo ends, and the splash waits for it
        s = slot(23, 3, 0, 120, 60);
        s.anim(10, true, 0, 1, 2);
        sheet("LG", s, 1, 0x202020);
        sheet("hdp", slot(24, 13, 1, 16, 12), 1, 0xE0A0A0);
        sheet("hdp2", slot(25, 21, 1, 16, 12), 1, 0xA0A0E0);
        sheet("re", slot(26, 1, 1, 60, 80), 1, 0xA0E0A0);
        for (int n = 0; n < 6; n++) {
            s = slot(27 + n, 4, 4, 40, 40);
            ends(s, 0, 1, 3);
            sheet("SL" + n, s, 2, 0xE0C080);
        }
        for (int n = 0; n < 7; n++) {
            sheet("UC" + n, slot(33 + n, 2, 2, 40, 40), 1, 0x80C0E0);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Slot slot : slots) {
            out.writeByte(slot.id);
            out.writeShort(slot.modules.size());
            for (int[] m : slot.modules) {
                out.writeShort(0);
                out.writeShort(0);
                out.writeShort(m[0]);
                out.writeShort(m[1]);
            }
            out.writeByte(slot.frames.size());
            for (int[] f : slot.frames) {
                out.writeByte(f.length / 4);
            }
            for (int[] f : slot.frames) {
                for (int v : f) {
                    out.writeShort(v);
                }
            }
            out.writeByte(slot.anims.size());
            for (int[] a : slot.anims) {
                out.writeByte(a.length / 4);
            }
            for (int[] a : slot.anims) {
                for (int i = 0; i < a.length; i += 4) {
                    out.writeByte(a[i]);
                }
            }
            for (int[] a : slot.anims) {
                for (int i = 0; i < a.length; i += 4) {
                    out.writeByte(a[i + 1]);
                }
            }
            for (int[] a : slot.anims) {
                for (int i = 0; i < a.length; i += 4) {
                    out.writeByte(a[i + 2]);
                    out.writeByte(a[i + 3]);
                }
            }
        }
        out.writeByte(255);
        write("anim.bin", bytes.toByteArray());
    }

    // ---- texts, tables, music ---------------------------------------------------------------

    static final int GLYPHS = 16;

    /** 330 banks of glyph codes: placeholder marks of a few glyphs each, not text. */
    static void writeTexts() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int banks = 330;
        out.writeShort(banks);
        for (int i = 0; i < banks; i++) {
            out.writeByte(3 + i % 6);
        }
        for (int i = 0; i < banks; i++) {
            for (int j = 0; j < 3 + i % 6; j++) {
                out.writeShort((i + j) % GLYPHS);
            }
        }
        write("cti", bytes.toByteArray());
        List<int[]> glyphs = new ArrayList<>();
        for (int i = 0; i < GLYPHS; i++) {
            glyphs.add(new int[]{7, 11});
        }
        sheet("ct", glyphs, 1, 0xE0FFE0);
    }

    /** 2048 steps of a full turn, cosine scaled by 4096. */
    static void writeCosineTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 2048; i++) {
            out.writeShort((int) Math.round(Math.cos(Math.PI * 2 * i / 2048) * 4096));
        }
        write("1_conv", bytes.toByteArray());
    }

    /** A format 0 MIDI file of a short rising phrase, a different key for each tune. */
    static byte[] midi(int tune) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] steps = {0, 4, 7, 12};
        for (int step : steps) {
            int note = 60 + tune + step;
            track.write(new byte[]{0, (byte) 0x90, (byte) note, 80});
            track.write(new byte[]{(byte) 0x83, 0x60, (byte) 0x80, (byte) note, 0});
        }
        track.write(new byte[]{0, (byte) 0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(480);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    static void writePacks() throws IOException {
        List<byte[]> title = new ArrayList<>();
        title.add(png(240, 320, 0x304060));
        for (int i = 1; i < 4; i++) {
            title.add(png(1, 1, 0));
        }
        write("ssp", pack(title));
        imagePack("trsp", 7, 90, 90, 0x6080A0);
        imagePack("rbp", 6, 240, 160, 0x90B0E0);
        imagePack("rsp", 6, 240, 40, 0x608060);
        imagePack("rp", 12, 64, 22, 0x707070);
        imagePack("trprv", 6, 64, 96, 0xA0A0A0);
        imagePack("hd", 7, 250, 64, 0x405060);
    }

    static final int COLUMNS = 200;

    /**
     * Seven identical tracks: a flat straight road of 200 columns with roadside posts on both
     * sides, coins, a row of item boxes and a boost pickup in the driving lane.
     */
    static void writeTracks() throws IOException {
        int[] palette = {0x000000, 0x000000, 0x808080, 0xB0C8E0, 0xB0C8E0, 0x3C8C3C, 0x347C34, 0xFFFFFF, 0xC0C0C0,
                0x000000, 0x000000, 0x806040, 0x705838, 0xA08060, 0x907050, 0x604030, 0x3C8C3C, 0x347C34,
                0x000000, 0x000000, 0x000000};
        int[] config = {0, 0, 0, 0, 10, 0, 1000, 4096, 1200, 0, 1000, 0, 0, 200, 0, 0, 0, 0, COLUMNS, 0, 0, 0, 0, 20,
                60, 64, 64, 64};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int c : palette) {
            out.writeByte(c >> 16);
            out.writeByte(c >> 8);
            out.writeByte(c);
        }
        for (int v : config) {
            out.writeShort(v);
        }
        for (int i = 0; i < COLUMNS; i++) {
            out.writeShort(0); // curve
        }
        for (int i = 0; i < COLUMNS; i++) {
            out.writeShort(0); // slope
        }
        for (int i = 0; i < COLUMNS; i++) {
            out.writeByte(0); // no walls or lane cuts
        }
        for (int i = 0; i < COLUMNS; i++) {
            out.writeShort(-1); // no shape
        }
        for (int i = 0; i < COLUMNS; i++) {
            out.writeByte(0); // plain ground
        }
        for (int i = 0; i < COLUMNS; i++) {
            out.writeShort(-1); // no wall
        }
        for (int i = 0; i < COLUMNS; i++) {
            // road objects: 0 coin, 4 item boxes, 9 boost, spawned 20 columns ahead at lateral 200
            int id = i == 30 || i == 60 || i == 130 ? 0 : i == 90 ? 4 : i == 160 ? 9 : -1;
            out.writeByte(id);
            out.writeShort(id < 0 ? 0 : 200);
        }
        for (int i = 0; i < COLUMNS; i++) {
            // roadside posts, ids 9 and 10 (animations 1 and 2), far outside the road
            out.writeByte(i % 10 == 0 ? 9 : i % 10 == 5 ? 10 : -1);
            out.writeShort(-300);
            out.writeByte(i % 10 == 0 ? 10 : i % 10 == 5 ? 9 : -1);
            out.writeShort(400);
        }
        List<byte[]> chunks = new ArrayList<>();
        for (int stage = 0; stage < 7; stage++) {
            chunks.add(bytes.toByteArray());
        }
        write("trp", pack(chunks));
    }
}
