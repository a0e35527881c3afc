/*
 * Wraps an immutable Java String as the machine's native class 8 string. Every other constructor
 * turns its argument into text with String.valueOf or a String constructor and passes it on to the
 * first one.
 */
package unnamed;

/**
 * The machine's string, native class 8.
 */
public final class VmString extends Node {

    private final String text;

    public VmString(String text) {
        super((byte) 8);
        this.text = text;
    }

    /**
     * Shares the other string's text; the text is final, so neither string can change it.
     */
    public VmString(VmString string) {
        this(string.text);
    }

    public VmString(int value) {
        this(String.valueOf(value));
    }

    public VmString(char value) {
        this(String.valueOf(value));
    }

    public VmString(byte value) {
        this(String.valueOf(value));
    }

    public VmString(short value) {
        this(String.valueOf(value));
    }

    public VmString(char[] chars) {
        this(new String(chars));
    }

    public VmString(boolean value) {
        this(String.valueOf(value));
    }

    /**
     * Decodes with the platform's default charset, so bytes outside ASCII read as that charset
     * gives them.
     */
    public VmString(byte[] bytes) {
        this(new String(bytes));
    }

    public String toJavaString() {
        return text;
    }
}
