/*
 * Covers practice mode: the level picker and its display of each level's name and best entry, then
 * one or more rounds of each of the five practice levels, with the scores, passes and misses those
 * rounds produce, plus retry and leave. It also checks the rules these rest on: fruit spawn timing
 * late in a round, drawing a clipped map, and the tap bar's widening and narrowing. Most tests
 * reach a level through Phone.practice and play it with the helpers that press keys at the
 * positions read from the game's fields. The test for the clipped map stops the game loop first
 * and calls the drawing code directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Practice: the picker, the five practice levels, retry and leave, and the rules they rest on. */
public class PracticeTest {
    /** Rows y..y+5 of the screen as painted by the game, or by drawing text centred at (96, ty). */
    private static int[] rows(Phone phone, int y, String text, int ty) throws Exception {
        // The two ways of drawing paint the same black 96 by 64 image, and only six rows from y
        // are kept, so the results can be compared pixel for pixel.
        Image image = Image.createImage(96, 64);
        Graphics g = image.getGraphics();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 96, 64);
        if (text == null) {
            Phone.call(phone.game, "render", g);
        } else {
            Phone.call(Phone.field(phone.game, "titleFont"), "drawText", g, text, 96, ty, true);
        }
        int[] rgb = new int[96 * 6];
        image.getRGB(rgb, 0, 96, 0, y, 96, 6);
        return rgb;
    }

    @Test
    public void pickerChoosesLevelsZeroToFourAndShowsNameMapAndBestEntry() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        // Pages through the high-score tables to the last one and back to the menu before opening
        // the picker.
        phone.choose(1, 10);
        for (int i = 0; i < 6; i++) {
            phone.press("RIGHT");
        }
        phone.pressTo("SOFT1", 0);
        phone.choose(0, 4);
        phone.choose(1, 5);
        // LEFT on level 0 stays at 0.
        phone.press("LEFT");
        assertEquals(0, phone.get("levelIndex"));
        String[] names = (String[]) Phone.field(phone.game, "levelNames");
        Object table = Phone.field(phone.game, "levelTable");
        for (int level = 0; level <= 4; level++) {
            int score = ((int[][]) Phone.field(table, "scores"))[level][0];
            // Levels 0 and 1 store 300000 minus the score, so the value is turned back for
            // display: a stored 299100 shows as 900.
            String best = (level < 2 ? 300000 - score : score) + " - " + ((String[][]) Phone.field(table, "names"))[level][0];
            // The picker's top rows must match the level name drawn at y 4, and the rows from y 50
            // must match the best entry drawn at y 102.
            assertArrayEquals(rows(phone, 1, names[level], 4), rows(phone, 1, null, 0));
            assertArrayEquals(best, rows(phone, 50, best, 102), rows(phone, 50, null, 0));
            Object map = Phone.field(phone.game, "levelMap");
            // RIGHT on level 4 stays at 4, so a new map is expected only for the earlier levels.
            int next = Math.min(level + 1, 4);
            phone.press("RIGHT");
            phone.waitFor("the picker on level " + next, 5000, () -> phone.scene() == 5 && phone.get("levelIndex") == next);
            if (level < 4) {
                assertNotSame(map, Phone.field(phone.game, "levelMap"));
            }
        }
        // Starting the level passes through scenes 15 and 16 into scene 8, with nothing confirmed
        // yet.
        phone.press("SELECT");
        phone.waitFor("the zoom", 5000, () -> phone.scene() == 15);
        phone.waitFor("the zoom", 5000, () -> phone.scene() == 16);
        phone.waitFor("the level", 5000, () -> phone.scene() == 8);
        assertEquals(4, phone.get("levelIndex"));
        assertEquals(0, phone.get("confirmed"));
    }

    @Test
    public void clothesLinesGrabsItemsAndScoresSecondsPlusFivePerItemLeftThenFireRetries() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(0);
        // Only the first three lines are grabbed; the round ends in phase 5 past x 1400.
        int grabbed = phone.grabClothes(3);
        assertTrue(grabbed > 0);
        assertEquals(5, phone.sceneId());
        assertTrue(phone.pixel("animX") > 1400);
        int left = 0;
        // Each nonzero byte in lanes is an item still on a line, out of 16 at the start.
        for (byte item : (byte[]) Phone.field(phone.game, "lanes")) {
            left += item != 0 ? 1 : 0;
        }
        assertEquals(16 - grabbed, left);
        assertEquals(left, phone.get("rewardBase"));
        // For example, a distance of 1800 with 13 items left gives 1800 / 30 + 5 * 13 = 125.
        assertEquals(phone.get("distance") / 30 + 5 * left, phone.get("reward"));
        phone.toResults();
        assertEquals(phone.get("reward"), phone.get("shownScore"));
        // A practice result takes no rank, and no record store is written.
        assertEquals(-1, phone.get("rank"));
        assertNull(phone.emulator.getRecordStoreManager().listRecordStores());
        phone.press("SELECT");
        // SELECT at the results restarts the same level: the phase and the distance go back to 0
        // in scene 8.
        phone.waitFor("the retry", 5000, () -> phone.sceneId() == 0 && phone.get("distance") == 0);
        assertEquals(8, phone.scene());
    }

    @Test
    public void chickenIsCaughtAndScoresItsTimeThenTheLeftSoftKeyRetries() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(1);
        phone.waitForRun();
        phone.runUntil("the catch", 20000, () -> phone.sceneId() != 2);
        assertEquals(5, phone.sceneId());
        // The catch ends the run in phase 5 with chickenPhase 2; a distance of 450 would give a
        // reward of 150.
        assertEquals(2, phone.get("chickenPhase"));
        assertEquals(phone.get("distance") / 3, phone.get("reward"));
        phone.toResults();
        // Here the left soft key retries, and chickenPhase is reset to 0.
        phone.press("SOFT1");
        phone.waitFor("the retry", 5000, () -> phone.sceneId() == 0 && phone.get("chickenPhase") == 0);
        assertEquals(8, phone.scene());
    }

    @Test
    public void paperPlaneThrownBeforeTheLineScoresItsDistancePastTheLineThenTheRightSoftKeyLeaves() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(2);
        phone.jump(340, false);
        // With a single press the throw waits for the aim, and dropTimer reads 91 once the jump
        // phase starts.
        assertEquals(91, phone.get("dropTimer"));
        phone.waitFor("the landing", 30000, () -> phone.sceneId() != 4);
        assertEquals(5, phone.sceneId());
        // The distance is counted in pixels past x 433, and the reward is half of it.
        int distance = phone.pixel("planeAbsX") - 433;
        assertTrue(distance > 0);
        phone.waitFor("the score", 1000, () -> phone.get("distance") == distance);
        assertEquals(distance / 2, phone.get("reward"));
        phone.toResults();
        phone.press("SOFT2");
        phone.waitFor("the title", 10000, () -> phone.scene() == 12);
    }

    @Test
    public void paperPlaneMissesAtTheWallOrPastTheLine() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(2);
        // With a second press the throw comes at once, dropTimer below 10, and a negative X
        // velocity shows the plane turned back at the wall.
        phone.jump(340, true);
        assertTrue(phone.get("dropTimer") < 10);
        phone.waitFor("the wall", 10000, () -> phone.get("velocityX") < 0);
        phone.waitFor("the landing", 30000, () -> phone.sceneId() != 4);
        // Landing before x 433 fails with phase 7 and no reward.
        assertEquals(7, phone.sceneId());
        assertTrue(phone.pixel("planeAbsX") < 433);
        assertEquals(0, phone.get("reward"));
        phone.toResults();
        // After a retry, running past x 403 without throwing ends the run in phase 7 too.
        phone.press("SELECT");
        phone.waitForRun();
        phone.runUntil("the line", 20000, () -> phone.sceneId() != 2);
        assertEquals(7, phone.sceneId());
        assertTrue(phone.pixel("animX") > 403);
    }

    @Test
    public void trampolineJumpLandsOnTheTrampolineAndScoresTheDropsThatLand() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(3);
        phone.jump(300, true);
        // The bounce must start on the trampoline, between x 388 and 430.
        phone.waitFor("the bounce", 10000, () -> phone.get("dropPhase") == 1);
        int x = phone.pixel("animX");
        assertTrue(x > 388 && x < 430);
        phone.waitFor("the drops", 20000, () -> phone.sceneId() != 4);
        assertEquals(5, phone.sceneId());
        // At least 50 drops fall, all of them land, and the reward equals the drops that land.
        assertTrue(phone.get("dropCount") >= 50);
        assertEquals(phone.get("dropCount"), phone.get("dropsHit"));
        phone.waitFor("the score", 1000, () -> phone.get("reward") == phone.get("dropsHit"));
    }

    @Test
    public void trampolineMissesWhenTheJumpLandsShort() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(3);
        phone.jump(150, true);
        // Both phases 3 and 4 are waited out; a jump from x 150 lands short of x 388 and fails
        // with no drops.
        phone.waitFor("the landing", 10000, () -> phone.sceneId() != 4 && phone.sceneId() != 3);
        assertEquals(7, phone.sceneId());
        assertTrue(phone.pixel("animX") < 388);
        assertEquals(0, phone.get("dropsHit"));
    }

    @Test
    public void fruitSquashCatchesFruitInTheLanesAndEndsWhenOneReachesTheGround() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(4);
        // After three catches the next fruit is let fall, which ends the round in phase 7 with the
        // fruit squash sound last.
        phone.playSquash(3);
        assertEquals(7, phone.sceneId());
        assertEquals(3, phone.get("squashScore"));
        assertSame(Phone.field(phone.game.getClass(), "sndFruitSquash"), Phone.field(phone.gameClass("GameScreen"), "playingSound"));
        phone.waitFor("the score", 1000, () -> phone.get("reward") == 3);
    }

    @Test
    public void fruitSquashSpawnsOnOnceTheGapsAreScaledDownToNothing() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(4);
        phone.waitForRun();
        // Holding the game's lock after the frame ends keeps the loop from starting its next frame
        // until both fields are set.
        synchronized (phone.game) {
            phone.waitForFrameEnd();
            // Past frame 9900 the gaps are scaled to a hundredth: 0 or 1 frame.
            Phone.find(phone.game, "frameCount").setInt(phone.game, 10000);
            Phone.find(phone.game, "spawnTimer").setInt(phone.game, 1);
        }
        // beats[0] holds the last beat seen and beats[1] counts its changes; four changes mean
        // four spawns.
        int[] beats = {phone.get("squashBeat"), 0};
        phone.waitFor("four spawns", 5000, () -> {
            if (phone.get("squashBeat") != beats[0]) {
                beats[0] = phone.get("squashBeat");
                beats[1]++;
            }
            return beats[1] >= 4;
        });
    }

    @Test
    public void clippedMapDrawsTheBranchesTheClipReachesFromTheFrameStart() throws Exception {
        Phone phone = new Phone();
        Thread loop = (Thread) Phone.field(phone.game, "thread");
        // Stopping the loop and joining its thread leaves this test the only code that draws, so
        // the static drawn count is set by these calls alone.
        Phone.call(phone.game, "stopLoop");
        loop.join();
        Class<?> sprites = (Class<?>) phone.gameClass("SpriteSet");
        Method create = sprites.getMethod("create", String.class, int.class, byte[].class);
        Object map = create.invoke(null, "/sl_map.bin", 0, null);
        Object children = Array.newInstance(sprites, 1);
        Array.set(children, 0, create.invoke(null, "/arrows.bin", 0, null));
        Phone.find(map, "cpChildren").set(map, children);
        // An empty sequence at 0; the frame at 2 is a MUX on x at 100 whose second branch, 6 past
        // the frame start, is a sequence of one part; an empty sequence stands at 6.
        Phone.find(map, "bFrameTable").set(map, new byte[] {1, 0, 0, 6, 0, 100, 1, 0, 1, 1, 0, 0, 0});
        Phone.find(map, "ciFrameIndex").set(map, new int[] {2});
        Phone.find(map, "ciFrameCount").setInt(map, 1);
        Graphics g = Image.createImage(96, 64).getGraphics();
        // The two calls differ only in their fifth and seventh arguments; the first draws one part
        // and the second draws none.
        Phone.call(map, "drawMap", g, 0, 0, 0, 100, 0, 50, 200);
        assertEquals(1, Phone.field(sprites, "ciDrawnCount"));
        Phone.call(map, "drawMap", g, 0, 0, 0, 0, 0, 100, 200);
        assertEquals(0, Phone.field(sprites, "ciDrawnCount"));
    }

    @Test
    public void tapBarRatesTapsWithinItsBoundsAndWidensOnAMissedSweep() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(0);
        phone.waitForRun();
        // A run starts with the bar at 850.
        phone.waitFor("the bar", 1000, () -> phone.get("tapMaxPower") == 850);
        phone.runUntil("a good tap", 5000, () -> phone.get("tapMaxPower") < 850);
        // A good tap narrows the bar by more than 40, and good taps go on until it stops at 350.
        assertTrue(phone.get("tapMaxPower") < 850 - 40);
        phone.runUntil("the narrowest bar", 20000, () -> phone.get("tapMaxPower") <= 350);
        assertEquals(350, phone.get("tapMaxPower"));
        phone.waitFor("the start of a sweep", 2000, () -> phone.get("tapPower") < 20);
        // A tap at the very start of a sweep misses the middle and widens the bar by more than
        // 100; missed sweeps then widen it back to 850.
        phone.press("SELECT");
        assertTrue(phone.get("tapMaxPower") > 350 + 100);
        phone.waitFor("missed sweeps to widen the bar", 10000, () -> phone.get("tapMaxPower") == 850);
    }

    @Test
    public void roundRunsOutOfTimeAndFails() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(1);
        phone.waitForRun();
        // With no taps the run ends on time in phase 6, with the distance at 901 and the failed
        // sound playing.
        phone.waitFor("the time limit", 25000, () -> phone.sceneId() != 2);
        assertEquals(6, phone.sceneId());
        assertEquals(901, phone.get("distance"));
        assertSame(Phone.field(phone.game.getClass(), "sndFailed"), Phone.field(phone.gameClass("GameScreen"), "playingSound"));
    }

    @Test
    public void fruitThatLandsAfterTheRoundLeavesTheResultsAlone() throws Exception {
        Phone phone = new Phone();
        phone.toMenu();
        phone.practice(4);
        phone.waitForRun();
        int[] active = (int[]) Phone.field(phone.game, "squashActive");
        int[] kind = (int[]) Phone.field(phone.game, "squashLane");
        int[] columns = (int[]) Phone.field(phone.game, "squashColumn");
        int[] heights = (int[]) Phone.field(phone.game, "squashY");
        while (phone.sceneId() == 2) {
            // A lane counts as taken when an active fruit with an even kind is in its column.
            boolean[] taken = new boolean[3];
            for (int i = 0; i < active.length; i++) {
                taken[columns[i]] |= active[i] == 1 && (kind[i] & 1) == 0;
            }
            // Steps to the lowest free lane, or to lane 2 when all three are taken, so no fruit is
            // caught.
            int free = !taken[0] ? 0 : !taken[1] ? 1 : 2;
            phone.stepTowards(free);
        }
        assertEquals(7, phone.sceneId());
        // When the round ends another catchable fruit is still falling.
        int falling = phone.nextFruit();
        assertTrue(falling != -1);
        phone.toResults();
        // The wait lets that fruit go past y 120 after the tally is shown; the 100 ms sleep lets
        // more frames run, and the results phase and subState must be unchanged.
        phone.waitFor("the other fruit to land", 10000, () -> heights[falling] >> 8 > 120);
        Thread.sleep(100);
        assertEquals(8, phone.sceneId());
        assertEquals(3, phone.get("subState"));
    }
}
