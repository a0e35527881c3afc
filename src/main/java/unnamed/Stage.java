package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Native module and class 10: what the display shows. The start shows canvas, which paints the
 * shown screen.
 */
public final class Stage extends Node {

    public static Screen screen;
    public static Theme theme;
    public static Stage current;
    public static Component focused;
    public static Canvas canvas;

    private Stage() {
        super((byte) 10);
    }

    public static void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Fills the screen with Platform.color, then draws the shown screen's members in order: a
     * visible component as its bounds filled with its color and its label in the inverse color,
     * a sprite at its x, y with its flags as the transform.
     */
    public static void paint(Graphics g) {
        g.setColor(Platform.color);
        // Only the clip is filled, so a partial repaint leaves the rest of the canvas as it was.
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        // With no screen shown, only the background is drawn.
        if (screen == null) {
            return;
        }
        // Members are drawn in list order, so later ones cover earlier ones. componentAt scans
        // backwards to match this.
        for (int i = 0; i < screen.members.size(); i++) {
            Object member = screen.members.elementAt(i);
            if (isShown(member)) {
                Component component = (Component) member;
                Rect bounds = component.bounds;
                g.setColor(component.color);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                if (component.label != null) {
                    // XOR with 0xFFFFFF inverts each RGB channel: a red 0xFF0000 fill gives a
                    // 0x00FFFF label.
                    g.setColor(component.color ^ 0xFFFFFF);
                    g.drawString(component.label.toJavaString(), bounds.x, bounds.y, Graphics.TOP | Graphics.LEFT);
                }
            } else if (member instanceof Sprite) {
                Sprite sprite = (Sprite) member;
                sprite.paint(g, sprite.x, sprite.y, 255, sprite.flags);
            }
        }
    }

    /**
     * Hidden components and ones without bounds are neither painted nor hit.
     */
    private static boolean isShown(Object member) {
        return member instanceof Component && ((Component) member).visible && ((Component) member).bounds != null;
    }

    /**
     * The topmost shown component of the shown screen whose bounds intersect area, or null.
     */
    public static Component componentAt(Rect area) {
        // Needs a shown screen. The last member wins because it is painted on top.
        for (int i = screen.members.size() - 1; i >= 0; i--) {
            Object member = screen.members.elementAt(i);
            if (isShown(member) && Rect.intersects(((Component) member).bounds, area)) {
                return (Component) member;
            }
        }
        return null;
    }

    /**
     * Mode 0 shows the canvas with the host's title and soft keys, any other mode full screen.
     */
    public static void setMode(int mode) {
        // The flag is kept even when no canvas exists yet.
        Platform.fullScreen = mode != 0;
        if (canvas != null) {
            canvas.setFullScreenMode(Platform.fullScreen);
        }
    }

    /**
     * Focuses the index-th component of the shown screen.
     */
    public static void select(int index) {
        for (int i = 0; i < screen.members.size(); i++) {
            // index counts only Components, skipping sprites and other members. The post-decrement
            // makes 0 the first one, and an index past the last component leaves focus unchanged.
            if (screen.members.elementAt(i) instanceof Component && index-- == 0) {
                focused = (Component) screen.members.elementAt(i);
                return;
            }
        }
    }

    /**
     * Like remove, this needs a shown screen.
     */
    public static void clear() {
        screen.members.removeAllElements();
    }

    /**
     * The Items on the screen with that id, or null when it is not open.
     */
    public static Item[] items(int id) {
        // The screen is looked up by id and need not be the shown one.
        Screen shown = Screen.find(id);
        if (shown == null) {
            return null;
        }
        Vector found = new Vector();
        for (int i = 0; i < shown.members.size(); i++) {
            if (shown.members.elementAt(i) instanceof Item) {
                found.addElement(shown.members.elementAt(i));
            }
        }
        Item[] items = new Item[found.size()];
        found.copyInto(items);
        return items;
    }

    public static void remove(Component component) {
        screen.members.removeElement(component);
    }
}
