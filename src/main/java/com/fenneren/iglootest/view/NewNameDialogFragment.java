/*
 * Shows a dialog for editing a name, filled in with the current name and showing an optional
 * title. newInstance stores both texts in fields and in the fragment arguments; onCreate reads
 * them back from the arguments, and onCreateView builds the form. Save and cancel only pass the
 * click on to the listener set with setOnNewNameDialogClickListerner. That listener must be set
 * before the dialog is shown, and it decides when the dialog closes.
 */
package com.fenneren.iglootest.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fenneren.iglootest.R;

public class NewNameDialogFragment extends DialogFragment {
    private String mLightName;
    private String mStrTitle;
    public static NewNameDialogFragment newInstance(String lightName,String strTitle) {
        NewNameDialogFragment f = new NewNameDialogFragment();
        f.mLightName=lightName;
        Log.d("NewNameDialogFragment", "newInstance: "+lightName);
        f.mStrTitle=strTitle;
        // The arguments bundle survives the system rebuilding the fragment; the fields and the
        // listener do not.
        Bundle args = new Bundle();
        args.putString("lightName", lightName);
        args.putString("title", strTitle);
        f.setArguments(args);
        return f;
    }
    private OnNewNameDialogClickLiterner mOnNewNameDialogClickLiterner;

    public void setOnNewNameDialogClickListerner(OnNewNameDialogClickLiterner mOnNewNameDialogClickLiterner) {
        this.mOnNewNameDialogClickLiterner = mOnNewNameDialogClickLiterner;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the system, the dialog takes its texts from the arguments; with no screen
        // listening for its answer any more, it closes.
        mLightName = getArguments().getString("lightName");
        mStrTitle = getArguments().getString("title");
        if (mOnNewNameDialogClickLiterner == null) {
            dismiss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This has to run before the dialog's content is set, which happens after onCreateView, so
        // it comes first here.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View mViewParent = inflater.inflate(R.layout.dialog_fragment_created_name, container, false);
        TextView mTvTitle=(TextView) mViewParent.findViewById(R.id.title_tv);
        TextView tvSaveName = (TextView) mViewParent.findViewById(R.id.save_name_tv);
        TextView tvCancel = (TextView) mViewParent.findViewById(R.id.cancel_tv);
        final EditText etNewName = (EditText) mViewParent.findViewById(R.id.new_light_name_et);
        etNewName.setText(mLightName);
        Log.d("NewNameDialogFragment", "onCreateView.mLightName=== "+mLightName);
        // Puts the cursor after the last character so typing continues the existing name.
        etNewName.setSelection(mLightName.length());
        // With no title, the layout's default title text stays.
        if(mStrTitle!=null){
            mTvTitle.setText(mStrTitle);
        }
        tvSaveName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is passed exactly as typed, whether empty or untrimmed; checking it is
                // left to the listener.
                String name = etNewName.getText().toString();
                mOnNewNameDialogClickLiterner.OnSaveNameClick(name);
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mOnNewNameDialogClickLiterner.OnCancelClick();
            }
        });
        etNewName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only when the field gains focus does this ask the window to keep the soft
                // keyboard shown.
                if (hasFocus) {

                    getDialog()
                            .getWindow()
                            .setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                            );
                }
            }
        });

        return mViewParent;
    }

    /**
     * Callback for the two buttons; the dialog does not close itself on either one.
     */
    public interface OnNewNameDialogClickLiterner {

        void OnSaveNameClick(String name);

        void OnCancelClick();
    }
}
