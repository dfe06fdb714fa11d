import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Buying and upgrading heroes with coins. */
public class ShopTest extends GameTest {

    /** A hero with a price is bought in team select: coins go down, it is owned, and saved. */
    @Test
    public void buyingAHeroSpendsCoinsAndOwnsIt() throws Exception {
        Emu.toMainMenu();
        buyHero3();
        assertEquals(4900, Emu.get("coins"));
        assertEquals(0, Emu.at("costTable", 3, 0));
        assertEquals(8, Emu.record()[3] & 8);
    }

    /**
     * From the prepare menu a hero is upgraded for its price, raising its level and stats;
     * a hero at the stat cap, and an upgrade without enough coins, are refused with a message.
     */
    @Test
    public void upgradingAHeroRaisesItsLevelUnlessMaxedOrTooDear() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(0);
        for (int i = 0; i < 5; i += 2) {
            Emu.setActor(i, "health", 0);
        }
        assertTrue(Emu.await(47, 30));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(41, 5));
        Emu.set("coins", 150);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(42, 5));
        int hero = Emu.at("menuCursors", 17);
        int stat = Emu.at("heroStats", hero, 0);
        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.FIRE);
        assertEquals(50, Emu.get("coins"));
        assertEquals(1, Emu.at("upgradeLevels", hero));
        assertEquals(stat + 1, Emu.at("heroStats", hero, 0));
        assertEquals(1, Emu.record()[26 + hero]);

        Emu.tap(Emu.FIRE);
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(53, 5));
        assertEquals(50, Emu.get("coins"));
        assertEquals(1, Emu.at("upgradeLevels", hero));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(42, 5));

        ((int[][]) Emu.get("heroStats"))[hero][0] = 10;
        ((int[][]) Emu.get("heroStats"))[hero][1] = 10;
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(53, 5));
        assertEquals(-1, Emu.get("hoverSlot"));
    }

    /** With 5000 coins, buys hero 3 (price 100) in battle team select. */
    static void buyHero3() throws Exception {
        Emu.set("coins", 5000);
        Emu.toTeamSelect(0);
        for (int i = 0; i < 3; i++) {
            Emu.tap(Emu.DOWN);
        }
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(53, 5));
        Emu.tap(Emu.FIRE);
        assertTrue(Emu.await(44, 5));
    }
}
