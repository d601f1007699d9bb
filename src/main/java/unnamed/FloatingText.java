package unnamed;

public final class FloatingText {
   public short textId = 0;
   public byte done = 0;
   public byte rise = 0;
}
