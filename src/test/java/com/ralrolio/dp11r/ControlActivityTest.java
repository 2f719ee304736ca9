/*
 * Runs ControlActivity against a StandInRepeller reached through the main screen, checking what
 * each control sends to the repeller and what the screen then shows. Each test begins with a fresh
 * discovery service, Bluetooth on, the guide marked as shown and the control screen open on the
 * first listed device. Tests set values on the repeller's public fields, and a pause and resume
 * makes the screen ask for a new status.
 */
package com.ralrolio.dp11r;

import static com.ralrolio.dp11r.Host.back;
import static com.ralrolio.dp11r.Host.connect;
import static com.ralrolio.dp11r.Host.idle;
import static com.ralrolio.dp11r.Host.list;
import static com.ralrolio.dp11r.Host.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralrolio.dp11r.module.Device;
import com.ralrolio.dp11r.module.RepellerDevice;
import com.ralrolio.dp11r.module.Timer;
import com.ralrolio.dp11r.service.DeviceDiscoverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import repeller.StandInRepeller;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {

    private StandInRepeller repeller;
    private ActivityController<MainActivity> main;
    private ActivityController<ControlActivity> control;

    @Before
    public void setUp() {
        // Clearing the static service instance keeps one test's scan results from carrying into
        // the next.
        DeviceDiscoverService.mInstance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        repeller = new StandInRepeller("00:11:22:33:44:55", true);
        repeller.setInRange(true);
        // With the guide marked as shown, start opens no guide, so the next started activity that
        // connect reads is the control screen.
        MainActivity.setShowGuide(RuntimeEnvironment.getApplication());
        main = start();
        control = connect(main);
    }

    private String text(int id) {
        return ((TextView) control.get().findViewById(id)).getText().toString();
    }

    private void click(int id) {
        control.get().findViewById(id).performClick();
        // Idling delivers the broadcasts that follow the device's answer, so the screen texts are
        // current once click returns.
        idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The positive button runs the dialog's onOk listener.
     */
    private static void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String timerRow(int position) {
        ListView timers = control.get().findViewById(R.id.timer_list);
        return (String) timers.getAdapter().getItem(position);
    }

    private String mainName() {
        return ((Device) list(main.get()).getAdapter().getItem(0)).getName();
    }

    /** Goes back to the main screen, leaves the app and starts it again. */
    private void backAndRestart() {
        back(control, main);
        main.pause().stop().destroy();
        // Cleared again so that the restarted app scans anew and the list shows what was saved,
        // not the old service's state.
        DeviceDiscoverService.mInstance = null;
        main = start();
    }

    @Test
    public void statusShowsTheDeviceAndClosesWhenItDisconnects() {
        assertEquals("DP11R", text(R.id.text_name));
        assertEquals("Battery: NORMAL", text(R.id.text_battery));
        assertEquals("Mode: CONTINUE", text(R.id.text_mode));
        assertEquals("Level: 2", text(R.id.text_level));
        assertEquals("Cycle: 10", text(R.id.text_cycle));
        assertEquals("Silent: false", text(R.id.text_silent));

        repeller.battery = 3;
        repeller.mode = 1;
        repeller.level = 3;
        repeller.cycle = 120;
        repeller.flags = StandInRepeller.SILENT | StandInRepeller.WORKING;
        // Pause and resume re-register the receiver and send updateStatus, so the new repeller
        // values are read and shown.
        control.pause().resume();
        idle();
        assertEquals("Battery: EXTRA_LOW", text(R.id.text_battery));
        assertEquals("Mode: INTERMITTENT", text(R.id.text_mode));
        assertEquals("Level: 3", text(R.id.text_level));
        assertEquals("Cycle: 120", text(R.id.text_cycle));
        assertEquals("Silent: true", text(R.id.text_silent));

        // Switching off brings a data-change broadcast while the device is disconnected, which
        // finishes the screen.
        repeller.switchOff();
        idle();
        assertTrue(control.get().isFinishing());
    }

    @Test
    public void levelStepsWithinOneToThree() {
        // The level starts at 2, so one step up reaches 3, a second step up is ignored, and steps
        // down stop at 1.
        click(R.id.btn_level_up);
        assertEquals(3, repeller.level);
        assertEquals("Level: 3", text(R.id.text_level));
        click(R.id.btn_level_up);
        assertEquals(3, repeller.level);
        click(R.id.btn_level_down);
        click(R.id.btn_level_down);
        assertEquals(1, repeller.level);
        click(R.id.btn_level_down);
        assertEquals(1, repeller.level);
        assertEquals("Level: 1", text(R.id.text_level));
        // A RepellerDevice that was never connected returns false from volumeUp.
        assertFalse(new RepellerDevice(RuntimeEnvironment.getApplication(), "00:11:22:33:44:99").volumeUp());
    }

    @Test
    public void modeTogglesAndCycleIsSentUnlessEmpty() {
        click(R.id.btn_mode);
        assertEquals(1, repeller.mode);
        assertEquals("Mode: INTERMITTENT", text(R.id.text_mode));
        ((EditText) control.get().findViewById(R.id.edit_cycle)).setText("25");
        click(R.id.btn_cycle);
        assertEquals(1, repeller.mode);
        assertEquals(25, repeller.cycle);

        repeller.cycle = 40;
        ((EditText) control.get().findViewById(R.id.edit_cycle)).setText("");
        click(R.id.btn_cycle);
        assertEquals(40, repeller.cycle);

        // From mode 2, one mode tap sets mode 1.
        repeller.mode = 2;
        control.pause().resume();
        idle();
        click(R.id.btn_mode);
        assertEquals(1, repeller.mode);
    }

    @Test
    public void testSwitchesSilentOnAndOff() {
        click(R.id.btn_test);
        // Each tap on the test button flips silent; after two taps the flags hold WORKING only.
        assertEquals("Silent: true", text(R.id.text_silent));
        click(R.id.btn_test);
        assertEquals("Silent: false", text(R.id.text_silent));
        assertEquals(StandInRepeller.WORKING, repeller.flags);
    }

    @Test
    public void timersAreListedEditedAndWritten() {
        // Six timers are listed. Row 5 has no repeat days, hence the two spaces before Off.
        assertEquals(6, ((ListView) control.get().findViewById(R.id.timer_list)).getCount());
        assertEquals("11:00 level 1  Off", timerRow(5));

        ((ListView) control.get().findViewById(R.id.timer_list)).performItemClick(null, 2, 2);
        AlertDialog dialog = dialog();
        TimePicker time = dialog.findViewById(R.id.timer_time);
        assertEquals(8, (int) time.getCurrentHour());
        time.setCurrentHour(21);
        time.setCurrentMinute(30);
        dialog.findViewById(R.id.config_high).performClick();
        dialog.findViewById(R.id.btn_everyday).performClick();
        dialog.findViewById(R.id.text_mon).performClick();
        dialog.findViewById(R.id.timer_enable).performClick();
        ok();
        // Timer 2 takes bytes 6 to 8. The first packs level 3 in the top two bits above hour 21,
        // the second holds the minute, and the third holds the seven day bits with Monday cleared
        // plus the top bit for enabled.
        assertArrayEquals(new byte[]{(byte) (3 << 6 | 21), 30, (byte) (0x7f & ~Timer.Weekday.MON.getValue() | 0x80)},
                Arrays.copyOfRange(repeller.timers, 6, 9));
        assertEquals("21:30 level 3 SUN TUE WED THU FRI SAT On", timerRow(2));

        ((ListView) control.get().findViewById(R.id.timer_list)).performItemClick(null, 2, 2);
        // Two taps on the everyday button leave no days selected, and the enable tap turns the
        // timer off.
        dialog().findViewById(R.id.btn_everyday).performClick();
        dialog().findViewById(R.id.btn_everyday).performClick();
        dialog().findViewById(R.id.timer_enable).performClick();
        ok();
        assertEquals("21:30 level 3  Off", timerRow(2));
    }

    @Test
    public void timerDecodingKeepsHighBits() {
        // Every high bit is set here: level 3 above hour 23, then all days plus enabled. The row
        // must keep all of them after a save with no changes.
        repeller.timers[0] = (byte) (3 << 6 | 23);
        repeller.timers[1] = 59;
        repeller.timers[2] = (byte) 0xff;
        ((ListView) control.get().findViewById(R.id.timer_list)).performItemClick(null, 1, 1);
        ok();
        assertEquals("23:59 level 3 SUN MON TUE WED THU FRI SAT On", timerRow(0));
    }

    @Test
    public void timerParcelsWhole() {
        Calendar time = Calendar.getInstance();
        time.set(2026, 0, 2, 7, 45);
        Timer timer = new Timer(time.getTime(), 2, true);
        timer.setRepeat(Timer.Weekday.MON.getValue() | Timer.Weekday.SAT.getValue());
        // Writing the timer, rewinding the parcel to 0 and reading it back must give the same
        // time, level, enable flag and repeat days.
        Parcel parcel = Parcel.obtain();
        timer.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Timer copy = Timer.CREATOR.createFromParcel(parcel);
        assertEquals(timer.getTime(), copy.getTime());
        assertEquals(2, copy.getVolume());
        assertTrue(copy.isEnable());
        assertEquals(Arrays.asList(Timer.Weekday.MON, Timer.Weekday.SAT), copy.getRepeat());
    }

    @Test
    public void renameShowsHereInTheListAndAfterARestart() {
        click(R.id.btn_name);
        ((EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0)).setText("Garden");
        ok();
        assertEquals("Garden", text(R.id.text_name));
        backAndRestart();
        assertEquals("Garden", mainName());
    }

    @Test
    public void pickedIconShowsInTheListAndAfterARestart() {
        click(R.id.btn_icon);
        Intent pick = shadowOf(control.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://images/1");
        shadowOf(control.get().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(control.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        backAndRestart();
        ImageView icon = list(main.get()).getChildAt(0).findViewById(R.id.device_icon);
        // The picked PNG is 40 by 20, yet the restored icon is expected to be 480 wide, the same
        // width at which Host.list lays out the list.
        assertEquals(480, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void codeChangesOnlyWithTheCurrentCode() {
        click(R.id.btn_code);
        ((EditText) dialog().findViewById(R.id.code_current)).setText("0000");
        ((EditText) dialog().findViewById(R.id.code_new)).setText("5678");
        ok();
        // A wrong current code shows the toast and leaves the repeller's code at 1234.
        assertEquals("Wrong code.", ShadowToast.getTextOfLatestToast());
        assertEquals("1234", repeller.code);

        click(R.id.btn_code);
        ((EditText) dialog().findViewById(R.id.code_current)).setText("1234");
        ((EditText) dialog().findViewById(R.id.code_new)).setText("5678");
        ok();
        assertEquals("5678", repeller.code);
    }
}
