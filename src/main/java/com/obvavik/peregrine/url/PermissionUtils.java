/*
 * Groups Android permission names by feature and checks whether a context holds them.
 * mapWebPermissions turns the resource names of a web page's request into the matching Android
 * permission group, which can then be passed to hasPermissions. Every getter hands out one of the
 * shared static arrays, so a write to a returned array changes what every later caller sees.
 */
package com.obvavik.peregrine.url;

import kotlin.text.StringsKt;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PermissionUtils {
    /**
     * Callback contract that carries the permissions to request and the granted or denied outcome;
     * nothing in this class calls it.
     */
    public interface PermissionCallback {
        String[] getPermissions();
        void onGranted();
        void onDenied();
    }

    private PermissionUtils() {}

    public final boolean hasPermissions(Context context, String[] permissions) {
        // Below API 23 the check always passes, since permissions are granted at install. An empty
        // array also passes. The whole list is collected, but any single denial yields false.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> denied = new ArrayList<>();
            for(String permission : permissions) {
                if(context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                    denied.add(permission);
            }
            if(!denied.isEmpty())
                return false;
        }
        return true;
    }

    public final String[] getLocationPermissions() {
        return locationPermissions;
    }

    public final String[] mapWebPermissions(String[] webPermissions) {
        // Matches by substring on the bracketed text of the array. The pair is checked first, so a
        // request for both gets the camera plus both audio permissions. Audio alone gives the
        // audio pair, video alone gives the camera, and anything else gives null.
        if(StringsKt.contains((CharSequence)Arrays.toString(webPermissions),
                (CharSequence)"android.webkit.resource.VIDEO_CAPTURE", false)
                && StringsKt.contains((CharSequence)Arrays.toString(webPermissions),
                (CharSequence)"android.webkit.resource.AUDIO_CAPTURE", false))
            return cameraAndAudioPermissions;
        else if(StringsKt.contains((CharSequence)Arrays.toString(webPermissions),
                (CharSequence)"android.webkit.resource.AUDIO_CAPTURE", false))
            return audioPermissions;
        else if(StringsKt.contains((CharSequence)Arrays.toString(webPermissions),
                (CharSequence)"android.webkit.resource.VIDEO_CAPTURE", false))
            return cameraPermissions;

        return null;
    }

    public final String[] getStoragePermissions() {
        return storagePermissions;
    }

    public final String[] getAudioPermissions() {
        return audioPermissions;
    }

    public final String[] getCameraPermissions() {
        return cameraPermissions;
    }

    public final String[] getCameraAndAudioPermissions() {
        return cameraAndAudioPermissions;
    }

    public static final PermissionUtils instance = new PermissionUtils();
    private static final String[] locationPermissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};
    private static final String[] storagePermissions = new String[]{"android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final String[] audioPermissions = new String[]{"android.permission.RECORD_AUDIO",
            "android.permission.MODIFY_AUDIO_SETTINGS"};
    private static final String[] cameraPermissions = new String[]{"android.permission.CAMERA"};
    /**
     * Built from elements of the two arrays above, so it must stay declared after them. Static
     * fields initialise in source order, and an earlier position would read null.
     */
    private static final String[] cameraAndAudioPermissions
            = new String[]{cameraPermissions[0], audioPermissions[0], audioPermissions[1]};
}
