/*
 * Shows short help and where to get support, laid out as GetMoreLightsActivity.
 */
package com.fenneren.iglootest.ui.activitys;

import com.fenneren.iglootest.R;

public class HelpAndSupportActivity extends GetMoreLightsActivity {

    @Override
    protected int getTitleId() {
        return R.string.ui_help_and_support_title;
    }

    @Override
    protected int getTextId() {
        return R.string.ui_help_and_support_text;
    }
}
