import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** Job 1-3: splash and loaders, the sound question, the title, then the main menu. */
    @Test
    public void startsThroughTheSoundQuestionAndTitleToTheMainMenu() throws Exception {
        Emu.start();
        assertTrue(Emu.await(10, 30));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(11, 5));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(12, 30));
    }
}
