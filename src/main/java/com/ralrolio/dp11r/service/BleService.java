/*
 * Finds nearby repellers over Bluetooth LE and reports each one as a new RepellerDevice to the
 * DiscoverCallback given to startDiscover. From API 21 on, it scans through BluetoothLeScanner
 * with a filter on the advertised name DP11R. On older versions it uses the adapter's startLeScan
 * with this object as the callback, and onLeScan checks the name and skips addresses it has
 * already reported. The isDiscover flag makes a second start a no-op until stopDiscover, which
 * stops whichever scan type is running and clears the flag.
 */
package com.ralrolio.dp11r.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import com.ralrolio.dp11r.module.Device;
import com.ralrolio.dp11r.module.RepellerDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleService extends DeviceDiscoverService implements BluetoothAdapter.LeScanCallback {
    private final static String TAG = BleService.class.getSimpleName();
    private static final int CONVERTER_SERVICE_UUID = 0x1821;

    /**
     * This field and isDiscover hide the base class fields of the same names; only these copies
     * are set and read here.
     */
    private DiscoverCallback mDiscoverCallback;

    private Context mContext;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Devices already reported in the current legacy scan, used for the duplicate check in
     * onLeScan.
     */
    private List<BluetoothDevice> mBLEDeviceList;
    private ScanCallback mScanCallback;

    private static BleService mService;

    private boolean isDiscover = false;
    private static final String DEVICE_NAME = "DP11R";

    public BleService(Context context) {
        mContext = context;
        initDevices();
    }

    private void initDevices() {
        // The manager and adapter are looked up once. If either lookup fails, only an error is
        // logged and mBluetoothAdapter stays null, so starting a scan then throws
        // NullPointerException.
        if (mBluetoothManager == null) {
            isDiscover = false;
            mBluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
            } else {
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                if (mBluetoothAdapter == null) {
                    Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
                }
            }
        }
        mBLEDeviceList = new ArrayList<>();
    }

    @Override
    public void startDiscover(DiscoverCallback callback) {
        Log.d(TAG, "startDiscover " + isDiscover);
        // While a scan runs, a new call is ignored and its callback is not stored.
        if (!isDiscover) {
            isDiscover = true;
            mDiscoverCallback = callback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                ParcelUuid dataMask = ParcelUuid.fromString("00003800-0000-1000-8000-00805f9b34fb");
                ParcelUuid data = ParcelUuid.fromString("FFFFFFFF-0000-0000-0000-000000000000");
                // Only the advertised name is filtered on.
                ScanFilter filter = new ScanFilter.Builder().setDeviceName(DEVICE_NAME).build();
                // Created once and reused, because stopScan must receive the same callback object
                // that started the scan.
                if (mScanCallback == null) {
                    mScanCallback = new ScanCallback() {
                        @Override
                        public void onScanResult(int callbackType, ScanResult result) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Log.d("test", "onScanResult " + callbackType+" "+result.getDevice());
                                // This path has no duplicate check: every result makes a new
                                // RepellerDevice, so one device can be reported many times.
                                Device device = new RepellerDevice(mContext, result.getDevice());
                                mDiscoverCallback.onDeviceDiscover(device);
                            }
                        }
                    };
                }
                // With Bluetooth off there is no scanner; the flag is cleared so a later call scans.
                if (scanner != null) {
                    scanner.startScan(Arrays.asList(filter), settings, mScanCallback);
                } else {
                    isDiscover = false;
                }
            } else {
                // The legacy scan is started from a new thread, reporting each device anew.
                mBLEDeviceList.clear();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothAdapter.startLeScan(BleService.this);
                    }
                }).start();
            }
        }
    }

    @Override
    public void stopDiscover() {
        // Does nothing when no scan was started.
        if (isDiscover) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                // With Bluetooth off there is no scanner to stop, but the flag is still cleared
                // below.
                if (scanner != null) {
                    scanner.stopScan(mScanCallback);
                }
            } else {
                mBluetoothAdapter.stopLeScan(BleService.this);
            }
            isDiscover = false;
        }
    }

    @Override
    public void connectToDevice(final Device device) {
    }

    @Override
    public void disconnectDevice(final Device device) {
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d(TAG, "onLeScan " + device.getName());
        // A device already reported is skipped by address. The list is reset when a scan starts.
        if (device != null && DEVICE_NAME.equals(device.getName())) {
            for (BluetoothDevice ble : mBLEDeviceList) {
                if (ble.getAddress().equals(device.getAddress()))
                    return;
            }
            mBLEDeviceList.add(device);
            Device repellerDevice = new RepellerDevice(mContext, device);
            // Goes to the callback stored by the startDiscover call that began this scan.
            mDiscoverCallback.onDeviceDiscover(repellerDevice);
        }
    }

}
