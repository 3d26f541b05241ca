/*
 * Drives a light's edit, RGB and settings screens end to end through MeshTestSupport, starting the
 * app with the named lights. Each test opens a light from its row on the lights tab with edit and
 * acts on views by id. idle lets the given milliseconds pass before screen texts and the stored
 * device, looked up by name, are checked. doubleTapThenReturnWith tests the 500 ms repeat rule and
 * the return from settings. The mLights rule is the handle used to take a light out of range
 * during a test.
 */
package com.fenneren.iglootest.mesh;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.ui.activitys.EditActivity;
import com.fenneren.iglootest.ui.activitys.LightSettingActivity;
import com.fenneren.iglootest.ui.fragments.EditLightFragment;
import com.fenneren.iglootest.view.NewNameDialogFragment;
import com.fenneren.iglootest.view.WarnningDialogFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import static com.fenneren.iglootest.mesh.MeshTestSupport.click;
import static com.fenneren.iglootest.mesh.MeshTestSupport.device;
import static com.fenneren.iglootest.mesh.MeshTestSupport.idle;
import static com.fenneren.iglootest.mesh.MeshTestSupport.names;
import static com.fenneren.iglootest.mesh.MeshTestSupport.rgb;
import static com.fenneren.iglootest.mesh.MeshTestSupport.str;
import static com.fenneren.iglootest.mesh.MeshTestSupport.switchOn;
import static com.fenneren.iglootest.mesh.MeshTestSupport.tap;
import static com.fenneren.iglootest.mesh.MeshTestSupport.touchUp;
import static com.fenneren.iglootest.mesh.MeshTestSupport.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 7, 8 (a light) and 9: the light's edit, RGB and settings screens. */
@RunWith(RobolectricTestRunner.class)
public class EditLightTest {
    /**
     * As a JUnit rule it is applied around every test; outOfRange on it makes the named light stop
     * answering.
     */
    @Rule
    public final MeshTestSupport.Lights mLights = new MeshTestSupport.Lights();

    @Test
    public void editLightSwitchesDimsTintsRunsScenesAndShowsPowerReadings() {
        // Light names are the type name followed by an index, here the first white light.
        String light = white() + " 1";
        MeshTestSupport s = MeshTestSupport.withLights(white());
        edit(s, light);
        assertEquals(light, s.text(R.id.name_tv));
        assertEquals(str(R.string.connected), s.text(R.id.connected_tv));
        // Three seconds let the readings arrive before the power texts are checked.
        idle(3000);
        // the light's energy reply: 1530000 (brightness x minutes) at power code 0x04 (5 W),
        // 1530000 * 5 / 60 / 255 / 1000 = 0.5 kWh; stored with the light
        assertEquals("0.500kwh", s.text(R.id.tv_w));
        assertEquals("0.500", device(light).getLightPower());
        assertEquals(5, device(light).getLightMode());
        // Voltage, current and power vary, so only formats are checked: three-digit volts with one
        // decimal, whole milliamps, watts with three decimals.
        assertTrue(s.text(R.id.tv_u).matches("1\\d\\d\\.\\dV"));
        assertTrue(s.text(R.id.tv_i).matches("\\d+mA"));
        assertTrue(s.text(R.id.tv_p).matches("\\d+\\.\\d{3}W"));

        // This switch change is sent; the helper's click follows within 500 ms and is dropped, so
        // the light ends up off.
        tap(s.view(R.id.status_cb));
        Device stored = device(light);
        stored.setColorTemperature(4000);
        doubleTapThenReturnWith(s, stored);
        s.back();
        s.poll();
        // Still off on the lights tab, although its stored copy was changed while the settings
        // screen was open.
        assertFalse(switchOn(s.lightRow(light)));

        edit(s, light);
        // Waits past the repeat window so the brightness and colour temperature changes below are
        // not dropped.
        MeshTestSupport.waitPastDoubleTap();
        ((SeekBar) s.view(R.id.brightness_sb)).setProgress(50);
        click(s.view(R.id.color_temperature_rb3));
        idle(500);
        s.back();
        s.poll();
        Device d = device(light);
        // Setting brightness 50 leaves the light on, and the third colour temperature button
        // stores 3500.
        assertTrue(switchOn(s.lightRow(light)));
        assertEquals(50, d.getBright());
        assertEquals(3500, d.getColorTemperature());

        edit(s, light);
        // Releasing the sleep button applies its preset, stored as brightness 20 at 2700.
        touchUp(s.view(R.id.sleep_ib));
        s.back();
        s.poll();
        d = device(light);
        assertEquals(20, d.getBright());
        assertEquals(2700, d.getColorTemperature());
    }

    @Test
    public void rgbScreenSetsTheLightsColourAndSwitchesIt() throws IOException {
        String light = rgb() + " 1";
        // a large energy counter: 1530000000 at power code 0x04
        Path lights = Paths.get(System.getProperty("mesh.lights"));
        // The lights file named by the mesh.lights property is rewritten before the app starts, so
        // the RGB light reports the larger counter from the first reading.
        Files.write(lights, new String(Files.readAllBytes(lights), "UTF-8")
                .replace(";0x04;306000", ";0x04;1530000000").getBytes("UTF-8"));
        MeshTestSupport s = MeshTestSupport.withLights(rgb());
        edit(s, light);
        // colour lights report the colour temperature on a reversed scale that polling undoes
        click(s.view(R.id.color_temperature_rb2));
        idle(1000);
        // 1530000000 * 5 / 60 / 255 / 1000
        assertEquals("500.000kwh", s.text(R.id.tv_w));
        s.click(R.id.iV_setting_right);
        click(s.view(R.id.color_temperature_rgb11));
        idle(500);
        // Only the low byte of the colour the light received is set; the two higher bytes are
        // zero.
        int colour = MeshTestSupport.rgbOf(MeshTestSupport.RGB_BULB_UUID);
        assertTrue((colour & 0x0000FF) > 0);
        assertEquals(0, colour & 0xFFFF00);
        assertEquals(10, device(light).getColorsTemperature());
        // the lantern test steps through the colours, one every 2 s
        click(s.view(R.id.iV_lantern_test));
        // 6.5 s lets three 2 s steps pass, after which the stored colour index is 2.
        idle(6500);
        assertEquals(2, device(light).getColorsTemperature());
        // 1530000000 * 10 / 60 / 255 / 1000
        assertEquals("1000.000kwh", s.text(R.id.tv_w));

        tap(s.view(R.id.status_cb));
        Device stored = device(light);
        stored.setColorsTemperature(3);
        // The colour index stored while on settings is 3; after polling the light's colour
        // temperature reads 3000.
        doubleTapThenReturnWith(s, stored);
        s.back();
        s.poll();
        assertFalse(switchOn(s.lightRow(light)));
        assertEquals(3000, device(light).getColorTemperature());
    }

    @Test
    public void editScreensShowTheirLightAgainWhenRebuilt() {
        String light = rgb() + " 1";
        MeshTestSupport s = MeshTestSupport.withLights(rgb());
        edit(s, light);
        // restored after the process was gone: the light kept in memory is lost
        EditLightFragment.mDevice = null;
        s.recreate();
        assertEquals(light, s.text(R.id.name_tv));
        // The RGB screen is opened and recreated the same way and must show the same name.
        s.click(R.id.iV_setting_right);
        s.recreate();
        assertEquals(light, s.text(R.id.name_tv));
    }

    @Test
    public void lightSettingsShowFirmwareRenameAndRemoveTheLight() throws Exception {
        String light = white() + " 1";
        MeshTestSupport s = MeshTestSupport.withLights(white(), rgb());
        edit(s, light);
        // Settings open from the edit screen's menu item.
        shadowOf(s.top()).clickMenuItem(R.id.action_setting);
        s.open(LightSettingActivity.class);
        idle(500);
        // Candle Bulb's firmware in the test lights file
        assertEquals("2.5", s.text(R.id.version_tv));

        // An empty name only shows a toast; the light stays stored under its old name.
        rename(s, "");
        assertEquals(str(R.string.light_name_not_allow_null), ShadowToast.getTextOfLatestToast());
        assertNotNull(device(light));
        rename(s, "Desk");
        assertEquals("Desk", s.text(R.id.disappear_light_name_tv));
        // The rename keeps the light's mesh id 0x8001.
        assertEquals(0x8001, device("Desk").getDeviceID());

        s.click(R.id.delete_light_tv);
        click(s.dialog(WarnningDialogFragment.class).getView().findViewById(R.id.save_name_tv));
        // Five seconds let the confirmed removal finish before the stored light is looked for.
        idle(5000);
        assertNull(device("Desk"));
        s.back();
        s.back();
        // The main list now holds the remaining RGB light, then one row whose name text is empty.
        assertEquals(Arrays.asList(rgb() + " 2", ""), names(MeshTestSupport.rows(s.mainList(0))));

        // rebuilt by the system while renaming, the screen shows its light again and the rename
        // dialog, with no screen to answer, closes
        edit(s, rgb() + " 2");
        shadowOf(s.top()).clickMenuItem(R.id.action_setting);
        s.open(LightSettingActivity.class);
        s.click(R.id.light_name_rel);
        s.recreate();
        assertEquals(rgb() + " 2", s.text(R.id.disappear_light_name_tv));
        for (Fragment f : ((FragmentActivity) s.top()).getSupportFragmentManager().getFragments()) {
            assertFalse(f instanceof NewNameDialogFragment);
        }

        // gone from range: its UUID request times out and ends the removal with one error
        mLights.outOfRange("RGB Bulb");
        // The count is taken first so the final check can prove exactly one error toast was shown.
        int toasts = ShadowToast.shownToastCount();
        s.click(R.id.delete_light_tv);
        click(s.dialog(WarnningDialogFragment.class).getView().findViewById(R.id.save_name_tv));
        idle(4000);
        assertEquals(str(R.string.error_removing_device), ShadowToast.getTextOfLatestToast());
        // The latest dialog is closed once the error appears.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The extra 17 s shows that no further error toast follows the first.
        idle(17000);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    /**
     * A second switch change within 500 ms is dropped and the box shows what was sent; the light,
     * stored changed while the settings screen is open, is shown on return without switching it on.
     */
    private static void doubleTapThenReturnWith(MeshTestSupport s, Device changed) {
        // Falls within 500 ms of the caller's tap and is dropped, so the box stays unchecked.
        click(s.view(R.id.status_cb));
        assertFalse(((CheckBox) s.view(R.id.status_cb)).isChecked());
        shadowOf(s.top()).clickMenuItem(R.id.action_setting);
        s.open(LightSettingActivity.class);
        // Saved straight to the database while settings is on top, so the edit screen must show
        // the stored copy on return.
        DBManager.getInstance().createOrUpdateDevice(changed);
        s.back();
        assertFalse(((CheckBox) s.view(R.id.status_cb)).isChecked());
        // The stored copy is still off after returning.
        assertFalse(device(changed.getName()).isOn());
    }

    /** Opens the edit screen from a light's row on the lights tab. */
    static void edit(MeshTestSupport s, String light) {
        s.poll();
        // The light is opened through its row's lights_rel view.
        click(s.lightRow(light).findViewById(R.id.lights_rel));
        s.open(EditActivity.class);
    }

    private static void rename(MeshTestSupport s, String name) {
        s.click(R.id.light_name_rel);
        NewNameDialogFragment dialog = s.dialog(NewNameDialogFragment.class);
        ((EditText) dialog.getView().findViewById(R.id.new_light_name_et)).setText(name);
        // Pressing save runs the dialog's name check on the text set just before.
        click(dialog.getView().findViewById(R.id.save_name_tv));
    }
}
