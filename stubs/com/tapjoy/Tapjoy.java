/*
 * Stand-in for the Tapjoy SDK's entry point (an ad service, not served): connect succeeds for a
 * non-empty key and fails for an empty one; the rest is logged.
 */
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void connect(Context context, String sdkKey, Hashtable<String, String> connectFlags,
                               TJConnectListener listener) {
        if (sdkKey != null && sdkKey.length() > 0) {
            Log.i(TAG, "connected");
            listener.onConnectSuccess();
        } else {
            Log.w(TAG, "connect failed: no SDK key");
            listener.onConnectFailure();
        }
    }

    public static void onActivityStart(Activity activity) {
        Log.i(TAG, "activity started: " + activity.getClass().getSimpleName());
    }

    public static void onActivityStop(Activity activity) {
        Log.i(TAG, "activity stopped: " + activity.getClass().getSimpleName());
    }

    public static void setUserID(String userId) {
        Log.i(TAG, "user ID: " + userId);
    }
}
