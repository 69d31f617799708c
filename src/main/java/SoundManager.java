/*
 * One shared instance, from getInstance, owns at most one Player. load builds a realized MIDI
 * player from a resource, play stops the current tune and starts the given one with a loop count,
 * and stop closes it. The static switch makes load return null and play start nothing. playing
 * tells callers whether a tune is running.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Plays the MIDI tunes; without a sound device nothing plays and nothing stops
public final class SoundManager {
    private static SoundManager instance;
    private static boolean enabled = true;
    public boolean playing;
    private Player player;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public final Player load(String path) {
        if (!enabled) {
            return null;
        }
        InputStream in = getClass().getResourceAsStream(path);
        Player p = null;
        try {
            p = Manager.createPlayer(in, "audio/midi");
            p.realize();
            return p;
        } catch (Exception e) {
            // what was opened is released; without a sound device nothing plays
            try {
                if (p != null) {
                    p.close();
                } else if (in != null) {
                    in.close();
                }
            } catch (IOException x) {
            }
            return null;
        }
    }

    // loops -1 plays forever
    public final void play(Player p, int loops) {
        // Stopping comes before the checks, so even a null player ends the current tune.
        stop();
        if (p == null || !enabled) {
            return;
        }
        try {
            p.setLoopCount(loops);
            p.start();
            player = p;
            playing = true;
        } catch (Exception e) {
            // On failure the new player is closed and playing stays false, since stop has already
            // cleared it.
            p.close();
        }
    }

    public final void playMusic(String path) {
        play(load(path), -1);
    }

    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            // Closed even if stop threw, so the device is released.
            player.close();
            player = null;
        }
        playing = false;
    }
}
