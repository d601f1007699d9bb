/*
 * Shows five labelled player stats as stacked rows that fill the widget's box, reading the values
 * from GameScreen.player on each paint. The label order must match the switch cases, which show
 * hp, mp, defense, maxAttack and critChance. paint uses the box origin, while paintAt can draw the
 * same panel anywhere.
 */
package unnamed;

import com.lanmera.GameScreen;

import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends Widget {
   private final String[] labels = new String[]{"生命", "怒气", "防御", "攻击", "暴击"};

   public StatsPanel() {
      // Type code 9032 is fixed at construction.
      this.type = 9032;
   }

   public final void init() {
   }

   public final int getIndex() {
      return -1;
   }

   public final Object getSelection() {
      return null;
   }

   public final void paint(Graphics g) {
      this.paintAt(g, this.boxX, this.boxY);
   }

   public final void paintAt(Graphics g, short x, short y) {
      for(int row = 0; row < 5; ++row) {
         // Each row takes a fifth of boxHeight. For example, boxHeight 150 gives 30-pixel rows
         // with a 20-pixel bar, and row 2 starts at y + 65.
         int rowY = y + 5 + row * (this.boxHeight / 5);
         int rowWidth = this.boxWidth - 10;
         int rowHeight = this.boxHeight / 5 - 10;
         int rowX = x + 5;
         GraphicsUtil.fillBevelRect(g, rowX, rowY, rowWidth, rowHeight, 3875364);
         // Labels are vertically centred in the bar, indented 5 pixels from its left edge.
         GraphicsUtil.drawTextCentered(g, this.labels[row], rowX + 5, rowY + rowHeight / 2 - GameUtil.fontHeight / 2, rowWidth - 10, rowHeight, 16711935);
         switch(row) {
         case 0:
            // Values start three CJK character widths into the row, clearing the two-character
            // label.
            GraphicsUtil.drawTextCentered(g, String.valueOf(GameScreen.player.hp), rowX + GameUtil.cjkCharWidth * 3, rowY + rowHeight / 2 - GameUtil.fontHeight / 2, rowWidth, rowHeight, 255);
            break;
         case 1:
            GraphicsUtil.drawTextCentered(g, String.valueOf(GameScreen.player.mp), rowX + GameUtil.cjkCharWidth * 3, rowY + rowHeight / 2 - GameUtil.fontHeight / 2, rowWidth, rowHeight, 255);
            break;
         case 2:
            GraphicsUtil.drawTextCentered(g, String.valueOf(GameScreen.player.defense), rowX + GameUtil.cjkCharWidth * 3, rowY + rowHeight / 2 - GameUtil.fontHeight / 2, rowWidth, rowHeight, 255);
            break;
         case 3:
            GraphicsUtil.drawTextCentered(g, String.valueOf(GameScreen.player.maxAttack), rowX + GameUtil.cjkCharWidth * 3, rowY + rowHeight / 2 - GameUtil.fontHeight / 2, rowWidth, rowHeight, 255);
            break;
         case 4:
            GraphicsUtil.drawTextCentered(g, String.valueOf(GameScreen.player.critChance), rowX + GameUtil.cjkCharWidth * 3, rowY + rowHeight / 2 - GameUtil.fontHeight / 2, rowWidth, rowHeight, 255);
         }

      }
   }
}
