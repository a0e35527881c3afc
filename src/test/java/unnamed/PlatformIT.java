package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Code.imm;
import static unnamed.Code.of;
import static unnamed.Code.tables;
import static unnamed.Code.task;

import java.io.File;

import org.junit.Test;

/**
 * Saved data, vibration and the MIDlet's attributes, through the suite started in MicroEmulator.
 */
public class PlatformIT {

    /**
     * Offsets in the trailing comments are byte positions in POOL; each array entry takes 4 bytes
     * before its data, so {1, 2, 3} spans 0 to 6 and {9, 8} starts at 7.
     */
    static final byte[] POOL = of(64, 1, 0, 3, 1, 2, 3, // 0: {1, 2, 3}
            64, 1, 0, 2, 9, 8, // 7: {9, 8}
            64, 1, 0, 8, 0, 0, 0, 0, 0, 0, 0, 0, // 13: a buffer of 8
            48, 8, MachineTest.chars("MIDlet-Vendor"), // 25
            48, 8, MachineTest.chars("Missing"), // 55
            48, 8, MachineTest.chars("none"), // 73
            48, 8, MachineTest.chars("saved"), // 85
            48, 8, MachineTest.chars("end")); // 99

    static byte[] print(int offset) {
        return of(103, 0, 0, offset, 6, 86, 9, 13, 6);
    }

    /**
     * Prints the number in register r.
     */
    static byte[] number(int r) {
        return of(80, 6, 8, 10, r, 86, 9, 13, 6);
    }

    /**
     * When record 1 is missing, saves {1, 2, 3} and {9, 8}, replaces the second with {2, 3} and
     * prints "saved"; then prints record 1's length and little-endian short, record 2's short, the
     * length of a missing record, what vibrating answered, the vendor attribute, "none" for a
     * missing attribute, and "end".
     */
    static byte[] game() {
        byte[] check = of(imm(3, 1), 86, 9, 10, 3, 1, 40, 4, 1);
        byte[] save = of(103, 0, 0, 0, 1, imm(5, 3), 86, 9, 9, 1, 5, 3, 8,
                103, 0, 0, 7, 2, imm(5, 2), 86, 9, 9, 2, 5, 3, 9,
                86, 9, 14, 9, 3, 1, 5, print(85));
        byte[] show = of(103, 0, 0, 13, 7, 86, 9, 8, 3, 7, 10, 8, number(8),
                86, 9, 2, 7, 10, 9, number(9),
                imm(3, 2), 86, 9, 10, 3, 2, 86, 9, 2, 2, 10, 9, number(9),
                imm(3, 99), 86, 9, 8, 3, 7, 10, 8, number(8),
                imm(12, 100), 86, 9, 5, 12, 8, number(8),
                103, 0, 0, 25, 11, 86, 9, 7, 11, 11, 86, 9, 13, 11,
                103, 0, 0, 55, 11, 86, 9, 7, 11, 11, 40, 4, 11);
        // The byte offset just past save, counting check, the four bytes 45, 0, skipSave, 4, and
        // save, in the order they are passed to task.
        int skipSave = check.length + 4 + save.length;
        // Continues past show, the second four-byte group and print(73), landing on print(99).
        int skipNone = skipSave + show.length + 4 + print(73).length;
        return task(of(tables(new int[] {64, 64, 1, 1, 1, 48, 64, 1, 1, 1, 48, 1}), 8, 0, 0, 0, 1, 4, 0, 1,
                100, 0, POOL.length, POOL),
                check, 45, 0, skipSave, 4, save, show, 45, 0, skipNone, 4, print(73), print(99));
    }

    @Test
    public void savedDataSurvivesARestartAndTheHostAnswers() throws Exception {
        // Clears saved records so the first run finds record 1 missing and prints "saved".
        File store = new File(StartIT.HOME, ".microemulator");
        for (File suite : store.exists() ? store.listFiles() : new File[0]) {
            for (File record : suite.listFiles()) {
                record.delete();
            }
        }
        File jar = StartIT.suite(game());
        // 513 is 1 + 2 * 256 from {1, 2, 3}; 770 is 2 + 3 * 256 from the replacement {2, 3}.
        String expected = "3\n513\n770\n-1\n0\nAMA\nnone\nend";
        String first = StartIT.run(jar, "file", "end");
        assertTrue(first, printed(first).endsWith("saved\n" + expected));
        // Records kept in files survive the restart, so this run skips saving.
        String second = StartIT.run(jar, "file", "end");
        assertEquals(second, expected, printed(second).substring(printed(second).indexOf("3\n")));
        assertTrue(second, !printed(second).contains("saved"));
    }

    /**
     * The lines the game printed, without the host's log lines.
     */
    static String printed(String output) {
        StringBuilder lines = new StringBuilder();
        for (String line : output.split("\n")) {
            // Lines starting with a tab or "Loading", or containing " [", are treated as the
            // host's.
            if (!line.startsWith("\t") && !line.startsWith("Loading") && !line.contains(" [")) {
                lines.append(line).append('\n');
            }
        }
        return lines.toString().trim();
    }
}
