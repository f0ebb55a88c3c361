/*
 * Home screen that shows a bundled web page and drives car discovery: it starts and binds
 * BLEService, which begins scanning once bound, and listens for the service's discovered-device
 * broadcast to ask that service to connect. The bound service reference is shared between the
 * binding callback and the receiver, so connect requests go out only while a binding exists.
 */
package com.velrolor.zhilian.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

import com.velrolor.zhilian.R;
import com.velrolor.zhilian.common.bluetooth.BLEService;
import com.velrolor.zhilian.common.bluetooth.BleBinder;
import com.velrolor.zhilian.common.web.AlertChromeClient;
import com.velrolor.zhilian.common.web.UrlLoadingWebViewClient;

/**
 * 首页：显示内置网页，启动蓝牙服务并连接扫描到的车辆
 */
public class IndexActivity extends Activity {

    /**
     * 已绑定的蓝牙服务，未绑定时为null
     */
    private BLEService bleService;

    /**
     * The binder is cast to BleBinder, so the service must run in this process; scanning starts
     * right after binding, and the reference is dropped when the link to the service is lost.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bleService = ((BleBinder) binder).getService();
            bleService.startScan();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bleService = null;
        }
    };

    /**
     * 扫描到车辆后连接它
     */
    private final BroadcastReceiver discoveredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra("com.velrolor.zhilian.bluetooth.EXTRA_DEVICE");
            // Discoveries that arrive before binding completes or after the link is lost are
            // dropped, as are broadcasts without a device extra.
            if (bleService != null && device != null) {
                bleService.connect(device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);

        WebView webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new UrlLoadingWebViewClient());
        webView.setWebChromeClient(new AlertChromeClient());
        webView.loadUrl("file:///android_asset/index.html");

        registerReceiver(discoveredReceiver,
                new IntentFilter("com.velrolor.zhilian.common.bluetooth.BluetoothService.DEVICE_DISCOVERED"));

        // Starting before binding keeps the service running after onDestroy unbinds it; a service
        // that is only bound would end with its last client.
        Intent serviceIntent = new Intent(this, BLEService.class);
        startService(serviceIntent);
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        unbindService(serviceConnection);
        unregisterReceiver(discoveredReceiver);
        super.onDestroy();
    }
}
