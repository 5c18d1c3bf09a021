package unnamed;

import javax.microedition.lcdui.Graphics;

public class Sprite {
   protected short spriteId = -1;
   private short index = -1;
   public short sequenceIndex = 0;
   public short frameIndex = -1;
   private short frameTicks = 0;
   public short lastLink = -1;
   protected ActorData animation = null;
   protected ShortMapper idMap = null;
   private short[] imageIds = null;
   public short left = 0;
   public short top = 0;
   public short right = 0;
   public short bottom = 0;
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

   public Sprite(GameContext context, int index) {
      this.context = context;
      if (index >= 0) {
         this.index = (short)index;
         ActorSet level = this.context.actorSet;
         this.idMap = level.idMaps != null && this.index >= 0 && this.index < level.idMaps.length
            ? level.idMaps[this.index]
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

   private void load(boolean initial) {
      Sprite self = this;
      if (self.context != null && self.context.actorSet != null && (self.spriteId >= 0)) {
         ActorSet level = self.context.actorSet;
         short id = self.spriteId;

         boolean load = true;
         ActorSet actorSet = level;
         short sid = id;
         ActorData data;
         if (level.actors != null && sid >= 0 && sid < actorSet.actors.length) {
            if (actorSet.actors[sid] == null) {
               actorSet.loadAds(new int[] {sid});
            }

            if (actorSet.actors[sid] != null && load)
               actorSet.actors[sid].acquire();
            data = actorSet.actors[sid];
         } else {
            data = null;
         }

         self.animation = data;
         self.imageIds = data != null ? data.getImageIds() : null;
      }

      Sprite sprite = this;
      boolean enabled = true;
      if (sprite.context != null && sprite.context.actorSet != null) {
         GameContext ctx = sprite.context;
         ctx.actorSet.prepareImages(sprite, enabled);
      }
   }

   public final short[] getImageIds() {
      return this.imageIds;
   }

   public final void release() {
      Sprite sprite = this;
      if (sprite.context != null && sprite.context.actorSet != null) {
         sprite.context.actorSet.releaseImages(sprite);
      }

      Sprite self = this;
      if (self.context != null && self.context.actorSet != null) {
         ActorSet level = self.context.actorSet;
         short id = self.spriteId;
         ActorSet actorSet = level;
         if (level.actors != null && id >= 0 && id < actorSet.actors.length
            && actorSet.actors[id] != null && actorSet.actors[id].isUnused()) {
            actorSet.actors[id] = null;
         }
      }

      self.animation = null;
      self.idMap = null;
      self.imageIds = null;
      this.context = null;
   }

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
      Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
      if (this.context != null) {
         this.context.actorSet.computeKeyFrameBounds(this, false);
         Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
      }
   }

   public final boolean isAtLastFrame() {
      return this.checkLastFrame(0);
   }

   public final boolean isFrameDone() {
      return this.checkLastFrame(0) && this.frameTicks == this.animation.getFrameTicks(this.sequenceIndex, this.frameIndex) - 1;
   }

   private boolean checkLastFrame(int unused) {
      int frameCount = this.animation.getFrameCount(this.sequenceIndex);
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

   public final void setPosition(int targetX, int targetY) {
      if (this.posX != targetX || this.posY != targetY) {
         Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
         this.posX = targetX;
         this.posY = targetY;
         Screen.repaintRect((this.posX >> 8) + this.left, (this.posY >> 8) + this.top, (this.posX >> 8) + this.right, (this.posY >> 8) + this.bottom);
      }
   }

   public final void draw(Graphics g, int x, int y) {
      Sprite self = this;
      if (self.visible && self.context != null) {
         self.context.actorSet.draw(g, self, (self.posX >> 8) - x, (self.posY >> 8) - y, false);
      }
   }

   public final void drawWithClip(Graphics g, int x, int y, short[] clip) {
      if (this.visible) {
         if (this.context != null) {
            this.context.actorSet.drawWithClips(g, this, x, y, false, clip);
         }
      }
   }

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
