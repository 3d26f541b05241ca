/*
 * Shows a warning with a message, an optional title and replaceable button labels, like the
 * two-button warning dialog but with its own layout and a single callback. newInstance builds a
 * fresh dialog each time, while getInstance returns the dialog that is still attached and ignores
 * new texts. Only the left button reports to the listener; the right one gets a label but no click
 * handler here.
 */
package com.fenneren.iglootest.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fenneren.iglootest.R;

public class WarnningDialogFragments extends DialogFragment {
    /**
     * Separate from the static in the other warning class, so each class tracks its own attached
     * dialog.
     */
    private static WarnningDialogFragments instance;
    private String mStrTitle;
    private String mMsgWarnning;
    private String mStrLeft;
    private String mStrRight;

    public static WarnningDialogFragments newInstance(String msgWarnning,String strTitle,String strleft,String strRight) {
        WarnningDialogFragments f = new WarnningDialogFragments();
        f.mMsgWarnning =msgWarnning;
        f.mStrTitle=strTitle;
        f.mStrLeft=strleft;
        f.mStrRight=strRight;
        return f;
    }
    public static WarnningDialogFragments getInstance(String msgWarnning,String strTitle,String strleft,String strRight) {
        // Replaced only when absent or no longer added; a dialog on screen is returned unchanged,
        // with its old message.
        if(instance == null || !instance.isAdded()){
            instance = new WarnningDialogFragments();
            instance.mMsgWarnning =msgWarnning;
            instance.mStrTitle=strTitle;
            instance.mStrLeft=strleft;
            instance.mStrRight=strRight;
        }
        return instance;
    }
    public static WarnningDialogFragments newInstance(String msgWarnning) {
        return newInstance(msgWarnning,null,null,null);
    }

    public static WarnningDialogFragments newInstance(String msgWarnning,String strTitle) {
        return newInstance(msgWarnning,strTitle,null,null);
    }
    public static WarnningDialogFragments newInstance(String msgWarnning,String strTitle,String strleft) {
        return newInstance(msgWarnning,strTitle,strleft,null);
    }

    private OnWarnningDialogClickListener mOnWarnningDialogClickListener;

    public void setOnWarnningDialogClickListener(OnWarnningDialogClickListener mOnWarnningDialogClickListener) {
        this.mOnWarnningDialogClickListener = mOnWarnningDialogClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View viewParent = inflater.inflate(R.layout.dialog_fragment_warnnings, container, false);
        TextView tvYes = (TextView) viewParent.findViewById(R.id.save_name_tv);
        TextView tvNo = (TextView) viewParent.findViewById(R.id.cancel_tv);
        TextView tvMsg = (TextView) viewParent.findViewById(R.id.tv_warnning_msg);
        TextView mTvTitle=(TextView) viewParent.findViewById(R.id.title_tv);
        if(mStrTitle!=null){
            mTvTitle.setText(mStrTitle);
        }
        if(mStrLeft!=null){
            tvYes.setText(mStrLeft);
        }
        if(mStrRight!=null){
            // The right button's label can be set, but no listener is attached to it below.
            tvNo.setText(mStrRight);
        }
        tvMsg.setText(mMsgWarnning);
        // The listener must be set before this tap, and the dialog does not dismiss itself here.
        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnWarnningDialogClickListener.onYesClick();
            }
        });
        return viewParent;
    }

    /**
     * A single callback, since only the left button reports back.
     */
    public interface OnWarnningDialogClickListener {
        void onYesClick();
    }
}
