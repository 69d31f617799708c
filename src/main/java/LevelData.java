/*
 * The constructor parses the resource with readRows and files each row by its first number into
 * one of five Vectors, then copies each into a fixed array and stores its count. Only the first
 * value of the first table-0 row is used, as checkpoint[0]; checkpoint[1] stays 0. readRows works
 * on single characters, building numbers and rows as it goes.
 */
import java.io.InputStream;
import java.util.Vector;

// One chapter's tables, read from /level<n>.txt: one row of integers per entry, its first number
// naming the table (0 checkpoint y, 1 spawn, 2 object, 3 zone, 4 item). Each entry gets one more
// slot at its end, set to 1 once it has been spawned.
public final class LevelData {
    public int[] checkpoint = {0, 0};
    public int[][] spawns;
    public int spawnCount;
    public int[][] objects;
    public int objectCount;
    public int[][] zones;
    public int zoneCount;
    public int[][] items;
    public int itemCount;

    public LevelData(int level) {
        Vector[] tables = {new Vector(), new Vector(), new Vector(), new Vector(), new Vector()};
        int[][] rows = readRows("/level" + level + ".txt");
        for (int i = 0; i < rows.length; i++) {
            int[] entry = new int[rows[i].length];
            // Example: row "2 10 20 3" becomes object {10, 20, 3, 0}.
            System.arraycopy(rows[i], 1, entry, 0, entry.length - 1);
            // A first number outside 0..4 throws and stops construction.
            tables[rows[i][0]].addElement(entry);
        }
        // Any later table-0 rows are ignored.
        if (tables[0].size() > 0) {
            checkpoint[0] = ((int[]) tables[0].elementAt(0))[0];
        }
        spawns = toArray(tables[1]);
        spawnCount = spawns.length;
        objects = toArray(tables[2]);
        objectCount = objects.length;
        zones = toArray(tables[3]);
        zoneCount = zones.length;
        items = toArray(tables[4]);
        itemCount = items.length;
    }

    private static int[][] toArray(Vector v) {
        int[][] a = new int[v.size()][];
        v.copyInto(a);
        return a;
    }

    // The rows of integers of a text resource; '#' starts a comment
    public static int[][] readRows(String path) {
        Vector rows = new Vector();
        Vector row = new Vector();
        try {
            InputStream in = LevelData.class.getResourceAsStream(path);
            int c = in.read();
            boolean comment = false;
            int value = 0;
            int sign = 0;
            while (true) {
                // A comment lasts to the end of the line.
                if (c == '#') {
                    comment = true;
                } else if (!comment && (c == '-' || (c >= '0' && c <= '9'))) {
                    // '-' makes the number negative; digits add to it, so "-12 5" gives -12 and 5.
                    if (c == '-') {
                        sign = -1;
                    } else {
                        // A digit sets the sign to positive only if no '-' came first.
                        sign = sign == 0 ? 1 : sign;
                        value = value * 10 + c - '0';
                    }
                } else if (sign != 0) {
                    row.addElement(new Integer(sign * value));
                    value = 0;
                    sign = 0;
                }
                if (c == '\n' || c == -1) {
                    comment = false;
                    // Blank lines and comment-only lines add no row.
                    if (row.size() > 0) {
                        int[] r = new int[row.size()];
                        for (int i = 0; i < r.length; i++) {
                            r[i] = ((Integer) row.elementAt(i)).intValue();
                        }
                        rows.addElement(r);
                        row.removeAllElements();
                    }
                    if (c == -1) {
                        break;
                    }
                }
                c = in.read();
            }
            in.close();
        } catch (Exception e) {
        }
        return toArray(rows);
    }
}
