import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class SaveTest extends GameTest {

    /** Coins and a bought hero are kept in the record store across a restart of the game. */
    @Test
    public void progressIsKeptAcrossARestart() throws Throwable {
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        Emu.toMainMenu("file");
        ShopTest.buyHero3();
        Emu.quit();
        Emu.toMainMenu("file");
        assertEquals(4900, Emu.get("coins"));
        assertEquals(0, Emu.at("costTable", 3, 0));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        f.delete();
    }
}
