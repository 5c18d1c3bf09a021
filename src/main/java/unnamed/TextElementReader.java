/*
 * Reads one named record whose field layout is given by the owning DataBlock's byte array. Each
 * indicator byte decides how the next value is read from the stream, and the values are appended
 * to a Vector in the same order. readFrom must be called while the group is set; reset clears it.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class TextElementReader implements Loadable {
    private DataBlock group = null;
    private Vector elements;
    private String name = null;

    public TextElementReader(DataBlock group) {
        this.group = group;
    }

    public final void readFrom(DataInputStream in) {
        name = GameUtil.readString(in);

        elements = new Vector();
        readElements(elements, in, group.data);
    }

    /**
     * A null vector, stream or indicator array reads nothing.
     */
    private void readElements(Vector v, DataInputStream in, byte[] indicators) {
        if (v == null || in == null || indicators == null) {
            return;
        }
        short fileID = 0;
        for (int i = 0; i < indicators.length; i++) {
            byte elType = indicators[i];

            // Bytes of 5 or more are property references whose file index is the byte minus 6; for
            // example, 7 reads an id from file 1.
            if (elType >= 5) {
                fileID = (short) (elType - 5 - 1);
                elType = 5;
            }
            switch (elType) {
                case 1: {
                    String text = GameUtil.readString(in);
                    v.addElement(text);
                    break;
                }

                case 5: {
                    int id = GameUtil.readInt(in);
                    // The stored element is whatever the group's context returns for that file and
                    // id.
                    v.addElement(group.context.getProperty(fileID, id));
                    break;
                }
                case 4: {
                    int mark = GameUtil.readInt(in);
                    v.addElement(new Integer(mark));
                    break;
                }

                case 2:
                case 3:
                // Types 0, 2, 3 and 4 all read an int and store it boxed; negative indicator bytes
                // match no case and consume nothing.
                case 0: {
                    int value = GameUtil.readInt(in);
                    v.addElement(new Integer(value));
                    break;
                }
            }
        }
    }

    /**
     * Drops the group, the elements and the name.
     */
    public final void reset() {
        group = null;
        if (elements != null) {
            elements.removeAllElements();
            elements = null;
        }
        name = null;
    }
}
