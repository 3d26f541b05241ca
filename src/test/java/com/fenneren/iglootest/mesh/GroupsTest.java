/*
 * Drives the app through group work on three associated lights. kitchen() builds the shared
 * starting point: a Kitchen group holding the lights with suffixes 1 and 3. Each test then works
 * the groups tab, the group edit screen, the group settings screen and the add or modify
 * membership lists through MeshTestSupport's screen stack. Results are checked on screen, through
 * the polled switch rows, and in the DBManager records, where a device's first group slot holds
 * the id of its group and 0 when it has none. Settings are always reached through the edit screen,
 * which is reached from a groups-tab row.
 */
package com.fenneren.iglootest.mesh;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.ui.activitys.AddNewGroupActivity;
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.GroupSettingActivity;
import com.fenneren.iglootest.ui.activitys.ModifyGroupActivity;
import com.fenneren.iglootest.ui.fragments.EditGroupFragment;
import com.fenneren.iglootest.view.NewNameDialogFragment;
import com.fenneren.iglootest.view.WarnningDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.fenneren.iglootest.mesh.MeshTestSupport.area;
import static com.fenneren.iglootest.mesh.MeshTestSupport.click;
import static com.fenneren.iglootest.mesh.MeshTestSupport.device;
import static com.fenneren.iglootest.mesh.MeshTestSupport.idle;
import static com.fenneren.iglootest.mesh.MeshTestSupport.names;
import static com.fenneren.iglootest.mesh.MeshTestSupport.rgb;
import static com.fenneren.iglootest.mesh.MeshTestSupport.rows;
import static com.fenneren.iglootest.mesh.MeshTestSupport.str;
import static com.fenneren.iglootest.mesh.MeshTestSupport.switchOn;
import static com.fenneren.iglootest.mesh.MeshTestSupport.tap;
import static com.fenneren.iglootest.mesh.MeshTestSupport.touchUp;
import static com.fenneren.iglootest.mesh.MeshTestSupport.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10 to 13 and 8 (a group): creating, switching, editing and setting up groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    /**
     * Gives each test its own copy of the lights file, so a light put out of range in one test is
     * back in range in the next.
     */
    @Rule
    public final MeshTestSupport.Lights mLights = new MeshTestSupport.Lights();
    /**
     * Display names of the three lights, set by kitchen(). A and B end up in Kitchen, and C stays
     * outside it.
     */
    private String mA, mB, mC;

    /** Three lights, associated in scan order; A and B grouped as Kitchen; back on the groups tab. */
    private MeshTestSupport kitchen() {
        // The suffixes do not follow the order withLights ticks the lights: white, RGB and third
        // are ticked, yet the third type gets 2 and RGB gets 3.
        mA = white() + " 1";
        mC = MeshTestSupport.third() + " 2";
        mB = rgb() + " 3";
        MeshTestSupport s = MeshTestSupport.withLights(white(), rgb(), MeshTestSupport.third());
        s.click(R.id.groups_tv);
        click(s.groupRow(str(R.string.add_new_group)).findViewById(R.id.lights_rel));
        s.open(AddNewGroupActivity.class);
        // The add-group list opens with the ungrouped header, then lists the lights by suffix: A
        // 1, C 2, B 3.
        assertEquals(Arrays.asList(str(R.string.ungrouped_lights), mA, mC, mB), s.names(R.id.group_rv));
        pick(s, mA);
        pick(s, mB);
        // The button counts the ticked lights, two after picking A and B.
        assertEquals("group 2 lights", s.text(R.id.under_group_lights_tv));
        s.click(R.id.under_group_lights_tv);
        name(s, "Kitchen");
        // After 3000 ms of idle time the add screen has closed itself, so back() presses no back
        // key; it only pops the screen and hands its result to the main screen.
        idle(3000);
        assertTrue(s.top().isFinishing());
        s.back();
        // Leaves the groups tab selected, the state each test starts from.
        s.click(R.id.groups_tv);
        return s;
    }

    @Test
    public void createdGroupIsStoredAndEachPickedLightHasItsId() {
        MeshTestSupport s = kitchen();
        Area kitchen = area("Kitchen");
        // Kitchen takes group id 2, and that is the id each picked light's first group slot holds;
        // C, left unpicked, keeps 0.
        assertEquals(2, kitchen.getAreaID());
        assertEquals(2, device(mA).getGroups()[0]);
        assertEquals(2, device(mB).getGroups()[0]);
        assertEquals(0, device(mC).getGroups()[0]);
        // The groups list is the all-lights row, then each stored group, then the add row last.
        assertEquals(Arrays.asList(str(R.string.all_lights_l), "Kitchen", str(R.string.add_new_group)),
                names(rows(s.mainList(1))));
    }

    @Test
    public void aLightThatDoesNotJoinStaysUngroupedAndTheProgressClosesWithTheScreen() throws Exception {
        MeshTestSupport s = kitchen();
        // Takes the Ceiling Light line out of the lights file, putting that light out of range
        // before the second group is made.
        mLights.outOfRange("Ceiling Light");
        click(s.groupRow(str(R.string.add_new_group)).findViewById(R.id.lights_rel));
        s.open(AddNewGroupActivity.class);
        pick(s, mC);
        s.click(R.id.under_group_lights_tv);
        name(s, "Den");
        // Rather than waiting for a light, the test posts a group-id response on App.bus, as if
        // C's device id had answered with group 0.
        Bundle answer = new Bundle();
        answer.putInt("GroupID", 0);
        answer.putInt("DeviceIdSrc", device(mC).getDeviceID());
        App.bus.post(new MeshResponseEvent(MeshResponseEvent.ResponseEvent.GROUP_MODEL_GROUPID, answer));
        // back() presses back keys only if the screen has not closed itself. Either way, the
        // latest dialog must be closed by then and C's first slot must still be 0.
        s.back();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, device(mC).getGroups()[0]);

        // The same check is repeated on the modify screen reached through Kitchen's settings: C is
        // ticked and saved under the existing name, and leaving must close the dialog too.
        settings(s, "Kitchen");
        s.click(R.id.group_lights_frame);
        s.open(ModifyGroupActivity.class);
        pick(s, mC);
        s.click(R.id.under_group_lights_tv);
        name(s, "Kitchen");
        s.back();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void groupsTabSwitchesAGroupsLightsAndAllLights() {
        MeshTestSupport s = kitchen();
        // tap() waits past the 500 ms double-tap window, so this single tap is sent as one switch
        // change.
        tap(s.groupRow("Kitchen").findViewById(R.id.left_circle_btn));
        assertOnlyKitchenOff(s);

        // The poll inside assertOnlyKitchenOff clicked all_lights_tv, so the groups tab is picked
        // again before tapping the all-lights row.
        s.click(R.id.groups_tv);
        tap(s.groupRow(str(R.string.all_lights_l)).findViewById(R.id.left_circle_btn));
        s.poll();
        // All lights reaches C, which Kitchen's switch did not; both C's row and its stored record
        // read off.
        assertFalse(switchOn(s.lightRow(mC)));
        assertFalse(device(mC).isOn());
    }

    @Test
    public void editGroupDimsTintsRunsScenesAndSwitchesOnlyItsLights() {
        MeshTestSupport s = kitchen();
        // Polls first, so C's stored brightness is the value read back from the light before the
        // group is changed.
        s.poll();
        int otherBright = device(mC).getBright();
        editGroup(s, "Kitchen");
        assertEquals("Kitchen", s.text(R.id.name_tv));
        // The header counts the group's members: A and B make 2 LIGHTS.
        assertEquals("2 LIGHTS", s.text(R.id.group_tv));
        ((SeekBar) s.view(R.id.brightness_sb)).setProgress(75);
        // 500 ms of idle time after each change lets the screen act on it before the next step.
        idle(500);
        // Checked before color_temperature_rb4 is pressed: at this point A still holds 2700.
        assertEquals("the group's colour temperature", 2700, device(mA).getColorTemperature());
        click(s.view(R.id.color_temperature_rb4));
        idle(500);
        s.back();
        s.poll();
        for (String light : new String[]{mA, mB}) {
            assertEquals(75, device(light).getBright());
        }
        // After the poll, both members report 75 and A reports 4000 from color_temperature_rb4. C
        // keeps the brightness read before, so the group change never reached it.
        assertEquals(4000, device(mA).getColorTemperature());
        assertEquals(otherBright, device(mC).getBright());

        editGroup(s, "Kitchen");
        // The scene button reacts to a finger lifted, not to a click, so touchUp sends ACTION_UP.
        // After the poll, A shows brightness 50 and temperature 3000.
        touchUp(s.view(R.id.calm_down_ib));
        s.back();
        s.poll();
        assertEquals(50, device(mA).getBright());
        assertEquals(3000, device(mA).getColorTemperature());

        editGroup(s, "Kitchen");
        // tap() waits 510 ms and switches the group off. The click follows at once, inside 500 ms,
        // so the screen takes the pair for a double tap and the box stays clear.
        tap(s.view(R.id.status_cb));
        click(s.view(R.id.status_cb));
        assertFalse("a double tap sends nothing", ((CompoundButton) s.view(R.id.status_cb)).isChecked());
        s.back();
        assertOnlyKitchenOff(s);
    }

    @Test
    public void rgbGroupScreenSetsTheColourOfItsRgbLightAndSwitchesThem() {
        MeshTestSupport s = kitchen();
        editGroup(s, "Kitchen");
        // rebuilt after a restore (the group kept in memory is lost), then after a rotation
        EditGroupFragment.mArea = null;
        s.recreate();
        assertEquals("Kitchen", s.text(R.id.name_tv));
        // After iV_setting_right is clicked, the screen is rebuilt once more and must still show
        // Kitchen.
        s.click(R.id.iV_setting_right);
        s.recreate();
        assertEquals("Kitchen", s.text(R.id.name_tv));
        click(s.view(R.id.color_temperature_rgb6));
        idle(500);
        // Read from the RGB bulb after color_temperature_rgb6: the middle byte of the 0xRRGGBB
        // value is set and the outer two are zero.
        int colour = MeshTestSupport.rgbOf(MeshTestSupport.RGB_BULB_UUID);
        assertTrue((colour & 0x00FF00) > 0);
        assertEquals(0, colour & 0xFF00FF);
        // the lantern test cycles through the colours: red, then orange
        click(s.view(R.id.iV_lantern_test));
        idle(2000);
        // Two seconds into the lantern test only the top byte is set; two seconds later the middle
        // byte has risen as well.
        assertEquals(0, MeshTestSupport.rgbOf(MeshTestSupport.RGB_BULB_UUID) & 0x00FFFF);
        idle(2000);
        assertTrue((MeshTestSupport.rgbOf(MeshTestSupport.RGB_BULB_UUID) & 0x00FF00) > 0);

        // Same double-tap check as on the edit screen: the tap switches the group off and the
        // quick second click is dropped.
        tap(s.view(R.id.status_cb));
        click(s.view(R.id.status_cb));
        assertFalse("a double tap sends nothing", ((CompoundButton) s.view(R.id.status_cb)).isChecked());
        s.back();
        assertOnlyKitchenOff(s);
    }

    @Test
    public void groupSettingsRenameModifyMembershipAndDelete() {
        MeshTestSupport s = kitchen();
        settings(s, "Kitchen");
        // Rebuilt as after a rotation, the settings screen must still show the group name.
        s.recreate();
        assertEquals("Kitchen", s.text(R.id.disappear_light_name_tv));
        // An empty name is refused with a toast. The later rename to Den keeps the group's id, 2.
        rename(s, "");
        assertEquals(str(R.string.group_name_not_allow_null), ShadowToast.getTextOfLatestToast());
        rename(s, "Den");
        assertEquals("Den", s.text(R.id.disappear_light_name_tv));
        assertEquals(2, area("Den").getAreaID());

        // A leaves, C joins
        s.click(R.id.group_lights_frame);
        s.open(ModifyGroupActivity.class);
        // The modify list puts the group's own header and members first, then the ungrouped header
        // and the rest.
        assertEquals(Arrays.asList("Den", mA, mB, str(R.string.ungrouped_lights), mC), s.names(R.id.group_rv));
        s.recreate();
        assertEquals("Den", s.names(R.id.group_rv).get(0));
        // Unticks A and ticks C; after saving, A's slot is 0 while B and C hold 2.
        pick(s, mA);
        pick(s, mC);
        s.click(R.id.under_group_lights_tv);
        name(s, "Den");
        idle(3000);
        assertEquals(0, device(mA).getGroups()[0]);
        assertEquals(2, device(mB).getGroups()[0]);
        assertEquals(2, device(mC).getGroups()[0]);
        // The three backs leave the modify, settings and edit screens in turn, ending on the main
        // screen.
        s.back();
        s.back();
        s.back();
        // the lights answer the new membership
        s.click(R.id.groups_tv);
        // The group switch now reaches C but not A: A, having left, stays on while C goes off.
        tap(s.groupRow("Den").findViewById(R.id.left_circle_btn));
        s.poll();
        assertTrue(switchOn(s.lightRow(mA)));
        assertFalse(switchOn(s.lightRow(mC)));

        settings(s, "Den");
        s.click(R.id.delete_light_tv);
        // Confirming the warning deletes the group and the settings screen finishes itself; the
        // two backs then leave it and the edit screen.
        click(s.dialog(WarnningDialogFragment.class).getView().findViewById(R.id.save_name_tv));
        assertTrue(s.top().isFinishing());
        s.back();
        s.back();
        assertNull(area("Den"));
        // Deleting clears the group from every light's first slot, and the groups list falls back
        // to its two fixed rows.
        for (Device d : DBManager.getInstance().getAllDevicesList()) {
            assertEquals(0, d.getGroups()[0]);
        }
        s.click(R.id.groups_tv);
        assertEquals(Arrays.asList(str(R.string.all_lights_l), str(R.string.add_new_group)), names(rows(s.mainList(1))));

        // the next group gets the deleted group's id; switching it on leaves the old lights (off) alone
        click(s.groupRow(str(R.string.add_new_group)).findViewById(R.id.lights_rel));
        s.open(AddNewGroupActivity.class);
        pick(s, mA);
        s.click(R.id.under_group_lights_tv);
        name(s, "Hall");
        idle(3000);
        s.back();
        s.click(R.id.groups_tv);
        // Each tap waits past the double-tap window, so both are sent: off, then on. A, in Hall,
        // answers with on; C, switched off through Den and cleared by the deletion, stays off.
        tap(s.groupRow("Hall").findViewById(R.id.left_circle_btn));
        tap(s.groupRow("Hall").findViewById(R.id.left_circle_btn));
        s.poll();
        // Hall reuses id 2, freed by the deletion.
        assertEquals(2, area("Hall").getAreaID());
        assertTrue(switchOn(s.lightRow(mA)));
        assertFalse(switchOn(s.lightRow(mC)));
    }

    /** After the poll, the Kitchen lights A and B show off and C, outside it, still shows on. */
    private void assertOnlyKitchenOff(MeshTestSupport s) {
        s.poll();
        assertFalse(switchOn(s.lightRow(mA)));
        assertFalse(switchOn(s.lightRow(mB)));
        assertTrue(switchOn(s.lightRow(mC)));
    }

    /**
     * Opens a group's edit screen from its row on the groups tab, leaving EditActivity on top.
     */
    private static void editGroup(MeshTestSupport s, String group) {
        s.click(R.id.groups_tv);
        click(s.groupRow(group).findViewById(R.id.lights_rel));
        s.open(EditActivity.class);
    }

    /**
     * Settings are reached only through the edit screen's action_setting menu item, so this opens
     * the edit screen first and then GroupSettingActivity on top of it.
     */
    private static void settings(MeshTestSupport s, String group) {
        editGroup(s, group);
        shadowOf(s.top()).clickMenuItem(R.id.action_setting);
        s.open(GroupSettingActivity.class);
    }

    /** Ticks or unticks a light on the add-group / modify-group list. */
    private static void pick(MeshTestSupport s, String light) {
        // The 3000 ms after each tick lets the screen act on it before the next pick or the save.
        click(s.row(R.id.group_rv, light).findViewById(R.id.left_circle_cb));
        idle(3000);
    }

    /**
     * Types a name into the open NewNameDialogFragment and presses save. The dialog lookup fails
     * the test when no such dialog is showing.
     */
    private static void name(MeshTestSupport s, String name) {
        NewNameDialogFragment dialog = s.dialog(NewNameDialogFragment.class);
        ((EditText) dialog.getView().findViewById(R.id.new_light_name_et)).setText(name);
        click(dialog.getView().findViewById(R.id.save_name_tv));
    }

    private static void rename(MeshTestSupport s, String name) {
        // light_name_rel opens the same name dialog that new groups use.
        s.click(R.id.light_name_rel);
        name(s, name);
    }
}
