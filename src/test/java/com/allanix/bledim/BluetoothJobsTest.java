/*
 * End-to-end tests of the bulb jobs: scanning, connecting, renaming, deleting, grouping and
 * reconnecting, all driven through the real screens by AppDriver. Each test builds its own Bulb
 * objects, taps through MainActivity and its two dialogs, and checks three things: what the bulbs
 * saw (link state and frames), what the screen shows, and what BluetoothTool saved. A second
 * openMain in a test stands for starting the app again, with idle time for the start-up reconnect.
 * In the single dialog, group 1 holds scanned bulbs and group 0 saved ones; in the group dialog,
 * group 0 holds groups and group 1 bulbs.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.allanix.bledim.bluetooth.BleMultiDialogFragment;
import com.allanix.bledim.bluetooth.BleSignDialogFragment;
import com.allanix.bledim.bluetooth.BluetoothEntity;
import com.allanix.bledim.bluetooth.BluetoothTool;
import com.allanix.bledim.bluetooth.CurrentConnect;
import com.allanix.bledim.device.Bulb;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class BluetoothJobsTest extends AppDriver {

    static final String MAC_A = "C0:FF:EE:00:00:0A";
    static final String MAC_B = "C0:FF:EE:00:00:0B";

    /**
     * JUnit makes a new instance for each test, so each test gets new bulbs a and b.
     */
    private final Bulb a = new Bulb("BLEDIM-A", MAC_A);
    private final Bulb b = new Bulb("bledim b", MAC_B);

    private static String title(MainActivity main) {
        // Read from the decor view, so the title is found wherever it sits in the window.
        return text(main.getWindow().getDecorView(), R.id.tv_title);
    }

    private static List<BluetoothEntity> saved() {
        return BluetoothTool.getSaveBle(app());
    }

    @Test
    public void scanListsOnlyDimmersAndATapConnectsAndIsSaved() throws Exception {
        // A bulb whose name doesn't match, made so that the scan has one to leave out; only two
        // rows are expected.
        new Bulb("Headphones", "C0:FF:EE:00:00:0C");
        MainActivity main = openMain();
        click(main, R.id.ib_open_bluetooth);
        idle(3100);
        ExpandableListView list = (ExpandableListView) dialog(main, BleSignDialogFragment.class)
                .getView().findViewById(R.id.elv_bluetooth);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(1));
        assertNotNull(row(list, 1, "BLEDIM-A"));
        assertNotNull(row(list, 1, "bledim b"));

        row(list, 1, MAC_A).performClick();
        idle(100);
        assertTrue(a.isConnected());
        assertEquals("BLEDIM-A", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_2).getVisibility());
        assertTrue(main.findViewById(R.id.ib_open_bluetooth).isSelected());
        // The saved row in group 0 shows its tick once the bulb is connected.
        assertEquals(View.VISIBLE, row(list, 0, MAC_A).findViewById(R.id.img_check).getVisibility());
        gridButton(main, 1, 1).performClick();
        idle(50);
        // Tapping grid button 1,1 sends a frame on characteristic 1 with value 2 in byte 1.
        assertEquals(2, frame(a, 1)[1]);
        assertEquals(255, frame(a, 2)[1]); // green

        assertEquals(MAC_A, saved().get(0).getMacAddress());
        // A new MainActivity whose dialog is read only 50 ms after opening, well before a scan's
        // results, so the row comes from the saved list.
        MainActivity again = openMain();
        click(again, R.id.ib_open_bluetooth);
        ExpandableListView relisted = (ExpandableListView) dialog(again, BleSignDialogFragment.class)
                .getView().findViewById(R.id.elv_bluetooth);
        assertNotNull(row(relisted, 0, MAC_A));
    }

    @Test
    public void longPressRenamesAndAnEmptyNameChangesNothing() throws Exception {
        MainActivity main = openMain();
        ExpandableListView list = connect(main, a, MAC_A);
        rename(row(list, 0, MAC_A), "Desk lamp");
        assertEquals("Desk lamp", title(main));
        assertEquals("Desk lamp", saved().get(0).getBluetoothName());
        // An empty name is ignored: both the saved name and the shown row keep the last name.
        rename(row(list, 0, MAC_A), "");
        assertEquals("Desk lamp", saved().get(0).getBluetoothName());
        assertEquals("Desk lamp", text(row(list, 0, MAC_A), R.id.tv_bluetooth_name));
        // Renaming a bulb that was only scanned must not connect it.
        rename(row(list, 1, MAC_B), "Porch");
        assertFalse(b.isConnected());

        main = openMain();
        // The 1100 ms idle gives the start-up reconnect time to run.
        idle(1100);
        click(main, R.id.iv_bluetooth_multi);
        ExpandableListView multi = dialog(main, BleMultiDialogFragment.class).getView()
                .findViewById(R.id.elv_bluetooth);
        rename(row(multi, 1, MAC_A), "Hall"); // the bulb reconnected at start: the current one
        main = openMain();
        idle(1100);
        assertEquals("Hall", title(main));
    }

    /** A finger held on the row past the long-press time, then lifted, and the name typed. */
    private static void rename(View row, String name) {
        long t = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // 600 ms of looper time with the finger down passes the long-press timeout.
        idle(600);
        // The up event carries the same down time t, so both events belong to one gesture.
        row.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        idle(50);
        // The alert's own view is the name field; the cast fails if it is anything else.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(alert).getView()).setText(name);
        confirmAlert();
    }

    @Test
    public void deleteAndClearAskFirstThenForget() throws Exception {
        MainActivity main = openMain();
        connect(main, b, MAC_B);
        ExpandableListView list = connect(main, a, MAC_A);
        row(list, 0, MAC_B).findViewById(R.id.img_delete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The question shows the bulb's name, and Cancel leaves both bulbs saved.
        assertEquals("bledim b", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(2, saved().size());
        row(list, 0, MAC_B).findViewById(R.id.img_delete).performClick();
        confirmAlert();
        assertEquals(1, saved().size());
        assertFalse(b.isConnected());
        assertNull(row(list, 0, MAC_B));
        // Deleting a bulb that is not the current one leaves the current connection on a.
        assertEquals(MAC_A, CurrentConnect.create(app()).bluetoothEntity.getMacAddress());

        connect(main, b, MAC_B);
        row(list, 0, MAC_B).findViewById(R.id.img_delete).performClick(); // now the current bulb
        confirmAlert();
        // After the current bulb is deleted, a restart must not bring it back.
        main = openMain();
        idle(1100);
        assertFalse(b.isConnected());
        assertEquals(MAC_A, saved().get(0).getMacAddress());
        assertEquals(1, saved().size());

        list = connect(main, a, MAC_A);
        // Clear, once confirmed, forgets every saved bulb and disconnects the current one.
        dialog(main, BleSignDialogFragment.class).getView().findViewById(R.id.ib_clear).performClick();
        confirmAlert();
        assertTrue(saved().isEmpty());
        assertFalse(a.isConnected());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.bottom_2).getVisibility());
    }

    @Test
    public void groupOfTwoConnectsBothAndWritesReachBoth() throws Exception {
        MainActivity main = openMain();
        connect(main, a, MAC_A);
        connect(main, b, MAC_B);
        dialog(main, BleSignDialogFragment.class).dismiss();
        click(main, R.id.iv_bluetooth_multi);
        View dialog = dialog(main, BleMultiDialogFragment.class).getView();
        ExpandableListView list = dialog.findViewById(R.id.elv_bluetooth);

        // One ticked bulb is not enough for a group.
        row(list, 1, MAC_A).performClick();
        dialog.findViewById(R.id.ib_select_bluetooth_ok).performClick();
        assertEquals(app().getString(R.string.at_least_two), ShadowToast.getTextOfLatestToast());
        row(list, 1, MAC_B).performClick();
        dialog.findViewById(R.id.ib_select_bluetooth_ok).performClick();
        String group = "Group 1";
        assertEquals(group, BluetoothTool.getSaveGroup(app()).get(0).getBluetoothName());
        // The same two bulbs a second time are refused, which leaves one group.
        dialog.findViewById(R.id.ib_select_bluetooth_ok).performClick();
        assertEquals(app().getString(R.string.bluetooth_group_already_exists), ShadowToast.getTextOfLatestToast());
        assertEquals(1, BluetoothTool.getSaveGroup(app()).size());

        // Here a is no longer the current bulb, as b was connected after it; the check below shows
        // that a stays down and that renaming the group does not connect it.
        a.dropLink();
        idle(100);
        rename(row(list, 0, group), "Lounge");
        assertFalse(a.isConnected());
        group = "Lounge";
        row(list, 0, group).performClick();
        idle(100);
        assertTrue(a.isConnected() && b.isConnected());
        assertEquals(group, title(main));
        // Frames from the connect are cleared, so the checks see only what button 1,2 sent.
        a.clearFrames();
        b.clearFrames();
        gridButton(main, 1, 2).performClick();
        assertEquals(3, frame(a, 1)[1]);
        assertEquals(3, frame(b, 1)[1]);

        // After the group is deleted, a restart connects neither bulb and the group's name is no
        // longer the title.
        row(list, 0, group).findViewById(R.id.img_delete).performClick();
        confirmAlert();
        assertTrue(BluetoothTool.getSaveGroup(app()).isEmpty());
        MainActivity again = openMain();
        idle(1100);
        assertFalse(a.isConnected() || b.isConnected());
        assertNotEquals(group, title(again));
        assertTrue(BluetoothTool.getSaveGroup(app()).isEmpty());
    }

    @Test
    public void groupDialogDeletesSavedBulbsConnectedOrNot() throws Exception {
        Bulb c = new Bulb("BLEDIM-C", "C0:FF:EE:00:00:0D");
        MainActivity main = openMain();
        connect(main, c, "C0:FF:EE:00:00:0D");
        connect(main, b, MAC_B);
        connect(main, a, MAC_A);
        b.dropLink(); // a switched-off bulb: no longer connected, still saved
        idle(100);
        click(main, R.id.iv_bluetooth_multi);
        ExpandableListView list = dialog(main, BleMultiDialogFragment.class).getView()
                .findViewById(R.id.elv_bluetooth);
        // A bulb that is saved but not connected can still be deleted from the group dialog
        // without touching a.
        row(list, 1, MAC_B).findViewById(R.id.img_delete).performClick();
        confirmAlert();
        assertNull(row(list, 1, MAC_B));
        assertNotNull(row(list, 1, MAC_A));
        assertTrue(a.isConnected());
        assertEquals(2, saved().size());

        row(list, 1, MAC_A).findViewById(R.id.img_delete).performClick(); // the current bulb
        confirmAlert();
        // Deleting the current bulb also drops its link, and a restart does not reconnect it.
        assertNull(row(list, 1, MAC_A));
        assertFalse(a.isConnected());
        assertEquals(1, saved().size());
        openMain();
        idle(1100);
        assertFalse(a.isConnected());
    }

    @Test
    public void savedConnectionComesBackAtStartAndAfterADrop() throws Exception {
        connect(openMain(), a, MAC_A);
        MainActivity main = openMain();
        idle(1100);
        assertEquals("BLEDIM-A", title(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_2).getVisibility());

        // A dropped current bulb is reconnected within 100 ms, and the controls stay shown.
        a.dropLink();
        idle(100);
        assertTrue(a.isConnected());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_2).getVisibility());

        // The interceptor runs on each GATT connect to this address; because it does nothing, the
        // attempt is left pending.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC_A))
                .setGattConnectionInterceptor(gatt -> { }); // out of range: no answer
        a.dropLink();
        idle(10100); // the first try times out
        // A new Bulb with the same address stands for the bulb coming back, and the next try
        // reaches it within 1100 ms.
        Bulb back = new Bulb("BLEDIM-A", MAC_A);
        idle(1100);
        assertTrue(back.isConnected());
    }
}
