/*
 * Holds one image with a reference count and a load-failure flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSlot {
   public Image image = null;
   public byte refCount;
   public boolean loadFailed;

   public ImageSlot() {
      this.refCount = 0;
      this.loadFailed = false;
   }
}
