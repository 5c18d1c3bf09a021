/*
 * Animated sprite that ties an ActorData from the context's actor set to a current sequence, frame
 * and per-frame tick counter. Its position is kept in fixed point. Construction resolves the
 * sprite id, either directly or as the code of `idMaps[index]`. It then loads and acquires that
 * ActorData and asks the actor set to prepare the images. `release` undoes both and nulls the
 * context, after which most methods return early. Every frame change looks up a linked sound and
 * repaints both the old and the new bounds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   /**
    * -1 means no actor, and loading then skips the actor lookup.
    */
   protected short spriteId = -1;
   private short index = -1;
   public short sequenceIndex = 0;
   public short frameIndex = -1;
   /**
    * Counts ticks spent on the current frame and is compared with the frame's tick length.
    */
   private short frameTicks = 0;
   public short lastLink = -1;
   protected ActorData animation = null;
   protected ShortMapper idMap = null;
   private short[] imageIds = null;
   /**
    * Bounds are offsets from the pixel position and are recomputed by the actor set during
    * repaints.
    */
   public short left = 0;
   public short top = 0;
   public short right = 0;
   public short bottom = 0;
   /**
    * For example, 0x1280 shifted right by 8 gives pixel 18.
    */
   public int posX = 0;
   public int posY = 0;
   private int tick = 0;
   public boolean active = true;
   public boolean visible = true;
   public boolean paused = true;
   public boolean playing;
   private GameContext context = null;

   public Sprite(GameContext context, short spriteId) {
      this.context = context;
      this.spriteId = spriteId;
      this.reset();
      this.load(true);
   }

   /**
    * The id map is used only when the index is within `idMaps`; otherwise `spriteId` stays -1 and
    * no actor is loaded.
    */
   public Sprite(GameContext context, int index) {
      this.context = context;
      if (index >= 0) {
         this.index = (short)index;
         ActorSet actorSet = this.context.actorSet;
         this.idMap = actorSet.idMaps != null && this.index >= 0 && this.index < actorSet.idMaps.length
            ? actorSet.idMaps[this.index]
            : null;
      }

      if (this.idMap != null) {
         this.spriteId = this.idMap.code;
      }

      this.reset();
      this.load(true);
   }

   private void reset() {
      this.active = true;
      this.visible = true;
      this.paused = true;
      this.frameIndex = 0;
   }

   /**
    * An empty actor slot is filled through `loadAds`, then acquired. An out-of-range id leaves the
    * animation null. Images are still prepared whenever an actor set exists.
    */
   private void load(boolean initial) {
      if (this.context != null && this.context.actorSet != null && (this.spriteId >= 0)) {
         ActorSet actorSet = this.context.actorSet;
         ActorData data;
         if (actorSet.actors != null && this.spriteId >= 0 && this.spriteId < actorSet.actors.length) {
            if (actorSet.actors[this.spriteId] == null) {
               actorSet.loadAds(new int[] {this.spriteId});
            }

            // This acquire is matched by the release in `release`, which keeps the actor's
            // reference count balanced.
            if (actorSet.actors[this.spriteId] != null)
               actorSet.actors[this.spriteId].acquire();
            data = actorSet.actors[this.spriteId];
         } else {
            data = null;
         }

         this.animation = data;
         this.imageIds = data != null ? data.getImageIds() : null;
      }

      if (this.context != null && this.context.actorSet != null) {
         this.context.actorSet.prepareImages(this, true);
      }
   }

   public final short[] getImageIds() {
      return this.imageIds;
   }

   /**
    * Images are released before the actor. When ActorData reports its last reference gone, the
    * slot is emptied, so a later sprite with this id loads it again.
    */
   public final void release() {
      if (this.context != null && this.context.actorSet != null) {
         this.context.actorSet.releaseImages(this);
      }

      if (this.context != null && this.context.actorSet != null) {
         ActorSet actorSet = this.context.actorSet;
         if (actorSet.actors != null && this.spriteId >= 0 && this.spriteId < actorSet.actors.length
            && actorSet.actors[this.spriteId] != null && actorSet.actors[this.spriteId].release()) {
            actorSet.actors[this.spriteId] = null;
         }
      }

      this.animation = null;
      this.idMap = null;
      this.imageIds = null;
      this.context = null;
   }

   /**
    * Returns false with no animation or an out-of-range sequence. On success it starts at frame 0
    * with zero ticks.
    */
   public final boolean setSequence(int sequence) {
      if (this.animation == null) {
         return false;
      } else if (sequence >= 0 && sequence < this.animation.getSequenceCount()) {
         this.sequenceIndex = (short)sequence;
         this.frameTicks = 0;
         this.frameIndex = 0;
         this.applyLink();
         this.repaintBounds();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Choosing the current frame again only resets the tick count, with no sound lookup or repaint.
    */
   public final boolean setFrame(int frame) {
      if (this.context == null || this.animation == null) {
         return false;
      } else if (frame >= 0 && frame < this.animation.getFrameCount(this.sequenceIndex)) {
         this.frameTicks = 0;
         if (frame != this.frameIndex) {
            this.frameIndex = (short)frame;
            this.applyLink();
            this.repaintBounds();
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Always wraps to frame 0, whatever `loop` is. For example, with 3 ticks per frame and 2
    * frames, the third call moves to frame 1, and the sixth wraps to frame 0 and returns true.
    */
   public final boolean advance(boolean loop) {
      if (this.animation != null && this.context != null) {
         short previousFrame = this.frameIndex;
         boolean wrapped = false;
         this.frameTicks++;
         byte ticks = this.animation.getFrameTicks(this.sequenceIndex, this.frameIndex);
         if (this.frameTicks >= ticks) {
            this.frameTicks = 0;
            this.frameIndex++;
            int frameCount = this.animation.getFrameCount(this.sequenceIndex);
            if (this.frameIndex >= frameCount) {
               this.frameIndex = 0;
               wrapped = true;
            }
         }

         if (previousFrame != this.frameIndex) {
            this.applyLink();
            this.repaintBounds();
         }

         return wrapped;
      } else {
         return false;
      }
   }

   /**
    * With `loop` false, the sprite holds its last frame with the ticks one short of its length.
    * Every later call therefore reaches the end again and returns true, without a repaint.
    */
   public final boolean advanceWrap(boolean loop) {
      if (this.animation != null && this.context != null) {
         short previousFrame = this.frameIndex;
         boolean wrapped = false;
         this.frameTicks++;
         byte ticks = this.animation.getFrameTicks(this.sequenceIndex, this.frameIndex);
         if (this.frameTicks >= ticks) {
            this.frameTicks = 0;
            this.frameIndex++;
            int frameCount = this.animation.getFrameCount(this.sequenceIndex);
            if (this.frameIndex >= frameCount) {
               if (loop) {
                  this.frameIndex = 0;
               } else {
                  this.frameIndex--;
                  this.frameTicks = (short)(ticks - 1);
               }

               wrapped = true;
            }
         }

         if (previousFrame != this.frameIndex) {
            this.applyLink();
            this.repaintBounds();
         }

         return wrapped;
      } else {
         return false;
      }
   }

   /**
    * Only the first entry matching the current sequence and frame plays; the context is
    * dereferenced, so callers must not reach this after `release`.
    */
   private void applyLink() {
      if (this.context.actorSet.hasSoundLinks && this.animation != null) {
         short[] table = this.animation.getSoundLinks();

         // entries are groups of four: sequence, frame, sound name index, sound parameter
         for (int i = 0; i < table.length; i += 4) {
            if (table[i] == this.sequenceIndex && table[i + 1] == this.frameIndex) {
               short nameIndex = table[i + 2];
               short parameter = table[i + 3];
               GameUtil.setSound(this.context.actorSet.names[nameIndex], parameter);
               return;
            }
         }
      }
   }

   // positions are fixed point with 8 fraction bits
   private void repaintBounds() {
      // The old rectangle is repainted before the bounds are recomputed and the new one after, so
      // a frame that shrinks also clears its old area.
      Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
      if (this.context != null) {
         this.context.actorSet.computeKeyFrameBounds(this, false);
         Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
      }
   }

   public final boolean isAtLastFrame() {
      return this.checkLastFrame(0);
   }

   /**
    * True only on the final tick of the last frame; for example, if that frame lasts 4 ticks,
    * `frameTicks` must be 3.
    */
   public final boolean isFrameDone() {
      return this.checkLastFrame(0) && this.frameTicks == this.animation.getFrameTicks(this.sequenceIndex, this.frameIndex) - 1;
   }

   private boolean checkLastFrame(int unused) {
      int frameCount = this.animation.getFrameCount(this.sequenceIndex);
      // Also true past the end; with zero frames, frame 0 counts as the last.
      return this.frameIndex >= frameCount - 1;
   }

   public final short getSpriteId() {
      return this.spriteId;
   }

   public final short getIndex() {
      return this.index;
   }

   public final int getSequenceCount() {
      return this.animation == null ? 0 : this.animation.getSequenceCount();
   }

   /**
    * Coordinates are fixed point; with an unchanged position, no repaint is issued.
    */
   public final void setPosition(int targetX, int targetY) {
      if (this.posX != targetX || this.posY != targetY) {
         Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
         this.posX = targetX;
         this.posY = targetY;
         Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
      }
   }

   public final void draw(Graphics g, int x, int y) {
      if (this.visible && this.context != null) {
         // The pixel position minus x and y is drawn, so x and y act as a view offset;
         // `drawWithClip` passes them unchanged.
         this.context.actorSet.draw(g, this, (this.posX >> 8) - x, (this.posY >> 8) - y, false);
      }
   }

   public final void drawWithClip(Graphics g, int x, int y, short[] clip) {
      if (this.visible) {
         if (this.context != null) {
            this.context.actorSet.drawWithClips(g, this, x, y, false, clip);
         }
      }
   }

   /**
    * The repaint comes before the flag changes, in either direction.
    */
   public final void setVisible(boolean value) {
      if (this.visible != value) {
         this.repaintBounds();
      }

      this.visible = value;
   }

   public final void setPlaying(boolean value) {
      this.playing = value;
   }
}
