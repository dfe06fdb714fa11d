import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The race-end rules of the two modes, beyond the knockout win of ResultTest. */
public class RaceEndTest extends GameTest {

    /** A battle race that runs out of laps with rivals left is lost: no stage opens, coins still bank. */
    @Test
    public void battleRaceOutOfLapsIsLost() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(0);
        Emu.set("raceGold", 25);
        Emu.setActor(-1, "row", 6);
        assertTrue(Emu.await(47, 30));
        assertEquals(0, Emu.get("raceResult"));
        assertEquals(25, Emu.get("coins"));
        assertEquals(0, Emu.at("bestDepths", 1, 0));
    }

    /** A speed race crossing the last lap in first place is won and opens the next stage. */
    @Test
    public void speedRaceFinishedFirstIsWon() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(1);
        Emu.setActor(-1, "row", 3);
        Emu.setActor(-1, "column", 190);
        assertTrue(Emu.await(47, 60));
        assertEquals(1, Emu.get("raceResult"));
        assertEquals(1, Emu.at("bestDepths", 5, 0));
    }
}
