package com.apps.webreader;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.apps.webreader.services.TaskService;

/**
 * The application class. It keeps the application context for code that has no activity at hand,
 * and starts the background update service.
 */
public class WebReaderApplication extends Application {

    private static Context _context;

    @Override
    public void onCreate() {
        super.onCreate();
        _context = getApplicationContext();
        // The background update of the library runs once each time the app starts.
        startService(new Intent(this, TaskService.class));
    }

    public static Context getAppContext() {
        return _context;
    }
}
