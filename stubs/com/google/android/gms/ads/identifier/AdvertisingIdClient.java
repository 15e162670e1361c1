/*
 * Stand-in for Google Play services' advertising id client (an ad service, not to be had here):
 * one random id for the device, kept while the process lives.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final Info info = new Info(UUID.randomUUID().toString());

    /**
     * The context is ignored and the one id comes back at once. Play services' call blocks, throws
     * when made on the main thread and may fail.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        return info;
    }

    public static class Info {

        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return false;
        }
    }
}
