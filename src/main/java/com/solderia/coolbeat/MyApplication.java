/*
 * Gives the PrefsManager singleton the app-private user preferences at process start, before any
 * activity reads settings.
 */
package com.solderia.coolbeat;

import android.app.Application;
import android.content.Context;

import app.files.PrefsManager;

public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PrefsManager.getInstance().setPreferences(getApplicationContext().getSharedPreferences("user", Context.MODE_PRIVATE));
    }
}
