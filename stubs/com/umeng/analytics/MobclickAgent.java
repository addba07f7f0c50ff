/*
 * Stand-in for the analytics SDK's MobclickAgent, with only the two members that JXTGEngine calls.
 * The real SDK reports to its maker's servers and its served builds lack getConfigParams; here the
 * online parameters are what the app keeps in its "online_config" SharedPreferences, and events are
 * only logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    /**
     * Returns the online parameter stored under the key, or "" when there is none.
     */
    public static String getConfigParams(Context context, String key) {
        return context.getSharedPreferences("online_config", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void onEvent(Context context, String eventId) {
        // Only logs here, whereas the real SDK records the event.
        Log.i("MobclickAgent", "onEvent " + eventId);
    }
}
