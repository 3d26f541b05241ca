/*
 * Builds a settings menu as a dialog pinned to the top-right corner of the screen and wires each
 * entry to its action. The constructor inflates the menu layout, positions the window and calls
 * setView, which attaches the click handlers; callers then call show. Most entries close the menu
 * and start a screen through the stored context. Share and load instead call into the context as a
 * MainActivity, so the context passed in must be one.
 */
package com.fenneren.iglootest.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.AboutActivity;
import com.fenneren.iglootest.ui.activitys.GetMoreLightsActivity;
import com.fenneren.iglootest.ui.activitys.HelpAndSupportActivity;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.activitys.PasscodeActivity;
import com.fenneren.iglootest.ui.activitys.ResetlightActivity;
import com.fenneren.iglootest.ui.activitys.SwitchActivity;
import com.fenneren.iglootest.ui.otaui.OtaUpdateActivity;

public class SettingView {
    private Context mContext;
    private View mViewParent;
    private Dialog mDialog;
    private FragmentManager mFragmentManager;

    private SettingView(Context context,FragmentManager fragmentManager) {
        mContext = context;
        this.mFragmentManager=fragmentManager;
        // The SettingDialog style gives the dialog its look. The layout is inflated without a
        // parent because setContentView makes the dialog window its container.
        mDialog = new Dialog(mContext, R.style.SettingDialog);
        mViewParent = LayoutInflater.from(mContext).inflate(R.layout.item_settting_dialog, null, false);
        mDialog.setContentView(mViewParent);
        Window dialogWindow = mDialog.getWindow();
        // With TOP|RIGHT gravity the window's x and y attributes act as offsets from the top-right
        // corner, which is what lets the lp.y value below move the menu downward.
        dialogWindow.setGravity(Gravity.TOP | Gravity.RIGHT);
        // Shift the dialog down below the toolbar
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.y = ApplicationUtils.dpToPx(48, mContext.getResources());
        dialogWindow.setAttributes(lp);
        setView();
    }

    /**
     * Each call builds a fresh SettingView with its own dialog. Nothing is cached, so two calls
     * give two independent menus.
     */
    public static SettingView getInstance(Context context, FragmentManager fragmentManager){
        SettingView mSettingView =new SettingView(context, fragmentManager);
        return mSettingView;
    }
    private void setView(){
        TextView tvPasscode=(TextView)mViewParent.findViewById(R.id.password_tv);
        TextView tvUpdate=(TextView)mViewParent.findViewById(R.id.update_tv);
        TextView tvAbout=(TextView)mViewParent.findViewById(R.id.about_tv);
        TextView tvGetMoreLights=(TextView)mViewParent.findViewById(R.id.get_more_light_tv);
        TextView tvHelpSupport=(TextView)mViewParent.findViewById(R.id.help_and_support_tv);
        TextView tvShare=(TextView)mViewParent.findViewById(R.id.share_tv);
        TextView tvLoad=(TextView)mViewParent.findViewById(R.id.load_file_tv);
        TextView tvResetlight=(TextView)mViewParent.findViewById(R.id.reset_light_guide);
        TextView tvswitch=(TextView)mViewParent.findViewById(R.id.switch_QA);

        tvUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent=new Intent(mContext,OtaUpdateActivity.class);
                mContext.startActivity(intent);
            }
        });
        tvPasscode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mDialog.dismiss();
                Intent i = new Intent(mContext, PasscodeActivity.class);
                mContext.startActivity(i);
            }
        });
        tvAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent i = new Intent(mContext, AboutActivity.class);
                mContext.startActivity(i);
            }
        });

        // Unlike the other entries, this one starts the screen before dismissing the menu; either
        // way the menu ends up closed.
        tvGetMoreLights.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, GetMoreLightsActivity.class);
                mContext.startActivity(intent);
                mDialog.dismiss();
            }
        });
        tvHelpSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent i = new Intent(mContext, HelpAndSupportActivity.class);
                mContext.startActivity(i);
            }
        });
        // The context is cast to MainActivity, so a menu built with any other context throws
        // ClassCastException on this click.
        tvShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                ((MainActivity)mContext).shareConfiguration();
            }
        });
        // Opens the system file picker for any file type. The chosen file comes back to
        // MainActivity's onActivityResult under request code 7, so the code checked there must
        // match.
        tvLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                ((MainActivity)mContext).startActivityForResult(intent, 7);
            }
        });
        tvResetlight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent=new Intent(mContext, SwitchActivity.class);
                mContext.startActivity(intent);
            }
        });
        tvswitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                Intent intent=new Intent(mContext, ResetlightActivity.class);
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * The isShowing check means repeated taps on whatever opens the menu do not show an already
     * visible dialog again.
     */
    public void show() {

        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }
}
