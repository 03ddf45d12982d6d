/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the vibrator and the
 * backlight are a device's, so the calls only run.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    /**
     * Does nothing, unlike Nokia's, which vibrates the phone.
     */
    public static void startVibra(int freq, long duration) {
    }

    public static void setLights(int num, int level) {
    }
}
