package com.renvozo.library.application;

import android.app.Application;

/**
 * Base class of the program's Application. Keeps the one process-wide instance that the libraries
 * reach through {@link #getApplication()} (also looked up by name through reflection by the native
 * library loaders).
 */
public class BaseApplication extends Application {

    private static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, so getApplication returns null before the Application has been created.
        application = this;
    }

    public static Application getApplication() {
        return application;
    }
}
