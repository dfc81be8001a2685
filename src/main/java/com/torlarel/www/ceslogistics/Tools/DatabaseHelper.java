/*
 * Extends SQLiteOpenHelper, which calls onCreate once when the database file is new and onUpgrade
 * when the version passed in is higher than the stored one.
 */
package com.torlarel.www.ceslogistics.Tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torlarel.www.ceslogistics.main.MainActivityFirst;

/**
 * Opens the message database; msg_table holds the pushed messages.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The schema comes from MainActivityFirst.CREATE_MSG, so table changes are made there.
        db.execSQL(MainActivityFirst.CREATE_MSG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
