/*
 * Starts the game once for the whole class and checks the main-menu entries by pressing keys and
 * reading the menu scene's fields through reflection. Each test must end on the plain main menu
 * with no widget open, which the After method waits for. This lets the tests run in any order.
 * Platform requests are observed through the emulator's message listener, which is registered
 * before the game starts.
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Jobs of the main menu: moving the selection, help, sound, more games, about, suspend and resume. */
public class MainMenuTest {
    /**
     * Filled from the emulator's message listener; the more-games test polls its text.
     */
    private static final List<String> messages = new ArrayList<>();

    @BeforeClass
    public static void startGame() throws Exception {
        Message.addListener((level, title, text, e) -> messages.add(title + " " + text));
        startToMenu();
        // The sound tests start from and restore this debugMode value of true.
        assertEquals("the right soft key turned the sound off", true, stat("unnamed.GameUtil", "debugMode"));
    }

    @After
    public void backInMenu() throws Exception {
        // Polls rather than asserts, because closing a page can take effect a little after the
        // last key press.
        waitFor("the main menu", () -> menuState() == 4 && topWidget() == null);
    }

    private static int selection() throws Exception {
        return ((Number) get(scene(), "selection")).intValue();
    }

    /**
     * Only ever presses right, relying on the wrap: going from 5 to 1 passes through 6 and 0.
     */
    private static void select(int entry) throws Exception {
        while (selection() != entry) {
            press(RIGHT);
        }
    }

    @Test
    public void leftAndRightMoveOverSevenEntriesAndWrap() throws Exception {
        select(0);
        // Left from entry 0 wraps to the last of seven entries, and the menu sprite's frame
        // follows the selection.
        press(LEFT);
        assertEquals(6, selection());
        assertEquals("the menu sprite shows the entry", (short) 6, get(scene(), "menuSprite.currentFrame"));
        press(RIGHT);
        assertEquals(0, selection());
        press(RIGHT);
        assertEquals(1, selection());
        assertEquals((short) 1, get(scene(), "menuSprite.currentFrame"));
    }

    @Test
    public void helpShowsTheHelpTextAndScrolls() throws Exception {
        select(2);
        press(FIRE);
        Object panel = topWidget();
        assertEquals((short) 7012, get(panel, "type"));
        String text = String.valueOf(call(get(panel, "content.lines"), "toString"));
        assertTrue(text, text.contains("方向键"));
        press(DOWN);
        press(DOWN);
        // Scrolling down moves the text up, so the offset turns negative, and two up presses
        // return it exactly to 0.
        assertTrue("down scrolls the text", (Integer) get(panel, "content.scrollOffset") < 0);
        press(UP);
        press(UP);
        assertEquals("up scrolls back", 0, get(panel, "content.scrollOffset"));
        press(RIGHT_SOFT);
    }

    @Test
    public void soundEntryAsksAgainAndSetsTheFlag() throws Exception {
        // On the sound prompt, left soft sets debugMode false and returns to the menu. Right soft
        // sets it back to true, which leaves the class's starting value for the other tests.
        select(3);
        press(FIRE);
        assertEquals(12, menuState());
        call(topWidget(), "onKey", 17, DOWN); // Down reaches the prompt's widget, which has no text panel
        press(LEFT_SOFT);
        assertEquals(false, stat("unnamed.GameUtil", "debugMode"));
        assertEquals(4, menuState());
        select(3);
        press(FIRE);
        press(RIGHT_SOFT);
        assertEquals(true, stat("unnamed.GameUtil", "debugMode"));
    }

    @Test
    public void moreGamesOpensTheGameUrl() throws Exception {
        select(4);
        press(FIRE);
        assertEquals(103, menuState());
        assertNotNull("page /uc/5.png", get(scene(), "pageImages.4.image"));
        // Left soft makes the platform request, which the emulator reports as a message, and the
        // menu returns to state 4.
        press(LEFT_SOFT);
        waitFor("the platform request", () -> messages.toString().contains("http://games.example/more"));
        assertEquals(4, menuState());
        select(4);
        press(FIRE);
        // Right soft leaves the page without a request, so the After check finds the menu.
        press(RIGHT_SOFT);
    }

    @Test
    public void aboutShowsVersionAndPublisher() throws Exception {
        select(5);
        press(FIRE);
        Object panel = topWidget();
        assertEquals((short) 7012, get(panel, "type"));
        String text = String.valueOf(call(get(panel, "content.lines"), "toString"));
        assertTrue(text, text.contains("版本:1.00.0") && text.contains("support@mail.example"));
        press(LEFT_SOFT);
    }

    @Test
    public void hiddenCanvasStopsUntilAKeyIsPressed() throws Exception {
        // Pausing sets the canvas's paused flag, and a frame counter unchanged over 500 ms shows
        // the loop stopped. A key press clears the flag, and the counter then rises again.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(true, stat("com.lanmera.GameCanvas", "paused"));
        int frames = (Integer) stat("com.lanmera.GameCanvas", "frameCount");
        Thread.sleep(500);
        assertEquals("the loop stops", frames, stat("com.lanmera.GameCanvas", "frameCount"));
        press(FIRE);
        assertEquals(false, stat("com.lanmera.GameCanvas", "paused"));
        waitFor("the loop runs again", () -> (Integer) stat("com.lanmera.GameCanvas", "frameCount") > frames);
    }
}
