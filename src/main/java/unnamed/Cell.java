/*
 * Plain data holder for a grid: a kind, its columns, rows and tiles.
 */
package unnamed;

public final class Cell {
    public byte kind = 2;
    public short columns = 0;
    public short rows = 0;
    Placeholder[] tiles = null;
}
