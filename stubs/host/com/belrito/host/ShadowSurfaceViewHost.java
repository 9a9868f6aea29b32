// Stands in for the window's surface of a SurfaceView, which Robolectric's holder leaves out (its getSurface()
// gives null, where Android always gives the view's Surface): like Android, the surface is there, not yet valid,
// before the view is attached, and the window makes it valid on attach, telling the holder's callbacks.
package com.belrito.host;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowSurfaceViewHost extends ShadowSurfaceView {

    private final WindowSurfaceHolder holder = new WindowSurfaceHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        if (!holder.surface.isValid()) {
            holder.surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }

    private static final class WindowSurfaceHolder extends FakeSurfaceHolder {
        private volatile Surface surface = new Surface();

        WindowSurfaceHolder() {
            surface.release();
        }

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
