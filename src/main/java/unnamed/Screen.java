package unnamed;

import java.util.Vector;

/**
 * Native module and class 6: the game's screens, each an id and the natives on it, drawn in order.
 * The open screens form a stack whose top is the shown one, Stage.screen.
 */
public final class Screen extends Node {

    /**
     * The open screens in order; the last element is the shown one.
     */
    private static Vector screens = new Vector();
    public int id;
    public Vector members = new Vector();

    private Screen(int id) {
        super((byte) 6);
        this.id = id;
    }

    /**
     * Opens the screen with that id, or brings it forward when it is open, and shows it.
     */
    public static void open(int id) {
        Screen screen = find(id);
        if (screen == null) {
            // A new screen registers itself as a native of class 6.
            screen = new Screen(id);
        } else {
            // Removing and adding it again moves it to the top.
            screens.removeElement(screen);
        }
        screens.addElement(screen);
        Stage.screen = screen;
    }

    /**
     * The open screen with that id, or null.
     */
    public static Screen find(int id) {
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (((Screen) screens.elementAt(i)).id == id) {
                return (Screen) screens.elementAt(i);
            }
        }
        return null;
    }

    /**
     * Closes the screen with that id and shows the one opened before it.
     */
    public static void close(int id) {
        // An id that is not open gives null, and removing null changes nothing; the top is shown
        // anyway.
        screens.removeElement(find(id));
        // With no open screen nothing is shown.
        Stage.screen = screens.isEmpty() ? null : (Screen) screens.lastElement();
    }

    /**
     * Adds the natives of those handles to the shown screen.
     */
    public static void push(int[] handles) {
        for (int i = 0; i < handles.length; i++) {
            // Stage.screen must not be null; handles keep their order, which is the draw order,
            // and a repeated handle is added twice.
            Stage.screen.members.addElement(NativeBridge.vm.references[handles[i]]);
        }
    }

    /**
     * Makes the natives of those handles the shown screen's whole content.
     */
    public static void replace(int[] handles) {
        Stage.screen.members.removeAllElements();
        push(handles);
    }
}
