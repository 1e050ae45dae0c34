// Stand-in for Firebase Performance's entry point (called as g.d.d.c0.c): the default app's
// performance instance, which has to exist before a trace is made.
package g.d.d.c0;

public class c {
    /** The default app's performance instance (getInstance). */
    public static c a() {
        return g.d.d.d.c().d_4.a(c.class);
    }
}
