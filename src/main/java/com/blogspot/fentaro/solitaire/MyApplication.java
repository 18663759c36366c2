/*
 * Installs a process-wide uncaught-exception handler on start-up. The handler saves the previous
 * default handler and keeps the last crash time under "last_error_time" in the default
 * SharedPreferences. It restarts the app at most once per 9999 ms window and hands any later crash
 * in that window to the previous handler.
 */
package com.blogspot.fentaro.solitaire;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class MyApplication extends Application{
	private Thread.UncaughtExceptionHandler defaultUEH;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(unCaughtExceptionHandler);
	}
	
	private final Thread.UncaughtExceptionHandler unCaughtExceptionHandler = new Thread.UncaughtExceptionHandler()
    {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MyApplication.this);
            long lastTime = pref.getLong("last_error_time", 0);
            // The stored time defaults to 0, so the first crash always restarts. For example, a
            // crash at t is recorded and restarts the app; a second crash at t + 5000 gives 5000 <
            // 9999 and goes to the default handler.
            if (System.currentTimeMillis()-lastTime < 9999) {
                defaultUEH.uncaughtException(thread, ex);
            } else {
                // commit() writes the time synchronously, so it is on disk before restartApp kills
                // the process.
                pref.edit().putLong("last_error_time", System.currentTimeMillis()).commit();
                restartApp();
            }
        }
    };
    
    private void restartApp() {
    	try {
			Intent intent = new Intent(MyApplication.this, FullscreenActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        startActivity(intent);
	        // The process is killed right after the activity is queued; FLAG_ACTIVITY_NEW_TASK is
	        // needed because the start comes from an Application context.
	        System.exit(0);
    	} catch (Exception e) {
    		System.exit(0);
    	}
    }

}
