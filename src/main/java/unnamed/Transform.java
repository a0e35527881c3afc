package unnamed;

/**
 * Native class 20: six values, as the constructors give them (the missing ones stay 0).
 */
public final class Transform extends Node {

    public int a;
    public int b;
    public int c;
    public int d;
    public int e;
    public int f;

    public Transform(int a, int b, int c, int d, int e, int f) {
        // Chains through the three-value constructor, so every instance gets class id 20.
        this(a, b, c);
        this.d = d;
        this.e = e;
        this.f = f;
    }

    public Transform() {
        super((byte) 20);
    }

    public Transform(int a, int b, int c) {
        this();
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
