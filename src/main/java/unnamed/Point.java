/*
 * A native that its constructor registers in the machine's native table.
 */
package unnamed;

/**
 * Native class 1.
 */
public final class Point extends Node {

    public int x;
    public int y;

    public Point() {
        super((byte) 1);
    }
}
