/*
 * Runnable posted after a disconnect that closes the link's GATT, reading con.gatt when it runs
 * rather than when it was created.
 */
package com.velrolor.zhilian.common.bluetooth;

/**
 * 断开连接后延时关闭gatt
 */
final class GattCloser implements Runnable {

    final ConnectionInfo con;

    GattCloser(ConnectionInfo con) {
        this.con = con;
    }

    @Override
    public final void run() {
        if (con.gatt != null) {
            con.gatt.close();
        }
    }
}
