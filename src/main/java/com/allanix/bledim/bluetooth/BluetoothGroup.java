/*
 * A serializable named group of BluetoothEntity items with a connected flag. Its id is set from
 * the clock in milliseconds when the group is built, and setId can replace it. CurrentConnect
 * matches groups by this id.
 */
package com.allanix.bledim.bluetooth;

import java.io.Serializable;
import java.util.List;

/**
 * 蓝牙分组
 * 
 */
public class BluetoothGroup implements Serializable {

    private String bluetoothName;

    private boolean isConnect = false;

    private List<BluetoothEntity> bleList;

    /**
     * Two groups built in the same millisecond get the same id unless setId changes one.
     */
    private long id = System.currentTimeMillis();

    /**
     * Clears the connected state on the group and, when bleList is set, on each member.
     * CurrentConnect.create calls this after loading.
     */
    public void reset() {
        this.isConnect = false;
        if (bleList != null) {
            for (BluetoothEntity bluetoothEntity : bleList) {
                bluetoothEntity.reset();
            }
        }
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public List<BluetoothEntity> getBleList() {
        return bleList;
    }

    public void setBleList(List<BluetoothEntity> bleList) {
        this.bleList = bleList;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public void setConnect(boolean isConnect) {
        this.isConnect = isConnect;
    }
}
