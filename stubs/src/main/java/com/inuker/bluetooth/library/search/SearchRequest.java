// A small replacement of the unserved BLE client library com.inuker.bluetooth.library, written
// from the app's calls (BluetoothTool), on Android's own android.bluetooth API.
package com.inuker.bluetooth.library.search;

/** One LE scan lasting durationMs * times. */
public class SearchRequest {

    private final int duration;

    private SearchRequest(int duration) {
        this.duration = duration;
    }

    /** Total scan time in milliseconds. */
    public int getDuration() {
        return duration;
    }

    public static class Builder {

        private int duration;

        public Builder searchBluetoothLeDevice(int durationMs, int times) {
            duration = durationMs * Math.max(times, 1);
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(duration);
        }
    }
}
