import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in MicroEmulator's headless host (its MIDlet class loader, its record stores),
 * presses the phone's buttons through the emulator's input method and reads the game's fields.
 * Every wait returns only once the frame that met it has ended, so that a read after it sees
 * that frame's result.
 */
class Phone {
    final Common emulator;
    Object midlet;
    Object game;

    /** The phone of the test before, whose game loop is stopped so that only one loop runs. */
    private static Phone last;

    Phone() throws Exception {
        // Several tests read GameScreen's static fields, so the loop of the previous phone is
        // stopped to keep only one loop running.
        if (last != null) {
            call(last.game, "stopLoop");
        }
        last = this;
        // The emulator is taken out of a Headless instance without running Headless itself.
        emulator = (Common) field(new Headless(), "emulator");
        // The "memory" record stores start empty for each new Phone and last across restarts
        // through start().
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet again, as the phone does; the record stores stay. */
    void start() throws Exception {
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = field(midlet, "game");
        // The test waits for the title and more than 50 frames before any key is pressed.
        waitFor("the title", 10000, () -> scene() == 12 && get("frameCount") > 50);
    }

    static Field find(Object o, String name) throws NoSuchFieldException {
        // A Class argument means a static field. The lookup walks up the superclasses because
        // getDeclaredField sees only one class.
        Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of o, or a static field when o is a class. */
    static Object field(Object o, String name) {
        try {
            return find(o, name).get(o instanceof Class ? null : o);
        } catch (Exception e) {
            // Failures are wrapped unchecked so that field can be used inside BooleanSupplier
            // lambdas.
            throw new RuntimeException(e);
        }
    }

    /** Calls a method of o by name. */
    static Object call(Object o, String name, Object... args) throws Exception {
        // Methods match on name and argument count only, so the first such method, searching from
        // the subclass up, is the one called.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(o, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    int get(String name) {
        return (Integer) field(game, name);
    }

    Object gameClass(String name) throws Exception {
        // Game classes must come from the MIDlet's class loader; the same name loaded by the
        // test's own loader would be a different class.
        return game.getClass().getClassLoader().loadClass(name);
    }

    int scene() {
        return get("sceneState");
    }

    /**
     * Presses and releases a button of the emulated phone, then waits until the frame that read
     * it has ended.
     */
    void press(String button) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            J2SEButton jb = (J2SEButton) b;
            if (jb.getName().equals(button)) {
                // The emulator delivers the release 50 ms later, and takes a press before it as a
                // repeat: so the press and its release are both waited for, until the game read them.
                int released = (get("queueTail") + 2) & 31;
                // The queue index wraps at 32: a tail of 31 gives (31 + 2) & 31 = 1.
                input.buttonPressed(jb, '\0');
                input.buttonReleased(jb, '\0');
                waitFor("the key to be read", 2000,
                        () -> get("queueTail") == released && get("queueHead") == released || field(game, "thread") == null);
                return;
            }
        }
        throw new IllegalArgumentException(button);
    }

    void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (scene " + scene() + ")");
            }
            Thread.sleep(1);
        }
        // The condition may have been met mid-frame, so the rest of that frame is let run before
        // any read.
        waitForFrameEnd();
    }

    /**
     * Waits until the frame that the game thread runs now has ended. The thread has then reached
     * the wait on the game's lock that closes every frame (this thread holds that lock every other
     * millisecond, so the thread stops there), or, running late, it counted the frame in
     * lateCount and went on without waiting; or its loop has stopped.
     */
    void waitForFrameEnd() throws Exception {
        Thread loop = (Thread) field(game, "thread");
        // A late frame never reaches the wait, so a change in lateCount also ends this wait.
        int late = get("lateCount");
        long end = System.currentTimeMillis() + 5000;
        synchronized (game) {
            while (loop != null && field(game, "thread") == loop && get("lateCount") == late) {
                // The info is null once the thread has ended, and that ends the wait as well.
                ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(loop.getId(), 3);
                if (info == null || info.getLockInfo() != null
                        && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(game)
                        && Arrays.stream(info.getStackTrace()).anyMatch(
                                e -> e.getClassName().equals("GameScreen") && e.getMethodName().equals("run"))) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the end of the frame (scene " + scene() + ")");
                }
                Thread.sleep(1);
                // Lets startLoop and stopLoop, which take the same lock, go on.
                game.wait(1);
            }
        }
    }

    /** Presses a button and waits for the scene it leads to. */
    void pressTo(String button, int scene) throws Exception {
        press(button);
        waitFor("scene " + scene, 5000, () -> scene() == scene);
    }

    /** From the title to the main menu. */
    void toMenu() throws Exception {
        pressTo("SELECT", 0);
    }

    /** Picks a row of the menu on screen and waits for the scene it leads to. */
    void choose(int row, int scene) throws Exception {
        for (int i = 0; i < row; i++) {
            press("DOWN");
        }
        pressTo("SELECT", scene);
    }

    int sceneId() {
        return get("sceneId");
    }

    /** From the menu through the practice row and the picker into a level. */
    void practice(int level) throws Exception {
        choose(0, 4);
        choose(1, 5);
        // One RIGHT per level, each waited for until the picker shows it.
        for (int i = 1; i <= level; i++) {
            int index = i;
            press("RIGHT");
            waitFor("the picker on level " + index, 5000, () -> scene() == 5 && get("levelIndex") == index);
        }
        pressTo("SELECT", 8);
    }

    /** Waits for the run phase that follows the two prompts. */
    void waitForRun() throws Exception {
        waitFor("the run", 10000, () -> sceneId() == 2);
    }

    /** Presses FIRE when the tap bar's cursor is near its middle: a good tap. */
    boolean tap() throws Exception {
        // The window runs from half - 5 to half + 40; a maximum of 850 gives 420 to 465.
        int half = get("tapMaxPower") / 2;
        int power = get("tapPower");
        if (sceneId() == 2 && power >= half - 5 && power <= half + 40) {
            press("SELECT");
            return true;
        }
        return false;
    }

    /** Taps in rhythm until the condition holds. */
    void runUntil(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out running until " + what + " (scene " + scene() + ", phase " + sceneId() + ")");
            }
            if (!tap()) {
                Thread.sleep(1);
            }
        }
        waitForFrameEnd();
    }

    /** From the end of a round through the results tally to its keys. */
    void toResults() throws Exception {
        // SELECT is only pressed in the end phases 5 to 7, and once frameCount has passed 50.
        waitFor("the end of the round", 30000, () -> sceneId() >= 5 && sceneId() <= 7 && get("frameCount") > 50);
        press("SELECT");
        waitFor("the tally", 10000, () -> sceneId() == 8 && get("subState") == 3);
    }

    /** A position of the game's in 8.8 fixed point, in pixels. */
    int pixel(String name) {
        // For example, 25600 >> 8 = 100 pixels.
        return get(name) >> 8;
    }

    /** Clothes lines: runs to the end, grabbing with '1' the items of the first lines; returns how many. */
    int grabClothes(int lines) throws Exception {
        waitForRun();
        int grabbed = 0;
        int line = -1;
        while (sceneId() == 2) {
            // Lines stand every 80 pixels from x 80, and each is grabbed once while the reach is
            // 110 to 129 past the start of its span. With animX 155, reach is 190, the line is
            // (190 - 80) / 80 = 1, and the window is 190 to 209.
            int reach = pixel("animX") + 35;
            int under = (reach - 80) / 80;
            if (under > line && under < lines && reach >= under * 80 + 110 && reach < under * 80 + 130) {
                press("1");
                line = under;
                grabbed++;
            } else if (!tap()) {
                Thread.sleep(1);
            }
        }
        waitForFrameEnd();
        return grabbed;
    }

    /**
     * Runs to x, then presses '1' to aim and throw or jump: at once when the second press is
     * given, else after the 90 frames of the aim.
     */
    void jump(int x, boolean secondPress) throws Exception {
        waitForRun();
        runUntil("x " + x, 20000, () -> pixel("animX") >= x);
        press("1");
        if (secondPress) {
            press("1");
        }
        // A sceneId of 4 or more means the throw or jump is under way.
        waitFor("the jump", 5000, () -> sceneId() >= 4);
    }

    /** Fruit squash: the catchable fruit that falls first, or -1. */
    int nextFruit() {
        int[] active = (int[]) field(game, "squashActive");
        int[] kind = (int[]) field(game, "squashLane");
        int[] speed = (int[]) field(game, "squashVY");
        int next = -1;
        for (int i = 0; i < active.length; i++) {
            // Only fruit with an even squashLane is catchable; among those, the one with the
            // largest speed comes first.
            if (active[i] == 1 && (kind[i] & 1) == 0 && (next == -1 || speed[i] > speed[next])) {
                next = i;
            }
        }
        return next;
    }

    /** Fruit squash: steps one lane towards the given lane. */
    void stepTowards(int lane) throws Exception {
        int at = get("laneIndex");
        if (lane != at) {
            press(lane < at ? "LEFT" : "RIGHT");
        } else {
            Thread.sleep(1);
        }
    }

    /** Fruit squash: catches the given number of fruit, then lets the next one fall. */
    void playSquash(int catches) throws Exception {
        waitForRun();
        int[] columns = (int[]) field(game, "squashColumn");
        while (sceneId() == 2) {
            int next = nextFruit();
            if (get("squashScore") < catches && next != -1) {
                stepTowards(columns[next]);
            } else if (next != -1) {
                // Standing one lane over lets the fruit land; for column 2 the lane is 0.
                stepTowards((columns[next] + 1) % 3);
            } else {
                Thread.sleep(1);
            }
        }
        waitForFrameEnd();
    }
}
