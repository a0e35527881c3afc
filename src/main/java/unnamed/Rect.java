package unnamed;

/**
 * Native class 5: a rectangle whose width and height count pixels, so it covers x..x+width-1 and
 * y..y+height-1.
 */
public final class Rect extends Node {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect(int x, int y, int width, int height) {
        super((byte) 5);
        set(x, y, width, height);
    }

    public Rect(Rect rect) {
        this(rect.x, rect.y, rect.width, rect.height);
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets dst to the common part of a and b, with a width or height of 0 where there is none; dst
     * may be a or b.
     */
    public static void intersect(Rect dst, Rect a, Rect b) {
        int left = Math.max(a.x, b.x);
        int top = Math.max(a.y, b.y);
        // x + width is one past the last pixel, so right and bottom are exclusive.
        int right = Math.min(a.x + a.width, b.x + b.width);
        int bottom = Math.min(a.y + a.height, b.y + b.height);
        // a at 0,0 size 10,10 and b at 5,5 size 10,10 give 5,5 size 5,5; apart, right - left goes
        // negative and is held at 0. The edges are computed before set, so dst may be a or b.
        dst.set(left, top, Math.max(0, right - left), Math.max(0, bottom - top));
    }

    /**
     * True when a and b share at least one pixel.
     */
    public static boolean intersects(Rect a, Rect b) {
        // The comparison is strict, so rects that only touch, such as x 0 width 10 and x 10, do
        // not intersect.
        return a.x < b.x + b.width && b.x < a.x + a.width && a.y < b.y + b.height && b.y < a.y + a.height;
    }

    /**
     * True when every pixel of b lies in a.
     */
    public static boolean contains(Rect a, Rect b) {
        // Edges may coincide; a equal to b counts as containing it.
        return b.x >= a.x && b.y >= a.y && b.x + b.width <= a.x + a.width && b.y + b.height <= a.y + a.height;
    }
}
