/*
 * Models one repeller reached over Bluetooth LE on top of Device. getCharacteristicTypes lists the
 * characteristics it uses. onDiscovered keeps only the data one, and onDataRead passes that
 * characteristic's value to readData, which decodes five status bytes into the fields and then
 * calls dataChange. The command methods build two- or three-byte arrays that start with a CMD_
 * byte, fill the arguments from the last decoded status, and write them through writeData on that
 * same characteristic. Commands therefore send nothing until discovery has run, and they match the
 * device only after a status read.
 */
package com.ralrolio.dp11r.module;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

public class RepellerDevice extends Device {
    /**
     * Short 16-bit characteristic identifiers written as four hex digits; the enum below hands
     * four of them to the base class through getUUID.
     */
    public final static String C_DP169_DATA_UUID = "2A51";
    public final static String C_DP169_TIME_SYNC_UUID = "2A54";
    public final static String C_DP169_TIMER_UUID = "2A53";
    public final static String C_DP169_ON_OFF_UUID = "2A52";
    public final static String C_DP169_CODE_UUID = "2A57";
    public final static String C_DP169_RUN_TIME_UUID = "2A55";
    public final static String C_DP169_INPUT_DATA_UUID = "2A56";

    /**
     * First byte of every command written to the data characteristic: CMD_CHANGE_FRQ is followed
     * by a level, CMD_CHANGE_MODE by a mode and a cycle, and CMD_TEST by one flag.
     */
    public static final byte CMD_CHANGE_FRQ = 0x10;
    public static final byte CMD_CHANGE_MODE = 0x11;
    public static final byte CMD_TEST = 0x20;

    public RepellerDevice(Context context, String deviceAddress) {
        super(context, deviceAddress);
    }

    public RepellerDevice(Context context, BluetoothDevice device) {
        super(context, device);
    }

    /**
     * Set by onDiscovered and null until then; each command method checks it and sends nothing
     * while it is null.
     */
    private BluetoothGattCharacteristic mDataCharacteristic;
    private BatteryStatus mBattery;
    private WorkingMode mWorkingMode;
    /**
     * These status fields hold the last values decoded by readData and keep their defaults (null,
     * 0, false) until a first read.
     */
    private int mFrequency;
    private boolean isSilent;
    private int mCycle;
    private boolean isWorking;

    /**
     * DATA_INPUT carries C_DP169_DATA_UUID (2A51), not C_DP169_INPUT_DATA_UUID.
     */
    private enum RepellerCharacteristicType implements CharacteristicType {
        DATA_INPUT(C_DP169_DATA_UUID),
        TIME_SYNC(C_DP169_TIME_SYNC_UUID),
        TIMER(C_DP169_TIMER_UUID),
        CODE(C_DP169_CODE_UUID);

        String uuid;

        RepellerCharacteristicType(String uuid) {
            this.uuid = uuid;
        }

        @Override
        public String getUUID() {
            return uuid;
        }
    }

    @Override
    CharacteristicType[] getCharacteristicTypes() {
        return RepellerCharacteristicType.values();
    }

    @Override
    void onDiscovered(CharacteristicType type, BluetoothGattCharacteristic characteristic) {
        Log.d("test", "onDiscovered " + type);
        // A type outside this enum makes the cast throw ClassCastException; matches other than
        // DATA_INPUT are only logged.
        switch ((RepellerCharacteristicType) type) {
            case DATA_INPUT:
                mDataCharacteristic = characteristic;
                break;
        }
    }

    @Override
    void onDataWrite(CharacteristicType characteristicType, BluetoothGattCharacteristic characteristic) {
        // Nothing changes after a write; fields such as mFrequency move only when a later read of
        // the data characteristic arrives.
        switch ((RepellerCharacteristicType) characteristicType) {
        }
    }

    @Override
    void onDataRead(CharacteristicType type, BluetoothGattCharacteristic characteristic) {
        switch ((RepellerCharacteristicType) type) {
            case DATA_INPUT:
                // Reads of any other characteristic are ignored.
                byte[] data = characteristic.getValue();
                readData(data);
                break;
        }
    }

    // Status bytes: battery, working mode, frequency, cycle, flags
    private void readData(byte[] data) {
        // Needs at least five bytes, else ArrayIndexOutOfBoundsException; battery or mode codes
        // outside the known ranges decode to null.
        mBattery = BatteryStatus.getStatus(data[0]);
        mWorkingMode = WorkingMode.getMode(data[1]);
        Log.d("test", "mWorkingMode " + mWorkingMode);
        // Bytes are signed, so raw values of 0x80 and above are stored as negative numbers.
        mFrequency = data[2];
        Log.d("test", "mFrequency " + mFrequency);
        mCycle = data[3];
        Log.d("test", "mCycle " + mCycle);
        // Byte 4 is a bit set: 0x02 means silent and 0x08 working, so 0x0A makes both true and
        // 0x08 only isWorking.
        isSilent = (data[4]&MASK_SILENT) > 0;
        Log.d("test", "isSilent " + isSilent);
        isWorking = (data[4]&MASK_WORKING) > 0;
        Log.d("test", "isWorking " + isWorking);
        // Runs after every field is assigned, so whatever it triggers sees the whole new status.
        dataChange();
    }

    private static final int MASK_SILENT = 0x0002;
    private static final int MASK_WORKING = 0x0008;

    public enum WorkingMode {
        CONTINUE,
        INTERMITTENT;

        /**
         * Code 0 is CONTINUE and 1 is INTERMITTENT; any other code gives null.
         */
        static WorkingMode getMode(int mode) {
            WorkingMode result = null;
            switch (mode) {
                case 0:
                    result = CONTINUE;
                    break;
                case 1:
                    result = INTERMITTENT;
                    break;
            }
            return result;
        }

        /**
         * Everything except INTERMITTENT encodes as 0, an unknown (null) mode included.
         */
        static int getValue(WorkingMode mode) {
            int value = 0;
            // Switching on a null enum throws NullPointerException, so null is mapped to CONTINUE
            // first.
            switch (mode == null ? CONTINUE : mode) {
                case INTERMITTENT:
                    value = 1;
                    break;
            }
            return value;
        }
    }

    public enum BatteryStatus {
        HIGH,
        NORMAL,
        LOW,
        EXTRA_LOW;

        /**
         * Codes 0 to 3 map in order from HIGH to EXTRA_LOW; any other code gives null.
         */
        static BatteryStatus getStatus(int status) {
            BatteryStatus result = null;
            switch (status) {
                case 0:
                    result = HIGH;
                    break;
                case 1:
                    result = NORMAL;
                    break;
                case 2:
                    result = LOW;
                    break;
                case 3:
                    result = EXTRA_LOW;
                    break;
            }
            return result;
        }
    }

    /**
     * Frequency steps within 1..3. For example, 2 sends {0x10, 3}. mFrequency is not changed here
     * and only follows the device on the next status read. Before the data characteristic has been
     * discovered nothing is sent and false is returned. True means the command was written, not
     * that it was applied.
     */
    public boolean volumeUp() {
        if (mFrequency < 3 && mDataCharacteristic != null) {
            final byte[] value = new byte[]{CMD_CHANGE_FRQ, (byte) (mFrequency + 1)};
            mDataCharacteristic.setValue(value);
            writeData(mDataCharacteristic);
            return true;
        }
        return false;
    }

    /**
     * Mirror of volumeUp with a floor of 1: a level of 3 sends {0x10, 2}. At 1 or below, or before
     * discovery, it sends nothing and returns false. Before any status read mFrequency is 0, so
     * this returns false.
     */
    public boolean volumeDown() {
        if (mFrequency > 1 && mDataCharacteristic != null) {
            final byte[] value = new byte[]{CMD_CHANGE_FRQ, (byte) (mFrequency - 1)};
            mDataCharacteristic.setValue(value);
            writeData(mDataCharacteristic);
            return true;
        }
        return false;
    }

    public void changeMode() {
        if (mDataCharacteristic != null) {
            // getValue yields 0 or 1, and adding 1 modulo 2 flips it: INTERMITTENT sends {0x11, 0,
            // cycle}, while CONTINUE or an unread null mode sends 1. The current cycle goes along
            // because this command carries both values, and mWorkingMode waits for the next read.
            final byte[] value = new byte[]{CMD_CHANGE_MODE, (byte) ((WorkingMode.getValue(mWorkingMode) + 1) % 2), (byte) mCycle};
            mDataCharacteristic.setValue(value);
            writeData(mDataCharacteristic);
        }
    }

    public void changeCycle(int cycle) {
        if (mDataCharacteristic != null) {
            // Unlike the other commands, this stores its argument locally before writing, and only
            // when the characteristic exists. Only the low eight bits are sent, so 300 goes out as
            // 44 while mCycle keeps 300 until the next read.
            mCycle = cycle;
            // The current mode is resent unchanged, because the same command also sets the mode.
            final byte[] value = new byte[]{CMD_CHANGE_MODE, (byte) WorkingMode.getValue(mWorkingMode), (byte) mCycle};
            mDataCharacteristic.setValue(value);
            writeData(mDataCharacteristic);
        }
    }

    public void testMode() {
        if (mDataCharacteristic != null) {
            // The flag is the inverse of the last read silent bit: silent sends 0, otherwise 1.
            final byte[] value = new byte[]{CMD_TEST, (byte) (isSilent ? 0 : 1)};
            mDataCharacteristic.setValue(value);
            writeData(mDataCharacteristic);
        }
    }

    public void updateStatus() {
        // Passes the characteristic, not bytes, so this calls an inherited readData overload
        // rather than the private decoder above.
        readData(mDataCharacteristic);
    }

    public BatteryStatus getBattery() {
        return mBattery;
    }

    public WorkingMode getWorkingMode() {
        return mWorkingMode;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public boolean isSilent() {
        return isSilent;
    }

    public int getCycle() {
        return mCycle;
    }
}
