package com.zalrebex.zangj.core.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Pair;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Runtime permissions by request code: the permissions of a code are asked for, and the callback
 * gets each permission with whether it is granted, and whether all are.
 */
public class PermissionManager {

    public interface PermissionCallback {
        void onResult(ArrayList<Pair<String, Boolean>> permissions, boolean granted);
    }

    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();

    /**
     * The permissions that the request code stands for.
     */
    static String[] permissionsFor(int requestCode) {
        switch (requestCode) {
            case 1001:
            case 1012:
                return new String[]{Manifest.permission.RECORD_AUDIO};
            case 1009:
                return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            case 1011:
                return new String[]{Manifest.permission.CAMERA};
            case 1005:
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            case 1006:
                return new String[]{Manifest.permission.READ_CONTACTS};
            case 1010:
                return new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
            default:
                // storage: the app's own folders, which need no permission since Android 10
                return Build.VERSION.SDK_INT >= 29 ? new String[0] : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
    }

    /**
     * True when every permission of the code is granted; the callback is then not called. Else,
     * with ask and an activity, the activity asks for them and the callback gets the answer.
     */
    public static boolean requestPermissionWithFlag(Context context, int requestCode, boolean ask, PermissionCallback callback) {
        String[] permissions = permissionsFor(requestCode);
        boolean granted = true;
        for (String permission : permissions) {
            granted &= context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (!granted && ask && context instanceof Activity) {
            pending.put(requestCode, callback);
            ((Activity) context).requestPermissions(permissions, requestCode);
        }
        return granted;
    }

    public static boolean requestPermission(Context context, int requestCode, PermissionCallback callback) {
        return requestPermissionWithFlag(context, requestCode, true, callback);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        pending.remove(requestCode);
        if (callback == null) {
            return;
        }
        ArrayList<Pair<String, Boolean>> states = new ArrayList<>();
        boolean granted = permissions.length > 0;
        for (int i = 0; i < permissions.length; i++) {
            boolean has = i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED;
            states.add(new Pair<>(permissions[i], has));
            granted &= has;
        }
        callback.onResult(states, granted);
    }
}
