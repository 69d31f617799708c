import javax.microedition.lcdui.Graphics;

public final class World extends GameScreen {
    public static World instance;
    public int state2;
    public int unusedO;
    public int[] lineXs = new int[10];

    public World(int level) {
        GameScreen.instance = this;
        instance = this;
    }

    public final void onTick(int level) {
        this.level = level;
    }

    public final boolean blockedAt(int x, int lane, boolean facing, int dir) {
        return false;
    }

    public final boolean blockedAt(int x, int y, int lane, boolean facing, int dir, boolean burst) {
        return false;
    }

    public final void markHit(int x, int lane) {
    }

    public final void markShot(int x, int lane) {
    }

    public final void markBlast(int x, int y, int lane) {
    }
}
