/*
 * Creates and opens the SQLite store that every screen shares, with one Face row per scored face.
 * Callers open it by file name and version, and a raised version rebuilds the table.
 */
package com.example.cameraalbumface;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the face store. Table Face holds one row per scored face; beauty_degree is the whole part
 * of beauty, the bucket CountFragment counts by.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {

    static final String CREATE_FACE = "create table Face ("
            + "id integer primary key autoincrement, "
            + "picture blob, "
            + "age real, "
            + "beauty real, "
            + "beauty_degree integer, "
            + "date text)";

    public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_FACE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: the table is dropped and created empty.
        db.execSQL("drop table if exists Face");
        onCreate(db);
    }
}
