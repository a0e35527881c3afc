/*
 * Drives the virtual machine through host calls that parse numbers, read little-endian shorts from
 * byte arrays, build chars, draw random numbers, copy between boxed arrays and print. Each test
 * builds a machine with machine(...), stores heap handles in its registers, runs the bytes with
 * exec, and then checks the registers or standard output.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Code.exec;
import static unnamed.Code.imm;
import static unnamed.Code.machine;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class PlatformTest {

    @Test
    public void numbersBytesCharsAndRandoms() {
        VirtualMachine vm = machine(48, 48, 64, 1, 1, 1, 1, 1, 1, 1, 1, 1);
        vm.registers[1] = new VmString("123").handle;
        vm.registers[2] = new VmString("-45").handle;
        vm.registers[3] = vm.heap.newArray(NativeBridge.arrayType((byte) 4, (byte) 0, (byte) 1),
                new byte[] {0x34, 0x12, -1, -1});
        exec(vm, imm(4, 2), imm(5, -1), imm(6, 1),
                86, 9, 1, 1, 7, 86, 9, 1, 2, 8, // parse
                86, 9, 2, 3, 0, 9, 86, 9, 2, 3, 4, 10, // little-endian shorts at 0 and 2
                86, 9, 11, 5, 6, 11, // char of low -1 and high 1
                86, 9, 3, 12, 86, 9, 3, 4, 86, 9, 3, 5);
        int[] r = vm.registers;
        // Bytes 0x34, 0x12 give 0x1234 = 4660; bytes -1, -1 read as a signed short give -1; low
        // byte -1 (0xFF) with high byte 1 gives 0x01FF = 511.
        assertArrayEquals(new int[] {123, -45, 4660, -1, 511}, java.util.Arrays.copyOfRange(r, 7, 12));
        // The three draws land in r12, r4 and r5, so the check fails only when all three are
        // equal.
        assertTrue(r[12] != r[4] || r[4] != r[5]);
    }

    @Test
    public void copiesBetweenBoxedArrays() {
        VirtualMachine vm = machine(64, 64, 48, 48, 1, 1, 1);
        byte type = NativeBridge.arrayType((byte) 1, (byte) 0, (byte) 1);
        vm.registers[1] = vm.heap.newArray(type, new int[] {1, 2, 3, 4});
        vm.registers[2] = vm.heap.newArray(type, new int[4]);
        exec(vm, 78, 3, 1, 78, 4, 2, imm(5, 1), imm(6, 2), imm(7, 2), 86, 9, 6, 3, 5, 4, 6, 7);
        // Source position r5 = 1, target position r6 = 2 and count r7 = 2 move 2 and 3 into
        // indices 2 and 3; the other slots keep their 0.
        assertArrayEquals(new int[] {0, 0, 2, 3}, (int[]) vm.arrays[vm.registers[2]]);
    }

    @Test
    public void printsWithAndWithoutLineEnd() {
        VirtualMachine vm = machine(48, 48);
        vm.registers[1] = new VmString("a").handle;
        vm.registers[2] = new VmString("b").handle;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            // Only the middle call ends its line: "a" is printed bare, "b" gets the separator,
            // then "a" is printed bare again.
            exec(vm, 86, 9, 12, 1, 86, 9, 13, 2, 86, 9, 12, 1);
        } finally {
            // Restored in finally so a throwing exec cannot leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        assertEquals("ab" + System.lineSeparator() + "a", printed.toString());
    }
}
