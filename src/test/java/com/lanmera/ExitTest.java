/*
 * Walks the exit path. Right soft on the main menu opens confirm page 101, and a second right soft
 * returns to the menu. The test then opens page 101 again and goes on to the more-games page,
 * where right soft ends the game.
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: exit through the confirm page and the more-games page. */
public class ExitTest {
    @Test
    public void exitConfirmsThenEndsTheMidlet() throws Exception {
        startToMenu();
        press(RIGHT_SOFT);
        assertEquals("confirm page", 101, menuState());
        press(RIGHT_SOFT);
        assertEquals("right soft goes back", 4, menuState());
        // Reopens the confirm page, whose left soft leads to more-games page 102.
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        assertEquals("more-games page", 102, menuState());
        press(RIGHT_SOFT);
        waitFor("the MIDlet ends", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.lanmera.MyMIDlet"));
    }
}
