/*
 * Models one Bluetooth LE peripheral. Its name, code and icon are kept in the app's package-named
 * shared preferences, and all talk with the device goes through a single GATT connection.
 * connect() opens the connection, and the callback then discovers services. In the first service
 * whose UUID contains REPELLER_SERVICE, it syncs the clock, hands each characteristic matched by a
 * subclass type to onDiscovered and queues a read of it. Every read and write passes through
 * updateData, which keeps at most one GATT operation in flight: isBusy is set when a request is
 * issued and cleared by the read or write callback, which then issues the next one. Subclasses
 * supply the characteristic types and react to discovery, reads and writes.
 */
package com.ralrolio.dp11r.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.ralrolio.dp11r.LifeCycleCallbacks;
import com.ralrolio.dp11r.R;
import com.ralrolio.dp11r.receiver.DataChangeReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;
import java.util.UUID;

public abstract class Device extends BaseModule {

    /**
     * One queued GATT operation. data holds the value the characteristic had when queued, and
     * updateData puts it back on the characteristic before writing, because several requests can
     * share one characteristic object.
     */
    class Request {
        BluetoothGattCharacteristic characteristic;
        byte[] data;
        boolean isWrite;

        Request(BluetoothGattCharacteristic characteristic, byte[] data, boolean isWrite) {
            this.characteristic = characteristic;
            this.data = data;
            this.isWrite = isWrite;
        }
    }

    /**
     * Matching is a substring test against the upper-cased UUID string, so getUUID must return
     * upper-case hex to ever match.
     */
    public interface CharacteristicType {
        String getUUID();
    }

    /**
     * Stays true for devices built without a BluetoothDevice; only the BluetoothDevice constructor
     * clears it.
     */
    private boolean isFake = true;

    /**
     * These are compared as substrings of UUID strings rather than as full UUIDs; characteristic
     * UUIDs are upper-cased first, the service UUID is not.
     */
    public final static String REPELLER_SERVICE = "2823";

    public final static String C_CODE_UUID = "2A57";

    public final static String C_TIMER_UUID = "2A53";

    public final static String C_TIME_SYNC_UUID = "2A54";

    private String mName;

    private String mCode;

    /**
     * Always six slots, filled in the constructor; setTimer sends the slot index as the first byte
     * of its packet.
     */
    private Timer[] mTimerList;

    private boolean isConnected;

    private Bitmap mIcon;

    private BluetoothDevice mBLEDevice;

    private BluetoothGatt mBLEDeviceGatt;

    /**
     * Created only by the BluetoothDevice constructor, so it is null on devices built from the
     * other two constructors.
     */
    private LinkedList<Request> mQueue;

    /**
     * True from the moment a request is handed to the GATT until a read or write callback for a
     * typed characteristic clears it.
     */
    private boolean isBusy;

    /**
     * Code reported by the device or set through setDeviceCode; null until then and reset by
     * disconnect, so checkDeviceCode fails in that window.
     */
    private String mDeviceCode = null;

    /**
     * Both are filled by checkCharacteristic during discovery, and setTimer and setDeviceCode rely
     * on them having been found.
     */
    private BluetoothGattCharacteristic mTimerCharacteristic = null;

    private BluetoothGattCharacteristic mCodeCharacteristic = null;

    /**
     * Preference keys are made per device by prefixing the id; with a null id all three helpers
     * return the same empty key.
     */
    private String getNamePreference() {
        Log.d("device",""+getId());
        return getId() != null ? "name_" + getId(): "";
    }

    private String getCodePreference() {
        return getId() != null ? "code_" + getId() : "";
    }

    private String getIconPreference() {
        return getId() != null ? "icon_" + getId() : "";
    }

    /**
     * Returns the ids recorded under "address" when a connection comes up, or null if none was
     * ever stored.
     */
    public static Set<String> getConnectedAddress(Context context) {
        Log.d("test", context.getApplicationContext().getPackageName());
        return context.getSharedPreferences(
                context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getStringSet("address", null);
    }

    /**
     * Copies the stored set before editing it, drops this device's id, then removes its name, code
     * and icon-path entries.
     */
    public static void removeConnectedAddress(Context context,  Device device) {
        SharedPreferences settings =
                context.getSharedPreferences(
                        context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        Set<String> address_list = new HashSet<>(settings.getStringSet("address", new HashSet<String>()));
        address_list.remove(device.getId());
        settings.edit().putStringSet("address", address_list).apply();
        settings.edit().remove(device.getNamePreference()).apply();
        settings.edit().remove(device.getCodePreference()).apply();
        settings.edit().remove(device.getIconPreference()).apply();
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(
                mContext.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A random UUID id gives each device without hardware its own preference keys.
     */
    public Device(Context context) {
        this(context, UUID.randomUUID().toString());
    }

    /**
     * Sets defaults (code "0000", six disabled timers) and then overrides name, code and icon from
     * preferences when their keys exist.
     */
    public Device(Context context, String id) {
        super(context, id);
        mName = context.getString(R.string.default_name);
        mIcon = null;
        mCode = "0000";
        mDeviceCode = null;
        mTimerList = new Timer[6];

        for(int i = 0; i < 6; i++) {
            mTimerList[i] = new Timer(new Date(), 1, false);
        }

        SharedPreferences settings = getPreferences();
        if(settings.contains(getNamePreference())) {
            mName = settings.getString(getNamePreference(), mName);
        }

        if(settings.contains(getCodePreference())) {
            mCode = settings.getString(getCodePreference(), mCode);
        }

        if(settings.contains(getIconPreference())) {
            String path = settings.getString(getIconPreference(), "");
            if(path != "") {
                mIcon = BitmapFactory.decodeFile(path);
            }
        }
    }

    /**
     * The id is the hardware address, so stored name, code and icon follow the same physical
     * device across sessions.
     */
    public Device(Context context, BluetoothDevice device)  {
        this(context, device.getAddress());
        mBLEDevice = device;
        mQueue = new LinkedList<>();
        this.isFake = false;


        SharedPreferences settings = getPreferences();

        if(settings.contains(getNamePreference())) {
            mName = settings.getString(getNamePreference(), mName);
        }

        if(settings.contains(getCodePreference())) {
            mCode = settings.getString(getCodePreference(), mCode);
        }

        if(settings.contains(getIconPreference())) {
            String path = settings.getString(getIconPreference(), "");
            if(path != "") {
                mIcon = BitmapFactory.decodeFile(path);
            }
        }
    }

    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public String toString() {
        // Uses the Bluetooth address, so it relies on mBLEDevice being set.
        return mBLEDevice.getAddress();
    }

    @Override
    public boolean equals(Object o){
        // Identity is decided by BaseModule; anything that is not a Device is never equal.
        if (o instanceof Device)
            return super.equals(o);
        return  false;
    }

    /**
     * Asks the previous GATT object to refresh its cached services, then opens a new connection
     * without auto-connect, with a fresh callback each time. On the first call the gatt is null,
     * refreshDeviceCache swallows the failure and returns false.
     */
    public void connect() {
        if(mBLEDevice != null) {
            Log.d("test", "connect " + mBLEDeviceGatt);
            refreshDeviceCache(mBLEDeviceGatt);
            mBLEDeviceGatt = mBLEDevice.connectGatt(mContext, false, new BluetoothGattCallback());

        }
    }

    /**
     * Clears the device code first, so a later code check fails until the device reports it again.
     * isConnected is set directly here, so no dataChange notification is sent.
     */
    public void disconnect() {
        mDeviceCode = null;
        if (mBLEDevice != null && mBLEDeviceGatt != null) {
            isConnected = false;
            mBLEDeviceGatt.disconnect();
            mBLEDeviceGatt.close();
        }
    }

    public boolean checkDeviceCode(String code) {
        Log.d("test", "checkDeviceCode");

        // Returns false while no code has been received, whatever code is passed.
        return mDeviceCode != null ? mDeviceCode.equals(code) : false;
    }

    public String getDeviceCode() {
        return mDeviceCode;
    }



    /**
     * Unlike a direct assignment, this also notifies listeners through dataChange.
     */
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
        dataChange();
    }

    public void setName(String name) {
        mName = name;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getNamePreference(), mName).apply();
        dataChange();
    }

    public void setCode(String code) {
        mCode = code;
        SharedPreferences settings = getPreferences();
        settings.edit().putString(getCodePreference(), mCode).apply();
        dataChange();
    }

    /**
     * Stores and persists the code, then, if the code characteristic was discovered, sends it as a
     * string. The write goes to the front of the queue.
     */
    public void setDeviceCode(String code) {
        Log.d("test", "setDeviceCode");
        mDeviceCode = code;
        setCode(mDeviceCode);
        if(mCodeCharacteristic != null) {
            mCodeCharacteristic.setValue(mCode);
            updateData(mCodeCharacteristic, true);
        }
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Builds a 5-byte packet: slot index, low 8 bits of the volume, hour, minute, and repeat-day
     * bits with bit 7 as the enable flag. For example, slot 2, volume 1, 07:30, enabled, with no
     * repeat days gives {2, 1, 7, 30, 0x80}.
     */
    public void setTimer(int index, Timer timer) {
        Log.d("test", "setTimer ");
        mTimerList[index] = timer;
        byte[] values = new byte[5];
        values[0] = (byte) index;
        values[1] = (byte) (timer.getVolume() & 0xFF);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timer.getTime());
        values[2] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        values[3] = (byte) calendar.get(Calendar.MINUTE);
        values[4] = 0;

        // mTimerList[index] was just set to timer, so these are the new timer's repeat days.
        for(Timer.Weekday weekday : mTimerList[index].getRepeat()) {
            values[4] |= weekday.getValue();
        }

        if(timer.isEnable()) {
            values[4] |= 0x80;
        } else {
            // Clears bit 7 so a disabled timer never carries the flag, even if a weekday value set
            // that bit.
            values[4] &= 0x7f;
        }

        // Needs the timer characteristic to have been found during discovery.
        mTimerCharacteristic.setValue(values);
        updateData(mTimerCharacteristic, true);
    }

    public Timer[] getTimers() { return mTimerList; }

    public String getName() {
        return mName;
    }

    public Bitmap getIcon() {
        return mIcon;
    }

    /**
     * Scales the image to fit inside a 480x480 box while keeping its aspect ratio, smaller images
     * included. For example, 960x640 gives hscale 0.75 and wscale 0.5, so it becomes 480x320;
     * 240x120 gives scale 2 and becomes 480x240.
     */
    public void setIcon(Bitmap image) {
        mIcon = image;

        double realboxheight = 480;
        double realboxwidth  = 480;

        double hscale = realboxheight / mIcon.getHeight();
        double wscale = realboxwidth / mIcon.getWidth();
        double scale  = Math.min(hscale, wscale);

        int realheight = (int) (mIcon.getHeight() * scale);
        int realwidth  = (int) (mIcon.getWidth() * scale);

        // Scaling starts from the passed image, with filtering off.
        mIcon = Bitmap.createScaledBitmap(image, realwidth, realheight, false);

        File outputfile = null;
        // While connected the file is named after the device address, so repeated calls overwrite
        // one file; otherwise every call writes a new randomly named file.
        if(mBLEDeviceGatt != null) {
            outputfile = new File(mContext.getFilesDir(), mBLEDeviceGatt.getDevice().getAddress() + ".jpg");
        } else {
            outputfile = new File(mContext.getFilesDir(), UUID.randomUUID().toString() + ".jpg");

        }
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(outputfile);
            mIcon.compress(Bitmap.CompressFormat.JPEG, 100, fOut);

            // The path is stored only if compressing raised no exception; listeners are notified
            // either way.
            SharedPreferences settings = getPreferences();
            settings.edit().putString(getIconPreference(), outputfile.getAbsolutePath()).apply();

        } catch (Exception e) {  // Catch the write exception
            e.printStackTrace();
        } finally{
            if (fOut != null){
                try {
                    fOut.close();
                } catch (IOException e) { // Catch the close exception
                    e.printStackTrace();
                }
            }
        }

        dataChange();
    }

    /**
     * Reads the timer characteristic's current value into the six slots and then broadcasts
     * TIMER_UPDATE. Slots beyond the payload keep their old values, and extra bytes beyond six
     * records are ignored.
     */
    void updateTimers() {
        Log.d("timer", "ger timers");
        // Each timer takes 3 bytes:
        //   byte 0: top 2 bits frequency, bottom 6 bits hour
        //   byte 1: minute
        //   byte 2: repeat days, top bit is the enable flag
        byte[] values = mTimerCharacteristic.getValue();

        int count = Math.min(values.length / 3, mTimerList.length);

        for(int i = 0; i < count; ++i) {
            // The byte is widened without sign first; otherwise 0x87 would read as -121 and -121
            // >> 6 gives -2 instead of 2.
            int frequency = unsignedbyte(values[i * 3 + 0]) >> 6;
            // Example record 0x87, 0x1E, 0x81 gives frequency 2, hour 7, minute 30 and enabled.
            // repeats becomes -127 as a signed byte, but masking with 0x80 still finds bit 7.
            int hour = values[i*3 + 0] & 0x3f ;
            int minute = values[i*3 + 1];
            int repeats = values[i * 3 + 2];
            boolean enable = (repeats & 0x80) > 0;
            Log.d("test", "timer " + i + " frq " + frequency + " hour " + hour + " minute " + minute +
                    " repeats " + repeats + " enable " + enable);

            // Only hour and minute are replaced; the date and seconds come from the current time.
            Calendar time = Calendar.getInstance();
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            mTimerList[i].setTimer(time.getTime(), frequency, enable, repeats);
        }

        Intent intent = new Intent();
        intent.setAction(DataChangeReceiver.TIMER_UPDATE);
        mContext.sendBroadcast(intent);
    }


    // executes on gatt callback thread
    class BluetoothGattCallback extends android.bluetooth.BluetoothGattCallback {
        /**
         * On connect this records the id under "address", asks for high connection priority on API
         * 21 and later, registers itself as the connected device, drops stale requests and starts
         * service discovery. isConnected becomes true only once services are found.
         */
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mBLEDeviceGatt = gatt;
                SharedPreferences settings = getPreferences();
                // A copy: the set that preferences hand out is theirs and must not change.
                Set<String> address_list = new HashSet<>(settings.getStringSet("address", new HashSet<String>()));
                address_list.add(getId());
                settings.edit().putStringSet("address", address_list).apply();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mBLEDeviceGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                }
                LifeCycleCallbacks.get().setConnectedDevice(Device.this);
                mQueue.clear();

                mBLEDeviceGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d("test", "diconnect");
                if (mBLEDeviceGatt != null) {
                    mBLEDeviceGatt.disconnect();
                    mBLEDeviceGatt.close();
                }
                mBLEDeviceGatt = null;
                mQueue.clear();
                isConnected = false;
                setConnected(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.d("device", "onServicesDiscovered");
            isConnected = true;
            for (BluetoothGattService service: gatt.getServices()) {
                Log.d("device", "service " + service.getUuid().toString());
                if(service.getUuid().toString().contains(REPELLER_SERVICE)) {
                    setConnected(true);
                    // Clears any request left in flight before a disconnect, which would otherwise
                    // block the queue for good.
                    isBusy = false;
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {

                        Log.d("test", "get characteristic " + characteristic.getUuid().toString());


                        // Called before the time-sync check because it also records the timer and
                        // code characteristics as a side effect.
                        CharacteristicType type = checkCharacteristic(characteristic);
                        if(characteristic.getUuid().toString().toUpperCase().contains(C_TIME_SYNC_UUID)) {
                            // The clock write goes to the front of the queue, ahead of the reads
                            // queued for typed characteristics.
                            timeSync(characteristic);
                        }
                        if (type != null) {
                            onDiscovered(type, characteristic);

                            updateData(characteristic, false);
                        }
                    }
                    break;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            Log.d("device", "onCharacteristicRead" + characteristic.getUuid().toString());
            if(characteristic.getUuid().toString().toUpperCase().contains(C_CODE_UUID)) {
                String code = characteristic.getStringValue(0);
                Log.d("device", "code read");
                mDeviceCode = code;
                setCode(mDeviceCode);
            } else if(characteristic.getUuid().toString().toUpperCase().contains(C_TIMER_UUID)) {
                updateTimers();
            }
            CharacteristicType type = checkCharacteristic(characteristic);
            if (type != null) {
                onDataRead(type, characteristic);
                isBusy = false;
                updateData(null, false);
            }
        }

        /**
         * Sends 3 bytes: the current hour, the minute and the single weekday bit for today taken
         * from Timer.Weekday.
         */
        private void timeSync(BluetoothGattCharacteristic characteristic) {
            Calendar calendar = Calendar.getInstance();

            byte[] values = new byte[3];
            values[0] = (byte) calendar.get(Calendar.HOUR_OF_DAY);
            values[1] = (byte) calendar.get(Calendar.MINUTE);

            switch(calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                    values[2] = (byte) Timer.Weekday.SUN.getValue();
                    break;
                case Calendar.MONDAY:
                    values[2] = (byte) Timer.Weekday.MON.getValue();
                    break;
                case Calendar.TUESDAY:
                    values[2] = (byte) Timer.Weekday.TUE.getValue();
                    break;
                case Calendar.WEDNESDAY:
                    values[2] = (byte) Timer.Weekday.WED.getValue();
                    break;
                case Calendar.THURSDAY:
                    values[2] = (byte) Timer.Weekday.THU.getValue();
                    break;
                case Calendar.FRIDAY:
                    values[2] = (byte) Timer.Weekday.FRI.getValue();
                    break;
                case Calendar.SATURDAY:
                    values[2] = (byte) Timer.Weekday.SAT.getValue();
                    break;
            }
            Log.d("time sync", "" + values[0] + ":" + values[1] + " : " + values[2]);


            characteristic.setValue(values);
            updateData(characteristic, true);
        }

        /**
         * Returns the first type whose UUID occurs in the upper-cased characteristic UUID, or
         * null. The timer and code fields are assigned inside the loop, so they are recorded only
         * when getCharacteristicTypes is non-empty.
         */
        private CharacteristicType checkCharacteristic(BluetoothGattCharacteristic characteristic) {
            CharacteristicType result = null;
            for(CharacteristicType type : getCharacteristicTypes()) {
                if(characteristic.getUuid().toString().toUpperCase().contains(C_TIMER_UUID)) {
                    mTimerCharacteristic = characteristic;
                } else if(characteristic.getUuid().toString().toUpperCase().contains(C_CODE_UUID)) {
                    mCodeCharacteristic = characteristic;
                }
                if (characteristic.getUuid().toString().toUpperCase().contains(type.getUUID())) {
                    result = type;
                    break;
                }
            }
            return result;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            CharacteristicType type = checkCharacteristic(characteristic);
            if (type != null) {
                onDataWrite(type, characteristic);
                isBusy = false;
                updateData(characteristic, false);
            }
        }

    }

    /**
     * The order matters: checkCharacteristic takes the first type that matches.
     */
    abstract CharacteristicType[] getCharacteristicTypes();

    abstract void onDiscovered(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    abstract void onDataRead(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    abstract void onDataWrite(CharacteristicType type, BluetoothGattCharacteristic characteristic);

    /**
     * Entry points for subclasses: set the characteristic's value before writeData. Writes jump
     * ahead of queued reads.
     */
    void writeData(BluetoothGattCharacteristic characteristic) {
        updateData(characteristic, true);
    }

    void readData(BluetoothGattCharacteristic characteristic) {
        updateData(characteristic, false);
    }

    /**
     * Synchronized because it is called both from app code and from the GATT callback thread.
     * Reads are skipped if the same characteristic object is already queued; writes are never
     * merged and go to the front. So with [readA] queued, writing W1 then W2 gives [W2, W1,
     * readA].
     */
    private synchronized void updateData(BluetoothGattCharacteristic characteristic, boolean isWrite) {
        Log.d("device", "==>updateData " + characteristic + " size " + mQueue.size() + " write " + isWrite);

        if(characteristic != null) {
            if(!isWrite ) {
                boolean isContain = false;
                for(Request request : mQueue) {
                    if(request.characteristic == characteristic) {
                        isContain = true;
                        break;
                    }
                }

                if(!isContain) {
                    Request request =
                            new Request(characteristic, characteristic.getValue(), isWrite);
                    mQueue.add(request);
                }
            } else {
                Request request =
                        new Request(characteristic, characteristic.getValue(), isWrite);
                mQueue.addFirst(request);

            }
        }

        // Issues the head request and removes it, whether or not mBLEDeviceGatt exists. The
        // recursive call then finds isBusy set and returns, so the next request waits for a
        // callback.
        if(!isBusy) {
            if(mQueue.size() > 0) {
                isBusy = true;
                Request request = mQueue.get(0);
                if(mBLEDeviceGatt != null) {
                    if(request.isWrite) {
                        request.characteristic.setValue(request.data);
                        mBLEDeviceGatt.writeCharacteristic(request.characteristic);
                    } else {
                        mBLEDeviceGatt.readCharacteristic(request.characteristic);
                    }
                }

                mQueue.removeFirst();
                updateData(null, false);
            }
        }
    }

    /**
     * Calls BluetoothGatt's hidden refresh method through reflection. Any failure, including a
     * null gatt, yields false, and connect ignores the result.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        boolean result = false;
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if(refresh != null) {
                result = (Boolean) refresh.invoke(gatt);
            }
        }
        catch (Exception e) {
            // hidden "refresh" method unavailable or gatt missing; ignore
        }
        return result;
    }

    public boolean isFake() {
        return isFake;
    }

    /**
     * Widens a byte without sign extension: (byte) 0xC5 becomes 197 instead of -59.
     */
    private int unsignedbyte(byte data) {
        return data & 0xFF;
    }
}
