import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet the phone starts: shows the game canvas and runs its loop while the application is active
public final class GameMIDlet extends MIDlet {
    public static GameMIDlet sGameMIDlet;
    public GameCanvas canvas;

    public GameMIDlet() {
        sGameMIDlet = this;
    }

    protected final void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            GameFlow.start();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    protected final void pauseApp() {
        canvas.stop();
        SoundManager.getInstance().stop();
        // the title theme plays again once the menu or a story is back on screen
        GameFlow.titleMusicPending = GameFlow.mode == 0x01000000 || GameFlow.mode == 0x10000000;
    }

    protected final void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        SoundManager.getInstance().stop();
    }

    public static void Exit() {
        sGameMIDlet.destroyApp(true);
        sGameMIDlet.notifyDestroyed();
    }
}
