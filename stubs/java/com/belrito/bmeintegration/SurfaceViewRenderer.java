// Stand-in for the SurfaceView video renderer of the BME video renderer library (an Android .aar
// that is not available here). It takes the engine's frames, keeps their size to lay itself out
// with the chosen scaling, and hands each frame back to the engine; it draws no pixels.
package com.belrito.bmeintegration;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks {

    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context eglContext, RendererCommon.RendererEvents events) {
        this.eglContext = eglContext;
        this.events = events;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
        requestLayout();
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        boolean changed;
        synchronized (this) {
            changed = eglContext != null && (frame.width != frameWidth || frame.height != frameHeight
                    || frame.rotationDegree != frameRotation);
            if (changed) {
                frameWidth = frame.width;
                frameHeight = frame.height;
                frameRotation = frame.rotationDegree;
            }
        }
        VideoRenderer.renderFrameDone(frame);
        if (changed) {
            if (events != null) {
                events.onFrameResolutionChanged(frame.width, frame.height, frame.rotationDegree);
            }
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(Integer.MAX_VALUE, widthSpec);
        int height = getDefaultSize(Integer.MAX_VALUE, heightSpec);
        int w;
        int h;
        synchronized (this) {
            boolean rotated = frameRotation % 180 != 0;
            w = rotated ? frameHeight : frameWidth;
            h = rotated ? frameWidth : frameHeight;
        }
        if (w > 0 && h > 0 && scalingType == RendererCommon.ScalingType.SCALE_ASPECT_FIT
                && width != Integer.MAX_VALUE && height != Integer.MAX_VALUE) {
            float scale = Math.min((float) width / w, (float) height / h);
            width = Math.round(w * scale);
            height = Math.round(h * scale);
        }
        setMeasuredDimension(width, height);
    }

    public void release() {
        synchronized (this) {
            eglContext = null;
            events = null;
            frameWidth = 0;
            frameHeight = 0;
        }
    }
}
