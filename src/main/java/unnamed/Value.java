/*
 * Boxes a single int as native class 21; the no-argument form leaves it 0.
 */
package unnamed;

/**
 * Native class 21: one int.
 */
public final class Value extends Node {

    public int value;

    public Value() {
        super((byte) 21);
    }

    public Value(int value) {
        this();
        this.value = value;
    }
}
