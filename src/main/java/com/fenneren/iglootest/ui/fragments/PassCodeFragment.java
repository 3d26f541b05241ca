/*
 * Collects a four-digit passcode from an on-screen keypad, stores it as the passphrase of the
 * place whose id Utils reports as latest used, then replaces the container with a lights screen.
 * Keypad touches feed setKeycode and deleteKeycode, which keep mStringKeyCode and the four display
 * boxes in step. The boxes themselves swallow touches and the soft keyboard stays hidden.
 * setToolbar rebuilds the host activity's toolbar: Save calls save once four digits exist, and
 * either a Next action (no passphrase yet) or a back arrow (passphrase already set) is added. save
 * writes at once on first setup but asks for confirmation in a dialog when a passphrase already
 * exists.
 */
package com.fenneren.iglootest.ui.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Place;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.utils.StatusBarUtils;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.WarnningDialogFragment;

import java.lang.ref.WeakReference;

public class PassCodeFragment extends Fragment {

    /**
     * Root inflated in onCreateView; initView looks up every keypad and box view inside it, so
     * this must be set before initView runs.
     */
    private View mParentView;

    /**
     * Display boxes: box N shows the Nth character of mStringKeyCode, and only setKeycode and
     * deleteKeycode write to them.
     */
    private EditText mEtPwd1;
    private EditText mEtPwd2;
    private EditText mEtPwd3;
    private EditText mEtPwd4;

    /**
     * Digit keys 1 to 9; key 0 is the TextView mTVKey0 and delete is the FrameLayout, and all of
     * them share onKeycodeTouchListener.
     */
    private LinearLayout mLinKey1;
    private LinearLayout mLinKey2;
    private LinearLayout mLinKey3;
    private LinearLayout mLinKey4;
    private LinearLayout mLinKey5;
    private LinearLayout mLinKey6;
    private LinearLayout mLinKey7;
    private LinearLayout mLinKey8;
    private LinearLayout mLinKey9;

    private FrameLayout mLinKeyDelete;
    private TextView mTVKey0;

    private TextView mTvEnterPasscode;

    /**
     * Place loaded in save and kept as a field so the dialog's yes callback can update the same
     * object later.
     */
    private Place mPlace;

    /**
     * Digits typed so far, between zero and four characters, because setKeycode stops appending at
     * four.
     */
    private StringBuffer mStringKeyCode = new StringBuffer();

    /**
     * Host activity, held weakly and set in onAttach; the casts there and in setToolbar throw
     * ClassCastException unless the host is MainActivity.
     */
    private WeakReference<MainActivity> mActivity;

    public static PassCodeFragment newInstance() {
        PassCodeFragment passCodeFragment = new PassCodeFragment();
        return passCodeFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = new WeakReference<>((MainActivity) context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Relies on onAttach having already set mActivity; with the soft input forced hidden, the
        // keypad is the only way to enter digits.
        super.onCreate(savedInstanceState);

        //隐藏键盘
        mActivity.get().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        // Works on the host activity's toolbar rather than this fragment's views, so it can run
        // before the layout is inflated.
        setToolbar();

        mParentView = inflater.inflate(R.layout.fragment_pass_code, null);
        initView();
        setListener();

        // Box one starts focused, and each digit then moves focus one box on.
        mEtPwd1.requestFocus();
        mEtPwd1.setFocusable(true);// Just set focus on edittext


        return mParentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Picks the prompt with the same test setToolbar and save use: no stored place, or an
        // empty passphrase, means first-time setup.
        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(getActivity()));

        if ((place == null || place.getPassphrase().equals(""))) {
            mTvEnterPasscode.setText(R.string.enter_your_passcode);
        } else {
            mTvEnterPasscode.setText(R.string.enter_your_new_passcode);
        }
    }

    private void initView() {
        mEtPwd1 = (EditText) mParentView.findViewById(R.id.pwd1_et);
        mEtPwd2 = (EditText) mParentView.findViewById(R.id.pwd2_et);
        mEtPwd3 = (EditText) mParentView.findViewById(R.id.pwd3_et);
        mEtPwd4 = (EditText) mParentView.findViewById(R.id.pwd4_et);

        mTVKey0 = (TextView) mParentView.findViewById(R.id.key0_tv);

        mLinKey1 = (LinearLayout) mParentView.findViewById(R.id.key1_lin);
        mLinKey2 = (LinearLayout) mParentView.findViewById(R.id.key2_lin);
        mLinKey3 = (LinearLayout) mParentView.findViewById(R.id.key3_lin);
        mLinKey4 = (LinearLayout) mParentView.findViewById(R.id.key4_lin);
        mLinKey5 = (LinearLayout) mParentView.findViewById(R.id.key5_lin);
        mLinKey6 = (LinearLayout) mParentView.findViewById(R.id.key6_lin);
        mLinKey7 = (LinearLayout) mParentView.findViewById(R.id.key7_lin);
        mLinKey8 = (LinearLayout) mParentView.findViewById(R.id.key8_lin);
        mLinKey9 = (LinearLayout) mParentView.findViewById(R.id.key9_lin);

        mLinKeyDelete = (FrameLayout) mParentView.findViewById(R.id.key_delete_fra);

        mTvEnterPasscode = (TextView) mParentView.findViewById(R.id.enter_your_passcode_tv);
    }

    private void setListener() {
        mEtPwd1.setOnTouchListener(onPwdEdittextTouchListener);
        mEtPwd2.setOnTouchListener(onPwdEdittextTouchListener);
        mEtPwd3.setOnTouchListener(onPwdEdittextTouchListener);
        mEtPwd4.setOnTouchListener(onPwdEdittextTouchListener);

        mLinKey1.setOnTouchListener(onKeycodeTouchListener);
        mLinKey2.setOnTouchListener(onKeycodeTouchListener);
        mLinKey3.setOnTouchListener(onKeycodeTouchListener);
        mLinKey4.setOnTouchListener(onKeycodeTouchListener);
        mLinKey5.setOnTouchListener(onKeycodeTouchListener);
        mLinKey6.setOnTouchListener(onKeycodeTouchListener);
        mLinKey7.setOnTouchListener(onKeycodeTouchListener);
        mLinKey8.setOnTouchListener(onKeycodeTouchListener);
        mLinKey9.setOnTouchListener(onKeycodeTouchListener);
        mTVKey0.setOnTouchListener(onKeycodeTouchListener);
        mLinKeyDelete.setOnTouchListener(onKeycodeTouchListener);
    }

    /**
     * Maps the touched view to its digit, or to a delete, and forwards it; returning false leaves
     * the event unconsumed for the view's own handling.
     */
    private View.OnTouchListener onKeycodeTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v.equals(mLinKey1)) {
                setKeycode("1");
            }
            if (v.equals(mLinKey2)) {
                setKeycode("2");
            }
            if (v.equals(mLinKey3)) {
                setKeycode("3");
            }
            if (v.equals(mLinKey4)) {
                setKeycode("4");
            }
            if (v.equals(mLinKey5)) {
                setKeycode("5");
            }
            if (v.equals(mLinKey6)) {
                setKeycode("6");
            }
            if (v.equals(mLinKey7)) {
                setKeycode("7");
            }
            if (v.equals(mLinKey8)) {
                setKeycode("8");
            }
            if (v.equals(mLinKey9)) {
                setKeycode("9");
            }
            if (v.equals(mTVKey0)) {
                setKeycode("0");
            }
            if (v.equals(mLinKeyDelete)) {
                deleteKeycode();
            }

            return false;
        }
    };

    /**
     * Returning true consumes every touch on the boxes, so tapping them neither moves focus nor
     * opens a keyboard; they change only through the keypad.
     */
    private View.OnTouchListener onPwdEdittextTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            return true;
        }
    };

    /**
     * Appends one digit, shows it in the box matching the new length, and moves focus to the next
     * box. For example, with "12" stored, pressing 7 makes "127" of length 3, so box three shows 7
     * and box four gets focus. Once four digits are held, further presses are ignored. The fourth
     * digit hides the cursor because no box follows it.
     */
    private void setKeycode(String pwd) {
        if (mStringKeyCode.length() < 4) {
            mStringKeyCode.append(pwd);
            int position = mStringKeyCode.length();
            switch (position) {
                case 1:
                    mEtPwd1.setText(pwd);
                    mEtPwd2.requestFocus();
                    break;
                case 2:
                    mEtPwd2.setText(pwd);
                    mEtPwd3.requestFocus();
                    break;
                case 3:
                    mEtPwd3.setText(pwd);
                    mEtPwd4.requestFocus();
                    break;
                case 4:
                    mEtPwd4.setText(pwd);
                    mEtPwd4.setCursorVisible(false);//去除Cursor
                    break;
            }
        }
    }

    /**
     * Removes the last digit, clears the box that showed it, and returns focus there. With "127"
     * stored the length is 3, so box three is cleared and refocused, leaving "12". At length zero
     * no case matches and nothing changes. Deleting the fourth digit brings back the cursor that
     * setKeycode hid.
     */
    private void deleteKeycode() {
        int position = mStringKeyCode.length();
        switch (position) {
            case 1:
                mStringKeyCode.deleteCharAt(mStringKeyCode.length() - 1);
                mEtPwd1.setText("");
                mEtPwd1.requestFocus();
                break;
            case 2:
                mStringKeyCode.deleteCharAt(mStringKeyCode.length() - 1);
                mEtPwd2.setText("");
                mEtPwd2.requestFocus();
                break;
            case 3:
                mStringKeyCode.deleteCharAt(mStringKeyCode.length() - 1);
                mEtPwd3.setText("");
                mEtPwd3.requestFocus();
                break;
            case 4:
                mStringKeyCode.deleteCharAt(mStringKeyCode.length() - 1);
                mEtPwd4.setText("");
                mEtPwd4.requestFocus();
                mEtPwd4.setCursorVisible(true);//恢复Cursor
                break;
        }
    }

    /**
     * Sets the status bar and shared toolbar to the dark colour, shows the centre title and a Save
     * action, and hides the centre image and navigation icon before choosing the left control.
     */
    private void setToolbar() {

        StatusBarUtils.setColor((MainActivity) getActivity(), getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = ((MainActivity) getActivity()).getToolbar();
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));

        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        mTvCenter.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.VISIBLE);

        mIvCenter.setVisibility(View.GONE);
        mToolbar.setNavigationIcon(null);

        mTvCenter.setTextColor(Color.WHITE);
        mTvRight.setTextColor(Color.WHITE);

        mTvRight.setOnClickListener(onSaveClickListener);
        mTvRight.setText(R.string.save);

        mTvCenter.setText(R.string.change_passcode);

        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(getActivity().getApplicationContext()));

        // During first-time setup there is nothing to go back to, so a Next action takes the back
        // arrow's place; otherwise the back arrow pops this fragment off the back stack.
        if ((place == null || place.getPassphrase().equals(""))) {
            mTvLeft.setVisibility(View.VISIBLE);
            mTvLeft.setOnClickListener(onNextClickListener);
            mTvLeft.setTextColor(Color.WHITE);
            mTvLeft.setText(R.string.next);
        } else {
            mTvLeft.setVisibility(View.GONE);
            mToolbar.setNavigationIcon(R.drawable.left_back);
            mToolbar.setNavigationOnClickListener(onLeftBackClickListener);
        }
    }

    private View.OnClickListener onLeftBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStack();
        }
    };


    /**
     * Save does nothing until all four digits are entered.
     */
    private View.OnClickListener onSaveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mStringKeyCode.length() == 4) {
                save();
            }
        }
    };


    /**
     * Reloads the place on each call instead of reusing mPlace, so the branch reflects what is
     * stored at that moment.
     */
    private void save() {
        mPlace = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(mActivity.get()));

        // First-time setup: a new Place is made if none exists, the typed digits become its
        // passphrase, and the place is written without asking.
        if (mPlace == null || mPlace.getPassphrase().equals("")) {
            if (mPlace == null) {
                mPlace = new Place();
            }
            mPlace.setPassphrase(mStringKeyCode.toString());
            synchronized (this) {
                DBManager.getInstance().createOrUpdatePlace(mPlace);

                //Save the latest place id.
                Utils.setLatestPlaceIdUsed(mActivity.get(), 1);
            }

            // The next screen depends on whether any devices are stored: an empty list leads to
            // NoLightFragment, anything else to AllLightsAndGroupsFragment. The dialog callback
            // and next make the same choice.
            if (DBManager.getInstance().getAllDevicesList().isEmpty()) {
                getFragmentManager().beginTransaction().replace(R.id.container, NoLightFragment.newInstance()).commit();//Get into the no light fragment
            } else {
                getFragmentManager().beginTransaction().replace(R.id.container, AllLightsAndGroupsFragment.newInstance()).commit();//Get into the All lights and groups fragment
            }
        } else {
            // A passphrase already exists, so the new one is written only after the user confirms
            // in the warning dialog; choosing no just closes the dialog and keeps both the stored
            // passphrase and the typed digits.
            if (!mPlace.getPassphrase().equals("")) {
                final WarnningDialogFragment warnningDialogFragment = WarnningDialogFragment.newInstance(mActivity.get().getString(R.string.reset_password), mActivity.get().getString(R.string.change_password));
                warnningDialogFragment.show(getFragmentManager(), "");
                warnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                    @Override
                    public void onYesClick() {
                        // Confirmation runs the same write-and-navigate steps as first-time setup,
                        // then closes the dialog.
                        mPlace.setPassphrase(mStringKeyCode.toString());
                        synchronized (this) {
                            DBManager.getInstance().createOrUpdatePlace(mPlace);

                            //Save the latest place id.
                            Utils.setLatestPlaceIdUsed(mActivity.get(), 1);
                        }

                        if (DBManager.getInstance().getAllDevicesList().isEmpty()) {
                            getFragmentManager().beginTransaction().replace(R.id.container, NoLightFragment.newInstance()).commit();//Get into the no light fragment
                        } else {
                            getFragmentManager().beginTransaction().replace(R.id.container, AllLightsAndGroupsFragment.newInstance()).commit();//Get into the All lights and groups fragment
                        }
                        warnningDialogFragment.dismiss();
                    }

                    @Override
                    public void onNoClick() {
                        warnningDialogFragment.dismiss();
                    }
                });
            }
        }


    }

    /**
     * Next is shown only during first-time setup.
     */
    private View.OnClickListener onNextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            next();
        }
    };

    /**
     * Skips passcode entry: it stores a fixed default passphrase on the latest place, creating the
     * place if absent, records 1 as the latest place id, and navigates as save does, whatever
     * digits were typed.
     */
    private void next() {
        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(mActivity.get().getApplicationContext()));
        if (place == null) {
            place = new Place();
        }
        place.setPassphrase("1234");
        DBManager.getInstance().createOrUpdatePlace(place);

        //Save the latest place id.
        Utils.setLatestPlaceIdUsed(mActivity.get(), 1);
        if (DBManager.getInstance().getAllDevicesList().isEmpty()) {
            getFragmentManager().beginTransaction().replace(R.id.container, NoLightFragment.newInstance()).commit();//Get into the no light fragment
        } else {
            getFragmentManager().beginTransaction().replace(R.id.container, AllLightsAndGroupsFragment.newInstance()).commit();//Get into the All lights and groups fragment
        }
    }
}
