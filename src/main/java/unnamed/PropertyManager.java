/*
 * Loads property groups from "/res/ks" plus the base name plus "_prop.bin" when constructed. The
 * stream holds a short count, then every group's header, then every group's sections. For that
 * reason the two loops must stay separate and in this order. Lookups return null for any
 * out-of-range group or section index. `clear` resets each section and drops all groups.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PropertyManager {
   private DataBlock[] groups = null;
   private GameContext context;

   public PropertyManager(GameContext context) {
      this.context = context;
      this.loadProperties();
   }

   private void loadProperties() {
      DataInputStream stream = null;

      String path = "/res/ks" + this.context.baseName + "_prop.bin";

      try {
         stream = GameUtil.openStream(path);
         // The group count is a signed short, so the array size comes from those two bytes.
         short count = GameUtil.readShort(stream);
         this.groups = new DataBlock[count];

         int i;
         for (i = 0; i < this.groups.length; i++) {
            this.groups[i] = new DataBlock(this);
            this.groups[i].read(stream);
         }

         // Sections follow all headers in the stream, so this second pass cannot be merged into
         // the first loop.
         for (i = 0; i < this.groups.length; i++) {
            this.groups[i].readSections(stream);
         }
      } catch (Exception e) {
         // A failure is only logged; groups read before the error stay in place.
         GameUtil.log("初始化属性管理器失败" + e.getMessage());
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ignored) {
            }
         }
      }
   }

   /**
    * Both indexes are bounds-checked against the loaded arrays; for example, section 3 of a group
    * holding 3 sections returns null.
    */
   public final TextElementReader getProperty(int groupIndex, int sectionIndex) {
      if (groupIndex >= 0 && groupIndex < this.groups.length) {
         DataBlock group = this.groups[groupIndex];
         if (sectionIndex >= 0 && sectionIndex < group.sections.size()) {
            return (TextElementReader)group.sections.elementAt(sectionIndex);
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public final void clear() {
      TextElementReader section = null;
      DataBlock group = null;
      // The null guard makes a second `clear` call do nothing.
      if (this.groups != null) {
         for (int i = 0; i < this.groups.length; i++) {
            group = this.groups[i];
            group.data = null;
            if (group.sections != null) {
               for (int j = 0; j < group.sections.size(); j++) {
                  section = (TextElementReader)group.sections.elementAt(j);
                  section.reset();
               }
            }

            this.groups[i] = null;
         }

         this.groups = null;
      }
   }
}
