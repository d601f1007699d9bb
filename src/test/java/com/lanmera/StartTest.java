package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs: start (splash, music prompt) and the intro ending in the loading screen and the main menu. */
public class StartTest {
    @Test
    public void splashThenMusicPromptThenIntroThenMenu() throws Exception {
        start();
        // Wait for the splash (state 99) first, so its picture check below comes before the music
        // prompt (state 2) is reached.
        waitFor("the splash", () -> menuState() == 99);
        waitFor("the music prompt", () -> menuState() == 2);
        assertNotNull("splash picture /uc/2.png", get(scene(), "pageImages.1.image"));
        press(FIRE);
        assertEquals("Fire turns the sound on", false, stat("unnamed.GameUtil", "debugMode"));
        Object music = get(call(stat("com.lanmera.BaseScreen", "sounds"), "elementAt", 0), "player");
        assertNotNull("the menu music /mu/2.mid opens", music);
        assertEquals("and plays", 400, call(music, "getState"));
        assertEquals("the intro plays", 0, menuState());
        set(scene(), "firstTime", false); // holds InitThread back: state 3 is otherwise too short to see for sure
        waitFor("the loading screen", () -> menuState() == 3 && (Boolean) get(scene(), "loading.painted"));
        assertNotNull("a loading tip", get(scene(), "loading.currentTip"));
        set(scene(), "firstTime", true);
        waitFor("the main menu", () -> menuState() == 4);
    }
}
