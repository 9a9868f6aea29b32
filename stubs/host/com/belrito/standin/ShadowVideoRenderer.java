package com.belrito.standin;

import com.belrito.bmeintegration.VideoRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for libBMEIntegration, the native side of the BME video renderer, which is not to be had: it
 * keeps which renderer draws the frames of each native video channel (handle) until the channel frees it.
 * Frames are neither decoded nor copied; the frame natives (release, copy plane, buffers) have nothing to do.
 */
@Implements(value = VideoRenderer.class, isInAndroidSdk = false)
public class ShadowVideoRenderer {

    private static final Map<Long, VideoRenderer.Callbacks> renderers = new ConcurrentHashMap<Long, VideoRenderer.Callbacks>();

    @Resetter
    public static void reset() {
        renderers.clear();
    }

    /** The renderer set up for the native video channel, or null. */
    public static VideoRenderer.Callbacks rendererOf(long handle) {
        return renderers.get(handle);
    }

    @Implementation
    protected void setVideoRendererCallback(long handle, VideoRenderer.Callbacks callback, Object videoRenderer) {
        if (handle != 0 && callback != null) {
            renderers.put(handle, callback);
        }
    }

    @Implementation
    protected void freeVideoRendererCallback(long handle) {
        renderers.remove(handle);
    }
}
