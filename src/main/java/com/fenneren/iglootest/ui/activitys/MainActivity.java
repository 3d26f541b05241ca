/*
 * The launcher screen. Its container shows the passcode screen on a first run, then the no-light
 * screen or the lights and groups screen. It hands the place's passphrase to the mesh at start and
 * on every PLACE_CHANGED, and shares or loads the configuration (place, lights, groups) as one
 * JSON file for the settings menu.
 */
package com.fenneren.iglootest.ui.activitys;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.R;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.Place;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.DeviceFactory;
import com.fenneren.iglootest.events.MeshSystemEvent;
import com.fenneren.iglootest.ui.fragments.AllLightsAndGroupsFragment;
import com.fenneren.iglootest.ui.fragments.NoLightFragment;
import com.fenneren.iglootest.ui.fragments.PassCodeFragment;
import com.fenneren.iglootest.utils.Utils;
import com.squareup.otto.Subscribe;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private final String Tag = "MainActivity";
    // ScanLightActivity and EditActivity are started with this code by the fragments.
    private static final int REQUEST_LIGHTS = 100;
    // SettingView's load file entry.
    private static final int REQUEST_LOAD_FILE = 7;
    /**
     * shareConfiguration asks for storage permission with this code, and
     * onRequestPermissionsResult retries the share when it sees it granted.
     */
    private static final int REQUEST_WRITE_PERMISSION = 8;
    /**
     * Name of the file that each share writes through Utils.writeToSDFile.
     */
    private static final String CONFIGURATION_FILE = "iglootest_configuration.json";
    // Marks a shared file as a configuration; the value is the format version.
    private static final String KEY_CONFIGURATION = "configuration";
    /**
     * loadConfiguration rejects any file whose configuration value differs from this, so raising
     * it makes files written with the old number unloadable.
     */
    private static final int CONFIGURATION_VERSION = 1;

    /**
     * Kept so the fragments can reach the toolbar through getToolbar.
     */
    private Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // The fragments show their own titles in the toolbar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Registers for MeshSystemEvent; it must stay paired with the unregister in onDestroy so
        // the bus stops posting to a destroyed activity.
        App.bus.register(this);

        // The passphrase is handed over here because PLACE_CHANGED only comes on a change; on a
        // first run there is no place and nothing is set.
        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(this));
        if (place != null) {
            App.get(this).setNetworkPassPhrase(place.getPassphrase());
        }
        // On recreation the FragmentManager restores the fragment in the container, so choosing
        // again would replace the restored one.
        if (savedInstanceState == null) {
            showMainScreen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.bus.unregister(this);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Passcode screen while no place has a passphrase, else the no-light screen or the lights and
     * groups screen.
     */
    private void showMainScreen() {
        Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(this));
        Fragment fragment;
        // For example, a stored place with a passphrase and no devices gets NoLightFragment, and
        // with one or more devices it gets AllLightsAndGroupsFragment.
        if (place == null || place.getPassphrase().equals("")) {
            fragment = PassCodeFragment.newInstance();
        } else if (DBManager.getInstance().getAllDevicesList().isEmpty()) {
            fragment = NoLightFragment.newInstance();
        } else {
            fragment = AllLightsAndGroupsFragment.newInstance();
        }
        // replace keeps exactly one fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Subscribe
    public void onEvent(MeshSystemEvent event) {
        // Other system events, such as CHANNEL_NOT_READY, are ignored here.
        if (event.what == MeshSystemEvent.SystemEvent.PLACE_CHANGED) {
            Place place = DBManager.getInstance().getPlace(Utils.getLatestPlaceIdUsed(this));
            if (place != null) {
                Log.i(Tag, "onEvent: PLACE_CHANGED " + place.getId());
                App.get(this).setNetworkPassPhrase(place.getPassphrase());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked: the screen changes only when the no-light screen is
        // showing and the database now holds devices, otherwise it stays as it is.
        if (requestCode == REQUEST_LIGHTS) {
            // The first lights were added: leave the no-light screen.
            Fragment current = getSupportFragmentManager().findFragmentById(R.id.container);
            if (current instanceof NoLightFragment && !DBManager.getInstance().getAllDevicesList().isEmpty()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, AllLightsAndGroupsFragment.newInstance()).commit();
            }
        } else if (requestCode == REQUEST_LOAD_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            loadConfiguration(data.getData());
        }
    }

    /**
     * Writes the current place, its lights and groups to a file and offers it to other apps.
     */
    public void shareConfiguration() {
        // Without the permission the share stops here and resumes from onRequestPermissionsResult
        // once granted; a denial ends it silently.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
            return;
        }
        File file = null;
        try {
            // A JSONException leaves file null, so it ends in the same failure toast as a write
            // that returns null.
            file = Utils.writeToSDFile(CONFIGURATION_FILE, buildConfiguration().toString());
        } catch (JSONException e) {
            Log.e(Tag, "shareConfiguration: " + e.getMessage());
        }
        if (file == null) {
            Toast.makeText(this, R.string.ui_share_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // The authority must match a FileProvider registered under the package name plus
        // .fileprovider, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the content Uri without storage permission of its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.ui_share_configuration)));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted; only the first entry matters
        // because one permission is asked for.
        if (requestCode == REQUEST_WRITE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            shareConfiguration();
        }
    }

    /**
     * Every key written here must match the key loadConfiguration reads, since it uses the
     * throwing getters for all of them except the place name.
     */
    private JSONObject buildConfiguration() throws JSONException {
        DBManager db = DBManager.getInstance();
        Place place = db.getPlace(Utils.getLatestPlaceIdUsed(this));

        JSONObject jsonPlace = new JSONObject();
        jsonPlace.put("name", place.getName());
        jsonPlace.put("passphrase", place.getPassphrase());

        JSONArray lights = new JSONArray();
        for (Device d : db.getAllDevicesList()) {
            JSONObject light = new JSONObject();
            light.put("deviceId", d.getDeviceID());
            light.put("name", d.getName());
            light.put("uuidHigh", d.getUuidHigh());
            light.put("uuidLow", d.getUuidLow());
            light.put("hash", d.getDeviceHash());
            // A missing key is written as an empty string, which loadConfiguration turns back into
            // null; otherwise the key is written as Base64 on a single line.
            light.put("dmKey", d.getDmKey() == null ? "" : Base64.encodeToString(d.getDmKey(), Base64.NO_WRAP));
            light.put("modelHigh", d.getModelHigh());
            light.put("modelLow", d.getModelLow());
            light.put("appearance", d.getAppearance());
            light.put("lightType", d.getLightType());
            // The group ids become a JSON array; on load its length becomes the group count.
            light.put("groups", new JSONArray(d.getGroupsList()));
            light.put("on", d.isOn());
            light.put("connected", d.isConnected());
            light.put("bright", d.getBright());
            light.put("colorTemperature", d.getColorTemperature());
            light.put("colorbright", d.getColorbright());
            light.put("colorsTemperature", d.getColorsTemperature());
            light.put("colTemType", d.getColTemType());
            light.put("lightMode", d.getLightMode());
            light.put("lightPower", d.getLightPower());
            lights.put(light);
        }

        JSONArray groups = new JSONArray();
        for (Area a : db.getAllAreaList()) {
            JSONObject group = new JSONObject();
            // The row id is exported because loading keeps row ids.
            group.put("id", a.getId());
            group.put("areaId", a.getAreaID());
            group.put("name", a.getName());
            group.put("areaType", a.getAreaType());
            group.put("favorite", a.isFavorite());
            group.put("on", a.isOn());
            group.put("bright", a.getBright());
            group.put("colorTemperature", a.getColorTemperature());
            group.put("colorbright", a.getColorbright());
            group.put("colorsTemperature", a.getColorsTemperature());
            group.put("colTemType", a.getColTemType());
            groups.put(group);
        }

        JSONObject configuration = new JSONObject();
        // This key both marks the file as a configuration and carries its format version.
        configuration.put(KEY_CONFIGURATION, CONFIGURATION_VERSION);
        configuration.put("place", jsonPlace);
        configuration.put("lights", lights);
        configuration.put("groups", groups);
        return configuration;
    }

    /**
     * Replaces the stored place, lights and groups with those of the file. A file that is not a
     * configuration changes nothing.
     */
    private void loadConfiguration(Uri uri) {
        // Everything is parsed into local objects first, so a bad file fails before any stored
        // data is removed.
        Place place = new Place();
        List<Device> devices = new ArrayList<>();
        List<Area> areas = new ArrayList<>();
        try {
            // Text that is not a JSON object, or a missing configuration key, throws
            // JSONException.
            JSONObject configuration = new JSONObject(readText(uri));
            if (configuration.getInt(KEY_CONFIGURATION) != CONFIGURATION_VERSION) {
                throw new JSONException("unknown version");
            }
            JSONObject jsonPlace = configuration.getJSONObject("place");
            // The place name may be absent and becomes null; the passphrase is required.
            place.setName(jsonPlace.optString("name", null));
            place.setPassphrase(jsonPlace.getString("passphrase"));

            JSONArray lights = configuration.getJSONArray("lights");
            for (int i = 0; i < lights.length(); i++) {
                JSONObject light = lights.getJSONObject(i);
                // DeviceFactory picks the Device subclass from the appearance, and the same value
                // is then stored on the device.
                Device d = DeviceFactory.getDevice(light.getInt("appearance"));
                d.setAppearance(light.getInt("appearance"));
                d.setDeviceID(light.getInt("deviceId"));
                d.setName(light.getString("name"));
                d.setUuidHigh(light.getLong("uuidHigh"));
                d.setUuidLow(light.getLong("uuidLow"));
                d.setDeviceHash(light.getInt("hash"));
                String dmKey = light.getString("dmKey");
                // An empty string means no key, mirroring buildConfiguration.
                d.setDmKey(dmKey.equals("") ? null : Base64.decode(dmKey, Base64.NO_WRAP));
                d.setModelHigh(light.getLong("modelHigh"));
                d.setModelLow(light.getLong("modelLow"));
                d.setLightType(light.getInt("lightType"));
                JSONArray groupIds = light.getJSONArray("groups");
                // The count is set before the slots are filled, with index g taking the g-th id of
                // the array.
                d.setNumGroups(groupIds.length());
                for (int g = 0; g < groupIds.length(); g++) {
                    d.setGroup(g, groupIds.getInt(g));
                }
                d.setOn(light.getBoolean("on"));
                d.setConnected(light.getBoolean("connected"));
                d.setBright(light.getInt("bright"));
                d.setColorTemperature(light.getInt("colorTemperature"));
                d.setColorbright(light.getInt("colorbright"));
                d.setColorsTemperature(light.getInt("colorsTemperature"));
                d.setColTemType(light.getBoolean("colTemType"));
                d.setLightMode(light.getInt("lightMode"));
                d.setLightPower(light.getString("lightPower"));
                devices.add(d);
            }

            JSONArray groups = configuration.getJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                Area a = new Area();
                // Row ids are kept: row 1 is the all-lights group.
                a.setId(group.getInt("id"));
                a.setAreaID(group.getInt("areaId"));
                a.setName(group.getString("name"));
                a.setAreaType(group.getInt("areaType"));
                a.setIsFavorite(group.getBoolean("favorite"));
                a.setOn(group.getBoolean("on"));
                a.setBright(group.getInt("bright"));
                a.setColorTemperature(group.getInt("colorTemperature"));
                a.setColorbright(group.getInt("colorbright"));
                a.setColorsTemperature(group.getInt("colorsTemperature"));
                a.setColTemType(group.getBoolean("colTemType"));
                areas.add(a);
            }
        } catch (JSONException | IOException | IllegalArgumentException e) {
            Log.w(Tag, "loadConfiguration: not a configuration: " + e.getMessage());
            Toast.makeText(this, R.string.ui_not_a_configuration, Toast.LENGTH_SHORT).show();
            return;
        }

        // All stored devices and areas are removed, whatever place they belong to, before the
        // loaded ones are stored.
        DBManager db = DBManager.getInstance();
        for (Device d : db.getAllDevicesList()) {
            db.removeDevice(d.getDatabaseId());
        }
        for (Area a : db.getAllAreaList()) {
            db.removeArea(a.getId());
        }
        // Reusing the current place's id makes the loaded place update that row; with no current
        // place the id is left for createOrUpdatePlace to decide.
        Place current = db.getPlace(Utils.getLatestPlaceIdUsed(this));
        if (current != null) {
            place.setId(current.getId());
        }
        db.createOrUpdatePlace(place);
        // Devices and areas take the place id only after the place is stored.
        for (Device d : devices) {
            d.setPlaceID(place.getId());
            db.createOrUpdateDevice(d);
        }
        for (Area a : areas) {
            a.setPlaceID(place.getId());
            db.createOrUpdateArea(a);
        }
        // Posts PLACE_CHANGED, which hands the loaded passphrase to the mesh.
        Utils.setLatestPlaceIdUsed(this, place.getId());

        // The screen is chosen again from the new data; for example, a file with an empty
        // passphrase leads to the passcode screen.
        showMainScreen();
    }

    private String readText(Uri uri) throws IOException {
        // openInputStream can return null; turning that into an IOException sends it to
        // loadConfiguration's catch.
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("no stream for " + uri);
        }
        StringBuilder text = new StringBuilder();
        // The text is decoded as UTF-8 and each line is rejoined with a newline, which JSON
        // parsing does not mind.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } finally {
            // Closing the reader also closes the underlying stream, even when reading fails.
            reader.close();
        }
        return text.toString();
    }
}
