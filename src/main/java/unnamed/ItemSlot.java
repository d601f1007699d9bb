/*
 * Item slot whose attributes come from a GameData.itemStats row, found by itemId minus one.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemSlot {
   public int count;
   public int itemId = -1;
   public short cooldown = 0;
   public short maxCooldown = 0;
   public short attackBonus = 0;
   public short castTime = 0;
   public short mpCostPercent = 0;
   public short hpCostPercent = 0;

   public final String getName() {
      // Column 0 holds a name code; 101 maps to itemNames[0].
      return GameData.itemNames[lookupAttr((short)this.itemId, 0) - 101];
   }

   public static short lookupAttr(short itemId, int column) {
      return GameData.itemStats[itemId - 1][column];
   }

   public final void drawIcon(Graphics g, int itemId, int x, int y) {
      GraphicsUtil.drawSprite(g, lookupAttr((short)itemId, 3), x, y);
   }

   public final void drawCooldown(Graphics g, int x, int y) {
      GraphicsUtil.drawSpriteFrameSimple(g, (short)154, x, y, 18, 18, x, y, 18, 18);
      // The second pass draws only the top cooldown * 18 / maxCooldown rows; cooldown 3 of 6 gives
      // 9.
      GraphicsUtil.drawSpriteFrameSimple(g, (short)154, x, y, 18, this.cooldown * 18 / this.maxCooldown, x, y, 18, this.cooldown * 18 / this.maxCooldown);
   }
}
