package unnamed;

/**
 * A class record, as opcodes 5 and 6 read it: its id and parent, the code segment its blocks run
 * in, its statics, methods, fields and event handlers.
 */
public final class Method {

    /**
     * collect looks up an object's record as methods[classId & 0xFF], so the record for class c
     * sits at index c.
     */
    public byte id;
    public byte parentId;
    public short codeId;
    public short interfaceCount;
    public short staticCount;
    public short methodCount;
    public short fieldCount;
    public short handlerCount;
    public byte[] interfaces;
    /**
     * Register tags (16 objects, 48 natives, 64 arrays) of the static values and of the fields;
     * field f of an object's row is fieldTypes[f - 1], since index 0 of the row holds the class id.
     */
    public byte[] staticTypes;
    public byte[] staticFlags;
    /**
     * One entry per field, read with offset 1 against an object's row.
     */
    public byte[] fieldTypes;
    public byte[] fieldFlags;
    /**
     * One value per staticTypes entry; collect treats these values as roots.
     */
    public int[] staticValues;
    public CodeBlock[] methodBlocks;
    public CodeBlock[] handlerBlocks;
}
