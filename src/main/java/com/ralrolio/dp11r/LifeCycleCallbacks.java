/*
 * Keeps one process-wide instance, registered with the Application by init, that counts activities
 * between onActivityStarted and onActivityStopped. When that count drops to zero and a device has
 * been set through setConnectedDevice, it disconnects the device and forgets it.
 */
package com.ralrolio.dp11r;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralrolio.dp11r.module.Device;

/**
 * Counts the app's started activities and disconnects the connected device when the last one
 * stops, so that no connection outlives the app's screens.
 */
public class LifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Null until init runs; get returns it as it is.
     */
    private static LifeCycleCallbacks mInstance;

    private int mStartedCount = 0;
    private Device mConnectedDevice;

    public static void init(Application application) {
        mInstance = new LifeCycleCallbacks();
        application.registerActivityLifecycleCallbacks(mInstance);
    }

    public static LifeCycleCallbacks get() {
        return mInstance;
    }

    public void setConnectedDevice(Device device) {
        mConnectedDevice = device;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Moving between screens keeps the count above zero, because the next activity starts
        // before the previous one stops. Only leaving the app brings it back to zero, e.g. one
        // start followed by one stop.
        mStartedCount--;
        if (mStartedCount == 0 && mConnectedDevice != null) {
            mConnectedDevice.disconnect();
            mConnectedDevice = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
