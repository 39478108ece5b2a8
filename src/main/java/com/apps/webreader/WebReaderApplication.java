package com.apps.webreader;

import android.app.Application;
import android.content.Context;

/**
 * The application class. It keeps the application context for code that has no activity at hand.
 */
public class WebReaderApplication extends Application {

    private static Context _context;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = getApplicationContext();
    }

    public static Context getAppContext() {
        return _context;
    }
}
