/*
 * Dialog that lets the user pick one of four channels, numbered 1 to 4. createFragment stores the
 * starting channel in the arguments, and onCreateView reads it, ticks the matching radio button
 * and tracks later changes in selectPosition. Save passes selectPosition to the host activity if
 * it implements ChannelChangeListener and then closes the dialog, while the dismiss button closes
 * it without reporting anything.
 */
package com.allanix.bledim.color;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.allanix.bledim.R;

public class ChannelSelectFragment extends DialogFragment {
    public static final String TAG = "ChannelSelectFragment";

    public interface ChannelChangeListener {
        void onChannelChange(int position);
    }

    private ImageView imgDismiss, imgSave;

    private Activity mActivity;
    private RadioGroup rgChannel;
    /**
     * Channel that Save reports. It stays 1 when the fragment has no arguments, and it is
     * overwritten by getData and by the radio listener.
     */
    private int selectPosition = 1;

    private int position;

    public static ChannelSelectFragment createFragment(int position) {
        ChannelSelectFragment fragment = new ChannelSelectFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Sizes the dialog to 90 percent of the screen width and keeps its current height; on a
     * 1080-pixel-wide display the width becomes 1080 - 108 = 972.
     */
    @Override
    public void onStart() {

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        getDialog().getWindow().setLayout(
                metrics.widthPixels - (int) (metrics.widthPixels * 0.1f),
                getDialog().getWindow().getAttributes().height);
        super.onStart();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title must be removed before the dialog's content is set, and that happens only
        // after onCreateView returns.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mActivity = getActivity();
        getData();
        View v = LayoutInflater.from(mActivity).inflate(R.layout.window_select_channel, null);
        imgDismiss = v.findViewById(R.id.img_dismiss);
        imgSave = v.findViewById(R.id.img_save);
        rgChannel = v.findViewById(R.id.rg_channel);

        // The button is ticked before the change listener is attached, so this does not update
        // selectPosition; getData has already copied position there. A position outside 1 to 4
        // leaves every button unticked.
        switch (position) {
            case 1:
                ((RadioButton) v.findViewById(R.id.rb_channel1)).setChecked(true);
                break;
            case 2:
                ((RadioButton) v.findViewById(R.id.rb_channel2)).setChecked(true);
                break;
            case 3:
                ((RadioButton) v.findViewById(R.id.rb_channel3)).setChecked(true);
                break;
            case 4:
                ((RadioButton) v.findViewById(R.id.rb_channel4)).setChecked(true);
                break;
        }

        rgChannel.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Reads the group's checked id rather than the callback argument, and an id other
                // than the four channel buttons leaves selectPosition unchanged.
                switch (radioGroup.getCheckedRadioButtonId()) {
                    case R.id.rb_channel1:
                        selectPosition = 1;
                        break;
                    case R.id.rb_channel2:
                        selectPosition = 2;
                        break;
                    case R.id.rb_channel3:
                        selectPosition = 3;
                        break;
                    case R.id.rb_channel4:
                        selectPosition = 4;
                        break;
                }
            }
        });

        imgSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A host activity that does not implement the listener gets no callback, and the
                // dialog still closes.
                if (getActivity() instanceof ChannelChangeListener) {
                    ((ChannelChangeListener) getActivity()).onChannelChange(selectPosition);
                }
                dismiss();
            }
        });
        imgDismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return v;
    }

    private void getData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            position = bundle.getInt("position");
            // Save starts from the channel shown ticked.
            selectPosition = position;
        }
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }
}
