// Stand-in for the unserved Matisse image picker library (com.zhihu): CaptureStrategy, where a
// photo taken from the picker would be stored. Written from the app's call (CaptureActivity:
// new CaptureStrategy(true, packageName + ".provider")).
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {

    public final boolean isPublic;
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
