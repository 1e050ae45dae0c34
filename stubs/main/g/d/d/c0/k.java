// Stand-in for Firebase Performance's clock (called as g.d.d.c0.k): the time source traces measure with.
package g.d.d.c0;

public class k {
    private static final k INSTANCE = new k();

    public static k a() {
        return INSTANCE;
    }

    /** A monotonic time in nanoseconds. */
    public long nanoTime() {
        return System.nanoTime();
    }
}
