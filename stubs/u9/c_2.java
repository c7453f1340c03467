package u9;

import android.content.Context;

/**
 * Stand-in for Play's in-app update manager factory (a store service, not rebuilt here).
 */
public class c_2 {
    public static b_2 a(Context context) {
        return new b_2();
    }
}
