package com.fenneren.iglootest.ui.model;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The user key configuration: key=value lines giving confirmation_method (2 and 4 ask for
 * challenge-response) and upgrade_behaviour (1 and 4 select on-chip application 1).
 */
public class UserKeyConfiguration {
    private final String Tag = "UserKeyConfiguration";

    private int mConfirmationMethod = 0;
    private int mUpgradeBehaviour = 0;

    public void load(String path) {
        try {
            InputStream in = new FileInputStream(path);
            load(in);
        } catch (IOException e) {
            Log.e(Tag, "Cannot open " + path, e);
        }
    }

    /** Reads and closes the stream. A missing or bad value reads as 0. */
    public void load(InputStream in) {
        Properties p = new Properties();
        try {
            p.load(in);
            in.close();
        } catch (IOException e) {
            Log.e(Tag, "Cannot read the user key configuration", e);
        }
        mConfirmationMethod = readInt(p, "confirmation_method");
        mUpgradeBehaviour = readInt(p, "upgrade_behaviour");
    }

    private int readInt(Properties p, String key) {
        try {
            return Integer.parseInt(p.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            Log.w(Tag, "Bad " + key);
            return 0;
        }
    }

    public int getConfirmationMethod() {
        return mConfirmationMethod;
    }

    public int getUpgradeBehaviour() {
        return mUpgradeBehaviour;
    }
}
