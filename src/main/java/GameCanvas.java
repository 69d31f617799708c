/*
 * Turns key events from the UI thread into bit masks and hands them to a game loop thread once per
 * frame. keyPressed ORs a key's bit into keysPressed and its held bits into keysDown; tick, under
 * the same lock, moves keysPressed into keysLatched and lastKey and clears it, so each press is
 * seen by exactly one frame. run calls tick with the frame buffer's Graphics, then repaints and
 * waits for paint to copy the buffer to the screen. stop clears thread so the loop ends, then
 * joins it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Full-screen canvas: key state, the game loop thread and the frame buffer
public final class GameCanvas extends Canvas implements Runnable {
    public static int width = 176;
    public static int height = 208;
    // keys pressed since the last frame (one bit per key); lastKey is a copy that the menu may clear
    public static int lastKey;
    private static int keysPressed;
    private static int keysLatched;
    private static int keysDown;
    private Thread thread;
    private Image buffer;

    public GameCanvas() {
        setFullScreenMode(true);
        // Read after full-screen mode is set, so the size and the buffer cover the whole display;
        // the static values before this are only defaults.
        width = getWidth();
        height = getHeight();
        buffer = Image.createImage(width, height);
    }

    public static boolean isKeyPressed(int key) {
        return (keysLatched & key) != 0;
    }

    public static boolean isKeyDown(int key) {
        return (keysDown & key) != 0;
    }

    // 1 fire, 2 left, 4 right, 8 up, 16 down, 32/64 soft keys, 128 << digit, 131072 star, 262144 pound
    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 32;
        }
        if (keyCode == -7) {
            return 64;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // With the MIDP key codes, digit 5 gives 128 << 5 = 4096, which heldBits also treats
            // as fire.
            return 128 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_STAR) {
            return 131072;
        }
        if (keyCode == KEY_POUND) {
            return 262144;
        }
        // Keys not matched above fall back to their game action; a key with none gives 0 and sets
        // no bit.
        switch (getGameAction(keyCode)) {
            case FIRE:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 4;
            case UP:
                return 8;
            case DOWN:
                return 16;
        }
        return 0;
    }

    // digits 2 4 6 8 5 also hold up, left, right, down and fire
    private static int heldBits(int bit) {
        // Example: digit 2 is 128 << 2 = 512, so holding it also holds up (8).
        switch (bit) {
            case 512:
                return bit | 8;
            case 2048:
                return bit | 2;
            case 8192:
                return bit | 4;
            case 32768:
                return bit | 16;
            case 4096:
                return bit | 1;
        }
        return bit;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysPressed |= bit;
        keysDown |= heldBits(bit);
    }

    protected final void keyReleased(int keyCode) {
        // Clears the same bits the press set, including the direction a digit stands for.
        keysDown &= ~heldBits(keyBit(keyCode));
    }

    // One frame: the keys pressed since the last one, then the current screen
    public final void tick(Graphics g, int dt) {
        // Same lock as keyPressed, so a press arriving during the swap lands either in this frame
        // or in the next, never lost.
        synchronized (this) {
            keysLatched = keysPressed;
            lastKey = keysPressed;
            keysPressed = 0;
        }
        GameFlow.frame(g, dt);
    }

    public final void start() {
        thread = new Thread(this);
        thread.start();
    }

    public final void stop() {
        Thread t = thread;
        thread = null;
        // Joining from the loop thread itself would wait forever, so that case only clears the
        // field.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        // stop sets thread to null, which ends the loop after the current frame.
        while (thread == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // one time unit is 4 ms
            int dt = (int) (now - last) >> 2;
            // last moves on only by whole 4 ms units: 30 ms gives dt 7 and carries 2 ms into the
            // next frame.
            last += dt << 2;
            // Capped at 64 units (256 ms) so a long stall is not one huge step; last has already
            // moved past the dropped time.
            if (dt > 64) {
                dt = 64;
            }
            tick(buffer.getGraphics(), dt);
            repaint();
            // Waits for paint to copy the buffer before the next tick draws into it.
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
