/*
 * Holds a skill's runtime state; the static helpers read GameData.skillTable[id][index], and
 * lookupByte narrows the value to a byte.
 */
package unnamed;

public final class RecordEntry {
    public static byte defaultFlag = 0;
    public short skillId = 0;
    public int cooldown = 0;
    public int maxCooldown = 0;
    public boolean active = false;
    public short damage = 0;
    public short speed = 0;
    public short castTime = 0;

    public static byte lookupByte(final short id, final byte index) {
        return (byte)GameData.skillTable[id][index];
    }

    public static short lookupShort(final short id, final byte index) {
        return GameData.skillTable[id][index];
    }
}
