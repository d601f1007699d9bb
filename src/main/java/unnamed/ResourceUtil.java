/*
 * Loads images and raw bytes from application resources and packs integers in big-endian order.
 * The load methods print a message on failure and return what they hold, which for a failed image
 * is null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ResourceUtil {
   private ResourceUtil() {
   }

   public static Image loadImage(String path) {
      Image image = null;

      try {
         System.out.println(path);
         image = Image.createImage(path);
      } catch (IOException e) {
         e.printStackTrace();
         System.err.println((new StringBuffer()).append("加载资源文件").append(path).append("错误！").toString());
      }

      return image;
   }

   public static byte[] readResourceBytes(String path) {
      byte[] data = null;
      DataInputStream stream = null;

      try {
         // The path is resolved through String's class, and available() is taken as the whole
         // resource length.
         stream = new DataInputStream((new String()).getClass().getResourceAsStream(path));
         data = new byte[stream.available()];
         stream.readFully(data);
      } catch (Exception e) {
         System.out.println((new StringBuffer()).append("加载资源文件").append(path).append("错误！").toString());
         return data;
      } finally {
         try {
            if (stream != null) {
               stream.close();
            }
         } catch (IOException e) {
         }

      }

      return data;
   }

   public static int readInt(byte[] bytes, int offset) {
      // Masking with 255 stops sign extension; bytes 0x01 0x02 0x03 0x04 give 0x01020304.
      return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
   }

   public static int combineShorts(short high, short low) {
      // Inverse of splitInt: high -1 and low 5 give 0xFFFF0005, and masking low keeps a negative
      // low half from spilling upward.
      return (high << 16 & 0xFFFF0000) + (low & 0xFFFF);
   }

   public static void splitInt(int value, short[] target, int index) {
      target[index] = (short)(value >> 16);
      target[index + 1] = (short)value;
   }

   public static short readShort(byte[] bytes, int offset) {
      byte high = bytes[offset++];
      byte low = bytes[offset];
      // Only the low byte is masked, so the high byte's sign carries into the result; bytes 0xFF
      // 0x00 give -256.
      return (short)(high << 8 | low & 255);
   }
}
