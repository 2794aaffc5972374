/*
 * Wraps one MIDP Player per sound and lets at most one sound be current at a time through the
 * static current field. Players are built from in-memory bytes, with a MIME type chosen by index.
 * play stops the current sound unless it is still running at equal or higher priority, then
 * realizes, prefetches and starts the new one at its VOLUMES level. stopAll and setVolume act on
 * the current sound.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound player using MIDP media API.
 *
 */
public final class SoundPlayer {

    private static final String[] MIME_TYPES = {"audio/amr", "audio/midi", "audio/x-tone-seq"};

    /**
     * Volume level for each MIME index, applied when a sound becomes current.
     */
    public static int[] VOLUMES = {20, 20, 20};

    private Player player;
    private static SoundPlayer current;
    /**
     * Volume control of the current player; it is null when nothing is current, and setVolume then
     * does nothing.
     */
    private static VolumeControl volumeControl;

    private int index;
    private byte priority;

    private static SoundPlayer[] pool = new SoundPlayer[5];

    static {
        current = null;
        volumeControl = null;
        for (int i = 0; i < 5; i++) {
            pool[i] = null;
        }
    }

    public SoundPlayer() {
        player = null;
        index = 0;
        priority = 0;
    }

    public SoundPlayer(byte[] data, int mimeIndex) throws IOException {
        this.player = null;
        this.index = 0;
        this.priority = 0;
        this.index = mimeIndex;
        try {
            // mimeIndex selects both the type and the volume slot. A MediaException becomes a
            // plain IOException without its message.
            this.player = Manager.createPlayer(new ByteArrayInputStream(data), MIME_TYPES[mimeIndex]);
        } catch (MediaException ex) {
            throw new IOException();
        }
    }

    public final void play(boolean force, byte prio) {
        // Sounds of index 0 never play, and nothing plays while sound is disabled.
        if (!GameEngine.soundEnabled || index == 0) {
            return;
        }
        if (player == null) {
            return;
        }

        try {
            // Sounds of index 1 skip the priority check and always replace the current sound.
            if (index != 1) {
                if (current != null) {
                    // For example, while a priority 10 sound is started, a request at 5 is dropped
                    // and a request at 11 replaces it.
                    if (current.priority >= prio
                            && current.player.getState() == Player.STARTED) {
                        return;
                    }
                }
            }

            priority = prio;

            if (this == current) {
                // Already current: starts again without prefetching or setting the volume.
                player.start();
            } else {
                stopAll();
                current = this;
                player.realize();
                player.prefetch();

                // Busy-waits until the player is prefetched before asking for its volume control.
                while (player.getState() != Player.PREFETCHED) {
                    Thread.yield();
                }

                volumeControl = (VolumeControl) player.getControl("VolumeControl");
                if (volumeControl != null && current != null) {
                    volumeControl.setLevel(VOLUMES[current.index]);
                }
                player.start();
            }
        } catch (MediaException ex) {
        }
    }

    public final void stopIfCurrent() {
        if (this == current) {
            stopAll();
        }
    }

    public static void stopAll() {
        if (current != null) {
            try {
                current.player.stop();
                // After deallocation, the next play of this sound must realize and prefetch again.
                current.player.deallocate();
                while (current.player.getState() == Player.STARTED) {
                    Thread.yield();
                }
            } catch (MediaException ex) {
            }
            current = null;
            volumeControl = null;
        }
    }

    public static void setVolume(int level) {
        if (volumeControl != null) {
            volumeControl.setLevel(level);
        }
    }
}
