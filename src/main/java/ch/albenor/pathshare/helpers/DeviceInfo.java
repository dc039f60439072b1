/*
 * Static helpers that describe the device: a name made of manufacturer and model joined by a
 * space, the fixed platform "android", and the OS release string.
 */
package ch.albenor.pathshare.helpers;

import android.os.Build;

public class DeviceInfo {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String deviceName = manufacturer + " " + model;

        return deviceName;
    }

    public static String getPlatform() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

}
