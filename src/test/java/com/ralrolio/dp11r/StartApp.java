package com.ralrolio.dp11r;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import repeller.StandInRepeller;

/**
 * Starts the app as its host would, with Bluetooth on and the stand-in repeller in range:
 * launches the manifest's launcher activity and each activity that the app then starts, and
 * saves a picture of each screen under target/.
 * On a first start the guide opens; its button is tapped once, as a new user does, to reach the
 * device list. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new StandInRepeller("00:11:22:33:44:55", true).setInRange(true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> main = launch(launch);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        if (next != null) {
            main.pause().stop();
            ActivityController<? extends Activity> guide = launch(next);
            guide.get().findViewById(R.id.btn_guide_done).performClick();
            guide.pause();
            main.restart().start().resume();
            guide.stop().destroy();
            picture(main.get());
        }
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        picture(controller.get());
        return controller;
    }

    private static void picture(Activity activity) throws Exception {
        Host.idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        String name = "target/" + activity.getClass().getSimpleName() + ".png";
        try (FileOutputStream out = new FileOutputStream(name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + name);
    }
}
