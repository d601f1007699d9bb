/*
 * Drives the running game through its story scripts by putting the hero on trigger tiles, pressing
 * keys and polling game fields until the expected state shows. The class setup reaches the menu
 * and starts one game. Tests then run in name order, j1 to j8. Before each test, the hub setup
 * starts a new game if the main menu is showing, travels to map 63, waits until no script, dialog
 * or top widget is left over, and puts the hero on tile (3,19). The small helpers read the
 * pending-action vector, the dialog queue, NPC lookups and per-script enabled flags, which the
 * tests treat as "finished".
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs of the scripts and story: NPCs and triggers, dialogue, cut-scene, quests, world map, prompt, banners, ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    /**
     * Class name used for the static field reads and calls on the game screen.
     */
    private static final String GS = "com.lanmera.GameScreen";

    /**
     * Runs once for the whole class, so every test starts inside a game, not at the menu.
     */
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
        newGame();
    }

    /** Back in map 63 with no script running, the hero on a plain tile of the story corner. */
    @Before
    public void inHub() throws Exception {
        // The ending test finishes on the main menu (state 4), so a new game is needed before
        // travelling again.
        if (menuState() == 4) {
            newGame();
        }
        travel(63);
        // Leftover actions, dialogs or widgets from the previous test would otherwise swallow key
        // presses or fire scripts in the next one.
        waitFor("no script", () -> pending() == 0 && dialogs() == 0 && topWidget() == null);
        // A tile with no trigger; tests step back here so that a trigger tile is not entered
        // again.
        standOn(3, 19);
    }

    /** Setup: the game's own map change (as a door or script sets it). */
    private static void travel(int map) throws Exception {
        // Waits for scene state 0, play, before asking for a map change.
        waitFor("play", () -> ((Number) get(scene(), "state")).intValue() == 0);
        // Only a different map is requested. Index 2 of the array carries the target map and the
        // other entries are -1.
        if (((Number) stat(GS, "world.mapIndex")).intValue() != map) {
            set(type(GS), "nextMapInfo", new short[] {-1, -1, (short) map, -1});
            // Waits for both the new index and a return to play state, so the map is fully
            // entered.
            waitFor("map " + map, () -> ((Number) stat(GS, "world.mapIndex")).intValue() == map
                    && ((Number) get(scene(), "state")).intValue() == 0);
        }
    }

    /**
     * Converts a tile to sprite pixels: x = 16·col − 4, y = 16·row − 32, so tile (3,19) gives (44,
     * 272).
     */
    private static void standOn(int col, int row) throws Exception {
        place(16 * col - 4, 16 * row - 32);
    }

    /**
     * Writes the sprite coordinates as shorts directly, with no walking.
     */
    private static void place(int x, int y) throws Exception {
        set(get(player(), "sprite"), "x", (short) x);
        set(get(player(), "sprite"), "y", (short) y);
    }

    /**
     * A non-zero size means a script still has actions queued.
     */
    private static int pending() throws Exception {
        return ((Vector<?>) stat(GS, "pendingActions")).size();
    }

    private static int dialogs() throws Exception {
        return ((Vector<?>) get(scene(), "dialogQueue")).size();
    }

    private static Object npc(int id) throws Exception {
        return call(type(GS), "findCharacter", id);
    }

    /**
     * The game's enabled flag for a script number, read here as "the script has finished".
     */
    private static boolean finished(int script) throws Exception {
        return (Boolean) call(type("unnamed.GameData"), "isEnabled", script);
    }

    /**
     * Strips brackets, commas and spaces from the lines' string form, so ["守卫, 东海"] becomes
     * "守卫东海". A null panel yields "", so contains checks simply fail instead of throwing.
     */
    private static String text(Object panel) throws Exception {
        return panel == null ? "" : String.valueOf(get(panel, "lines")).replaceAll("[\\[\\], ]", "");
    }

    private static int x(Object unit) throws Exception {
        return (Short) get(unit, "sprite.x");
    }

    /** StagePlayScreen.isSpeechDone: the page is shown in full or 2 s went by; paint then draws arrow 168. */
    private static boolean arrow(Object talk) throws Exception {
        // The idle limit is 2000 / frameInterval frames; with a 50 ms interval that is 40 frames.
        return (Boolean) get(talk, "currentSpeech.content.finished")
                || (Byte) get(talk, "idleFrames") >= 2000 / (Integer) stat("com.lanmera.GameCanvas", "frameInterval");
    }

    @Test
    public void j1NpcSpeaksAndTriggerTilesRunTheirScripts() throws Exception {
        Object guard = npc(5121);
        // Kind 2 marks a non-player character.
        assertEquals("an NPC", (byte) 2, get(guard, "kind"));
        place(156, 300);
        waitFor("a speech bubble with one of its lines", () -> (Boolean) get(guard, "showBubble")
                && (text(get(guard, "bubble")).contains("守卫") || text(get(guard, "bubble")).contains("东海")));
        // A repeatable trigger. It must run, end, and start again while the hero stays on it, then
        // stop once he leaves.
        standOn(4, 18);
        waitFor("the repeatable script runs", () -> pending() > 0);
        waitFor("it ends", () -> pending() == 0);
        waitFor("and runs again while the hero stands there", () -> pending() > 0);
        standOn(3, 19);
        waitFor("it ends", () -> pending() == 0);
        // A repeatable script never gets its finished flag set.
        assertFalse(finished(31));
    }

    @Test
    public void j2DialogueTurnsPagesThenRunsItsCommands() throws Exception {
        standOn(2, 18);
        waitFor("the dialogue", () -> dialogs() == 1);
        // Steps off at once so the dialogue tile is not entered again while its pages are read.
        standOn(3, 19);
        Object talk = call(get(scene(), "dialogQueue"), "elementAt", 0);
        Object box = get(talk, "currentSpeech");
        assertEquals("left box", (short) 7025, get(box, "type"));
        assertNotNull("portrait 1", get(box, "decoration"));
        // Fire is pressed only once the arrow shows, once for each of the three pages.
        waitFor("the next arrow", () -> arrow(talk));
        press(FIRE);
        box = get(talk, "currentSpeech");
        assertEquals("right box", (short) 7028, get(box, "type"));
        assertNotNull("portrait 2", get(box, "decoration"));
        waitFor("the next arrow", () -> arrow(talk));
        press(FIRE);
        waitFor("the next arrow", () -> arrow(talk));
        press(FIRE);
        waitFor("the dialogue ends, then ! finishes script 30", () -> dialogs() == 0 && finished(30));
        assertEquals("* accepted quest 1", 1, ((Vector<?>) stat("unnamed.GameData", "quests")).size());
        assertEquals("^ opened the quest page", (short) 2234, get(topWidget(), "type"));
        // Closes the quest page. Stepping back on the tile and waiting 300 ms then shows the
        // script does not run a second time.
        press(RIGHT_SOFT);
        standOn(2, 18);
        Thread.sleep(300);
        assertEquals("the tile's script ran once", 0, dialogs());
    }

    @Test
    public void j3CutSceneMovesCameraAndActorsThenGivesControlBack() throws Exception {
        Object guard = npc(5121);
        int guardX = x(guard);
        standOn(6, 18);
        waitFor("the camera pans to the guard", () -> (Boolean) stat(GS, "world.scrolled")
                && (Integer) stat("unnamed.Camera", "cameraX") + (Integer) stat(GS, "world.offsetX") == 168 - 120);
        waitFor("the guard walks", () -> x(guard) > guardX);
        waitFor("the hero walks up to the guard", () -> x(player()) == guardX - 30);
        waitFor("control returns", () -> pending() == 0);
        assertFalse("the camera follows the hero again", (Boolean) stat(GS, "world.scrolled"));
        // Holds LEFT for 300 ms through raw key events; moving left of guardX − 30 proves that
        // input works again.
        display().keyPressed(LEFT);
        Thread.sleep(300);
        display().keyReleased(LEFT);
        assertTrue("the hero moves again", x(player()) < guardX - 30);
    }

    @Test
    public void j4QuestsAreAcceptedCompletedAndListed() throws Exception {
        // Tile (8,18) accepts the patrol quest and tile (10,18) completes it. Both results are
        // read from the shared message panel.
        standOn(8, 18);
        waitFor("accepted", () -> text(stat("com.lanmera.BaseScreen", "message")).contains("巡视陈塘关接受成功"));
        standOn(10, 18);
        waitFor("completed", () -> text(stat("com.lanmera.BaseScreen", "message")).contains("巡视陈塘关任务完成")
                && pending() == 0);
        Vector<?> quests = (Vector<?>) stat("unnamed.GameData", "quests");
        assertEquals((byte) 1, get(quests.lastElement(), "done"));
        standOn(3, 19);
        // Opens the menu; three DOWNs and FIRE choose its fourth entry, the quest page.
        press(LEFT_SOFT);
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        Object page = get(topWidget(), "questPage");
        assertSame("the quest page lists the quests", quests, get(page, "items"));
        // Moves to the last quest, the one just completed.
        for (int i = 1; i < quests.size(); i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals("its description", "在城中巡视一圈，看看有无妖怪。", text(get(topWidget(), "content")));
        // Three right-soft presses back out of the nested pages.
        for (int i = 0; i < 3; i++) {
            press(RIGHT_SOFT);
        }
    }

    @Test
    public void j5WorldMapTravelsToAnOpenNode() throws Exception {
        standOn(2, 20);
        waitFor("the world map", () -> topWidget() != null && ((Short) get(topWidget(), "type")) == 30000);
        assertTrue("script 43 ran after script 42", finished(42));
        Object map = topWidget();
        assertEquals("11 nodes", 11, ((short[][]) get(map, "nodeRects")).length);
        // The cursor's first node is closed, so FIRE only shows the refusal message.
        press(FIRE);
        assertTrue(text(stat("com.lanmera.BaseScreen", "message")).contains("不能去此地图"));
        int cursor = (Integer) get(map, "cursorX");
        // Eight presses move cursorX by 16, 2 pixels per press.
        for (int i = 0; i < 8; i++) {
            press(RIGHT);
        }
        assertEquals(cursor + 16, get(map, "cursorX"));
        press(FIRE);
        assertEquals("the route plays", (byte) 0, get(map, "state"));
        waitFor("map 50", () -> ((Number) stat(GS, "world.mapIndex")).intValue() == 50);
    }

    @Test
    public void j6PromptWaitsForItsKeyThenGoesOn() throws Exception {
        standOn(4, 20);
        waitFor("the prompt", () -> topWidget() != null && ((Short) get(topWidget(), "type")) == 9007);
        standOn(3, 19);
        Object prompt = topWidget();
        // LEFT then FIRE leaves the prompt open; the test expects only a second FIRE to close it.
        press(LEFT);
        press(FIRE);
        assertSame("one more Fire", prompt, topWidget());
        press(FIRE);
        assertNull(topWidget());
        // The command after the prompt adds floating text id 4 on the hero.
        waitFor("the follow-up command", () -> {
            Vector<?> texts = (Vector<?>) get(player(), "floatingTexts");
            return texts != null && !texts.isEmpty() && ((Short) get(texts.lastElement(), "textId")) == 4;
        });
    }

    @Test
    public void j7MarqueeThenStoryText() throws Exception {
        standOn(6, 20);
        // Mode 1 is the marquee; mode 0, checked next, is the scrolling story text.
        waitFor("the marquee", () -> get(scene(), "banner") != null && (Boolean) get(scene(), "banner.enabled")
                && (Byte) get(scene(), "banner.mode") == 1);
        assertEquals("三太子来了！", get(scene(), "banner.message"));
        waitFor("the story text", () -> (Boolean) get(scene(), "banner.enabled") && (Byte) get(scene(), "banner.mode") == 0
                && text(get(scene(), "banner.scroller")).startsWith("东海龙王"));
        waitFor("it scrolls away", () -> !(Boolean) get(scene(), "banner.enabled"));
        // Once the banner ends, the hero stands at the x of the map's first spawn point.
        waitFor("back at map 63's spawn", () -> ((Number) get(scene(), "state")).intValue() == 0
                && x(player()) == (Short) get(stat(GS, "world.map"), "spawnPoints.0.0"));
    }

    @Test
    public void j8EndingAfterTheBossDies() throws Exception {
        travel(50);
        Object boss = npc(6601);
        set(boss, "hp", 1);
        // Up to ten attacks, each from 20 px left of and 8 px above the boss. The loop stops as
        // soon as the dead flag is set.
        for (int i = 0; i < 10 && (Byte) get(boss, "dead") == 0; i++) {
            place(x(boss) - 20, (Short) get(boss, "sprite.y") - 8);
            press(FIRE);
        }
        waitFor("the boss dies and the map's script counts down", () -> (Byte) get(boss, "dead") != 0 && pending() > 0);
        waitFor("the ending", () -> topWidget() != null && ((Short) get(topWidget(), "type")) == 9006);
        // The ending screen ignores FIRE; right soft leaves it for the main menu, which the next
        // setup turns into a new game.
        press(FIRE);
        assertEquals("Fire does nothing", (short) 9006, get(topWidget(), "type"));
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 4);
    }
}
