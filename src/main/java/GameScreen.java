/*
 * Base of the play screens: subclasses supply loadLevel, while updateAndRender here first loads
 * the shared sprite table one sprite per frame, then handles pause, quit and the delay after a
 * level ends, returning a GameFlow mode code or 0. Positions and the camera are 8.8 fixed point;
 * subtracting the camera and shifting right by 8 gives screen pixels. The actor, enemy and
 * creature pools are fixed arrays built once and reused, and each alloc method returns the first
 * free slot. Fixed-point sine, cosine and square root helpers share one lazily built table.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;

// Base of the game screens: sprite table, pools of actors, enemies and creatures, pause, HUD and banners
public abstract class GameScreen {
    public static GameScreen instance;
    public static Sprite[] sprites = new Sprite[101];
    public static Random random = new Random();
    // size of the level, 8.8
    public static int levelWidth;
    public static int levelHeight;
    /**
     * 256 entries, built on the first sinFixed call.
     */
    private static int[] sinTable;

    public int gameTime;
    public int cameraX;
    public int cameraY;
    public int playerX;
    public int playerY;
    public int health;
    public int maxHealth;
    public int lives = 3;
    public int level;
    // 1 loading the sprite table, 2 playing
    public int state = 1;
    public int loadIndex;
    public int startTime;
    public boolean paused;
    public boolean invulnerable;
    public boolean levelFinished;
    public boolean lifeLost;
    public boolean gameOver;
    public boolean dialogActive;
    public int dialogIndex;
    public boolean transitionPending;
    public int transitionTarget;
    public Background overlay;
    public Actor[] actors;
    public Enemy[] enemies;
    public Creature[] creatures;
    public Largo[] players;
    private int endTime;
    private int flashX;
    private int flashY;
    /**
     * Far in the past, so no flash shows at start: 0 - (-1000) is not under 24.
     */
    private int flashTime = -1000;
    private Sprite font;
    private TextRenderer text = new TextRenderer();

    public abstract void loadLevel(int level);

    public void resetFlags() {
        paused = false;
        invulnerable = true;
        levelFinished = false;
        lifeLost = false;
        gameOver = false;
        dialogActive = false;
        transitionPending = false;
        startTime = gameTime;
        // -1 marks that the end has not been reached yet.
        endTime = -1;
    }

    public int updateAndRender(Graphics g, int dt) {
        if (state == 1) {
            // the sprite table, one sprite per frame
            if (loadIndex == 0) {
                // The font is loaded on the first step, together with sprite 0.
                font = Sprite.load("/h_f", 0, null, null, true);
            }
            sprites[loadIndex] = Sprite.load("/g" + loadIndex, 0, null, null, false);
            loadIndex++;
            GameFlow.flow.showLoading(g);
            // 101 entries, so play starts after 101 loading frames.
            if (loadIndex >= sprites.length) {
                state = 2;
            }
            return 0;
        }
        // Soft key 32 quits to the menu only while paused; soft key 64 toggles pause, but not
        // during a dialog.
        if (GameCanvas.isKeyPressed(32) && paused) {
            SoundManager.getInstance().stop();
            return 0x01000000;
        }
        if (GameCanvas.isKeyPressed(64) && !dialogActive) {
            paused = !paused;
        }
        if (paused) {
            return 0;
        }
        // gameTime advances only when not paused, so every timer based on it stops during pause.
        gameTime += dt;
        if (levelFinished || gameOver) {
            if (endTime < 0) {
                endTime = gameTime;
            }
            // 384 units is about 1.5 s after the end; a finished level goes to the story,
            // otherwise game over goes to the menu.
            if (gameTime - endTime > 384) {
                SoundManager.getInstance().stop();
                return levelFinished ? 0x10000000 : 0x01000000;
            }
        }
        return 0;
    }

    public boolean hasActivePlayer() {
        return players != null && players[0] != null;
    }

    public static int sinFixed(int a) {
        if (sinTable == null) {
            sinTable = new int[256];
            for (int i = 0; i < 256; i++) {
                // 256 steps per turn, scaled by 256 and rounded: sinFixed(64) = 256, sinFixed(128)
                // = 0, sinFixed(192) = -256.
                sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
            }
        }
        // The mask wraps any angle, so -64 reads entry 192.
        return sinTable[a & 255];
    }

    public static int cosFixed(int a) {
        // A quarter turn is 64 steps.
        return sinFixed(a + 64);
    }

    public static int sqrtFixed(int v) {
        // Shifting by 8 first keeps the result 8.8: v = 4.0 (1024) gives n = 262144 and r = 512,
        // which is 2.0.
        long n = (long) v << 8;
        long r = (long) Math.sqrt(n);
        // The two loops correct floating-point rounding so r is the exact integer square root.
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }

    public static boolean rectsOverlap(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count as overlap.
        return x < x2 + w2 && x2 < x + w && y < y2 + h2 && y2 < y + h;
    }

    public final void initActors() {
        // Built only once; later calls just free every slot, so references held elsewhere stay
        // valid.
        if (actors == null) {
            actors = new Actor[60];
            for (int i = 0; i < actors.length; i++) {
                actors[i] = new Actor();
            }
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i].active = false;
        }
    }

    public final void initEnemies() {
        if (enemies == null) {
            enemies = new Enemy[8];
            for (int i = 0; i < enemies.length; i++) {
                enemies[i] = new Enemy();
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].alive = false;
        }
    }

    public final void initCreatures() {
        if (creatures == null) {
            creatures = new Creature[8];
            for (int i = 0; i < creatures.length; i++) {
                creatures[i] = new Creature();
            }
        }
        for (int i = 0; i < creatures.length; i++) {
            creatures[i].alive = false;
        }
    }

    public final Actor allocActor() {
        for (int i = 0; i < actors.length; i++) {
            if (!actors[i].active) {
                return actors[i];
            }
        }
        // null when every slot is in use.
        return null;
    }

    public final Enemy allocEnemy() {
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].alive) {
                return enemies[i];
            }
        }
        return null;
    }

    public final Creature allocCreature() {
        for (int i = 0; i < creatures.length; i++) {
            if (!creatures[i].alive) {
                return creatures[i];
            }
        }
        return null;
    }

    public final void drawActors(Graphics g, int dt) {
        if (paused) {
            dt = 0;
        }
        boolean p = hasActivePlayer();
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].active) {
                // Each actor is told whether the player is punching, hurt or down.
                actors[i].draw(g, dt, p && players[0].action == 1, p && players[0].action == 2, p && players[0].action == 3);
            }
        }
        // The flash shows for 24 units (96 ms) after showFlash.
        if (gameTime - flashTime < 24) {
            g.setColor(0xFFFFFF);
            g.fillArc(flashX - 10, flashY - 10, 20, 20, 0, 360);
        }
    }

    public final void drawEnemies(Graphics g, int dt) {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].alive) {
                enemies[i].updateAndPaint(g, dt);
            }
        }
    }

    public final void drawCreatures(Graphics g, int dt) {
        for (int i = 0; i < creatures.length; i++) {
            if (creatures[i].alive) {
                creatures[i].updateAndRender(g, dt);
            }
        }
    }

    // The first other live one whose box, as its draw code places it, overlaps the screen box
    public final Creature findEnemyHit(int x, int y, int w, int h, Creature self) {
        for (int i = 0; i < creatures.length; i++) {
            Creature c = creatures[i];
            if (c.alive && c != self) {
                // Subtraction binds before the shift, so this is (posX - cameraX) >> 8. Kind 3
                // gets a 52×22 box centred on posX and ending at posY; others a 15×34 box starting
                // 7 px left of posX and ending at posY.
                int cx = (c.posX - cameraX >> 8) - (c.kind == 3 ? 26 : 7);
                int cy = (c.posY - cameraY >> 8) - (c.kind == 3 ? 22 : 34);
                if (rectsOverlap(x, y, w, h, cx, cy, c.kind == 3 ? 52 : 15, c.kind == 3 ? 22 : 34)) {
                    return c;
                }
            }
        }
        return null;
    }

    public final Enemy findEnemyHit(int x, int y, int w, int h, Enemy self) {
        for (int i = 0; i < enemies.length; i++) {
            Enemy e = enemies[i];
            if (e.alive && e != self) {
                // Kinds 13 and 14 are sized by sprite 91, the rest by sprite 3; the box starts 31
                // px left of and 25 px above the position.
                Sprite s = sprites[e.kind == 13 || e.kind == 14 ? 91 : 3];
                if (rectsOverlap(x, y, w, h, (e.x - cameraX >> 8) - 31, (e.y - cameraY >> 8) - 25, s.width, s.height)) {
                    return e;
                }
            }
        }
        return null;
    }

    // Health and lives
    public final void drawHud(Graphics g, int x, int y) {
        // One 5×6 box every 6 px for each point up to maxHealth, bright for remaining health;
        // lives are 6×6 squares 8 px apart on a row 8 px lower.
        for (int i = 0; i < maxHealth; i++) {
            g.setColor(i < health ? 0xE02020 : 0x402020);
            g.fillRect(x + i * 6, y, 5, 6);
        }
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lives; i++) {
            g.fillRect(x + i * 8, y + 8, 6, 6);
        }
    }

    private void drawPanel(Graphics g, String line1, String line2) {
        // One line is font height plus 8; two lines add another line height and 2 more; the panel
        // is centred vertically.
        int h = line2 == null ? font.height + 8 : font.height * 2 + 10;
        int y = (GameCanvas.height - h) / 2;
        g.setColor(0);
        g.fillRect(8, y, GameCanvas.width - 16, h);
        g.setColor(0xFFFFFF);
        // One pixel less in width and height keeps the outline inside the filled area.
        g.drawRect(8, y, GameCanvas.width - 17, h - 1);
        text.drawText(g, font, line1, (GameCanvas.width - text.textWidth(font, line1)) / 2, y + 4);
        if (line2 != null) {
            text.drawText(g, font, line2, (GameCanvas.width - text.textWidth(font, line2)) / 2, y + 6 + font.height);
        }
    }

    public final void drawMenu(Graphics g) {
        drawPanel(g, "Paused", "Quit       Resume");
    }

    public final void drawFailed(Graphics g) {
        drawPanel(g, "Try again!", null);
    }

    public final void drawGameOver(Graphics g) {
        drawPanel(g, "Game over", null);
    }

    public final void startDialog(int n) {
        dialogActive = true;
        dialogIndex = n;
    }

    // A text box, closed by fire or a soft key
    public final void drawDialog(Graphics g) {
        // Only dialog 15 has text; any other index draws an empty box.
        String s = dialogIndex == 15 ? "Marchini: Too late, Winch! Your friend flies with me." : "";
        int h = font.height * 4 + 8;
        g.setColor(0);
        g.fillRect(0, GameCanvas.height - h, GameCanvas.width, h);
        text.drawText(g, font, s, -1, 0, 4, 4, GameCanvas.width - 4, 0, GameCanvas.height - h + 4, 3, 0);
        // Uses presses latched this frame, so holding a key from before the dialog does not close
        // it.
        if (GameCanvas.isKeyPressed(1) || GameCanvas.isKeyPressed(32) || GameCanvas.isKeyPressed(64)) {
            dialogActive = false;
        }
    }

    // A short flash at a screen spot
    public final void showFlash(int x, int y, int type) {
        flashX = x;
        flashY = y;
        flashTime = gameTime;
    }

    public final void scheduleTransition(int t) {
        // The target is only recorded here; acting on it is up to the subclass.
        transitionPending = true;
        transitionTarget = t;
    }
}
