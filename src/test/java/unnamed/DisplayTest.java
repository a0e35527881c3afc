/*
 * Checks the display natives. Screens and components are driven through machine code, Stage.paint
 * draws a shown screen into an lcdui image, and Sprite frames are drawn under each transform, at
 * lower alpha and cropped at the edges. Sprite fields are also set and read through the machine
 * and carried into a copy. Tests that draw call Host.start first so MicroEmulator's device exists,
 * and they call Code.machine so a machine exists before natives are made in Java. The shown screen
 * is static state in Stage, so each test closes the screens it opens.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Code.exec;
import static unnamed.Code.imm;
import static unnamed.Code.machine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class DisplayTest {

    /**
     * Makes a 10 by 10 component at x, y; visible decides whether Stage hits or paints it.
     */
    static Component component(int x, int y, boolean visible) {
        Component component = new Component();
        component.bounds = new Rect(x, y, 10, 10);
        component.visible = visible;
        return component;
    }

    /**
     * Builds a one-dimensional machine array of element kind 48 and the given class from the
     * natives' handles, and returns the array's handle.
     */
    static int array(VirtualMachine vm, int elementClass, Node... natives) {
        int[] handles = new int[natives.length];
        for (int i = 0; i < natives.length; i++) {
            handles[i] = natives[i].handle;
        }
        return vm.heap.newArray(NativeBridge.arrayType((byte) 48, (byte) elementClass, (byte) 1), handles);
    }

    @Test
    public void screensTheirContentAndComponents() {
        // Tags for r1 to r19: ints in r1 to r3, the four arrays in r4 to r7, the probe rects in r8
        // and r9, component a in r10, the int 1 in r11, and results from r12 on.
        VirtualMachine vm = machine(1, 1, 1, 64, 64, 64, 64, 48, 48, 48, 1, 48, 48, 64, 64, 48, 48, 48, 1);
        Component a = component(0, 0, true);
        Component b = component(20, 0, true);
        Component hidden = component(0, 0, false);
        Item item = new Item(1, false);
        int[] r = vm.registers;
        r[4] = array(vm, 17, a, b, hidden);
        r[5] = array(vm, 15, item);
        r[6] = array(vm, 17, a);
        r[7] = array(vm, 17, b);
        // The rect at (5, 5) overlaps a at (0, 0) but not b at x 20; the rect at (50, 50) overlaps
        // nothing.
        r[8] = new Rect(5, 5, 1, 1).handle;
        r[9] = new Rect(50, 50, 1, 1).handle;
        r[10] = a.handle;
        // Results expected to come back null are preset to 7, so reading 0 proves the machine
        // wrote them.
        r[13] = r[15] = r[17] = r[18] = 7;
        exec(vm, imm(1, 101), imm(2, 102), imm(3, 999), imm(11, 1),
                86, 6, 1, 1, 86, 6, 1, 2, 86, 6, 3, 1, 12, 86, 6, 3, 3, 13, // open 101 and 102, find 101 and 999
                86, 6, 2, 4, 86, 6, 2, 5, 86, 10, 6, 2, 14, 86, 10, 6, 3, 15, // push onto 102, its items
                86, 10, 2, 8, 16, 86, 10, 2, 9, 17, 86, 10, 4, 11, // a hit, a miss, select the second
                86, 10, 7, 10, 86, 10, 2, 8, 18, // remove a: nothing left at the hit
                86, 6, 5, 6, 86, 6, 4, 2, 86, 6, 2, 7, 86, 10, 3, 11); // replace, close 102, push b on 101
        Screen first = Screen.find(101);
        assertSame(first, ObjectRef.resolve((ObjectRef) vm.references[r[12]]));
        assertEquals(0, r[13]);
        assertArrayEquals(new int[] {item.handle}, (int[]) vm.arrays[r[14]]);
        assertEquals(0, r[15]);
        // componentAt scans from the last member down. The hidden component is last and overlaps
        // (5, 5), but it is not visible and is skipped. b misses, so a is the hit.
        assertEquals(a.handle, r[16]);
        assertEquals(0, r[17]);
        // With a removed, only the hidden component still covers (5, 5), and it is not shown, so
        // the hit is 0.
        assertEquals(0, r[18]);
        // select counts components only, so index 1 (from r11) is b.
        assertSame(b, Stage.focused);
        // 102 was closed, so 101 is the shown screen again, and it holds only b.
        assertSame(first, Stage.screen);
        assertEquals(null, Screen.find(102));
        assertEquals(1, first.members.size());
        assertSame(b, first.members.elementAt(0));
        assertTrue(Platform.fullScreen);
        // The second run empties the screen, turns full screen off and closes 101, so nothing is
        // shown afterwards.
        exec(vm, 86, 10, 5, 0, 86, 10, 3, 19, 86, 6, 4, 1);
        assertEquals(0, first.members.size());
        assertFalse(Platform.fullScreen);
        assertEquals(null, Stage.screen);
    }

    /**
     * Reads a region and masks off alpha, so comparisons see RGB only.
     */
    static int[] pixels(Image image, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void paintsTheShownScreen() {
        Host.start();
        machine();
        // Stage.paint fills with this color first; pixel (0, 0) lies outside every member, so it
        // keeps this color.
        Platform.color = 0x000080;
        Component component = component(10, 10, true);
        // The bounds become (10, 10) with width 60 and height 10, so (65, 18) falls inside the red
        // fill.
        component.bounds.width = 60;
        component.color = 0xFF0000;
        // The label is drawn in 0xFF0000 ^ 0xFFFFFF = 0x00FFFF, which the 20 by 10 search at the
        // top-left corner looks for.
        component.label = new VmString("Hi");
        // Without frame data, the sprite's row at (100, 50) shows four colors, and x = 104 is
        // already background.
        Sprite sprite = new Sprite(new Resource(new VmString("grid.png")), null);
        sprite.x = 100;
        sprite.y = 50;
        Screen.open(201);
        // push takes handles, and their order is the paint order: the component first, then the
        // sprite.
        Screen.push(new int[] {component.handle, sprite.handle});
        Image image = Image.createImage(176, 208);
        Stage.paint(image.getGraphics());
        // Closed right after painting, so the static shown screen does not leak into other tests.
        Screen.close(201);
        assertEquals(0x000080, pixels(image, 0, 0, 1, 1)[0]);
        assertEquals(0xFF0000, pixels(image, 65, 18, 1, 1)[0]);
        assertTrue(java.util.Arrays.toString(pixels(image, 10, 10, 20, 10)).contains(String.valueOf(0x00FFFF)));
        assertArrayEquals(new int[] {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00},
                pixels(image, 100, 50, 4, 1));
        assertEquals(0x000080, pixels(image, 104, 50, 1, 1)[0]);
    }

    /**
     * Frame data: 8 frames of the grid's columns 1..3, rows 0..1, frame k with code k at (4k, 0).
     */
    static byte[] frames() {
        // Bits go most significant first: an 8-bit 8 and two 12-bit values, then six 10-bit values
        // and a 4-bit code for each frame. That is 8 + 24 + 8 × 64 = 544 bits, exactly 68 bytes,
        // so the division below drops nothing.
        StringBuilder bits = new StringBuilder();
        append(bits, 8, 8);
        append(bits, 32, 12);
        append(bits, 4, 12);
        for (int k = 0; k < 8; k++) {
            // These are source corners (1, 0) and (3, 1) inclusive, the 3 by 2 region that
            // drawRegion is given below, followed by the position (4k, 0).
            for (int value : new int[] {1, 0, 3, 1, 4 * k, 0}) {
                append(bits, value, 10);
            }
            // The reference below draws frame k with lcdui transform k, so code k must select that
            // transform.
            append(bits, k, 4);
        }
        byte[] data = new byte[bits.length() / 8];
        for (int i = 0; i < data.length; i++) {
            // parseInt in base 2 yields 0 to 255, and the byte cast keeps those eight bits.
            data[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * i + 8), 2);
        }
        return data;
    }

    static void append(StringBuilder bits, int value, int n) {
        // Appends the n low bits of value, highest bit first.
        for (int bit = n - 1; bit >= 0; bit--) {
            bits.append(value >> bit & 1);
        }
    }

    /**
     * Paints at full alpha with flags 0 into a new mutable 40 by 40 image, which starts white.
     */
    static Image paint(Sprite sprite, int x, int y) {
        Image image = Image.createImage(40, 40);
        sprite.paint(image.getGraphics(), x, y, 255, 0);
        return image;
    }

    @Test
    public void spriteFramesInEveryTransformThenAlphaTurnsAndCrops() {
        Host.start();
        machine();
        Resource grid = new Resource(new VmString("grid.png"));
        Sprite sprite = new Sprite(grid, frames());
        Image expected = Image.createImage(40, 40);
        // In the reference, each frame's region is drawn with transform k at x = 4k, so the eight
        // frames fill 32 by 4.
        for (int k = 0; k < 8; k++) {
            expected.getGraphics().drawRegion(grid.getImage(), 1, 0, 3, 2, k, 4 * k, 0, Graphics.TOP | Graphics.LEFT);
        }
        assertArrayEquals(pixels(expected, 0, 0, 32, 4), pixels(paint(sprite, 0, 0), 0, 0, 32, 4));

        // At alpha 128 the captured ARGB carries 0x80 in its top byte; index 2 is frame 0's yellow
        // and index 3 is transparent.
        sprite.setAlphaTransform(128, 0);
        sprite.paint(CAPTURE, 0, 0, 128, 0);
        // frame 0's yellow at half alpha; the pixel beside it is transparent
        assertEquals(0x80FFFF00, drawn[2]);
        assertEquals(0, drawn[3]);

        // Transform 1 turns the sprite, so its 32 by 4 size becomes 4 by 32.
        sprite.setAlphaTransform(255, 1);
        assertEquals(4, sprite.getWidth());
        assertEquals(32, sprite.getHeight());
        int[] turned = pixels(Image.createImage(expected, 0, 0, 32, 4, javax.microedition.lcdui.game.Sprite.TRANS_ROT90),
                0, 0, 4, 32);
        // Drawn at (-1, -2), one column and two rows fall off: 4 - 1 = 3 wide and 32 - 2 = 30
        // high. The drawing starts at offset 2 × 4 + 1 = 9 of a 4-wide buffer and lands at (0, 0).
        sprite.paint(CAPTURE, -1, -2, 255, 1);
        assertArrayEquals(new int[] {9, 4, 0, 0, 3, 30}, drawnAt);
        for (int y = 0; y < 30; y++) {
            for (int x = 0; x < 3; x++) {
                // Each drawn pixel is compared with the turned reference shifted by (1, 2).
                // Transparent pixels must match the reference's white background, and all other
                // pixels must be fully opaque.
                int argb = drawn[9 + 4 * y + x];
                assertEquals(argb == 0 ? 0xFFFFFF : argb & 0xFFFFFF, turned[4 * (y + 2) + x + 1]);
                assertTrue(argb == 0 || argb >>> 24 == 0xFF);
            }
        }
        // The copy must produce the same pixels from the same call.
        int[] original = drawn;
        Sprite.copy(sprite).paint(CAPTURE, -1, -2, 255, 1);
        assertArrayEquals(original, drawn);
    }

    static int[] drawn;
    static int[] drawnAt;

    /**
     * Keeps what drawRGB is given, alpha included, which the host's images do not store.
     */
    static final Graphics CAPTURE = new Graphics() {
        // Keeps the caller's array itself, along with offset, scan, x, y, width and height in that
        // order.
        public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
            drawn = rgb;
            drawnAt = new int[] {offset, scan, x, y, width, height};
        }
    };

    @Test
    public void spriteFieldsThroughTheMachineAndItsCopy() {
        Host.start();
        // Tags for r1 to r20: the sprite in r1, four ints in r2 to r5, arrays in r6, r9 and r10,
        // the image in r7, its box in r8, and the read-back values from r11 on.
        VirtualMachine vm = machine(48, 1, 1, 1, 1, 64, 48, 48, 64, 64, 1, 1, 1, 1, 64, 64, 1, 48, 64, 64);
        Resource grid = new Resource(new VmString("grid.png"));
        int[] r = vm.registers;
        r[1] = new Sprite(grid, null).handle;
        // A two-dimensional short array whose one element is the short array {1, 2}.
        r[6] = vm.heap.newArray(NativeBridge.arrayType((byte) 5, (byte) 0, (byte) 2), new int[] {
            vm.heap.newArray(NativeBridge.arrayType((byte) 5, (byte) 0, (byte) 1), new short[] {1, 2})});
        r[7] = grid.handle;
        // A one-element array that the code fills with a box of the image.
        r[9] = vm.heap.newArray(NativeBridge.arrayType((byte) 48, (byte) 0, (byte) 1), new int[1]);
        r[10] = vm.heap.newArray(NativeBridge.arrayType((byte) 5, (byte) 0, (byte) 1), new short[] {3, 4});
        // Preset so that reading 0 from the copy proves the null stores took effect.
        r[19] = r[20] = 5;
        exec(vm, imm(2, -3), imm(3, 5), imm(4, 2), imm(5, 17),
                78, 8, 7, 55, 9, 1, 0, 8, // r9[0] = a box of the image
                82, 1, 1, 2, 82, 1, 2, 3, 82, 1, 4, 4, 82, 1, 6, 5, 82, 1, 3, 6, 82, 1, 5, 9, 82, 1, 7, 10,
                81, 11, 1, 1, 81, 12, 1, 2, 81, 13, 1, 4, 81, 14, 1, 6, 81, 15, 1, 3, 81, 16, 1, 5, 81, 17, 1, 7,
                86, 18, 1, 1, 18, // r18 = a copy
                82, 18, 3, 0, 82, 18, 5, 0, 81, 19, 18, 3, 81, 20, 18, 5); // the copy's arrays made null
        // Fields 1, 2, 4 and 6 round-trip -3, 5, 2 and 17, and the copy carries them as x, y,
        // frameIndex and flags.
        assertArrayEquals(new int[] {-3, 5, 2, 17}, java.util.Arrays.copyOfRange(r, 11, 15));
        assertArrayEquals(new short[] {1, 2}, (short[]) vm.arrays[((int[]) vm.arrays[r[15]])[0]]);
        assertSame(grid, ObjectRef.resolve((ObjectRef) vm.references[((int[]) vm.arrays[r[16]])[0]]));
        assertArrayEquals(new short[] {3, 4}, (short[]) vm.arrays[r[17]]);
        Sprite sprite = (Sprite) vm.references[r[1]];
        Sprite copy = (Sprite) vm.references[r[18]];
        // The copy is a new object that shares the sequence array. Nulling two array fields on the
        // copy leaves the original's images in place and clears the copy's frames.
        assertNotSame(sprite, copy);
        assertEquals("-3 5 2 17", copy.x + " " + copy.y + " " + copy.frameIndex + " " + copy.flags);
        assertSame(sprite.sequence, copy.sequence);
        assertSame(grid, sprite.images[0]);
        assertEquals(0, r[19]);
        assertEquals(0, r[20]);
        assertEquals(null, copy.frames);
    }
}
