/*
 * Central static helper that owns one BluetoothClient, finds devices whose names contain BLEDIM,
 * connects either one device or every member of a group, and sends color commands to all connected
 * targets. createClient must run first: it builds the client, loads the persisted saveList and
 * currentConnect, and sets mContext, which the shared status listener later casts to MainActivity.
 * A successful connect moves a device from searchList into saveList and registers listener, and
 * connectSign or connectGroup records the choice in currentConnect. getConnectMacList turns that
 * record into the target MACs for every write. writeBleNoRsp packs a ColorEntity into color
 * payloads on FFF2, FFF3 and FFF4 plus a header on FFF1, and listener calls reconnect whenever a
 * tracked device reports a status other than 2 or 16.
 */
package com.allanix.bledim.bluetooth;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.allanix.bledim.BusProvider;
import com.allanix.bledim.CommonDef;
import com.allanix.bledim.ConnectBleEvent;
import com.allanix.bledim.MainActivity;
import com.allanix.bledim.R;
import com.allanix.bledim.SPUtils;
import com.allanix.bledim.color.ColorEntity;
import com.allanix.bledim.color.ColorUtil;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * All members are static, so every screen shares the same client, device lists, connection record
 * and last write parameters.
 */
public class BluetoothTool {

    /**
     * Package-private and set only by createClient; any call before createClient dereferences
     * null.
     */
    static BluetoothClient mClient;

    /**
     * Used as the duration argument of searchBluetoothLeDevice in search.
     */
    public static final int TIME_OUT = 3000;

    private static final String FILE_NAME_SAVE = "bluetooth";

    private static final String FILE_NAME_GROUP = "bluetooth_group";

    /**
     * Devices found by the latest search that are not saved, not connected and not part of the
     * current connection; cleared at the start of each search and when a listed device connects.
     */
    public static List<BluetoothEntity> searchList = new ArrayList<>();

    /**
     * Devices that have connected at least once, persisted under FILE_NAME_SAVE; connect appends
     * new devices here and saves the whole list.
     */
    public static List<BluetoothEntity> saveList = new ArrayList<>();

    /**
     * Records whether the last connection was a single device (type 1, bluetoothEntity set) or a
     * group (type 2, bluetoothGroup set); getConnectMacList and every write read it.
     */
    public static CurrentConnect currentConnect;

    /**
     * search keeps a device only if its upper-cased name contains this text, so matching ignores
     * the device's letter case.
     */
    public static final String BLUETOOL_NAME = "BLEDIM";

    /**
     * Service holding the four characteristics that the writeFxNoRsp methods target, one
     * characteristic each.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0003CBBB-0000-1000-8000-00805F9BFFF0");
    public static final UUID UUID_FFF1 = UUID.fromString("0003CBBB-0000-1000-8000-00805F9BFFF1");
    public static final UUID UUID_FFF2 = UUID.fromString("0003CBBB-0000-1000-8000-00805F9BFFF2");
    public static final UUID UUID_FFF3 = UUID.fromString("0003CBBB-0000-1000-8000-00805F9BFFF3");
    public static final UUID UUID_FFF4 = UUID.fromString("0003CBBB-0000-1000-8000-00805F9BFFF4");

    /**
     * new Handler() binds to the Looper of the thread that first initializes this class, so that
     * thread must have a Looper; used for the delayed repeat in writeBleNoRsp.
     */
    private static Handler mHandler = new Handler();

    /**
     * Last FFF1Param passed to the 6-argument writeBleNoRsp; writeSignColor reuses it and
     * overrides only its colorChannel.
     */
    private static FFF1Param lastParam;

    /**
     * The context is kept in mContext and later cast to MainActivity by the status listener, so it
     * must be the MainActivity. Saved devices come back with their connect flag cleared (see
     * getSaveBle). The channel count defaults to 3 when none is stored.
     */
    public static void createClient(Context context) {
        mClient = new BluetoothClient(context);
        mClient.openBluetooth();
        saveList.addAll(getSaveBle(context));
        searchList.clear();
        currentConnect = CurrentConnect.create(context);
        mReconnectHandler = new Handler();
        mContext=context;
        lastParam = new FFF1Param((int) SPUtils.get(context, "key_channel_num", 3));
    }

    /**
     * Created in createClient and used for the 1000 ms delays in connectLastConnect and reconnect.
     */
    private static Handler mReconnectHandler;
    /**
     * Set in createClient and cast to MainActivity by listener, since the listener has no context
     * of its own.
     */
    private static Context mContext;
    /**
     * Waits 1000 ms, reloads the stored connection record and reconnects its single device or
     * group, setting the activity title first. The passed callback, a toast and a ConnectBleEvent
     * run only on success; the wrappers do not override onFailure, so callback gets no failure
     * notice. If the record is neither a usable type 1 nor type 2, nothing happens.
     */
    public static void connectLastConnect(final MainActivity activity, final BluetoothCallback callback) {
        mReconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                currentConnect = CurrentConnect.create(activity);
                if (currentConnect.type == 1 && currentConnect.bluetoothEntity != null) {
                    activity.setTitle(currentConnect.bluetoothEntity.getBluetoothName());
                    connectSign(activity, currentConnect.bluetoothEntity, new BluetoothCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                            Toast.makeText(activity, activity.getString(R.string.bluetooth_connection_success), Toast.LENGTH_SHORT).show();
                            BusProvider.getBus().post(new ConnectBleEvent(currentConnect.bluetoothEntity.getBluetoothName()));
                        }
                    });
                } else if (currentConnect.type == 2 && currentConnect.bluetoothGroup != null) {
                    activity.setTitle(currentConnect.bluetoothGroup.getBluetoothName());
                    connectGroup(activity, currentConnect.bluetoothGroup, new BluetoothCallback() {
                        @Override
                        public void onSuccess() {
                            callback.onSuccess();
                            Toast.makeText(activity, activity.getString(R.string.bluetooth_connection_success), Toast.LENGTH_SHORT).show();
                            BusProvider.getBus().post(new ConnectBleEvent(currentConnect.bluetoothGroup.getBluetoothName()));
                        }
                    });
                }
            }
        }, 1000);
    }

    /**
     * 连接单个灯泡
     */
    public static void connectSign(final Context context, final BluetoothEntity bles, final BluetoothCallback writeCallback) {

        // On success the record switches to type 1 with this entity, the group is cleared and the
        // record is persisted before writeCallback runs, so listeners see the new state.
        connect(context, bles, new BluetoothCallback() {
            @Override
            public void onSuccess() {


                currentConnect.type = 1;
                currentConnect.bluetoothEntity = bles;
                currentConnect.bluetoothGroup = null;
                currentConnect.save(context);
                writeCallback.onSuccess();
            }

            @Override
            void onFailure() {
                writeCallback.onFailure();
            }
        });
    }

    /**
     * 连接灯泡组
     */
    public static void connectGroup(final Context context, final BluetoothGroup bluetoothGroup, final BluetoothCallback writeCallback) {

        // Starts a connect for every member at once. Each member's success updates MainActivity
        // and checks all members' flags; only the callback that finds every member flagged records
        // type 2, persists it and calls writeCallback.onSuccess. The per-member callback does not
        // override onFailure, so a failing member does not reach writeCallback.
        for (final BluetoothEntity bluetoothEntity : bluetoothGroup.getBleList()) {
            BluetoothTool.connect(context, bluetoothEntity, new BluetoothCallback() {
                @Override
                public void onSuccess() {
                    ((MainActivity) context).onConnectChange();
                    for (BluetoothEntity bles : bluetoothGroup.getBleList()) {
                        if (!bles.isConnect()) {//灯泡没有全部连接上的话等待
                            return;
                        }
                    }
                    BluetoothTool.currentConnect.type = 2;
                    BluetoothTool.currentConnect.bluetoothGroup = bluetoothGroup;
                    BluetoothTool.currentConnect.bluetoothEntity = null;
                    BluetoothTool.currentConnect.save(context);
                    bluetoothGroup.setConnect(true);
                    writeCallback.onSuccess();
                }
            });
        }

    }

    /**
     * Connects the members one at a time: each success or failure moves on to position + 1, and
     * the call returns once position passes the end, so an empty group does nothing. The group is
     * recorded and writeCallback succeeds only when every member's flag is set.
     */
    private static void connectGroupSign(final Context context, final BluetoothGroup bluetoothGroup, final BluetoothCallback writeCallback, final int position) {

        if (position >= bluetoothGroup.getBleList().size()) {
            return;
        }

        Log.e("connectGroupSign ", " >>连接单个蓝牙： position=" + position);
        BluetoothTool.connect(context, bluetoothGroup.getBleList().get(position), new BluetoothCallback() {
            @Override
            public void onSuccess() {
                // The next member is started before this one's completion check, so the chain
                // keeps going even when not all members are connected yet.
                connectGroupSign(context, bluetoothGroup, writeCallback, position + 1);
                ((MainActivity) context).onConnectChange();
                for (BluetoothEntity bles : bluetoothGroup.getBleList()) {
                    if (!bles.isConnect()) {//灯泡没有全部连接上的话等待
                        return;
                    }
                }
                BluetoothTool.currentConnect.type = 2;
                BluetoothTool.currentConnect.bluetoothGroup = bluetoothGroup;
                BluetoothTool.currentConnect.bluetoothEntity = null;
                BluetoothTool.currentConnect.save(context);
                bluetoothGroup.setConnect(true);
                writeCallback.onSuccess();
            }

            @Override
            void onFailure() {
                super.onFailure();
                connectGroupSign(context, bluetoothGroup, writeCallback, position + 1);
            }
        });
    }

    /**
     * Devices are the same when their MAC addresses match; names and flags are ignored. Either
     * argument being null gives false.
     */
    public static boolean isSame(BluetoothEntity target, BluetoothEntity entry) {
        if (target == null || entry == null) {
            return false;
        }

        if (target.getMacAddress().equals(entry.getMacAddress())) {
            return true;
        }
        return false;
    }

    /**
     * Short-circuits when the entity is flagged connected and the client also reports
     * STATE_CONNECTED; in that case onSuccess runs at once, with no search-list or save-list
     * update and no listener registration. A stale flag is cleared and a real connect is started.
     */
    private static void connect(final Context context, final BluetoothEntity bles, final BluetoothCallback writeCallback) {

        if (bles.isConnect()) {
          int status=  mClient.getConnectStatus(bles.getMacAddress());
            if (status == BluetoothProfile.STATE_CONNECTED) {
                writeCallback.onSuccess();
                return;
            } else {
                bles.setConnect(false);
            }
        }
        Log.e("connect", "connecting:" + bles.getMacAddress());
        // Runs when the client reports the result; the MAC is the only key passed, so entities
        // with equal MACs share one physical connection.
        mClient.connect(bles.getMacAddress(), new BleConnectResponse() {
            @Override
            public void onResponse(int code, BleGattProfile data) {
                Log.e("connect", "onResponse "+bles.getMacAddress() + "   code="+code);
                // Only code 0 counts as connected. Any other code ends in writeCallback.onFailure.
                if (code == 0) {
                    Log.e("connect", "connect success:" + bles.getMacAddress());
                    bles.setConnect(true);
                    if (currentConnect != null) {
                        if (currentConnect.type == 1) {//单个灯泡的连接状态
                            BusProvider.getBus().post(new ConnectBleEvent(bles.getBluetoothName()));
                        }
                    }
                } else {
                    writeCallback.onFailure();
                    return;
                }

                // Removes the first search entry with the same MAC; the break right after remove
                // keeps the for-each from continuing over the modified list.
                for (BluetoothEntity saveBles : searchList) {
                    if (isSame(saveBles, bles)) {
                        searchList.remove(saveBles);
                        break;
                    }
                }

                // When a saved entity has this MAC, that stored object gets the listener and the
                // connect flag, so both the caller's entity and the stored copy end up flagged.
                // Otherwise the caller's entity itself is appended and the whole saveList is
                // persisted.
                boolean isSave = false;
                for (BluetoothEntity blesEntity : saveList) {
                    if (isSame(bles, blesEntity)) {
                        connectStatusListener(context, blesEntity);
                        isSave = true;
                        blesEntity.setConnect(true);
                        break;
                    }
                }
                if (!isSave) {
                    connectStatusListener(context, bles);
                    Log.e("connectSuccess", "mac:" + bles.getMacAddress());
                    saveList.add(bles);
                    saveBle(context, saveList);
                }
                writeCallback.onSuccess();
            }
        });
    }

    /**
     * 断开连接blesEntity
     */
    public static void disconnect(BluetoothEntity blesEntity) {
        // The flag and delete marker change on the entity first. The listener is unregistered
        // before disconnect so the resulting status change does not reach listener, which for
        // statuses other than 2 or 16 would reload state and call reconnect.
        blesEntity.setConnect(false);
        blesEntity.setDelete(true);
        mClient.clearRequest(blesEntity.getMacAddress(), 2);
        mClient.unregisterConnectStatusListener(blesEntity.getMacAddress(), listener);
        mClient.disconnect(blesEntity.getMacAddress());
        mClient.refreshCache(blesEntity.getMacAddress());
    }

    /**
     * Clears searchList, then scans; callback.onSuccess runs for each newly added device and again
     * when the scan stops or is cancelled, so callers can refresh a list on every call. Reads
     * currentConnect without a null check, so createClient must have run.
     */
    public static void search(final BluetoothCallback callback) {
        searchList.clear();

        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(TIME_OUT, 1)
                .build();

        BluetoothTool.mClient.search(request, new SearchResponse() {
            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onDeviceFounded(SearchResult device) {

                // Filters in this order: name, already listed, reported connected by the client,
                // already saved, then flagged connected inside the current single or group record.
                // The first match drops the device.
                if (!device.getName().toUpperCase().contains(BLUETOOL_NAME)) {
                    return;
                }

                for (BluetoothEntity blesEntity : searchList) {
                    if (blesEntity.getMacAddress().equals(device.getAddress())) {
                        return;
                    }
                }

                if (isConnect(device.getAddress())) {
                    return;
                }

                for (BluetoothEntity blesEntity : BluetoothTool.saveList) {
                    if (blesEntity.getMacAddress().equals(device.getAddress())) {
                        return;
                    }
                }
                if (currentConnect.type == 1 && currentConnect.bluetoothEntity != null) {//连接的为单个时
                    if (device.getAddress().equals(BluetoothTool.currentConnect.bluetoothEntity.getMacAddress())) {
                        if (BluetoothTool.currentConnect.bluetoothEntity.isConnect()) {
                            return;
                        }
                    }
                } else if (BluetoothTool.currentConnect.type == 2 && currentConnect.bluetoothGroup != null) {//连接的为GROUP时
                    for (BluetoothEntity blesEntity : BluetoothTool.currentConnect.bluetoothGroup.getBleList()) {
                        if (device.getAddress().equals(blesEntity.getMacAddress())) {
                            if (blesEntity.isConnect()) {
                                return;
                            }
                        }
                    }
                }


                // Only MAC and advertised name are kept; new entities start with default flags.
                BluetoothEntity blesEntity = new BluetoothEntity();
                blesEntity.setMacAddress(device.getAddress());

                blesEntity.setBluetoothName(device.getName());
                BluetoothTool.searchList.add(blesEntity);
                Log.e("onDeviceFounded:", "onDeviceFounded:" + device.getAddress());
                callback.onSuccess();
            }

            @Override
            public void onSearchStopped() {
                callback.onSuccess();
            }

            @Override
            public void onSearchCanceled() {
                callback.onSuccess();
            }
        });
    }

    /**
     * Builds the write targets from currentConnect: one MAC for type 1, every member's MAC for
     * type 2 whether or not its flag is set, and an empty list when the record is null, of another
     * type or missing its entity or group.
     */
    public static List<String> getConnectMacList() {
        List<String> list = new ArrayList<>();
        if (currentConnect == null) return list;

        if (currentConnect.type == 1 && currentConnect.bluetoothEntity != null) {//连接的为单个时
            list.add(currentConnect.bluetoothEntity.getMacAddress());
        } else if (currentConnect.type == 2 && currentConnect.bluetoothGroup != null) {//连接的为GROUP时
            for (BluetoothEntity bles : currentConnect.bluetoothGroup.getBleList()) {
                list.add(bles.getMacAddress());
            }
        }
        return list;
    }

    /**
     * Logs each byte as two uppercase hex digits followed by a space; masking with 0xFF keeps
     * negative bytes positive, e.g. {1, -1} logs "01 FF ".
     */
    public static void printHexString(String tag,byte[] b) {

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            stringBuffer.append(hex.toUpperCase());
            stringBuffer.append(" ");
        }
        Log.e(tag, stringBuffer.toString());

    }

    /**
     * Sends value to FFF1 on every target MAC without waiting for a reply; the response handler is
     * empty and writeCallback is not used, so a caller learns nothing about delivery. An empty
     * target list sends nothing. writeF2NoRsp, writeF4NoRsp and writeF3NoRsp work the same on
     * their own characteristic.
     */
    public static void writeF1NoRsp(byte[] value, final BluetoothCallback writeCallback) {
        printHexString("writeF1NoRsp",value);
        for (String macAddress : getConnectMacList()) {
            mClient.writeNoRsp(macAddress, UUID_SERVICE, UUID_FFF1, value, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {//写发送完成回调
                }
            });
        }
    }

    public static void writeF2NoRsp(byte[] value, final BluetoothCallback writeCallback) {
        printHexString("writeF2NoRsp",value);
        for (String macAddress : getConnectMacList()) {
            mClient.writeNoRsp(macAddress, UUID_SERVICE, UUID_FFF2, value, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }

    }

    public static void writeF4NoRsp(byte[] value, final BluetoothCallback writeCallback) {
        printHexString("writeF4NoRsp",value);
        for (String macAddress : getConnectMacList()) {
            mClient.writeNoRsp(macAddress, UUID_SERVICE, UUID_FFF4, value, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }

    }

    public static void writeF3NoRsp(byte[] value, final BluetoothCallback writeCallback) {
        printHexString("writeF3NoRsp",value);
        for (String macAddress : getConnectMacList()) {
            mClient.writeNoRsp(macAddress, UUID_SERVICE, UUID_FFF3, value, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
        }

    }

    /**
     * Calls clearRequest with 2 for every current target, the same call disconnect makes for one
     * device.
     */
    public static void clearWrite() {
        for (String macAddress : getConnectMacList()) {
            mClient.clearRequest(macAddress, 2);
        }
    }

    /**
     * Persists the list through ColorUtil under FILE_NAME_SAVE; saveGroup does the same for groups
     * under FILE_NAME_GROUP, so the two lists are stored separately.
     */
    public static void saveBle(Context context, List<BluetoothEntity> list) {
        ColorUtil.savePageInfo(context, list, FILE_NAME_SAVE);
    }

    public static void saveGroup(Context context, List<BluetoothGroup> list) {
        ColorUtil.savePageInfo(context, list, FILE_NAME_GROUP);
    }

    /**
     * Returns an empty list when nothing is stored. Loaded entities have their connect flags
     * cleared, since a stored flag cannot describe a live connection.
     */
    public static List<BluetoothEntity> getSaveBle(Context context) {
        List<BluetoothEntity> list = (List<BluetoothEntity>) ColorUtil.getObject(context, FILE_NAME_SAVE);
        if (list == null) {
            return new ArrayList<>();
        }


        for (BluetoothEntity blesEntity : list) {
            blesEntity.setConnect(false);
        }

        return list;
    }

    /**
     * Like getSaveBle, but clears the flag of every member and of each group itself.
     */
    public static List<BluetoothGroup> getSaveGroup(Context context) {
        List<BluetoothGroup> list = (List<BluetoothGroup>) ColorUtil.getObject(context, FILE_NAME_GROUP);


        if (list == null) {
            return new ArrayList<>();
        }

        for (BluetoothGroup bluetoothGroup : list) {
            for (BluetoothEntity blesEntity : bluetoothGroup.getBleList()) {
                blesEntity.setConnect(false);
            }
            bluetoothGroup.setConnect(false);
        }

        return list;
    }

    /**
     * Wraps one color in a ColorEntity built with 3, calls reset on it, and writes using that
     * entity's light, flash and speed with the last FFF1Param, changing only its colorChannel.
     */
    public static void writeSignColor(Integer color,int colorChannel) {
        ArrayList<Integer> list = new ArrayList<>();
        list.add(color);
        ColorEntity mColorEntity = new ColorEntity(list, 3);
        mColorEntity.reset();
        lastParam.colorChannel = colorChannel;
        writeBleNoRsp(mColorEntity, lastParam, mColorEntity.light, mColorEntity.flash,mColorEntity.speed);
    }

    /**
     * Same as the 6-argument form with isCallback true, so the color payloads are written along
     * with the FFF1 header.
     */
    public static void writeBleNoRsp(final ColorEntity mColorEntity, final FFF1Param param,int light,int flash,int speed) {
        writeBleNoRsp(mColorEntity, param, light, flash,speed,true);
    }

    /**
     * Sets colorChannel on lastParam, but the test below reads param.colorChannel, so the two
     * agree only when param is lastParam. When that channel is 4 and the only color is
     * Color.WHITE, the same write is sent now and again after 100 ms; otherwise it is sent once.
     */
    public static void writeBleNoRsp(final ColorEntity mColorEntity, final FFF1Param param,int light,int flash, int speed,int colorChannel) {
        lastParam.colorChannel=colorChannel;
        final List<Integer> list = mColorEntity.getColorList();
        if (param.colorChannel == 4 && list.size() == 1 && list.get(0) == Color.WHITE) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    writeBleNoRsp(mColorEntity, param, light, flash,speed,true);
                }
            }, 100);
        }
        writeBleNoRsp(mColorEntity, param, light, flash,speed,true);
    }

    /**
     * Builds a 10-byte FFF1 header and up to three color payloads, then writes them to every
     * current target. With isCallback false only the header goes out. The param becomes lastParam
     * for later writeSignColor calls.
     */
    public static void writeBleNoRsp(ColorEntity mColorEntity, FFF1Param currentFF1Param, int light,int flash,int speed,boolean isCallback) {
        lastParam = currentFF1Param;
        List<Integer> list = mColorEntity.getColorList();
        // Pattern type byte: 0x00 for the rectangle color type, 0x01 for any other; it is sent
        // only when there is more than one color.
        int type = 0x01;
        if (mColorEntity.getType() == CommonDef.ColorType_Rectangle) {
            type = 0x00;
        }

        // A local copy, so the downgrade to 3 below changes the header byte but leaves the stored
        // param unchanged.
        int colorChannel=currentFF1Param.colorChannel;

        // With 4 channels, a multi-color list containing exact Color.WHITE drops to 3 channels. A
        // single gray color (red == green == blue) also drops to 3 unless it is pure white:
        // 0xFF808080 gives 3, 0xFF000000 gives 3, Color.WHITE keeps 4.
        if (list.size() > 1 && colorChannel == 4) {
            boolean hasWhite=false;
            for(Integer color:list){
                if(color==Color.WHITE){
                    hasWhite=true;
                    break;
                }
            }
            if(hasWhite){//当列表里含有白色时,使用3通道
                colorChannel=3;
            }
        }else if(list.size() == 1 && colorChannel == 4){
            int color =list.get(0);
            int blue =Color.blue(color);
            int red =Color.red(color);
            int green =Color.green(color);
            if (blue == red && red == green) {
                if( blue != 0xff){
                    colorChannel=3;
                }
            }
        }

        // Header layout: channel - 1, button number, on/off, type, speed low byte then high byte,
        // light, flash, color count, and 0x01. A single color sends 0x00 as type and the fixed
        // pair 0xbc, 0x02 instead of speed; speed 300 otherwise gives 0x2C, 0x01.
        byte[] data1 = {
                BluetoothTool.int2Byte(colorChannel - 1),
                BluetoothTool.int2Byte(currentFF1Param.btnNum),
                BluetoothTool.int2Byte(currentFF1Param.onff),
                list.size() == 1 ? (byte) 0x00 : (byte) type,
                list.size() == 1 ? (byte) 0xbc : (byte) (speed & 0xFF), list.size() == 1 ? (byte) 0x02 : (byte) ((speed >> 8) & 0xFF),
                BluetoothTool.int2Byte(light),
                BluetoothTool.int2Byte(flash),
                BluetoothTool.int2Byte(list.size()),
                BluetoothTool.int2Byte(0x01)
        };

        // Color payloads: data2 and data3 hold six colors each at 3 bytes per color, and data4
        // holds two.
        byte[] data2 = new byte[18];

        byte[] data3 = new byte[18];

        byte[] data4 = new byte[6];


        if (isCallback) {

            // Up to six colors fit in data2 alone; an empty list still sends an all-zero data2 and
            // a header whose count is 0.
            if (list.size() <= 6) {//单蓝牙6种颜色 使用第一通道

                for (int i = 0; i < data2.length; i++) {
                    data2[i] = 0;
                }
                int index = 0;
                // Each color becomes its red, green and blue bytes packed back to back, e.g.
                // 0xFF336699 gives 33 66 99 at bytes 0 to 2.
                for (Integer color : list) {

                    byte[] intByte = BluetoothTool.color2byte(color);

                    data2[index] = intByte[0];
                    data2[index + 1] = intByte[1];
                    data2[index + 2] = intByte[2];
                    index += 3;
                }
                writeF2NoRsp(data2, null);
                writeF1NoRsp(data1, null);

            } else if (list.size() > 6 && list.size() < 12) {

                for (int i = 0; i < data2.length; i++) {
                    data2[i] = 0;
                    data3[i] = 0;
                }
                int index = 0;
                int index2 = 0;

                for (Integer color : list) {

                    byte[] intByte = BluetoothTool.color2byte(color);
                    // index steps 0, 3, ..., 15 for the first six colors and reaches 18 after the
                    // sixth, so colors 7 to 11 go into data3. With 8 colors, data3 gets colors 7
                    // and 8 in bytes 0 to 5 and the rest stays zero.
                    if (index < 17) {
                        data2[index] = intByte[0];
                        data2[index + 1] = intByte[1];
                        data2[index + 2] = intByte[2];
                        index += 3;
                    } else {
                        data3[index2] = intByte[0];
                        data3[index2 + 1] = intByte[1];
                        data3[index2 + 2] = intByte[2];
                        index2 += 3;
                    }
                }

                writeF2NoRsp(data2, null);
                writeF3NoRsp(data3, null);
                // In each branch the FFF1 header is queued after the color payloads.
                writeF1NoRsp(data1, null);
            } else {//单蓝牙12种及以上颜色

                for (int i = 0; i < data2.length; i++) {
                    data2[i] = 0;
                    data3[i] = 0;

                    if (i < data4.length) {
                        data4[i] = 0;
                    }
                }
                int index = 0;
                int index2 = 0;
                int index3 = 0;
                int sequence = 0;
                for (Integer color : list) {
                    byte[] intByte = BluetoothTool.color2byte(color);

                    // For 12 or more colors, sequence places colors 0 to 5 in data2, 6 to 11 in
                    // data3 and later ones in data4, whose 6 bytes hold colors 12 and 13.
                    if (sequence >= 6 && sequence < 12) {

                        data3[index2] = intByte[0];
                        data3[index2 + 1] = intByte[1];
                        data3[index2 + 2] = intByte[2];
                        index2 += 3;

                    } else if (sequence < 6) {

                        data2[index] = intByte[0];
                        data2[index + 1] = intByte[1];
                        data2[index + 2] = intByte[2];
                        index += 3;
                    } else {

                        Log.e("f4通道：",intByte.toString());
                        data4[index3] = intByte[0];
                        data4[index3 + 1] = intByte[1];
                        data4[index3 + 2] = intByte[2];
                        index3 += 3;
                    }
                    sequence++;
                }

                writeF2NoRsp(data2, null);
                writeF3NoRsp(data3, null);
                writeF4NoRsp(data4, null);
                writeF1NoRsp(data1, null);
            }
        } else {//不写颜色数据时只写F1通道
            writeF1NoRsp(data1, null);
        }
    }

    /**
     * For a single device, returns its own check. For a group, returns true as soon as one member
     * is connected, clearing the flags of members found disconnected before it; members after the
     * first connected one are not checked. Any other record gives false.
     */
    public static boolean checkConnect() {
        List<BluetoothEntity> list = new ArrayList<>();

        if (currentConnect.type == 1 && currentConnect.bluetoothEntity != null) {//连接的为单个时
            return checkConnect(currentConnect.bluetoothEntity);
        } else if (currentConnect.type == 2 && currentConnect.bluetoothGroup != null) {//连接的为GROUP时

            if (currentConnect.bluetoothGroup.getBleList() != null) {
                list.addAll(currentConnect.bluetoothGroup.getBleList());
            }
        }

        for (BluetoothEntity blesEntity : list) {
            if (checkConnect(blesEntity)) {
                return true;
            }
        }
        return false;
    }

    public static void refreshCache(String macAddress) {
        mClient.refreshCache(macAddress);
    }

    /**
     * Asks the client for the live state and clears the entity's flag when it is not
     * STATE_CONNECTED; it never sets the flag to true.
     */
    public static boolean checkConnect(BluetoothEntity blesEntity) {
       int status= mClient.getConnectStatus(blesEntity.getMacAddress());
        if (status != BluetoothProfile.STATE_CONNECTED) {
            blesEntity.setConnect(false);
            return false;
        }
        return true;
    }

    /**
     * Same check as checkConnect, but with no side effect on any entity.
     */
    public static boolean isConnect(String macAddress) {
      int lastStatus=  mClient.getConnectStatus(macAddress);
        if (lastStatus != BluetoothProfile.STATE_CONNECTED) {

            return false;
        }
        return true;
    }


    /**
     * Registers the one shared listener for this MAC, so every tracked device reports to the same
     * handler; the context argument is not used.
     */
    public static void connectStatusListener(final Context context, BluetoothEntity blesEntity) {

        mClient.registerConnectStatusListener(blesEntity.getMacAddress(), listener);
    }

    /**
     * Statuses 2 and 16 are ignored. Any other change notifies MainActivity, reloads saveList and
     * currentConnect from storage, signals onBleDisconnect for a single-device record, and starts
     * reconnect. The reloaded saved entities replace the earlier objects and have their flags
     * cleared.
     */
    private static BleConnectStatusListener listener = new BleConnectStatusListener() {

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            Log.e("connectStatusListener", "status=" + status);
            if (status == 2) {
                return;
            }else if(status==16){
                return;
            }

            ((MainActivity) mContext).onBleStateChange();
            saveList.clear();
            saveList.addAll(BluetoothTool.getSaveBle(mContext));
            currentConnect = CurrentConnect.create(mContext);
            if (currentConnect.type == 1) {//连接的为单个时

                ((MainActivity) mContext).onBleDisconnect();
            }
            reconnect(mContext);
        }
    };


    /**
     * Returns the low 8 bits of a non-negative int: 300 gives hex "12c", parses back to 300 and
     * casts to 44. For a negative value the hex string has 8 digits and parseInt overflows, so the
     * exception is caught and the result is 0; channel 0 therefore sends 0 rather than 0xFF.
     */
    public static byte int2Byte(int temp) {
        byte result = 0;
        try {
            result = (byte) Integer.parseInt(Integer.toHexString(temp), 16);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reconnects the stored record. For a single device each failure schedules another attempt
     * after 1000 ms with no limit. A group success does nothing further, and the group's retry
     * runs only if connectGroup reports failure.
     */
    private static void reconnect(final Context context) {
        if (currentConnect == null) {
            return;
        }
        if (currentConnect.type == 1 && currentConnect.bluetoothEntity != null) {
            connectSign(context, currentConnect.bluetoothEntity, new BluetoothCallback() {
                @Override
                public void onSuccess() {
                    ((MainActivity) context).onBleStateChange();
                }

                @Override
                void onFailure() {

                    mReconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reconnect(context);
                        }
                    },1000);
                }
            });
        } else if (currentConnect.type == 2 && currentConnect.bluetoothGroup != null) {
            connectGroup(context, currentConnect.bluetoothGroup, new BluetoothCallback() {

                @Override
                void onFailure() {
                    mReconnectHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reconnect(context);
                        }
                    },1000);
                }

                @Override
                public void onSuccess() {

                }
            });
        }
    }

    /**
     * Splits an ARGB int into red, green and blue bytes and drops alpha, e.g. 0x80FF0010 gives
     * {0xFF, 0x00, 0x10}.
     */
    public static byte[] color2byte(int color) {
        return new byte[] {(byte) ((color & 0xFF0000) >> 16 & 0xff), (byte) ((color & 0xFF00) >> 8 & 0xff), (byte) (color & 0xFF & 0xff)};
    }

}
