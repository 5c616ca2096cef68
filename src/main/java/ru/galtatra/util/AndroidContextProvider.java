package ru.galtatra.util;

import android.content.Context;

/**
 * Holds the Android context for the links that need one (USB). The Android host sets it before
 * the service starts.
 */
public class AndroidContextProvider {

    private static final AndroidContextProvider instance = new AndroidContextProvider();
    private volatile Context context;

    public static AndroidContextProvider getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
