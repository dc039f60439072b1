/*
 * Stand-in for the location-data SDK that Application.initDataSdk starts: no registry serves it,
 * so this plain replacement only records that it was started for the given context.
 */
package b.d.b;

import android.content.Context;

public final class c_2 {

    private static Context context;

    private c_2() {
    }

    public static void m(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static boolean isStarted() {
        return context != null;
    }
}
