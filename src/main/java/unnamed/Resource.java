package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Native class 19: the Surface loaded from the jar resource of that name (from the jar's root).
 */
public final class Resource extends Surface {

    public VmString name;

    public Resource(VmString name) {
        super((byte) 19);
        this.name = name;
        try {
            // Resource names are relative to the jar root, hence the leading slash; a missing
            // image throws IOException.
            image = Image.createImage("/" + name.toJavaString());
        } catch (IOException e) {
            // The native is already registered by super before this is thrown.
            throw new IllegalArgumentException("no image resource " + name.toJavaString());
        }
    }
}
