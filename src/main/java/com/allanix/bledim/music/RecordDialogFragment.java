/*
 * Dialog that listens to the microphone and turns its loudness into a light level. onCreateView
 * keeps only the single-color entries from the passed list and shows them in a spinner. If
 * RECORD_AUDIO is granted, it builds a bar renderer and starts an AudioRecordingThread. Each FFT
 * frame is drawn in the VisualizerView; at most once per sensitivity milliseconds, the frame is
 * scaled to 0..1 and sent with the chosen color to MainActivity.writeDefault. onPause and
 * onDestroy stop the thread, and onDestroyView calls BluetoothTool.clearWrite and then the
 * no-argument writeDefault.
 */
package com.allanix.bledim.music;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.allanix.bledim.CustomButton;
import com.allanix.bledim.MainActivity;
import com.allanix.bledim.R;
import com.allanix.bledim.bluetooth.BluetoothTool;
import com.allanix.bledim.color.ColorEntity;
import com.allanix.bledim.music.recoding.AudioRecordingHandler;
import com.allanix.bledim.music.recoding.AudioRecordingThread;
import com.allanix.bledim.music.recoding.BarGraphRenderer;
import com.allanix.bledim.music.recoding.VisualizerView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecordDialogFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {
	private Activity mActivity;
	private Spinner viewColor;
	private CustomButton cbColor;
	private SeekBar sbSensitivity;
	private List<ColorEntity> colorList;
	private VisualizerView visualizerView;

	private int colorPosition = 0;
	public static final String TAG = "RecordDialogFragment";
	// 录制音频
	// 录制音频源:MediaRecorder.AudioSource.MIC 从麦克风录制
	public static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
	// 采样率：16000Hz
	private static final int FREQUENCY = 16000;
	// 声道配置：AudioFormat.CHANNEL_IN_MONO表示单声道(MONO)
	private static final int CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_IN_MONO;
	// 音频格式
	private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static final String AudioName = "/sdcard/love.raw";
	private static final String NewAudioName = "/sdcard/new.wav";
	// 录音文件路径
	private static String fileName = null;
	// 音频操作类
	private AudioTrack audioTrack;
	private LinearLayout llContent;
	int recBufSize; // 录音最小buffer大小
	private AudioRecordingThread recordingThread;

	/**
	 * Because selectPosition is static, every instance shares the last spinner choice and it
	 * survives recreation of the dialog.
	 */
	public static int selectPosition = 0;

	/**
	 * The list travels as a Serializable argument under the "colorList" key, which getData reads
	 * back, so the list implementation passed in must be Serializable.
	 */
	public static RecordDialogFragment createFragment(List<ColorEntity> list) {
		RecordDialogFragment fragment = new RecordDialogFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("colorList", (Serializable) list);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Every entry is copied first, then each one whose getColorList is null or holds other than
	 * one color is removed; for entries with 1, 3 and null colors, only the first stays. With no
	 * arguments colorList stays empty, and writes are then skipped later.
	 */
	private void getData() {
		Bundle bundle = getArguments();
		colorList = new ArrayList<ColorEntity>();
		if (bundle != null) {
			List<ColorEntity> list = (List<ColorEntity>) bundle.getSerializable("colorList");
			colorList.addAll(list);
			// 只保留单色的颜色项
			for (ColorEntity colorEntity : list) {
				if (colorEntity.getColorList() != null && colorEntity.getColorList().size() == 1) {
				} else {
					colorList.remove(colorEntity);
				}
			}
		}
	}

	@Override
	public void onStart() {
		// The dialog width is set to 90% of the screen and the current height is kept; a 1080 px
		// wide screen gives 1080 - 108 = 972 px.
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		getDialog().getWindow().setLayout(dm.widthPixels - (int) (dm.widthPixels * 0.1f),
				getDialog().getWindow().getAttributes().height);
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		// isRecording false makes onFftDataCapture ignore any frame still arriving.
		isRecording = false;
		stopRecording();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		isRecording = false;
		stopRecording();
		super.onDestroy();
	}

	private void createRecording() {
		// 获得缓冲区的字节大小
		recBufSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL_CONFIGURATION, AUDIO_ENCODING);

		// fileName is handed to AudioRecordingThread in startRecording, so createRecording must
		// run first.
		fileName = StorageUtils.getFileName(getActivity(), true);

		Paint mPaint = new Paint();
		float strokeWidth = getActivity().getResources().getDimension(R.dimen.record_pillar_size);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#FF9900"));
		// Each call adds one more renderer to visualizerView; it runs once per onCreateView.
		BarGraphRenderer mTopRenderer = new BarGraphRenderer((int) (strokeWidth / 2), mPaint, false);
		visualizerView.addRenderer(mTopRenderer);

	}

	/**
	 * The field is nulled after stopping, so when onPause and then onDestroy both call this, the
	 * second call does nothing.
	 */
	private void stopRecording() {

		// 停止录音线程
		if (null != recordingThread) {
			recordingThread.stopRecording();
			recordingThread = null;
		}
	}

	/**
	 * isRecording gates the frame callback, lastTime holds when the last frame was sent to the
	 * device, and sensitivity is the minimum gap in milliseconds.
	 */
	boolean isRecording = false;
	long lastTime = 0;
	private int sensitivity = 150;

	private void startRecording() {
		isRecording = true;
		recordingThread = new AudioRecordingThread(fileName, new AudioRecordingHandler() {
			@Override
			public void onFftDataCapture(final byte[] bytes) {
				if (!isRecording) {
					return;
				}
				// Loudness is the mean of the squared byte values in decibels. The sum is divided
				// as a long, so fractions drop before the log: 100 bytes of value 10 give mean 100
				// and volume 20.
				long v = 0;
				for (int i = 0; i < bytes.length; i++) {
					v += bytes[i] * bytes[i];
				}
				double mean = v / bytes.length;
				double volume = 10 * Math.log10(mean);

				// Views may only be touched on the UI thread, so drawing is posted there. mActivity
				// stays set after the fragment detaches, when getActivity() returns null.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						// 显示音频
						if (null != visualizerView) {
							visualizerView.updateVisualizerFFT(bytes);
						}
					}
				});
				// 自定义灵敏度
				long currentTime = System.currentTimeMillis();
				// Frames closer than sensitivity ms to the last sent one are still drawn but not
				// sent; with the default 150 that is at most one write per 150 ms.
				if (Math.abs(lastTime - currentTime) < sensitivity) {
					return;
				}
				lastTime = currentTime;

				Log.e("mean：", "mean=" + volume);
				// 最大音量为38
				volume = volume < 0 ? 0 : volume;
				volume = volume / 38;
				volume = volume > 1 ? 1 : volume;
				// The write is skipped once the fragment is detached, for a host that is not
				// MainActivity, or when no colors remain; colorPosition indexes the filtered list.
				if (getActivity() == null || getActivity().isFinishing()
						|| !(getActivity() instanceof MainActivity) || colorList.isEmpty()) {
					return;
				}
				((MainActivity) getActivity()).writeDefault(colorList.get(colorPosition),
						colorList.get(colorPosition).getType(), volume);
			}

			@Override
			public void onRecordSaveError() {

			}

			@Override
			public void onRecordSuccess() {

			}

			@Override
			public void onRecordingError() {

			}
		});
		recordingThread.start();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Removes the dialog's title bar; this happens here, before the fragment's view is placed
		// in the dialog.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		mActivity = getActivity();
		getData();

		// 使用view,即布局实例化
		View view = LayoutInflater.from(mActivity).inflate(R.layout.window_record, null);
		viewColor = (Spinner) view.findViewById(R.id.view_color);
		cbColor = (CustomButton) view.findViewById(R.id.cb_color);
		sbSensitivity = (SeekBar) view.findViewById(R.id.seekbar);
		visualizerView = (VisualizerView) view.findViewById(R.id.visualizerView);
		sbSensitivity.setOnSeekBarChangeListener(this);

		final ColorAdapter adapter = new ColorAdapter(mActivity, colorList);
		viewColor.setAdapter(adapter);
		viewColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Log.e("onItemSelected", "onItemSelected:  " + position);
				if (colorList.size() < position) {
					return;
				}
				colorPosition = position;
				selectPosition = colorPosition;
				cbColor.setParams(colorList.get(position).getColorList(), colorList.get(position).getType(), "");
				cbColor.invalidate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// selectPosition is static, so the choice outlives this dialog. It resets to 0 when it no
		// longer fits the list.
		if (colorList != null && colorList.size() > 1) {
			selectPosition = selectPosition >= colorList.size() ? 0 : selectPosition;
			colorPosition = selectPosition;
			viewColor.setSelection(colorPosition);
		}
		llContent = (LinearLayout) view.findViewById(R.id.ll_content);

		// 检测权限
		PackageManager pm = getActivity().getPackageManager();

		// Without RECORD_AUDIO the dialog dismisses itself and no recording thread is started,
		// though the view is still returned.
		boolean permission = (PackageManager.PERMISSION_GRANTED == pm.checkPermission("android.permission.RECORD_AUDIO",
				getActivity().getPackageName()));
		if (!permission) {
			Toast.makeText(getActivity(), "请打开麦克风", Toast.LENGTH_SHORT).show();
			dismiss();
		} else {
			createRecording();
			startRecording();
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		BluetoothTool.clearWrite();
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).writeDefault();
		}
		super.onDestroyView();
	}

	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// The value is read only when the user releases the bar. Higher progress shortens the gap:
		// progress 100 gives 50 ms, so the device is updated more often.
		sensitivity = 150 -seekBar.getProgress();
		Log.e("灵敏度", ">> 灵敏度 "+ sensitivity);
	}

	public void dismiss() {
		super.dismiss();
	}
}
