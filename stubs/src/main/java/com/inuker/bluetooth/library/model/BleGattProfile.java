// A small replacement of the unserved BLE client library com.inuker.bluetooth.library, written
// from the app's calls (BluetoothTool), on Android's own android.bluetooth API.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;

/** The services discovered on a connected device. */
public class BleGattProfile {

    private final List<BluetoothGattService> services;

    public BleGattProfile(List<BluetoothGattService> services) {
        this.services = new ArrayList<>(services);
    }
}
