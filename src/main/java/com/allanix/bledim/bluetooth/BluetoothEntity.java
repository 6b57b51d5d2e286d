package com.allanix.bledim.bluetooth;

import java.io.Serializable;

/**
 * One bulb, saved with the known list, the current connection and the groups.
 */
public class BluetoothEntity implements Serializable {

    private String macAddress;

    private String bluetoothName;

    private boolean isConnect = false;

    private boolean isDelete = false;

    /**
     * The tick of this bulb in the group dialog.
     */
    public boolean isSelect = false;

    /**
     * A saved connection flag belongs to an earlier session, so a loaded entry starts
     * disconnected.
     */
    public void reset() {
        isConnect = false;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean isConnect) {
        this.isConnect = isConnect;
    }

    public void setDelete(boolean isDelete) {
        this.isDelete = isDelete;
    }
}
