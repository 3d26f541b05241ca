/*
 * Holds the views of one row in the lights-and-groups list: a check box, name, state and delete
 * labels, the row container and an arrow image, each found by id once when the holder is created.
 */
package com.fenneren.iglootest.ui.adapter.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenneren.iglootest.R;

public class AllLightsAndGroupsViewHolder extends RecyclerView.ViewHolder {
    public CheckBox mCbLeftCircle;
    public TextView mTvLightName,mTvLightState,mTvDelete;
    public RelativeLayout mRelLightsItem;
    public ImageView mIvArrow;


    public AllLightsAndGroupsViewHolder(View itemView) {
        super(itemView);

        // The check box id here is left_circle_btn, not the left_circle_cb used by the other row
        // holders, so it must match this row's own layout.
        mCbLeftCircle= (CheckBox) itemView.findViewById(R.id.left_circle_btn);
        mTvLightName= (TextView) itemView.findViewById(R.id.light_name_tv);
        mTvLightState= (TextView) itemView.findViewById(R.id.light_state_tv);
        mRelLightsItem= (RelativeLayout) itemView.findViewById(R.id.lights_rel);
        mIvArrow= (ImageView) itemView.findViewById(R.id.arrow_right_iv);
        mTvDelete= (TextView) itemView.findViewById(R.id.delete_tv);
    }
}
