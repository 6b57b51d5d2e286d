// A small replacement of the unserved BLE client library com.inuker.bluetooth.library, written
// from the app's calls (BluetoothTool), on Android's own android.bluetooth API.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * One GATT link per MAC. Every android.bluetooth callback hops to the main thread before it
 * touches any state, and every answer reaches the caller there, posted on the main Looper.
 */
public class BluetoothClient {

    private static final String TAG = "BluetoothClient";
    private static final int CODE_SUCCESS = 0;
    private static final int CODE_FAILED = -1;
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;
    private static final long CONNECT_TIMEOUT_MS = 10000;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, List<BleConnectStatusListener>> listeners = new HashMap<>();

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public void openBluetooth() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || adapter.isEnabled()) {
            return;
        }
        try {
            adapter.enable();
        } catch (SecurityException e) {
            Log.w(TAG, "enable refused", e);
        }
    }

    public void search(SearchRequest request, final SearchResponse response) {
        BluetoothAdapter adapter = adapter();
        final BluetoothLeScanner scanner =
                adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        final ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final SearchResult found = new SearchResult(nameOf(result), result.getDevice().getAddress());
                main.post(() -> response.onDeviceFounded(found));
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.w(TAG, "scan failed: " + errorCode);
            }
        };
        if (scanner == null) {
            main.post(response::onSearchCanceled);
            return;
        }
        main.post(response::onSearchStarted);
        try {
            // This stub runs only one BLE scan, once, for the request's duration, and never runs
            // classic discovery, unlike the library, which runs each search task of a
            // SearchRequest in turn, classic ones included.
            scanner.startScan(null, new ScanSettings.Builder().build(), callback);
        } catch (RuntimeException e) { // SecurityException, or the adapter went off
            Log.w(TAG, "scan refused", e);
            main.post(response::onSearchCanceled);
            return;
        }
        main.postDelayed(() -> {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException e) {
                Log.w(TAG, "stopScan refused", e);
            }
            response.onSearchStopped();
        }, request.getDuration());
    }

    private static String nameOf(ScanResult result) {
        ScanRecord record = result.getScanRecord();
        if (record != null && record.getDeviceName() != null) {
            return record.getDeviceName();
        }
        try {
            return result.getDevice().getName();
        } catch (SecurityException e) {
            return null;
        }
    }

    public void connect(String mac, BleConnectResponse response) {
        Link old = links.get(mac);
        if (old != null && old.connected) {
            final BleGattProfile profile = old.profile;
            main.post(() -> response.onResponse(CODE_SUCCESS, profile));
            return;
        }
        if (old != null) {
            drop(old);
        }
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            main.post(() -> response.onResponse(CODE_FAILED, null));
            return;
        }
        Link link = new Link(mac, response);
        links.put(mac, link);
        main.postDelayed(link.timeout, CONNECT_TIMEOUT_MS);
        try {
            link.gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, link);
        } catch (SecurityException e) {
            Log.w(TAG, "connectGatt refused", e);
        }
        if (link.gatt == null) {
            drop(link);
        }
    }

    /** BluetoothProfile.STATE_CONNECTED (2) while the link is up, 0 otherwise. */
    public int getConnectStatus(String mac) {
        Link link = links.get(mac);
        return link != null && link.connected
                ? BluetoothProfile.STATE_CONNECTED : BluetoothProfile.STATE_DISCONNECTED;
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = listeners.get(mac);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(mac, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        List<BleConnectStatusListener> list = listeners.get(mac);
        if (list != null) {
            list.remove(listener);
        }
    }

    public void writeNoRsp(String mac, UUID service, UUID character, byte[] value, BleWriteResponse response) {
        Link link = links.get(mac);
        int code = CODE_FAILED;
        if (link != null && link.connected) {
            BluetoothGattService gattService = link.gatt.getService(service);
            BluetoothGattCharacteristic c = gattService == null ? null : gattService.getCharacteristic(character);
            if (c != null && write(link.gatt, c, value)) {
                code = CODE_SUCCESS;
            }
        }
        if (response != null) {
            final int answer = code;
            main.post(() -> response.onResponse(answer));
        }
    }

    @SuppressWarnings("deprecation")
    private static boolean write(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
        try {
            if (Build.VERSION.SDK_INT >= 33) {
                return gatt.writeCharacteristic(c, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        == BluetoothStatusCodes.SUCCESS;
            }
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            c.setValue(value);
            return gatt.writeCharacteristic(c);
        } catch (SecurityException e) {
            Log.w(TAG, "write refused", e);
            return false;
        }
    }

    public void disconnect(String mac) {
        Link link = links.get(mac);
        if (link != null) {
            drop(link);
        }
    }

    /** Requests are sent at once, never queued, so there is nothing waiting to clear. */
    public void clearRequest(String mac, int type) {
    }

    /** Each connect discovers the services anew and nothing is kept after a disconnect. */
    public void refreshCache(String mac) {
    }

    /** Ends a link: closes its GATT, fails its pending connect, tells listeners if it was up. */
    private void drop(Link link) {
        if (links.get(link.mac) == link) {
            links.remove(link.mac);
        }
        main.removeCallbacks(link.timeout);
        if (link.gatt != null) {
            try {
                link.gatt.disconnect();
                link.gatt.close();
            } catch (SecurityException e) {
                Log.w(TAG, "disconnect refused", e);
            }
        }
        if (link.pending != null) {
            final BleConnectResponse response = link.pending;
            link.pending = null;
            main.post(() -> response.onResponse(CODE_FAILED, null));
        }
        if (link.connected) {
            link.connected = false;
            tell(link.mac, STATUS_DISCONNECTED);
        }
    }

    private void tell(final String mac, final int status) {
        List<BleConnectStatusListener> list = listeners.get(mac);
        if (list == null) {
            return;
        }
        for (final BleConnectStatusListener listener : new ArrayList<>(list)) {
            main.post(() -> listener.onConnectStatusChanged(mac, status));
        }
    }

    private final class Link extends BluetoothGattCallback {

        final String mac;
        BleConnectResponse pending;
        BluetoothGatt gatt;
        boolean connected;
        BleGattProfile profile;
        final Runnable timeout = () -> drop(this);

        Link(String mac, BleConnectResponse pending) {
            this.mac = mac;
            this.pending = pending;
        }

        private boolean current() {
            return links.get(mac) == this;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, final int status, final int newState) {
            main.post(() -> {
                if (!current()) {
                    return;
                }
                if (gatt == null) {
                    gatt = g;
                }
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (pending != null && !discover()) {
                        drop(this);
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    drop(this);
                }
            });
        }

        private boolean discover() {
            try {
                return gatt.discoverServices();
            } catch (SecurityException e) {
                Log.w(TAG, "discoverServices refused", e);
                return false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, final int status) {
            main.post(() -> {
                if (!current() || pending == null) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    drop(this);
                    return;
                }
                main.removeCallbacks(timeout);
                profile = new BleGattProfile(gatt.getServices());
                connected = true;
                final BleConnectResponse response = pending;
                pending = null;
                final BleGattProfile answer = profile;
                main.post(() -> response.onResponse(CODE_SUCCESS, answer));
                tell(mac, STATUS_CONNECTED);
            });
        }
    }
}
