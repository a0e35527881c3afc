package unnamed;

/**
 * A method or event handler: where its code starts, the tag table of its registers and the
 * registers its arguments go to.
 */
public final class CodeBlock {

    public short codeId;
    public byte ownerClass;
    /**
     * Offset of the first instruction in its code segment.
     */
    public int start;
    public byte[] tags;
    public byte[] argRegs;
    public byte eventId;
}
