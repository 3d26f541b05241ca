/*
 * Swipe-to-reveal row: a ViewDragHelper moves the front child between left 0 and minus the behind
 * child's width, while the behind child stays pinned at the right edge. Both touch entry points
 * feed the helper. The callback clamps the drag, reports progress and open/close changes to the
 * listener, and on release settles the row fully open or closed. computeScroll keeps that settle
 * animation going frame by frame. mOpen records the last end reached and is read again in
 * onLayout, so a relayout keeps an open row open.
 */
package com.fenneren.iglootest.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A list row that swipes left to show the button behind it.
 * First child: the button behind (kept at the right edge); second child: the front row.
 */
public class ViewDragLayout extends FrameLayout {
    private ViewDragHelper mDragHelper;
    private View mBehindView;
    private View mFrontView;
    /**
     * Set when the front view reaches fully open and cleared when it is back at 0; positions in
     * between leave it unchanged.
     */
    private boolean mOpen = false;
    private ViewDragListener mViewDragListener;

    public interface ViewDragListener {
        void onOpen(ViewDragLayout viewDragLayout);

        /**
         * @param percent how far the row is open, 0 closed to 1 open
         */
        void onDrag(float percent);

        void onClose();
    }

    public ViewDragLayout(Context context) {
        this(context, null);
    }

    public ViewDragLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDragHelper = ViewDragHelper.create(this, mDragCallback);
    }

    public void setOnViewDragListener(ViewDragListener listener) {
        mViewDragListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are taken by index, and onLayout and the drag callback use both, so the layout
        // relies on children 0 and 1 being present.
        mBehindView = getChildAt(0);
        mFrontView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getMeasuredWidth();
        mBehindView.layout(width - mBehindView.getMeasuredWidth(), 0, width, mBehindView.getMeasuredHeight());
        // With a 120 px button an open row is laid out with its front view's left at -120, a
        // closed one at 0.
        int offset = mOpen ? -mBehindView.getMeasuredWidth() : 0;
        mFrontView.layout(offset, 0, offset + mFrontView.getMeasuredWidth(), mFrontView.getMeasuredHeight());
    }

    /**
     * Slides the front row back over the button.
     */
    public void close() {
        // smoothSlideViewTo returns true while motion remains; the invalidate starts the
        // computeScroll loop that drives it.
        if (mDragHelper.smoothSlideViewTo(mFrontView, 0, mFrontView.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void open() {
        if (mDragHelper.smoothSlideViewTo(mFrontView, -mBehindView.getWidth(), mFrontView.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The helper decides whether the gesture is a drag to take from the child views.
        return mDragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture coming, which the helper needs to follow
        // the drag.
        return true;
    }

    @Override
    public void computeScroll() {
        // continueSettling moves the settle one frame on; invalidating again schedules the next
        // frame until it returns false.
        if (mDragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private ViewDragHelper.Callback mDragCallback = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the front row can be grabbed; the button behind stays where onLayout put it.
            return child == mFrontView;
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Keep the list from scrolling while the row is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A non-zero range lets the helper treat horizontal movement as a drag it may capture.
            return mBehindView.getWidth();
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps left within -button width to 0: with a 120 px button, a drag to -200 stops at
            // -120 and a drag right past 0 stops at 0.
            return Math.max(-mBehindView.getWidth(), Math.min(0, left));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            int range = mBehindView.getWidth();
            // Runs 0 at left 0 to 1 at left -range, e.g. left -60 of 120 gives 0.5; a zero-width
            // button reports 0 instead of dividing by zero.
            float percent = range == 0 ? 0 : (float) -left / range;
            if (mViewDragListener != null) {
                mViewDragListener.onDrag(percent);
            }
            // Open and close fire only at the exact ends and only when mOpen changes, so a settle
            // lasting many frames reports each once.
            if (left == -range && !mOpen) {
                mOpen = true;
                if (mViewDragListener != null) {
                    mViewDragListener.onOpen(ViewDragLayout.this);
                }
            } else if (left == 0 && mOpen) {
                mOpen = false;
                if (mViewDragListener != null) {
                    mViewDragListener.onClose();
                }
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // Open when dragged past half the button, else spring back.
            if (-releasedChild.getLeft() > mBehindView.getWidth() / 2) {
                // Integer half: with a 120 px button a release at left -61 opens and one at -60
                // closes.
                open();
            } else {
                close();
            }
        }
    };
}
