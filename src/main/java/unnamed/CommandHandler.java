/*
 * Turns numeric action codes from widgets into game effects. These are switching
 * GameUtil.debugMode, starting a load from a save slot, and pushing or popping items on the stage.
 * Action 1004 opens a two-entry list whose entries, 1005 and 1006, act on the save-slot screen
 * registered under id 9001 and then pop that list. Codes not listed here do nothing.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MenuScreen;

public final class CommandHandler extends EventDispatcher {
   public CommandHandler(SceneManager stage) {
      super(stage);
   }

   public final void handleAction(int action, Widget source) {
      if (action == 1001) {
         GameUtil.debugMode = false;
         this.stage.host.onEvent(action);
      } else if (action == 1002) {
         GameUtil.debugMode = true;
         this.stage.host.onEvent(action);
      } else if (action == 1003) {
         // source must not be null for 1003, because its index becomes the save slot and its
         // selection chooses whether a new GameScreen is passed.
         GameScreen.saveSlot = (byte)source.getIndex();
         Object selection = source.getSelection();
         if (selection != null) {
            ((MenuScreen)GameCanvas.getInstance().scene).beginLoading(new GameScreen());
            return;
         }

         ((MenuScreen)GameCanvas.getInstance().scene).beginLoading((GameScreen)null);
      } else {
         if (action == 1004) {
            ListMenu menu = new ListMenu((short)5);
            menu.setIds(new short[]{1005, 1006});
            menu.setLabels(new short[]{175, 191});
            menu.init();
            if (this.stage != null) {
               this.stage.addItem(menu);
            }

         } else {
            SaveSlotScreen slots;
            if (action == 1005) {
               if ((slots = (SaveSlotScreen)this.stage.findItem((short)9001)) != null) {
                  // Re-enters as 1003 with the slot screen as source, so loading uses that
                  // screen's current index and selection.
                  this.handleAction(1003, slots);
               }

               this.stage.popItem();
            } else if (action == 1006) {
               if ((slots = (SaveSlotScreen)this.stage.findItem((short)9001)) != null) {
                  // Clears whichever slot the slot screen currently points at.
                  SaveManager.clearSlot(slots.getIndex());
               }

               this.stage.popItem();
            } else if (action == 0) {
               this.stage.popItem();
            } else if (action == 1007) {
               this.stage.popItem();
               slots = new SaveSlotScreen(9001);
               slots.init();
               this.stage.addItem(slots);
            } else if (action == -2) {
               // -2 removes two stacked items at once.
               this.stage.popItem();
               this.stage.popItem();
            }
         }
      }
   }
}
