package unnamed;

/**
 * A native object. The constructor registers it in the running machine's native table, so handle
 * is its handle from the moment it exists.
 */
public class Node {

    public short handle;

    public Node(byte classId) {
        // NativeBridge.vm and its heap must be set before any native is created.
        handle = NativeBridge.vm.heap.newNative(classId, this);
    }

    /**
     * Called by the collector to mark what this native holds; most natives hold no objects.
     */
    protected void apply() {
    }
}
