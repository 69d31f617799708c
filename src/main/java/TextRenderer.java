import java.util.Vector;
import javax.microedition.lcdui.Graphics;

// Draws text with a font sprite whose frames are the glyphs of the characters 32..126
public final class TextRenderer {

    // Line height of the font
    public final int measureHeight(Sprite font, String sample) {
        // The sample is not used; every line is one sprite high.
        return font.height;
    }

    public final int textWidth(Sprite font, String s) {
        // Every glyph is font.width wide.
        return s.length() * font.width;
    }

    // One line with its top-left at x,y
    public final void drawText(Graphics g, Sprite font, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int c = s.charAt(i);
            // A right single quote becomes an apostrophe. Anything else outside 32..126 becomes
            // '?'.
            if (c == 0x2019) {
                c = '\'';
            }
            if (c < 32 || c > 126) {
                c = '?';
            }
            if (c != ' ') {
                // Glyph frame is the code minus 32. Spaces only advance.
                font.draw(g, c - 32, x + i * font.width, y);
            }
        }
    }

    // Wraps the words between left and right; line n stands at y + n * line height (vAlign 0 top,
    // 1 middle, 2 bottom of all lines at y) and lines firstLine..firstLine+lineCount-1 of the first
    // charLimit characters (-1 all) are drawn, at x (hAlign 0 left, 1 centre, 2 right) or from left (3).
    // Returns the height of the lines from firstLine on that hold the characters given.
    public final int drawText(Graphics g, Sprite font, String s, int charLimit, int firstLine, int lineCount, int left, int right, int x, int y, int hAlign, int vAlign) {
        if (charLimit < 0 || charLimit > s.length()) {
            charLimit = s.length();
        }
        Vector starts = new Vector();
        // For example, right - left = 168 with 6 px glyphs gives 28 characters per line.
        int perLine = (right - left) / font.width;
        int start = 0;
        while (start < s.length()) {
            starts.addElement(new Integer(start));
            int end = start + perLine;
            if (end >= s.length()) {
                break;
            }
            // Breaks after the last space at or before end. A word with no space in reach is cut
            // at end.
            int space = s.lastIndexOf(' ', end);
            start = space > start ? space + 1 : end;
        }
        int lines = starts.size();
        if (vAlign == 1) {
            y -= lines * font.height / 2;
        } else if (vAlign == 2) {
            y -= lines * font.height;
        }
        int used = 0;
        for (int n = firstLine; n < lines; n++) {
            int from = ((Integer) starts.elementAt(n)).intValue();
            // Lines starting at or after charLimit are neither drawn nor counted, so text can
            // appear as it is typed.
            if (from >= charLimit) {
                break;
            }
            used++;
            // Lines past the window still count toward the returned height.
            if (n >= firstLine + lineCount) {
                continue;
            }
            int to = n + 1 < lines ? ((Integer) starts.elementAt(n + 1)).intValue() : s.length();
            String line = s.substring(from, to).trim();
            int lx = hAlign == 3 ? left : x;
            if (hAlign == 1) {
                lx -= textWidth(font, line) / 2;
            } else if (hAlign == 2) {
                lx -= textWidth(font, line);
            }
            // The line holding charLimit is drawn only up to it.
            drawText(g, font, line.substring(0, Math.min(line.length(), charLimit - from)), lx, y + n * font.height);
        }
        // For example, 3 counted lines of 8 px give 24.
        return used * font.height;
    }
}
