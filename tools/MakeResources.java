// Writes the placeholder art and sound of the game into the folder given (src/main/resources):
// every sprite is flat rectangles of one colour with a darker outline (a label drawn on some),
// the fonts are a standard monospaced font, maps alternate two shades per tile, tunes are silent MIDI.
// Run: java tools/MakeResources.java src/main/resources
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Each SPRITES row becomes one file in the layout Sprite.read expects, and each MAPS row one file
 * in the layout Background.load expects; the numbers in the rows are autoboxed Integers, which the
 * casts in main rely on.
 */
public final class MakeResources {
    // name, frames, width, height, colour, label
    static final Object[][] SPRITES = {
        {"m_title", 1, 150, 40, 0xC09020, "LARGO WINCH"}, {"m_title2", 1, 150, 16, 0x806020, "See Venice... and Die"},
        {"m_larg", 1, 60, 80, 0x4060A0, "Largo"}, {"m_dupuis", 1, 40, 20, 0xA0A0A0, "Dupuis"},
        {"m_copyrght", 1, 40, 20, 0xA0A0A0, "(c)"}, {"m_stuf", 9, 16, 16, 0x60A060, null},
        {"m_overlay", 1, 16, 16, 0x183818, null}, {"b_handsonlogo_x820.bin", 1, 100, 60, 0x3050C0, "Acme"},
        {"s_i0", 1, 160, 100, 0x506080, "Paris"}, {"s_i1", 1, 160, 100, 0x605040, "New York"},
        {"i_largo", 1, 40, 48, 0x4060A0, "Largo"}, {"i_charity", 1, 40, 48, 0xA04060, "Charity"},
        {"i_marcini", 1, 40, 48, 0x604020, "Marchini"}, {"i_sullivan", 1, 40, 48, 0x808080, "Sullivan"},
        {"i_freddy", 1, 40, 48, 0x40A060, "Freddy"}, {"i_domenica", 1, 40, 48, 0xA06040, "Domenica"},
        {"i_zorzi", 1, 40, 48, 0x6040A0, "Zorzi"}, {"s_c1", 1, 160, 100, 0x204060, "Chapter 1"},
        {"s_c2", 1, 160, 100, 0x206040, "Chapter 2"}, {"s_c3", 1, 160, 100, 0x402060, "Chapter 3"},
        {"s_c4", 1, 160, 100, 0x604020, "Chapter 4"}, {"s_c5", 1, 160, 100, 0x206060, "Chapter 5"},
        {"s_c6", 1, 160, 100, 0x602020, "Chapter 6"}, {"o_tinyArrow", 1, 9, 6, 0xFFFFFF, null},
        {"m_chapt", 1, 64, 16, 0xC09020, "Chapter"},
        // the game screens' sprite table, /g<index>
        {"g0", 1, 21, 41, 0x40A040, null}, {"g1", 1, 21, 41, 0x40A040, null}, {"g2", 1, 21, 41, 0x40A040, null},
        {"g3", 1, 62, 50, 0x806040, null}, {"g4", 1, 4, 4, 0xFFFF40, null}, {"g5", 1, 15, 35, 0x3060C0, null},
        {"g6", 1, 15, 34, 0x803030, null}, {"g7", 1, 52, 22, 0x805020, null}, {"g8", 1, 52, 22, 0x805020, null},
        {"g11", 4, 16, 40, 0xA03030, null}, {"g12", 4, 10, 10, 0x305030, null}, {"g13", 6, 60, 72, 0xFF8020, null},
        {"g14", 2, 16, 40, 0x3060C0, null}, {"g15", 1, 16, 24, 0x3060C0, null}, {"g16", 1, 26, 40, 0x3070E0, null},
        {"g17", 1, 40, 14, 0x204080, null},
        {"g28", 1, 64, 64, 0x909090, null}, {"g29", 1, 30, 25, 0x202020, null}, {"g30", 1, 20, 30, 0x202020, null},
        {"g31", 1, 64, 16, 0x707070, null}, {"g32", 1, 64, 16, 0x747474, null}, {"g33", 1, 64, 16, 0x787878, null},
        {"g34", 1, 64, 16, 0x7C7C7C, null}, {"g35", 1, 64, 16, 0x606060, null}, {"g36", 1, 64, 16, 0x646464, null},
        {"g37", 1, 64, 16, 0x686868, null}, {"g38", 1, 64, 16, 0x6C6C6C, null}, {"g39", 1, 16, 64, 0x707070, null},
        {"g40", 1, 16, 64, 0x747474, null}, {"g41", 1, 16, 64, 0x787878, null}, {"g42", 1, 16, 64, 0x7C7C7C, null},
        {"g43", 1, 16, 64, 0x606060, null}, {"g44", 1, 16, 64, 0x646464, null}, {"g45", 1, 16, 64, 0x686868, null},
        {"g46", 1, 16, 64, 0x6C6C6C, null}, {"g49", 4, 22, 22, 0xFFC040, null}, {"g50", 4, 16, 16, 0x40C040, null},
        {"g53", 1, 24, 24, 0xA07030, null}, {"g55", 1, 16, 24, 0x60C0FF, null}, {"g63", 1, 80, 30, 0xE0E0E0, null},
        {"g64", 2, 16, 16, 0xC02020, null}, {"g70", 4, 16, 16, 0x808080, null}, {"g75", 1, 19, 11, 0xE06020, null},
        {"g76", 2, 16, 19, 0x806040, null}, {"g77", 2, 15, 34, 0x2040E0, null}, {"g78", 3, 15, 12, 0xE0F0FF, null},
        {"g79", 1, 12, 10, 0xFFFF00, null}, {"g87", 1, 10, 25, 0xE0E0E0, null}, {"g88", 2, 10, 6, 0xE06020, null},
        {"g89", 1, 16, 19, 0x806040, null}, {"g91", 1, 62, 50, 0x404040, null}, {"g93", 1, 15, 35, 0xFFFFFF, null},
        {"g94", 1, 15, 34, 0xFFFFFF, null}, {"g97", 1, 15, 15, 0x606060, null}, {"g98", 1, 21, 41, 0xFFFFFF, null},
        {"g99", 1, 21, 41, 0xFFFFFF, null}, {"g100", 1, 21, 41, 0xFFFFFF, null},
    };
    // name, tile width, tile height, columns, rows, two shades, markers (x, y)
    static final Object[][] MAPS = {
        {"menu_bg.bin", 26, 26, 5, 5, 0x1A4A18, 0x164216, new int[0]},
        {"lev2_1a.bin", 22, 32, 4, 400, 0x5A4A3A, 0x205080, new int[0]},
        {"lev2_1b.bin", 22, 32, 4, 400, 0x205080, 0x5A4A3A, new int[0]},
        {"lev4_1a.bin", 22, 32, 4, 350, 0x5A4A3A, 0x205080, new int[0]},
        {"lev4_1b.bin", 22, 32, 4, 350, 0x205080, 0x5A4A3A, new int[0]},
        {"lev5.bin", 32, 32, 16, 185, 0x404850, 0x48505A, new int[] {230, 40, 80, 700, 330, 1100, 120, 1600, 300, 2100, 90, 2600, 340, 3000, 150, 3500, 320, 3900, 110, 4400, 300, 4800, 160, 5200}},
        {"world1.bin", 32, 32, 125, 7, 0x303848, 0x585040, new int[0]},
        {"world3.bin", 32, 32, 125, 7, 0x284060, 0x205080, new int[0]},
        {"world6.bin", 32, 32, 125, 7, 0x383838, 0x505050, new int[0]},
    };

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        dir.mkdirs();
        for (Object[] s : SPRITES) {
            DataOutputStream out = open(dir, (String) s[0]);
            writeBlock(out, (Integer) s[1], (Integer) s[2], (Integer) s[3], (Integer) s[4], (String) s[5]);
            out.close();
        }
        // The first font holds 95 glyphs, codes 32 through 126, and the second only the six digits
        // '1' to '6'; writeFont closes each stream itself.
        writeFont(open(dir, "h_f"), 32, 95);
        writeFont(open(dir, "h_f4"), '1', 6);
        // A two-entry palette in the layout Sprite.loadPalette reads: entry 0 transparent, and
        // entry 1 the colour that takes the place of white in any glyph drawn with it, since glyph
        // pixels use index 1.
        DataOutputStream pal = open(dir, "pal_font4.pal");
        pal.writeByte(2);
        pal.writeInt(0);
        pal.writeInt(0xFFFFE060);
        pal.close();
        for (Object[] m : MAPS) {
            DataOutputStream out = open(dir, (String) m[0]);
            int cols = (Integer) m[3];
            int rows = (Integer) m[4];
            out.writeShort((Integer) m[1]);
            out.writeShort((Integer) m[2]);
            out.writeShort(cols);
            out.writeShort(rows);
            // A checkerboard of tile numbers 0 and 1, matching the two frames writeTiles emits:
            // row 0 column 1 gives 1, and row 1 column 1 gives 0. For lev5, 16 columns by 185
            // rows, that is 2960 bytes.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    out.writeByte((r + c) & 1);
                }
            }
            int[] markers = (int[]) m[7];
            // The marker count is the number of x, y pairs, so lev5's 24 values give 12 markers;
            // its largest y, 5200, lies inside the 185 * 32 = 5920 pixel map height.
            out.writeShort(markers.length / 2);
            for (int v : markers) {
                out.writeShort(v);
            }
            writeTiles(out, (Integer) m[1], (Integer) m[2], (Integer) m[5], (Integer) m[6]);
            out.close();
        }
        for (String tune : new String[] {"TitleThemeSP", "ChaseTuneSP"}) {
            DataOutputStream out = open(dir, tune);
            // A minimal standard MIDI file: a six-byte header giving format 0, one track and 96
            // ticks per quarter note, then a five-byte track.
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(5);
            // The delta time 0x83 0x00 is a variable-length number, (3 << 7) | 0 = 384 ticks, or
            // four quarter notes of silence, followed by the end-of-track meta event FF 2F 00.
            out.write(new byte[] {(byte) 0x83, 0x00, (byte) 0xFF, 0x2F, 0x00});
            out.close();
        }
    }

    static DataOutputStream open(File dir, String name) throws IOException {
        // The file takes the row's name exactly, with no extension added, and FileOutputStream
        // replaces any existing file of that name.
        return new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    // Colour 1 the fill, 2 the outline, 3 the label; frame f a little lighter than frame f-1
    static void writeBlock(DataOutputStream out, int frames, int w, int h, int rgb, String label) throws IOException {
        out.writeShort(frames);
        out.writeShort(w);
        out.writeShort(h);
        // There are 3 + frames colours: index 0 transparent, 1 the outline, 2 the label, then one
        // fill per frame at index 3 + f.
        out.writeByte(3 + frames);
        out.writeInt(0);
        // Shifting with rgb >> 1 & 0x7F7F7F halves each channel without a bit from one channel
        // landing in the next; 0x4060A0 becomes 0x203050.
        out.writeInt(0xFF000000 | (rgb >> 1 & 0x7F7F7F));
        out.writeInt(0xFF000000);
        for (int f = 0; f < frames; f++) {
            // Each frame's fill adds 24 per channel, clamped at 255; for g13, 0xFF8020 in frame 5
            // adds 120, giving red 255, green 248 and blue 152.
            int k = f * 24;
            out.writeInt(0xFF000000 | Math.min(255, (rgb >> 16) + k) << 16 | Math.min(255, (rgb >> 8 & 255) + k) << 8 | Math.min(255, (rgb & 255) + k));
        }
        // The label is drawn into an off-screen image that starts black, and afterwards any pixel
        // whose red channel is 128 or more counts as label; with no label the image stays black
        // and the whole inside takes the fill.
        BufferedImage text = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        if (label != null) {
            Graphics2D g = text.createGraphics();
            // The font size is capped at 12 and at two less than the height; the text is centred
            // horizontally, with its baseline set so the ascent sits near the middle.
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(12, h - 2)));
            g.drawString(label, (w - g.getFontMetrics().stringWidth(label)) / 2, (h + g.getFontMetrics().getAscent()) / 2 - 1);
        }
        for (int f = 0; f < frames; f++) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    // On border pixels the outline wins over the label, and inside the label wins
                    // over the fill.
                    out.writeByte(edge ? 1 : (text.getRGB(x, y) & 0x800000) != 0 ? 2 : 3 + f);
                }
            }
        }
    }

    static void writeTiles(DataOutputStream out, int w, int h, int a, int b) throws IOException {
        // Two solid frames: frame 0 all index 1 (shade a) and frame 1 all index 2 (shade b), so
        // map tile number n draws frame n. Index 0 stays transparent and unused, and the shades
        // arrive without alpha and are made opaque here.
        out.writeShort(2);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(3);
        out.writeInt(0);
        out.writeInt(0xFF000000 | a);
        out.writeInt(0xFF000000 | b);
        for (int f = 0; f < 2; f++) {
            for (int i = 0; i < w * h; i++) {
                out.writeByte(1 + f);
            }
        }
    }

    // Glyphs 7x12 of the characters first..first+count-1
    static void writeFont(DataOutputStream out, int first, int count) throws IOException {
        int w = 7;
        int h = 12;
        out.writeShort(count);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(2);
        out.writeInt(0);
        out.writeInt(0xFFFFFFFF);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // One 7x12 cell is reused: each glyph first repaints the black background so the previous
        // character leaves nothing behind, then draws in white at baseline 9 and reads pixels with
        // the red high bit set back as index 1.
        Graphics2D g = img.createGraphics();
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        for (int c = first; c < first + count; c++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, w, h);
            g.setColor(Color.WHITE);
            g.drawString(String.valueOf((char) c), 0, 9);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    out.writeByte((img.getRGB(x, y) & 0x800000) != 0 ? 1 : 0);
                }
            }
        }
        out.close();
    }
}
