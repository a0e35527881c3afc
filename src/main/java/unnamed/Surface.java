/*
 * Wraps an lcdui Image so a Sprite can draw from it, and reports the image's width and height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What a Sprite draws from: an lcdui Image.
 */
public class Surface extends Node {

    /**
     * Never assigned here; the getters read it directly, so it must be set before any of them is
     * called.
     */
    protected Image image;

    public Surface(byte classId) {
        super(classId);
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

    public final Image getImage() {
        return image;
    }
}
