/*
 * Checks groups of Android runtime permissions for an Activity and asks the user only for the ones
 * not yet granted. Each verify method passes one fixed permission array to checkPermissions.
 * checkPermissions drops the entries already granted and sends one request for the rest.
 */
package com.calberio.nassdk.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.Vector;

public class CheckPermissionsUtils {

    /**
     * Of these codes only REQUEST_UMSDK is passed to requestPermissions, so the Activity's result
     * callback gets 4 whichever verify method started the request.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 1;
    public static final int REQUEST_CAMERA=2;
    public static final int REQUEST_CONTACTS=3;
    public static final int REQUEST_UMSDK=4;

    private static String[] PERMISSIONS_CONTACTS = {
            "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS"};
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_PHONE_STATE"};
    private static String[] PERMISSIONS_CAMERA = {
            "android.permission.CAMERA"};

    private static String[] mPermissionList=new String[]{
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.READ_LOGS",
            "android.permission.READ_PHONE_STATE",
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.SET_DEBUG_APP",
            "android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.GET_ACCOUNTS",
            "android.permission.WRITE_APN_SETTINGS"
    };

    public static void verifyContactsPermissions(Activity activity) {
        checkPermissions(activity, PERMISSIONS_CONTACTS);
    }

    public static void verifyStoragePermissions(Activity activity) {
        checkPermissions(activity,PERMISSIONS_STORAGE);

    }

    public static void verifyStoragePermissionsCamera(Activity activity) {
        checkPermissions(activity,PERMISSIONS_CAMERA);
    }

    public static void verifyUMSDKPermissions(Activity activity){
        checkPermissions(activity,mPermissionList);
    }

    /**
     * If every permission is already granted, or the array is empty, no request is made and no
     * result callback follows. Otherwise one request covers all missing entries. For example, with
     * READ_CONTACTS granted, only WRITE_CONTACTS is requested.
     */
    public static void checkPermissions(Activity activity,String[] permission){
        Vector<String> needPermissions=new Vector<String>();
        for(String p:permission){
            int permissions = ActivityCompat.checkSelfPermission(activity, p);
            if (permissions != PackageManager.PERMISSION_GRANTED) {
                needPermissions.add(p);
            }
        }
        if(needPermissions.size()>0){
            String[] needArray=new String[needPermissions.size()];
            needPermissions.toArray(needArray);
            ActivityCompat.requestPermissions(activity,needArray,REQUEST_UMSDK);
        }
    }
}
