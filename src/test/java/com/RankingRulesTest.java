package com;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Ranking rules (GameUtil): race places from sort keys, cup standings with a tie-break, draw order of sprites. */
public class RankingRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start(); // GameUtil needs the emulator's fonts
    }

    private static void sort(String method, Object[] args) throws Exception {
        GameDriver.call("unnamed.GameUtil", method, args);
    }

    /** sortIndexed (RaceWorld: carKeys -> places): each key becomes its place, 0 = largest key. */
    @Test
    public void keysBecomePlaces() throws Exception {
        // Equal keys keep index order: the 9 at index 1 is place 0, the one at index 3 place 1.
        // Then 7 is 2, 5 is 3, 1 is 4, 0 is 5.
        int[] keys = {5, 9, 1, 9, 0, 7};
        sort("sortIndexed", new Object[] {keys, 6});
        assertArrayEquals(new int[] {3, 0, 4, 1, 5, 2}, keys);
    }

    /** sortIndexedTieBreak (cup standings): equal totals are ordered by the tie values of the same karts. */
    @Test
    public void equalTotalsGoByTheirOwnTieValues() throws Exception {
        int[] totals = {5, 10, 10, 10};
        // The 10s at indices 1, 2, 3 have tie values 5, 1, 3. The larger value ranks first: places
        // 0, 2, 1.
        sort("sortIndexedTieBreak", new Object[] {totals, 4, new int[] {0, 5, 1, 3}});
        assertArrayEquals(new int[] {3, 0, 2, 1}, totals);
    }

    /** partialSortRows(rows, 0, last) (RaceWorld draw order): rows 0..last by y, then x; later rows stay. */
    @Test
    public void rowsSortByYThenXUpToTheLastIndex() throws Exception {
        // Column 0 is y, column 1 is x, and column 4 the row's starting index to read the order
        // back. Row 3 (0, 0) would come first if it were in range.
        int[][] rows = {{3, 1, 0, 0, 0}, {1, 5, 0, 0, 1}, {1, 2, 0, 0, 2}, {0, 0, 0, 0, 3}};
        sort("partialSortRows", new Object[] {rows, 0, 2});
        int[] order = new int[4];
        for (int i = 0; i < 4; i++) {
            order[i] = rows[i][4];
        }
        assertArrayEquals(new int[] {2, 1, 0, 3}, order);
    }
}
