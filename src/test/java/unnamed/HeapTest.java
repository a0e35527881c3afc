package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Code.imm;
import static unnamed.Code.of;
import static unnamed.Code.run;
import static unnamed.Code.tables;
import static unnamed.Code.task;

import org.junit.Test;

public class HeapTest {

    /**
     * Class 1 (N): an int field, a reference field next and a reference static; its constructor
     * (event 1) stores its argument, and churn(n) (event 2) makes n objects it drops, holding one
     * in a register meanwhile and storing that one in this.next at the end.
     */
    static final byte[] N_CODE = of(63, 0, 1, 1, 10,
            61, 3, 1, 1, 1, // 0: r3 = new N(n)
            32, 5, 4, 1, 45, 0, 23, 5, // 5: while (r4 < n)
            61, 2, 1, 1, 4, 19, 4, 42, 0, 5, //  r2 = new N(r4++)
            63, 0, 2, 3, 10); // 23: this.next = r3

    static byte[] head(int[] taskTags) {
        return of(tables(taskTags, new int[] {1}, new int[] {1, 16, 16, 1, 1}),
                5, 0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 16, 0, 0, 2, 1, 0, 16, 0,
                2, 1, 0, 0, 0, 2, 1, 1, 2, 0, 5, 0, 3, 1, 1,
                8, 0, 0, 0, 1, 16, 1, 1);
    }

    static int[] fields(VirtualMachine vm, int handle) {
        return vm.objectFields[handle];
    }

    @Test
    public void droppedObjectsAreReusedAndHeldOnesKeepTheirFields() {
        VirtualMachine vm = run(task(head(new int[] {16, 16, 16, 16, 64, 16, 16, 48, 1, 1}),
                imm(9, 1), 61, 1, 1, 1, 9, // r1: held by the task's frame while churn runs
                imm(9, 2), 61, 2, 1, 1, 9, imm(9, 3), 61, 3, 1, 1, 9, 63, 2, 2, 3, 38, 3, 0, // N(3) in a field
                imm(9, 4), 61, 4, 1, 1, 9, 65, 1, 0, 4, 38, 4, 0, // N(4) in a static
                imm(9, 1), 51, 5, 1, 9, imm(9, 5), 61, 6, 1, 1, 9, 54, 5, 10, 6, 38, 6, 0, // N(5) in an array
                imm(9, 6), 61, 7, 1, 1, 9, 78, 8, 7, 38, 7, 0, // N(6) in a box
                imm(9, 100), 2, 2, 1, 9), N_CODE);
        // 100 objects were churned while several were held, all in 64 slots, so dropped slots were
        // reused.
        assertEquals(64, vm.heap.capacity);
        int[] r = vm.registers;
        assertEquals(1, fields(vm, r[1])[1]);
        // churn(100) stored its first object, N(100), in r1's next.
        assertArrayEquals(new int[] {1, 100, 0}, fields(vm, fields(vm, r[1])[2]));
        assertArrayEquals(new int[] {1, 3, 0}, fields(vm, fields(vm, r[2])[2]));
        assertArrayEquals(new int[] {1, 4, 0}, fields(vm, vm.methods[1].staticValues[0]));
        assertArrayEquals(new int[] {1, 5, 0}, fields(vm, ((int[]) vm.arrays[r[5]])[0]));
        // The box is opened as a class-1 object to reach N(6).
        int boxed = ObjectRef.unbox((byte) 16, (byte) 1, (ObjectRef) vm.references[r[8]]);
        assertArrayEquals(new int[] {1, 6, 0}, fields(vm, boxed));
    }

    @Test
    public void aTableFullOfALongChainOfHeldObjectsGrowsBy64() {
        VirtualMachine vm = run(task(head(new int[] {16, 16, 1, 1, 1}),
                imm(4, 100000),
                32, 5, 3, 4, 45, 0, 31, 5, // 6: while (i < 100000)
                61, 2, 1, 1, 3, 63, 2, 2, 1, 38, 1, 2, 19, 3, 42, 0, 6), // r1 = new N(i++) with next r1
                N_CODE);
        // 100000 held objects need more than 64 slots; growing by 64 gives 1563 × 64 = 100032.
        assertEquals(100032, vm.heap.capacity);
        int handle = vm.registers[1];
        // The chain runs newest first, from 99999 down to 0.
        for (int i = 99999; i >= 0; i--) {
            assertEquals(i, fields(vm, handle)[1]);
            handle = fields(vm, handle)[2];
        }
        // The oldest object's next is 0, the null handle.
        assertEquals(0, handle);
    }

    @Test
    public void anEventSourceKeepsItsTargetsAlive() {
        int[] tags = {16, 48, 1, 1, 1, 16};
        // Segment 2 is left null for the task set below.
        VirtualMachine vm = run(task(head(tags), imm(3, 7), 61, 1, 1, 1, 3, 80, 2, 11, 7), N_CODE, null);
        Shape source = (Shape) vm.references[vm.registers[2]];
        // Once the registers are dropped, this target is the only reference to N(7).
        source.targets[0] = vm.registers[1];
        source.count = 1;
        // a new task drops both registers and makes 100 objects
        vm.codes[2] = Code.task(new byte[0], imm(3, 100),
                32, 5, 4, 3, 45, 0, 24, 5, 61, 6, 1, 1, 4, 19, 4, 42, 0, 6);
        vm.taskCodeId = 2;
        vm.execute(2, -1);
        // The table did not grow, so the 100 objects reused dropped slots while the target's slot
        // survived.
        assertEquals(64, vm.heap.capacity);
        assertArrayEquals(new int[] {1, 7, 0}, fields(vm, source.targets[0]));
    }
}
