/*
 * Shows a dialog where the user ticks saved single devices and combines them into a new named
 * group. initExpandLv binds the shared device list and the stored groups to
 * BleMultiExpandableListAdapter, whose row taps toggle each device's isSelect flag. The OK button
 * gathers the ticked devices and rejects fewer than two, or a set already saved as a group.
 * Otherwise it puts the new group first in the list, refreshes the view and stores the list
 * through BluetoothTool.saveGroup. onConnectChange lets the host redraw connection icons while the
 * dialog is open.
 */
package com.allanix.bledim.bluetooth;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.allanix.bledim.R;
import com.allanix.bledim.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class BleMultiDialogFragment extends DialogFragment {
    private Activity mActivity;
    private ExpandableListView elvBluetooth;
    private BleMultiExpandableListAdapter adapter;
    List<BluetoothGroup> groupList;
    List<BluetoothEntity> saveList;
    /**
     * Preference key for a stored counter that numbers default group names; see getBleGroupID.
     */
    public static final String BLE_GROUP_ID = "BLE_GROUP_ID";


    /**
     * The arguments bundle is empty and nothing in this class reads values back from it.
     */
    public static BleMultiDialogFragment createFragment() {
        BleMultiDialogFragment fragment = new BleMultiDialogFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }
    @Override
    public void onStart() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Width becomes 90% of the screen, e.g. 1080 px gives 1080 - 108 = 972 px; the height
        // keeps whatever the window already had.
        getDialog().getWindow().setLayout(dm.widthPixels - (int) (dm.widthPixels * 0.1f), getDialog
                ().getWindow()
                .getAttributes().height);
        super.onStart();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        // The title has to be removed before the dialog gets its content view, so it is requested
        // here, before the view is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = getActivity();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dilaog_bluetooth_multi, null);
        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        elvBluetooth = (ExpandableListView) view.findViewById(R.id.elv_bluetooth);
        // Relies on elvBluetooth having been looked up just above.
        initExpandLv();

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        view.findViewById(R.id.ib_select_bluetooth_ok).setOnClickListener(new View.OnClickListener
                () {
            @Override
            public void onClick(View view) {
                // isSelect is read from saveList, the same objects whose flags the adapter flips
                // on each row tap.
                List<BluetoothEntity> newList = new ArrayList<>();
                for (BluetoothEntity entity : saveList) {
                    if (entity.isSelect) {
                        newList.add(entity);
                    }
                }
                //最少为两对
                if (newList.size() < 2) {
                    Toast.makeText(getActivity(), R.string.at_least_two, Toast.LENGTH_SHORT).show();
                    return;
                }
                //判断是否已经有相同的组合
                boolean isSameGroup = false;
                // A stored group matches only if it has the same size and every device in it is
                // found in the new list. Example: new {A,B} against stored {B,A}: B finds one
                // match (count 1), A another (count 2 equals size), so it is a duplicate; stored
                // {A,C} only reaches 1.
                for (BluetoothGroup group : groupList) {
                    if (group.getBleList().size() != newList.size()) {
                        continue;
                    }
                    int sameCount = 0;

                    for (BluetoothEntity  entity : group.getBleList()) {
                        for (BluetoothEntity entity1 : newList) {
                            if (BluetoothTool.isSame(entity, entity1)){
                                sameCount ++;
                            }

                        }
                        if (sameCount == newList.size()) {
                            isSameGroup = true;
                            break;
                        }
                    }

                    if (isSameGroup) {
                        break;
                    }

                }
                if (isSameGroup) {
                    Toast.makeText(getActivity(), R.string.bluetooth_group_already_exists, Toast
                            .LENGTH_SHORT)
                            .show();
                    return;
                }

                BluetoothGroup group = new BluetoothGroup();
                // The name suffix comes from getBleGroupID, so the first group made is numbered 1,
                // the next 2, and so on.
                group.setBluetoothName(getResources().getString(R.string.default_group_name) +
                        getBleGroupID());
                group.setBleList(newList);
                // Inserted at index 0 so it appears at the top of section 0; the adapter holds
                // this same list, so notifyDataSetChanged is enough to show it.
                groupList.add(0, group);
                adapter.notifyDataSetChanged();
                BluetoothTool.saveGroup(getActivity(), groupList);
            }
        });


        return view;
    }

    /**
     * Reads the stored counter (0 when absent), adds one, writes it back and returns it, so the
     * first call returns 1.
     */
    private int getBleGroupID() {
        int id = (int) SPUtils.get(getActivity(), BLE_GROUP_ID, 0);
        id += 1;
        SPUtils.put(getActivity(), BLE_GROUP_ID, id);
        return id;
    }


    public void onConnectChange(){
        // The adapter exists only after onCreateView has run initExpandLv; before that there is
        // nothing to refresh.
        if (adapter !=null){
            adapter.notifyDataSetChanged();
        }
    }



    private void initExpandLv(){

        elvBluetooth.setGroupIndicator(null);
        // saveList refers to the same list as BluetoothTool.saveList. Clearing isSelect resets
        // ticks left over from an earlier showing.
        saveList = BluetoothTool.saveList;
        for (BluetoothEntity entity : saveList) {
            entity.isSelect = false;
        }
        // Groups are reloaded from storage each time the view is built.
        groupList =BluetoothTool.getSaveGroup(getActivity());
        adapter = new BleMultiExpandableListAdapter(getActivity(),groupList,saveList);
        adapter.setDialog(BleMultiDialogFragment.this);
        elvBluetooth.setAdapter(adapter);
        //展开二级列表
        for(int i=0;i<2;i++){
            // Expands both sections the adapter reports, so every row is visible at once.
            elvBluetooth.expandGroup(i);
        }

        elvBluetooth.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Consuming header taps keeps the sections from being collapsed.
                return true;
            }
        });
        elvBluetooth.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                // Rows handle their own taps through listeners set in the adapter, so nothing is
                // done here.
                return false;
            }
        });



    }
}
