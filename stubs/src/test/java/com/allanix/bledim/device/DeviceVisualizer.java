// Stands in for the phone's audio visualizer engine (part of a device) in runs and tests.
// Robolectric's ShadowVisualizer leaves the native Visualizer.getCaptureSizeRange() unanswered
// (null), where a phone answers with the capture sizes its engine takes; this answers 128..1024.
// Use it with @Config(shadows = DeviceVisualizer.class).
package com.allanix.bledim.device;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {

    @Implementation
    protected static int[] getCaptureSizeRange() {
        return new int[]{128, 1024};
    }
}
