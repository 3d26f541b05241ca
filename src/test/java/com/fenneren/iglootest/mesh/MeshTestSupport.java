package com.fenneren.iglootest.mesh;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.csr.csrmesh2.MeshService;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.ui.adapter.GroupsAdapter;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does: a stack of the screens opened from MainActivity, each opened
 * from the intent the screen below started, and results handed back when a screen closes.
 */
final class MeshTestSupport {
    private final Deque<ActivityController<? extends Activity>> mScreens = new ArrayDeque<>();
    private final Deque<Integer> mRequestCodes = new ArrayDeque<>();

    /** First run: Next on the passcode screen keeps the default passcode and shows the no-light screen. */
    static MeshTestSupport firstRun() {
        MeshTestSupport s = new MeshTestSupport();
        s.mScreens.push(Robolectric.buildActivity(MainActivity.class).setup());
        idle(100);
        s.click(R.id.left_title_tv);
        return s;
    }

    /** First run, then the lights of these scan-list names associated; back on the main screen. */
    static MeshTestSupport withLights(String... names) {
        MeshTestSupport s = firstRun();
        s.click(R.id.iv_add_new_light);
        s.open(ScanLightActivity.class);
        s.associate(names);
        s.back();
        return s;
    }

    /** On the scan screen: ticks the rows of these names and syncs them. */
    void associate(String... names) {
        idle(2000);
        for (String name : names) {
            click(row(R.id.scan_for_lights_rv, name).findViewById(R.id.left_circle_cb));
        }
        click(R.id.under_synced_lights_tv);
        idle(3000 * names.length);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    Activity top() {
        return mScreens.peek().get();
    }

    /** Opens the screen that the top screen has just started; the top screen goes to the background. */
    <T extends Activity> T open(Class<T> cls) {
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        assertNotNull("no screen started", started);
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        mScreens.peek().pause().stop();
        ActivityController<T> c = Robolectric.buildActivity(cls, started.intent).setup();
        mScreens.push(c);
        mRequestCodes.push(started.requestCode);
        idle(100);
        return c.get();
    }

    /** Leaves the top screen (back keys unless it finished itself) and resumes the one below with its result. */
    void back() {
        ActivityController<? extends Activity> c = mScreens.pop();
        int requestCode = mRequestCodes.pop();
        Activity a = c.get();
        for (int i = 0; i < 3 && !a.isFinishing(); i++) {
            a.onBackPressed();
            idle(100);
        }
        if (!a.isFinishing()) {
            fail(a.getClass().getSimpleName() + " did not close");
        }
        c.pause().stop().destroy();
        ActivityController<? extends Activity> below = mScreens.peek();
        below.restart();
        if (requestCode >= 0) {
            shadowOf(below.get()).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        }
        // as on a device, a screen that finishes on the result is not resumed
        if (!below.get().isFinishing()) {
            below.resume();
        }
        idle(100);
        layout();
    }

    /** Rebuilds the top screen as the system does after a rotation. */
    void recreate() {
        mScreens.peek().recreate();
        idle(100);
    }

    void layout() {
        View root = top().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    View view(int id) {
        View v = top().findViewById(id);
        assertNotNull("no view " + top().getResources().getResourceEntryName(id), v);
        return v;
    }

    void click(int id) {
        click(view(id));
    }

    static void click(View v) {
        v.performClick();
        idle(100);
    }

    /** A switch tap that the screens' 500 ms double-tap guard lets through. */
    static void tap(View v) {
        waitPastDoubleTap();
        click(v);
    }

    /** The screens take two switch changes within 500 ms (wall clock) for a double tap. */
    static void waitPastDoubleTap() {
        try {
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A finger lifted from a view, as the scene buttons listen for. */
    static void touchUp(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(500);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The rows of a list on the top screen, laid out on a 1080 x 1920 screen. */
    List<View> rows(int listId) {
        layout();
        return rows((RecyclerView) view(listId));
    }

    static List<View> rows(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
            assertNotNull("row " + i + " not laid out", h);
            rows.add(h.itemView);
        }
        return rows;
    }

    /** The names shown in a list, header rows included. */
    List<String> names(int listId) {
        return names(rows(listId));
    }

    static List<String> names(List<View> rows) {
        List<String> names = new ArrayList<>();
        for (View row : rows) {
            View name = row.findViewById(R.id.light_name_tv);
            if (name == null) {
                name = row;
            }
            names.add(name instanceof TextView ? ((TextView) name).getText().toString() : "");
        }
        return names;
    }

    View row(int listId, String name) {
        return row(rows(listId), name);
    }

    static View row(List<View> rows, String name) {
        int i = names(rows).indexOf(name);
        if (i < 0) {
            fail("no row " + name + " in " + names(rows));
        }
        return rows.get(i);
    }

    /** Main screen: the lights (page 0) or groups (page 1) list of the tab pager. */
    RecyclerView mainList(int page) {
        layout();
        ViewPager vp = (ViewPager) view(R.id.lights_list_vp);
        for (int i = 0; i < vp.getChildCount(); i++) {
            RecyclerView rv = (RecyclerView) vp.getChildAt(i).findViewById(R.id.all_lights_and_groups_rv);
            boolean groups = rv.getAdapter() instanceof GroupsAdapter;
            if (groups == (page == 1)) {
                return rv;
            }
        }
        throw new AssertionError("no page " + page);
    }

    View lightRow(String name) {
        return row(rows(mainList(0)), name);
    }

    View groupRow(String name) {
        return row(rows(mainList(1)), name);
    }

    /** Lets the lights tab poll the lights it shows a few times. */
    void poll() {
        click(R.id.all_lights_tv);
        layout();
        idle(9000);
        layout();
    }

    static boolean switchOn(View row) {
        return ((CompoundButton) row.findViewById(R.id.left_circle_btn)).isChecked();
    }

    static String state(View row) {
        return ((TextView) row.findViewById(R.id.light_state_tv)).getText().toString();
    }

    /** The top dialog fragment of the given type on the top screen. */
    <T extends Fragment> T dialog(Class<T> cls) {
        idle(100);
        T found = null;
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                found = cls.cast(f);
            }
        }
        assertNotNull("no " + cls.getSimpleName(), found);
        return found;
    }

    /** The test lights by the names the scan list maps them to. Candle Bulb reports power by 0x14. */
    static String white() {
        return str(R.string.disappear_type2);
    }

    static String rgb() {
        return str(R.string.disappear_type7);
    }

    static String third() {
        return str(R.string.disappear_type4);
    }

    static List<String> lightsInRange() {
        return Arrays.asList(white(), third(), rgb(), str(R.string.disappear_type1));
    }

    static final String RGB_BULB_UUID = "b3465f7a-ba90-4bc8-8676-eb42d50f73ee";

    /** The colour a light keeps: no message reports it, so it is read from the mesh stand-in. */
    static int rgbOf(String uuid) {
        try {
            Field service = MeshService.class.getDeclaredField("sService");
            Field lights = MeshService.class.getDeclaredField("mLights");
            service.setAccessible(true);
            lights.setAccessible(true);
            Object light = ((Map<?, ?>) lights.get(service.get(null))).get(UUID.fromString(uuid));
            Field color = light.getClass().getDeclaredField("color");
            color.setAccessible(true);
            return color.getInt(light);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Points the mesh stand-in at a copy of src/test/resources/mesh/lights.txt for one test;
     * a line taken out of the copy is a light out of range.
     */
    static final class Lights extends ExternalResource {
        private File mFile;

        @Override
        protected void before() throws IOException {
            mFile = File.createTempFile("lights", ".txt");
            allInRange();
            System.setProperty("mesh.lights", mFile.getPath());
        }

        /** Every light of src/test/resources/mesh/lights.txt in range again. */
        void allInRange() throws IOException {
            try (InputStream in = MeshTestSupport.class.getResourceAsStream("/mesh/lights.txt")) {
                Files.copy(in, mFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        @Override
        protected void after() {
            System.clearProperty("mesh.lights");
            mFile.delete();
        }

        void outOfRange(String shortName) throws IOException {
            List<String> kept = new ArrayList<>();
            for (String line : Files.readAllLines(mFile.toPath())) {
                if (!line.contains(";" + shortName + ";")) {
                    kept.add(line);
                }
            }
            Files.write(mFile.toPath(), kept);
        }
    }

    static Device device(String name) {
        for (Device d : DBManager.getInstance().getAllDevicesList()) {
            if (name.equals(d.getName())) {
                return d;
            }
        }
        return null;
    }

    static Area area(String name) {
        for (Area a : DBManager.getInstance().getAllAreaList()) {
            if (name.equals(a.getName())) {
                return a;
            }
        }
        return null;
    }
}
