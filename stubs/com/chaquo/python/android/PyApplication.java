/* Stand-in for Chaquopy's PyApplication: starts the Python runtime stand-in with the app. */
package com.chaquo.python.android;

import android.app.Application;

import com.chaquo.python.Python;

public class PyApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        Python.start();
    }
}
