/*
 * Plays one new game through a chain of jobs sorted by name, so each job starts from the state the
 * earlier ones left: the hero in map 63, walking, combos, potions, the command menu's pages and
 * leaving to the main menu. Game state is read and changed through Phone's reflection helpers.
 * Drawing is checked in two ways: by painting a frame into a 240x320 image and probing pixel
 * colours, or by painting onto a Graphics that only records drawn strings. After each job, up to
 * five right soft presses close open widgets while the game screen is shown.
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs of a new game: map 63, the hero, the HUD and the in-game command menu (run in this order). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    private static final String GS = "com.lanmera.GameScreen", GD = "unnamed.GameData";
    /**
     * Size of the phone's screen; frame() and anyIn address a pixel as y * W + x.
     */
    private static final int W = 240, H = 320;

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
    }

    @After
    public void closeMenus() throws Exception {
        // Capped at five presses, and skipped once the scene is no longer the game screen, as
        // after job12.
        for (int i = 0; i < 5 && scene().getClass().getName().equals(GS) && topWidget() != null; i++) {
            press(RIGHT_SOFT);
        }
    }

    private static Object slot(int quick) throws Exception {
        // Reads entry quick of GameData's quickItems array; an empty slot reads as null.
        return Array.get(stat(GD, "quickItems"), quick);
    }

    private static Vector<?> bag() throws Exception {
        return (Vector<?>) Array.get(stat(GD, "itemBags"), 0);
    }

    /** The 攻击石 (item 7) in the bag, or null. */
    private static Object stone() throws Exception {
        for (Object item : bag()) {
            if (num(item, "itemId") == 7) {
                return item;
            }
        }
        return null;
    }

    /** Left soft key, then down to the row (1..9) and Fire. */
    private static void menuRow(int row) throws Exception {
        press(LEFT_SOFT);
        for (int i = 1; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
        Object top = topWidget();
        // For a MainMenu page, waits until its flashFrames count reaches 0 before the test goes
        // on.
        if (top.getClass().getSimpleName().equals("MainMenu")) {
            waitFor("the menu window opened", () -> num(top, "flashFrames") == 0);
        }
    }

    /** Paints one frame of the scene onto an image and returns its pixels (0xRRGGBB). */
    private static int[] frame() throws Exception {
        // Drops the alpha byte so pixels compare with plain constants: 0xFFE02020 becomes
        // 0xE02020.
        Image image = Image.createImage(W, H);
        paint(image.getGraphics());
        int[] rgb = new int[W * H];
        image.getRGB(rgb, 0, W, 0, 0, W, H);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    /** Paints one frame of the scene and returns the strings it drew. */
    private static String texts() throws Exception {
        StringBuilder out = new StringBuilder();
        paint(new Graphics() { // records the strings; draws nothing
            @Override public void setColor(int rgb) { }
            @Override public void setClip(int x, int y, int w, int h) { }
            @Override public void fillRect(int x, int y, int w, int h) { }
            @Override public void drawRect(int x, int y, int w, int h) { }
            @Override public void drawImage(Image image, int x, int y, int anchor) { }
            @Override public void drawString(String s, int x, int y, int anchor) {
                out.append(s).append('|');
            }
        });
        return out.toString();
    }

    private static void paint(Graphics g) throws Exception {
        Object scene = scene();
        // Both checks draw the scene first and its overlay second.
        call(scene, "paint", g);
        call(scene, "paintOverlay", g);
    }

    /**
     * Scans the w by h rectangle at x, y for an exact colour. Indexes are not checked, so callers
     * keep the rectangle inside the frame.
     */
    private static boolean anyIn(int[] rgb, int colour, int x, int y, int w, int h) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (rgb[j * W + i] == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void job01NewGameOpensMap63WithTheHeroAndTheHud() throws Exception {
        assertEquals(4, menuState());
        Object menu = scene();
        press(FIRE);
        waitFor("the hero in map 63", () -> scene().getClass().getName().equals(GS) && player() != null);
        // menu still refers to the menu scene after the switch, and its state is 5 after Fire on
        // entry 0.
        assertEquals("loading a game", 5, num(menu, "state"));
        assertEquals("the loading screen was shown", true, get(menu, "loading.painted"));
        assertEquals(63, num(stat(GS, "world"), "mapIndex"));
        assertEquals("first empty slot", 0, ((Number) stat(GS, "saveSlot")).intValue());
        assertEquals("spawn x", 228, num(player(), "sprite.x"));
        assertEquals("spawn y", 168, num(player(), "sprite.y"));
        Object p = player();
        // The skill-icon pixel below is probed only once skill 1's cooldown is 0.
        waitFor("skill 1 cooled down", () -> num(((Vector<?>) get(player(), "skills")).get(0), "cooldown") == 0);
        // For the one painted frame, experience is one past the next level's threshold, then reset
        // to 0. If getLevelExp returns 100, experience is 101 while the XP bar pixel is drawn.
        int next = (Integer) call(type(GD), "getLevelExp", num(p, "level") + 1);
        set(p, "experience", next + 1);
        int[] rgb = frame();
        set(p, "experience", 0);
        // The probes sit at fixed offsets from the screen edges: the bars near the top left, and
        // the skill, quick slots and XP bar a few rows above the bottom.
        assertEquals("HP bar", 0xE02020, rgb[4 * W + 6]);
        assertEquals("MP bar", 0x3060E0, rgb[10 * W + 11]);
        assertEquals("skill 1 icon", 0x40A040, rgb[(H - 18) * W + W - 110]);
        assertEquals("quick slot 1: HP potion", 0xD03040, rgb[(H - 19) * W + 5]);
        assertEquals("quick slot 2: MP potion", 0x3050D0, rgb[(H - 19) * W + 28]);
        assertEquals("XP bar", 6290971, rgb[(H - 28) * W + W - 60]);
        assertTrue("level number", anyIn(rgb, 0xFFFFFF, 10, 10, 40, 20));
        assertTrue("map name", texts().contains("陈塘关"));
    }

    @Test
    public void job02ArrowsWalkTheHeroBlockedTilesStopHimTheCameraFollows() throws Exception {
        Object p = player();
        int x = num(p, "sprite.x"), camera = ((Number) stat("unnamed.Camera", "cameraX")).intValue();
        // Pressed and released by hand rather than through press, so the walking frame can be
        // checked while the key is still held for 600 ms.
        display().keyPressed(RIGHT);
        Thread.sleep(600);
        assertEquals("walking", 2, num(p, "sprite.currentFrame"));
        display().keyReleased(RIGHT);
        Thread.sleep(300);
        assertEquals("idle again", 0, num(p, "sprite.currentFrame"));
        assertTrue("walked right", num(p, "sprite.x") > x + 20);
        assertTrue("camera follows", ((Number) stat("unnamed.Camera", "cameraX")).intValue() > camera);
        // From 270, 200, holding right for 1.5 s must take the hero past his start and stop him
        // short of the wall at x=320.
        call(p, "setX", 270);
        call(p, "setY", 200);
        hold(RIGHT, 1500);
        x = num(p, "sprite.x");
        assertTrue("stopped at the wall at x=320: " + x, x > 270 && x < 320);
    }

    @Test
    public void job03FirePlaysTheComboChain() throws Exception {
        Object p = player();
        press(FIRE);
        assertEquals("attack", 13, num(p, "sprite.currentFrame"));
        press(FIRE);
        press(FIRE);
        int stage = 0;
        // Samples comboState[0] every 30 ms, up to 40 times, while frame 13 lasts, and keeps the
        // highest stage seen.
        for (int i = 0; i < 40 && num(p, "sprite.currentFrame") == 13; i++) {
            stage = Math.max(stage, num(p, "comboState.0"));
            Thread.sleep(30);
        }
        assertTrue("went on to a further stage: " + stage, stage >= 1);
        waitFor("idle again", () -> num(player(), "sprite.currentFrame") == 0);
    }

    @Test
    public void job04Keys1And3UseThePotions() throws Exception {
        Object p = player(), hpPotion = slot(0), mpPotion = slot(1);
        // Both potions must be off cooldown before hp and mp are lowered.
        waitFor("no cool-down", () -> num(slot(0), "cooldown") == 0 && num(slot(1), "cooldown") == 0);
        set(p, "hp", 10);
        set(p, "mp", 0); // an HP potion costs no MP
        // Entries 10 and 11 of row 2 of itemStats are set to item 7 and 2 for this case, then set
        // to -1 and 0 once the potion is used.
        short[] needs = ((short[][]) stat(GD, "itemStats"))[2];
        needs[10] = 7; // for this case it takes two 攻击石 out of five
        needs[11] = 2;
        call(type(GD), "addItem", 7, 0);
        set(stone(), "count", 5);
        int hpCount = num(hpPotion, "count"), mpCount = num(mpPotion, "count");
        press('1');
        // HP rising from 10 past 40 shows the potion applied, and the stone count dropping from 5
        // to 3 shows the two stones were taken.
        waitFor("HP rises", () -> num(player(), "hp") > 40);
        assertEquals(hpCount - 1, num(hpPotion, "count"));
        assertEquals("two stones spent", 3, num(stone(), "count"));
        needs[10] = -1;
        needs[11] = 0;
        bag().remove(stone());
        assertTrue("cool-down", num(hpPotion, "cooldown") > 0);
        // While the cooldown runs, the quick slot's pixel no longer shows the potion colour.
        assertNotEquals("the slot shows the cool-down", 0xD03040, frame()[(H - 19) * W + 5]);
        press('3');
        waitFor("MP rises", () -> num(player(), "mp") > 10);
        assertEquals(mpCount - 1, num(mpPotion, "count"));
        set(hpPotion, "count", 1);
        // With one potion left, using it empties quick slot 0 to null. A further press of 1 then
        // heals nothing, so hp stays at most 11 after 300 ms.
        waitFor("no cool-down", () -> num(slot(0), "cooldown") == 0);
        press('1');
        waitFor("the last potion is used", () -> slot(0) == null);
        set(p, "hp", 10);
        press('1');
        Thread.sleep(300);
        assertTrue("nothing used", num(p, "hp") <= 11);
        set(p, "hp", num(p, "maxHp"));
    }

    @Test
    public void job06LeftSoftOpensTheCommandMenuAndFreezesTheWorld() throws Exception {
        // A cooldown set to 20 must still read 20 after 300 ms with the menu open, and fall once
        // it closes.
        Object potion = slot(1);
        set(potion, "cooldown", (short) 20);
        press(LEFT_SOFT);
        Object menu = topWidget();
        assertEquals("ListMenu", menu.getClass().getSimpleName());
        assertEquals(9, num(menu, "itemCount"));
        press(DOWN);
        assertEquals(1, num(menu, "selectedIndex"));
        press(UP);
        press(UP);
        // From row 1, two up presses pass row 0 and wrap to the last of nine rows.
        assertEquals("wraps", 8, num(menu, "selectedIndex"));
        Thread.sleep(300);
        assertEquals("frozen", 20, num(potion, "cooldown"));
        press(RIGHT_SOFT);
        assertNull(topWidget());
        waitFor("the world runs again", () -> num(slot(1), "cooldown") < 20);
    }

    @Test
    public void job07StatusPageShowsTheHerosValues() throws Exception {
        Object p = player();
        set(p, "hp", 97);
        // hp was set to 97 beforehand, so the status page must show that exact number.
        menuRow(1);
        assertEquals(0, num(topWidget(), "selected"));
        String t = texts();
        // Each label and value must be among the drawn strings. mp, defense, maxAttack and
        // critChance are read from the hero at the time of the check.
        for (String v : new String[] {"生命", "97", "怒气", "" + get(p, "mp"), "防御", "" + get(p, "defense"), "攻击",
                "" + get(p, "maxAttack"), "暴击", "" + get(p, "critChance")}) {
            assertTrue(v + " in " + t, t.contains(v));
        }
    }

    @Test
    public void job08ItemsListUseInfoAndDiscard() throws Exception {
        call(type(GD), "addItem", 7, 0); // a 攻击石, as a kill in the stage drops one (StageTest); job09 spends it
        set(player(), "mp", 1);
        set(slot(1), "cooldown", (short) 0);
        // mp 1 and cooldown 0 were set just before, so using the 聚气丹 shows up as mp rising above
        // 1.
        menuRow(2);
        assertEquals(1, num(topWidget(), "selected"));
        String t = texts();
        assertTrue(t, t.contains("聚气丹x") && t.contains("攻击石"));
        press(FIRE);
        press(FIRE);
        waitFor("use restores MP", () -> num(player(), "mp") > 1);
        menuRow(2);
        // Fire, Down, Fire reaches the item's info text, and two right soft presses then go back
        // to the list.
        press(FIRE);
        press(DOWN);
        press(FIRE);
        assertTrue("info", texts().contains("恢复30%怒气"));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        // Kept before discarding, so the test can check the same object is gone from the bag.
        Object item = call(topWidget(), "getSelection");
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertFalse("discarded", bag().contains(item));
        assertTrue("says so", texts().contains("物品已丢弃。"));
    }

    @Test
    public void job09EnhanceSpendsAStone() throws Exception {
        Object p = player();
        int attack = num(p, "maxAttack");
        menuRow(3);
        assertEquals(2, num(topWidget(), "selected"));
        assertTrue(texts().contains("[可强化]攻击+0"));
        press(FIRE);
        press(FIRE);
        assertNull("the stone is spent", stone());
        // The first upgrade entry goes from 0 to 1, and the page's 攻击+0 becomes 攻击+1.
        assertEquals(1, ((short[]) stat(GD, "statUpgrades"))[0]);
        assertTrue("attack rose", num(p, "maxAttack") > attack);
        assertEquals("the first upgrade starts dialogue 62", (short) 62,
                get(((Vector<?>) get(scene(), "dialogQueue")).get(0), "dialogueNumber"));
        // Fire is pressed on each poll until the dialogue queue is empty, so the dialogue advances
        // through all its lines.
        waitFor("the dialogue ends", () -> {
            press(FIRE);
            return ((Vector<?>) get(scene(), "dialogQueue")).isEmpty();
        });
        press(RIGHT_SOFT);
        menuRow(3);
        assertTrue(texts().contains("攻击+1"));
        press(FIRE);
        press(FIRE);
        // With no stone left, the same two presses only bring up the no-stone message.
        assertTrue(texts().contains("没有攻击石，无法强化！"));
    }

    @Test
    public void job10SkillsPageShowsFiveSkillsAndTheirDescriptions() throws Exception {
        // Row 5 opens the page whose selected index is 4.
        menuRow(5);
        Object page = topWidget();
        assertEquals(4, num(page, "selected"));
        int[] rgb = frame();
        for (int i = 0; i < 5; i++) {
            // Starting at y=15, each of the five skill rows is 50 pixels below the last. Each row
            // must hold the icon colour and some white text.
            assertTrue("skill icon " + i, anyIn(rgb, 0x40A040, 0, 15 + i * 50, W, 36));
            assertTrue("required level " + i, anyIn(rgb, 0xFFFFFF, 0, 15 + i * 50, W, 14));
        }
        press(DOWN);
        press(FIRE);
        assertTrue(texts().contains("乾坤圈："));
    }

    @Test
    public void job11MusicRowTurnsTheSoundOnAndOff() throws Exception {
        menuRow(7);
        assertTrue(texts().contains("是否开启音乐?"));
        press(LEFT_SOFT);
        // Left soft answers yes and clears debugMode, and the command menu, type 1, stays on top
        // afterwards.
        assertEquals("on", false, stat("unnamed.GameUtil", "debugMode"));
        assertEquals("back in the command menu", 1, num(topWidget(), "type"));
        press(RIGHT_SOFT);
        menuRow(7);
        press(RIGHT_SOFT);
        assertEquals("off", true, stat("unnamed.GameUtil", "debugMode"));
        assertEquals(1, num(topWidget(), "type"));
    }

    @Test
    public void job12MainMenuRowConfirmsAndLeavesTheGame() throws Exception {
        // Row 9, the last, asks whether to go straight back to the main menu.
        menuRow(9);
        assertTrue(texts().contains("确定直接返回主菜单"));
        // Keeps the bottom widget of the dialog stack, the command menu, to check that the tap
        // reaches it.
        Object menu = call(get(scene(), "dialog.items"), "elementAt", 0);
        display().pointerPressed(120, 88); // the command menu's first row, above the prompt's box (y 118..181)
        display().pointerReleased(120, 88);
        waitFor("the menu below the prompt takes the tap", () -> num(menu, "selectedIndex") == 0);
        // Confirming releases the game, so world and itemBags read null afterwards.
        press(LEFT_SOFT);
        waitFor("the main menu", () -> menuState() == 4);
        assertNull("the game is released", stat(GS, "world"));
        assertNull(stat(GD, "itemBags"));
    }

    @Test
    public void job13SpriteRowsDrawFillsImagesDigitsAndVariants() throws Exception {
        // Rows 200 to 202 are replaced for this job and put back in finally, so later uses of
        // imageInfo see the original rows.
        short[][] info = (short[][]) stat(GD, "imageInfo");
        short[][] old = {info[200], info[201], info[202]};
        info[200] = new short[]{0xFF, 0, 4, 4, 0, 0}; // solid red 4x4
        info[201] = new short[]{0, 0xFF, 4, 70, -1, 0xFF}; // blue fill, no image: a tall digit strip
        info[202] = new short[]{0, 0, 4, 4, 10, 0}; // image /s/10.png
        ((java.util.Hashtable<Object, Object>) stat(GD, "imageCache")).put("/s/10.png",
                java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/uc/1.png")));
        // Row 202's image is served from the cache, which was just filled with the bytes of a
        // resource file.
        try {
            Image image = Image.createImage(W, H);
            Graphics g = image.getGraphics();
            Class<?> gu = type("unnamed.GraphicsUtil"), gd = type(GD);
            // Row 200 drawn at 10, 10 covers pixels 10 to 13, so pixel 11, 11 must be red.
            // drawImageFull on an empty ImageSlot must not throw.
            call(gu, "drawSprite", g, 200, 10, 10);
            call(gu, "drawNumber", g, true, 5, 201, 100, 100, 30, 7, true);
            call(gu, "drawImageFull", g, type("unnamed.ImageSlot").newInstance(), 0, 0, (byte) 0);
            int[] rgb = new int[W * H];
            image.getRGB(rgb, 0, W, 0, 0, W, H);
            // Unlike frame(), getRGB here keeps alpha, so the expected colours carry 0xFF in the
            // top byte.
            assertEquals("a solid row is drawn", 0xFFFF0000, rgb[11 * W + 11]);
            assertTrue("digits of a tall strip", anyIn(rgb, 0xFF0000FF, 100, 50, 30, 57));
            // The image for row 202 must be 4 pixels wide, the row's third value.
            assertEquals("an image row", 4, call(call(gd, "getImage", (short) 202, false), "getWidth"));
            assertNotNull("an image variant", get(call(gd, "loadImage", (short) 1, (short) 0, 1), "image"));
        } finally {
            info[200] = old[0];
            info[201] = old[1];
            info[202] = old[2];
        }
    }
}
