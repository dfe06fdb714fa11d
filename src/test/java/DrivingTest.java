import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Driving a battle race on the placeholder track. */
public class DrivingTest extends GameTest {

    @Before
    public void race() throws Exception {
        Emu.toMainMenu();
        Emu.toRace(0);
    }

    private static int player(String field) throws Exception {
        return (Integer) Emu.actor("playerSprite", field);
    }

    /** Waits up to seconds until the player's field has the value. */
    private static boolean awaitPlayer(String field, int value, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10 && player(field) != value; i++) {
            if (Emu.state() == 49) {
                Emu.tap(Emu.ZERO);
            }
            Thread.sleep(100);
        }
        return player(field) == value;
    }

    /** Left steers towards the left edge; the brake held stops the kart, released it drives on. */
    @Test
    public void steeringAndBraking() throws Exception {
        int lateral = player("lateralPos");
        Emu.press(Emu.LEFT);
        Thread.sleep(500);
        Emu.release(Emu.LEFT);
        assertTrue(player("lateralPos") < lateral);
        Emu.press(Emu.DOWN);
        assertTrue(awaitPlayer("speed", 0, 10));
        assertEquals(0, player("state"));
        Emu.release(Emu.DOWN);
        Thread.sleep(1000);
        assertTrue(player("speed") > 0);
    }

    /**
     * Driving through the item boxes gives an item, which fire uses; the boost pickup fills the
     * meter and the kart boosts.
     */
    @Test
    public void itemBoxesGiveItemsAndTheBoostPickupBoosts() throws Exception {
        Emu.setActor(-1, "column", 88);
        Emu.setActor(-1, "prevColumn", 88);
        for (int i = 0; i < 200 && Emu.at("itemSlots", 0) == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(Emu.at("itemSlots", 0) != 0);
        if (Emu.await(49, 3)) {
            Emu.tap(Emu.ZERO);
        }
        Emu.tap(Emu.FIRE);
        if (Emu.await(49, 3)) {
            Emu.tap(Emu.ZERO);
        }
        assertEquals(0, Emu.at("itemSlots", 0));
        Emu.setActor(-1, "column", 158);
        Emu.setActor(-1, "prevColumn", 158);
        assertTrue(awaitPlayer("state", 2, 20));
    }

    /** A checkpoint event in a column the player crosses starts the bonus countdown. */
    @Test
    public void checkpointEventStartsTheBonusCountdown() throws Exception {
        ((short[]) Emu.get("columnEvents"))[(player("column") + 5) % 200] = (short) 0xB000;
        boolean started = false;
        for (int i = 0; i < 100 && !started; i++) {
            started = (Integer) Emu.get("bonusCountdown") > 0;
            Thread.sleep(50);
        }
        assertTrue(started);
    }

    /**
     * Item kind 9 hits each rival of a battle race (slots 0, 2 and 4) once with the hero's bonus
     * damage, which damageDealt adds up. Away from the pickups and the rivals, nothing else pays.
     */
    @Test
    public void areaItemHitsEachRivalOnce() throws Exception {
        Emu.setActor(-1, "column", 100);
        Emu.setActor(-1, "prevColumn", 100);
        ((int[]) Emu.get("itemSlots"))[0] = 17;
        ((boolean[]) Emu.get("itemShown"))[0] = true;
        Emu.set("itemCursor", 0);
        if (Emu.await(49, 3)) {
            Emu.tap(Emu.ZERO);
        }
        int damage = (Integer) Emu.get("damageDealt");
        Emu.tap(Emu.FIRE);
        assertEquals(0, Emu.at("itemSlots", 0));
        assertEquals(damage + 3 * Emu.at("bonusTable", Emu.at("heroStats", 0, 0)), Emu.get("damageDealt"));
    }
}
