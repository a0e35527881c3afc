package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Hand-assembled code segments, run the way AEEMidlet runs a game.
 */
final class Code {

    /**
     * The bytes of ints, int arrays and byte arrays, in order.
     */
    static byte[] of(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                // write keeps only the low eight bits, so 255 and -1 both give 0xFF.
                out.write((Integer) part);
            } else if (part instanceof int[]) {
                for (int value : (int[]) part) {
                    out.write(value);
                }
            } else {
                out.write((byte[]) part, 0, ((byte[]) part).length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Opcode 102 loading a four-byte int into an int register.
     */
    static int[] imm(int register, int value) {
        // Big-endian: 258 gives the bytes 0, 0, 1, 2.
        return new int[] {102, register, value >>> 24, value >> 16 & 255, value >> 8 & 255, value & 255};
    }

    /**
     * Opcode 1 building tag tables 1.., each given as the tags of its registers 1...
     */
    static byte[] tables(int[]... tables) {
        // The table count goes in one byte.
        byte[] head = of(1, 0, 0, 0, tables.length);
        for (int[] tags : tables) {
            head = of(head, tags.length);
            for (int tag : tags) {
                head = of(head, tag, 1);
            }
        }
        return head;
    }

    /**
     * head (tag tables, with table 1 the task's, then classes, types or a pool), a proc on table
     * 1, the body and term.
     */
    static byte[] task(byte[] head, Object... body) {
        // Opcode 90 with table 1 opens the proc, and 91 is the term that ends the body.
        return of(head, 90, 0, 0, 0, 1, 0, 0, of(body), 91);
    }

    static VirtualMachine run(byte[]... segments) {
        VirtualMachine vm = new VirtualMachine();
        vm.codes = segments;
        vm.taskCodeId = 0;
        vm.execute(0, -1);
        return vm;
    }

    /**
     * A new machine whose running registers 1.. have these tags, for natives made in Java first.
     */
    static VirtualMachine machine(int... tags) {
        VirtualMachine vm = new VirtualMachine();
        vm.tags = new byte[tags.length + 1];
        // Register 0 gets tag 16; the given tags start at register 1.
        vm.tags[0] = 16;
        for (int i = 0; i < tags.length; i++) {
            vm.tags[i + 1] = (byte) tags[i];
        }
        // One register per tag, register 0 included.
        vm.registers = new int[vm.tags.length];
        return vm;
    }

    /**
     * Runs body and term on the machine's running registers.
     */
    static void exec(VirtualMachine vm, Object... body) {
        // Replaces every code segment with this one, so code set earlier on the machine is gone.
        vm.codes = new byte[][] {of(of(body), 91)};
        vm.execute(0, -1);
    }
}
