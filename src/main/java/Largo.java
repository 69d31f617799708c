public final class Largo {
    public int action;

    public final boolean checkHit(int x, int y, int lane, boolean facingLeft, boolean burst) {
        return false;
    }

    public final void notifyHit(int x, int lane) {
    }
}
