/*
 * Exercises MainActivity with a connected Bulb: tapping grid buttons, dragging the light, flash
 * and speed bars, the power button, the channel dialog and shake control. Each is checked through
 * the header frame 1 and the colour frame 2 the Bulb records. connectedMain clears the frames
 * after connecting, so a test's first frame is the one its own action sent. In the header, byte 0
 * follows the channel (2 for channel 3, 0 for channel 1, 1 for channel 2), byte 1 is the button
 * and byte 2 the power state.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.allanix.bledim.color.ChannelSelectFragment;
import com.allanix.bledim.device.Bulb;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Collections;
import java.util.List;

public class MainJobsTest extends AppDriver {

    static final String MAC = "C0:FF:EE:00:00:01";

    private final Bulb bulb = new Bulb("BLEDIM-1", MAC);

    private MainActivity connectedMain() throws Exception {
        MainActivity main = openMain();
        connect(main, bulb, MAC);
        bulb.clearFrames();
        return main;
    }

    @Test
    public void gridShowsChannelThreeAndATapSelectsSetsTheBarsAndWrites() throws Exception {
        MainActivity main = connectedMain();
        // On the default channel 3, button (1,0) holds red alone, and (5,1) has type -1, an empty
        // entry.
        assertEquals(Collections.singletonList(Color.RED), gridButton(main, 1, 0).getColors());
        assertEquals(-1, gridButton(main, 5, 1).getType());

        gridButton(main, 3, 1).performClick();
        // Header bytes 4 and 5 carry 0x0564 = 1380, low byte first. The speed bar shows (4000 -
        // 1380) / 3.9 ≈ 671.8, truncated to 671.
        assertEquals(671, ((SeekBar) main.findViewById(R.id.sb_speed)).getProgress());
        assertEquals(255, ((SeekBar) main.findViewById(R.id.sb_light)).getProgress());
        assertEquals(5, ((SeekBar) main.findViewById(R.id.sb_flash)).getProgress());
        // The speed row shows for this six-colour entry. It hides for the one-colour entry below,
        // whose header carries 700 and flash 0.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_speed).getVisibility());
        assertArrayEquals(new int[]{2, 8, 1, 0, 0x64, 0x05, 255, 5, 6, 1}, frame(bulb, 1));
        assertArrayEquals(new int[]{255, 0, 0, 0, 255, 0, 0, 0, 255, 255, 255, 0, 222, 35, 222, 45, 255, 255},
                frame(bulb, 2));

        gridButton(main, 1, 0).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.ll_speed).getVisibility());
        assertArrayEquals(new int[]{2, 1, 1, 0, 0xbc, 0x02, 255, 0, 1, 1}, frame(bulb, 1));
    }

    @Test
    public void releasedBarsChangeTheSelectedEntryAndWriteIt() throws Exception {
        MainActivity main = connectedMain();
        gridButton(main, 3, 1).performClick();
        // Each release writes a new header at once, so the latest frame holds the dragged value.
        int light = drag(main, R.id.sb_light, 0.4f);
        assertNotEquals(255, light);
        assertEquals(light, frame(bulb, 1)[6]);
        int flash = drag(main, R.id.sb_flash, 0.2f);
        assertEquals(flash, frame(bulb, 1)[7]);
        // Inverts the bar rule: progress p gives speed 4000 - (int)(3.9 × p), sent low byte first.
        int speed = 4000 - (int) (3.9 * drag(main, R.id.sb_speed, 0.5f));
        assertEquals(speed, frame(bulb, 1)[4] | frame(bulb, 1)[5] << 8);

        // Leaving and returning to (3,1) shows the dragged light again, so the release changed the
        // stored entry and not only the bar.
        gridButton(main, 1, 0).performClick();
        gridButton(main, 3, 1).performClick();
        assertEquals(light, ((SeekBar) main.findViewById(R.id.sb_light)).getProgress());
    }

    /** Drags a bar from its start to a share of its width and lets go, as a finger would. */
    private static int drag(MainActivity main, int id, float share) {
        // Starts at the left padding, where progress is 0, and moves and lifts at the given share
        // of the width. The progress is read back because the exact value depends on the padding
        // and the width.
        SeekBar bar = main.findViewById(id);
        long now = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, bar.getWidth() * share, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, bar.getWidth() * share, y, 0));
        idle(50);
        return bar.getProgress();
    }

    @Test
    public void powerFlipsAndResends() throws Exception {
        MainActivity main = connectedMain();
        View power = main.findViewById(R.id.ib_exit);
        // Power starts on, shown as selected. Each click flips it and resends the header with byte
        // 2 following it.
        assertTrue(power.isSelected());
        click(main, R.id.ib_exit);
        assertFalse(power.isSelected());
        assertEquals(0, frame(bulb, 1)[2]);
        click(main, R.id.ib_exit);
        assertTrue(power.isSelected());
        assertEquals(1, frame(bulb, 1)[2]);
    }

    @Test
    public void chosenChannelIsSavedAndRefillsTheGrid() throws Exception {
        MainActivity main = connectedMain();
        List<Integer> channelThree = gridButton(main, 1, 0).getColors();
        // Save without touching a radio keeps channel 3, which is also the default passed to
        // SPUtils.get, so the grid keeps the same colours.
        click(main, R.id.img_channel);
        dialog(main, ChannelSelectFragment.class).getView().findViewById(R.id.img_save).performClick();
        idle(50);
        assertEquals(3, SPUtils.get(main, MainActivity.KEY_CHANNEL_NUM, 3)); // Save, no new choice
        assertEquals(channelThree, gridButton(main, 1, 0).getColors());

        click(main, R.id.img_channel);
        View picker = dialog(main, ChannelSelectFragment.class).getView();
        // Choosing channel 1 stores 1, switches the icon and refills the grid: button (1,0)
        // becomes white and its header byte 0 becomes 0.
        picker.findViewById(R.id.rb_channel1).performClick();
        picker.findViewById(R.id.img_save).performClick();
        idle(50);

        assertEquals(1, SPUtils.get(main, MainActivity.KEY_CHANNEL_NUM, 3));
        assertEquals(R.drawable.ic_channel_1,
                shadowOf(((ImageView) main.findViewById(R.id.img_channel)).getDrawable()).getCreatedFromResId());
        assertEquals(Collections.singletonList(Color.WHITE), gridButton(main, 1, 0).getColors());
        gridButton(main, 1, 0).performClick();
        assertEquals(0, frame(bulb, 1)[0]);

        // A new MainActivity reads the stored channel back.
        MainActivity again = openMain();
        assertEquals(Collections.singletonList(Color.WHITE), gridButton(again, 1, 0).getColors());
    }

    @Test
    public void hardShakeWritesARandomButtonAtMostOnceASecond() throws Exception {
        // The accelerometer is added, and channel 2 stored, before MainActivity opens, so it
        // starts with both.
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        SPUtils.put(app(), MainActivity.KEY_CHANNEL_NUM, 2); // every entry of channel 2 has colours
        MainActivity main = connectedMain();
        // img_rock turns shake control on, and its selected state follows it.
        click(main, R.id.img_rock);
        assertTrue(main.findViewById(R.id.img_rock).isSelected());

        // With 9.8 on z, 16 on y stays under the trigger and writes nothing, while -18 writes, so
        // the sign of y does not block a shake.
        shake(sensors, accelerometer, 16f);
        assertNull(frame(bulb, 1));
        shake(sensors, accelerometer, -18f);
        int[] written = frame(bulb, 1);
        assertNotNull(written);
        // A shake writes a random button of channel 2: byte 0 is 1, byte 1 lies in 1..15, and the
        // phone vibrates for 500 ms.
        assertEquals(1, written[0]);
        assertTrue(written[1] >= 1 && written[1] <= 15);
        assertEquals(500, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        click(main, R.id.ib_exit); // the power resend goes to the shaken button, not to button 1
        assertEquals(written[1], frame(bulb, 1)[1]);

        bulb.clearFrames();
        // A second shake within a second is ignored; after a real one-second sleep the same shake
        // writes again.
        shake(sensors, accelerometer, 20f);
        assertNull(frame(bulb, 1));
        Thread.sleep(1000); // the app times shakes by the wall clock
        shake(sensors, accelerometer, 20f);
        assertNotNull(frame(bulb, 1));

        // Turning shake control off unregisters main from the sensor manager.
        click(main, R.id.img_rock);
        assertFalse(main.findViewById(R.id.img_rock).isSelected());
        assertFalse(shadowOf(sensors).hasListener(main));
    }

    private static void shake(SensorManager sensors, Sensor accelerometer, float y) {
        // One reading, with gravity on z and the shake on y, then a short idle so a resulting
        // write can go out.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0f, y, 9.8f}).build());
        idle(10);
    }
}
