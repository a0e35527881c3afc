package unnamed;

/**
 * Reads a sprite's frame data: a 32-bit header (8-bit frame count, 12-bit width, 12-bit height),
 * then the 64-bit frame records. Bits run big-endian: bit 0 is the top bit of byte 0.
 */
public final class BitStream {

    /**
     * DirectGraphics manipulations by 4-bit code, the code numbered as MIDP's Sprite transforms:
     * none, mirror rot180, mirror, rot180, mirror rot270, rot90, rot270, mirror rot90 (MIDP turns
     * clockwise, DirectGraphics counter-clockwise).
     */
    private static final int[] ROTATIONS = { 0, 16384, 8192, 24576, 8462, 270, 90, 8282 };

    /**
     * The n bits from bitOffset, sign-extended when signed.
     */
    public static int readBits(int n, byte[] data, int bitOffset, boolean signed) {
        int value = 0;
        for (int bit = bitOffset; bit < bitOffset + n; bit++) {
            // Each step shifts in one bit: data[bit >> 3] is the byte and 7 - (bit & 7) counts
            // from its top bit; the & 1 keeps a byte's sign bits out.
            value = value << 1 | data[bit >> 3] >> (7 - (bit & 7)) & 1;
        }
        // Two's complement: n = 4 and bits 1100 give 12 - 16 = -4.
        if (signed && (value & 1 << (n - 1)) != 0) {
            value -= 1 << n;
        }
        return value;
    }

    public static int readFrameCount(byte[] data) {
        return readBits(8, data, 0, false);
    }

    public static int readWidth(byte[] data) {
        // Bits 8..19.
        return readBits(12, data, 8, false);
    }

    public static int readHeight(byte[] data) {
        // Bits 20..31.
        return readBits(12, data, 20, false);
    }

    public static int toRotation(int code) {
        // code must be 0..7; any other code throws ArrayIndexOutOfBoundsException.
        return ROTATIONS[code];
    }
}
