package unnamed;

/**
 * The machine's three tables, each with a Slot per handle: objects (field rows), natives (their
 * Node) and arrays (their Java storage). Handle 0 is null in every table. Objects are freed by
 * collect; natives and arrays are kept.
 */
public final class Heap {

    public VirtualMachine owner;
    /**
     * A row per object, index 0 holding its class id; a null row marks a free slot, which release
     * skips.
     */
    public int[][] fields;
    public Object[] references;
    public Object[] arrays;
    public Slot[] objectSlots;
    public Slot[] nativeSlots;
    public Slot[] arraySlots;
    /**
     * Size of the object table. Its last slot is null and ends the free list, as nw expects.
     */
    public int capacity;
    /**
     * Head of the object free list, chained by Slot.next; a null slot here means the list is empty.
     */
    public int freeObject;
    public int[] freeBySize = new int[1];
    /**
     * chainHeads[0] is the newest live object; the live chain runs through Slot.next and ends at 0.
     */
    public int[] chainHeads = new int[1];
    public boolean allocated;
    /**
     * Both counts start at 1, so handle 0 stays the null entry.
     */
    private int nativeCount = 1;
    private int arrayCount = 1;
    // marks of the collect in progress
    private boolean[] marked;
    private boolean[] arrayMarked;
    // marked objects whose fields are still to be marked
    private int[] pending;
    private int pendingCount;

    public Heap(int objects, int natives, int arrays) {
        capacity = objects;
        fields = new int[objects][];
        objectSlots = new Slot[objects];
        // Slot 0 is the null handle; 1..objects-2 are chained free and the last slot stays null.
        for (int i = objects - 2; i >= 0; i--) {
            objectSlots[i] = new Slot();
            objectSlots[i].next = i + 1;
        }
        freeObject = 1;
        references = new Object[natives];
        nativeSlots = new Slot[natives];
        nativeSlots[0] = new Slot();
        this.arrays = new Object[arrays];
        arraySlots = new Slot[arrays];
        arraySlots[0] = new Slot();
    }

    /**
     * Returns the handle of a new array of that type id; a full table grows by 64 and the
     * machine's cached arrays follow it.
     */
    public int newArray(byte type, Object storage) {
        if (arrayCount == arrays.length) {
            // owner.arrays is updated too, since the machine reads its own reference; copying
            // keeps every handle given out valid.
            arrays = owner.arrays = grow(arrays, new Object[arrayCount + 64]);
            arraySlots = (Slot[]) grow(arraySlots, new Slot[arrayCount + 64]);
        }
        arrays[arrayCount] = storage;
        arraySlots[arrayCount] = new Slot();
        arraySlots[arrayCount].classId = type;
        // Arrays are never freed, so handles only ever rise.
        return arrayCount++;
    }

    /**
     * Registers a native of that class id and returns its handle, growing the table as newArray.
     */
    public short newNative(byte classId, Node node) {
        if (nativeCount == references.length) {
            // owner.references follows the grown table, as in newArray.
            references = owner.references = grow(references, new Object[nativeCount + 64]);
            nativeSlots = (Slot[]) grow(nativeSlots, new Slot[nativeCount + 64]);
        }
        references[nativeCount] = node;
        nativeSlots[nativeCount] = new Slot();
        nativeSlots[nativeCount].classId = classId;
        return (short) nativeCount++;
    }

    private static Object[] grow(Object[] table, Object[] larger) {
        System.arraycopy(table, 0, larger, 0, table.length);
        return larger;
    }

    /**
     * Mark and sweep of the object table. Roots are the running registers, every saved frame, the
     * classes' static values and every native; unreached objects leave the live chain and go back
     * on the free list.
     */
    public void collect() {
        // The marks are sized at each collect, since the tables may have grown since the last one.
        marked = new boolean[capacity];
        arrayMarked = new boolean[arrays.length];
        // Every object is pushed at most once, because release marks it first, so capacity entries
        // are enough.
        pending = new int[capacity];
        mark(owner.tags, owner.registers, 0);
        for (int i = owner.frameDepth - 1; i >= 0; i--) {
            mark(owner.frames[i].tags, owner.frames[i].registers, 0);
        }
        for (int i = owner.methods.length - 1; i >= 0; i--) {
            if (owner.methods[i] != null) {
                mark(owner.methods[i].staticTypes, owner.methods[i].staticValues, 0);
            }
        }
        // The loop stops before handle 0, which has no node.
        for (int i = nativeCount - 1; i > 0; i--) {
            useObject(references[i]);
        }
        // Field f of the row is fieldTypes[f - 1]; index 0 holds the class id.
        while (pendingCount > 0) {
            int handle = pending[--pendingCount];
            // Offset 1 skips the class id at index 0 of the row.
            mark(owner.methods[objectSlots[handle].classId & 0xFF].fieldTypes, fields[handle], 1);
        }
        // The last kept handle, used to unlink the ones after it; 0 while the head itself is being
        // removed.
        int previous = 0;
        for (int handle = chainHeads[0]; handle != 0;) {
            // next is read first, since freeing this slot overwrites it.
            int next = objectSlots[handle].next;
            if (marked[handle]) {
                previous = handle;
            } else {
                if (previous == 0) {
                    chainHeads[0] = next;
                } else {
                    objectSlots[previous].next = next;
                }
                // A null row makes any stale handle to this slot be ignored by release.
                fields[handle] = null;
                objectSlots[handle].boxed = null;
                // The freed slot goes on the front of the free list.
                objectSlots[handle].next = freeObject;
                freeObject = handle;
            }
            handle = next;
        }
        // The marks are dropped so they take no memory between collects.
        marked = null;
        arrayMarked = null;
        pending = null;
    }

    /**
     * Marks values[i + offset] by its tag types[i].
     */
    private void mark(byte[] types, int[] values, int offset) {
        // A class without statics or fields, or a frame without registers, holds nothing to mark.
        if (types == null || values == null) {
            return;
        }
        // values must be at least types.length + offset long.
        for (int i = types.length - 1; i >= 0; i--) {
            mark(types[i], values[i + offset]);
        }
    }

    /**
     * Marks a value by its tag: 16 an object, 48 a native, 64 an array; other tags hold no
     * reference.
     */
    private void mark(byte tag, int value) {
        switch (tag) {
            case 16:
                release(value);
                break;
            case 48:
                useObject(references[value]);
                break;
            case 64:
                retain(value);
                break;
            default:
                break;
        }
    }

    /**
     * Marks what a native holds.
     */
    public void useObject(Object node) {
        if (node != null) {
            ((Node) node).apply();
        }
    }

    /**
     * Marks an object; collect then marks what its fields hold, by its class's field types.
     */
    public void release(int handle) {
        // 0 is null, a marked handle was already reached and a null row is a free slot.
        if (handle == 0 || marked[handle] || fields[handle] == null) {
            return;
        }
        marked[handle] = true;
        pending[pendingCount++] = handle;
    }

    /**
     * Marks an array and, when it holds references or inner arrays, its elements.
     */
    public void retain(int handle) {
        if (handle == 0 || arrayMarked[handle] || arrays[handle] == null) {
            return;
        }
        arrayMarked[handle] = true;
        TypeInfo type = owner.classes[arraySlots[handle].classId & 0xFF];
        // The elements of a multi-dimensional array are handles of its inner arrays, so they are
        // marked as arrays.
        byte tag = type.dimensions > 1 ? 64 : type.kind;
        // Only a tag of 16 or more can be a reference, and only then is the storage read as int[].
        if ((tag & ~0xF) != 0) {
            int[] elements = (int[]) arrays[handle];
            for (int i = elements.length - 1; i >= 0; i--) {
                mark(tag, elements[i]);
            }
        }
    }
}
