/*
 * Keeps four save slots, each in its own record store named from the key plus the slot number, and
 * caches a title and detail pair per slot for the slot list. loadSlotSummary fills that cache by
 * reading only the two strings at the front of each record. saveGame writes those two strings and
 * then the map, progress, hero values, skill flags, bag, stat upgrades, enabled id lists and
 * quests. loadGame reads the same fields back in the same order, so the two methods must change
 * together. All four methods are static synchronized, so calls to them never run at the same time.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import com.lanmera.GameScreen;

/**
 * The four save slots: one RMS store per slot ("save0".."save3"), record 1 holds the game.
 */
public final class SaveManager {
    // [slot][0] = title (map name, or info text 126 when empty), [slot][1] = detail line
    public static String[][] saveSlots = new String[4][2];

    /**
     * Prefix of each store name; slot 2 uses the store "save2".
     */
    private static final String KEY = "save";

    /**
     * Rebuilds each entry of saveSlots. A slot first gets the empty-slot title with a null detail,
     * and is overwritten only when both leading strings of its record are read. A record that
     * can't be parsed keeps the empty pair, because the new array is built only after both readUTF
     * calls return.
     */
    public static synchronized void loadSlotSummary() {
        for (int slot = 0; slot < saveSlots.length; ++slot) {
            saveSlots[slot] = new String[]{GameData.getInfoText(126), null};
            // A null result means the store has no record, and the slot stays shown as empty.
            byte[] data = GameUtil.readRecord(KEY + slot);
            if (data != null) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    saveSlots[slot] = new String[]{in.readUTF(), in.readUTF()};
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Deletes the slot's store and resets its cached pair at once, so the slot list shows it empty
     * without another summary pass.
     */
    public static synchronized void clearSlot(int slot) {
        GameUtil.deleteStore(KEY + slot);
        saveSlots[slot] = new String[]{GameData.getInfoText(126), null};
    }

    /**
     * Restores the slot into scene and returns it; a new GameScreen is created when scene is null.
     * The two leading strings and the map and hero values are held in locals until the map has
     * been entered. The stat upgrades, enabled ids and quests go into GameData as they are read.
     */
    public static synchronized GameScreen loadGame(GameScreen scene, byte slot) {
        if (scene == null) {
            scene = new GameScreen();
        }
        GameScreen.resetLevel();
        byte[] data = GameUtil.readRecord(KEY + slot);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Skips the title and detail, which only the slot list uses.
            in.readUTF();
            in.readUTF();
            short map = in.readShort();
            int progress = in.readInt();
            short level = in.readShort();
            int exp = in.readInt();
            int hp = in.readInt();
            int mp = in.readInt();
            // The skill count is one byte, matching the writeByte in saveGame.
            boolean[] active = new boolean[in.readByte()];
            for (int i = 0; i < active.length; ++i) {
                active[i] = in.readBoolean();
            }
            Vector bag = new Vector();
            // The short prefix counts down to zero. Each entry becomes a fresh ItemSlot from its
            // item id and then takes its stored stack count.
            for (int i = in.readShort(); i > 0; --i) {
                ItemSlot item = GameData.createItem(in.readShort());
                item.count = in.readShort();
                bag.addElement(item);
            }
            // Exactly four values with no length prefix, so saveGame must also write exactly four.
            for (int i = 0; i < 4; ++i) {
                GameData.statUpgrades[i] = in.readShort();
            }
            // Two length-prefixed id lists. Each array is replaced, so its length follows the
            // save: a stored length of 3 gives a new short[3].
            for (int k = 0; k < 2; ++k) {
                GameData.enabledIds[k] = new short[in.readShort()];
                for (int i = 0; i < GameData.enabledIds[k].length; ++i) {
                    GameData.enabledIds[k][i] = in.readShort();
                }
            }
            // Cleared first, so a load never appends to the quests of a game already in memory.
            GameData.quests.removeAllElements();
            for (int i = in.readShort(); i > 0; --i) {
                UnitStats quest = UnitStats.load(in.readShort());
                quest.done = in.readByte();
                GameData.quests.addElement(quest);
            }
            // The map is loaded and entered before any hero value is set, because the player
            // object is read from GameScreen only after enterMap.
            GameScreen.loadMapResources(map);
            scene.enterMap(map, -1, null);
            // Progress and the bag are set after enterMap, so the saved values are the last ones
            // written.
            GameScreen.mapProgress = progress;
            GameData.itemBags = new Vector[]{bag};
            Unit player = GameScreen.player;
            // Level is set before reset() and experience, hp and mp after it. reset therefore
            // works from the saved level, and anything it assigns to those three is replaced by
            // the saved amounts.
            player.level = level;
            player.reset();
            player.experience = exp;
            player.hp = hp;
            player.mp = mp;
            // Both bounds apply. With 5 saved flags and 3 skills, only the first 3 are set; with 3
            // flags and 5 skills, skills 4 and 5 keep their state.
            for (int i = 0; i < active.length && i < player.skills.size(); ++i) {
                ((RecordEntry) player.skills.elementAt(i)).active = active[i];
            }
            GameData.refreshQuickItems();
            GameData.applyBonus(4, 0);
        } catch (Exception e) {
            // an empty or unreadable slot starts a new game in it
            GameScreen.resetLevel();
            GameScreen.loadMapResources(63);
            scene.returnToTown(63);
        }
        return scene;
    }

    /**
     * Writes the current game to the slot. The cached pair is updated only after saveRecord
     * returns. Any exception is printed and leaves the cached pair as it was.
     */
    public static synchronized void saveGame(GameScreen scene, byte slot) {
        Unit player = GameScreen.player;
        // The title is the text entry one below the map index; map 63 uses textTable[62].
        String title = GameData.textTable[GameScreen.world.mapIndex - 1];
        // Level 12 gives the detail "Lv12".
        String detail = "Lv" + player.level;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(title);
            out.writeUTF(detail);
            out.writeShort(GameScreen.world.mapIndex);
            out.writeInt(GameScreen.mapProgress);
            out.writeShort(player.level);
            out.writeInt(player.experience);
            out.writeInt(player.hp);
            out.writeInt(player.mp);
            out.writeByte(player.skills.size());
            for (int i = 0; i < player.skills.size(); ++i) {
                out.writeBoolean(((RecordEntry) player.skills.elementAt(i)).active);
            }
            Vector bag = GameData.itemBags[0];
            out.writeShort(bag.size());
            for (int i = 0; i < bag.size(); ++i) {
                ItemSlot item = (ItemSlot) bag.elementAt(i);
                out.writeShort(item.itemId);
                out.writeShort(item.count);
            }
            for (int i = 0; i < 4; ++i) {
                out.writeShort(GameData.statUpgrades[i]);
            }
            for (int k = 0; k < 2; ++k) {
                out.writeShort(GameData.enabledIds[k].length);
                for (int i = 0; i < GameData.enabledIds[k].length; ++i) {
                    out.writeShort(GameData.enabledIds[k][i]);
                }
            }
            out.writeShort(GameData.quests.size());
            for (int i = 0; i < GameData.quests.size(); ++i) {
                UnitStats quest = (UnitStats) GameData.quests.elementAt(i);
                out.writeShort(quest.id);
                out.writeByte(quest.done);
            }
            // The whole record is built in memory first and handed to the store in a single call.
            GameUtil.saveRecord(KEY + slot, bytes.toByteArray());
            saveSlots[slot] = new String[]{title, detail};
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
