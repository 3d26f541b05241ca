/*
 * Tests saving the lighting setup to a file and loading it back. Lights and groups go straight
 * into the database through DBManager, the settings menu's share entry produces the file, and the
 * load entry reads a picked content URI whose bytes the shadow content resolver serves from a
 * local file. The first test wipes the database and preferences between share and load to act as a
 * fresh install. The second checks that files in other formats leave the data, the passcode and
 * the screen as they were.
 */
package com.fenneren.iglootest.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.UnknownDevice;
import com.fenneren.iglootest.ui.activitys.MainActivity;
import com.fenneren.iglootest.ui.fragments.AllLightsAndGroupsFragment;
import com.fenneren.iglootest.ui.fragments.NoLightFragment;
import com.fenneren.iglootest.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static com.fenneren.iglootest.ui.UiTestSupport.click;
import static com.fenneren.iglootest.ui.UiTestSupport.idle;
import static com.fenneren.iglootest.ui.UiTestSupport.screen;
import static com.fenneren.iglootest.ui.UiTestSupport.settings;
import static com.fenneren.iglootest.ui.UiTestSupport.shownNames;
import static com.fenneren.iglootest.ui.UiTestSupport.start;
import static com.fenneren.iglootest.ui.UiTestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /** A light as association stores it, in the all-lights group and one more. */
    private static void storeLight(int deviceId, String name, int group) {
        // Every field gets a value derived from deviceId, so the loaded copy can be checked field
        // by field.
        Device d = new UnknownDevice();
        d.setDeviceID(deviceId);
        d.setName(name);
        d.setDeviceHash(0x1234567 + deviceId);
        d.setUuidHigh(deviceId);
        d.setUuidLow(-deviceId);
        // The last byte is deviceId cut to a byte: 0x8001 gives 1.
        d.setDmKey(new byte[]{1, 2, 3, (byte) deviceId});
        d.setLightType(7);
        d.setNumGroups(4);
        // Group slot 0 of four; the other three slots stay 0.
        d.setGroup(0, group);
        d.setBright(40);
        DBManager.getInstance().createOrUpdateDevice(d);
    }

    private static void storeGroup(int areaId, String name) {
        Area a = new Area();
        // The id a light's group number refers to; Kitchen uses 2, the group given to Candle bulb
        // 1.
        a.setAreaID(areaId);
        a.setName(name);
        DBManager.getInstance().createOrUpdateArea(a);
    }

    /** Picks the file from the settings menu's load entry; the picker's provider serves its content. */
    private static void load(MainActivity a, Uri uri, File file) throws IOException {
        // The resolver returns this file's bytes when the app opens uri.
        shadowOf(a.getContentResolver()).registerInputStream(uri, new FileInputStream(file));
        settings(a, R.id.load_file_tv);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // Returns uri as the picked document.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle(100);
    }

    @Test
    public void sharedConfigurationLoadsIntoAFreshInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Write permission for the shared file in external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> c = start();
        MainActivity a = c.get();
        // Sets passcode 2580 before anything is stored, so the shared file carries it.
        type(a, "2580");
        click(a, R.id.right_title_tv);
        // Stored after the passcode screen; the share reads them from the database.
        storeLight(0x8001, "Candle bulb 1", 2);
        storeLight(0x8002, "RGB bulb 2", 0);
        storeGroup(2, "Kitchen");

        settings(a, R.id.share_tv);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The share goes through a chooser that wraps the ACTION_SEND intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's last segment names the file in the external storage root.
        File file = new File(Environment.getExternalStorageDirectory(), shared.getLastPathSegment());
        assertTrue(file.exists());

        // A fresh install: empty database and preferences, first run with the default passcode.
        c.pause().stop().destroy();
        app.deleteDatabase("mesh.db");
        // Reopens DBManager on the deleted database name.
        DBManager.init(app);
        app.getSharedPreferences("CSR_PREFERENCES_KEY", Context.MODE_PRIVATE).edit().clear().commit();
        a = start().get();
        // Keeps the default passcode, so the 2580 checked below can only come from the file.
        click(a, R.id.left_title_tv);
        assertTrue(screen(a) instanceof NoLightFragment);

        load(a, shared, file);
        assertTrue(screen(a) instanceof AllLightsAndGroupsFragment);
        List<String> names = shownNames(a);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Candle bulb 1", "RGB bulb 2", "Kitchen",
                a.getString(R.string.all_lights_l))));
        assertEquals("2580", DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(a)).getPassphrase());
        List<Device> lights = DBManager.getInstance().getAllDevicesList();
        assertEquals(2, lights.size());
        // Lights come back in the order stored, 0x8001 first.
        Device d = lights.get(0);
        assertEquals(0x8001, d.getDeviceID());
        assertEquals(0x1234567 + 0x8001, d.getDeviceHash());
        // High and low halves as storeLight set them: 0x8001 and -0x8001.
        assertEquals(new UUID(0x8001, -0x8001), d.getUuid());
        assertArrayEquals(new byte[]{1, 2, 3, 1}, d.getDmKey());
        assertEquals(7, d.getLightType());
        // Group slot 0 is 2 and the other three slots stay 0.
        assertEquals(Arrays.asList(2, 0, 0, 0), d.getGroupsList());
        assertEquals(40, d.getBright());
        // The area at index 1 holds only Candle bulb 1, the one light stored with group 2.
        assertEquals(1, DBManager.getInstance().getDevicesInArea(DBManager.getInstance().getAllAreaList().get(1).getId()).size());
    }

    @Test
    public void aFileThatIsNotAConfigurationChangesNothing() throws Exception {
        MainActivity a = start().get();
        click(a, R.id.left_title_tv);
        // Stored after the no-light screen is up; this light is the one device each pass must
        // still find.
        storeLight(0x8001, "Candle bulb 1", 0);

        // A semicolon line and a JSON object with an empty light list: both must be rejected.
        for (String text : new String[]{"Candle bulb 1;0x8001", "{\"lights\": []}"}) {
            File file = File.createTempFile("picked", ".txt");
            file.deleteOnExit();
            Files.write(file.toPath(), text.getBytes("UTF-8"));
            // Each pass gets its own URI from the temp file's name.
            load(a, Uri.parse("content://picker/" + file.getName()), file);
            assertEquals(a.getString(R.string.ui_not_a_configuration), ShadowToast.getTextOfLatestToast());
            assertEquals(1, DBManager.getInstance().getAllDevicesList().size());
            // Still the default passcode kept by left_title_tv; the rejected file did not replace
            // it.
            assertEquals("1234", DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(a)).getPassphrase());
            assertTrue(screen(a) instanceof NoLightFragment);
        }
    }
}
