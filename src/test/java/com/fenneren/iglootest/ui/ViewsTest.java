/*
 * Tests two custom views. The first is the swipe-to-delete behaviour of the main screen's light
 * rows. The second is MultiLineRadioGroup keeping a single checked button across nested rows. The
 * swipe test stores two connected lights in the database and starts a new main activity so its
 * list shows them. It then drives touch sequences and draws the window between idles so the rows
 * can settle. The radio test builds a 2x2 grid of buttons inside rows and records every callback
 * of the group's listener.
 */
package com.fenneren.iglootest.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.UnknownDevice;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.view.MultiLineRadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.fenneren.iglootest.ui.UiTestSupport.click;
import static com.fenneren.iglootest.ui.UiTestSupport.idle;
import static com.fenneren.iglootest.ui.UiTestSupport.lightRows;
import static com.fenneren.iglootest.ui.UiTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A finger swiping the row from x0 to x1, then the row left to settle. */
    private static void swipe(MainActivity a, View row, int x0, int x1) {
        long t = SystemClock.uptimeMillis();
        // Every event goes to the row's vertical middle, so only x changes.
        int y = row.getHeight() / 2;
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four moves, 10 ms apart, evenly spaced from x0 to x1: from 900 to 500 they land at
            // 800, 700, 600 and 500.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1, y, 0));
        // Twenty rounds of a 50 ms idle followed by a draw give the row one second to settle.
        // Drawing reaches computeScroll, where scrolling views move on their animations.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            idle(50);
            a.getWindow().getDecorView().draw(canvas);
        }
    }

    private static void storeLight(int deviceId, String name) {
        // A connected UnknownDevice with the given id and name, written through the shared
        // DBManager.
        Device d = new UnknownDevice();
        d.setDeviceID(deviceId);
        d.setName(name);
        d.setConnected(true);
        DBManager.getInstance().createOrUpdateDevice(d);
    }

    @Test
    public void swipingALightRowUncoversItsDeleteButtonAndClosesTheOtherRow() {
        MainActivity a = start().get();
        click(a, R.id.left_title_tv);
        storeLight(0x8001, "Candle bulb 1");
        storeLight(0x8002, "Candle bulb 2");
        // A fresh main activity reads the two stored lights. From here on, a refers to it rather
        // than to the first activity.
        a = start().get();
        List<View> rows = lightRows(a);
        ViewGroup first = (ViewGroup) rows.get(0);
        ViewGroup second = (ViewGroup) rows.get(1);
        // Read after layout; it must be above 0 so an open row (left at -deleteWidth) can be told
        // apart from a closed one (left at 0).
        int deleteWidth = first.findViewById(R.id.delete_tv).getWidth();
        assertTrue(deleteWidth > 0);

        // A short drag springs back; a swipe opens the row.
        swipe(a, first, 900, 880);
        // Child 1 is the row part that slides; the 20 px drag leaves it at 0, while the 400 px
        // swipe below moves it by exactly the delete button's width.
        assertEquals(0, first.getChildAt(1).getLeft());
        swipe(a, first, 900, 500);
        assertEquals(-deleteWidth, first.getChildAt(1).getLeft());

        swipe(a, second, 900, 500);
        assertEquals(-deleteWidth, second.getChildAt(1).getLeft());
        // Opening the second row has closed the first, so at most one row is open.
        assertEquals(0, first.getChildAt(1).getLeft());
    }

    @Test
    public void nestedRadioButtonsStayMutuallyExclusive() {
        MultiLineRadioGroup group = new MultiLineRadioGroup(RuntimeEnvironment.getApplication());
        final List<Integer> checked = new ArrayList<>();
        RadioButton[] buttons = new RadioButton[4];
        for (int r = 0; r < 2; r++) {
            LinearLayout row = new LinearLayout(group.getContext());
            for (int i = 0; i < 2; i++) {
                RadioButton b = new RadioButton(group.getContext());
                // Button ids run 100 + 2r + i, so row 1, column 1 gets 103.
                b.setId(100 + r * 2 + i);
                row.addView(b);
                buttons[r * 2 + i] = b;
            }
            group.addView(row);
        }
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                checked.add(checkedId);
            }
        });

        // Clicking 103 unchecks 100 even though the two sit in different LinearLayouts, and
        // check(101) then unchecks 103.
        buttons[0].performClick();
        buttons[3].performClick();
        assertFalse(buttons[0].isChecked());
        assertTrue(buttons[3].isChecked());
        group.check(101);
        assertFalse(buttons[3].isChecked());
        assertTrue(buttons[1].isChecked());
        assertEquals(101, group.getCheckedRadioButtonId());
        // Exactly three callbacks, one for each newly checked id; unchecking produces no separate
        // callback.
        assertEquals(Arrays.asList(100, 103, 101), checked);
    }
}
