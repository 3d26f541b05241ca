/*
 * Tests the first-run passcode flow and where the main screen leads afterwards. With no passcode
 * saved, a new MainActivity shows the passcode screen; saving stores the typed passcode in the
 * latest place, and the left title button keeps 1234. The screen after that is the no-light screen
 * until the database holds a light, then the lights list. MeshReplies listens on the app's event
 * bus to check that the mesh opened with the saved passphrase.
 */
package com.fenneren.iglootest.ui;

import android.content.Intent;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.api.Association;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Place;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.UnknownDevice;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.events.MeshSystemEvent;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.activitys.PasscodeActivity;
import com.fenneren.iglootest.ui.activitys.ScanLightActivity;
import com.fenneren.iglootest.ui.fragments.AllLightsAndGroupsFragment;
import com.fenneren.iglootest.ui.fragments.NoLightFragment;
import com.fenneren.iglootest.ui.fragments.PassCodeFragment;
import com.fenneren.iglootest.utils.Utils;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.fenneren.iglootest.ui.UiTestSupport.click;
import static com.fenneren.iglootest.ui.UiTestSupport.idle;
import static com.fenneren.iglootest.ui.UiTestSupport.screen;
import static com.fenneren.iglootest.ui.UiTestSupport.settings;
import static com.fenneren.iglootest.ui.UiTestSupport.shownNames;
import static com.fenneren.iglootest.ui.UiTestSupport.start;
import static com.fenneren.iglootest.ui.UiTestSupport.type;
import static com.fenneren.iglootest.ui.UiTestSupport.warning;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Counts bus events: DEVICE_UUID responses as discovered devices, CHANNEL_NOT_READY system
     * events as a closed channel. Register it before a mesh call and unregister it before reading
     * the counts.
     */
    public static class MeshReplies {
        int discovered, notReady;

        @Subscribe
        public void onEvent(MeshResponseEvent event) {
            if (event.what == MeshResponseEvent.ResponseEvent.DEVICE_UUID) {
                discovered++;
            }
        }

        @Subscribe
        public void onEvent(MeshSystemEvent event) {
            if (event.what == MeshSystemEvent.SystemEvent.CHANNEL_NOT_READY) {
                notReady++;
            }
        }
    }

    /**
     * Passphrase of the place the app last used, the place the passcode screens write to.
     */
    private static String passphrase(MainActivity a) {
        return DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(a)).getPassphrase();
    }

    @Test
    public void firstRunSavesThePasscodeShowsTheNoLightScreenAndOpensTheMesh() {
        MainActivity a = start().get();
        // With no passcode saved, the first screen asks for one.
        assertTrue(screen(a) instanceof PassCodeFragment);

        type(a, "2580");
        click(a, R.id.right_title_tv);
        assertEquals("2580", passphrase(a));
        assertTrue(screen(a) instanceof NoLightFragment);

        // The mesh got the passphrase: discovery answers instead of reporting the channel not ready.
        MeshReplies replies = new MeshReplies();
        // Registered only around the discovery, so events from other steps are not counted.
        App.bus.register(replies);
        Association.discoverDevices(true);
        // Gives the discovery time to report devices before it is stopped.
        idle(200);
        Association.discoverDevices(false);
        App.bus.unregister(replies);
        assertTrue(replies.discovered > 0);
        assertEquals(0, replies.notReady);
    }

    @Test
    public void nextKeepsTheDefaultPasscodeAndStoredLightsLeadToTheLightsScreen() {
        MainActivity a = start().get();
        // The left title button keeps the default passcode instead of saving a typed one.
        click(a, R.id.left_title_tv);
        assertEquals("1234", passphrase(a));
        assertTrue(screen(a) instanceof NoLightFragment);

        // Back from the scan screen with no light added: the no-light screen stays.
        click(a, R.id.iv_add_new_light);
        Intent scan = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanLightActivity.class.getName(), scan.getComponent().getClassName());
        // Result code 0 and no data; which screen follows depends on what the database holds, not
        // on the result.
        shadowOf(a).receiveResult(scan, 0, null);
        idle(100);
        assertTrue(screen(a) instanceof NoLightFragment);

        // Back with a light stored: the lights screen lists it.
        Device d = new UnknownDevice();
        d.setDeviceID(0x8001);
        d.setName("Candle bulb 1");
        d.setNumGroups(1);
        DBManager.getInstance().createOrUpdateDevice(d);
        // The same empty result, now with a light in the database.
        shadowOf(a).receiveResult(scan, 0, null);
        idle(100);
        assertTrue(screen(a) instanceof AllLightsAndGroupsFragment);
        assertTrue(shownNames(a).contains("Candle bulb 1"));

        // The next start goes straight to the lights screen.
        MainActivity again = start().get();
        assertTrue(screen(again) instanceof AllLightsAndGroupsFragment);
    }

    @Test
    public void aPlaceWithoutPasscodeTakesTheTypedOneOnSave() {
        Place place = new Place();
        // An empty passphrase makes the place count as having no passcode.
        place.setPassphrase("");
        DBManager.getInstance().createOrUpdatePlace(place);
        // Points both screens below at this place.
        Utils.setLatestPlaceIdUsed(RuntimeEnvironment.getApplication(), place.getId());

        PasscodeActivity p = Robolectric.buildActivity(PasscodeActivity.class).setup().get();
        type(p, "1357");
        click(p, R.id.right_title_tv);
        assertEquals("1357", DBManager.getInstance().getPlace(place.getId()).getPassphrase());
        // Saving also closes the passcode screen.
        assertTrue(p.isFinishing());

        // Cleared again so that MainActivity opens on the passcode screen.
        place.setPassphrase("");
        DBManager.getInstance().createOrUpdatePlace(place);
        MainActivity a = start().get();
        type(a, "2468");
        click(a, R.id.right_title_tv);
        assertEquals("2468", passphrase(a));
        assertTrue(screen(a) instanceof NoLightFragment);
    }

    @Test
    public void changePasscodeAsksForConfirmation() {
        MainActivity a = start().get();
        click(a, R.id.left_title_tv);

        settings(a, R.id.password_tv);
        Intent intent = shadowOf(a).getNextStartedActivity();
        PasscodeActivity p = Robolectric.buildActivity(PasscodeActivity.class, intent).setup().get();
        type(p, "9876");
        // Saving a new passcode first raises a confirmation dialog.
        click(p, R.id.right_title_tv);
        // Not confirmed: nothing changes.
        warning(p).getView().findViewById(R.id.cancel_tv).performClick();
        idle(100);
        assertEquals("1234", passphrase(a));

        // A second save raises the dialog again; this time it is confirmed.
        click(p, R.id.right_title_tv);
        warning(p).getView().findViewById(R.id.save_name_tv).performClick();
        idle(100);
        assertEquals("9876", passphrase(a));
        // The passcode screen closes after the confirmed save.
        assertTrue(p.isFinishing());
    }
}
