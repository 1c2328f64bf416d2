/*
 * Drives the game through the Phone helper, which presses the emulated phone's buttons and reads
 * the game's fields. The first test enters a name, plays the six levels in order, and checks each
 * result against that level's high-score table, the running total, the totals table and a fresh
 * read of the saved tables. The second test plays five levels and then fails the fruit tree. The
 * third pauses a level in three ways and quits. Each helper ends where the next begins: startRun
 * at scene 20, startLevel in scene 8, and playLevel at the results tally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The full run: name entry, the six levels, the tables and the total; and pausing a level. */
public class FullRunTest {
    /** From the menu through name entry with a one-letter name. */
    private static void startRun(Phone phone) throws Exception {
        // The first menu row and then the first row of scene 4 reach name entry (scene 9). One
        // SELECT enters a letter, and the left soft key accepts the name, which leads to scene 20.
        phone.choose(0, 4);
        phone.choose(0, 9);
        phone.press("SELECT");
        phone.pressTo("SOFT1", 20);
    }

    /** From the description page of the level into its run. */
    private static void startLevel(Phone phone, int level) throws Exception {
        // Checking the level index as well as scene 7 keeps a description page that still shows
        // the previous level from passing the wait.
        phone.waitFor("the description of level " + level, 20000, () -> phone.scene() == 7 && phone.get("levelIndex") == level);
        phone.press("SELECT");
        phone.waitFor("level " + level, 10000, () -> phone.scene() == 8);
    }

    /**
     * Each level gets a play that ends its round: level 0 grabs on all 16 lines, level 1 taps
     * until the run phase ends, and level 2 aims with a single press at x 340. Level 4 catches no
     * fruit, and the others jump at x 300 at once.
     */
    private static void playLevel(Phone phone, int level) throws Exception {
        switch (level) {
            case 0:
                phone.grabClothes(16);
                break;
            case 1:
                phone.waitForRun();
                phone.runUntil("the catch", 20000, () -> phone.sceneId() != 2);
                break;
            case 2:
                phone.jump(340, false);
                break;
            case 4:
                phone.playSquash(0);
                break;
            default:
                phone.jump(300, true);
                break;
        }
        // Every case leaves the round over, so toResults can press SELECT and wait for the tally
        // (subState 3).
        phone.toResults();
    }

    @Test
    public void wholeRunEntersTheNameInTheTablesItsResultsQualifyForAndTheTotal() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.choose(0, 4);
        phone.choose(0, 9);
        phone.press("SOFT1");
        phone.press("RIGHT");
        phone.press("RIGHT");
        phone.press("SELECT");
        phone.press("LEFT");
        // These five SELECTs complete the five-letter name that the assert reads back.
        for (int i = 0; i < 5; i++) {
            phone.press("SELECT");
        }
        assertEquals("cbbbb", Phone.field(phone.game, "playerName"));
        // Three right soft key presses take the last three letters off and leave "cb", the name
        // the tables are checked for below. Scene 9 is still on screen afterwards.
        for (int i = 0; i < 3; i++) {
            phone.press("SOFT2");
        }
        assertEquals(9, phone.scene());
        phone.pressTo("SOFT1", 20);
        String name = "cb";
        phone.waitFor("the description", 20000, () -> phone.scene() == 7);
        // On the description page the first DOWN sets the scroll target to 320 and the second
        // moves the selection to item 4. Two UPs bring the target back to 0.
        phone.press("DOWN");
        assertEquals(320, phone.get("scrollTarget"));
        phone.press("DOWN");
        assertEquals(4, phone.get("selectedItem"));
        phone.press("UP");
        phone.press("UP");
        assertEquals(0, phone.get("scrollTarget"));
        // These are the table's own arrays, so the entries added during the run show up in them
        // without another read.
        Object table = Phone.field(phone.game, "levelTable");
        String[][] names = (String[][]) Phone.field(table, "names");
        int[][] scores = (int[][]) Phone.field(table, "scores");
        int qualified = 0;
        for (int level = 0; level <= 5; level++) {
            startLevel(phone, level);
            int total = phone.get("score");
            playLevel(phone, level);
            int rank = phone.get("rank");
            int reward = phone.get("reward");
            // Levels 0 and 1 store 300000 minus the reward, so a smaller reward is a larger stored
            // value: a reward of 900 is stored as 299100.
            int raw = level < 2 ? 300000 - reward : reward;
            if (rank != -1) {
                qualified++;
                // Names are stored padded to five characters, here "cb" plus three spaces.
                assertEquals(name + "   ", names[level][rank]);
                assertEquals(raw, scores[level][rank]);
                // Levels 0 and 1 add a gain worked out from the reward, clamped.
                int gain = level == 0 ? 120 - Math.max(600, Math.min(3600, reward)) / 30
                        : level == 1 ? (40 - Math.max(15, Math.min(120, reward)) / 3) * 4 : raw;
                // For example, a level 0 reward of 1200 gains 120 - 1200/30 = 80, and a reward of
                // 300 is clamped up to 600 and gains 100. A level 1 reward of 60 gains (40 - 20) *
                // 4 = 80, and a reward of 10 is clamped to 15 and gains 140.
                assertEquals(total + gain, phone.get("score"));
            } else {
                // Rank -1 means the result missed the table: it can't beat the fifth entry, and
                // the total stays as it was.
                assertTrue(raw <= scores[level][4]);
                assertEquals(total, phone.get("score"));
            }
            // Both keys lead on to the next level's description, which the next startLevel waits
            // for.
            phone.press(level == 1 ? "SOFT1" : "SELECT");
        }
        assertTrue(qualified >= 3);
        // The last level, the fruit tree, scores half its distance, and that distance equals the
        // height score.
        assertTrue(phone.get("distance") >= 50);
        assertEquals(phone.get("maxHeightScore"), phone.get("distance"));
        assertEquals(phone.get("distance") / 2, phone.get("reward"));
        // SubState 7 shows the totals, and the rank read then is the place in the seventh table.
        phone.waitFor("the total", 5000, () -> phone.get("subState") == 7);
        int rank = phone.get("rank");
        // Padded to five like the level rows, then the digit that the totals table drops.
        assertEquals(name + "   2", names[6][rank]);
        assertEquals(phone.get("score"), scores[6][rank]);
        phone.press("SELECT");
        phone.waitFor("the band", 10000, () -> phone.scene() == 13);
        phone.waitFor("the title", 10000, () -> phone.scene() == 12);
        // A new HighScores reads the record store again, so equal arrays show that every entry was
        // saved.
        Object reread = ((Class<?>) phone.gameClass("HighScores")).getConstructor().newInstance();
        assertArrayEquals(names, (String[][]) Phone.field(reread, "names"));
        assertArrayEquals(scores, (int[][]) Phone.field(reread, "scores"));
    }

    @Test
    public void fruitTreeFailsWhenAWeakBounceHitsTheTree() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        startRun(phone);
        for (int level = 0; level <= 4; level++) {
            startLevel(phone, level);
            playLevel(phone, level);
            phone.press("SELECT");
        }
        startLevel(phone, 5);
        phone.waitForRun();
        // Running with no taps keeps the speed low; the two presses of '1' then jump at once, for
        // a weak bounce.
        phone.waitFor("x 300 without taps", 30000, () -> phone.pixel("animX") >= 300);
        phone.press("1");
        phone.press("1");
        phone.waitFor("the bounce", 10000, () -> phone.get("fruitState") == 1);
        // A velocity of -128 is read here as the moment the fruit hits the tree and turns back.
        phone.waitFor("the tree", 10000, () -> phone.get("velocityX") == -128);
        // The height score follows the height reached above y 90, in 8.8 over 20.
        assertTrue(phone.get("maxHeightScore") >= (90 * 256 - phone.get("animY")) / 20);
        phone.waitFor("the fall", 10000, () -> phone.sceneId() != 4);
        assertEquals(7, phone.sceneId());
        // The failed round still reaches a reward of 10, with no distance.
        phone.waitFor("the score", 1000, () -> phone.get("reward") == 10);
        assertEquals(0, phone.get("distance"));
    }

    private static boolean paused(Phone phone) {
        return (Boolean) Phone.field(phone.game, "pausedFlag");
    }

    /** While paused the round stands still; the left soft key resumes it. */
    private static void resume(Phone phone) throws Exception {
        int distance = phone.get("distance");
        Thread.sleep(200);
        assertEquals(distance, phone.get("distance"));
        phone.press("SOFT1");
        assertTrue(!paused(phone));
        phone.waitFor("the round to go on", 2000, () -> phone.get("distance") > distance);
    }

    @Test
    public void softKeysAndThePhonePauseTheLevelAndTheRightSoftKeyEndsTheRunAndQuits() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        startRun(phone);
        startLevel(phone, 0);
        phone.waitForRun();
        phone.press("SOFT1");
        assertTrue(paused(phone));
        resume(phone);
        // pauseApp and startApp are the calls the phone makes around an interruption. The loop
        // must go on with the same thread and not start a second one.
        MIDletAccess access = MIDletBridge.getMIDletAccess((MIDlet) phone.midlet);
        Object loop = Phone.field(phone.game, "thread");
        access.pauseApp();
        phone.waitFor("the pause", 2000, () -> paused(phone));
        access.startApp();
        assertSame(loop, Phone.field(phone.game, "thread"));
        resume(phone);
        Display display = Display.getDisplay((MIDlet) phone.midlet);
        // Showing another screen in place of the game pauses the level as well.
        display.setCurrent(new Form("call"));
        phone.waitFor("the pause", 2000, () -> paused(phone));
        display.setCurrent((javax.microedition.lcdui.Displayable) phone.game);
        phone.waitFor("the game on screen", 2000, () -> display.getCurrent() == phone.game);
        resume(phone);
        playLevel(phone, 0);
        // The right soft key at the results ends the run and returns to the title, and the level's
        // map sprite is released.
        phone.press("SOFT2");
        phone.waitFor("the title", 10000, () -> phone.scene() == 12);
        assertNull(Phone.field(phone.game, "mapSprite"));
        phone.toMenu();
        phone.practice(1);
        phone.waitForRun();
        // During a practice run the first right soft key only pauses, and a second one leaves.
        phone.press("SOFT2");
        assertTrue(paused(phone));
        phone.press("SOFT2");
        phone.waitFor("the title", 10000, () -> phone.scene() == 12);
    }
}
