package com.elvotra.siju;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The screen of a run's device: Robolectric's SurfaceView whose holder has a surface to draw on. */
@Implements(SurfaceView.class)
public class DisplaySurfaceView extends ShadowSurfaceView {

    private final SurfaceHolder holder = new FakeSurfaceHolder() {
        private final Surface surface = new Surface(new SurfaceTexture(0));

        @Override
        public Surface getSurface() {
            return surface;
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
