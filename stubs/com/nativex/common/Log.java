/*
 * Stand-in for NativeX's com.nativex.common.Log (an ad SDK, not served): writes to android.util.Log.
 */
package com.nativex.common;

public class Log {
    private static final String TAG = "NativeX";

    public static void w(String message) {
        android.util.Log.w(TAG, message);
    }
}
