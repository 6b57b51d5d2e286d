/*
 * Lists the device's audio files, plays them with a MediaPlayer, and sends the loudness of FFT
 * captures to MainActivity together with a chosen single-colour entry. With storage read
 * permission, onCreateView scans the media store on a background thread and attaches a Visualizer
 * and an Equalizer to the player's session; the handler then builds the list adapter. start()
 * prepares the track at currIndex and queues the progress loop on the one-thread executor. The
 * click handlers, the player callbacks and the capture listener share currIndex, currState,
 * colorPosition and isSendColor, and clear() stops the loop before it releases the effects and the
 * player.
 */
package com.allanix.bledim.music;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allanix.bledim.CustomButton;
import com.allanix.bledim.MainActivity;
import com.allanix.bledim.R;
import com.allanix.bledim.bluetooth.BluetoothTool;
import com.allanix.bledim.color.ColorEntity;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own progress task for the executor, and as the seek bar listener, the track list
 * click listener and the player's completion and error listener.
 */
public class MusicDialogFragment extends DialogFragment implements Runnable,
        SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static final String TAG = "MusicDialogFragment";

    protected static final int SEARCH_MUSIC_SUCCESS = 0;
    private static final int CURR_TIME_VALUE = 1;
    private ProgressDialog pd;

    private ColorSelectPPW colorSelectPPW;

    private MediaPlayer mp;

    private Cursor cursor;
    /**
     * Tracks found by the scan, in the media store's title-key order; they are written on the scan
     * thread and read by the adapter after SEARCH_MUSIC_SUCCESS.
     */
    private List<MediaEntity> list;
    private MusicListAdapter adapter;

    private ImageView imgNext, imgPre, imgPlay;
    private ListView lvMusic;
    private SeekBar seekBar;
    /**
     * Index into list of the current track; next() and previous() keep it within 0 to list.size()
     * - 1.
     */
    private int currIndex = 0;//正在播放
    private Spinner viewColor;
    private CustomButton cbColor;

    private static final int IDLE = 0;
    private static final int PAUSE = 1;
    private static final int START = 2;
    /**
     * Names the action the play button takes next, not the player's state: PAUSE while a track
     * plays, START while paused, and IDLE before any track.
     */
    private int currState = IDLE;
    private Activity mActivity;
    public static final int INTERVAL_TIME = 80; // ms

    /**
     * True at creation and again after each colour pick, until the next processed capture;
     * writeMusic receives it, and then it turns false.
     */
    private boolean isSendColor = true;
    BaseVisualizerView mBaseVisualizerView;
    /**
     * Has one worker thread, so a progress loop queued by a later start() waits until the running
     * loop ends.
     */
    ExecutorService es = Executors.newSingleThreadExecutor();
    // 音量归一化参数
    public static final int MAX_VOLUME = 60;
    /**
     * Normalised-volume bounds: ratios below minSize map to 0, ratios above maxSize map to 1, and
     * ratios in between are stretched onto 0 to 1.
     */
    private static double maxSize = 0.9;
    private static double minSize = 0.25;
    private Equalizer mEqualizer;
    private Visualizer mVisualizer;

    // Visualizer 高度
    private static final float VISUALIZER_HEIGHT_DIP = 50f;
    /**
     * Time of the last capture that was processed, used to skip captures that arrive within
     * INTERVAL_TIME of it.
     */
    long lastTime = 0;
    private int colorPosition = 0;
    /**
     * Static, so the last chosen colour can be restored when a new instance of the dialog is
     * opened.
     */
    public static int selectPosition = 0;
    private List<ColorEntity> colorList;

    /**
     * Stores the colour list in the arguments as a Serializable, so the list passed in must itself
     * be serializable; getData() reads it back.
     */
    public static MusicDialogFragment createFragment(List<ColorEntity> colorList) {
        MusicDialogFragment fragment = new MusicDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("colorList", (Serializable) colorList);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Copies the argument list, then removes each entry whose colour list is null or holds other
     * than one colour; iterating tempList while removing from the copy means the list being
     * iterated is never modified.
     */
    private void getData() {
        Bundle bundle = getArguments();
        colorList = new ArrayList<>();

        if (bundle != null) {
            List<ColorEntity> tempList = (List<ColorEntity>) bundle.getSerializable("colorList");
            colorList.addAll(tempList);
            for (ColorEntity entity : tempList) {
                if (entity.getColorList() != null && entity.getColorList().size() == 1) {
                    continue;
                }
                colorList.remove(entity);
            }
        }

    }

    @Override
    public void onStart() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is the screen width less 10%, e.g. 1080 px gives 1080 - 108 = 972, while the
        // current height is kept.
        getDialog().getWindow().setLayout(dm.widthPixels - (int) (dm.widthPixels * 0.1f), getDialog().getWindow().getAttributes().height);
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = getActivity();

        // Must run before the colour adapter and the selection below, which both read colorList.
        getData();
        ((MainActivity) getActivity()).firstTime = 0;
        View rootView = LayoutInflater.from(mActivity).inflate(R.layout.window_music, null);


        colorSelectPPW = new ColorSelectPPW(mActivity);

        imgPre = (ImageView) rootView.findViewById(R.id.img_previous);
        imgPlay = (ImageView) rootView.findViewById(R.id.img_pause);
        imgNext = (ImageView) rootView.findViewById(R.id.img_net);
        lvMusic = (ListView) rootView.findViewById(R.id.list_view);
        seekBar = (SeekBar) rootView.findViewById(R.id.seekbar);
        viewColor = (Spinner) rootView.findViewById(R.id.view_color);
        cbColor = (CustomButton) rootView.findViewById(R.id.cb_color);

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        imgPre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previous();
            }
        });
        ColorAdapter adapter = new ColorAdapter(mActivity, colorList);
        viewColor.setAdapter(adapter);
        if (colorList != null && colorList.size() > 1) {
            cbColor.setParams(colorList.get(0).getColorList(), colorList.get(0).getType(), "");
        }
        // Picking a colour shows it on cbColor, stores the index in both the instance field and
        // the static field, and re-arms isSendColor so the next capture sends it.
        viewColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (colorList.size() < i) {
                    return;
                }
                isSendColor = true;

                colorPosition = i;
                selectPosition = colorPosition;
                cbColor.setParams(colorList.get(i).getColorList(), colorList.get(i).getType(), "");
                cbColor.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (colorList != null && colorList.size() > 1) {
            // A stored position past the end of the current list falls back to 0.
            selectPosition = selectPosition >= colorList.size() ? 0 : selectPosition;
            colorPosition = selectPosition;
            viewColor.setSelection(colorPosition);
        }

        list = new ArrayList<>();
        mp = new MediaPlayer();
        mp.setOnCompletionListener(this);
        mp.setOnErrorListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        lvMusic.setOnItemClickListener(this);
        // Without read permission the dialog closes at once and no scan, visualizer or equalizer
        // is made, so mVisualizer stays null; later code checks for that.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), getString(R.string.please_get_permission), Toast.LENGTH_SHORT).show();
            dismiss();
        } else {
            scanner();
            setupVisualizer();
            setupEqualizer();
        }
        return rootView;
    }

    /**
     * Attaches an Equalizer at priority 0 to the player's audio session and enables it; clear()
     * releases it together with the visualizer.
     */
    public void setupEqualizer() {
        mEqualizer = new Equalizer(0, mp.getAudioSessionId());
        mEqualizer.setEnabled(true);
        // 初始化均衡控制器
        short minEQ = mEqualizer.getBandLevelRange()[0];// 取均衡器支持的最小值
        short maxEQ = mEqualizer.getBandLevelRange()[1];// 取均衡器支持的最大值
    }

    /**
     * Attaches a Visualizer to the player's session with the largest capture size; it stays
     * disabled until start() or play() enables it.
     */
    private void setupVisualizer() {
        mVisualizer = new Visualizer(mp.getAudioSessionId());
        mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
        Visualizer.OnDataCaptureListener captureListener = new Visualizer.OnDataCaptureListener() {
            @Override
            public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                              int samplingRate) {
                for (int i = 0; i < bytes.length; i++) {
                    byte sample = bytes[i];
                }
            }

            @Override
            public void onFftDataCapture(Visualizer visualizer, byte[] bytes,
                                         int samplingRate) {
                double colorDx;
                long thisTime = System.currentTimeMillis();
                // Drops captures that arrive less than 80 ms apart, so at most about 12.5 per
                // second become writes; lastTime advances only for captures that pass.
                if (Math.abs(lastTime - thisTime) < INTERVAL_TIME) {
                    return;
                }
                // Mean of squared FFT bytes. Integer division drops the fraction before the
                // conversion to double:
                // a sum of 30,740 over 1024 bytes gives 30.0.
                long v = 0;
                // FFT 数据的平方和作为音量
                for (int i = 0; i < bytes.length; i += 1) {
                    v += (bytes[i] * bytes[i]);
                }
                double volume = v / bytes.length;
                lastTime = thisTime;

                // Worked example: a volume of 30 gives 30 / 60 = 0.5, which lies between 0.25 and
                // 0.9 and maps to (0.5 - 0.25) / 0.65 ≈ 0.385.
                colorDx = volume / MAX_VOLUME;
                if (colorDx < minSize)
                    colorDx = 0;
                else if (colorDx > maxSize)
                    colorDx = 1;
                else
                    colorDx = (colorDx - minSize) / (maxSize - minSize);

                // Captures may still arrive after the fragment is detached, when getActivity()
                // returns null. With no one-colour entry there is no colour to write.
                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity
                        && !colorList.isEmpty()) {
                    ((MainActivity) getActivity()).writeMusic(colorList.get(colorPosition), colorDx, isSendColor);
                    isSendColor = false;
                }
            }
        };
        // Requests FFT data only (waveform false, FFT true) at the highest rate the platform
        // allows, so onFftDataCapture is the callback that runs.
        mVisualizer.setDataCaptureListener(captureListener, Visualizer.getMaxCaptureRate(), false, true);
    }

    // 小端序读取4字节整数
    public static int bytesToInt(byte[] bytes, int pos) {
        // Each byte is masked with 0xff so that a negative byte adds 255 rather than
        // sign-extending; e.g. bytes 0x01, 0x02, 0x00, 0x00 give 0x0201 = 513. Needs pos + 3 to
        // lie within the array.
        int num = bytes[pos] & 0xff | (bytes[pos + 1] & 0xff) << 8 | (bytes[pos + 2] & 0xff) << 16;
        return (bytes[pos + 3] & 0xff) << 24 | num;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        clear();
    }

    private void clear() {
        // Cleared first so the progress loop in run() exits on its next check. Its thread is then
        // ended, and awaited, so the player is not released while the loop still reads it.
        isRunning = false;
        es.shutdownNow();
        try {
            es.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Both effects are made together, and only with read permission.
        if (mVisualizer != null) {
            mVisualizer.release();
            mEqualizer.release();
        }
        if (mp != null) {
            mp.stop();
            mp.release();
            mp = null;
        }
    }

    /**
     * Play button handler: IDLE starts the track at currIndex, PAUSE pauses the playing track, and
     * START resumes it and re-enables the visualizer.
     */
    private void play() {
        switch (currState) {
            case IDLE:
                start();
                break;
            case PAUSE:
                pause();
                break;
            case START:
                mVisualizer.setEnabled(true);
                mp.start();
                imgPlay.setImageResource(R.drawable.pause_music_2_);
                currState = PAUSE;
                break;
            default:
                break;
        }

    }

    /**
     * Disables the visualizer, so no colour values are sent while paused, and sets currState to
     * START so the next tap resumes.
     */
    private void pause() {
        mVisualizer.setEnabled(false);
        mp.pause();
        imgPlay.setImageResource(R.drawable.play_music_2_);
        currState = START;
    }

    /**
     * The seek bar range is the track length in milliseconds, matching the positions that run()
     * reads and seekTo takes.
     */
    private void initSeekBar() {
        seekBar.setMax(mp.getDuration());
        seekBar.setProgress(0);
    }

    /**
     * Shows a blocking progress dialog, queries all external audio sorted by title key, and reads
     * the cursor on a new thread; the handler dismisses the dialog once that thread is done.
     */
    public void scanner() {
        pd = ProgressDialog.show(mActivity, "", "loading...", true);
// 内容提供者
        cursor = mActivity.getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null,
                        null,
                        null,
                        MediaStore.Audio.Media.TITLE_KEY);
        new Thread() {
            int count;
            @Override
            public void run() {
                // Each row adds a MediaEntity with only its title and file path; the cursor is
                // closed on this thread after the last row.
                while (cursor.moveToNext()) {
                    // 歌曲名称
                    String name = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                    // 歌曲路径
                    String path = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                    Log.e(TAG, path);

                    MediaEntity mediaEntity = new MediaEntity();
                    mediaEntity.display_name = name;
                    mediaEntity.path = path;
                    list.add(mediaEntity);
                    // 修改时间,从1970时间到现在的秒数
                    long time = cursor.getLong(cursor
                            .getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED));
                    File file = new File(path);
                    count++;
                }
                cursor.close();
                // Hands control back to the thread that created handler, where views may be
                // touched.
                handler.sendEmptyMessage(SEARCH_MUSIC_SUCCESS);
            }
        }.start();

    }

    /**
     * Created with no Looper, so it runs on the thread that constructed the fragment; there it
     * builds the adapter with the current row marked, sets it on the list and closes the progress
     * dialog.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case SEARCH_MUSIC_SUCCESS:
                    adapter = new MusicListAdapter();
                    adapter.setCurrentPosition(currIndex);
                    lvMusic.setAdapter(adapter);
                    pd.dismiss();
                    break;
                default:
                    break;
            }
        }

    };

    // 上一曲
    private void previous() {
        // Steps back only when a previous track exists; otherwise it shows a toast and leaves
        // playback as it is.
        if (currIndex - 1 >= 0) {
            currIndex--;
            adapter.setCurrentPosition(currIndex);
            adapter.notifyDataSetChanged();
            lvMusic.smoothScrollToPosition(currIndex);
            start();
        } else {
            Toast.makeText(mActivity, getString(R.string.is_fist), Toast.LENGTH_SHORT).show();
        }
    }

    // 下一曲
    private void next() {
        // Advances only when a later track exists; at the end it shows a toast, which also ends
        // any chain of skips started by onCompletion, onError or a failed prepare.
        if (currIndex + 1 < list.size()) {
            currIndex++;
            adapter.setCurrentPosition(currIndex);
            adapter.notifyDataSetChanged();
            lvMusic.smoothScrollToPosition(currIndex);
            start();
        } else {
            Toast.makeText(mActivity, getString(R.string.is_end), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enables the visualizer, then resets the player so it can take a new data source; the reset
     * also stops any current track.
     */
    private void start() {
        mVisualizer.setEnabled(true);
        String path = null;
        if (list.size() > 0 && currIndex < list.size()) {
            path = list.get(currIndex).path;
            mp.reset();
            try {
                mp.setDataSource(path);
                // Synchronous prepare on the calling thread. On IOException the state and the
                // button stay unchanged, and it moves on to the next track as onError does.
                mp.prepare();
                mp.start();
                initSeekBar();
                es.execute(this);
                imgPlay.setImageResource(R.drawable.pause_music_2_);
                currState = PAUSE;
            } catch (IOException e) {
                e.printStackTrace();
                next();
            }
        } else {
            Toast.makeText(mActivity, getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 毫秒转换为时间
     *
     * @param time
     * @return
     */
    private String toTime(int time) {
        // Worked example: 125,000 ms becomes 125 s, that is 2 min 5 s, returned as "02:05"; both
        // parts are padded to two digits, and minutes above 99 use more digits.
        time /= 1000;
        int minute = time / 60;
        int seconds = time % 60;
        String m = minute < 10 ? "0" + minute : "" + minute;
        String s = seconds < 10 ? "0" + seconds : "" + seconds;
        return m + ":" + s;
    }

    /**
     * Cleared by clear(), and by run() itself when the position reaches the seek bar's maximum;
     * run() sets it true again each time it starts.
     */
    private boolean isRunning = true;

    // 线程,每0.5秒发送数据
    public void run() {
        // Setting the flag again lets a loop queued by a new start() run after an earlier loop has
        // ended.
        isRunning = true;
        while (isRunning) {
            // Every 500 ms this copies the player position to the seek bar and posts it as mm:ss
            // text; the loop stops once the position is no longer below the track length, or when
            // mp is null.
            if (mp != null && mp.getCurrentPosition() < seekBar.getMax()) {
                seekBar.setProgress(mp.getCurrentPosition());
                String currTime = toTime(mp.getCurrentPosition());
                Message msg = handler.obtainMessage(CURR_TIME_VALUE, currTime);
                handler.sendMessage(msg);
                try {
                    // shutdownNow interrupts this sleep; the exception is printed and the loop
                    // goes on to check isRunning, which clear() has already cleared.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                isRunning = false;
            }
        }
    }

    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Only user drags seek the player; the progress that run() sets arrives with fromUser
        // false, so it never seeks back.
        if (fromUser) {
            mp.seekTo(progress);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    // ListView Item的点击事件
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Tapping a row plays that track at once and moves the marker, whatever the current state.
        this.currIndex = position;
        adapter.setCurrentPosition(currIndex);
        adapter.notifyDataSetChanged();
        start();
    }

    public void onCompletion(MediaPlayer mp) {
        // 播完一首
        if (list.size() > 0) {
            next();
        } else {
            Toast.makeText(mActivity,
                    getString(R.string.empty_list), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        // 出错了
        next();
        // Returning true keeps MediaPlayer from calling onCompletion as well, which would skip a
        // second track.
        return true;
    }

    @Override
    public void onDestroyView() {
        // Runs before onDestroy, so mp still exists here; onDestroy then releases it. Without read
        // permission there is no visualizer, and nothing played to pause.
        if (mVisualizer != null) {
            pause();
        }
        BluetoothTool.clearWrite();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).writeDefault();
        }
        super.onDestroyView();

    }

    @Override
    public void dismiss() {
        // Restores the device's default output before closing, including the early close when read
        // permission is missing.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).writeDefault();
        }
        super.dismiss();
    }

    // 自定义的ListView的适配器
    class MusicListAdapter extends BaseAdapter {

        private Context context;
        /**
         * Row that shows the img_select marker; only the row at this position shows it.
         */
        private int currentPosition;

        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }

        public int getCount() {
            return list.size();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reused rows keep their old state, so the marker's visibility is set on every call, in
         * both branches.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mActivity.getLayoutInflater().inflate(
                        R.layout.list_item, null);
            }
            TextView textViewMusic = (TextView) convertView
                    .findViewById(R.id.textView1_music_name);
            ImageView imgSelect = (ImageView) convertView.findViewById(R.id.img_select);
            if (currentPosition == position) {
                imgSelect.setVisibility(View.VISIBLE);
            } else {
                imgSelect.setVisibility(View.GONE);
            }
            textViewMusic.setText(list.get(position).display_name);
            return convertView;
        }
    }

}
