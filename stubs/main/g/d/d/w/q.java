// Stand-in for Firebase Instance ID's result (called as g.d.d.w.q): carries this install's token.
package g.d.d.w;

public class q {
    private final String token;

    public q(String token) {
        this.token = token;
    }

    /** The token (getToken). */
    public String a() {
        return token;
    }
}
