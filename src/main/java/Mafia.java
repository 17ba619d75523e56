import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas full screen and starts its thread.
 */
public class Mafia extends MIDlet
{
    protected void startApp()
    {
        final cGame game = new cGame(this);
        game.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(game);
        // Each call to startApp builds a new game and starts a new thread for it.
        new Thread(game).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(final boolean aUnconditional)
    {
        notifyDestroyed();
    }
}
