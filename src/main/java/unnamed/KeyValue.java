/*
 * Pairs an int key with an arbitrary object value.
 */
package unnamed;

final class KeyValue {
   public int key;
   public Object value;

   public KeyValue(int key, Object value) {
      this.key = key;
      this.value = value;
   }
}
