/*
 * Popup music player over the device's audio library. On first show it queries MediaStore on a
 * background thread and fills the shared list with title and path entries. The handler then
 * attaches the list adapter on the UI thread. Tapping a row or the previous, play and next buttons
 * sets currIndex and calls start(). start() loads that path into the single MediaPlayer, sizes the
 * seek bar to the track's duration and queues run() to move the bar every 500 ms. When a track
 * completes, or fails through onError, playback moves on to the next track.
 */
package com.allanix.bledim.music;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allanix.bledim.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Deprecated
public class MusicPopWindow extends PopupWindow implements Runnable, SeekBar.OnSeekBarChangeListener,
		AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * SEARCH_MUSIC_SUCCESS and CURR_TIME_VALUE are handler message codes, while IDLE, PAUSE and
	 * START are values of currState; the two groups share numbers but are never compared with each
	 * other.
	 */
	protected static final int SEARCH_MUSIC_SUCCESS = 0;
	private static final int IDLE = 0;
	private static final int PAUSE = 1;
	private static final int START = 2;
	private static final int CURR_TIME_VALUE = 1;
	public static final String TAG = "MusicPopWindow";
	private SeekBar seekBar;
	private ImageView imgPre;
	private ImageView imgPlay;
	private ImageView imgNext;
	private ListView lvMusic;
	ExecutorService es = Executors.newSingleThreadExecutor();
	/**
	 * currIndex is an index into list; next() and previous() keep it within 0..size-1.
	 */
	private int currIndex = 0;
	/**
	 * currState names what the play button does next: PAUSE is set while a track plays and START
	 * while it is paused, so play() pauses from PAUSE and resumes from START. IDLE means nothing
	 * has been started yet.
	 */
	private int currState = IDLE;
	/**
	 * list is written by the scanner thread and read by the adapter and the playback methods; the
	 * adapter is attached only after scanning has finished.
	 */
	private List<MediaEntity> list;
	private Cursor cursor;
	private Activity mActivity;
	private ProgressDialog pd;
	private MusicListAdapter adapter;
	/**
	 * The handler is bound to the thread that builds the window, so handleMessage runs there; only
	 * SEARCH_MUSIC_SUCCESS has a case, and other codes pass through with no effect.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SEARCH_MUSIC_SUCCESS:
				adapter = new MusicListAdapter();
				lvMusic.setAdapter(adapter);
				// pd is the dialog that scanner() opened just before it started the thread.
				pd.dismiss();
				break;
			}
		};

	};
	private MediaPlayer mp;
	private boolean isRunning = true;
	private View viewColor;
	private ListView lvColor;
	private ColorSelectPPW colorSelectPPW;

	public MusicPopWindow(final Activity context) {
		super();
		mActivity = context;
		// 使用view,即布局实例化
		View view = LayoutInflater.from(mActivity).inflate(R.layout.window_music, null);
		setContentView(view);
		// 设置弹出窗体的宽和高
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 点击窗口区域外的任意区域，窗口将消失
		setOutsideTouchable(true);
		// 使窗口获取焦点
		setFocusable(true);
		// A release whose coordinates fall outside the content view's bounds dismisses the window;
		// returning true consumes every touch, including presses inside.
		getContentView().setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				int top = getContentView().getTop();
				int bottom = getContentView().getBottom();
				int left = getContentView().getLeft();
				int right = getContentView().getRight();
				int y = (int) event.getY();
				int x = (int) event.getX();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < top || y > bottom || x < left || x > right) {
						dismiss();
					}
				}
				return true;
			}
		});

		// 设置监听
		getContentView().setOnKeyListener(new View.OnKeyListener() {
			
			// Back dismisses the window and is consumed; other keys return false so they pass on.
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismiss();
					return true;
				}
				return false;
			}
		});
		colorSelectPPW = new ColorSelectPPW(mActivity);
		imgPre = (ImageView) view.findViewById(R.id.img_previous);
		imgPlay = (ImageView) view.findViewById(R.id.img_pause);
		imgNext = (ImageView) view.findViewById(R.id.img_net);
		lvMusic = (ListView) view.findViewById(R.id.list_view);
		seekBar = (SeekBar) view.findViewById(R.id.seekbar);
		viewColor = view.findViewById(R.id.view_color);
		lvColor = (ListView) view.findViewById(R.id.lv_color);
		imgNext.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				next();
			}
		});
		imgPlay.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				play();
			}
		});
		imgPre.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				previous();
			}
		});
		// Positions in lvColor map to these hex strings, which Color.parseColor turns into the
		// background of viewColor.
		final List<String> colorList = new ArrayList<String>();
		colorList.add("#eeeeee");
		colorList.add("#FFFFFF");
		colorList.add("#ededed");
		viewColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (lvColor.getVisibility() == View.VISIBLE) {
					lvColor.setVisibility(View.GONE);
				} else {
					Log.e(TAG, "view-----------");
					lvColor.setVisibility(View.VISIBLE);
				}
			}
		});
		lvColor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				viewColor.setBackgroundColor(Color.parseColor(colorList.get(position)));
				lvColor.setVisibility(View.GONE);
			}
		});
		list = new ArrayList<MediaEntity>();
		// One MediaPlayer serves every track; start() resets and reloads it instead of creating a
		// new one.
		mp = new MediaPlayer();
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		seekBar.setOnSeekBarChangeListener(this);
		lvMusic.setOnItemClickListener(this);
	}

	/**
	 * The library is scanned when the window is shown, and only while list is empty, so later
	 * shows reuse the loaded tracks.
	 */
	@Override
	public void showAtLocation(View parent, int gravity, int x, int y) {
		super.showAtLocation(parent, gravity, x, y);
		if (list.size() < 1) {
			scanner();
		}
	}

	/**
	 * 播放/暂停音乐
	 */
	private void play() {
		// From IDLE this starts the track at currIndex; otherwise it toggles between pause and
		// resume.
		switch (currState) {
		case IDLE:
			start();
			break;
		case PAUSE:
			mp.pause();
			imgPlay.setImageResource(R.drawable.play_music_2_);
			currState = START;
			break;
		case START:
			mp.start();
			imgPlay.setImageResource(R.drawable.pause_music_2_);
			currState = PAUSE;
			break;
		}
	}

	/**
	 * 初始化seekbar
	 */
	private void initSeekBar() {
		// The bar's units are milliseconds, the same as getCurrentPosition and seekTo, so progress
		// values pass straight between the bar and the player.
		seekBar.setMax(mp.getDuration());
		seekBar.setProgress(0);
	}

	/**
	 * 搜索当前用户机器中的媒体库,并将媒体信息加入到播放列表中
	 */
	public void scanner() {
		// 创建进度条对话框
		pd = ProgressDialog.show(mActivity, "", "正在搜索音乐文件...", true);
		// Rows are sorted by TITLE_KEY, so list order, and with it next and previous, follows
		// title order; the thread below reads and closes the cursor.
		cursor = mActivity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
				MediaStore.Audio.Media.TITLE_KEY);
		new Thread() {
			int n = 0;

			public void run() {
				while (cursor.moveToNext()) {
					// 得到音乐文件名称
					String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					// 得到音乐文件路径
					String url = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
					Log.e(TAG, url);
					// 实例化MediaEntity
					MediaEntity media = new MediaEntity();
					media.display_name = title;
					media.path = url;
					// 添加到媒体列表
					list.add(media);
					cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED));
					new File(url).lastModified();
					Log.i(TAG, "url:" + url);
					n++;
				}
				Log.i(TAG, "n====>" + n);
				Log.i(TAG, "getCount====>" + cursor.getCount());
				cursor.close();
				// The handler attaches the adapter and closes the progress dialog after the whole
				// cursor has been read.
				handler.sendEmptyMessage(SEARCH_MUSIC_SUCCESS);
			}
		}.start();

	}

	/**
	 * 上一首
	 */
	private void previous() {
		if (currIndex - 1 >= 0) {
			currIndex--;
			start();
		} else {
			Toast.makeText(mActivity, "当前已经是第一首歌曲了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 下一首
	 */
	private void next() {
		// At the last index this only shows a toast, so playback ends after the last track
		// completes.
		if (currIndex + 1 < list.size()) {
			currIndex++;
			start();
		} else {
			Toast.makeText(mActivity, "当前已经是最后一首歌曲了", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 开启新线程,并初始化seekbar
	 */
	private void start() {
		if (list.size() > 0 && currIndex < list.size()) {
			String path = list.get(currIndex).path;
			// reset() returns the player to the Idle state, which setDataSource requires.
			// prepare() blocks the caller until the file is ready. On IOException, currState and
			// the button icon stay as they were, and it moves on to the next track as a playback
			// error does.
			mp.reset();
			try {
				mp.setDataSource(path);
				mp.prepare();
				mp.start();
				initSeekBar();
				// Each start queues another run(); es has one thread, so queued runs execute one
				// after another.
				es.execute(MusicPopWindow.this);
				imgPlay.setImageResource(R.drawable.pause_music_2_);
				currState = PAUSE;
			} catch (IOException e) {
				e.printStackTrace();
				next();
			}
		} else {
			Toast.makeText(mActivity, "播放列表为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 将整数毫秒数转换成时间格式
	 */
	private String toTime(int time) {
		// Milliseconds become mm:ss with fractions truncated: 125000 ms gives s 125, minute 2 and
		// sec 5, so "02:05". Minutes are not capped, so 3600000 ms gives "60:00".
		int s = time / 1000;
		int minute = s / 60;
		int sec = s % 60;
		String m = minute < 10 ? "0" + minute : "" + minute;
		String f = sec < 10 ? "0" + sec : "" + sec;
		return m + ":" + f;
	}

	/**
	 * Polls the player every 500 ms while its position is below the bar's max, moving the bar and
	 * posting the time text; it returns once the position reaches the duration.
	 */
	public void run() {
		isRunning = true;
		while (isRunning) {
			if (mp.getCurrentPosition() < seekBar.getMax()) {
				seekBar.setProgress(mp.getCurrentPosition());// 更新seekbar
				Message msg = handler.obtainMessage(CURR_TIME_VALUE, toTime(mp.getCurrentPosition()));
				handler.sendMessage(msg);
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			} else {
				isRunning = false;
			}
		}

	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags seek, so the updates that run() makes do not feed back into the player.
		if (fromUser) {
			mp.seekTo(progress);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Each row shows the display_name of the list entry at the same position; getItemId is the
	 * position itself.
	 */
	class MusicListAdapter extends BaseAdapter {

		private Context context;

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mActivity.getLayoutInflater().inflate(R.layout.list_item, null);
			}
			TextView t = (TextView) convertView.findViewById(R.id.textView1_music_name);
			t.setText(list.get(position).display_name);
			return convertView;
		}

	}

	/**
	 * position indexes list directly because the adapter maps rows one to one onto it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		this.currIndex = position;
		start();
	}

	public void onCompletion(MediaPlayer player) {
		if (list.size() > 0) {
			next();
		} else {
			Toast.makeText(mActivity, "播放列表为空", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * reset() clears the failed source; returning false makes MediaPlayer call onCompletion, which
	 * moves on to the next track.
	 */
	public boolean onError(MediaPlayer player, int what, int extra) {
		player.reset();
		return false;
	}

	public void dismiss() {
		super.dismiss();
	}
}
