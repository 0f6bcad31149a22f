/*
 * Stores itself in a static field when created; getContext returns null until Application.onCreate
 * has run.
 */
package com.mivorio.dev710696.app786578;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one.
 */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    static Context getContext() {
        return context;
    }
}
