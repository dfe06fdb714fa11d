import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest extends GameTest {

    /**
     * A new save starts the tutorial from the battle entry; its first tip is shown and
     * closed with '0'; leaving it at its last step clears the tutorial flag, saves and returns to
     * the main menu.
     */
    @Test
    public void tutorialShowsItsTipsAndLeavingItEndsTutorialMode() throws Exception {
        Emu.toMainMenu();
        assertEquals(true, Emu.get("tutorialMode"));
        Emu.menu(0);
        assertTrue(Emu.await(38, 30));
        Thread.sleep(2000);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(35, 30));
        assertTrue(Emu.await(49, 30));
        Emu.tap(Emu.ZERO);
        assertTrue(Emu.await(35, 5));
        assertEquals(1, Emu.get("tutorialStep"));
        Emu.set("tutorialStep", 15);
        assertTrue(Emu.await(12, 30));
        assertEquals(false, Emu.get("tutorialMode"));
        assertEquals(0, Emu.record()[34]);
    }
}
