import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The pause menu of a race and interruptions during a race. */
public class PauseTest extends GameTest {

    @Before
    public void race() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(0);
        Emu.tap(Emu.LSK);
        assertTrue(Emu.await(28, 5));
    }

    private static void pick(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
    }

    /** The sound toggles in the pause menu, and resume goes back to the race. */
    @Test
    public void soundTogglesAndResumeReturnsToTheRace() throws Exception {
        int sound = (Integer) Emu.get("soundSetting");
        pick(3);
        assertEquals(1 - sound, Emu.get("soundSetting"));
        for (int i = 0; i < 3; i++) {
            Emu.tap(Emu.UP);
        }
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(35, 5));
    }

    /** Restart, confirmed, loads the race again. */
    @Test
    public void restartLoadsTheRaceAgain() throws Exception {
        pick(1);
        assertTrue(Emu.await(29, 5));
        pick(1);
        assertTrue(Emu.await(26, 5));
        assertTrue(Emu.await(38, 30));
    }

    /** Retires from the pause menu; its cursors, which are kept, move down to retire and to yes. */
    private static void retire(int toRetire, int toYes) throws Exception {
        pick(toRetire);
        assertTrue(Emu.await(29, 5));
        pick(toYes);
        assertTrue(Emu.await(47, 10));
        assertEquals(-1, Emu.get("raceResult"));
    }

    /**
     * Retire, confirmed, ends the race with no win and shows the results; so does a retire
     * from the next race, after which the results go on to the prepare menu.
     */
    @Test
    public void retireShowsTheResults() throws Exception {
        retire(4, 1);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(41, 5));
        pick(1);
        assertTrue(Emu.await(54, 5));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(55, 5));
        Emu.tap(Emu.UP);
        Emu.tap(Emu.UP);
        Emu.pickTeamAndRace(0);
        Emu.tap(Emu.LSK);
        assertTrue(Emu.await(28, 5));
        retire(0, 0);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(41, 5));
    }

    /** Quit, confirmed, returns to the main menu through its loader. */
    @Test
    public void quitReturnsToTheMainMenu() throws Exception {
        pick(5);
        assertTrue(Emu.await(29, 5));
        pick(1);
        assertTrue(Emu.await(12, 30));
    }

    /** Help opened from the pause menu, interrupted, still goes back to the pause menu. */
    @Test
    public void interruptedHelpReturnsToThePauseMenu() throws Exception {
        pick(2);
        assertTrue(Emu.await(15, 5));
        Emu.interrupt();
        assertEquals(15, Emu.state());
        Emu.tap(Emu.RSK);
        assertTrue(Emu.await(28, 5));
    }

    /** An interruption during the race comes back on the pause menu. */
    @Test
    public void interruptedRaceComesBackPaused() throws Exception {
        pick(0);
        assertTrue(Emu.await(35, 5));
        Emu.interrupt();
        assertTrue(Emu.await(28, 5));
        assertEquals(35, Emu.get("nextState"));
    }
}
