/*
 * Builds a unit's stats by reading columns from row id-1 of GameData.dropTable; columns 11 to 13
 * are reduced to 0/1 flags.
 */
package unnamed;

public final class UnitStats {
    public short id = 0;
    public short power = 0;
    public short armor = 0;
    public byte ranged = 0;
    public byte flying = 0;
    public byte aquatic = 0;
    public byte done = 0;

    public static UnitStats load(short id) {
        UnitStats ret = new UnitStats();
        ret.id = id;
        ret.power = lookup(ret.id, (byte)8);
        ret.armor = lookup(ret.id, (byte)10);
        // Any nonzero entry, such as 5, becomes flag 1.
        ret.ranged = (byte)(lookup(ret.id, (byte)11) == 0 ? 0 : 1);
        ret.flying = (byte)(lookup(ret.id, (byte)12) == 0 ? 0 : 1);
        ret.aquatic = (byte)(lookup(ret.id, (byte)13) == 0 ? 0 : 1);
        return ret;
    }

    public static short lookup(short id, byte index) {
        // Ids are 1-based: id 1 reads row 0, and id 0 would index -1 and throw
        // ArrayIndexOutOfBoundsException.
        return GameData.dropTable[id - 1][index];
    }

    public static String describe(UnitStats quest) {
        return GameData.getInfoText(lookup(quest.id, (byte)2));
    }
}
