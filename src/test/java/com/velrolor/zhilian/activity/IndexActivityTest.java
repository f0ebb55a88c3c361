/*
 * Robolectric tests for the home screen: each test starts the real activity and service through
 * AppStart.launch, then checks the web view setup, that a discovered car leads to a connection,
 * and how the page's alerts and links are handled.
 */
package com.velrolor.zhilian.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.Toast;

import com.velrolor.zhilian.AppStart;
import com.velrolor.zhilian.R;
import com.velrolor.zhilian.common.bluetooth.BLEService;
import com.velrolor.zhilian.common.bluetooth.BLEServiceTest;
import com.velrolor.zhilian.common.web.AlertChromeClient;
import com.velrolor.zhilian.common.web.UrlLoadingWebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    private BluetoothAdapter adapter;
    private WebView webView;

    @Before
    public void setUp() {
        // BLE support and an enabled adapter are set before launch because the service reads them
        // when created; without the feature it broadcasts that BLE is unsupported.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ActivityController<IndexActivity> activity = Robolectric.buildActivity(IndexActivity.class);
        AppStart.launch(activity);
        webView = activity.get().findViewById(R.id.webview);
    }

    @Test
    public void startShowsThePageScansAndConnectsToTheFoundCar() {
        ShadowWebView page = shadowOf(webView);
        assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
        assertTrue(page.getWebViewClient() instanceof UrlLoadingWebViewClient);
        assertTrue(page.getWebChromeClient() instanceof AlertChromeClient);
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The radio reports the car's module to the scan that the bound service started.
        String address = "00:11:22:AA:BB:CC";
        // getSingleLeScanCallback needs exactly one registered scan, here the one started by the
        // bound service; the advertisement lists the service UUID, so the service reports the
        // device and the activity's receiver asks it to connect.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), -60,
                BLEServiceTest.advertisement(BLEService.serviceUuid));
        // Idling delivers the discovery broadcast to the activity's receiver before the address is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(address, BLEService.getConnectedAddress());
    }

    @Test
    public void pageAlertIsALongToastAndConfirmed() {
        // The JsResult's callback does nothing; the test reads the confirmation through getResult.
        JsResult result = new JsResult(r -> { });
        // onJsAlert returning true means the client handled the alert, so the web view shows no
        // dialog of its own.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "file:///android_asset/index.html", "门已解锁", result));
        assertEquals("门已解锁", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(result.getResult());
    }

    @Test
    public void linksOpenInTheSameWebView() {
        String link = "file:///android_asset/other.html";
        // True means the client took over the load, which it does by loading the link into the
        // same view.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link));
        assertEquals(link, shadowOf(webView).getLastLoadedUrl());
    }
}
