/*
 * Provides a call's video surfaces and receives the aspect ratio of each stream.
 */
package com.belrito.android.common.webrtc;

import android.view.SurfaceView;

public interface WebRtcMediaListener {
    SurfaceView getLocalVideoSurface();
    SurfaceView getRemoteVideoSurface();
    void setLocalSurfaceAspectRatio(float ratio);
    void setRemoteSurfaceAspectRatio(float ratio);
}
