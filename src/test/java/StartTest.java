import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The way into the game and out of it, and the screens of the main menu. */
public class StartTest extends GameTest {

    /** Splash and loaders, the sound question, the title, then the main menu. */
    @Test
    public void startsThroughTheSoundQuestionAndTitleToTheMainMenu() throws Exception {
        Emu.start();
        assertTrue(Emu.await(10, 30));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(11, 5));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(12, 30));
    }

    /** The start question turns the sound on (it starts on "off"). */
    @Test
    public void soundQuestionTurnsSoundOn() throws Exception {
        Emu.start();
        assertTrue(Emu.await(10, 30));
        assertEquals(1, Emu.get("soundSetting"));
        Emu.tap(Emu.DOWN);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(11, 5));
        assertEquals(0, Emu.get("soundSetting"));
    }

    /** The main menu's sound screen turns the sound off and returns to the menu. */
    @Test
    public void soundMenuTurnsSoundOff() throws Exception {
        Emu.toMainMenu();
        Emu.set("soundSetting", 0);
        Emu.menu(2);
        assertTrue(Emu.await(14, 5));
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(12, 5));
        assertEquals(1, Emu.get("soundSetting"));
    }

    /** Help opens from the main menu and the right soft key goes back. */
    @Test
    public void helpOpensAndGoesBack() throws Exception {
        Emu.toMainMenu();
        Emu.menu(3);
        assertTrue(Emu.await(15, 5));
        Emu.tap(Emu.RSK);
        assertTrue(Emu.await(12, 5));
    }

    /** About opens from the main menu and the right soft key goes back. */
    @Test
    public void aboutOpensAndGoesBack() throws Exception {
        Emu.toMainMenu();
        Emu.menu(4);
        assertTrue(Emu.await(16, 5));
        Emu.tap(Emu.RSK);
        assertTrue(Emu.await(12, 5));
    }

    /** Exit, confirmed, ends the game and destroys the MIDlet. */
    @Test
    public void exitConfirmedDestroysTheMidlet() throws Exception {
        Emu.toMainMenu();
        Emu.menu(5);
        assertTrue(Emu.await(13, 5));
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(-1, 5));
        assertTrue(Emu.awaitDestroyed());
    }

    /** After an interruption a menu asks for a key, then comes back. */
    @Test
    public void interruptedMenuComesBackAfterAKey() throws Exception {
        Emu.toMainMenu();
        Emu.interrupt();
        assertEquals(52, Emu.state());
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(12, 5));
    }
}
