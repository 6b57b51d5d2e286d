/*
 * Binds the two device lists to an ExpandableListView and wires three actions on each child row: a
 * tap connects, a long press renames, and the delete icon removes the device. Each action changes
 * the entity, the lists or BluetoothTool.currentConnect, saves through BluetoothTool.saveBle or
 * CurrentConnect.save, and then calls notifyDataSetChanged. The handlers cast activity to
 * MainActivity, so the adapter needs that host.
 */
package com.allanix.bledim.bluetooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.allanix.bledim.BusProvider;
import com.allanix.bledim.ConnectBleEvent;
import com.allanix.bledim.MainActivity;
import com.allanix.bledim.R;

import java.util.List;

/**
 * Two fixed groups: group 0 is savedList, titled with R.string.saved, and group 1 is
 * searchList. Both lists are held by reference, and callers change them and then call
 * notifyDataSetChanged.
 */
public class BleSignExpandableListAdapter extends BaseExpandableListAdapter {

    private List<BluetoothEntity> searchList;
    private List<BluetoothEntity> savedList;

    private Activity activity;
    private DialogFragment mDialog;

    public void setDialog(DialogFragment mDialog) {
        this.mDialog = mDialog;
    }

    public BleSignExpandableListAdapter(Activity activity, List<BluetoothEntity> searchList,
            List<BluetoothEntity> savedList) {
        this.searchList = searchList;
        this.savedList = savedList;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        // Always two. In the methods below, any index other than 0 falls through to searchList.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groupPosition == 0) {
            // A null list counts as empty rather than throwing.
            return savedList == null ? 0 : savedList.size();
        } else {
            return searchList == null ? 0 : searchList.size();
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groupPosition == 0) {
            return savedList;
        }
        return searchList;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groupPosition == 0) {
            // A position past the end returns null instead of throwing.
            return savedList == null || savedList.size() <= childPosition ? null : savedList
                    .get(childPosition);
        } else {
            return searchList == null || searchList.size() <= childPosition ? null
                    : searchList.get(childPosition);
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are just positions, so they change when rows are removed; false tells the list not to
     * rely on them.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // 获取父元素
        View view = LayoutInflater.from(activity).inflate(R.layout.view_elv_group, null);
        // A new group view is inflated on every call, and convertView is ignored.
        if (groupPosition == 0) {
            ((TextView) view.findViewById(R.id.tv_bluetooth_name)).setText(R.string.saved);
        } else {
            ((TextView) view.findViewById(R.id.tv_bluetooth_name)).setText(R.string.ununited);
        }

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        // 获取子元素
        if (convertView == null) {
            // Row views are recycled. The text, icon states and all three listeners are set again
            // below, so nothing from a previous row carries over.
            convertView = LayoutInflater.from(activity).inflate(R.layout.view_elv_child, null);
        }
        // Unlike getChild, this reads the list directly, so childPosition must be in range.
        final BluetoothEntity entity = groupPosition == 0 ? savedList.get(childPosition) : searchList
                .get(childPosition);
        final ImageView checkImage = (ImageView) convertView.findViewById(R.id.img_check);
        ((TextView) convertView.findViewById(R.id.tv_bluetooth_name)).setText(entity.getBluetoothName());
        ((TextView) convertView.findViewById(R.id.tv_bluetooth_address)).setText(entity.getMacAddress() == null ? ""
                : entity.getMacAddress());
        convertView.findViewById(R.id.img_connect).setSelected(entity.isConnect());
        // The check mark appears only on the row that matches the current single-device
        // connection.
        if (BluetoothTool.currentConnect.isCurrentConnect(entity)) {
            checkImage.setVisibility(View.VISIBLE);
        } else {
            checkImage.setVisibility(View.GONE);
        }
        // 点击连接
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {// 连接设备
                // Only scanned devices show the connect dialog, but the success callback dismisses
                // the progress dialog for both groups.
                if (groupPosition == 1) {
                    ((MainActivity) activity).showConnectDialog();
                }

                // entity is captured when the row is bound, so the click acts on that object even
                // if the list has changed since.
                BluetoothTool.connectSign(activity, entity, new BluetoothCallback() {

                    @Override
                    public void onSuccess() {
                        ((MainActivity) activity).dismissProgressDialog();
                        connectSuccess(entity);
                    }
                });
            }
        });

        // 长按重命名
        convertView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                BleRenameDialog.showRenameDialog(activity, entity.getBluetoothName(),
                        new BleRenameDialog.RenameListener() {

                            @Override
                            public void onRename(String name) {
                                // The entity object is the one held in the list, so renaming it
                                // updates the row without any change to the list.
                                entity.setBluetoothName(name);
                                // If the renamed device is the current connection, the activity
                                // title, the copy held by currentConnect and its saved file are
                                // updated too. That copy can be a separate object loaded by
                                // CurrentConnect.create.
                                if (BluetoothTool.currentConnect.type == 1
                                        && BluetoothTool.currentConnect.bluetoothEntity.getMacAddress()
                                                .equals(entity.getMacAddress())) {
                                    ((MainActivity) activity).setTitle(entity.getBluetoothName());
                                    BluetoothTool.currentConnect.bluetoothEntity.setBluetoothName(name);
                                    BluetoothTool.currentConnect.save(activity);
                                }
                                // savedList is saved even when the renamed entity came from
                                // searchList.
                                BluetoothTool.saveBle(activity, savedList);
                                notifyDataSetChanged();
                            }
                        });
                return true;
            }
        });

        // 点击删除
        convertView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BleRenameDialog.showDeleteBleDialog(activity, entity.getBluetoothName(),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The device is disconnected before the lists are touched.
                                BluetoothTool.disconnect(entity);
                                if (groupPosition == 0) {
                                    // remove(Object) drops the first element equal to entity. The
                                    // saved list is then written straight to storage.
                                    savedList.remove(entity);
                                    BluetoothTool.saveBle(activity, savedList);
                                    if (BluetoothTool.currentConnect.isCurrentConnect(entity)) {
                                        ((MainActivity) activity).onBleDisconnect();
                                        // Forgotten, so that no later start reconnects it.
                                        BluetoothTool.currentConnect.clear(activity);
                                    }
                                } else if (groupPosition == 1) {
                                    // A scanned entry is only dropped from memory, and searchList
                                    // is not saved here.
                                    searchList.remove(entity);
                                }
                                BluetoothTool.disconnect(entity);
                                notifyDataSetChanged();
                            }
                        });
            }
        });

        return convertView;
    }

    /**
     * Persists BluetoothTool.saveList, the list the dialog passes in as savedList, and then
     * announces the device.
     */
    private void connectSuccess(final BluetoothEntity entity) {
        notifyDataSetChanged();
        BluetoothTool.saveBle(activity, BluetoothTool.saveList);
        BusProvider.getBus().post(new ConnectBleEvent(entity.getBluetoothName()));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children must be selectable for ExpandableListView to deliver child clicks.
        return true;
    }

}
