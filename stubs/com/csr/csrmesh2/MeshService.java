// Stand-in of the CSRmesh 2 library, for running without the real library and lights.
package com.csr.csrmesh2;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Simulates the mesh and its lights. The lights in range are the lines of the file named by the
 * system property "mesh.lights" (default stubs/lights.txt), read again at every request, so a
 * light left out of the file is out of range; each light keeps its state in this service.
 * Answers reach the Handler given to setHandler as Messages (what = a MeshConstants code,
 * data = the Bundle), after short delays on the main looper.
 */
public class MeshService extends Service {
    private final String Tag = "MeshService";
    static final int REPLY_DELAY_MS = 50;
    static final int TIMEOUT_MS = 3000;
    static final int DISCOVERY_PERIOD_MS = 1000;
    static final int ASSOCIATION_STEP_MS = 100;
    private static final int GROUP_SLOTS = 4;
    private static final int RSSI = -60;
    private static final int TTL = 1;
    // one bit per model the lights serve: config, group, power, light, attention, data, firmware
    private static final long MODELS_LOW = 0x7F;
    private static final long MODELS_HIGH = 0;

    static MeshService sService;

    private final IBinder mBinder = new LocalBinder();
    private final Handler mLink = new Handler(Looper.getMainLooper());
    private final Map<UUID, Light> mLights = new HashMap<>();
    private Handler mAppHandler;
    private String mPassphrase;
    private int mLastRequestId;
    private int mAssociationId;

    public class LocalBinder extends Binder {
        public MeshService getService() {
            return MeshService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;
    }

    @Override
    public void onDestroy() {
        mLink.removeCallbacksAndMessages(null);
        if (sService == this) {
            sService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void setHandler(Handler handler) {
        mAppHandler = handler;
    }

    /** Lights associated under another passphrase do not answer. */
    public void setNetworkPassPhrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public static long getDeviceHash64FromUuid(UUID uuid) {
        byte[] uuidBytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array();
        try {
            return ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(uuidBytes)).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The top 31 bits of the 64-bit hash. */
    static int getDeviceHash31FromUuid(UUID uuid) {
        return (int) (getDeviceHash64FromUuid(uuid) >>> 33);
    }

    /** While on, every unassociated light in range reports MESSAGE_DEVICE_DISCOVERED and MESSAGE_DEVICE_APPEARANCE periodically. */
    public static void setDeviceDiscoveryFilterEnabled(boolean enabled) {
        MeshService s = sService;
        if (s != null) {
            s.discover(enabled);
        }
    }

    /** Progress, then MESSAGE_DEVICE_ASSOCIATED with the device id asked for, or MESSAGE_TIMEOUT; returns the request id. */
    public static int associateDevice(int uuidHash, long authCode, boolean authRequired, int deviceId) {
        MeshService s = sService;
        // authCode and authRequired are ignored here, so association never checks authentication;
        // the CSRmesh library uses them for authenticated association.
        return s == null ? 0 : s.associate(uuidHash, deviceId);
    }

    public static void setAttentionPreAssociation(int uuidHash, boolean attract, int durationMs) {
        MeshService s = sService;
        if (s != null) {
            // Only logs; the CSRmesh library sends the attention request to the unassociated
            // device.
            Log.i(s.Tag, "attention " + attract + " for " + durationMs + " ms, hash " + uuidHash);
        }
    }

    /** Stops a pending association; other ids are ignored. */
    public static void cancelTransaction(int requestId) {
        MeshService s = sService;
        if (s != null && requestId != 0 && requestId == s.mAssociationId) {
            s.mAssociationId = 0;
        }
    }

    private final Runnable mDiscoveryTick = new Runnable() {
        @Override
        public void run() {
            for (Light l : lightsInRange()) {
                if (l.deviceId != 0) {
                    continue;
                }
                Bundle b = new Bundle();
                b.putParcelable(MeshConstants.EXTRA_UUID, new ParcelUuid(l.uuid));
                b.putInt(MeshConstants.EXTRA_UUIDHASH_31, l.hash31);
                b.putInt(MeshConstants.EXTRA_RSSI, RSSI);
                b.putInt(MeshConstants.EXTRA_TTL, TTL);
                send(MeshConstants.MESSAGE_DEVICE_DISCOVERED, b);
                Bundle a = new Bundle();
                // 3 bytes, little-endian
                a.putByteArray(MeshConstants.EXTRA_APPEARANCE, new byte[]{
                        (byte) l.appearance, (byte) (l.appearance >> 8), (byte) (l.appearance >> 16)});
                a.putString(MeshConstants.EXTRA_SHORTNAME, l.shortName);
                a.putInt(MeshConstants.EXTRA_UUIDHASH_31, l.hash31);
                send(MeshConstants.MESSAGE_DEVICE_APPEARANCE, a);
            }
            mLink.postDelayed(this, DISCOVERY_PERIOD_MS);
        }
    };

    private void discover(boolean enabled) {
        mLink.removeCallbacks(mDiscoveryTick);
        if (enabled && link() != null) {
            mLink.postDelayed(mDiscoveryTick, REPLY_DELAY_MS);
        }
    }

    private int associate(final int uuidHash, final int deviceId) {
        final int id = ++mLastRequestId;
        if (link() == null) {
            return id;
        }
        mAssociationId = id;
        if (unassociated(uuidHash) == null) {
            mLink.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAssociationId == id) {
                        mAssociationId = 0;
                        send(MeshConstants.MESSAGE_TIMEOUT, timeoutData(MeshConstants.MESSAGE_DEVICE_ASSOCIATED, deviceId));
                    }
                }
            }, TIMEOUT_MS);
            return id;
        }
        for (int step = 1; step <= 4; step++) {
            final int progress = step * 25;
            mLink.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAssociationId == id) {
                        Bundle b = new Bundle();
                        b.putInt(MeshConstants.EXTRA_PROGRESS, progress);
                        // keys are being handed over from 75 %
                        b.putBoolean(MeshConstants.EXTRA_CANCELLABLE, progress < 75);
                        send(MeshConstants.MESSAGE_ASSOCIATION_PROGRESS, b);
                    }
                }
            }, step * ASSOCIATION_STEP_MS);
        }
        mLink.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mAssociationId != id) {
                    return;
                }
                mAssociationId = 0;
                Light l = unassociated(uuidHash);
                if (l == null || mPassphrase == null) {
                    send(MeshConstants.MESSAGE_TIMEOUT, timeoutData(MeshConstants.MESSAGE_DEVICE_ASSOCIATED, deviceId));
                    return;
                }
                l.deviceId = deviceId;
                l.network = mPassphrase;
                l.dmKey = new byte[16];
                new SecureRandom().nextBytes(l.dmKey);
                Bundle b = new Bundle();
                b.putInt(MeshConstants.EXTRA_DEVICE_ID, deviceId);
                b.putInt(MeshConstants.EXTRA_UUIDHASH_31, l.hash31);
                b.putByteArray(MeshConstants.EXTRA_RESET_KEY, l.dmKey.clone());
                send(MeshConstants.MESSAGE_DEVICE_ASSOCIATED, b);
            }
        }, 5 * ASSOCIATION_STEP_MS);
        return id;
    }

    int getInfo(int deviceId, DeviceInfo info) {
        int id = ++mLastRequestId;
        Light l = device(deviceId);
        if (l == null) {
            timeout(MeshConstants.MESSAGE_CONFIG_DEVICE_INFO, deviceId);
            return id;
        }
        long value;
        switch (info) {
            case APPEARANCE:
                value = l.appearance;
                break;
            case MODEL_LOW:
                value = MODELS_LOW;
                break;
            case MODEL_HIGH:
                value = MODELS_HIGH;
                break;
            case UUID_LOW:
                value = l.uuid.getLeastSignificantBits();
                break;
            default:
                value = l.uuid.getMostSignificantBits();
                break;
        }
        Bundle b = from(l);
        b.putInt(MeshConstants.EXTRA_INFO, info.ordinal());
        b.putLong(MeshConstants.EXTRA_INFORMATION, value);
        deliver(MeshConstants.MESSAGE_CONFIG_DEVICE_INFO, b);
        return id;
    }

    /**
     * The light leaves the network when the key (and the hash, if checked) are its own; it answers
     * nothing. No light taking it: MESSAGE_TIMEOUT, with the UUIDHASH31 of the hash if one was given.
     */
    int reset(int deviceId, long uuidHash64, boolean checkHash, byte[] dmKey) {
        Light l = device(deviceId);
        if (l != null && (!checkHash || uuidHash64 == getDeviceHash64FromUuid(l.uuid))
                && Arrays.equals(dmKey, l.dmKey)) {
            l.deviceId = 0;
            l.network = null;
            l.dmKey = null;
            Arrays.fill(l.groups, 0);
        } else {
            Bundle b = timeoutData(MeshConstants.MESSAGE_CONFIG_RESET, deviceId);
            if (checkHash) {
                b.putInt(MeshConstants.EXTRA_UUIDHASH_31, (int) (uuidHash64 >>> 33));
            }
            post(MeshConstants.MESSAGE_TIMEOUT, b, TIMEOUT_MS);
        }
        return ++mLastRequestId;
    }

    int setGroupId(int deviceId, int groupIndex, int groupId) {
        int id = ++mLastRequestId;
        Light l = device(deviceId);
        if (l == null) {
            timeout(MeshConstants.MESSAGE_GROUP_MODEL_GROUPID, deviceId);
            return id;
        }
        boolean valid = groupIndex >= 0 && groupIndex < GROUP_SLOTS;
        if (valid) {
            l.groups[groupIndex] = groupId;
        }
        Bundle b = from(l);
        b.putInt(MeshConstants.EXTRA_GROUP_ID, valid ? l.groups[groupIndex] : 0);
        deliver(MeshConstants.MESSAGE_GROUP_MODEL_GROUPID, b);
        return id;
    }

    int getVersionInfo(int deviceId) {
        int id = ++mLastRequestId;
        Light l = device(deviceId);
        if (l == null) {
            timeout(MeshConstants.MESSAGE_FIRMWARE_VERSION, deviceId);
            return id;
        }
        Bundle b = from(l);
        b.putInt(MeshConstants.EXTRA_VERSION_MAJOR, l.major);
        b.putInt(MeshConstants.EXTRA_VERSION_MINOR, l.minor);
        deliver(MeshConstants.MESSAGE_FIRMWARE_VERSION, b);
        return id;
    }

    int attention(int deviceId, boolean attract, int durationMs) {
        if (device(deviceId) != null) {
            // Only logs, and no light state changes; the library sends an attention message to the
            // device.
            Log.i(Tag, "attention " + attract + " for " + durationMs + " ms, device " + deviceId);
        }
        return ++mLastRequestId;
    }

    int setPower(int dest, PowerState state) {
        for (Light l : targets(dest)) {
            l.accrue();
            l.on = state == PowerState.ON;
        }
        return ++mLastRequestId;
    }

    int setRgb(int dest, int color) {
        for (Light l : targets(dest)) {
            l.accrue();
            l.color = color & 0xFFFFFF;
            l.colourMode = true;
            l.on = true;
        }
        return ++mLastRequestId;
    }

    int sendData(int dest, byte[] data) {
        for (Light l : targets(dest)) {
            byte[] answer = l.receive(data);
            if (answer != null) {
                Bundle b = from(l);
                b.putByteArray(MeshConstants.EXTRA_DATA, answer);
                deliver(MeshConstants.MESSAGE_DATA_RECEIVE_BLOCK, b);
            }
        }
        return ++mLastRequestId;
    }

    /** The lights in range, or null (and MESSAGE_CHANNEL_NOT_READY) while no bridge can be reached. */
    private List<Light> link() {
        List<Light> range = lightsInRange();
        if (mPassphrase == null || range.isEmpty()) {
            deliver(MeshConstants.MESSAGE_CHANNEL_NOT_READY, new Bundle());
            return null;
        }
        return range;
    }

    /** Lights in range on this network addressed by dest: 0 = all, a device id, or a group id. */
    private List<Light> targets(int dest) {
        List<Light> targets = new ArrayList<>();
        List<Light> range = link();
        if (range != null) {
            for (Light l : range) {
                if (l.deviceId != 0 && l.network.equals(mPassphrase)
                        && (dest == 0 || dest == l.deviceId || l.inGroup(dest))) {
                    targets.add(l);
                }
            }
        }
        return targets;
    }

    private Light device(int deviceId) {
        for (Light l : targets(deviceId)) {
            if (l.deviceId == deviceId) {
                return l;
            }
        }
        return null;
    }

    private Light unassociated(int uuidHash) {
        for (Light l : lightsInRange()) {
            if (l.deviceId == 0 && l.hash31 == uuidHash) {
                return l;
            }
        }
        return null;
    }

    private List<Light> lightsInRange() {
        List<Light> range = new ArrayList<>();
        String path = System.getProperty("mesh.lights", "stubs/lights.txt");
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split(";");
                UUID uuid = UUID.fromString(fields[0].trim());
                Light l = mLights.get(uuid);
                if (l == null) {
                    l = new Light(uuid, fields);
                    mLights.put(uuid, l);
                }
                range.add(l);
            }
        } catch (IOException e) {
            Log.e(Tag, "lights file " + path, e);
        }
        return range;
    }

    private Bundle from(Light l) {
        Bundle b = new Bundle();
        b.putInt(MeshConstants.EXTRA_DEVICE_ID, l.deviceId);
        return b;
    }

    private Bundle timeoutData(int expected, int deviceId) {
        Bundle b = new Bundle();
        b.putInt(MeshConstants.EXTRA_EXPECTED_MESSAGE, expected);
        b.putInt(MeshConstants.EXTRA_DEVICE_ID, deviceId);
        return b;
    }

    private void timeout(int expected, int deviceId) {
        post(MeshConstants.MESSAGE_TIMEOUT, timeoutData(expected, deviceId), TIMEOUT_MS);
    }

    private void deliver(int what, Bundle data) {
        post(what, data, REPLY_DELAY_MS);
    }

    private void post(final int what, final Bundle data, int delayMs) {
        mLink.postDelayed(new Runnable() {
            @Override
            public void run() {
                send(what, data);
            }
        }, delayMs);
    }

    private void send(int what, Bundle data) {
        if (mAppHandler != null) {
            Message m = mAppHandler.obtainMessage(what);
            m.setData(data);
            mAppHandler.sendMessage(m);
        }
    }

    /** One line of the lights file: uuid;shortName;major.minor;white|rgb;appearance;powerCode;energy */
    static class Light {
        // colour lights report colour temperature on a reversed scale
        private static final int[] SCALE = {2700, 3000, 3500, 4000, 4500, 5000};
        final UUID uuid;
        final int hash31;
        final String shortName;
        final int major, minor;
        final boolean rgb;
        final int appearance;
        final int powerCode;
        // brightness (0-255) times minutes lit
        double energy;
        long energySince = SystemClock.uptimeMillis();
        int deviceId;
        String network;
        byte[] dmKey;
        final int[] groups = new int[GROUP_SLOTS];
        boolean on = true;
        int bright = 255;
        int temperature = 2700;
        int color = 0xFFFFFF;
        boolean colourMode;

        Light(UUID uuid, String[] f) {
            this.uuid = uuid;
            hash31 = getDeviceHash31FromUuid(uuid);
            shortName = f[1].trim();
            String[] version = f[2].trim().split("\\.");
            major = Integer.parseInt(version[0]);
            minor = Integer.parseInt(version[1]);
            rgb = f[3].trim().equals("rgb");
            appearance = Integer.decode(f[4].trim());
            powerCode = Integer.decode(f[5].trim());
            energy = Long.parseLong(f[6].trim());
        }

        boolean inGroup(int groupId) {
            for (int g : groups) {
                if (g == groupId) {
                    return true;
                }
            }
            return false;
        }

        void accrue() {
            long now = SystemClock.uptimeMillis();
            if (on) {
                int level = colourMode
                        ? Math.max(color >> 16, Math.max((color >> 8) & 0xFF, color & 0xFF)) : bright;
                energy += level * (now - energySince) / 60000.0;
            }
            energySince = now;
        }

        /** Vendor data: 0x05 brightness, 0x07 colour temperature, 0x08 0x00 0x01 state, 0x14/0x16 energy. */
        byte[] receive(byte[] d) {
            if (d == null || d.length == 0) {
                return null;
            }
            switch (d[0]) {
                case 0x05:
                    if (d.length >= 3) {
                        accrue();
                        bright = d[2] & 0xFF;
                        colourMode = false;
                    }
                    return null;
                case 0x07:
                    if (d.length >= 4) {
                        temperature = ((d[2] & 0xFF) << 8) | (d[3] & 0xFF);
                        colourMode = false;
                    }
                    return null;
                case 0x08:
                    if (d.length >= 3 && d[1] == 0 && d[2] == 1) {
                        int t = temperature;
                        int i = Arrays.binarySearch(SCALE, t);
                        if (rgb && i >= 0) {
                            t = SCALE[SCALE.length - 1 - i];
                        }
                        return new byte[]{0x08, (byte) (colourMode ? 1 : 0), (byte) (t >> 8), (byte) t,
                                (byte) bright, (byte) (on ? 1 : 0)};
                    }
                    return null;
                case 0x14:
                case 0x16:
                    accrue();
                    int e = (int) energy;
                    // energy little-endian, then the light's power code
                    return new byte[]{(byte) e, (byte) (e >> 8), (byte) (e >> 16), (byte) (e >> 24), (byte) powerCode};
                default:
                    return null;
            }
        }
    }
}
