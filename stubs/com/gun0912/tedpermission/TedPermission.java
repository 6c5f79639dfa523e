// Stand-in for the unserved TedPermission 1.x library (com.gun0912): a permission check. Written
// from the app's calls (new TedPermission(ctx).setPermissionListener(l).setPermissions(...).check()).
// check() reads the app's current permission state and reports at once: granted when every
// permission is held, otherwise denied with the missing ones. It shows no request dialog.
package com.gun0912.tedpermission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class TedPermission {

    private final Context context;
    private PermissionListener permissionListener;
    private String[] permissions = new String[0];

    public TedPermission(Context context) {
        this.context = context;
    }

    public TedPermission setPermissionListener(PermissionListener listener) {
        this.permissionListener = listener;
        return this;
    }

    public TedPermission setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public void check() {
        ArrayList<String> deniedPermissions = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                deniedPermissions.add(permission);
        }
        if (permissionListener == null)
            return;
        if (deniedPermissions.isEmpty())
            permissionListener.onPermissionGranted();
        else
            permissionListener.onPermissionDenied(deniedPermissions);
    }
}
