package unnamed;

/**
 * Row 0 and column 0 leave the other transform unchanged, so composing with 0 is a no-op.
 */
public interface Loadable {
    // TRANS_FLAGS[src][dst]: the transform that results from applying src, then dst
    // (bit 1 mirror x, bit 0 mirror y, bit 2 swap axes; the javax.microedition.lcdui.game.Sprite.TRANS_* codes)
    byte[][] TRANS_FLAGS = {
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };
}
