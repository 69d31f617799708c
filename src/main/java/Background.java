import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

// A tile map with its markers (spots in map pixels), one layer per file
public final class Background {
    public int[] tilesWide = new int[1];
    public int[] tilesHigh = new int[1];
    public int[] tileWidth = new int[1];
    public int[] tileHeight = new int[1];
    public int spawnCount;
    public int[] spawnX;
    public int[] spawnY;
    private byte[][] map = new byte[1][];
    private Sprite[] tiles = new Sprite[1];

    // File: short tileWidth, short tileHeight, short columns, short rows, columns*rows tile numbers,
    // short markers, markers*(short x, short y), then the tiles as a sprite block
    public final void load(String path, int n, boolean b) throws IOException {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
        tileWidth[0] = in.readShort();
        tileHeight[0] = in.readShort();
        tilesWide[0] = in.readShort();
        tilesHigh[0] = in.readShort();
        map[0] = new byte[tilesWide[0] * tilesHigh[0]];
        in.readFully(map[0]);
        spawnCount = in.readShort();
        spawnX = new int[spawnCount];
        spawnY = new int[spawnCount];
        for (int i = 0; i < spawnCount; i++) {
            spawnX[i] = in.readShort();
            spawnY[i] = in.readShort();
        }
        tiles[0] = Sprite.read(in, null);
        in.close();
    }

    // Draws the tiles on screen with the map's top-left at x,y
    public final void draw(Graphics g, int layer, int x, int y) {
        int tw = tileWidth[layer];
        int th = tileHeight[layer];
        int c0 = Math.max(0, -x / tw);
        int r0 = Math.max(0, -y / th);
        int c1 = Math.min(tilesWide[layer], (GameCanvas.width - x) / tw + 1);
        int r1 = Math.min(tilesHigh[layer], (GameCanvas.height - y) / th + 1);
        for (int r = r0; r < r1; r++) {
            for (int c = c0; c < c1; c++) {
                tiles[layer].draw(g, map[layer][r * tilesWide[layer] + c] & 255, x + c * tw, y + r * th);
            }
        }
    }
}
