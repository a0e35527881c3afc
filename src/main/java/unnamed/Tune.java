package unnamed;

/**
 * Native class 7: sound data of a type (0 MIDI, 1 WAV, 2 MP3) and, once Player has made it, the
 * host's player for it.
 */
public final class Tune extends Node {

    public byte[] data;
    public byte type;
    public int loopCount = 1;
    /**
     * Null until Player makes one; package access keeps it within this package.
     */
    javax.microedition.media.Player player;

    public Tune(byte[] data, byte type) {
        super((byte) 7);
        this.data = data;
        this.type = type;
    }
}
