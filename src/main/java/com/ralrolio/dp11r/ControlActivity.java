/*
 * Shows and changes the state of one repeller, held in a static field that must be set through
 * setSelectedDevice before the activity resumes. Button taps, dialogs and the picked image each
 * call a RepellerDevice method. The screen does not redraw from those calls; it redraws from
 * DataChangeReceiver broadcasts, which it hears only while resumed. A data-change broadcast
 * redraws the status texts and a timer-update broadcast rebuilds the timer list. A data-change
 * that arrives after the device has disconnected closes the screen. Timer rows map by position
 * onto the device's timer array, so a tapped row edits the timer at the same index.
 */
package com.ralrolio.dp11r;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ralrolio.dp11r.module.RepellerDevice;
import com.ralrolio.dp11r.module.Timer;
import com.ralrolio.dp11r.receiver.DataChangeReceiver;
import com.ralrolio.dp11r.view.VolumeSelectView;
import com.ralrolio.dp11r.view.WeekdaySelectView;

import java.io.FileNotFoundException;
import java.util.Calendar;

/**
 * Controls the device that MainActivity hands over: status, level, mode, cycle, test, timers,
 * name, icon and device code.
 */
public class ControlActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code for the image picker started from the icon button; onActivityResult acts only
     * on results that carry it.
     */
    private static final int REQUEST_ICON = 6;

    /**
     * Static, so it outlives this instance and is shared by every ControlActivity. onResume and
     * the receiver dereference it without a null check, so the caller sets it before starting the
     * screen.
     */
    private static RepellerDevice mDevice;

    private TextView mName;
    private TextView mBattery;
    private TextView mMode;
    private TextView mLevel;
    private TextView mCycle;
    private TextView mSilent;
    private EditText mCycleInput;
    private ArrayAdapter<String> mTimerAdapter;

    /**
     * Registered only from onResume to onPause, so changes that arrive while the screen is paused
     * are not seen here; onResume redraws to catch up.
     */
    DataChangeReceiver mBroadcast = new DataChangeReceiver() {
        @Override
        public void onReceive(Context mContext, Intent mIntent) {
            if (DataChangeReceiver.TIMER_UPDATE.equals(mIntent.getAction())) {
                updateTimers();
            } else if (mDevice.isConnected()) {
                updateView();
            } else {
                // The device is gone: MainActivity.onResume takes over.
                finish();
            }
        }
    };

    public static void setSelectedDevice(RepellerDevice device) {
        mDevice = device;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_control);

        mName = (TextView) findViewById(R.id.text_name);
        mBattery = (TextView) findViewById(R.id.text_battery);
        mMode = (TextView) findViewById(R.id.text_mode);
        mLevel = (TextView) findViewById(R.id.text_level);
        mCycle = (TextView) findViewById(R.id.text_cycle);
        mSilent = (TextView) findViewById(R.id.text_silent);
        mCycleInput = (EditText) findViewById(R.id.edit_cycle);
        for (int id : new int[]{R.id.btn_level_down, R.id.btn_level_up, R.id.btn_mode, R.id.btn_cycle,
                R.id.btn_test, R.id.btn_name, R.id.btn_icon, R.id.btn_code}) {
            findViewById(id).setOnClickListener(this);
        }

        mTimerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView timerList = (ListView) findViewById(R.id.timer_list);
        timerList.setAdapter(mTimerAdapter);
        timerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                editTimer(position);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DataChangeReceiver.DATA_CHANGE);
        filter.addAction(DataChangeReceiver.TIMER_UPDATE);
        // The receiver is registered before updateStatus is sent so that the device's answer,
        // delivered as a broadcast, cannot arrive unheard.
        registerReceiver(mBroadcast, filter);
        // Draws the values the device already holds at once; the answer to updateStatus redraws
        // them again when it comes.
        updateView();
        updateTimers();
        mDevice.updateStatus();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(mBroadcast);
        super.onPause();
    }

    private void updateView() {
        mName.setText(mDevice.getName());
        // Each label is a format string filled with one device value, e.g. a battery of NORMAL
        // gives "Battery: NORMAL"; the level label shows getFrequency.
        mBattery.setText(getString(R.string.battery, mDevice.getBattery()));
        mMode.setText(getString(R.string.mode, mDevice.getWorkingMode()));
        mLevel.setText(getString(R.string.level, mDevice.getFrequency()));
        mCycle.setText(getString(R.string.cycle, mDevice.getCycle()));
        mSilent.setText(getString(R.string.silent, mDevice.isSilent()));
    }

    private void updateTimers() {
        // Rebuilt from scratch, so row i always matches getTimers()[i], which editTimer relies on.
        mTimerAdapter.clear();
        for (Timer timer : mDevice.getTimers()) {
            // Repeat days are joined with spaces. A timer with no repeat days yields an empty
            // part, so such a row reads like "11:00 level 1  Off" with two spaces.
            mTimerAdapter.add(getString(R.string.timer_row, timer.getTime(), timer.getVolume(),
                    TextUtils.join(" ", timer.getRepeat()),
                    getString(timer.isEnable() ? R.string.timer_on : R.string.timer_off)));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_level_down:
                mDevice.volumeDown();
                break;
            case R.id.btn_level_up:
                mDevice.volumeUp();
                break;
            case R.id.btn_mode:
                mDevice.changeMode();
                break;
            case R.id.btn_cycle:
                String cycle = mCycleInput.getText().toString();
                // An empty field sends nothing and leaves the device's cycle as it was.
                if (!cycle.isEmpty()) {
                    mDevice.changeCycle(Integer.parseInt(cycle));
                }
                break;
            case R.id.btn_test:
                mDevice.testMode();
                break;
            case R.id.btn_name:
                rename();
                break;
            case R.id.btn_icon:
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_ICON);
                break;
            case R.id.btn_code:
                changeCode();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ICON && resultCode == RESULT_OK) {
            // data is read only on RESULT_OK, when the picker has returned a content URI.
            try {
                mDevice.setIcon(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData())));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    private void rename() {
        // The field starts with the current name, so OK without edits keeps it.
        final EditText name = new EditText(this);
        name.setText(mDevice.getName());
        showDialog(R.string.rename, name, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDevice.setName(name.getText().toString());
            }
        });
    }

    private void changeCode() {
        final View view = getLayoutInflater().inflate(R.layout.dialog_code, null);
        showDialog(R.string.code, view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String current = ((EditText) view.findViewById(R.id.code_current)).getText().toString();
                // The new code is written only after the entered current code passes the device's
                // check; otherwise a toast is shown and nothing is sent.
                if (mDevice.checkDeviceCode(current)) {
                    mDevice.setDeviceCode(((EditText) view.findViewById(R.id.code_new)).getText().toString());
                } else {
                    Toast.makeText(ControlActivity.this, R.string.wrong_code, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void editTimer(final int index) {
        // index comes straight from the list position, which is valid because updateTimers keeps
        // rows in array order.
        Timer timer = mDevice.getTimers()[index];
        final View view = getLayoutInflater().inflate(R.layout.dialog_timer, null);
        final TimePicker time = (TimePicker) view.findViewById(R.id.timer_time);
        final VolumeSelectView volume = (VolumeSelectView) view.findViewById(R.id.timer_volume);
        final WeekdaySelectView weekday = (WeekdaySelectView) view.findViewById(R.id.timer_weekday);
        final CheckBox enable = (CheckBox) view.findViewById(R.id.timer_enable);
        // Only the hour and minute of the stored time are carried into the picker.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(timer.getTime());
        time.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        time.setCurrentMinute(calendar.get(Calendar.MINUTE));
        volume.setVolume(timer.getVolume());
        weekday.setWeekday(timer.getRepeat());
        enable.setChecked(timer.isEnable());
        showDialog(R.string.timer, view, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A fresh Calendar starts at now, so the saved time has today's date and the
                // current seconds; only the hour and minute come from the picker.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, time.getCurrentHour());
                calendar.set(Calendar.MINUTE, time.getCurrentMinute());
                // A new Timer is built rather than changing the one read above, and setTimer sends
                // it for the same index.
                Timer edited = new Timer(calendar.getTime(), volume.getVolume(), enable.isChecked());
                edited.setRepeat(weekday.getSelectList());
                mDevice.setTimer(index, edited);
            }
        });
    }

    /**
     * Cancel closes the dialog with no action; onOk runs only for the positive button.
     */
    private void showDialog(int title, View view, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
