/*
 * Turns a palette-indexed strip of frames read from a stream into MIDP images, one Image per
 * frame, with pixel index 0 fully transparent. load opens a resource, passes the stream to read
 * and caches the result by path, but only when no replacement palette is given, so recoloured
 * copies are built fresh on every call. Background's map loader calls read directly for its tile
 * frames. The keep flag set at load time decides whether releaseAll drops a cached sprite.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A strip of equally sized frames read from a resource; loaded sprites are shared by path
public final class Sprite {
    private static Hashtable loaded = new Hashtable();
    public int width;
    public int height;
    public int frameCount;
    private Image[] frames;
    private boolean keep;

    // File: short frames, short width, short height, byte colours, int[colours] ARGB, then one byte per pixel (0 transparent)
    public static Sprite load(String path, int flags, Object unused, int[] palette, boolean keep) {
        // A second load of the same path without a palette returns the same instance, and the keep
        // argument of that later call is ignored.
        Sprite s = palette == null ? (Sprite) loaded.get(path) : null;
        if (s != null) {
            return s;
        }
        try {
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path));
            s = read(in, palette);
            in.close();
        } catch (Exception e) {
            // Any failure, including a missing resource or a truncated file, yields null rather
            // than an exception.
            return null;
        }
        s.keep = keep;
        if (palette == null) {
            loaded.put(path, s);
        }
        return s;
    }

    static Sprite read(DataInputStream in, int[] palette) throws IOException {
        Sprite s = new Sprite();
        s.frameCount = in.readShort();
        s.width = in.readShort();
        s.height = in.readShort();
        int[] colours = readColours(in);
        // The file's own colour table is still read, so the stream stays positioned at the pixel
        // data; a replacement palette needs an entry for every pixel index used, or colours[c]
        // throws.
        if (palette != null) {
            colours = palette;
        }
        s.frames = new Image[s.frameCount];
        int[] argb = new int[s.width * s.height];
        for (int f = 0; f < s.frameCount; f++) {
            for (int i = 0; i < argb.length; i++) {
                int c = in.readUnsignedByte();
                argb[i] = c == 0 ? 0 : colours[c];
            }
            s.frames[f] = Image.createRGBImage(argb, s.width, s.height, true);
        }
        return s;
    }

    private static int[] readColours(DataInputStream in) throws IOException {
        int[] colours = new int[in.readUnsignedByte()];
        for (int i = 0; i < colours.length; i++) {
            colours[i] = in.readInt();
        }
        return colours;
    }

    // File: byte colours, int[colours] ARGB
    public static int[] loadPalette(String path, boolean keep) {
        try {
            DataInputStream in = new DataInputStream(Sprite.class.getResourceAsStream(path));
            int[] colours = readColours(in);
            in.close();
            return colours;
        } catch (Exception e) {
            return null;
        }
    }

    // Drops every sprite that was not loaded to be kept
    public static void releaseAll() {
        for (Enumeration e = loaded.keys(); e.hasMoreElements();) {
            Object path = e.nextElement();
            if (!((Sprite) loaded.get(path)).keep) {
                loaded.remove(path);
            }
        }
    }

    public final void draw(Graphics g, int frame, int x, int y) {
        g.drawImage(frames[frame], x, y, Graphics.TOP | Graphics.LEFT);
    }
}
