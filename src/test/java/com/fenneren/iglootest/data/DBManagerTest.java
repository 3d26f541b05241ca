/*
 * Tests the DBManager and DeviceManager storage rules inside a Robolectric app whose App.onCreate
 * opened the database. Each test expects empty tables at its start, since a first row gets id 1
 * and a first getNewAreaId returns 1. The light helper builds a one-group light and stores it
 * through DeviceManager with its second argument true. The tests show that database row ids and
 * mesh ids are separate keys. Devices and groups are read by row id, group membership is read from
 * each device's group slots, and getNewAreaId and getAllDevicesIDsList follow the stored mesh ids.
 */
package com.fenneren.iglootest.data;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.Place;
import com.fenneren.iglootest.data.model.devices.AppearanceDevice;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.DeviceManager;
import com.fenneren.iglootest.data.model.devices.LightDevice;
import com.fenneren.iglootest.data.model.devices.UnknownDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The storage rules the screens rest on: row ids kept apart from mesh ids, group membership
 * stored on the device, new group ids, the next device id and removal.
 */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private DBManager mDb;
    private DeviceManager mDeviceManager;

    @Before
    public void setUp() {
        // App.onCreate opened the database
        mDb = DBManager.getInstance();
        // Reached through the application object, so it works on the same database App opened.
        mDeviceManager = DeviceManager.getInstance(App.get(RuntimeEnvironment.getApplication()));
    }

    private Device light(int deviceId, int groupId) {
        Device d = new UnknownDevice();
        d.setDeviceID(deviceId);
        d.setAppearance(AppearanceDevice.LIGHT_APPEARANCE);
        // Names count up from MIN_DEVICE_ID, so the index in the name is the mesh id minus that
        // base.
        d.setName("Classic Bulb " + (deviceId - Constants.MIN_DEVICE_ID));
        d.setNumGroups(1);
        // This single slot is what getDevicesInArea and getGroupsList later read.
        d.setGroup(0, groupId);
        return mDeviceManager.createOrUpdateDevice(d, true);
    }

    @Test
    public void deviceIsStoredUnderItsOwnRowIdWithEveryFieldAndUpdatedInPlace() {
        Device d = new UnknownDevice();
        d.setDeviceID(0x8001);
        d.setDeviceHash(123456);
        d.setAppearance(AppearanceDevice.LIGHT_APPEARANCE);
        d.setLightType(7);
        d.setName("RGB Bulb 1");
        d.setPlaceID(1);
        d.setDmKey(new byte[]{1, 2, 3, 4});
        d.setUuidHigh(0x1122334455667788L);
        d.setUuidLow(0x99AABBCCDDEEFF00L);
        d.setModelLow(5);
        d.setModelHigh(6);
        d.setNumGroups(2);
        d.setGroup(0, 3);
        d.setOn(false);
        d.setConnected(true);
        d.setBright(40);
        d.setColorTemperature(4500);
        d.setColorbright(60);
        d.setColorsTemperature(9);
        d.setColTemType(true);
        d.setLightMode(11);
        d.setLightPower("0.123");
        d.setGroupCheck(true);
        // The same object comes back with row id 1, the first row of an empty table, unrelated to
        // its mesh id 0x8001.
        assertTrue(d == mDb.createOrUpdateDevice(d));
        assertEquals(1, d.getDatabaseId());

        Device read = mDb.getDevice(1);
        // the class follows the stored appearance
        assertTrue(read instanceof LightDevice);
        assertEquals(0x8001, read.getDeviceID());
        assertEquals(123456, read.getDeviceHash());
        assertEquals(7, read.getLightType());
        assertEquals("RGB Bulb 1", read.getName());
        assertArrayEquals(new byte[]{1, 2, 3, 4}, read.getDmKey());
        assertEquals(new UUID(0x1122334455667788L, 0x99AABBCCDDEEFF00L), read.getUuid());
        // Two slots were declared and only slot 0 was set, so the other reads back as 0.
        assertEquals(Arrays.asList(3, 0), read.getGroupsList());
        assertFalse(read.isOn());
        assertTrue(read.isConnected());
        assertEquals(40, read.getBright());
        assertEquals(4500, read.getColorTemperature());
        assertEquals(60, read.getColorbright());
        assertEquals(9, read.getColorsTemperature());
        assertTrue(read.getColTemType());
        assertEquals(11, read.getLightMode());
        assertEquals("0.123", read.getLightPower());
        // selection in the group screens starts unchecked
        assertFalse(read.getGroupCheck());

        read.setName("Desk");
        // Saving the read-back copy updates row 1 instead of adding a row, and the mesh id 0x8001
        // used as a row id finds nothing.
        mDb.createOrUpdateDevice(read);
        assertEquals(1, mDb.getAllDevicesList().size());
        assertEquals("Desk", mDb.getDevice(1).getName());
        assertNull(mDb.getDevice(0x8001));

        // a device whose UUID was never asked for has none
        assertNull(light(0x8002, 0).getUuid());
    }

    @Test
    public void groupsAreFoundByMeshIdAndTheirRowsByRowId() {
        // With no groups stored, the next group mesh id is 1.
        assertEquals(1, mDb.getNewAreaId());
        // a group whose mesh id differs from its row id
        Area kitchen = new Area();
        kitchen.setAreaID(5);
        kitchen.setName("Kitchen");
        kitchen.setPlaceID(1);
        mDb.createOrUpdateArea(kitchen);
        assertEquals(1, kitchen.getId());
        // The next id is the highest stored mesh id plus one, 5 + 1 = 6, not the row count plus
        // one.
        assertEquals(6, mDb.getNewAreaId());

        Device inKitchen = light(0x8001, 5);
        light(0x8002, 0);

        assertEquals("Kitchen", mDb.getArea(1).getName());
        // getArea takes a row id, so the mesh id 5 finds nothing.
        assertNull(mDb.getArea(5));
        // getAreasbyGroupsId matches mesh ids: the list containing 5 finds Kitchen, and a list
        // holding only 1, Kitchen's row id, finds nothing.
        assertEquals(1, mDb.getAreasbyGroupsId(Arrays.asList(5, 0)).get(0).getId());
        assertTrue(mDb.getAreasbyGroupsId(Collections.singletonList(1)).isEmpty());
        // Asked with row id 1, it still finds the light whose slot holds mesh id 5 and leaves out
        // the light in group 0.
        List<Device> members = mDb.getDevicesInArea(kitchen.getId());
        assertEquals(1, members.size());
        assertEquals(inKitchen.getDatabaseId(), members.get(0).getDatabaseId());

        // deleting the group as the group settings screen does
        for (Device d : mDb.getDevicesInArea(kitchen.getId())) {
            // Slots are cleared and saved before the area row goes, so no device keeps the removed
            // id; the light's groups read back as a single 0.
            d.resetGroupsArray();
            mDb.createOrUpdateDevice(d);
        }
        mDb.removeArea(kitchen.getId());
        assertNull(mDb.getArea(1));
        assertEquals(Collections.singletonList(0), mDb.getDevice(inKitchen.getDatabaseId()).getGroupsList());
        // With no group left, the next id falls back to 1.
        assertEquals(1, mDb.getNewAreaId());
    }

    @Test
    public void nextDeviceIdFollowsTheHighestAndRemovalGoesByRowId() {
        // Returns mesh ids in ascending order: 0x8003, stored first, still comes after 0x8001.
        assertTrue(mDeviceManager.getAllDevicesIDsList().isEmpty());
        Device first = light(0x8003, 0);
        light(0x8001, 0);
        List<Integer> ids = mDeviceManager.getAllDevicesIDsList();
        // ScanLightFragment takes the last id + 1
        assertEquals(Arrays.asList(0x8001, 0x8003), ids);

        // removeDevice takes the row id, not the mesh id.
        mDeviceManager.removeDevice(first.getDatabaseId());
        assertNull(mDb.getDevice(first.getDatabaseId()));
        assertEquals(Collections.singletonList(0x8001), mDeviceManager.getAllDevicesIDsList());
    }

    @Test
    public void placeIsCreatedOnceAndItsPassphraseChanged() {
        // INVALID_VALUE used as a row id finds no place.
        assertNull(mDb.getPlace(Constants.INVALID_VALUE));
        Place place = new Place();
        place.setPassphrase("1234");
        assertEquals(1, mDb.createOrUpdatePlace(place).getId());

        Place stored = mDb.getPlace(1);
        stored.setPassphrase("5678");
        // Saving the read-back place rewrites row 1; getPlace(2) staying null shows no second row
        // was added.
        mDb.createOrUpdatePlace(stored);
        assertEquals("5678", mDb.getPlace(1).getPassphrase());
        assertNull(mDb.getPlace(2));
    }

    @Test
    public void rowsWithAGivenIdAreInsertedUnderThatId() {
        // a configuration read back keeps its row ids: the all-lights group stays row 1
        Area all = new Area();
        // An id set before saving is kept as the row id rather than a new one being assigned, for
        // areas and devices alike (device row 4 in an empty table).
        all.setId(1);
        all.setAreaID(1);
        all.setName("All lights");
        mDb.createOrUpdateArea(all);
        Device d = new UnknownDevice();
        d.setDatabaseId(4);
        d.setDeviceID(0x8004);
        mDb.createOrUpdateDevice(d);
        assertEquals("All lights", mDb.getArea(1L).getName());
        assertEquals(0x8004, mDb.getDevice(4).getDeviceID());
    }
}
