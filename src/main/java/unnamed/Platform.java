package unnamed;

import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Native module 9 and its statics: the device's settings, numbers, and the game's saved data, kept
 * as the records of the host's record store "save".
 */
public final class Platform {

    public static Point origin;
    public static Rect bounds;
    public static VmString title;
    public static boolean fullScreen;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int color;
    public static Random random;
    private static RecordStore saved;

    public static int parse(VmString text) {
        // Text that is not a decimal int throws NumberFormatException.
        return Integer.parseInt(text.toJavaString());
    }

    private static RecordStore open(boolean create) throws RecordStoreException {
        // The store is opened once and kept; a failed open leaves it null, so the next call tries
        // again.
        if (saved == null) {
            // With create false a missing store throws RecordStoreNotFoundException, a
            // RecordStoreException the callers catch.
            saved = RecordStore.openRecordStore("save", create);
        }
        return saved;
    }

    /**
     * The bytes of record id, or null when there is none.
     */
    public static byte[] load(int id) {
        try {
            // Record ids begin at 1; a deleted or unknown id throws InvalidRecordIDException and
            // gives null.
            return open(false).getRecord(id);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * Copies record id into buffer from offset; returns its length, or -1 when there is none.
     */
    public static int read(int id, byte[] buffer, int offset) {
        try {
            // A buffer too short for the record throws ArrayIndexOutOfBoundsException, which is
            // not caught here.
            return open(false).getRecord(id, buffer, offset);
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Saves the first length bytes as a new record and returns its id; -1 when it cannot, or when
     * there is no store yet and create is false.
     */
    public static int write(byte[] data, int length, boolean create) {
        try {
            // With create true the first write creates the store.
            return open(create).addRecord(data, 0, length);
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Replaces record id with the length bytes of data from offset; a record that is not there
     * stays missing.
     */
    public static void store(int id, int offset, byte[] data, int length) {
        try {
            // An unknown id throws InvalidRecordIDException, caught below.
            open(false).setRecord(id, data, offset, length);
        } catch (RecordStoreException e) {
            // nothing to replace
        }
    }
}
