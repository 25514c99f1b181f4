/*
 * Keeps one identifier per install in the app's private shared preferences, under a fixed file
 * name and key.
 */
package com.calsario;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class UUIDHelper {

    private static final String UUID_PREFERENCES = "UUID_PREFERENCES";
    private static final String KEY_UUID = "KEY_UUID";

    /**
     * A random UUID is made on the first call and kept, so every later call returns the same one.
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(UUID_PREFERENCES, Context.MODE_PRIVATE);
        String uuid = preferences.getString(KEY_UUID, "");
        // An empty stored value counts as missing, so a blank entry is replaced; synchronized
        // keeps two first calls from making two different IDs.
        if (uuid.length() == 0) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the ID is stored before it is returned.
            preferences.edit().putString(KEY_UUID, uuid).commit();
        }
        return uuid;
    }
}
