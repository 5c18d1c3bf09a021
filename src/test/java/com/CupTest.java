package com;

import static com.GameDriver.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/** Job 9: cup mode (150cc, cup 2): four rounds of 6 karts, points and standings after each round, the medal saved.
 *  Shortened: every kart gets 2 laps added at the start, so a round is one lap. The player steers with LEFT/RIGHT
 *  toward the track's centre line; places, points, standings and the medal are the game's. */
public class CupTest {
    @Test
    public void fourRoundsGivePointsStandingsAndASavedMedal() throws Exception {
        toMainMenu(false);
        menuReady();
        for (int key : new int[] {FIRE, SOFT_RIGHT, DOWN, DOWN, FIRE}) {
            press(key);                          // Start, no tutorial, Cup -> speed class (8)
        }
        // Keys are sent only after the speed-class widget reaches sequence 13.
        while (num(get("RaceGameScreen", "subWidget"), "sequenceIndex") != 13) {
            frames(1);                           // its opening animation
        }
        press(DOWN);
        press(FIRE);                             // 150cc -> character select (2)
        waitFor("RaceGameScreen", "screenState", 2, 5000);
        press(FIRE);                             // -> cup select (9)
        waitFor("RaceGameScreen", "screenState", 9, 5000);
        frames(2);
        press(DOWN);
        press(FIRE);                             // cup 2 -> pre-race menu (11)
        waitFor("RaceGameScreen", "screenState", 11, 5000);
        assertEquals(1, getInt("RaceGameScreen", "trackGroup"));
        int[] totals = new int[6];
        for (int round = 0; round < 4; round++) {
            assertEquals(round, getInt("RaceGameScreen", "subSelect"));
            press(FIRE);                         // "Race"
            Vector cars = race();
            next();                              // the round's places -> the standings (cupState 1)
            assertEquals(1, getInt("RaceWorld", "cupState"));
            int[] gained = new int[6];
            for (int i = 0; i < 6; i++) {
                Object a = cars.elementAt(i);
                // The points are cumulative, so subtracting the last round's total gives this
                // round's points.
                gained[i] = num(a, "cupPoints") - totals[num(a, "carIndex")]; // points carried from the last round
                totals[num(a, "carIndex")] = num(a, "cupPoints");
                for (int j = 0; j < 6; j++) {    // more points, higher in the standings
                    Object b = cars.elementAt(j);
                    // Checks every pair of karts: a kart with more points must hold a better
                    // place.
                    assertTrue(num(a, "cupPoints") <= num(b, "cupPoints") || num(a, "cupPlace") < num(b, "cupPlace"));
                }
            }
            Arrays.sort(gained);                 // one place each: 10, 8, 7, 5, 4, 3 points
            assertArrayEquals(new int[] {3, 4, 5, 7, 8, 10}, gained);
            next();
        }
        assertEquals(2, getInt("RaceWorld", "cupState")); // the cup's result
        Object player = get("RaceWorld", "player");
        int place = num(player, "cupPlace") + 1, points = num(player, "cupPoints");
        // 40 points means a win in all four rounds. With at least 3 cup runs that gives 4 stars.
        // Otherwise 38 or more gives 3, 35 or more gives 2, and anything less gives 1.
        int stars = points == 40 && getInt("RaceWorld", "cupRunCount") >= 3 ? 4 : points >= 38 ? 3 : points >= 35 ? 2 : 1;
        press(FIRE);                             // count the coins
        press(FIRE);                             // skip the count
        press(FIRE);                             // -> cup select (9), which shows the medal
        assertEquals(9, getInt("RaceGameScreen", "screenState"));
        set("RaceWorld", "cupResults", new int[4][3][2]);
        call("RaceGameScreen", "loadData", new Object[0]); // the medal as saved: {place, stars} of 150cc, cup 2
        assertArrayEquals(new int[] {place, stars}, ((int[][][]) get("RaceWorld", "cupResults"))[1][1]);
    }

    private static void next() throws Exception {
        // Waits until spinCount reaches 200 before the press.
        while (getInt("RaceGameScreen", "spinCount") < 200) {
            frames(1);
        }
        press(FIRE);
    }

    /** Drives the race until the player finishes; returns the 6 karts. */
    private static Vector race() throws Exception {
        // Tile corners (x, y) of a closed loop: (10,41), (10,22), (22,10), (41,10), (41,41), back
        // to (10,41). The segment from (10,22) to (22,10) is diagonal.
        int[] c = {10, 41, 10, 22, 22, 10, 41, 10, 41, 41, 10, 41}; // the centre line's corners (tools/make_res.py)
        // 19 + 12 + 19 + 31 + 31 = 112 points, 2 ints each.
        int[] line = new int[224];
        int n = 0;
        for (int k = 0; k < 10; k += 2) {
            // Steps one tile toward the next corner. Each corner belongs to the segment that
            // starts at it, so no point is listed twice.
            for (int x = c[k], y = c[k + 1]; x != c[k + 2] || y != c[k + 3]; n += 2) {
                // Tile centre in pixels: tile 10 becomes 168.
                line[n] = x * 16 + 8;
                line[n + 1] = y * 16 + 8;
                x += Integer.signum(c[k + 2] - x);
                y += Integer.signum(c[k + 3] - y);
            }
        }
        Vector cars = null;
        // Gives up after 120 s so a stuck race cannot hang the test.
        long end = System.currentTimeMillis() + 120000;
        while (getInt("RaceWorld", "cupState") != 0 && System.currentTimeMillis() < end) {
            Object p = get("RaceWorld", "player");
            if (p == null || !(Boolean) get("RaceGameScreen", "timerRunning")) {
                frames(1);
                continue;
            }
            if (cars == null) {
                cars = (Vector) get("RaceWorld", "aiCars");
                for (int i = 0; i < 6; i++) {
                    set(cars.elementAt(i), "lap", num(cars.elementAt(i), "lap") + 2);
                    invoke(cars.elementAt(i), "setState", new Object[] {0}); // back to its own top speed
                }
                for (int i = 0; i < 36; i++) {   // each kart's top speed follows its own speed stat
                    Object a = cars.elementAt(i / 6), b = cars.elementAt(i % 6);
                    int[] sa = (int[]) get(a, "stats"), sb = (int[]) get(b, "stats");
                    // For each pair of karts, a higher speed stat must give a higher top speed.
                    assertTrue(sa[0] <= sb[0] || num(a, "topSpeed") > num(b, "topSpeed"));
                }
            }
            // Positions are 8.8 fixed point.
            int x = num(p, "posX") >> 8, y = num(p, "posY") >> 8, best = 0;
            for (int i = 0; i < n; i += 2) {
                int dx = line[i] - x, dy = line[i + 1] - y, bx = line[best] - x, by = line[best + 1] - y;
                best = dx * dx + dy * dy < bx * bx + by * by ? i : best;
            }
            // Aims 6 points ahead (12 ints), wrapping past the end of the loop.
            int t = (best + 12) % n;
            // Heading in 15 degree steps clockwise from north. Due east gives 90 / 15 = 6, the
            // kart's east sequence. Adding 24 before the modulo keeps negative angles in 0 to 23.
            int want = (int) Math.round(Math.toDegrees(Math.atan2(line[t] - x, y - line[t + 1])) / 15 + 24) % 24;
            // The signed shortest turn, in -12 to 11.
            int d = ((want - num(p, "sequenceIndex")) % 24 + 36) % 24 - 12;
            // A one-step error is left alone. Larger errors hold the turn key for one frame.
            if (Math.abs(d) > 1) hold(d > 0 ? RIGHT : LEFT, 1); else frames(1);
        }
        return cars;
    }

    private static int num(Object obj, String field) throws Exception {
        return ((Number) get(obj, field)).intValue();
    }
}
