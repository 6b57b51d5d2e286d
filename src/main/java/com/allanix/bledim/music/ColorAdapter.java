/*
 * Feeds a spinner one row per ColorEntity, each row a CustomButton given the entry's colour list
 * and type and no text. A row is reused when the spinner hands back a CustomButton; a new one gets
 * a full-width layout 40 dp tall.
 */
package com.allanix.bledim.music;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.allanix.bledim.CustomButton;
import com.allanix.bledim.color.ColorEntity;

import java.util.List;

/**
 * Spinner adapter whose rows are CustomButtons painted with each entry's colours. The list is
 * read as it is, so later changes to it show after notifyDataSetChanged().
 */
public class ColorAdapter extends BaseAdapter {
    private static final float ROW_HEIGHT_DP = 40;

    private final Activity activity;
    private final List<ColorEntity> list;

    public ColorAdapter(Activity activity, List<ColorEntity> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the spinner asks for no rows and the other methods are
        // not reached.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomButton button;
        if (convertView instanceof CustomButton) {
            button = (CustomButton) convertView;
        } else {
            button = new CustomButton(activity, null);
            // Converted from dp to pixels for this screen; for example, 40 dp is 80 px at density
            // 2.
            int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, ROW_HEIGHT_DP,
                    activity.getResources().getDisplayMetrics());
            button.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        ColorEntity entity = list.get(position);
        button.setParams(entity.getColorList(), entity.getType(), "");
        // Asks for a redraw so that a reused button shows this entry rather than the one it showed
        // before.
        button.invalidate();
        return button;
    }
}
