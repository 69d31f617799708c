/*
 * Each frame runs the menu, the story or the game screen according to mode; a nonzero result is
 * the next mode, and frame drops the old screen objects and builds the new one before storing it.
 * Mode codes: 0x01000000 menu, 0x10000000 story, 0x02000000 World, 0x04000000 LevelScreen, and any
 * other nonzero code a PlayScreen. levelCode picks the story to play and nextLevel the chapter a
 * screen loads. Progress is one byte in record 1 of the "progress" record store.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Runs the current screen each frame and switches screens by the mode code it returns.
// Its one instance, flow, is the short transition drawn while the next screen loads.
public final class GameFlow {
    public static int mode;
    public static int level = 1;
    public static int levelCode;
    public static int nextLevel;
    // finished chapters
    public static int stage;
    public static boolean soundOn = true;
    public static boolean godMode;
    public static boolean titleMusicPending;
    public static final GameFlow flow = new GameFlow();
    static MenuScreen menu;
    static StoryPlayer story;
    static GameScreen screen;
    // story played before each chapter, by chapter number (7 = the ending)
    private static final int[] storyOfLevel = {0, 0, 6, 2, 7, 8, 4, 5};
    private boolean shown;

    public static void start() {
        menu = new MenuScreen(1);
        menu.initialize();
        mode = 0x01000000;
    }

    public static void frame(Graphics g, int dt) {
        int next;
        // Every game-screen mode falls to the default branch.
        switch (mode) {
            case 0x01000000:
                if (titleMusicPending && !SoundManager.getInstance().playing) {
                    titleMusicPending = false;
                    SoundManager.getInstance().playMusic("/TitleThemeSP");
                }
                next = menu.render(g, dt);
                break;
            case 0x10000000:
                next = story.renderScene(g, dt);
                break;
            default:
                next = screen.updateAndRender(g, dt);
                break;
        }
        // 0 means stay on the current screen.
        if (next == 0) {
            return;
        }
        if (next == 0x10000000) {
            if (mode != 0x01000000) {
                // a chapter is finished: on to the next story
                level = nextLevel + 1;
                levelCode = storyOfLevel[level];
                if (level <= 6) {
                    saveProgress(level);
                }
            }
            // Old screens are dropped before the new one is built so their memory can be freed
            // first.
            menu = null;
            screen = null;
            story = new StoryPlayer();
            story.startScene(levelCode);
        } else if (next == 0x01000000) {
            story = null;
            screen = null;
            menu = new MenuScreen(0);
            menu.initialize();
        } else {
            story = null;
            titleMusicPending = false;
            if (next == 0x02000000) {
                screen = new World(nextLevel);
            } else if (next == 0x04000000) {
                screen = new LevelScreen(nextLevel);
            } else {
                screen = new PlayScreen(nextLevel);
            }
            // Loading comes before resetFlags, so startTime is taken from the fresh screen's
            // gameTime.
            screen.loadLevel(nextLevel);
            screen.resetFlags();
        }
        // Set last, so the next frame dispatches to the screen just built.
        mode = next;
    }

    // Saved chapter, or -1 when nothing is saved
    public static int detectLevel() {
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", false);
            try {
                byte[] data = rs.getRecord(1);
                // First byte of record 1; a missing store or record, or any other failure, gives
                // -1.
                return data[0];
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return -1;
        }
    }

    public static void saveProgress(int chapter) {
        try {
            RecordStore rs = RecordStore.openRecordStore("progress", true);
            try {
                byte[] data = {(byte) chapter};
                // A new store gets record 1 by adding; later saves overwrite it. Failures are
                // ignored, so progress may simply stay unsaved.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, 1);
                } else {
                    rs.setRecord(1, data, 0, 1);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public final void reset() {
        shown = false;
    }

    // Draws the transition; true until it has been shown once
    public final boolean showLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString("Loading", GameCanvas.width / 2, GameCanvas.height / 2, Graphics.HCENTER | Graphics.BASELINE);
        // After reset, the first call returns true and later ones false, though every call draws
        // the screen.
        if (shown) {
            return false;
        }
        shown = true;
        return true;
    }
}
