// Stand-in for a build-tool outline of the androidx core library (not on the class path): an
// API-level marker call that does nothing.
package androidx.core.content.pm;

public final class q_2 {
    private q_2() {
    }

    public static void a() {
    }
}
