/*
 * Shows up to three device lists in one RecyclerView: the group's current members, ungrouped
 * devices, and devices listed under the "already grouped" heading. Each non-empty list gets one
 * header row in front of it, so getItemCount, getItemViewType and the index offsets in
 * onBindViewHolder all follow the same layout and must change together. Toggling a row's checkbox
 * writes the flag onto that Device through setGroupCheck and then calls checkChange, which reports
 * the overall selection to the listener. getDevicesToAdd and getDevicesToDelete later read those
 * same flags to work out the membership changes.
 */
package com.fenneren.iglootest.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.adapter.viewholders.AddNewGroupViewHoler;

import java.util.ArrayList;
import java.util.List;

public class AddNewGroupAdapter extends RecyclerView.Adapter {

    /**
     * Filled lazily from the first parent passed to onCreateViewHolder.
     */
    private Context mContext;
    /**
     * The lists hold the caller's own references, not copies, so the check flags set here land on
     * the caller's Device objects.
     */
    private List<Device> mGroupList = new ArrayList<>();
    private List<Device> mUnGroupList = new ArrayList<>();
    private List<Device> mAlreadyGroupList = new ArrayList<>();
    /**
     * An empty name makes the header fall back to R.string.group.
     */
    private String mGroupName = "";


    /**
     * Types 0, 2 and 4 are the header rows above the group, ungrouped and already-grouped lists,
     * and all three share one header layout.
     */
    public static final int TYPE_HEADER = 0; //标题Header的Type
    public static final int TYPE_GROUP_LIST = 1; //普通列表的Type
    public static final int TYPE_CENTER = 2; //未分组Header的Type
    public static final int TYPE_UNGROUP_LIST = 3; //未分组列表的Type
    public static final int TYPE_FOOTER = 4; //尾部Header的Type
    public static final int TYPE_ALREADY_GROUP_LIST = 5; //已经分组列表的Type


    /**
     * A null argument keeps the empty default list, so the count and type logic never sees null.
     */
    public AddNewGroupAdapter(List<Device> groupList, List<Device> unGroupList, List<Device> alreadyGroupList){
        if (groupList != null){
            mGroupList = groupList;
        }
        if (unGroupList != null){
            mUnGroupList = unGroupList;
        }
        if (alreadyGroupList != null){
            mAlreadyGroupList = alreadyGroupList;
        }
    }

    /**
     * groupName must not be null, because equals is called on it; an empty string keeps the
     * default "".
     */
    public AddNewGroupAdapter(List<Device> groupList, List<Device> unGroupList, List<Device> alreadyGroupList, String groupName){
        if (groupList != null){
            mGroupList = groupList;
        }
        if (unGroupList != null){
            mUnGroupList = unGroupList;
        }
        if (alreadyGroupList != null){
            mAlreadyGroupList = alreadyGroupList;
        }
        if (!groupName.equals("")){
            mGroupName = groupName;
        }
    }


    /**
     * A null argument keeps the list already held, so a caller can replace one section only; every
     * row is then rebound.
     */
    public void updateDevices(List<Device> groupList, List<Device> unGroupList, List<Device> alreadyGroupList){
        if (groupList != null){
            mGroupList = groupList;
        }
        if (unGroupList != null){
            mUnGroupList = unGroupList;
        }
        if (alreadyGroupList != null){
            mAlreadyGroupList = alreadyGroupList;
        }
        notifyDataSetChanged();
    }

    /**
     * Collects the checked devices from the ungrouped list first and then from the already-grouped
     * list. Group members are left out, since they only matter here when unchecked.
     */
    public List<Device> getDevicesToAdd(){
        List<Device> mAdd = new ArrayList<>();
        for (Device device : mUnGroupList){
            if (device.getGroupCheck()){
                mAdd.add(device);
            }
        }
        for (Device device : mAlreadyGroupList){
            if (device.getGroupCheck()){
                mAdd.add(device);
            }
        }
        return mAdd;
    }

    /**
     * Group members whose flag has been cleared, meaning the user has unticked them.
     */
    public List<Device> getDevicesToDelete(){
        List<Device> mRemove = new ArrayList<>();
        for (Device device : mGroupList){
            if (!device.getGroupCheck()){
                mRemove.add(device);
            }
        }
        return mRemove;
    }


    /**
     * Picks one of four layouts according to which lists are empty, then compares the position
     * with running totals. Example with group=2, ungroup=3, already=1: position 0 is the header,
     * 1–2 are group rows, 3 is the centre header, 4–6 are ungrouped rows (below 2+3+2=7), 7 is the
     * footer and 8 is the already-grouped row.
     */
    @Override
    public int getItemViewType(int position) {
        if (!mGroupList.isEmpty()){
            if(mUnGroupList.isEmpty()){
                if (mAlreadyGroupList.isEmpty()){
                    if (position == 0){
                        return TYPE_HEADER;
                    }
                    if (position < mGroupList.size()+1 ){
                        return TYPE_GROUP_LIST;
                    }
                }else{
                    if (position == 0){
                        return TYPE_HEADER;
                    }
                    if (position < mGroupList.size()+1 ){
                        return TYPE_GROUP_LIST;
                    }
                    if (position == mGroupList.size()+1 ){
                        return TYPE_FOOTER;
                    }
                    return TYPE_ALREADY_GROUP_LIST;
                }
            }else {
                if (mAlreadyGroupList.isEmpty()){
                    if (position == 0){
                        return TYPE_HEADER;
                    }
                    if (position < mGroupList.size()+1 ){
                        return TYPE_GROUP_LIST;
                    }
                    if (position == mGroupList.size()+1 ){
                        return TYPE_CENTER;
                    }
                    if (position < mGroupList.size()+mUnGroupList.size()+2){
                        return TYPE_UNGROUP_LIST;
                    }
                }else{
                    if (position == 0){
                        return TYPE_HEADER;
                    }
                    if (position < mGroupList.size()+1 ){
                        return TYPE_GROUP_LIST;
                    }
                    if (position == mGroupList.size()+1 ){
                        return TYPE_CENTER;
                    }
                    if (position < mGroupList.size()+mUnGroupList.size()+2){
                        return TYPE_UNGROUP_LIST;
                    }
                    if (position == mGroupList.size()+mUnGroupList.size()+2){
                        return TYPE_FOOTER;
                    }
                    return TYPE_ALREADY_GROUP_LIST;
                }
            }
        }else {
            // With no group section the ungrouped header moves up to position 0, so every boundary
            // shifts down by one.
            if (!mUnGroupList.isEmpty()){
                if (mAlreadyGroupList.isEmpty()){
                    if (position == 0){
                        return TYPE_CENTER;
                    }
                    if (position < mUnGroupList.size()+1){
                        return TYPE_UNGROUP_LIST;
                    }
                }else{
                    if (position == 0){
                        return TYPE_CENTER;
                    }
                    if (position < mUnGroupList.size()+1){
                        return TYPE_UNGROUP_LIST;
                    }
                    if (position == mUnGroupList.size()+1){
                        return TYPE_FOOTER;
                    }
                    return TYPE_ALREADY_GROUP_LIST;
                }
            }else {
                if (!mAlreadyGroupList.isEmpty()){
                    if (position==0){
                        return TYPE_FOOTER;
                    }
                    return TYPE_ALREADY_GROUP_LIST;
                }
            }
        }
        // Reached only when no range matches; onCreateViewHolder maps an unknown type to a bare
        // View.
        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(mContext==null){
            mContext = parent.getContext();
        }
        View view;
        // All header types inflate item_add_group_header and all device rows inflate
        // item_scan_for_lights.
        switch (viewType){
            case TYPE_HEADER:
            case TYPE_CENTER:
            case TYPE_FOOTER:
                 view = LayoutInflater.from(mContext).inflate(R.layout.item_add_group_header,parent,false);
                break;

            case TYPE_GROUP_LIST:
            case TYPE_UNGROUP_LIST:
            case TYPE_ALREADY_GROUP_LIST:
                view = LayoutInflater.from(mContext).inflate(R.layout.item_scan_for_lights,parent,false);
                break;

            default:
                view = new View(mContext);
                break;
        }
        // Every type uses the same holder. onBindViewHolder casts header itemViews to TextView, so
        // the header layout's root must be a TextView.
        return new AddNewGroupViewHoler(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // The type is computed again from the position so that it agrees with the offset
        // arithmetic below.
        int viewType = this.getItemViewType(position);

        final AddNewGroupViewHoler addNewGroupViewHoler = ((AddNewGroupViewHoler)holder);

        switch (viewType){

            case TYPE_HEADER:
                holder.itemView.setVisibility(View.VISIBLE);
                if (mGroupName.equals("")){
                    ((TextView)holder.itemView).setText(R.string.group);
                }else {
                    ((TextView)holder.itemView).setText(mGroupName);
                }
                break;
            case TYPE_GROUP_LIST:
                //当前组内的灯
                addNewGroupViewHoler.mTvLightName.setText(mGroupList.get(position-1).getName());
                // The old listener is removed before setChecked, so that restoring the state on a
                // recycled holder cannot fire the previous row's listener and change another
                // device's flag.
                addNewGroupViewHoler.mCbLeftCircle.setOnCheckedChangeListener(null);
                addNewGroupViewHoler.mCbLeftCircle.setChecked(mGroupList.get(position - 1).getGroupCheck());
                addNewGroupViewHoler.mCbLeftCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        mGroupList.get(position-1).setGroupCheck(isChecked);
                        checkChange();
                        // Only an untick is reported per row, through CancelGorupLight; ticks are
                        // reported only as part of checkChange's totals.
                        if(!isChecked){
                            mOnLightCheckListener.CancelGorupLight(mGroupList.get(position-1));
                        }
                    }
                });
                addNewGroupViewHoler.mCbLeftCircle.setButtonDrawable(R.drawable.selector_scan_lights_rb);
                break;
            case TYPE_CENTER:
                if (mUnGroupList.isEmpty()){
                    holder.itemView.setVisibility(View.GONE);
                }else {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((TextView)holder.itemView).setText(R.string.ungrouped_lights);
                }
                break;
            case TYPE_UNGROUP_LIST:
                //添加未分组的
                final Device tempDevice;
                // Without a group section, only the centre header comes before these rows.
                // Otherwise the group header, the group rows and the centre header do. Example
                // with group=2: position 4 maps to index 4-2-2=0.
                if (mGroupList.isEmpty()){
                    tempDevice = mUnGroupList.get(position-1);
                }else {
                    tempDevice = mUnGroupList.get(position-2-mGroupList.size());
                }
                addNewGroupViewHoler.mTvLightName.setText(tempDevice.getName());
                addNewGroupViewHoler.mCbLeftCircle.setOnCheckedChangeListener(null);
                addNewGroupViewHoler.mCbLeftCircle.setChecked(tempDevice.getGroupCheck());
                addNewGroupViewHoler.mCbLeftCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                tempDevice.setGroupCheck(isChecked);
                                checkChange();
                                if (isChecked){
                                    // false marks the device as coming from the ungrouped list.
                                    mOnLightCheckListener.SelectGroupLight(buttonView, tempDevice, false);
                                }
                            }
                        });


                // Ungrouped and group rows share one checkbox drawable; already-grouped rows use a
                // different one.
                addNewGroupViewHoler.mCbLeftCircle.setButtonDrawable(R.drawable.selector_scan_lights_rb);
                break;

            case TYPE_FOOTER:
                //已经被分组
                if (mAlreadyGroupList.isEmpty()){
                    holder.itemView.setVisibility(View.GONE);
                }else {
                    holder.itemView.setVisibility(View.VISIBLE);
                    ((TextView)holder.itemView).setText(R.string.already_grouped_lights);
                    ((TextView)holder.itemView).setBackgroundResource(R.drawable.bg_already_group_item);
                }

                break;

            case TYPE_ALREADY_GROUP_LIST:
                //添加已经被分组
                final Device tempDevice2;
                // The offset counts the headers and rows placed before this section: 1, 2+ungroup,
                // 2+group, or 3+group+ungroup. Example with group=2, ungroup=3: position 8 maps to
                // 8-3-2-3=0.
                if (mGroupList.isEmpty()){
                    if (mUnGroupList.isEmpty()){
                        tempDevice2 = mAlreadyGroupList.get(position-1);
                    }else {
                        tempDevice2 = mAlreadyGroupList.get(position-2-mUnGroupList.size());
                    }
                }else {
                    if (mUnGroupList.isEmpty()){
                        tempDevice2 = mAlreadyGroupList.get(position-2-mGroupList.size());
                    }else {
                        tempDevice2 = mAlreadyGroupList.get(position-3-mGroupList.size()-mUnGroupList.size());
                    }
                }
                addNewGroupViewHoler.mTvLightName.setText(tempDevice2.getName());
                addNewGroupViewHoler.mCbLeftCircle.setOnCheckedChangeListener(null);
                addNewGroupViewHoler.mCbLeftCircle.setChecked(tempDevice2.getGroupCheck());
                addNewGroupViewHoler.mCbLeftCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        tempDevice2.setGroupCheck(isChecked);
                        checkChange();
                        if(isChecked){
                            // true tells the listener the device is already in another group.
                            mOnLightCheckListener.SelectGroupLight(buttonView, tempDevice2, true);
                        }
                    }
                });
                addNewGroupViewHoler.mCbLeftCircle.setButtonDrawable(R.drawable.selector_scan_check_finish_rb);
                break;

            default:
                break;

        }

    }


    /**
     * isCheck becomes true when any group member is unchecked or any device in the other two lists
     * is checked, meaning there is a pending change. lightsCount counts every checked device
     * across all three lists. Example: two checked members and nothing else gives HasNoLightCheck;
     * if one member is unticked, the result is HasLightCheck(1).
     */
    private void checkChange(){
        int lightsCount = 0;
        boolean isCheck = false;
        for (Device d : mGroupList){
            if(d.getGroupCheck()){
                lightsCount++;
                continue;
            }
            // an unchecked group member is a pending change as well
            isCheck = true;
        }
        for (Device d : mUnGroupList){
            if(d.getGroupCheck()){
                if (!isCheck){
                    isCheck = true;
                }
                lightsCount++;
            }
        }
        for (Device d : mAlreadyGroupList){
            if(d.getGroupCheck()){
                if (!isCheck){
                    isCheck = true;
                }
                lightsCount++;
            }
        }

        // Both callbacks are skipped while no listener is set.
        if (isCheck){
            if (mOnLightCheckListener!=null){
                mOnLightCheckListener.HasLightCheck(lightsCount);
            }
        }else {
            if (mOnLightCheckListener!=null){
                mOnLightCheckListener.HasNoLightCheck();
            }
        }
    }

    /**
     * Does not trigger a rebind, so the header shows the new name only after its row is bound
     * again.
     */
    public void setGroupName(String groupName){
        mGroupName = groupName;
    }

    /**
     * Adds one header row for each non-empty list. Example: 2+3+1 devices plus three headers gives
     * 9.
     */
    @Override
    public int getItemCount() {
        int count = mGroupList.size() +  mUnGroupList.size() + mAlreadyGroupList.size();
        if (!mGroupList.isEmpty()) count++;
        if (!mUnGroupList.isEmpty()) count++;
        if (!mAlreadyGroupList.isEmpty()) count++;
        return count;
    }

    /**
     * May stay null; checkChange tests it before calling, while the row listeners call it
     * directly.
     */
    private OnLightCheckListener mOnLightCheckListener;
    public void setOnLightCheckListener(OnLightCheckListener onLightCheckListener){
        this.mOnLightCheckListener = onLightCheckListener;
    }
    /**
     * HasLightCheck and HasNoLightCheck come from checkChange; SelectGroupLight and
     * CancelGorupLight come from individual row toggles.
     */
    public interface OnLightCheckListener{
        void HasLightCheck(int countCheck);
        void HasNoLightCheck();
        void SelectGroupLight(CompoundButton buttonView, Device lightDevice, boolean isAlreadyGroup);
        void CancelGorupLight(Device lightDevice);
    }
}
