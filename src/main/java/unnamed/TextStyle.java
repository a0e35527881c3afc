/*
 * Holds a text face, size and bold flag as native class 3, each set by the constructor.
 */
package unnamed;

/**
 * Native class 3.
 */
public final class TextStyle extends Node {

    public int face;
    public int size;
    public boolean bold;

    public TextStyle(int face, int size, boolean bold) {
        super((byte) 3);
        this.face = face;
        this.size = size;
        this.bold = bold;
    }
}
