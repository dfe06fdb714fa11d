import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Touch input: the soft key strip in menus, and the item slots in a race. */
public class TouchTest extends GameTest {

    /** The left half of the bottom strip confirms and the right half goes back; a touched item slot is used. */
    @Test
    public void softKeyStripAndItemSlot() throws Exception {
        Emu.toMainMenu();
        Emu.set("tutorialMode", false);
        Emu.touch(60, 300);
        assertTrue(Emu.await(5, 5));
        Emu.touch(200, 300);
        assertTrue(Emu.await(12, 5));
        Emu.toRace(0);
        ((int[]) Emu.get("itemSlots"))[0] = 8;
        ((boolean[]) Emu.get("itemShown"))[0] = true;
        Emu.set("itemCursor", 0);
        if (Emu.await(49, 3)) {
            Emu.tap(Emu.ZERO);
        }
        Emu.touch(218, 150);
        assertEquals(0, Emu.at("itemSlots", 0));
    }
}
