/*
 * Calls BluetoothTool.writeBleNoRsp directly while a Bulb is connected, and compares the frames
 * the Bulb records. Frame 1 is a ten-byte header. Frames 2 to 4 carry the colours, three bytes
 * each and at most six per frame. Every write clears the Bulb's frames first, so each assertion
 * sees one write only.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;

import com.allanix.bledim.bluetooth.BluetoothTool;
import com.allanix.bledim.bluetooth.FFF1Param;
import com.allanix.bledim.color.ColorEntity;
import com.allanix.bledim.device.Bulb;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

/** The frames BluetoothTool.writeBleNoRsp sends, as the connected bulb receives them. */
public class FrameRulesTest extends AppDriver {

    private final Bulb bulb = new Bulb("BLEDIM-1", "C0:FF:EE:00:00:01");

    @Before
    public void connectBulb() throws Exception {
        // Connecting goes through MainActivity before each test, so that writeBleNoRsp has a
        // connected Bulb to reach.
        connect(openMain(), bulb, "C0:FF:EE:00:00:01");
    }

    /** Sends colours 1..count (colour i is rgb(i, i+100, i+200)) on a channel. */
    private void send(int count, int channel) {
        ArrayList<Integer> colours = new ArrayList<>();
        for (int i = 1; i <= count; i++) {
            colours.add(Color.rgb(i, i + 100, i + 200));
        }
        write(colours, 0, channel);
    }

    private void write(ArrayList<Integer> colours, int type, int channel) {
        bulb.clearFrames();
        FFF1Param param = new FFF1Param(channel);
        // btnNum 4 shows as header byte 1. The 200 and 7 passed next show as bytes 6 and 7. Bytes
        // 4 and 5 hold a value low byte first: 0x03e8 = 1000 for six colours, but 0x02bc = 700 for
        // one.
        param.btnNum = 4;
        BluetoothTool.writeBleNoRsp(new ColorEntity(colours, type), param, 200, 7, 1000, channel);
        idle(10);
    }

    /**
     * Builds the expected colour bytes the way send makes them, zero-padded up to size;
     * colours(13, 2, 6) is {13, 113, 213, 14, 114, 214}.
     */
    private static int[] colours(int first, int count, int size) {
        int[] bytes = new int[size];
        for (int i = 0; i < count; i++) {
            bytes[3 * i] = first + i;
            bytes[3 * i + 1] = first + i + 100;
            bytes[3 * i + 2] = first + i + 200;
        }
        return bytes;
    }

    @Test
    public void coloursGoOverF2ThenF3ThenF4() {
        // Header byte 8 counts the colours; up to six fit in frame 2 and then no frame 3 follows.
        send(1, 3);
        assertArrayEquals(new int[]{2, 4, 1, 0, 0xbc, 0x02, 200, 7, 1, 1}, frame(bulb, 1));
        assertArrayEquals(colours(1, 1, 18), frame(bulb, 2));
        assertNull(frame(bulb, 3));

        send(6, 3);
        assertArrayEquals(new int[]{2, 4, 1, 1, 0xe8, 0x03, 200, 7, 6, 1}, frame(bulb, 1));
        assertArrayEquals(colours(1, 6, 18), frame(bulb, 2));
        assertNull(frame(bulb, 3));

        // Eleven colours split 6 + 5 over frames 2 and 3. Fourteen split 6 + 6 + 2, and the last
        // frame is cut to 6 bytes rather than padded.
        send(11, 3);
        assertArrayEquals(colours(1, 6, 18), frame(bulb, 2));
        assertArrayEquals(colours(7, 5, 18), frame(bulb, 3));
        assertNull(frame(bulb, 4));

        send(14, 3);
        assertEquals(14, frame(bulb, 1)[8]);
        assertArrayEquals(colours(1, 6, 18), frame(bulb, 2));
        assertArrayEquals(colours(7, 6, 18), frame(bulb, 3));
        assertArrayEquals(colours(13, 2, 6), frame(bulb, 4));
    }

    @Test
    public void channelFourSendsWhiteInAMixAndNonWhiteGreyAsChannelThree() {
        // Header byte 0 is 3 for channel 4 with ordinary colours. A list mixing white with another
        // colour, or a grey that is not white, goes out with 2 as on channel 3.
        send(3, 4);
        assertEquals(3, frame(bulb, 1)[0]);
        write(new ArrayList<>(Arrays.asList(Color.RED, Color.WHITE)), 1, 4);
        assertEquals(2, frame(bulb, 1)[0]);
        write(new ArrayList<>(Arrays.asList(Color.rgb(128, 128, 128))), 1, 4);
        assertEquals(2, frame(bulb, 1)[0]);

        // A lone pure white stays 3, and after the frames are cleared a second header reaches the
        // bulb within 100 ms with no further write.
        write(new ArrayList<>(Arrays.asList(Color.WHITE)), 1, 4);
        assertEquals(3, frame(bulb, 1)[0]);
        bulb.clearFrames();
        idle(100);
        assertNotNull("one pure white is sent again", frame(bulb, 1));
        assertEquals(3, frame(bulb, 1)[0]);
    }
}
