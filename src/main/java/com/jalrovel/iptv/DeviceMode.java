package com.jalrovel.iptv;

import android.content.Context;

/**
 * The device mode that MainActivity stores: "" until the user chooses, then "TV" or "MOBILE".
 */
public final class DeviceMode {
    private DeviceMode() {}

    public static String get(Context c) {
        return new LocalStore(c).deviceMode();
    }
}
