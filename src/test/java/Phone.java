import java.lang.reflect.Field;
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
 * Runs the game in MicroEmulator's headless host, presses the phone's buttons through the
 * emulator's input method and reads the game's fields.
 */
class Phone {
    final Common emulator;
    Object midlet;
    Object game;

    Phone() throws Exception {
        emulator = (Common) field(new Headless(), "emulator");
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclasspath", "target/classes", "GameMIDlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        start();
    }

    /** Starts the MIDlet (again), keeping this emulator's record stores. */
    void start() throws Exception {
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        game = field(midlet, "game");
    }

    static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    int get(String name) throws Exception {
        return (Integer) field(game, name);
    }

    /** Presses and releases a button of the emulated phone by its device name. */
    void press(String button) throws Exception {
        J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            J2SEButton jb = (J2SEButton) b;
            if (jb.getName().equals(button)) {
                input.buttonPressed(jb, '\0');
                input.buttonReleased(jb, '\0');
                return;
            }
        }
        throw new IllegalArgumentException(button);
    }

    void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(2);
        }
    }

    int scene() {
        try {
            return get("sceneState");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
