/*
 * Recolours an indexed PNG held in memory by editing its PLTE chunk in place. patch reads two
 * colour lists one after the other from one stream, a source list and then a target list. Each
 * palette entry equal to source colour i becomes target colour i. The chunk CRC-32 is then
 * recomputed, and the new palette and CRC are written back over pngData. Returns false when a list
 * can't be read. The CRC table is built once and shared across calls.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class PaletteMap {
    private Vector colors = new Vector();
    private static long[] crcTable;

    private PaletteMap() {
    }

    public static boolean patch(String sourcePath, byte[] pngData) {
        PaletteMap sourceMap = null;
        PaletteMap targetMap = null;
        boolean success = true;

        DataInputStream in = null;
        try {
            in = GameUtil.openStream(sourcePath);
            sourceMap = parse(in);
            if (sourceMap != null) {
                targetMap = parse(in);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }

        if (sourceMap != null && targetMap != null) {
            byte[] oldPlte = null;
            byte[] sourceData = pngData;
            int plteOffset = 0;

            // locate the "PLTE" chunk type
            for (int i = 0; i < sourceData.length - 8; i++) {
                if (sourceData[i] == 80 && sourceData[i + 1] == 76 && sourceData[i + 2] == 84 && sourceData[i + 3] == 69) {
                    plteOffset = i;
                    break;
                }
            }

            if (plteOffset != 0) {
                // chunk data length plus the trailing CRC
                int plteLen = ((sourceData[plteOffset - 4] & 255) << 24 | (sourceData[plteOffset - 3] & 255) << 16 | (sourceData[plteOffset - 2] & 255) << 8 | sourceData[plteOffset - 1] & 255) + 4;
                // oldPlte holds the palette bytes followed by the old CRC. A 48-byte palette gives
                // 52 bytes here and 16 colours for colorCount.
                oldPlte = new byte[plteLen];
                for (int i = 0; i < plteLen; i++) {
                    oldPlte[i] = sourceData[plteOffset + 4 + i];
                }
            }

            byte[] originalPlte = oldPlte;
            PaletteMap finalTarget = targetMap;
            PaletteMap finalSource = sourceMap;
            byte[] palette = oldPlte;
            int colorCount = (oldPlte.length - 4) / 3;
            // Marks slots already rewritten, so a slot changed to a colour that a later source
            // entry matches isn't changed again. One source colour still rewrites every unmarked
            // slot equal to it.
            boolean[] used = new boolean[256];
            int i = 0;

            while (true) {
                if (i >= used.length) {
                    i = 0;
                    break;
                }
                used[i] = false;
                i++;
            }

            i = 0;
            PaletteMap currentSource;
            while (i < finalSource.colors.size()) {
                currentSource = finalSource;
                int srcColor = finalSource.colorAt(i);

                for (int j = 0; j < colorCount; j++) {
                    if (!used[j]) {
                        // Alpha is forced to 0xFF so slots compare with whole source ints. A
                        // source colour without full alpha never matches.
                        int color = 0xff000000 | (palette[j * 3] & 255) << 16 | (palette[j * 3 + 1] & 255) << 8 | palette[j * 3 + 2] & 255;

                        if (color == srcColor) {
                            int targetColor = finalTarget.colorAt(i);
                            palette[j * 3] = (byte) (targetColor >> 16);
                            palette[j * 3 + 1] = (byte) (targetColor >> 8);
                            palette[j * 3 + 2] = (byte) targetColor;
                            used[j] = true;
                        }
                    }
                }

                i++;
            }

            byte[] modifiedPlte = palette;
            i = palette.length - 4;
            // chunk is the 4-byte type followed by the palette data, which is what the CRC covers.
            // It is the same size as modifiedPlte because the 4 type bytes take the place of the 4
            // CRC bytes.
            byte[] chunk = new byte[modifiedPlte.length];
            chunk[0] = 80;
            chunk[1] = 76;
            chunk[2] = 84;
            chunk[3] = 69;

            for (int j = 0; j < i; j++) {
                chunk[j + 4] = modifiedPlte[j];
            }

            // recompute the CRC-32 over chunk type and data
            long crc = 4294967295L;
            // The table is built on the first call and kept in the static field for every later
            // call.
            if (crcTable == null) {
                crcTable = new long[256];

                for (int j = 0; j < 256; j++) {
                    long c = j;

                    for (int k = 0; k < 8; k++) {
                        if ((c & 1L) != 0L) {
                            c = 0xedb88320L ^ c >> 1;
                        } else {
                            c >>= 1;
                        }
                    }

                    crcTable[j] = c;
                }
            }

            for (int j = 0; j < chunk.length; j++) {
                // chunk[j] is sign-extended, but masking with 255 after the xor keeps the index in
                // 0..255.
                crc = crcTable[(int) ((crc ^ chunk[j]) & 255L)] ^ crc >> 8;
            }

            int finalCrc = (int) (crc ^ 4294967295L);
            // The CRC is stored big-endian in the last four bytes, replacing the old CRC.
            modifiedPlte[i] = (byte) (finalCrc >>> 24);
            modifiedPlte[i + 1] = (byte) (finalCrc >> 16);
            modifiedPlte[i + 2] = (byte) (finalCrc >> 8);
            modifiedPlte[i + 3] = (byte) finalCrc;

            byte[] srcPlte = originalPlte;
            byte[] destData = pngData;
            int destOffset = 0;

            // The same search finds the same offset again, and the edited data and new CRC are
            // copied back over pngData.
            for (int j = 0; j < destData.length; j++) {
                if (destData[j] == 80 && destData[j + 1] == 76 && destData[j + 2] == 84 && destData[j + 3] == 69) {
                    destOffset = j;
                    break;
                }
            }

            if (destOffset != 0) {
                int copyLen = ((destData[destOffset - 4] & 255) << 24 | (destData[destOffset - 3] & 255) << 16 | (destData[destOffset - 2] & 255) << 8 | destData[destOffset - 1] & 255) + 4;

                for (int j = 0; j < copyLen; j++) {
                    destData[destOffset + 4 + j] = srcPlte[j];
                }
            }
        } else {
            success = false;
        }

        if (sourceMap != null) {
            sourceMap.release();
        }

        if (targetMap != null) {
            targetMap.release();
        }

        return success;
    }

    private static PaletteMap parse(DataInputStream in) {
        PaletteMap map = new PaletteMap();
        return map.readColors(in) ? map : null;
    }

    /**
     * A null stream leaves the list empty and still counts as success. Only an exception while
     * reading returns false.
     */
    private boolean readColors(DataInputStream in) {
        this.colors.removeAllElements();
        boolean success = true;

        try {
            if (in != null) {
                short count = GameUtil.readShort(in);

                for (int i = 0; i < count; i++) {
                    int color = GameUtil.readInt(in);
                    this.colors.addElement(new Integer(color));
                }
            }
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * An out-of-range index returns 0xFFFFFF. So if the target list is shorter than the source
     * list, the slots matched by the extra source colours become white.
     */
    private int colorAt(int index) {
        if (index >= 0 && index < this.colors.size()) {
            return (Integer) this.colors.elementAt(index);
        } else {
            return 16777215;
        }
    }

    /**
     * Drops the list, so the map can't be used after this.
     */
    private void release() {
        this.colors.removeAllElements();
        this.colors = null;
    }
}
