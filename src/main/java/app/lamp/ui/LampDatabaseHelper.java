/*
 * SQLite open helper for RQLamp.db at schema version 1. Groups and scenes point at each other
 * through s_ID and g_ID, paired lamps link a MAC to a group, and scene-lamp rows join a scene and
 * a lamp with their settings. An upgrade drops every table and recreates the schema, so stored
 * rows are lost.
 */
package app.lamp.ui;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 创建数据库，包含四个表：t_Group，t_PairLamp，t_Scene，t_SceneLamp
 */
public final class LampDatabaseHelper extends SQLiteOpenHelper {
    public static SQLiteDatabase database = null;
    private Context context;

    public LampDatabaseHelper(Context ctx) {
        super(ctx, "RQLamp.db", null, 1);
        this.context = ctx;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE [t_Group] (" + "[g_ID] INTEGER PRIMARY KEY autoincrement," + "[g_Name] varchar(10)," + "[g_Img] integer," +
            "[s_ID] integer," + "[g_Common] integer" + ")");
        db.execSQL("CREATE TABLE [t_PairLamp](" + "[l_ID] INTEGER PRIMARY KEY autoincrement," + "[g_ID] INTEGER," +
            "[l_Mac] varchar(18)," + "[l_Name] varchar(10)," + "[l_Firm] integer," + "[l_Type] integer)");
        db.execSQL("CREATE TABLE [t_Scene](" + "[s_ID] INTEGER PRIMARY KEY autoincrement," + "[g_ID] integer," +
            "[s_Name] varchar(10)," + "[s_Img] integer," + "[s_Common] integer" + ")");
        // t_SceneLamp has no primary key, so one scene and lamp pair can appear more than once. It
        // stores on/off, colour channels, effect strings and open and close timers with repeat and
        // delay.
        db.execSQL("CREATE TABLE[t_SceneLamp](" + "[s_ID] integer," + "[l_ID] integer,"
            + "[isOpen] integer," + "[isOpenDelay] integer," + "[ColorType] integer,"
            + "[brightness] integer," + "[color] integer," + "[green] integer," + "[blue] integer,"
            + "[red] integer," + "[RGBProcess] integer," + "[change] varchar(36),"
            + "[changeprocess] varchar(10)," + "[time_Open] integer," + "[time_OpenTime] varchar(4),"
            + "[time_OpenRepeat] integer," + "[time_OpenDelay] integer," + "[time_Close] integer,"
            + "[time_CloseTime] varchar(4)," + "[time_CloseRepeat] integer,"
            + "[time_CloseDelay] integer," + "[isUsed] integer" + ")");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops and recreation run in one transaction: if any statement throws, the exception is
        // printed, setTransactionSuccessful is skipped and endTransaction rolls every change back.
        db.beginTransaction();
        try {
            db.execSQL("drop table if exists [t_Group]");
            db.execSQL("drop table if exists [t_PairLamp]");
            db.execSQL("drop table if exists [t_Scene]");
            db.execSQL("drop table if exists [t_SceneLamp]");
            onCreate(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            db.endTransaction();
        }
    }

    @Override
    public final synchronized void close() {
        super.close();
    }
}
