/*
 * Popup with three options: the function option only closes it, while the music and record options
 * close it and then call the matching listener method. It closes on an ACTION_UP outside the
 * content view's bounds and on the back key, and being focusable lets it receive that key.
 */
package com.allanix.bledim.music;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allanix.bledim.R;

public class MusicOptionPPW extends PopupWindow {

    private Activity mAct;

    /**
     * The listener is required, because both the music option and the record option call it
     * without a null check.
     */
    public MusicOptionPPW(final Activity act, final MusicOptionPPWListener listener) {
        mAct = act;
        LayoutInflater inflater = (LayoutInflater) act
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.ppw_music_option, null);
        setContentView(view);
        setOutsideTouchable(true);
        setFocusable(true);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Consumes every touch; only a release whose point falls outside the content view's left,
        // top, right and bottom bounds closes the popup.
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

        // Returns false for other keys, so they are not consumed.
        getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 按返回键，取消Popupwindow
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        TextView tvFunction = (TextView) view.findViewById(R.id.tv_function);
        TextView tvRecord = (TextView) view.findViewById(R.id.tv_record);
        TextView tvMusic = (TextView) view.findViewById(R.id.tv_music);

        tvFunction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        tvMusic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes before notifying, so the popup is already dismissed when onMusicSelect
                // runs.
                dismiss();
                listener.onMusicSelect();
            }
        });

        tvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.onRecordSelect();
            }
        });
    }


    /**
     * Callback from the popup to its owner; each method is called after the popup has been
     * dismissed.
     */
    public interface MusicOptionPPWListener {
        void onMusicSelect();

        void onRecordSelect();
    }
}
