/*
 * Stands in for LitePal's org.litepal.LitePalApplication (the LitePal library is not available).
 * A small replacement written for this project: it keeps the application context for the local
 * database (org.litepal.tablemanager.Connector).
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

	private static Context sContext;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
	}

	public static Context getContext() {
		return sContext;
	}
}
