package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** Rules of prices and coin checks. Attributes: the check counts the steps not yet paid, undo refunds a step, a
 *  stat stops at its cap. Shop: the price table (a slot costs more with each slot), buying at the price but not one
 *  coin less, nothing bought with the slots full, the sixth slot leaving the shop. Coins and slots are set by hand:
 *  they are the cases under test. */
public class ShopRulesTest {
    @Test
    public void pricesAndCoinChecks() throws Exception {
        toMainMenu(false);
        menuReady();
        press(FIRE);
        press(SOFT_RIGHT);
        press(FIRE);                 // Attributes, character 0
        press(FIRE);
        press(DOWN);
        press(DOWN);                 // stat 2 = 15: steps cost 150, 200, 250
        // 351 pays 150 + 200 = 350 but not the third step (600 in all).
        coins(351);
        press(RIGHT);
        press(RIGHT);
        assertEquals(-1, getInt("SceneManager", "currentMenu"));
        press(RIGHT);                // 150 + 200 + 250 > 351
        // Dialog 2 is the refusal. FIRE closes it.
        assertEquals(2, getInt("SceneManager", "currentMenu"));
        press(FIRE);
        press(LEFT);                 // undo the second step
        // After undoing the 200 step, only the first 150 stays spent.
        assertEquals(150, get(get("Controller", "game"), "statSpent"));
        press(SOFT_RIGHT);
        press(RIGHT);                // character 1
        press(FIRE);
        press(DOWN);                 // stat 1 = 5, cap 15
        // Three RIGHTs, but the stat stops at its cap of 15, and 1000 - 850 = 150 coins go.
        coins(1000);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        assertEquals(15, ((int[][]) get("RaceGameScreen", "characterStats"))[1][1]);
        assertEquals(850, getInt("RaceGameScreen", "coinCount"));
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        waitFor("RaceGameScreen", "screenState", 7, 3000);
        press(DOWN);
        press(FIRE);                 // Story
        press(FIRE);                 // pre-race menu
        press(DOWN);
        press(DOWN);
        press(FIRE);                 // Shop
        Vector shop = (Vector) get(get("Controller", "game"), "shopWidgets");
        int[] price = {500, 300, 250, 300, 400, 200, 250, 400, 10000, 50000, 100000};
        for (int i = 0; i < 11; i++) {
            set("RaceGameScreen", "carSlots", Math.max(3, i - 5));
            assertEquals(price[i], call("RaceGameScreen", "getItemPrice", new Object[] {shop.elementAt(Math.min(i, 8))}));
        }
        set("RaceGameScreen", "carSlots", 3);
        Vector owned = (Vector) get("RaceGameScreen", "garageWidgets");
        coins(499);
        // 499 is one coin less than the 500 price.
        press(FIRE);                 // item 35 (500): refused
        assertEquals(2, getInt("SceneManager", "currentMenu"));
        press(FIRE);
        coins(500);
        press(FIRE);
        assertEquals(0, getInt("RaceGameScreen", "coinCount"));
        press(DOWN);
        coins(300);
        press(FIRE);                 // item 36 (300): both slots full now
        coins(300);
        // With the slots full the buy is dropped without a dialog: coins, owned items and menu
        // stay.
        press(FIRE);
        assertEquals(300, getInt("RaceGameScreen", "coinCount"));
        assertEquals(2, owned.size());
        assertEquals(-1, getInt("SceneManager", "currentMenu"));
        set("RaceGameScreen", "carSlots", 5);
        coins(100000);
        for (int i = 0; i < 7; i++) {
            press(DOWN);
        }
        press(FIRE);                 // the last slot
        assertEquals(6, getInt("RaceGameScreen", "carSlots"));
        assertEquals(0, getInt("RaceGameScreen", "coinCount"));
        // After the sixth slot the slot entry leaves the shop, leaving 8 entries.
        assertEquals(8, shop.size());
    }

    private static void coins(int n) throws Exception {
        set("RaceGameScreen", "coinCount", n);
    }
}
