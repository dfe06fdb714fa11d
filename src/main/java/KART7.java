import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one Game canvas and runs its frame thread. Game ends the application
 * through destroyApp when its state turns negative.
 */
public final class KART7 extends MIDlet {

    static KART7 instance;

    private Game game;

    public KART7() {
        instance = this;
    }

    protected void startApp() {
        if (game == null) {
            game = new Game();
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        } else {
            Display.getDisplay(this).setCurrent(game);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
