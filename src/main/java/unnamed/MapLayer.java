package unnamed;

public final class MapLayer {
    public byte kind = 2;
    public short columns = 0;
    public short rows = 0;
    LayerEntry[] tiles = null;
}
