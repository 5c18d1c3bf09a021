/*
 * Holds one script section loaded from its own stream. Actions are decoded with kind-0 formats and
 * reactions with kind-1 formats. Then comes a list of int segment ids, followed by one segment per
 * id in the same count. Nothing is read when both flags are false.
 */
package unnamed;

import java.io.DataInputStream;

public final class ScriptSection {
   public ScriptLoader owner = null;
   public boolean useGroups = false;
   public boolean useFrames = false;
   public ValueList[] actions = null;
   public ValueList[] reactions = null;
   public ScriptSegment[] segments = null;
   private int[] segmentIds = null;

   public ScriptSection(ScriptLoader owner, short id) {
      this.owner = owner;
   }

   /**
    * Either flag triggers the full read; only `frames` is passed on, where it decides whether
    * segments keep their end lists.
    */
   public final void load(DataInputStream dis, boolean groups, boolean frames) {
      if (groups || frames) {
         short count = GameUtil.readShort(dis);
         this.actions = new ValueList[count];

         for (int i = 0; i < count; i++) {
            this.actions[i] = new ValueList((byte)0);
            this.actions[i].load(dis, this.owner);
         }

         count = GameUtil.readShort(dis);
         this.reactions = new ValueList[count];

         for (int i = 0; i < count; i++) {
            this.reactions[i] = new ValueList((byte)1);
            this.reactions[i].load(dis, this.owner);
         }

         count = GameUtil.readShort(dis);
         this.segmentIds = new int[count];

         for (int i = 0; i < count; i++) {
            this.segmentIds[i] = GameUtil.readInt(dis);
         }

         // There are as many segments as ids, and the segments are read only after all ids.
         this.segments = new ScriptSegment[count];

         for (short i = 0; i < count; i++) {
            this.segments[i] = new ScriptSegment(this, i);
            this.segments[i].load(dis, frames);
         }
      }
   }
}
