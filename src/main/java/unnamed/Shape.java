package unnamed;

/**
 * An event source: up to capacity handlers, each run on its target object by
 * VirtualMachine.dispatchEvent with the source's arguments.
 */
public class Shape extends Node {

    public int count;
    public CodeBlock[] handlers;
    public int[] targets;
    public byte[] argTypes;
    public int argCount;
    public int[] args;
    public int tag;

    /**
     * A source of class 11 with no arguments and room for 10 handlers.
     */
    public Shape() {
        // An empty argTypes gives no arguments.
        this((byte) 11, new byte[0], (byte) 10);
    }

    public Shape(byte classId, byte[] argTypes, byte capacity) {
        super(classId);
        this.argTypes = argTypes;
        argCount = argTypes.length;
        args = new int[argCount];
        handlers = new CodeBlock[capacity];
        targets = new int[capacity];
    }

    /**
     * Gives copy this source's handlers, arguments and tag. cloned holds the copy's targets, one
     * per handler, or is null to keep the same targets.
     */
    public void copyInto(Shape copy, int[] cloned) {
        copy.count = count;
        // copy needs at least count handler and target slots and argCount args.
        System.arraycopy(handlers, 0, copy.handlers, 0, count);
        System.arraycopy(cloned == null ? targets : cloned, 0, copy.targets, 0, count);
        System.arraycopy(args, 0, copy.args, 0, argCount);
        copy.tag = tag;
    }

    public Shape duplicate(int[] cloned) {
        // The copy is always class 11 whatever this source's class is, and it shares this argTypes
        // array.
        Shape copy = new Shape((byte) 11, argTypes, (byte) handlers.length);
        copyInto(copy, cloned);
        return copy;
    }

    /**
     * Marks the target objects of the handlers.
     */
    protected void apply() {
        for (int i = count - 1; i >= 0; i--) {
            // Only the first count targets are live; release ignores 0, so handlers with no target
            // are fine.
            NativeBridge.vm.heap.release(targets[i]);
        }
    }
}
