/*
 * Carries a device name that is set in the constructor and can only be read afterwards.
 */
package com.allanix.bledim;

public class ConnectBleEvent {
    public ConnectBleEvent(String name) {
        bleName = name;
    }

    private String bleName;

    public String getBleName() {
        return bleName;
    }
}
