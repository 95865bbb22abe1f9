/*
 * Stands in for LitePal's org.litepal.tablemanager.Connector (the LitePal library is not available).
 * A small replacement written for this project: it opens the app's SQLite database file, in which
 * org.litepal.crud.DataSupport keeps one table per model class.
 */
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.litepal.LitePalApplication;

public class Connector {

	private static final String DB_NAME = "local_data.db";

	private static SQLiteOpenHelper sHelper;
	private static Context sHelperContext;

	public static synchronized SQLiteDatabase getDatabase() {
		Context context = LitePalApplication.getContext();
		// A new application (a new process) opens its own database file
		if (sHelper == null || sHelperContext != context) {
			if (sHelper != null) {
				sHelper.close();
			}
			sHelperContext = context;
			sHelper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// tables are made by DataSupport when a model class is first used
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		return sHelper.getWritableDatabase();
	}
}
