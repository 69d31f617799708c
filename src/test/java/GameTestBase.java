import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Starts the game as MicroEmulator does, without a window, then runs its frames one by one
public abstract class GameTestBase {
    static String jad = "src/test/resources/test.jad";
    static GameCanvas canvas;
    static Image screen;

    static void startGame() {
        // Launched only once per JVM. Later calls only reset the sound and flags and restart
        // GameFlow.
        if (GameMIDlet.sGameMIDlet == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "176", "208", "--propertiesjad", jad, "GameMIDlet"});
            // Waits up to 100 × 50 ms, about 5 s, for the canvas.
            for (int i = 0; i < 100 && (GameMIDlet.sGameMIDlet == null || GameMIDlet.sGameMIDlet.canvas == null); i++) {
                sleep();
            }
            canvas = GameMIDlet.sGameMIDlet.canvas;
            // the tests run the frames themselves
            GameMIDlet.sGameMIDlet.pauseApp();
            screen = Image.createImage(176, 208);
        }
        // Stops sound and clears pending music and god mode, so each test starts alike.
        SoundManager.getInstance().stop();
        GameFlow.titleMusicPending = false;
        GameFlow.godMode = false;
        GameFlow.start();
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
        }
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            // Each frame advances the game by 8 time units.
            canvas.tick(g, 8);
        }
    }

    // Presses and releases one key (MicroEmulator's key code) between two frames
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        // Pressed and released before the frame runs, so the game sees one tap.
        canvas.keyReleased(keyCode);
        frames(1);
    }

    static void hold(int keyCode, int n) {
        canvas.keyPressed(keyCode);
        frames(n);
        canvas.keyReleased(keyCode);
    }

    /**
     * The digit keys are passed as their character codes (51 is '3').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // From the start to the main menu
    static MenuScreen toMenu() {
        startGame();
        // Up to 400 frames to reach the main menu (state 3), then 40 for its transition.
        for (int i = 0; i < 400 && GameFlow.menu.state != 3; i++) {
            frames(1);
        }
        frames(40);
        return GameFlow.menu;
    }

    // Moves the selection bar down n items and enters
    static void choose(int n) {
        for (int i = 0; i < n; i++) {
            press(DOWN);
        }
        press(FIRE);
        frames(40);
    }

    // Through the menu's level select (keys 3 5 3 4), the chapter's story skipped, to the chapter loaded
    static GameScreen startChapter(int chapter, boolean god) {
        startGame();
        // With progress 1 the Play menu has no Continue, so the item order below holds.
        GameFlow.saveProgress(1);
        toMenu();
        press(51);
        press(53);
        press(51);
        press(52);
        choose(0);
        press(DOWN);
        // Right on the level item once per chapter after the first.
        for (int i = 1; i < chapter; i++) {
            press(RIGHT);
        }
        press(DOWN);
        if (god) {
            press(RIGHT);
        }
        // Back up to New Game.
        press(UP);
        press(UP);
        press(FIRE);
        frames(30);
        // The left soft key skips the chapter's story.
        hold(SOFT_LEFT, 1);
        frames(105);
        // The cheat flag is static and would leak into later tests.
        MenuScreen.cheatsEnabled = false;
        return GameFlow.screen;
    }

    // Runs frames until the mode changes or the time (in 4 ms units) runs out
    static void playFor(int time) {
        int mode = GameFlow.mode;
        // playFor(500) runs at most 62 frames.
        for (int i = 0; i < time / 8 && GameFlow.mode == mode; i++) {
            frames(1);
        }
    }
}
