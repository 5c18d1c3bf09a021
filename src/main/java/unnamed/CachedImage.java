/*
 * Keeps an image's three resource paths and decay value, read from a stream, and loads the image
 * only on demand. `read` fills in the paths. `ensureLoaded` builds the image through GameUtil only
 * while none is held. `acquire` and `release` keep a reference count that decides when the image
 * is dropped. `clear` forgets the paths and the image but leaves the count as it is.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class CachedImage {
   private String path;
   private String alphaPath;
   private String pmtPath;
   private short decay;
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
      path = GameUtil.readString(stream);
      alphaPath = GameUtil.readString(stream);
      pmtPath = GameUtil.readString(stream);
      // The byte is masked to the range 0 to 255, so a stored byte of -1 becomes 255.
      decay = (short)(GameUtil.readByte(stream) & 0xFF);
   }

   /**
    * The count only grows once an image is held, so call `ensureLoaded` first or the acquire is
    * lost.
    */
   public final void acquire() {
      if (this.image != null) {
         this.refCount++;
      }
   }

   public final void ensureLoaded() {
      if (this.image == null) {
         this.setImage(GameUtil.loadAlphaImage(path, alphaPath, pmtPath, decay));
      }
   }

   /**
    * Returns true and drops the image once the count reaches zero, and also when it was already
    * zero.
    */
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
      this.path = null;
      this.alphaPath = null;
      this.pmtPath = null;
      this.image = null;
   }

   public final Image getImage() {
      return this.image;
   }
}
