/*
 * Reads a code and a table of short-to-short pairs. map translates a code through the table and
 * returns the input unchanged when no entry exists. Pairs with a negative key or value are
 * dropped, and if none survive no table is kept. The static instances counter starts at -1 and
 * rises with each read.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

public final class ShortMapper {
    public short code = 0;
    private Hashtable mapping = null;
    private static short instances = -1;

    public ShortMapper(DataInputStream in) {
        try {
            this.read(in);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void read(DataInputStream in) {
        this.code = GameUtil.readShort(in);
        ++instances;
        short pairCount = GameUtil.readShort(in);
        short[][] pairs = new short[pairCount][2];

        for (int i = 0; i < pairCount; ++i) {
            pairs[i][0] = GameUtil.readShort(in);
            pairs[i][1] = GameUtil.readShort(in);
        }

        this.mapping = new Hashtable();
        boolean valid = false;

        for (int i = 0; i < pairs.length; ++i) {
            short key = pairs[i][0];
            short value = pairs[i][1];
            if (key >= 0 && value >= 0) {
                // A later pair with the same key replaces the earlier one.
                this.mapping.put(new Short(key), new Short(value));
                valid = true;
            }
        }

        if (!valid) {
            this.mapping = null;
        }

    }

    public final short map(short code) {
        if (this.mapping != null && code >= 0) {
            Object value = this.mapping.get(new Short(code));
            if (value != null) {
                return (Short) value;
            }
        }

        return code;
    }

    public final void clear() {
        this.code = 0;
        if (this.mapping != null) {
            this.mapping.clear();
        }

        this.mapping = null;
    }
}
