/*
 * Starts the real activities under Robolectric and drives them with taps, looper time and dialog
 * lookups. Robolectric only records startActivity, so follow turns each recorded intent into a
 * started activity. launch keeps every controller so that the @After hook can destroy them. The
 * helpers find views by id, grid name, fragment tag or shown text, and read bulb frames as
 * unsigned values; most of them idle the main looper afterwards, so posted work has run before the
 * test looks.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.allanix.bledim.bluetooth.BleSignDialogFragment;
import com.allanix.bledim.device.Bulb;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app the way a user would, from the launcher, under Robolectric. The tests of each
 * job extend it; every activity it starts is destroyed after the test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {

    /**
     * Controllers in start order, one per launch.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @After
    public void closeActivities() {
        // Newest first, so an activity is torn down before the one that started it.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = started.get(i);
            // An activity already destroyed during the test is skipped, so it is not moved through
            // the lifecycle twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs each task that falls due in that
        // time, so delayed work fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** The manifest's launcher activity, started as the launcher starts it. */
    Activity launchApp() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** Follows the activity that the given one started last. */
    Activity follow(Activity from) throws ClassNotFoundException {
        // Takes the intent recorded as started from from; the assert fails the test when there is
        // none.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** A new user's way in: launch, tick the agreement, Go. */
    MainActivity openMain() throws ClassNotFoundException {
        Activity welcome = launchApp();
        welcome.findViewById(R.id.rb_check).performClick();
        welcome.findViewById(R.id.btn_go).performClick();
        // The cast fails the test if Go started anything other than MainActivity.
        return (MainActivity) follow(welcome);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(50);
    }

    static CustomButton gridButton(Activity main, int row, int col) {
        // The id is looked up by name, so row 1, col 2 means the view with id mybtn_12.
        return (CustomButton) main.findViewById(main.getResources().getIdentifier(
                "mybtn_" + row + col, "id", main.getPackageName()));
    }

    static <T> T dialog(FragmentActivity activity, Class<T> type) {
        // Dialogs are found by a tag equal to their class's simple name; when no such fragment
        // exists, the cast passes null through.
        return type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getSimpleName()));
    }

    /** The row a list shows for a child, found by the text it shows. */
    static View row(ExpandableListView list, int group, String text) {
        idle(50);
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i);
            // Only rows on screen are searched: child i is flat position firstVisible + i,
            // unpacked to its group and child.
            long packed = list.getExpandableListPosition(list.getFirstVisiblePosition() + i);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && ExpandableListView.getPackedPositionGroup(packed) == group
                    && view.findViewById(R.id.tv_bluetooth_address) != null
                    && (text.equals(text(view, R.id.tv_bluetooth_address)) || text.equals(text(view, R.id.tv_bluetooth_name)))) {
                return view;
            }
        }
        return null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static void confirmAlert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Taps OK on the newest alert, then idles so the work it posts runs.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
    }

    /**
     * Opens the bulb dialog (or scans again in it while it is open), lets the scan run and taps
     * the bulb. Returns the dialog's list.
     */
    static ExpandableListView connect(MainActivity main, Bulb bulb, String mac) {
        BleSignDialogFragment open = dialog(main, BleSignDialogFragment.class);
        // With the dialog already open, its search button scans again instead of opening a second
        // dialog.
        if (open == null) {
            click(main, R.id.ib_open_bluetooth);
        } else {
            open.getView().findViewById(R.id.ib_search_bluetooth).performClick();
        }
        // 3100 ms of looper time lets the scan's delayed steps run before the list is read.
        idle(3100);
        ExpandableListView list = (ExpandableListView) dialog(main, BleSignDialogFragment.class)
                .getView().findViewById(R.id.elv_bluetooth);
        // The scanned group is searched first, then group 0, where saved bulbs stay listed.
        View found = row(list, 1, mac);
        if (found == null) {
            found = row(list, 0, mac);
        }
        assertNotNull(mac + " is not listed", found);
        found.performClick();
        idle(100);
        return list;
    }

    /** A frame as unsigned numbers, so tests read like the protocol. */
    static int[] frame(Bulb bulb, int characteristic) {
        byte[] bytes = bulb.lastFrame(characteristic);
        if (bytes == null) {
            return null;
        }
        int[] values = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // Masking makes each byte unsigned; for example, byte -1 reads as 255.
            values[i] = bytes[i] & 0xff;
        }
        return values;
    }
}
