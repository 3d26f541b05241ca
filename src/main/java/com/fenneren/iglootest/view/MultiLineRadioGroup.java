package com.fenneren.iglootest.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup whose RadioButtons sit in nested rows. RadioGroup itself only
 * tracks its direct children, so the nested buttons report to the group here
 * and stay mutually exclusive.
 */
public class MultiLineRadioGroup extends RadioGroup {
    private boolean mProtectFromCheckedChange = false;

    private CompoundButton.OnCheckedChangeListener mChildListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!mProtectFromCheckedChange && isChecked) {
                check(buttonView.getId());
            }
        }
    };

    public MultiLineRadioGroup(Context context) {
        super(context);
    }

    public MultiLineRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // The buttons that check() itself checks or unchecks do not report back.
    @Override
    public void check(int id) {
        boolean protect = mProtectFromCheckedChange;
        mProtectFromCheckedChange = true;
        super.check(id);
        mProtectFromCheckedChange = protect;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof ViewGroup) {
            watchButtons((ViewGroup) child);
        }
    }

    private void watchButtons(ViewGroup row) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View v = row.getChildAt(i);
            if (v instanceof RadioButton) {
                ((RadioButton) v).setOnCheckedChangeListener(mChildListener);
                if (((RadioButton) v).isChecked()) {
                    check(v.getId());
                }
            } else if (v instanceof ViewGroup) {
                watchButtons((ViewGroup) v);
            }
        }
    }
}
