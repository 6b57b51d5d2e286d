// Stands in for a BLE dimmer bulb (a device) in runs and tests, on Robolectric's Bluetooth
// shadows: it advertises its name and MAC to LE scans, accepts GATT connections with the FFF0
// service (write-without-response characteristics FFF1..FFF4), keeps the last frame written to
// each characteristic and can drop the link.
package com.allanix.bledim.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import java.util.UUID;

public class Bulb {

    private static final String UUID_BASE = "0003CBBB-0000-1000-8000-00805F9BFFF";
    private static final UUID UUID_SERVICE = UUID.fromString(UUID_BASE + "0");

    private final String mac;
    private final BluetoothGattCharacteristic[] characteristics = new BluetoothGattCharacteristic[4];
    private BluetoothGatt gatt;

    /**
     * Puts the bulb in range: later LE scans of the default adapter see it, and GATT
     * connections to mac reach it. Create it before the scan starts.
     */
    @SuppressWarnings("deprecation")
    public Bulb(String name, String mac) {
        this.mac = mac;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);

        final BluetoothGattService service =
                new BluetoothGattService(UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i++) {
            characteristics[i] = new BluetoothGattCharacteristic(UUID.fromString(UUID_BASE + (i + 1)),
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            service.addCharacteristic(characteristics[i]);
        }

        shadowOf(device).setGattConnectionInterceptor(newGatt -> {
            gatt = newGatt;
            shadowOf(newGatt).addDiscoverableService(service);
            shadowOf(newGatt).notifyConnection(mac);
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** The last frame written to FFF n (n = 1..4), or null if none since creation or clearFrames. */
    @SuppressWarnings("deprecation")
    public byte[] lastFrame(int n) {
        byte[] value = characteristics[n - 1].getValue();
        return value == null ? null : value.clone();
    }

    @SuppressWarnings("deprecation")
    public void clearFrames() {
        for (BluetoothGattCharacteristic c : characteristics) {
            c.setValue((byte[]) null);
        }
    }

    /** Drops the current link, as a bulb switched off or out of range would. */
    public void dropLink() {
        if (isConnected()) {
            shadowOf(gatt).notifyDisconnection(mac);
        }
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }
}
