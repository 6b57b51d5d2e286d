/*
 * Drives an LED controller over Bluetooth from a 5×3 grid of color presets. The grid is filled
 * from one of four per-channel preset lists, chosen by mCurrentChannel, which is saved with
 * SPUtils. Tapping a button, releasing a speed, light or flash slider, toggling power, or shaking
 * the phone each sends the chosen preset through BluetoothTool.writeBleNoRsp with the one shared
 * FFF1Param. A long press opens that channel's edit activity, and the result comes back in
 * onActivityResult, where it is stored with ColorUtil and redrawn. Connection state arrives from
 * the Otto bus and the dialog fragments, and it toggles the bottom controls and the title.
 */
package com.allanix.bledim;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allanix.bledim.bluetooth.BleMultiDialogFragment;
import com.allanix.bledim.bluetooth.BleSignDialogFragment;
import com.allanix.bledim.bluetooth.BluetoothCallback;
import com.allanix.bledim.bluetooth.BluetoothTool;
import com.allanix.bledim.bluetooth.FFF1Param;
import com.allanix.bledim.color.ChannelSelectFragment;
import com.allanix.bledim.color.ColorEntity;
import com.allanix.bledim.color.ColorUtil;
import com.allanix.bledim.color.channel1.EditColor1Activity;
import com.allanix.bledim.color.channel2.EditColor2Activity;
import com.allanix.bledim.color.channel3.EditColorActivity;
import com.allanix.bledim.color.channel4.EditColorC4Activity;
import com.allanix.bledim.music.MusicDialogFragment;
import com.allanix.bledim.music.MusicOptionPPW;
import com.allanix.bledim.music.RecordDialogFragment;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MainActivity extends FragmentActivity implements
        ChannelSelectFragment.ChannelChangeListener, SeekBar.OnSeekBarChangeListener, SensorEventListener {

    /**
     * One command-parameter object reused for every write. Its channel, button number and on/off
     * flag are changed in place before each send, so every path that writes sees the latest
     * values.
     */
    private FFF1Param param;
    private FragmentManager mManager;
    private BleSignDialogFragment bleSignDialogFragment;
    private ImageView imgChannel, btnBle, imgRock;
    private RelativeLayout rlBottom;
    /**
     * Lists 1 to 4 are loaded lazily by initButton the first time their channel is shown, then
     * kept for the activity's life. mColorListCurrent points at one of them, so slider and edit
     * changes made through it change the cached channel list directly.
     */
    private List<ColorEntity> mColorList1, mColorList2, mColorList3, mColorList4, mColorListCurrent;
    // default channel is C3
    private int mCurrentChannel = 3;
    private TextView tvTitle;
    /**
     * Grid buttons in row-major order, so index 0 is mybtn_10 and index 14 is mybtn_52. The list
     * is filled only on the first initButton call and reused after that, so click listeners are
     * attached once.
     */
    private List<CustomButton> btnList;
    private BleMultiDialogFragment bleMultiDialogFragment;
    /**
     * Zero-based index into both mColorListCurrent and btnList. param.btnNum is always set to this
     * value plus one before a write.
     */
    private int mCurrentBtnPosition = 0;
    private MusicOptionPPW optionPPW;
    private LinearLayout llSpeed;
    /**
     * Request code passed to every edit activity; onActivityResult accepts results only when they
     * carry it.
     */
    public final static int REQUEST_CODE_EDIT = 0x0a;
    public final static String KEY_CHANNEL_NUM = "key_channel_num";
    /**
     * Null whenever no progress dialog is showing; showProgressDialog and dismissProgressDialog
     * both rely on that as their guard.
     */
    private ProgressDialog mProgressDlg;
    private Vibrator vibrator;

    /**
     * Empties BluetoothTool's static search and saved-device lists. Because they are static, this
     * affects every user of them in the process, not just this activity.
     */
    public static void resetBle() {
        BluetoothTool.searchList.clear();
        BluetoothTool.saveList.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws when the feature
        // is requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Registration lets Otto deliver ConnectBleEvent to onReceiverConnectSuccessEvent;
        // onDestroy undoes it.
        BusProvider.getBus().register(this);
        resetBle();
        // The saved channel is read before FFF1Param is built, so the first writes carry the
        // restored channel rather than the field's initial 3.
        getCurrentChannel();
        param = new FFF1Param(mCurrentChannel);
        imgChannel = (ImageView) findViewById(R.id.img_channel);
        rlBottom = (RelativeLayout) findViewById(R.id.bottom_2);
        btnBle = (ImageView) findViewById(R.id.ib_open_bluetooth);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        imgRock = (ImageView) findViewById(R.id.img_rock);
        mManager = getSupportFragmentManager();
        btnList = new ArrayList<CustomButton>();
        // init
        onBleDisconnect();
        initBluetoothConnect();
        initBluetoothDialog();
        getPermission();
        initMusic();
        initChannelSelect();
        initButton();
        initExit();
        initSpeedbar();
        initRock();
    }

    private void getCurrentChannel() {
        // Defaults to 3 on first run. The cast assumes the stored value is an Integer, as
        // saveCurrentChannel writes it.
        mCurrentChannel = (int) SPUtils.get(this, KEY_CHANNEL_NUM, 3);
    }

    private void saveCurrentChannel() {
        // Persisted so the next onCreate opens on the same channel.
        SPUtils.put(this, KEY_CHANNEL_NUM, mCurrentChannel);
    }

    /**
     * Does anything only when BluetoothTool.saveList has entries after createClient. When the last
     * device's type is 2, the single-device dialog is shown instead of a progress dialog. In that
     * case onSuccess's dismissProgressDialog finds mProgressDlg null and does nothing.
     */
    private void initBluetoothConnect() {
        BluetoothTool.createClient(this);
        if (BluetoothTool.saveList != null && BluetoothTool.saveList.size() > 0) {
            // reconnect to the last connected device
            if (BluetoothTool.currentConnect.type == 2) {
                showSignDialogFragment();
            } else {
                showConnectDialog();
            }
            BluetoothTool.connectLastConnect(this, new BluetoothCallback() {

                @Override
                public void onSuccess() {
                    dismissProgressDialog();

                }
            });
        }

    }

    public void onConnectChange() {
        // The isAdded check forwards the change only while the fragment is attached, so a created
        // but hidden fragment is not touched.
        if (bleSignDialogFragment != null && bleSignDialogFragment.isAdded()) {
            bleSignDialogFragment.onConnectChange();

        }
    }

    public void showConnectDialog() {
        // The progress dialog closes itself after 13 seconds even if no connection event arrives.
        // postDelayed on btnBle just borrows that view's UI-thread handler.
        showProgressDialog(R.string.connecting);
        btnBle.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();

            }
        }, 13000);
    }

    public void showScanDialog() {
        // Same timed pattern as showConnectDialog, but scanning closes after 3 seconds.
        showProgressDialog(R.string.scanning);
        btnBle.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog();
            }
        }, 3000);
    }

    public void onBleConnect() {
        // Shown only on connect, because the sliders and power control need a connected device for
        // their writes to do anything.
        rlBottom.setVisibility(View.VISIBLE);
        btnBle.setSelected(true);


    }

    public void onBleDisconnect() {
        rlBottom.setVisibility(View.INVISIBLE);
        btnBle.setSelected(false);
    }

    /**
     * Unlike onConnectChange, this notifies both the single-device and multi-device dialogs, each
     * only if it is attached.
     */
    public void onBleStateChange() {
        if (bleSignDialogFragment != null && bleSignDialogFragment.isAdded()) {
            bleSignDialogFragment.onConnectChange();
        }
        if (bleMultiDialogFragment != null && bleMultiDialogFragment.isAdded()) {
            bleMultiDialogFragment.onConnectChange();
        }
    }

    /**
     * Writes to the layout's tvTitle, not the window title. A String argument resolves to this
     * method rather than Activity's CharSequence version.
     */
    public void setTitle(String name) {
        tvTitle.setText(name);
    }

    /**
     * Runs only on API 23 and above, where permissions are granted at runtime. Four permissions
     * are checked: audio recording, coarse and fine location, and external storage reads. If
     * Android says a rationale should be shown, only a toast appears and that permission is left
     * out of this request. All the rest are requested together with request code 0.
     */
    private void getPermission() {
        List<String> notGrantedPermissions = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.RECORD_AUDIO)) {
                    Toast.makeText(this,
                            getString(R.string.please_get_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed, we can request the permission.
                    notGrantedPermissions
                            .add(Manifest.permission.RECORD_AUDIO);
                }
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    Toast.makeText(this,
                            getString(R.string.please_get_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed, we can request the permission.
                    notGrantedPermissions
                            .add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat
                        .shouldShowRequestPermissionRationale(this,
                                Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Toast.makeText(this,
                            getString(R.string.please_get_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed, we can request the permission.
                    notGrantedPermissions
                            .add(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    Toast.makeText(this,
                            getString(R.string.please_get_permission),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // No explanation needed, we can request the permission.
                    notGrantedPermissions
                            .add(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            }
            // If everything is already granted, or every missing permission went to the rationale
            // toast, no request dialog is opened.
            if (notGrantedPermissions.size() < 1) {
                return;
            }

            String[] permissions = notGrantedPermissions
                    .toArray(new String[notGrantedPermissions.size()]);
            ActivityCompat.requestPermissions(this, permissions, 0);
        }
    }

    /**
     * Fetches the sensor and vibrator services before any startSensor call can need them. Tapping
     * img_rock then flips shake mode, and isRock records which state is active.
     */
    private void initRock() {
        final View view = findViewById(R.id.img_rock);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isRock) {
                    stopSensor();
                } else {
                    startSensor();
                }
            }
        });
    }

    /**
     * Hides the speed row when the preset has exactly one color; an empty or null list keeps it
     * visible. Calling setProgress in code triggers only onProgressChanged with fromUser false,
     * which is empty, so filling the sliders never sends anything.
     */
    private void setSeekBar(ColorEntity entity) {
        if (entity.getColorList() != null && entity.getColorList().size() == 1) {
            llSpeed.setVisibility(View.GONE);
        } else {
            llSpeed.setVisibility(View.VISIBLE);
        }
        // Speed is stored in entity units, and calculateSlider turns it into a bar position;
        // onStopTrackingTouch uses calculateSpeed for the other direction.
        int slider = ColorEntity.calculateSlider(entity.speed);
        Log.e("slider", "slider:" + slider);
        skSpeed.setProgress(slider);
        skLight.setProgress(entity.light);
        skFlash.setProgress(entity.flash);

    }

    /**
     * Package-private and assigned only in initSpeedbar, so setSeekBar must not run before that.
     */
    SeekBar skSpeed, skLight, skFlash;

    private void initSpeedbar() {
        skSpeed = (SeekBar) findViewById(R.id.sb_speed);
        skLight = (SeekBar) findViewById(R.id.sb_light);
        skFlash = (SeekBar) findViewById(R.id.sb_flash);
        llSpeed = (LinearLayout) findViewById(R.id.ll_speed);
        // All three bars share this activity as their listener; onStopTrackingTouch tells them
        // apart by view id.
        skSpeed.setOnSeekBarChangeListener(this);
        skLight.setOnSeekBarChangeListener(this);
        skFlash.setOnSeekBarChangeListener(this);
    }

    /**
     * Left empty so values are applied only when the finger lifts, which makes one drag cause one
     * write instead of one per step.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Changes the in-memory preset only. Slider values are not saved through ColorUtil here,
        // unlike edits in onActivityResult.
        ColorEntity tempEntity = mColorListCurrent.get(mCurrentBtnPosition);
        switch (seekBar.getId()) {
            case R.id.sb_speed:
                tempEntity.speed = ColorEntity.calculateSpeed(seekBar
                        .getProgress());
                Log.e("onStopTrackingTouch", " entity.speed=" + tempEntity.speed);
                writeDefault();
                break;

            case R.id.sb_light:
                tempEntity.light = seekBar.getProgress();
                writeDefault();
                break;
            case R.id.sb_flash:
                tempEntity.flash = seekBar.getProgress();
                writeDefault();
                break;

            default:
                break;
        }
    }

    private void initExit() {
        final View onff = findViewById(R.id.ib_exit);
        // The icon starts selected regardless of param.onff. After each tap it shows whether onff
        // is 1.
        onff.setSelected(true);
        onff.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flips between 0 and 1, then resends the current preset so the device gets the
                // new on/off flag with it.
                param.onff = param.onff == 0 ? 1 : 0;
                onff.setSelected(param.onff == 1);
                writeDefault();
            }
        });
    }

    /**
     * Walks all 15 buttons and selects only the one matching the given position. row is 1-based (1
     * to 5) and col is 0-based (0 to 2), the same convention as getMyButton's ids.
     */
    private void selectedButton(int row, int col) {
        for (int i = 1; i <= 5; i++) {
            for (int j = 0; j < 3; j++) {
                CustomButton btn = getMyButton(i, j);
                if (i == row && j == col) {
                    btn.selected();
                } else {
                    btn.unselected();
                }
            }
        }
    }

    private void showSignDialogFragment() {
        // One fragment instance is created lazily and shown again on each later call.
        if (bleSignDialogFragment == null) {
            bleSignDialogFragment = BleSignDialogFragment.createFragment();
        }
        bleSignDialogFragment.show(mManager,
                bleSignDialogFragment.getClass().getSimpleName());
    }

    private void initBluetoothDialog() {
        btnBle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSignDialogFragment();
            }
        });
        ImageView ivMultiConnect = (ImageView) findViewById(R.id.iv_bluetooth_multi);
        // Opens the multi-device dialog, kept as a single lazily created instance just like the
        // single-device one.
        ivMultiConnect.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bleMultiDialogFragment == null) {
                    bleMultiDialogFragment = BleMultiDialogFragment.createFragment();
                }
                bleMultiDialogFragment.show(mManager,
                        bleMultiDialogFragment.getClass().getSimpleName());
            }

        });
    }

    private void resetColorList(List<ColorEntity> colorList) {
        for (ColorEntity entity : colorList) {
            // Each freshly loaded list goes through ColorEntity.reset before first use.
            entity.reset();
        }
    }

    /**
     * Picks the current channel's list, loading and resetting it on first use, and sets the
     * channel icon. A channel outside 1 to 4 leaves mColorListCurrent and the icon unchanged. It
     * then binds the 15 buttons, padding the list so it holds at least 15 entries when the loop
     * ends.
     */
    private void initButton() {
        switch (mCurrentChannel) {
            case 1:
                if (mColorList1 == null) {
                    mColorList1 = ColorUtil.getColorC1(this);
                    resetColorList(mColorList1);
                }
                mColorListCurrent = mColorList1;
                imgChannel.setImageResource(R.drawable.ic_channel_1);
                break;
            case 2:
                if (mColorList2 == null) {
                    mColorList2 = ColorUtil.getColorC2(this);
                    resetColorList(mColorList2);
                }
                mColorListCurrent = mColorList2;
                imgChannel.setImageResource(R.drawable.ic_channel_c2);
                break;
            case 3:
                if (mColorList3 == null) {
                    mColorList3 = ColorUtil.getColorC3(this);
                    resetColorList(mColorList3);
                }
                mColorListCurrent = mColorList3;
                imgChannel.setImageResource(R.drawable.ic_channel_c3);
                break;
            case 4:
                if (mColorList4 == null) {
                    mColorList4 = ColorUtil.getColorC4(this);
                    resetColorList(mColorList4);
                }
                mColorListCurrent = mColorList4;
                imgChannel.setImageResource(R.drawable.ic_channel_4);
                break;
            default:
                break;
        }
        // 1-based count of buttons visited. For example, i = 2 and j = 1 gives btnIndex 5, which
        // is list index 4, label "5" and button mybtn_21.
        int btnIndex = 0;
        for (int i = 1; i <= 5; i++) {
            for (int j = 0; j < 3; j++) {
                btnIndex++;
                CustomButton btn;
                // True only on the first call, while btnList is still growing. Later calls, such
                // as after a channel change, reuse the existing buttons and their listeners.
                if (btnList.size() < btnIndex) {
                    btn = getMyButton(i, j);
                    // Final copies for the listener. The listener reads mColorListCurrent when
                    // clicked, so it always uses whichever channel is current at that moment.
                    final int row = i, col = j, index = btnIndex - 1;
                    btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            selectedButton(row, col);
                            mCurrentBtnPosition = index;
                            // Set here as well as in writeDefault, so param shows the chosen
                            // button even when the preset is empty and nothing gets sent.
                            param.btnNum = index + 1;
                            ColorEntity entity = mColorListCurrent
                                    .get(mCurrentBtnPosition);
                            setSeekBar(entity);
                            writeDefault();
                        }
                    });
                    setBtnLongClick(btn, btnIndex - 1, i, j);
                    btnList.add(btn);
                } else {
                    btn = btnList.get(btnIndex - 1);
                }
                // Only presets whose type is not ColorType_None get a visible number.
                if (mColorListCurrent.size() > btnIndex - 1) {
                    String number = "";
                    // type -1 marks an empty button without a number
                    if (mColorListCurrent.get(btnIndex - 1).getType() != CommonDef.ColorType_None) {
                        number = btnIndex + "";
                    }
                    btn.setParams(
                            mColorListCurrent.get(btnIndex - 1).getColorList(),
                            mColorListCurrent.get(btnIndex - 1).getType(),
                            number);
                } else {
                    // Adds an empty placeholder for this slot, so later get(position) calls for
                    // any of the 15 buttons find an entry.
                    ColorEntity defaultColor = new ColorEntity(
                            new ArrayList<Integer>(), CommonDef.ColorType_None);
                    mColorListCurrent.add(defaultColor);
                    btn.setParams(defaultColor.getColorList(),
                            CommonDef.ColorType_None, "");
                }

            }
        }
    }

    /**
     * Sends the colors of the current button to the device.
     */
    public void writeDefault() {
        writeDefault(mCurrentBtnPosition);
    }

    /**
     * Sends only when the entity has at least one color, so tapping an empty button sends nothing.
     * Setting btnNum here also covers the shake path, which skips the click handler.
     */
    private void writeDefault(int position) {
        if (mColorListCurrent.size() >= position
                && mColorListCurrent.get(position).getColorList() != null
                && mColorListCurrent.get(position).getColorList().size() >= 1) {
            Log.e("writeDefault", "writeDefault:" + position);
            ColorEntity entity = mColorListCurrent.get(position);
            param.btnNum = position + 1;
            BluetoothTool.writeBleNoRsp(entity, param, entity.light,
                    entity.flash, entity.speed, mCurrentChannel);
        }
    }

    public void writeDefault(ColorEntity entity, int type, double db) {
        // db is scaled by 255, so db from 0 to 1 maps to 0 to 255. For example, 0.5 gives 127,
        // which lands in the 80 to 149 band and gives strobe 30. Any vbool over 255 reaches the
        // last else and gets strobe 0, and negative values get 5.
        int vbool = (int) (db * 255);
        // map the volume level to a flash value
        int strobe = 40;
        if (vbool < 40) {
            strobe = 5;
        } else if (vbool >= 40 && vbool < 80) {
            strobe = 7;
        } else if (vbool >= 80 && vbool < 150) {
            strobe = 30;
        } else if (vbool >= 150 && vbool < 200) {
            strobe = 35;
        } else if (vbool >= 200 && vbool < 230) {
            strobe = 40;
        } else if (vbool >= 230 && vbool <= 255) {
            strobe = 48;
        } else {
            strobe = 0;
        }
        Log.e("\u5199\u5165\u97f3\u91cf\uff1a", "light=" + vbool + "   flash="
                + strobe);
        // Unlike writeDefault(int), the measured level is sent as brightness, speed is fixed at 0,
        // and no channel argument is passed.
        BluetoothTool.writeBleNoRsp(entity, param, vbool, strobe, 0);
    }

    public void writeMusic(ColorEntity entity, double db,
                           boolean isFilterMainColor) {
        // Same volume-to-strobe table as the three-argument writeDefault, but it also passes
        // isFilterMainColor through. Values above 255 keep the starting strobe of 0. For example,
        // db 0.9 gives 229, which is in the 200 to 229 band, so strobe is 40.
        int vbool = (int) (db * 255);
        // firstTime records the moment of the first music write and is never cleared by the code
        // shown here.
        if (firstTime == 0) {
            firstTime = System.currentTimeMillis();
        }
        // map the volume level to a flash value
        int strobe = 0;
        if (vbool < 40) {
            strobe = 5;
        } else if (vbool >= 40 && vbool < 80) {
            strobe = 7;
        } else if (vbool >= 80 && vbool < 150) {
            strobe = 30;
        } else if (vbool >= 150 && vbool < 200) {
            strobe = 35;
        } else if (vbool >= 200 && vbool < 230) {
            strobe = 40;
        } else if (vbool >= 230 && vbool <= 255) {
            strobe = 48;

        }
        Log.e("writeMusic\uff1a", "\u4eae\u5ea6\u503c=" + vbool + "  flash\uff1a" + strobe);
        BluetoothTool.writeBleNoRsp(entity, param, vbool, strobe, 0,
                isFilterMainColor);
    }

    public String getTime() {
        // "SS" prints milliseconds padded to at least two digits. A new SimpleDateFormat is made
        // on each call, since that class is not thread-safe to share.
        long now = System.currentTimeMillis();
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss:SS");
        return format.format(new Date(now));
    }

    /**
     * A long press sets the current position, records the button's type in AppManager, and opens
     * the edit activity for the current channel. An unknown channel falls back to
     * EditColorActivity. Colors and type are bundled only when the position is inside the list;
     * otherwise the extras are empty.
     */
    private void setBtnLongClick(final CustomButton btn,
                                 final int btnPosition, final int row, final int col) {
        btn.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mCurrentBtnPosition = btnPosition;
                Toast.makeText(MainActivity.this, "long click",
                        Toast.LENGTH_LONG).show();
                AppManager.setColorType(btn.getType());
                Intent intent = new Intent(MainActivity.this,
                        EditColorActivity.class);
                switch (mCurrentChannel) {
                    case 1:
                        intent = new Intent(MainActivity.this,
                                EditColor1Activity.class);
                        break;
                    case 2:
                        intent = new Intent(MainActivity.this,
                                EditColor2Activity.class);
                        break;
                    case 3:
                        intent = new Intent(MainActivity.this,
                                EditColorActivity.class);
                        break;
                    case 4:
                        intent = new Intent(MainActivity.this,
                                EditColorC4Activity.class);
                        break;
                    default:
                        break;
                }
                Bundle bundle = new Bundle();
                if (mCurrentBtnPosition < mColorListCurrent.size()) {
                    bundle.putIntegerArrayList(
                            "color_list",
                            (mColorListCurrent.get(mCurrentBtnPosition)
                                    .getColorList()));
                    bundle.putInt(
                            "color_type",
                            (mColorListCurrent.get(mCurrentBtnPosition).getType()));
                }
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_EDIT);
                selectedButton(row, col);
                // Returning false leaves the long press unconsumed, so Android also delivers the
                // normal click when the finger lifts. That runs the tap handler, which selects the
                // button and writes it too.
                return false;
            }
        });
    }

    private void initChannelSelect() {
        imgChannel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shake mode is stopped first, so random shake writes don't continue while the
                // channel is being changed. The choice comes back through onChannelChange.
                stopSensor();
                ChannelSelectFragment fragment = ChannelSelectFragment.createFragment(mCurrentChannel);
                fragment.show(mManager, fragment.getClass().getSimpleName());
            }
        });
    }

    private void initMusic() {
        final ImageView imgMusic = (ImageView) findViewById(R.id.img_music);
        // Both popup options hand mColorListCurrent to their dialog fragment, so music and
        // recording modes use the current channel's presets.
        optionPPW = new MusicOptionPPW(this, new MusicOptionPPW.MusicOptionPPWListener() {

            @Override
            public void onMusicSelect() {
                MusicDialogFragment fragment = MusicDialogFragment.createFragment(mColorListCurrent);
                fragment.show(mManager, fragment.getClass().getSimpleName());
            }

            @Override
            public void onRecordSelect() {
                RecordDialogFragment fragment = RecordDialogFragment.createFragment(mColorListCurrent);
                fragment.show(mManager, fragment.getClass().getSimpleName());
            }
        });
        imgMusic.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                stopSensor();

                int[] location = new int[2];

                int height = imgMusic.getHeight();
                // The popup's top-left corner goes at the icon's screen x and 200 pixels above its
                // top edge. The measured height is only logged.
                imgMusic.getLocationOnScreen(location);
                Log.e("sdsss", "\u4f4d\u7f6e\uff1a" + location[0] + "   " + location[1] + "  "
                        + height);
                optionPPW.showAtLocation(v, Gravity.NO_GRAVITY, location[0],
                        location[1] - 200);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the accelerometer so it stays off while the activity is in the background.
        // onResume does not restart it, so the user must tap img_rock again.
        stopSensor();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Null until initRock runs; stopSensor and startSensor check for null before using it.
     */
    SensorManager sensorManager = null;

    private boolean isRock = false;
    /**
     * Public and set only by writeMusic.
     */
    public long firstTime = 0l;

    /**
     * Safe to call when shake mode is already off: unregisterListener with no active registration
     * does nothing. It also resets the icon state.
     */
    public void stopSensor() {
        isRock = false;
        imgRock.setSelected(false);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void startSensor() {
        isRock = true;
        imgRock.setSelected(true);

        if (sensorManager != null) {
            // Uses the normal sensor rate, which is enough to catch the large acceleration spikes
            // checked in onSensorChanged.
            sensorManager.registerListener(this,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Builds a resource name from row and col, so row 3, col 1 becomes mybtn_31. The package name
     * written into the call must match the app's resource package; if the id is not found,
     * getIdentifier returns 0 and findViewById returns null.
     */
    private CustomButton getMyButton(int row, int col) {
        return (CustomButton) findViewById(getResources().getIdentifier(

                "mybtn_" + row + col, "id", "com.allanix.bledim"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only edit results that carry RESULT_OK are handled. Other results fall straight through
        // to super.
        if (requestCode == REQUEST_CODE_EDIT && resultCode == Activity.RESULT_OK) {
            ArrayList<Integer> colorList = data.getIntegerArrayListExtra("color_list");
            Log.e("colorList", "colorList   " + colorList.size());
            // A result without a type defaults to ColorType_Rectangle.
            int mode = data.getIntExtra("color_type", CommonDef.ColorType_Rectangle);
            Log.e("onActivityResult", "type=" + mode);
            ColorEntity tempEntity = mColorListCurrent.get(mCurrentBtnPosition);
            // Must be checked before setColorList replaces the list. A preset that was empty
            // before the edit then gets reset to ColorEntity's defaults, while an existing preset
            // keeps its speed, light and flash.
            boolean wasEmpty = tempEntity.getColorList().size() < 1;
            tempEntity.setType(mode);
            tempEntity.setColorList(colorList);
            if (wasEmpty) {
                tempEntity.reset();
            }
            mColorListCurrent.set(mCurrentBtnPosition, tempEntity);
            // Saves the whole current list under the current channel, so edits survive a restart.
            // Slider changes are saved too, as part of this list.
            ColorUtil.saveColorList(this, mColorListCurrent, mCurrentChannel);
            // Keeps the label rule from initButton: only non-None presets show their 1-based
            // number.
            if (mode != CommonDef.ColorType_None) {
                btnList.get(mCurrentBtnPosition).setParams(colorList, mode, "" + (mCurrentBtnPosition + 1));
                btnList.get(mCurrentBtnPosition).invalidate();
            } else {
                btnList.get(mCurrentBtnPosition).setParams(colorList, mode, "");
                btnList.get(mCurrentBtnPosition).invalidate();
            }
            setSeekBar(tempEntity);

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Does nothing when the chosen channel is already active. Otherwise it saves the channel,
     * updates param, and rebinds the grid. mCurrentBtnPosition is not reset, so the same index
     * stays selected in the new channel's list.
     */
    @Override
    public void onChannelChange(int which) {
        if (which == mCurrentChannel) {
            return;
        } else {
            mCurrentChannel = which;
            saveCurrentChannel();
            param.colorChannel = mCurrentChannel;
            initButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().unregister(this);

    }

    /**
     * Otto calls this on whichever thread posted the event. It closes any progress dialog, shows
     * the controls, and puts the device name in the title.
     */
    @Subscribe
    public void onReceiverConnectSuccessEvent(ConnectBleEvent event) {
        Log.e("ConnectBleEvent", " >> onReceiverConnectSuccessEvent");
        dismissProgressDialog();
        onBleConnect();
        setTitle(event.getBleName());
    }

    /**
     * Time of the last handled shake, used to ignore repeated shakes within one second.
     */
    long lastSensorTime = 0l;

    /**
     * A shake counts when any axis passes 17 m/s²; gravity alone is about 9.8. Shakes less than
     * 1000 ms after the last accepted one are ignored. lastSensorTime updates only on accepted
     * shakes, so a long shake triggers about once per second.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        // values[0], values[1], values[2]: acceleration on the X, Y and Z axes
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            if ((Math.abs(values[0]) > 17 || Math.abs(values[1]) > 17 || Math
                    .abs(values[2]) > 17)) {
                long now = System.currentTimeMillis();
                if (now - lastSensorTime < 1000) {
                    return;
                }
                lastSensorTime = System.currentTimeMillis();
                // A 500 ms vibration confirms the shake before the random button is picked.
                vibrator.vibrate(500);
                // pick a random button
                Random random = new Random();
                // nextInt(15) gives 0..14, so index is always 1..15. For example, index 8 gives
                // row (7)/3 = 2 and col 7%3 = 1, so button mybtn_31 is selected and list position
                // 7 is sent.
                int index = random.nextInt(15) + 1;
                int row = (index - 1) / 3;
                int col = (index - 1) % 3;
                // row + 1 because selectedButton takes 1-based rows, while the division above
                // gives 0 to 4.
                selectedButton(row + 1, col);
                mCurrentBtnPosition = index - 1;
                Log.e("Random", "Random:" + index + " row:" + row + " col:"
                        + col);
                // Goes through writeDefault(int) directly, so an empty random preset selects its
                // button but sends nothing.
                writeDefault(index - 1);
            }
        }

    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * If a dialog is already open, it stays with its original message, and no second dialog is
     * stacked. The fourth argument of ProgressDialog.show makes it indeterminate.
     */
    public void showProgressDialog(int resId) {
        if (mProgressDlg == null) {
            mProgressDlg = ProgressDialog.show(this, null, getString(resId),
                    false);
        }
    }

    public void dismissProgressDialog() {
        if (mProgressDlg != null) {
            mProgressDlg.dismiss();
            // Clearing the field lets the next showProgressDialog create a new dialog, and makes
            // repeated dismiss calls harmless.
            mProgressDlg = null;
        }
    }

    /**
     * Has the public, single-View-argument form that layout onClick attributes require. Each of
     * the two text views opens PdfActivity with a file name and uses its own text as the title.
     * Any other view id is ignored.
     */
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.tv_privacy:
                Intent privacyIntent = new Intent(this, PdfActivity.class);
                privacyIntent.putExtra("fileName", "rgb.pdf");
                privacyIntent.putExtra("title", ((TextView) v).getText().toString());
                startActivity(privacyIntent);
                break;
            case R.id.tv_user_protocol:
                Intent intent = new Intent(this, PdfActivity.class);
                intent.putExtra("fileName", "rgbg.pdf");
                intent.putExtra("title", ((TextView) v).getText().toString());
                startActivity(intent);
                break;
        }
    }
}
