package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageSlot {
   public Image image = null;
   public byte kind;
   public boolean loaded;

   public ImageSlot() {
      this.kind = 0;
      this.loaded = false;
   }
}
