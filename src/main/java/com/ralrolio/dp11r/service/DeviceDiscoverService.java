/*
 * Abstract front for device discovery with one lazily created process-wide instance.
 * getDiscoverService builds a BleService on the first call and returns that same object
 * afterwards, while every call overwrites the static mContext. Callers start and stop scans
 * through it and hear about devices through DiscoverCallback.
 */
package com.ralrolio.dp11r.service;

import android.content.Context;

import com.ralrolio.dp11r.module.Device;

public abstract class DeviceDiscoverService {
    private static final String TAG = DeviceDiscoverService.class.getSimpleName();

    static Context mContext;
    DiscoverCallback mDiscoverCallback;
    /**
     * Public and writable; setting it to null makes the next getDiscoverService call build a fresh
     * BleService.
     */
    static public DeviceDiscoverService mInstance;
    boolean isDiscover = false;

    public static DeviceDiscoverService getDiscoverService(Context context) {
        mContext = context;
        if (mInstance == null) {
            mInstance = new BleService(context);
        }
        return mInstance;
    }

    public interface DiscoverCallback {
        public void onDeviceDiscover(Device device);

        public void onDeviceDisconnect(Device device);

        public void onDiscoverFinish();
    }

    public abstract void startDiscover(DiscoverCallback callback);

    public abstract void stopDiscover();

    public abstract void connectToDevice(Device device);

    public abstract void disconnectDevice(Device device);
}
