/*
 * Drives the game's MIDlet in MicroEmulator with key presses and reflective reads and writes to
 * check the four save slots: saving from the command menu or a save point, continuing after a
 * restart, deleting, and starting a new game when every slot is full. Record stores are
 * file-backed under a temporary user.home that is set once for the class. Before each test the
 * store directory is wiped and the MIDlet is booted to the main menu. After each test the MIDlet
 * is destroyed, so no test sees another's saves. The menu helpers assume the screen the previous
 * key press left open, so their calls must keep their order.
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs of the four save slots: save, save point, continue, delete, new game with all slots full. */
public class SaveSlotTest {
    /**
     * Temporary directory used as user.home; every store written by every test in the class lives
     * below it.
     */
    private static File home;

    /**
     * Runs before any MIDlet starts, so the emulator's file store resolves to the temporary
     * directory and not to a real home.
     */
    @BeforeClass
    public static void privateHome() throws Exception {
        home = Files.createTempDirectory("saves").toFile();
        System.setProperty("user.home", home.getPath()); // MicroEmulator's file RMS: <user.home>/.microemulator
    }

    @AfterClass
    public static void removeHome() {
        delete(home);
    }

    @Before
    public void emptyStores() throws Exception {
        // The store directory is deleted before boot, so the MIDlet reads no records left by the
        // previous test and all four slots start empty.
        delete(new File(home, ".microemulator"));
        boot();
    }

    /** Closes the MIDlet as the phone does: destroyApp, then the MIDlet is gone (a restart loads its classes anew). */
    @After
    public void quit() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
        // Waits until the current MIDlet is no longer the game's class, so a following start does
        // not overlap the old instance.
        waitFor("the MIDlet ends", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.lanmera.MyMIDlet"));
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory; listFiles returns
     * null for a plain file or a missing path, which the loop guard treats as no children.
     */
    private static void delete(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet on file-backed record stores and goes to the main menu (sound off). */
    private static void boot() throws Exception {
        start("--rms", "file");
        waitFor("the music prompt", () -> menuState() == 2);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 4);
    }

    private void restart() throws Exception {
        quit();
        boot();
    }

    /** Waits for the game's first frame: its soft keys work once the HUD is drawn. */
    private static void waitForGame() throws Exception {
        // The scene check comes first, so the player and the HUD path are read only once
        // GameScreen is the scene.
        waitFor("the game", () -> scene().getClass().getSimpleName().equals("GameScreen") && player() != null
                && ((Number) get(scene(), "dialog.hud.states.0")).intValue() == 1);
    }

    /**
     * Every test that needs a running game enters it through this call.
     */
    private static void play() throws Exception {
        newGame();
    }

    /** In game: command menu row 9 (main menu), confirmed with the left soft key. */
    private static void toMainMenu() throws Exception {
        // Opens the command menu, moves to the main-menu row and picks it; the second left soft
        // key confirms the prompt that follows.
        press(LEFT_SOFT);
        press(UP);
        press(FIRE);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> menuState() == 4);
    }

    /** Main menu entry 1 (continue): the slot list 9001. */
    private static void openSlotList() throws Exception {
        press(RIGHT);
        press(FIRE);
        // The assertion stops the test at once if the list did not open, rather than letting later
        // presses land on another screen.
        assertEquals("SaveSlotScreen 9001", top());
    }

    /** With the command menu open: row 6 (save), slot `slot`, Fire; waits for the save to end. */
    private static void pickSave(int slot) throws Exception {
        // Five Down presses from the first row reach row 6, the save row.
        down(5);
        press(FIRE);
        assertEquals("SaveSlotScreen 9005", top());
        // Slot 0 is the list's first row, so slot n needs n Down presses; for example, pickSave(2)
        // presses Down twice.
        down(slot);
        press(FIRE);
        // The wait ends only when the save is no longer busy and no widget is open, so the next
        // key press reaches the game and not a closing dialog.
        waitFor("the save", () -> !(Boolean) stat("com.lanmera.GameScreen", "busy") && "none".equals(top()));
    }

    private static void down(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
    }

    private static String top() throws Exception {
        Object w = topWidget();
        // Renders the top widget as its class name and type, such as "SaveSlotScreen 9001", or as
        // "none" when no widget is open; the tests compare these strings.
        return w == null ? "none" : w.getClass().getSimpleName() + " " + get(w, "type");
    }

    private static String[][] slots() throws Exception {
        // One row per slot; the tests read column 0 as the map name and column 1 as the level
        // text.
        return (String[][]) stat("unnamed.SaveManager", "saveSlots");
    }

    private static String empty() throws Exception {
        // A slot whose map column equals info text 126 counts as empty in every assertion below.
        return (String) call(type("unnamed.GameData"), "getInfoText", 126);
    }

    private static int saveSlot() throws Exception {
        return ((Number) stat("com.lanmera.GameScreen", "saveSlot")).intValue();
    }

    /** What a save keeps besides HP/MP: map, level, exp, skills, bag with counts, upgrades, flags, quests. */
    private static String state() throws Exception {
        Object p = player();
        // HP and MP are left out because the first frame after loading regenerates them; the
        // continue test checks those two separately.
        StringBuilder b = new StringBuilder(stat("com.lanmera.GameScreen", "world.mapIndex") + " Lv" + get(p, "level")
                + " exp" + get(p, "experience") + " skills");
        for (Object e : (Iterable<?>) get(p, "skills")) {
            b.append(' ').append(get(e, "active"));
        }
        // Only bag 0 is compared; each entry adds "item", its id, "x" and its count.
        for (Object e : (Iterable<?>) stat("unnamed.GameData", "itemBags.0")) {
            b.append(" item").append(get(e, "itemId")).append('x').append(get(e, "count"));
        }
        b.append(" up").append(Arrays.toString((short[]) stat("unnamed.GameData", "statUpgrades")));
        b.append(" flags").append(Arrays.toString((short[]) stat("unnamed.GameData", "enabledIds.1")));
        for (Object q : (Iterable<?>) stat("unnamed.GameData", "quests")) {
            b.append(" quest").append(get(q, "id"));
        }
        return b.toString();
    }

    @Test
    public void recordsUnderAPathKeyOrEmptyAreStoredAndReadBack() throws Exception {
        Class<?> u = type("unnamed.GameUtil");
        call(u, "saveRecord", "/p/1.dat", new byte[] {1, 2});
        // A key that contains slashes must still name a readable record, and an empty UTF-8 value
        // must still produce a record.
        assertArrayEquals("a key with '/'", new byte[] {1, 2}, (byte[]) call(u, "readRecord", "/p/1.dat"));
        call(u, "saveUtf8Record", "empty", "");
        assertNotNull("an empty value", call(u, "readRecord", "empty"));
    }

    @Test
    public void saveFromTheCommandMenu() throws Exception {
        play();
        press(LEFT_SOFT);
        pickSave(1);
        // Slot 1 holds the first save at level 1.
        assertEquals("the map name", "陈塘关", slots()[1][0]);
        assertEquals("Lv1", slots()[1][1]);
        set(player(), "level", (short) 5);
        press(LEFT_SOFT);
        pickSave(1);
        // loadSlotSummary rereads the summaries from the store, so the Lv5 check proves that the
        // second save reached the store and not only the table in memory.
        call(type("unnamed.SaveManager"), "loadSlotSummary");
        assertEquals("the store holds the new save", "Lv5", slots()[1][1]);
    }

    @Test
    public void savePointPromptAndSilentSave() throws Exception {
        play();
        call(player(), "setX", 28); // under the save-point tile (col 2, row 3) of map 63
        call(player(), "setY", 30);
        // The key is held until the prompt appears, so the save point sees Up while the hero
        // stands under it.
        display().keyPressed(UP);
        waitFor("the save prompt", () -> "SaveSlotScreen 9003".equals(top()));
        display().keyReleased(UP);
        press(RIGHT_SOFT);
        assertEquals("the right soft key dismisses", "none", top());
        call(type("unnamed.SaveManager"), "loadSlotSummary");
        // After the dismissal slot 0 still shows the empty-slot text.
        assertEquals("nothing saved", empty(), slots()[0][0]);
        // Script command 20001 brings the prompt back, and this time it is confirmed with Fire.
        call(scene(), "runScriptCommand", 20001);
        press(FIRE);
        waitFor("the save", () -> "none".equals(top()));
        // A fresh game's current slot is 0.
        assertEquals("Fire saves to the current slot", "陈塘关", slots()[0][0]);
        set(player(), "level", (short) 7);
        call(scene(), "queueScript", new short[] {0, 2}); // script 2: command 30
        // The silent save opens no widget and writes level 7 to slot 0 without any key press.
        waitFor("the silent save", () -> "Lv7".equals(slots()[0][1]));
        assertEquals("none", top());
    }

    @Test
    public void continueLoadsTheSavedGameAfterARestart() throws Exception {
        play();
        press(LEFT_SOFT); // the game stands still (no regeneration) while the command menu is open
        Object p = player();
        set(p, "level", (short) 2);
        // Experience, HP and MP are set after reset, so they are the values the save must hold.
        call(p, "reset");
        set(p, "experience", 60);
        set(p, "hp", 40);
        set(p, "mp", 7);
        set(call(get(p, "skills"), "elementAt", 4), "active", false);
        call(type("unnamed.GameData"), "addItem", 7, 0);
        call(type("unnamed.GameData"), "addItem", 3, 0);
        ((short[]) stat("unnamed.GameData", "statUpgrades"))[1] = 3;
        ((short[][]) stat("unnamed.GameData", "enabledIds"))[1] = new short[] {5};
        // Adds quest 1, built by UnitStats.load, so the quest list in the snapshot is not empty.
        call(stat("unnamed.GameData", "quests"), "addElement", call(type("unnamed.UnitStats"), "load", (short) 1));
        // The snapshot is taken just before saving, so it holds exactly what goes to slot 2.
        String saved = state();
        pickSave(2);
        restart();
        openSlotList();
        assertEquals("slot 0 is empty", empty(), slots()[0][0]);
        // Slot 2 is two rows below the list's first row.
        down(2);
        press(FIRE);
        assertEquals("an occupied slot opens the 2-row menu", "ListMenu 5", top());
        press(FIRE);
        waitForGame();
        // Waits for lastActTime so that exactly one regeneration step has run; for example, HP 40
        // is expected to become 40 + hpRegen.
        waitFor("the first frame", () -> (Long) get(player(), "lastActTime") != 0);
        assertEquals(saved, state());
        assertEquals("HP with one regeneration", 40 + (Short) get(player(), "hpRegen"), get(player(), "hp"));
        assertEquals("MP with one regeneration", 7 + (Short) get(player(), "mpRegen"), get(player(), "mp"));
        // Continuing keeps slot 2 as the slot the game saves to.
        assertEquals(2, saveSlot());
    }

    @Test
    public void deleteEmptiesTheSlotForGood() throws Exception {
        play();
        // Writes slot 1 directly through SaveManager, without going through the menus.
        call(type("unnamed.SaveManager"), "saveGame", scene(), (byte) 1);
        toMainMenu();
        openSlotList();
        // Slot 1 is picked, its menu's second row is chosen, and Fire confirms the choice.
        down(1);
        press(FIRE);
        down(1);
        press(FIRE);
        assertEquals("back in the slot list", "SaveSlotScreen 9001", top());
        assertEquals("empty at once", empty(), slots()[1][0]);
        // After the restart the store is read anew, so a slot that is still empty shows that the
        // record was removed from the store.
        restart();
        openSlotList();
        assertEquals("still empty", empty(), slots()[1][0]);
    }

    @Test
    public void newGameWithAllSlotsFullAsksThenTakesTheDeletedSlot() throws Exception {
        play();
        // Fills slots 0 to 3, so no slot is free.
        for (int i = 0; i < 4; i++) {
            call(type("unnamed.SaveManager"), "saveGame", scene(), (byte) i);
        }
        toMainMenu();
        // Fire on the main menu's current entry opens a notice instead of a game.
        press(FIRE);
        String text = String.valueOf(call(get(topWidget(), "content.lines"), "toString"));
        assertTrue(text, text.contains("存档位已满")); // info text 195
        // Accepting the notice opens the slot list.
        press(LEFT_SOFT);
        assertEquals("SaveSlotScreen 9001", top());
        // Slot 2 is opened and the second row of its menu deletes it; the right soft key then
        // leaves the list.
        down(2);
        press(FIRE);
        down(1);
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals("the main menu", "none", top());
        play();
        // The new game takes slot 2, the one just freed.
        assertEquals(2, saveSlot());
    }

    @Test
    public void aShortScreenListsOnlyTheSlotsThatFit() throws Exception {
        // Ends the MIDlet booted by @Before and starts a new one on a 240x160 screen.
        quit();
        start("--rms", "file", "--resizableDevice", "240", "160");
        waitFor("the music prompt", () -> menuState() == 2);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 4);
        openSlotList();
        Object list = topWidget();
        // The panel must fit inside the view height and therefore list fewer than four slots.
        assertTrue("panel height " + get(list, "boxHeight"), num(list, "boxHeight") <= (Short) stat("com.lanmera.GameCanvas",
                "viewHeight") && num(list, "slotCount") < 4);
        call(list, "onPointerPressed", num(list, "boxX") + 20, num(list, "boxY") - 2); // touches the top edge
        // A tap just above the panel's top edge still selects the first row.
        assertEquals(0, num(list, "selectedIndex"));
    }

    @Test
    public void continueOnAnEmptySlotStartsANewGameThere() throws Exception {
        // In a fresh store slot 3 is empty, so Continue starts a new game there.
        openSlotList();
        down(3);
        press(FIRE);
        waitForGame();
        // The new game begins in map 63.
        assertEquals(63, ((Number) stat("com.lanmera.GameScreen", "world.mapIndex")).intValue());
        assertEquals(3, saveSlot());
        call(scene(), "queueScript", new short[] {0, 2});
        // The silent-save script writes to slot 3, the slot the game was started in.
        waitFor("the silent save in slot 3", () -> "陈塘关".equals(slots()[3][0]));
    }
}
