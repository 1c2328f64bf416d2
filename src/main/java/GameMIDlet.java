/*
 * When not paused, startApp remembers the current displayable, shows the game screen and starts
 * its loop; after pauseApp it only clears the pause flag. exit restores the remembered
 * displayable, stops the loop and ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
{
    private GameScreen game;
    private Displayable previous;

    public GameMIDlet()
    {
        game = new GameScreen2(this, Display.getDisplay(this));
    }

    public final void startApp()
    {
        if (!game.paused) {
            previous = Display.getDisplay(this).getCurrent();
             Display.getDisplay(this).setCurrent(game);
             game.startLoop();
        } else
            game.paused = false;
    }

    public final void pauseApp()
    {
        game.paused = true;
    }

    public final void destroyApp(final boolean unconditional)
    {
        game.stopLoop();
    }

    public final void exit()
    {
        Display.getDisplay(this).setCurrent(previous);
        destroyApp(false);
        notifyDestroyed();
    }
}
