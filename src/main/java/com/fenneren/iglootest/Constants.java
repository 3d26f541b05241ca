package com.fenneren.iglootest;

public class Constants {

    // "not set" for ids, hashes and auth codes
    public static final int INVALID_VALUE = -1;

    // device ids start above this one; the first light gets 0x8001 and is named "... 1"
    public static final int MIN_DEVICE_ID = 0x8000;

    // colour temperatures in kelvin, one per colour_temperature_rb1..rb6
    public static final int[] TemperatureValues = {2700, 3000, 3500, 4000, 4500, 5000};

    // scenes as {brightness, kelvin}: 0 wake up, 1 sleep, 2 concentrate, 3 calm down
    public static final int[][] scene = {
            {100, 5000},
            {20, 2700},
            {100, 4000},
            {50, 3000}
    };

    // current in mA by brightness level 0..100: a white light switched on
    public static final double[] CurrentValues = new double[101];
    // current in mA by brightness level 0..100: an RGB light, and a white light's standby at level 0
    public static final double[] CurrentValue = new double[101];

    static {
        for (int i = 0; i <= 100; i++) {
            CurrentValues[i] = 6.0 + 0.39 * i;
            CurrentValue[i] = 2.0 + 0.48 * i;
        }
    }

    // the RGB colours by colour index 0..14 (color_temperature_rgb1..rgb15)
    private static final int[] RGBColors = {
            0xFFFF0000, 0xFFFF7F00, 0xFFFF0F00, 0xFFFF1E00, 0xFF7DFF00,
            0xFF00FF00, 0xFF00FFFF, 0xFF00FF0A, 0xFF00FF1E, 0xFF0096FF,
            0xFF0000FF, 0xFFFF00EB, 0xFFFF0064, 0xFF9600FF, 0xFF5000FF
    };

    // the power switch drawable by RGB colour index
    public static final int[] RGBTemBigDrawableIds = {
            R.drawable.selector_rgb_big_1, R.drawable.selector_rgb_big_2, R.drawable.selector_rgb_big_3,
            R.drawable.selector_rgb_big_4, R.drawable.selector_rgb_big_5, R.drawable.selector_rgb_big_6,
            R.drawable.selector_rgb_big_7, R.drawable.selector_rgb_big_8, R.drawable.selector_rgb_big_9,
            R.drawable.selector_rgb_big_10, R.drawable.selector_rgb_big_11, R.drawable.selector_rgb_big_12,
            R.drawable.selector_rgb_big_13, R.drawable.selector_rgb_big_14, R.drawable.selector_rgb_big_15
    };

    public static int getRGBTempColor(int index) {
        return RGBColors[index];
    }
}
