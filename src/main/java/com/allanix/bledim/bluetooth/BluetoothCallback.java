/*
 * Callers must implement onSuccess; onFailure is an optional hook that does nothing.
 */
package com.allanix.bledim.bluetooth;

public abstract class BluetoothCallback {

    public abstract void onSuccess();

    void onFailure() {
    };
}
