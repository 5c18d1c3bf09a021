package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class CachedImage {
   private String folder;
   private String baseName;
   private String extension;
   private short format;
   private Image image;
   private short refCount = 0;

   public CachedImage(Image unused) {
      this.setImage((Image)null);
   }

   private void setImage(Image newImage) {
      this.image = null;
      if (newImage != null) {
         this.image = newImage;
         this.image.getWidth();
         this.image.getHeight();
      }
   }

   public final void read(DataInputStream stream) {
      folder = GameUtil.readString(stream);
      baseName = GameUtil.readString(stream);
      extension = GameUtil.readString(stream);
      format = (short)(GameUtil.readByte(stream) & 0xFF);
   }

   public final void acquire() {
      if (this.image != null) {
         this.refCount++;
      }
   }

   public final void ensureLoaded() {
      if (this.image == null) {
         this.setImage(GameUtil.loadAlphaImage(folder, baseName, extension, format));
      }
   }

   public final boolean release() {
      if (this.refCount > 0) {
         this.refCount--;
      }

      if (this.refCount <= 0) {
         this.image = null;
         return true;
      } else {
         return false;
      }
   }

   public final void clear() {
      this.folder = null;
      this.baseName = null;
      this.extension = null;
      this.image = null;
   }

   public final Image getImage() {
      return this.image;
   }
}
