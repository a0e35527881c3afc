/*
 * Interprets a register-based bytecode held in the byte arrays of codes, with ip always on the
 * last byte consumed and each opcode decoding its own operand bytes. The bytecode builds its own
 * runtime: opcode 1 makes register tag tables, opcodes 5, 6 and 8 make the class and type tables,
 * and opcode 100 loads constant data, and each of these must run before the instructions that look
 * those tables up. Calls push the running block, registers, tags and ip into frames through
 * callMethod, and returns pop them, with a negative saved ip marking the point where execute hands
 * control back. Object, native and array values live in the heap's slot tables and move between
 * registers as int handles, 0 meaning null, while each register's tag says which table its handle
 * belongs to. Native objects and platform services are reached through NativeBridge, whose static
 * vm and ip fields this machine shares, and dispatchEvent runs handler blocks from outside through
 * the same call and return machinery.
 */
package unnamed;

import com.ama.dotama.bootstrap.AEEMidlet;

import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * Keeps all interpreter state in fields rather than locals, so that execute and the helpers it
 * calls (executeObjectOp, executeMemoryOp, executeAdvancedOp, callNative, returnValue) share the
 * current opcode, ip, register file and tag table. Every call and return rewrites these fields, so
 * an instance runs one stream of execution at a time, apart from the nesting that dispatchEvent
 * sets up.
 */
public final class VirtualMachine {

    /**
     * Class table indexed by class id, replaced as a whole by opcode 5, which stores each class at
     * the index equal to its own id; lookups such as methods[type & 0xFF] depend on ids matching
     * positions. Entry 0 is the root class with id 0, where every parent-chain walk in this class
     * stops.
     */
    public Method[] methods;
    /**
     * Filled by opcode 6 in the same way as methods, except that its classes carry no parent id
     * byte; within this class it is only written.
     */
    private Method[] eventMethods;
    /**
     * Type table built by opcode 8 and indexed by the type ids found in array slots and in
     * instructions. Each entry has a kind (1 int, 2 boolean, 3 char, 4 byte, 5 short as nwar maps
     * them, 16 object, 48 native), an element class and a dimension count; entry 0 is a
     * placeholder of kind 8.
     */
    public TypeInfo[] classes;
    /**
     * Index 0 holds an empty table; entry i holds tag 16 at position 0 followed by the decoded
     * run-length tags, and a method's register array is sized from the length of its table.
     */
    private byte[][] tableData; // register tag tables
    /**
     * Always codes[codeId]; it is reassigned together with codeId on every call, every return and
     * every cross-segment jump, so reads never mix two segments.
     */
    public byte[] code;
    /**
     * Jumps are relative to this block's start, and callMethod saves it in the frame so a return
     * can restore it; proc replaces it for a task.
     */
    private CodeBlock currentBlock;
    /**
     * Per-register type tags of the running method, parallel to registers: 1..5 are primitive
     * kinds, while 16, 48 and 64 mark object, native and array handles. cvt, immediate loads, null
     * tests and the generation updates all branch on these values.
     */
    public byte[] tags;
    /**
     * Register file of the running method; references are held as int handles into the heap
     * tables, and 0 stands for null wherever a handle is produced from a possibly null Java
     * object.
     */
    public int[] registers;
    /**
     * Saved caller contexts; entries are reused in place and cleared with reset() on return, and
     * callMethod grows the array by 32 entries when frameDepth reaches its length.
     */
    public Frame[] frames;
    /**
     * Count of saved frames; frames[frameDepth - 1] is the innermost caller. When rets drops it
     * below 0, execute returns.
     */
    public int frameDepth;
    /**
     * All code segments by id. It is filled outside this class before execute runs, and term sets
     * the task's entry to null.
     */
    public byte[][] codes;
    /**
     * Segment id of the task: proc stamps its block with it and term clears codes at this index.
     */
    public int taskCodeId;
    /**
     * Owns the object, native and array slot tables; the constructor sets this machine as its
     * owner so that object table growth in nw can update objectFields.
     */
    public Heap heap = new Heap(64, 64, 64);
    /**
     * Alias of heap.fields with one int array per object handle; slot 0 holds the class id written
     * by nw, and getp and setp index it directly with their field byte.
     */
    public int[][] objectFields;
    /**
     * Cached from the heap; the heap refreshes these caches when it grows their tables.
     */
    public Object[] arrays;
    /**
     * Alias of heap.references, the Java objects behind native and boxed handles; several lookups
     * mask the handle with 0xFFFF before indexing it.
     */
    public Object[] references;
    /**
     * ldc and readConstant read offsets into this array, so an opcode 100 must run before any ldc,
     * and a later opcode 100 replaces the data for every later ldc.
     */
    private byte[] pendingData; // constant data loaded by opcode 100
    /**
     * Set by proc from its header bytes; nothing in this class reads argCount or localCount
     * afterwards.
     */
    public int argCount;
    public int localCount;
    /**
     * Kept in a field because executeObjectOp, executeMemoryOp and executeAdvancedOp switch on it
     * instead of taking it as a parameter.
     */
    private int opcode;
    /**
     * Operand scratch fields: each instruction fills the ones it uses before reading them, so
     * their values carry no meaning from one instruction to the next.
     */
    private int tagTemp;
    private int destReg;
    private int srcReg;
    private int resultReg;
    private int leftReg;
    private int rightReg;
    public int codeId; // index of the running code segment
    /**
     * Every read is code[++ip], so ip indexes the last byte consumed, and jumps and calls store
     * their target minus one so the next fetch lands on the target.
     */
    public int ip; // instruction pointer

    /**
     * Links heap and machine both ways, caches the heap's tables and makes this the machine that
     * NativeBridge.vm names. The 128-entry class, method and type tables are placeholders that
     * opcodes 5, 6 and 8 replace.
     */
    public VirtualMachine() {
        heap.owner = this;
        objectFields = heap.fields;
        arrays = heap.arrays;
        references = heap.references;

        classes = new TypeInfo[128];
        methods = new Method[128];
        eventMethods = new Method[128];
        frames = new Frame[64];
        // Frames exist up front so callMethod can fill frames[frameDepth] directly; it creates
        // more only when the array grows.
        for (int i = frames.length - 1; i >= 0; i--) {
            frames[i] = new Frame();
        }

        // cfl, csfl, callNative and opcode 80 go through this static reference instead of this;
        // the two name the same machine only while this is the last one constructed.
        NativeBridge.vm = this;
    }

    /**
     * Starts in segment codeIndex with ip = start, so the first opcode is read at start + 1. It
     * loops until a return reaches an exit frame (no frame left, or a saved ip below 0), term
     * runs, or an exception escapes, so it only ever returns true. The most used opcodes have
     * cases in the outer switch; the rest are grouped by range in its default branch.
     */
    public final boolean execute(int codeIndex, int start) {
        codeId = codeIndex;
        ip = start;
        code = codes[codeId];
        for (;;) {
            // The opcode byte is not masked, so values 128 and above arrive negative; none of the
            // range tests below admits them, and they end in the unknown-opcode branch of
            // executeAdvancedOp.
            opcode = code[++ip];
            switch (opcode) {
                // Three-register form: result, left, right, one unsigned byte each. Int arithmetic
                // wraps as Java int does, e.g. 2147483647 + 1 gives -2147483648.
                case 14: //add
                    resultReg = code[++ip] & 0xFF;
                    leftReg = code[++ip] & 0xFF;
                    rightReg = code[++ip] & 0xFF;
                    registers[resultReg] = registers[leftReg] + registers[rightReg];
                    break;
                // Yields 1 when either operand is nonzero and 0 otherwise, e.g. 2 and 0 give 1;
                // both registers are always read, with no short-circuit.
                case 29: //logical or
                    resultReg = code[++ip] & 0xFF;
                    leftReg = code[++ip] & 0xFF;
                    rightReg = code[++ip] & 0xFF;
                    if ((registers[leftReg] | registers[rightReg]) != 0) {
                        registers[resultReg] = 1;
                    } else {
                        registers[resultReg] = 0;
                    }
                    break;
                // The result is strictly 0 or 1: a source of 5 gives 0 and a source of 0 gives 1.
                case 31: //logical not
                    destReg = code[++ip] & 0xFF;
                    srcReg = code[++ip] & 0xFF;
                    if (registers[srcReg] != 0) {
                        registers[destReg] = 0;
                    } else {
                        registers[destReg] = 1;
                    }
                    break;
                // Stores the signed comparison as 1 or 0 in the result register and does not move
                // ip; jumping on it is done by a later jz or jnz on that register.
                case 32: //blt
                    resultReg = code[++ip] & 0xFF;
                    leftReg = code[++ip] & 0xFF;
                    rightReg = code[++ip] & 0xFF;
                    if (registers[leftReg] < registers[rightReg]) {
                        registers[resultReg] = 1;
                    } else {
                        registers[resultReg] = 0;
                    }
                    break;
                // Same form as blt with >=, e.g. left 3 and right 3 give 1.
                case 37: //bge
                    resultReg = code[++ip] & 0xFF;
                    leftReg = code[++ip] & 0xFF;
                    rightReg = code[++ip] & 0xFF;
                    if (registers[leftReg] >= registers[rightReg]) {
                        registers[resultReg] = 1;
                    } else {
                        registers[resultReg] = 0;
                    }
                    break;
                // Copies the raw int, handles included; the destination's tag and any slot
                // generation stay as they were.
                case 38: //mov
                    destReg = code[++ip] & 0xFF;
                    srcReg = code[++ip] & 0xFF;
                    registers[destReg] = registers[srcReg];
                    break;
                // Narrowing follows the destination's tag: 300 into a byte-tagged register gives
                // 44, -1 into a char-tagged one gives 65535, 40000 into a short-tagged one gives
                // -25536. Boolean and reference tags reach the default case and leave the
                // destination unchanged.
                case 39: //cvt -- convert to the destination register's type
                    destReg = code[++ip] & 0xFF;
                    srcReg = code[++ip] & 0xFF;
                    switch (tags[destReg]) {
                        case 1:
                            registers[destReg] = registers[srcReg];
                            break;
                        case 3:
                            registers[destReg] = (char) registers[srcReg];
                            break;
                        case 4:
                            registers[destReg] = (byte) registers[srcReg];
                            break;
                        case 5:
                            registers[destReg] = (short) registers[srcReg];
                            break;
                        default:
                            break;
                    }
                    break;
                // The 16-bit big-endian offset is relative to the running block's start, and the
                // minus one makes up for the ++ip of the next fetch: start 100 with offset 10 sets
                // ip to 109, so the next opcode is read at 110.
                case 42: { //jmp
                    int jumpPointer = (code[++ip] & 0xFF) << 8 | code[++ip] & 0xFF;
                    ip = currentBlock.start + jumpPointer - 1;
                    break;
                }
                // The offset comes before the condition register. When the test fails, ip already
                // sits on the register byte, so execution falls through to the next instruction.
                case 44: { //jnz
                    int jumpPointer = (code[++ip] & 0xFF) << 8 | code[++ip] & 0xFF;
                    if (registers[code[++ip] & 0xFF] != 0) {
                        ip = currentBlock.start + jumpPointer - 1;
                    }
                    break;
                }
                // Mirror of jnz: jumps only when the register is exactly 0.
                case 45: { //jz
                    int jumpPointer = (code[++ip] & 0xFF) << 8 | code[++ip] & 0xFF;
                    if (registers[code[++ip] & 0xFF] == 0) {
                        ip = currentBlock.start + jumpPointer - 1;
                    }
                    break;
                }
                // The element type comes from the array's own slot rather than from the
                // instruction, so one opcode serves every element kind. For an n-dimensional array
                // the instruction holds one index register per dimension after the array register,
                // and each level but the last steps through an int array of handles.
                case 52: { //aldr -- load array element
                    destReg = code[++ip] & 0xFF;
                    int arrayRef = registers[code[++ip] & 0xFF];
                    int index = registers[code[++ip] & 0xFF];
                    byte arrayType = heap.arraySlots[arrayRef].classId;
                    TypeInfo typeInfo = classes[arrayType];
                    // For a two-dimensional int array a[i][j]: index starts as i, the single pass
                    // sets arrayRef to the handle stored in a[i] and reads j, then the kind 1
                    // branch reads the int.
                    for (int dims = typeInfo.dimensions; dims > 1; dims--) {
                        arrayRef = ((int[]) arrays[arrayRef])[index];
                        index = registers[code[++ip] & 0xFF];
                    }
                    // Booleans read as 1 or 0; char reads are unsigned while byte and short reads
                    // sign-extend, following the Java widening of each array type.
                    switch (typeInfo.kind) {
                        case 1:
                            registers[destReg] = ((int[]) arrays[arrayRef])[index];
                            break;
                        case 2:
                            registers[destReg] = ((boolean[]) arrays[arrayRef])[index] ? 1 : 0;
                            break;
                        case 3:
                            registers[destReg] = ((char[]) arrays[arrayRef])[index];
                            break;
                        case 4:
                            registers[destReg] = ((byte[]) arrays[arrayRef])[index];
                            break;
                        case 5:
                            registers[destReg] = ((short[]) arrays[arrayRef])[index];
                            break;
                        // Kinds without a primitive case, object and native among them, are stored
                        // as int handle arrays and read the same way as int arrays.
                        default: // object references
                            registers[destReg] = ((int[]) arrays[arrayRef])[index];
                            break;
                    }
                    break;
                }
                // Operands: destination, holder register, field byte. Field 0 reads the class id
                // that nw wrote there; the remaining fieldCount slots hold the merged fields.
                case 62: { //getp -- get property/field
                    destReg = code[++ip] & 0xFF;
                    srcReg = code[++ip] & 0xFF;
                    int field = code[++ip] & 0xFF;
                    registers[destReg] = objectFields[registers[srcReg]][field];
                    break;
                }
                // Operand order differs from getp: holder register, field byte, then source
                // register. When the source tag is 16 or above, the value's slot generation is
                // lowered to the holder's if that is lower, e.g. holder generation 0 and value
                // generation 2 leave the value at 0.
                case 63: { //setp -- set property/field
                    destReg = code[++ip] & 0xFF;
                    int field = code[++ip] & 0xFF;
                    srcReg = code[++ip] & 0xFF;
                    objectFields[registers[destReg]][field] = registers[srcReg];
                    if ((tags[srcReg] & ~0xF) != 0) {
                        // the stored object takes the holder's generation if that is lower
                        short gen = heap.objectSlots[registers[destReg]].generation;
                        Slot slot = null;
                        switch (tags[srcReg]) {
                            case 16:
                                slot = heap.objectSlots[registers[srcReg]];
                                break;
                            case 48:
                                slot = heap.nativeSlots[registers[srcReg]];
                                break;
                            case 64:
                                slot = heap.arraySlots[registers[srcReg]];
                                break;
                            default:
                                break;
                        }
                        if (gen < slot.generation) {
                            slot.generation = gen;
                        }
                    }
                    break;
                }
                // Native fields are chosen by the class id in the holder's native slot and the
                // field byte; pairs with no case leave the destination unchanged. Reference-valued
                // fields come back as the referenced object's handle, or 0 when it is null.
                case 81: { //cfl -- read a field of a native object
                    destReg = code[++ip] & 0xFF;
                    srcReg = code[++ip] & 0xFF;
                    int field = code[++ip] & 0xFF;
                    // Both the class id and the Java object are found through the holder's handle,
                    // in nativeSlots and in references respectively.
                    byte type = NativeBridge.vm.heap.nativeSlots[NativeBridge.vm.registers[srcReg]].classId;
                    Object objImpl = NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                    switch (type) {
                        case 1:
                            switch (field) {
                                case 1:
                                    NativeBridge.vm.registers[destReg] = ((Point) objImpl).x;
                                    break;
                                case 2:
                                    NativeBridge.vm.registers[destReg] = ((Point) objImpl).y;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (field) {
                                case 1:
                                    NativeBridge.vm.registers[destReg] = ((Rect) objImpl).x;
                                    break;
                                case 2:
                                    NativeBridge.vm.registers[destReg] = ((Rect) objImpl).y;
                                    break;
                                case 3:
                                    NativeBridge.vm.registers[destReg] = ((Rect) objImpl).width;
                                    break;
                                case 4:
                                    NativeBridge.vm.registers[destReg] = ((Rect) objImpl).height;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 13:
                            switch (field) {
                                case 1:
                                    NativeBridge.vm.registers[destReg] = ((Anchor) objImpl).area == null ? 0 : ((Anchor) objImpl).area.handle;
                                    break;
                                case 2:
                                    NativeBridge.vm.registers[destReg] = ((Anchor) objImpl).component == null ? 0 : ((Anchor) objImpl).component.handle;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 15:
                            switch (field) {
                                case 1:
                                    NativeBridge.vm.registers[destReg] = ((Item) objImpl).picture == null ? 0 : ((Node) ((Item) objImpl).picture).handle;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 17:
                            switch (field) {
                                case 1:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).label == null ? 0 : ((Component) objImpl).label.handle;
                                    break;
                                case 2:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).visible ? 1 : 0;
                                    break;
                                case 3:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).style;
                                    break;
                                case 4:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).color;
                                    break;
                                case 5:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).bounds == null ? 0 : ((Component) objImpl).bounds.handle;
                                    break;
                                case 6:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).layout == null ? 0 : ((Node) ((Component) objImpl).layout).handle;
                                    break;
                                case 7:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).flags;
                                    break;
                                case 8:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).anchor == null ? 0 : ((Component) objImpl).anchor.handle;
                                    break;
                                case 9:
                                    NativeBridge.vm.registers[destReg] = ((Component) objImpl).listener == null ? 0 : ((Node) ((Component) objImpl).listener).handle;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 18:
                            switch (field) {
                                case 1:
                                    NativeBridge.vm.registers[destReg] = ((Sprite) objImpl).x;
                                    break;
                                case 2:
                                    NativeBridge.vm.registers[destReg] = ((Sprite) objImpl).y;
                                    break;
                                case 3: {
                                    short[][] spriteFrames = ((Sprite) objImpl).frames;
                                    int handle = 0;
                                    // With no frames, the destination reads null (0). Otherwise
                                    // every read allocates a fresh outer handle array.
                                    if (spriteFrames != null) {
                                        // The outer handle array and each inner short array get
                                        // the types NativeBridge.arrayType returns for the
                                        // arguments shown, and each frame's short array is handed
                                        // to heap.newArray, so every read produces new handles.
                                        handle = NativeBridge.vm.heap.newArray(NativeBridge.arrayType((byte) 5, (byte) 0, (byte) 2), new int[spriteFrames.length]);
                                        int[] arr = (int[]) NativeBridge.vm.arrays[handle];
                                        for (int i = 0; i < arr.length; i++) {
                                            arr[i] = NativeBridge.vm.heap.newArray(NativeBridge.arrayType((byte) 5, (byte) 0, (byte) 1), spriteFrames[i]);
                                        }
                                    }
                                    NativeBridge.vm.registers[destReg] = handle;
                                    break;
                                }
                                case 4:
                                    NativeBridge.vm.registers[destReg] = ((Sprite) objImpl).frameIndex;
                                    break;
                                case 5: {
                                    Object[] images = ((Sprite) objImpl).images;
                                    int handle = 0;
                                    // With no images, the destination reads null (0).
                                    if (images != null) {
                                        handle = NativeBridge.vm.heap.newArray(NativeBridge.arrayType((byte) 48, (byte) 0, (byte) 1), new int[images.length]);
                                        int[] arr = (int[]) NativeBridge.vm.arrays[handle];
                                        for (int i = 0; i < arr.length; i++) {
                                            Object image = images[i];
                                            // Null images stay 0; every other image is boxed
                                            // through ObjectRef.wrap with the class id from its
                                            // own native slot, and the box's handle is what the
                                            // array holds.
                                            arr[i] = image == null ? 0 : ObjectRef.wrap((byte) 48, NativeBridge.vm.heap.nativeSlots[((Node) image).handle].classId, (Node) image).handle;
                                        }
                                    }
                                    NativeBridge.vm.registers[destReg] = handle;
                                    break;
                                }
                                case 6:
                                    NativeBridge.vm.registers[destReg] = ((Sprite) objImpl).flags;
                                    break;
                                case 7:
                                    // Each read hands the sprite's sequence array to heap.newArray
                                    // and stores the new handle.
                                    NativeBridge.vm.registers[destReg] = NativeBridge.vm.heap.newArray(NativeBridge.arrayType((byte) 5, (byte) 0, (byte) 1), ((Sprite) objImpl).sequence);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Operand width depends on the destination's tag, so this instruction can only be
                // decoded with the running method's tag table: 4 bytes for int, 2 for char and
                // short, 1 for boolean and byte. Any other tag reads nothing after the register
                // byte.
                case 102: //load an immediate value of the register's type
                    destReg = code[++ip] & 0xFF;
                    tagTemp = tags[destReg];
                    switch (tagTemp) {
                        case 1: {
                            // ip jumps to the last of the four bytes and the value is assembled
                            // big-endian from end - 3 to end, e.g. 00 00 01 00 gives 256. The top
                            // byte needs no mask because the shift by 24 drops its sign-extension
                            // bits.
                            int end = ip += 4;
                            registers[destReg] = code[end - 3] << 24 | (code[end - 2] & 0xFF) << 16
                                    | (code[end - 1] & 0xFF) << 8 | code[end] & 0xFF;
                            break;
                        }
                        case 2:
                            registers[destReg] = code[++ip] != 0 ? 1 : 0;
                            break;
                        case 3:
                            // Char immediates take two big-endian bytes through readShort, which
                            // yields 0..65535 with no sign extension.
                            registers[destReg] = readShort(ip += 2);
                            break;
                        case 5:
                            // Short immediates keep their sign, as aldr and the constant pool
                            // give them: 0xFF, 0xFE give -2.
                            registers[destReg] = (short) readShort(ip += 2);
                            break;
                        case 4:
                            // Sign-extended, e.g. 0xFF gives -1.
                            registers[destReg] = code[++ip];
                            break;
                        default:
                            break;
                    }
                    break;
                // Remaining opcodes go by range: 15..36 to the arithmetic, bitwise and comparison
                // switches here, 1..10 to definitions, calls and returns, 40..58 and 61..79 to
                // their helpers, and everything else, including 0, 11..13, 59, 60 and negative
                // bytes, to executeAdvancedOp.
                default:
                    // The nested tests split 15..36 into three smaller switches; each branch ends
                    // with the break after them, so no later range test runs.
                    if (opcode > 14 && opcode < 37) {
                        if (opcode < 21) {
                            switch (opcode) {
                                case 15: //sub
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] - registers[rightReg];
                                    break;
                                case 16: //mul
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] * registers[rightReg];
                                    break;
                                // Java remainder keeps the dividend's sign, e.g. -7 % 3 gives -1.
                                // A zero divisor throws ArithmeticException out of execute, here
                                // and in dvd.
                                case 17: //mod
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] % registers[rightReg];
                                    break;
                                // Division truncates toward zero, e.g. -7 / 2 gives -3.
                                case 18: //dvd
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] / registers[rightReg];
                                    break;
                                // One operand register; the value wraps at the int limits, as does
                                // dec.
                                case 19: //inc
                                    resultReg = code[++ip] & 0xFF;
                                    registers[resultReg]++;
                                    break;
                                case 20: //dec
                                    resultReg = code[++ip] & 0xFF;
                                    registers[resultReg]--;
                                    break;
                                default:
                                    break;
                            }
                        } else if (opcode < 28) {
                            switch (opcode) {
                                case 21: //AND
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] & registers[rightReg];
                                    break;
                                case 22: //OR
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] | registers[rightReg];
                                    break;
                                case 23: //XOR
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] ^ registers[rightReg];
                                    break;
                                case 24: //BNOT
                                    destReg = code[++ip] & 0xFF;
                                    srcReg = code[++ip] & 0xFF;
                                    registers[destReg] = ~registers[srcReg];
                                    break;
                                // Java uses only the low five bits of the shift count, so a count
                                // of 33 shifts by 1; the same holds for SHR and UNR.
                                case 25: //SHL
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] << registers[rightReg];
                                    break;
                                // Arithmetic shift keeps the sign, e.g. -8 >> 1 gives -4.
                                case 26: //SHR
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] >> registers[rightReg];
                                    break;
                                // Logical shift fills with zeros, e.g. -8 >>> 28 gives 15.
                                case 27: //UNR
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    registers[resultReg] = registers[leftReg] >>> registers[rightReg];
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            switch (opcode) {
                                // Tests the bitwise AND of the two registers rather than each
                                // register for being nonzero, so 1 and 2 give 0 because 1 & 2 is
                                // 0, while 3 and 2 give 1.
                                case 28: //logical and
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    if ((registers[leftReg] & registers[rightReg]) != 0) {
                                        registers[resultReg] = 1;
                                    } else {
                                        registers[resultReg] = 0;
                                    }
                                    break;
                                // Opcodes 33..36 all compare signed ints and store 1 or 0, e.g.
                                // beq on 4 and 4 gives 1 and bne on the same pair gives 0.
                                case 33: //bgt
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    if (registers[leftReg] > registers[rightReg]) {
                                        registers[resultReg] = 1;
                                    } else {
                                        registers[resultReg] = 0;
                                    }
                                    break;
                                case 34: //beq
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    if (registers[leftReg] == registers[rightReg]) {
                                        registers[resultReg] = 1;
                                    } else {
                                        registers[resultReg] = 0;
                                    }
                                    break;
                                case 35: //bne
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    if (registers[leftReg] != registers[rightReg]) {
                                        registers[resultReg] = 1;
                                    } else {
                                        registers[resultReg] = 0;
                                    }
                                    break;
                                case 36: //ble
                                    resultReg = code[++ip] & 0xFF;
                                    leftReg = code[++ip] & 0xFF;
                                    rightReg = code[++ip] & 0xFF;
                                    if (registers[leftReg] <= registers[rightReg]) {
                                        registers[resultReg] = 1;
                                    } else {
                                        registers[resultReg] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    if (opcode >= 1 && opcode <= 10) {
                        switch (opcode) {
                            // Layout after the opcode: two skipped bytes, a 16-bit count, then for
                            // each table one size byte and (tag, run) byte pairs until the runs
                            // add up to size. Example: size 5 with pairs (1,3) and (64,2) gives
                            // {16, 1, 1, 1, 64, 64}. It must run before class definitions and
                            // proc, which look tables up by number.
                            case 1: { //build register tag tables (run-length encoded)
                                ip += 2;
                                int count = readShort(ip += 2);
                                // Number 0 maps to an empty table, so the tables in the stream are
                                // numbered from 1 to count.
                                tableData = new byte[count + 1][];
                                tableData[0] = new byte[0];
                                for (int i = 1; i <= count; i++) {
                                    int size = code[++ip] & 0xFF;
                                    tableData[i] = new byte[size + 1];
                                    // Position 0 is tagged 16 in every table; cms, cmsx and nw put
                                    // the receiver handle into register 0.
                                    tableData[i][0] = 16;
                                    int run;
                                    // Each run fills positions pos + 1 through pos + run, so the
                                    // decoded tags begin at position 1 and position 0 keeps its
                                    // 16.
                                    for (int pos = 0; pos < size; pos += run) {
                                        byte data = code[++ip];
                                        run = code[++ip] & 0xFF;
                                        for (int j = pos + run; j > pos; j--) {
                                            tableData[i][j] = data;
                                        }
                                    }
                                }
                                break;
                            }
                            // Virtual call: the block is found from the receiver's runtime class
                            // upward through its parents, then a new register array sized to the
                            // callee's tag table gets the receiver in register 0 and each argument
                            // at the register the callee lists in argRegs. The instruction carries
                            // one source register per argRegs entry, in that order.
                            case 2: { //cms -- call a method of the object
                                byte methodId = code[++ip];
                                int objReg = code[++ip] & 0xFF;
                                // findMethod returns null when no class in the chain has a
                                // matching block, and the m.tags access below then throws
                                // NullPointerException.
                                CodeBlock m = findMethod(heap.objectSlots[registers[objReg]].classId, methodId);
                                // Registers not named in argRegs start at 0, which reads as null
                                // for reference tags.
                                int[] targetRegisters = new int[m.tags.length];
                                // passing 'this'
                                targetRegisters[0] = registers[objReg];
                                // passing arguments
                                for (int i = 0; i < m.argRegs.length; i++) {
                                    int reg = code[++ip] & 0xFF;
                                    targetRegisters[m.argRegs[i]] = registers[reg];
                                }
                                // callMethod saves ip on the last argument byte, so the caller
                                // resumes right after this instruction, or one byte later when the
                                // callee returns with ret, which consumes a destination byte.
                                callMethod(targetRegisters, m);
                                break;
                            }
                            // Lookup starts at the parent of the class owning the running block
                            // instead of the receiver's class, so overrides in the receiver's own
                            // class are skipped; objReg still supplies register 0.
                            case 3: { //cmsx -- super call
                                byte methodId = code[++ip];
                                int objReg = code[++ip] & 0xFF;
                                CodeBlock m = findMethod(methods[currentBlock.ownerClass].parentId, methodId);
                                int[] targetRegisters = new int[m.tags.length];
                                // passing 'this'
                                targetRegisters[0] = registers[objReg];
                                // passing arguments
                                for (int i = 0; i < m.argRegs.length; i++) {
                                    int reg = code[++ip] & 0xFF;
                                    targetRegisters[m.argRegs[i]] = registers[reg];
                                }
                                callMethod(targetRegisters, m);
                                break;
                            }
                            // The block is taken straight from methodBlocks by class and slot with
                            // no receiver, so register 0 stays 0 unless an argument maps to it. An
                            // unfilled slot holds null and the m.tags access throws.
                            case 4: { //nms -- call a method by class and index
                                int classIndex = code[++ip] & 0xFF;
                                int methodIndex = code[++ip] & 0xFF;
                                CodeBlock m = methods[classIndex].methodBlocks[methodIndex];
                                int[] targetRegisters = new int[m.tags.length];
                                for (int i = 0; i < m.argRegs.length; i++) {
                                    int reg = code[++ip] & 0xFF;
                                    targetRegisters[m.argRegs[i]] = registers[reg];
                                }
                                callMethod(targetRegisters, m);
                                break;
                            }
                            // Per class: code segment byte, two skipped bytes, id, parent id
                            // (opcode 5 only), interface count and ids, static count with (type,
                            // flag) pairs, method count with entries (slot, 16-bit start, 16-bit
                            // tag table, argument count, argument registers), field count with
                            // (type, flag) pairs, and handler count with entries (event id, start,
                            // table, argument count, argument registers).
                            case 5: //define classes
                            case 6: { //define event classes
                                ip += 2;
                                int numberOfClasses = code[++ip] & 0xFF;
                                // added[i] marks classes whose field list already includes every
                                // inherited field; only the root is marked at the start, and only
                                // under opcode 5.
                                boolean[] added = new boolean[numberOfClasses + 1];
                                Method[] classTable = null;

                                // Each opcode replaces its whole table, so running it again drops
                                // every class defined by an earlier run.
                                if (opcode == 5) {
                                    methods = new Method[numberOfClasses + 1];
                                    // Class 0 is the root: id 0, and the walks in findMethod,
                                    // isSubclassOf and cca stop when they reach it.
                                    methods[0] = new Method();
                                    methods[0].id = 0;
                                    added[0] = true;
                                    classTable = methods;
                                }
                                if (opcode == 6) {
                                    eventMethods = new Method[numberOfClasses + 1];
                                    eventMethods[0] = new Method();
                                    eventMethods[0].id = 0;
                                    classTable = eventMethods;
                                }

                                for (int i = 1; i <= numberOfClasses; i++) {
                                    Method cls = new Method();
                                    // Every method and handler block of the class copies this
                                    // segment id, so calls into the class switch code to that
                                    // segment.
                                    cls.codeId = (short) (code[++ip] & 0xFF);
                                    ip += 2;
                                    cls.id = code[++ip];
                                    if (opcode == 5) {
                                        cls.parentId = code[++ip];
                                    }

                                    cls.interfaceCount = (short) (code[++ip] & 0xFF);
                                    cls.interfaces = new byte[cls.interfaceCount];
                                    for (int j = 0; j < cls.interfaceCount; j++) {
                                        cls.interfaces[j] = code[++ip];
                                    }

                                    cls.staticCount = (short) (code[++ip] & 0xFF);
                                    cls.staticTypes = new byte[cls.staticCount];
                                    cls.staticFlags = new byte[cls.staticCount];
                                    // Static values start at 0 and only setsp or an outside writer
                                    // changes them.
                                    cls.staticValues = new int[cls.staticCount];
                                    for (int j = 0; j < cls.staticCount; j++) {
                                        cls.staticTypes[j] = code[++ip];
                                        cls.staticFlags[j] = code[++ip];
                                    }

                                    cls.methodCount = (short) (code[++ip] & 0xFF);
                                    // methodCount + 1 entries indexed by the slot byte, so slots
                                    // may be sparse and unlisted slots stay null.
                                    cls.methodBlocks = new CodeBlock[cls.methodCount + 1];
                                    for (int j = 0; j < cls.methodCount; j++) {
                                        CodeBlock cb = new CodeBlock();
                                        cb.codeId = cls.codeId;
                                        cb.ownerClass = cls.id;
                                        int slot = code[++ip] & 0xFF;
                                        cb.start = readShort(ip += 2);
                                        int table = readShort(ip += 2);
                                        // The table must already exist from opcode 1; its length
                                        // fixes how many registers a call to this block allocates.
                                        cb.tags = tableData[table];
                                        // Argument registers are listed in call-site order: the
                                        // nth register byte of a call instruction goes to
                                        // argRegs[n].
                                        int argc = code[++ip] & 0xFF;
                                        cb.argRegs = new byte[argc];
                                        for (int k = 0; k < argc; k++) {
                                            cb.argRegs[k] = code[++ip];
                                        }
                                        cls.methodBlocks[slot] = cb;
                                    }

                                    cls.fieldCount = (short) (code[++ip] & 0xFF);
                                    cls.fieldTypes = new byte[cls.fieldCount];
                                    cls.fieldFlags = new byte[cls.fieldCount];
                                    for (int p = 0; p < cls.fieldCount; p++) {
                                        cls.fieldTypes[p] = code[++ip];
                                        cls.fieldFlags[p] = code[++ip];
                                    }

                                    // Handler blocks are what findMethod searches, matching
                                    // eventId against the method id of cms, cmsx and nw.
                                    cls.handlerCount = (short) (code[++ip] & 0xFF);
                                    cls.handlerBlocks = new CodeBlock[cls.handlerCount];
                                    for (int j = 0; j < cls.handlerCount; j++) {
                                        CodeBlock cb = new CodeBlock();
                                        cb.codeId = cls.codeId;
                                        cb.ownerClass = cls.id;
                                        cb.eventId = code[++ip];
                                        cb.start = readShort(ip += 2);
                                        int table = readShort(ip += 2);
                                        cb.tags = tableData[table];
                                        int argc = code[++ip] & 0xFF;
                                        cb.argRegs = new byte[argc];
                                        for (int k = 0; k < argc; k++) {
                                            cb.argRegs[k] = code[++ip];
                                        }
                                        cls.handlerBlocks[j] = cb;
                                    }

                                    // Classes are stored by their own id, not by loop position.
                                    // The merge below reads classTable[i] for 1..numberOfClasses, so the
                                    // ids must cover exactly that range.
                                    classTable[cls.id & 0xFF] = cls;
                                }

                                // prepend the fields of each base class, once the base is complete
                                boolean finished;
                                // Each pass merges the first unmerged class whose parent is merged
                                // and then restarts the scan, so definition order does not matter.
                                // Example: class 1 extends class 2, which extends the root: the
                                // first pass skips 1 and merges 2, the second merges 1, the third
                                // finds nothing and ends. A class whose chain never reaches a
                                // merged class keeps only its own fields.
                                do {
                                    finished = true;
                                    for (int i = 1; i <= numberOfClasses; i++) {
                                        if (!added[i]) {
                                            Method cls = classTable[i];
                                            if (added[cls.parentId & 0xFF]) {
                                                Method base = classTable[cls.parentId & 0xFF];
                                                // Base fields come first so inherited fields keep
                                                // the same numbers in base and subclass: base (a, b)
                                                // plus own (c) gives (a, b, c) with count 3.
                                                int total = cls.fieldCount + base.fieldCount;
                                                byte[] types = new byte[total];
                                                byte[] flags = new byte[total];
                                                for (int j = base.fieldCount - 1; j >= 0; j--) {
                                                    types[j] = base.fieldTypes[j];
                                                    flags[j] = base.fieldFlags[j];
                                                }
                                                for (int j = total - 1; j >= base.fieldCount; j--) {
                                                    types[j] = cls.fieldTypes[j - base.fieldCount];
                                                    flags[j] = cls.fieldFlags[j - base.fieldCount];
                                                }
                                                cls.fieldTypes = types;
                                                cls.fieldFlags = flags;
                                                cls.fieldCount = (short) total;
                                                added[i] = true;
                                                finished = false;
                                                break;
                                            }
                                        }
                                    }
                                } while (!finished);
                                break;
                            }
                            // Layout: two skipped bytes, a 16-bit count, then three bytes per type
                            // (kind, element class, dimensions). Type ids used by nwar, ldc and
                            // the array slots index this table, so it must run before them.
                            case 8: { //dcs -- define types
                                ip += 2;
                                int count = readShort(ip += 2);
                                classes = new TypeInfo[count + 1];
                                classes[0] = new TypeInfo();
                                // The placeholder at 0 has kind 8 and element class 0, so real
                                // type ids run from 1 to count.
                                classes[0].kind = 8;
                                classes[0].elementClass = 0;
                                for (int id = 1; id <= count; id++) {
                                    TypeInfo type = new TypeInfo();
                                    type.kind = code[++ip];
                                    type.elementClass = code[++ip];
                                    type.dimensions = code[++ip];
                                    classes[id] = type;
                                }
                                break;
                            }
                            // returnValue hands back true when the restored frame is an exit
                            // frame, which leaves execute.
                            case 9: //ret -- return a value
                                if (returnValue()) {
                                    return true;
                                }
                                break;
                            // Restores the caller without writing any register. frameDepth below 0
                            // means the outermost method returned; a negative saved ip marks an
                            // exit frame such as those dispatchEvent pushes. The frame is reset
                            // only after its values are copied back.
                            case 10: //rets -- return without value
                                frameDepth--;
                                if (frameDepth < 0) {
                                    return true;
                                }
                                ip = frames[frameDepth].ip;
                                if (ip < 0) {
                                    return true;
                                }
                                codeId = frames[frameDepth].block.codeId;
                                code = codes[codeId];
                                registers = frames[frameDepth].registers;
                                tags = frames[frameDepth].tags;
                                currentBlock = frames[frameDepth].block;
                                frames[frameDepth].reset();
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Helpers read operands through the shared ip and opcode fields and leave ip
                    // on their last operand byte, the same as the inline cases.
                    if (opcode >= 40 && opcode <= 58) {
                        executeObjectOp();
                        break;
                    }
                    if (opcode >= 61 && opcode <= 79) {
                        executeMemoryOp();
                        break;
                    }
                    // Only term makes executeAdvancedOp return true; unknown opcodes throw instead
                    // of returning.
                    if (executeAdvancedOp()) {
                        return true;
                    }
                    break;
            }
        }
    }

    /**
     * The instruction carries the source register. After the pop, the caller's ip is restored and,
     * unless the frame is an exit frame, the byte after the caller's call instruction names the
     * destination register in the caller's file. For an exit frame the value is dropped and code
     * has already switched to that frame's segment.
     */
    private boolean returnValue() {
        int reg = code[++ip] & 0xFF;

        frameDepth--;
        codeId = frames[frameDepth].block.codeId;
        code = codes[codeId];
        ip = frames[frameDepth].ip;
        if (ip < 0) {
            return true;
        }
        // Reading this byte also moves the caller's ip past it, so call sites whose callee ends
        // with ret must carry this extra byte.
        int dest = code[++ip] & 0xFF;
        // Written before registers switches back, because reg indexes the callee's register array.
        frames[frameDepth].registers[dest] = registers[reg]; //return value

        registers = frames[frameDepth].registers;
        tags = frames[frameDepth].tags;
        currentBlock = frames[frameDepth].block;
        frames[frameDepth].reset();

        return false;
    }

    /**
     * Opcode 53. Unlike aldr, the dimension count is an operand byte, and every level including
     * the last is read as an int array, so it serves int or handle arrays only. Operands:
     * destination, array register, dimension count, then one index register per dimension.
     */
    private void loadArrayElement() {
        // alds
        destReg = code[++ip] & 0xFF;
        int arrayRef = registers[code[++ip] & 0xFF];
        byte dims = code[++ip];
        int index = registers[code[++ip] & 0xFF];
        while (dims > 1) {
            arrayRef = ((int[]) arrays[arrayRef])[index];
            index = registers[code[++ip] & 0xFF];
            dims--;
        }
        registers[destReg] = ((int[]) arrays[arrayRef])[index];
    }

    /**
     * Opcode 55, counterpart of loadArrayElement: array register, dimension count, index
     * registers, then the value register. It stores the raw int without the type check and
     * generation update that astr does.
     */
    private void storeArrayElement() {
        // asts
        int arrayRef = registers[code[++ip] & 0xFF];
        byte dims = code[++ip];
        int index = registers[code[++ip] & 0xFF];
        while (dims > 1) {
            arrayRef = ((int[]) arrays[arrayRef])[index];
            index = registers[code[++ip] & 0xFF];
            dims--;
        }
        int value = registers[code[++ip] & 0xFF];
        ((int[]) arrays[arrayRef])[index] = value;
    }

    /**
     * Native calls are chosen by module and function bytes. Argument bytes are read through
     * NativeBridge.ip, a copy of this machine's ip, and the last line copies it back; without that
     * copy the argument bytes would be decoded as opcodes. Argument bytes name registers in the
     * running file, and object arguments are looked up by handle in references or arrays. Unknown
     * module or function numbers read no argument bytes.
     */
    private void callNative() {
        int module = code[++ip] & 0xFF;
        int function = code[++ip] & 0xFF;
        NativeBridge.ip = NativeBridge.vm.ip;
        // Module 5 works on pairs of Rect handles: function 1 tests overlap and function 2
        // containment through static Rect methods, each followed by a result register.
        switch (module) {
            case 5:
                switch (function) {
                    case 1:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.vm.registers[NativeBridge.result] = Rect.intersects(
                                (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]],
                                (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg1]]) ? 1 : 0;
                        break;
                    case 2:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.vm.registers[NativeBridge.result] = Rect.contains(
                                (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]],
                                (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg1]]) ? 1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            // Module 6 passes a register value or an int array to Screen; only function 3 stores a
            // result.
            case 6:
                switch (function) {
                    case 1:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Screen.open(NativeBridge.vm.registers[NativeBridge.arg0]);
                        break;
                    case 2:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Screen.push((int[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        break;
                    case 3: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // A found object is boxed through ObjectRef.wrap with the class id from
                        // its native slot, as cfl does for sprite images; nothing found stores 0.
                        Object found = Screen.find(NativeBridge.vm.registers[NativeBridge.arg0]);
                        NativeBridge.vm.registers[NativeBridge.result] = found == null ? 0
                                : ObjectRef.wrap((byte) 48, NativeBridge.vm.heap.nativeSlots[((Node) found).handle].classId, (Node) found).handle;
                        break;
                    }
                    case 4:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Screen.close(NativeBridge.vm.registers[NativeBridge.arg0]);
                        break;
                    case 5:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Screen.replace((int[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        break;
                    default:
                        break;
                }
                break;
            // Module 9 covers number parsing, byte decoding, random numbers, vibration, array
            // copying, application properties, console output and the Platform read, write, load
            // and store calls.
            case 9:
                switch (function) {
                    case 1:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // Platform.parse receives the VmString behind the handle, and its int
                        // result is stored as is.
                        NativeBridge.vm.registers[NativeBridge.result] = Platform.parse((VmString) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        break;
                    case 2: {
                        // little-endian signed short from a byte array
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        byte[] bs = (byte[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]];
                        int offset = NativeBridge.vm.registers[NativeBridge.arg1];
                        // E.g. bytes 0x34, 0x12 give 4660 and bytes 0xFE, 0xFF give -2; the short
                        // cast cuts off the high byte's sign extension beyond 16 bits.
                        NativeBridge.vm.registers[NativeBridge.result] = (short) ((bs[offset] & 0xFF) | (bs[offset + 1] << 8));
                        break;
                    }
                    case 3:
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // The generator is created on first use and kept in Platform.random;
                        // results span the whole int range, negatives included.
                        if (Platform.random == null) {
                            Platform.random = new Random();
                        }
                        NativeBridge.vm.registers[NativeBridge.result] = Platform.random.nextInt();
                        break;
                    case 4:
                        // Always stores 0 in the result register.
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.vm.registers[NativeBridge.result] = 0;
                        break;
                    case 5: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        int duration = NativeBridge.vm.registers[NativeBridge.arg0];
                        // Display.vibrate answers whether the device could control the vibrator;
                        // the answer is stored as 1 or 0.
                        NativeBridge.vm.registers[NativeBridge.result] = Display.getDisplay(AEEMidlet.instance).vibrate(duration) ? 1 : 0;
                        break;
                    }
                    case 6: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg3 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg4 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // Both ends are unwrapped from their ObjectRef boxes first;
                        // System.arraycopy then throws on bad bounds or mismatched array types,
                        // and the exception leaves execute.
                        Object src = ObjectRef.resolve((ObjectRef) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        int srcPos = NativeBridge.vm.registers[NativeBridge.arg1];
                        Object dst = ObjectRef.resolve((ObjectRef) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg2]]);
                        int dstPos = NativeBridge.vm.registers[NativeBridge.arg3];
                        int length = NativeBridge.vm.registers[NativeBridge.arg4];
                        System.arraycopy(src, srcPos, dst, dstPos, length);
                        break;
                    }
                    case 7: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        VmString key = (VmString) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]];
                        // An absent property gives null from getAppProperty and 0 in the result
                        // register; a present one becomes a new VmString whose handle is stored.
                        String appProperty = AEEMidlet.instance.getAppProperty(key.toJavaString());
                        VmString value = appProperty != null ? new VmString(appProperty) : null;
                        NativeBridge.vm.registers[NativeBridge.result] = value == null ? 0 : value.handle;
                        break;
                    }
                    case 8:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // Arguments: an int, a byte array handle and an int; the int result of
                        // Platform.read is stored.
                        NativeBridge.vm.registers[NativeBridge.result] = Platform.read(NativeBridge.vm.registers[NativeBridge.arg0],
                                (byte[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg1]],
                                NativeBridge.vm.registers[NativeBridge.arg2]);
                        break;
                    case 9:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // The third register is passed as a boolean, nonzero meaning true.
                        NativeBridge.vm.registers[NativeBridge.result] = Platform.write(
                                (byte[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]],
                                NativeBridge.vm.registers[NativeBridge.arg1], NativeBridge.vm.registers[NativeBridge.arg2] != 0);
                        break;
                    case 10: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        byte[] data = Platform.load(NativeBridge.vm.registers[NativeBridge.arg0]);
                        // The loaded bytes get a byte array handle whose type comes from
                        // NativeBridge.arrayType with the arguments shown.
                        NativeBridge.vm.registers[NativeBridge.result] = NativeBridge.vm.heap.newArray(NativeBridge.arrayType((byte) 4, (byte) 0, (byte) 1), data);
                        break;
                    }
                    case 11: {
                        // char from two (possibly signed) bytes, low byte first
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        int low = NativeBridge.vm.registers[NativeBridge.arg0];
                        int high = NativeBridge.vm.registers[NativeBridge.arg1];
                        // E.g. low -2 and high 1 become 254 and 1, giving 254 + 256 = 510.
                        if (low < 0) {
                            low += 256;
                        }
                        if (high < 0) {
                            high += 256;
                        }
                        NativeBridge.vm.registers[NativeBridge.result] = (char) (low + (high << 8));
                        break;
                    }
                    case 12: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        VmString text = (VmString) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]];
                        // print adds no line break; function 13 is the println form.
                        System.out.print(text.toJavaString());
                        break;
                    }
                    case 13: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        VmString text = (VmString) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]];
                        System.out.println(text.toJavaString());
                        break;
                    }
                    case 14:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg3 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Platform.store(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1],
                                (byte[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg2]],
                                NativeBridge.vm.registers[NativeBridge.arg3]);
                        break;
                    default:
                        break;
                }
                break;
            // Module 10 works through Stage; function 2 returns the handle of the component found
            // for a Rect, or 0.
            case 10:
                switch (function) {
                    case 1:
                        Stage.repaint();
                        break;
                    case 2: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // The Rect is taken from references by handle and passed directly to
                        // Stage.componentAt.
                        Component component = Stage.componentAt((Rect) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        NativeBridge.vm.registers[NativeBridge.result] = component == null ? 0 : component.handle;
                        break;
                    }
                    case 3:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Stage.setMode(NativeBridge.vm.registers[NativeBridge.arg0]);
                        break;
                    case 4:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Stage.select(NativeBridge.vm.registers[NativeBridge.arg0]);
                        break;
                    case 5:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // The operand byte is read only to keep ip aligned, since Stage.clear
                        // takes no argument.
                        Stage.clear();
                        break;
                    case 6: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // With no items, the destination reads null (0); null items are stored as
                        // handle 0.
                        Item[] items = Stage.items(NativeBridge.vm.registers[NativeBridge.arg0]);
                        int handle = 0;
                        if (items != null) {
                            handle = NativeBridge.vm.heap.newArray(NativeBridge.arrayType((byte) 48, (byte) 15, (byte) 1), new int[items.length]);
                            int[] arr = (int[]) NativeBridge.vm.arrays[handle];
                            for (int i = 0; i < arr.length; i++) {
                                arr[i] = items[i] == null ? 0 : items[i].handle;
                            }
                        }
                        NativeBridge.vm.registers[NativeBridge.result] = handle;
                        break;
                    }
                    case 7:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Stage.remove((Component) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (function) {
                    case 1: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // The copy's own handle is stored; the source sprite's handle stays in its
                        // register.
                        Sprite copy = Sprite.copy((Sprite) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        NativeBridge.vm.registers[NativeBridge.result] = copy.handle;
                        break;
                    }
                    default:
                        break;
                }
                break;
            // Module 23 drives Player with Tune objects taken from references; results that are
            // tunes come back as handles, 0 for null.
            case 23:
                switch (function) {
                    case 1:
                        Player.stop();
                        break;
                    case 2:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.vm.registers[NativeBridge.result] = Player.start((Tune) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        break;
                    case 3:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg3 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Player.play((Tune) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]],
                                NativeBridge.vm.registers[NativeBridge.arg1], NativeBridge.vm.registers[NativeBridge.arg2],
                                NativeBridge.vm.registers[NativeBridge.arg3]);
                        break;
                    case 4:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Player.setLoopCount((Tune) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]],
                                NativeBridge.vm.registers[NativeBridge.arg1]);
                        break;
                    case 5:
                        Player.pause();
                        break;
                    case 6: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Tune tune = Player.slice((Tune) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]],
                                NativeBridge.vm.registers[NativeBridge.arg1]);
                        NativeBridge.vm.registers[NativeBridge.result] = tune == null ? 0 : tune.handle;
                        break;
                    }
                    case 7:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Player.tone(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1],
                                NativeBridge.vm.registers[NativeBridge.arg2]);
                        break;
                    case 8:
                        Player.resume();
                        break;
                    case 9:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.vm.registers[NativeBridge.result] = Player.state((Tune) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                        break;
                    case 10: {
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Tune[] tunes = null;
                        int[] items;
                        // When arrays holds null for the first handle, tunes stays null and is
                        // passed to Player.join as is; otherwise each element handle is looked up
                        // in references.
                        if ((items = (int[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]]) != null) {
                            tunes = new Tune[items.length];
                            for (int i = 0; i < items.length; i++) {
                                tunes[i] = (Tune) NativeBridge.vm.references[items[i]];
                            }
                        }
                        Tune tune = Player.join(tunes, (int[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg1]]);
                        NativeBridge.vm.registers[NativeBridge.result] = tune == null ? 0 : tune.handle;
                        break;
                    }
                    case 11:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        NativeBridge.result = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        // The second register is passed as a boolean, nonzero meaning true, and
                        // the int result is stored.
                        NativeBridge.vm.registers[NativeBridge.result] = Player.prefetch(
                                (Tune) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]],
                                NativeBridge.vm.registers[NativeBridge.arg1] != 0);
                        break;
                    case 12:
                        NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                        Player.setVolume(NativeBridge.vm.registers[NativeBridge.arg0]);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Copies the advanced cursor back so execution continues after the last argument byte.
        NativeBridge.vm.ip = NativeBridge.ip;
    }

    /**
     * Handles the opcodes from 40 to 58 that execute's outer switch does not claim, reading
     * operands through the shared ip field.
     */
    private void executeObjectOp() {
        switch (opcode) {
            // Nullness is tested in the table matching the source tag: object fields for 16,
            // references masked to 16 bits for 48, arrays for 64. Any other tag, primitives
            // included, leaves the destination unchanged.
            case 40: //ifz -- is null
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte type = tags[srcReg];
                if (type == 16) {
                    if (objectFields[registers[srcReg]] == null) {
                        registers[destReg] = 1;
                    } else {
                        registers[destReg] = 0;
                    }
                } else if (type == 48) {
                    if (references[registers[srcReg] & 0xFFFF] == null) {
                        registers[destReg] = 1;
                    } else {
                        registers[destReg] = 0;
                    }
                } else if (type == 64) {
                    if (arrays[registers[srcReg]] == null) {
                        registers[destReg] = 1;
                    } else {
                        registers[destReg] = 0;
                    }
                }
                break;
            // Same three tables as ifz with the results swapped.
            case 41: //ifnz -- is not null
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                type = tags[srcReg];
                if (type == 16) {
                    if (objectFields[registers[srcReg]] == null) {
                        registers[destReg] = 0;
                    } else {
                        registers[destReg] = 1;
                    }
                } else if (type == 48) {
                    if (references[registers[srcReg] & 0xFFFF] == null) {
                        registers[destReg] = 0;
                    } else {
                        registers[destReg] = 1;
                    }
                } else if (type == 64) {
                    if (arrays[registers[srcReg]] == null) {
                        registers[destReg] = 0;
                    } else {
                        registers[destReg] = 1;
                    }
                }
                break;
            // Absolute target in another segment: one segment byte and a 16-bit address, not
            // relative to any block start. currentBlock is kept, so later relative jumps still
            // count from the old block's start.
            case 43: { //jmpf -- jump into another code segment
                codeId = code[++ip] & 0xFF;
                int destip = (code[++ip] & 0xFF) << 8 | code[++ip] & 0xFF;
                code = codes[codeId];
                ip = destip - 1;
                break;
            }
            // Operands: destination, type id byte, length register. Single-dimension primitive
            // kinds get a real typed array; every reference or multi-dimensional type gets an int
            // array of handles, all 0, so the inner arrays of a multi-dimensional array are
            // created separately. A negative length throws NegativeArraySizeException.
            case 51: { //nwar -- new array
                destReg = code[++ip] & 0xFF;
                byte objectType = code[++ip];
                int length = registers[code[++ip] & 0xFF];
                TypeInfo cinfo = classes[objectType & 0xFF];
                // (kind & ~0xF) == 0 holds for kinds below 16, the primitive ones.
                if ((cinfo.kind & ~0xF) == 0 && cinfo.dimensions <= 1) {
                    switch (cinfo.kind) {
                        case 1:
                            registers[destReg] = heap.newArray(objectType, new int[length]);
                            break;
                        case 2:
                            registers[destReg] = heap.newArray(objectType, new boolean[length]);
                            break;
                        case 3:
                            registers[destReg] = heap.newArray(objectType, new char[length]);
                            break;
                        case 4:
                            registers[destReg] = heap.newArray(objectType, new byte[length]);
                            break;
                        case 5:
                            registers[destReg] = heap.newArray(objectType, new short[length]);
                            break;
                        default:
                            break;
                    }
                } else {
                    registers[destReg] = heap.newArray(objectType, new int[length]);
                }
                break;
            }
            case 53:
                loadArrayElement();
                break;
            // Typed store mirroring aldr: the array slot's type picks the conversion, narrowing
            // values to char, byte or short and turning any nonzero value into true for booleans,
            // e.g. 300 stored into a byte array becomes 44.
            case 54: { //astr -- store array element
                int arrayRef = registers[code[++ip] & 0xFF];
                int index = registers[code[++ip] & 0xFF];
                byte arrayType = heap.arraySlots[arrayRef].classId;
                TypeInfo typeInfo = classes[arrayType];
                for (int dims = typeInfo.dimensions; dims > 1; dims--) {
                    arrayRef = ((int[]) arrays[arrayRef])[index];
                    index = registers[code[++ip] & 0xFF];
                }
                int value = registers[code[++ip] & 0xFF];
                switch (typeInfo.kind) {
                    case 1:
                        ((int[]) arrays[arrayRef])[index] = value;
                        break;
                    case 2:
                        ((boolean[]) arrays[arrayRef])[index] = value != 0;
                        break;
                    case 3:
                        ((char[]) arrays[arrayRef])[index] = (char) value;
                        break;
                    case 4:
                        ((byte[]) arrays[arrayRef])[index] = (byte) value;
                        break;
                    case 5:
                        ((short[]) arrays[arrayRef])[index] = (short) value;
                        break;
                    // Reference elements are type checked: object kinds need the value's class to
                    // be a subclass of the element class, native kinds need an equal class or a
                    // native subclass, and a value of 0 passes. A failure throws
                    // ClassCastException before anything is stored.
                    default: {
                        int result = 1;
                        if (typeInfo.kind == 16) {
                            result = !isSubclassOf(heap.objectSlots[value].classId, typeInfo.elementClass) && value != 0 ? 0 : 1;
                        } else if (typeInfo.kind == 48) {
                            byte valueType = heap.nativeSlots[value].classId;
                            result = valueType != typeInfo.elementClass
                                    && !NativeBridge.isNativeSubclass(valueType, typeInfo.elementClass) && value != 0 ? 0 : 1;
                        }
                        if (result == 0) {
                            throw new ClassCastException();
                        }

                        // the stored element takes the array's generation if that is lower
                        short gen = heap.arraySlots[arrayRef].generation;
                        // E.g. an array at generation 0 that takes an object at generation 3
                        // lowers the object to 0; the reverse leaves it unchanged.
                        if (typeInfo.kind == 16) {
                            if (gen < heap.objectSlots[value].generation) {
                                heap.objectSlots[value].generation = gen;
                            }
                        } else if (typeInfo.kind == 48 && gen < heap.nativeSlots[value].generation) {
                            heap.nativeSlots[value].generation = gen;
                        }
                        ((int[]) arrays[arrayRef])[index] = value;
                        break;
                    }
                }
                break;
            }
            case 55:
                storeArrayElement();
                break;
            // Primitive single-dimension arrays are cast to their own Java type, while reference
            // and multi-dimensional arrays are int handle arrays. A primitive kind outside 1..5
            // throws NullPointerException.
            case 56: { //arl -- array length
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte arrayType = heap.arraySlots[registers[srcReg]].classId;
                TypeInfo typeInfo = classes[arrayType];
                if ((typeInfo.kind & ~0xF) == 0 && typeInfo.dimensions <= 1) {
                    switch (typeInfo.kind) {
                        case 1:
                            registers[destReg] = ((int[]) arrays[registers[srcReg]]).length;
                            break;
                        case 2:
                            registers[destReg] = ((boolean[]) arrays[registers[srcReg]]).length;
                            break;
                        case 3:
                            registers[destReg] = ((char[]) arrays[registers[srcReg]]).length;
                            break;
                        case 4:
                            registers[destReg] = ((byte[]) arrays[registers[srcReg]]).length;
                            break;
                        case 5:
                            registers[destReg] = ((short[]) arrays[registers[srcReg]]).length;
                            break;
                        default:
                            throw new NullPointerException();
                    }
                } else {
                    registers[destReg] = ((int[]) arrays[registers[srcReg]]).length;
                }
                break;
            }
            // The relation is judged by isAssignable on type ids, which requires equal dimensions
            // and equal kind.
            case 57: { //cid -- checked array cast
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte objectType = code[++ip];
                byte arrayType = heap.arraySlots[registers[srcReg]].classId;
                // Null and either direction pass, so both upcasts and downcasts are allowed; the
                // handle is copied unchanged.
                if (registers[srcReg] != 0 && !isAssignable(objectType, arrayType) && !isAssignable(arrayType, objectType)) {
                    throw new ClassCastException();
                }
                registers[destReg] = registers[srcReg];
                break;
            }
            // For a box (native slot class 0 holding an ObjectRef of type 64) the box's subtype is
            // compared with the target type; for an array handle, the slot's type. A type that
            // differs only in element class matches when the element classes are related through
            // the object or native class chain. Other tags give 0.
            case 58: { //ico -- array instanceof
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte classId = code[++ip];
                registers[destReg] = 0;
                int value = registers[srcReg];
                if (tags[srcReg] == 48) {
                    if (heap.nativeSlots[value].classId != 0 || ((ObjectRef) references[value & 0xFFFF]).type != 64) {
                        break;
                    }
                    if (((ObjectRef) references[value & 0xFFFF]).subtype != classId) {
                        TypeInfo boxedType = classes[((ObjectRef) references[value & 0xFFFF]).subtype];
                        if (boxedType.kind == classes[classId & 0xFF].kind
                                && (boxedType.kind == 16 && isSubclassOf(boxedType.elementClass, classes[classId & 0xFF].elementClass)
                                || boxedType.kind == 48 && NativeBridge.isNativeSubclass(boxedType.elementClass, classes[classId & 0xFF].elementClass))) {
                            registers[destReg] = 1;
                        }
                        break;
                    }
                    registers[destReg] = 1;
                } else if (tags[srcReg] == 64) {
                    if (heap.arraySlots[value].classId == classId) {
                        registers[destReg] = 1;
                    } else {
                        TypeInfo arrayType = classes[heap.arraySlots[value].classId];
                        if (arrayType.kind == classes[classId & 0xFF].kind
                                && (arrayType.kind == 16 && isSubclassOf(arrayType.elementClass, classes[classId & 0xFF].elementClass)
                                || arrayType.kind == 48 && NativeBridge.isNativeSubclass(arrayType.elementClass, classes[classId & 0xFF].elementClass))) {
                            registers[destReg] = 1;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles the opcodes from 61 to 79 that execute's outer switch does not claim.
     */
    private void executeMemoryOp() {
        switch (opcode) {
            // Allocates an object with one slot per merged field plus slot 0 for the class id,
            // links it at the head of chain 0 with generation 0, then finds the constructor by
            // method id from the new class upward and calls it with the new handle in register 0.
            // The destination register is written before the call, so the caller holds the handle
            // once the constructor returns.
            case 61: { //nw -- create new object and call its constructor
                int dest = code[++ip] & 0xFF;
                byte type = code[++ip];
                Method cls = methods[type & 0xFF];
                int size = cls.fieldCount + 1;
                heap.allocated = true;
                int handle;
                if (size <= 0 && heap.freeBySize[size] != 0) {
                    handle = heap.freeBySize[size];
                    heap.freeBySize[size] = heap.objectSlots[handle].next;
                    for (int i = size - 1; i >= 0; i--) {
                        heap.fields[handle][i] = 0;
                    }
                } else {
                    // An empty free list first triggers heap.collect; the object table grows only
                    // when collection frees no slot.
                    if (heap.objectSlots[heap.freeObject] == null) {
                        heap.collect();
                        if (heap.objectSlots[heap.freeObject] == null) {
                            // grow the object table by 64 slots
                            int newCapacity = heap.capacity + 64;
                            Slot[] slots = new Slot[newCapacity];
                            for (int i = heap.capacity - 2; i >= 0; i--) {
                                slots[i] = heap.objectSlots[i];
                            }
                            // The new slots form a free list, each pointing at the next index, and
                            // the last entry is left null so the null test above detects the next
                            // exhaustion.
                            for (int i = heap.capacity - 1; i < newCapacity - 1; i++) {
                                slots[i] = new Slot();
                                slots[i].next = i + 1;
                            }
                            slots[newCapacity - 1] = null;
                            heap.objectSlots = slots;
                            int[][] fields = new int[newCapacity][];
                            System.arraycopy(heap.fields, 0, fields, 0, heap.capacity - 1);
                            heap.fields = fields;
                            // The machine's cached objectFields must follow the new array, or getp
                            // and setp would keep indexing the old, shorter one.
                            heap.owner.objectFields = heap.fields;
                            heap.freeObject = heap.capacity - 1;
                            heap.capacity = newCapacity;
                        }
                    }
                    // A fresh int array, so every field starts at 0.
                    heap.fields[heap.freeObject] = new int[size];
                    handle = heap.freeObject;
                    heap.freeObject = heap.objectSlots[heap.freeObject].next;
                }
                heap.objectSlots[handle].classId = type;
                heap.objectSlots[handle].generation = 0;
                // The new object joins chain 0 and drops any box cached by an earlier occupant of
                // the slot.
                heap.objectSlots[handle].next = heap.chainHeads[0];
                heap.objectSlots[handle].boxed = null;
                heap.chainHeads[0] = handle;
                registers[dest] = handle;

                objectFields[registers[dest]][0] = type;

                // The constructor's method id follows the type byte, and its argument registers
                // follow the method id.
                byte methodId = code[++ip];
                CodeBlock m = findMethod(heap.objectSlots[registers[dest]].classId, methodId);
                int[] targetRegisters = new int[m.tags.length];
                // passing 'this'
                targetRegisters[0] = registers[dest];
                // passing arguments
                for (int i = 0; i < m.argRegs.length; i++) {
                    int reg = code[++ip] & 0xFF;
                    targetRegisters[m.argRegs[i]] = registers[reg];
                }
                callMethod(targetRegisters, m);
                break;
            }
            // Operands: destination, class id, static index; the class is found by id in methods.
            case 64: { //getsp -- get static field
                destReg = code[++ip] & 0xFF;
                Method cls = methods[code[++ip] & 0xFF];
                int field = code[++ip] & 0xFF;
                registers[destReg] = cls.staticValues[field];
                break;
            }
            // A reference stored in a static gets generation 0 outright, whereas setp only lowers
            // it to the holder's generation.
            case 65: { //setsp -- set static field
                Method cls = methods[code[++ip] & 0xFF];
                int field = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                cls.staticValues[field] = registers[srcReg];
                if ((tags[srcReg] & ~0xF) != 0) {
                    switch (tags[srcReg]) {
                        case 16:
                            heap.objectSlots[registers[srcReg]].generation = 0;
                            break;
                        case 48:
                            heap.nativeSlots[registers[srcReg]].generation = 0;
                            break;
                        case 64:
                            heap.arraySlots[registers[srcReg]].generation = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Walks the parent chain from the value's class; it passes at once for the root target
            // (id 0) or a null value and fails when the walk reaches the root. E.g. with class 5
            // under class 3: casting to 3 checks 5, moves to 3 and passes; casting to 7 reaches
            // the root and throws ClassCastException.
            case 66: { //cca -- checked object cast
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                // tagTemp holds the target class id byte here, sign included.
                tagTemp = code[++ip];

                boolean check = methods[tagTemp & 0xFF].id == 0 || registers[srcReg] == 0;

                Method cls = methods[heap.objectSlots[registers[srcReg]].classId];
                while (!check && cls.id != 0) {
                    if (cls.id == tagTemp) {
                        check = true;
                    } else {
                        cls = methods[cls.parentId & 0xFF];
                    }
                }

                if (!check) {
                    throw new ClassCastException();
                }
                registers[destReg] = registers[srcReg];
                break;
            }
            // Object handles pass for the exact class or any subclass; a native-tagged value
            // passes only when it is a box (native slot class 0) of an object whose subtype equals
            // the target. Other tags give 0.
            case 67: { //ico2 -- checks if an object is of the specified class
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                tagTemp = code[++ip];

                registers[destReg] = 0;
                int value = registers[srcReg];

                if (tags[srcReg] == 48) {
                    if (heap.nativeSlots[value].classId == 0 && ((ObjectRef) references[value & 0xFFFF]).type == 16
                            && ((ObjectRef) references[value & 0xFFFF]).subtype == tagTemp) {
                        registers[destReg] = 1;
                    }
                } else if (tags[srcReg] == 16) {
                    if (heap.objectSlots[value].classId == tagTemp) {
                        registers[destReg] = 1;
                    } else if (isSubclassOf(heap.objectSlots[value].classId, (byte) tagTemp)) {
                        registers[destReg] = 1;
                    }
                }
                break;
            }
            // Compares the boxes found at the two masked handles through ObjectRef.isSameAs and
            // stores 1 or 0.
            case 76: //eors -- references are equal
                resultReg = code[++ip] & 0xFF;
                leftReg = code[++ip] & 0xFF;
                rightReg = code[++ip] & 0xFF;
                if (ObjectRef.isSameAs((ObjectRef) references[registers[leftReg] & 0xFFFF], (ObjectRef) references[registers[rightReg] & 0xFFFF])) {
                    registers[resultReg] = 1;
                } else {
                    registers[resultReg] = 0;
                }
                break;
            case 77: //nes -- references differ
                resultReg = code[++ip] & 0xFF;
                leftReg = code[++ip] & 0xFF;
                rightReg = code[++ip] & 0xFF;
                if (!ObjectRef.isSameAs((ObjectRef) references[registers[leftReg] & 0xFFFF], (ObjectRef) references[registers[rightReg] & 0xFFFF])) {
                    registers[resultReg] = 1;
                } else {
                    registers[resultReg] = 0;
                }
                break;
            // The source tag picks the slot table and the class id. A native handle with class 0
            // is already a box and its own handle is reused; any other value gets one box per
            // slot, made on first use and cached in slot.boxed, so boxing the same value twice
            // gives the same handle.
            case 78: { //coref -- box a value into a reference
                destReg = code[++ip] & 0xFF;
                int source = code[++ip] & 0xFF;
                int value = registers[source];
                byte objectType = 0;
                if (tags[source] == 16) {
                    objectType = heap.objectSlots[value].classId;
                } else if (tags[source] == 48) {
                    objectType = heap.nativeSlots[value].classId;
                } else if (tags[source] == 64) {
                    objectType = heap.arraySlots[value].classId;
                }
                byte tag = tags[source];
                short handle;
                if (tag == 48 && objectType == 0 && value != 0) {
                    // already a reference
                    handle = ((ObjectRef) NativeBridge.vm.references[value]).handle;
                } else {
                    Slot slot = null;
                    if (tag == 16) {
                        slot = NativeBridge.vm.heap.objectSlots[value];
                    } else if (tag == 48) {
                        slot = NativeBridge.vm.heap.nativeSlots[value];
                    } else if (tag == 64) {
                        slot = NativeBridge.vm.heap.arraySlots[value];
                    }
                    if (slot.boxed == null) {
                        slot.boxed = new ObjectRef(tag, objectType, value);
                    }
                    handle = slot.boxed.handle;
                }
                registers[destReg] = handle;
                break;
            }
            // Operands: destination, source register, expected type byte and subtype byte, all
            // passed to ObjectRef.unbox together with the box at the masked handle.
            case 79: { //cfreg -- unbox a reference
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte expectedType = code[++ip];
                byte subtype = code[++ip];
                registers[destReg] = ObjectRef.unbox(expectedType, subtype, (ObjectRef) references[registers[srcReg] & 0xFFFF]);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Handles every opcode execute did not claim and returns true only for term, which tells
     * execute to stop.
     */
    private boolean executeAdvancedOp() {
        switch (opcode) {
            // Operands: destination, native class number and constructor number, then the argument
            // registers that constructor needs. Arguments are read through NativeBridge.ip and
            // copied back to the machine's ip at the end, as in callNative.
            case 80: { //create a native object
                int dest = code[++ip] & 0xFF;
                int cls = code[++ip] & 0xFF;
                int nr = code[++ip] & 0xFF; // constructor number
                NativeBridge.ip = NativeBridge.vm.ip;
                Node node = null;
                // Each class and constructor pair selects one Java constructor; argument counts
                // range from none (Shape, plain Item, plain Transform, plain Value) to six
                // (Transform, constructor 3).
                switch (cls) {
                    case 3:
                        switch (nr) {
                            case 3:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                // The third register is passed as a boolean, nonzero meaning true.
                                node = new TextStyle(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1],
                                        NativeBridge.vm.registers[NativeBridge.arg2] != 0);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (nr) {
                            case 2:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg3 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Rect(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1],
                                        NativeBridge.vm.registers[NativeBridge.arg2], NativeBridge.vm.registers[NativeBridge.arg3]);
                                break;
                            case 13:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                // The new Rect is built from the Rect behind the handle.
                                node = new Rect((Rect) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 7:
                        switch (nr) {
                            case 2:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                // The (byte) cast keeps only the low eight bits of the second
                                // register.
                                node = new Tune((byte[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]],
                                        (byte) NativeBridge.vm.registers[NativeBridge.arg1]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 8:
                        switch (nr) {
                            case 5:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString((VmString) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                                break;
                            // Constructor numbers 10 to 20 make a VmString from an int, char,
                            // byte, short, char array, boolean or byte array; casting the register
                            // value first makes Java pick the matching constructor overload.
                            case 10:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString(NativeBridge.vm.registers[NativeBridge.arg0]);
                                break;
                            case 11:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString((char) NativeBridge.vm.registers[NativeBridge.arg0]);
                                break;
                            case 12:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString((byte) NativeBridge.vm.registers[NativeBridge.arg0]);
                                break;
                            case 15:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString((short) NativeBridge.vm.registers[NativeBridge.arg0]);
                                break;
                            case 18:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString((char[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]]);
                                break;
                            case 19:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString(NativeBridge.vm.registers[NativeBridge.arg0] != 0);
                                break;
                            case 20:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new VmString((byte[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[NativeBridge.arg0]]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 11:
                        switch (nr) {
                            case 7:
                                node = new Shape();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch (nr) {
                            case 12:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Anchor((Component) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        switch (nr) {
                            case 11:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Item(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1] != 0);
                                break;
                            case 12:
                                node = new Item();
                                break;
                            default:
                                break;
                        }
                        break;
                    case 19:
                        switch (nr) {
                            case 1:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Resource((VmString) NativeBridge.vm.references[NativeBridge.vm.registers[NativeBridge.arg0]]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 20:
                        switch (nr) {
                            case 3:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg3 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg4 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg5 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Transform(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1],
                                        NativeBridge.vm.registers[NativeBridge.arg2], NativeBridge.vm.registers[NativeBridge.arg3],
                                        NativeBridge.vm.registers[NativeBridge.arg4], NativeBridge.vm.registers[NativeBridge.arg5]);
                                break;
                            case 6:
                                node = new Transform();
                                break;
                            case 7:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg1 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                NativeBridge.arg2 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Transform(NativeBridge.vm.registers[NativeBridge.arg0], NativeBridge.vm.registers[NativeBridge.arg1],
                                        NativeBridge.vm.registers[NativeBridge.arg2]);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 21:
                        switch (nr) {
                            case 2:
                                node = new Value();
                                break;
                            case 4:
                                NativeBridge.arg0 = NativeBridge.vm.code[++NativeBridge.ip] & 0xFF;
                                node = new Value(NativeBridge.vm.registers[NativeBridge.arg0]);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // An unknown class or constructor number leaves node null, stores 0 and reads no
                // argument bytes.
                NativeBridge.vm.registers[dest] = node == null ? 0 : node.handle;
                NativeBridge.vm.ip = NativeBridge.ip;
                break;
            }
            // Operands: holder register, field byte, source register, with field numbers as in
            // cfl. Reference fields get the Java object behind the source handle; array fields are
            // rebuilt as Java arrays from handle arrays, and a handle whose arrays entry is null
            // stores null.
            case 82: { //csfl -- write a field of a native object
                destReg = code[++ip] & 0xFF;
                int field = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte type = NativeBridge.vm.heap.nativeSlots[NativeBridge.vm.registers[destReg]].classId;
                Object obj = NativeBridge.vm.references[NativeBridge.vm.registers[destReg]];
                switch (type) {
                    case 1:
                        switch (field) {
                            case 1:
                                ((Point) obj).x = NativeBridge.vm.registers[srcReg];
                                break;
                            case 2:
                                ((Point) obj).y = NativeBridge.vm.registers[srcReg];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        switch (field) {
                            case 1:
                                ((Rect) obj).x = NativeBridge.vm.registers[srcReg];
                                break;
                            case 2:
                                ((Rect) obj).y = NativeBridge.vm.registers[srcReg];
                                break;
                            case 3:
                                ((Rect) obj).width = NativeBridge.vm.registers[srcReg];
                                break;
                            case 4:
                                ((Rect) obj).height = NativeBridge.vm.registers[srcReg];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 13:
                        switch (field) {
                            case 1:
                                ((Anchor) obj).area = (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 2:
                                ((Anchor) obj).component = (Component) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 15:
                        switch (field) {
                            case 1:
                                ((Item) obj).picture = (Picture) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 17:
                        switch (field) {
                            case 1:
                                ((Component) obj).label = (VmString) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 2:
                                ((Component) obj).visible = NativeBridge.vm.registers[srcReg] != 0;
                                break;
                            case 3:
                                ((Component) obj).style = NativeBridge.vm.registers[srcReg];
                                break;
                            case 4:
                                ((Component) obj).color = NativeBridge.vm.registers[srcReg];
                                break;
                            case 5:
                                ((Component) obj).bounds = (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 6:
                                ((Component) obj).layout = (Layout) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 7:
                                ((Component) obj).flags = NativeBridge.vm.registers[srcReg];
                                break;
                            case 8:
                                ((Component) obj).anchor = (Anchor) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 9:
                                ((Component) obj).listener = (Listener) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        switch (field) {
                            // Sprite coordinates, frame index and flags are shorts, so larger
                            // values wrap, e.g. 40000 is stored as -25536.
                            case 1:
                                ((Sprite) obj).x = (short) NativeBridge.vm.registers[srcReg];
                                break;
                            case 2:
                                ((Sprite) obj).y = (short) NativeBridge.vm.registers[srcReg];
                                break;
                            case 3: {
                                short[][] spriteFrames = null;
                                int[] arr;
                                if ((arr = (int[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[srcReg]]) != null) {
                                    spriteFrames = new short[arr.length][];
                                    for (int index = 0; index < arr.length; index++) {
                                        // Each element handle is looked up in arrays as a short
                                        // array.
                                        spriteFrames[index] = (short[]) NativeBridge.vm.arrays[arr[index]];
                                    }
                                }
                                ((Sprite) obj).frames = spriteFrames;
                                break;
                            }
                            case 4:
                                ((Sprite) obj).frameIndex = (short) NativeBridge.vm.registers[srcReg];
                                break;
                            case 5: {
                                Object[] images = null;
                                int[] arr;
                                if ((arr = (int[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[srcReg]]) != null) {
                                    images = new Object[arr.length];
                                    for (int index = 0; index < arr.length; index++) {
                                        // Each element is a box that ObjectRef.resolve turns back
                                        // into the object it wraps.
                                        images[index] = ObjectRef.resolve((ObjectRef) NativeBridge.vm.references[arr[index]]);
                                    }
                                }
                                ((Sprite) obj).images = images;
                                break;
                            }
                            case 6:
                                ((Sprite) obj).flags = (short) NativeBridge.vm.registers[srcReg];
                                break;
                            case 7:
                                ((Sprite) obj).sequence = (short[]) NativeBridge.vm.arrays[NativeBridge.vm.registers[srcReg]];
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Same generation rule as setp, but the holder's generation comes from its native
                // slot.
                if ((tags[srcReg] & ~0xF) != 0) {
                    short gen = heap.nativeSlots[registers[destReg]].generation;
                    Slot slot = null;
                    switch (tags[srcReg]) {
                        case 16:
                            slot = heap.objectSlots[registers[srcReg]];
                            break;
                        case 48:
                            slot = heap.nativeSlots[registers[srcReg]];
                            break;
                        case 64:
                            slot = heap.arraySlots[registers[srcReg]];
                            break;
                        default:
                            break;
                    }
                    if (gen < slot.generation) {
                        slot.generation = gen;
                    }
                }
                break;
            }
            // Reads a fixed number or a Platform, Stage or Player static chosen by the type and
            // field bytes. Pairs with no case leave the destination unchanged.
            case 83: { //getelc -- load a native constant
                destReg = code[++ip] & 0xFF;
                int type = code[++ip] & 0xFF;
                int field = code[++ip] & 0xFF;
                switch (type) {
                    case 1:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 6;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 32;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 8;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = 4;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 4:
                                NativeBridge.vm.registers[destReg] = 16;
                                break;
                            case 5:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 3;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = 19;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 4:
                                NativeBridge.vm.registers[destReg] = 18;
                                break;
                            case 5:
                                NativeBridge.vm.registers[destReg] = 16;
                                break;
                            case 6:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 7:
                                NativeBridge.vm.registers[destReg] = 17;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 9:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 2:
                                // Reference statics read back as their handles; unset ones read 0.
                                NativeBridge.vm.registers[destReg] = Platform.origin == null ? 0 : Platform.origin.handle;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 4:
                                NativeBridge.vm.registers[destReg] = 176;
                                break;
                            case 5:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 6:
                                NativeBridge.vm.registers[destReg] = Platform.bounds == null ? 0 : Platform.bounds.handle;
                                break;
                            case 7:
                                NativeBridge.vm.registers[destReg] = 208;
                                break;
                            case 8:
                                NativeBridge.vm.registers[destReg] = Platform.title == null ? 0 : Platform.title.handle;
                                break;
                            case 9:
                                NativeBridge.vm.registers[destReg] = Platform.fullScreen ? 1 : 0;
                                break;
                            case 10:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 11:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 12:
                                NativeBridge.vm.registers[destReg] = Platform.soundOn ? 1 : 0;
                                break;
                            case 13:
                                NativeBridge.vm.registers[destReg] = Platform.vibrationOn ? 1 : 0;
                                break;
                            case 14:
                                NativeBridge.vm.registers[destReg] = Platform.color;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = Stage.screen == null ? 0 : Stage.screen.handle;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = Stage.theme == null ? 0 : ((Node) Stage.theme).handle;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = Stage.current == null ? 0 : Stage.current.handle;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = Stage.focused == null ? 0 : Stage.focused.handle;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = 3;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 17:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 35;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 27;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = -6;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = -3;
                                break;
                            case 4:
                                NativeBridge.vm.registers[destReg] = -5;
                                break;
                            case 5:
                                NativeBridge.vm.registers[destReg] = -7;
                                break;
                            case 6:
                                NativeBridge.vm.registers[destReg] = 155;
                                break;
                            case 7:
                                NativeBridge.vm.registers[destReg] = 42;
                                break;
                            case 8:
                                NativeBridge.vm.registers[destReg] = 91;
                                break;
                            case 9:
                                NativeBridge.vm.registers[destReg] = -2;
                                break;
                            case 10:
                                NativeBridge.vm.registers[destReg] = 23;
                                break;
                            case 11:
                                NativeBridge.vm.registers[destReg] = -1;
                                break;
                            case 12:
                                NativeBridge.vm.registers[destReg] = 59;
                                break;
                            case 13:
                                NativeBridge.vm.registers[destReg] = -1;
                                break;
                            case 14:
                                NativeBridge.vm.registers[destReg] = -8;
                                break;
                            case 15:
                                NativeBridge.vm.registers[destReg] = 16711935;
                                break;
                            case 16:
                                NativeBridge.vm.registers[destReg] = -4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 18:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = 7;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = 8;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = 7;
                                break;
                            case 4:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 5:
                                NativeBridge.vm.registers[destReg] = 5;
                                break;
                            case 6:
                                NativeBridge.vm.registers[destReg] = 3;
                                break;
                            case 7:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 8:
                                NativeBridge.vm.registers[destReg] = 7;
                                break;
                            case 9:
                                NativeBridge.vm.registers[destReg] = 4;
                                break;
                            case 10:
                                NativeBridge.vm.registers[destReg] = 4;
                                break;
                            case 11:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 12:
                                NativeBridge.vm.registers[destReg] = 3;
                                break;
                            case 13:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 14:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 15:
                                NativeBridge.vm.registers[destReg] = 6;
                                break;
                            case 16:
                                NativeBridge.vm.registers[destReg] = 5;
                                break;
                            case 17:
                                NativeBridge.vm.registers[destReg] = 3;
                                break;
                            case 18:
                                NativeBridge.vm.registers[destReg] = 6;
                                break;
                            case 19:
                                NativeBridge.vm.registers[destReg] = 6;
                                break;
                            case 20:
                                NativeBridge.vm.registers[destReg] = 3;
                                break;
                            case 21:
                                NativeBridge.vm.registers[destReg] = 4;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        switch (field) {
                            case 0:
                                NativeBridge.vm.registers[destReg] = 101;
                                break;
                            case 1:
                                NativeBridge.vm.registers[destReg] = Player.volume;
                                break;
                            case 2:
                                NativeBridge.vm.registers[destReg] = 100;
                                break;
                            case 3:
                                NativeBridge.vm.registers[destReg] = 105;
                                break;
                            case 4:
                                NativeBridge.vm.registers[destReg] = 100;
                                break;
                            case 5:
                                NativeBridge.vm.registers[destReg] = 2;
                                break;
                            case 6:
                                NativeBridge.vm.registers[destReg] = 0;
                                break;
                            case 7:
                                NativeBridge.vm.registers[destReg] = 103;
                                break;
                            case 8:
                                NativeBridge.vm.registers[destReg] = 104;
                                break;
                            case 9:
                                NativeBridge.vm.registers[destReg] = 1;
                                break;
                            case 10:
                                NativeBridge.vm.registers[destReg] = 102;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            // Writes a Platform, Stage or Player static chosen like getelc; only the listed pairs
            // are writable. Any reference stored this way gets generation 0, as setsp does.
            case 84: { //setelc -- set a native static value
                int type = code[++ip] & 0xFF;
                int field = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                switch (type) {
                    case 9:
                        switch (field) {
                            case 2:
                                Platform.origin = (Point) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 6:
                                Platform.bounds = (Rect) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 8:
                                Platform.title = (VmString) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 9:
                                Platform.fullScreen = NativeBridge.vm.registers[srcReg] != 0;
                                break;
                            case 12:
                                Platform.soundOn = NativeBridge.vm.registers[srcReg] != 0;
                                break;
                            case 13:
                                Platform.vibrationOn = NativeBridge.vm.registers[srcReg] != 0;
                                break;
                            case 14:
                                Platform.color = NativeBridge.vm.registers[srcReg];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 10:
                        switch (field) {
                            case 0:
                                Stage.screen = (Screen) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 1:
                                Stage.theme = (Theme) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 2:
                                Stage.current = (Stage) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            case 3:
                                Stage.focused = (Component) NativeBridge.vm.references[NativeBridge.vm.registers[srcReg]];
                                break;
                            default:
                                break;
                        }
                        break;
                    case 23:
                        switch (field) {
                            case 1:
                                Player.volume = NativeBridge.vm.registers[srcReg];
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                if ((tags[srcReg] & ~0xF) != 0) {
                    switch (tags[srcReg]) {
                        case 16:
                            heap.objectSlots[registers[srcReg]].generation = 0;
                            break;
                        case 48:
                            heap.nativeSlots[registers[srcReg]].generation = 0;
                            break;
                        case 64:
                            heap.arraySlots[registers[srcReg]].generation = 0;
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // The two operand bytes reach NativeBridge.post in reverse order: the second byte
            // becomes its first argument.
            case 85: {
                int first = code[++ip] & 0xFF;
                int second = code[++ip] & 0xFF;
                NativeBridge.post(second, first);
                break;
            }
            case 86: // call a native function
                callNative();
                break;
            // Passes when the target class equals the value's native class or either is a native
            // subclass of the other, so upcasts and downcasts both pass; the handle is copied
            // unchanged.
            case 87: { //ocaa -- checked cast of a native object
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte classId = code[++ip];
                byte valueClass = heap.nativeSlots[registers[srcReg]].classId;
                if (classId != valueClass && !NativeBridge.isNativeSubclass(classId, valueClass) && !NativeBridge.isNativeSubclass(valueClass, classId)) {
                    throw new ClassCastException();
                }
                registers[destReg] = registers[srcReg];
                break;
            }
            // A native slot with class 0 holds a box, which matches only when it boxes a native
            // value (type 48) of exactly the target class; other native values match on an equal
            // class or a native subclass. Non-native tags give 0.
            case 88: { //ocbia -- native instanceof
                destReg = code[++ip] & 0xFF;
                srcReg = code[++ip] & 0xFF;
                byte classId = code[++ip];
                registers[destReg] = 0;
                if (tags[srcReg] == 48) {
                    int value = registers[srcReg];
                    if (heap.nativeSlots[value].classId == 0) {
                        if (((ObjectRef) references[value & 0xFFFF]).type == 48
                                && ((ObjectRef) references[value & 0xFFFF]).subtype == classId) {
                            registers[destReg] = 1;
                        }
                    } else if (heap.nativeSlots[value].classId == classId) {
                        registers[destReg] = 1;
                    } else if (NativeBridge.isNativeSubclass(heap.nativeSlots[value].classId, classId)) {
                        registers[destReg] = 1;
                    }
                }
                break;
            }
            // Task entry header: two skipped bytes, a 16-bit tag table number, an argument count
            // and a local count. It builds a block that starts at the next byte in the task
            // segment, so relative jumps in the task count from there, and gives it a zeroed
            // register file sized to the table. No frame is pushed.
            case 90: { //proc -- start a procedure
                ip += 2;
                int table = readShort(ip += 2);
                argCount = code[++ip] & 0xFF;
                localCount = code[++ip] & 0xFF;
                currentBlock = new CodeBlock();
                // ip is on the local count byte, so ip + 1 is the first opcode of the task body.
                currentBlock.start = ip + 1;
                currentBlock.codeId = (short) taskCodeId;
                currentBlock.tags = tableData[table];
                tags = tableData[table];
                registers = new int[tags.length];
                break;
            }
            // Drops the task's code segment and leaves execute; running the task again needs codes
            // refilled at taskCodeId.
            case 91: //term -- terminate task
                codes[taskCodeId] = null;
                return true;
            // Layout: a 16-bit length, then that many bytes copied to pendingData; ip ends on the
            // last copied byte, so execution continues after the data.
            case 100: { //load constant data
                int codeSize = readShort(ip += 2);
                pendingData = new byte[codeSize];
                // Copying starts at ip + 1, the byte right after the length.
                System.arraycopy(code, ip + 1, pendingData, 0, codeSize);
                ip += codeSize;
                break;
            }
            // Layout: one skipped byte, a 16-bit offset into pendingData, a destination register.
            // The byte at the offset picks the decoder: 48 hands the bytes after it to
            // NativeBridge.loadConstant, 64 reads an element type byte and an array body through
            // readConstant. Any other marker leaves the register unchanged.
            case 103: { //ldc -- load a constant
                ip++;
                int offset = readShort(ip += 2);
                int dest = code[++ip] & 0xFF;
                switch (pendingData[offset]) {
                    case 48:
                        NativeBridge.loadConstant(registers, dest, pendingData, ++offset);
                        break;
                    case 64:
                        readConstant(registers, dest, pendingData[offset + 1], offset + 2);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Unknown opcodes, negative bytes included, print the position and the call stack and
            // then throw, ending execute.
            default:
                System.out.println("HOUSTON, we have a problem: instruction not implemented at ip " + ip);
                printCrashTrace();
                throw new NullPointerException();
        }
        return false;
    }

    /**
     * Searches handler blocks for an eventId equal to methodId, starting at class base and moving
     * to each parent; the first match wins, so a subclass handler hides its parents'. Returns null
     * when base is 0 or the walk reaches the root. Example: base 5 with parent 3 and a match only
     * in 3: class 5 has none, base becomes 3, and 3's block is returned.
     */
    public final CodeBlock findMethod(byte base, byte methodId) {
        CodeBlock found = null;
        Method cls = null;

        while (found == null && base != 0) {
            cls = methods[base & 0xFF];
            for (int j = cls.handlerCount - 1; j >= 0; j--) {
                if (cls.handlerBlocks[j].eventId == methodId) {
                    found = cls.handlerBlocks[j];
                    break;
                }
            }
            if (found != null) {
                break;
            }
            base = cls.parentId;
        }
        return found;
    }

    /**
     * Direct slot lookup as nms does; an unfilled slot gives null.
     */
    public final CodeBlock getMethodEntry(int classIndex, int methodIndex) {
        return methods[classIndex].methodBlocks[methodIndex];
    }

    /**
     * Pushes the running context (block, tags, registers, ip) into frames[frameDepth] and switches
     * to entry: its segment, its tag table, the given register array and ip one before
     * entry.start. The caller's ip is saved as it is, on the last operand byte consumed, which is
     * where returns resume. regs becomes the register file itself, not a copy.
     */
    public final void callMethod(int[] regs, CodeBlock entry) {
        // Growth keeps the existing Frame objects and adds 32 fresh ones, e.g. 64 frames become
        // 96.
        if (frameDepth == frames.length) {
            Frame[] grown = new Frame[frameDepth + 32];
            for (int i = frameDepth - 1; i >= 0; i--) {
                grown[i] = frames[i];
            }
            for (int i = grown.length - 1; i >= frameDepth; i--) {
                grown[i] = new Frame();
            }
            frames = grown;
        }

        // save context
        Frame frame = frames[frameDepth];
        frame.block = currentBlock;
        frame.tags = tags;
        frame.registers = registers;
        frame.ip = ip;

        frameDepth++;

        currentBlock = entry;
        registers = regs;
        tags = entry.tags;
        codeId = currentBlock.codeId;
        code = codes[codeId];
        ip = currentBlock.start - 1;
    }

    /**
     * First pushes the caller's context with a placeholder block, then for each handler in source
     * pushes a frame and runs execute. When the placeholder's start is 0, callMethod leaves ip at
     * -1, that -1 is saved in each handler's frame, and the handler's ret or rets then restores a
     * negative ip and stops execute. The final pop restores the caller.
     */
    public final void dispatchEvent(Shape source) {
        callMethod(null, new CodeBlock());
        for (int i = 0; i < source.count; i++) {
            CodeBlock block = source.handlers[i];
            int target = source.targets[i];
            // prepare registers
            int[] regs = new int[block.tags.length];
            if (target != 0) {
                regs[0] = target;
            }
            // Every handler gets the same values: source.args[j] goes to the register that handler
            // lists at argRegs[j].
            for (int j = source.argCount - 1; j >= 0; j--) {
                regs[block.argRegs[j]] = source.args[j];
            }
            callMethod(regs, block);
            // execute starts one byte before the handler's first opcode, as set by callMethod, and
            // returns through the exit frame.
            execute(currentBlock.codeId, ip);
        }
        // Pops the frame saved before the loop and restores the caller's block, registers, tags,
        // segment and ip.
        frameDepth--;

        ip = frames[frameDepth].ip;
        codeId = frames[frameDepth].block.codeId;
        code = codes[codeId];
        registers = frames[frameDepth].registers;
        tags = frames[frameDepth].tags;
        currentBlock = frames[frameDepth].block;
        frames[frameDepth].reset();
    }

    /**
     * True when baseId names the root (id 0) or when the chain from classId, the class itself
     * included, reaches a class whose id equals the base's id; false when it reaches the root
     * first. Example: class 5 under class 3: baseId 3 gives true at the second step, while baseId
     * 7 walks 5, 3 and the root and gives false.
     */
    public final boolean isSubclassOf(byte classId, byte baseId) {
        byte target = methods[baseId & 0xFF].id;
        boolean found = target == 0;
        while (!found && methods[classId & 0xFF].id != 0) {
            if (methods[classId & 0xFF].id == target) {
                found = true;
            } else {
                classId = methods[classId & 0xFF].parentId;
            }
        }
        return found;
    }

    /**
     * Types match only with equal dimensions and kind. The element classes then decide through the
     * object or native class chain, and arrays of a primitive kind match already.
     */
    public final boolean isAssignable(byte from, byte to) {
        // E.g. one-dimensional int and short array types differ in kind and give false, while two
        // one-dimensional int array types give true whatever their element classes.
        if (classes[from & 0xFF].dimensions == classes[to & 0xFF].dimensions
                && classes[from & 0xFF].kind == classes[to & 0xFF].kind) {
            byte target = classes[to & 0xFF].elementClass;
            byte element = classes[from & 0xFF].elementClass;
            if (classes[from & 0xFF].kind == 16) {
                return isSubclassOf(element, target);
            }
            if (classes[from & 0xFF].kind == 48) {
                return NativeBridge.isNativeSubclass(element, target);
            }
            return true;
        }
        return false;
    }

    /**
     * Decodes one array constant starting at index in pendingData, stores its handle in
     * regs[destReg] and returns the index just past it, so arrays can be read back to back. The
     * body is a 16-bit big-endian count followed by the elements; multi-dimensional types recurse
     * once per sub-array, each with its own count. Example: kind 1 with bytes 00 02 00 00 00 01 00
     * 00 00 02 gives {1, 2} and returns index + 12.
     */
    private int readConstant(int[] regs, int destReg, int elementType, int index) {
        // element count header
        int count = (pendingData[index] & 0xFF) << 8 | pendingData[index + 1] & 0xFF;
        index += 2;
        if (classes[elementType].dimensions > 1) {
            regs[destReg] = heap.newArray((byte) elementType, new int[count]);
            // find the type of the sub-arrays
            int elemType;
            // The sub-array type is the first type with the same kind and element class and one
            // dimension fewer; it must exist in classes for the recursion to have a type to decode
            // with.
            for (elemType = 0; elemType < classes.length; elemType++) {
                if (classes[elemType].kind == classes[elementType].kind
                        && classes[elemType].elementClass == classes[elementType].elementClass
                        && classes[elemType].dimensions == classes[elementType].dimensions - 1) {
                    break;
                }
            }
            int[] handles = (int[]) arrays[regs[destReg]];
            for (int i = 0; i < count; i++) {
                // Each sub-array's handle lands in element i of the outer array, because handles
                // is passed in as regs.
                index = readConstant(handles, i, elemType, index);
            }
        } else {
            switch (classes[elementType].kind) {
                case 1: {
                    regs[destReg] = heap.newArray((byte) elementType, new int[count]);
                    int[] values = (int[]) arrays[regs[destReg]];
                    for (int i = 0; i < count; i++) {
                        // Ints are big-endian, e.g. 00 00 01 00 gives 256.
                        values[i] = (pendingData[index] & 0xFF) << 24 | (pendingData[index + 1] & 0xFF) << 16
                                | ((pendingData[index + 2] & 0xFF) << 8 | pendingData[index + 3] & 0xFF);
                        index += 4;
                    }
                    break;
                }
                case 2: {
                    regs[destReg] = heap.newArray((byte) elementType, new boolean[count]);
                    boolean[] values = (boolean[]) arrays[regs[destReg]];
                    for (int i = 0; i < count; i++) {
                        values[i] = pendingData[index++] != 0;
                    }
                    break;
                }
                case 3: {
                    regs[destReg] = heap.newArray((byte) elementType, new char[count]);
                    char[] values = (char[]) arrays[regs[destReg]];
                    for (int i = 0; i < count; i++) {
                        // Chars are big-endian and unsigned, while shorts below are the same bytes
                        // read signed, e.g. FF FE gives 65534 as a char and -2 as a short.
                        values[i] = (char) ((pendingData[index] & 0xFF) << 8 | pendingData[index + 1] & 0xFF);
                        index += 2;
                    }
                    break;
                }
                case 4: {
                    regs[destReg] = heap.newArray((byte) elementType, new byte[count]);
                    byte[] values = (byte[]) arrays[regs[destReg]];
                    for (int i = 0; i < count; i++) {
                        values[i] = pendingData[index++];
                    }
                    break;
                }
                case 5: {
                    regs[destReg] = heap.newArray((byte) elementType, new short[count]);
                    short[] values = (short[]) arrays[regs[destReg]];
                    for (int i = 0; i < count; i++) {
                        values[i] = (short) ((pendingData[index] & 0xFF) << 8 | pendingData[index + 1] & 0xFF);
                        index += 2;
                    }
                    break;
                }
                case 48: {
                    regs[destReg] = heap.newArray((byte) elementType, new int[count]);
                    int[] values = (int[]) arrays[regs[destReg]];
                    for (int i = 0; i < count; i++) {
                        // Native elements are 16-bit offsets into pendingData that point at a
                        // marker byte, as ldc's do; loadConstant reads from the byte after it.
                        int idx = (pendingData[index] & 0xFF) << 8 | pendingData[index + 1] & 0xFF;
                        index += 2;
                        NativeBridge.loadConstant(values, i, pendingData, ++idx);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return index;
    }

    /**
     * Reads the big-endian unsigned 16-bit value whose low byte is at index, so callers advance ip
     * by two first and leave it on the second byte. E.g. 0x01, 0x02 give 258; the result is never
     * negative.
     */
    private int readShort(int index) {
        return (code[index - 1] & 0xFF) << 8 | code[index] & 0xFF;
    }

    /**
     * Prints the running block and then each saved frame, innermost first; a frame whose block
     * starts at 0, such as dispatchEvent's placeholder when its start is 0, is printed as an event
     * invocation.
     */
    public final void printCrashTrace() {
        System.out.println("VM Crash:");
        System.out.println("\tmethod: " + currentBlock.codeId + " # " + currentBlock.start + "; ip = " + ip);
        for (int i = frameDepth - 1; i >= 0; i--) {
            if (frames[i].block.start == 0) {
                System.out.println("\tevent invocation");
            } else {
                System.out.println("\tmethod: " + frames[i].block.codeId + " # " + frames[i].block.start + "; ip = " + frames[i].ip);
            }
        }
    }
}
