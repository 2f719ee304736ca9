/*
 * Initialises LifeCycleCallbacks with this application when the application is created.
 */
package com.ralrolio.dp11r;

import android.app.Application;

public class RepellerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LifeCycleCallbacks.init(this);
    }
}
