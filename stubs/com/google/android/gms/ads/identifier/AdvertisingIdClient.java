/*
 * Stand-in for Google Play services' AdvertisingIdClient (an ad service, not served): the device's
 * advertising ID is one random UUID kept for the process.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {
    private static final String DEVICE_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(DEVICE_ID);
    }

    public static final class Info {
        private final String _id;

        Info(String id) {
            _id = id;
        }

        public String getId() {
            return _id;
        }
    }
}
