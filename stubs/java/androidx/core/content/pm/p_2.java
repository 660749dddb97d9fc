// Stand-in for a build-tool outline of the androidx core library (not on the class path): it
// creates the platform shortcut builder.
package androidx.core.content.pm;

import android.content.Context;
import android.content.pm.ShortcutInfo;

public final class p_2 {
    private p_2() {
    }

    public static ShortcutInfo.Builder a(Context context, String id) {
        return new ShortcutInfo.Builder(context, id);
    }
}
