// Stand-in for the unserved Matisse image picker library (com.zhihu): ImageEngine, the image
// loader Matisse's gallery would use. Written from the app's call (CaptureActivity passes a
// GlideEngine); the app calls none of its members, so none are declared.
package com.zhihu.matisse.engine;

public interface ImageEngine {
}
