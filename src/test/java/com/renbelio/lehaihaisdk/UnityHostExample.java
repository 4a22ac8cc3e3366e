/*
 * Runs MainActivity the way the Unity host would and prints every log line instead of asserting:
 * init, two buys, then exit and quit. Set ShadowLog.stream before anything logs, or the early
 * lines are not printed.
 */
package com.renbelio.lehaihaisdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.lang.reflect.Method;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays Unity's part, the host that starts MainActivity and calls it,
 * and prints every log line. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playUnity() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.initSDK();

        Method buyproduct = MainActivity.class.getDeclaredMethod("buyproduct", String.class, String.class, String.class);
        buyproduct.setAccessible(true);
        buyproduct.invoke(activity, "1001", "60钻石", "6");
        // The 500 ms lets the first buy's delayed payment run; the idle() after the second buy
        // runs only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        buyproduct.invoke(activity, "1002", "月卡", "30");
        shadowOf(Looper.getMainLooper()).idle();

        activity.exit();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity finishing: " + activity.isFinishing());
    }
}
