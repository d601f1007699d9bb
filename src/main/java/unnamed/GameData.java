/*
 * Loads the game's packed data and resource files into static tables and caches, and builds items,
 * skills and actor stats from those tables. loadAllData fills most tables from one packed file by
 * fixed entry position, and loadUi, loadLogo and loadBitmapFont load the screen images and the
 * font. The image and animation getters look in a cache first, then load the file and store the
 * result. releaseResources and unloadScene later clear those caches by id. initActor, scaleActor
 * and applyBonus turn table rows into actor stats, so the tables must be loaded before any of them
 * runs.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {

    public static final String[] buttonLabels = {"确认", "返回"};
    public static boolean fontLoaded = false;
    /**
     * Filled from packed entry 28 in loadAllData.
     */
    public static String[] textTable = null;
    /**
     * Set by loadAllData from entry 21, or loaded on first use by getInfoText if still null.
     */
    private static String[] infoTexts = null;
    public static String[] itemNames = null;

    /**
     * Starts null and is never assigned in the code shown, so nothing here reads it.
     */
    public static ImageSlot[] images = null;

    public static ImageSlot[][] animFrames = null;

    public static ImageSlot[][] animSets = null;

    public static InputStream[] musicStreams = null;

    /**
     * Maps a resource path such as "/uc/1104.png" to its packed bytes; unloadScene removes entries
     * by the same path form.
     */
    public static Hashtable imageCache = new Hashtable();
    /**
     * Image slots indexed directly by image id, so ids must stay below 1150; loadImage skips
     * caching any key at or past this size.
     */
    public static ImageSlot[] imageById = new ImageSlot[1150];
    /**
     * Indexed by the number parsed from each UI file name in loadUi, and also filled by
     * getSpriteImage at imageInfo column 4.
     */
    public static ImageSlot[] uiImages = null;
    /**
     * Created on the first getImage call and keyed by the imageInfo row id.
     */
    private static KeyedList rgbImageCache = null;
    /**
     * Animation data keyed by the id after remapping; filled by getAnimation and loadResourceFile,
     * emptied entry by entry by releaseResources.
     */
    private static KeyedList animationCache = new KeyedList();
    private static KeyedList bgCache = new KeyedList();

    public static short[][] mapNodes = null;
    /**
     * Images from resource names with the 'm' prefix, indexed by the number after that prefix.
     */
    private static ImageSlot[] fixedImages = new ImageSlot[1300];
    public static Vector quests = new Vector();
    /**
     * Only element 0 is ever created or searched; addItem makes it on first use.
     */
    public static Vector[] itemBags = null;

    public static Vector groups = null;
    public static Vector pageSets = null;
    public static short[][] itemStats = null;
    public static short[][] imageInfo = null;
    private static short[][] bg4500;
    private static short[][] bg4501;
    private static short[][] bg503;
    private static short[][] bg504;
    private static short[][] petTable = null;
    private static short[][][] tiers = null;
    public static short[][] skillTable = null;
    public static short[][] extraTable = null;
    public static short[][] ruleTable = null;
    private static short[][] unitTable = null;
    public static short[][] rawWeights = null;
    public static short[][] weights = null;
    public static short[][] costTable = null;
    public static short[][] hitTable = null;
    public static short[][] dropTable = null;

    private static short[][] moveSequences = null;
    public static short[][] commandTable = null;
    public static short[][] remap = null;
    private static short[][] skillList = null;
    /**
     * Row 1 is the list searched by isEnabled; both rows start empty, so every id reports false
     * until the table is replaced.
     */
    public static short[][] enabledIds = new short[2][0];
    private static short[][] scriptTable = null;
    private static short[][] npcList = null;
    private static short[][] levelStats = null;
    private static short[][] classTable = null;
    private static short[][] weaponTable = null;
    private static short[][] campSkillGroups = null;
    private static short[][] skillGroupStarts = null;
    public static short[][] shopTable = null;
    public static short[][] questTable = null;
    public static short[][] eventTable = null;
    public static short[][] menuTable = null;
    public static short[][] skillChances = null;
    public static short[][] soundTable = null;
    public static short[][] sceneTable = null;
    /**
     * Row 0 is used for scene id 1000 and row 1 for 1001 in unloadScene; row 1 holds the same ids
     * that loadLogo stores, 1104 to 1112.
     */
    public static short[][] uiIds = {{1101, 1102, 1103, 1120, 1121, 1122, 1123, 1124, 1125}, {1104, 1105, 1106, 1107, 1108, 1109, 1110, 1111, 1112}};
    public static short[][] effectRanges = null;
    public static short[][] stageTable = null;
    public static short[][] monsterRanges = null;
    private static short[][] growthTable = null;
    private static byte[][] iconTable = null;

    public static short[] statUpgrades = null;
    /**
     * Slot 0 holds the bag item with id 3 and slot 1 the one with id 4, set by updateQuickItems.
     */
    public static ItemSlot[] quickItems = new ItemSlot[2];
    public static String[] upgradeLabels = null;

    /**
     * Each element is the resource name list of one releasable file from loadResourceFile, read
     * again by releaseResources.
     */
    public static Vector resourceStack = new Vector();
    private static Vector menuStrings = null;

    /**
     * Each row is {x, y, x2, y2}, with -1 where there is no second point; loadAllData fills it
     * from the view size.
     */
    public static short[][] buttonLayout = new short[10][4];
    public static short[][] offsetTable = new short[7][2];
    public static short markedNode = 0;

    /**
     * The index is 1-based (level 1 reads row 0), while set picks one of the six tier tables, 0 to
     * 5.
     */
    public static short[] getTierRow(int index, int set) {
        return tiers[set][index - 1];
    }

    /**
     * The id is 1-based; ids past the end of the table return null.
     */
    public static short[] getScriptRow(int id) {
        if (id - 1 < scriptTable.length) {
            return scriptTable[id - 1];
        }
        return null;
    }

    /**
     * Returns null for id 0 or below and for ids past the end, so callers must check for null.
     */
    public static short[] getNpc(int id) {
        if (id > 0 && id - 1 < npcList.length) {
            return npcList[id - 1];
        }
        return null;
    }

    /**
     * The file starts with six one-byte glyph sizes, then four 4-byte section lengths at offsets
     * 6, 10, 14 and 18, then the sections back to back from offset 22. The index section comes
     * first, then the ASCII, CJK and symbol bitmaps, and the rest of the file is the symbol
     * character list. For example, an index length of 100 puts the ASCII bitmap at offset 122.
     */
    public static void loadBitmapFont() {
        try {
            InputStream in = "".getClass().getResourceAsStream("/cha.dat");
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            // This is set before parsing, and the inner catch ignores a short or broken file, so
            // the flag stays true even when later sections were not filled.
            fontLoaded = true;
            GameUtil.bitmapFont = new BitmapFont();
            BitmapFont font = GameUtil.bitmapFont;
            try {
                font.asciiWidth = data[0];
                font.asciiHeight = data[1];
                font.cjkWidth = data[2];
                font.cjkHeight = data[3];
                font.symbolWidth = data[4];
                font.symbolHeight = data[5];
                byte[] tmp = new byte[4];
                System.arraycopy(data, 6, tmp, 0, 4);
                int indexLength = BitmapFont.bytesToInt(tmp);
                System.arraycopy(data, 10, tmp, 0, 4);
                int asciiLength = BitmapFont.bytesToInt(tmp);
                System.arraycopy(data, 14, tmp, 0, 4);
                int cjkLength = BitmapFont.bytesToInt(tmp);
                System.arraycopy(data, 18, tmp, 0, 4);
                int symbolLength = BitmapFont.bytesToInt(tmp);
                font.unicodeIndex = new byte[indexLength];
                font.asciiBitmap = new byte[asciiLength];
                font.cjkBitmap = new byte[cjkLength];
                font.symbolBitmap = new byte[symbolLength];
                System.arraycopy(data, 22, font.unicodeIndex, 0, indexLength);
                int off = 22 + indexLength;
                System.arraycopy(data, off, font.asciiBitmap, 0, asciiLength);
                off += asciiLength;
                System.arraycopy(data, off, font.cjkBitmap, 0, cjkLength);
                off += cjkLength;
                System.arraycopy(data, off, font.symbolBitmap, 0, symbolLength);
                off += symbolLength;
                byte[] symbolChars = new byte[data.length - off];
                System.arraycopy(data, off, symbolChars, 0, symbolChars.length);
                font.symbolChars = symbolChars;
            } catch (Exception e) {
            }
            // The line height is the ASCII glyph height plus one, and the CJK width is one less
            // than that: a height of 11 gives fontHeight 12 and cjkCharWidth 11.
            GameUtil.cjkCharWidth = (GameUtil.fontHeight = (byte) (GameUtil.bitmapFont.asciiHeight + 1)) - 1;
        } catch (Exception e) {
            // A missing resource gives a null stream, which throws here and leaves the font marked
            // as not loaded.
            fontLoaded = false;
        }
    }

    /**
     * Searches only row 1 of enabledIds, by linear scan.
     */
    public static boolean isEnabled(int id) {
        for (int i = 0; i < enabledIds[1].length; ++i) {
            if (enabledIds[1][i] != id) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Packed entry i is stored under the path of id 1104 + i, so entry 0 becomes "/uc/1104.png";
     * only the bytes are cached, and no image is created here.
     */
    public static void loadLogo() {
        try {
            Vector items = EventDispatcher.readPackedEntries("/uc/logo.dat");
            for (int i = 0; i < items.size(); ++i) {
                imageCache.put("/uc/" + (i + 1104) + ".png", items.elementAt(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads imageInfo first, then pairs each name from uii.dat with the packed entry at the same
     * position in ui.dat; the two files must list the same number of entries in the same order.
     */
    public static void loadUi() {
        try {
            loadImageInfo();
            String[] uii = EventDispatcher.loadStringTable("/uii.dat");
            Vector items = EventDispatcher.readPackedEntries("/ui.dat");
            if (uiImages == null) {
                uiImages = new ImageSlot[uii.length];
            }
            for (int i = 0; i < uii.length; i++) {
                // the packed bytes stay in the cache only while the image is created
                imageCache.put(uii[i], items.elementAt(i));
                ImageSlot s = new ImageSlot();
                s.image = GameUtil.loadImage(uii[i]);
                s.refCount = 1;
                // Drops the leading slash and takes the text between the next slash and ".png" as
                // the slot index: "/ui/17.png" becomes "ui/17.png", so the index is 17.
                String path = uii[i].substring(1);
                int start = path.indexOf("/") + 1;
                uiImages[Integer.parseInt(path.substring(start, path.indexOf(".png")))] = s;
                imageCache.remove(uii[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins tier-0 columns 9 and 10 as the high and low 16-bit halves: column 9 = 1 and column 10
     * = 500 give 65536 + 500 = 66036. Levels past the table return 100000000, so a caller can't
     * reach the next level from the last row.
     */
    public static int getLevelExp(int level) {
        if (level > tiers[0].length) {
            return 100000000;
        }
        return (tiers[0][level - 1][9] << 16) + tiers[0][level - 1][10];
    }

    /**
     * Reads itemStats row id - 1: column 4 is both the current and the maximum cooldown, columns 6
     * and 7 fill the two percent fields, and column 9 fills both castTime and attackBonus. Each
     * new item starts with a count of 1.
     */
    public static ItemSlot createItem(int id) {
        ItemSlot item = new ItemSlot();
        item.itemId = id;
        item.count = 1;
        item.cooldown = itemStats[id - 1][4];
        item.maxCooldown = item.cooldown;
        item.hpCostPercent = itemStats[id - 1][6];
        item.mpCostPercent = itemStats[id - 1][7];
        item.castTime = itemStats[id - 1][9];
        item.attackBonus = item.castTime;

        return item;
    }

    /**
     * Scene ids select a table of image ids. Ids below 100 use sceneTable, 100 to 599 use
     * stageTable at id - 101, 600 to 999 use monsterRanges at id - 601, and 1000 to 1999 use uiIds
     * at id - 1000. Ids of 2000 and up use effectRanges at id % 1000, so 2005 and 3005 both read
     * row 5.
     */
    public static void unloadScene(int sceneId) {
        short[] ids;
        String prefix;

        if (sceneId < 1000) {
            prefix = "/mo/";
            if (sceneId < 100) {
                ids = sceneTable[sceneId];
            } else if (sceneId < 600) {
                ids = stageTable[sceneId - 101];
            } else {
                ids = monsterRanges[sceneId - 601];
            }
        } else if (sceneId >= 2000) {
            prefix = "/mo/";
            ids = effectRanges[sceneId % 1000];
        } else {
            prefix = "/uc/";
            ids = uiIds[sceneId - 1000];
        }

        if (ids == null) {
            return;
        }

        // Only ids that still have a slot are cleared, and for each of them the cached bytes under
        // the prefix path are dropped as well.
        for (int i = 0; i < ids.length; ++i) {
            if (imageById[ids[i]] != null) {
                imageById[ids[i]] = null;
                imageCache.remove(prefix + ids[i] + ".png");
            }
        }
    }

    /**
     * When index is above zero the key becomes 100000 * (index + 100) + id. Index 1 with id 5
     * gives 10100005, which is never below the table size, so indexed images are never cached and
     * load again on each call.
     */
    public static ImageSlot loadImage(short id, short modelId, int index) {
        ImageSlot slot = null;
        int key = id;
        boolean cached = true;
        if (index > 0) {
            key = 100000 * (index + 100) + id;
        }
        if (key < imageById.length && (slot = imageById[key]) != null) {
            return slot;
        }
        if (slot == null) {
            slot = new ImageSlot();
            slot.refCount = 1;
            cached = false;
        }
        try {
            String fileName = "/mo/" + id + ".png";
            String fileName2 = "/m/" + key + ".ptl";
            // UI models (1000 to 1999) and effect models (2000 and up) are stored under the plain
            // id, not the key, and return right away without the failure check.
            if (modelId >= 1000 && modelId < 2000) {
                fileName = "/uc/" + id + ".png";
                fileName2 = "/uc/" + key + ".ptl";
                slot.image = loadImageFile(fileName);
                imageById[id] = slot;
                return slot;
            } else if (modelId >= 2000) {
                fileName = "/mo/" + id + ".png";
                fileName2 = "/mo/" + key + ".ptl";
                slot.image = loadImageFile(fileName);
                imageById[id] = slot;
                return slot;
            } else {
                slot.image = loadImageFile(fileName);
                // An image that failed to load is flagged and null is returned, so nothing is
                // stored for it.
                if (slot.image == null && !slot.loadFailed) {
                    slot.loadFailed = true;
                    return null;
                }
            }

            if (!cached && key < imageById.length) {
                imageById[key] = slot;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return slot;
    }

    /**
     * Type 1 always adds a new slot, even for an id already in the bag, and does not refresh the
     * quick slots. Any other type adds one to the count of the first slot with the same id, or
     * adds a new slot if there is none, then refreshes the quick slots.
     */
    public static void addItem(int itemId, int type) {
        if (itemBags == null) {
            itemBags = new Vector[1];
            itemBags[0] = new Vector();
        }
        ItemSlot slot;
        if (type == 1) {
            slot = createItem(itemId);
            itemBags[0].addElement(slot);
        } else {
            boolean found = false;
            int i = -1;
            for (int c = 0; c < itemBags[0].size(); ++c) {
                slot = (ItemSlot) itemBags[0].elementAt(c);
                if (slot.itemId == itemId) {
                    found = true;
                    i = c;
                    ++slot.count;
                    break;
                }
            }
            if (!found) {
                slot = createItem(itemId);
                itemBags[0].addElement(slot);
            }
            updateQuickItems();
        }
    }

    /**
     * Also refills both quick items' cooldowns to their maximum, after re-linking them.
     */
    public static void refreshQuickItems() {
        updateQuickItems();
        if (quickItems[0] != null) {
            quickItems[0].cooldown = quickItems[0].maxCooldown;
        }
        if (quickItems[1] != null) {
            quickItems[1].cooldown = quickItems[1].maxCooldown;
        }
    }

    /**
     * A quick slot whose item is gone from the bag keeps its old value, because a slot is only
     * ever overwritten, never cleared.
     */
    private static void updateQuickItems() {
        if (GameData.hasItem(3)) {
            quickItems[0] = getItem(3);
        }
        if (GameData.hasItem(4)) {
            quickItems[1] = getItem(4);
        }
    }

    /**
     * For a non-player actor, unitTable is read as groups: a header row whose column 0 equals the
     * actor's map index, followed by rows with column 0 of 1000 or more. In that group, the row
     * whose column 0 equals the type id is used. Scanning stops at the first row below 1000, and
     * an actor with no match is returned unchanged.
     */
    public static Unit initActor(Unit actor) {
        if (actor != GameScreen.player) {
            int i = -1;
            int typeId = actor.typeId;
            int key = actor.mapIndex;
            for (int k = 0; k < unitTable.length; ++k) {
                if (unitTable[k][0] != key) {
                    continue;
                }
                i = k;
                break;
            }
            short[] unitRow = null;
            if (i != -1) {
                for (int j = i + 1; j < unitTable.length; ++j) {
                    if (unitTable[j][0] < 1000) {
                        break;
                    }
                    if (unitTable[j][0] == typeId) {
                        unitRow = unitTable[j];
                        break;
                    }
                }
            }
            if (unitRow == null) {
                return actor;
            }

            actor.imageId = unitRow[6];
            // The unit's stats come from the tier table in column 2, at the 1-based level in
            // column 1.
            short[] stats = getTierRow(unitRow[1], unitRow[2]);
            actor.spriteId = unitRow[4];
            actor.camp = (byte) unitRow[3];
            actor.blocking = (byte) unitRow[8];
            actor.tier = (byte) unitRow[2];
            actor.level = (byte) unitRow[1];
            actor.bossType = (byte) unitRow[9];
            actor.offsetIndex = (byte) unitRow[10];
            actor.pendingEffect = (byte) unitRow[11];
            actor.canRecruit = (byte) unitRow[12];
            short[] levels = null;
            byte camp = actor.camp;
            // A levelStats row for the actor's camp must exist, or the scaling below dereferences
            // null.
            for (int m = 0; m < levelStats.length; ++m) {
                if (levelStats[m][0] != camp) {
                    continue;
                }
                levels = levelStats[m];
                break;
            }
            // Each scaleValue call treats the level column as tenths: a base of 40 with 15 gives
            // 60, while 0 or 10 leaves the base as it is.
            actor.minAttack = scaleValue(stats[2], levels[3]);
            actor.setStat(0, actor.minAttack);
            actor.maxAttack = scaleValue(stats[3], levels[4]);
            actor.setStat(1, actor.maxAttack);
            // HP is built from two 16-bit halves, with each half masked so that a negative short
            // adds as unsigned.
            actor.maxHp = scaleValue(((stats[4] & 0xffff) << 16) + (stats[5] & 0xffff), levels[6]);
            actor.maxMp = scaleValue(stats[6], levels[8]);
            actor.defense = scaleValue(stats[7], levels[9]);
            actor.setStat(2, actor.defense);
            actor.speed = (short) scaleValue(stats[8], levels[10]);
            actor.setStat(11, actor.speed);
            actor.speedGain = (short) scaleValue(stats[9], levels[11]);
            actor.setStat(12, actor.speedGain);
            // Interval columns are added, not scaled: a base of 3 and an offset of 5 give 3 * 10 +
            // 5 = 35.
            actor.attackInterval = (short) (stats[10] * 10 + levels[12]);
            actor.critChance = (byte) scaleValue(stats[11], levels[13]);
            actor.setStat(10, actor.critChance);
            actor.growth[0] = (byte) scaleValue(stats[15], levels[17]);
            actor.growth[1] = (byte) scaleValue(stats[17], levels[19]);
            actor.growth[2] = (byte) scaleValue(stats[19], levels[21]);
            actor.growth[3] = (byte) scaleValue(stats[22], levels[24]);
            actor.skillLevels[0] = (short) scaleValue(stats[16], levels[18]);
            actor.skillLevels[1] = (short) scaleValue(stats[18], levels[20]);
            actor.skillLevels[2] = (short) scaleValue(stats[20], levels[22]);
            actor.skillLevels[3] = (short) scaleValue(stats[21], levels[23]);
            actor.setStat(13, actor.growth[0]);
            actor.slowTime = (short) scaleValue(stats[24], levels[27]);
            actor.poisonTime = (short) scaleValue(stats[25], levels[28]);
            actor.silenceTime = (short) scaleValue(stats[26], levels[29]);
            actor.frameOffsets = classTable[unitRow[5]];
            actor.team = (byte) stats[23];
            actor.stunTime = (short) scaleValue(stats[27], levels[30]);
            actor.attackChance = (short) (stats[29] + levels[32]);
            actor.experience = scaleValue(stats[30], levels[33]);
            i = stats[31] + levels[34];
            // The chance is capped at 100.
            actor.stunChance = (byte) (i > 100 ? 100 : i);
            actor.setStat(20, actor.stunChance);
            short spriteId = actor.spriteId;
            short[] frames = null;
            for (int c = 0; c < weaponTable.length; ++c) {
                if (weaponTable[c][0] != spriteId) {
                    continue;
                }
                frames = weaponTable[c];
                break;
            }
            actor.eventFrames = frames;
            // campSkillGroups row camp - 1 lists skill group numbers, and -1 entries are skipped.
            // Group n starts at skillGroupStarts[n - 1][0] and ends at the next group's start, or
            // at the end of skillTable for the last groups.
            actor.skills = new Vector(campSkillGroups[camp - 1].length);
            short[] skillGroups = campSkillGroups[camp - 1];
            for (i = 0; i < skillGroups.length; ++i) {
                if (skillGroups[i] == -1) {
                    continue;
                }
                int index = skillGroupStarts[skillGroups[i] - 1][0];
                int max = skillTable.length;
                if (skillGroups[i] - 1 < skillGroupStarts.length - 2) {
                    max = skillGroupStarts[skillGroups[i]][0];
                }
                // Rows are added while the actor's level reaches column 6 and stop at the first
                // row that needs more, so each group's rows must be sorted by required level.
                // Column 0 holds the skill id plus one.
                for (key = index; key < max && actor.level >= skillTable[key][6]; ++key) {
                    RecordEntry skill = createSkillEntry(skillTable[key][0] - 1);
                    skill.castTime = RecordEntry.lookupShort(skill.skillId, (byte) 13);
                    actor.skills.addElement(skill);
                }
            }
            actor.recalcStats();

            return actor;
        }
        // The player uses a different column layout of tier 0 at the player's level: the values
        // are taken directly, without the camp scaling.
        short[] stats = getTierRow(GameScreen.player.level, 0);
        actor.minAttack = stats[2];
        actor.setStat(0, actor.minAttack);
        actor.maxAttack = stats[3];
        actor.setStat(1, actor.maxAttack);
        actor.defense = stats[4];
        actor.setStat(2, actor.defense);
        actor.critChance = stats[5];
        actor.setStat(10, actor.critChance);
        actor.maxHp = stats[6];
        actor.maxMp = stats[7];
        actor.knockChance = (byte) stats[18];
        actor.setStat(21, actor.knockChance);
        actor.hpRegen = stats[12];
        actor.mpRegen = stats[13];
        actor.speed = stats[14];
        actor.setStat(11, actor.speed);
        actor.maxSpeed = stats[15];
        actor.setStat(13, actor.maxSpeed);
        actor.speedGain = stats[16];
        actor.setStat(12, actor.speedGain);
        actor.stunChance = (byte) stats[17];
        actor.setStat(20, actor.stunChance);
        actor.imageId = 58;
        actor.frameOffsets = classTable[0];
        // Gives the player default skills when it has none yet.
        GameData.initDefaultItems();

        // Mode 3 overwrites several entries of scene row 0 with fixed image ids.
        if (MyMIDlet.mode == 3) {
            sceneTable[0][1] = 226;
            sceneTable[0][2] = 10226;
            sceneTable[0][3] = 30226;
            sceneTable[0][9] = 225;
            sceneTable[0][10] = 10225;
        }

        actor.recalcStats();
        return actor;
    }

    /**
     * Multiplies the actor's current stats again by growthTable's row for its camp, with the same
     * tenths rule as scaleValue; columns 12 and 32 are added instead. When full is false, attack,
     * speed, crit and growth[0] are left as they are. Each call compounds on the previous values.
     */
    public static Unit scaleActor(Unit actor, boolean full) {
        if (full) {
            actor.minAttack = scaleValue(actor.minAttack, growthTable[actor.camp][3]);
            actor.setStat(0, actor.minAttack);
            actor.maxAttack = scaleValue(actor.maxAttack, growthTable[actor.camp][4]);
            actor.setStat(1, actor.maxAttack);
        }
        actor.maxHp = scaleValue(actor.maxHp, growthTable[actor.camp][6]);
        actor.maxMp = scaleValue(actor.maxMp, growthTable[actor.camp][8]);
        actor.defense = scaleValue(actor.defense, growthTable[actor.camp][9]);
        if (full) {
            actor.speed = (short) scaleValue(actor.speed, growthTable[actor.camp][10]);
            actor.setStat(11, actor.speed);
        }
        actor.speedGain = (short) scaleValue(actor.speedGain, growthTable[actor.camp][11]);
        actor.attackInterval = (short) (actor.attackInterval + growthTable[actor.camp][12]);
        if (full) {
            actor.critChance = (byte) scaleValue(actor.critChance, growthTable[actor.camp][13]);
            actor.setStat(10, actor.critChance);
            actor.growth[0] = (byte) scaleValue(actor.growth[0], growthTable[actor.camp][17]);
            actor.setStat(13, actor.growth[0]);
        }
        actor.growth[1] = (byte) scaleValue(actor.growth[1], growthTable[actor.camp][19]);
        actor.growth[2] = (byte) scaleValue(actor.growth[2], growthTable[actor.camp][21]);
        actor.growth[3] = (byte) scaleValue(actor.growth[3], growthTable[actor.camp][24]);
        actor.skillLevels[0] = (short) scaleValue(actor.skillLevels[0], growthTable[actor.camp][18]);
        actor.skillLevels[1] = (short) scaleValue(actor.skillLevels[1], growthTable[actor.camp][20]);
        actor.skillLevels[2] = (short) scaleValue(actor.skillLevels[2], growthTable[actor.camp][22]);
        actor.skillLevels[3] = (short) scaleValue(actor.skillLevels[3], growthTable[actor.camp][23]);
        actor.slowTime = (short) scaleValue(actor.slowTime, growthTable[actor.camp][27]);
        actor.poisonTime = (short) scaleValue(actor.poisonTime, growthTable[actor.camp][28]);
        actor.silenceTime = (short) scaleValue(actor.silenceTime, growthTable[actor.camp][29]);
        actor.stunTime = (short) scaleValue(actor.stunTime, growthTable[actor.camp][30]);
        actor.attackChance = (short) (actor.attackChance + growthTable[actor.camp][32]);
        actor.experience = scaleValue(actor.experience, growthTable[actor.camp][33]);

        return actor;
    }

    public static RecordEntry createSkillEntry(int skillId) {
        RecordEntry skill = new RecordEntry();
        skill.skillId = (short) skillId;
        // Cooldown column 8 is converted to frames: a value of 20 with a frame interval of 100
        // gives 20 * 100 / 100 = 20 frames.
        skill.maxCooldown = RecordEntry.lookupShort(skill.skillId, (byte) 8) * 100 / GameCanvas.frameInterval;
        skill.cooldown = skill.maxCooldown;
        skill.active = true;
        return skill;
    }

    /**
     * For a positive level this returns base * level / 10, so 50 at level 15 gives 75, while 0 and
     * 10 both return the base.
     */
    private static int scaleValue(int base, int level) {
        if (level == 10) {
            return base;
        }
        if (level == 0) {
            return base;
        }
        if (level < 0) {
            base *= 10 + level;
        } else {
            base = base * level / 10;
        }

        return base;
    }

    /**
     * Returns petTable row 0, and only for an actor whose spriteId is 0; every other actor gets
     * null.
     */
    public static short[] getPetRow(Unit actor) {
        if (petTable != null) {
            if (actor.spriteId == 0) {
                return petTable[actor.spriteId];
            }
        }
        return null;
    }

    /**
     * Returns null for ids outside the table as well as for empty slots.
     */
    public static ImageSlot getFixedImage(int id) {
        if (id >= 0 && id < fixedImages.length) {
            ImageSlot img;
            if ((img = fixedImages[id]) != null) {
                return img;
            }
            return null;
        }
        return null;
    }

    public static ImageSlot findFixedImage(int id) {
        if (id >= 0 && id < fixedImages.length) {
            ImageSlot img;
            if ((img = fixedImages[id]) != null) {
                return img;
            }
            return null;
        }
        return null;
    }

    /**
     * Loaded once; later calls keep the first table.
     */
    public static void loadImageInfo() {
        if (GameData.imageInfo == null) {
            GameData.imageInfo = EventDispatcher.loadShortTable("/lin.link", -1);
        }
    }

    /**
     * Packed entries in /d.dat are read by fixed position, so the order of entries in the file and
     * these indexes must match. Tiers 0 to 4 come from entries 0 to 4, and tier 5 comes from entry
     * 50 at the end. The layout lines depend on GameCanvas.viewWidth and viewHeight, which must be
     * set first.
     */
    public static void loadAllData() {
        // Only slots 1, 2, 6 and 8 are opened; the others stay null.
        musicStreams = new InputStream[14];
        musicStreams[1] = new String().getClass().getResourceAsStream("/mu/2.mid");
        musicStreams[2] = new String().getClass().getResourceAsStream("/mu/3.mid");
        musicStreams[6] = new String().getClass().getResourceAsStream("/mu/12.wav");
        musicStreams[8] = new String().getClass().getResourceAsStream("/mu/14.wav");
        Vector tables = EventDispatcher.readPackedEntries("/d.dat");
        tiers = new short[6][][];
        for (int i = 0; i < 5; i++) {
            tiers[i] = EventDispatcher.parseShortTable((byte[]) tables.elementAt(i));
        }
        petTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(5));
        iconTable = toByteRows(EventDispatcher.parseShortTable((byte[]) tables.elementAt(6)), (byte) 1);
        sceneTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(7));
        toByteRows(EventDispatcher.parseShortTable((byte[]) tables.elementAt(9)), (byte) 1);
        unitTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(10));
        extraTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(11));
        effectRanges = EventDispatcher.parseShortTable((byte[]) tables.elementAt(12));
        buildGroups(EventDispatcher.parseShortTable((byte[]) tables.elementAt(13)));
        itemNames = EventDispatcher.parseStringTable((byte[]) tables.elementAt(14));
        itemStats = EventDispatcher.parseShortTable((byte[]) tables.elementAt(15));
        rawWeights = EventDispatcher.parseShortTable((byte[]) tables.elementAt(16));
        // Must follow the rawWeights line, since it reads that table.
        GameData.computeWeights();
        costTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(17));
        hitTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(18));
        stageTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(19));
        dropTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(20));
        infoTexts = EventDispatcher.parseStringTable((byte[]) tables.elementAt(21));
        scriptTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(22));
        moveSequences = EventDispatcher.parseShortTable((byte[]) tables.elementAt(23));
        commandTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(24));
        remap = EventDispatcher.parseShortTable((byte[]) tables.elementAt(25));
        skillList = EventDispatcher.parseShortTable((byte[]) tables.elementAt(26));
        monsterRanges = EventDispatcher.parseShortTable((byte[]) tables.elementAt(27));
        textTable = EventDispatcher.parseStringTable((byte[]) tables.elementAt(28));
        npcList = EventDispatcher.parseShortTable((byte[]) tables.elementAt(29));
        ruleTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(30));
        buildPages(EventDispatcher.parseShortTable((byte[]) tables.elementAt(31)));
        skillTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(32));
        levelStats = EventDispatcher.parseShortTable((byte[]) tables.elementAt(33));
        classTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(34));
        weaponTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(35));
        skillGroupStarts = EventDispatcher.parseShortTable((byte[]) tables.elementAt(36));
        campSkillGroups = EventDispatcher.parseShortTable((byte[]) tables.elementAt(37));
        EventDispatcher.parseShortTable((byte[]) tables.elementAt(38));
        // Entry 39 holds its own packed tables, and each one is appended to EventQueue.items.
        Vector parts = EventDispatcher.unpackEntries((byte[]) tables.elementAt(39));
        int i = 0;
        for (i = 0; i < parts.size(); ++i) {
            EventQueue.items.addElement(EventDispatcher.parseShortTable((byte[]) parts.elementAt(i)));
        }
        shopTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(40));
        statUpgrades = new short[4];
        questTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(41));
        eventTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(42));
        menuTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(43));
        parts = EventDispatcher.unpackEntries((byte[]) tables.elementAt(44));
        menuStrings = new Vector();
        // Null parts are skipped, so every table after a null part moves down one place, and
        // getMenuStrings indexes by that shifted position.
        for (i = 0; i < parts.size(); ++i) {
            if (parts.elementAt(i) != null) {
                menuStrings.addElement(EventDispatcher.parseStringTable((byte[]) parts.elementAt(i)));
            }
        }
        parts.removeAllElements();
        upgradeLabels = EventDispatcher.parseStringTable((byte[]) tables.elementAt(45));
        skillChances = EventDispatcher.parseShortTable((byte[]) tables.elementAt(46));
        // With a 240 x 320 view, centerY = 142, the middle x = 65 and rightX = 170.
        int centerY = GameCanvas.viewHeight / 2 - 18;
        i = GameCanvas.viewWidth / 2 - 55;
        int rightX = GameCanvas.viewWidth - 70;
        buttonLayout[0] = new short[]{2, (short) centerY, -1, -1};
        buttonLayout[1] = new short[]{(short) i, (short) centerY, -1, -1};
        buttonLayout[2] = new short[]{(short) rightX, (short) centerY, (short) i, (short) centerY};
        buttonLayout[3] = new short[]{(short) (rightX - 10), (short) centerY, -1, -1};
        buttonLayout[4] = new short[]{(short) (rightX - 2), (short) centerY, -1, -1};
        buttonLayout[5] = new short[]{(short) (rightX - 8), (short) centerY, -1, -1};
        buttonLayout[6] = new short[]{(short) (rightX - 4), (short) centerY, -1, -1};
        buttonLayout[7] = new short[]{(short) (rightX - 6), (short) centerY, -1, -1};
        buttonLayout[8] = new short[]{(short) (rightX - 5), (short) centerY, -1, -1};
        buttonLayout[9] = new short[]{(short) (rightX - 5), (short) centerY, -1, -1};
        offsetTable[0] = new short[]{0, 0};
        offsetTable[1] = new short[]{10, -10};
        offsetTable[2] = new short[]{6, -6};
        offsetTable[3] = new short[]{10, -10};
        offsetTable[4] = new short[]{8, -8};
        offsetTable[5] = new short[]{8, -8};
        offsetTable[6] = new short[]{8, -8};
        soundTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(47));
        mapNodes = EventDispatcher.parseShortTable((byte[]) tables.elementAt(48));
        growthTable = EventDispatcher.parseShortTable((byte[]) tables.elementAt(49));
        tiers[5] = EventDispatcher.parseShortTable((byte[]) tables.elementAt(50));
    }

    /**
     * Row 0, column 0 gives the number of page sets. Each set is a header row whose column 0 is
     * the page count, followed by that many rows. For example, [[2],[1],[A],[2],[B],[C]] gives the
     * sets {A} and {B, C}.
     */
    private static void buildPages(short[][] targets) {
        pageSets = new Vector(targets[0][0]);

        int k = 1;
        for (int i = 0; i < targets[0][0]; i++) {
            short[][] pages = new short[targets[k][0]][];
            for (int j = 0; j < targets[k][0]; j++) {
                pages[j] = targets[k + 1 + j];
            }
            k += pages.length + 1;
            pageSets.addElement(pages);
        }
    }

    public static short[] findSkill(int id) {
        for (int i = 0; i < skillList.length; ++i) {
            if (id == skillList[i][0]) {
                return skillList[i];
            }
        }
        return null;
    }

    /**
     * Reads each raw row as pairs and stores cumulative bounds: pair j gets a lower bound equal to
     * the previous upper bound, and an upper bound equal to that lower bound plus its weight. Raw
     * [7,30,8,50] becomes [0,30,30,80]; the even-position ids are not copied, and an odd trailing
     * element stays 0.
     */
    private static void computeWeights() {
        weights = new short[rawWeights.length][];
        for (int i = 0; i < rawWeights.length; ++i) {
            weights[i] = new short[rawWeights[i].length];
            for (int j = 0; j < rawWeights[i].length / 2; ++j) {
                if (j > 0) {
                    weights[i][j * 2] = weights[i][j * 2 - 1];
                }
                weights[i][j * 2 + 1] = (short) (rawWeights[i][j * 2 + 1] + weights[i][j * 2]);
            }
        }
    }

    /**
     * Only the first call builds the list; later calls keep it.
     */
    private static void buildGroups(short[][] targets) {
        if (groups == null) {
            groups = new Vector();
            for (int i = 0; i < targets.length; ++i) {
                GameData.groups.addElement(splitRows(targets[i]));
            }
        }
    }

    /**
     * Used only when the player has no skill list yet: skill ids 0 to 4 are added, each with its
     * cooldown already full. A column-8 value of 2 with a frame interval of 100 gives 2 * 1000 /
     * 100 = 20 frames.
     */
    public static void initDefaultItems() {
        if (GameScreen.player.skills == null) {
            GameScreen.player.skills = new Vector();
            for (int i = 0; i < 5; ++i) { // 默认提供5个可使用技能
                RecordEntry skill = new RecordEntry();
                skill.skillId = (short) i;
                skill.maxCooldown = RecordEntry.lookupShort(skill.skillId, (byte) 8) * 1000 / GameCanvas.frameInterval;
                skill.cooldown = skill.maxCooldown;
                skill.active = true;
                GameScreen.player.skills.addElement(skill);
            }
        }
    }

    /**
     * The array is flat: a page count, then each page's length followed by its values.
     * [2,1,9,2,4,5] gives [[9],[4,5]].
     */
    private static short[][] splitRows(short[] targets) {
        int k = 0;
        short[][] pages = new short[targets[(k++)]][];
        for (int i = 0; i < pages.length; i++) {
            short[] page = new short[targets[(k++)]];
            for (int j = 0; j < page.length; j++) {
                page[j] = targets[(k++)];
            }
            pages[i] = page;
        }
        return pages;
    }

    /**
     * Ids 101 to 599 are first mapped through column 1 of remap row id - 101. Each icon row's
     * first two bytes form a big-endian 16-bit id, which is compared with that result.
     */
    public static byte[] getIconBytes(int id) {
        if (iconTable != null) {
            if ((id > 100) && (id < 600)) {
                id = remap[(id - 101)][1];
            }
            for (int i = 0; i < iconTable.length; i++) {
                short iconId = (short) ((iconTable[i][0] & 0xFF) << 8 | iconTable[i][1] & 0xFF);
                if (id == iconId) {
                    return iconTable[i];
                }
            }
        }
        return null;
    }

    /**
     * -1 means no sequence; otherwise this returns the first row whose column 0 matches.
     */
    public static short[] findMoveSequence(int id) {
        if (id != -1) {
            for (int i = 0; i < moveSequences.length; ++i) {
                if (id != moveSequences[i][0]) {
                    continue;
                }
                return moveSequences[i];
            }
        }

        return null;
    }

    /**
     * Ids 4500, 4501, 503 and 504 are also kept in their own fields and checked before bgCache.
     * Other ids are loaded from "/s/<id>.bg" on a cache miss.
     */
    public static short[][] loadBackground(int id) {
        if (id == -1) {
            return null;
        }

        if (id == 4500) {
            if (bg4500 != null) {
                return bg4500;
            }
        } else if (id == 4501) {
            if (bg4501 != null) {
                return bg4501;
            }
        }
        if (id == 503) {
            if (bg503 != null) {
                return bg503;
            }
        } else if (id == 504) {
            if (bg504 != null) {
                return bg504;
            }
        }

        short[][] table = (short[][]) bgCache.find(id);
        if (table == null) {
            table = EventDispatcher.loadShortTable("/s/" + id + ".bg", -1);
            bgCache.add(id, table);

            if (id == 4500) {
                bg4500 = table;
            } else if (id == 4501) {
                bg4501 = table;
            }
            if (id == 503) {
                bg503 = table;
            } else if (id == 504) {
                bg504 = table;
            }
        }
        return table;
    }

    /**
     * Reads column 4 of imageInfo row id % 10000, which is either a uiImages index or -1. A -1 row
     * is drawn as a solid rectangle in the color joined from columns 0 and 1, and it is not
     * cached, so each call builds a new image. An index image is loaded from "/s/<index>.png" and
     * stored in uiImages. A cached slot whose image is null returns null.
     */
    public static ImageSlot getSpriteImage(short id) {
        if (GameData.imageInfo == null) {
            loadImageInfo();
        }
        short imageIndex = GameData.imageInfo[(id % 10000)][4];
        ImageSlot img = imageIndex == -1 ? null : uiImages[imageIndex];
        if (img == null) {
            Image im = null;

            try {
                if ((imageIndex = GameData.imageInfo[(id % 10000)][4]) == -1) {
                    short color1 = GameData.imageInfo[id][0];
                    short color2 = GameData.imageInfo[id][1];
                    short width = GameData.imageInfo[id][2];
                    short height = GameData.imageInfo[id][3];
                    im = Image.createImage(width, height);
                    Graphics g = im.getGraphics();
                    g.setColor(ResourceUtil.combineShorts(color1, color2));
                    g.fillRect(0, 0, width, height);
                    g = null;
                } else {
                    String filename = "/s/" + imageIndex + ".png";
                    im = loadImageFile(filename);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            img = new ImageSlot();
            img.image = im;
            if (imageIndex != -1) {
                uiImages[imageIndex] = img;
            }
            return img;
        } else if (img.image != null) {
            return img;
        }
        return null;
    }

    /**
     * Swallows any load error and returns null instead.
     */
    private static Image loadImageFile(String filename) {
        Image im = null;
        try {
            im = GameUtil.loadImage(filename);
        } catch (Exception e) {
        }
        return im;
    }

    /**
     * The first short is split into its high and low bytes, and each later short is cut to one
     * byte, so rows grow by one element.
     */
    private static byte[][] toByteRows(short[][] rows, byte unused) {
        byte[][] byteRows = new byte[rows.length][];
        for (int i = 0; i < byteRows.length; ++i) {
            byteRows[i] = new byte[rows[i].length + 1];
            byteRows[i][0] = (byte) (rows[i][0] >> 8);
            byteRows[i][1] = (byte) (rows[i][0] | 256);
            for (int j = 1; j < rows[i].length; ++j) {
                byteRows[i][(j + 1)] = (byte) rows[i][j];
            }
        }
        return byteRows;
    }

    /**
     * Adds the alpha byte shifted into bits 24 to 31 to each pixel read from the image.
     */
    private static int[] imageToArgb(Image im, int w, int h, int a) {
        int[] argb = new int[w * h];
        im.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; ++i) {
            argb[i] = (a << 24) + argb[i];
        }
        return argb;
    }

    /**
     * Reverses loadResourceFile for every releasable name list: 'm' names clear fixedImages, 'p'
     * names clear imageById, and any other prefix removes the animation from the cache, using the
     * number after the first character as the id.
     */
    public static void releaseResources() {
        String[] resource;
        for (int i = 0; i < resourceStack.size(); ++i) {
            if ((resource = (String[]) resourceStack.elementAt(i)) == null) {
                continue;
            }
            for (int j = 0; j < resource.length; ++j) {
                if (resource[j].charAt(0) == 'm') {
                    fixedImages[Integer.parseInt(resource[j].substring(1))] = null;
                } else if (resource[j].charAt(0) == 'p') {
                    imageById[Integer.parseInt(resource[j].substring(1))] = null;
                } else {
                    animationCache.remove(Integer.parseInt(resource[j].substring(1)));
                }
            }
        }
    }

    /**
     * Reads "/c<filename>.dat". Entry 0 is a name list, and each later entry is the data for the
     * next name: a 'm' name becomes a fixed image, a 'p' name an id image, and any other prefix an
     * animation parsed as "/mo/<id>.wml". "m12" is stored at fixedImages[12].
     */
    public static void loadResourceFile(String filename, boolean releasable) {
        ImageSlot img;
        System.out.println("加载资源文件-   " + filename);
        Vector entries = EventDispatcher.readPackedEntries("/c" + filename + ".dat");
        if (entries == null) {
            return;
        }
        String[] resource = EventDispatcher.parseStringTable((byte[]) entries.elementAt(0));
        // Only releasable files are recorded, so releaseResources can later drop exactly these
        // ids.
        if (releasable) {
            resourceStack.addElement(resource);
        }
        int i = 0;
        // entry 1 is consumed each pass until two entries remain
        while (1 < entries.size() - 1) {
            System.out.println("res[id]=" + resource[i]);
            if (resource[i].charAt(0) == 'm') {
                int id = Integer.parseInt(resource[i].substring(1));
                img = new ImageSlot();
                byte[] data = (byte[]) entries.elementAt(1);
                img.image = Image.createImage(data, 0, data.length);
                img.refCount = 1;
                fixedImages[id] = img;
                data = null;
            } else if (resource[i].charAt(0) == 'p') {
                int id = Integer.parseInt(resource[i].substring(1));
                img = new ImageSlot();
                byte[] data = (byte[]) entries.elementAt(1);
                img.image = Image.createImage(data, 0, data.length);
                img.refCount = 1;
                imageById[id] = img;
                data = null;
            } else {
                LevelData data = null;
                try {
                    int id = Integer.parseInt(resource[i].substring(1));
                    String path = "/mo/" + id + ".wml";
                    byte[] bytes = (byte[]) entries.elementAt(1);
                    ByteArrayInputStream bis = new ByteArrayInputStream(
                            bytes);
                    data = LevelData.readAnimation(path,
                            new DataInputStream(bis), true);
                    data.modelId = (short) id;
                    animationCache.add(id, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ++i;
            entries.removeElementAt(1);
        }
    }

    /**
     * Pixels equal to the top-left pixel are left unchanged, treating that color as a key; every
     * other pixel gets the alpha added.
     */
    private static int[] imageToArgbKeyed(Image im, int w, int h, int a) {
        int[] argb = new int[w * h];
        im.getRGB(argb, 0, w, 0, 0, w, h);
        for (int i = 0; i < argb.length; ++i) {
            if (argb[i] != argb[0]) {
                argb[i] = (a << 24) + argb[i];
            }
        }
        return argb;
    }

    /**
     * A cache hit adds one to the reference count when addRef is set. On a miss, imageInfo column
     * 4 below 10 means a rectangle filled with the color from columns 0 and 1, and otherwise it
     * names a "/s/" file. Column 5 masked to 8 bits is the alpha.
     */
    public static Image getImage(short id, boolean addRef) {
        if (rgbImageCache == null) {
            rgbImageCache = new KeyedList();
        }
        ImageSlot img;
        Object cached;
        if ((cached = rgbImageCache.find(id)) != null) {
            img = (ImageSlot) cached;
            if (img.image != null) {
                if (addRef) {
                    ++img.refCount;
                    return img.image;
                }
                return img.image;
            }
            return null;
        }
        if (GameData.imageInfo == null) {
            loadImageInfo();
        }
        short color1 = GameData.imageInfo[id][0];
        short color2 = GameData.imageInfo[id][1];
        short width = GameData.imageInfo[id][2];
        short height = GameData.imageInfo[id][3];
        short a = (short) (GameData.imageInfo[id][5] & 255);
        Image im = null;
        boolean solid = false;
        try {
            if (GameData.imageInfo[id][4] < 10) {
                im = Image.createImage(width, height);
                Graphics g = im.getGraphics();
                g.setColor(ResourceUtil.combineShorts(color1, color2));
                g.fillRect(0, 0, width, height);
                g = null;
                solid = true;
            } else {
                im = loadImageFile("/s/" + GameData.imageInfo[id][4] + ".png");
            }
        } catch (Exception e) {
        }
        if (rgbImageCache == null) {
            rgbImageCache = new KeyedList();
        }
        img = new ImageSlot();
        // Solid rectangles apply alpha to every pixel, while loaded images keep their top-left
        // color as a key.
        if (solid) {
            img.image = Image.createRGBImage(
                    imageToArgb(im, width, height, a), width,
                    height, true);
        } else {
            img.image = Image.createRGBImage(
                    imageToArgbKeyed(im, width, height, a),
                    width, height, true);
        }

        img.refCount = 1;
        rgbImageCache.add(id, img);
        return img.image;
    }

    /**
     * Ids past the end return a fixed message, and empty entries return a different one, so the
     * result is never null for an id in range.
     */
    public static String getInfoText(int id) {
        if (infoTexts == null) {
            infoTexts = EventDispatcher.loadStringTable("/ui/conx.data");
        }
        if (id >= infoTexts.length) {
            return "超出限制";
        }
        if (infoTexts[id] == null) {
            return "没有内容";
        }
        return infoTexts[id];
    }

    /**
     * Ids 100 to 599 are mapped through remap first, and the cache is keyed by the mapped id. Ids
     * below 1000 and 2000 to 3999 load from "/mo/", and 1000 to 1999 from "/uc/", passing addRef
     * on.
     */
    public static LevelData getAnimation(int id, boolean addRef) {
        if ((id >= 100) && (id < 600)) {
            id = remap[(id - 101)][1];
        }
        LevelData data = (LevelData) animationCache.find(id);
        if (data == null) {
            System.out.println("加载anu ██████ ██████" + id);
            try {
                if (id < 1000) {
                    if (id < 100) {
                        data = LevelData.loadFromResource(
                                "/mo/" + id + ".wml", true, true);
                    } else if (id < 600) {
                        data = LevelData.loadFromResource("/mo/" + id
                                + ".wml", true, true);
                    } else {
                        data = LevelData.loadFromResource("/mo/" + id + ".wml",
                                true, true);
                    }
                } else if ((id >= 1000) && (id < 2000)) {
                    data = LevelData.loadFromResource("/uc/" + id + ".wml",
                            true, addRef);
                } else if ((id >= 2000) && (id < 4000)) {
                    data = LevelData.loadFromResource("/mo/" + id + ".wml",
                            true, true);
                }
                // Data without a header is not cached and yields null; ids of 4000 and up load
                // nothing and also end with null.
                if (data.headerData == null) {
                    return null;
                }
                data.modelId = (short) id;
                animationCache.add(id, data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * The type argument is ignored; this never adds a reference.
     */
    public static LevelData getAnimationDefault(int id, int type) {
        return getAnimation(id, false);
    }

    /**
     * Only bag 0 is searched.
     */
    public static boolean hasItem(int id) {
        if ((itemBags == null) || (itemBags[0].isEmpty())) {
            return false;
        }
        for (int i = 0; i < itemBags[0].size(); ++i) {
            if (((ItemSlot) itemBags[0].elementAt(i)).itemId != id) {
                continue;
            }
            return true;
        }
        return false;
    }

    public static ItemSlot getItem(int id) {
        if (itemBags == null) {
            return null;
        }
        for (int i = 0; i < itemBags[0].size(); ++i) {
            ItemSlot item;
            if ((item = (ItemSlot) itemBags[0].elementAt(i)).itemId != id) {
                continue;
            }
            return item;
        }
        return null;
    }

    /**
     * Bonuses are a doubled percentage. Type 0 sets attack from the base attrs: base 50 with bonus
     * 10 gives 50 + (50 * 10 << 1) / 100 = 60. Types 1 and 2 add to the current defense and HP, so
     * repeated calls stack. Type 3 caps crit at 100.
     */
    public static void applyBonus(int type, int bonus) {
        switch (type) {
            case 0:
                GameScreen.player.minAttack = GameScreen.player.attrs[0]
                        + (GameScreen.player.attrs[0] * bonus << 1) / 100;
                GameScreen.player.maxAttack = GameScreen.player.attrs[1]
                        + (GameScreen.player.attrs[1] * bonus << 1) / 100;
                break;
            case 1:
                GameScreen.player.defense = GameScreen.player.defense + (GameScreen.player.attrs[2] * bonus << 1)
                        / 100;
                break;
            case 2:
                GameScreen.player.maxHp = GameScreen.player.maxHp + (GameScreen.player.maxHp * bonus << 1)
                        / 100;
                break;
            case 3:
                GameScreen.player.critChance = (short) (GameScreen.player.critChance + (GameScreen.player.levelStats[0] * bonus << 1)
                        / 100);
                GameScreen.player.critChance = (short) (GameScreen.player.critChance >= 100 ? 100
                        : GameScreen.player.critChance);
                break;
            // Applies the four stored upgrades in order, and each nested call recalculates stats
            // once more.
            case 4:
                applyBonus(0, statUpgrades[0]);
                applyBonus(1, statUpgrades[1]);
                applyBonus(2, statUpgrades[2]);
                applyBonus(3, statUpgrades[3]);
                break;
        }
        GameScreen.player.recalcStats();
    }

    /**
     * If the first table starts with "~" every id gets null; otherwise id 103 returns element 2.
     * Ids with no element also return null.
     */
    public static String[] getMenuStrings(int id) {
        if (menuStrings != null) {
            if (((String[]) menuStrings.elementAt(0))[0].equals(new String("~"))) {
                return null;
            }

            for (int i = 0; i < menuStrings.size(); ++i) {
                if (i == id - 101) {
                    return (String[]) menuStrings.elementAt(i);
                }
            }
        }
        return null;
    }
}
