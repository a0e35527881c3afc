package unnamed;

/**
 * One entry of a heap table: the class or type id of what it holds, its generation, the link of
 * the free list or of the live chain, and the box that coref made for it.
 */
public final class Slot {

    public byte classId;
    public short generation;
    /**
     * Shared by the free list and the live chain, so a slot sits on only one of them at a time.
     */
    public int next;
    public ObjectRef boxed;
}
