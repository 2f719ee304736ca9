/*
 * Drives the app under Robolectric as the system would. start launches MainActivity through its
 * launch intent, connect taps the first entry and brings up the ControlActivity that MainActivity
 * asked for, and back returns to the main screen. idle runs the main looper's queued tasks, so
 * posted callbacks and broadcasts have run before a test checks state.
 */
package com.ralrolio.dp11r;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the host's part for the tests: starts the app and moves between its screens. */
class Host {

    static ActivityController<MainActivity> start() {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(MainActivity activity) {
        ListView list = activity.findViewById(R.id.device_list);
        // A fixed 480 by 1600 measure and layout makes the list create its row views, so
        // getChildAt works.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /** Taps the first entry, runs the app until it opens the control screen and shows it. */
    static ActivityController<ControlActivity> connect(ActivityController<MainActivity> main) {
        shadowOf(list(main.get())).performItemClick(0);
        // Runs one task at a time, stopping once an activity start is recorded or nothing is left
        // to run.
        while (shadowOf(main.get()).peekNextStartedActivity() == null && !shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Intent opened = shadowOf(main.get()).getNextStartedActivity();
        // Follows a real screen switch: main pauses, control is created and resumed, then main
        // stops.
        main.pause();
        ActivityController<ControlActivity> control = Robolectric.buildActivity(ControlActivity.class, opened).setup();
        main.stop();
        idle();
        return control;
    }

    /** Leaves the control screen for the main screen. */
    static void back(ActivityController<ControlActivity> control, ActivityController<MainActivity> main) {
        control.pause();
        main.restart().start().resume();
        control.stop().destroy();
        idle();
    }
}
