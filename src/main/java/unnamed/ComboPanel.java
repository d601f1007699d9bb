/*
 * Draws the player's status strip, with health, mana and the current map name, and tracks a hit
 * combo counter through the shared static comboCount. Each paint compares comboCount with
 * lastCombo. A change restarts comboTimer, and when the timer runs out the count goes back to zero
 * and the combo text is hidden. maxCombo keeps the highest count seen.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ComboPanel extends Widget {
   public static int comboCount = 0;
   private byte displayState = 0;
   public static int lastCombo = 0;
   public static int comboTimer = 0;
   private byte timerStart = 3;
   public static int maxCombo = 0;
   private byte digitChanged = 0;
   private short fadeFrame = 0;
   private short startRow = 2;
   private boolean changed = false;

   public final void init() {
      this.boxWidth = 176;
      this.boxHeight = 27;
      // Centres the 176-pixel box; for example, viewWidth 240 gives boxX 32.
      this.boxX = (short)((GameCanvas.viewWidth - 176) / 2);
      this.fadeFrame = this.startRow;
   }

   public final int getIndex() {
      return -1;
   }

   public final Object getSelection() {
      return null;
   }

   public final void paint(Graphics g) {
      if (GameCanvas.viewHeight > 160 && ((Canvas)GameCanvas.getInstance()).hasPointerEvents()) {
         GraphicsUtil.drawSprite(g, 217, 0, 25);
      }

      GraphicsUtil.drawSprite(g, 146, 0, 0);
      // the health bar blinks below 30%
      if (GameScreen.player.hp * 10 / GameScreen.player.maxHp >= 3 || GameCanvas.frameCount % 2 == 0) {
         // Example: hp 29 of maxHp 100 gives 290 / 100 = 2 in integer division, which is below 3,
         // so the bar is drawn only on even frames.
         GraphicsUtil.drawStatBar(g, 13, 5, 3, GameScreen.player.hp, GameScreen.player.maxHp);
      }

      GraphicsUtil.drawStatBar(g, 14, 10, 9, GameScreen.player.mp, GameScreen.player.maxMp);
      GraphicsUtil.drawTextBox(g, GameData.textTable[GameScreen.world.mapIndex - 1], 55, 0, 900, GameUtil.fontHeight, 65535);
      String text;
      if (comboCount != lastCombo) {
         this.changed = true;
         // The checks run from ones to thousands and each later match overwrites the earlier one,
         // so digitChanged ends as the highest decimal place that differs. For example, going from
         // 9 to 10 sets 0 and then 1.
         if (lastCombo % 10 != comboCount % 10) {
            this.digitChanged = 0;
         }

         if (lastCombo / 10 != comboCount / 10) {
            this.digitChanged = 1;
         }

         if (lastCombo / 100 != comboCount / 100) {
            this.digitChanged = 2;
         }

         if (lastCombo / 1000 != comboCount / 1000) {
            this.digitChanged = 3;
         }

         lastCombo = comboCount;
         this.displayState = 0;
         // Converts timerStart seconds into paint counts; with frameInterval 100 this gives 3 *
         // 1000 / 100 = 30.
         comboTimer = this.timerStart * 1000 / GameCanvas.frameInterval;
      }

      if (maxCombo < comboCount) {
         maxCombo = comboCount;
      }

      // The combo text shows only for two or more hits, and not after a timeout has set
      // displayState to -1.
      if (comboCount > 1 && this.displayState > -1) {
         text = new StringBuffer().append("连击:").append(comboCount).toString();
         GraphicsUtil.drawTextCentered(g, text, GameCanvas.viewWidth - GameUtil.font.stringWidth(text) - 10, 42, 1000, 1000, 16777215);
      }

      // The timer drops once per paint, so a combo's lifetime depends on how often paint runs.
      --comboTimer;
      if (comboTimer <= 0) {
         comboCount = 0;
         lastCombo = 0;
         comboTimer = 0;
         this.displayState = -1;
      }

   }
}
