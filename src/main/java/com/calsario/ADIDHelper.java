/*
 * Returns the device's advertising ID to a listener. A non-empty value saved in private shared
 * preferences is passed back at once on the caller's thread. Otherwise the ID is fetched from
 * Google Play services on a new thread, and the listener runs on that thread before the value is
 * saved.
 */
package com.calsario;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class ADIDHelper {

    private static final String ADID_PREFERENCES = "ADID_PREFERENCES";
    private static final String KEY_ADID = "KEY_ADID";

    public static void getAdid(final Context context, final AdidListener listener) {
        final SharedPreferences preferences = context.getSharedPreferences(ADID_PREFERENCES, Context.MODE_PRIVATE);
        String adid = preferences.getString(KEY_ADID, "");
        if (adid.length() > 0) {
            listener.onFetchAdid(adid);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Stays empty if the lookup throws, so the listener gets "" and "" is saved,
                    // which the length check above reads as not saved; the next call therefore
                    // fetches again.
                    String adid = "";
                    try {
                        adid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    listener.onFetchAdid(adid);
                    preferences.edit().putString(KEY_ADID, adid).apply();
                }
            }).start();
        }
    }

    public interface AdidListener {
        void onFetchAdid(String adid);
    }
}
