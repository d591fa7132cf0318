package com.fn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database behind RW.
 * msg: JSON blobs keyed by user_code_uid (friend and group lists).
 * new_msg: one conversation row per targetid ("<target>_<owner>") with its unread counts.
 * im_msg: chat history, keyed by creationtime.
 */
public class DataBase extends SQLiteOpenHelper {
    private static final String NAME = "fn.db";
    private static final int VERSION = 1;

    public DataBase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table msg(user_code_uid text primary key,msg_json text)");
        db.execSQL("create table new_msg(targetid text primary key,status real,online_count real,offline_count real,creationtime text,msg text,ownerid text)");
        db.execSQL("create table im_msg(creationtime text,status real,targetid text,fromid text,filepath text,msg text,ownerid text,flag text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
