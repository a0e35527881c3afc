package unnamed;

/**
 * Native class 13: an area tied to a component.
 */
public final class Anchor extends Node {

    public Rect area;
    public Component component;

    public Anchor(Component component) {
        // The Node constructor registers it as native class 13 before the component is stored.
        super((byte) 13);
        this.component = component;
    }
}
