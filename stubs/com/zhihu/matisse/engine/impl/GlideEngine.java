// Stand-in for the unserved Matisse image picker library (com.zhihu): GlideEngine, the Glide
// based ImageEngine. Written from the app's call (CaptureActivity: new GlideEngine()).
package com.zhihu.matisse.engine.impl;

import com.zhihu.matisse.engine.ImageEngine;

public class GlideEngine implements ImageEngine {
}
