/*
 * Mutable record of counters, a damage value, an owner Unit and a target id, together with
 * constant byte key groups and static lookups into GameData tables.
 */
package unnamed;

import java.util.Vector;

public final class UnitData {
   public short idAndLevel = 0;
   public int framesLeft = 0;
   public Vector effects = null;
   public byte mpApplied = 0;
   public short healTimer = 0;
   public short damageTimer = 0;
   public short damage = 0;
   public Unit owner = null;
   public int targetId = -1;
   /**
    * Most key groups are pairs of consecutive codes, from 8 to 23; silence and knock hold single
    * codes.
    */
   public static final byte[] ATTACK_KEYS;
   public static final byte[] CRIT_KEYS;
   public static final byte[] DEFENSE_KEYS;
   public static final byte[] HEAL_KEYS;
   public static final byte[] MP_KEYS;
   public static final byte[] STUN_KEYS;
   public static final byte[] SPEED_KEYS;
   public static final byte[] SILENCE_KEYS = new byte[]{26};
   public static final byte[] KNOCK_KEYS = new byte[]{27};

   static {
      ATTACK_KEYS = new byte[]{8, 9};
      CRIT_KEYS = new byte[]{12, 13};
      DEFENSE_KEYS = new byte[]{14, 15};
      HEAL_KEYS = new byte[]{16, 17};
      MP_KEYS = new byte[]{18, 19};
      STUN_KEYS = new byte[]{20, 21};
      SPEED_KEYS = new byte[]{22, 23};
   }

   public static short lookupCell(int page, int row, int column) {
      // page and row are 1-based and column is 0-based, so lookupCell(1, 1, 0) reads the first
      // table's first cell.
      short[][] table = (short[][])GameData.pageSets.elementAt(page - 1);
      return table[row - 1][column];
   }

   public static short lookupValue(int row, int column) {
      // Unlike lookupCell, both indexes here are 0-based.
      return GameData.menuTable[row][column];
   }
}
