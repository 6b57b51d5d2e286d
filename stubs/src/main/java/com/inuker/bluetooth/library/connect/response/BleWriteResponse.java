// A small replacement of the unserved BLE client library com.inuker.bluetooth.library, written
// from the app's calls (BluetoothTool), on Android's own android.bluetooth API.
package com.inuker.bluetooth.library.connect.response;

/** code 0 when the value was written; another code otherwise. */
public interface BleWriteResponse {
    void onResponse(int code);
}
