package unnamed;

/**
 * Native class 15: an entry of a screen, with a value and a selected state, or a picture.
 */
public final class Item extends Node {

    public Picture picture;
    public int value;
    public boolean selected;

    public Item(int value, boolean selected) {
        super((byte) 15);
        this.value = value;
        this.selected = selected;
    }

    /**
     * value stays 0, selected false and picture null.
     */
    public Item() {
        super((byte) 15);
    }
}
