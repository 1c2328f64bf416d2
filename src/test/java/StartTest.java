/*
 * Two JUnit tests start a Phone harness: one checks the game canvas is the current display, then
 * goes to the menu; the other waits for scene 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsTheGameAndTheTitleGoesToTheMenuOnAKey() throws Exception {
        Phone phone = new Phone();
        assertEquals(phone.game, Display.getDisplay((MIDlet) phone.midlet).getCurrent());
        phone.toMenu();
    }

    @Test
    public void titleGoesToTheMenuByItselfAfter200Frames() throws Exception {
        Phone phone = new Phone();
        phone.waitFor("the menu", 10000, () -> phone.scene() == 0);
        // Asserts the menu came only after more than 200 frames.
        assertEquals(true, phone.get("frameCount") > 200);
    }
}
