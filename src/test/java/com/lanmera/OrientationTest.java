/*
 * Starts the emulator on a resizable 360x640 screen. After three seconds the menu must still be in
 * splash state 99, and the canvas width must read 360.
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job: on a 360-pixel-wide screen only "请将屏幕横放" is drawn. */
public class OrientationTest {
    @Test
    public void a360PixelWideScreenShowsOnlyTheRotateMessage() throws Exception {
        start("--resizableDevice", "360", "640");
        Thread.sleep(3000);
        assertEquals("the splash never counts down", 99, menuState());
        assertEquals(360, stat("com.lanmera.GameCanvas", "canvasWidth"));
    }
}
