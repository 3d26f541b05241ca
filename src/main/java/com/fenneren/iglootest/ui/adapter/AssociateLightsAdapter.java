/*
 * Displays the associated devices as a read-only list. Each row shows a device name in a fixed
 * grey colour with a "finished" checkbox drawable, and no listeners are attached. updateDevices
 * swaps in a new non-null list and rebinds every row.
 */
package com.fenneren.iglootest.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.adapter.viewholders.ScanLightsViewHolder;

import java.util.List;

public class AssociateLightsAdapter extends RecyclerView.Adapter {

    private Context mContext;
    /**
     * Assigned without a null check, so it must be non-null before the first layout, because
     * getItemCount calls size on it.
     */
    private List<Device> mAssociatedDevices;


    public AssociateLightsAdapter(List<Device> associatedDevices) {
        mAssociatedDevices = associatedDevices;
    }

    public void updateDevices(List<Device> devices) {
        if (devices != null) {
            mAssociatedDevices = devices;
        }
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) {
            mContext = parent.getContext();
        }
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_scan_for_lights, null);
        return new ScanLightsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows map one-to-one to list indices; there is no header or footer.
        final String associatedDeviceName = mAssociatedDevices.get(position).getName();
        ((ScanLightsViewHolder) holder).mTvLightName.setText(associatedDeviceName);
        ((ScanLightsViewHolder) holder).mTvLightName.setTextColor(Color.parseColor("#5b5f69"));
        ((ScanLightsViewHolder) holder).mLeftCircle.setButtonDrawable(R.drawable.scan_light_finish);
    }

    @Override
    public int getItemCount() {
        return mAssociatedDevices.size();
    }

}
