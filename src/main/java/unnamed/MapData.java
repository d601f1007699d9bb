/*
 * Holds one map's state as public fields: its size, layer cells, tile grid, fog flag with a
 * revealed grid, spawn points, and vectors of monsters, items and events. Sub-tiles are 16 by 16.
 */
package unnamed;

import java.util.Vector;

public final class MapData
{
	public static byte SUBTILE_W = 16;
	public static byte SUBTILE_H = 16;
	
	public short mapWidth = 640;
	public short mapHeight = 640;
	public Cell[] layers = null;
	public byte[][] tiles = null;
	public boolean fog = false;

	public boolean[][] revealed = null;

	public short[][] spawnPoints = new short[1][2];

	public Vector monsters = new Vector();

	public Vector items = new Vector();

	public Vector events = new Vector();

	
}
