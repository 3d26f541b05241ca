/*
 * Shows scanned BLE devices in a RecyclerView as two titled sections. Unsynced devices have
 * tickable checkboxes, and synced ones are greyed out with a finished icon. A section and its
 * title row appear only when its list is non-empty, so getItemCount, getItemViewType and the index
 * arithmetic in onBindViewHolder must all agree on that layout. Ticking a box stores the choice on
 * the BleScanInfo and tells the OnHasLightCheckLlistener whether any unsynced device is ticked.
 * getSelectDiscoveredDevices later collects the ticked devices.
 */
package com.fenneren.iglootest.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.model.devices.ScanInfo;
import com.fenneren.iglootest.data.model.devices.BleScanInfo;
import com.fenneren.iglootest.ui.adapter.viewholders.ScanCSRmeshViewHolder;
import com.fenneren.iglootest.ui.adapter.viewholders.ScanLightsViewHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScanCSRmeshAdapter extends RecyclerView.Adapter {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_UNSYNCED_LIST = 1;
    public static final int TYPE_CENTER = 2;
    public static final int TYPE_SYNCED_LIST = 3;

    private final String Tag = "ScanCSRmeshAdapter";
    private Context mContext;
    /**
     * Both lists start empty and are later replaced by reference, never copied.
     */
    private List<BleScanInfo> mUnsyncedLights = new ArrayList<BleScanInfo>();
    private List<ScanInfo> mSyncedLights = new ArrayList<ScanInfo>();

    private boolean lightCanTouch = true;

    public ScanCSRmeshAdapter(List<BleScanInfo> UnsyncedLights, List<ScanInfo> SyncedLights) {
        if (UnsyncedLights != null) {
            mUnsyncedLights = UnsyncedLights;
        }
        if (SyncedLights != null) {
            mSyncedLights = SyncedLights;
        }
    }

    /**
     * A null argument keeps that list as it is. The view is rebound in either case.
     */
    public void updateDevices(List<BleScanInfo> UnsyncedLights, List<ScanInfo> SyncedLights) {
        if (UnsyncedLights != null) {
            mUnsyncedLights = UnsyncedLights;
        }
        if (SyncedLights != null) {
            mSyncedLights = SyncedLights;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Worked layout with 3 unsynced and 2 synced devices: 0 is the header, 1 to 3 are unsynced
        // rows, 4 is the center title, and 5 and 6 are synced rows. With no unsynced devices, the
        // synced title sits at 0. Any position matching no case falls back to TYPE_HEADER.
        int type = TYPE_HEADER;
        if (!mUnsyncedLights.isEmpty()) {
            if (position == 0) {
                type = TYPE_HEADER;
            } else if (position < mUnsyncedLights.size() + 1) {
                type = TYPE_UNSYNCED_LIST;
            } else {
                if (!mSyncedLights.isEmpty()) {
                    if (position == mUnsyncedLights.size() + 1)
                        type = TYPE_CENTER;
                    else
                        type = TYPE_SYNCED_LIST;
                }
            }
        } else {
            if (!mSyncedLights.isEmpty()) {
                if (position == 0)
                    type = TYPE_CENTER;
                else
                    type = TYPE_SYNCED_LIST;
            }
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) {
            mContext = parent.getContext();
        }

        View view;

        // The two title types share the header layout, and the two list types share the row
        // layout. Binding then tells them apart by type.
        switch (viewType) {
            case TYPE_HEADER:
            case TYPE_CENTER:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_add_group_header, parent, false);
                break;
            case TYPE_UNSYNCED_LIST:
            case TYPE_SYNCED_LIST:
                view = LayoutInflater.from(mContext).inflate(R.layout.list_row, parent, false);
                break;
            default:
                view = new View(mContext);
                break;
        }

        return new ScanCSRmeshViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ScanCSRmeshViewHolder scanCSRmeshViewHolder = (ScanCSRmeshViewHolder) holder;
        int type = getItemViewType(position);
        TextView textView;
        switch (type) {
            case TYPE_HEADER:
                // This cast needs the header layout's root view to be a TextView.
                textView = (TextView) scanCSRmeshViewHolder.itemView;
                textView.setText(R.string.unsynced_lights);
                break;

            case TYPE_UNSYNCED_LIST:
                // Subtracting one skips the header row.
                final BleScanInfo d = mUnsyncedLights.get(position - 1);
                scanCSRmeshViewHolder.mTvLightName.setTextColor(mContext.getResources().getColor(R.color.white));
                scanCSRmeshViewHolder.mTvLightName.setText(d.getName());
                // Detaching the old listener first stops setChecked on a recycled row from firing
                // the callback of the device it showed before.
                scanCSRmeshViewHolder.mLeftCircle.setOnCheckedChangeListener(null);
                scanCSRmeshViewHolder.mLeftCircle.setChecked(d.getCsrmeshCheck());
                scanCSRmeshViewHolder.mLeftCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // While touching is disabled, the tick is neither stored on the device nor
                        // reported.
                        if (lightCanTouch) {
                            d.setCsrmeshCheck(isChecked);
                            //至少有一个選勾
                            for (BleScanInfo sd : mUnsyncedLights) {
                                if (sd.getCsrmeshCheck()) {
                                    mOnHasLightCheckLlistener.HasLightCheck();
                                    return;
                                }
                            }
                            mOnHasLightCheckLlistener.HasNoLightCheck();
                        }
                    }
                });
                scanCSRmeshViewHolder.mLeftCircle.setButtonDrawable(R.drawable.selector_scan_lights_rb);
                break;

            case TYPE_CENTER:
                textView = (TextView) scanCSRmeshViewHolder.itemView;
                textView.setText(R.string.synced_lights);
                break;

            case TYPE_SYNCED_LIST:
                int pos;
                scanCSRmeshViewHolder.mLeftCircle.setBackgroundResource(R.drawable.scan_light_check_finish);
                scanCSRmeshViewHolder.mTvLightName.setTextColor(mContext.getResources().getColor(R.color.grey_text_color));
                if (!mUnsyncedLights.isEmpty()) {
                    // Skips the header, the unsynced rows and the center title. With 3 unsynced
                    // devices, position 5 gives index 0. With no unsynced section, only the title
                    // at 0 is skipped.
                    pos = position - 2 - mUnsyncedLights.size();
                } else {
                    pos = position - 1;
                }
                scanCSRmeshViewHolder.mTvLightName.setText(mSyncedLights.get(pos).getName());
                break;
        }
    }

    public void setLightCanTouch(boolean canTouch) {
        lightCanTouch = canTouch;
    }

    public void removeDevice(ScanInfo device) {
        // Removes every unsynced entry whose name equals the device's name. Removal goes through
        // the iterator so the list can shrink mid-walk. TextUtils.equals counts two null names as
        // equal.
        Iterator<BleScanInfo> iterator = mUnsyncedLights.iterator();
        while (iterator.hasNext()) {
            BleScanInfo s = iterator.next();
            if (TextUtils.equals(s.getName(), device.getName())) {
                iterator.remove();
            }
        }
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Each non-empty list adds one title row. For example, 3 unsynced and 2 synced devices
        // give 7 rows, and two empty lists give 0.
        count = mUnsyncedLights.size() + mSyncedLights.size();
        //如果有一個list不需要tittle 就把這行拿掉
        if (!mUnsyncedLights.isEmpty()) count++;
        if (!mSyncedLights.isEmpty()) count++;
        return count;
    }


    /**
     * Builds a new list of the ticked unsynced devices on each call, keeping display order.
     */
    public List<BleScanInfo> getSelectDiscoveredDevices() {
        List<BleScanInfo> scanDevices = new ArrayList<>();

        for (BleScanInfo s : mUnsyncedLights) {
            if (s.getCsrmeshCheck()) {
                scanDevices.add(s);
            }
        }

        return scanDevices;

    }

    public int getSelectDevicesCount() {
        // Counts by building the full selection list each time.
        return getSelectDiscoveredDevices().size();
    }

    private OnHasLightCheckLlistener mOnHasLightCheckLlistener;

    public void setOnHasLightCheckLlistener(OnHasLightCheckLlistener OnHasLightCheckLlistener) {
        this.mOnHasLightCheckLlistener = OnHasLightCheckLlistener;
    }

    /**
     * Reports after each accepted toggle whether at least one unsynced device is ticked.
     */
    public interface OnHasLightCheckLlistener {
        public void HasLightCheck();

        public void HasNoLightCheck();
    }
}
