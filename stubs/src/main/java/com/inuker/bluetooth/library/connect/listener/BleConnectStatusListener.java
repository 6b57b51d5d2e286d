// A small replacement of the unserved BLE client library com.inuker.bluetooth.library, written
// from the app's calls (BluetoothTool), on Android's own android.bluetooth API.
package com.inuker.bluetooth.library.connect.listener;

/** Hears 16 when the link to mac is up (connected, services discovered) and 32 when it drops. */
public interface BleConnectStatusListener {
    void onConnectStatusChanged(String mac, int status);
}
