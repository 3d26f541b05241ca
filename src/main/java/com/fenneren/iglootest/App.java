/*
 * Starts the app-wide pieces in order: a bus that accepts posts from any thread, the database
 * singleton, then the mesh service, which is both started and bound. Once binding succeeds, the
 * service gets a main-looper handler that turns its integer message codes into MeshSystemEvent or
 * MeshResponseEvent posts carrying the message's Bundle. A passphrase set before the connection
 * arrives waits in mPendingPassphrase and is handed over in onServiceConnected, so callers may set
 * it at any time after onCreate.
 */
package com.fenneren.iglootest;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.csr.csrmesh2.MeshConstants;
import com.csr.csrmesh2.MeshService;
import com.fenneren.iglootest.data.database.DBManager;
import com.fenneren.iglootest.events.MeshResponseEvent;
import com.fenneren.iglootest.events.MeshResponseEvent.ResponseEvent;
import com.fenneren.iglootest.events.MeshSystemEvent;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Opens the database, binds the mesh service and posts its messages on the bus.
 */
public class App extends Application {
    private final String Tag = "App";
    // events are posted from non-UI threads too
    public static Bus bus;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; setNetworkPassPhrase
     * checks it to choose between calling the service and keeping the value for later.
     */
    private MeshService mService;
    // passphrase handed over before the service was bound
    private String mPendingPassphrase;

    /**
     * Bound to the main looper, so handleMessage and the bus posts it makes run on the UI thread
     * whichever thread the service sends from.
     */
    private final Handler mMeshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ResponseEvent what;
            switch (msg.what) {
                // Channel-not-ready is a system event without payload, so it returns at once
                // instead of reaching the response post at the end.
                case MeshConstants.MESSAGE_CHANNEL_NOT_READY:
                    bus.post(new MeshSystemEvent(MeshSystemEvent.SystemEvent.CHANNEL_NOT_READY));
                    return;
                case MeshConstants.MESSAGE_DEVICE_DISCOVERED:
                    what = ResponseEvent.DEVICE_UUID;
                    break;
                case MeshConstants.MESSAGE_DEVICE_APPEARANCE:
                    what = ResponseEvent.DEVICE_APPEARANCE;
                    break;
                case MeshConstants.MESSAGE_ASSOCIATION_PROGRESS:
                    what = ResponseEvent.ASSOCIATION_PROGRESS;
                    break;
                case MeshConstants.MESSAGE_DEVICE_ASSOCIATED:
                    what = ResponseEvent.DEVICE_ASSOCIATED;
                    break;
                case MeshConstants.MESSAGE_CONFIG_DEVICE_INFO:
                    what = ResponseEvent.CONFIG_INFO;
                    break;
                case MeshConstants.MESSAGE_GROUP_MODEL_GROUPID:
                    what = ResponseEvent.GROUP_MODEL_GROUPID;
                    break;
                case MeshConstants.MESSAGE_FIRMWARE_VERSION:
                    what = ResponseEvent.FIRMWARE_VERSION_INFO;
                    break;
                case MeshConstants.MESSAGE_DATA_RECEIVE_BLOCK:
                    what = ResponseEvent.DATA_RECEIVE_BLOCK;
                    break;
                case MeshConstants.MESSAGE_TIMEOUT:
                    what = ResponseEvent.TIMEOUT;
                    break;
                // Unknown codes are logged and dropped; no event is posted for them.
                default:
                    Log.w(Tag, "unhandled mesh message " + msg.what);
                    return;
            }
            // Each mapped response carries the message's Bundle as it came, so subscribers read
            // the service's own keys from it.
            bus.post(new MeshResponseEvent(what, msg.getData()));
        }
    };

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves mService null, so later passphrases keep being
            // stored as pending.
            if (!(binder instanceof MeshService.LocalBinder)) {
                Log.e(Tag, "mesh service not bound");
                return;
            }
            mService = ((MeshService.LocalBinder) binder).getService();
            mService.setHandler(mMeshHandler);
            // Sends a passphrase stored while unbound, then clears it so a later reconnect does
            // not send it again.
            if (mPendingPassphrase != null) {
                mService.setNetworkPassPhrase(mPendingPassphrase);
                mPendingPassphrase = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public static App get(Context context) {
        return (App) context.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The static bus is assigned here, so any use of App.bus before onCreate sees null.
        bus = new Bus(ThreadEnforcer.ANY);
        DBManager.init(this);
        Intent intent = new Intent(this, MeshService.class);
        // Starting as well as binding keeps the service running after the binding is released.
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void setNetworkPassPhrase(String passphrase) {
        if (mService != null) {
            mService.setNetworkPassPhrase(passphrase);
        } else {
            // Only the last passphrase set before binding is kept; an earlier one is overwritten.
            mPendingPassphrase = passphrase;
        }
    }
}
