import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on, checked on a started game standing in its main menu. */
public class RulesTest extends GameTest {

    @Before
    public void start() throws Exception {
        Emu.toMainMenu();
    }

    /**
     * The record is one 40-byte record with multi-byte values little-endian (the unlock mask high
     * byte first, in bytes 4 and 5); on loading, coins are clamped to 999999, a stored 0 in the hint
     * and owned-hero bytes reads back as 1, and byte 33 keeps the all-cleared notice. The
     * unlock mask and the six saveBytes share no byte with the coins, the stage progress or the
     * upgrade levels.
     */
    @Test
    public void recordLayoutAndLoadingRules() throws Throwable {
        Emu.set("coins", 0x01020304);
        Emu.set("ownedHeroes", (byte) 0);
        Emu.set("allClearedNotice", 3);
        Emu.set("unlockMask", (short) 0x7f);
        Emu.set("saveBytes", new byte[]{1, 2, 3, 4, 5, 6});
        Emu.invoke("saveOrLoadRecord", boolean.class, true);
        byte[] record = Emu.record();
        assertEquals(40, record.length);
        assertEquals(4, record[6]);
        assertEquals(3, record[7]);
        assertEquals(2, record[8]);
        assertEquals(1, record[9]);
        assertEquals(0, record[3]);
        assertEquals(3, record[33]);
        Emu.set("allClearedNotice", 0);
        Emu.set("unlockMask", (short) 0);
        Emu.set("saveBytes", new byte[6]);
        Emu.invoke("saveOrLoadRecord", boolean.class, false);
        assertEquals(3, Emu.get("allClearedNotice"));
        assertEquals((short) 0x7f, Emu.get("unlockMask"));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, (byte[]) Emu.get("saveBytes"));
        assertEquals(999999, Emu.get("coins"));
        assertEquals((byte) 1, Emu.get("ownedHeroes"));
    }

    /** Keys map by absolute code: arrows and digits to the same buttons, soft keys to 13 and 14. */
    @Test
    public void keyCodesMapToButtons() throws Throwable {
        int[][] map = {{-1, 1}, {50, 1}, {-2, 2}, {56, 2}, {-3, 3}, {52, 3}, {-4, 4}, {54, 4}, {-5, 5}, {53, 5},
                {48, 6}, {49, 7}, {51, 8}, {35, 12}, {-6, 13}, {-7, 14}, {99, 0}};
        for (int[] pair : map) {
            assertEquals(pair[1], ((Byte) Emu.invoke("keyToButton", int.class, pair[0])).intValue());
        }
    }

    /**
     * Sprite data is read and copied whole: readBytes fills its array from a stream that gives one
     * byte per read, and a frame drawn lower in a buffer keeps every row, mirrored or not.
     */
    @Test
    public void spriteDataIsReadAndCopiedWhole() throws Throwable {
        InputStream oneByOne = new InputStream() {
            private int next;

            public int read() {
                return next++;
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        byte[] bytes = (byte[]) MethodHandles.privateLookupIn(Emu.game, MethodHandles.lookup())
                .findStatic(Emu.game, "readBytes", MethodType.methodType(byte[].class, DataInputStream.class, int.class))
                .invoke(new DataInputStream(oneByOne), 4);
        assertArrayEquals(new byte[]{0, 1, 2, 3}, bytes);

        // Roadside slot 18: frame 0 is module 11, 32 x 32, drawn at (-16, -32); 36 puts its top at row 4.
        ClassLoader loader = Emu.game.getClassLoader();
        Class<?> sheetClass = Class.forName("SpriteSheet", true, loader);
        Constructor<?> newSheet = sheetClass.getDeclaredConstructor();
        newSheet.setAccessible(true);
        Object sheet = newSheet.newInstance();
        method(sheetClass, "load", String.class).invoke(sheet, "/bn");
        field(sheetClass, "prepared").set(sheet, true);
        method(sheetClass, "select", int.class, int.class).invoke(sheet, 0, 0);
        Class<?> actorClass = Class.forName("Actor", true, loader);
        Object actor = actorClass.getDeclaredConstructor(int.class, int.class, sheetClass, boolean.class).newInstance(18, -1, sheet, true);
        short[] parts = ((short[][]) field(actorClass, "frameParts").get(null))[18];
        int flags = ((short[][]) field(actorClass, "frameStarts").get(null))[18][0] + 3;
        for (short mirrored = 0; mirrored < 2; mirrored++) {
            parts[flags] = mirrored;
            int[] buffer = new int[32 * 40];
            method(actorClass, "renderFrameToBuffer", int[].class, int.class, int.class, int.class, int.class)
                    .invoke(actor, buffer, 16, 36, 32, 0);
            assertTrue(buffer[4 * 32] != 0 && buffer[35 * 32] != 0);
        }
        parts[flags] = 0;
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters) throws Exception {
        Method m = type.getDeclaredMethod(name, parameters);
        m.setAccessible(true);
        return m;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
