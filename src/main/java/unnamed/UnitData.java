package unnamed;

import java.util.Vector;

public final class UnitData {
   public short idAndLevel = 0;
   public int framesLeft = 0;
   public Vector effects = null;
   public byte level = 0;
   public short healTimer = 0;
   public short damageTimer = 0;
   public short damage = 0;
   public Unit owner = null;
   public int targetId = -1;
   public static final byte[] ANIM_IDLE;
   public static final byte[] ANIM_WALK;
   public static final byte[] ANIM_ATTACK;
   public static final byte[] ANIM_HIT;
   public static final byte[] ANIM_DEATH;
   public static final byte[] ANIM_SKILL;
   public static final byte[] ANIM_CAST;
   public static final byte[] ANIM_STAND = new byte[]{26};
   public static final byte[] ANIM_VICTORY = new byte[]{27};

   static {
      ANIM_IDLE = new byte[]{8, 9};
      ANIM_WALK = new byte[]{12, 13};
      ANIM_ATTACK = new byte[]{14, 15};
      ANIM_HIT = new byte[]{16, 17};
      ANIM_DEATH = new byte[]{18, 19};
      ANIM_SKILL = new byte[]{20, 21};
      ANIM_CAST = new byte[]{22, 23};
   }

   public static short lookupCell(int page, int row, int column) {
      short[][] table = (short[][])GameData.pageSets.elementAt(page - 1);
      return table[row - 1][column];
   }

   public static short lookupValue(int row, int column) {
      return GameData.menuTable[row][column];
   }
}
