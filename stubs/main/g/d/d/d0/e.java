// Stand-in for a helper that Firebase ships under the obfuscated name g.d.d.d0.e: compares two longs.
package g.d.d.d0;

public final class e {
    private e() {
    }

    /** Negative, zero or positive as a is less than, equal to or greater than b. */
    public static int r(long a, long b) {
        return Long.compare(a, b);
    }
}
