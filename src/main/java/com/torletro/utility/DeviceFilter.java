package com.torletro.utility;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;

public class DeviceFilter {
    static final String TAG = "DeviceFilter";
    static final boolean isFilter = true;
    static final boolean isWhiteList = true;

    //White list
    static final String spliter = ";;;";
    /**
     * Entries are matched against "MANUFACTURER/MODEL" as built in checkSupportedList, exactly and
     * case-sensitively.
     */
    static final String filterDeviceList = "Hewlett-Packard/Slate 21" + spliter
                                         + "Hewlett-Packard/HP SlateBook 10 x2 PC" + spliter
                                         + "HP Split x2" + spliter
                                         + "HP Pavilion x2" + spliter
                                         + "Hewlett-Packard/HP Split 13 x2 PC" + spliter
                                         + "Hewlett-Packard/HP SlateBook 14 PC"  + spliter
                                         + "asus/Nexus 7";

    /**
     * Filled lazily on the first check and reused afterwards.
     */
    static HashSet<String> FilterList = null;

    /**
     * Init the list of filtered devices.
     */
    private static void initDeviceFilter(Activity activity) {
        FilterList = new HashSet<String>();

        String[] allDeviceString;

        // ";;;" contains no regex metacharacters, so split treats it as a literal separator.
        allDeviceString = filterDeviceList.split(spliter);
        for(int i=0; i<allDeviceString.length; i++) {
            Log.d(TAG, "initDeviceFilter " + allDeviceString[i]);
            FilterList.add(allDeviceString[i]);
        }
    }

    /**
     * Check if the device is supported, matching manufacturer/model against the list.
     * @param activity The activity
     * @return If the device is supported.
     */
    private static boolean checkSupportedList(Activity activity) {
        String deviceString = Build.MANUFACTURER + "/" + Build.MODEL;
        Log.d(TAG, "isSupportedDevice isWhiteList=" + isWhiteList + ", deviceString=" + deviceString);
        if (FilterList==null)
            initDeviceFilter(activity);
        boolean result = false;
        result = FilterList.contains(deviceString);
        // With isWhiteList true, only listed devices are supported; false would invert the match.
        if( isWhiteList ){
            return result;
        } else {
            return !result;
        }
    }

    /**
     * Check if the device is supported.
     * If the device is not supported, a
     * dialog will pop up to show it.
     *
     * @return If the device is supported
     */
    public static boolean isSupportedDevice(Activity activity) {
        boolean isSupport = true;

        // With isFilter false every device passes, and the dialog never appears.
        if (isFilter && !checkSupportedList(activity)) {
            isSupport = false;
            Utility.createErrorUnsupportDialog(activity);
        }
        return isSupport;
    }
}
