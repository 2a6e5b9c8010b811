/*
 * Application entry point that initializes ItraceDatabaseManager with the application context
 * before any activity is created.
 */
package com.ralretix.adpro.itrace;

import android.app.Application;

import com.ralretix.itrace_db.ItraceDatabaseManager;

public class Itrace extends Application {
    @Override public void onCreate() {
        super.onCreate();
        ItraceDatabaseManager.initializeInstance(getApplicationContext());
    }
}
