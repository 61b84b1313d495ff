package com.dorbetix.host;

import android.content.ContentResolver;
import android.provider.Settings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host device's secure settings: Robolectric's, plus the ANDROID_ID that every real device
 * has and that the app sends as its Device-ID header.
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSettings extends ShadowSettings.ShadowSecure {
    static final String ANDROID_ID = "5f0e3c2a9b7d4e61";

    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        return withDeviceId(name, ShadowSettings.ShadowSecure.getString(resolver, name));
    }

    @Implementation
    protected static String getStringForUser(ContentResolver resolver, String name, int userHandle) {
        return withDeviceId(name, ShadowSettings.ShadowSecure.getStringForUser(resolver, name, userHandle));
    }

    private static String withDeviceId(String name, String value) {
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? ANDROID_ID : value;
    }
}
