/*
 * Application subclass whose onCreate only calls the framework.
 */
package com.allanix.bledim;

import android.app.Application;

public class MyApplication extends Application {

    @Override
    public void onCreate(){
        super.onCreate();
    }

}
