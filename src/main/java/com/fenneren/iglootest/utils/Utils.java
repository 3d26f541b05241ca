/*
 * Static helpers used across the app: writing text to a file in external storage, reading a file's
 * extension, loading drawables on old and new Android versions, storing the last-used place id in
 * shared preferences, converting temperature, and filtering double clicks. Saving the place id
 * also posts a place-change event on the app bus. The click filter keeps one timestamp shared by
 * every caller.
 */
package com.fenneren.iglootest.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.fenneren.iglootest.App;
import com.fenneren.iglootest.Constants;
import com.fenneren.iglootest.events.MeshSystemEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

public class Utils {
    static final String PREFERENCES_KEY = "CSR_PREFERENCES_KEY";
    static final String LATEST_PLACE_ID_KEY = "LATEST_PLACE_ID_KEY";
    /**
     * Time of the last click that isFastDoubleClick accepted, shared by every caller in the
     * process.
     */
    private static long lastClickTime;

    /**
     * Writes content plus a line break to filename directly in the external storage root,
     * replacing any existing file. It returns the file, or null if opening or writing failed.
     */
    public static File writeToSDFile(String filename, String content) {
        File root = Environment.getExternalStorageDirectory();
        File dir = new File(root.getAbsolutePath());
        dir.mkdirs();
        File file = new File(dir, filename);
        try {
            FileOutputStream f = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(f);
            pw.println(content);
            pw.flush();
            pw.close();
            f.close();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;
    }

    public static String getFileExtension(File f) {
        String fn = f.getName();
        String ext = "";
        try {
            // The extension keeps its dot and comes from the last dot, so "a.tar.gz" gives ".gz".
            // With no dot, lastIndexOf returns -1, substring throws, and ext keeps its initial
            // value.
            ext = fn.substring(fn.lastIndexOf("."));
        } catch (Exception e) {

        }
        return ext;
    }

    /**
     * Returns null instead of throwing when the resource cannot be loaded, so callers must check
     * the result.
     */
    public static Drawable getDrawable(Context context, int drawableID) {
        Drawable drawable = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawable = ContextCompat.getDrawable(context, drawableID);
            } else {
                drawable = context.getResources().getDrawable(drawableID);
            }
        } catch (Exception e) {
        }
        return drawable;
    }

    /**
     * This function returns the latest place id uses in the application.
     * @param context of the application
     * @return - latest place id
     */
    public static int getLatestPlaceIdUsed(Context context){
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Returns Constants.INVALID_VALUE when no place id has been stored yet.
        return prefs.getInt(LATEST_PLACE_ID_KEY, Constants.INVALID_VALUE);
    }

    /**
     * this is set the latest place id used by the system and also posts a PLACE_CHANGE event to the rest of
     * the application.
     * @param context of the application
     * @param placeId - which is the set as the latest place id
     */
    public static void setLatestPlaceIdUsed(Context context, int placeId) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(LATEST_PLACE_ID_KEY, placeId);
        // commit writes synchronously, so the value is already stored when listeners react to the
        // event posted next and read it through getLatestPlaceIdUsed.
        editor.commit();
        App.bus.post(new MeshSystemEvent(MeshSystemEvent.SystemEvent.PLACE_CHANGED));
    }

    public static double convertCelsiusToKelvin(double celsius){
        // Adds the fixed offset, so 25.0 Celsius gives 298.15 Kelvin.
        return celsius+ 273.15;
    }

    /**
     * A click counts as too fast when it comes less than 500 ms after the last accepted one, and
     * rejected clicks do not move the timestamp. For example, after a click accepted at 1000 ms, a
     * click at 1300 returns true. A click at 1600 is 600 ms after 1000, so it returns false and
     * becomes the new mark.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A difference of zero or less, such as two clicks in the same millisecond or a clock set
        // back, counts as a normal click.
        if (0L < timeD && timeD < 500L) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
