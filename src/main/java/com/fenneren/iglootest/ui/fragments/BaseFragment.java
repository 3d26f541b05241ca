package com.fenneren.iglootest.ui.fragments;

import android.support.v4.app.Fragment;

import com.fenneren.iglootest.App;

/**
 * Common code available for all fragment.
 */
public abstract class BaseFragment extends Fragment {

    boolean mBusRegistered = false; //Indicates the status of the bus (register)

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Register for a bus event
     */
    protected void registerForBus() {
        if( !mBusRegistered ) {
            mBusRegistered = true;
            App.bus.register(this);
        }
    }

    /**
     * Unregister for a bus event
     */
    protected void unregisterForBus() {
        if( mBusRegistered ) {
            mBusRegistered = false;
            App.bus.unregister(this);
        }
    }
}
