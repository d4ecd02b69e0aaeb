/*
 * Drives the game end to end in headless MicroEmulator by calling the canvas's keyPressed and
 * keyReleased and reading its fields by reflection. Tests run in name order on one shared running
 * game, so each starts where the last left off: title menu, new game, an event, a shop, a save,
 * loading that save, a battle, a gear shop, the world map, the purchase prompt and finally exit.
 * Each test waits on the game's state fields rather than fixed delays. The per-test timeout covers
 * these waits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Plays the game in headless MicroEmulator through the canvas's key handlers, job by job. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest {
    static Class<?> game;
    static Object canvas;

    @Rule
    public Timeout limit = Timeout.seconds(120);

    @BeforeClass
    public static void start() throws Exception {
        // The emulator runs on its own thread so this method can keep polling; the record store is
        // kept in memory, so each run starts without saves.
        new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "guangMing"})).start();
        while (MIDletBridge.getCurrentMIDlet() == null) {
            Thread.sleep(100);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        // The first call runs while canvas is still null, which works only because "instance" is a
        // static field.
        while ((canvas = get("instance")) == null) {
            Thread.sleep(100);
        }
        // Setup is done once state 14 is reached, so the first test starts from there.
        waitFor(14);
    }

    static Object get(String field) throws Exception {
        return game.getField(field).get(canvas);
    }

    /**
     * Reads a private field of the GameMenuScreen object held in the canvas's menuScreen.
     */
    static Object menu(String field) throws Exception {
        java.lang.reflect.Field f = game.getClassLoader().loadClass("GameMenuScreen").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(get("menuScreen"));
    }

    static int[] hero() throws Exception {
        return unitField("actors", 0, "state");
    }

    static int[] unitField(String units, int i, String field) throws Exception {
        Object unit = Array.get(get(units), i);
        return (int[]) unit.getClass().getField(field).get(unit);
    }

    static byte[] bag() throws Exception {
        // Classes are loaded through the MIDlet's class loader, so these are the fields the
        // running game uses.
        return (byte[]) game.getClassLoader().loadClass("Unit").getField("itemCounts").get(null);
    }

    static void key(int... keys) throws Exception {
        for (int k : keys) {
            game.getMethod("keyPressed", int.class).invoke(canvas, k);
            Thread.sleep(150);
            // The key is held until the canvas clears pendingKey, nextState becomes 2, or about a
            // second passes. After that comes the release and a pause before the next key.
            for (int i = 0; i < 20 && !get("nextState").equals(2) && !get("pendingKey").equals(0); i++) {
                Thread.sleep(50);
            }
            game.getMethod("keyReleased", int.class).invoke(canvas, k);
            Thread.sleep(250);
        }
    }

    /** Walks the hero along one axis of his position (2: x, 3: y) until he reaches the target or passes it. */
    static void walk(int axis, int target) throws Exception {
        // With the hero already on the target, step is 0 and no key is sent. Example: y 88 towards
        // 136 gives step 1, so -2 is pressed until y reaches 136 or more. Both guards are re-read
        // each time.
        int step = Integer.signum(target - hero()[axis]);
        for (int i = 0; i < 40 && step * (target - hero()[axis]) > 0; i++) {
            key(axis == 2 ? (step > 0 ? -4 : -3) : (step > 0 ? -2 : -1));
        }
    }

    static void waitFor(int state) throws Exception {
        waitFor("nextState", state);
    }

    static void waitFor(String field, int value) throws Exception {
        // Polls for up to 30 seconds, then asserts, so a wrong state fails with the value actually
        // reached.
        for (int i = 0; i < 300 && !get(field).equals(value); i++) {
            Thread.sleep(100);
        }
        assertEquals(value, get(field));
    }

    @Test
    public void a_titleMenuHelpAndAbout() throws Exception {
        key(-5);
        waitFor(9);
        key(-4, -4, -5);
        waitFor(15);
        key(-7);
        waitFor(9);
        key(-4, -4, -4, -5);
        waitFor(16);
        key(-7);
        waitFor(9);
    }

    @Test
    public void b_newGameStartsOnTheMapAndWalks() throws Exception {
        key(-3, -3, -3, -5);
        waitFor(11);
        key(-5);
        for (int i = 0; i < 40 && !get("nextState").equals(2); i++) {
            key(-5);
        }
        // The new game puts the hero at y 88, and one -1 must lower it.
        assertEquals(88, hero()[3]);
        key(-1);
        assertTrue(hero()[3] < 88);
    }

    @Test
    public void c_eventShowsItsTalkThenGivesTheFind() throws Exception {
        // Presses -1 while on the map, up to 12 times, until some event takes the game out of
        // state 2.
        for (int i = 0; i < 12 && get("nextState").equals(2); i++) {
            key(-1);
        }
        waitFor(3);
        key(-5);
        waitFor(13);
        key(-5);
        waitFor(2);
    }

    @Test
    public void d_shopSellsForGold() throws Exception {
        walk(3, 136);
        key(-2, -5);
        waitFor(3);
        key(-5);
        waitFor(17);
        key(-5);
        // Each -5 in the shop costs 100 gold, from 1400 to 1300.
        assertEquals(1400, get("gold"));
        key(-5);
        assertEquals(1300, get("gold"));
    }

    @Test
    public void e_gameMenuPagesSaveAndSound() throws Exception {
        key(-7);
        waitFor(2);
        key(-6);
        waitFor(10);
        // At level 12 the first spell is listed, and its progress is the level's, not the mastery's.
        int[] hero = unitField("actors", 0, "attributes");
        // The edited level must be put back at 1 before the save, so later tests play at the
        // normal level.
        hero[11] = 3;
        for (int page = 1; page <= 5; page++) {
            key(-5);
            assertEquals(page, menu("state"));
            if (page == 3) {
                assertTrue(((String[][]) menu("viewItems"))[6][0].endsWith("*3/6"));
            }
            key(-7, -2);
        }
        hero[11] = 1;
        // Ten of item 0 finish task 0, which the save keeps.
        bag()[0] = 10;
        key(-5, -5);
        assertEquals(6, menu("state"));
        // A save record longer than one byte shows that slot 0 was written.
        assertTrue(((byte[][]) menu("saveRecords"))[0].length > 1);
        key(-7, -2, -5, -3, -5);
        assertEquals(false, menu("soundOn"));
        key(-4, -5);
        assertEquals(true, menu("soundOn"));
        key(-2, -5);
        waitFor(9);
    }

    @Test
    public void f_continueLoadsTheSave() throws Exception {
        // The position is copied before loading, since loading overwrites the hero's state array.
        int[] saved = hero().clone();
        key(-4, -5);
        waitFor(18);
        key(-5);
        waitFor(2);
        // The gold spent in the first shop test must survive the save and load.
        assertEquals(1300, get("gold"));
        assertEquals((byte) 1, ((byte[]) menu("taskDone"))[0]);
        assertEquals(saved[2], hero()[2]);
        assertEquals(saved[3], hero()[3]);
    }

    static void turn() throws Exception {
        waitFor("battleMode", 1);
    }

    /** Waits for the hero's turn, moves the battle menu's cursor to the command and chooses it. */
    static void command(int n) throws Exception {
        turn();
        Object menu = game.getField("battleMenu").get(null);
        // Moves the cursor at most six times. If n is not reached by then, the current command is
        // chosen anyway.
        for (int i = 0; i < 6 && !menu.getClass().getField("selected").get(menu).equals(n); i++) {
            key(-4);
        }
        key(-5);
    }

    @Test
    public void g_battleCommands() throws Exception {
        walk(3, 88);
        walk(2, 40);
        key(-5, -5, -5);
        waitFor(8);
        turn();
        int[] enemy = unitField("enemies", 0, "attributes");
        int[] hero = unitField("actors", 0, "attributes");
        // Both sides outlast every command and the plain attack cannot be dodged.
        hero[0] = 9999;
        enemy[0] = 9999;
        enemy[7] = 0;
        command(1);
        turn();
        assertTrue(enemy[0] < 9999);
        command(4);
        // Command 4 leaves -3 in the hero's state[1].
        assertEquals(-3, hero()[1]);
        byte[] items = bag();
        int count = items[0];
        command(3);
        key(-5, -5);
        assertEquals(count - 1, items[0]);
        command(5);
        assertEquals(8, get("battleMode"));
        key(-7);
        assertEquals(1, get("battleMode"));
        command(2);
        assertEquals(9, get("battleMode"));
        turn();
        int mp = hero[2];
        int experience = hero[9];
        int level = hero[11];
        int hp = enemy[0];
        command(6);
        key(-5, -5);
        // Waits up to ten seconds for the spell to hit, or for the turn to come back.
        for (int i = 0; i < 100 && !get("battleMode").equals(1) && enemy[0] == hp; i++) {
            Thread.sleep(100);
        }
        assertTrue(hero[2] < mp && enemy[0] < hp);
        // With the enemy on 1 HP, attacking until the map returns ends the battle.
        enemy[0] = 1;
        for (int i = 0; i < 200 && !get("nextState").equals(2); i++) {
            if (get("battleMode").equals(1)) {
                command(1);
            } else {
                key(-5);
            }
        }
        // Either value may rise, because levelling up resets experience to 0, as UnitRulesTest
        // shows.
        assertTrue(hero[9] > experience || hero[11] > level);
    }

    @Test
    public void ga_gearShopSellsWhatTheHeroEquips() throws Exception {
        int gold = (Integer) get("gold");
        walk(3, 136);
        walk(2, 24);
        key(-2, -5);
        waitFor(3);
        key(-5);
        waitFor(17);
        key(-5);
        // One buy costs 400 gold, counted from the gold left by earlier tests.
        assertEquals(gold - 400, get("gold"));
        key(-7);
        waitFor(2);
        key(-6);
        waitFor(10);
        key(-2, -5, -5);
        Object hero = Array.get(get("actors"), 0);
        assertEquals(7, hero.getClass().getField("weaponId").get(hero));
        // Equipping item 7 takes it out of the bag and sets it as weaponId.
        assertEquals((byte) 0, bag()[7]);
        key(-7, -7);
        waitFor(2);
    }

    @Test
    public void h_worldMapTravelAndFleeingItsEnemies() throws Exception {
        walk(3, 120);
        walk(2, 152);
        // Up to ten -2 presses leave stage 1 for stage 6.
        for (int i = 0; i < 10 && get("stageNumber").equals(1); i++) {
            key(-2);
        }
        assertEquals(6, get("stageNumber"));
        Object roamer = ((java.util.Vector) game.getField("roamingEnemies").get(null)).elementAt(0);
        int[] at = (int[]) roamer.getClass().getField("state").get(roamer);
        // Closes on the first roaming enemy along its larger axis distance until touching it
        // starts a battle.
        for (int i = 0; i < 60 && !get("nextState").equals(8); i++) {
            int dx = at[2] - hero()[2];
            int dy = at[3] - hero()[3];
            key(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? -4 : -3) : (dy > 0 ? -2 : -1));
        }
        assertEquals(255, get("battleId"));
        turn();
        unitField("actors", 0, "attributes")[0] = 9999;
        key(-4);
        for (int i = 0; i < 40 && !get("nextState").equals(2); i++) {
            key(-5);
        }
        assertEquals(2, get("nextState"));
    }

    @Test
    public void i_purchasePromptStaysUnpaid() throws Exception {
        // Nothing in the game enters the purchase prompt yet, so the test opens it.
        game.getField("nextState").set(null, 30);
        key(-5);
        waitFor(9);
        String[] stores = javax.microedition.rms.RecordStore.listRecordStores();
        // The prompt must return to state 9 without having created the "dramedata" store.
        assertTrue(!java.util.Arrays.asList(stores).contains("dramedata"));
    }

    @Test
    public void j_exitFromTheMainMenuEndsTheMidlet() throws Exception {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        key(-4, -4, -4, -4, -5);
        Thread.sleep(1000);
        // After exit, the canvas's loop flag is false and the emulator no longer holds the same
        // MIDlet.
        assertEquals(false, get("running"));
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
