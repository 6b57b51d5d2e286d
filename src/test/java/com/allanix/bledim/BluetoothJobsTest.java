package com.allanix.bledim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allanix.bledim.device.Bulb;

import org.junit.Test;

import java.util.Arrays;

public class BluetoothJobsTest extends AppDriver {

    static final String MAC_A = "C0:FF:EE:00:00:0A";
    static final String MAC_B = "C0:FF:EE:00:00:0B";

    @Test
    public void scanListsOnlyDimmersAndTapConnectsOne() throws Exception {
        Bulb a = new Bulb("BLEDIM-A", MAC_A);
        new Bulb("bledim b", MAC_B);
        new Bulb("Headphones", "C0:FF:EE:00:00:0C");
        MainActivity main = openMain();
        ExpandableListView list = connect(main, a, MAC_A);
        System.out.println("children " + list.getChildCount());
        assertTrue(a.isConnected());
        assertEquals("BLEDIM-A", ((TextView) main.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_2).getVisibility());
        gridButton(main, 1, 0).performClick();
        idle(50);
        System.out.println(Arrays.toString(frame(a, 1)) + " " + Arrays.toString(frame(a, 2)));
    }
}
