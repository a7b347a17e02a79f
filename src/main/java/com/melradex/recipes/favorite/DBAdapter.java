/*
 * Wraps the one-table SQLite file favorites.db in an open, add, delete and close cycle. openDB
 * must run before add or deleteRowByUrl, since both use the db field it sets; closeDB closes
 * through the helper. DBHelper creates the table the first time the file is opened, and at version
 * 1 it has no upgrade steps.
 */
package com.melradex.recipes.favorite;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The favourites table: one row per saved recipe, with its title, image_url and recipe id.
 */
public class DBAdapter {

    static final String TABLE = "favorites";

    DBHelper helper;
    SQLiteDatabase db;

    public DBAdapter(Context context) {
        helper = new DBHelper(context);
    }

    public void openDB() {
        db = helper.getWritableDatabase();
    }

    public void closeDB() {
        helper.close();
    }

    public long add(String title, String image_url, String id) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("image_url", image_url);
        values.put("recipe_id", id);
        // insert returns the new row's _id, or -1 when the row could not be inserted.
        return db.insert(TABLE, null, values);
    }

    public int deleteRowByUrl(String image_url) {
        // This removes every row with that image_url, so two favourites that share an image both
        // go; it returns the number of rows removed.
        return db.delete(TABLE, "image_url = ?", new String[]{image_url});
    }

    static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, "favorites.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is filled in automatically, and a duplicate title or recipe_id is never
            // rejected, so the same recipe can be saved twice.
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, image_url TEXT, recipe_id TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
