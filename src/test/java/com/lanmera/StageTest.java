/*
 * Plays the stage's maps 2 and 3, reached from map 63, in one game that is started once for the
 * whole class. The tests set game state reflectively, then check travel, combat, AI rules, skills,
 * drops and level-ups, the stage result, death and loading. Because the tests share one game, each
 * first warps to the map it needs, and freshStage enters map 2 from map 63 so that map 2 has its
 * enemies. Setup that changes several fields runs inside frozen, which pauses GameCanvas. rolls
 * fixes the game's random source, and tests set it back to random afterwards. Shared tables that a
 * test changes are restored in finally blocks or in a closing frozen step.
 */
package com.lanmera;

import static com.lanmera.Phone.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs of the stage (maps 2 and 3): travel, combat, skills, loot and level-up, the stage result, death, load. */
public class StageTest {
    private static final String GS = "com.lanmera.GameScreen";

    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu();
        newGame();
    }

    /**
     * Like Runnable but allowed to throw, so setup lambdas can call the reflective helpers
     * directly.
     */
    private interface Step {
        void run() throws Exception;
    }

    /** Runs setup with the game loop stopped, so the loop never sees half-made changes. */
    private static void frozen(Step setup) throws Exception {
        set(type("com.lanmera.GameCanvas"), "paused", true);
        // The pause gives a frame that is already running time to finish, so the setup does not
        // overlap it.
        Thread.sleep(200);
        try {
            // The finally block unpauses even when the setup throws, so a failed test does not
            // leave the game loop stopped for the tests after it.
            setup.run();
        } finally {
            set(type("com.lanmera.GameCanvas"), "paused", false);
        }
    }

    private static int map() throws Exception {
        return ((Number) stat(GS, "world.mapIndex")).intValue();
    }

    private static int state() throws Exception {
        return num(scene(), "state");
    }

    private static void place(Object unit, int x, int y) throws Exception {
        set(get(unit, "sprite"), "x", (short) x);
        set(get(unit, "sprite"), "y", (short) y);
    }

    /** Travels the way a script warp does (nextMapInfo), then waits for play in that map. */
    private static void warp(int to) throws Exception {
        // Sets only the target map, the third entry; the other entries are -1, as in a script
        // warp.
        frozen(() -> set(type(GS), "nextMapInfo", new short[]{-1, -1, (short) to, -1}));
        // Waits for the new map, for state 0 (play) and for nextMapInfo to be consumed, so the
        // next step acts in the map that was entered.
        waitFor("map " + to, () -> map() == to && state() == 0 && stat(GS, "nextMapInfo") == null);
    }

    /** The stage's first map with its enemies, entered from the hub. */
    private static void freshStage() throws Exception {
        // Entering map 2 from map 63 starts the chain anew; warping between 2 and 3 alone keeps a
        // cleared map empty, as the door test shows.
        warp(63);
        warp(2);
    }

    private static List<Object> enemies() throws Exception {
        List<Object> out = new ArrayList<>();
        for (Object u : (Vector<?>) stat(GS, "world.actors")) {
            // A unit counts as a living enemy when its kind is 3, dead is 0 and team is not 0.
            if (num(u, "kind") == 3 && num(u, "dead") == 0 && num(u, "team") != 0) {
                out.add(u);
            }
        }
        return out;
    }

    private static void kill(Object unit) throws Exception {
        // Damage equal to the current HP, credited to the hero, makes the kill go through the same
        // damage path as a hit, drops and experience included.
        call(unit, "takeDamage", num(unit, "hp"), 0, player());
    }

    private static String message() throws Exception {
        Object m = stat("com.lanmera.BaseScreen", "message");
        // Returns an empty string when no message is shown, so the contains checks fail instead of
        // throwing.
        return m == null ? "" : String.valueOf(get(m, "lines"));
    }

    private static void clearMessage() throws Exception {
        set(type("com.lanmera.BaseScreen"), "message", null);
        set(type("com.lanmera.BaseScreen"), "messageStart", 0L);
    }

    /** The hero at (100, 100) facing right, one enemy close in front, the others far away. */
    private static Object faceEnemy(Object foe) throws Exception {
        Object p = player();
        place(p, 100, 100);
        set(get(p, "sprite"), "direction", (byte) 0);
        // The chosen foe goes to (130, 108) in front of the hero; the others stack at x 380 from y
        // 30 in steps of 60, so the second of them stands at y 90.
        int far = 0;
        for (Object e : enemies()) {
            place(e, e == foe ? 130 : 380, e == foe ? 108 : 30 + 60 * far++);
        }
        return p;
    }

    @Test
    public void doorsRefuseWhileEnemiesLiveThenLeadOnThroughTheChain() throws Exception {
        warp(63);
        Object p = player();
        // loadProgress is set to 100 first, so a later value below 100 proves that a loading
        // screen began.
        frozen(() -> {
            place(p, 400, 150);
            set(type("unnamed.GameUtil"), "loadProgress", (byte) 100);
        });
        display().keyPressed(RIGHT);
        // The labels read state 10 and above as the fade-out and state 100 and above as the
        // fade-in.
        waitFor("the fade-out", () -> state() >= 10);
        display().keyReleased(RIGHT);
        waitFor("the fade-in in map 2", () -> map() == 2 && state() >= 100);
        waitFor("play", () -> state() == 0);
        assertTrue("loading screen for a new chain", ((Number) stat("unnamed.GameUtil", "loadProgress")).intValue() < 100);
        // mapSlot {0, 1} reads as box 1 of 2 of the chain.
        assertArrayEquals("box 1 of 2", new byte[]{0, 1}, (byte[]) stat(GS, "mapSlot"));
        // Arrival puts the hero at the spawn, x 40.
        assertEquals("at the spawn", 40, num(p, "sprite.x"));
        frozen(() -> {
            place(p, 400, 90);
            clearMessage();
            set(type("unnamed.GameUtil"), "loadProgress", (byte) 100);
        });
        // Walks right into the door while enemies still live; the map must stay 2 and show a
        // message.
        hold(RIGHT, 800);
        assertEquals("the door refuses", 2, map());
        assertTrue(message(), message().contains("还有敌人"));
        List<Object> foes = enemies();
        // Map 2 holds exactly two enemies.
        assertEquals(2, foes.size());
        frozen(() -> {
            for (Object e : foes) {
                kill(e);
            }
        });
        hold(RIGHT, 800);
        waitFor("map 3", () -> map() == 3 && state() == 0);
        // Moving on to map 3 inside the chain leaves loadProgress at 100.
        assertEquals("no loading screen inside a chain", 100, ((Number) stat("unnamed.GameUtil", "loadProgress")).intValue());
        assertArrayEquals("box 2 of 2", new byte[]{0, 2}, (byte[]) stat(GS, "mapSlot"));
        warp(2);
        // Coming back from map 3 keeps map 2 cleared.
        assertTrue("map 2 stays cleared", enemies().isEmpty());
    }

    @Test
    public void attacksHitAndEnemiesChaseHurtHealAndShoot() throws Exception {
        freshStage();
        Object a = enemies().get(0), b = enemies().get(1);
        Object p = player();
        frozen(() -> {
            faceEnemy(a);
            place(b, 230, 108);
            set(p, "mp", 0);
            set(p, "hp", num(p, "maxHp"));
            set(p, "minAttack", num(p, "maxAttack")); // a fixed attack value
            set(type("unnamed.ComboPanel"), "comboCount", 0);
        });
        press(FIRE);
        // The checks here treat 200 as the enemy's full HP.
        waitFor("a hit", () -> num(a, "hp") < 200);
        int dealt = 200 - num(a, "hp");
        boolean shown = false;
        for (int d : (int[]) get(a, "hitQueue")) {
            // Compares the low eight decimal digits of each queued entry with the damage dealt;
            // for example, 100000035 matches a hit of 35.
            shown |= d % 100000000 == dealt;
        }
        assertTrue("damage " + dealt + " queued for display", shown);
        assertTrue("combo", ((Number) stat("unnamed.ComboPanel", "comboCount")).intValue() >= 1);
        assertTrue("+3 MP on the wave's first hit (+1 regeneration)", num(p, "mp") == 3 || num(p, "mp") == 4);
        waitFor("the enemy hurts the hero", () -> get(a, "foe") == p && num(p, "hp") < num(p, "maxHp"));
        waitFor("the other one chases him", () -> get(b, "foe") == p && num(b, "sprite.x") < 200);
        frozen(() -> {
            kill(a); // the loop's rule check (GameScreen.ruleTimer, shared by the enemies) then always falls on b
            set(b, "hp", 60);
            rolls(0); // the rule's 30 % roll succeeds
        });
        waitFor("the wounded enemy heals itself (AI rule, skill 9)", () -> num(b, "hp") > 60);
        // Restores a random source before the map changes.
        rolls(-1);
        warp(3);
        Object archer = enemies().get(1);
        // Sprite 602 marks the archer.
        assertEquals(602, num(archer, "spriteId"));
        frozen(() -> {
            kill(enemies().get(0));
            place(p, 100, 100);
            place(archer, 200, 108);
            set(p, "hp", num(p, "maxHp"));
            // A 1-point hit by the hero comes just before the archer starts shooting.
            call(archer, "takeDamage", 1, 0, p);
        });
        waitFor("an arrow", () -> stat(GS, "projectiles") != null && !((Vector<?>) stat(GS, "projectiles")).isEmpty());
        waitFor("the arrow hits", () -> num(p, "hp") < num(p, "maxHp"));
        frozen(() -> {
            // Edits a copy and sets it back, so the array the archer held is not changed in place.
            short[] shot = ((short[]) get(archer, "eventFrames")).clone();
            shot[11] = 1; // a second shot at tick 3 carries the archer's pending effect
            shot[12] = 3;
            set(archer, "eventFrames", shot);
            set(archer, "pendingEffect", (short) 7);
        });
        // Only a projectile that carries effect 7 ends the wait, which proves that the extra shot
        // took the archer's pending effect.
        waitFor("the effect shot", () -> {
            for (Object shot : (Vector<?>) stat(GS, "projectiles")) {
                if (num(shot, "pendingEffect") == 7) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void aComboFrameCanGrantTheLastRewardSkill() throws Exception {
        freshStage();
        Object a = enemies().get(0);
        Object p = player();
        short[][] skills = (short[][]) stat("unnamed.GameData", "skillTable");
        short[] hit = ((short[][]) stat("unnamed.GameData", "extraTable"))[1];
        frozen(() -> {
            faceEnemy(a);
            hit[0] = 11001; // the first hit grants skill 2 or 3 (skillChances row 0, 100 % each)
            ((short[][]) stat("unnamed.GameData", "skillChances"))[0] = new short[]{1, 100, 2, 100};
            skills[2][8] = 0; // skill 3 without cool-down
            set(p, "mp", 50);
            rolls(1); // the second of the two
        });
        press(FIRE);
        // 50 MP minus skill 3's 25 MP leaves under 30 MP even after regeneration.
        waitFor("skill 3 cast, 25 MP", () -> num(p, "mp") < 30);
        // Puts back the random source, hit[0] and skill 3's cool-down of 8, because later tests
        // read the same tables.
        frozen(() -> {
            rolls(-1);
            hit[0] = 1;
            skills[2][8] = 8;
        });
    }

    @Test
    public void hitRulesWeighTheDamageAndTheMana() throws Exception {
        freshStage();
        Object a = enemies().get(0);
        Object p = player();
        // The rule set at index 0 is swapped out for this test and put back in the finally block.
        Vector<Object> rules = (Vector<Object>) stat("unnamed.EventQueue", "items");
        // The first rule set and the enemy's skill 9 are kept before the swap.
        Object camp1 = rules.elementAt(0), heal = call(get(a, "skills"), "elementAt", 0); // skill 9
        frozen(() -> {
            faceEnemy(a);
            set(p, "level", (short) 1);
            call(p, "reset");
            set(p, "critChance", (short) 0); // no critical hit
            set(p, "critCounter", (byte) 0);
            set(a, "mp", num(a, "maxMp"));
            set(heal, "cooldown", 0);
            // on a hit, cast skill 9 when MP is below 50 % (not so: full) or the hit is over 1 % of max HP
            rules.setElementAt(new short[][]{{6, 50, 1, 0, 100, 1, 0, 1, 9, -1, -1},
                    {10, 1, 1, 0, 100, 1, 0, 1, 9, -1, -1}}, 0);
        });
        try {
            press(FIRE);
            // A cool-down above 0 on skill 9 shows that the damage rule cast it.
            waitFor("the hit's rule casts", () -> num(heal, "cooldown") > 0);
            // An empty row 1 of the enemy's skill table means the MP rule never fired.
            assertEquals("the MP rule stays off", 0, ((short[][]) get(a, "skillTable"))[1].length);
        } finally {
            // Restores the original rule set even when an assertion fails.
            rules.setElementAt(camp1, 0);
        }
    }

    @Test
    public void aiCasterWalksUpToAFarTargetThenChargesTheSkill() throws Exception {
        freshStage();
        Object a = enemies().get(0);
        short[] heal = ((short[][]) stat("unnamed.GameData", "skillTable"))[5];
        frozen(() -> {
            faceEnemy(a);
            place(a, 380, 108); // level with the hero, far to the right
            heal[13] = 100;     // skill 9 (row 5) charges before it goes off
            set(call(get(a, "skills"), "elementAt", 0), "cooldown", 0);
            call(a, "addPending", (Object) new int[]{1, 9, 6, 0}); // a rule's action: skill 9 on the weakest foe
        });
        try {
            // aiState 4 with x below 375 shows that the caster moved toward the hero before
            // casting.
            waitFor("it walks up first", () -> num(a, "aiState") == 4 && num(a, "sprite.x") < 375);
            // Moving the caster beside the hero lets it start charging.
            frozen(() -> place(a, 102, 108));
            // While the charge runs, the unit is stored as pendingItemUser; the next line shortens
            // the remaining time to 2.
            waitFor("then charges (row 5's time)", () -> stat("unnamed.Unit", "pendingItemUser") == a);
            set(type("unnamed.Unit"), "pendingItemTime", 2L);
            waitFor("and casts skill 9 when the charge ends", () -> num(call(get(a, "skills"), "elementAt", 0), "cooldown") > 0);
        } finally {
            // Resets the charge time and the shared pending-item fields, so no charge leaks into
            // later tests.
            heal[13] = -1;
            set(type("unnamed.Unit"), "pendingItem", null);
            set(type("unnamed.Unit"), "pendingItemUser", null);
            set(type("unnamed.Unit"), "pendingItemTime", 0L);
        }
    }

    private static Object skill(int slot) throws Exception {
        // Slot n of the hero's skill list, 0 to 4.
        return call(get(player(), "skills"), "elementAt", slot);
    }

    @Test
    public void skillKeysCastTheFiveSkills() throws Exception {
        freshStage();
        Object a = enemies().get(0);
        Object p = player();
        frozen(() -> {
            faceEnemy(a);
            call(scene(), "runExtendedCommand", (Object) new short[]{0, 90});  // skills 2-5 not learned yet
            set(skill(0), "cooldown", 0);
            set(p, "mp", 5);
            clearMessage();
        });
        // Key '7' is bar slot 0, skill 1.
        press('7');
        assertTrue("short of MP: " + message(), message().contains("怒气不足"));
        frozen(() -> set(p, "mp", 50));
        press('7');
        // Skill 1 takes the enemy from 200 to exactly 180 HP, a 20-point hit.
        waitFor("skill 1 hits", () -> num(a, "hp") == 180);
        // The 52 allows 2 MP of regeneration: 50 - 10 + 2 = 42.
        assertTrue("MP spent", num(p, "mp") <= 52 - 10);
        assertTrue("cool-down on the bar", num(skill(0), "cooldown") > 0);
        // The hero's frame dropping below 7 marks the end of the cast.
        waitFor("the cast ends", () -> num(get(p, "sprite"), "currentFrame") < 7);
        frozen(() -> clearMessage());
        press('7');
        assertTrue("cooling down: " + message(), message().contains("冷却"));
        frozen(() -> set(skill(1), "cooldown", 0));
        press('9');
        // An unlearned skill costs no MP and starts no cool-down.
        assertTrue("skill 2 not learned: nothing cast", num(p, "mp") >= 40 && num(skill(1), "cooldown") == 0);
        frozen(() -> {
            for (int s = 0; s < 5; s++) {
                set(skill(s), "active", true);
                set(skill(s), "cooldown", 0);
            }
        });
        // Keys, bar slots and MP costs line up by index; for example '*' casts slot 2 for 25 MP.
        int[] keys = {'7', '9', '*', '0', '#'}, slots = {0, 1, 2, 3, 4}, cost = {10, 15, 25, 35, 50};
        for (int k = 0; k < 5; k++) {
            int slot = slots[k];
            waitFor("the hero can cast", () -> num(get(p, "sprite"), "currentFrame") < 7);
            frozen(() -> set(p, "mp", 50));
            press(keys[k]);
            waitFor("skill " + (slot + 1) + " cast", () -> num(skill(slot), "cooldown") > 0);
            assertTrue("its MP spent", num(p, "mp") <= 52 - cost[k]);
        }
        waitFor("the hero can cast", () -> num(get(p, "sprite"), "currentFrame") < 7);
        frozen(() -> {
            set(skill(4), "cooldown", 0);
            set(p, "mp", 50);
        });
        // The bar's slots start at x 126 and lie 23 px apart, so 126 + 4 * 23 + 5 = 223 taps
        // inside slot 4.
        display().pointerPressed(126 + 4 * 23 + 5, 300);
        display().pointerReleased(126 + 4 * 23 + 5, 300);
        waitFor("a tap on the bar's fifth slot casts skill 5", () -> num(skill(4), "cooldown") > 0);
    }

    @Test
    public void aCastTicksOncePerFrameAndAKnockedBackHeroIsDrawn() throws Exception {
        freshStage();
        Object p = player();
        Class<?> unit = type("unnamed.Unit");
        Object offsets = get(p, "frameOffsets");
        // The scene is painted into an off-screen 240x320 image that is read back below.
        Image image = Image.createImage(240, 320);
        int[] rgb = new int[240 * 320];
        frozen(() -> {
            faceEnemy(enemies().get(0));
            call(get(p, "sprite"), "applyFrameDefault", (short) 5, 0); // knocked back, no frame offsets
            set(p, "frameOffsets", null);
            set(unit, "pendingItem", skill(0));
            set(unit, "pendingItemUser", p);
            set(unit, "pendingItemTime", 10L);
            call(scene(), "paint", image.getGraphics());
            // One paint lowers the shared charge time by exactly one, from 10 to 9, however many
            // units are drawn.
            assertEquals("one tick for a frame of several units", 9L, stat("unnamed.Unit", "pendingItemTime"));
            set(unit, "pendingItem", null);
            set(unit, "pendingItemUser", null);
            set(unit, "pendingItemTime", 0L);
            set(p, "frameOffsets", offsets);
        });
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        boolean drawn = false;
        for (int c : rgb) {
            // The alpha byte is masked off before each pixel is compared with 0xE04030.
            drawn |= (c & 0xFFFFFF) == 0xE04030;
        }
        assertTrue("the hero is drawn", drawn);
    }

    /**
     * Returns 0 when bag 0 holds no entry with that id.
     */
    private static int count(int item) throws Exception {
        for (Object slot : (Vector<?>) stat("unnamed.GameData", "itemBags.0")) {
            if (num(slot, "itemId") == item) {
                return num(slot, "count");
            }
        }
        return 0;
    }

    /** Every random number the game draws is r (a drop roll of 0..100 then picks the drop that holds r); -1 = random again. */
    private static void rolls(int r) throws Exception {
        set(type("unnamed.GameUtil"), "random", r < 0 ? new Random() : new Random() {
            @Override
            public int nextInt() {
                return r;
            }
        });
    }

    private static boolean lootOnTheGround() throws Exception {
        for (Object u : (Vector<?>) stat(GS, "world.actors")) {
            // Units of kind 10 are treated as loot lying on the ground.
            if (num(u, "kind") == 10) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void killsGiveExperienceLevelsSkillsAndLootToPickUp() throws Exception {
        freshStage();
        Object a = enemies().get(0), b = enemies().get(1);
        Object p = player();
        frozen(() -> {
            faceEnemy(a);
            call(scene(), "runExtendedCommand", (Object) new short[]{0, 90});
            set(p, "level", (short) 9);
            call(p, "reset");
            set(p, "experience", 895);
            set(a, "hp", 1);
            clearMessage();
            rolls(0); // a grunt's drop: roll 0..39 = a HP potion on the ground
        });
        int potions = count(3) + count(4);
        press(FIRE);
        waitFor("level 10", () -> num(p, "level") == 10);
        // The kill lifts the hero from level 9 with 895 experience to level 10 with 5 left over.
        assertEquals("experience left over", 5, num(p, "experience"));
        // The tier table's row 9 is level 10, and column 6 holds its max HP.
        assertEquals("level 10 stats", ((short[][][]) stat("unnamed.GameData", "tiers"))[0][9][6], num(p, "maxHp"));
        assertTrue("skill 3 learned at level 10", (Boolean) get(skill(2), "active"));
        waitFor("the skill-3 text", () -> message().contains("领悟了新的群攻技能"));
        waitFor("a potion on the ground", StageTest::lootOnTheGround);
        frozen(() -> {
            rolls(-1);
            set(p, "hp", 100);
        });
        hold(RIGHT, 600);
        waitFor("picked up", () -> !lootOnTheGround());
        // Walking over the potion adds at least 30 % of max HP to the 100 HP set before.
        assertTrue("used where it lies: +30 % HP", num(p, "hp") >= 100 + num(p, "maxHp") * 30 / 100);
        assertEquals("not put in the bag", potions, count(3) + count(4));
        frozen(() -> {
            call(type("unnamed.GameData"), "addItem", 7, 0);
            set(call(type("unnamed.GameData"), "getItem", 7), "count", 9);
            set(p, "level", (short) 30);
            set(p, "experience", 0);
            clearMessage();
            rolls(75); // roll 70..100 = a 攻击石, straight into the bag
            kill(b);
        });
        // At level 30 the kill adds no experience.
        assertEquals("cap 30", 0, num(p, "experience"));
        waitFor("the 10th stone in the bag, and its text", () -> count(7) == 10 && message().contains("强化石已有10个"));
        rolls(-1);
        assertFalse("nothing on the ground", lootOnTheGround());
    }

    /** Clears map 3 of the stage and waits for its script's StageResult. */
    private static Object clearLastMap() throws Exception {
        warp(3);
        frozen(() -> {
            for (Object e : enemies()) {
                kill(e);
            }
        });
        // Widget type 30001 is the stage result.
        waitFor("the stage result", () -> topWidget() != null && num(topWidget(), "type") == 30001);
        return topWidget();
    }

    @Test
    public void stageResultShowsTheScoreAndRetryRestartsTheChain() throws Exception {
        freshStage();
        frozen(() -> {
            set(type("unnamed.ComboPanel"), "maxCombo", 30);
            set(type(GS), "gemCount", 2);
        });
        Object result = clearLastMap();
        assertEquals("东海", get(result, "stageName"));
        assertEquals(30, num(result, "maxCombo"));
        assertEquals("elixirs", 2, num(result, "gemCount"));
        int time = num(result, "clearTime");
        assertTrue(time > 0);
        // Score 15 minus time * 4 / 100 plus the gem count, never below 0; for example, a time of
        // 50 gives 15 - 2 + 2 = 15.
        assertEquals("score", Math.max(0, 15 - time * 4 / 100 + 2), num(result, "score"));
        press(LEFT_SOFT);
        waitFor("再次挑战: the chain's first map", () -> map() == 2 && state() == 0 && topWidget() == null);
        // Retrying restarts the chain in map 2 with both enemies alive.
        assertEquals("its enemies are back", 2, enemies().size());
        clearLastMap();
        press(RIGHT_SOFT);
        waitFor("closed", () -> topWidget() == null);
        // Closing the second result with the right soft key leaves the hero in map 3.
        assertEquals(3, map());
    }

    @Test
    public void deathOffersReviveInAStageAndLoadOrMenuOutside() throws Exception {
        freshStage();
        Object p = player();
        frozen(() -> kill(p));
        waitFor("ListMenu 4", () -> topWidget() != null && num(topWidget(), "type") == 4);
        // Inside the stage, death menu 4 lists items 1126 and 1108.
        assertArrayEquals(new short[]{1126, 1108}, (short[]) get(topWidget(), "itemIds"));
        press(FIRE);
        assertTrue("the confirm dialog", String.valueOf(get(topWidget(), "content.lines")).contains("是否原地复活"));
        frozen(() -> place(p, 300, 100));
        press(LEFT_SOFT);
        // Reviving puts the hero at the chain's start, map 2 at x 40, with full HP and MP.
        waitFor("revived at the chain's start", () -> map() == 2 && state() == 0 && topWidget() == null
                && num(p, "dead") == 0 && num(p, "sprite.x") == 40);
        assertEquals(num(p, "maxHp"), num(p, "hp"));
        assertEquals(num(p, "maxMp"), num(p, "mp"));
        warp(63);
        frozen(() -> clearMessage());
        // Action 1107 sent in map 63 is refused with a message.
        call(get(scene(), "dialog.input"), "handleAction", 1107, null);
        assertTrue(message(), message().contains("此处不能复活，请读取存档。"));
        frozen(() -> kill(p));
        waitFor("ListMenu 6", () -> topWidget() != null && num(topWidget(), "type") == 6);
        assertArrayEquals(new short[]{1108, 1011}, (short[]) get(topWidget(), "itemIds"));
        // Outside the stage, death menu 6 has two rows, items 1108 and 1011.
        assertEquals("two rows", 2, num(topWidget(), "itemCount"));
        press(DOWN);
        press(FIRE);
        waitFor("the main menu", () -> menuState() == 4);
        // Starts a new game, so tests after this one have a running game.
        newGame();
    }

    @Test
    public void loadFromTheDeathMenuReplacesTheGame() throws Exception {
        warp(63);
        Object p = player();
        frozen(() -> {
            set(p, "level", (short) 3);
            call(p, "reset");
            set(p, "hp", 77);
            set(type(GS), "saveSlot", (byte) 0);
            // Saves to slot 0 with level 3 and 77 HP before the hero dies.
            call(type(GS), "startSave");
        });
        waitFor("saved", () -> !(Boolean) stat(GS, "busy"));
        frozen(() -> kill(p));
        waitFor("ListMenu 6", () -> topWidget() != null && num(topWidget(), "type") == 6);
        press(FIRE);
        assertEquals("the load list", 9004, num(topWidget(), "type"));
        press(FIRE);
        // The wait ends when a new player object exists and loadState is back to 0.
        waitFor("the saved game", () -> player() != p && ((Number) stat(GS, "loadState")).intValue() == 0);
        Object q = player();
        assertEquals(63, map());
        assertEquals(3, num(q, "level"));
        // The loaded HP is 77 plus at most 4 from regeneration.
        assertTrue("saved HP (plus regeneration)", num(q, "hp") >= 77 && num(q, "hp") < 82);
        assertEquals(0, num(q, "dead"));
        assertNull(topWidget());
    }
}
