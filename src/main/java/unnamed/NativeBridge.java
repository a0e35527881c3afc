package unnamed;

/**
 * How native code reaches the running machine: the machine itself, the cursor and argument
 * registers of the native call being decoded, and the services the machine asks of natives.
 */
public final class NativeBridge {

    public static VirtualMachine vm;
    public static int ip;
    public static int arg0;
    public static int arg1;
    public static int arg2;
    public static int arg3;
    public static int arg4;
    public static int arg5;
    public static int result;
    // the event source that post hands to dispatchEvent
    private static Shape posted;

    /**
     * The id of that array type in vm.classes; a type the program did not define is appended.
     */
    public static byte arrayType(byte kind, byte elementClass, byte dimensions) {
        int id;
        // The scan stops at the first empty slot, which a new type then takes; id 0 is never used.
        for (id = 1; id < vm.classes.length && vm.classes[id] != null; id++) {
            TypeInfo type = vm.classes[id];
            if (type.kind == kind && type.elementClass == elementClass && type.dimensions == dimensions) {
                return (byte) id;
            }
        }
        // The table grows by one only when every slot is taken.
        if (id == vm.classes.length) {
            TypeInfo[] classes = new TypeInfo[id + 1];
            System.arraycopy(vm.classes, 0, classes, 0, id);
            vm.classes = classes;
        }
        vm.classes[id] = new TypeInfo();
        vm.classes[id].kind = kind;
        vm.classes[id].elementClass = elementClass;
        vm.classes[id].dimensions = dimensions;
        return (byte) id;
    }

    /**
     * True when sub is sup or descends from it in the native classes.
     */
    public static boolean isNativeSubclass(byte sub, byte sup) {
        // Walks up the parents until -1; only class 14 has a parent here, so any other class
        // matches only itself.
        for (int classId = sub; classId != -1; classId = parentOf(classId)) {
            if (classId == sup) {
                return true;
            }
        }
        return false;
    }

    private static int parentOf(int classId) {
        switch (classId) {
            case 14: // Variant extends Shape
                return 11;
            default:
                return -1;
        }
    }

    /**
     * Creates the native constant at offset of the pool, its class id first and then its data,
     * and stores its handle in regs[dest]. Strings (8): a 16-bit count and that many 16-bit chars.
     * Components (17): no data. Sprites (18): the image resource's name as a string's data, then
     * a 16-bit length and that many bytes of frame data (0: the whole image). Other classes store
     * 0.
     */
    public static void loadConstant(int[] regs, int dest, byte[] pool, int offset) {
        Node constant = null;
        // The first byte of the constant is its class id.
        switch (pool[offset]) {
            case 8:
                constant = new VmString(readChars(pool, offset + 1));
                break;
            case 17:
                constant = new Component();
                break;
            case 18: {
                // ++offset skips the class byte, so the name is read from the string data that
                // follows.
                char[] name = readChars(pool, ++offset);
                // For a name of 2 chars this skips 2 + 4 = 6 bytes, landing on the frame-data
                // length.
                offset += 2 + 2 * name.length;
                // An unsigned big-endian 16-bit length.
                int length = (pool[offset] & 0xFF) << 8 | pool[offset + 1] & 0xFF;
                byte[] frames = null;
                // A length of 0 leaves frames null, which means the whole image.
                if (length > 0) {
                    frames = new byte[length];
                    System.arraycopy(pool, offset + 2, frames, 0, length);
                }
                constant = new Sprite(new Resource(new VmString(name)), frames);
                break;
            }
            default:
                break;
        }
        // The handle was given by the Node constructor; 0 is the null handle.
        regs[dest] = constant == null ? 0 : constant.handle;
    }

    private static char[] readChars(byte[] pool, int offset) {
        // The count is unsigned big-endian, 0..65535.
        char[] chars = new char[(pool[offset] & 0xFF) << 8 | pool[offset + 1] & 0xFF];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) ((pool[offset + 2 + 2 * i] & 0xFF) << 8 | pool[offset + 3 + 2 * i] & 0xFF);
        }
        return chars;
    }

    /**
     * Delivers that event of that class now: the handler vm.findMethod finds for it runs through
     * dispatchEvent, with no target object and no arguments.
     */
    public static void post(int eventId, int classId) {
        if (posted == null) {
            // It is created on first use, not statically, because a Node needs vm.heap to exist.
            posted = new Shape();
        }
        // targets[0] stays 0, so the handler runs with no target object.
        posted.handlers[0] = vm.findMethod((byte) classId, (byte) eventId);
        // A count of 1 makes dispatch run handlers[0] only.
        posted.count = 1;
        vm.dispatchEvent(posted);
    }
}
