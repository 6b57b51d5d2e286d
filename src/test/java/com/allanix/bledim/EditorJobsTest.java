/*
 * Drives the colour editor that opens when a grid button of MainActivity is long-pressed. It
 * touches the wheel view cv_1, then reads back the swatch list, the RGB bars, the mode icon and
 * the frames the Bulb receives. Each test connects the Bulb first, so a colour picked in the
 * editor reaches it as frame 2. The editor's result is handed back to MainActivity by hand through
 * receiveResult, and only after that are the grid buttons checked. The private helpers at the end
 * find views by id or by a built resource name, and read the label a button paints.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.allanix.bledim.color.ChannelSelectFragment;
import com.allanix.bledim.color.channel1.EditColor1Activity;
import com.allanix.bledim.color.channel2.EditColor2Activity;
import com.allanix.bledim.color.channel3.EditColorActivity;
import com.allanix.bledim.color.channel4.EditColorC4Activity;
import com.allanix.bledim.device.Bulb;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

/**
 * The colour editor. The wheels are 320x320 discs: wheel_c1 (200,200,200) for channel 1,
 * wheel_c2 (255,160,0) for channel 2, wheel_c3 (230,40,120) for channels 3 and 4. A touch at
 * (160,40) is on the disc outside the centre box (120..220), (160,160) is in it.
 */
public class EditorJobsTest extends AppDriver {

    static final String MAC = "C0:FF:EE:00:00:07";
    static final int C1 = Color.rgb(200, 200, 200);
    static final int C2 = Color.rgb(255, 160, 0);
    static final int C3 = Color.rgb(230, 40, 120);

    @Test
    public void longPressEditsTheButtonAndMainKeepsTheNewList() throws Exception {
        Bulb bulb = new Bulb("BLEDIM-7", MAC);
        MainActivity main = openMain();
        connect(main, bulb, MAC);
        CustomButton button = gridButton(main, 5, 1);
        assertEquals("DIY", shownText(button));

        Activity editor = edit(main, button);
        assertTrue(editor instanceof EditColorActivity);
        // Drops the frames recorded while connecting, so the null check below sees only what the
        // wheel sends.
        bulb.clearFrames();
        // A touch outside the centre box only previews: the bars take the wheel's pixel there, C3,
        // and nothing joins the list or goes to the bulb.
        touch(editor, 160, 40);
        assertEquals("the bars preview the touched pixel", "230 40 120",
                bar(editor, 0).getProgress() + " " + bar(editor, 1).getProgress() + " " + bar(editor, 2).getProgress());
        assertNull("a preview sends nothing", frame(bulb, 2));
        // A touch in the centre box commits the bars' colour. It joins the list and goes out as
        // the first six bytes of frame 2: three for the colour, then zeros.
        touch(editor, 160, 160);
        assertEquals(Collections.singletonList(C3), swatch(editor).getColors());
        assertArrayEquals(new int[] {230, 40, 120, 0, 0, 0}, Arrays.copyOf(frame(bulb, 2), 6));

        click(editor, R.id.ib_edit_color_ok);
        assertTrue(editor.isFinishing());
        // The editor's own intent, result code and data are passed to MainActivity, which applies
        // them to the long-pressed button.
        shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        assertEquals(Collections.singletonList(C3), button.getColors());
        // A one-colour list comes back as type 1, and the button then paints its number instead of
        // DIY.
        assertEquals(1, button.getType());
        assertEquals("14", shownText(button));

        // A fresh MainActivity shows the same colours and label, so the edited list was stored and
        // not only held in the first activity.
        MainActivity again = launch(MainActivity.class, new Intent(app(), MainActivity.class));
        CustomButton saved = gridButton(again, 5, 1);
        assertEquals(Collections.singletonList(C3), saved.getColors());
        assertEquals("14", shownText(saved));

        for (int type : new int[] {0, 1}) { // a cleared list kept as fade, then as jump
            Activity cleared = edit(again, saved);
            click(cleared, R.id.mybtn_clear);
            // After a clear the type is -1. One ibt_1 click sets fade (0) and a second sets jump
            // (1), so type t takes t + 1 clicks. An empty list paints DIY in both types.
            for (int i = 0; i <= type; i++) {
                click(cleared, R.id.ibt_1);
            }
            click(cleared, R.id.ib_edit_color_ok);
            shadowOf(again).receiveResult(cleared.getIntent(), shadowOf(cleared).getResultCode(),
                    shadowOf(cleared).getResultIntent());
            assertEquals(type, saved.getType());
            assertEquals("DIY", shownText(saved));
        }
    }

    @Test
    public void editorCapsClearsTogglesAndSendsPresetsAndBars() throws Exception {
        Bulb bulb = new Bulb("BLEDIM-7", MAC);
        MainActivity main = openMain();
        connect(main, bulb, MAC);
        Activity editor = edit(main, gridButton(main, 5, 1));
        MyButton list = swatch(editor);

        // Each round previews, commits, then commits the same colour again. The size rises by
        // exactly one per round, so a repeated centre touch adds nothing, and after 14 rounds the
        // list is full.
        for (int i = 1; i <= 14; i++) {
            touch(editor, 160, 40);
            touch(editor, 160, 160);
            touch(editor, 160, 160);
            assertEquals("a pick is added once", i, list.getColors().size());
        }
        bulb.clearFrames();
        // The fifteenth commit is refused with the max_colors_is_fourteen toast. The list stays at
        // 14 and no frame 2 is sent.
        touch(editor, 160, 40);
        touch(editor, 160, 160);
        assertEquals(editor.getString(R.string.max_colors_is_fourteen), ShadowToast.getTextOfLatestToast());
        assertEquals(14, list.getColors().size());
        assertNull("a refused colour is not sent", frame(bulb, 2));

        click(editor, R.id.ibt_1); // fade on, then a new list
        click(editor, R.id.mybtn_clear);
        assertTrue(list.getColors().isEmpty());
        // Clearing resets the type to -1 as well as emptying the list, even though fade was on
        // just before.
        assertEquals(-1, list.getColorType());
        // Setting the bars directly gives rgb(10, 20, 30) without the wheel, since the centre
        // touch commits whatever the bars hold.
        int[] rgb = {10, 20, 30};
        for (int i = 0; i < 3; i++) {
            bar(editor, i).setProgress(rgb[i]);
        }
        touch(editor, 160, 160);
        assertEquals(Collections.singletonList(Color.rgb(10, 20, 30)), list.getColors());
        assertEquals("a fresh list jumps", 1, list.getColorType());
        assertEquals("and shows jump", R.drawable.jump_2, modeIcon(editor));
        assertArrayEquals(new int[] {10, 20, 30, 0, 0, 0}, Arrays.copyOf(frame(bulb, 2), 6));

        // The preset button sends its colour, red here, straight to the bulb, but the result below
        // shows it never enters the list.
        click(editor, R.id.bt_ed_1);
        assertArrayEquals("a preset is sent", new int[] {255, 0, 0, 0, 0, 0}, Arrays.copyOf(frame(bulb, 2), 6));
        // ibt_1 alternates between the two modes: starting from jump (1), three clicks give 0, 1,
        // 0.
        for (int type : new int[] {0, 1, 0}) {
            click(editor, R.id.ibt_1);
            assertEquals("fade 0, jump 1", type, list.getColorType());
        }
        click(editor, R.id.ib_edit_color_ok);
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The default -2 differs from every type the editor sets, -1 included, so a missing extra
        // would fail here.
        assertEquals(0, result.getIntExtra("color_type", -2));
        assertEquals("a preset is not added", Collections.singletonList(Color.rgb(10, 20, 30)),
                result.getIntegerArrayListExtra("color_list"));
    }

    @Test
    public void eachChannelOpensItsOwnEditorAndWheel() throws Exception {
        MainActivity main = openMain();
        Object[][] channels = {
                {1, EditColor1Activity.class, C1},
                {2, EditColor2Activity.class, C2},
                {4, EditColorC4Activity.class, C3}};
        // Each row holds the radio number, the editor class expected and the centre colour of that
        // channel's wheel. Channel 4 shares channel 3's wheel.
        for (Object[] channel : channels) {
            click(main, R.id.img_channel);
            ChannelSelectFragment chooser = dialog(main, ChannelSelectFragment.class);
            // The radio id is looked up by name, rb_channel plus the channel number.
            chooser.getView().findViewById(main.getResources().getIdentifier(
                    "rb_channel" + channel[0], "id", main.getPackageName())).performClick();
            chooser.getView().findViewById(R.id.img_save).performClick();
            idle(50);
            Activity editor = edit(main, gridButton(main, 1, 0));
            assertEquals(channel[1], editor.getClass());
            // Clearing, switching to fade and clearing again leaves an empty list of type -1
            // whatever the button held, so the single pick below must come back as jump.
            click(editor, R.id.mybtn_clear);
            click(editor, R.id.ibt_1); // fade on, then a new list
            click(editor, R.id.mybtn_clear);
            touch(editor, 160, 40);
            touch(editor, 160, 160);
            assertEquals("channel " + channel[0], Collections.singletonList(channel[2]), swatch(editor).getColors());
            assertEquals("a fresh list jumps and shows it", R.drawable.jump_2, modeIcon(editor));
        }
    }

    /**
     * Long-pressing a grid button starts the editor; after the idle, follow(main) gives the
     * activity that MainActivity started.
     */
    private Activity edit(MainActivity main, CustomButton button) throws ClassNotFoundException {
        button.performLongClick();
        idle(50);
        return follow(main);
    }

    /**
     * Sends only an ACTION_DOWN at (x, y) to the wheel view; the editor acts on the down event
     * alone. The event is recycled after dispatch because obtain takes it from a shared pool.
     */
    private static void touch(Activity editor, int x, int y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        editor.findViewById(R.id.cv_1).dispatchTouchEvent(event);
        event.recycle();
    }

    private static int modeIcon(Activity editor) {
        // Reads the resource the ibt_1 background was created from; jump_2 is the icon shown in
        // jump mode.
        return shadowOf(editor.findViewById(R.id.ibt_1).getBackground()).getCreatedFromResId();
    }

    private static MyButton swatch(Activity editor) {
        // mybtn_clear is both the MyButton that holds the list and the button whose click clears
        // it.
        return editor.findViewById(R.id.mybtn_clear);
    }

    /** The RGB bar sb_color_(i+1). */
    private static SeekBar bar(Activity editor, int i) {
        return editor.findViewById(editor.getResources().getIdentifier(
                "sb_color_" + (i + 1), "id", editor.getPackageName()));
    }

    /** The label the button paints on itself (its number, or DIY). */
    private static String shownText(CustomButton button) {
        // Draws the button onto a 100x100 bitmap and takes the last text the shadow canvas
        // recorded, which is the label.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        button.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        return shadow.getDrawnTextEvent(shadow.getTextHistoryCount() - 1).text;
    }
}
