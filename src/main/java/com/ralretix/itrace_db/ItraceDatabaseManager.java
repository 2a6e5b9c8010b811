/*
 * Keeps one ItraceDataSource shared by the whole process; initializeInstance must run before
 * getDataSoure, which otherwise throws IllegalStateException.
 */
package com.ralretix.itrace_db;

import android.content.Context;

public class ItraceDatabaseManager {
    static private ItraceDataSource mDataSource;

    public static synchronized void initializeInstance(Context context) {
        // Later calls keep the first instance and ignore the context they pass.
        if (mDataSource == null) {
            mDataSource = new ItraceDataSource(context);
        }
    }

    public static synchronized ItraceDataSource getDataSoure() {
        if (mDataSource == null) {
            throw new IllegalStateException(ItraceDatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }

        return mDataSource;
    }
}
