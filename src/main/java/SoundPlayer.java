/*
 * Wraps a single MIDI Player from the Mobile Media API: play swaps any idle player for a new one
 * built from a class-path resource, takes it through realize and prefetch and starts it. stop and
 * setMuted act on whichever player is current. The listener given to the constructor is attached
 * to each new player and removed before the old one is closed.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    public Player player;
    private PlayerListener listener;
    public String resourcePath;

    public SoundPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    public void play(String resourcePath, int repeat) {
        System.out.println("play sound");
        this.resourcePath = resourcePath;

        try {
            // While the current player is still STARTED the call returns without switching tracks,
            // although resourcePath has already been updated.
            if (player != null) {
                if ((player.getState() == Player.STARTED)) {
                    return;
                }

                if ((player.getState() == Player.PREFETCHED)) {
                    player.deallocate();
                }
                player.removePlayerListener(listener);
                player.close();
                player = null;
            }

            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            player = Manager.createPlayer(inputStream, "audio/midi");

            // Each check moves the player one state forward, UNREALIZED to REALIZED to PREFETCHED,
            // and start runs only if prefetch got it to PREFETCHED.
            if (player.getState() == Player.UNREALIZED) {
                player.realize();
            }
            if (player.getState() == Player.REALIZED) {
                player.prefetch();
            }
            player.addPlayerListener(listener);
            // repeat goes straight to setLoopCount; -1 means loop indefinitely, as the title music
            // uses it.
            player.setLoopCount(repeat);
            if (player.getState() == Player.PREFETCHED) {
                player.start();
            }

            inputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Any exception is swallowed, so with no player yet or no VolumeControl the call does nothing.
     */
    public void setMuted(boolean mute) {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setMute(mute);
        } catch (Exception ex) {
        }
    }
}
