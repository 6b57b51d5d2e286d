/*
 * Covers the music and microphone modes of MainActivity. The music dialog lists songs from a
 * MediaStore query, plays them through MediaPlayer, and turns visualizer captures into light
 * levels written to the Bulb. The record dialog reads an AudioRecord on its own thread and writes
 * levels no closer together than the gap set by its seekbar. Both dialogs' static choices are
 * reset before each test, and the audio source is cleared after the activities close. The helpers
 * start a connected main, open a dialog through the img_music popup, register song rows, trigger
 * FFT captures, and wait in real time for the recording thread's frames.
 */
package com.allanix.bledim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore.Audio.Media;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.allanix.bledim.color.ColorEntity;
import com.allanix.bledim.device.Bulb;
import com.allanix.bledim.device.DeviceVisualizer;
import com.allanix.bledim.music.MusicDialogFragment;
import com.allanix.bledim.music.MusicOptionPPW;
import com.allanix.bledim.music.RecordDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/** Music and microphone, and the level rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the bar graph is checked in pixels
@Config(shadows = DeviceVisualizer.class)
public class MusicJobsTest extends AppDriver {

    static final String MAC = "C0:FF:EE:00:00:0D";

    /**
     * Set by start() in each test that needs a connected bulb.
     */
    Bulb bulb;
    MainActivity main;

    @Before
    public void forgetChoices() {
        // selectPosition fields are static, so a choice made in one test would otherwise carry
        // over into the next.
        MusicDialogFragment.selectPosition = 0;
        RecordDialogFragment.selectPosition = 0;
    }

    /** Ends the activities (and so the recording thread) before the audio source goes. */
    @After
    @Override
    public void closeActivities() {
        super.closeActivities();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void musicListPlaysStepsAndWritesTheLevel() throws Exception {
        String[] titles = {"Alpha", "Beta", "Gamma"};
        mediaStore(titles);
        // A one-element array lets the lambda keep the MediaPlayer the app creates.
        MediaPlayer[] player = new MediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = mp);
        start();
        // Selecting button (1,0) first records its header, which closing the dialog must send
        // again.
        gridButton(main, 1, 0).performClick();
        int[] button = frame(bulb, 1);
        View root = option(R.id.tv_music, MusicDialogFragment.class).getView();
        ListView songs = root.findViewById(R.id.list_view);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(songs.getChildAt(i), R.id.textView1_music_name));
        }

        // Clicking row 1 plays Beta. The pause art shows while playing, and only the playing row
        // shows img_select.
        songs.performItemClick(songs.getChildAt(1), 1, 1);
        idle(50);
        assertTrue(player[0].isPlaying());
        assertEquals(songPath("Beta"), shadowOf(player[0]).getDataSource());
        assertArt(root, R.drawable.pause_music_2_);
        assertEquals(View.GONE, songs.getChildAt(0).findViewById(R.id.img_select).getVisibility());
        assertEquals(View.VISIBLE, songs.getChildAt(1).findViewById(R.id.img_select).getVisibility());
        click(root, R.id.img_pause);
        assertFalse(player[0].isPlaying());
        assertArt(root, R.drawable.play_music_2_);
        click(root, R.id.img_pause);
        assertTrue(player[0].isPlaying());
        assertArt(root, R.drawable.pause_music_2_);

        // img_net steps forward and shows is_end at the last song. img_previous steps back and
        // shows is_fist at the first, leaving Alpha playing.
        click(root, R.id.img_net);
        assertEquals(songPath("Gamma"), shadowOf(player[0]).getDataSource());
        click(root, R.id.img_net);
        assertEquals(main.getString(R.string.is_end), ShadowToast.getTextOfLatestToast());
        click(root, R.id.img_previous);
        click(root, R.id.img_previous);
        assertEquals(songPath("Alpha"), shadowOf(player[0]).getDataSource());
        assertTrue(player[0].isPlaying());
        click(root, R.id.img_previous);
        assertEquals(main.getString(R.string.is_fist), ShadowToast.getTextOfLatestToast());

        Spinner colours = root.findViewById(R.id.view_color);
        // The spinner offers seven colour entries; the first colour of entry 2 is what frame 2
        // must carry after a capture.
        assertEquals(7, colours.getAdapter().getCount());
        colours.setSelection(2);
        idle(50);
        int blue = ((ColorEntity) colours.getAdapter().getItem(2)).getColorList().get(0);
        bulb.clearFrames();
        capture(5); // mean square 25 of 60: level (25/60 - 0.25) / 0.65, light 65
        // 0.2564 × 255 ≈ 65.4 gives light 65. Since 65 falls in the 40..79 row of the level table,
        // flash is 7.
        assertEquals(65, frame(bulb, 1)[6]);
        assertEquals(7, frame(bulb, 1)[7]);
        assertColour(blue);

        bulb.clearFrames();
        // Both audio effects are read before dismissal. Afterwards they are released, so
        // getEnabled throws IllegalStateException.
        Visualizer visualizer = field("mVisualizer");
        AudioEffect equalizer = field("mEqualizer");
        dialog(main, MusicDialogFragment.class).dismiss();
        idle(50);
        // Dismissal writes the selected button's header again.
        assertArrayEquals(button, frame(bulb, 1));
        assertThrows("visualizer kept", IllegalStateException.class, visualizer::getEnabled);
        assertThrows("equalizer kept", IllegalStateException.class, equalizer::getEnabled);
    }

    @Test
    public void microphoneLevelDrivesTheBulbAndSensitivitySetsTheGap() throws Exception {
        // Noise starts at 0.01 of full scale, the quiet reading.
        Noise noise = new Noise();
        ShadowAudioRecord.setSource(noise);
        start();
        gridButton(main, 1, 0).performClick();
        int[] button = frame(bulb, 1);
        bulb.clearFrames();
        RecordDialogFragment record = option(R.id.tv_record, RecordDialogFragment.class);
        // The record dialog opens with its thread running; the first frame gives the quiet light.
        awaitFrame();
        int quiet = frame(bulb, 1)[6];

        noise.amplitude = 1;
        nap(30); // reads under way end quiet
        bulb.clearFrames();
        awaitFrame();
        // Full-scale noise must give a brighter light than the quiet reading, and the bar graph
        // must then be drawn in #FF9900, found by pixel.
        assertTrue("loud " + frame(bulb, 1)[6] + " quiet " + quiet, frame(bulb, 1)[6] > quiet);
        View bars = record.getView().findViewById(R.id.visualizerView);
        assertTrue("no bars drawn", drawsColour(bars, Color.parseColor("#FF9900")));

        // Writes keep at least the sensitivity gap apart: 150 ms, then 150 - 100 once the bar is let go.
        long gap = gap();
        assertTrue("gap " + gap, gap >= 100);
        release((SeekBar) record.getView().findViewById(R.id.seekbar));
        // The smallest of three gaps is taken, so one late wake-up of either thread does not lift
        // the result above 100.
        gap = Math.min(gap(), Math.min(gap(), gap()));
        assertTrue("gap " + gap, gap < 100);

        // Dismissal restores the button's header and stops recording: the read count no longer
        // grows over the next 50 ms.
        record.dismiss();
        idle(50);
        assertArrayEquals(button, frame(bulb, 1));
        int reads = noise.reads.get();
        nap(50);
        assertEquals("still recording", reads, noise.reads.get());
    }

    @Test
    public void levelsMapToLightAndFlashByTheTable() throws Exception {
        start();
        ArrayList<Integer> red = new ArrayList<>(Arrays.asList(Color.RED));
        ColorEntity entity = new ColorEntity(red, 1);
        // Each row pairs a light with the flash expected for it. The flash steps change at 40, 80,
        // 150, 200 and 230, and 256 probes past the top.
        int[][] table = {{0, 5}, {39, 5}, {40, 7}, {79, 7}, {80, 30}, {149, 30}, {150, 35},
                {199, 35}, {200, 40}, {229, 40}, {230, 48}, {255, 48}, {256, 0}};
        for (int[] row : table) {
            // Adding 0.5 puts the level in the middle of step row[0]. So 40 gives 40.5/255, whose
            // light must come out as 40 with flash 7, while 39 gives light 39 with flash 5.
            double level = (row[0] + 0.5) / 255;
            // writeMusic and writeDefault must apply the same table.
            for (int way = 0; way < 2; way++) {
                bulb.clearFrames();
                if (way == 0) {
                    main.writeMusic(entity, level, true);
                } else {
                    main.writeDefault(entity, 1, level);
                }
                String what = (way == 0 ? "writeMusic " : "writeDefault ") + row[0];
                // Light is one byte, so at 256 it wraps to 0, and the flash falls to 0.
                assertEquals(what, row[0] & 0xff, frame(bulb, 1)[6]);
                assertEquals(what, row[1], frame(bulb, 1)[7]);
            }
        }
    }

    @Test
    public void musicChoicePastTheNewChannelsListFallsBackToTheFirst() throws Exception {
        mediaStore("Alpha");
        MusicDialogFragment.selectPosition = 7; // entry 8 of channel 2's eleven
        start();
        MusicDialogFragment music = option(R.id.tv_music, MusicDialogFragment.class);
        ListView songs = music.getView().findViewById(R.id.list_view);
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        Spinner colours = music.getView().findViewById(R.id.view_color);
        // Once a song plays, the spinner falls back to entry 0, and the captured level is sent in
        // entry 0's first colour.
        assertEquals(0, colours.getSelectedItemPosition());
        capture(5);
        assertColour(((ColorEntity) colours.getAdapter().getItem(0)).getColorList().get(0));
    }

    @Test
    public void withoutTheirPermissionMusicAndMicrophoneClose() throws Exception {
        main = openMain();
        // Neither storage nor the microphone is granted.
        shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
                .requestedPermissions = new String[0];
        // Each option is tried from the popup. Neither dialog stays open, and each refusal shows
        // one toast, two in all.
        for (Class<?> type : new Class<?>[] {MusicDialogFragment.class, RecordDialogFragment.class}) {
            click(main, R.id.img_music);
            shadowOf(main.getApplication()).getLatestPopupWindow().getContentView()
                    .findViewById(type == MusicDialogFragment.class ? R.id.tv_music : R.id.tv_record).performClick();
            idle(50);
            assertNull(type.getSimpleName(), dialog(main, type));
        }
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void withNoOneColourEntryMusicAndMicrophoneRunOn() throws Exception {
        mediaStore("Alpha");
        Noise noise = new Noise();
        ShadowAudioRecord.setSource(noise);
        start();
        for (int i = 0; i < 7; i++) { // clears channel 3's one-colour entries
            // i / 3 and i % 3 walk (1,0), (1,1), (1,2), (2,0), (2,1), (2,2), (3,0). Each button is
            // cleared in its editor and the result handed back.
            gridButton(main, 1 + i / 3, i % 3).performLongClick();
            idle(50);
            Activity editor = follow(main);
            click(editor, R.id.mybtn_clear);
            click(editor, R.id.ib_edit_color_ok);
            shadowOf(main).receiveResult(editor.getIntent(), shadowOf(editor).getResultCode(),
                    shadowOf(editor).getResultIntent());
        }
        // With no one-colour entry left, a capture must still be handled. The record thread must
        // also keep reading: at least five reads within 400 naps of 5 ms.
        MusicDialogFragment music = option(R.id.tv_music, MusicDialogFragment.class);
        ListView songs = music.getView().findViewById(R.id.list_view);
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        capture(5);
        music.dismiss();
        idle(50);
        option(R.id.tv_record, RecordDialogFragment.class);
        for (int i = 0; i < 400 && noise.reads.get() < 5; i++) {
            nap(5);
        }
        assertTrue("recording ended after " + noise.reads.get() + " reads", noise.reads.get() >= 5);
    }

    // --- helpers ---

    /** Main with the stand-in bulb connected and its frames cleared. */
    void start() throws Exception {
        bulb = new Bulb("BLEDIM-M", MAC);
        main = openMain();
        connect(main, bulb, MAC);
        assertTrue(bulb.isConnected());
        bulb.clearFrames();
    }

    /** img_music, then an option of the popup that shows; returns the dialog it opens. */
    <T> T option(int id, Class<T> type) {
        click(main, R.id.img_music);
        PopupWindow popup = shadowOf(main.getApplication()).getLatestPopupWindow();
        // The popup must be the MusicOptionPPW, and it must close once an option is chosen.
        assertTrue(popup instanceof MusicOptionPPW && popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        idle(50);
        assertFalse(popup.isShowing());
        T dialog = dialog(main, type);
        assertNotNull(dialog);
        if (dialog instanceof MusicDialogFragment) { // the list is read on a thread
            ListView songs = ((MusicDialogFragment) dialog).getView().findViewById(R.id.list_view);
            // Up to 200 rounds of a 5 ms sleep and a looper idle give the listing thread time to
            // set the adapter.
            for (int i = 0; i < 200 && songs.getAdapter() == null; i++) {
                nap(5);
                idle(10);
            }
            assertNotNull("songs never listed", songs.getAdapter());
            idle(50);
        }
        return dialog;
    }

    static void mediaStore(String... titles) {
        // Every query gets the same cursor whatever its arguments. Each row's DATA path is the one
        // songPath builds, so data sources compare equal.
        MatrixCursor rows = new MatrixCursor(new String[] {Media.TITLE, Media.DATA, Media.DATE_MODIFIED});
        for (String title : titles) {
            rows.addRow(new Object[] {title, "/sdcard/Music/" + title + ".mp3", 1700000000L});
            // Each song gets a 600 000 ms duration and no preparation delay in ShadowMediaPlayer.
            ShadowMediaPlayer.addMediaInfo(songPath(title), new MediaInfo(600_000, 0));
        }
        ShadowContentResolver.registerProviderInternal(Media.EXTERNAL_CONTENT_URI.getAuthority(),
                new ContentProvider() {
                    public boolean onCreate() { return true; }
                    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return rows; }
                    public String getType(Uri u) { return null; }
                    public Uri insert(Uri u, ContentValues v) { return null; }
                    public int delete(Uri u, String s, String[] a) { return 0; }
                    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
                });
        // Storage permission is granted here, so the music dialog can list the rows.
        shadowOf((android.app.Application) app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    static DataSource songPath(String title) {
        return DataSource.toDataSource("/sdcard/Music/" + title + ".mp3");
    }

    /** A field of the open music dialog. */
    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        // Reads a private field by reflection from the music dialog currently shown.
        java.lang.reflect.Field field = MusicDialogFragment.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(dialog(main, MusicDialogFragment.class));
    }

    /** One FFT capture of the music dialog's visualizer, every byte set to value. */
    void capture(int value) throws Exception {
        // Replaces the visualizer's FFT source so every byte equals value, and triggers one
        // capture. idle(0) follows so the test reads the frame only after the capture is handled.
        ShadowVisualizer visualizer = Shadow.extract(field("mVisualizer"));
        visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
            public int getFft(byte[] fft) {
                Arrays.fill(fft, (byte) value);
                return Visualizer.SUCCESS;
            }
        });
        visualizer.triggerDataCapture();
        idle(0);
    }

    void assertColour(int colour) {
        // The first three bytes of frame 2 are the first colour sent.
        int[] f2 = frame(bulb, 2);
        assertNotNull("no colour frame", f2);
        assertArrayEquals(new int[] {Color.red(colour), Color.green(colour), Color.blue(colour)},
                Arrays.copyOf(f2, 3));
    }

    static void assertArt(View root, int drawable) {
        ImageView play = root.findViewById(R.id.img_pause);
        assertEquals(drawable, shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    /**
     * This overload clicks inside a dialog or popup view rather than an activity.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle(50);
    }

    /** Lets the recording thread run until a frame reaches the bulb. */
    void awaitFrame() {
        // Each round idles the main looper and checks for a header, then sleeps 5 ms, so 400
        // rounds give the thread at least two seconds.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (frame(bulb, 1) != null) {
                return;
            }
            nap(5);
        }
        fail("no frame reached the bulb");
    }

    /** Real time between two frames of the recording thread. */
    long gap() {
        bulb.clearFrames();
        awaitFrame();
        // The clock starts when the first frame is seen, so the gap is measured to within one 5 ms
        // poll.
        long first = System.nanoTime();
        bulb.clearFrames();
        awaitFrame();
        return (System.nanoTime() - first) / 1_000_000;
    }

    /** Drags the bar to its right end and lets go. */
    static void release(SeekBar bar) {
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // DOWN and UP at the last pixel put the bar at its maximum; no MOVE is needed.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() - 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() - 1, y, 0));
        assertEquals(bar.getMax(), bar.getProgress());
    }

    static void nap(long ms) {
        try {
            // An interrupt becomes an AssertionError, so callers need no throws clause.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static boolean drawsColour(View view, int colour) {
        // Renders the view at its laid-out size and scans every pixel for an exact ARGB match;
        // real pixels come from the class's NATIVE graphics mode.
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                if (bitmap.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Microphone input: noise of the given amplitude (of full scale), one buffer per 5 ms. */
    static class Noise implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Volatile because the test thread raises it while the recording thread reads it.
         */
        volatile double amplitude = 0.01;
        final AtomicInteger reads = new AtomicInteger();
        /**
         * A fixed seed makes the noise the same every run.
         */
        final Random random = new Random(7);

        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            // The 5 ms sleep paces the reads as a microphone would.
            nap(5);
            for (int i = offset; i < offset + size; i++) {
                // Each sample is uniform in ±amplitude × 32767, so at amplitude 1 it spans nearly
                // full scale.
                buffer[i] = (short) (amplitude * 32767 * (2 * random.nextDouble() - 1));
            }
            // Counts the calls, so tests can tell whether recording still runs.
            reads.incrementAndGet();
            return size;
        }
    }
}
