// Stand-in for the unserved TedPermission 1.x library (com.gun0912): the result callback of a
// permission check. Written from the app's calls (CaptureActivity, ContactsFragment).
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}
