/*
 * Keeps the level's tile map as one attribute byte per cell, loaded from a map resource, and
 * answers cell lookups for world positions in 8.8 fixed point. A camera centred on a point is
 * clamped inside the map. drawLayers paints the visible cells as coloured rectangles and then
 * draws three sprite layers over them. loadLevel must run before lookups or drawing see a map;
 * after clear, cellAt returns -1 and no cells are drawn.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Screen {
    public static int margin = 32;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public static int cols = 0;
    public static int rows = 0;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int cameraWidth = 0;
    public static int cameraHeight = 0;
    public static boolean updating = false;
    private static int camX = 0;
    private static int camY = 0;
    // one attribute byte per cell, row-major
    private static byte[] cells = null;
    // colour of a cell by its attribute (0 road, 1/3/4/6/7 walls, 5 start, 2/8/9/10 routes)
    private static final int[] cellColors = {0x707070, 0x2E6B2E, 0x767676, 0x2E6B2E, 0x2E6B2E, 0xF0F0F0,
            0x2E6B2E, 0x2E6B2E, 0x767676, 0x7A7A7A, 0x7E7E7E};

    // map file: short cols; short rows; cols*rows attribute bytes; short n0; n0 x short[8]; short n1; n1 x short[8]
    public static void loadLevel(int track, Vector layer0, Vector layer1, Vector layer2) {
        DataInputStream in = null;
        cameraWidth = GameUtil.viewWidth;
        cameraHeight = GameUtil.viewHeight;
        try {
            in = GameUtil.openStream("/res/map/" + track + ".bin");
            cols = GameUtil.readShort(in);
            rows = GameUtil.readShort(in);
            cells = new byte[cols * rows];
            for (int i = 0; i < cells.length; i++) {
                cells[i] = GameUtil.readByte(in);
            }
            readRecords(in, layer0);
            readRecords(in, layer1);
        } catch (Exception e) {
            System.out.println("[loadLevel: " + track + " error " + e + "]");
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
        // Converts to pixels, so 40 columns of 16 px give a mapWidth of 640.
        mapWidth = cols * tileWidth;
        mapHeight = rows * tileHeight;
    }

    private static void readRecords(DataInputStream in, Vector layer) {
        // The count is a short, so a negative value reads no records.
        short n = GameUtil.readShort(in);
        for (int i = 0; i < n; i++) {
            short[] record = new short[8];
            for (int k = 0; k < 8; k++) {
                record[k] = GameUtil.readShort(in);
            }
            layer.addElement(record);
        }
    }

    // fixed point (8.8) world coordinates; -1 outside the map
    public static byte cellAt(int fx, int fy) {
        // Drops the 8 fraction bits: fx = 40 * 256 + 128 is pixel 40, which is column 2 with 16 px
        // tiles.
        int x = fx >> 8;
        int y = fy >> 8;
        if (cells == null || x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return -1;
        }
        return cells[(y / tileHeight) * cols + x / tileWidth];
    }

    public static byte terrainAt(int fx, int fy) {
        return cellAt(fx, fy);
    }

    // centre the view on world pixel (x, y), kept inside the map
    public static void setCamera(int x, int y) {
        camX = x - (cameraWidth >> 1);
        camY = y - (cameraHeight >> 1);
        // Upper bounds are clamped before lower ones, so a map smaller than the view pins the
        // camera at 0. With a map 320 wide, a view 240 wide and x = 300, camX is 180 and is
        // clamped to 80.
        if (camX > mapWidth - cameraWidth) {
            camX = mapWidth - cameraWidth;
        }
        if (camY > mapHeight - cameraHeight) {
            camY = mapHeight - cameraHeight;
        }
        if (camX < 0) {
            camX = 0;
        }
        if (camY < 0) {
            camY = 0;
        }
    }

    public static void followCamera(int x, int y) {
        setCamera(x, y);
    }

    public static int cameraX() {
        return camX;
    }

    public static int cameraY() {
        return camY;
    }

    public static void repaintRect(int left, int top, int right, int bottom) {
    }

    public static void beginUpdate() {
    }

    public static void endUpdate() {
    }

    public static void setLayers(Vector back, Vector mid, Vector front, int[][] order) {
        advance(back);
        advance(mid);
        advance(front);
    }

    private static void advance(Vector layer) {
        for (int i = 0; i < layer.size(); i++) {
            Sprite sprite = (Sprite) layer.elementAt(i);
            if (sprite.playing) {
                sprite.advanceWrap(true);
            }
        }
    }

    public static void drawLayers(Graphics g, Vector back, Vector mid, Vector front, int[][] order) {
        g.setClip(0, 0, GameUtil.viewWidth, GameUtil.viewHeight);
        if (cells != null) {
            // The last visible tile column and row. The loops also stop at the map edge, and
            // attributes outside the colour table are drawn in the road colour.
            int x1 = (camX + cameraWidth - 1) / tileWidth;
            int y1 = (camY + cameraHeight - 1) / tileHeight;
            for (int ty = camY / tileHeight; ty <= y1 && ty < rows; ty++) {
                for (int tx = camX / tileWidth; tx <= x1 && tx < cols; tx++) {
                    byte cell = cells[ty * cols + tx];
                    g.setColor(cell >= 0 && cell < cellColors.length ? cellColors[cell] : cellColors[0]);
                    g.fillRect(tx * tileWidth - camX, ty * tileHeight - camY, tileWidth, tileHeight);
                }
            }
        }
        for (int i = 0; i < back.size(); i++) {
            ((Sprite) back.elementAt(i)).draw(g, cameraX(), cameraY());
        }
        for (int i = 0; i < mid.size(); i++) {
            ((Sprite) mid.elementAt(i)).draw(g, cameraX(), cameraY());
        }
        // The front layer is drawn in the order given by column 4 of order, so order needs a row
        // for each front sprite, holding indices into front.
        for (int i = 0; i < front.size(); i++) {
            ((Sprite) front.elementAt(order[i][4])).draw(g, cameraX(), cameraY());
        }
    }

    public static void clear() {
        cells = null;
        cols = 0;
        rows = 0;
        mapWidth = 0;
        mapHeight = 0;
        camX = 0;
        camY = 0;
    }
}
