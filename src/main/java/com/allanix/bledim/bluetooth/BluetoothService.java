package com.allanix.bledim.bluetooth;

/**
 * Only the type of an unused field of BleSignDialogFragment; the connection work is done by
 * BluetoothTool.
 */
public class BluetoothService {
}
