import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends GameTest {

    /** A battle race with a leader and two companions is set up and driven. */
    @Test
    public void battleRaceIsSetUpWithATeamAndDriven() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(0);
        assertEquals(1, Emu.get("gameMode"));
        assertEquals(0, Emu.get("selectedIndex"));
        assertEquals(1, Emu.at("stageRacers", 0, 1));
        assertEquals(2, Emu.at("stageRacers", 0, 3));
        int row = (Integer) Emu.actor("playerSprite", "row");
        int column = (Integer) Emu.actor("playerSprite", "column");
        Thread.sleep(3000);
        assertTrue(200 * (Integer) Emu.actor("playerSprite", "row") + (Integer) Emu.actor("playerSprite", "column") > 200 * row + column);
    }

    /** A speed race is driven solo, the companion slots holding the generic kart 11. */
    @Test
    public void speedRaceIsSetUpSolo() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(1);
        assertEquals(5, Emu.get("gameMode"));
        assertEquals(11, Emu.at("stageRacers", 0, 1));
        assertEquals(11, Emu.at("stageRacers", 0, 3));
    }
}
