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
    private boolean skipMapCache = false;
    public static Camera world = null;
    public static Unit player = null;
    public static Unit previousPlayer = null;
    public static byte[] selectedSlot = null;
    private ComboPanel input = new ComboPanel();
    private byte mapType = 0;
    public static Vector pendingActions = null;
    private Vector dialogQueue = new Vector();
    public static short[] nextMapInfo = null;
    private byte state = 0;
    public static byte saveSlot = 0;
    private int[] timeLimits = {10, 60, 120, 180, 240};
    public MessageBanner banner = null;
    public static Vector effects = null;
    public static Sprite hudSprite = null;
    private static int mapLevel = 0;
    private static Unit lastHit = null;
    private static short defaultSpeed = 50;
    private static byte comboCount = 1;
    public static Hashtable mapCacheById = new Hashtable();
    public static int mapVisits = 0;
    public static int lastMapId = -1;
    public static int mapProgress = -1;
    public static int elapsedTicks = 0;
    private short idleTimer;
    private short idleReset;
    private static short lastSkillId = -1;
    private static int skillCooldown = 0;
    private static int skillDelay = 2000 / GameCanvas.frameInterval;
    private static Vector skillHits = new Vector();
    private static boolean firstFrame = true;
    private MapScreen pendingMenu;
    public static boolean busy = false;
    public static boolean running = true;
    private static byte tutorialStep = 0;
    public static byte pauseState = 0;

    public GameScreen() {
        int[] colors = {8068897, 16586267, 39423, 3407820, 10027110, 0};
        int[] altColors = {16586267, 16752128, 6734489, 5038565, 10027110, 0};
        idleTimer = 0;
        idleReset = 20;
        pendingMenu = null;
        input.init();
        new ImageSlot();
    }

    public static void resetLevel() {
        pendingActions = new Vector();
        GameData.enabledIds = new short[2][0];
        if (player != null) {
            player.items = null;
        }
        if (world != null) {
            world.overlays.removeAllElements();
        }
        skillHits = new Vector();
        player = null;
        mapVisits = 0;
    }

    public final void returnToTown(int unused) {
        enterMap(63, -1, null);
    }

    public static void openLinkedMap(int oldMap) {
        int newMap = oldMap;
        short currentGroup = -1;
        int liveId = -1;
        if (world != null) {
            liveId = world.mapIndex;
        }
        if (oldMap != 63 && oldMap != 1 && oldMap != 8) {
            for (int i = 0; i < GameData.questTable.length; i++) {
                for (int j = 0; j < GameData.questTable[i].length; j++) {
                    if (GameData.pending.size() == 0 && GameData.questTable[i][j] == oldMap) {
                        newMap = GameData.questTable[i][0];
                    }
                    if (GameData.questTable[i][j] == liveId) {
                        currentGroup = GameData.questTable[i][0];
                    }
                }
            }
        }
        if (currentGroup == newMap) {
            return;
        }
        for (int i = 0; i < GameData.soundTable.length; i++) {
            if (GameData.soundTable[i][0] == newMap) {
                GameData.releaseResources();
                short[] resources = GameData.soundTable[i];
                for (int j = 1; j < resources.length; j++) {
                    GameData.loadResourceFile(resources[j] + "", true);
                }
                return;
            }
        }
    }

    public final void enterMap(int mapId, int anim, Vector extraUnits) {
        if (world == null) {
            world = new Camera();
        }
        tutorialStep = 0;
        world.loadLevel(mapId, false);
        world.tint = (GameData.hitTable[mapId - 1][0] << 16) + GameData.hitTable[mapId - 1][1];
        mapType = (byte) GameData.hitTable[mapId - 1][2];
        mapLevel = GameData.hitTable[mapId - 1][5];
        findMapSlot(mapId);
        if (selectedSlot == null) {
            mapProgress = -1;
            resetMapCache();
        }
        world.buildMapImage((Graphics) null);
        world.actors = new Vector();
        if (anim != 0) {
            loadMapSprites();
        } else {
            world.actors = extraUnits;
            for (int i = 0; i < world.actors.size(); i++) {
                Unit temp = (Unit) world.actors.elementAt(i);
                if (temp.team == player.team && temp.kind == 3 && temp.dead == 0) {
                    Unit copy = GameData.scaleActor(temp, false);
                    copy.ownerId = (short) (240000 / GameCanvas.frameInterval);
                    copy.owner = null;
                    world.overlays.addElement(copy);
                }
            }
            collectNpcs();
        }
        if (selectedSlot != null) {
            if (mapProgress < selectedSlot[1]) {
                mapProgress = selectedSlot[1];
            }
        } else if (player != null && player.buffs != null) {
            player.buffs.removeAllElements();
            player.recalcStats();
        }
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
        if (anim != 0) {
            player.resetAnimation();
            Unit spawn;
            if (anim != -1 && (spawn = findCharacterById(anim)) != null) {
                player.attackPower = (short) spawn.getX();
                player.defensePower = (short) spawn.getY();
                player.setX((int) player.attackPower);
                player.setY(player.defensePower);
            } else {
                world.placeAtSpawn(player);
            }
            for (int i = 0; i < world.overlays.size(); i++) {
                Unit ally = (Unit) world.overlays.elementAt(i);
                ally.attackPower = (short) player.getX();
                ally.defensePower = (short) player.getY();
                ally.setX((int) ally.attackPower);
                ally.setY(ally.defensePower);
                ally.owner = null;
                world.actors.addElement(ally);
            }
        }
        world.actors.addElement(player);
    }

    private void findMapSlot(int id) {
        selectedSlot = null;
        for (int i = 0; i < GameData.questTable.length; i++) {
            for (int j = 0; j < GameData.questTable[i].length; j++) {
                if (GameData.questTable[i][j] == id) {
                    selectedSlot = new byte[]{(byte) i, (byte) (j + 1)};
                    break;
                }
            }
        }
        if (selectedSlot != null && selectedSlot[1] == 0) {
            mapVisits = 0;
        }
    }

    private static Unit findCharacterById(int value) {
        for (int i = 0; i < world.actors.size(); i++) {
            Unit unit = (Unit) world.actors.elementAt(i);
            if (unit.typeId == value) {
                return unit;
            }
        }
        return null;
    }

    private void loadMapSprites() {
        Vector cached = (Vector) mapCacheById.get("map" + world.mapIndex);
        System.out.println("map.id = " + world.mapIndex);
        if (cached == null) {
            for (int i = 0; i < world.map.npcs.size(); i++) {
                Unit d = new Unit();
                short[] row = (short[]) world.map.npcs.elementAt(i);
                d.spriteId = row[0];
                d.kind = 3;
                d.summonType = 0;
                d.gold = world.mapIndex;
                d.shield = (byte) (GameUtil.random.nextInt() % 20 + 10);
                d.cdBytes = Unit.defaultData();
                d.typeId = 6000 + d.spriteId;
                d.reset();
                if (selectedSlot != null && mapProgress >= selectedSlot[1] && d.camp != 23) {
                    // already cleared stages only keep the two story characters
                    if (selectedSlot[0] != 1 || mapProgress != 6 || d.spriteId != 606 && d.spriteId != 618) {
                        continue;
                    }
                    d.kind = 2;
                }
                d.createSprite();
                if (d.sprite != null) {
                    d.sprite.direction = 1;
                    d.typeId += (i + 1000) * 1000;
                    d.lastTypeId = row[3];
                    if (world.mapIndex != 5 && world.mapIndex != 6 && world.mapIndex != 7) {
                        if (world.mapIndex != 45 && world.mapIndex != 46 && world.mapIndex != 47
                                && world.mapIndex != 48 && world.mapIndex != 49 && world.mapIndex != 50) {
                            d.attackPower = row[1];
                            d.defensePower = row[2];
                        } else {
                            d.attackPower = row[1];
                            d.defensePower = (short) (row[2] + 50);
                        }
                    } else {
                        d.attackPower = row[1];
                        d.defensePower = (short) (row[2] - 30);
                    }
                    d.setX((int) d.attackPower);
                    d.setY(d.defensePower);
                    d.evasion = (short) d.getX();
                    d.resistance = (short) d.getY();
                    world.actors.addElement(d);
                }
            }
            world.actors = buildMonsters(world.actors);
            for (int i = 0; i < world.map.events.size(); i++) {
                Unit d2 = new Unit();
                short[] row = (short[]) world.map.events.elementAt(i);
                d2.kind = 10;
                d2.gold = world.mapIndex;
                d2.typeId = row[0];
                d2.spriteId = ItemSlot.lookupAttr(row[0], 38);
                d2.createSprite();
                if (d2.sprite != null) {
                    if (world.mapIndex != 5 && world.mapIndex != 6 && world.mapIndex != 7) {
                        if (world.mapIndex != 45 && world.mapIndex != 46 && world.mapIndex != 47
                                && world.mapIndex != 48 && world.mapIndex != 49 && world.mapIndex != 50) {
                            d2.attackPower = row[1];
                            d2.defensePower = row[2];
                        } else {
                            d2.attackPower = row[1];
                            d2.defensePower = (short) (row[2] + 50);
                        }
                    } else {
                        d2.attackPower = row[1];
                        d2.defensePower = (short) (row[2] - 30);
                    }
                    d2.team = 10;
                    d2.lastTypeId = row[3];
                    d2.setX((int) d2.attackPower);
                    d2.setY(d2.defensePower);
                    world.actors.addElement(d2);
                }
            }
            return;
        }
        world.actors = cached;
        collectNpcs();
    }

    private static void collectNpcs() {
        for (int i = 0; i < world.actors.size(); i++) {
            Unit unit = (Unit) world.actors.elementAt(i);
            if (unit.kind == 11) {
                world.extras.addElement(unit);
            }
        }
    }

    private static Vector buildMonsters(Vector vec) {
        if (vec == null) {
            vec = new Vector();
        }
        for (int i = 0; i < world.map.items.size(); i++) {
            Unit d2 = new Unit();
            short[] obj = (short[]) world.map.items.elementAt(i);
            d2.kind = 2;
            d2.lastTypeId = obj[3];
            if (d2.lastTypeId >= 4000 && d2.lastTypeId < 5000) {
                d2.kind = 6;
            }
            d2.gold = world.mapIndex;
            d2.spriteId = obj[0];
            d2.createSprite();
            if (d2.sprite != null) {
                if (world.mapIndex != 5 && world.mapIndex != 6 && world.mapIndex != 7) {
                    if (world.mapIndex != 45 && world.mapIndex != 46 && world.mapIndex != 47
                            && world.mapIndex != 48 && world.mapIndex != 49 && world.mapIndex != 50) {
                        d2.attackPower = obj[1];
                        d2.defensePower = obj[2];
                    } else {
                        d2.attackPower = obj[1];
                        d2.defensePower = (short) (obj[2] + 50);
                    }
                } else {
                    d2.attackPower = obj[1];
                    d2.defensePower = (short) (obj[2] - 50);
                }
                d2.team = 10;
                if (d2.kind == 2 && GameData.remap[d2.spriteId - 101][1] == 105) {
                    d2.kind = 11;
                    d2.defensePower += 25;
                    d2.typeId = d2.spriteId + 5000;
                    short[] skills;
                    if ((skills = GameData.findSkill(d2.typeId)) != null && skills[1] == 1) {
                        d2.visible = false;
                    }
                    world.extras.addElement(d2);
                }
                d2.setX((int) d2.attackPower);
                d2.setY(d2.defensePower);
                vec.addElement(d2);
            }
        }
        return vec;
    }

    private static void updateDialogFade(Graphics g, boolean front) {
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

    public static void leaveMap() {
        player.resetAnimation();
        GameData.itemBags = null;
        GameData.pending.removeAllElements();
        SaveManager.loadGame((GameScreen) GameCanvas.getInstance().scene, saveSlot);
        pauseState = 0;
    }

    public final void paint(Graphics g) {
        if (pauseState > 0) {
            if (music != null && music.isLoading()) {
                music.paint(g);
                LoadingScreen.advanceProgress();
            }
            if (pauseState == 1) {
                new ReleaseThread(this).start();
                pauseState = 2;
            }
            return;
        }
        if (state > 10 && state < 100) {
            drawFadeOverlay(g);
            if (banner != null) {
                banner.paint(g);
            }
            if (music != null && music.isLoading()) {
                music.paint(g);
                LoadingScreen.advanceProgress();
            }
            return;
        }
        if (world != null) {
            world.render(g);
        }
        if (widgets != null) {
            for (int n2 = widgets.size() - 1; n2 > -1; n2--) {
                Sprite sprite = (Sprite) widgets.elementAt(n2);
                if (!sprite.visible) {
                    widgets.removeElementAt(n2);
                } else {
                    sprite.setOffset(0 - Camera.cameraX, 0 - Camera.cameraY);
                    sprite.draw(g);
                }
            }
        }
        if (effects != null) {
            int n2 = effects.size() - 1;
            while (n2 > -1) {
                synchronized (effects) {
                    Projectile proj = (Projectile) effects.elementAt(n2);
                    proj.updateAndDraw(g);
                    if (proj.lifetime <= 0) {
                        effects.removeElementAt(n2);
                    } else if (proj.active && proj.effect.team != player.team
                            && GameUtil.rectsOverlap(player.getX(), player.getY(), player.getWidth(), player.getHeight(),
                                    proj.x, proj.y, proj.width, proj.height)) {
                        proj.active = false;
                        if (proj.frame == 0) {
                            if (proj.angle != -1) {
                                spawnEffect(proj.angle, player.getX() + player.getWidth() / 2,
                                        player.getY() + player.getHeight(), proj.direction);
                                effects.removeElementAt(n2);
                            }
                            player.takeDamage(proj.timer, proj.alpha, null);
                            if (proj.effect != null && proj.effect.dead == 0) {
                                SceneManager.triggerRules(proj.effect, (byte) 2, 0);
                            }
                        }
                    } else if (proj.active && proj.effect.team == player.team) {
                        for (int n3 = world.actors.size() - 1; n3 > -1; n3--) {
                            Unit d = (Unit) world.actors.elementAt(n3);
                            if (d.team != proj.effect.team && GameUtil.rectsOverlap(d.getX(), d.getY(), d.getWidth(),
                                    d.getHeight(), proj.x, proj.y, proj.width, proj.height)) {
                                proj.active = false;
                                if (proj.frame == 0) {
                                    if (proj.angle != -1) {
                                        spawnEffect(proj.angle, d.getX() + d.getWidth() / 2, d.getY() + d.getHeight(),
                                                proj.direction);
                                        effects.removeElementAt(n2);
                                    }
                                    d.takeDamage(proj.timer, proj.alpha, null);
                                    if (proj.effect != null && proj.effect.dead == 0) {
                                        SceneManager.triggerRules(proj.effect, (byte) 2, 0);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    n2--;
                }
            }
        }
        if (selectedSlot != null) {
            int totalW = 12 * GameData.questTable[selectedSlot[0]].length;
            int startX = GameCanvas.viewWidth - 4 - totalW;
            for (int n4 = 0; n4 < GameData.questTable[selectedSlot[0]].length; n4++) {
                if (n4 == selectedSlot[1] - 1) {
                    GraphicsUtil.fillRectClipped(g, startX + n4 * 12, 2, 10, 6, 16711680);
                    GraphicsUtil.drawSprite(g, 156, startX + n4 * 12 + 1, 8);
                }
                GraphicsUtil.drawRect(g, startX + n4 * 12, 2, 10, 6, 16777215);
            }
        }
    }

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

    public static void clearActiveCharacter(Unit actor) {
        if (lastHit == actor) {
            actor.exp = 0;
        }
    }

    public final void spawnEffect(int id, int x, int y, byte direction) {
        if (id != 2028 && id != 2026 && id != 2027) {
            Sprite effect = new Sprite(id, this, -1);
            effect.setX(x);
            effect.setY(y);
            effect.direction = direction;
            widgets.addElement(effect);
        }
    }

    public final void paintOverlay(Graphics g) {
        if (state == 0) {
            updateDialogFade(g, false);
            if (music == null || !music.isLoading()) {
                if (dialog != null && dialog.isIdle()) {
                    input.paint(g);
                }
                dialog.paint(g, true);
            }
            updateDialogFade(g, true);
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

    public final boolean canExit() {
        if (dialogQueue != null && dialogQueue.size() > 0) {
            return false;
        }
        return true;
    }

    public final void onWidgetChanged(Sprite sprite) {
        if (sprite.kind == 3 && sprite.currentFrame == 0) {
            sprite.setState((short) 1);
            sprite.model.setAction((short) 0);
        }
    }

    public final void onWidgetEvent(Sprite sprite) {
    }

    private int updateDialog(int action, int keyCode) {
        if (dialogQueue != null && dialogQueue.size() > 0) {
            StagePlayScreen stage = (StagePlayScreen) dialogQueue.elementAt(0);
            stage.onKey(action, keyCode);
            if (stage.phase == 2 && dialogQueue.size() > 0) {
                dialogQueue.removeElementAt(0);
            }
            if (dialogQueue.size() == 0) {
                if (stage.usedItemId != null) {
                    for (int i = 0; i < stage.usedItemId.length; i++) {
                        dialog.input.handleAction(stage.usedItemId[i], null);
                    }
                }
                if (stage.keyPressCount != null) {
                    for (int i = 0; i < stage.keyPressCount.length; i++) {
                        runScriptCommand(stage.keyPressCount[i]);
                    }
                }
                if (stage.keyLimit != 0) {
                    removeSkillFlag(stage.keyLimit);
                    pendingActions.removeElementAt(0);
                }
                if (stage.startTime != -9999 && dialogQueue.size() == 0) {
                    return keyCode;
                }
                return -1;
            }
            return -1;
        }
        return -2;
    }

    private void handleAction(int keyCode) {
        if (music != null && music.isLoading()) {
            return;
        }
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
        if (!player.silenced && player.sprite.currentFrame != 5) {
            player.processInput(keyCode, -1, true);
        }
    }

    protected final void onKeyPressed(int keyCode) {
        handleAction(keyCode);
    }

    protected final void onKeyReleased(int keyCode) {
        if (pendingActions != null && pendingActions.size() > 0) {
            return;
        }
        if (!dialog.isIdle()) {
            return;
        }
        if (!player.silenced && player.sprite.currentFrame != 5) {
            player.tryHit(keyCode, -1);
        }
    }

    public final void onTick(int n) {
        if (pendingActions != null && pendingActions.size() > 0) {
            return;
        }
        if (n == 1) {
            ItemSlot slot;
            if ((slot = GameData.quickItems[0]) != null) {
                Unit.useItem(slot);
            }
            return;
        }
        if (n == 3) {
            ItemSlot slot;
            if ((slot = GameData.quickItems[1]) != null) {
                Unit.useItem(slot);
            }
            return;
        }
        if (n == 7) {
            if (isFree(player)) {
                useSkillOnTarget(0, player, null);
            }
        } else if (n == 9) {
            if (isFree(player) && ((RecordEntry) player.items.elementAt(1)).active) {
                useSkillOnTarget(1, player, null);
            }
        } else if (n == 0) {
            if (isFree(player) && ((RecordEntry) player.items.elementAt(3)).active) {
                useSkillOnTarget(3, player, null);
            }
        } else if (n == 10) {
            if (isFree(player) && ((RecordEntry) player.items.elementAt(2)).active) {
                useSkillOnTarget(2, player, null);
            }
        } else if (n == 11 && isFree(player) && ((RecordEntry) player.items.elementAt(4)).active) {
            useSkillOnTarget(4, player, null);
        }
    }

    private static boolean isFree(Unit unit) {
        return Unit.pendingItemUser == null && Unit.pendingItem == null && Unit.pendingItemTime == 0L;
    }

    private static void resetMapCache() {
        Vector previousAreaCache = (Vector) mapCacheById.get("map1");
        mapCacheById.clear();
        if (previousAreaCache != null) {
            mapCacheById.put("map1", previousAreaCache);
        }
        ComboPanel.comboCount = 0;
        ComboPanel.lastCombo = 0;
        ComboPanel.maxCombo = 0;
        ComboPanel.comboTimer = 0;
        mapVisits = 0;
        elapsedTicks = 0;
    }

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

    private static RecordEntry findSkillFor(int slotIndex, Unit unit) {
        RecordEntry skillEntry = null;
        if (unit != player) {
            for (int i = 0; i < unit.items.size(); i++) {
                if (slotIndex == RecordEntry.lookupShort(((RecordEntry) unit.items.elementAt(i)).skillId, (byte) 3)) {
                    skillEntry = (RecordEntry) unit.items.elementAt(i);
                    break;
                }
            }
        } else if (!(skillEntry = (RecordEntry) player.items.elementAt(slotIndex)).active) {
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

    public static void applySkill(RecordEntry skillEntry, int slotIndex, Unit target, Unit actor) {
        if (skillEntry == null) {
            skillEntry = GameData.createSkillEntry(slotIndex);
        }
        Unit owner = target;
        boolean skillReady;
        if (owner.silenced) {
            skillReady = false;
        } else if (owner.sprite.currentFrame == 5) {
            skillReady = false;
        } else if (GameUtil.nextRandom(100, false) > RecordEntry.lookupShort(skillEntry.skillId, (byte) 53)) {
            skillReady = false;
        } else if (owner.sprite.currentFrame >= 7 && owner.sprite.currentFrame < 13) {
            skillReady = false;
        } else if (skillEntry != null) {
            if (skillEntry.cooldown > 0) {
                if (owner == player) {
                    BaseScreen.showMessage(GameData.getInfoText(113));
                }
                skillReady = false;
            } else if (owner.mp < GameData.skillTable[skillEntry.skillId][11]) {
                if (owner == player) {
                    BaseScreen.showMessage(GameData.getInfoText(120));
                }
                skillReady = false;
            } else {
                // mana is spent even when the health cost below cannot be paid
                owner.mp -= GameData.skillTable[skillEntry.skillId][11];
                if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 10) != -1) {
                    if (owner.hp < owner.maxHp * RecordEntry.lookupShort(skillEntry.skillId, (byte) 10) / 100) {
                        if (owner == player) {
                            BaseScreen.showMessage(GameData.getInfoText(121));
                        }
                        skillReady = false;
                    } else {
                        owner.hp -= owner.maxHp * RecordEntry.lookupShort(skillEntry.skillId, (byte) 10) / 100;
                        skillReady = true;
                    }
                } else {
                    skillReady = true;
                }
            }
        } else {
            skillReady = true;
        }
        if (skillReady) {
            if (target == player) {
                lastSkillId = (short) slotIndex;
                skillCooldown = skillDelay;
                if (skillHits != null && skillHits.size() > 0) {
                    for (int i = 0; i < skillHits.size(); i++) {
                        int[] hitRow = (int[]) skillHits.elementAt(i);
                        if (hitRow[1] == slotIndex) {
                            hitRow[0] = 2;
                            break;
                        }
                    }
                }
            }
            if (target.sprite.currentFrame >= 7 && target.sprite.currentFrame < 13) {
                return;
            }
            if (target != player && target.lastSkill != -1) {
                target.bubbleTime = (short) (4000 / GameCanvas.frameInterval);
                target.showBubble = true;
                target.bubble.layout(GameData.getInfoText(target.lastSkill), (byte) 3, target.getX(),
                        target.getY() - 50, GameUtil.cjkCharWidth * 7, -1);
            }
            short effectID = RecordEntry.lookupShort(skillEntry.skillId, (byte) 16);
            short effectTime = RecordEntry.lookupShort(skillEntry.skillId, (byte) 17);
            byte deferred;
            if ((deferred = RecordEntry.lookupByte(skillEntry.skillId, (byte) 47)) == 0) {
                if (effectID != -1) {
                    target.sprite.applyFrameDefault((short) effectID, 0);
                }
                if (effectTime != -1) {
                    if (target == player) {
                        target.spawnEffects((short) 0, (byte) 0, effectTime, 1, slotIndex, 0, target, null);
                    } else {
                        if (actor == null) {
                            target.spawnEffects((short) 0, (byte) 0, effectTime, 1, slotIndex - 1, 0, target, null);
                            return;
                        }
                        target.spawnEffects((short) 0, (byte) 0, effectTime, 1, slotIndex - 1, 0, target, null);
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
                        if ((anchor = (short) RecordEntry.lookupByte(skillEntry.skillId, (byte) 26)) == 1) {
                            if (shape == 1) {
                                areaX = target.getX() + target.getWidth() / 2 - patternWidth / 2;
                                areaWidth = patternWidth;
                                areaY = target.getY() + target.getHeight() - patternHeight / 2;
                                areaHeight = patternHeight;
                            } else if (shape == 2) {
                                if (target.sprite.direction == 1) {
                                    areaX = target.getX() + target.getWidth() / 2 - patternWidth;
                                    areaWidth = patternWidth;
                                    areaY = target.getY() + target.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                } else if (target.sprite.direction == 0) {
                                    areaX = target.getX() - target.getWidth() / 2;
                                    areaWidth = patternWidth;
                                    areaY = target.getY() + target.getHeight() - patternHeight / 2;
                                    areaHeight = patternHeight;
                                } else if (target.sprite.direction != 2 && target.sprite.direction == 3) {
                                }
                            }
                        } else if (anchor == 2) {
                            if (target.sprite.direction == 1) {
                                areaX = target.getX() - 100 - patternWidth / 2;
                                areaWidth = patternWidth;
                                areaY = target.getY() + target.getHeight() - patternHeight / 2;
                                areaHeight = patternHeight;
                            } else if (target.sprite.direction == 0) {
                                areaX = target.getX() - target.getWidth() / 2 + 100;
                                areaWidth = patternWidth;
                                areaY = target.getY() + target.getHeight() - patternHeight / 2;
                                areaHeight = patternHeight;
                            }
                        }
                        short maxHits = RecordEntry.lookupShort(skillEntry.skillId, (byte) 23);
                        short targetRule = RecordEntry.lookupShort(skillEntry.skillId, (byte) 25);
                        for (int i = 0; i < world.actors.size(); i++) {
                            Unit unit = (Unit) world.actors.elementAt(i);
                            if (unit.kind != 10 && unit.visible && (targetRule == 4 ? unit == target
                                    : targetRule == 3 ? unit.dead == 0 && unit.visible
                                    : targetRule == 2 ? unit.dead == 0 && unit.team != target.team && unit.team != 10
                                            && unit.camp != 23
                                    : targetRule == 5 ? unit.dead == 0 && unit.team == target.team : targetRule != 6)
                                    && GameUtil.rectsOverlap(unit.getX(), unit.getY() + unit.getHeight() - 9,
                                            unit.getWidth(), 9, areaX, areaY, areaWidth, areaHeight)) {
                                if (maxHits <= 0) {
                                    break;
                                }
                                maxHits--;
                                unit.spawnEffects((short) 0, (byte) 0, GameData.skillTable[skillEntry.skillId][18], 1,
                                        skillEntry.skillId, 0, target, null);
                            }
                        }
                    }
                }
                short firstValue = RecordEntry.lookupShort(skillEntry.skillId, (byte) 32);
                short firstAmount = RecordEntry.lookupShort(skillEntry.skillId, (byte) 33);
                short secondValue = RecordEntry.lookupShort(skillEntry.skillId, (byte) 35);
                short secondAmount;
                if ((secondAmount = RecordEntry.lookupShort(skillEntry.skillId, (byte) 36)) != -1 && secondValue != -1
                        || firstAmount != -1 && firstValue != -1) {
                    // status area, centred on the skill target when there is one
                    Unit center = target;
                    if (actor != null) {
                        center = actor;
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
                            if ((anchor = (short) RecordEntry.lookupByte(skillEntry.skillId, (byte) 26)) == 1) {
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
                if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 17) == -1
                        && RecordEntry.lookupShort(skillEntry.skillId, (byte) 18) == -1) {
                    if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 39) != 0
                            && RecordEntry.lookupByte(skillEntry.skillId, (byte) 40) != 0) {
                        if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 40) == -1) {
                            target.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 39), (short) -1,
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 41));
                        } else {
                            target.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 39),
                                    (short) (RecordEntry.lookupShort(skillEntry.skillId, (byte) 40) * 1000
                                            / GameCanvas.frameInterval),
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 41));
                        }
                    }
                    if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 42) != 0
                            && RecordEntry.lookupByte(skillEntry.skillId, (byte) 43) != 0) {
                        if (RecordEntry.lookupShort(skillEntry.skillId, (byte) 43) == -1) {
                            target.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 42), (short) -1,
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 44));
                        } else {
                            target.summonUnits(RecordEntry.lookupShort(skillEntry.skillId, (byte) 42),
                                    (short) (RecordEntry.lookupShort(skillEntry.skillId, (byte) 43) * 1000
                                            / GameCanvas.frameInterval),
                                    RecordEntry.lookupShort(skillEntry.skillId, (byte) 44));
                        }
                    }
                }
            } else {
                target.missCount = (short) slotIndex;
                if (effectID != -1) {
                    target.sprite.applyFrameDefault((short) effectID, 0);
                }
            }
            skillEntry.cooldown = skillEntry.maxCooldown;
        }
    }

    public static void castSkill(int slotIndex, Unit target, Unit actor) {
        RecordEntry skillEntry;
        if ((skillEntry = findSkillFor(slotIndex, target)) == null) {
            return;
        }
        applySkill(skillEntry, slotIndex, target, actor);
    }

    protected final void onPointerPressed(int x, int y) {
        if (music != null && music.isLoading()) {
            return;
        }
        int res;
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
        if (music != null && music.isLoading()) {
            return;
        }
        if (dialog.hitTestDrag(x, y)) {
            return;
        }
    }

    private void updateCharacterHurt(Unit attacker) {
        int roll = GameUtil.nextRandom(100, false);
        if (attacker.sprite.currentFrame < 13 && roll < attacker.hitCount) {
            attacker.processInput(-1, 18, false);
            if (attacker.eventFrames == null) {
                int damage = attacker.calcDamage(attacker.owner, 100);
                attacker.owner.takeDamage(damage, attacker.critRate, attacker);
                if (attacker.owner == player && attacker.pendingEffect != 0) {
                    queueScript(new short[]{0, attacker.pendingEffect});
                    attacker.pendingEffect = 0;
                }
                SceneManager.triggerRules(attacker, (byte) 2, 0);
            }
            return;
        }
        attacker.cooldownTime = 0L;
    }

    private boolean isInRange(Unit actor, Unit target, short range) {
        int selfCenterX = actor.getX() + actor.getWidth() / 2;
        int selfFeetY = actor.getY() + actor.getHeight();
        int targetCenterX = target.getX() + target.getWidth() / 2;
        int targetFeetY = target.getY() + target.getHeight();
        if (Math.abs(selfCenterX - targetCenterX) > range || Math.abs(selfFeetY - targetFeetY) > range) {
            actor.buffCount = 4;
            actor.rival = target;
            moveTo(actor, targetCenterX, targetFeetY);
            return false;
        }
        actor.buffCount = 0;
        return true;
    }

    // Returns a random 1-based pick among living allies (mode 1) or enemies (mode 2), or 0 if none.
    private static int countTargets(Unit actor, byte mode) {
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

    private void updateAI(Unit actor) {
        if (GameCanvas.lastFrameTime - actor.lastActTime > 1000L && actor.dead == 0) {
            actor.lastActTime = GameCanvas.lastFrameTime;
            actor.addHp(0, 5);
        }
        if (actor.pendingList != null && actor.pendingList.size() > 0) {
            for (int i = 0; i < actor.pendingList.size(); i++) {
                int[] temp = (int[]) actor.pendingList.elementAt(i);
                switch (temp[0]) {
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
                            if (actor.buffCount == 4) {
                                if (isInRange(actor, actor.rival, actor.skillLevels[3])) {
                                    actor.pendingList.removeElementAt(i);
                                    if (isFree(actor)) {
                                        if (temp.length == 5) {
                                            actor.lastSkill = (short) temp[4];
                                        } else {
                                            actor.lastSkill = -1;
                                        }
                                        useSkillOnTarget(temp[1], actor, actor.rival);
                                        actor.rival = null;
                                    }
                                    actor.rival = null;
                                }
                                break;
                            }
                            int targetMode = temp[2];
                            Unit best = null;
                            boolean first = true;
                            int allyPick = countTargets(actor, (byte) 1);
                            int enemyPick = countTargets(actor, (byte) 2);
                            Unit selectedTarget;
                            if (allyPick > 0) {
                                allyPick--;
                                if (enemyPick > 0) {
                                    enemyPick--;
                                    for (int p = 0; p < world.actors.size(); p++) {
                                        Unit d2 = (Unit) world.actors.elementAt(p);
                                        if (d2.camp != 23 && d2.kind != 10 && d2.dead == 0 && d2.kind != 11
                                                && d2.visible) {
                                            if (targetMode == 1) {
                                                best = actor;
                                            } else if (targetMode == 6) {
                                                // enemy with the lowest health
                                                if (d2.team != actor.team) {
                                                    if (first) {
                                                        best = d2;
                                                        first = false;
                                                    }
                                                    if (best.hp > d2.hp) {
                                                        best = d2;
                                                    }
                                                }
                                            } else if (targetMode == 4) {
                                                // ally with the lowest health
                                                if (d2.team == actor.team) {
                                                    if (first) {
                                                        best = d2;
                                                        first = false;
                                                    }
                                                    if (best.hp > d2.hp) {
                                                        best = d2;
                                                    }
                                                }
                                            } else if (targetMode == 7) {
                                                if (d2.team != actor.team) {
                                                    if (first) {
                                                        best = d2;
                                                        first = false;
                                                    }
                                                    if (best.hp < d2.hp) {
                                                        best = d2;
                                                    }
                                                }
                                            } else if (targetMode == 2) {
                                                if (d2.team == actor.team && d2.summonType == 1) {
                                                    best = d2;
                                                }
                                            } else if (targetMode == 3) {
                                                if (allyPick >= 0 && d2.team == actor.team && allyPick-- <= 0) {
                                                    allyPick = -1;
                                                    best = d2;
                                                }
                                            } else if (targetMode == 8) {
                                                if (enemyPick >= 0 && d2.team != actor.team && enemyPick-- <= 0) {
                                                    enemyPick = -1;
                                                    best = d2;
                                                }
                                            } else if (targetMode == 5 && d2.team != actor.team) {
                                                if (first) {
                                                    best = d2;
                                                    first = false;
                                                }
                                                if (best.damageTaken > d2.damageTaken) {
                                                    best = d2;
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
                                if (selectedTarget == actor) {
                                    actor.pendingList.removeElementAt(i);
                                    i--;
                                    if (temp.length == 5) {
                                        actor.lastSkill = (short) temp[4];
                                    } else {
                                        actor.lastSkill = -1;
                                    }
                                    castSkill(temp[1], actor, actor);
                                    break;
                                }
                                if (isInRange(actor, selectedTarget, actor.skillLevels[3])) {
                                    actor.pendingList.removeElementAt(i);
                                    i--;
                                    if (temp.length == 5) {
                                        actor.lastSkill = (short) temp[4];
                                    } else {
                                        actor.lastSkill = -1;
                                    }
                                    castSkill(temp[1], actor, selectedTarget);
                                    actor.rival = null;
                                }
                                break;
                            }
                            actor.pendingList.removeElementAt(i);
                            i--;
                        }
                        break;
                    case 2:
                        if (!actor.silenced) {
                            actor.pendingList.removeElementAt(i);
                            i--;
                        }
                        break;
                    case 4:
                        queueScript(new short[]{0, (short) temp[1]});
                        actor.pendingList.removeElementAt(i);
                        i--;
                        break;
                    case 5:
                        if (temp.length > 2 && temp[2] == 1 && actor.summonType != 1) {
                            System.out.println("remove~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~`");
                            actor.pendingList.removeElementAt(i);
                            i--;
                            break;
                        }
                        if (temp[1] == 20131) {
                            System.out.println("20131:" + actor.spriteId + ".+bossType=" + actor.summonType
                                    + ",temp.length = " + temp.length);
                            for (int ii = 0; ii < temp.length; ii++) {
                                System.out.println("temp[" + ii + "]=" + temp[ii]);
                            }
                        }
                        pendingActions.addElement(new short[]{1, 3, (short) temp[1], -1});
                        actor.pendingList.removeElementAt(i);
                        i--;
                        break;
                    default:
                        break;
                }
            }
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
        if (actor.sprite.currentFrame != 4 && actor.sprite.currentFrame != 5 || actor.summonType != 0) {
            if (actor.sprite.currentFrame >= 7) {
                return;
            }
            idleTimer--;
            if (idleTimer <= 0) {
                SceneManager.triggerRules(actor, (byte) 1, 0);
                idleTimer = idleReset;
            }
            if (actor.owner != null) {
                if (actor.owner.team == actor.team) {
                    actor.owner = null;
                    return;
                }
                if (actor.owner.dead == 0 && actor.owner.visible) {
                    if (actor.isInAttackRange(actor.owner, 0, actor.getHeight() - 12, actor.skillLevels[3], 12)) {
                        if (actor.owner.getX() > actor.getX()) {
                            actor.sprite.direction = 0;
                        } else {
                            actor.sprite.direction = 1;
                        }
                        if (actor.sprite.currentFrame == 2) {
                            actor.resetAnimation();
                        }
                        if (actor.cooldownTime == -1L) {
                            updateCharacterHurt(actor);
                            return;
                        }
                        if (actor.kind == 3 && actor.cooldownTime > actor.range * 100 / GameCanvas.frameInterval) {
                            updateCharacterHurt(actor);
                            return;
                        }
                    } else {
                        if (actor.cooldownTime > actor.range * 100 / GameCanvas.frameInterval) {
                            actor.cooldownTime = -1L;
                        }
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
                        moveTowardTarget(actor, actor.owner);
                    }
                    return;
                }
                actor.owner = null;
                return;
            }
            short sight = actor.skillLevels[2];
            if (actor.team == player.team) {
                for (int j = 0; j < world.actors.size(); j++) {
                    Unit enemy = (Unit) world.actors.elementAt(j);
                    if (enemy.team != actor.team && enemy.kind == 3 && enemy.dead == 0 && enemy.camp != 23
                            && enemy.visible && actor.isHitting(enemy, 0, sight, sight, false)) {
                        actor.owner = enemy;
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
            if (actor.isHitting(player, 0, sight, sight, false)) {
                actor.owner = player;
            } else {
                int l = 0;
                while (l < world.overlays.size()) {
                    synchronized (world.overlays) {
                        Unit ally = (Unit) world.overlays.elementAt(l);
                        if (ally.dead != 0 || !actor.isHitting(ally, 0, sight, sight, false)) {
                            l++;
                            continue;
                        }
                        actor.owner = ally;
                    }
                    return;
                }
            }
            // wander around the home position
            if ((Math.abs(actor.evasion - actor.getX()) > 50 || Math.abs(actor.resistance - actor.getY()) > 50)
                    && actor.buffCount == 2) {
                actor.setX((int) actor.evasion);
                actor.setY(actor.resistance);
                actor.owner = null;
                return;
            }
            if (actor.shield >= 50) {
                actor.shield = 0;
            } else if (actor.shield > 40) {
                actor.processInput(-1, 12, false);
            } else if (actor.shield > 30) {
                actor.resetAnimation();
                if (GameCanvas.frameCount % 3 == 0) {
                    actor.shield += GameUtil.nextRandom(3, true);
                }
            } else if (actor.shield > 20) {
                actor.processInput(-1, 15, false);
            } else if (actor.shield > 10) {
                actor.resetAnimation();
                if (GameCanvas.frameCount % 3 == 0) {
                    actor.shield += GameUtil.nextRandom(3, true);
                }
            }
            actor.shield++;
        }
    }

    public static void startBattle(Unit killer, byte team) {
        if (team == player.team) {
            if (world.overlays.size() > 0) {
                return;
            }
            killer.team = team;
            if (killer.owner != null) {
                killer.owner = null;
            }
            killer.ownerId = (short) (240000 / GameCanvas.frameInterval);
            Unit ally = GameData.scaleActor(killer, true);
            String text = GameData.getInfoText(170);
            ally.bubbleTime = (short) (4000 / GameCanvas.frameInterval);
            ally.showBubble = true;
            ally.bubble.layout(text, (byte) 3, ally.getX() + 30, ally.getY() - 30, GameUtil.cjkCharWidth * 7, -1);
            world.overlays.addElement(ally);
        }
    }

    private void moveTowardTarget(Unit actor, Unit target) {
        if (actor.getX() > target.getX() + target.getWidth() / 2) {
            int theX = target.getX() + target.getWidth();
            int theY = target.getY() + target.getHeight() - actor.getHeight();
            if (Math.abs(actor.getX() - theX) < actor.computeHp()
                    && Math.abs(actor.getY() - theY) < actor.computeHp()) {
                actor.resetAnimation();
                actor.setX(theX);
                actor.setY(theY);
                return;
            }
            moveTo(actor, theX, theY);
            return;
        }
        int theX = target.getX() - actor.getWidth() / 2;
        int theY = target.getY() + target.getHeight() - actor.getHeight();
        if (Math.abs(actor.getX() - theX) < actor.computeHp()
                && Math.abs(actor.getY() - theY) < actor.computeHp()) {
            actor.resetAnimation();
            actor.setX(theX);
            actor.setY(theY);
            return;
        }
        moveTo(actor, theX, theY);
    }

    private static boolean moveTo(Unit actor, int x, int y) {
        if (Math.abs(actor.getX() - x) < actor.computeHp() && Math.abs(actor.getY() - y) < actor.computeHp()) {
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

    public static void startLoader() {
        if (busy) {
            return;
        }
        busy = true;
        new SaveThread().start();
    }

    public final void onUpdate() {
        if ((player.hp <= 0 || player.dead == 1) && player.sprite.currentFrame != 3) {
            player.sprite.applyFrameDefault((short) 3, player.sprite.group);
        }
        if (selectedSlot != null) {
            mapVisits++;
        }
        if (state < 10) {
            if (GameCanvas.lastFrameTime - player.lastActTime > 3000L && player.dead == 0) {
                player.lastActTime = GameCanvas.lastFrameTime;
                player.addHp(player.bonusAttack, player.bonusDefense);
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
            try {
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
                                actor.cooldownTime += 1L;
                            }
                            if (actor.ownerId > -1) {
                                if (actor.ownerId == 0) {
                                    world.actors.removeElement(actor);
                                    if (actor.team == player.team && actor.kind == 3) {
                                        world.overlays.removeElement(actor);
                                    }
                                } else {
                                    actor.ownerId--;
                                }
                            }
                            if (actor.reviveDelay > 0 && actor.dead == 2 && actor.lastTickTime != -1L
                                    && GameCanvas.lastFrameTime - actor.lastTickTime > actor.reviveDelay * 1000) {
                                actor.hp = actor.maxHp;
                                actor.mp = actor.maxMp;
                                actor.resetAnimation();
                                actor.owner = null;
                                actor.dead = 0;
                                actor.lastTickTime = -1L;
                            }
                        }
                        actor.update();
                        int[] queue;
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
        if (previousPlayer == null || pendingActions == null || pendingActions.size() <= 0) {
            int tile = world.getTileType(player.getY() + player.getHeight(), player.getX() + player.getWidth() / 2);
            Unit temp = null;
            if ((dialogQueue == null || dialogQueue.size() <= 0) && state < 10) {
                if (nextMapInfo == null && (pendingActions == null || pendingActions.size() <= 0)) {
                    temp = player.checkContacts();
                }
                if (tile > 1) {
                    tile--;
                    short[] npcScript;
                    if ((npcScript = GameData.getNpc(tile)) != null && (!queueScript(npcScript) && temp != null)) {
                        checkNextMap(temp);
                    }
                } else if (temp != null) {
                    checkNextMap(temp);
                }
            }
        }
        runScriptQueue();
        advanceDialog();
        for (int i = 0; i < world.actors.size(); i++) {
            if (((Unit) world.actors.elementAt(i)).dead == 0) {
                Unit unit = (Unit) world.actors.elementAt(i);
                int rowHeight = 0;
                if (unit == player) {
                    rowHeight = (GameCanvas.viewHeight - 30) / 5;
                }
                if (unit.items != null) {
                    for (int j = 0; j < unit.items.size(); j++) {
                        RecordEntry entry = (RecordEntry) unit.items.elementAt(j);
                        if (entry.cooldown > 0) {
                            entry.cooldown--;
                            if (unit == player && entry.cooldown <= 0 && entry.active
                                    && (selectedSlot != null || world.mapIndex == 63)) {
                                skillHits.addElement(new int[]{0, entry.skillId, -95, 10 + rowHeight * (j % 2 + 1), 80, 5});
                            }
                        }
                    }
                }
            }
        }
        if (GameData.itemBags != null && GameData.itemBags[0] != null) {
            for (int i = 0; i < GameData.itemBags[0].size(); i++) {
                ItemSlot pack;
                if ((pack = (ItemSlot) GameData.itemBags[0].elementAt(i)).cooldown > 0) {
                    pack.cooldown--;
                }
            }
        }
    }

    public final void advanceDialog() {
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

    public final void enterNextMap() {
        boolean existing = false;
        if (selectedSlot != null) {
            existing = true;
        }
        findMapSlot(nextMapInfo[2]);
        dialog.clearItems();
        if (music == null) {
            music = new LoadingScreen();
            music.showTip();
        }
        if (selectedSlot == null) {
            music.start();
        } else if (selectedSlot[1] == 1 && !existing) {
            music.start();
        }
        player.resetAnimation();
        hudSprite = null;
        lastHit = null;
        comboCount = 1;
        if (pendingActions != null) {
            for (int i = 0; i < pendingActions.size(); i++) {
                short[] actionRow = (short[]) pendingActions.elementAt(i);
                removeSkillFlag(actionRow[1]);
            }
        }
        player.cdBytes = Unit.defaultData();
        world.actors.removeElement(player);
        for (int i = 0; i < world.overlays.size(); i++) {
            world.actors.removeElement(world.overlays.elementAt(i));
        }
        world.extras.removeAllElements();
        if (effects != null) {
            effects.removeAllElements();
        }
        if (widgets != null) {
            widgets.removeAllElements();
        }
        System.out.println("nextMap.length=" + nextMapInfo.length);
        if (nextMapInfo.length >= 4 && !skipMapCache) {
            mapCacheById.put("map" + world.mapIndex, world.actors);
        }
        if (selectedSlot == null) {
            world.overlays.removeAllElements();
        }
        skipMapCache = false;
        openLinkedMap(nextMapInfo[2]);
        enterMap(nextMapInfo[2], nextMapInfo[3], null);
        firstFrame = true;
        music.reset();
        state = 100;
    }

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
            if ((skillRow = GameData.findSkill(actor.lastTypeId)) != null && nextMapInfo == null) {
                nextMapInfo = skillRow;
            }
        }
    }

    public final void tryStartMapScript() {
        for (int i = 0; i < world.actors.size(); i++) {
            Unit actor = (Unit) world.actors.elementAt(i);
            if (actor.visible && actor.camp != 23 && actor.dead == 0 && selectedSlot != null && actor.kind == 3
                    && actor.team != player.team) {
                return;
            }
        }
        if (tutorialStep == 0) {
            tutorialStep = 1;
        }
        if (GameData.hitTable[world.mapIndex - 1][9] != 0 && tutorialStep == 1) {
            queueScript(new short[]{0, GameData.hitTable[world.mapIndex - 1][9]});
            player.resetAnimation();
        }
        if (firstFrame && world.mapIndex != 63 && tutorialStep == 1) {
            BaseScreen.showMessage(GameData.getInfoText(114));
            firstFrame = false;
        }
        if (tutorialStep == 1) {
            tutorialStep = 2;
        }
    }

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
                if ((rules = GameData.getMonster((int) module[j]))[27] > 0) {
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
        if (hasUnconditional && hasMatched || pendingActions != null && pendingActions.size() > 0) {
            for (int j = 1; j < module.length; j++) {
                if (moduleCopy[j] != 0 && GameData.getMonster((int) module[j])[27] == -1) {
                    moduleCopy[j] = 0;
                }
            }
        } else if (hasUnconditional) {
            for (int j = 0; j < world.actors.size(); j++) {
                Unit temp = (Unit) world.actors.elementAt(j);
                if (temp.visible && temp.dead == 0 && temp.kind == 3) {
                    return false;
                }
            }
        }
        for (int j = 1; j < moduleCopy.length; j++) {
            if (moduleCopy[j] != 0) {
                found = true;
                short[] rules = GameData.getMonster((int) moduleCopy[j]);
                if (pendingActions == null) {
                    pendingActions = new Vector();
                }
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
                short[] act = row;
                if (act[1] == 11) {
                    state = 10;
                    if (act.length == 3) {
                        nextMapInfo = new short[]{-1, -1, act[2], -1};
                    } else {
                        nextMapInfo = new short[]{-1, -1, act[2], act[3]};
                    }
                    pendingActions.removeElementAt(0);
                } else if (act[1] == 12) {
                    if (act[2] == -1) {
                        state = 10;
                        act[2] = 0;
                    }
                    if (GameCanvas.frameCount % 3 == 0) {
                        state++;
                    }
                    if (state == 15) {
                        pendingActions.removeElementAt(0);
                    }
                } else if (act[1] == 13) {
                    if (act[2] == -1) {
                        act[2] = 0;
                        if (banner == null) {
                            banner = new MessageBanner();
                        }
                        banner.setMessage(GameData.getInfoText(act[3]), (byte) 0);
                        banner.init();
                    }
                    if (!banner.enabled) {
                        pendingActions.removeElementAt(0);
                    }
                } else if (act[1] == 14) {
                    if (act[2] == -1) {
                        act[2] = 0;
                        if (banner == null) {
                            banner = new MessageBanner();
                        }
                        banner.setMessage(GameData.getInfoText(act[3]), (byte) 1);
                        banner.init();
                    }
                    if (!banner.enabled) {
                        pendingActions.removeElementAt(0);
                    }
                } else if (act[1] == 15) {
                    if (act[3] == -1) {
                    }
                } else if (act[1] != 16) {
                    if (act[1] == 20) {
                        if (act[3] == -1) {
                            pendingMenu = new MapScreen(0);
                            pendingMenu.selectTarget(act[2], true);
                            pendingMenu.init();
                            dialog.addItem(pendingMenu);
                            act[3] = 0;
                        } else if (pendingMenu.getState() == 4) {
                            pendingActions.removeElementAt(0);
                            dialog.popItem();
                        }
                    } else if (act[1] == 21) {
                        if (act[2] == -1) {
                            state = 100;
                            act[2] = 0;
                        }
                        if (GameCanvas.frameCount % 3 == 0) {
                            state++;
                        }
                        if (state == 104) {
                            state = 0;
                            pendingActions.removeElementAt(0);
                        }
                    } else if (act[1] > 4000 && act[1] <= 4499) {
                        Unit unit = (act[2] == 1) ? player : findCharacter(act[2]);
                        if (unit != null) {
                            unit.processInput(-1, KeyMap.gameActionOf(act[1]), true);
                            act[3]--;
                            if (act[3] <= 0) {
                                pendingActions.removeElementAt(0);
                                unit.resetAnimation();
                            }
                        } else {
                            pendingActions.removeElementAt(0);
                        }
                    } else if (act[1] == 4500) {
                        Unit unit = (act[2] == 1) ? player : findCharacter(act[2]);
                        if (unit != null) {
                            if (unit.getX() == act[3] && unit.getY() == act[4]) {
                                pendingActions.removeElementAt(0);
                                unit.resetAnimation();
                            } else {
                                moveTo(unit, act[3], act[4]);
                            }
                        } else {
                            pendingActions.removeElementAt(0);
                        }
                    } else if (act[1] == 5000) {
                        // scroll the camera towards the target in steps of 10
                        int cameraX = world.getCameraX();
                        int cameraY = world.getCameraY();
                        if (Math.abs(cameraX - act[2]) > 10) {
                            if (cameraX - act[2] > 0) {
                                world.scrollBy(-10, 0);
                            } else {
                                world.scrollBy(10, 0);
                            }
                        } else {
                            world.scrollBy(act[2] - cameraX, 0);
                        }
                        if (Math.abs(cameraY - act[3]) > 10) {
                            if (cameraY - act[3] > 0) {
                                world.scrollBy(0, -10);
                            } else {
                                world.scrollBy(0, 10);
                            }
                        } else {
                            world.scrollBy(0, act[3] - cameraY);
                        }
                        if (cameraX == act[2] && cameraY == act[3]) {
                            if (act[4] > 0) {
                                act[4]--;
                            } else {
                                if (act[5] == 1) {
                                    world.scrolled = false;
                                }
                                pendingActions.removeElementAt(0);
                            }
                        }
                    } else if (act[1] == 23) {
                        Unit unit = (act[2] == 1) ? player : findCharacter(act[2]);
                        previousPlayer = player;
                        player = unit;
                        pendingActions.removeElementAt(0);
                    } else if (act[1] == 24) {
                        player = previousPlayer;
                        previousPlayer = null;
                        pendingActions.removeElementAt(0);
                    } else if (act[1] == 25) {
                        Unit unit = (act[2] == 1) ? player : findCharacter(act[2]);
                        unit.visible = false;
                        pendingActions.removeElementAt(0);
                    } else if (act[1] == 26) {
                        Unit unit = (act[2] == 1) ? player : findCharacter(act[2]);
                        unit.visible = true;
                        pendingActions.removeElementAt(0);
                    } else if (act[1] == 27) {
                        if (act[3] == -1) {
                            Unit.addFloatText(act[2]);
                            act[3] = 0;
                        }
                        act[3]++;
                        if (act[3] > 11) {
                            pendingActions.removeElementAt(0);
                        }
                    } else if (act[1] == 28) {
                        if (act[3] == 0) {
                            SaveSlotScreen screen = new SaveSlotScreen(9006);
                            screen.init();
                            dialog.addItem(screen);
                            pendingActions.removeElementAt(0);
                        }
                        act[3]--;
                    }
                }
                short[] next;
                if (pendingActions.size() > 0 && (next = (short[]) pendingActions.elementAt(0)) != null
                        && next[1] == 5001) {
                    pendingActions.removeElementAt(0);
                    runScriptQueue();
                }
                return;
            }
            if (row[0] == 3) {
                removeSkillFlag(row[1]);
                pendingActions.removeElementAt(0);
            }
        }
    }

    private static Unit findCharacter(int id) {
        if (id == 1) {
            return player;
        }
        for (int i = 0; i < world.actors.size(); i++) {
            Unit unit = (Unit) world.actors.elementAt(i);
            if (id == unit.lastTypeId) {
                return unit;
            }
        }
        return null;
    }

    private static void removeSkillFlag(short skillId) {
        short[] rules;
        if ((rules = GameData.getMonster((int) skillId))[27] != -1) {
            GameData.enabledIds[1] = GameUtil.appendShort(GameData.enabledIds[1], skillId);
        }
        for (int i = 0; i < GameData.enabledIds[0].length; i++) {
            if (skillId == GameData.enabledIds[0][i]) {
                GameData.enabledIds[0] = GameUtil.removeShortAt(GameData.enabledIds[0], (short) i);
                return;
            }
        }
    }

    public final void runScriptCommand(int eventId) {
        if (eventId > 10000 && eventId < 20000) {
            player.resetAnimation();
            StagePlayScreen stage = new StagePlayScreen();
            stage.stageNumber = (short) (eventId - 10000);
            stage.init();
            dialogQueue.addElement(stage);
            return;
        }
        if (eventId > 20000 && eventId < 30000) {
            short eventFlag = (short) eventId;
            short[] move = null;
            for (int i = 0; i < GameData.moveTable.length; i++) {
                if (eventFlag == GameData.moveTable[i][0]) {
                    move = GameData.moveTable[i];
                    break;
                }
            }
            short[] b = move;
            if (b == null) {
                return;
            }
            if (b[1] == 1) {
                pendingActions.insertElementAt(new short[]{2, 12, -1}, 0);
                pendingActions.insertElementAt(new short[]{2, 21, -1}, 1);
                return;
            }
            if (b[1] == 3) {
                UnitStats quest = UnitStats.load(b[2]);
                BaseScreen.showMessage(UnitStats.describe(quest) + " \u63a5\u53d7\u6210\u529f");
                GameData.pending.addElement(quest);
                return;
            }
            if (b[1] == 4) {
                UnitStats quest = null;
                for (int j = 0; j < GameData.pending.size(); j++) {
                    UnitStats candidate = (UnitStats) GameData.pending.elementAt(j);
                    if (candidate.id == b[2]) {
                        quest = candidate;
                        break;
                    }
                }
                if (quest != null) {
                    quest.special = 1;
                    BaseScreen.showMessage(UnitStats.describe(quest) + " \u4efb\u52a1\u5b8c\u6210");
                    return;
                }
                UnitStats loaded = UnitStats.load(b[2]);
                BaseScreen.showMessage(UnitStats.describe(loaded) + " \u4efb\u52a1\u5b8c\u6210");
                GameData.pending.addElement(loaded);
                return;
            }
            if (b[1] == 5) {
                short[] msg = {2, 13, b[2]};
                pendingActions.insertElementAt(msg, 0);
                return;
            }
            if (b[1] == 6) {
                return;
            }
            if (b[1] == 7) {
                pendingMenu = new MapScreen(0);
                pendingMenu.selectTarget(b[2], true);
                pendingMenu.init();
                dialog.addItem(pendingMenu);
                pendingActions.insertElementAt(new short[]{2, 20, b[2], 0}, 0);
                if (b.length < 4) {
                    return;
                }
                return;
            }
            if (b[1] == 8) {
                pendingActions.insertElementAt(new short[]{2, 15, b[2], -1, b[3], b[4]}, 0);
                return;
            }
            if (b[1] == 9) {
                // camera target, clamped to the map bounds
                int mvX = b[2] + GameCanvas.viewWidth / 2;
                int mvY = b[3] + GameCanvas.viewHeight / 2;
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
                short[] row = {2, 5000, (short) camX, (short) camY, b[4], b[5]};
                pendingActions.insertElementAt(row, 0);
                return;
            }
            if (b[1] == 10) {
                short[] move2;
                if (b.length > 5) {
                    move2 = new short[]{2, 5000, (short) Camera.cameraX, (short) Camera.cameraY, 1, b[5]};
                } else {
                    move2 = new short[]{2, 5000, (short) Camera.cameraX, (short) Camera.cameraY, 1, 1};
                }
                pendingActions.insertElementAt(move2, 0);
                return;
            }
            if (b[1] == 11) {
                if (b.length == 3) {
                    nextMapInfo = new short[]{-1, -1, b[2], -1};
                    return;
                }
                nextMapInfo = new short[]{-1, -1, b[2], b[3]};
                return;
            }
            if (b[1] == 12) {
                pendingActions.insertElementAt(new short[]{2, 12, -1}, 0);
                pendingActions.insertElementAt(new short[]{2, 13, -1, b[2]}, 1);
                pendingActions.insertElementAt(new short[]{2, 11, b[3]}, 2);
                return;
            }
            if (b[1] == 13) {
                pendingActions.insertElementAt(new short[]{2, 14, -1, b[2]}, 0);
                return;
            }
            if (b[1] == 14 || b[1] == 15 || b[1] == 16 || b[1] == 17 || b[1] == 18 || b[1] == 19) {
                return;
            }
            if (b[1] == 20) {
                // revive and show the listed characters
                int total = b.length - 2;
                for (int j = 0; j < total; j++) {
                    Unit unit;
                    if ((unit = findCharacter(b[j + 2])) != null) {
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
            if (b[1] == 21) {
                short[] res;
                if ((res = getCharacterPosition(b[2])) != null) {
                    short[] msg = {2, 5000, res[0], res[1], b[3], b[4]};
                    pendingActions.insertElementAt(msg, 0);
                }
                return;
            }
            if (b[1] == 22) {
                short[] res;
                if ((res = getCharacterPosition(b[2])) != null) {
                    short[] msg = {2, 5000, res[0], res[1], 0, 1};
                    pendingActions.insertElementAt(msg, 0);
                    pendingActions.insertElementAt(new short[]{2, 5001}, 1);
                    pendingActions.insertElementAt(new short[]{2, 23, b[2]}, 2);
                    short destX = b[3];
                    short destY = b[4];
                    Unit actor = findCharacter(b[2]);
                    if (b[3] == -10000) {
                        destX = (short) actor.getX();
                    }
                    if (b[4] == -10000) {
                        destY = (short) actor.getY();
                    }
                    pendingActions.insertElementAt(new short[]{2, 4500, 1, destX, destY}, 3);
                    pendingActions.insertElementAt(new short[]{2, 24}, 4);
                }
                return;
            }
            if (b[1] == 23) {
                int total = b.length - 3;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(b[j + 3])) != null) {
                        actor.kind = (byte) b[2];
                        actor.setX((int) actor.evasion);
                        actor.setY(actor.resistance);
                    }
                }
                return;
            }
            if (b[1] == 24) {
                int total = (b.length - 2) / 3;
                for (int j = 0; j < total; j++) {
                    short itemId = b[2 + j * 3];
                    short xx = b[3 + j * 3];
                    short yy = b[4 + j * 3];
                    Unit d = new Unit();
                    d.kind = 10;
                    d.typeId = itemId;
                    d.spriteId = ItemSlot.lookupAttr((short) itemId, 38);
                    d.createSprite();
                    d.setX((int) xx);
                    d.setY(yy);
                    world.actors.addElement(d);
                }
                return;
            }
            if (b[1] == 25) {
                spawnPattern((short) Math.abs(b[2]), b[3], b[4]);
                return;
            }
            if (b[1] == 27) {
                int total = b.length - 3;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(b[j + 3])) != null) {
                        spawnEffect(b[2], actor.getX(), actor.getY() + actor.getHeight(), actor.sprite.direction);
                    }
                }
                return;
            }
            if (b[1] == 28) {
                int total = b.length - 2;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(b[j + 2])) != null) {
                        actor.visible = false;
                    }
                }
                return;
            }
            if (b[1] == 29) {
                int total = b.length - 2;
                for (int j = 0; j < total; j++) {
                    Unit actor;
                    if ((actor = findCharacter(b[j + 2])) != null) {
                        actor.visible = true;
                    }
                }
                return;
            }
            if (b[1] == 30) {
                SaveManager.saveGame(this, saveSlot);
                return;
            }
            if (b[1] == 31) {
                SaveSlotScreen screen = new SaveSlotScreen(9003);
                screen.init();
                dialog.addItem(screen);
                return;
            }
            if (b[1] == 33) {
                ComboPanel.comboCount = 0;
                ComboPanel.maxCombo = 0;
                ComboPanel.comboTimer = 0;
                return;
            }
            if (b[1] == 32) {
                StageResult result = new StageResult();
                result.init();
                dialog.addItem(result);
                return;
            }
            if (b[1] == 34) {
                // kill every living enemy and drop the buffs they cast on the player
                for (int j = 0; j < world.actors.size(); j++) {
                    Unit d = (Unit) world.actors.elementAt(j);
                    if (d.kind == 3 && d.team != player.team && d.dead == 0) {
                        d.dead = 1;
                        if (d.buffs != null) {
                            d.buffs.removeAllElements();
                        }
                        d.sprite.applyFrameDefault((short) 3, 0);
                        d.gainExp();
                    }
                }
                if (player.buffs != null) {
                    for (int j = player.buffs.size() - 1; j > -1; j--) {
                        UnitData buff;
                        if ((buff = (UnitData) player.buffs.elementAt(j)).owner != null && buff.owner != player) {
                            player.buffs.removeElementAt(j);
                        }
                    }
                }
                player.recalcStats();
                return;
            }
            if (b[1] == 35) {
                pendingActions.insertElementAt(new short[]{2, 27, b[2], -1}, 0);
                return;
            }
            if (b[1] == 36) {
                MapScreen mapScreen = new MapScreen(0);
                mapScreen.init();
                dialog.addItem(mapScreen);
                return;
            }
            if (b[1] != 37) {
                if (b[1] == 38) {
                    dialog.currentTarget = new PromptScreen(b);
                    dialog.addItem(dialog.currentTarget);
                    return;
                }
                runExtendedCommand(b);
            }
            return;
        }
        short[] cmds;
        if ((cmds = GameData.findScriptRow(eventId)) == null) {
            return;
        }
        int insertAt = 0;
        for (int j = 1; j < cmds.length; j++) {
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

    private void spawnPattern(short patternId, int x1, int y1) {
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
                        points[l][1] = (short) (y1 - 25);
                        points[l][0] = (short) (x1 + (index - 1) * 25);
                    } else if (index == 3 || index == 4) {
                        points[l][0] = (short) (x1 + 25);
                        points[l][1] = (short) (y1 + (index - 3) * 25);
                    } else if (index == 5) {
                        points[l][0] = (short) x1;
                        points[l][1] = (short) (y1 + 25);
                    } else if (index == 6 || index == 7) {
                        points[l][0] = (short) (x1 - 25);
                        points[l][1] = (short) (y1 + (index - 6) * 25);
                    }
                    short tx = points[l][0];
                    short ty = points[l][1];
                    if (world.getTileFlags(ty, tx) != 0) {
                        points[l][0] = (short) x1;
                        points[l][1] = (short) y1;
                    }
                }
                for (int l = 0; l < count; l++) {
                    Unit d = new Unit();
                    d.ownerId = lifetime;
                    d.summonType = 0;
                    d.gold = world.mapIndex;
                    d.shield = (byte) (GameUtil.random.nextInt() % 20 + 10);
                    d.cdBytes = Unit.defaultData();
                    d.typeId = monsterId;
                    d.lastTypeId = monsterId;
                    d.spriteId = (short) (d.typeId % 6000);
                    d.kind = 3;
                    d.reset();
                    d.createSprite();
                    d.typeId += (l + 1000) * 20000;
                    d.attackPower = points[l][0];
                    d.defensePower = (short) (points[l][1] - d.getHeight());
                    d.setX((int) d.attackPower);
                    d.setY(d.defensePower);
                    spawnEffect(2029, d.getX() + d.getWidth() / 2, d.getY() + d.getHeight(), (byte) 0);
                    world.actors.addElement(d);
                }
            }
        }
    }

    private void runExtendedCommand(short[] rules) {
        if (rules[1] == 90) {
            for (int i = 1; i < player.items.size(); i++) {
                RecordEntry entry = (RecordEntry) player.items.elementAt(i);
                entry.active = false;
            }
            return;
        }
        if (rules[1] == 91) {
            RecordEntry entry = (RecordEntry) player.items.elementAt(1);
            entry.active = true;
            entry.cooldown = entry.maxCooldown;
            return;
        }
        if (rules[1] == 92) {
            Unit.addFloatText((short) 15);
            return;
        }
        if (rules[1] == 93) {
            Unit.addFloatText((short) 15);
            return;
        }
        if (rules[1] == 94) {
            short[] res;
            if ((res = getCharacterPosition(rules[2])) != null) {
                short[] msg = {2, 5000, res[0], res[1], 0, 1};
                pendingActions.insertElementAt(msg, 0);
                pendingActions.insertElementAt(new short[]{2, 5001}, 1);
                pendingActions.insertElementAt(new short[]{2, 23, rules[2]}, 2);
                short destX = rules[3];
                short destY = rules[4];
                Unit actor = findCharacter(rules[2]);
                if (rules[3] == -10000) {
                    destX = (short) actor.getX();
                }
                if (rules[4] == -10000) {
                    destY = (short) actor.getY();
                }
                pendingActions.insertElementAt(new short[]{2, 4500, 1, destX, destY}, 3);
                pendingActions.insertElementAt(new short[]{2, 25, rules[2]}, 4);
                pendingActions.insertElementAt(new short[]{2, 24}, 5);
            }
            return;
        }
        if (rules[1] == 95) {
            short[] res;
            if ((res = getCharacterPosition(rules[2])) != null) {
                short[] msg = {2, 5000, res[0], res[1], 0, 1};
                pendingActions.insertElementAt(msg, 0);
                pendingActions.insertElementAt(new short[]{2, 5001}, 1);
                pendingActions.insertElementAt(new short[]{2, 23, rules[2]}, 2);
                pendingActions.insertElementAt(new short[]{2, 26, rules[2]}, 3);
                Unit actor = findCharacter(rules[3]);
                short destX = (short) actor.getX();
                short destY = (short) actor.getY();
                pendingActions.insertElementAt(new short[]{2, 4500, 1, destX, destY}, 4);
                pendingActions.insertElementAt(new short[]{2, 24}, 5);
            }
            return;
        }
        if (rules[1] == 96) {
            // wait until all listed characters are dead
            int total = rules.length - 2;
            boolean allDead = true;
            for (int j = 0; j < total; j++) {
                Unit actor;
                if ((actor = findCharacter(rules[j + 2])) != null && actor.dead == 0) {
                    allDead = false;
                }
            }
            if (!allDead) {
                GameData.enabledIds[0] = new short[0];
                pendingActions.removeAllElements();
                return;
            }
            short[] msg = {2, 28, -1, 50};
            pendingActions.insertElementAt(msg, 0);
        } else if (rules[1] == 97) {
            // stage clear check for the given map
            if (world.mapIndex == rules[2]) {
                for (int n = 0; n < world.actors.size(); n++) {
                    Unit actor;
                    if ((actor = (Unit) world.actors.elementAt(n)).kind == 10
                            && ItemSlot.lookupAttr((short) actor.typeId, 43) != 0) {
                        return;
                    }
                }
                StageResult result = new StageResult();
                String stageName = GameData.textTable[world.mapIndex - 1];
                short maxCombo = (short) ComboPanel.maxCombo;
                int clearTime = mapVisits * GameCanvas.frameInterval / 1000;
                short gemCount = (short) elapsedTicks;
                String shortName = stageName.substring(0, stageName.length() - 1);
                result.maxCombo = maxCombo;
                result.clearTime = clearTime;
                result.gemCount = gemCount;
                result.stageName = shortName;
                result.init();
                dialog.addItem(result);
                return;
            }
        } else if (rules[1] == 98) {
            // rules[2] selects the row to fill
            for (int j = 3; j < rules.length; j++) {
                GameData.mapNodes[rules[2]][j - 3] = rules[j];
            }
        }
    }

    public final void resetToStart() {
        skipMapCache = true;
        pendingActions.removeAllElements();
        resetMapCache();
        mapProgress = 0;
        nextMapInfo = new short[]{-1, -1, GameData.questTable[selectedSlot[0]][0], -1, 0};
        GameData.enabledIds[0] = new short[0];
    }

    private short[] getCharacterPosition(int id) {
        short[] pos = null;
        Unit actor;
        if ((actor = findCharacter(id)) != null) {
            pos = new short[2];
            int actorX = actor.getX();
            int actorY = actor.getY();
            pos[0] = (short) (actorX + GameCanvas.viewWidth / 2);
            pos[1] = (short) (actorY + GameCanvas.viewHeight / 2);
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

    private static void hitTargets(RecordEntry skillEntry, int areaX, int areaY, int areaWidth, int areaHeight,
            Unit actor, short firstPattern, short secondPattern, Unit origin) {
        if (skillEntry != null) {
            short maxHits = RecordEntry.lookupShort(skillEntry.skillId, (byte) 23);
            short targetRule = RecordEntry.lookupShort(skillEntry.skillId, (byte) 25);
            short firstValue = RecordEntry.lookupShort(skillEntry.skillId, (byte) 32);
            short firstAmount = RecordEntry.lookupShort(skillEntry.skillId, (byte) 33);
            short secondValue = RecordEntry.lookupShort(skillEntry.skillId, (byte) 35);
            short secondAmount = RecordEntry.lookupShort(skillEntry.skillId, (byte) 36);
            for (int j = 0; j < world.actors.size(); j++) {
                Unit o = (Unit) world.actors.elementAt(j);
                if (o.kind != 10 && o.kind != 11 && o.visible && o.camp != 23 && (targetRule == 4 ? o == actor
                        : targetRule == 2 ? o.dead == 0 && o.team != actor.team && o.team != 10 && o.camp != 23
                        : targetRule == 5 ? o.dead == 0 && o.team == actor.team : targetRule != 6)
                        && GameUtil.rectsOverlap(o.getX(), o.getY() + o.getHeight() - 9, o.getWidth(), 9, areaX, areaY,
                                areaWidth, areaHeight)) {
                    if (maxHits <= 0) {
                        return;
                    }
                    maxHits--;
                    if (firstAmount != -1 && firstValue != -1 && firstPattern != -1) {
                        applyAreaEffect(o, actor, firstPattern, firstValue, firstAmount);
                    }
                    if (secondAmount != -1 && secondValue != -1 && secondPattern != -1) {
                        applyAreaEffect(o, actor, secondPattern, secondValue, secondAmount);
                    }
                }
            }
        }
    }

    public static void applyAreaEffect(Unit center, Unit caster, short patternId, short effectId, short effectValue) {
        short aoeWidth = UnitData.lookupValue(patternId, 7);
        short aoeHeight = UnitData.lookupValue(patternId, 8);
        short aoeX = (short) (center.getX() + center.getWidth() / 2 - aoeWidth / 2);
        short aoeY = (short) (center.getY() + center.getHeight() - aoeHeight / 2);
        short aoeMaxCount = UnitData.lookupValue(patternId, 6);
        short targetRule = UnitData.lookupValue(patternId, 5);
        for (int j = 0; j < world.actors.size(); j++) {
            Unit o = (Unit) world.actors.elementAt(j);
            if (o.kind != 10 && o.kind != 11 && o.camp != 23 && o.team != 10 && o.visible && (targetRule == 2
                    ? o == center
                    : targetRule == 1 || (targetRule == 4 ? o.dead == 0 && o.team != center.team
                            : targetRule != 3 || o.dead == 0 && o.team == center.team))
                    && GameUtil.rectsOverlap(o.getX(), o.getY() + o.getHeight() - 9, o.getWidth(), 9, aoeX, aoeY,
                            aoeWidth, aoeHeight)) {
                if (aoeMaxCount <= 0) {
                    return;
                }
                aoeMaxCount--;
                o.addBuff(effectId, effectValue, center, caster);
            }
        }
    }

    public final void resetNextMap() {
        nextMapInfo = new short[]{-1, -1, GameData.questTable[selectedSlot[0]][0], -1, 0};
    }

    public final void onHide() {
        super.onHide();
        player.resetAnimation();
    }
}
