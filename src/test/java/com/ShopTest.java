package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Vector;

import org.junit.Test;

/** Job 6: the item shop (state 12) with the coins won in a story race (shortened to its last lap): buy, sell, buy
 *  a slot; the bought item is in the player's queue in the next race. A slot costs 10000 coins (a won race gives
 *  about 700), so after the game refuses it the test adds 10000 coins by hand. */
public class ShopTest {
    @Test
    public void buySellBuySlotAndItemReachesTheRace() throws Exception {
        toMainMenu(false);
        menuReady();
        press(FIRE);                 // Start -> mode menu
        press(SOFT_RIGHT);           // no tutorial
        Object first = winStoryStage();
        // The coins paid for the race are the base of every check below.
        int coins = coins();
        press(DOWN);
        press(DOWN);
        press(FIRE);                 // Shop
        assertEquals(12, getInt("RaceGameScreen", "screenState"));
        press(FIRE);                 // buy item 35 (500)
        assertEquals(coins - 500, coins());
        assertEquals(35, slots()[0]);
        press(RIGHT);                // owned items
        press(DOWN);
        // Sold for half of 500, so 250 less than at the start.
        press(FIRE);                 // sell it for half
        assertEquals(coins - 250, coins());
        assertEquals(0, slots()[0]);
        press(LEFT);
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        // 250 + 200 = 450 below the start.
        press(FIRE);                 // buy item 40 (200)
        assertEquals(coins - 450, coins());
        assertEquals(40, slots()[0]);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);                 // a slot: not enough coins
        assertEquals(2, getInt("SceneManager", "currentMenu"));
        press(FIRE);
        set("RaceGameScreen", "coinCount", coins() + 10000);
        press(FIRE);                 // buy the slot
        assertEquals(coins - 450, coins());
        assertEquals(4, getInt("RaceGameScreen", "carSlots"));
        press(SOFT_RIGHT);           // back to the pre-race menu
        waitFor("RaceGameScreen", "screenState", 11, 3000);
        press(FIRE);                 // Race (stage 1)
        long end = System.currentTimeMillis() + 30000;
        // The old car stays in RaceWorld.player until the next race loads. Waits up to 30 s
        // without failing.
        while (get("RaceWorld", "player") == first && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Object player = get("RaceWorld", "player");
        assertNotSame(first, player);
        Vector queue = (Vector) get(player, "queue");
        assertEquals(1, queue.size());
        assertEquals((short) 40, invoke(queue.elementAt(0), "getSpriteId", new Object[0]));
        assertEquals(3, get(player, "maxQueue"));
        // The item left its garage slot when it went into the race.
        assertEquals(0, slots()[0]);
    }

    private static int coins() throws Exception {
        return getInt("RaceGameScreen", "coinCount");
    }

    private static int[] slots() throws Exception {
        return (int[]) get("RaceGameScreen", "garageSlotIds");
    }
}
