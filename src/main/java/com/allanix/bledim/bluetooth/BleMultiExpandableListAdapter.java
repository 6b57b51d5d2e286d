/*
 * Feeds an ExpandableListView with two fixed sections and handles the row actions itself.
 * getChildView binds a group or device row and marks the connected group, or each device's connect
 * and tick state. It attaches long-press rename, tap and delete listeners that capture the row's
 * section and position. Tapping a group connects to it through BluetoothTool.connectGroup, and
 * tapping a device toggles its isSelect flag for the owning dialog. Rename and delete change the
 * shared list in place, update BluetoothTool.currentConnect when the row is the active connection,
 * store the list and refresh.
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
 * Two fixed sections: 0 lists saved groups (groupList) and 1 lists saved single devices
 * (savedList). Both lists are held by reference from the caller, and edits here are written
 * back through BluetoothTool.
 */
public class BleMultiExpandableListAdapter extends BaseExpandableListAdapter {
    private Activity activity;
    private List<BluetoothGroup> groupList;
    private List<BluetoothEntity> savedList;

    public void setDialog(DialogFragment dialog) {
        this.mDialog = dialog;
    }

    private DialogFragment mDialog;



    public BleMultiExpandableListAdapter(Activity activity, List<BluetoothGroup> groupList, List<BluetoothEntity> savedList) {
        this.groupList = groupList;
        this.savedList = savedList;
        this.activity = activity;
    }

    @Override
    public int getGroupCount() {
        // There are always two sections even when a list is empty; an empty section shows only its
        // header.
        return 2;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null list counts as zero children.
        int count = 0;
        if (groupPosition == 0) {
            count = groupList == null ? 0 : groupList.size();
        } else {
            count = savedList == null ? 0 : savedList.size();
        }
        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the whole backing list for the section, not a single item.
        if (groupPosition == 0) {
            return groupList;
        } else {
            return savedList;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object object = null;
        if (groupPosition == 0 ) {
            if (groupList != null && groupList.size() >= childPosition) {
                object = groupList.get(childPosition);
            }
        } else {
            if (savedList != null && savedList.size() >= childPosition) {
                object = savedList.get(childPosition);
            }
        }
        return object;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions; hasStableIds returns false, so the list does not expect them to
        // survive data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        // A new header is inflated on each call and the passed view is not reused; position 0 gets
        // the group title, any other position the saved title.
        View convertView = LayoutInflater.from(activity).inflate(R.layout.view_elv_group, null);
        if (groupPosition == 0) {
            TextView textView = (TextView) convertView.findViewById(R.id.tv_bluetooth_name);
            textView.setText(activity.getString(R.string.bluetooth_group));
        } else {
            TextView textView = (TextView) convertView.findViewById(R.id.tv_bluetooth_name);
            textView.setText(activity.getString(R.string.saved));
        }
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup
            viewGroup) {
        // Rows are recycled, so every branch below sets the check mark, icon and selection state
        // explicitly, clearing values left from another row.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.view_elv_multi_child, null);
        }

        ImageView imgConnect = (ImageView) convertView.findViewById(R.id.img_connect);
        ImageView imgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
        if (groupPosition == 0) {
            TextView tvBluetoothName = (TextView) convertView.findViewById(R.id.tv_bluetooth_name);
            tvBluetoothName.setText(groupList.get(childPosition).getBluetoothName());
            TextView tvBluetoothAddress = (TextView) convertView.findViewById(R.id.tv_bluetooth_address);
            // A group has no single address, so the field is emptied in case a recycled device row
            // left one.
            tvBluetoothAddress.setText("");

            imgConnect.setImageResource(R.drawable.bluetoothgroud);
            // The check mark and selected icon appear only when the current connection has type 2
            // and its group id equals this group's id.
            if (BluetoothTool.currentConnect.type == 2 && groupList.get(childPosition).getId() == BluetoothTool
                    .currentConnect.bluetoothGroup.getId()) {
                convertView.findViewById(R.id.img_check).setVisibility(View.VISIBLE);
                imgConnect.setSelected(true);
            } else {
                convertView.findViewById(R.id.img_check).setVisibility(View.GONE);
                imgConnect.setSelected(false);
            }
        }

        if (groupPosition == 1) {
            TextView tvBluetoothName = (TextView) convertView.findViewById(R.id.tv_bluetooth_name);
            tvBluetoothName.setText(savedList.get(childPosition).getBluetoothName());
            TextView tvBluetoothAddress = (TextView) convertView.findViewById(R.id.tv_bluetooth_address);
            tvBluetoothAddress.setText(savedList.get(childPosition).getMacAddress() == null ? "" : savedList.get
                    (childPosition).getMacAddress());

            // The tick mirrors isSelect, which the tap listener below flips; the connect icon's
            // selected state follows isConnect.
            convertView.findViewById(R.id.img_check).setVisibility(savedList.get(childPosition).isSelect ? View.VISIBLE : View.GONE);
            imgConnect.setImageResource(R.drawable.bluetooth_write_state);
            imgConnect.setSelected(savedList.get(childPosition).isConnect());
        }


        // Captured when the row is bound, to prefill the rename box.
        final String name = groupPosition == 0 ? groupList.get(childPosition).getBluetoothName() : savedList.get(childPosition).getBluetoothName();
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                BleRenameDialog.showRenameDialog(activity, name, new BleRenameDialog.RenameListener() {
                    @Override
                    public void onRename(String name) {

                        // Both branches rename the object in the list. If it is the active
                        // connection, they also update the title and the stored connection record
                        // before the whole list is stored.
                        if (groupPosition == 0) {
                            groupList.get(childPosition).setBluetoothName(name);
                            if (BluetoothTool.currentConnect.isCurrentConnect(groupList.get(childPosition))) {
                                ((MainActivity) activity).setTitle(groupList.get(childPosition).getBluetoothName());
                                // The current connection holds its own group object, so its name
                                // is set separately and then saved.
                                BluetoothTool.currentConnect.bluetoothGroup.setBluetoothName(name);
                                BluetoothTool.currentConnect.save(activity);
                            }
                            BluetoothTool.saveGroup(activity, groupList);
                        } else if (groupPosition == 1) {
                            savedList.get(childPosition).setBluetoothName(name);
                            if (BluetoothTool.currentConnect.isCurrentConnect(savedList.get(childPosition))) {
                                ((MainActivity) activity).setTitle(savedList.get(childPosition).getBluetoothName());
                                BluetoothTool.currentConnect.rename(savedList.get(childPosition));
                                BluetoothTool.currentConnect.save(activity);
                            }
                            BluetoothTool.saveBle(activity, savedList);
                        }
                        notifyDataSetChanged();


                    }
                });
                // Returning true consumes the long press, so releasing does not also trigger the
                // row's click listener.
                return true;
            }
        });


        // Section and position are fixed when the row is bound, so the size checks below return
        // early if the list has since shrunk.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (groupPosition == 0) {
                    //已经拥有的蓝牙组合

                    if (groupList.size() <= childPosition) return;
                    //点击进行跟已经保存的蓝牙对进行连接
                    ((MainActivity) activity).showConnectDialog();
                    // Connecting runs through a callback and only success is handled: it closes
                    // the progress dialog, posts a ConnectBleEvent with the group name and redraws
                    // so the check mark moves.
                    BluetoothTool.connectGroup(activity, groupList.get(childPosition), new BluetoothCallback() {
                        @Override
                        public void onSuccess() {
                            ((MainActivity) activity).dismissProgressDialog();
                            BusProvider.getBus().post(new ConnectBleEvent
                                    (groupList.get(childPosition).getBluetoothName()));
                            notifyDataSetChanged();
                        }
                    });
                } else if (groupPosition == 1) {
                    //点击蓝牙对
                    if (savedList.size() <= childPosition) return;
                    // Flipping isSelect is how devices are picked for a new group; the dialog's OK
                    // button reads the flag from the same list.
                    savedList.get(childPosition).isSelect = !savedList.get(childPosition).isSelect;
                    notifyDataSetChanged();
                }


            }
        });

        //删除蓝牙组或已保存的蓝牙
        imgDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same check is repeated inside the confirmation, because the list can change
                // while the dialog is open.
                if ((groupPosition == 0 ? groupList.size() : savedList.size()) <= childPosition) return;
                String name = groupPosition == 0 ? groupList.get(childPosition).getBluetoothName() : savedList.get(childPosition).getBluetoothName();

                BleRenameDialog.showDeleteBleDialog(activity, name, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (groupPosition == 0) {
                            if (groupList.size() <= childPosition) return;
                            if (BluetoothTool.currentConnect.isCurrentConnect(groupList.get(childPosition))) {
                                ((MainActivity) activity).onBleDisconnect();
                                // Forgotten, so that no later start reconnects it.
                                BluetoothTool.currentConnect.clear(activity);
                            }
                            // Each member device is disconnected before the group is removed,
                            // whether or not the group was the active connection.
                            for (BluetoothEntity entity : groupList.get(childPosition).getBleList()) {
                                BluetoothTool.disconnect(entity);
                            }
                            groupList.remove(childPosition);
                            BluetoothTool.saveGroup(activity, groupList);

                        } else if (groupPosition == 1) {
                            if (savedList.size() <= childPosition) return;
                            // Taken before removal so it can still be compared with the current
                            // connection and disconnected afterwards.
                            BluetoothEntity entity = savedList.get(childPosition);
                            savedList.remove(childPosition);
                            if (BluetoothTool.currentConnect.isCurrentConnect(entity)) {
                                ((MainActivity) activity).onBleDisconnect();
                                // Forgotten, so that no later start reconnects it.
                                BluetoothTool.currentConnect.clear(activity);
                            }
                            BluetoothTool.disconnect(entity);
                            BluetoothTool.saveBle(activity, savedList);
                        }
                        notifyDataSetChanged();
                    }
                });


            }
        });


        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning false leaves row taps to the listeners set in getChildView.
        return false;
    }
}
