package d.e.c.m.g;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the outside analytics class the shell imports under the obfuscated name
 * d.e.c.m.g.b_2 (an analytics service, not rebuilt here): n(context) and B(context) log each call.
 */
public class b_2 {
    private static final String TAG = "d.e.c.m.g.b_2";

    public static void n(Context context) {
        Log.i(TAG, "n");
    }

    public static void B(Context context) {
        Log.i(TAG, "B");
    }
}
