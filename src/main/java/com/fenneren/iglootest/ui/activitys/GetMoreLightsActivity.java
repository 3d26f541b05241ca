/*
 * Tells where more lights can be had. A dark toolbar with a back arrow and a
 * title, and a plain text in the container.
 */
package com.fenneren.iglootest.ui.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.utils.ApplicationUtils;
import com.fenneren.iglootest.utils.StatusBarUtils;

/**
 * HelpAndSupportActivity reuses this screen by overriding getTitleId and getTextId, so any new
 * text screen with this toolbar can subclass it in the same way.
 */
public class GetMoreLightsActivity extends BaseActivity {
    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the main layout for its toolbar and its container; the container must be a
        // FrameLayout or the cast at the end of onCreate fails.
        setContentView(R.layout.activity_main);

        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        // Only the centre title text stays visible; the side texts and the centre image are
        // hidden.
        mTvCenter.setVisibility(View.VISIBLE);
        mTvLeft.setVisibility(View.GONE);
        mTvRight.setVisibility(View.GONE);
        mIvCenter.setVisibility(View.GONE);
        mTvCenter.setTextColor(getResources().getColor(R.color.white));
        // Called from onCreate, so a subclass override takes effect here.
        mTvCenter.setText(getTitleId());

        mToolbar.setNavigationIcon(R.drawable.left_back);
        mToolbar.setNavigationOnClickListener(onLeftBackClickListener);

        TextView tvText = new TextView(this);
        // 16 dp is converted to pixels so the padding scales with screen density.
        int padding = ApplicationUtils.dpToPx(16, getResources());
        tvText.setPadding(padding, padding, padding, padding);
        tvText.setText(getTextId());
        ((FrameLayout) findViewById(R.id.container)).addView(tvText);
    }

    /**
     * Override point for the title string resource.
     */
    protected int getTitleId() {
        return R.string.ui_get_more_lights_title;
    }

    /**
     * Override point for the body string resource.
     */
    protected int getTextId() {
        return R.string.ui_get_more_lights_text;
    }
}
