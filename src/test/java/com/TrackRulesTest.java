/*
 * Checks track rules through GameDriver's reflective access: what cellAt and terrainAt return on a
 * loaded track, and the two routes that RaceWorld.buildPaths builds. Tracks come from loadLevel,
 * or, in the fork test, from a hand-made grid written straight into Screen's fields. The routes
 * helper flattens both routes into one string of cell coordinates and asserts that each route is a
 * closed chain of neighbouring cells. Tests then compare that string or count its tokens.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Track rules: map cells at the edges, walls and path codes; the path graph RaceWorld.buildPaths makes. */
public class TrackRulesTest {
    /**
     * Starts the driver once, before any test in the class runs.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
    }

    private static int cell(String method, int x, int y) throws Exception {
        // Shifting left by 8 scales pixel coordinates by 256, so pixel 10 is passed as 2560; the
        // returned Byte is widened to int, so -1 stays -1.
        return ((Byte) GameDriver.call("unnamed.Screen", method, new Object[] {x << 8, y << 8})).intValue();
    }

    private static void load(int track) throws Exception {
        // currentLevel is set first because routes later reads it to index nodeCounts.
        GameDriver.set("RaceGameScreen", "currentLevel", track);
        GameDriver.call("unnamed.Screen", "loadLevel", new Object[] {track, new Vector(), new Vector(), new Vector()});
    }

    /** Track 0 (52x52 cells of 16 px): -1 just outside each edge, walls inside the corners, start/path/fork/road codes. */
    @Test
    public void cellsAtEdgesWallsAndPathCodes() throws Exception {
        load(0);
        int w = GameDriver.getInt("unnamed.Screen", "mapWidth");
        // 832 pixels is 52 cells of 16 px; the track is square, so w also serves as the height
        // below.
        assertEquals(832, w);
        // -1 and w lie one pixel beyond an edge and give -1; pixels (0,0) and (w-1,w-1) are the
        // corner cells and give 1.
        assertEquals("-1 -1 -1 -1 1 1", cell("cellAt", -1, 0) + " " + cell("cellAt", 0, -1) + " " + cell("cellAt", w, 0) + " "
                + cell("cellAt", 0, w) + " " + cell("cellAt", 0, 0) + " " + cell("cellAt", w - 1, w - 1));
        // Cell index times 16 is a cell's first pixel and +15 its last; x = -16 lies a whole cell
        // left of the map.
        assertEquals("5 9 10 0 1 -1", cell("terrainAt", 10 * 16, 32 * 16) + " " + cell("terrainAt", 10 * 16 + 15, 31 * 16 + 15) + " "
                + cell("terrainAt", 32 * 16, 10 * 16) + " " + cell("terrainAt", 8 * 16, 32 * 16) + " " + cell("terrainAt", 0, 32 * 16)
                + " " + cell("terrainAt", -16, 32 * 16));
    }

    private static int at(Object node, String axis) throws Exception {
        return ((Number) GameDriver.get(node, axis)).intValue();
    }

    /** Builds the paths; checks both routes are closed loops of neighbouring cells; returns their cells. */
    private static String routes() throws Exception {
        GameDriver.call("RaceWorld", "buildPaths", new Object[0]);
        int n = ((int[]) GameDriver.get("GameConstants", "nodeCounts"))[GameDriver.getInt("RaceGameScreen", "currentLevel")];
        Vector[][] lists = (Vector[][]) GameDriver.get("RaceWorld", "branchLists");
        StringBuffer out = new StringBuffer(n + " segments");
        for (int r = 0; r < 2; r++) {
            assertEquals(n, ((int[]) GameDriver.get("RaceWorld", "branchCounts"))[r]);
            // The last cell of the final segment must also open the first segment, which closes
            // the loop.
            Object last = lists[r][n - 1].lastElement();
            assertEquals(lists[r][0].firstElement(), last);
            out.append("|");
            for (int k = 0; k < n; k++) {
                // Each segment opens with the cell that ended the previous one, so only elements
                // from index 1 on are printed and every cell appears once.
                assertEquals(last, lists[r][k].firstElement());
                for (int i = 1; i < lists[r][k].size(); i++) {
                    Object p = lists[r][k].elementAt(i);
                    // Neighbours include diagonals: each coordinate may differ by at most 1.
                    assertTrue(Math.abs(at(p, "x") - at(last, "x")) <= 1 && Math.abs(at(p, "y") - at(last, "y")) <= 1);
                    out.append(" " + at(p, "x") + "," + at(p, "y"));
                    last = p;
                }
            }
        }
        return out.toString();
    }

    /** Every track: 3 segments (two forks) on both routes, one closed loop of all 112 path cells. */
    @Test
    public void everyTrackHasAClosedPath() throws Exception {
        for (int t = 0; t < 6; t++) {
            load(t);
            String r = routes();
            // The tokens are "3", "segments|" and one per cell; the "|" sticks to route 0's last
            // cell, so 112 cells per route give 226 tokens.
            assertTrue(t + ": " + r, r.startsWith("3 segments|") && r.split(" ").length == 2 + 2 * 112);
        }
    }

    /** A fork: between the two 10 cells route 0 follows the 2 cells, route 1 the 8 cells; both close at the 5. */
    @Test
    public void forkSplitsTheRoutes() throws Exception {
        String[] map = {
            "11111111111111",
            "19999A2222A991",
            "1911118888 191",
            "19111111111191",
            "15111111111191",
            "19111111111191",
            "19999999999991",
            "11111111111111"};
        byte[] cells = new byte[14 * 8];
        for (int i = 0; i < cells.length; i++) {
            char c = map[i / 14].charAt(i % 14);
            // Each digit keeps its own value, A becomes 10 and a space 0; cells is filled row by
            // row, so index i is column i % 14 of row i / 14.
            cells[i] = (byte) (c == 'A' ? 10 : c == ' ' ? 0 : c - '0');
        }
        GameDriver.set("RaceGameScreen", "currentLevel", 0); // starts north
        GameDriver.set("unnamed.Screen", "cells", cells);
        GameDriver.set("unnamed.Screen", "cols", 14);
        GameDriver.set("unnamed.Screen", "rows", 8);
        GameDriver.set("unnamed.Screen", "mapWidth", 14 * 16);
        GameDriver.set("unnamed.Screen", "mapHeight", 8 * 16);
        // Both routes end on this shared leg: down column 12, west along row 6, then up column 1
        // to the 5 cell at (1,4).
        String loop = " 12,2 12,3 12,4 12,5 12,6 11,6 10,6 9,6 8,6 7,6 6,6 5,6 4,6 3,6 2,6 1,6 1,5 1,4";
        // Between the A cells at columns 5 and 10, route 0 stays on row 1 over the 2 cells, while
        // route 1 drops to row 2 over the 8 cells.
        assertEquals("3 segments| 1,3 1,2 1,1 2,1 3,1 4,1 5,1 6,1 7,1 8,1 9,1 10,1 11,1 12,1" + loop
                + "| 1,3 1,2 1,1 2,1 3,1 4,1 5,1 6,2 7,2 8,2 9,2 10,1 11,1 12,1" + loop, routes());
    }
}
