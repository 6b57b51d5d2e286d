/*
 * Holds the current connection, either one device (type 1) or one group (type 2), and stores it as
 * a serialized object under FILE_NAME through ColorUtil. create loads the stored copy and resets
 * the connection flags on its entity and group, or builds a new one with type 0. clear sets type
 * to -1, nulls both references and saves at once. The rename methods change only memory, so
 * callers call save afterwards.
 */
package com.allanix.bledim.bluetooth;

import android.content.Context;

import com.allanix.bledim.color.ColorUtil;

import java.io.Serializable;

public class CurrentConnect implements Serializable {

    public static final String FILE_NAME = "bledim_currentConnect";

    /**
     * 0 on a new object, -1 after clear, 1 for a device and 2 for a group. The rename and match
     * checks test type before reading a reference.
     */
    public int type = 0;

    public BluetoothEntity bluetoothEntity;

    public BluetoothGroup bluetoothGroup;

    /**
     * 读取保存的当前连接，没有则新建
     */
    public static CurrentConnect create(Context context) {
        CurrentConnect currentConnect;
        Object object = ColorUtil.getObject(context, FILE_NAME);
        if (object != null && object instanceof CurrentConnect) {
            currentConnect = (CurrentConnect) object;
            // A stored entity or group starts with its connected state cleared.
            if (currentConnect.bluetoothEntity != null) {
                currentConnect.bluetoothEntity.reset();
            }
            if (currentConnect.bluetoothGroup != null) {
                currentConnect.bluetoothGroup.reset();
            }
        } else {
            currentConnect = new CurrentConnect();
        }
        return currentConnect;
    }

    public boolean rename(BluetoothEntity entity) {
        // Devices are matched by MAC address, not by object, and only the name is copied.
        if ((type == 1) && bluetoothEntity.getMacAddress().equals(entity.getMacAddress())) {
            bluetoothEntity.setBluetoothName(entity.getBluetoothName());
            return true;
        }
        return false;
    }

    public boolean rename(BluetoothGroup group) {
        if (bluetoothGroup == null) {
            return false;
        }
        // Matches by id, like isCurrentConnect, since the stored group may be a loaded copy.
        if (type == 2 && group.getId() == bluetoothGroup.getId()) {
            bluetoothGroup.setBluetoothName(group.getBluetoothName());
            return true;
        }
        return false;
    }

    public boolean isCurrentConnect(BluetoothEntity bluetoothEntity) {
        if (this.bluetoothEntity == null) {
            return false;
        }
        // The null check uses this instance, but the comparison reads the static
        // BluetoothTool.currentConnect.
        return BluetoothTool.currentConnect.type == 1
                && BluetoothTool.currentConnect.bluetoothEntity.getMacAddress().equals(
                        bluetoothEntity.getMacAddress());
    }

    public boolean isCurrentConnect(BluetoothGroup group) {
        if (this.bluetoothGroup == null) {
            return false;
        }
        return BluetoothTool.currentConnect.type == 2
                && BluetoothTool.currentConnect.bluetoothGroup.getId() == group.getId();
    }

    public void clear(Context context) {
        // Sets a type that matches neither 1 nor 2, so both isCurrentConnect methods and both
        // rename methods return false afterwards.
        type = -1;
        bluetoothEntity = null;
        bluetoothGroup = null;
        save(context);
    }

    public void save(Context context) {
        ColorUtil.savePageInfo(context, this, FILE_NAME);
    }

}
