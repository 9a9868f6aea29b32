/*
 * Keeps one process-wide object that owns a shared EGL context and two maps, keyed by the same int
 * id, of SurfaceViewRenderer views and their VideoRenderer objects. Creating, releasing and per-id
 * removal go through static methods that hold bmeLockObj. setSurfaceView posts the setup to the
 * view's thread, which under the same lock initializes the view on the shared context and binds a
 * VideoRenderer to the native handle. Releasing the whole object frees the context and drops the
 * instance, so initBmeIntegration must run again before new views can be bound.
 */
package com.belrito.bmeintegration;

import com.belrito.android.utils.Log;

import java.util.HashMap;
import java.util.Map;

public class BMEIntegration {
    private static final String TAG = "BMEIntegration";

    /**
     * Set only by initBmeIntegration and cleared only by releaseBmeIntegration, and read or
     * written only while bmeLockObj is held.
     */
    private static BMEIntegration instance = null;
    /**
     * Stored by initializeWithExternalRenderers without taking bmeLockObj.
     */
    private static boolean externalRenderersEnabled = false;

    // Lock used to synchronize the access to the bme init
    private static Object bmeLockObj = new Object();

    // EGL(Graphic Context)
    private EglBase rootEglBase = null;

    // Videoview maps which contains renderer objects
    private Map<Integer, SurfaceViewRenderer> surfaceViewMap = null;
    private Map<Integer, VideoRenderer> videoRendererMap = null;

    /**
     * Private, so instances come only from initBmeIntegration; every renderer view this instance
     * initializes shares its one EGL root context.
     */
    private BMEIntegration() {
        rootEglBase = EglBase.create();
        surfaceViewMap = new HashMap<Integer, SurfaceViewRenderer>();
        videoRendererMap = new HashMap<Integer, com.belrito.bmeintegration.VideoRenderer>();
    }

    public static void initializeWithExternalRenderers(boolean enableExternalRenderers) {
        externalRenderersEnabled = enableExternalRenderers;
    }

    public static boolean areExternalRenderersEnabled() {
        return externalRenderersEnabled;
    }

    private static void initBmeIntegration() {
        synchronized(bmeLockObj) {
            // A second call while an instance exists keeps it, so its maps and context survive.
            if (instance == null) {
                instance = new BMEIntegration();
            }
        }
    }

    private static void releaseBmeIntegration() {
        synchronized (bmeLockObj) {
            if (instance != null) {
                // Views and renderers still in the maps are not released here, only the context;
                // per-id cleanup is done by releaseRenderer.
                instance.releaseEglContext();
                instance = null;
            }
        }
    }

    /**
     * Does nothing when there is no instance.
     */
    private static void releaseRenderer(int id) {
        synchronized (bmeLockObj) {
            if (instance != null) {
                instance.removeRendererObjectById(id);
            }
        }
    }

    /**
     * The caller returns before the renderer exists, because setup runs later on the view's
     * message queue. If the instance has been released by then, only an error is logged and the
     * view is still asked to lay out again.
     */
    private static void setSurfaceView(Object view,final boolean mirror, final long handle, final int id) {
        if(view instanceof SurfaceViewRenderer) {
            final SurfaceViewRenderer v = (SurfaceViewRenderer)view;
            v.post(new Runnable() {
                @Override
                public void run() {
                    if(v != null) {
                        synchronized (bmeLockObj) {
                            if (BMEIntegration.instance != null) {
                                BMEIntegration.instance.initializeVideoRenderer(v, mirror, handle, id);
                            } else {
                                Log.e(TAG, "bme is null ???");
                            }
                        }
                        v.requestLayout();
                    }
                }
            });
        } else {
            Log.e(TAG, "Please check if view is a SurfaceViewRenderer");
        }
    }

    /**
     * Both entries are fetched before removal so they can be released afterwards; an unknown id
     * yields nulls, which both release helpers skip.
     */
    public void removeRendererObjectById(int id) {
        SurfaceViewRenderer rendererView = surfaceViewMap.get(id);
        VideoRenderer videoRenderer = videoRendererMap.get(id);

        surfaceViewMap.remove(id);
        videoRendererMap.remove(id);

        releaseRendererView(rendererView);
        releaseVideoRenderer(videoRenderer);
    }

    /**
     * The view must be initialized with the shared context before the VideoRenderer registers it
     * with the native handle. Reusing an id overwrites both map entries without releasing the
     * earlier view and renderer.
     */
    public void initializeVideoRenderer(SurfaceViewRenderer view, final boolean mirror, final long handle, final int id) {
        view.init(rootEglBase.getEglBaseContext(), null);
        view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        view.setMirror(mirror);

        VideoRenderer videoRenderer = new VideoRenderer();
        videoRenderer.init(view, handle);

        surfaceViewMap.put(id, view);
        videoRendererMap.put(id, videoRenderer);
    }

    public void releaseVideoRenderer(VideoRenderer videoRenderer) {
        if(videoRenderer != null) {
            videoRenderer.dispose();
        }
    }

    public void releaseRendererView(SurfaceViewRenderer rendererView) {
        if(rendererView != null) {
            rendererView.release();
        }
    }

    /**
     * Leaves the maps and context null, which is why releaseBmeIntegration drops the instance
     * right after calling this.
     */
    public void releaseEglContext() {
        if(rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }

        surfaceViewMap = null;
        videoRendererMap = null;
    }
}
