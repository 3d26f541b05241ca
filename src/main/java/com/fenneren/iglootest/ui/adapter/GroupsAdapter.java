/*
 * Feeds a RecyclerView with one row per Area, followed by a trailing add-group footer row. Both
 * kinds of row use the same item layout and AllLightsAndGroupsViewHolder. onBindViewHolder tells
 * them apart through getItemViewType, which compares the position with the list size. A group row
 * shows the Area's name and a checkbox that mirrors isOn, drawn with a colour-temperature
 * drawable. Row taps and checkbox toggles go to the OnGroupsViewItemClickListener, and the footer
 * tap goes to onFooterClick.
 */
package com.fenneren.iglootest.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.ui.adapter.viewholders.AllLightsAndGroupsViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter implements View.OnClickListener {


    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_FOOTER = 1;


    private Context mContext;
    /**
     * Starts empty, so with no list given getItemCount is 1 and only the footer shows.
     */
    private List<Area> mGroups = new ArrayList<>();

    /**
     * A null argument keeps the empty list. A non-null list is held by reference, not copied.
     */
    public GroupsAdapter(List<Area> groups) {
        if (groups != null) {
            mGroups = groups;
        }
    }


    /**
     * Null keeps the current list, but the view is still told to rebind every row.
     */
    public void updateAreas(List<Area> groups) {
        if (groups != null) {
            mGroups = groups;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer sits one past the last group. With 3 groups, positions 0 to 2 are TYPE_NORMAL
        // and position 3 is TYPE_FOOTER.
        return position == mGroups.size() ? TYPE_FOOTER : TYPE_NORMAL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (mContext == null) {
            mContext = parent.getContext();
        }

        // Both view types inflate the same layout, so viewType is not read here. The rows differ
        // only in how they are bound.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_gourps, parent, false);

        return new AllLightsAndGroupsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AllLightsAndGroupsViewHolder allLightsAndGroupsViewHolder = (AllLightsAndGroupsViewHolder) holder;
        int viewType = getItemViewType(position);

        allLightsAndGroupsViewHolder.mTvLightState.setVisibility(View.GONE);

        switch (viewType) {

            case TYPE_NORMAL:

                allLightsAndGroupsViewHolder.mIvArrow.setVisibility(View.VISIBLE);
                allLightsAndGroupsViewHolder.mTvLightName.setText(mGroups.get(position).getName());
                // The Area is stored as the row's tag, so the click handler reads it back from the
                // view instead of from a position.
                allLightsAndGroupsViewHolder.mRelLightsItem.setTag(mGroups.get(position));
                allLightsAndGroupsViewHolder.mRelLightsItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(v, (Area) v.getTag());
                        }
                    }
                });
                // Detaching the old listener first stops setChecked on a recycled row from firing
                // the callback bound for the row it showed before.
                allLightsAndGroupsViewHolder.mCbLeftCircle.setOnCheckedChangeListener(null);
                allLightsAndGroupsViewHolder.mCbLeftCircle.setChecked(mGroups.get(position).isOn());
                allLightsAndGroupsViewHolder.mCbLeftCircle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Only a real change reaches the listener. The Area's isOn is not written
                        // here, so it stays the reference value until updateAreas supplies new
                        // data. The position used is the one captured at bind time.
                        if (mGroups.get(position).isOn() != isChecked) {
                            if (position == 0) {
                                mOnItemClickListener.onSwitchChange(mGroups.get(position), isChecked, position);
                            } else {
                                mOnItemClickListener.onSwitchChange(mGroups.get(position), isChecked, position);
                            }
                        }
                    }
                });

                // Chooses the checkbox drawable. When getColTemType is false, the values 2700,
                // 3000, 3500, 4000, 4500 and 5000 map to selector_big_1 through selector_big_6;
                // for example, 4000 gives selector_big_4. Any other value keeps selector_big_1.
                // When it is true, getColorsTemperature indexes Constants.RGBTemBigDrawableIds.
                int colorTemp = mGroups.get(position).getColorTemperature();
                int id = R.drawable.selector_big_1;
                boolean colTemType = mGroups.get(position).getColTemType();
                if (!colTemType) {
                    switch (colorTemp) {
                        case 2700:
                            id = R.drawable.selector_big_1;
                            break;
                        case 3000:
                            id = R.drawable.selector_big_2;
                            break;
                        case 3500:
                            id = R.drawable.selector_big_3;
                            break;
                        case 4000:
                            id = R.drawable.selector_big_4;
                            break;
                        case 4500:
                            id = R.drawable.selector_big_5;
                            break;
                        case 5000:
                            id = R.drawable.selector_big_6;
                            break;
                    }
                } else {
                    id = Constants.RGBTemBigDrawableIds[mGroups.get(position).getColorsTemperature()];
                }
                allLightsAndGroupsViewHolder.mCbLeftCircle.setButtonDrawable(id);
                break;

            case TYPE_FOOTER:

                // The footer shows the add-group text and the add icon. Its checkbox stops taking
                // clicks, so only the row tap reaches onFooterClick.
                allLightsAndGroupsViewHolder.mRelLightsItem.setOnClickListener(OnFooterClickListerner);
                allLightsAndGroupsViewHolder.mTvLightName.setText(R.string.add_new_group);
                allLightsAndGroupsViewHolder.mIvArrow.setVisibility(View.VISIBLE);
                allLightsAndGroupsViewHolder.mCbLeftCircle.setButtonDrawable(R.drawable.add_new_light);
                allLightsAndGroupsViewHolder.mCbLeftCircle.setClickable(false);
                allLightsAndGroupsViewHolder.mIvArrow.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mGroups.size() + 1;
    }

    /**
     * The checkbox and footer handlers use this without a null check, so it must be set before
     * those rows are touched. Only the row-tap handler checks it for null.
     */
    private OnGroupsViewItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnGroupsViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public void onClick(View v) {

    }

    private View.OnClickListener OnFooterClickListerner = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mOnItemClickListener.onFooterClick();
        }
    };

    /**
     * onSwitchChange receives the Area, the new checkbox state and the bound position. onItemClick
     * receives the tapped row view and its Area.
     */
    public interface OnGroupsViewItemClickListener {
        void onSwitchChange(Area group, boolean isOn, int position);

        void onItemClick(View view, Area group);

        void onFooterClick();
    }
}
