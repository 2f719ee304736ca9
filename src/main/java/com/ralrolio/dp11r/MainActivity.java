/*
 * Lists repeller devices, connects to the one the user taps, and opens ControlActivity once that
 * device reports data. On first run, onResume only opens the guide. Otherwise it clears any
 * earlier selection, lists addresses from Device.getConnectedAddress, starts discovery and
 * registers a DATA_CHANGE receiver, and onPause undoes these steps. Discovered devices are added
 * to the adapter, and discovery restarts whenever a pass finishes. A Handler-driven retry chain
 * reconnects the selected device until data arrives or the retries run out.
 */
package com.ralrolio.dp11r;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrolio.dp11r.module.Device;
import com.ralrolio.dp11r.module.RepellerDevice;
import com.ralrolio.dp11r.receiver.DataChangeReceiver;
import com.ralrolio.dp11r.service.DeviceDiscoverService;
import com.ralrolio.dp11r.view.DeviceListAdapter;

import java.util.Set;

public class MainActivity extends AppCompatActivity implements DeviceDiscoverService.DiscoverCallback, View.OnClickListener {

    private ListView mDeviceListView;
    private DeviceListAdapter mDeviceListAdapter;
    private View mHeader;
    private DeviceDiscoverService mDeviceDiscoverService;
    private View mProgress;
    private RepellerDevice mSelectedDevice;
    private String inputCode;
    private Handler mHandler;
    private static final int REQUEST_ENABLE_BT = 5;
    private static boolean isShow = false;

    /**
     * Counts reconnect attempts that retryRunnable makes for the current selection, and is reset
     * to 0 on each tap.
     */
    private int retry_count = 0;
    /**
     * Listens for the DATA_CHANGE broadcast that BaseModule.dataChange sends. It moves on to
     * ControlActivity only if the selected device is connected, and it cancels the pending retry
     * so that no reconnect or failure toast follows.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if (DataChangeReceiver.DATA_CHANGE.equals(mIntent.getAction())) {
                if (mSelectedDevice != null && mSelectedDevice.isConnected()) {
                    Log.d("test", "mBroadcast");
                    mHandler.removeCallbacks(retryRunnable);
                    // The device is handed over through a static setter before the activity
                    // starts, not through the intent.
                    ControlActivity.setSelectedDevice(mSelectedDevice);
                    Intent intent = new Intent(MainActivity.this, ControlActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        mHandler = new Handler();
        mDeviceListView = (ListView) findViewById(R.id.device_list);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                RepellerDevice device = (RepellerDevice) mDeviceListAdapter.getItem(position);
                // Fake entries are ignored; a real entry becomes the selection with a fresh retry
                // count.
                if (!device.isFake()) {
                    mSelectedDevice = device;
                    retry_count = 0;
                    mProgress.setVisibility(View.VISIBLE);
                    // Disconnecting first drops any existing link before a new connect is
                    // attempted.
                    mSelectedDevice.disconnect();
                    mSelectedDevice.connect();
                    // The first check runs 10 seconds after connecting. retryRunnable then
                    // re-posts itself every 10 seconds until retry_count reaches 3. A chain left
                    // from an earlier tap is dropped first.
                    mHandler.removeCallbacks(retryRunnable);
                    mHandler.postDelayed(retryRunnable, 10 * 1000);
                }
            }
        });
        mDeviceListAdapter = new DeviceListAdapter();
        mDeviceListView.setAdapter(mDeviceListAdapter);
        mProgress = findViewById(R.id.progress);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // While the guide has not been completed, only the guide is opened, and on this resume no
        // receiver is registered and discovery is not started.
        if (needShowGuide(this)) {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
        } else {
            mProgress.setVisibility(View.INVISIBLE);

            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            // Asks the user to turn Bluetooth on but carries on without waiting for the result.
            if (!bluetoothAdapter.isEnabled()) {
                // Bluetooth is not enabled
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
            mProgress.setVisibility(View.GONE);

            LifeCycleCallbacks.get().setConnectedDevice(null);
            // Returning here ends any earlier selection: its retry chain is cancelled and it is
            // disconnected, so a stale retry cannot reconnect it.
            if (mSelectedDevice != null) {
                mHandler.removeCallbacks(retryRunnable);
                mSelectedDevice.disconnect();
                mSelectedDevice = null;
            }

            // Addresses from Device.getConnectedAddress are listed before discovery adds more, and
            // a null set is skipped.
            Set<String> address_list = Device.getConnectedAddress(this);
            Log.d("test", "address_list " + address_list);
            if (address_list != null) {
                for (String address : address_list) {
                    mDeviceListAdapter.addDevice(new RepellerDevice(this, address));
                }
            }

            mDeviceDiscoverService = DeviceDiscoverService.getDiscoverService(this);
            mDeviceDiscoverService.startDiscover(this);
            // Registered on every resume that gets past the guide and unregistered in onPause.
            registerReceiver(mBroadcast, new IntentFilter(DataChangeReceiver.DATA_CHANGE));
        }
    }

    @Override
    protected void onPause() {
        // The service field is set only on a resume that got past the guide, so it gates teardown,
        // and clearing the list lets the next resume rebuild it.
        if (mDeviceDiscoverService != null) {
            unregisterReceiver(mBroadcast);
            mDeviceDiscoverService.stopDiscover();
            mDeviceListAdapter.clear();
        }
        super.onPause();
    }

    @Override
    public void onDeviceDiscover(Device device) {
        Log.d("test", "getid " + device.getId());
        mDeviceListAdapter.addDevice(device);
    }

    @Override
    public void onDeviceDisconnect(Device device) {

    }

    @Override
    public void onDiscoverFinish() {
        // Restarting here keeps scanning until onPause stops it.
        mDeviceDiscoverService.startDiscover(this);
    }

    @Override
    public void onClick(View v) {
        // The ad link opens the URL from the go_web string resource with ACTION_VIEW, and the
        // guide button reopens the guide.
        switch (v.getId()) {
            case R.id.ad_link:
                String url = this.getResources().getString(R.string.go_web);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            case R.id.btn_guide:
                Intent intent = new Intent(this, GuideActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Worked case after a tap at 0 s: the runs at 10, 20 and 30 s each reconnect and raise
     * retry_count to 1, 2 and 3. The run at 40 s finds 3, so it hides the progress view and shows
     * the failure toast. A DATA_CHANGE broadcast for a connected device cancels the chain earlier.
     */
    private Runnable retryRunnable = new Runnable() {

        @Override
        public void run() {
            if (retry_count < 3) {
                mSelectedDevice.disconnect();
                retry_count++;
                mSelectedDevice.connect();
                mHandler.postDelayed(retryRunnable, 10 * 1000);
            } else {
                //connect fail
                mProgress.setVisibility(View.GONE);
                Toast.makeText(MainActivity.this, "Connect fail.", Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * The guide counts as seen once the key "guide" exists, whatever value it holds.
     */
    public static boolean needShowGuide(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.ralrolio.dp11r.guide", Context.MODE_PRIVATE);
        if (sharedPref.contains("guide")) {
            return false;
        }
        return true;
    }

    public static void setShowGuide(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.ralrolio.dp11r.guide", Context.MODE_PRIVATE);
        // commit writes synchronously, so a needShowGuide check that follows already sees the key.
        sharedPref.edit().putBoolean("guide", true).commit();
    }
}
