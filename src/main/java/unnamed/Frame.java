package unnamed;

/**
 * A caller's context saved by callMethod and restored by ret and rets.
 */
public final class Frame {

    public CodeBlock block;
    public byte[] tags;
    public int[] registers;
    /**
     * Where the caller resumes, restored together with its block, tags and registers.
     */
    public int ip;

    /**
     * Drops the saved references, so a popped frame holds nothing alive.
     */
    public final void reset() {
        block = null;
        tags = null;
        registers = null;
    }
}
