package unnamed;

public final class Cell {
    public byte kind = 2;
    public short column = 0;
    public short row = 0;
    Placeholder[] tiles = null;
}
