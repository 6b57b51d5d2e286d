package com.allanix.bledim;

import com.squareup.otto.Bus;

/**
 * Holds the app's one event bus. Its default enforcer only accepts calls on the main thread.
 */
public class BusProvider {

    private static final Bus BUS = new Bus();

    public static Bus getBus() {
        return BUS;
    }
}
