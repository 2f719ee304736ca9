/*
 * Tests MainActivity from launch through scanning, connecting and forgetting devices, with
 * StandInRepeller objects moving into and out of range. Tests advance the Robolectric main looper
 * by hand. Before each test Bluetooth is enabled and the discovery service cleared. Most tests
 * mark the guide as shown so that no guide screen starts first, and connection timeouts are driven
 * with idleFor in ten-second steps.
 */
package com.ralrolio.dp11r;

import static com.ralrolio.dp11r.Host.connect;
import static com.ralrolio.dp11r.Host.back;
import static com.ralrolio.dp11r.Host.idle;
import static com.ralrolio.dp11r.Host.list;
import static com.ralrolio.dp11r.Host.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ralrolio.dp11r.module.Device;
import com.ralrolio.dp11r.module.RepellerDevice;
import com.ralrolio.dp11r.service.DeviceDiscoverService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import repeller.StandInRepeller;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private StandInRepeller repeller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance makes each test start its own discovery service.
        DeviceDiscoverService.mInstance = null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Created with true here; the repellers created with false below are the ones the
        // connection tests expect never to answer.
        repeller = new StandInRepeller("00:11:22:33:44:55", true);
    }

    private ActivityController<MainActivity> startAfterGuide() {
        MainActivity.setShowGuide(app);
        return start();
    }

    private static Device entry(MainActivity activity, int position) {
        return (Device) list(activity).getAdapter().getItem(position);
    }

    @Test
    public void startShowsTheDeviceListUnderTheApplication() {
        assertTrue(app instanceof RepellerApplication);
        MainActivity main = startAfterGuide().get();
        // The Application has installed the lifecycle callbacks by the time the first screen is
        // up.
        assertTrue(LifeCycleCallbacks.get() != null);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_list).getVisibility());
    }

    @Test
    public void guideOpensOnFirstStartOnlyAndFromItsButton() {
        // No guide flag is set in this test, so the first start opens GuideActivity.
        MainActivity main = start().get();
        Intent guide = shadowOf(main).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity guideActivity = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideActivity.findViewById(R.id.btn_guide_done).performClick();
        assertTrue(guideActivity.isFinishing());
        // The guide's button stores the flag, so a later start opens nothing until the guide
        // button is tapped.
        assertFalse(MainActivity.needShowGuide(app));

        MainActivity later = start().get();
        assertNull(shadowOf(later).getNextStartedActivity());
        later.findViewById(R.id.btn_guide).performClick();
        assertEquals(GuideActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffAsksToTurnItOnAndScansOnceItIsOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> main = startAfterGuide();
        // With Bluetooth off and no always-available BLE scan, the first start asks the user to
        // enable Bluetooth.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main.get()).getNextStartedActivity().getAction());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        repeller.setInRange(true);
        // Resuming after Bluetooth comes on starts the scan, which finds the repeller now in
        // range.
        main.pause().resume();
        idle();
        assertEquals(1, list(main.get()).getCount());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        main.pause();
    }

    @Test
    public void linkOpensTheWebAddress() {
        MainActivity main = startAfterGuide().get();
        main.findViewById(R.id.ad_link).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(app.getString(R.string.go_web)), web.getData());
    }

    @Test
    public void scanListsEachRepellerOnceNewestOnTop() {
        repeller.setInRange(true);
        ActivityController<MainActivity> main = startAfterGuide();
        assertEquals(1, list(main.get()).getCount());
        assertEquals(app.getString(R.string.default_name), entry(main.get(), 0).getName());

        // A second repeller coming into range goes on top, and the first one, seen again, is not
        // added twice.
        StandInRepeller second = new StandInRepeller("00:11:22:33:44:66", true);
        second.setInRange(true);
        repeller.setInRange(true);
        idle();
        assertEquals(2, list(main.get()).getCount());
        assertEquals("00:11:22:33:44:66", entry(main.get(), 0).getId());
    }

    @Test
    public void connectOpensTheControlScreenOnceAndSyncsTheTime() {
        repeller.setInRange(true);
        ActivityController<MainActivity> main = startAfterGuide();
        RepellerDevice device = (RepellerDevice) entry(main.get(), 0);
        ControlActivity control = connect(main).get();
        assertTrue(control.getIntent().getComponent().getClassName().equals(ControlActivity.class.getName()));
        // connect already took the one start request and none is left, so the control screen was
        // started only once.
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(repeller.isConnected());

        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.HOUR_OF_DAY), repeller.time[0]);
        // Calendar numbers Sunday as 1, so today's weekday is sent as bit 0 for Sunday up to bit 6
        // for Saturday; byte 0 carries the hour.
        assertEquals(1 << (now.get(Calendar.DAY_OF_WEEK) - 1), repeller.time[2]);
        assertEquals(repeller.level, device.getFrequency());
        assertEquals(repeller.code, device.getDeviceCode());
        // Timers are read on connect; the sixth one must come back with hour 11.
        assertEquals(6 + 5, device.getTimers()[5].getTime().getHours());
    }

    @Test
    public void connectWithNoAnswerRetriesThreeTimesThenFails() {
        StandInRepeller silent = new StandInRepeller("00:11:22:33:44:77", false);
        silent.setInRange(true);
        MainActivity main = startAfterGuide().get();
        shadowOf(list(main)).performItemClick(0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        // Progress stays visible through three ten-second waits. The fourth wait ends the attempts
        // with a failure toast, and four GATT connections were opened in all.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(View.VISIBLE, main.findViewById(R.id.progress).getVisibility());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        assertEquals("Connect fail.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")).getBluetoothGatts().size());
    }

    @Test
    public void returningWhileConnectingStopsTheRetriesAndClosesEachAttempt() {
        StandInRepeller silent = new StandInRepeller("00:11:22:33:44:77", false);
        silent.setInRange(true);
        ActivityController<MainActivity> main = startAfterGuide();
        shadowOf(list(main.get())).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After the first timeout, pausing and resuming stops further retries. Forty more seconds
        // bring no failure toast, and both attempts that were made are closed.
        main.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertNull(ShadowToast.getTextOfLatestToast());
        List<BluetoothGatt> attempts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")).getBluetoothGatts();
        assertEquals(2, attempts.size());
        for (BluetoothGatt attempt : attempts) {
            assertTrue(shadowOf(attempt).isClosed());
        }
    }

    /** Connects to the repeller, takes it out of range and goes back to the main screen. */
    private ActivityController<MainActivity> rememberedOutOfRange() {
        repeller.setInRange(true);
        ActivityController<MainActivity> main = startAfterGuide();
        ActivityController<ControlActivity> control = connect(main);
        repeller.setInRange(false);
        back(control, main);
        return main;
    }

    @Test
    public void rememberedDeviceIsListedDisconnectedUntilTheScanFindsIt() {
        ActivityController<MainActivity> main = rememberedOutOfRange();
        // After going back, the address stays stored as connected and the list entry reports
        // isFake.
        assertEquals(Collections.singleton("00:11:22:33:44:55"), Device.getConnectedAddress(app));
        assertTrue(entry(main.get(), 0).isFake());

        shadowOf(list(main.get())).performItemClick(0);
        // Tapping an entry for which isFake is true does not start connecting.
        assertEquals(View.GONE, main.get().findViewById(R.id.progress).getVisibility());

        repeller.setInRange(true);
        idle();
        // Once the scan finds the device, its entry replaces the remembered one rather than adding
        // a row.
        assertEquals(1, list(main.get()).getCount());
        assertFalse(entry(main.get(), 0).isFake());
    }

    @Test
    public void forgetAsksFirstAndCancelKeepsTheEntry() {
        ActivityController<MainActivity> main = rememberedOutOfRange();

        list(main.get()).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, list(main.get()).getCount());

        list(main.get()).getChildAt(0).findViewById(R.id.btn_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, list(main.get()).getCount());
        // Confirming removes the entry together with its stored address.
        assertTrue(Device.getConnectedAddress(app).isEmpty());
    }

    @Test
    public void leavingTheAppDisconnectsTheHeldDevice() {
        repeller.setInRange(true);
        ActivityController<MainActivity> main = startAfterGuide();
        shadowOf(list(main.get())).performItemClick(0);
        idle();
        assertTrue(repeller.isConnected());
        // Only MainActivity was started, so stopping it brings LifeCycleCallbacks' count to zero
        // and the repeller is disconnected.
        main.pause().stop();
        idle();
        assertFalse(repeller.isConnected());
    }
}
