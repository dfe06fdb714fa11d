import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Rules the jobs rest on, checked on a started game standing in its main menu. */
public class RulesTest extends GameTest {

    @Before
    public void start() throws Exception {
        Emu.toMainMenu();
    }

    /**
     * The record is one 40-byte record with multi-byte values little-endian; on loading, coins are
     * clamped to 999999, a stored 0 in the hint and owned-hero bytes reads back as 1, and byte 33
     * keeps the all-cleared notice's combo.
     */
    @Test
    public void recordLayoutAndLoadingRules() throws Throwable {
        Emu.set("coins", 0x01020304);
        Emu.set("bitsB", (byte) 0);
        Emu.set("combo", 3);
        Emu.invoke("saveOrLoadRecord", boolean.class, true);
        byte[] record = Emu.record();
        assertEquals(40, record.length);
        assertEquals(4, record[6]);
        assertEquals(3, record[7]);
        assertEquals(2, record[8]);
        assertEquals(1, record[9]);
        assertEquals(0, record[3]);
        assertEquals(3, record[33]);
        Emu.set("combo", 0);
        Emu.invoke("saveOrLoadRecord", boolean.class, false);
        assertEquals(3, Emu.get("combo"));
        assertEquals(999999, Emu.get("coins"));
        assertEquals((byte) 1, Emu.get("bitsB"));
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
}
