/*
 * Keeps the check box and light name label of one add-to-group list row, found by id once when the
 * holder is made so each later bind reuses them.
 */
package com.fenneren.iglootest.ui.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenneren.iglootest.R;

public class AddNewGroupViewHoler extends RecyclerView.ViewHolder {
    public CheckBox mCbLeftCircle;
    public TextView mTvLightName;

    public AddNewGroupViewHoler(View itemView) {
        super(itemView);
        mCbLeftCircle = (CheckBox) itemView.findViewById(R.id.left_circle_cb);
        mTvLightName = (TextView) itemView.findViewById(R.id.light_name_tv);
    }
}
