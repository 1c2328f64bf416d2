import org.junit.Test;

public class StartTest {
    @Test
    public void titleGoesToMenuOnKey() throws Exception {
        Phone phone = new Phone();
        phone.waitFor("GameScreen2 shown", 10000, () -> {
            Object current = javax.microedition.lcdui.Display.getDisplay((javax.microedition.midlet.MIDlet) phone.midlet).getCurrent();
            return current != null && current.getClass().getName().equals("GameScreen2");
        });
        phone.waitFor("title", 10000, () -> phone.scene() == 12);
        Thread.sleep(1500);
        phone.press("SELECT");
        phone.waitFor("menu", 3000, () -> phone.scene() == 0);
    }
}
