/*
 * Wraps one SQLiteOpenHelper behind a static singleton that App.onCreate creates through init;
 * getInstance returns null before that. Each entity has a reader that maps every column of a
 * cursor row onto a fresh model object, and a createOrUpdate method that packs the object into
 * ContentValues and goes through save, which writes the resulting row id back into the object.
 * Device group membership is flattened to a comma-separated string on write and split back into
 * group slots on read, and area membership lookups rely on that list.
 */
package com.fenneren.iglootest.data.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.fenneren.iglootest.data.model.Area;
import com.fenneren.iglootest.data.model.Place;
import com.fenneren.iglootest.data.model.devices.Device;
import com.fenneren.iglootest.data.model.devices.DeviceFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores places, devices and areas (groups) in SQLite. Row ids (Place.getId, Device.getDatabaseId,
 * Area.getId) are the database keys; Device.getDeviceID and Area.getAreaID are mesh addresses.
 * A device keeps the mesh group ids it belongs to in its groupIds column.
 */
public class DBManager {
    private final String Tag = "DBManager";
    private static final String DATABASE_NAME = "mesh.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_PLACES = "places";
    private static final String TABLE_DEVICES = "devices";
    private static final String TABLE_AREAS = "areas";
    /**
     * Primary-key column of all three tables; the models' database ids are stored in it.
     */
    private static final String ID = "_id";

    /**
     * Set only by init; a second init replaces it with a new helper.
     */
    private static DBManager sInstance;
    private DBHelper mHelper;

    private DBManager(Context context) {
        // The helper opens or creates the database file only on the first getReadableDatabase or
        // getWritableDatabase call.
        mHelper = new DBHelper(context);
    }

    // opens the database; called once by App.onCreate
    public static void init(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        sInstance = new DBManager(context.getApplicationContext());
    }

    public static DBManager getInstance() {
        return sInstance;
    }

    //-----------places-----------

    public Place getPlace(int id) {
        Place place = null;
        // Looks up by primary key, so at most one row matches; returns null when none does.
        Cursor c = mHelper.getReadableDatabase().query(TABLE_PLACES, null, ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            place = new Place();
            place.setId(c.getInt(c.getColumnIndex(ID)));
            place.setName(c.getString(c.getColumnIndex("name")));
            place.setPassphrase(c.getString(c.getColumnIndex("passphrase")));
        }
        c.close();
        return place;
    }

    public Place createOrUpdatePlace(Place place) {
        ContentValues values = new ContentValues();
        values.put("name", place.getName());
        values.put("passphrase", place.getPassphrase());
        // A new Place has id -1, so the first save inserts and stores the new row id back into it.
        place.setId(save(TABLE_PLACES, place.getId(), values));
        return place;
    }

    //-----------devices-----------

    public Device getDevice(int databaseId) {
        // Reuses the shared device reader with a primary-key filter; a missing row yields null.
        List<Device> devices = queryDevices(ID + "=?", new String[]{String.valueOf(databaseId)});
        return devices.isEmpty() ? null : devices.get(0);
    }

    public List<Device> getAllDevicesList() {
        // A null selection reads every device row, ordered by row id.
        return queryDevices(null, null);
    }

    // the devices in the group whose database row is areaId
    public List<Device> getDevicesInArea(int areaId) {
        List<Device> devices = new ArrayList<>();
        // areaId is the area's row, but membership is matched on its mesh group id, e.g. row 3
        // with areaID 5 returns every device whose groupIds contains 5; an unknown row gives an
        // empty list.
        Area area = getArea(areaId);
        if (area == null) {
            return devices;
        }
        // Scans every device in memory because membership lives in the comma-separated groupIds
        // text.
        for (Device d : getAllDevicesList()) {
            if (d.getGroupsList().contains(area.getAreaID())) {
                devices.add(d);
            }
        }
        return devices;
    }

    // inserts a device without database id, updates it otherwise; returns the same device
    public Device createOrUpdateDevice(Device device) {
        ContentValues values = new ContentValues();
        values.put("deviceID", device.getDeviceID());
        values.put("deviceHash", device.getDeviceHash());
        values.put("name", device.getName());
        values.put("placeID", device.getPlaceID());
        values.put("appearance", device.getAppearance());
        values.put("lightType", device.getLightType());
        values.put("uuidLow", device.getUuidLow());
        values.put("uuidHigh", device.getUuidHigh());
        values.put("modelLow", device.getModelLow());
        values.put("modelHigh", device.getModelHigh());
        values.put("dmKey", device.getDmKey());
        // Slots are joined as they are, 0 for unused ones included, e.g. {5,0,7} becomes "5,0,7",
        // and queryDevices rebuilds the same three slots from it.
        values.put("groupIds", TextUtils.join(",", device.getGroupsList()));
        // ContentValues stores booleans as 1 or 0, which the readers turn back with != 0.
        values.put("isOn", device.isOn());
        values.put("connected", device.isConnected());
        values.put("bright", device.getBright());
        values.put("colorTemperature", device.getColorTemperature());
        values.put("colorbright", device.getColorbright());
        values.put("colorsTemperature", device.getColorsTemperature());
        values.put("colTemType", device.getColTemType());
        values.put("lightMode", device.getLightMode());
        values.put("lightPower", device.getLightPower());
        // A new device has database id -1, so save inserts it; otherwise that row is updated.
        device.setDatabaseId(save(TABLE_DEVICES, device.getDatabaseId(), values));
        return device;
    }

    public void removeDevice(int databaseId) {
        // Deletes only the device row, by row id; areas are not changed.
        mHelper.getWritableDatabase().delete(TABLE_DEVICES, ID + "=?", new String[]{String.valueOf(databaseId)});
    }

    private List<Device> queryDevices(String selection, String[] selectionArgs) {
        List<Device> devices = new ArrayList<>();
        Cursor c = mHelper.getReadableDatabase().query(TABLE_DEVICES, null, selection, selectionArgs,
                null, null, ID);
        while (c.moveToNext()) {
            // The concrete subclass is chosen from the stored appearance before any field is set,
            // so that column decides the Device type.
            Device d = DeviceFactory.getDevice(c.getInt(c.getColumnIndex("appearance")));
            d.setDatabaseId(c.getInt(c.getColumnIndex(ID)));
            d.setDeviceID(c.getInt(c.getColumnIndex("deviceID")));
            d.setDeviceHash(c.getInt(c.getColumnIndex("deviceHash")));
            d.setName(c.getString(c.getColumnIndex("name")));
            d.setPlaceID(c.getInt(c.getColumnIndex("placeID")));
            d.setAppearance(c.getInt(c.getColumnIndex("appearance")));
            d.setLightType(c.getInt(c.getColumnIndex("lightType")));
            d.setUuidLow(c.getLong(c.getColumnIndex("uuidLow")));
            d.setUuidHigh(c.getLong(c.getColumnIndex("uuidHigh")));
            d.setModelLow(c.getLong(c.getColumnIndex("modelLow")));
            d.setModelHigh(c.getLong(c.getColumnIndex("modelHigh")));
            d.setDmKey(c.getBlob(c.getColumnIndex("dmKey")));
            String groups = c.getString(c.getColumnIndex("groupIds"));
            // A null or empty groupIds means no slots; otherwise each comma part becomes one slot,
            // e.g. "5,0,7" gives slots 5, 0 and 7. A part that is not an integer makes parseInt
            // throw NumberFormatException.
            String[] ids = TextUtils.isEmpty(groups) ? new String[0] : groups.split(",");
            // The slots must be sized first because setGroup writes into the array without growing
            // it.
            d.setNumGroups(ids.length);
            for (int i = 0; i < ids.length; i++) {
                d.setGroup(i, Integer.parseInt(ids[i]));
            }
            d.setOn(c.getInt(c.getColumnIndex("isOn")) != 0);
            d.setConnected(c.getInt(c.getColumnIndex("connected")) != 0);
            d.setBright(c.getInt(c.getColumnIndex("bright")));
            d.setColorTemperature(c.getInt(c.getColumnIndex("colorTemperature")));
            d.setColorbright(c.getInt(c.getColumnIndex("colorbright")));
            d.setColorsTemperature(c.getInt(c.getColumnIndex("colorsTemperature")));
            d.setColTemType(c.getInt(c.getColumnIndex("colTemType")) != 0);
            d.setLightMode(c.getInt(c.getColumnIndex("lightMode")));
            d.setLightPower(c.getString(c.getColumnIndex("lightPower")));
            devices.add(d);
        }
        c.close();
        return devices;
    }

    //-----------areas-----------

    // the area by its database row id
    public Area getArea(long id) {
        // Matches on the row id, not on the mesh group id; getAreasbyGroupsId looks up by group
        // id.
        List<Area> areas = queryAreas(ID + "=?", new String[]{String.valueOf(id)});
        return areas.isEmpty() ? null : areas.get(0);
    }

    public List<Area> getAllAreaList() {
        return queryAreas(null, null);
    }

    public List<Area> getAreasOfPlaceWithId(int placeId) {
        // placeID holds the Place's row id.
        return queryAreas("placeID=?", new String[]{String.valueOf(placeId)});
    }

    // the areas with the given mesh group ids, in the order of the ids; 0 (no group) is skipped
    public List<Area> getAreasbyGroupsId(List<Integer> groupIds) {
        List<Area> areas = new ArrayList<>();
        for (Integer groupId : groupIds) {
            // Each non-zero id runs its own query, so a repeated id adds its areas twice, and an
            // id stored in several rows adds all of them.
            if (groupId != 0) {
                areas.addAll(queryAreas("areaID=?", new String[]{String.valueOf(groupId)}));
            }
        }
        return areas;
    }

    // the next free mesh group id; the first one (1) is the all-lights group
    public int getNewAreaId() {
        // MAX over an empty table gives one NULL row, which the isNull check turns into the
        // starting id 1; otherwise a highest areaID of 4 yields 5.
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT MAX(areaID) FROM " + TABLE_AREAS, null);
        int id = 1;
        if (c.moveToFirst() && !c.isNull(0)) {
            id = c.getInt(0) + 1;
        }
        c.close();
        return id;
    }

    public Area createOrUpdateArea(Area area) {
        ContentValues values = new ContentValues();
        values.put("areaID", area.getAreaID());
        values.put("name", area.getName());
        values.put("placeID", area.getPlaceID());
        values.put("isFavorite", area.isFavorite());
        values.put("isOn", area.isOn());
        values.put("bright", area.getBright());
        values.put("colorTemperature", area.getColorTemperature());
        values.put("colorbright", area.getColorbright());
        values.put("colorsTemperature", area.getColorsTemperature());
        values.put("colTemType", area.getColTemType());
        values.put("areaType", area.getAreaType());
        area.setId(save(TABLE_AREAS, area.getId(), values));
        return area;
    }

    public void removeArea(int id) {
        // Removes only the area row; devices' groupIds still list its mesh group id.
        mHelper.getWritableDatabase().delete(TABLE_AREAS, ID + "=?", new String[]{String.valueOf(id)});
    }

    private List<Area> queryAreas(String selection, String[] selectionArgs) {
        List<Area> areas = new ArrayList<>();
        Cursor c = mHelper.getReadableDatabase().query(TABLE_AREAS, null, selection, selectionArgs,
                null, null, ID);
        while (c.moveToNext()) {
            Area a = new Area();
            a.setId(c.getInt(c.getColumnIndex(ID)));
            a.setAreaID(c.getInt(c.getColumnIndex("areaID")));
            a.setName(c.getString(c.getColumnIndex("name")));
            a.setPlaceID(c.getInt(c.getColumnIndex("placeID")));
            a.setIsFavorite(c.getInt(c.getColumnIndex("isFavorite")) != 0);
            a.setOn(c.getInt(c.getColumnIndex("isOn")) != 0);
            a.setBright(c.getInt(c.getColumnIndex("bright")));
            a.setColorTemperature(c.getInt(c.getColumnIndex("colorTemperature")));
            a.setColorbright(c.getInt(c.getColumnIndex("colorbright")));
            a.setColorsTemperature(c.getInt(c.getColumnIndex("colorsTemperature")));
            a.setColTemType(c.getInt(c.getColumnIndex("colTemType")) != 0);
            a.setAreaType(c.getInt(c.getColumnIndex("areaType")));
            areas.add(a);
        }
        c.close();
        return areas;
    }

    /**
     * Updates the row with the given id; inserts when the id is negative or no such row exists
     * (keeping the id then). Returns the row id.
     */
    private int save(String table, int id, ContentValues values) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The update is tried only for a non-negative id; a count of 0 means no such row, for
        // example after that row was deleted.
        if (id >= 0 && db.update(table, values, ID + "=?", new String[]{String.valueOf(id)}) > 0) {
            return id;
        }
        if (id >= 0) {
            // Keeping the caller's id on insert keeps the object's id valid as a row key, e.g. a
            // place with id 7 whose row is gone is inserted again as row 7.
            values.put(ID, id);
        }
        // insert returns -1 on failure, and that value becomes the object's id, so the next save
        // inserts again; the long row id is narrowed to int.
        int newId = (int) db.insert(table, null, values);
        Log.d(Tag, "insert " + table + " id " + newId);
        return newId;
    }

    /**
     * Creates the three tables on first open; their columns match the keys written by the
     * createOrUpdate methods and read by the query methods.
     */
    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        // no AUTOINCREMENT: once a table is emptied its row ids start at 1 again
        @Override
        public void onCreate(SQLiteDatabase db) {
            // INTEGER PRIMARY KEY makes _id the SQLite rowid, so an insert without _id gets the
            // next free id.
            db.execSQL("CREATE TABLE " + TABLE_PLACES + " (" + ID + " INTEGER PRIMARY KEY, "
                    + "name TEXT, passphrase TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_DEVICES + " (" + ID + " INTEGER PRIMARY KEY, "
                    + "deviceID INTEGER, deviceHash INTEGER, name TEXT, placeID INTEGER, "
                    + "appearance INTEGER, lightType INTEGER, uuidLow INTEGER, uuidHigh INTEGER, "
                    + "modelLow INTEGER, modelHigh INTEGER, dmKey BLOB, groupIds TEXT, "
                    + "isOn INTEGER, connected INTEGER, bright INTEGER, colorTemperature INTEGER, "
                    + "colorbright INTEGER, colorsTemperature INTEGER, colTemType INTEGER, "
                    + "lightMode INTEGER, lightPower TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_AREAS + " (" + ID + " INTEGER PRIMARY KEY, "
                    + "areaID INTEGER, name TEXT, placeID INTEGER, isFavorite INTEGER, isOn INTEGER, "
                    + "bright INTEGER, colorTemperature INTEGER, colorbright INTEGER, "
                    + "colorsTemperature INTEGER, colTemType INTEGER, areaType INTEGER)");
        }

        /**
         * Empty, so raising DATABASE_VERSION leaves existing tables and data as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
