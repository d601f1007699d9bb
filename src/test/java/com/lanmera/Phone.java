package com.lanmera;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's Headless phone (240x320) and reaches the running
 * game's classes through the MIDlet's own class loader.
 */
final class Phone {
    /**
     * Key codes sent to the display; navigation and soft keys are negative.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by start(); type(), stat() and call() on game classes need it, so start must run first.
     */
    private static ClassLoader game;

    private Phone() {
    }

    /** Starts the MIDlet with extra MicroEmulator options and waits until it runs. */
    static void start(String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("--device", "org/microemu/device/large/device.xml"));
        args.addAll(Arrays.asList(options));
        args.add("com.lanmera.MyMIDlet");
        Headless.main(args.toArray(new String[0]));
        waitFor("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("com.lanmera.MyMIDlet"));
        // Statics must be read on the classes the MIDlet loaded. The test's own loader would give
        // separate copies.
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the game and answers the music prompt with "off", then waits for the main menu. */
    static void startToMenu() throws Exception {
        start();
        // State 2 is the music prompt, right soft answers "off", and state 4 is the main menu.
        waitFor("the music prompt", () -> menuState() == 2);
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 4);
    }

    /** From the main menu, entry 0 (new game in the first empty slot), then waits for the hero in map 63. */
    static void newGame() throws Exception {
        press(FIRE);
        waitFor("the hero in map 63", () -> scene().getClass().getName().equals("com.lanmera.GameScreen")
                && stat("com.lanmera.GameScreen", "player") != null
                && ((Number) stat("com.lanmera.GameScreen", "world.mapIndex")).intValue() == 63
                && ((Number) get(scene(), "dialog.hud.states.0")).intValue() == 1); // painted: soft keys work
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int key) throws InterruptedException {
        hold(key, 30);
    }

    /** Holds a key down for the given time; returns once the phone's event thread has handled both key events. */
    static void hold(int key, long ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
        // callSerially runs after the key events already queued, so once the latch is released
        // both have been handled.
        CountDownLatch handled = new CountDownLatch(1);
        display().getDisplay().callSerially(handled::countDown);
        // The await result is ignored; after 5 s the method goes on regardless.
        handled.await(5, TimeUnit.SECONDS);
        // A fixed 150 ms more passes before the caller checks state.
        Thread.sleep(150);
    }

    static Object player() throws Exception {
        return stat("com.lanmera.GameScreen", "player");
    }

    static int num(Object target, String path) throws Exception {
        return ((Number) get(target, path)).intValue();
    }

    /** The scene shown now. */
    static Object scene() throws Exception {
        return get(stat("com.lanmera.GameCanvas", "instance"), "scene");
    }

    static int menuState() throws Exception {
        Object scene = scene();
        // Gives -1 while any other scene is shown, so menu-state waits can run during a game.
        return scene != null && scene.getClass().getName().equals("com.lanmera.MenuScreen")
                ? ((Number) get(scene, "state")).intValue() : -1;
    }

    /** The widget on top of the scene's dialog stack, or null. */
    static Object topWidget() throws Exception {
        Object dialog = get(scene(), "dialog");
        if (dialog == null) {
            return null;
        }
        Object items = get(dialog, "items");
        int n = (Integer) call(items, "size");
        // The stack is reached by reflection; the last element is the top.
        return n == 0 ? null : call(items, "elementAt", n - 1);
    }

    static Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game);
    }

    static Object stat(String className, String path) throws Exception {
        // Splits at the first dot only; for example, "world.mapIndex" reads the static world, then
        // its mapIndex.
        String[] names = path.split("\\.", 2);
        Field f = field(type(className), names[0]);
        Object value = f.get(null);
        return names.length == 1 ? value : get(value, names[1]);
    }

    /** Reads a dotted path of fields ("dialog.items"); a number step indexes an array. */
    static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) {
            if (target == null) {
                throw new AssertionError("null before ." + name + " in " + path);
            }
            // A digit step indexes an array; for example, "states.0" reads element 0. A null step
            // fails with the whole path.
            target = Character.isDigit(name.charAt(0)) ? Array.get(target, Integer.parseInt(name))
                    : field(target.getClass(), name).get(target);
        }
        return target;
    }

    static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field.
        Field f = field(target instanceof Class ? (Class<?>) target : target.getClass(), name);
        f.set(target instanceof Class ? null : target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matches by name and argument count only. The first match, searching from the
                // subclass upward, wins, so overloads of equal arity are not told apart.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // Exceptions thrown inside the method arrive wrapped in
                    // InvocationTargetException.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the superclasses so inherited private fields are found.
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Each wait is capped at 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
            } catch (Exception e) {
                // An exception from the condition counts as not yet true; the last one is reported
                // on timeout.
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what + (last == null ? "" : ": " + last));
    }
}
