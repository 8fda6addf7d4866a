package brrp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import brrp.world.GameState;

/**
 * The start: connects to the game server named by the JAD attribute Game-Server, then shows
 * the game screen and runs its frame loop.
 */
public class GameMidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        if (canvas == null) {
            String server = getAppProperty("Game-Server");
            if (server != null)
                GameState.connect(server);
            canvas = new GameCanvas("/map/world.txt");
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
    }
}
