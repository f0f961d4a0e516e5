/*
 * Stores the application context in a static field so other classes can use it without their own
 * context.
 */
package com.dorderia.apps.nightlight;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate(){
        super.onCreate();
        appContext = getApplicationContext();
    }
}
