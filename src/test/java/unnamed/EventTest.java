/*
 * Runs events on a machine paused at a term. A Shape with two handlers runs each handler on its
 * own target with the source's argument, after which the paused task resumes from codeId and ip. A
 * posted class event runs its handler, and the task then continues. A duplicated Shape runs on the
 * clone targets it was given, while a duplicated Variant starts with no targets but keeps its args
 * and gets native class 14.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.Code.imm;
import static unnamed.Code.of;
import static unnamed.Code.run;
import static unnamed.Code.tables;
import static unnamed.Code.task;

import org.junit.Test;

public class EventTest {

    /**
     * MachineTest's classes A and B, with A's event 4 setting A's static to 99.
     */
    static final byte[] CODE = of(MachineTest.CLASS_CODE, imm(1, 99), 65, 1, 0, 1, 10);

    static byte[] head(int[] taskTags) {
        return of(tables(taskTags, new int[] {1}, new int[] {1}, new int[] {1, 1}),
                5, 0, 0, 2,
                1, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 1, 0,
                3, 1, 0, 0, 0, 2, 1, 1, 2, 0, 5, 0, 3, 0, 4, 0, 40, 0, 3, 0,
                1, 0, 0, 2, 1, 0, 0, 0, 1, 1, 0,
                2, 1, 0, 11, 0, 4, 2, 1, 2, 2, 0, 20, 0, 4, 0);
    }

    /**
     * A machine holding an A in r1 and a B in r2, stopped by a term that is followed by r3 = 42.
     */
    static VirtualMachine stopped() {
        // Two objects are made, then 91 ends the run before r3 = 42, so only a later resume sets
        // r3.
        byte[] segment = task(head(new int[] {16, 16, 1}), 61, 1, 1, 1, 3, 61, 2, 2, 1, 3, 3, 91, imm(3, 42));
        VirtualMachine vm = run(segment, CODE);
        vm.codes[0] = segment;
        return vm;
    }

    static Shape source(VirtualMachine vm, Shape source, int arg) {
        // Event 1 of A and of B is each class's constructor, which stores the argument in field 1;
        // the tests check that field.
        source.handlers[0] = vm.findMethod((byte) 1, (byte) 1);
        source.handlers[1] = vm.findMethod((byte) 2, (byte) 1);
        source.targets[0] = vm.registers[1];
        source.targets[1] = vm.registers[2];
        source.count = 2;
        source.args[0] = arg;
        return source;
    }

    @Test
    public void dispatchRunsEveryHandlerOnItsTargetAndResumes() {
        VirtualMachine vm = stopped();
        int[] running = vm.registers;
        vm.dispatchEvent(source(vm, new Shape((byte) 11, new byte[] {1}, (byte) 2), 5));
        assertEquals(5, vm.objectFields[vm.registers[1]][1]);
        assertEquals(5, vm.objectFields[vm.registers[2]][1]);
        // After dispatch the task's register array is back and no frames remain, so execute can
        // continue from the saved codeId and ip.
        assertSame(running, vm.registers);
        assertEquals(0, vm.frameDepth);
        vm.execute(vm.codeId, vm.ip);
        assertEquals(42, vm.registers[3]);
    }

    @Test
    public void postRunsTheClassHandlerAndGoesOn() {
        // Class 1's event 4 sets A's static to 99, which r1 then reads; r2 = 7 shows the task went
        // on afterwards.
        VirtualMachine vm = run(task(head(new int[] {1, 1}), 85, 1, 4, 64, 1, 1, 0, imm(2, 7)), CODE);
        assertEquals(99, vm.methods[1].staticValues[0]);
        assertEquals(99, vm.registers[1]);
        assertEquals(7, vm.registers[2]);
    }

    @Test
    public void aDuplicateShapeRunsOnTheClonedTargetsAndAVariantCopyStartsEmpty() {
        VirtualMachine vm = stopped();
        Shape original = source(vm, new Shape((byte) 11, new byte[] {1}, (byte) 2), 5);
        // Both clones are r2's object, so both handlers land on the B, and the A keeps field 1 at
        // 0.
        int[] clones = {vm.registers[2], vm.registers[2]};
        Shape copy = original.duplicate(clones);
        assertArrayEquals(new int[] {vm.registers[1], vm.registers[2]}, original.targets);
        vm.dispatchEvent(copy);
        assertEquals(0, vm.objectFields[vm.registers[1]][1]);
        assertEquals(5, vm.objectFields[vm.registers[2]][1]);

        Variant variant = (Variant) source(vm, new Variant(), 6);
        // duplicate(null) gives an empty target list but copies the args, and the original keeps
        // its two targets.
        Shape empty = variant.duplicate(null);
        assertEquals(2, variant.count);
        assertEquals(0, empty.count);
        assertEquals(6, empty.args[0]);
        assertEquals(14, vm.heap.nativeSlots[empty.handle].classId);
        vm.dispatchEvent(variant);
        assertEquals(6, vm.objectFields[vm.registers[1]][1]);
    }
}
