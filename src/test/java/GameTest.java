import org.junit.After;

/** Each test plays a game of its own, which is ended after it; any exception printed fails the test. */
abstract class GameTest {

    @After
    public void quit() throws Throwable {
        Emu.quit();
    }
}
