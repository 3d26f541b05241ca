/*
 * Covers the scan screen and associating lights from it, starting from a first run with no lights.
 * It checks what the scan lists, that a rescan keeps listing lights that come into range, the ids
 * and rows that association gives, and that a failed association ends the sync. Lights are put out
 * of range by cutting lines from the per-test lights file. scanAndTickWhiteAndRgb gives the
 * association tests their shared start.
 */
package com.fenneren.iglootest.mesh;

import android.support.v4.app.FragmentActivity;
import android.widget.CompoundButton;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.ui.fragments.AllLightsAndGroupsFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static com.fenneren.iglootest.mesh.MeshTestSupport.click;
import static com.fenneren.iglootest.mesh.MeshTestSupport.device;
import static com.fenneren.iglootest.mesh.MeshTestSupport.idle;
import static com.fenneren.iglootest.mesh.MeshTestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 3 and 4: scanning for lights and associating them. */
@RunWith(RobolectricTestRunner.class)
public class ScanAndAssociateTest {
    /**
     * A fresh copy of the lights file for each test, so a cut light is in range again in the next.
     */
    @Rule
    public final MeshTestSupport.Lights mLights = new MeshTestSupport.Lights();

    @Test
    public void scanListsTheUnassociatedLightsByTheirMappedNames() {
        MeshTestSupport s = MeshTestSupport.firstRun();
        s.click(R.id.iv_add_new_light);
        s.open(ScanLightActivity.class);
        idle(2000);

        List<String> names = s.names(R.id.scan_for_lights_rv);
        assertEquals(str(R.string.unsynced_lights), names.get(0));
        // The first row is the unsynced header. The rest must be the in-range lights, compared as
        // sets, so their order is not checked.
        assertEquals(new HashSet<>(MeshTestSupport.lightsInRange()), new HashSet<>(names.subList(1, names.size())));
    }

    @Test
    public void aRescanListsLightsForItsWholePeriod() throws Exception {
        // Classic Bulb starts out of range. All lights come back 9 s after the screen opened,
        // inside the rescan started at 5 s, and the disappear_type1 name must be listed 2 s later.
        mLights.outOfRange("Classic Bulb");
        MeshTestSupport s = MeshTestSupport.firstRun();
        s.click(R.id.iv_add_new_light);
        s.open(ScanLightActivity.class);
        idle(5000);
        s.click(R.id.scan_for_lights_tv);
        // past the first scan's 8 s, within the rescan's
        idle(4000);
        mLights.allInRange();
        idle(2000);
        assertTrue(s.names(R.id.scan_for_lights_rv).contains(str(R.string.disappear_type1)));
    }

    @Test
    public void associatedLightsAreStoredWithTheNextIdsAndListedOnTheMainScreen() {
        MeshTestSupport s = scanAndTickWhiteAndRgb();
        // The sync button counts the ticked lights.
        assertEquals("sync 2 lights", s.text(R.id.under_synced_lights_tv));
        s.click(R.id.under_synced_lights_tv);
        idle(150);
        // 150 ms after sync starts, the progress text reads a non-zero percentage.
        assertTrue(s.text(R.id.associate_tv).matches("Associating [1-9]\\d*%"));
        // a light ticked while associating is not taken, and its box stays clear
        CompoundButton third = (CompoundButton) s.row(R.id.scan_for_lights_rv, MeshTestSupport.third()).findViewById(R.id.left_circle_cb);
        click(third);
        assertFalse(third.isChecked());
        idle(3000);

        String first = MeshTestSupport.white() + " 1";
        String second = MeshTestSupport.rgb() + " 2";
        List<String> names = s.names(R.id.scan_for_lights_rv);
        assertEquals(Arrays.asList(str(R.string.synced_lights), first, second),
                names.subList(names.indexOf(str(R.string.synced_lights)), names.size()));
        // The two associated lights take 0x8001 and 0x8002 in suffix order, and the first reads
        // connected.
        assertEquals(0x8001, device(first).getDeviceID());
        assertEquals(0x8002, device(second).getDeviceID());
        assertTrue(device(first).isConnected());

        s.back();
        // After back, the main screen holds the lights-and-groups fragment in place of the
        // first-run screen, listing both lights and the last, nameless row.
        assertTrue(((FragmentActivity) s.top()).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof AllLightsAndGroupsFragment);
        assertEquals(Arrays.asList(first, second, ""), MeshTestSupport.names(MeshTestSupport.rows(s.mainList(0))));
    }

    @Test
    public void aFailedAssociationEndsTheSync() throws Exception {
        MeshTestSupport s = scanAndTickWhiteAndRgb();
        // The Candle Bulb line is cut after ticking but before sync, so that light cannot answer.
        mLights.outOfRange("Candle Bulb");
        s.click(R.id.under_synced_lights_tv);
        idle(4000);
        // the first light does not answer; the second is not associated behind the reset screen
        assertTrue(s.view(R.id.under_synced_lights_tv).isEnabled());
        assertTrue(DBManager.getInstance().getAllDevicesList().isEmpty());
    }

    /** First run, the scan screen opened and the white and RGB lights ticked. */
    private static MeshTestSupport scanAndTickWhiteAndRgb() {
        MeshTestSupport s = MeshTestSupport.firstRun();
        s.click(R.id.iv_add_new_light);
        s.open(ScanLightActivity.class);
        // The 2 s of idle time lets the scan list fill before the rows are looked up and ticked.
        idle(2000);
        click(s.row(R.id.scan_for_lights_rv, MeshTestSupport.white()).findViewById(R.id.left_circle_cb));
        click(s.row(R.id.scan_for_lights_rv, MeshTestSupport.rgb()).findViewById(R.id.left_circle_cb));
        return s;
    }
}
