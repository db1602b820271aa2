/*
 * Opens the agenttrack.db SQLite database through one shared helper and creates every table
 * described in mdbTrackSet on each open, because onCreate adds nothing.
 */
package com.dalriria.agent.Track;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class mdbTrackOpenHelper extends SQLiteOpenHelper {

    private static mdbTrackOpenHelper sInstance;

    /**
     * Synchronized so concurrent first calls build only one helper; later calls return it whatever
     * context they pass.
     */
    public static synchronized mdbTrackOpenHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new mdbTrackOpenHelper(context);
        }
        return sInstance;
    }

    private static final int DATABASE_VERSION = 2;

    private mdbTrackOpenHelper(Context context) {
        super(context, "agenttrack.db", null, DATABASE_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
         // Moving from version 1 drops the track table with its rows and recreates it from
         // mdbTrackSet.
         if (oldVersion<2) {
             db.execSQL("DROP TABLE "+mdbTrackSet.track._DATATABLE_NAME);
             db.execSQL(mdbTrackSet.getCREATE_STRING(mdbTrackSet.track.class));
        }
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        final String[] CREATE_TABLES=mdbTrackSet.getdbCREATE_STRING();
        for (int i=0; i<CREATE_TABLES.length; i++) {
            db.execSQL(CREATE_TABLES[i]);
        }
    }

}
