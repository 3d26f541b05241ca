/*
 * Lists every device, followed by one footer row that reports its clicks through onItemFootClick.
 * Each device row is a ViewDragLayout that can be swiped open to reach a delete button, and
 * mPerViewDragLayout ensures only one row stays open. The checkbox shows the device's on/off state
 * and uses a drawable chosen from its colour temperature. Row taps and long presses go through the
 * adapter's own onClick and onLongClick, which read the Device from the view's tag and forward it
 * to mOnItemClickListener.
 */
package com.fenneren.iglootest.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.adapter.viewholders.AllLightsAndGroupsViewHolder;
import com.fenneren.iglootest.view.ViewDragLayout;

import java.util.ArrayList;
import java.util.List;

public class AllLightsAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private Context mContext;
    private List<Device> mDevices = new ArrayList<>();
    /**
     * The row most recently swiped open, so it can be closed when a different row opens.
     */
    private ViewDragLayout mPerViewDragLayout;
    private static final String Tag = "AllLightsAdapter";
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_FOOTER = 1;

    public AllLightsAdapter(List<Device> devices) {
        Log.d(Tag, "AllLightsAdapter: ");
        mDevices = devices;
    }

    public void updateDevices(List<Device> devices) {
        Log.d(Tag, "updateDevices: ");
        if (devices != null)
            mDevices = devices;
        notifyDataSetChanged();
    }

    /**
     * Refreshes only the rows whose device ID matches. Because device rows come before the footer,
     * a list index is also the adapter position.
     */
    public void updateDevices(Device device) {
        Log.d(Tag, "updateDevices: deviceId ==" + device.getDeviceID());
        for (Device d : mDevices) {
            if (d.getDeviceID() == device.getDeviceID()) {
                notifyItemChanged(mDevices.indexOf(d));
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // The footer sits at index size, straight after the last device.
        if (position == mDevices.size()) {
            type = TYPE_FOOTER;
        } else {
            type = TYPE_NORMAL;
        }
        return type;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) {
            mContext = parent.getContext();
        }
        View view;
        if (viewType == TYPE_FOOTER) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_lights_foot, parent, false);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_lights, parent, false);
        }
        return new AllLightsAndGroupsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final AllLightsAndGroupsViewHolder defaultHolder = ((AllLightsAndGroupsViewHolder) holder);
        int viewType = getItemViewType(position);

        if (viewType == TYPE_NORMAL) {

            final Device device = mDevices.get(position);
            defaultHolder.mTvLightName.setText(device.getName());
            // The adapter itself handles the click; the Device tag is how onClick and onLongClick
            // know which device was hit.
            defaultHolder.mRelLightsItem.setOnClickListener(AllLightsAdapter.this);
            defaultHolder.mRelLightsItem.setOnLongClickListener(AllLightsAdapter.this);
            defaultHolder.mRelLightsItem.setTag(device);

            ((ViewDragLayout) defaultHolder.itemView).setOnViewDragListener(new ViewDragLayout.ViewDragListener() {
                @Override
                public void onOpen(ViewDragLayout viewDragLayout) {
                    // Closes the previously opened row when a different one opens.
                    if (mPerViewDragLayout != null && !mPerViewDragLayout.equals(viewDragLayout)) {
                        mPerViewDragLayout.close();
                    }
                    mPerViewDragLayout = viewDragLayout;
                }

                @Override
                public void onDrag(float percent) {
                }

                @Override
                public void onClose() {

                }
            });


            // The listener is detached so that setting the bound device's state does not fire the
            // previous row's callback.
            defaultHolder.mCbLeftCircle.setOnCheckedChangeListener(null);
            defaultHolder.mCbLeftCircle.setChecked(device.isOn());
            defaultHolder.mCbLeftCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The toggle is forwarded only when it differs from the device's state and the
                    // device is connected; otherwise the box changes visually but nothing is sent.
                    if (device.isOn() != isChecked && device.isConnected())
                        mOnLightStateClickListener.onLightStateCheck(device, isChecked);
                }
            });


            // The default drawable, kept for any kelvin value not listed below.
            int idStatus = R.drawable.selector_big_1;

            boolean colTemType = device.getColTemType();
            // For a fixed-white device, kelvin values from 2700 to 5000 map to six drawables; for
            // example, 3500 gives selector_big_3.
            if (!colTemType) {
                int colorTemperature = device.getColorTemperature();
                Log.d("", "onBindViewHolder: colorTemperature==" + colorTemperature);
                switch (colorTemperature) {
                    case 2700:
                        idStatus = R.drawable.selector_big_1;
                        break;
                    case 3000:
                        idStatus = R.drawable.selector_big_2;
                        break;
                    case 3500:
                        idStatus = R.drawable.selector_big_3;
                        break;
                    case 4000:
                        idStatus = R.drawable.selector_big_4;
                        break;
                    case 4500:
                        idStatus = R.drawable.selector_big_5;
                        break;
                    case 5000:
                        idStatus = R.drawable.selector_big_6;
                        break;
                }
                Log.i(Tag, "colorTemperature" + colorTemperature);
            } else {
                int colorsTemperature = device.getColorsTemperature();
                // colorsTemperature is used directly as an array index, so it must lie within
                // RGBTemBigDrawableIds.
                idStatus = Constants.RGBTemBigDrawableIds[colorsTemperature];
            }
            defaultHolder.mCbLeftCircle.setButtonDrawable(idStatus);

            if (device.isConnected()) {
                defaultHolder.mTvLightState.setText(R.string.connected);
            } else {
                defaultHolder.mTvLightState.setText(R.string.not_in_range);

                // Being disconnected overrides the temperature drawable with big_off.
                defaultHolder.mCbLeftCircle.setButtonDrawable(R.drawable.big_off);
            }


            // The tag stores the position at bind time, and that int is what onItemDeleteClick
            // receives.
            defaultHolder.mTvDelete.setTag(position);
            defaultHolder.mTvDelete.setOnClickListener(OnDeleteClickListener);
        } else {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onItemFootClick();
                }
            });
        }
    }

    /**
     * One shared instance serves every row's delete button; the position comes from the view's
     * tag.
     */
    private View.OnClickListener OnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemDeleteClick((int) v.getTag());
            }
        }
    };


    @Override
    public int getItemCount() {
        // One extra row for the footer.
        return mDevices.size() + 1;
    }

    /**
     * endPosition is inclusive, except when it equals size (the footer), which is then excluded.
     * Example with 5 devices: (2,5) returns indices 2–4, and (0,3) returns 0–3.
     */
    public List<Device> getVisibleItemDevices(int startPosition, int endPosition) {
        if (endPosition == mDevices.size()) {
            return mDevices.subList(startPosition, endPosition);
        }
        return mDevices.subList(startPosition, endPosition + 1);
    }


    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemClick(v, (Device) v.getTag());
        }
    }


    private OnLightsViewItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnLightsViewItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    private OnLightStateCheckListener mOnLightStateClickListener = null;

    public void setOnLightStateClickListener(OnLightStateCheckListener onLightStateCheckListener) {
        mOnLightStateClickListener = onLightStateCheckListener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mOnItemClickListener != null) {
            mOnItemClickListener.onItemLongClick(v, (Device) v.getTag());
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    public interface OnLightsViewItemClickListener {

        void onItemFootClick();

        void onItemClick(View view, Device device);

        void onItemLongClick(View view, Device device);

        void onItemDeleteClick(int position);
    }

    public interface OnLightStateCheckListener {
        void onLightStateCheck(Device device, boolean isChecked);
    }


}
