// Stand-in for the shared renderer types of the BME video renderer library (an Android .aar that
// is not available here).
package com.belrito.bmeintegration;

public class RendererCommon {

    /** How a frame is fitted into the view. */
    public enum ScalingType {
        SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED
    }

    /** Told when the size of the rendered frames changes. */
    public interface RendererEvents {
        void onFrameResolutionChanged(int width, int height, int rotation);
    }
}
