// Stand-in for Firebase Performance's app state monitor (called as g.d.d.c0.g.a), handed to each trace.
package g.d.d.c0.g;

public class a {
    private static final a INSTANCE = new a();

    public static a a() {
        return INSTANCE;
    }
}
