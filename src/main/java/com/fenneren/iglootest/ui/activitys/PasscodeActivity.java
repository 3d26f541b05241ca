/*
 * Collects a four-digit passcode from an on-screen keypad and stores it as the passphrase of the
 * most recently used place. Keypad touches go to setKeycode and deleteKeycode, which keep
 * mStringKeyCode and the four display boxes in step. The buffer length decides which box is filled
 * or cleared and which takes focus. setToolbar runs once in onCreate and picks the toolbar mode
 * from the stored place. If that place already has a passphrase, it shows a back arrow, and Save
 * leads to a confirmation dialog in save(); otherwise Save stores the typed code at once, and a
 * Next button stores the default passphrase through next().
 */
package com.fenneren.iglootest.ui.activitys;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Place;
import com.fenneren.iglootest.utils.StatusBarUtils;
import com.fenneren.iglootest.utils.Utils;
import com.fenneren.iglootest.view.WarnningDialogFragment;

public class PasscodeActivity extends BaseActivity {
    /**
     * Four one-digit display boxes, filled left to right; box n shows the n-th digit of
     * mStringKeyCode.
     */
    private EditText mEtPwd1, mEtPwd2, mEtPwd3, mEtPwd4;
    private TextView mTVKey0, mTvEnterPasscode;
    private LinearLayout mLinKey1, mLinKey2, mLinKey3, mLinKey4, mLinKey5, mLinKey6, mLinKey7, mLinKey8, mLinKey9;
    private FrameLayout mLinKeyDelete;

    /**
     * Typed digits so far, always between 0 and 4 characters long; its length is the number of
     * filled boxes and is the state both keypad handlers switch on.
     */
    private StringBuffer mStringKeyCode = new StringBuffer();

    /**
     * Set in save() and kept as a field so the dialog callback, which runs later, can update and
     * persist the same Place object.
     */
    private Place mPlace;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passcode);

        // Keeps the soft keyboard hidden, since digits are meant to come from the on-screen keypad
        // only.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Order matters: initView must run before setListener and before the lines below, because
        // they dereference the views it looks up.
        this.setToolbar();
        this.initView();
        this.setListener();

        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(PasscodeActivity.this));
        mTvEnterPasscode.setText(R.string.enter_your_new_passcode);
        // Focus starts on the first box so the cursor marks where the first digit will go.
        mEtPwd1.requestFocus();
        mEtPwd1.setFocusable(true);
    }

    private void initView() {
        mEtPwd1 = (EditText) findViewById(R.id.pwd1_et);
        mEtPwd2 = (EditText) findViewById(R.id.pwd2_et);
        mEtPwd3 = (EditText) findViewById(R.id.pwd3_et);
        mEtPwd4 = (EditText) findViewById(R.id.pwd4_et);

        mTVKey0 = (TextView) findViewById(R.id.key0_tv);
        mLinKey1 = (LinearLayout) findViewById(R.id.key1_lin);
        mLinKey2 = (LinearLayout) findViewById(R.id.key2_lin);
        mLinKey3 = (LinearLayout) findViewById(R.id.key3_lin);
        mLinKey4 = (LinearLayout) findViewById(R.id.key4_lin);
        mLinKey5 = (LinearLayout) findViewById(R.id.key5_lin);
        mLinKey6 = (LinearLayout) findViewById(R.id.key6_lin);
        mLinKey7 = (LinearLayout) findViewById(R.id.key7_lin);
        mLinKey8 = (LinearLayout) findViewById(R.id.key8_lin);
        mLinKey9 = (LinearLayout) findViewById(R.id.key9_lin);
        mLinKeyDelete = (FrameLayout) findViewById(R.id.key_delete_fra);

        mTvEnterPasscode = (TextView) findViewById(R.id.enter_your_passcode_tv);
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
     * Maps the touched view to its digit by comparing it against each key view in turn, so at most
     * one branch matches. Returning false leaves the event unconsumed, so the key view's own touch
     * handling still runs.
     */
    private OnTouchListener onKeycodeTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v.equals(mLinKey1))
                setKeycode("1");

            if (v.equals(mLinKey2))
                setKeycode("2");

            if (v.equals(mLinKey3))
                setKeycode("3");

            if (v.equals(mLinKey4))
                setKeycode("4");

            if (v.equals(mLinKey5))
                setKeycode("5");

            if (v.equals(mLinKey6))
                setKeycode("6");

            if (v.equals(mLinKey7))
                setKeycode("7");

            if (v.equals(mLinKey8))
                setKeycode("8");

            if (v.equals(mLinKey9))
                setKeycode("9");

            if (v.equals(mTVKey0))
                setKeycode("0");

            // The delete key removes the last digit rather than adding one.
            if (v.equals(mLinKeyDelete))
                deleteKeycode();
            return false;
        }
    };

    // Swallow touches so the passcode fields can only be filled from the on-screen keypad
    private OnTouchListener onPwdEdittextTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true consumes every touch, so tapping a box never moves focus or the
            // cursor away from the keypad's sequence.
            return true;
        }
    };

    /**
     * Appends a digit only while fewer than four are held, so a fifth press is ignored. The new
     * length picks the box to fill. For example, with "12" held, pressing 7 gives length 3: box 3
     * shows "7" and focus moves to box 4.
     */
    private void setKeycode(String pwd) {
        if (mStringKeyCode.length() < 4) {
            mStringKeyCode.append(pwd);
            switch (mStringKeyCode.length()) {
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
                    // After the fourth digit there is no next box, so the cursor is hidden instead
                    // of moving focus.
                    mEtPwd4.setCursorVisible(false);
                    break;
            }
        }
    }

    /**
     * Drops the last digit and clears the box that showed it, then focuses that box so the next
     * digit refills it. For example, "127" (length 3) becomes "12", box 3 is emptied and focused.
     * With length 0, no case matches, so delete on an empty buffer does nothing.
     */
    private void deleteKeycode() {
        switch (mStringKeyCode.length()) {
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
                // Restores the cursor hidden by setKeycode when the fourth digit was entered.
                mEtPwd4.setCursorVisible(true);
                break;
        }
    }

    private void setToolbar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.toolbar_dark));
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setBackgroundColor(getResources().getColor(R.color.toolbar_dark));
        ImageView mIvCenter = (ImageView) mToolbar.findViewById(R.id.center_title_iv);
        TextView mTvCenter = (TextView) mToolbar.findViewById(R.id.center_title_tv);
        TextView mTvLeft = (TextView) mToolbar.findViewById(R.id.left_title_tv);
        TextView mTvRight = (TextView) mToolbar.findViewById(R.id.right_title_tv);

        mTvCenter.setVisibility(View.VISIBLE);
        mTvRight.setVisibility(View.VISIBLE);
        mIvCenter.setVisibility(View.GONE);
        // Cleared first so only the branch below decides whether a navigation icon appears.
        mToolbar.setNavigationIcon(null);

        mTvCenter.setTextColor(Color.WHITE);
        mTvRight.setTextColor(Color.WHITE);
        mTvRight.setOnClickListener(onSaveClickListener);
        mTvRight.setText(R.string.save);
        mTvCenter.setText(R.string.change_passcode);

        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(PasscodeActivity.this));
        // A stored place with a non-empty passphrase gets a back arrow; with no place or an empty
        // passphrase, the left text becomes a Next button wired to next().
        if (place != null && !place.getPassphrase().equals("")) {
            mTvLeft.setVisibility(View.GONE);
            mToolbar.setNavigationIcon(R.drawable.left_back);
            mToolbar.setNavigationOnClickListener(onLeftBackClickListener);
        } else {
            mTvLeft.setVisibility(View.VISIBLE);
            mTvLeft.setOnClickListener(onNextClickListener);
            mTvLeft.setTextColor(Color.WHITE);
            mTvLeft.setText(R.string.next);
        }
    }

    private OnClickListener onLeftBackClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private OnClickListener onSaveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Save acts only with exactly four digits; a partial code is ignored without feedback.
            if (mStringKeyCode.length() == 4) {
                save();
            }
        }
    };

    private OnClickListener onNextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            next();
        }
    };

    private void save() {
        // Re-reads the place when Save is clicked, not the copy from onCreate, so the check uses
        // the current stored passphrase.
        mPlace = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(PasscodeActivity.this));
        if (mPlace != null && !mPlace.getPassphrase().equals("")) {
            final WarnningDialogFragment warnningDialogFragment = WarnningDialogFragment.newInstance(getString(R.string.reset_password), getString(R.string.change_password));
            warnningDialogFragment.show(getSupportFragmentManager(), "");
            warnningDialogFragment.setOnWarnningDialogClickListener(new WarnningDialogFragment.OnWarnningDialogClickListener() {
                @Override
                public void onYesClick() {
                    // Writes the typed code only after the user confirms in the dialog; choosing
                    // No just closes the dialog and keeps the digits entered.
                    mPlace.setPassphrase(mStringKeyCode.toString());
                    synchronized (this) {
                        DBManager.getInstance().createOrUpdatePlace(mPlace);
                        Utils.setLatestPlaceIdUsed(PasscodeActivity.this, 1);
                    }
                    warnningDialogFragment.dismiss();
                    finish();
                }

                @Override
                public void onNoClick() {
                    warnningDialogFragment.dismiss();
                }
            });
        } else {
            // No passcode yet: the typed one is stored without confirmation.
            if (mPlace == null)
                mPlace = new Place();
            mPlace.setPassphrase(mStringKeyCode.toString());
            DBManager.getInstance().createOrUpdatePlace(mPlace);
            Utils.setLatestPlaceIdUsed(PasscodeActivity.this, 1);
            finish();
        }
    }

    /**
     * Creates a new Place if none is stored for the latest id, gives it a fixed default passphrase
     * instead of the typed digits, saves it, records id 1 as the latest place and closes the
     * screen.
     */
    private void next() {
        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(getApplicationContext()));
        if (place == null)
            place = new Place();
        place.setPassphrase("1234");
        DBManager.getInstance().createOrUpdatePlace(place);
        Utils.setLatestPlaceIdUsed(getApplicationContext(), 1);
        finish();
    }
}
