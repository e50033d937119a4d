/*
 * Lazily created singleton around a SQLiteOpenHelper for a database with a walk table and a
 * lap-walk table that share the same columns: text type, steps, distance and calories, plus an
 * integer time. addWalk merges a walk into the walk-table row with the same time, or inserts a new
 * row; getAllWalks reads that table in ascending time order; two delete methods clear rows by a
 * caller's selection or a whole table. Most public methods synchronize on the single instance, so
 * they do not run at the same time.
 */
package com.module.pedometer.tracking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.module.pedometer.data.WalkData;
import com.module.pedometer.util.AppContext;
import com.module.pedometer.util.AppUtils;

import java.util.ArrayList;

public class WalkDatabase {

    /**
     * Volatile, so the double-checked locking in getInstance never hands another thread a partly
     * constructed instance.
     */
    private static volatile WalkDatabase instance = null;
    /**
     * Encodes major * 10000 + minor * 100 + patch, the same split onUpgrade uses to format the old
     * version.
     */
    private static final int DATABASE_VERSION = 10000; // 1.0.0
    private static final String DATABASE_NAME = "erin_pedometer_data.db";
    /**
     * Public so callers can name tables and columns in their own selections; both tables use these
     * column names.
     */
    public static String walkTable = "erin__pedometer_walk",
            lapWalkTable = "erin__pedometer_lapwalk",
            typeColumn = "erin_pedometer_type",
            stepsColumn = "erin_pedometer_steps",
            distanceColumn = "erin_pedometer_distance",
            caloriesColumn = "erin_pedometer_calories",
            timeColumn = "erin_pedometer_time";

    private OpenHelper helper = null;

    private WalkDatabase() {
        // Uses the application context from AppContext; the helper opens the database file only on
        // the first getReadableDatabase or getWritableDatabase call.
        helper = new OpenHelper(AppContext.getContext());
    }

    public static WalkDatabase getInstance() {
        if (instance == null) {
            synchronized (WalkDatabase.class) {
                if (instance == null) {
                    instance = new WalkDatabase();
                }
            }
        }

        return instance;
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        return helper.getReadableDatabase();
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        return helper.getWritableDatabase();
    }

    /**
     * The selection is a raw WHERE clause with no bound arguments, and null deletes every row;
     * true means no SQLiteException occurred, even if no rows matched.
     */
    public boolean deleteWalkBySelection(String selection) {
        AppUtils.logInfo("[deleteWalkbySelection] selection = " + selection);

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(walkTable, selection, null);
            return true;
        } catch (SQLiteException e) {
            AppUtils.logError("[deleteWalkbySelection] SQLiteException e = " + e);
            return false;
        }
    }

    /**
     * Deletes all rows but keeps the table; failures are only logged, so the caller gets no
     * result.
     */
    public synchronized void deleteTable(String tableName) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.delete(tableName, null, null);
        } catch (SQLiteException e) {
            AppUtils.logError("[deleteTable][SQLiteException] e = " + e);
        }
    }

    /**
     * IF NOT EXISTS makes this safe to repeat, and the transaction creates both tables or neither.
     */
    private synchronized void createTables(SQLiteDatabase db) {
        db.beginTransaction();
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + walkTable
                + " ("
                + typeColumn            + " TEXT, "
                + stepsColumn           + " TEXT, "
                + distanceColumn        + " TEXT, "
                + caloriesColumn        + " TEXT, "
                + timeColumn            + " INTEGER);");

        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + lapWalkTable
                + " ("
                + typeColumn            + " TEXT, "
                + stepsColumn           + " TEXT, "
                + distanceColumn        + " TEXT, "
                + caloriesColumn        + " TEXT, "
                + timeColumn            + " INTEGER);");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private synchronized void markVersion(SQLiteDatabase db, String version) {
        db.beginTransaction();

        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Inserts the walk, or adds its steps, distance and calories to the row with the same time.
     *
     * @param walk type, steps, distance, calories and time of the walk
     * @return true once the walk is saved, false after an SQLiteException
     */
    public synchronized boolean addWalk(WalkData walk) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();

        ContentValues walkRow = new ContentValues();
        walkRow.put(typeColumn,         walk.getType());
        walkRow.put(stepsColumn,        walk.getSteps());
        walkRow.put(distanceColumn,     walk.getDistance());
        walkRow.put(caloriesColumn,     walk.getCalories());
        walkRow.put(timeColumn,         walk.getTime());

        Cursor c = null;
        try {
            // The time must match exactly, so two walks with the same time end up as one row.
            String selectionClause = timeColumn + "=" + walk.getTime();
            c = getReadableDatabase().query(walkTable, null, selectionClause, null, null, null, null);

            // Only the first matching row is merged; for example, stored steps "100" plus new
            // steps "20" are saved as "120.0", because the sum is a float turned back into a
            // string.
            if (c.moveToFirst()) {
                // update.
                walkRow.put(stepsColumn, String.valueOf(
                        Float.parseFloat(walk.getSteps()) + Float.parseFloat(c.getString(c.getColumnIndex(stepsColumn)))
                ));
                walkRow.put(distanceColumn, String.valueOf(
                        Float.parseFloat(walk.getDistance()) + Float.parseFloat(c.getString(c.getColumnIndex(distanceColumn)))
                ));
                walkRow.put(caloriesColumn, String.valueOf(
                        Float.parseFloat(walk.getCalories()) + Float.parseFloat(c.getString(c.getColumnIndex(caloriesColumn)))
                ));

                getWritableDatabase().update(
                        walkTable,
                        walkRow,
                        selectionClause,
                        null
                );
            } else {
                // No row matched, and neither table has a unique constraint, so replace inserts a
                // new row.
                getWritableDatabase().replace(WalkDatabase.walkTable, null, walkRow);
            }
            // Reached only without an exception; a NumberFormatException from a non-numeric stored
            // value is not caught here and leaves through the finally block, which rolls back.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            AppUtils.logError("[addWalk][SQLiteException] e = " + e);
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
            // Commits when marked successful and rolls back otherwise, including before the false
            // return after a caught SQLiteException.
            db.endTransaction();
        }

        return true;
    }

    /**
     * Returns an empty list when the table is empty or the query fails before any row is read.
     */
    public synchronized ArrayList<WalkData> getAllWalks() {

        ArrayList<WalkData> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = getReadableDatabase().query(walkTable, null, null, null, null, null, timeColumn + " asc");

            if (c.moveToFirst()) {
                do {
                    WalkData data = new WalkData();
                    data.setType(c.getString(c.getColumnIndex(typeColumn)));
                    data.setSteps(c.getString(c.getColumnIndex(stepsColumn)));
                    data.setDistance(c.getString(c.getColumnIndex(distanceColumn)));
                    data.setCalories(c.getString(c.getColumnIndex(caloriesColumn)));
                    data.setTime(c.getLong(c.getColumnIndex(timeColumn)));
                    list.add(data);
                } while (c.moveToNext());
            }
        } catch (SQLiteException e) {
            // return the rows read so far
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * A non-static inner class, so its callbacks can call the outer createTables.
     */
    private class OpenHelper extends SQLiteOpenHelper {

        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // For example, oldVersion 10203 gives major 1, minor 2 and patch 3, formatted as
            // "1.2.3".
            int major = oldVersion / 10000;
            int minor = (oldVersion / 100) % 100;
            int patch = oldVersion % 100;
            String version = String.format("%d.%d.%d", major, minor, patch);

            markVersion(db, version);
        }

    }

}
