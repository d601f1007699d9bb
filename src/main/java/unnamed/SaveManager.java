package unnamed;

import com.lanmera.GameScreen;

public final class SaveManager {
   public static String[][] saveSlots = new String[4][2];

   public static void loadSlotSummary() {
   }

   public static void clearSlot(int slot) {
   }

   public static GameScreen loadGame(GameScreen scene, byte slot) {
      return scene;
   }

   public static void saveGame(GameScreen scene, byte slot) {
   }
}
