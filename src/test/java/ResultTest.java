import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultTest extends GameTest {

    /**
     * Knocking out rivals 0, 2 and 4 wins the battle race; its coins are banked,
     * the next stage opens and both are saved; the results lead to the prepare menu, and from there
     * back to the main menu.
     */
    @Test
    public void battleWinBanksCoinsOpensTheNextStageAndReturnsToTheMenu() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(0);
        Emu.set("raceGold", 40);
        for (int i = 0; i < 5; i += 2) {
            Emu.setActor(i, "health", 0);
        }
        assertTrue(Emu.await(47, 30));
        assertEquals(1, Emu.get("raceResult"));
        assertEquals(40, Emu.get("coins"));
        assertEquals(1, Emu.at("bestDepths", 1, 0));
        byte[] record = Emu.record();
        assertEquals(40, record[6]);
        assertEquals(1, record[22]);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(41, 5));
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(53, 5));
        Emu.tap(Emu.LSK);
        assertTrue(Emu.await(12, 30));
    }
}
