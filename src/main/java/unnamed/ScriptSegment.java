/*
 * Reads one segment's start lists, which use kind-1 formats, and its end lists, which use kind-2
 * formats. The reading is wrapped between clearing and flushing the static text-id queue. As a
 * result, text ids collected here are resolved through the owning context's text bank before
 * `load` returns. `release` clears and drops both lists.
 */
package unnamed;

import java.io.DataInputStream;

public final class ScriptSegment {
   private ScriptSection section = null;
   private ValueList[] startActions = null;
   private ValueList[] endActions = null;

   public ScriptSegment(ScriptSection section, short index) {
      this.section = section;
   }

   public final void load(DataInputStream dis, boolean keepEnd) {
      // Clears stale queue entries so the flush below only touches lists from this segment.
      ScriptLoader.clearPending();
      ValueList[] values = null;
      short count = 0;
      this.startActions = new ValueList[count = GameUtil.readShort(dis)];

      int i;
      for (i = 0; i < this.startActions.length; i++) {
         this.startActions[i] = new ValueList((byte)1);
         this.startActions[i].load(dis, this.section.owner);
      }

      count = GameUtil.readShort(dis);
      // With `keepEnd` false, the end lists are still read so the stream moves past them.
      // Collection is off, so their text ids are consumed without being queued, and the lists are
      // then thrown away.
      if (!keepEnd) {
         TextBank.collectTextIds = false;
      }

      values = new ValueList[count];

      for (i = 0; i < values.length; i++) {
         values[i] = new ValueList((byte)2);
         values[i].load(dis, this.section.owner);
      }

      // Collection is switched back on unconditionally, whatever it was before this call.
      TextBank.collectTextIds = true;
      if (keepEnd) {
         this.endActions = values;
      }

      ScriptLoader.flushPending(this.section.owner.context.texts);
   }

   public final void release() {
      if (this.startActions != null) {
         for (int i = 0; i < this.startActions.length; i++) {
            this.startActions[i].clear();
            this.startActions[i] = null;
         }

         this.startActions = null;
      }

      if (this.endActions != null) {
         for (int i = 0; i < this.endActions.length; i++) {
            this.endActions[i].clear();
            this.endActions[i] = null;
         }

         this.endActions = null;
      }
   }
}
