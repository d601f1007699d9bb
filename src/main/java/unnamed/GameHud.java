/*
 * Draws the play screen's on-screen controls and turns taps on them into game input. When the
 * screen is not idle, paint shows only the two soft keys, whose look comes from states set by
 * setState. When it is idle, paint draws the skill bar with cooldown overlays, two quick-item
 * buttons, the experience bar, the level number and buffs. Taps become onTick codes sent to
 * screen.host, dispatchEvent calls, or action 1004 for the screen's input handler. initLayout must
 * run before idle painting or idle taps, and setState before hitTestBar, because they fill the
 * arrays those paths read.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Graphics;

public final class GameHud {
   /**
    * Left and right soft-key modes: paint and paintMenuButton pick an icon from these values, and
    * 99 hides a key.
    */
   public byte[] states = new byte[2];
   /**
    * Copy of states taken at the start of each setState call.
    */
   private byte[] prevStates = new byte[]{-1, -1};
   private ImageSlot menuItem = null;
   private static ImageSlot iconHeart;
   private static ImageSlot iconHome = null;
   private static ImageSlot iconSkill = null;
   private static ImageSlot iconRage = null;
   private short[] leftKeyRect;
   private short[] rightKeyRect = null;
   private byte hitPad = 10;
   /**
    * Static, so all instances share it; it is raised to 28 on pointer screens wider than 200.
    */
   public static byte rowHeight = 20;
   private byte padding = 6;
   private byte pressedIndex = -1;
   private SceneManager screen = null;
   /**
    * 0 or 1 names the soft key drawn one pixel shifted on the next paint; paint then resets it to
    * -1.
    */
   public byte pendingCmd = -1;
   private short[] slotPos = new short[4];
   private short[] iconIds = null;
   /**
    * Left x and top y of the five-slot skill bar, 114 pixels in from the right edge and 22 up from
    * the bottom.
    */
   private short[] barPos = null;
   private byte animFrame = 0;
   private String[] labels = null;
   private short scrollX = 0;
   public boolean visible = false;
   public boolean active = false;
   private TextPanel panelA = null;
   private TextPanel panelB = null;
   private static ImageSlot iconDefend;
   private static ImageSlot iconAttack;
   /**
    * Tap anchors: entries 0 and 1 are the quick items, 2 to 6 the skill slots, and 7 the menu.
    */
   private short[][] buttonRects = null;

   public GameHud(SceneManager screen) {
      this.screen = screen;
      if (GameCanvas.usePointer && GameCanvas.viewWidth > 200) {
         rowHeight = 28;
      }

   }

   public final void initLayout() {
      loadSprites();
      this.slotPos[0] = 32;
      this.slotPos[1] = (short)(GameCanvas.viewHeight - 22);
      this.slotPos[2] = (short)(GameCanvas.viewWidth - 69);
      this.slotPos[3] = 18;
      this.iconIds = new short[]{141, 146, 144, 145, 148, 139};
      this.barPos = new short[]{(short)(GameCanvas.viewWidth - 114), (short)(GameCanvas.viewHeight - 22)};
      // Only the anchors are stored; onPointerPressed supplies the 22x22 size, or 100x70 for the
      // menu.
      this.buttonRects = new short[8][2];
      // Taller screens put the quick items on the bottom row; shorter ones lift them 50 pixels, so
      // viewHeight 160 gives y 110.
      if (GameCanvas.viewHeight > 160) {
         this.buttonRects[0][0] = 0;
         this.buttonRects[0][1] = (short)(GameCanvas.viewHeight - 23);
         this.buttonRects[1][0] = 25;
         this.buttonRects[1][1] = (short)(GameCanvas.viewHeight - 23);
      } else {
         this.buttonRects[0][0] = 0;
         this.buttonRects[0][1] = (short)(GameCanvas.viewHeight - 50);
         this.buttonRects[1][0] = 23;
         this.buttonRects[1][1] = (short)(GameCanvas.viewHeight - 50);
      }

      int i;
      for(i = 0; i < 5; ++i) {
         // Slots are 23 pixels apart, matching paint; with viewWidth 240, slot index 2 lands at
         // 126 + 46 = 172.
         this.buttonRects[2 + i][0] = (short)(this.barPos[0] + i * 23);
         this.buttonRects[2 + i][1] = this.barPos[1];
      }

      // the menu button moves to the top left corner on touch screens
      if (GameCanvas.viewHeight > 160 && GameCanvas.getInstance().hasPointerEvents()) {
         this.buttonRects[7][0] = 0;
         this.buttonRects[7][1] = 0;
      } else {
         this.buttonRects[7][0] = 0;
         this.buttonRects[7][1] = (short)(GameCanvas.viewHeight - 23);
      }

      this.panelA = new TextPanel();
      this.panelB = new TextPanel();
      this.labels = new String[2];
      this.labels[0] = GameData.getInfoText(122);
      this.labels[1] = GameData.getInfoText(123);
   }

   private static void loadSprites() {
      // iconHeart is loaded fourth and doubles as the loaded flag. Any exception is swallowed, and
      // if it came before iconHeart was set, the next call tries all six images again.
      if (iconHeart == null) {
         try {
            iconAttack = GameData.uiImages[3];
            iconDefend = GameData.uiImages[4];
            iconHome = GameData.uiImages[6];
            iconHeart = GameData.uiImages[2];
            iconRage = GameData.uiImages[56];
            iconSkill = GameData.uiImages[88];
         } catch (Exception e) {
         }
      }

   }

   public final void paint(Graphics g) {
      // Resets the clip to the whole view, since earlier drawing may have narrowed it.
      GraphicsUtil.clipRectBounded(g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
      if (!this.screen.isIdle()) {
         // a pressed soft key is drawn one pixel lower and to the right
         byte pressOffset = 0;
         if (this.pendingCmd == 0) {
            pressOffset = 1;
         }

         // 1 shows the attack icon and 3 the rage icon; other values draw nothing on the left.
         if (this.states[0] != 99) {
            if (this.states[0] == 1) {
               GraphicsUtil.drawImage(g, iconAttack, 9 + pressOffset, GameCanvas.viewHeight - 22 + pressOffset);
            } else if (this.states[0] == 3) {
               GraphicsUtil.drawImage(g, iconRage, 9 + pressOffset, GameCanvas.viewHeight - 22 + pressOffset);
            }
         }

         this.paintMenuButton(g);
      } else {
         for(int slot = 0; slot < 5; ++slot) {
            GraphicsUtil.drawSprite(g, 141, this.barPos[0] + slot * 23, this.barPos[1]);
            // When previousPlayer is set, its skills decide which slots are drawn, while paintSlot
            // reads cooldowns from player.
            if (GameScreen.previousPlayer != null) {
               if (((RecordEntry)GameScreen.previousPlayer.skills.elementAt(slot)).active) {
                  GraphicsUtil.drawSprite(g, GameData.skillTable[slot][5], this.barPos[0] + slot * 23 + 3, this.barPos[1] + 3);
                  this.paintSlot(g, this.barPos[0] + slot * 23, this.barPos[1], 22, 22, slot);
               }
            } else if (((RecordEntry)GameScreen.player.skills.elementAt(slot)).active) {
               GraphicsUtil.drawSprite(g, GameData.skillTable[slot][5], this.barPos[0] + slot * 23 + 3, this.barPos[1] + 3);
               this.paintSlot(g, this.barPos[0] + slot * 23, this.barPos[1], 22, 22, slot);
            }
         }

         // animFrame cycles from 0 to 36 and drives the moving corner marks on ready slots.
         ++this.animFrame;
         if (this.animFrame > 36) {
            this.animFrame = 0;
         }

         GraphicsUtil.drawSprite(g, this.iconIds[4], GameCanvas.viewWidth - 114, GameCanvas.viewHeight - 32);

         // Draws the two quick-item frames with sprites 144 and 145, at the same rows initLayout
         // chose for their tap anchors.
         for(int i = 0; i < 2; ++i) {
            if (GameCanvas.viewHeight > 160) {
               GraphicsUtil.drawSprite(g, 141, i * 23, GameCanvas.viewHeight - 23);
               GraphicsUtil.drawSprite(g, i + 144, i * 23, GameCanvas.viewHeight - 23);
            } else {
               GraphicsUtil.drawSprite(g, 141, i * 23, GameCanvas.viewHeight - 55);
               GraphicsUtil.drawSprite(g, i + 144, i * 23, GameCanvas.viewHeight - 55);
            }
         }

         if (GameCanvas.viewHeight > 160) {
            if (GameData.quickItems[0] != null) {
               GameData.quickItems[0].drawIcon(g, GameData.quickItems[0].itemId, 3, GameCanvas.viewHeight - 21);
               if (GameData.quickItems[0].cooldown > 0) {
                  GameData.quickItems[0].drawCooldown(g, 3, GameCanvas.viewHeight - 21);
               }
            }

            if (GameData.quickItems[1] != null) {
               GameData.quickItems[1].drawIcon(g, GameData.quickItems[1].itemId, 26, GameCanvas.viewHeight - 21);
               if (GameData.quickItems[1].cooldown > 0) {
                  GameData.quickItems[1].drawCooldown(g, 26, GameCanvas.viewHeight - 21);
               }
            }
         } else {
            if (GameData.quickItems[0] != null) {
               GameData.quickItems[0].drawIcon(g, GameData.quickItems[0].itemId, 3, GameCanvas.viewHeight - 53);
               if (GameData.quickItems[0].cooldown > 0) {
                  GameData.quickItems[0].drawCooldown(g, 3, GameCanvas.viewHeight - 53);
               }
            }

            if (GameData.quickItems[1] != null) {
               GameData.quickItems[1].drawIcon(g, GameData.quickItems[1].itemId, 26, GameCanvas.viewHeight - 53);
               if (GameData.quickItems[1].cooldown > 0) {
                  GameData.quickItems[1].drawCooldown(g, 26, GameCanvas.viewHeight - 53);
               }
            }
         }

         // progress bar towards the next level
         int nextLevelExp = GameData.getLevelExp(GameScreen.player.level + 1);
         // Past the threshold the bar is full at 49 pixels. Below it, experience 50 of 200 gives
         // 50 * 49 / 200 = 12 pixels, and zero or less draws nothing.
         if (GameScreen.player.experience > nextLevelExp) {
            GraphicsUtil.fillRectClipped(g, GameCanvas.viewWidth - 93, GameCanvas.viewHeight - 28, 49, 2, 6290971);
         } else if (GameScreen.player.experience > 0) {
            GraphicsUtil.fillRectClipped(g, GameCanvas.viewWidth - 93, GameCanvas.viewHeight - 28, GameScreen.player.experience * 49 / nextLevelExp, 2, 6290971);
         }

         GraphicsUtil.drawSprite(g, 139, 0, 15);
         GraphicsUtil.drawNumber(g, true, GameScreen.player.level, 155, 15, 15, 30, 10, true);
         GameScreen.player.paintBuffs(g, this.barPos[0], this.barPos[1]);
      }

      // Clearing here makes the pressed offset last a single paint.
      if (this.pendingCmd != -1) {
         this.pendingCmd = -1;
      }

   }

   public final void paintMenuButton(Graphics g) {
      byte pressOffset = 0;
      if (this.pendingCmd == 1) {
         pressOffset = 1;
      }

      // 99 and 0 hide the right key, 2 shows home pinned by its image size to the bottom-right
      // corner, 88 shows the skill icon, and any other value shows defend.
      if (this.states[1] == 99) {
         return;
      } else if (this.states[1] == 0) {
         return;
      } else {
         if (this.states[1] == 2) {
            GraphicsUtil.clipRectBounded(g, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
            GraphicsUtil.drawImage(g, iconHome, GameCanvas.viewWidth - iconHome.image.getWidth() - 9 + pressOffset, GameCanvas.viewHeight - iconHome.image.getHeight() + pressOffset);
         } else if (this.states[1] == 88) {
            GraphicsUtil.drawImage(g, iconSkill, GameCanvas.viewWidth - 29 + pressOffset, GameCanvas.viewHeight - 22 + pressOffset);
         } else {
            GraphicsUtil.drawImage(g, iconDefend, GameCanvas.viewWidth - 31 + pressOffset, GameCanvas.viewHeight - 28 + pressOffset);
         }
      }
   }

   private void paintSlot(Graphics g, int x, int y, int width, int height, int slot) {
      // The skill entry is found through skillTable[slot][0] minus one, not through slot itself.
      RecordEntry item = (RecordEntry)GameScreen.player.skills.elementAt(GameData.skillTable[slot][0] - 1);
      if (item.cooldown > 0) {
         // The black overlay covers cooldown * height / maxCooldown rows from the top; cooldown 5
         // of 10 at height 22 covers 11.
         GraphicsUtil.fillRectClipped(g, x, y, width, item.cooldown * height / item.maxCooldown, 0);
      } else {
         GraphicsUtil.drawCornerMarks(g, x + 1, y + 1, width - 4, height - 4, 16777200, 10, this.animFrame, 2);
      }

      GraphicsUtil.drawSprite(g, 78 + slot, x, y);
   }

   public final void setState(byte left, byte right) {
      this.prevStates[0] = this.states[0];
      this.prevStates[1] = this.states[1];
      loadSprites();
      this.states[0] = left;
      this.states[1] = right;
      // In mode 12 the platform soft-key labels are also set from the new states.
      if (MyMIDlet.mode == 12) {
         String leftLabel = softKeyLabel(left);
         String rightLabel = softKeyLabel(right);
         GameCanvas.getInstance().setSoftKeys(leftLabel, rightLabel);
      }

      if (this.leftKeyRect == null) {
         this.leftKeyRect = new short[4];
      }

      if (this.rightKeyRect == null) {
         this.rightKeyRect = new short[4];
      }

      // Padding is reset on each call: 6 normally, 16 on pointer screens wider than 200.
      this.padding = 6;
      if (GameCanvas.usePointer && GameCanvas.viewWidth > 200) {
         this.padding = 16;
         rowHeight = 28;
      }

   }

   private static String softKeyLabel(byte state) {
      // States 1 to 4 map to info texts 139 to 142; any other state gives an empty label.
      String label = "";
      if (state == 1) {
         label = GameData.getInfoText(139);
      } else if (state == 3) {
         label = GameData.getInfoText(140);
      } else if (state == 2) {
         label = GameData.getInfoText(141);
      } else if (state == 4) {
         label = GameData.getInfoText(142);
      }

      return label;
   }

   public final void onTick() {
   }

   public final void pressButton(int key) {
      // Key presses are dropped while player.dead is nonzero.
      if (GameScreen.player.dead != 0) {
         return;
      } else {
         this.screen.host.onTick(key);
      }
   }

   public final boolean onPointerPressed(int x, int y) {
      // When not idle, only the two 30x20 bottom corners react. The left one sends key 18 to the
      // top widget and the right one dispatches the right soft-key state. Nothing happens without
      // a top widget.
      if (!this.screen.isIdle()) {
         Widget top = this.screen.topItem();
         if (top != null) {
            if (GameUtil.rectsOverlap(x, y, 2, 2, 0, GameCanvas.viewHeight - 20, 30, 20)) {
               return top.onKey(18, 0);
            }

            if (GameUtil.rectsOverlap(x, y, 2, 2, GameCanvas.viewWidth - 30, GameCanvas.viewHeight - 20, 30, 20)) {
               this.screen.dispatchEvent(this.states[1], false);
               return true;
            }
         }

         return false;
      } else {
         // buttonRects is null until initLayout runs, and taps before then are ignored.
         if (this.buttonRects == null) {
            return false;
         } else {
            // The menu area is tested first, so it wins where rectangles overlap. On tall screens
            // without pointer events it shares the bottom-left corner with the quick items, and
            // taps there open the menu.
            if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[7][0], this.buttonRects[7][1], 100, 70)) {
               this.screen.input.handleAction(1004, null);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[0][0], this.buttonRects[0][1], 22, 22)) {
               this.screen.host.onTick(1);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[1][0], this.buttonRects[1][1], 22, 22)) {
               this.screen.host.onTick(3);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[2][0], this.buttonRects[2][1], 22, 22)) {
               this.screen.host.onTick(7);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[3][0], this.buttonRects[3][1], 22, 22)) {
               this.screen.host.onTick(9);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[4][0], this.buttonRects[4][1], 22, 22)) {
               this.screen.host.onTick(10);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[5][0], this.buttonRects[5][1], 22, 22)) {
               this.screen.host.onTick(0);
            } else if (GameUtil.rectsOverlap(x, y, 2, 2, this.buttonRects[6][0], this.buttonRects[6][1], 22, 22)) {
               this.screen.host.onTick(11);
            }

            // Idle taps always return false, even when a button matched.
            return false;
         }
      }
   }

   public final boolean hitTestBar(int x, int y) {
      // While pressedIndex is set, any tap counts as handled.
      if (this.pressedIndex != -1) {
         return true;
      } else {
         if (this.states[0] > 0) {
            short[] rect = this.leftKeyRect;
            // The hit area is grown by hitPad: the left key is grown upward, right and down, and
            // the right key is also grown to the left. A key is tested only while its state is
            // positive.
            if (GameUtil.rectsOverlap(x, y, 2, 2, rect[0], rect[1] - this.hitPad, rect[2] + this.hitPad, rect[3] + this.hitPad)) {
               this.screen.dispatchEvent(this.states[0], true);
               return true;
            }
         }

         if (this.states[1] > 0) {
            short[] rect = this.rightKeyRect;
            if (GameUtil.rectsOverlap(x, y, 2, 2, rect[0] - this.hitPad, rect[1] - this.hitPad, rect[2] + this.hitPad, rect[3] + this.hitPad)) {
               this.screen.dispatchEvent(this.states[1], false);
               return true;
            }
         }

         return false;
      }
   }
}
