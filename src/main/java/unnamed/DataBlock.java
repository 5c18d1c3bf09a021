/*
 * Reads a block from a stream in two passes. read takes a length-prefixed byte array and a section
 * count, and creates one TextElementReader per section. readSections must then be called so each
 * reader consumes its own data, in list order.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class DataBlock {
    PropertyManager context;
    public byte[] data = null;
    public Vector sections = null;

    public DataBlock(PropertyManager context) {
        this.context = context;
    }

    public final void read(DataInputStream in) {
        short dataLen = GameUtil.readShort(in);
        this.data = new byte[dataLen];
        for (int i = 0; i < this.data.length; i++) {
            this.data[i] = GameUtil.readByte(in);
        }

        short sectionCount = GameUtil.readShort(in);
        this.sections = new Vector();

        // Each reader is created with this block as its owner, but nothing is read for it until
        // readSections runs.
        for (int i = 0; i < sectionCount; i++) {
            TextElementReader reader = new TextElementReader(this);
            this.sections.addElement(reader);
        }
    }

    public final void readSections(DataInputStream in) {
        for (int i = 0; i < this.sections.size(); i++) {
            TextElementReader element = (TextElementReader) this.sections.elementAt(i);
            element.readFrom(in);
        }
    }
}
