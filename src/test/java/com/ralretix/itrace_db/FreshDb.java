package com.ralretix.itrace_db;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The data source is a static singleton: give each test one over its own, empty database. */
public class FreshDb {
    public static ItraceDataSource open() {
        try {
            // The private static field is reached by reflection.
            Field instance = ItraceDatabaseManager.class.getDeclaredField("mDataSource");
            instance.setAccessible(true);
            // Closing and deleting means the next instance starts on an empty database file.
            if (instance.get(null) != null) { // a second site in one test: drop the first one's database
                ((ItraceDataSource) instance.get(null)).close();
                RuntimeEnvironment.getApplication().deleteDatabase(ItraceDataSource.DATABASE_NAME);
            }
            // Reset before initializeInstance.
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed field fails the test loudly instead of reusing stale data.
            throw new AssertionError(e);
        }
        ItraceDatabaseManager.initializeInstance(RuntimeEnvironment.getApplication());
        return ItraceDatabaseManager.getDataSoure();
    }
}
