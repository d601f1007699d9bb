package unnamed;

public final class AttackData {
   public short power = 0;
   public byte minRange = 0;
   public byte maxRange = 0;
}
