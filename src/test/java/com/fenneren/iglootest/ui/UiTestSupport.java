/*
 * Holds the shared steps the UI tests take: starting the main activity, tapping views, menu
 * entries and keypad keys, and reading back fragments, dialogs and list rows. Every step runs on
 * Robolectric's paused main looper, so nothing posted runs until idle() moves the clock. start,
 * click and settings end with idle(100), but type does not, so callers must idle after typing.
 * lists measures and lays out the window at 1080x1920; lightRows and shownNames read rows through
 * it, because a RecyclerView only binds the positions it has laid out.
 */
package com.fenneren.iglootest.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.adapter.AllLightsAdapter;
import com.fenneren.iglootest.view.WarnningDialogFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Steps a user takes on the main, passcode and settings screens. */
final class UiTestSupport {
    /**
     * Indexed by digit, so KEYS[7] is the key for 7; only the 0 key uses a _tv id.
     */
    private static final int[] KEYS = {R.id.key0_tv, R.id.key1_lin, R.id.key2_lin, R.id.key3_lin, R.id.key4_lin,
            R.id.key5_lin, R.id.key6_lin, R.id.key7_lin, R.id.key8_lin, R.id.key9_lin};

    static void idle(long ms) {
        // Advances the looper clock by ms and runs every task due up to then. A task posted with a
        // 150 ms delay stays queued after idle(100).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // Lets work posted during creation and resume, up to 100 ms ahead, run before the caller
        // looks at the screen.
        idle(100);
        return c;
    }

    /** The fragment the main screen's container shows. */
    static Fragment screen(FragmentActivity a) {
        // Returns null when the container shows no fragment.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses the keypad keys of the passcode, one touch each as the keypad listens for. */
    static void type(Activity a, String digits) {
        for (char c : digits.toCharArray()) {
            long t = SystemClock.uptimeMillis();
            // c - '0' turns '4' into index 4; any non-digit character falls outside 0..9 and
            // throws. Each key gets a single ACTION_DOWN at (1,1) with no ACTION_UP.
            a.findViewById(KEYS[c - '0']).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        }
    }

    /** The confirmation dialog the screen shows. */
    static WarnningDialogFragment warning(FragmentActivity a) {
        // Idling first lets a pending fragment transaction that shows the dialog run.
        idle(100);
        WarnningDialogFragment found = null;
        // If several are added, the last one in the manager's list wins; if none is, the result is
        // null.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f instanceof WarnningDialogFragment && f.isAdded()) {
                found = (WarnningDialogFragment) f;
            }
        }
        return found;
    }

    static void click(Activity a, int id) {
        // performClick runs the view's click listener at once; an id that is missing from the
        // screen throws a NullPointerException.
        a.findViewById(id).performClick();
        idle(100);
    }

    /** Opens the settings menu of the main screen and taps one of its entries. */
    static void settings(MainActivity a, int entryId) {
        // The entry is looked up in the most recently shown dialog, so the menu item must show a
        // dialog before this returns.
        shadowOf(a).clickMenuItem(R.id.action_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(entryId).performClick();
        idle(100);
    }

    /** The lists of the lights and groups tabs of the main screen, laid out. */
    static List<RecyclerView> lists(Activity a) {
        View root = a.getWindow().getDecorView();
        // A fixed 1080x1920 size gives every view real bounds, so the RecyclerViews lay out and
        // bind the rows that fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<RecyclerView> lists = new ArrayList<>();
        ViewPager vp = (ViewPager) a.findViewById(R.id.lights_list_vp);
        // Only the pages the ViewPager currently holds as children are included.
        for (int p = 0; p < vp.getChildCount(); p++) {
            RecyclerView rv = (RecyclerView) vp.getChildAt(p).findViewById(R.id.all_lights_and_groups_rv);
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            lists.add(rv);
        }
        return lists;
    }

    /** The rows of the lights tab, without its add-light footer. */
    static List<View> lightRows(Activity a) {
        List<View> rows = new ArrayList<>();
        for (RecyclerView rv : lists(a)) {
            if (rv.getAdapter() instanceof AllLightsAdapter) {
                // The last adapter position is the footer and is skipped, so 3 items give rows 0
                // and 1, and 0 items give none. A row beyond the laid-out height has no holder,
                // and that throws here.
                for (int i = 0; i < rv.getAdapter().getItemCount() - 1; i++) {
                    rows.add(rv.findViewHolderForAdapterPosition(i).itemView);
                }
            }
        }
        return rows;
    }

    /** The names the lights and groups tabs of the main screen list. */
    static List<String> shownNames(Activity a) {
        List<String> names = new ArrayList<>();
        for (RecyclerView rv : lists(a)) {
            for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
                TextView name = (TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.light_name_tv);
                // Rows without a name view, such as a footer, are skipped.
                if (name != null) {
                    names.add(name.getText().toString());
                }
            }
        }
        return names;
    }
}
