package unnamed;

/**
 * Native class 17: a part of a screen, painted as its bounds filled with its color and its label.
 */
public final class Component extends Node {

    public VmString label;
    public boolean visible;
    public int style;
    public int color;
    public Rect bounds;
    public Layout layout;
    public int flags;
    public Anchor anchor;
    public Listener listener;

    public Component() {
        // It is registered as native class 17, with null, false and 0 fields, as loadConstant
        // creates it.
        super((byte) 17);
    }
}
