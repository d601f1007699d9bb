/*
 * Runs the in-game scene. It turns map data into actors inside the shared world, advances them
 * every frame, paints them with projectiles and a stage progress bar, and routes key and pointer
 * input to dialogs, the player unit or a script. Scripts are short arrays queued in
 * pendingActions; runScriptQueue handles the front row once per frame, and commands it runs may
 * insert rows at the front so they play before the rest of the script. A non-null nextMapInfo
 * starts a map change: advanceMapChange steps state from 10 to 15 and starts a TaskThread,
 * enterNextMap caches the old actors, loads the new map and sets state 100, and the fade counts up
 * to 104 before play resumes at 0. Much of the state is static (world, player, mapSlot,
 * pendingActions, nextMapInfo), so other classes read and change it between frames.
 */
package com.lanmera;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.ComboPanel;
import unnamed.GameData;
import unnamed.GameUtil;
import unnamed.GraphicsUtil;
import unnamed.ImageSlot;
import unnamed.ItemSlot;
import unnamed.KeyMap;
import unnamed.LoadingScreen;
import unnamed.MapScreen;
import unnamed.Camera;
import unnamed.MessageBanner;
import unnamed.PromptScreen;
import unnamed.Projectile;
import unnamed.RecordEntry;
import unnamed.SaveManager;
import unnamed.SaveSlotScreen;
import unnamed.SceneManager;
import unnamed.Sprite;
import unnamed.StagePlayScreen;
import unnamed.StageResult;
import unnamed.Unit;
import unnamed.UnitData;
import unnamed.UnitStats;

public final class GameScreen extends BaseScreen {
    /**
     * Set by resetToStart so that the next enterNextMap does not store the map being left in
     * mapCacheById; enterNextMap clears it again after every map change, so it affects one
     * transition only.
     */
    private boolean skipMapCache = false;
    /**
     * Shared world for the current map, created lazily by the first enterMap and reused
     * afterwards. Its actors vector is what AI, painting, hit tests and scripts iterate; overlays
     * holds followers of the player's team and extras holds exit units (kind 11).
     */
    public static Camera world = null;
    /**
     * Unit that receives input and that AI compares teams against. Script step 23 points it at
     * another unit for a cutscene and keeps the original in previousPlayer; step 24 swaps it back.
     */
    public static Unit player = null;
    public static Unit previousPlayer = null;
    /**
     * Two bytes {row in GameData.questTable, 1-based position in that row} for the current map, or
     * null when the map belongs to no row. For example, a map found at questTable[2][0] gives {2,
     * 1}.
     */
    public static byte[] mapSlot = null;
    /**
     * Drawn by paintOverlay above the dialog, but only while the dialog is idle.
     */
    private ComboPanel comboPanel = new ComboPanel();
    /**
     * Copied from column 2 of the map's hitTable row every time a map is entered.
     */
    private byte mapType = 0;
    /**
     * Script queue. Each row is a short array whose element 0 picks the kind: 1 runs a command id,
     * 2 is a step that may span several frames, 3 marks a script finished. A non-empty queue
     * suppresses player keys, quick items, AI and contact checks.
     */
    public static Vector pendingActions = null;
    /**
     * StagePlayScreen entries shown one at a time; element 0 is painted and receives keys, and
     * while any entry remains runScriptQueue waits and canExit returns false.
     */
    private Vector dialogQueue = new Vector();
    /**
     * Pending map change: element 2 is the target map id and element 3 the spawn actor's typeId,
     * with -1 meaning the map's default spawn point. Arrays of length 4 or more also let
     * enterNextMap cache the map being left.
     */
    public static short[] nextMapInfo = null;
    /**
     * Transition phase: 0 is normal play, 10 to 16 is the fade-out and loading phase, 100 to 104
     * is the fade-in. At 10 or more the actor update block in onUpdate is skipped, and above 0
     * handleAction drops key input.
     */
    private byte state = 0;
    public static byte saveSlot = 0;
    private int[] timeLimits = {10, 60, 120, 180, 240};
    /**
     * Message strip used by script steps 13 and 14; it is painted on top by both paint passes
     * whenever it exists.
     */
    public MessageBanner banner = null;
    /**
     * Projectiles in flight. paint moves and draws them, runs their hit tests and removes expired
     * ones; enterNextMap empties the vector.
     */
    public static Vector projectiles = null;
    public static Sprite screenEffect = null;
    /**
     * Copied from column 5 of the map's hitTable row on every enterMap.
     */
    private static int mapLevel = 0;
    /**
     * Unit most recently passed to setActiveCharacter; together with comboCount it counts repeated
     * hits on the same unit.
     */
    private static Unit lastHit = null;
    private static short defaultSpeed = 50;
    /**
     * Number of consecutive setActiveCharacter calls for lastHit, from 1 up to a cap of 3;
     * enterNextMap resets it to 1.
     */
    private static byte comboCount = 1;
    /**
     * Actor vectors of maps already visited, keyed "map" plus the map index, so returning to a map
     * restores its units as they were left. resetMapCache keeps only the "map1" entry.
     */
    public static Hashtable mapCacheById = new Hashtable();
    /**
     * Frames spent on chain maps; onUpdate adds one per frame while mapSlot is set, and command 97
     * converts it to seconds for the stage result.
     */
    public static int stageFrames = 0;
    public static int lastMapId = -1;
    /**
     * Furthest position reached in the current questTable row, or -1 outside any row.
     * loadMapSprites uses it to leave out monsters on positions already passed.
     */
    public static int mapProgress = -1;
    public static int gemCount = 0;
    /**
     * Countdown shared by all AI actors rather than kept per actor: each updateAI call that
     * reaches the rule step lowers it by one, and at zero it fires trigger type 1 for that actor
     * and restarts at ruleInterval.
     */
    private short ruleTimer;
    private short ruleInterval;
    private static short lastSkillId = -1;
    private static int skillCooldown = 0;
    /**
     * Two seconds expressed in frames; for example a 100 ms frame interval gives 20. applySkill
     * copies it into skillCooldown whenever the player casts.
     */
    private static int skillDelay = 2000 / GameCanvas.frameInterval;
    /**
     * Notices created in onUpdate when a player skill finishes its cooldown, as int arrays {0,
     * skillId, -95, y, 80, 5}; applySkill sets element 0 to 2 on the first notice whose element 1
     * equals the cast slot.
     */
    private static Vector readyNotices = new Vector();
    /**
     * Set again on every map entry so that tryStartMapScript shows the clear message (info text
     * 114) at most once per visit.
     */
    private static boolean showClearMessage = true;
    /**
     * MapScreen opened by command 7 or step 20; step 20 stays at the front of the queue until this
     * menu reports state 4.
     */
    private MapScreen pendingMenu;
    /**
     * Guard for startSave: while it is set, further calls return without starting another
     * SaveThread.
     */
    public static boolean busy = false;
    public static boolean showStoneHint = true;
    /**
     * Clear handling for the current map: 0 not yet cleared, 1 just cleared, 2 already handled.
     * enterMap sets it back to 0.
     */
    private static byte clearStep = 0;
    /**
     * Save loading phase: 1 makes the next paint start a ReleaseThread and move to 2, and while it
     * is above 0 paint draws only the loading screen. loadSavedGame sets it back to 0.
     */
    public static byte loadState = 0;

    public GameScreen() {
        // Trigger rules fire on the first updateAI pass, then after every 20 further passes.
        ruleTimer = 0;
        ruleInterval = 20;
        pendingMenu = null;
        comboPanel.init();
        new ImageSlot();
    }

    /**
     * Clears per-run state before a new game or load: a fresh script queue, empty lists of running
     * (row 0) and finished (row 1) scripts, no follower overlays and no ready notices. Dropping
     * player makes the next enterMap build a new unit with the default items.
     */
    public static void resetLevel() {
        pendingActions = new Vector();
        GameData.enabledIds = new short[2][0];
        if (player != null) {
            player.skills = null;
        }
        if (world != null) {
            world.overlays.removeAllElements();
        }
        readyNotices = new Vector();
        player = null;
        stageFrames = 0;
    }

    /**
     * Loads map 63 with spawn id -1, so the player is placed at the map's own spawn point; the
     * argument is ignored.
     */
    public final void returnToTown(int unused) {
        enterMap(63, -1, null);
    }

    /**
     * Chooses which resource group to load for mapId and skips the reload when the current map
     * already uses it. For maps other than 63, 1 and 8, a map listed in a questTable row uses that
     * row's first map id as its key, but only while no quest has been accepted; the row holding
     * the current map gives the current group. For example, with no quests, moving from map 12 to
     * 13 in row {12, 13, 14} gives key 12 and group 12, so nothing is reloaded.
     */
    public static void loadMapResources(int mapId) {
        int resourceMap = mapId;
        short currentGroup = -1;
        int currentMap = -1;
        if (world != null) {
            currentMap = world.mapIndex;
        }
        // For maps 63, 1 and 8 the scan is skipped, currentGroup stays -1 and the resource lookup
        // below always runs.
        if (mapId != 63 && mapId != 1 && mapId != 8) {
            for (int i = 0; i < GameData.questTable.length; i++) {
                for (int j = 0; j < GameData.questTable[i].length; j++) {
                    if (GameData.quests.size() == 0 && GameData.questTable[i][j] == mapId) {
                        resourceMap = GameData.questTable[i][0];
                    }
                    if (GameData.questTable[i][j] == currentMap) {
                        currentGroup = GameData.questTable[i][0];
                    }
                }
            }
        }
        if (currentGroup == resourceMap) {
            return;
        }
        // The first soundTable row whose element 0 matches the key names the files: the old
        // resources are released first and every later element is loaded by its number as a file
        // name. Without a matching row nothing is released or loaded.
        for (int i = 0; i < GameData.soundTable.length; i++) {
            if (GameData.soundTable[i][0] == resourceMap) {
                GameData.releaseResources();
                short[] resources = GameData.soundTable[i];
                for (int j = 1; j < resources.length; j++) {
                    GameData.loadResourceFile(resources[j] + "", true);
                }
                return;
            }
        }
    }

    /**
     * Builds the world for mapId and places the player. spawnAt 0 reuses extraUnits as the actor
     * list, -1 places the player at the map's spawn point, and any other value is the typeId of an
     * actor whose position the player takes. The player is added to actors last, after map units
     * and followers.
     */
    public final void enterMap(int mapId, int spawnAt, Vector extraUnits) {
        if (world == null) {
            world = new Camera();
        }
        clearStep = 0;
        world.loadLevel(mapId, false);
        // Packs hitTable columns 0 and 1 into one int, column 0 in the upper 16 bits; for example
        // values 3 and 5 give 3 * 65536 + 5 = 196613.
        world.tint = (GameData.hitTable[mapId - 1][0] << 16) + GameData.hitTable[mapId - 1][1];
        mapType = (byte) GameData.hitTable[mapId - 1][2];
        mapLevel = GameData.hitTable[mapId - 1][5];
        findMapSlot(mapId);
        // Entering a map outside every questTable row ends the chain: progress goes back to -1 and
        // the map cache, combo counters, frame count and gem count are reset.
        if (mapSlot == null) {
            mapProgress = -1;
            resetMapCache();
        }
        world.buildMapImage(null);
        world.actors = new Vector();
        // spawnAt 0 skips map loading because the caller supplies the actor list; the branch reads
        // player.team, so it needs an existing player.
        if (spawnAt != 0) {
            loadMapSprites();
        } else {
            world.actors = extraUnits;
            for (int i = 0; i < world.actors.size(); i++) {
                Unit unit = (Unit) world.actors.elementAt(i);
                // Living monsters of the player's team in the supplied list get scaled copies as
                // followers that last 240 seconds in frames, for example 3000 frames at an 80 ms
                // interval.
                if (unit.team == player.team && unit.kind == 3 && unit.dead == 0) {
                    Unit copy = GameData.scaleActor(unit, false);
                    copy.lifetime = (short) (240000 / GameCanvas.frameInterval);
                    copy.foe = null;
                    world.overlays.addElement(copy);
                }
            }
            collectExits();
        }
        // Progress only moves forward, so revisiting an earlier map in the row keeps the furthest
        // position.
        if (mapSlot != null) {
            if (mapProgress < mapSlot[1]) {
                mapProgress = mapSlot[1];
            }
        } else if (player != null && player.buffs != null) {
            player.buffs.removeAllElements();
            player.recalcStats();
        }
        // First entry of a run: a new player unit gets the default items plus items 3 and 4, and
        // the quick slots are refreshed after each add so that the counts 30 and 5 land on the
        // slot just filled.
        if (player == null) {
            player = new Unit();
            player.spriteId = 0;
            player.createSprite();
            player.typeId = 1;
            player.reset();
            GameData.initDefaultItems();
            GameData.addItem(3, GameData.itemStats[0][36]);
            GameData.refreshQuickItems();
            GameData.quickItems[0].count = 30;
            GameData.addItem(4, GameData.itemStats[0][36]);
            GameData.refreshQuickItems();
            GameData.quickItems[1].count = 5;
        }
        // Placement is skipped for spawnAt 0, where the player keeps its position from the
        // restored state.
        if (spawnAt != 0) {
            player.resetAnimation();
            Unit spawn;
            if (spawnAt != -1 && (spawn = findCharacterById(spawnAt)) != null) {
                player.spawnX = (short) spawn.getX();
                player.spawnY = (short) spawn.getY();
                player.setX(player.spawnX);
                player.setY(player.spawnY);
            } else {
                world.placeAtSpawn(player);
            }
            // Followers are stacked on the player's position with no target and added to actors so
            // they update and draw with the map.
            for (int i = 0; i < world.overlays.size(); i++) {
                Unit ally = (Unit) world.overlays.elementAt(i);
                ally.spawnX = (short) player.getX();
                ally.spawnY = (short) player.getY();
                ally.setX(ally.spawnX);
                ally.setY(ally.spawnY);
                ally.foe = null;
                world.actors.addElement(ally);
            }
        }
        // Being appended last puts the player at the end of the vector, so onUpdate's reverse loop
        // updates it before any other actor.
        world.actors.addElement(player);
    }

    /**
     * Finds the questTable row and 1-based position of map id and stores them in mapSlot. The
     * break leaves only the inner loop, so if id appears in several rows the last row scanned
     * wins.
     */
    private void findMapSlot(int id) {
        mapSlot = null;
        for (int i = 0; i < GameData.questTable.length; i++) {
            for (int j = 0; j < GameData.questTable[i].length; j++) {
                if (GameData.questTable[i][j] == id) {
                    mapSlot = new byte[]{(byte) i, (byte) (j + 1)};
                    break;
                }
            }
        }
        if (mapSlot != null && mapSlot[1] == 0) {
            stageFrames = 0;
        }
    }

    /**
     * Returns the first actor whose typeId matches, or null; enterMap uses it to pick the spawn
     * actor.
     */
    private static Unit findCharacterById(int typeId) {
        for (int i = 0; i < world.actors.size(); i++) {
            Unit unit = (Unit) world.actors.elementAt(i);
            if (unit.typeId == typeId) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Fills world.actors for the current map. A cached vector from an earlier visit is reused as
     * it was left, otherwise monsters, item units and pickups are built from the map's row data.
     * Rows are {sprite id, x, y, unit id}, and units whose sprite cannot be created are left out.
     */
    private void loadMapSprites() {
        Vector cached = (Vector) mapCacheById.get("map" + world.mapIndex);
        System.out.println("map.id = " + world.mapIndex);
        // Cache miss: the map is entered fresh, so every unit is created from the map tables.
        if (cached == null) {
            for (int i = 0; i < world.map.monsters.size(); i++) {
                Unit character = new Unit();
                short[] row = (short[]) world.map.monsters.elementAt(i);
                character.spriteId = row[0];
                character.kind = 3;
                character.bossType = 0;
                character.mapIndex = world.mapIndex;
                // nextInt() % 20 ranges from -19 to 19, so the starting wander phase falls between
                // -9 and 29.
                character.wanderStep = (byte) (GameUtil.random.nextInt() % 20 + 10);
                character.comboState = Unit.newComboState();
                // typeId starts as 6000 plus the sprite id for reset(), and after the sprite
                // exists it gets (row + 1000) * 1000 added to make it unique per row; sprite 606
                // in row 0 ends as 6606 + 1000000 = 1006606.
                character.typeId = 6000 + character.spriteId;
                character.reset();
                // Holds when the map sits at or before the furthest position reached in its row,
                // so the monsters there were already beaten; units with camp 23 are always kept.
                if (mapSlot != null && mapProgress >= mapSlot[1] && character.camp != 23) {
                    // already cleared stages only keep the two story characters
                    if (mapSlot[0] != 1 || mapProgress != 6
                            || character.spriteId != 606 && character.spriteId != 618) {
                        continue;
                    }
                    // Kept story characters become kind 2, which onUpdate does not give AI.
                    character.kind = 2;
                }
                character.createSprite();
                if (character.sprite != null) {
                    character.sprite.direction = 1;
                    character.typeId += (i + 1000) * 1000;
                    character.unitId = row[3];
                    // Maps 5 to 7 shift their units 30 pixels up and maps 45 to 50 shift them 50
                    // pixels down; a row y of 200 on map 46 spawns at 250. The same shifts are
                    // repeated for pickups below.
                    if (world.mapIndex != 5 && world.mapIndex != 6 && world.mapIndex != 7) {
                        if (world.mapIndex != 45 && world.mapIndex != 46 && world.mapIndex != 47
                                && world.mapIndex != 48 && world.mapIndex != 49 && world.mapIndex != 50) {
                            character.spawnX = row[1];
                            character.spawnY = row[2];
                        } else {
                            character.spawnX = row[1];
                            character.spawnY = (short) (row[2] + 50);
                        }
                    } else {
                        character.spawnX = row[1];
                        character.spawnY = (short) (row[2] - 30);
                    }
                    character.setX(character.spawnX);
                    character.setY(character.spawnY);
                    // The spawn point becomes the home that wandering AI stays near and that
                    // command 23 sends the unit back to.
                    character.homeX = (short) character.getX();
                    character.homeY = (short) character.getY();
                    world.actors.addElement(character);
                }
            }
            // Items and exits come next, so monsters are ahead of them in the vector.
            world.actors = buildMapItems(world.actors);
            for (int i = 0; i < world.map.events.size(); i++) {
                Unit item = new Unit();
                short[] row = (short[]) world.map.events.elementAt(i);
                // Event rows become pickups of kind 10 on team 10; element 0 is the item id and
                // attribute 38 of that item gives the sprite.
                item.kind = 10;
                item.mapIndex = world.mapIndex;
                item.typeId = row[0];
                item.spriteId = ItemSlot.lookupAttr(row[0], 38);
                item.createSprite();
                if (item.sprite != null) {
                    if (world.mapIndex != 5 && world.mapIndex != 6 && world.mapIndex != 7) {
                        if (world.mapIndex != 45 && world.mapIndex != 46 && world.mapIndex != 47
                                && world.mapIndex != 48 && world.mapIndex != 49 && world.mapIndex != 50) {
                            item.spawnX = row[1];
                            item.spawnY = row[2];
                        } else {
                            item.spawnX = row[1];
                            item.spawnY = (short) (row[2] + 50);
                        }
                    } else {
                        item.spawnX = row[1];
                        item.spawnY = (short) (row[2] - 30);
                    }
                    item.team = 10;
                    item.unitId = row[3];
                    item.setX(item.spawnX);
                    item.setY(item.spawnY);
                    world.actors.addElement(item);
                }
            }
            // The fresh path returns here without collectExits because buildMapItems already put
            // every exit into extras.
            return;
        }
        // Restored actors keep their dead, hidden and moved states; exits are gathered again since
        // enterNextMap emptied extras.
        world.actors = cached;
        collectExits();
    }

    /**
     * Copies every kind-11 unit from actors into extras; it does not clear extras first, so
     * callers rely on enterNextMap having emptied it.
     */
    private static void collectExits() {
        for (int i = 0; i < world.actors.size(); i++) {
            Unit unit = (Unit) world.actors.elementAt(i);
            if (unit.kind == 11) {
                world.extras.addElement(unit);
            }
        }
    }

    /**
     * Appends one unit per map item row to units (a new vector when null) and returns it. Unit ids
     * 4000 to 4999 make kind 6, other rows kind 2; a kind-2 row whose sprite maps to 105 in
     * GameData.remap becomes an exit.
     */
    private static Vector buildMapItems(Vector units) {
        if (units == null) {
            units = new Vector();
        }
        for (int i = 0; i < world.map.items.size(); i++) {
            Unit unit = new Unit();
            short[] row = (short[]) world.map.items.elementAt(i);
            unit.kind = 2;
            unit.unitId = row[3];
            if (unit.unitId >= 4000 && unit.unitId < 5000) {
                unit.kind = 6;
            }
            unit.mapIndex = world.mapIndex;
            unit.spriteId = row[0];
            unit.createSprite();
            if (unit.sprite != null) {
                if (world.mapIndex != 5 && world.mapIndex != 6 && world.mapIndex != 7) {
                    if (world.mapIndex != 45 && world.mapIndex != 46 && world.mapIndex != 47
                            && world.mapIndex != 48 && world.mapIndex != 49 && world.mapIndex != 50) {
                        unit.spawnX = row[1];
                        unit.spawnY = row[2];
                    } else {
                        unit.spawnX = row[1];
                        unit.spawnY = (short) (row[2] + 50);
                    }
                } else {
                    unit.spawnX = row[1];
                    // Items on maps 5 to 7 shift 50 pixels up, unlike the 30 used for monsters and
                    // pickups.
                    unit.spawnY = (short) (row[2] - 50);
                }
                unit.team = 10;
                // The remap index is the sprite id minus 101, so kind-2 item sprites start at 101.
                if (unit.kind == 2 && GameData.remap[unit.spriteId - 101][1] == 105) {
                    // Exits move 25 pixels down and take typeId sprite + 5000, which
                    // GameData.findSkill looks up; a found row with element 1 equal to 1 starts
                    // the exit hidden.
                    unit.kind = 11;
                    unit.spawnY += 25;
                    unit.typeId = unit.spriteId + 5000;
                    short[] skills;
                    if ((skills = GameData.findSkill(unit.typeId)) != null && skills[1] == 1) {
                        unit.visible = false;
                    }
                    world.extras.addElement(unit);
                }
                unit.setX(unit.spawnX);
                unit.setY(unit.spawnY);
                units.addElement(unit);
            }
        }
        return units;
    }

    /**
     * Draws the screen message from BaseScreen in the pass that matches its style: style 1 in the
     * front pass, style 0 in the back pass. After 5000 ms the message is dropped and messageStart
     * goes back to 0, which checkNextMap reads as "no message showing".
     */
    private static void paintMessage(Graphics g, boolean front) {
        if (message != null) {
            if (front && message.style == 1) {
                message.paint(g);
                if (GameCanvas.lastFrameTime - messageStart > 5000L) {
                    messageStart = 0L;
                    message = null;
                    return;
                }
            } else if (!front && message.style == 0) {
                message.paint(g);
                if (GameCanvas.lastFrameTime - messageStart > 5000L) {
                    messageStart = 0L;
                    message = null;
                }
            }
        }
    }

    /**
     * Full-screen overlay for transitions: states 100 to 104 draw images 88 down to 84, one per
     * step, and states 10 to 99 draw image 86.
     */
    private void drawFadeOverlay(Graphics g) {
        if (state >= 100) {
            if (state < 105) {
                GraphicsUtil.drawSpriteFrameSimple(g, (short) (88 - (state - 100)), 0, 0, GameCanvas.viewWidth,
                        GameCanvas.viewHeight, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight);
                return;
            }
        } else if (state >= 10) {
            GraphicsUtil.drawSpriteFrameSimple(g, (short) 86, 0, 0, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 0,
                    GameCanvas.viewWidth, GameCanvas.viewHeight);
        }
    }

    /**
     * Clears the player's animation, item bags and quest list, then has SaveManager fill the
     * current scene from saveSlot; the cast means the active scene must be this screen. Setting
     * loadState to 0 afterwards lets paint draw the game again.
     */
    public static void loadSavedGame() {
        player.resetAnimation();
        GameData.itemBags = null;
        GameData.quests.removeAllElements();
        SaveManager.loadGame((GameScreen) GameCanvas.getInstance().scene, saveSlot);
        loadState = 0;
    }

    /**
     * Paints the map layer: the world, effect widgets, projectiles and the chain progress bar.
     * While a save loads or a transition is between 11 and 99 it draws only the loading or fade
     * screens.
     */
    public final void paint(Graphics g) {
        if (loadState > 0) {
            if (loadingScreen != null && loadingScreen.isLoading()) {
                loadingScreen.paint(g);
                LoadingScreen.advanceProgress();
            }
            // The release thread is started once: moving to 2 stops later frames from starting
            // another.
            if (loadState == 1) {
                new ReleaseThread(this).start();
                loadState = 2;
            }
            return;
        }
        // State 10 itself still draws the world, so the fade image first covers the game from
        // state 11.
        if (state > 10 && state < 100) {
            drawFadeOverlay(g);
            if (banner != null) {
                banner.paint(g);
            }
            if (loadingScreen != null && loadingScreen.isLoading()) {
                loadingScreen.paint(g);
                LoadingScreen.advanceProgress();
            }
            return;
        }
        if (world != null) {
            world.render(g);
        }
        if (widgets != null) {
            // Walking backwards lets invisible widgets be removed without skipping the next entry.
            for (int i = widgets.size() - 1; i > -1; i--) {
                Sprite sprite = (Sprite) widgets.elementAt(i);
                if (!sprite.visible) {
                    widgets.removeElementAt(i);
                } else {
                    // Widgets hold world coordinates, so the camera offset is applied before each
                    // draw.
                    sprite.setOffset(-Camera.cameraX, -Camera.cameraY);
                    sprite.draw(g);
                }
            }
        }
        if (projectiles != null) {
            // Runs the hit test for every projectile, one element per synchronized block. A
            // projectile from another team hits the player, a player-team projectile hits the
            // first other-team actor found from the end of actors. A hit deactivates it; with a
            // hit effect it is also removed at once, otherwise it stays until its lifetime runs
            // out.
            int i = projectiles.size() - 1;
            while (i > -1) {
                synchronized (projectiles) {
                    Projectile proj = (Projectile) projectiles.elementAt(i);
                    proj.updateAndDraw(g);
                    if (proj.lifetime <= 0) {
                        projectiles.removeElementAt(i);
                    } else if (proj.active && proj.shooter.team != player.team
                            && GameUtil.rectsOverlap(player.getX(), player.getY(), player.getWidth(), player.getHeight(),
                                    proj.x, proj.y, proj.width, proj.height)) {
                        proj.active = false;
                        // Damage and the shooter's trigger type 2 apply only when the projectile
                        // carries no pending effect.
                        if (proj.pendingEffect == 0) {
                            if (proj.hitEffectId != -1) {
                                spawnEffect(proj.hitEffectId, player.getX() + player.getWidth() / 2,
                                        player.getY() + player.getHeight(), proj.direction);
                                projectiles.removeElementAt(i);
                            }
                            player.takeDamage(proj.damage, proj.stunChance, null);
                            if (proj.shooter != null && proj.shooter.dead == 0) {
                                SceneManager.triggerRules(proj.shooter, (byte) 2, 0);
                            }
                        }
                    } else if (proj.active && proj.shooter.team == player.team) {
                        for (int j = world.actors.size() - 1; j > -1; j--) {
                            Unit unit = (Unit) world.actors.elementAt(j);
                            if (unit.team != proj.shooter.team && GameUtil.rectsOverlap(unit.getX(), unit.getY(),
                                    unit.getWidth(), unit.getHeight(), proj.x, proj.y, proj.width, proj.height)) {
                                proj.active = false;
                                if (proj.pendingEffect == 0) {
                                    if (proj.hitEffectId != -1) {
                                        spawnEffect(proj.hitEffectId, unit.getX() + unit.getWidth() / 2,
                                                unit.getY() + unit.getHeight(), proj.direction);
                                        projectiles.removeElementAt(i);
                                    }
                                    unit.takeDamage(proj.damage, proj.stunChance, null);
                                    if (proj.shooter != null && proj.shooter.dead == 0) {
                                        SceneManager.triggerRules(proj.shooter, (byte) 2, 0);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    i--;
                }
            }
        }
        // Progress bar for the current row: one 10 by 6 box per map, 12 pixels apart,
        // right-aligned 4 pixels from the edge. With 5 maps and a 240-pixel view, totalW is 60 and
        // the boxes start at 176, 188 and so on; at position 2 the box at 188 is filled with
        // 0xFF0000 and gets sprite 156 below it, and every box gets a 0xFFFFFF outline.
        if (mapSlot != null) {
            int totalW = 12 * GameData.questTable[mapSlot[0]].length;
            int startX = GameCanvas.viewWidth - 4 - totalW;
            for (int i = 0; i < GameData.questTable[mapSlot[0]].length; i++) {
                if (i == mapSlot[1] - 1) {
                    GraphicsUtil.fillRectClipped(g, startX + i * 12, 2, 10, 6, 16711680);
                    GraphicsUtil.drawSprite(g, 156, startX + i * 12 + 1, 8);
                }
                GraphicsUtil.drawRect(g, startX + i * 12, 2, 10, 6, 16777215);
            }
        }
    }

    /**
     * Counts repeated calls for the same unit, stopping at 3; switching to another unit zeroes the
     * previous one's exp field and restarts the count at 1.
     */
    public static void setActiveCharacter(Unit actor) {
        if (actor == lastHit) {
            if (++comboCount > 3) {
                comboCount = 3;
            }
        } else {
            if (lastHit != null) {
                lastHit.exp = 0;
            }
            comboCount = 1;
        }
        lastHit = actor;
    }

    /**
     * Zeroes the unit's exp field only if it is the one being tracked; lastHit and comboCount are
     * left as they are.
     */
    public static void clearActiveCharacter(Unit actor) {
        if (lastHit == actor) {
            actor.exp = 0;
        }
    }

    /**
     * Adds a one-off effect sprite at world position x, y; ids 2026 to 2028 are ignored. paint
     * draws it with the camera offset and drops it once it turns invisible.
     */
    public final void spawnEffect(int id, int x, int y, byte direction) {
        if (id != 2028 && id != 2026 && id != 2027) {
            Sprite effect = new Sprite(id, this, -1);
            effect.setX(x);
            effect.setY(y);
            effect.direction = direction;
            widgets.addElement(effect);
        }
    }

    /**
     * Second paint pass, drawn over the map: in normal play the back message, the dialog, the
     * front message and the current stage dialog; during the fade-in the fade image; and the
     * banner in every state.
     */
    public final void paintOverlay(Graphics g) {
        if (state == 0) {
            paintMessage(g, false);
            // The dialog is not painted while the loading screen is up; the combo panel appears
            // only when the dialog is idle.
            if (loadingScreen == null || !loadingScreen.isLoading()) {
                if (dialog != null && dialog.isIdle()) {
                    comboPanel.paint(g);
                }
                dialog.paint(g, true);
            }
            paintMessage(g, true);
            if (dialogQueue != null && dialogQueue.size() > 0) {
                StagePlayScreen stage = (StagePlayScreen) dialogQueue.elementAt(0);
                stage.paint(g);
            }
        }
        if (state >= 100) {
            drawFadeOverlay(g);
        }
        if (banner != null) {
            banner.paint(g);
        }
    }

    /**
     * A map or scene may not be left while a stage dialog is queued.
     */
    public final boolean canExit() {
        if (dialogQueue != null && dialogQueue.size() > 0) {
            return false;
        }
        return true;
    }

    /**
     * A kind-3 sprite that comes back to frame 0 is switched to state 1 with model action 0.
     */
    public final void onWidgetChanged(Sprite sprite) {
        if (sprite.kind == 3 && sprite.currentFrame == 0) {
            sprite.setState((short) 1);
            sprite.model.setAction((short) 0);
        }
    }

    public final void onWidgetEvent(Sprite sprite) {
    }

    /**
     * Sends a key to the front stage dialog and finishes the queue when it empties. Returns -2
     * when no stage dialog is showing, so callers go on with their own handling; -1 when the key
     * was used; or keyCode when the last stage closed with closingKey set, so the caller can
     * replay it.
     */
    private int updateDialog(int action, int keyCode) {
        if (dialogQueue != null && dialogQueue.size() > 0) {
            StagePlayScreen stage = (StagePlayScreen) dialogQueue.elementAt(0);
            stage.onKey(action, keyCode);
            if (stage.phase == 2 && dialogQueue.size() > 0) {
                dialogQueue.removeElementAt(0);
            }
            // When the last stage closes, its end actions go through the dialog's input handler,
            // its end commands through runScriptCommand, and a script it was holding open is
            // finished and its marker removed from the queue front.
            if (dialogQueue.size() == 0) {
                if (stage.endActions != null) {
                    for (int i = 0; i < stage.endActions.length; i++) {
                        dialog.input.handleAction(stage.endActions[i], null);
                    }
                }
                if (stage.endCommands != null) {
                    for (int i = 0; i < stage.endCommands.length; i++) {
                        runScriptCommand(stage.endCommands[i]);
                    }
                }
                if (stage.scriptToFinish != 0) {
                    finishScript(stage.scriptToFinish);
                    pendingActions.removeElementAt(0);
                }
                if (stage.closingKey != -9999 && dialogQueue.size() == 0) {
                    return keyCode;
                }
                return -1;
            }
            return -1;
        }
        return -2;
    }

    /**
     * Sends a pressed key through the screen layers in order: loading, a charging skill,
     * transitions, stage dialogs, dialogs opened during a script, the general dialog, and finally
     * the player unit.
     */
    private void handleAction(int keyCode) {
        if (loadingScreen != null && loadingScreen.isLoading()) {
            return;
        }
        // While a charging skill whose attribute 12 is 2 is held, keys are dropped.
        if (Unit.pendingItem != null && Unit.pendingItem instanceof RecordEntry
                && RecordEntry.lookupShort(((RecordEntry) Unit.pendingItem).skillId, (byte) 12) == 2) {
            return;
        }
        if (state > 0) {
            return;
        }
        if (updateDialog(KeyMap.keyToGameAction(keyCode), keyCode) > -2) {
            return;
        }
        // While a script runs, keys go only to a dialog holding item 9003, 30000, 30001, 4 or 9006
        // (the first and last are the save screens that commands 31 and 28 open), so a script
        // cannot be broken by other input.
        if (pendingActions != null && pendingActions.size() > 0) {
            if (dialog.findItem((short) 9003) != null) {
                dialog.handleKey(keyCode);
                return;
            }
            if (dialog.findItem((short) 30000) != null) {
                dialog.handleKey(keyCode);
                return;
            }
            if (dialog.findItem((short) 30001) != null) {
                dialog.handleKey(keyCode);
                return;
            }
            if (dialog.findItem((short) 4) != null) {
                dialog.handleKey(keyCode);
                return;
            }
            if (dialog.findItem((short) 9006) != null) {
                dialog.handleKey(keyCode);
                return;
            }
            return;
        }
        if (dialog.handleKey(keyCode)) {
            return;
        }
        // A silenced player, or one showing frame 5, ignores movement and attack keys.
        if (!player.silenced && player.sprite.currentFrame != 5) {
            player.processInput(keyCode, -1, true);
        }
    }

    protected final void onKeyPressed(int keyCode) {
        handleAction(keyCode);
    }

    /**
     * Key releases are dropped while a script runs or a dialog is active, matching the presses
     * that were withheld.
     */
    protected final void onKeyReleased(int keyCode) {
        if (pendingActions != null && pendingActions.size() > 0) {
            return;
        }
        if (!dialog.isIdle()) {
            return;
        }
        if (!player.silenced && player.sprite.currentFrame != 5) {
            player.releaseKey(keyCode, -1);
        }
    }

    /**
     * Handles shortcut keys: 1 and 3 use quick items 0 and 1, and 7, 9, 0, 10 and 11 cast skill
     * slots 0, 1, 3, 2 and 4. Slot 0 is not checked for being active here, and every cast waits
     * until no charging skill is pending. Nothing happens while a script runs.
     */
    public final void onTick(int key) {
        if (pendingActions != null && pendingActions.size() > 0) {
            return;
        }
        if (key == 1) {
            ItemSlot slot;
            if ((slot = GameData.quickItems[0]) != null) {
                Unit.useItem(slot);
            }
            return;
        }
        if (key == 3) {
            ItemSlot slot;
            if ((slot = GameData.quickItems[1]) != null) {
                Unit.useItem(slot);
            }
            return;
        }
        if (key == 7) {
            if (isFree(player)) {
                useSkillOnTarget(0, player, null);
            }
        } else if (key == 9) {
            if (isFree(player) && ((RecordEntry) player.skills.elementAt(1)).active) {
                useSkillOnTarget(1, player, null);
            }
        } else if (key == 0) {
            if (isFree(player) && ((RecordEntry) player.skills.elementAt(3)).active) {
                useSkillOnTarget(3, player, null);
            }
        } else if (key == 10) {
            if (isFree(player) && ((RecordEntry) player.skills.elementAt(2)).active) {
                useSkillOnTarget(2, player, null);
            }
        } else if (key == 11 && isFree(player) && ((RecordEntry) player.skills.elementAt(4)).active) {
            useSkillOnTarget(4, player, null);
        }
    }

    /**
     * The unit argument is ignored: the check is global, true when no unit is charging a skill.
     */
    private static boolean isFree(Unit unit) {
        return Unit.pendingItemUser == null && Unit.pendingItem == null && Unit.pendingItemTime == 0L;
    }

    /**
     * Empties the map cache except for "map1" and zeroes the combo counters, stage frame count and
     * gem count kept for the stage result.
     */
    private static void resetMapCache() {
        Vector map1Cache = (Vector) mapCacheById.get("map1");
        mapCacheById.clear();
        if (map1Cache != null) {
            mapCacheById.put("map1", map1Cache);
        }
        ComboPanel.comboCount = 0;
        ComboPanel.lastCombo = 0;
        ComboPanel.maxCombo = 0;
        ComboPanel.comboTimer = 0;
        stageFrames = 0;
        gemCount = 0;
    }

    /**
     * Casts the skill in slotIndex for caster. A skill with a charge time (attribute 13 other than
     * -1) is only armed in Unit's pending fields, refused while on cooldown; other skills go
     * straight to castSkill.
     */
    private void useSkillOnTarget(int slotIndex, Unit caster, Unit target) {
        RecordEntry skillEntry = findSkillFor(slotIndex, caster);
        if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 13) != -1) {
            // skills with a charge time are armed here and released later
            if (skillEntry.cooldown > 0) {
                BaseScreen.showMessage(GameData.getInfoText(113));
                return;
            }
            Unit.pendingItem = skillEntry;
            Unit.pendingItemTime = RecordEntry.lookupShort(skillEntry.skillId, (byte) 13);
            Unit.pendingItemUser = caster;
            return;
        }
        castSkill(slotIndex, caster, target);
    }

    /**
     * Resolves a slot to a skill entry. For other units the slot is matched against attribute 3 of
     * each entry in their skill list; for the player it is a direct index, and an inactive entry
     * shows a message and gives null. Returns null when nothing matches.
     */
    private static RecordEntry findSkillFor(int slotIndex, Unit unit) {
        RecordEntry skillEntry = null;
        if (unit != player) {
            for (int i = 0; i < unit.skills.size(); i++) {
                if (slotIndex == RecordEntry.lookupShort(((RecordEntry) unit.skills.elementAt(i)).skillId, (byte) 3)) {
                    skillEntry = (RecordEntry) unit.skills.elementAt(i);
                    break;
                }
            }
        } else if (!(skillEntry = (RecordEntry) player.skills.elementAt(slotIndex)).active) {
            String text = "\u4f60\u8fd8\u672a\u5b66\u4e60\u8be5\u6280\u80fd,\u65e0\u6cd5\u4f7f\u7528";
            GameCanvas.getInstance();
            BaseScreen.showMessage(text);
            return null;
        }
        if (skillEntry == null) {
            return null;
        }
        return skillEntry;
    }

    /**
     * Checks whether caster can use the skill, pays its costs and applies its effects: caster
     * animation, effect group, area hits, status areas and summons. On success the cooldown
     * restarts; a null entry is first built from slotIndex.
     */
    public static void applySkill(RecordEntry skillEntry, int slotIndex, Unit caster, Unit target) {
        if (skillEntry == null) {
            skillEntry = GameData.createSkillEntry(slotIndex);
        }
        boolean skillReady;
        // Checks run in order, so an earlier failure skips later ones without charging anything:
        // silence, frame 5, a chance roll above attribute 53, a busy animation in frames 7 to 12,
        // then cooldown, mana and health.
        if (caster.silenced) {
            skillReady = false;
        } else if (caster.sprite.currentFrame == 5) {
            skillReady = false;
        } else if (GameUtil.nextRandom(100, false) > RecordEntry.lookupShort(skillEntry.skillId, (byte) 53)) {
            skillReady = false;
        } else if (caster.sprite.currentFrame >= 7 && caster.sprite.currentFrame < 13) {
            skillReady = false;
        } else if (skillEntry != null) {
            if (skillEntry.cooldown > 0) {
                if (caster == player) {
                    BaseScreen.showMessage(GameData.getInfoText(113));
                }
                skillReady = false;
            } else if (caster.mp < GameData.skillTable[skillEntry.skillId][11]) {
                if (caster == player) {
                    BaseScreen.showMessage(GameData.getInfoText(120));
                }
                skillReady = false;
            } else {
                // mana is spent even when the health cost below cannot be paid
                caster.mp -= GameData.skillTable[skillEntry.skillId][11];
                if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 10) != -1) {
                    // Attribute 10 is a health cost in percent of maxHp; with maxHp 500 and a
                    // value of 20 the caster needs at least 100 hp and loses 100.
                    if (caster.hp < caster.maxHp * RecordEntry.lookupShort(skillEntry.skillId, (byte) 10) / 100) {
                        if (caster == player) {
                            BaseScreen.showMessage(GameData.getInfoText(121));
                        }
                        skillReady = false;
                    } else {
                        caster.hp -= caster.maxHp * RecordEntry.lookupShort(skillEntry.skillId, (byte) 10) / 100;
                        skillReady = true;
                    }
                } else {
                    skillReady = true;
                }
            }
        } else {
            skillReady = true;
        }
        // A player cast records the slot, starts the shared two-second skill delay and marks the
        // matching ready notice.
        if (skillReady) {
            if (caster == player) {
                lastSkillId = (short) slotIndex;
                skillCooldown = skillDelay;
                if (readyNotices != null && readyNotices.size() > 0) {
                    for (int i = 0; i < readyNotices.size(); i++) {
                        int[] notice = (int[]) readyNotices.elementAt(i);
                        if (notice[1] == slotIndex) {
                            notice[0] = 2;
                            break;
                        }
                    }
                }
            }
            if (caster.sprite.currentFrame >= 7 && caster.sprite.currentFrame < 13) {
                return;
            }
            // Other units with a line set show it in a speech bubble for 4 seconds, seven CJK
            // characters wide.
            if (caster != player && caster.skillLine != -1) {
                caster.bubbleTime = (short) (4000 / GameCanvas.frameInterval);
                caster.showBubble = true;
                caster.bubble.layout(GameData.getInfoText(caster.skillLine), (byte) 3, caster.getX(),
                        caster.getY() - 50, GameUtil.cjkCharWidth * 7, -1);
            }
            // Attribute 16 is the caster's animation frame and attribute 17 an effect group; a
            // non-zero attribute 47 takes the deferred branch below instead, which only stores the
            // slot and plays the frame.
            short casterFrame = RecordEntry.lookupShort(skillEntry.skillId, (byte) 16);
            short effectGroup = RecordEntry.lookupShort(skillEntry.skillId, (byte) 17);
            byte deferred;
            if ((deferred = RecordEntry.lookupByte(skillEntry.skillId, (byte) 47)) == 0) {
                if (casterFrame != -1) {
                    caster.sprite.applyFrameDefault(casterFrame, 0);
                }
                if (effectGroup != -1) {
                    // The player passes slotIndex to spawnEffects while other units pass slotIndex
                    // - 1. A non-player cast without a target returns after its effects, before
                    // status areas, summons and the cooldown reset.
                    if (caster == player) {
                        caster.spawnEffects((short) 0, (byte) 0, effectGroup, 1, slotIndex, 0, caster, null);
                    } else {
                        if (target == null) {
                            caster.spawnEffects((short) 0, (byte) 0, effectGroup, 1, slotIndex - 1, 0, caster, null);
                            return;
                        }
                        caster.spawnEffects((short) 0, (byte) 0, effectGroup, 1, slotIndex - 1, 0, caster, null);
                    }
                } else if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 18) != -1) {
                    // area around the caster
                    int areaX = 0;
                    int areaY = 0;
                    short areaWidth = 0;
                    short areaHeight = 0;
                    if (skillEntry != null) {
                        byte shape = RecordEntry.lookupByte(skillEntry.skillId, (byte) 20);
                        short patternWidth = RecordEntry.lookupShort(skillEntry.skillId, (byte) 22);
                        short patternHeight = RecordEntry.lookupShort(skillEntry.skillId, (byte) 21);
                        short anchor;
                        // Attribute 26 anchors the area: 1 on the caster, 2 at 100 pixels in
                        // front. Shape 1 centres it, so with caster x 100, width 40 and pattern
                        // width 60, areaX is 90 and the area spans 90 to 150. The area's vertical
                        // centre is at the caster's feet.
                        if ((anchor = RecordEntry.lookupByte(skillEntry.skillId, (byte) 26)) == 1) {
                            if (shape == 1) {
                                areaX = caster.getX() + caster.getWidth() / 2 - patternWidth / 2;
                                areaWidth = patternWidth;
                                areaY = caster.getY() + caster.getHeight() - patternHeight / 2;
                                areaHeight = patternHeight;
                            } else if (shape == 2) {
                                // Direction 1 faces smaller x, so shape 2 then ends at the
                                // caster's centre; with direction 0 it starts half the caster's
                                // width to the left of its x.
                                if (caster.sprite.direction == 1) {
                                    areaX = caster.getX() + caster.getWidth() / 2 - patternWidth;
                                    areaWidth = patternWidth;
                                    areaY = caster.getY() + caster.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                } else if (caster.sprite.direction == 0) {
                                    areaX = caster.getX() - caster.getWidth() / 2;
                                    areaWidth = patternWidth;
                                    areaY = caster.getY() + caster.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                } else if (caster.sprite.direction != 2 && caster.sprite.direction == 3) {
                                }
                            }
                        } else if (anchor == 2) {
                            if (caster.sprite.direction == 1) {
                                areaX = caster.getX() - 100 - patternWidth / 2;
                                areaWidth = patternWidth;
                                areaY = caster.getY() + caster.getHeight() - patternHeight / 2;
                                areaHeight = patternHeight;
                            } else if (caster.sprite.direction == 0) {
                                areaX = caster.getX() - caster.getWidth() / 2 + 100;
                                areaWidth = patternWidth;
                                areaY = caster.getY() + caster.getHeight() - patternHeight / 2;
                                areaHeight = patternHeight;
                            }
                        }
                        // Attribute 23 caps how many units are hit. Attribute 25 picks targets: 4
                        // the caster only, 3 any living, 2 living units of another team that are
                        // not on team 10 or in camp 23, 5 living teammates, 6 nobody, anything
                        // else everyone. Units are tested by a 9-pixel strip at their feet.
                        short maxHits = RecordEntry.lookupShort(skillEntry.skillId, (byte) 23);
                        short targetRule = RecordEntry.lookupShort(skillEntry.skillId, (byte) 25);
                        for (int i = 0; i < world.actors.size(); i++) {
                            Unit unit = (Unit) world.actors.elementAt(i);
                            if (unit.kind != 10 && unit.visible && (targetRule == 4 ? unit == caster
                                    : targetRule == 3 ? unit.dead == 0 && unit.visible
                                    : targetRule == 2 ? unit.dead == 0 && unit.team != caster.team && unit.team != 10
                                            && unit.camp != 23
                                    : targetRule == 5 ? unit.dead == 0 && unit.team == caster.team : targetRule != 6)
                                    && GameUtil.rectsOverlap(unit.getX(), unit.getY() + unit.getHeight() - 9,
                                            unit.getWidth(), 9, areaX, areaY, areaWidth, areaHeight)) {
                                if (maxHits <= 0) {
                                    break;
                                }
                                maxHits--;
                                // Each hit unit plays the effect group in skillTable column 18.
                                unit.spawnEffects((short) 0, (byte) 0, GameData.skillTable[skillEntry.skillId][18], 1,
                                        skillEntry.skillId, 0, caster, null);
                            }
                        }
                    }
                }
                short firstBuffId = RecordEntry.lookupShort(skillEntry.skillId, (byte) 32);
                short firstBuffLevel = RecordEntry.lookupShort(skillEntry.skillId, (byte) 33);
                short secondBuffId = RecordEntry.lookupShort(skillEntry.skillId, (byte) 35);
                short secondBuffLevel;
                // Attributes 32/33 and 35/36 are two buff id and level pairs, and attributes 31
                // and 34 the patterns that spread them; the area is built like the attack area but
                // with a 40-pixel forward offset.
                if ((secondBuffLevel = RecordEntry.lookupShort(skillEntry.skillId, (byte) 36)) != -1 && secondBuffId != -1
                        || firstBuffLevel != -1 && firstBuffId != -1) {
                    // status area, centred on the skill target when there is one
                    Unit center = caster;
                    if (target != null) {
                        center = target;
                    }
                    int areaX = 0;
                    int areaY = 0;
                    short areaWidth = 0;
                    short areaHeight = 0;
                    if (skillEntry != null) {
                        short firstPattern = RecordEntry.lookupShort(skillEntry.skillId, (byte) 31);
                        short secondPattern = RecordEntry.lookupShort(skillEntry.skillId, (byte) 34);
                        if (firstPattern != -1 || secondPattern != -1) {
                            byte shape = RecordEntry.lookupByte(skillEntry.skillId, (byte) 20);
                            short patternWidth = RecordEntry.lookupShort(skillEntry.skillId, (byte) 22);
                            short patternHeight = RecordEntry.lookupShort(skillEntry.skillId, (byte) 21);
                            short anchor;
                            if ((anchor = RecordEntry.lookupByte(skillEntry.skillId, (byte) 26)) == 1) {
                                if (shape == 1) {
                                    areaX = center.getX() + center.getWidth() / 2 - patternWidth / 2;
                                    areaWidth = patternWidth;
                                    areaY = center.getY() + center.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                } else if (shape == 2) {
                                    if (center.sprite.direction == 1) {
                                        areaX = center.getX() + center.getWidth() / 2 - patternWidth;
                                        areaWidth = patternWidth;
                                        areaY = center.getY() + center.getHeight() - patternHeight / 2;
                                        areaHeight = patternHeight;
                                    } else if (center.sprite.direction == 0) {
                                        areaX = center.getX() - center.getWidth() / 2;
                                        areaWidth = patternWidth;
                                        areaY = center.getY() + center.getHeight() - patternHeight / 2;
                                        areaHeight = patternHeight;
                                    } else if (center.sprite.direction != 2 && center.sprite.direction == 3) {
                                    }
                                }
                            } else if (anchor == 2) {
                                if (center.sprite.direction == 1) {
                                    areaX = center.getX() - 40 - patternWidth / 2;
                                    areaWidth = patternWidth;
                                    areaY = center.getY() + center.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                } else if (center.sprite.direction == 0) {
                                    areaX = center.getX() - center.getWidth() / 2 + 40;
                                    areaWidth = patternWidth;
                                    areaY = center.getY() + center.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                }
                            }
                            // hitTargets is called once per pattern, with the other pattern passed
                            // as -1, so each buff is spread by its own pattern.
                            if (firstPattern != -1) {
                                hitTargets(skillEntry, areaX, areaY, areaWidth, areaHeight, center, firstPattern,
                                        (short) -1, null);
                            }
                            if (secondPattern != -1) {
                                hitTargets(skillEntry, areaX, areaY, areaWidth, areaHeight, center, (short) -1,
                                        secondPattern, null);
                            }
                        }
                    }
                }
                // Summons apply only to skills with neither an effect group nor an area attack:
                // attributes 39/40/41 and 42/43/44 are two triples of unit id, duration in seconds
                // and a third value. A duration of -1 is passed unchanged, others become frames,
                // so 30 seconds at a 50 ms interval is 600.
                if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 17) == -1
                        && RecordEntry.lookupShort(skillEntry.skillId, (byte) 18) == -1) {
                    if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 39) != 0
                            && RecordEntry.lookupByte(skillEntry.skillId, (byte) 40) != 0) {
                        if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 40) == -1) {
                            caster.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 39), (short) -1,
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 41));
                        } else {
                            caster.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 39),
                                    (short) (RecordEntry.lookupShort(skillEntry.skillId, (byte) 40) * 1000
                                            / GameCanvas.frameInterval),
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 41));
                        }
                    }
                    if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 42) != 0
                            && RecordEntry.lookupByte(skillEntry.skillId, (byte) 43) != 0) {
                        if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 43) == -1) {
                            caster.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 42), (short) -1,
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 44));
                        } else {
                            caster.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 42),
                                    (short) (RecordEntry.lookupShort(skillEntry.skillId, (byte) 43) * 1000
                                            / GameCanvas.frameInterval),
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 44));
                        }
                    }
                }
            } else {
                // Deferred skills keep the slot index in missCount and only start the caster's
                // frame here.
                caster.missCount = (short) slotIndex;
                if (casterFrame != -1) {
                    caster.sprite.applyFrameDefault(casterFrame, 0);
                }
            }
            // Reached by every successful path except the non-player cast without a target.
            skillEntry.cooldown = skillEntry.maxCooldown;
        }
    }

    /**
     * Looks up the entry for slotIndex and applies it; an unknown or unlearned slot does nothing.
     */
    public static void castSkill(int slotIndex, Unit caster, Unit target) {
        RecordEntry skillEntry;
        if ((skillEntry = findSkillFor(slotIndex, caster)) == null) {
            return;
        }
        applySkill(skillEntry, slotIndex, caster, target);
    }

    protected final void onPointerPressed(int x, int y) {
        if (loadingScreen != null && loadingScreen.isLoading()) {
            return;
        }
        int res;
        // A tap while a stage dialog shows counts as action 18 with the fire key; if the dialog
        // closes and hands back the key, it is replayed through handleAction.
        if ((res = updateDialog(18, KeyMap.fireKeyCode)) > -2) {
            if (res > -1) {
                handleAction(res);
            }
            return;
        }
        if (dialog.hitTest(x, y)) {
            return;
        }
    }

    protected final void onPointerReleased(int x, int y) {
        if (loadingScreen != null && loadingScreen.isLoading()) {
            return;
        }
        if (dialog.hitTestDrag(x, y)) {
            return;
        }
    }

    /**
     * Attacks the current foe if the roll is below attackChance and the unit is not in frame 13 or
     * later. Without event frames the damage (calcDamage at 100) is applied here at once; with
     * them no damage is applied in this method. A failed roll resets cooldownTime to 0, so the
     * wait starts over.
     */
    private void tryAttack(Unit attacker) {
        int roll = GameUtil.nextRandom(100, false);
        if (attacker.sprite.currentFrame < 13 && roll < attacker.attackChance) {
            attacker.processInput(-1, 18, false);
            if (attacker.eventFrames == null) {
                int damage = attacker.calcDamage(attacker.foe, 100);
                attacker.foe.takeDamage(damage, attacker.stunChance, attacker);
                // A hit on the player queues the attacker's pending script once and then clears
                // it.
                if (attacker.foe == player && attacker.pendingEffect != 0) {
                    queueScript(new short[]{0, attacker.pendingEffect});
                    attacker.pendingEffect = 0;
                }
                SceneManager.triggerRules(attacker, (byte) 2, 0);
            }
            return;
        }
        attacker.cooldownTime = 0L;
    }

    /**
     * Tests the centre-x and feet-y distances separately against range, so the reach is a square.
     * Out of range, the actor enters approach state 4 with target as rival and takes a step
     * towards it; for example range 60 and dx 70 gives false.
     */
    private boolean isInRange(Unit actor, Unit target, short range) {
        int selfCenterX = actor.getX() + actor.getWidth() / 2;
        int selfFeetY = actor.getY() + actor.getHeight();
        int targetCenterX = target.getX() + target.getWidth() / 2;
        int targetFeetY = target.getY() + target.getHeight();
        if (Math.abs(selfCenterX - targetCenterX) > range || Math.abs(selfFeetY - targetFeetY) > range) {
            actor.aiState = 4;
            actor.rival = target;
            moveTo(actor, targetCenterX, targetFeetY);
            return false;
        }
        actor.aiState = 0;
        return true;
    }

    // Returns a random 1-based pick among living allies (mode 1) or enemies (mode 2), or 0 if none.
    private static int pickRandomTarget(Unit actor, byte mode) {
        int total = 0;
        for (int i = 0; i < world.actors.size(); i++) {
            Unit target = (Unit) world.actors.elementAt(i);
            if (target.camp != 23 && target.kind != 10 && target.kind != 11 && target.dead == 0 && target.visible) {
                if (mode == 1) {
                    if (target.team == actor.team) {
                        total++;
                    }
                } else if (mode == 2 && target.team != actor.team) {
                    total++;
                }
            }
        }
        if (total != 0) {
            return Math.abs(GameUtil.random.nextInt() % total) + 1;
        }
        return 0;
    }

    /**
     * Per-frame AI for one unit. Queued tasks in pendingList take priority and stop the normal
     * behaviour for that frame; otherwise the unit regenerates, fires trigger rules, fights its
     * foe, looks for a new one or wanders around its home.
     */
    private void updateAI(Unit actor) {
        // Once per second a living unit gets 5 mana through addHp(0, 5).
        if (GameCanvas.lastFrameTime - actor.lastActTime > 1000L && actor.dead == 0) {
            actor.lastActTime = GameCanvas.lastFrameTime;
            actor.addHp(0, 5);
        }
        if (actor.pendingList != null && actor.pendingList.size() > 0) {
            for (int i = 0; i < actor.pendingList.size(); i++) {
                int[] task = (int[]) actor.pendingList.elementAt(i);
                // Task rows are int arrays: element 0 is the type, element 1 the skill slot or
                // script id, element 2 the target mode, and an optional element 4 the speech line
                // for the cast.
                switch (task[0]) {
                    case 1:
                        if (!actor.silenced && actor.sprite.currentFrame != 5) {
                            if (actor.dead != 0) {
                                actor.pendingList.removeElementAt(i);
                                i--;
                                break;
                            }
                            if (actor.sprite.currentFrame >= 7 && actor.sprite.currentFrame < 13) {
                                return;
                            }
                            // State 4 was set by isInRange when the target was too far; the cast
                            // waits until the rival is in reach, then the task is dropped even if
                            // another skill is still charging.
                            if (actor.aiState == 4) {
                                if (isInRange(actor, actor.rival, actor.skillLevels[3])) {
                                    actor.pendingList.removeElementAt(i);
                                    if (isFree(actor)) {
                                        if (task.length == 5) {
                                            actor.skillLine = (short) task[4];
                                        } else {
                                            actor.skillLine = -1;
                                        }
                                        useSkillOnTarget(task[1], actor, actor.rival);
                                        actor.rival = null;
                                    }
                                    actor.rival = null;
                                }
                                break;
                            }
                            int targetMode = task[2];
                            Unit best = null;
                            boolean first = true;
                            // Both picks count living, visible units that are not pickups, exits
                            // or camp 23. An ally count of 0 means not even the caster qualifies,
                            // so the skill goes to the caster itself; no enemies leaves no target
                            // and the task is dropped below.
                            int allyPick = pickRandomTarget(actor, (byte) 1);
                            int enemyPick = pickRandomTarget(actor, (byte) 2);
                            Unit selectedTarget;
                            if (allyPick > 0) {
                                allyPick--;
                                if (enemyPick > 0) {
                                    enemyPick--;
                                    for (int p = 0; p < world.actors.size(); p++) {
                                        Unit candidate = (Unit) world.actors.elementAt(p);
                                        if (candidate.camp != 23 && candidate.kind != 10 && candidate.dead == 0
                                                && candidate.kind != 11 && candidate.visible) {
                                            // Modes: 1 the caster, 6 weakest enemy, 4 weakest
                                            // ally, 7 healthiest enemy, 2 an ally boss (the last
                                            // one found), 3 random ally, 8 random enemy, 5 the
                                            // enemy with the least damage taken.
                                            if (targetMode == 1) {
                                                best = actor;
                                            } else if (targetMode == 6) {
                                                // enemy with the lowest health
                                                if (candidate.team != actor.team) {
                                                    if (first) {
                                                        best = candidate;
                                                        first = false;
                                                    }
                                                    if (best.hp > candidate.hp) {
                                                        best = candidate;
                                                    }
                                                }
                                            } else if (targetMode == 4) {
                                                // ally with the lowest health
                                                if (candidate.team == actor.team) {
                                                    if (first) {
                                                        best = candidate;
                                                        first = false;
                                                    }
                                                    if (best.hp > candidate.hp) {
                                                        best = candidate;
                                                    }
                                                }
                                            } else if (targetMode == 7) {
                                                if (candidate.team != actor.team) {
                                                    if (first) {
                                                        best = candidate;
                                                        first = false;
                                                    }
                                                    if (best.hp < candidate.hp) {
                                                        best = candidate;
                                                    }
                                                }
                                            } else if (targetMode == 2) {
                                                if (candidate.team == actor.team && candidate.bossType == 1) {
                                                    best = candidate;
                                                }
                                            } else if (targetMode == 3) {
                                                // The counter drops at every ally passed, so a pick
                                                // of 3 (2 after the decrement above) chooses the
                                                // third ally in actor order, after which -1 stops
                                                // further matches.
                                                if (allyPick >= 0 && candidate.team == actor.team && allyPick-- <= 0) {
                                                    allyPick = -1;
                                                    best = candidate;
                                                }
                                            } else if (targetMode == 8) {
                                                if (enemyPick >= 0 && candidate.team != actor.team && enemyPick-- <= 0) {
                                                    enemyPick = -1;
                                                    best = candidate;
                                                }
                                            } else if (targetMode == 5 && candidate.team != actor.team) {
                                                if (first) {
                                                    best = candidate;
                                                    first = false;
                                                }
                                                if (best.damageTaken > candidate.damageTaken) {
                                                    best = candidate;
                                                }
                                            }
                                        }
                                    }
                                    selectedTarget = best;
                                } else {
                                    selectedTarget = null;
                                }
                            } else {
                                selectedTarget = actor;
                            }
                            if (selectedTarget != null) {
                                // Self-casts skip the range check and run at once.
                                if (selectedTarget == actor) {
                                    actor.pendingList.removeElementAt(i);
                                    i--;
                                    if (task.length == 5) {
                                        actor.skillLine = (short) task[4];
                                    } else {
                                        actor.skillLine = -1;
                                    }
                                    castSkill(task[1], actor, actor);
                                    break;
                                }
                                // A target out of reach keeps the task and starts an approach,
                                // which the state 4 branch finishes on later frames.
                                if (isInRange(actor, selectedTarget, actor.skillLevels[3])) {
                                    actor.pendingList.removeElementAt(i);
                                    i--;
                                    if (task.length == 5) {
                                        actor.skillLine = (short) task[4];
                                    } else {
                                        actor.skillLine = -1;
                                    }
                                    castSkill(task[1], actor, selectedTarget);
                                    actor.rival = null;
                                }
                                break;
                            }
                            actor.pendingList.removeElementAt(i);
                            i--;
                        }
                        break;
                    // Type 2 tasks are held only while the unit is silenced.
                    case 2:
                        if (!actor.silenced) {
                            actor.pendingList.removeElementAt(i);
                            i--;
                        }
                        break;
                    case 4:
                        queueScript(new short[]{0, (short) task[1]});
                        actor.pendingList.removeElementAt(i);
                        i--;
                        break;
                    // Type 5 with element 2 set to 1 applies only to bosses; otherwise it queues a
                    // command row {1, 3, id}, which runScriptQueue passes to runScriptCommand
                    // unchanged.
                    case 5:
                        if (task.length > 2 && task[2] == 1 && actor.bossType != 1) {
                            System.out.println("remove~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
                            actor.pendingList.removeElementAt(i);
                            i--;
                            break;
                        }
                        if (task[1] == 20131) {
                            System.out.println("20131:" + actor.spriteId + ".+bossType=" + actor.bossType
                                    + ",temp.length = " + task.length);
                            for (int k = 0; k < task.length; k++) {
                                System.out.println("temp[" + k + "]=" + task[k]);
                            }
                        }
                        pendingActions.addElement(new short[]{1, 3, (short) task[1], -1});
                        actor.pendingList.removeElementAt(i);
                        i--;
                        break;
                    default:
                        break;
                }
            }
            // Any task at all skips normal AI for this frame, even when every task was just
            // removed.
            return;
        }
        if (actor.silenced) {
            return;
        }
        if (actor.dead != 0) {
            return;
        }
        if (actor.camp == 23) {
            return;
        }
        // Units showing frame 4 or 5 are paused unless they are bosses, and frames 7 and above are
        // busy animations.
        if (actor.sprite.currentFrame != 4 && actor.sprite.currentFrame != 5 || actor.bossType != 0) {
            if (actor.sprite.currentFrame >= 7) {
                return;
            }
            ruleTimer--;
            if (ruleTimer <= 0) {
                SceneManager.triggerRules(actor, (byte) 1, 0);
                ruleTimer = ruleInterval;
            }
            if (actor.foe != null) {
                // A foe that joined the unit's own team, for example through recruitAlly, is
                // dropped.
                if (actor.foe.team == actor.team) {
                    actor.foe = null;
                    return;
                }
                if (actor.foe.dead == 0 && actor.foe.visible) {
                    if (actor.isInAttackRange(actor.foe, 0, actor.getHeight() - 12, actor.skillLevels[3], 12)) {
                        // The unit turns towards its foe; direction 0 faces larger x.
                        if (actor.foe.getX() > actor.getX()) {
                            actor.sprite.direction = 0;
                        } else {
                            actor.sprite.direction = 1;
                        }
                        if (actor.sprite.currentFrame == 2) {
                            actor.resetAnimation();
                        }
                        // cooldownTime -1 marks an attack as ready. Otherwise kind-3 units attack
                        // once cooldownTime passes attackInterval * 100 ms in frames; for example
                        // an interval of 10 at 50 ms per frame is 20 frames.
                        if (actor.cooldownTime == -1L) {
                            tryAttack(actor);
                            return;
                        }
                        if (actor.kind == 3 && actor.cooldownTime > actor.attackInterval * 100 / GameCanvas.frameInterval) {
                            tryAttack(actor);
                            return;
                        }
                    } else {
                        // A cooldown that ran out during the chase becomes ready, so the first
                        // strike on arrival is immediate.
                        if (actor.cooldownTime > actor.attackInterval * 100 / GameCanvas.frameInterval) {
                            actor.cooldownTime = -1L;
                        }
                        // Tier-1 units pause their chase now and then: a 1-in-1000 chance per
                        // frame starts two seconds of idling, for example 40 frames at 50 ms.
                        if (actor.tier == 1) {
                            if (actor.tickCount != -1) {
                                actor.tickCount++;
                                if (actor.tickCount <= 2000 / GameCanvas.frameInterval) {
                                    if (actor.sprite.currentFrame != 0) {
                                        actor.resetAnimation();
                                    }
                                    return;
                                }
                                actor.tickCount = -1;
                            }
                            if (GameUtil.nextRandom(1000, false) < 1) {
                                actor.tickCount = 0;
                                return;
                            }
                        }
                        moveTowardTarget(actor, actor.foe);
                    }
                    return;
                }
                actor.foe = null;
                return;
            }
            // skillLevels[2] is the sight range used to spot new foes.
            short sight = actor.skillLevels[2];
            // Units on the player's team fight the first visible living monster in sight,
            // otherwise follow the swapped-out player during a cutscene, or the player.
            if (actor.team == player.team) {
                for (int j = 0; j < world.actors.size(); j++) {
                    Unit enemy = (Unit) world.actors.elementAt(j);
                    if (enemy.team != actor.team && enemy.kind == 3 && enemy.dead == 0 && enemy.camp != 23
                            && enemy.visible && actor.isHitting(enemy, 0, sight, sight, false)) {
                        actor.foe = enemy;
                        return;
                    }
                }
                if (previousPlayer != null) {
                    moveTowardTarget(actor, previousPlayer);
                    return;
                }
                moveTowardTarget(actor, player);
                return;
            }
            // Hostile units target the player first, then the first living follower in sight.
            if (actor.isHitting(player, 0, sight, sight, false)) {
                actor.foe = player;
            } else {
                int i = 0;
                while (i < world.overlays.size()) {
                    synchronized (world.overlays) {
                        Unit ally = (Unit) world.overlays.elementAt(i);
                        if (ally.dead != 0 || !actor.isHitting(ally, 0, sight, sight, false)) {
                            i++;
                            continue;
                        }
                        actor.foe = ally;
                    }
                    return;
                }
            }
            // wander around the home position
            if ((Math.abs(actor.homeX - actor.getX()) > 50 || Math.abs(actor.homeY - actor.getY()) > 50)
                    && actor.aiState == 2) {
                actor.setX(actor.homeX);
                actor.setY(actor.homeY);
                actor.foe = null;
                return;
            }
            // wanderStep cycles through 0 to 50: 11 to 20 idle, 21 to 30 walk towards larger x, 31
            // to 40 idle, 41 to 50 walk towards smaller x, then back to 0. Random extra steps on
            // every third frame shorten the idle phases.
            if (actor.wanderStep >= 50) {
                actor.wanderStep = 0;
            } else if (actor.wanderStep > 40) {
                actor.processInput(-1, 12, false);
            } else if (actor.wanderStep > 30) {
                actor.resetAnimation();
                if (GameCanvas.frameCount % 3 == 0) {
                    actor.wanderStep += GameUtil.nextRandom(3, true);
                }
            } else if (actor.wanderStep > 20) {
                actor.processInput(-1, 15, false);
            } else if (actor.wanderStep > 10) {
                actor.resetAnimation();
                if (GameCanvas.frameCount % 3 == 0) {
                    actor.wanderStep += GameUtil.nextRandom(3, true);
                }
            }
            actor.wanderStep++;
        }
    }

    /**
     * Turns recruit into a follower of the player's team, but only while the player has no
     * follower: it is scaled into a new unit with a 240-second lifetime, announces itself with
     * info text 170 and joins overlays. Any other team is ignored.
     */
    public static void recruitAlly(Unit recruit, byte team) {
        if (team == player.team) {
            if (world.overlays.size() > 0) {
                return;
            }
            recruit.team = team;
            if (recruit.foe != null) {
                recruit.foe = null;
            }
            recruit.lifetime = (short) (240000 / GameCanvas.frameInterval);
            Unit ally = GameData.scaleActor(recruit, true);
            String text = GameData.getInfoText(170);
            ally.bubbleTime = (short) (4000 / GameCanvas.frameInterval);
            ally.showBubble = true;
            ally.bubble.layout(text, (byte) 3, ally.getX() + 30, ally.getY() - 30, GameUtil.cjkCharWidth * 7, -1);
            world.overlays.addElement(ally);
        }
    }

    /**
     * Moves actor beside target with their feet level: to the target's right edge when the actor
     * stands right of the target's centre, otherwise half the actor's width left of the target.
     * Within one step on both axes it snaps there and stops animating.
     */
    private void moveTowardTarget(Unit actor, Unit target) {
        if (actor.getX() > target.getX() + target.getWidth() / 2) {
            int destX = target.getX() + target.getWidth();
            int destY = target.getY() + target.getHeight() - actor.getHeight();
            if (Math.abs(actor.getX() - destX) < actor.moveStep()
                    && Math.abs(actor.getY() - destY) < actor.moveStep()) {
                actor.resetAnimation();
                actor.setX(destX);
                actor.setY(destY);
                return;
            }
            moveTo(actor, destX, destY);
            return;
        }
        int destX = target.getX() - actor.getWidth() / 2;
        int destY = target.getY() + target.getHeight() - actor.getHeight();
        if (Math.abs(actor.getX() - destX) < actor.moveStep()
                && Math.abs(actor.getY() - destY) < actor.moveStep()) {
            actor.resetAnimation();
            actor.setX(destX);
            actor.setY(destY);
            return;
        }
        moveTo(actor, destX, destY);
    }

    /**
     * Takes one input step towards x, y and returns true only when within one step on both axes,
     * after snapping. The larger distance decides the axis: action 12 goes towards smaller x, 15
     * larger x, 13 smaller y, 17 larger y. From (100, 200) to (40, 180), dx 60 beats dy 20, so
     * action 12.
     */
    private static boolean moveTo(Unit actor, int x, int y) {
        if (Math.abs(actor.getX() - x) < actor.moveStep() && Math.abs(actor.getY() - y) < actor.moveStep()) {
            actor.setX(x);
            actor.setY(y);
            return true;
        }
        if (actor.getY() > y) {
            if (Math.abs(actor.getX() - x) > Math.abs(actor.getY() - y)) {
                if (actor.getX() > x) {
                    actor.processInput(-1, 12, false);
                } else {
                    actor.processInput(-1, 15, false);
                }
            } else {
                actor.processInput(-1, 13, false);
            }
        } else if (Math.abs(actor.getX() - x) > Math.abs(actor.getY() - y)) {
            if (actor.getX() > x) {
                actor.processInput(-1, 12, false);
            } else {
                actor.processInput(-1, 15, false);
            }
        } else {
            actor.processInput(-1, 17, false);
        }
        return false;
    }

    /**
     * Starts a background save unless one is already running.
     */
    public static void startSave() {
        if (busy) {
            return;
        }
        busy = true;
        new SaveThread().start();
    }

    /**
     * Per-frame game update: death animation, stage timer, regeneration, actor updates, contact
     * and exit checks, the script queue, the transition, and skill and item cooldowns.
     */
    public final void onUpdate() {
        // A player with no health or marked dead is forced into frame 3.
        if ((player.hp <= 0 || player.dead == 1) && player.sprite.currentFrame != 3) {
            player.sprite.applyFrameDefault((short) 3, player.sprite.group);
        }
        if (mapSlot != null) {
            stageFrames++;
        }
        if (state < 10) {
            // Every 3 seconds the living player regains hpRegen health and mpRegen mana.
            if (GameCanvas.lastFrameTime - player.lastActTime > 3000L && player.dead == 0) {
                player.lastActTime = GameCanvas.lastFrameTime;
                player.addHp(player.hpRegen, player.mpRegen);
            }
            boolean pending = false;
            if (dialogQueue != null && dialogQueue.size() > 0) {
                pending = true;
            }
            if (!dialog.isIdle()) {
                pending = true;
            }
            if (pendingActions != null && pendingActions.size() > 0) {
                pending = true;
            }
            // While scripts or dialogs run, actors still animate through update() but AI,
            // lifetimes and revives stop. An exception ends the loop for the rest of the actors
            // this frame and is printed.
            try {
                // Walking backwards keeps the loop correct when an expired actor is removed from
                // the vector.
                for (int idx = world.actors.size() - 1; idx > -1; idx--) {
                    Unit actor = (Unit) world.actors.elementAt(idx);
                    if (actor.visible) {
                        if (!pending) {
                            if (actor != player) {
                                if (actor.kind != 2) {
                                    if (actor.kind == 3) {
                                        updateAI(actor);
                                    } else if (actor.kind == 4) {
                                        updateAI(actor);
                                    }
                                }
                                // cooldownTime counts frames since the last attack for every
                                // non-player actor, including kind-2 units.
                                actor.cooldownTime += 1L;
                            }
                            // lifetime -1 means permanent; otherwise it counts down in frames and
                            // at 0 the unit leaves actors, and player-team monsters also leave the
                            // follower list.
                            if (actor.lifetime > -1) {
                                if (actor.lifetime == 0) {
                                    world.actors.removeElement(actor);
                                    if (actor.team == player.team && actor.kind == 3) {
                                        world.overlays.removeElement(actor);
                                    }
                                } else {
                                    actor.lifetime--;
                                }
                            }
                            // A unit in dead state 2 with reviveDelay seconds set comes back with
                            // full health and mana once that time has passed since deathTime; 10
                            // means 10000 ms.
                            if (actor.reviveDelay > 0 && actor.dead == 2 && actor.deathTime != -1L
                                    && GameCanvas.lastFrameTime - actor.deathTime > actor.reviveDelay * 1000) {
                                actor.hp = actor.maxHp;
                                actor.mp = actor.maxMp;
                                actor.resetAnimation();
                                actor.foe = null;
                                actor.dead = 0;
                                actor.deathTime = -1L;
                            }
                        }
                        actor.update();
                        int[] queue;
                        // Every frame the hit queue shifts one slot towards the end, dropping its
                        // last entry, and 1000000000 fills slot 0.
                        if ((queue = actor.hitQueue) != null) {
                            System.arraycopy(queue, 0, queue, 1, queue.length - 1);
                            queue[0] = 1000000000;
                            synchronized (actor.hitQueue) {
                                actor.hitQueue = queue;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Contacts and floor scripts are checked unless a cutscene has swapped the player while a
        // script runs.
        if (previousPlayer == null || pendingActions == null || pendingActions.size() <= 0) {
            // The tile under the middle of the player's feet is read; values above 1 name an NPC
            // script with id tile - 1.
            int tile = world.getTileType(player.getY() + player.getHeight(), player.getX() + player.getWidth() / 2);
            Unit contact = null;
            if ((dialogQueue == null || dialogQueue.size() <= 0) && state < 10) {
                if (nextMapInfo == null && (pendingActions == null || pendingActions.size() <= 0)) {
                    contact = player.checkContacts();
                }
                if (tile > 1) {
                    tile--;
                    short[] npcScript;
                    // An exit touched on a floor script tile is used only when queueScript started
                    // nothing.
                    if ((npcScript = GameData.getNpc(tile)) != null && (!queueScript(npcScript) && contact != null)) {
                        checkNextMap(contact);
                    }
                } else if (contact != null) {
                    checkNextMap(contact);
                }
            }
        }
        // The script queue runs before the transition step, so a map change a script requests here
        // starts in the same frame.
        runScriptQueue();
        advanceMapChange();
        for (int i = 0; i < world.actors.size(); i++) {
            if (((Unit) world.actors.elementAt(i)).dead == 0) {
                Unit unit = (Unit) world.actors.elementAt(i);
                int rowHeight = 0;
                if (unit == player) {
                    // Ready notices are stacked in two rows: with a 320-pixel view, rowHeight is
                    // 58 and slot 1 gets y = 10 + 58 * 2 = 126.
                    rowHeight = (GameCanvas.viewHeight - 30) / 5;
                }
                if (unit.skills != null) {
                    for (int j = 0; j < unit.skills.size(); j++) {
                        RecordEntry entry = (RecordEntry) unit.skills.elementAt(j);
                        if (entry.cooldown > 0) {
                            entry.cooldown--;
                            // Ready notices appear only for active player skills on chain maps or
                            // map 63.
                            if (unit == player && entry.cooldown <= 0 && entry.active
                                    && (mapSlot != null || world.mapIndex == 63)) {
                                readyNotices.addElement(new int[]{0, entry.skillId, -95, 10 + rowHeight * (j % 2 + 1), 80, 5});
                            }
                        }
                    }
                }
            }
        }
        // Cooldowns of entries in item bag 0 also drop by one per frame.
        if (GameData.itemBags != null && GameData.itemBags[0] != null) {
            for (int i = 0; i < GameData.itemBags[0].size(); i++) {
                ItemSlot pack;
                if ((pack = (ItemSlot) GameData.itemBags[0].elementAt(i)).cooldown > 0) {
                    pack.cooldown--;
                }
            }
        }
    }

    /**
     * Steps the map-change state once per frame while nextMapInfo is set: 0 becomes 10, states 11
     * to 13 count up, and on reaching 14 a TaskThread starts and the state holds at 15. From 100,
     * which enterNextMap sets, it counts to 104, then play resumes at 0 and the request is
     * cleared.
     */
    public final void advanceMapChange() {
        if (nextMapInfo != null) {
            if (state == 0) {
                state = 10;
                return;
            }
            if (state >= 10) {
                state++;
                if (state == 14) {
                    state = 15;
                    new TaskThread(this).start();
                    return;
                }
                if (state == 104) {
                    state = 0;
                    nextMapInfo = null;
                    return;
                }
                if (state == 16) {
                    state = 15;
                }
            }
        }
    }

    /**
     * Leaves the current map and enters nextMapInfo[2]. The loading screen shows when the target
     * is outside every chain, or is the first map of a row entered from outside a chain. Script
     * rows still queued are finished, the player and followers are taken out so the cached vector
     * holds only map units, effects and projectiles are cleared, and the map is entered with state
     * 100 to fade in.
     */
    public final void enterNextMap() {
        boolean wasInChain = false;
        if (mapSlot != null) {
            wasInChain = true;
        }
        findMapSlot(nextMapInfo[2]);
        dialog.clearItems();
        if (loadingScreen == null) {
            loadingScreen = new LoadingScreen();
            loadingScreen.showTip();
        }
        if (mapSlot == null) {
            loadingScreen.start();
        } else if (mapSlot[1] == 1 && !wasInChain) {
            loadingScreen.start();
        }
        player.resetAnimation();
        screenEffect = null;
        lastHit = null;
        comboCount = 1;
        if (pendingActions != null) {
            // Element 1 of every queued row is passed to finishScript as a script id; the rows
            // themselves stay in the queue.
            for (int i = 0; i < pendingActions.size(); i++) {
                short[] actionRow = (short[]) pendingActions.elementAt(i);
                finishScript(actionRow[1]);
            }
        }
        player.comboState = Unit.newComboState();
        world.actors.removeElement(player);
        for (int i = 0; i < world.overlays.size(); i++) {
            world.actors.removeElement(world.overlays.elementAt(i));
        }
        world.extras.removeAllElements();
        if (projectiles != null) {
            projectiles.removeAllElements();
        }
        if (widgets != null) {
            widgets.removeAllElements();
        }
        System.out.println("nextMap.length=" + nextMapInfo.length);
        // The actors of the map being left are cached only for requests of length 4 or more and
        // when resetToStart has not asked to skip the cache.
        if (nextMapInfo.length >= 4 && !skipMapCache) {
            mapCacheById.put("map" + world.mapIndex, world.actors);
        }
        // Followers are dropped when the target map is outside every chain.
        if (mapSlot == null) {
            world.overlays.removeAllElements();
        }
        skipMapCache = false;
        loadMapResources(nextMapInfo[2]);
        enterMap(nextMapInfo[2], nextMapInfo[3], null);
        showClearMessage = true;
        loadingScreen.reset();
        state = 100;
    }

    /**
     * Handles touching an exit. It is refused while any visible living enemy monster remains, or
     * while a visible pickup with attribute 43 remains, and the matching text is shown unless a
     * message is already up. Otherwise the exit's findSkill row becomes the map request, if none
     * is pending.
     */
    private void checkNextMap(Unit actor) {
        if (actor.kind != 10 && actor.kind == 11) {
            for (int i = 0; i < world.actors.size(); i++) {
                Unit unit = (Unit) world.actors.elementAt(i);
                if (unit.visible) {
                    if (unit.dead == 0 && unit.kind == 3 && unit.camp != 23 && unit.team != player.team) {
                        if (messageStart == 0L) {
                            BaseScreen.showMessage(GameData.getInfoText(108));
                        }
                        return;
                    }
                    if (unit.kind == 10 && ItemSlot.lookupAttr((short) unit.typeId, 43) != 0) {
                        if (messageStart == 0L) {
                            BaseScreen.showMessage(GameData.getInfoText(ItemSlot.lookupAttr((short) unit.typeId, 43)));
                        }
                        return;
                    }
                }
            }
            short[] skillRow;
            if ((skillRow = GameData.findSkill(actor.unitId)) != null && nextMapInfo == null) {
                nextMapInfo = skillRow;
            }
        }
    }

    /**
     * Runs the clear handling once all visible living enemy monsters on a chain map are gone; on
     * maps outside a chain the check never blocks. clearStep makes the clear script (hitTable
     * column 9) and message 114 happen once per map entry.
     */
    public final void tryStartMapScript() {
        for (int i = 0; i < world.actors.size(); i++) {
            Unit actor = (Unit) world.actors.elementAt(i);
            if (actor.visible && actor.camp != 23 && actor.dead == 0 && mapSlot != null && actor.kind == 3
                    && actor.team != player.team) {
                return;
            }
        }
        if (clearStep == 0) {
            clearStep = 1;
        }
        if (GameData.hitTable[world.mapIndex - 1][9] != 0 && clearStep == 1) {
            queueScript(new short[]{0, GameData.hitTable[world.mapIndex - 1][9]});
            player.resetAnimation();
        }
        if (showClearMessage && world.mapIndex != 63 && clearStep == 1) {
            BaseScreen.showMessage(GameData.getInfoText(114));
            showClearMessage = false;
        }
        if (clearStep == 1) {
            clearStep = 2;
        }
    }

    /**
     * Queues the scripts listed from module[1] on and returns whether any was queued. Ids already
     * running or finished are skipped. A script whose row element 27 is positive waits until that
     * script has finished, and -1 marks one with no prerequisite. Every queued script becomes its
     * non-zero row entries from 1 to length - 2 as {1, index, value} steps, then a {3, id} marker,
     * and is recorded as running.
     */
    public final boolean queueScript(short[] module) {
        boolean found = false;
        short[] moduleCopy = new short[module.length];
        System.arraycopy(module, 0, moduleCopy, 0, module.length);
        for (int j = 1; j < module.length; j++) {
            for (int k = 0; k < GameData.enabledIds[0].length; k++) {
                if (module[j] == GameData.enabledIds[0][k]) {
                    moduleCopy[j] = 0;
                }
            }
        }
        for (int j = 1; j < module.length; j++) {
            for (int k = 0; k < GameData.enabledIds[1].length; k++) {
                if (module[j] == GameData.enabledIds[1][k]) {
                    moduleCopy[j] = 0;
                }
            }
        }
        boolean hasUnconditional = false;
        boolean hasMatched = false;
        for (int j = 1; j < module.length; j++) {
            if (moduleCopy[j] != 0) {
                short[] rules;
                if ((rules = GameData.getScriptRow(module[j]))[27] > 0) {
                    // runs only after its prerequisite script has finished
                    boolean matched = false;
                    for (int k = 0; k < GameData.enabledIds[1].length; k++) {
                        if (rules[27] == GameData.enabledIds[1][k]) {
                            hasMatched = true;
                            matched = true;
                            break;
                        }
                    }
                    if (!matched) {
                        moduleCopy[j] = 0;
                    }
                    continue;
                }
                if (rules[27] == -1) {
                    hasUnconditional = true;
                }
            }
        }
        // Scripts with no prerequisite are dropped when one with a met prerequisite is also
        // queued, or when a script is already running.
        if (hasUnconditional && hasMatched || pendingActions != null && pendingActions.size() > 0) {
            for (int j = 1; j < module.length; j++) {
                if (moduleCopy[j] != 0 && GameData.getScriptRow(module[j])[27] == -1) {
                    moduleCopy[j] = 0;
                }
            }
        } else if (hasUnconditional) {
            for (int j = 0; j < world.actors.size(); j++) {
                Unit unit = (Unit) world.actors.elementAt(j);
                if (unit.visible && unit.dead == 0 && unit.kind == 3) {
                    return false;
                }
            }
        }
        for (int j = 1; j < moduleCopy.length; j++) {
            if (moduleCopy[j] != 0) {
                found = true;
                short[] rules = GameData.getScriptRow(moduleCopy[j]);
                if (pendingActions == null) {
                    pendingActions = new Vector();
                }
                // For example a row with 500 at index 1 and 20133 at index 5 queues {1, 1, 500},
                // then {1, 5, 20133}, then the finish marker.
                for (int k = 1; k < rules.length - 1; k++) {
                    if (rules[k] != 0) {
                        pendingActions.addElement(new short[]{1, (short) k, rules[k]});
                    }
                }
                pendingActions.addElement(new short[]{3, moduleCopy[j]});
                GameData.enabledIds[0] = GameUtil.appendShort(GameData.enabledIds[0], moduleCopy[j]);
            }
        }
        return found;
    }

    /**
     * Handles the front row of the script queue, at most one per frame, except that a 5001 marker
     * lets the next row run in the same frame. Nothing happens while a stage dialog is open; a
     * null front row stalls the queue.
     */
    private void runScriptQueue() {
        if (pendingActions != null && pendingActions.size() != 0) {
            if (dialogQueue != null && dialogQueue.size() > 0) {
                return;
            }
            short[] row;
            if ((row = (short[]) pendingActions.elementAt(0)) == null) {
                return;
            }
            if (row[0] == 1) {
                // step types that open a dialog use ids offset by 10000
                if (row[1] == 1) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 2) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 3) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 4) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 5) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 6) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 7) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 8) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 9) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 10) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 11) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 12) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 13) {
                    pendingActions.removeElementAt(0);
                } else if (row[1] == 14) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 15) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 16) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 17) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 18) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 19) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 20) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 21) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 22) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 23) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 24) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                } else if (row[1] == 25) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2] + 10000);
                } else if (row[1] == 26) {
                    pendingActions.removeElementAt(0);
                    runScriptCommand(row[2]);
                }
                return;
            }
            if (row[0] == 2) {
                // Step 11 starts a map change at once with the default spawn unless element 3 is
                // given.
                if (row[1] == 11) {
                    state = 10;
                    if (row.length == 3) {
                        nextMapInfo = new short[]{-1, -1, row[2], -1};
                    } else {
                        nextMapInfo = new short[]{-1, -1, row[2], row[3]};
                    }
                    pendingActions.removeElementAt(0);
                } else if (row[1] == 12) {
                    // Step 12 fades out: it starts at state 10 and counts up on every third frame
                    // until 15.
                    if (row[2] == -1) {
                        state = 10;
                        row[2] = 0;
                    }
                    if (GameCanvas.frameCount % 3 == 0) {
                        state++;
                    }
                    if (state == 15) {
                        pendingActions.removeElementAt(0);
                    }
                } else if (row[1] == 13) {
                    // Steps 13 and 14 show a banner text, in style 0 or style 1, and wait until
                    // the banner is no longer enabled.
                    if (row[2] == -1) {
                        row[2] = 0;
                        if (banner == null) {
                            banner = new MessageBanner();
                        }
                        banner.setMessage(GameData.getInfoText(row[3]), (byte) 0);
                        banner.init();
                    }
                    if (!banner.enabled) {
                        pendingActions.removeElementAt(0);
                    }
                } else if (row[1] == 14) {
                    if (row[2] == -1) {
                        row[2] = 0;
                        if (banner == null) {
                            banner = new MessageBanner();
                        }
                        banner.setMessage(GameData.getInfoText(row[3]), (byte) 1);
                        banner.init();
                    }
                    if (!banner.enabled) {
                        pendingActions.removeElementAt(0);
                    }
                } else if (row[1] == 15) {
                    if (row[3] == -1) {
                    }
                } else if (row[1] != 16) {
                    if (row[1] == 20) {
                        // Step 20 opens a map menu for the target in element 2 and waits until the
                        // menu reaches state 4, then closes it.
                        if (row[3] == -1) {
                            pendingMenu = new MapScreen(0);
                            pendingMenu.selectTarget(row[2], true);
                            pendingMenu.init();
                            dialog.addItem(pendingMenu);
                            row[3] = 0;
                        } else if (pendingMenu.getState() == 4) {
                            pendingActions.removeElementAt(0);
                            dialog.popItem();
                        }
                    } else if (row[1] == 21) {
                        // Step 21 fades in from 100 to 104, one step every third frame, then
                        // returns to normal play.
                        if (row[2] == -1) {
                            state = 100;
                            row[2] = 0;
                        }
                        if (GameCanvas.frameCount % 3 == 0) {
                            state++;
                        }
                        if (state == 104) {
                            state = 0;
                            pendingActions.removeElementAt(0);
                        }
                    } else if (row[1] > 4000 && row[1] <= 4499) {
                        Unit unit = (row[2] == 1) ? player : findCharacter(row[2]);
                        if (unit != null) {
                            unit.processInput(-1, KeyMap.gameActionOf(row[1]), true);
                            row[3]--;
                            if (row[3] <= 0) {
                                pendingActions.removeElementAt(0);
                                unit.resetAnimation();
                            }
                        } else {
                            pendingActions.removeElementAt(0);
                        }
                    } else if (row[1] == 4500) {
                        // Step 4500 walks a unit to the exact point in elements 3 and 4; it stays
                        // at the front until the position matches exactly.
                        Unit unit = (row[2] == 1) ? player : findCharacter(row[2]);
                        if (unit != null) {
                            if (unit.getX() == row[3] && unit.getY() == row[4]) {
                                pendingActions.removeElementAt(0);
                                unit.resetAnimation();
                            } else {
                                moveTo(unit, row[3], row[4]);
                            }
                        } else {
                            pendingActions.removeElementAt(0);
                        }
                    } else if (row[1] == 5000) {
                        // scroll the camera towards the target in steps of 10
                        int cameraX = world.getCameraX();
                        int cameraY = world.getCameraY();
                        if (Math.abs(cameraX - row[2]) > 10) {
                            if (cameraX - row[2] > 0) {
                                world.scrollBy(-10, 0);
                            } else {
                                world.scrollBy(10, 0);
                            }
                        } else {
                            world.scrollBy(row[2] - cameraX, 0);
                        }
                        if (Math.abs(cameraY - row[3]) > 10) {
                            if (cameraY - row[3] > 0) {
                                world.scrollBy(0, -10);
                            } else {
                                world.scrollBy(0, 10);
                            }
                        } else {
                            world.scrollBy(0, row[3] - cameraY);
                        }
                        if (cameraX == row[2] && cameraY == row[3]) {
                            // Element 4 holds the camera that many frames after arriving; element
                            // 5 equal to 1 clears world.scrolled when the step ends.
                            if (row[4] > 0) {
                                row[4]--;
                            } else {
                                if (row[5] == 1) {
                                    world.scrolled = false;
                                }
                                pendingActions.removeElementAt(0);
                            }
                        }
                    } else if (row[1] == 23) {
                        // Steps 23 and 24 hand control to a scripted unit and back, so input and
                        // following act on it during a cutscene.
                        Unit unit = (row[2] == 1) ? player : findCharacter(row[2]);
                        previousPlayer = player;
                        player = unit;
                        pendingActions.removeElementAt(0);
                    } else if (row[1] == 24) {
                        player = previousPlayer;
                        previousPlayer = null;
                        pendingActions.removeElementAt(0);
                    } else if (row[1] == 25) {
                        Unit unit = (row[2] == 1) ? player : findCharacter(row[2]);
                        unit.visible = false;
                        pendingActions.removeElementAt(0);
                    } else if (row[1] == 26) {
                        Unit unit = (row[2] == 1) ? player : findCharacter(row[2]);
                        unit.visible = true;
                        pendingActions.removeElementAt(0);
                    } else if (row[1] == 27) {
                        // Step 27 shows a floating text once and keeps the queue waiting for 12
                        // frames.
                        if (row[3] == -1) {
                            Unit.addFloatText(row[2]);
                            row[3] = 0;
                        }
                        row[3]++;
                        if (row[3] > 11) {
                            pendingActions.removeElementAt(0);
                        }
                    } else if (row[1] == 28) {
                        // Step 28 waits element 3 frames and then opens save screen 9006; command
                        // 96 queues it with 50.
                        if (row[3] == 0) {
                            SaveSlotScreen screen = new SaveSlotScreen(9006);
                            screen.init();
                            dialog.addItem(screen);
                            pendingActions.removeElementAt(0);
                        }
                        row[3]--;
                    }
                }
                short[] next;
                // A 5001 marker right behind a finished step is dropped and the next row runs now,
                // so a camera scroll and the control swap after it happen in one frame.
                if (pendingActions.size() > 0 && (next = (short[]) pendingActions.elementAt(0)) != null
                        && next[1] == 5001) {
                    pendingActions.removeElementAt(0);
                    runScriptQueue();
                }
                return;
            }
            // Finish markers record the script and drop it from the running list.
            if (row[0] == 3) {
                finishScript(row[1]);
                pendingActions.removeElementAt(0);
            }
        }
    }

    /**
     * Id 1 is the player; other ids match a unit's unitId, and null is returned when none does.
     */
    private static Unit findCharacter(int id) {
        if (id == 1) {
            return player;
        }
        for (int i = 0; i < world.actors.size(); i++) {
            Unit unit = (Unit) world.actors.elementAt(i);
            if (id == unit.unitId) {
                return unit;
            }
        }
        return null;
    }

    /**
     * Scripts with a prerequisite value other than -1 are added to the finished list so scripts
     * waiting on them may run; scripts with -1 are not, so they can be queued again. Either way
     * the first matching id leaves the running list.
     */
    private static void finishScript(short scriptId) {
        if (GameData.getScriptRow(scriptId)[27] != -1) {
            GameData.enabledIds[1] = GameUtil.appendShort(GameData.enabledIds[1], scriptId);
        }
        for (int i = 0; i < GameData.enabledIds[0].length; i++) {
            if (scriptId == GameData.enabledIds[0][i]) {
                GameData.enabledIds[0] = GameUtil.removeShortAt(GameData.enabledIds[0], (short) i);
                return;
            }
        }
    }

    /**
     * Runs one command. Ids 10001 to 19999 open stage dialog id - 10000, ids 20001 to 29999 run
     * the commandTable row with that id, and any other id runs a movement sequence. Most commands
     * insert their steps at the front of the queue, so they play before the rest of the current
     * script.
     */
    public final void runScriptCommand(int eventId) {
        if (eventId > 10000 && eventId < 20000) {
            player.resetAnimation();
            StagePlayScreen stage = new StagePlayScreen();
            stage.dialogueNumber = (short) (eventId - 10000);
            stage.init();
            dialogQueue.addElement(stage);
            return;
        }
        if (eventId > 20000 && eventId < 30000) {
            short eventFlag = (short) eventId;
            short[] command = null;
            for (int i = 0; i < GameData.commandTable.length; i++) {
                if (eventFlag == GameData.commandTable[i][0]) {
                    command = GameData.commandTable[i];
                    break;
                }
            }
            if (command == null) {
                return;
            }
            // Type 1 fades the screen out and back in.
            if (command[1] == 1) {
                pendingActions.insertElementAt(new short[]{2, 12, -1}, 0);
                pendingActions.insertElementAt(new short[]{2, 21, -1}, 1);
                return;
            }
            // Type 3 loads and accepts a quest; type 4 marks an accepted quest done, or loads a
            // new one and adds it.
            if (command[1] == 3) {
                UnitStats quest = UnitStats.load(command[2]);
                BaseScreen.showMessage(UnitStats.describe(quest) + " \u63a5\u53d7\u6210\u529f");
                GameData.quests.addElement(quest);
                return;
            }
            if (command[1] == 4) {
                UnitStats quest = null;
                for (int j = 0; j < GameData.quests.size(); j++) {
                    UnitStats candidate = (UnitStats) GameData.quests.elementAt(j);
                    if (candidate.id == command[2]) {
                        quest = candidate;
                        break;
                    }
                }
                if (quest != null) {
                    quest.done = 1;
                    BaseScreen.showMessage(UnitStats.describe(quest) + " \u4efb\u52a1\u5b8c\u6210");
                    return;
                }
                UnitStats loaded = UnitStats.load(command[2]);
                BaseScreen.showMessage(UnitStats.describe(loaded) + " \u4efb\u52a1\u5b8c\u6210");
                GameData.quests.addElement(loaded);
                return;
            }
            if (command[1] == 5) {
                pendingActions.insertElementAt(new short[]{2, 13, command[2]}, 0);
                return;
            }
            if (command[1] == 6) {
                return;
            }
            if (command[1] == 7) {
                pendingMenu = new MapScreen(0);
                pendingMenu.selectTarget(command[2], true);
                pendingMenu.init();
                dialog.addItem(pendingMenu);
                pendingActions.insertElementAt(new short[]{2, 20, command[2], 0}, 0);
                if (command.length < 4) {
                    return;
                }
                return;
            }
            // Type 8 inserts a step 15 row carrying elements 2 to 4.
            if (command[1] == 8) {
                pendingActions.insertElementAt(new short[]{2, 15, command[2], -1, command[3], command[4]}, 0);
                return;
            }
            // Type 9 targets a camera position, holding element 4 frames; for example command[2]
            // 400 with a 240-pixel view and a 480-pixel map gives mvX 520, clamped to 480, so camX
            // is 240.
            if (command[1] == 9) {
                // camera target, clamped to the map bounds
                int mvX = command[2] + GameCanvas.viewWidth / 2;
                int mvY = command[3] + GameCanvas.viewHeight / 2;
                if (mvX > world.map.mapWidth) {
                    mvX = world.map.mapWidth;
                }
                if (mvY > world.map.mapHeight) {
                    mvY = world.map.mapHeight;
                }
                int camX = mvX - GameCanvas.viewWidth;
                int camY = mvY - GameCanvas.viewHeight;
                if (camX < 0) {
                    camX = 0;
                }
                if (camY < 0) {
                    camY = 0;
                }
                pendingActions.insertElementAt(new short[]{2, 5000, (short) camX, (short) camY, command[4], command[5]},
                        0);
                return;
            }
            // Type 10 scrolls to where the camera already is and holds one frame; element 5 sets
            // whether world.scrolled is cleared, defaulting to 1.
            if (command[1] == 10) {
                short[] step;
                if (command.length > 5) {
                    step = new short[]{2, 5000, (short) Camera.cameraX, (short) Camera.cameraY, 1, command[5]};
                } else {
                    step = new short[]{2, 5000, (short) Camera.cameraX, (short) Camera.cameraY, 1, 1};
                }
                pendingActions.insertElementAt(step, 0);
                return;
            }
            // Type 11 only sets the map request; advanceMapChange starts the transition on later
            // frames.
            if (command[1] == 11) {
                if (command.length == 3) {
                    nextMapInfo = new short[]{-1, -1, command[2], -1};
                    return;
                }
                nextMapInfo = new short[]{-1, -1, command[2], command[3]};
                return;
            }
            // Type 12 fades out, shows a banner, then changes map, in that order.
            if (command[1] == 12) {
                pendingActions.insertElementAt(new short[]{2, 12, -1}, 0);
                pendingActions.insertElementAt(new short[]{2, 13, -1, command[2]}, 1);
                pendingActions.insertElementAt(new short[]{2, 11, command[3]}, 2);
                return;
            }
            if (command[1] == 13) {
                pendingActions.insertElementAt(new short[]{2, 14, -1, command[2]}, 0);
                return;
            }
            if (command[1] == 14 || command[1] == 15 || command[1] == 16 || command[1] == 17 || command[1] == 18
                    || command[1] == 19) {
                return;
            }
            // Revives and shows each listed character with full health and mana and effect group
            // 29; unknown ids are skipped.
            if (command[1] == 20) {
                // revive and show the listed characters
                int total = command.length - 2;
                for (int j = 0; j < total; j++) {
                    Unit unit;
                    if ((unit = findCharacter(command[j + 2])) != null) {
                        unit.dead = 0;
                        unit.visible = true;
                        unit.hp = unit.maxHp;
                        unit.mp = unit.maxMp;
                        unit.spawnEffects((short) 0, (byte) 0, (short) 29, 1, 52, 0, null, null);
                        unit.resetAnimation();
                    }
                }
                return;
            }
            if (command[1] == 21) {
                short[] cameraPos;
                if ((cameraPos = cameraPositionFor(command[2])) != null) {
                    pendingActions.insertElementAt(new short[]{2, 5000, cameraPos[0], cameraPos[1], command[3], command[4]}, 0);
                }
                return;
            }
            // Type 22 is a short cutscene: scroll to the character, take control of it, walk it to
            // x, y and hand control back. -10000 for x or y keeps that axis where the character
            // stands.
            if (command[1] == 22) {
                short[] cameraPos;
                if ((cameraPos = cameraPositionFor(command[2])) != null) {
                    pendingActions.insertElementAt(new short[]{2, 5000, cameraPos[0], cameraPos[1], 0, 1}, 0);
                    pendingActions.insertElementAt(new short[]{2, 5001}, 1);
                    pendingActions.insertElementAt(new short[]{2, 23, command[2]}, 2);
                    short destX = command[3];
                    short destY = command[4];
                    Unit actor = findCharacter(command[2]);
                    if (command[3] == -10000) {
                        destX = (short) actor.getX();
                    }
                    if (command[4] == -10000) {
                        destY = (short) actor.getY();
                    }
                    pendingActions.insertElementAt(new short[]{2, 4500, 1, destX, destY}, 3);
                    pendingActions.insertElementAt(new short[]{2, 24}, 4);
                }
                return;
            }
            // Type 23 sets the kind of each listed character and puts it back at its home
            // position.
            if (command[1] == 23) {
                int total = command.length - 3;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(command[j + 3])) != null) {
                        actor.kind = (byte) command[2];
                        actor.setX(actor.homeX);
                        actor.setY(actor.homeY);
                    }
                }
                return;
            }
            // Type 24 drops pickups from triples of item id, x and y after the type; a command of
            // length 8 drops two.
            if (command[1] == 24) {
                int total = (command.length - 2) / 3;
                for (int j = 0; j < total; j++) {
                    short itemId = command[2 + j * 3];
                    short x = command[3 + j * 3];
                    short y = command[4 + j * 3];
                    Unit item = new Unit();
                    item.kind = 10;
                    item.typeId = itemId;
                    item.spriteId = ItemSlot.lookupAttr(itemId, 38);
                    item.createSprite();
                    item.setX(x);
                    item.setY(y);
                    world.actors.addElement(item);
                }
                return;
            }
            // Type 25 spawns the monsters of eventTable pattern abs(command[2]) around the point
            // in elements 3 and 4.
            if (command[1] == 25) {
                spawnPattern((short) Math.abs(command[2]), command[3], command[4]);
                return;
            }
            // Types 27, 28 and 29 play effect command[2] at each listed character's feet, or hide
            // or show them.
            if (command[1] == 27) {
                int total = command.length - 3;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(command[j + 3])) != null) {
                        spawnEffect(command[2], actor.getX(), actor.getY() + actor.getHeight(), actor.sprite.direction);
                    }
                }
                return;
            }
            if (command[1] == 28) {
                int total = command.length - 2;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(command[j + 2])) != null) {
                        actor.visible = false;
                    }
                }
                return;
            }
            if (command[1] == 29) {
                int total = command.length - 2;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(command[j + 2])) != null) {
                        actor.visible = true;
                    }
                }
                return;
            }
            if (command[1] == 30) {
                SaveManager.saveGame(this, saveSlot);
                return;
            }
            if (command[1] == 31) {
                SaveSlotScreen screen = new SaveSlotScreen(9003);
                screen.init();
                dialog.addItem(screen);
                return;
            }
            if (command[1] == 33) {
                ComboPanel.comboCount = 0;
                ComboPanel.maxCombo = 0;
                ComboPanel.comboTimer = 0;
                return;
            }
            if (command[1] == 32) {
                StageResult result = new StageResult();
                result.init();
                dialog.addItem(result);
                return;
            }
            if (command[1] == 34) {
                // kill every living enemy and drop the buffs they cast on the player
                for (int j = 0; j < world.actors.size(); j++) {
                    Unit enemy = (Unit) world.actors.elementAt(j);
                    // Dead enemies get frame 3 and gainExp is called for each.
                    if (enemy.kind == 3 && enemy.team != player.team && enemy.dead == 0) {
                        enemy.dead = 1;
                        if (enemy.buffs != null) {
                            enemy.buffs.removeAllElements();
                        }
                        enemy.sprite.applyFrameDefault((short) 3, 0);
                        enemy.gainExp();
                    }
                }
                if (player.buffs != null) {
                    for (int j = player.buffs.size() - 1; j > -1; j--) {
                        UnitData buff;
                        // Buffs whose owner is another unit are removed, while buffs the player
                        // put on itself stay; stats are then recomputed.
                        if ((buff = (UnitData) player.buffs.elementAt(j)).owner != null && buff.owner != player) {
                            player.buffs.removeElementAt(j);
                        }
                    }
                }
                player.recalcStats();
                return;
            }
            if (command[1] == 35) {
                pendingActions.insertElementAt(new short[]{2, 27, command[2], -1}, 0);
                return;
            }
            if (command[1] == 36) {
                MapScreen mapScreen = new MapScreen(0);
                mapScreen.init();
                dialog.addItem(mapScreen);
                return;
            }
            // Type 37 does nothing here; types not handled above go to runExtendedCommand.
            if (command[1] != 37) {
                if (command[1] == 38) {
                    dialog.currentTarget = new PromptScreen(command);
                    dialog.addItem(dialog.currentTarget);
                    return;
                }
                runExtendedCommand(command);
            }
            return;
        }
        short[] cmds;
        if ((cmds = GameData.findMoveSequence(eventId)) == null) {
            return;
        }
        // Movement entries are inserted at positions 0, 1, 2 and so on, so they run in listed
        // order ahead of the rest of the queue.
        int insertAt = 0;
        for (int j = 1; j < cmds.length; j++) {
            // Entries 4001 to 4498 take a unit and a frame count; 4501 walks a unit to another
            // character's position, and 4502 adds x and y offsets to it. Exits (kind 11) are aimed
            // at 25 pixels higher, which cancels the shift buildMapItems gave them.
            if (cmds[j] > 4000 && cmds[j] < 4499) {
                pendingActions.insertElementAt(new short[]{2, cmds[j], cmds[j + 1], cmds[j + 2]}, insertAt);
                j += 2;
            } else if (cmds[j] == 4501) {
                Unit actor;
                if ((actor = findCharacter(cmds[j + 2])) != null) {
                    if (actor.kind == 11) {
                        pendingActions.insertElementAt(new short[]{2, 4500, cmds[j + 1], (short) actor.getX(),
                                (short) (actor.getY() - 25)}, insertAt);
                    } else {
                        pendingActions.insertElementAt(new short[]{2, 4500, cmds[j + 1], (short) actor.getX(),
                                (short) actor.getY()}, insertAt);
                    }
                }
                j += 2;
            } else if (cmds[j] == 4502) {
                Unit actor;
                if ((actor = findCharacter(cmds[j + 2])) != null) {
                    if (actor.kind == 11) {
                        pendingActions.insertElementAt(new short[]{2, 4500, cmds[j + 1],
                                (short) (actor.getX() + cmds[j + 3]), (short) (actor.getY() - 25 + cmds[j + 4])},
                                insertAt);
                    } else {
                        pendingActions.insertElementAt(new short[]{2, 4500, cmds[j + 1],
                                (short) (actor.getX() + cmds[j + 3]), (short) (actor.getY() + cmds[j + 4])}, insertAt);
                    }
                }
                j += 4;
            }
            insertAt++;
        }
    }

    /**
     * Spawns the monsters of eventTable row patternId - 1, read as triples of monster id, count
     * and lifetime in frames. Triples with a zero count or id are skipped.
     */
    private void spawnPattern(short patternId, int x, int y) {
        int length = GameData.eventTable[Math.abs(patternId) - 1].length / 3;
        for (int j = 0; j < length; j++) {
            short monsterId = GameData.eventTable[Math.abs(patternId) - 1][j * 3];
            short count = GameData.eventTable[Math.abs(patternId) - 1][1 + j * 3];
            short lifetime = GameData.eventTable[Math.abs(patternId) - 1][2 + j * 3];
            if (monsterId > 0 && count > 0) {
                // place the monsters on a ring around the given point
                short[][] points = new short[count][2];
                for (int l = 0; l < points.length; l++) {
                    short index = (short) (l % 8);
                    if (index == 0 || index == 1 || index == 2) {
                        points[l][1] = (short) (y - 25);
                        points[l][0] = (short) (x + (index - 1) * 25);
                    } else if (index == 3 || index == 4) {
                        points[l][0] = (short) (x + 25);
                        points[l][1] = (short) (y + (index - 3) * 25);
                    } else if (index == 5) {
                        points[l][0] = (short) x;
                        points[l][1] = (short) (y + 25);
                    } else if (index == 6 || index == 7) {
                        points[l][0] = (short) (x - 25);
                        points[l][1] = (short) (y + (index - 6) * 25);
                    }
                    if (world.getTileFlags(points[l][1], points[l][0]) != 0) {
                        points[l][0] = (short) x;
                        points[l][1] = (short) y;
                    }
                }
                for (int l = 0; l < count; l++) {
                    Unit monster = new Unit();
                    monster.lifetime = lifetime;
                    monster.bossType = 0;
                    monster.mapIndex = world.mapIndex;
                    monster.wanderStep = (byte) (GameUtil.random.nextInt() % 20 + 10);
                    monster.comboState = Unit.newComboState();
                    monster.typeId = monsterId;
                    monster.unitId = monsterId;
                    // The sprite id is the monster id mod 6000, so 6612 gives 612; the typeId then
                    // grows by (l + 1000) * 20000, 20000000 for the first monster.
                    monster.spriteId = (short) (monster.typeId % 6000);
                    monster.kind = 3;
                    monster.reset();
                    monster.createSprite();
                    monster.typeId += (l + 1000) * 20000;
                    monster.spawnX = points[l][0];
                    // The monster's feet, not its top, land on the ring point.
                    monster.spawnY = (short) (points[l][1] - monster.getHeight());
                    monster.setX(monster.spawnX);
                    monster.setY(monster.spawnY);
                    spawnEffect(2029, monster.getX() + monster.getWidth() / 2, monster.getY() + monster.getHeight(),
                            (byte) 0);
                    world.actors.addElement(monster);
                }
            }
        }
    }

    /**
     * Handles command types 90 to 98, passed on by runScriptCommand.
     */
    private void runExtendedCommand(short[] command) {
        // Type 90 deactivates every player skill except slot 0; type 91 activates slot 1 with a
        // full cooldown.
        if (command[1] == 90) {
            for (int i = 1; i < player.skills.size(); i++) {
                RecordEntry entry = (RecordEntry) player.skills.elementAt(i);
                entry.active = false;
            }
            return;
        }
        if (command[1] == 91) {
            RecordEntry entry = (RecordEntry) player.skills.elementAt(1);
            entry.active = true;
            entry.cooldown = entry.maxCooldown;
            return;
        }
        if (command[1] == 92) {
            Unit.addFloatText((short) 15);
            return;
        }
        if (command[1] == 93) {
            Unit.addFloatText((short) 15);
            return;
        }
        // Type 94 is the type 22 cutscene plus hiding the character after its walk.
        if (command[1] == 94) {
            short[] cameraPos;
            if ((cameraPos = cameraPositionFor(command[2])) != null) {
                pendingActions.insertElementAt(new short[]{2, 5000, cameraPos[0], cameraPos[1], 0, 1}, 0);
                pendingActions.insertElementAt(new short[]{2, 5001}, 1);
                pendingActions.insertElementAt(new short[]{2, 23, command[2]}, 2);
                short destX = command[3];
                short destY = command[4];
                Unit actor = findCharacter(command[2]);
                if (command[3] == -10000) {
                    destX = (short) actor.getX();
                }
                if (command[4] == -10000) {
                    destY = (short) actor.getY();
                }
                pendingActions.insertElementAt(new short[]{2, 4500, 1, destX, destY}, 3);
                pendingActions.insertElementAt(new short[]{2, 25, command[2]}, 4);
                pendingActions.insertElementAt(new short[]{2, 24}, 5);
            }
            return;
        }
        // Type 95 takes control of a character, shows it and walks it to another character's
        // position before handing control back.
        if (command[1] == 95) {
            short[] cameraPos;
            if ((cameraPos = cameraPositionFor(command[2])) != null) {
                pendingActions.insertElementAt(new short[]{2, 5000, cameraPos[0], cameraPos[1], 0, 1}, 0);
                pendingActions.insertElementAt(new short[]{2, 5001}, 1);
                pendingActions.insertElementAt(new short[]{2, 23, command[2]}, 2);
                pendingActions.insertElementAt(new short[]{2, 26, command[2]}, 3);
                Unit actor = findCharacter(command[3]);
                short destX = (short) actor.getX();
                short destY = (short) actor.getY();
                pendingActions.insertElementAt(new short[]{2, 4500, 1, destX, destY}, 4);
                pendingActions.insertElementAt(new short[]{2, 24}, 5);
            }
            return;
        }
        if (command[1] == 96) {
            // wait until all listed characters are dead
            int total = command.length - 2;
            boolean allDead = true;
            for (int j = 0; j < total; j++) {
                Unit actor;
                if ((actor = findCharacter(command[j + 2])) != null && actor.dead == 0) {
                    allDead = false;
                }
            }
            // If any listed character still lives, the running list and the whole queue are
            // emptied, so the script can start again later.
            if (!allDead) {
                GameData.enabledIds[0] = new short[0];
                pendingActions.removeAllElements();
                return;
            }
            // Once all are dead a save screen opens after about 50 frames.
            pendingActions.insertElementAt(new short[]{2, 28, -1, 50}, 0);
        } else if (command[1] == 97) {
            // stage clear check for the given map
            if (world.mapIndex == command[2]) {
                for (int n = 0; n < world.actors.size(); n++) {
                    Unit actor;
                    // Pickups with attribute 43 still on the map hold back the result.
                    if ((actor = (Unit) world.actors.elementAt(n)).kind == 10
                            && ItemSlot.lookupAttr((short) actor.typeId, 43) != 0) {
                        return;
                    }
                }
                StageResult result = new StageResult();
                String stageName = GameData.textTable[world.mapIndex - 1];
                result.maxCombo = (short) ComboPanel.maxCombo;
                // Frames become seconds: 1200 frames at 50 ms give 60.
                result.clearTime = stageFrames * GameCanvas.frameInterval / 1000;
                result.gemCount = (short) gemCount;
                // The stage name is shown without its last character.
                result.stageName = stageName.substring(0, stageName.length() - 1);
                result.init();
                dialog.addItem(result);
                return;
            }
        } else if (command[1] == 98) {
            // command[2] selects the row to fill
            for (int j = 3; j < command.length; j++) {
                GameData.mapNodes[command[2]][j - 3] = command[j];
            }
        }
    }

    /**
     * Restarts the current row from its first map: caching is skipped, scripts and cached maps are
     * cleared, progress goes to 0 and a map change to the row's first map is requested with the
     * default spawn. It needs mapSlot to be set.
     */
    public final void resetToStart() {
        skipMapCache = true;
        pendingActions.removeAllElements();
        resetMapCache();
        mapProgress = 0;
        nextMapInfo = new short[]{-1, -1, GameData.questTable[mapSlot[0]][0], -1, 0};
        GameData.enabledIds[0] = new short[0];
    }

    /**
     * Computes the camera position that centres a character in the view, clamped to the map. A
     * character at x 700 with a 240-pixel view on an 800-pixel map gives 820, clamped to 800,
     * minus 240, so 560; near the left edge the value is clamped to 0. Returns null for an unknown
     * id.
     */
    private short[] cameraPositionFor(int id) {
        short[] pos = null;
        Unit actor;
        if ((actor = findCharacter(id)) != null) {
            pos = new short[2];
            pos[0] = (short) (actor.getX() + GameCanvas.viewWidth / 2);
            pos[1] = (short) (actor.getY() + GameCanvas.viewHeight / 2);
            if (pos[0] > world.map.mapWidth) {
                pos[0] = world.map.mapWidth;
            }
            if (pos[1] > world.map.mapHeight) {
                pos[1] = world.map.mapHeight;
            }
            pos[0] -= GameCanvas.viewWidth;
            pos[1] -= GameCanvas.viewHeight;
            if (pos[0] < 0) {
                pos[0] = 0;
            }
            if (pos[1] < 0) {
                pos[1] = 0;
            }
        }
        return pos;
    }

    /**
     * Finds up to attribute 23 units in the area by the skill's target rule and spreads the buffs
     * whose pattern is not -1 around each. Unlike the attack area it always skips exits and camp
     * 23, and rule 3 counts as "everyone".
     */
    private static void hitTargets(RecordEntry skillEntry, int areaX, int areaY, int areaWidth, int areaHeight,
            Unit actor, short firstPattern, short secondPattern, Unit origin) {
        if (skillEntry != null) {
            short maxHits = RecordEntry.lookupShort(skillEntry.skillId, (byte) 23);
            short targetRule = RecordEntry.lookupShort(skillEntry.skillId, (byte) 25);
            short firstBuffId = RecordEntry.lookupShort(skillEntry.skillId, (byte) 32);
            short firstBuffLevel = RecordEntry.lookupShort(skillEntry.skillId, (byte) 33);
            short secondBuffId = RecordEntry.lookupShort(skillEntry.skillId, (byte) 35);
            short secondBuffLevel = RecordEntry.lookupShort(skillEntry.skillId, (byte) 36);
            for (int j = 0; j < world.actors.size(); j++) {
                Unit unit = (Unit) world.actors.elementAt(j);
                if (unit.kind != 10 && unit.kind != 11 && unit.visible && unit.camp != 23
                        && (targetRule == 4 ? unit == actor
                        : targetRule == 2 ? unit.dead == 0 && unit.team != actor.team && unit.team != 10
                                && unit.camp != 23
                        : targetRule == 5 ? unit.dead == 0 && unit.team == actor.team : targetRule != 6)
                        && GameUtil.rectsOverlap(unit.getX(), unit.getY() + unit.getHeight() - 9, unit.getWidth(), 9,
                                areaX, areaY, areaWidth, areaHeight)) {
                    if (maxHits <= 0) {
                        return;
                    }
                    maxHits--;
                    if (firstBuffLevel != -1 && firstBuffId != -1 && firstPattern != -1) {
                        applyAreaEffect(unit, actor, firstPattern, firstBuffId, firstBuffLevel);
                    }
                    if (secondBuffLevel != -1 && secondBuffId != -1 && secondPattern != -1) {
                        applyAreaEffect(unit, actor, secondPattern, secondBuffId, secondBuffLevel);
                    }
                }
            }
        }
    }

    /**
     * Adds a buff to the units in a pattern area centred on center: attributes 7 and 8 give its
     * size, 6 the maximum count and 5 the rule (2 center only, 1 everyone, 4 living units of
     * another team, 3 living teammates, others everyone). With center x 200, width 30 and area
     * width 80, aoeX is 175.
     */
    public static void applyAreaEffect(Unit center, Unit caster, short patternId, short buffId, short buffLevel) {
        short aoeWidth = UnitData.lookupValue(patternId, 7);
        short aoeHeight = UnitData.lookupValue(patternId, 8);
        short aoeX = (short) (center.getX() + center.getWidth() / 2 - aoeWidth / 2);
        short aoeY = (short) (center.getY() + center.getHeight() - aoeHeight / 2);
        short aoeMaxCount = UnitData.lookupValue(patternId, 6);
        short targetRule = UnitData.lookupValue(patternId, 5);
        for (int j = 0; j < world.actors.size(); j++) {
            Unit unit = (Unit) world.actors.elementAt(j);
            if (unit.kind != 10 && unit.kind != 11 && unit.camp != 23 && unit.team != 10 && unit.visible
                    && (targetRule == 2 ? unit == center
                    : targetRule == 1 || (targetRule == 4 ? unit.dead == 0 && unit.team != center.team
                            : targetRule != 3 || unit.dead == 0 && unit.team == center.team))
                    && GameUtil.rectsOverlap(unit.getX(), unit.getY() + unit.getHeight() - 9, unit.getWidth(), 9,
                            aoeX, aoeY, aoeWidth, aoeHeight)) {
                if (aoeMaxCount <= 0) {
                    return;
                }
                aoeMaxCount--;
                unit.addBuff(buffId, buffLevel, center, caster);
            }
        }
    }

    /**
     * Requests the first map of the current row again without clearing scripts or the cache;
     * mapSlot must be set.
     */
    public final void resetNextMap() {
        nextMapInfo = new short[]{-1, -1, GameData.questTable[mapSlot[0]][0], -1, 0};
    }

    public final void onHide() {
        super.onHide();
        // The player's animation is reset whenever the screen is hidden.
        player.resetAnimation();
    }
}
