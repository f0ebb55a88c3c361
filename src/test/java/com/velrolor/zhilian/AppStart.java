/*
 * Robolectric test that boots the app as the device would: it creates IndexActivity, lets its
 * start and bind requests reach a real BLEService, and prints the loaded page and the foreground
 * notification title. IndexActivityTest reuses launch, so those tests get the same started and
 * bound service.
 */
package com.velrolor.zhilian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.os.Looper;
import android.webkit.WebView;

import com.velrolor.zhilian.activity.IndexActivity;
import com.velrolor.zhilian.common.bluetooth.BLEService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Starts the app with Robolectric as its host and prints what a user would see. Run it with
 * {@code mvn test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /**
     * Does the host's part of a start: creates the activity, then the service from the intent that
     * the activity started, whose binder the activity's bindService receives.
     *
     * @return the running service
     */
    public static BLEService launch(ActivityController<IndexActivity> activity) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BLEService> service = Robolectric.buildService(BLEService.class);
        // Robolectric fixes the binder when bindService is called, so it is registered first.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                service.get().onBind(null));
        // create runs the activity's onCreate, which calls startService and bindService.
        activity.create();
        // The intent is the one the activity passed to startService; startCommand with flags 0 and
        // start id 1 runs the service's start, which posts the foreground notification read below.
        service.withIntent(shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        activity.start().resume().visible();
        // Idling runs the queued binding callback, which starts the scan, along with anything else
        // posted during start.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    @Test
    public void start() {
        ActivityController<IndexActivity> activity = Robolectric.buildActivity(IndexActivity.class);
        BLEService service = launch(activity);
        WebView webView = activity.get().findViewById(R.id.webview);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }
}
