// The course of chapter 5: points in map pixels from the bottom of the map to the top, read from /track<id>.txt
public final class Track {
    public static int startTrackId = 5;
    private int[][] points;

    public final void load(int id) {
        points = LevelData.readRows("/track" + id + ".txt");
    }

    // The point at p along the course, p in 0..1048575, between the course's points
    public final int[] pointAt(int p) {
        int segments = points.length - 1;
        long pos = (long) p * segments;
        int i = (int) (pos >> 20);
        if (i >= segments) {
            return new int[] {points[segments][0], points[segments][1]};
        }
        int f = (int) (pos & 1048575) >> 12;
        return new int[] {points[i][0] + ((points[i + 1][0] - points[i][0]) * f >> 8), points[i][1] + ((points[i + 1][1] - points[i][1]) * f >> 8)};
    }
}
