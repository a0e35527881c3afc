package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Code.exec;
import static unnamed.Code.imm;
import static unnamed.Code.machine;
import static unnamed.Code.of;
import static unnamed.Code.run;
import static unnamed.Code.tables;
import static unnamed.Code.task;

import org.junit.Test;

public class NativeTest {

    @Test
    public void createsEachNativeWithItsArguments() {
        byte[] pool = of(48, 8, MachineTest.chars("ab"), 48, 17, 64, 1, 0, 2, 5, 6, 64, 2, 0, 2, 0, 120, 0, 121);
        int[] tags = {1, 1, 1, 1, 1, 1, 48, 48, 64, 64, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48, 48,
                48, 48, 48, 48, 48, 48};
        VirtualMachine vm = run(task(of(tables(tags), 8, 0, 0, 0, 2, 4, 0, 1, 3, 0, 1, 100, 0, pool.length, pool),
                imm(1, 1), imm(2, -2), imm(3, 3), imm(4, 4), imm(5, 65), imm(6, 0),
                103, 0, 0, 0, 7, 103, 0, 0, 8, 8, 103, 0, 0, 10, 9, 103, 0, 0, 16, 10,
                80, 11, 3, 3, 1, 2, 1, // TextStyle(1, -2, true)
                80, 12, 5, 2, 1, 2, 3, 4, 80, 13, 5, 13, 12, // Rect(1, -2, 3, 4), Rect(r12)
                80, 14, 7, 2, 9, 3, // Tune({5, 6}, 3)
                80, 15, 8, 5, 7, 80, 16, 8, 10, 2, 80, 17, 8, 11, 5, 80, 18, 8, 12, 2, 80, 19, 8, 15, 2,
                80, 20, 8, 18, 10, 80, 21, 8, 19, 1, 80, 22, 8, 20, 9,
                80, 23, 11, 7, 80, 24, 13, 12, 8, 80, 25, 15, 11, 4, 1, 80, 26, 15, 12,
                80, 27, 20, 3, 1, 2, 3, 4, 5, 1, 80, 28, 20, 6, 80, 29, 20, 7, 4, 3, 2,
                80, 30, 21, 2, 80, 31, 21, 4, 2,
                imm(6, 9), 80, 6, 99, 1, 80, 6, 5, 99)); // unknown: stores 0 and reads no argument
        Object[] n = vm.references;
        int[] r = vm.registers;
        TextStyle style = (TextStyle) n[r[11]];
        assertEquals("1 -2 true", style.face + " " + style.size + " " + style.bold);
        Rect rect = (Rect) n[r[13]];
        assertEquals("1 -2 3 4", rect.x + " " + rect.y + " " + rect.width + " " + rect.height);
        assertTrue(n[r[13]] != n[r[12]]);
        Tune tune = (Tune) n[r[14]];
        assertArrayEquals(new byte[] {5, 6}, tune.data);
        assertEquals(3, tune.type);
        String[] texts = {"ab", "-2", "A", "-2", "-2", "xy", "true", "\u0005\u0006"};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], ((VmString) n[r[15 + i]]).toJavaString());
        }
        assertEquals(11, vm.heap.nativeSlots[r[23]].classId);
        assertSame(n[r[8]], ((Anchor) n[r[24]]).component);
        Item item = (Item) n[r[25]];
        assertEquals("4 true", item.value + " " + item.selected);
        assertNull(((Item) n[r[26]]).picture);
        Transform t = (Transform) n[r[27]];
        assertEquals("1 -2 3 4 65 1", t.a + " " + t.b + " " + t.c + " " + t.d + " " + t.e + " " + t.f);
        assertEquals(0, ((Transform) n[r[28]]).a);
        t = (Transform) n[r[29]];
        assertEquals("4 3 -2 0", t.a + " " + t.b + " " + t.c + " " + t.d);
        assertEquals(0, ((Value) n[r[30]]).value);
        assertEquals(-2, ((Value) n[r[31]]).value);
        assertEquals(0, r[6]);
    }

    @Test
    public void readsAndWritesTheFieldsOfNatives() {
        VirtualMachine vm = machine(48, 48, 48, 48, 48, 48, 1, 1, 1, 48);
        Platform.origin = new Point();
        Platform.bounds = new Rect(0, 0, 0, 0);
        Platform.title = new VmString("label");
        Stage.focused = new Component();
        Item item = new Item();
        vm.registers[5] = new Anchor(null).handle;
        vm.registers[6] = item.handle;
        exec(vm, 83, 1, 9, 2, 83, 2, 9, 6, 83, 3, 9, 8, 83, 4, 10, 3, imm(7, 7), imm(8, -8), imm(9, 1),
                82, 1, 1, 7, 82, 1, 2, 8, 81, 7, 1, 2, 81, 8, 1, 1, // origin = (7, -8), read back swapped
                82, 2, 1, 7, 82, 2, 2, 8, 82, 2, 3, 9, 82, 2, 4, 7, // bounds = (-8, 7, 1, -8)
                82, 4, 1, 3, 82, 4, 2, 9, 82, 4, 3, 8, 82, 4, 4, 7, 82, 4, 5, 2, 82, 4, 7, 9, 82, 4, 8, 5,
                82, 5, 1, 2, 82, 5, 2, 4, 82, 6, 1, 0, // anchor = (bounds, component); no picture
                81, 9, 2, 3);
        assertEquals("7 -8", Platform.origin.x + " " + Platform.origin.y);
        assertEquals(-8, vm.registers[7]);
        assertEquals(7, vm.registers[8]);
        Rect bounds = Platform.bounds;
        assertEquals("-8 7 1 -8", bounds.x + " " + bounds.y + " " + bounds.width + " " + bounds.height);
        Component component = Stage.focused;
        assertEquals("label true 7 -8 1", component.label.toJavaString() + " " + component.visible + " "
                + component.style + " " + component.color + " " + component.flags);
        assertSame(bounds, component.bounds);
        Anchor anchor = (Anchor) vm.references[vm.registers[5]];
        assertSame(component.anchor, anchor);
        assertSame(bounds, anchor.area);
        assertSame(component, anchor.component);
        assertNull(item.picture);
        assertEquals(1, vm.registers[9]);
        // references read back as handles, null as 0
        exec(vm, 81, 1, 4, 1, 81, 2, 4, 5, 81, 3, 4, 8, 81, 7, 4, 6, 81, 8, 4, 9, 81, 9, 4, 2, 81, 10, 5, 1,
                81, 6, 6, 1, 82, 4, 2, 0, 81, 5, 4, 2);
        int[] r = vm.registers;
        assertArrayEquals(new int[] {Platform.title.handle, bounds.handle, anchor.handle, 0, 0, 0},
                new int[] {r[1], r[2], r[3], r[6], r[7], r[8]});
        assertEquals("1 0", r[9] + " " + r[5]);
        assertEquals(bounds.handle, r[10]);
    }

    @Test
    public void nativeCastsAndInstanceofFollowTheNativeClasses() {
        VirtualMachine vm = machine(48, 48, 48, 48, 1, 1, 1, 1, 1, 1, 48, 48);
        vm.registers[1] = new Variant().handle;
        vm.registers[2] = new Shape().handle;
        vm.registers[3] = new Rect(0, 0, 1, 1).handle;
        exec(vm, 78, 4, 3, // r4 boxes the Rect
                87, 11, 1, 11, 87, 12, 2, 14, // Variant as Shape, Shape as Variant
                88, 5, 1, 11, 88, 6, 2, 14, 88, 7, 3, 5, 88, 8, 4, 5, 88, 9, 4, 17, 88, 10, 3, 17);
        int[] r = vm.registers;
        assertEquals(r[1], r[11]);
        assertEquals(r[2], r[12]);
        assertArrayEquals(new int[] {1, 0, 1, 1, 0, 0}, java.util.Arrays.copyOfRange(r, 5, 11));
    }

    @Test(expected = ClassCastException.class)
    public void castToAnUnrelatedNativeClassThrows() {
        VirtualMachine vm = machine(48, 48);
        vm.registers[1] = new Rect(0, 0, 1, 1).handle;
        exec(vm, 87, 2, 1, 17);
    }

    @Test
    public void nativeConstantsAndStatics() {
        VirtualMachine vm = machine(1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 48, 48, 48, 48, 1, 1, 1, 1, 1, 48, 48);
        Rect bounds = new Rect(1, 2, 3, 4);
        Component focused = new Component();
        vm.registers[13] = new Point().handle;
        vm.registers[14] = bounds.handle;
        vm.registers[15] = new VmString("t").handle;
        vm.registers[16] = focused.handle;
        Screen.open(77);
        vm.registers[22] = Stage.screen.handle;
        Screen.close(77);
        exec(vm, imm(12, 5), imm(17, 1), imm(18, 0), imm(19, 0x123456),
                83, 1, 1, 1, 83, 2, 2, 0, 83, 3, 4, 2, 83, 4, 9, 4, 83, 5, 9, 7, 83, 6, 14, 2, 83, 7, 17, 15,
                83, 8, 17, 2, 83, 9, 18, 21, 83, 10, 23, 0, 83, 11, 23, 10, 83, 12, 99, 0,
                84, 9, 2, 13, 84, 9, 6, 14, 84, 9, 8, 15, 84, 9, 9, 17, 84, 9, 12, 18, 84, 9, 13, 17, 84, 9, 14, 19,
                84, 10, 3, 16, 84, 10, 0, 22,
                83, 13, 9, 2, 83, 14, 9, 6, 83, 15, 9, 8, 83, 16, 9, 9, 83, 17, 9, 12, 83, 18, 9, 13, 83, 19, 9, 14,
                83, 20, 10, 3, 83, 21, 10, 0, 84, 10, 0, 23, 83, 22, 10, 0);
        int[] r = vm.registers;
        assertArrayEquals(new int[] {6, 32, 19, 176, 208, 3, 16711935, -6, 4, 101, 102, 5},
                java.util.Arrays.copyOfRange(r, 1, 13));
        assertArrayEquals(new int[] {Platform.origin.handle, bounds.handle, Platform.title.handle, 1, 0, 1,
                0x123456, focused.handle}, java.util.Arrays.copyOfRange(r, 13, 21));
        assertEquals("t", Platform.title.toJavaString());
        assertSame(focused, Stage.focused);
        assertTrue(r[21] != 0);
        assertEquals(0, r[22]);
        assertNull(Stage.screen);
    }

    @Test
    public void rectanglesIntersectAndContainWithTheirEdges() {
        VirtualMachine vm = machine(48, 48, 48, 48, 48, 1, 1, 1, 1, 1, 1);
        vm.registers[1] = new Rect(0, 0, 10, 10).handle;
        vm.registers[2] = new Rect(10, 0, 5, 5).handle; // touches the right edge from outside
        vm.registers[3] = new Rect(9, 9, 5, 5).handle; // shares the corner pixel
        vm.registers[4] = new Rect(0, 0, 10, 10).handle;
        vm.registers[5] = new Rect(1, 1, 10, 9).handle; // one column past the right edge
        exec(vm, 86, 5, 1, 1, 2, 6, 86, 5, 1, 1, 3, 7, 86, 5, 1, 3, 1, 8,
                86, 5, 2, 1, 4, 9, 86, 5, 2, 1, 5, 10, 86, 5, 2, 5, 1, 11);
        assertArrayEquals(new int[] {0, 1, 1, 1, 0, 0}, java.util.Arrays.copyOfRange(vm.registers, 6, 12));
    }
}
