/*
 * Plays one sound resource at a time through the MMAPI. It picks the MIME type from the resource's
 * type, applies the shared volume, and tracks the playing Player in a static field. A single
 * listener instance clears that field and frees the player when playback stops, ends or fails,
 * which lets the next play call start, and stop clears it from the caller's side. soundEnabled
 * gates playback, while musicEnabled is only stored here.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    private static Player currentPlayer = null;
    private static Hashtable cache = null;
    public static int volume = 70;
    private static SoundPlayer instance = new SoundPlayer();

    private SoundPlayer() {
    }

    public static void setSoundEnabled(boolean b) {
        soundEnabled = b;
    }

    public static void setMusicEnabled(boolean b) {
        musicEnabled = b;
    }

    /**
     * Types other than the two checked fall back to WAV. Any exception while opening or realizing
     * is swallowed, so the result may be null or a player that is not fully set up.
     */
    private static Player loadPlayer(int res) {
        Player p = null;
        int type = GameEngine.typeOf(res);
        String mime;
        if (type == 184549376) {
            mime = "audio/midi";
        } else if (type == 167772160) {
            mime = "audio/mpeg";
        } else {
            mime = "audio/x-wav";
        }
        try {
            InputStream is = GameEngine.openStream(res);
            p = Manager.createPlayer(is, mime);
            p.addPlayerListener(instance);
            p.realize();
            // VolumeControl is optional in MMAPI, so the level is applied only when the player
            // provides one; setLevel uses a 0 to 100 scale.
            VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
            if (vc != null) {
                vc.setLevel(volume);
            }
        } catch (Exception ex) {
        }
        return p;
    }

    // A loop count of 0 means loop forever.
    public static void play(int res, int loopCount) {
        if (!soundEnabled || res == 0) {
            return;
        }
        // While a player is current, further requests are dropped rather than queued.
        if (currentPlayer != null) {
            return;
        }
        Player p = null;
        if (cache != null) {
            p = (Player) cache.get(new Integer(res));
        }
        if (p == null) {
            p = loadPlayer(res);
        }
        try {
            // A count of 1 keeps the default single play, 0 becomes -1 (MMAPI's endless loop), and
            // other counts pass through unchanged. If no player could be loaded, the call on null
            // throws and is caught, so nothing plays and currentPlayer stays null.
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }
                p.setLoopCount(loopCount);
            }
            p.start();
            currentPlayer = p;
        } catch (Exception ex) {
        }
    }

    public final void playerUpdate(Player pl, String event, Object data) {
        // Each of these events ends the player's life: it is released and closed, and if it was
        // the tracked player, play is unblocked.
        if (event == PlayerListener.STOPPED || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR) {
            if (pl == currentPlayer) {
                currentPlayer = null;
            }
            try {
                pl.deallocate();
                pl.close();
            } catch (Exception ex) {
            }
        }
    }

    public static void stop() {
        if (currentPlayer != null) {
            try {
                currentPlayer.stop();
            } catch (Exception ex) {
            }
            // The field is cleared even if stop threw; the STOPPED event then reaches
            // playerUpdate, which closes the player.
            currentPlayer = null;
        }
    }

    public static void closePlayer(int res) {
        if (res == 0 || cache == null)
            return;
        // Removing the cached player before closing it means a later play for the same id loads a
        // new one.
        Player p = (Player) cache.remove(new Integer(res));
        if (p != null) {
            p.close();
        }
    }
}
