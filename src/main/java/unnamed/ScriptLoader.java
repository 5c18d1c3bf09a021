/*
 * Reads "/res/ks" plus the base name plus "_script.bin". The file holds int constants, strings,
 * three tables of parameter formats, and two flags for each section. Then, for every section with
 * a flag set, it reads "/res/ks" plus the base name plus "_tp_" plus the section index plus
 * ".bin". A format is a byte list of value types, and `readValues` decodes a stream against one
 * into a Vector. Text-id entries are recorded in a static queue as list-and-position pairs.
 * `flushPending` then resolves them through a text bank in one batch and writes the results back
 * into the same slots. The queue is static, so every loader and segment shares it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ScriptLoader {
   public GameContext context = null;
   private int[] constants = null;
   private String[] strings = null;
   private byte[][] formatsPrimary = null;
   private byte[][] formatsSecondary = null;
   private byte[][] formatsTertiary = null;
   private ScriptSection[] sections = null;
   /**
    * Holds Object[] pairs of a target Vector and a Short position, in the order the text ids were
    * read.
    */
   private static Vector pendingProps = new Vector();
   private Vector pending = new Vector();

   public ScriptLoader(GameContext ctx) {
      this.context = ctx;
      this.loadScript();
      this.loadSections();
   }

   /**
    * Layout: a short table count, then for each format a short length and that many bytes. For
    * example, count 2, then length 3 with bytes 0 1 0, then length 0, gives two formats, the
    * second one empty.
    */
   private static byte[][] readFormats(DataInputStream dis) {
      short count = 0;
      byte[][] formats = new byte[count = GameUtil.readShort(dis)][];

      for (int i = 0; i < count; i++) {
         short length = GameUtil.readShort(dis);
         formats[i] = new byte[length];

         for (int j = 0; j < length; j++) {
            formats[i][j] = GameUtil.readByte(dis);
         }
      }

      return formats;
   }

   /**
    * Always returns false. An error is logged, and if it happens before the section array is
    * created, `sections` stays null and no section files are read.
    */
   private boolean loadScript() {
      DataInputStream stream = null;

      String path = "/res/ks" + this.context.baseName + "_script.bin";

      try {
         stream = GameUtil.openStream(path);
         short count = GameUtil.readShort(stream);
         this.constants = new int[count];

         int i;
         for (i = 0; i < count; i++) {
            this.constants[i] = GameUtil.readInt(stream);
         }

         // The same count variable is reused for the string block and the section block.
         count = GameUtil.readShort(stream);
         strings = new String[count];

         for (i = 0; i < count; i++) {
            this.strings[i] = GameUtil.readString(stream);
         }

         this.formatsPrimary = readFormats(stream);
         this.formatsSecondary = readFormats(stream);
         this.formatsTertiary = readFormats(stream);
         count = GameUtil.readShort(stream);
         this.sections = new ScriptSection[count];

         // Two booleans per section, useGroups then useFrames, in that stream order.
         for (i = 0; i < this.sections.length; i++) {
            this.sections[i] = new ScriptSection(this, (short)i);
            ScriptSection section = this.sections[i];
            section.useGroups = GameUtil.readBoolean(stream);
            section.useFrames = GameUtil.readBoolean(stream);
         }
      } catch (Exception e) {
         GameUtil.log("[loadScripts: " + path + " error " + e + "]");
         e.printStackTrace();
      } finally {
         if (stream != null) {
            try {
               stream.close();
            } catch (IOException ignored) {
            }
         }
      }

      return false;
   }

   /**
    * Returns false only when the script file gave no section array.
    */
   private boolean loadSections() {
      if (this.sections == null) {
         return false;
      } else {
         for (int i = 0; i < this.sections.length; i++) {
            ScriptSection section = this.sections[i];
            // A section with both flags off gets no file opened.
            if (section.useGroups || section.useFrames) {
               DataInputStream stream = null;

               try {
                  String path = "/res/ks" + this.context.baseName + "_tp_" + i + ".bin";
                  stream = GameUtil.openStream(path);
                  // A failing section file is printed and skipped; the loop goes on with the next
                  // index.
                  section.load(stream, section.useGroups, section.useFrames);
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  try {
                     if (stream != null) {
                        stream.close();
                     }
                  } catch (IOException ignored) {
                  }
               }
            }
         }

         return true;
      }
   }

   /**
    * Each section's lists are cleared before the references are dropped. The static text-id queue
    * is left untouched.
    */
   public final void unload() {
      this.constants = null;
      this.strings = null;
      this.formatsPrimary = null;
      this.formatsSecondary = null;
      this.formatsTertiary = null;
      if (this.sections != null) {
         for (int i = 0; i < this.sections.length; i++) {
            ScriptSection section = this.sections[i];
            if (section.actions != null) {
               for (int j = 0; j < section.actions.length; j++) {
                  section.actions[j].clear();
                  section.actions[j] = null;
               }

               section.actions = null;
            }

            if (section.reactions != null) {
               for (int j = 0; j < section.reactions.length; j++) {
                  section.reactions[j].clear();
                  section.reactions[j] = null;
               }

               section.reactions = null;
            }

            if (section.segments != null) {
               for (int j = 0; j < section.segments.length; j++) {
                  section.segments[j].release();
                  section.segments[j] = null;
               }

               section.segments = null;
            }

            this.sections[i] = null;
         }

         this.sections = null;
      }

      this.pending.removeAllElements();
   }

   /**
    * Kind 0, 1 and 2 pick the primary, secondary and tertiary tables. Any other kind, or an index
    * out of range, logs and returns null. For example, kind 2 with index 5 returns
    * `formatsTertiary[5]`.
    */
   public final byte[] getFormat(byte kind, short index) {
      byte[][] formats = null;
      switch (kind) {
         case 0:
            formats = this.formatsPrimary;
            break;
         case 1:
            formats = this.formatsSecondary;
            break;
         case 2:
            formats = this.formatsTertiary;
      }

      if (formats != null && index >= 0 && index < formats.length) {
         return formats[index];
      } else {
         GameUtil.log("error in getPramFormat_Function");
         return null;
      }
   }

   /**
    * Each format byte of type 0 to 4 consumes one int from the stream. Types 5 and any unknown
    * type consume nothing, so the byte count and the int count must match. For example, format 0 1
    * 0 with collection on adds an Integer, a Short and an Integer, and queues position 1.
    */
   public static void readValues(Vector target, DataInputStream dis, byte[] formats) {
      if (target != null && dis != null && formats != null) {
         int type = 0;
         Object value = null;
         short textId = 0;
         Object[] entry = null;

         for (int i = 0; i < formats.length; i++) {
            switch (type = formats[i]) {
               case 0:
               case 2:
               case 3:
               case 4:
                  value = new Integer(GameUtil.readInt(dis));
                  target.addElement(value);
                  break;
               case 1:
                  // Type 1 always reads its int, so the stream stays aligned even when collection
                  // is off and nothing is added. The int is narrowed to a short, so 70000 becomes
                  // 4464.
                  textId = (short)GameUtil.readInt(dis);
                  if (TextBank.collectTextIds) {
                     value = new Short(textId);
                     target.addElement(value);
                     // The position is size minus one, which is the index of the Short just added.
                     entry = new Object[]{target, new Short((short)(target.size() - 1))};
                     pendingProps.addElement(entry);
                  }
                  break;
               case 5:
                  GameUtil.log("error PARAM_PROP mustn't be in script");
            }
         }
      }
   }

   // for pending text banks
   public static void clearPending() {
      pendingProps.removeAllElements();
   }

   /**
    * Gathers the queued Shorts in queue order and passes them to the bank. The bank's results are
    * then read back by the same index, so the i-th result replaces the i-th recorded slot. The
    * bank must leave at least that many elements.
    */
   public static void flushPending(TextBank bank) {
      Object[] entry = null;
      Vector target = null;
      Short position = null;
      int count = 0;
      if ((count = pendingProps.size()) > 0) {
         Vector values = new Vector();

         int i;
         for (i = 0; i < count; i++) {
            entry = (Object[])pendingProps.elementAt(i);
            values.addElement((Short)((Vector)entry[0]).elementAt((position = (Short)entry[1]).shortValue()));
         }

         bank.fillTexts(values);

         for (i = 0; i < count; i++) {
            entry = (Object[])pendingProps.elementAt(i);
            target = (Vector)entry[0];
            position = (Short)entry[1];
            target.setElementAt(values.elementAt(i), position.shortValue());
         }

         // Emptying the queue stops a later flush from writing into these lists again.
         pendingProps.removeAllElements();
      }
   }
}
