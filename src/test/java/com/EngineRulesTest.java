package com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Engine rules on the game's data: transform composition, actor frames and bounds, flipped drawing, text lookup,
 *  missing resources. */
public class EngineRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        GameDriver.start();
    }

    private static Image region(Image src, int t) {
        // Transforms with bit 4, which swap the axes, need a destination with width and height
        // swapped.
        Image dst = (t & 4) != 0 ? Image.createImage(src.getHeight(), src.getWidth()) : Image.createImage(src.getWidth(), src.getHeight());
        dst.getGraphics().drawRegion(src, 0, 0, src.getWidth(), src.getHeight(), t, 0, 0, Graphics.TOP | Graphics.LEFT);
        return dst;
    }

    private static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    /** TRANS_FLAGS[a][b] = a, then b: drawRegion with it gives drawRegion(drawRegion(img, a), b), for all 64 pairs. */
    @Test
    public void transformsComposeAsDrawRegion() throws Exception {
        int[] px = new int[15];
        for (int i = 0; i < 15; i++) {
            // Every pixel gets its own colour, for example i = 14 gives 0xEE7E62, so any moved
            // pixel shows. A 5 x 3 image also separates the swapped-axis cases.
            px[i] = 0xFF000000 | i * 0x110907;
        }
        Image img = Image.createRGBImage(px, 5, 3, false);
        byte[][] flags = (byte[][]) GameDriver.get("unnamed.Loadable", "TRANS_FLAGS"); // GameUtil.getTransFlag's table
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                // The message names the failing pair.
                assertArrayEquals(a + "," + b, pixels(region(region(img, a), b)), pixels(region(img, flags[a][b])));
            }
        }
    }

    private static Object sprite(Object context, int id) throws Exception {
        return GameDriver.type("unnamed.Sprite").getConstructor(GameDriver.type("unnamed.GameContext"), short.class)
                .newInstance(context, (short) id);
    }

    private static Object run(Object sprite, String method, int arg) throws Exception {
        return GameDriver.invoke(sprite, method, new Object[] {arg});
    }

    /** ks kart (actor 28): 24 headings of 1 frame, a 14x14 body and a 4x4 nose 8 px ahead; md countdown (69): ticks. */
    @Test
    public void actorFramesAndBounds() throws Exception {
        Object ks = GameDriver.type("unnamed.GameContext").getConstructor(String.class, boolean.class).newInstance("/ks.bin", false);
        Object kart = sprite(ks, 28);
        assertEquals(24, GameDriver.invoke(kart, "getSequenceCount", new Object[0]));
        assertEquals(true, run(kart, "setSequence", 6)); // heading east: nose at (8, 0)
        // The only valid sequences are 0 to 23, and a sequence has only frame 0, so both calls are
        // refused.
        assertFalse((Boolean) run(kart, "setSequence", 24));
        assertFalse((Boolean) run(kart, "setFrame", 1));
        // The 14 x 14 body spans -7 to 7. The 4 x 4 nose centred 8 px east reaches x = 10, so
        // right is 10 while top and bottom stay at the body's edges.
        assertEquals("6 0 -7 -7 10 7", GameDriver.get(kart, "sequenceIndex") + " " + GameDriver.get(kart, "frameIndex") + " "
                + GameDriver.get(kart, "left") + " " + GameDriver.get(kart, "top") + " " + GameDriver.get(kart, "right") + " "
                + GameDriver.get(kart, "bottom"));
        Object count = sprite(GameDriver.get("RaceGameScreen", "dataFile"), 69); // 9 frames of 4 ticks, then "GO" of 1
        int wraps = 0;
        // 36 steps are 9 frames of 4 ticks. They reach frame 9 without any wrap.
        for (int i = 0; i < 36; i++) {
            wraps += (Boolean) GameDriver.invoke(count, "advanceWrap", new Object[] {false}) ? 1 : 0;
        }
        assertEquals("9", "" + GameDriver.get(count, "frameIndex"));
        assertTrue((Boolean) GameDriver.invoke(count, "isAtLastFrame", new Object[0]));
        // The next step reports the wrap, but the frame stays at 9.
        assertTrue(wraps == 0 && (Boolean) GameDriver.invoke(count, "advanceWrap", new Object[] {false}));
        assertEquals("9", "" + GameDriver.get(count, "frameIndex"));
        // An id past the table must neither throw nor create an actor.
        sprite(ks, 9999); // past the actor table: no actor, no exception
    }

    private static int[] drawn(Object level, String method, Object kart, boolean flip) throws Exception {
        Image img = Image.createImage(40, 40);
        // drawWithClips takes one more argument, passed as null.
        Object[] args = method.equals("draw") ? new Object[] {img.getGraphics(), kart, 20, 20, flip}
                : new Object[] {img.getGraphics(), kart, 20, 20, flip, null};
        GameDriver.invoke(level, method, args);
        return pixels(img);
    }

    /** Flipping the kart facing east moves its nose to the west, with and without clips. */
    @Test
    public void flippedDrawing() throws Exception {
        Object ks = GameDriver.type("unnamed.GameContext").getConstructor(String.class, boolean.class).newInstance("/ks.bin", false);
        Object kart = sprite(ks, 28);
        run(kart, "setSequence", 6);
        Object level = GameDriver.get(ks, "actorSet");
        int[] flipped = drawn(level, "draw", kart, true);
        assertFalse(Arrays.equals(drawn(level, "draw", kart, false), flipped));
        // With clips, the flipped result must match the plain flipped drawing pixel for pixel.
        assertArrayEquals(flipped, drawn(level, "drawWithClips", kart, true));
    }

    /** A resource missing from the jar reads as null, so callers see it missing. */
    @Test
    public void missingResource() throws Exception {
        assertNull(GameDriver.call("unnamed.GameUtil", "openStream", new Object[] {"/res/none.bin"}));
        assertNull(GameDriver.call("unnamed.GameUtil", "readResource", new Object[] {"/res/none.bin", 0, -1}));
    }

    /** TextBank.getText(i) gives entry i of md_texts.bin (skipping those before it), and null past either end. */
    @Test
    public void textLookup() throws Exception {
        Object bank = GameDriver.get(GameDriver.get("RaceGameScreen", "dataFile"), "texts");
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/ks/md_texts.bin"));
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            // The file holds a short count followed by UTF strings in index order.
            assertEquals(in.readUTF(), GameDriver.invoke(bank, "getText", new Object[] {i, false}));
        }
        // One past the last entry and -1 both read as null.
        assertNull(GameDriver.invoke(bank, "getText", new Object[] {n, true}));
        assertNull(GameDriver.invoke(bank, "getText", new Object[] {-1, true}));
    }
}
