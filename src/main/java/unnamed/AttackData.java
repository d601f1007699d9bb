/*
 * Plain holder of three small fields, all starting at zero.
 */
package unnamed;

public final class AttackData {
   public short textId = 0;
   public byte done = 0;
   public byte rise = 0;
}
