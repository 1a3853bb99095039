/*
 * Saves the application instance when constructed, so static code can fetch a Context.
 */
package com.garrobex.bbve;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {
	public MyApp()   {
		super();
		appContext = this;
	}
	private static MyApp appContext;
	public static Context getAppContext() {
		return appContext;
	}

}
