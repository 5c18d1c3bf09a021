/*
 * One decoded value list. It reads a short format index, then decodes values against that index's
 * format for this list's kind. When no format is found, the Vector stays empty. `clear` empties
 * and drops it.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

public final class ValueList implements Loadable {
   private byte kind = 0;
   private short formatIndex = 0;
   private Vector values = null;

   public ValueList(byte kind) {
      this.kind = kind;
   }

   public final void load(DataInputStream dis, ScriptLoader context) {
      this.formatIndex = GameUtil.readShort(dis);
      this.values = new Vector();
      byte[] format = context.getFormat(this.kind, this.formatIndex);
      ScriptLoader.readValues(this.values, dis, format);
   }

   public final void clear() {
      if (this.values != null) {
         this.values.removeAllElements();
         this.values = null;
      }
   }
}
