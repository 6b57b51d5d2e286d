/*
 * Shows a dialog of saved and scanned BLE devices, starts a scan as soon as the view is built and
 * again from the search button, and connects to a device when a row is clicked. The dialog, its
 * adapter and the clear handler all work on the static lists in BluetoothTool, so every change
 * shows only after notifyDataSetChanged. A successful connect goes through
 * BluetoothTool.connectSign, then redraws the list and posts a ConnectBleEvent on the BusProvider
 * bus. Several handlers cast getActivity() to MainActivity, so the dialog only works inside that
 * activity.
 */
package com.allanix.bledim.bluetooth;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.allanix.bledim.BusProvider;
import com.allanix.bledim.ConnectBleEvent;
import com.allanix.bledim.MainActivity;
import com.allanix.bledim.R;

/**
 * Dialog listing saved devices in group 0 and scanned devices in group 1. It shares
 * BluetoothTool.saveList and searchList with its adapter, so edits to those lists show only after
 * notifyDataSetChanged.
 */
public class BleSignDialogFragment extends DialogFragment {

    private ExpandableListView elvBluetooth;
    private ImageButton imgBtnSearch;
    private BluetoothService mBluetoothService;
    private BleSignExpandableListAdapter adapter;
    private Activity mActivity;

    /**
     * The arguments bundle carries no values; all state comes from BluetoothTool.
     */
    public static BleSignDialogFragment createFragment() {
        BleSignDialogFragment fragment = new BleSignDialogFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The dialog is 90% of the screen width. For example, on a screen 1080 px wide, width is
        // 108 and the dialog is 972 px wide, while the height stays at the window's current
        // attribute.
        int width = (int) (0.1f * metrics.widthPixels);
        getDialog().getWindow().setLayout(metrics.widthPixels - width, getDialog().getWindow()
                .getAttributes().height);
        super.onStart();
    }

    /**
     * Shows the scan progress dialog and dismisses it after 3000 ms through a runnable posted on
     * imgBtnSearch, so that button must already be inflated.
     */
    private void showDialog() {
        ((MainActivity)getActivity()).showScanDialog();
        imgBtnSearch.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((MainActivity)getActivity()).dismissProgressDialog();
            }
        }, 3000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Android needs window features requested before the dialog's content is set, so this
        // comes before any inflation.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        mActivity = getActivity();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.dilaog_bluetooth_search, null);
        elvBluetooth = (ExpandableListView) view.findViewById(R.id.elv_bluetooth);
        imgBtnSearch = (ImageButton) view.findViewById(R.id.ib_search_bluetooth);
        // initExpandLv creates the adapter, so it must run before either search callback below can
        // call adapter.notifyDataSetChanged.
        initExpandLv();
        imgBtnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).showScanDialog();
                // The callback only redraws; the adapter reads the shared lists each time it
                // draws.
                BluetoothTool.search(new BluetoothCallback() {

                    @Override
                    public void onSuccess() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        view.findViewById(R.id.ib_select_bluetooth_ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BleSignDialogFragment.this.dismiss();
            }
        });

        // This first scan starts without showing the scan dialog, unlike the search button.
        BluetoothTool.search(new BluetoothCallback() {

            @Override
            public void onSuccess() {
                adapter.notifyDataSetChanged();

            }
        });
        view.findViewById(R.id.ib_clear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is cleared unless the user confirms in the clear dialog.
                BleRenameDialog.showClearBleDialog(getActivity(), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each saved device is disconnected while saveList still holds them; the
                        // lists are emptied only afterwards.
                        for (BluetoothEntity item : BluetoothTool.saveList) {
                            BluetoothTool.disconnect(item);
                        }
                        ((MainActivity) getActivity()).onBleDisconnect();
                        BluetoothTool.searchList.clear();
                        BluetoothTool.saveList.clear();
                        // clear sets type to -1 and saves at once, so the dropped connection is
                        // also forgotten on disk.
                        BluetoothTool.currentConnect.clear(getActivity());
                        // Saving the now empty saveList also wipes the saved devices from storage.
                        BluetoothTool.saveBle(getActivity(), BluetoothTool.saveList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
        return view;
    }

    /**
     * Can be called from outside. Before onCreateView has run, the adapter is null and the call
     * does nothing.
     */
    public void onConnectChange() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 初始化数据
     */
    private void initExpandLv() {
        // With no group indicator there are no expand arrows. Both groups are expanded once below,
        // and group clicks are consumed, so the groups can never collapse.
        elvBluetooth.setGroupIndicator(null);
        adapter = new BleSignExpandableListAdapter(getActivity(), BluetoothTool.searchList, BluetoothTool.saveList);
        adapter.setDialog(this);
        elvBluetooth.setAdapter(adapter);
        // Loops over exactly the two groups that getGroupCount reports.
        for (int i = 0; i < 2; i++) {
            elvBluetooth.expandGroup(i);
        }
        elvBluetooth.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true consumes the click, which stops the default collapse.
                return true;
            }
        });
        elvBluetooth.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
                    final int childPosition, long id) {
                Log.e("onChildClick", "onChildClick:" + groupPosition + " " + childPosition);
                // Group 0 maps to saveList and group 1 to searchList, the same order the adapter
                // uses. The child index is looked up again when the callback fires.
                if (groupPosition == 0) {
                    BluetoothTool.connectSign(getActivity(), BluetoothTool.saveList.get(childPosition),
                            new BluetoothCallback() {

                                @Override
                                public void onSuccess() {
                                    // 连接设备
                                    connectSuccess(BluetoothTool.saveList.get(childPosition));
                                }
                            });
                } else if (groupPosition == 1) {
                    BluetoothTool.connectSign(getActivity(), BluetoothTool.searchList.get(childPosition),
                            new BluetoothCallback() {

                                @Override
                                public void onSuccess() {
                                    // 连接设备
                                    connectSuccess(BluetoothTool.searchList.get(childPosition));
                                }
                            });
                }
                return false;
            }

        });
    }

    /**
     * Redraws to show the new connection state and announces the device name on the bus. Unlike
     * the adapter's version, it does not save saveList.
     */
    private void connectSuccess(BluetoothEntity entity) {
        adapter.notifyDataSetChanged();
        BusProvider.getBus().post(new ConnectBleEvent(entity.getBluetoothName()));
    }

    private void setElvLongClick() {
        elvBluetooth.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
    }
}
