package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VolumeControl;

/**
 * Native module 23: plays one Tune at a time through the host's javax.microedition.media. A
 * tune's state is its host player's: 0 closed, 200 realized, 300 prefetched or paused, 400
 * started. A tune the host cannot play (no sound device here, say) stays 0,
 * and so does one that was stopped or has played to its end.
 */
public final class Player {

    /**
     * Indexed by tune.type: 0 MIDI, 1 WAV, 2 MP3; any other type throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] TYPES = { "audio/midi", "audio/x-wav", "audio/mpeg" };
    /**
     * 0..100, applied to every tune the player plays.
     */
    public static int volume = 100;
    // the tune started last, until stop
    private static Tune current;

    public static int state(Tune tune) {
        // CLOSED is 0, so a tune without a host player reads as closed.
        return tune.player == null ? javax.microedition.media.Player.CLOSED : tune.player.getState();
    }

    /**
     * Gives the tune a host player when it has none or a closed one; false when the host cannot
     * play it.
     */
    private static boolean ready(Tune tune) {
        // A closed host player cannot start again, so a new one is built from the tune's bytes.
        if (state(tune) == javax.microedition.media.Player.CLOSED) {
            try {
                tune.player = Manager.createPlayer(new ByteArrayInputStream(tune.data), TYPES[tune.type]);
            } catch (IOException e) {
                tune.player = null;
            } catch (MediaException e) {
                tune.player = null;
            } catch (IllegalArgumentException e) {
                // the host has no line that plays it
                tune.player = null;
            }
            // Every failure above leaves player null, so its state reads as closed.
            if (state(tune) == javax.microedition.media.Player.CLOSED) {
                return false;
            }
            // The loop count is set here because the host refuses it while a player is started.
            tune.player.setLoopCount(tune.loopCount);
            // Every new player takes the current volume.
            setVolume(tune.player, volume);
        }
        return true;
    }

    private static void setVolume(javax.microedition.media.Player player, int level) {
        // A host without volume control returns null, and the level then stays the host's.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(level);
        }
    }

    /**
     * Prefetches the tune, or with false releases what prefetch took; returns its state.
     */
    public static int prefetch(Tune tune, boolean prefetch) {
        if (ready(tune)) {
            try {
                if (prefetch) {
                    tune.player.prefetch();
                } else {
                    // deallocate gives back what prefetch took and leaves the player realized.
                    tune.player.deallocate();
                }
            } catch (MediaException e) {
                // the state tells how far it got
            }
        }
        return state(tune);
    }

    /**
     * Stops the current tune and starts this one from its beginning; returns its state.
     */
    public static int start(Tune tune) {
        // When tune is the current one, closing it makes ready build a new player, so it plays
        // from the start.
        stop();
        if (ready(tune)) {
            // current is set only when the host can play the tune, so an unplayable tune leaves
            // none.
            current = tune;
            resume();
        }
        return state(tune);
    }

    /**
     * Starts the tune with that loop count and volume, from mediaTime milliseconds.
     */
    public static void play(Tune tune, int loopCount, int volume, int mediaTime) {
        setLoopCount(tune, loopCount);
        setVolume(volume);
        // Only a tune that really started is moved to mediaTime.
        if (start(tune) == javax.microedition.media.Player.STARTED) {
            try {
                // Milliseconds to microseconds in long arithmetic: 1500 becomes 1500000, and large
                // times cannot overflow an int.
                tune.player.setMediaTime(mediaTime * 1000L);
            } catch (MediaException e) {
                // it plays from the beginning
            }
        }
    }

    /**
     * Times the tune plays, -1 for ever; a started tune takes it at its next start.
     */
    public static void setLoopCount(Tune tune, int count) {
        tune.loopCount = count;
        // The count is kept in the tune either way; ready applies it to the next host player.
        if (tune.player != null && state(tune) != javax.microedition.media.Player.STARTED) {
            tune.player.setLoopCount(count);
        }
    }

    public static void pause() {
        // The host's stop keeps the position, so resume goes on from there.
        if (current != null && state(current) == javax.microedition.media.Player.STARTED) {
            try {
                current.player.stop();
            } catch (MediaException e) {
                // it stays started, as its state says
            }
        }
    }

    public static void resume() {
        // A paused tune goes on where it stopped; a realized or prefetched one starts.
        if (current != null && state(current) != javax.microedition.media.Player.CLOSED) {
            try {
                current.player.start();
            } catch (MediaException e) {
                // it stays where it was, as its state says
            }
        }
    }

    /**
     * Ends the current tune: its host player is closed, and a new start begins it again.
     */
    public static void stop() {
        if (current != null && current.player != null) {
            // Closing frees the host player; its state is then CLOSED.
            current.player.close();
        }
        current = null;
    }

    /**
     * A new tune of the first length bytes of this one.
     */
    public static Tune slice(Tune tune, int length) {
        byte[] data = new byte[length];
        // length must not exceed tune.data.length.
        System.arraycopy(tune.data, 0, data, 0, length);
        return new Tune(data, tune.type);
    }

    /**
     * A new tune of the given tunes' bytes, in the order that the indexes give, with the first
     * one's type.
     */
    public static Tune join(Tune[] tunes, int[] order) {
        int length = 0;
        for (int i = 0; i < order.length; i++) {
            // An index may repeat, and its bytes are then copied again; order needs at least one
            // index, since order[0] gives the type.
            length += tunes[order[i]].data.length;
        }
        byte[] data = new byte[length];
        // From here length is the write position in data.
        length = 0;
        for (int i = 0; i < order.length; i++) {
            System.arraycopy(tunes[order[i]].data, 0, data, length, tunes[order[i]].data.length);
            length += tunes[order[i]].data.length;
        }
        return new Tune(data, tunes[order[0]].type);
    }

    /**
     * Plays a note (MIDI note number) for duration milliseconds at volume 0..100.
     */
    public static void tone(int note, int duration, int volume) {
        try {
            // The host takes notes 0..127, 60 being middle C; a value out of range throws
            // IllegalArgumentException, which is not caught.
            Manager.playTone(note, duration, volume);
        } catch (MediaException e) {
            // no tone where the host cannot play one
        }
    }

    public static void setVolume(int level) {
        // The level is kept even with nothing playing, so the next ready applies it.
        volume = level;
        if (current != null && state(current) != javax.microedition.media.Player.CLOSED) {
            setVolume(current.player, level);
        }
    }
}
