package com.google.firebase.crashlytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Firebase Crashlytics (a telemetry service that can't be had here): keeps the custom
 * keys in memory and sends nothing.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> mCustomKeys = new ConcurrentHashMap<>();
    private boolean mCollectionEnabled;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Held only in memory; Firebase Crashlytics persists this setting across app restarts.
     */
    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        mCustomKeys.put(key, String.valueOf(value));
    }
}
