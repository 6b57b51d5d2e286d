// A small replacement of the unserved BLE client library com.inuker.bluetooth.library, written
// from the app's calls (BluetoothTool), on Android's own android.bluetooth API.
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

/** code 0 with the discovered profile on success; another code and null on failure. */
public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile data);
}
