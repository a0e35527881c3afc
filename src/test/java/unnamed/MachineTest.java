/*
 * Runs hand-assembled segments through the machine and checks the registers, heap arrays, objects
 * and statics they leave behind. The checks cover arithmetic and conversions, jumps, classes with
 * inheritance and casts, arrays of each element kind, constant-pool data, boxing, and the crash
 * report for an unknown opcode. Each test builds a task with Code.task, putting class, type or
 * pool sections in its head, and runs it with Code.run, alongside CLASS_CODE where classes are
 * used.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Code.imm;
import static unnamed.Code.of;
import static unnamed.Code.run;
import static unnamed.Code.tables;
import static unnamed.Code.task;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MachineTest {

    @Test
    public void arithmeticLogicComparisonImmediatesAndConversions() {
        // All thirty-six registers start as int (tag 1); the lines below retag the few that test
        // narrower kinds, with tags[i] for register i + 1.
        int[] tags = new int[36];
        java.util.Arrays.fill(tags, 1);
        tags[22] = 2; // r23 boolean
        tags[23] = 3; // r24 char
        tags[24] = 4; // r25 byte
        tags[25] = 5; // r26 short
        tags[26] = 4; // r27 byte
        tags[27] = 3; // r28 char
        tags[28] = 5; // r29 short
        tags[30] = 2; // r31 boolean
        VirtualMachine vm = run(task(tables(tags), imm(1, 7), imm(2, -3), imm(3, 2),
                14, 4, 1, 2, 15, 5, 1, 2, 16, 6, 1, 2, 17, 7, 1, 2, 18, 8, 1, 2,
                21, 9, 1, 2, 22, 10, 1, 2, 23, 11, 1, 2, 24, 12, 1,
                25, 13, 1, 3, 26, 14, 2, 3, 27, 15, 2, 3,
                28, 16, 1, 3, 29, 17, 2, 3, 31, 18, 1,
                32, 19, 2, 1, 37, 20, 2, 1, 33, 21, 1, 2, 34, 22, 1, 1, 35, 34, 1, 1, 36, 35, 1, 2,
                19, 3, 20, 2,
                102, 23, 5, 102, 24, 0xFF, 0xFE, 102, 25, 0xFE, 102, 26, 0xFF, 0xFE,
                imm(32, 300), imm(36, 70000),
                39, 27, 32, 39, 28, 10, 39, 29, 36, 39, 30, 11, 39, 31, 1,
                38, 33, 1));
        int[] r = vm.registers;
        // r2 and r3 read -4 and 3 rather than the loaded -3 and 2 because later instructions
        // change them in place. The earlier results used the loaded values: r4 = 7 + -3 = 4, r6 =
        // 7 × -3 = -21, and r15's 1073741823 equals -3 >>> 2.
        assertArrayEquals(new int[] {-4, 3, 4, 10, -21, 1, -2, 5, -1, -6, -8, 28, -1, 1073741823},
                java.util.Arrays.copyOfRange(r, 2, 16));
        assertArrayEquals(new int[] {1, 1, 0, 1, 0, 1, 1}, java.util.Arrays.copyOfRange(r, 16, 23));
        assertEquals(0, r[34]);
        assertEquals(0, r[35]);
        // Immediates take the width of the target's tag. One byte 5 into a boolean reads back as
        // 1, 0xFFFE into a char as 65534, and 0xFE into a byte and 0xFFFE into a short both as -2.
        assertArrayEquals(new int[] {1, 65534, -2, -2}, java.util.Arrays.copyOfRange(r, 23, 27));
        // Conversions narrow like Java casts: 300 to byte gives 300 - 256 = 44, -1 from r10 to
        // char gives 65535, 70000 to short gives 70000 - 65536 = 4464, and int to int keeps -6.
        assertArrayEquals(new int[] {44, 65535, 4464, -6, 0}, java.util.Arrays.copyOfRange(r, 27, 32));
        assertEquals(7, r[33]);
    }

    @Test
    public void loopWithConditionalJumps() {
        // sum = 0; for (i = 1; !(i > 10); i++) sum += i; jumps count from the block's start
        VirtualMachine vm = run(task(tables(new int[] {1, 1, 1, 1}),
                imm(1, 1), imm(3, 10),
                33, 4, 1, 3, // 12: r4 = i > 10
                44, 0, 29, 4, // 16: jnz 29
                14, 2, 2, 1, 19, 1,
                42, 0, 12, // 26: jmp 12
                45, 0, 0, 4)); // 29: jz back to 0 is not taken: r4 is 1
        // The loop stops at i = 11, the first value where i > 10 holds, so the sum is 1 + ... + 10
        // = 55.
        assertEquals(55, vm.registers[2]);
        assertEquals(11, vm.registers[1]);
    }

    /**
     * Class 1 (A): one int field, one int static, a constructor (event 1) storing its argument, a
     * getter (event 2) and a static method twice. Class 2 (B) extends A: a second field, a
     * constructor calling A's through cmsx, a getter returning A's getter plus its own field.
     */
    static final byte[] CLASS_CODE = of(
            63, 0, 1, 1, 10, // 0: A(int)
            62, 1, 0, 1, 9, 1, // 5: A.get
            3, 1, 0, 1, 63, 0, 2, 2, 10, // 11: B(int, int)
            3, 2, 0, 1, 62, 2, 0, 2, 14, 1, 1, 2, 9, 1, // 20: B.get
            14, 1, 1, 1, 9, 1); // 34: A.twice(int)

    /**
     * Builds four tag tables (the task's, then three for the methods' registers) followed by the
     * class section for A, B and a class holding only a field. Entry offsets written here, such as
     * 11 and 20 for B, point into CLASS_CODE, so moving code there means changing these bytes.
     */
    static byte[] classes(int[] taskTags) {
        return of(tables(taskTags, new int[] {1}, new int[] {1}, new int[] {1, 1}),
                5, 0, 0, 2,
                1, 0, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 34, 0, 3, 1, 1, 1, 1, 0,
                2, 1, 0, 0, 0, 2, 1, 1, 2, 0, 5, 0, 3, 0,
                1, 0, 0, 2, 1, 0, 0, 0, 1, 1, 0,
                2, 1, 0, 11, 0, 4, 2, 1, 2, 2, 0, 20, 0, 4, 0,
                // an event class: no parent byte, nothing but a field
                6, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0);
    }

    @Test
    public void classesInheritanceCallsFieldsStaticsAndCasts() {
        VirtualMachine vm = run(task(classes(new int[] {16, 16, 1, 1, 1, 1, 1, 1, 1, 1, 16}),
                imm(3, 7), imm(4, 5),
                61, 1, 1, 1, 3, // r1 = new A(7)
                61, 2, 2, 1, 3, 4, // r2 = new B(7, 5)
                2, 2, 1, 5, // r5 = r1.get()
                2, 2, 2, 6, // r6 = r2.get()
                4, 1, 0, 3, 7, // r7 = A.twice(r3)
                65, 1, 0, 6, 64, 8, 1, 0, // A.static0 = r6; r8 = A.static0
                62, 9, 2, 1, 62, 10, 2, 2, // r9, r10 = r2's fields
                66, 11, 2, 1, // r11 = (A) r2
                67, 3, 2, 1, 67, 4, 1, 2), CLASS_CODE); // r3 = r2 instanceof A; r4 = r1 instanceof B
        int[] r = vm.registers;
        // r5 = A(7).get() = 7, r6 = B(7, 5).get() = 7 + 5 = 12, r7 = twice(7) = 14, r8 reads back
        // the static set from r6, and r9 and r10 are B's fields 7 and 5.
        assertArrayEquals(new int[] {7, 12, 14, 12, 7, 5}, java.util.Arrays.copyOfRange(r, 5, 11));
        assertEquals(r[2], r[11]);
        assertEquals(1, r[3]);
        assertEquals(0, r[4]);
        assertEquals(2, vm.objectFields[r[1]].length);
        // B's field array is one entry longer than A's, for its second field.
        assertEquals(3, vm.objectFields[r[2]].length);
        // Every call has returned, so no frames remain.
        assertEquals(0, vm.frameDepth);
    }

    @Test(expected = ClassCastException.class)
    public void castToASubclassThrows() {
        // r1 is a plain A, and casting it to B, its subclass, must throw.
        run(task(classes(new int[] {16, 16, 1}), imm(3, 7), 61, 1, 1, 1, 3, 66, 2, 1, 2), CLASS_CODE);
    }

    // array types: 1 int[], 2 boolean[], 3 char[], 4 byte[], 5 short[], 6 int[][], 7 A[], 8 B[]
    static final byte[] TYPES = of(8, 0, 0, 0, 8, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 1, 5, 0, 1, 1, 0, 2, 16, 1, 1,
            16, 2, 1);

    static byte[] arrays(Object... body) {
        int[] tags = {64, 64, 64, 64, 64, 64, 64, 64, 1, 1, 1, 1, 16, 16, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 64, 64};
        // Common prelude: r9 = 3 is the arrays' length, r10 = 1 the index used, r11 = 300 and r12
        // = -1 the stored values, r13 an A and r14 a B built from them.
        return task(of(classes(tags), TYPES), imm(9, 3), imm(10, 1), imm(11, 300), imm(12, -1),
                61, 13, 1, 1, 11, 61, 14, 2, 1, 11, 12, of(body));
    }

    @Test
    public void arraysOfEveryKindMultipleDimensionsLengthsAndChecks() {
        VirtualMachine vm = run(arrays(
                51, 1, 1, 9, 51, 2, 2, 9, 51, 3, 3, 9, 51, 4, 4, 9, 51, 5, 5, 9, 51, 6, 6, 9, 51, 7, 7, 9, 51, 8, 8, 9,
                54, 1, 10, 11, 52, 16, 1, 10,
                54, 2, 10, 11, 52, 17, 2, 10,
                54, 3, 10, 12, 52, 18, 3, 10,
                54, 4, 10, 11, 52, 19, 4, 10,
                54, 5, 10, 12, 52, 20, 5, 10,
                55, 6, 1, 10, 1, // r6[1] = r1
                54, 6, 10, 10, 9, // r6[1][1] = 3
                52, 21, 6, 10, 10, 53, 22, 6, 2, 10, 10,
                56, 23, 6, 56, 24, 2,
                54, 7, 10, 14, // A[1] = a B
                57, 26, 8, 7, // r26 = (A[]) r8
                57, 27, 27, 7, 57, 27, 1, 1, // r27 = (A[]) null; r27 = (int[]) r1
                58, 15, 8, 7, 58, 25, 7, 8), CLASS_CODE);
        int[] r = vm.registers;
        // Index 1 reads back after each store. 300 stays 300 in int[] and becomes 1 in boolean[];
        // -1 becomes 65535 in char[]; 300 becomes 44 in byte[]; -1 stays -1 in short[]. r21 and
        // r22 both read r6[1][1] = 3, and r23 and r24 are lengths of 3.
        assertArrayEquals(new int[] {300, 1, 65535, 44, -1, 3, 3, 3, 3},
                java.util.Arrays.copyOfRange(r, 16, 25));
        assertEquals(3, ((int[]) vm.arrays[r[1]])[1]);
        // An A[] accepts a B, since B extends A.
        assertEquals(r[14], ((int[]) vm.arrays[r[7]])[1]);
        // Casting a B[] to A[] or an int[] to int[] returns the same handle; the null cast in
        // between is overwritten.
        assertEquals(r[8], r[26]);
        assertEquals(r[1], r[27]);
        // A B[] is an A[], but an A[] is no B[].
        assertEquals(1, r[15]);
        assertEquals(0, r[25]);
    }

    @Test(expected = ClassCastException.class)
    public void storingAnObjectOutsideTheElementClassThrows() {
        // r13 is a plain A, so storing it into a B[] must throw.
        run(arrays(51, 8, 8, 9, 54, 8, 10, 13), CLASS_CODE);
    }

    @Test(expected = ClassCastException.class)
    public void castBetweenUnrelatedArrayTypesThrows() {
        // An A[] cast to int[] must throw.
        run(arrays(51, 7, 7, 9, 57, 26, 7, 1), CLASS_CODE);
    }

    /**
     * Pool bytes for a string: a two-byte length, then two bytes per char with the high bytes left
     * 0, so only lengths and chars below 256 fit. "hi" gives {0, 2, 0, 'h', 0, 'i'}.
     */
    static int[] chars(String text) {
        int[] data = new int[2 + 2 * text.length()];
        data[1] = text.length();
        for (int i = 0; i < text.length(); i++) {
            data[3 + 2 * i] = text.charAt(i);
        }
        return data;
    }

    @Test
    public void constantPoolArraysNestedArraysAndStrings() {
        byte[] pool = of(64, 1, 0, 2, 0, 0, 1, 2, 255, 255, 255, 254, // 0: int[] {258, -2}
                64, 6, 0, 2, 0, 1, 0, 0, 0, 5, 0, 0, // 12: int[][] {{5}, {}}
                64, 2, 0, 2, 1, 0, // 24: boolean[]
                64, 3, 0, 1, 255, 254, // 30: char[]
                64, 4, 0, 2, 255, 7, // 36: byte[]
                64, 5, 0, 1, 255, 254, // 42: short[]
                48, 8, chars("hi"), // 48: "hi"
                64, 7, 0, 1, 0, 48); // 56: String[] {"hi"}
        byte[] types = of(8, 0, 0, 0, 7, 1, 0, 1, 2, 0, 1, 3, 0, 1, 4, 0, 1, 5, 0, 1, 1, 0, 2, 48, 8, 1);
        // The pool's length is written as one byte after a 0, and Code.of keeps only the low eight
        // bits, so the pool must stay under 256 bytes. Each load names an offset from the entry
        // comments and a target register, r1 to r8 in order.
        VirtualMachine vm = run(task(of(tables(new int[] {64, 64, 64, 64, 64, 64, 48, 64}), types,
                100, 0, pool.length, pool),
                103, 0, 0, 0, 1, 103, 0, 0, 12, 2, 103, 0, 0, 24, 3, 103, 0, 0, 30, 4,
                103, 0, 0, 36, 5, 103, 0, 0, 42, 6, 103, 0, 0, 48, 7, 103, 0, 0, 56, 8));
        int[] r = vm.registers;
        assertArrayEquals(new int[] {258, -2}, (int[]) vm.arrays[r[1]]);
        int[] nested = (int[]) vm.arrays[r[2]];
        assertArrayEquals(new int[] {5}, (int[]) vm.arrays[nested[0]]);
        assertEquals(0, ((int[]) vm.arrays[nested[1]]).length);
        assertTrue(((boolean[]) vm.arrays[r[3]])[0]);
        assertEquals(65534, ((char[]) vm.arrays[r[4]])[0]);
        // The pool's 255 reads back as byte -1.
        assertArrayEquals(new byte[] {-1, 7}, (byte[]) vm.arrays[r[5]]);
        assertEquals(-2, ((short[]) vm.arrays[r[6]])[0]);
        assertEquals("hi", ((VmString) vm.references[r[7]]).toJavaString());
        // The String[] element resolves to a VmString with the same text as the string entry.
        assertEquals("hi", ((VmString) vm.references[((int[]) vm.arrays[r[8]])[0]]).toJavaString());
    }

    @Test
    public void boxingUnboxingAndReferenceEquality() {
        int[] tags = {16, 48, 48, 16, 1, 1, 1, 64, 48, 64, 1, 64, 16, 48, 64, 1};
        VirtualMachine vm = run(task(of(classes(tags), TYPES), imm(11, 2), imm(16, 9),
                61, 1, 1, 1, 16, 61, 13, 1, 1, 16,
                78, 2, 1, 78, 3, 1, 78, 14, 13, // r2, r3 box r1; r14 boxes r13
                76, 5, 2, 3, 77, 6, 2, 3, 76, 16, 2, 14,
                79, 4, 2, 16, 1, // r4 = (A) unbox r2
                79, 7, 2, 64, 1, // a mismatch: -1
                51, 8, 8, 11, 78, 9, 8, // r9 boxes a B[]
                79, 10, 9, 64, 7, // r10 = (A[]) unbox r9
                79, 11, 9, 64, 2, // as boolean[]: -1
                51, 12, 7, 5, 78, 15, 12), CLASS_CODE); // r15 boxes an A[]
        int[] r = vm.registers;
        // Boxing one object twice yields the same box handle, so r2 equals r3. The same comparison
        // gives 1 for r2 against r3 and 0 for r2 against r14, the box of another A.
        assertEquals(r[2], r[3]);
        assertEquals(1, r[5]);
        assertEquals(0, r[6]);
        assertEquals(0, r[16]);
        assertEquals(r[1], r[4]);
        // Unboxing as a type the boxed value does not have gives -1 instead of throwing, as r7 and
        // r11 show.
        assertEquals(-1, r[7]);
        // A B[] box unboxes as A[] to the same array handle.
        assertEquals(r[8], r[10]);
        assertEquals(-1, r[11]);
        // an A[] is no B[]
        assertEquals(-1, ObjectRef.unbox((byte) 64, (byte) 8, (ObjectRef) vm.references[r[15]]));
    }

    @Test
    public void unknownOpcodePrintsWhereItStoppedAndThrows() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped so the crash report can be read, and finally restores it whether
        // or not the run throws.
        System.setOut(new PrintStream(printed));
        try {
            // The head is 8 bytes of tag table plus 7 of proc header, so the body starts at 15,
            // and opcode 99 sits after the six-byte imm at 21; both printed lines report these
            // numbers.
            run(task(tables(new int[] {1}), imm(1, 1), 99));
        } catch (NullPointerException expected) {
            String text = printed.toString();
            assertTrue(text, text.contains("instruction not implemented at ip 21"));
            assertTrue(text, text.contains("VM Crash:\n\tmethod: 0 # 15; ip = 21"));
            return;
        } finally {
            System.setOut(out);
        }
        // Fails the test if the run returns without throwing.
        throw new AssertionError("no exception");
    }
}
