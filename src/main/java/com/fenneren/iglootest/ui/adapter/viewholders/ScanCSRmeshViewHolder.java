/*
 * Holds the check box and name label of one row in a scan list, found by id once in the
 * constructor so the adapter can bind rows without repeated lookups.
 */
package com.fenneren.iglootest.ui.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fenneren.iglootest.R;

public class ScanCSRmeshViewHolder extends RecyclerView.ViewHolder {
    public CheckBox mLeftCircle;

    public TextView mTvLightName;


    public ScanCSRmeshViewHolder(View itemView) {
        super(itemView);

        mLeftCircle = (CheckBox) itemView.findViewById(R.id.left_circle_cb);
        mTvLightName= (TextView) itemView.findViewById(R.id.light_name_tv);

    }

}
