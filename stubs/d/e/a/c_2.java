package d.e.a;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the outside analytics class the shell imports under the obfuscated name d.e.a.c_2
 * (an analytics service, not rebuilt here): a(context, event, map) logs the event with its map.
 */
public class c_2 {
    private static final String TAG = "d.e.a.c_2";

    public static void a(Context context, String event, Map<String, Object> map) {
        Log.i(TAG, event + " " + map);
    }
}
