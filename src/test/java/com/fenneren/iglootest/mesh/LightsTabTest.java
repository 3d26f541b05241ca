/*
 * Exercises the lights tab on two associated lights, white as suffix 1 and RGB as suffix 2. It
 * covers switching one light off, the states the tab shows after polling, and removing a light
 * both while it is in range and while it is not. Lights are put out of range by cutting lines from
 * the per-test lights file through mLights. Results are checked both in the polled rows and in the
 * DBManager records.
 */
package com.fenneren.iglootest.mesh;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.view.WarnningDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.fenneren.iglootest.mesh.MeshTestSupport.click;
import static com.fenneren.iglootest.mesh.MeshTestSupport.device;
import static com.fenneren.iglootest.mesh.MeshTestSupport.idle;
import static com.fenneren.iglootest.mesh.MeshTestSupport.names;
import static com.fenneren.iglootest.mesh.MeshTestSupport.rgb;
import static com.fenneren.iglootest.mesh.MeshTestSupport.state;
import static com.fenneren.iglootest.mesh.MeshTestSupport.str;
import static com.fenneren.iglootest.mesh.MeshTestSupport.switchOn;
import static com.fenneren.iglootest.mesh.MeshTestSupport.tap;
import static com.fenneren.iglootest.mesh.MeshTestSupport.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 5 and 6: the lights tab's switches and polled state, and removing lights. */
@RunWith(RobolectricTestRunner.class)
public class LightsTabTest {
    /**
     * A fresh copy of the lights file for each test, so cuts made here do not carry over.
     */
    @Rule
    public final MeshTestSupport.Lights mLights = new MeshTestSupport.Lights();

    @Test
    public void switchTurnsALightOffAndPollingShowsStateAndLightsOutOfRange() throws Exception {
        String first = white() + " 1";
        String second = rgb() + " 2";
        MeshTestSupport s = MeshTestSupport.withLights(white(), rgb());
        s.poll();
        assertEquals(str(R.string.connected), state(s.lightRow(first)));
        assertTrue(switchOn(s.lightRow(first)));

        // Only the first light's switch is tapped; after the poll, both its row and its stored
        // record read off.
        tap(s.lightRow(first).findViewById(R.id.left_circle_btn));
        s.poll();
        // the light itself reports off; the other light stays on
        assertFalse(switchOn(s.lightRow(first)));
        assertFalse(device(first).isOn());
        assertTrue(switchOn(s.lightRow(second)));

        // Cutting the RGB Bulb line makes the next poll show the second light not in range and its
        // record not connected, while the first still reads connected.
        mLights.outOfRange("RGB Bulb");
        s.poll();
        assertEquals(str(R.string.not_in_range), state(s.lightRow(second)));
        assertFalse(device(second).isConnected());
        assertEquals(str(R.string.connected), state(s.lightRow(first)));
    }

    @Test
    public void removingALightInRangeResetsItAndDeletesItWhenItIsDiscoveredAgain() {
        String first = white() + " 1";
        String second = rgb() + " 2";
        MeshTestSupport s = MeshTestSupport.withLights(white(), rgb());
        s.poll();
        remove(s, first);
        // Removing a light in range puts up a progress dialog. After 5 s it is closed, the row is
        // gone and the record is deleted.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        idle(5000);

        assertFalse(progress.isShowing());
        // names() yields "" for the last row, which has no name text; clicking that row opens the
        // scan screen.
        assertEquals(Arrays.asList(second, ""), names(MeshTestSupport.rows(s.mainList(0))));
        assertNull(device(first));

        // reset, the light is unassociated again; it takes the id after the highest one in use
        click(s.lightRow(""));
        s.open(ScanLightActivity.class);
        s.associate(white());
        // Ids 0x8001 and 0x8002 were given out and 0x8002 is still in use, so the light associated
        // again gets 0x8003 and suffix 3 rather than the freed 0x8001.
        assertEquals(0x8003, device(white() + " 3").getDeviceID());
    }

    @Test
    public void removingALightOutOfRangeDeletesItAndAnUnansweredResetShowsAnError() throws Exception {
        String first = white() + " 1";
        String second = rgb() + " 2";
        MeshTestSupport s = MeshTestSupport.withLights(white(), rgb());
        mLights.outOfRange("Candle Bulb");
        s.poll();
        assertEquals(str(R.string.not_in_range), state(s.lightRow(first)));
        // A light that is not in range is deleted at once, and the question asked tells the user
        // to reset it.
        assertEquals(str(R.string.please_reset_the_light), remove(s, first));
        assertEquals(Arrays.asList(second, ""), names(MeshTestSupport.rows(s.mainList(0))));
        assertNull(device(first));

        // still shown connected, but gone before the removal: its UUID request times out
        mLights.outOfRange("RGB Bulb");
        // No poll followed the cut, so the second light is still shown connected and its removal
        // goes ahead and waits for an answer.
        remove(s, second);
        // After 4 s with no answer, an error toast shows and the dialog closes. 17 s more bring no
        // second toast, and the light is kept in both the record and the list.
        idle(4000);
        assertEquals(str(R.string.error_removing_device), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idle(17000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertNotNull(device(second));
        assertEquals(Arrays.asList(second, ""), names(MeshTestSupport.rows(s.mainList(0))));
    }

    /** Swipe-delete of a row, confirmed; returns the question asked. */
    private static String remove(MeshTestSupport s, String name) {
        // The row's delete_tv opens the warning dialog; its message is read before save_name_tv
        // confirms.
        click(s.lightRow(name).findViewById(R.id.delete_tv));
        View dialog = s.dialog(WarnningDialogFragment.class).getView();
        String question = ((TextView) dialog.findViewById(R.id.tv_warnning_msg)).getText().toString();
        click(dialog.findViewById(R.id.save_name_tv));
        return question;
    }
}
