package com.talsatra.vpn.db;

import android.content.Context;

import androidx.room.Room;

/**
 * Keeps the app's one Room database. Queries may run on the main thread, where VPNLogManager
 * inserts its logs.
 */
public class DBManager {

    private static final String DATABASE_NAME = "talsatra_vpn.db";
    private static volatile DBManager instance;
    private final AppDatabase database;

    private DBManager(Context context) {
        database = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DATABASE_NAME)
                .allowMainThreadQueries()
                .build();
    }

    public static DBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (DBManager.class) {
                if (instance == null) {
                    instance = new DBManager(context);
                }
            }
        }
        return instance;
    }

    public AppDatabase getDatabase() {
        return database;
    }
}
