/*
 * Runs the video call screen, with a remote video surface that fills the area and a small local
 * preview that the user can drag. It also hands both surfaces to the call manager as its media
 * listener. Layout changes, rotation checks and aspect-ratio callbacks all lead to
 * setSurfacesPositions, which works on the UI thread from the last measured size in layoutWidth
 * and layoutHeight. That pass fits the remote surface inside the area and sizes and places the
 * local preview. Each positioning pass marks its surface ready, and the surface getters return
 * null until then. A thread started in onResume polls both ready flags and, once both are set,
 * reports to the native layer that the current call's surfaces were recreated.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MotionEventCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.webrtc.WebRtcMediaListener;
import com.belrito.android.utils.Log;
import com.belrito.bmeintegration.BMEIntegration;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class VideoCallFragment extends BaseFragment implements View.OnClickListener, WebRtcMediaListener {

    protected static final String TAG = Log.getTagUI(VideoCallFragment.class);
    /**
     * Starting width-over-height ratio for both surfaces, used until the media layer reports real
     * ones.
     */
    private static final double DEFAULT_RATIO = 1.2222222D;
    private RelativeLayout videoViews;
    private SurfaceView remoteSurface;
    private SurfaceView localSurface;
    private SipCallManager sipCallManager;

    /**
     * Last measured size of the fragment's root view; -1 means no layout has been seen yet, and
     * both positioning methods then skip their work.
     */
    private int layoutWidth = -1;
    private int layoutHeight = -1;

    /**
     * Static, so the last reported ratios outlive a recreated fragment and are reused by every
     * later layout pass.
     */
    private static double remoteRatio = DEFAULT_RATIO;
    private static double localRatio = DEFAULT_RATIO;

    /**
     * Set on the UI thread by the positioning methods and read by WaitSurfacesThread and the
     * media-layer getters, hence volatile.
     */
    private volatile boolean isLocalSurfaceReady;
    private volatile boolean isRemoteSurfaceReady;

    private ImageView video_mute_light;
    private TextView label_video_call_hold_status;

    private WaitSurfacesThread waitForSurfacesThread;
    private LocalSurfaceTouchListener localSurfaceTouchListener;

    private ClientCommonApplication app;

    /**
     * Angle of the last successful camera rotation; every mapped angle is between 0 and 270, so -1
     * makes the first check attempt a rotation.
     */
    private int mRotateAngle = -1;
    private OrientationEventListener mOrientationListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "[surfaces] onCreate");
        app = ClientCommonApplication.getInstance();
        sipCallManager = app.getSipCallManager();

        // The listener is created disabled and enabled in onViewCreated. It turns itself off only
        // when rotateCameraIfChanged reports that there is no activity or view.
        mOrientationListener = new OrientationEventListener(getActivity()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    if (!rotateCameraIfChanged()) {
                        disable();    
                    }
                }
            }
        };
        mOrientationListener.disable();

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_fragment_video, container, false);
        // This listener records the root view size that all surface positioning depends on.
        view.addOnLayoutChangeListener(onLayoutChangeListener);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "[surfaces] onViewCreated");

        video_mute_light = (ImageView) view.findViewById(R.id.video_mute_light);

        // The mute indicator starts from the current call's state; with no call it keeps its
        // layout default.
        Call currentCall = sipCallManager.getCurrentCall();
        if(currentCall != null) {
        	video_mute_light.setVisibility(currentCall.isMuted() ? View.VISIBLE : View.INVISIBLE);
        }
        
        label_video_call_hold_status = (TextView) view.findViewById(R.id.label_video_call_hold_status);

        videoViews = (RelativeLayout) view.findViewById(R.id.videoViews);

		// The external-renderers flag selects which pair of surface views from the layout is used;
		// the other pair is left as inflated.
		if(BMEIntegration.areExternalRenderersEnabled()) {
			remoteSurface = (SurfaceView) view.findViewById(R.id.remoteVideoView);
			localSurface = (SurfaceView) view.findViewById(R.id.localVideoView);
		} else {
			remoteSurface = (SurfaceView) view.findViewById(R.id.remoteView);
			localSurface = (SurfaceView) view.findViewById(R.id.localView);
		}
        
        // keep the local preview above the remote video and let it be dragged
        localSurface.setZOrderMediaOverlay(true);
        localSurface.setZOrderOnTop(true);
        localSurfaceTouchListener = new LocalSurfaceTouchListener();
        localSurface.setOnTouchListener(localSurfaceTouchListener);

        // Everything starts hidden. showVideo or the aspect-ratio callbacks make the surfaces
        // visible, and the positioning methods act only on visible surfaces.
        videoViews.setVisibility(View.INVISIBLE);
        localSurface.setVisibility(View.INVISIBLE);
        remoteSurface.setVisibility(View.INVISIBLE);

        // Makes this fragment the source of video surfaces for the call manager; onDestroyView
        // unregisters it.
        sipCallManager.setWebRtcMediaListener(this);
        videoViews.setOnClickListener(this);
        
        if (mOrientationListener != null) {
            mOrientationListener.enable();
        }

        // An incoming video call that is waiting to be accepted is accepted only after the
        // surfaces and listeners are wired up.
        if(app.getCallControllerBusinessLogic().shouldAcceptVideoCall()) {
            app.getCallControllerBusinessLogic().acceptIncomingVideoCall();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A previous waiter is asked to stop before a fresh one starts, so the old thread returns
        // on its next poll instead of reporting twice.
        if(waitForSurfacesThread != null) {
            waitForSurfacesThread.stopThread();
        }
        waitForSurfacesThread = new WaitSurfacesThread();
        waitForSurfacesThread.start();
    }

    @Override
    public void onPause() {
        // Stopping while paused keeps the thread from reporting recreated surfaces for a view that
        // is no longer shown.
        if(waitForSurfacesThread != null) {
            waitForSurfacesThread.stopThread();
            waitForSurfacesThread = null;
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged (boolean hidden) {
        // Only the local preview is toggled. While it is invisible, setLocalSurfacePosition leaves
        // it untouched.
        if(hidden) {
            localSurface.setVisibility(View.INVISIBLE);
        } else {
            localSurface.setVisibility(View.VISIBLE);
        }
        super.onHiddenChanged(hidden);
    }

    private View.OnLayoutChangeListener onLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Only a real change of bounds triggers repositioning, and the new size is read from
            // the view itself.
            if(top != oldTop || right != oldRight || bottom != oldBottom || left != oldLeft) {
                Log.d(TAG, "[surfaces] onLayoutChangeListener left " + left + " oldLeft " + oldLeft + " top " + top + " oldTop " + oldTop + " right " + right + " oldRight " + oldRight + " bottom " + bottom + " oldBottom " + oldBottom);
                layoutWidth = v.getWidth();
                layoutHeight = v.getHeight();
                setSurfacesPositions();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d(TAG, "[surfaces] onConfigurationChanged ");
        super.onConfigurationChanged(newConfig);
        // Checks rotation here as well, because the orientation listener may already have disabled
        // itself.
        rotateCameraIfChanged();

    }

    @Override
    public void onDestroyView() {

        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }

        View view = getView();
        if(view != null) {
            view.removeOnLayoutChangeListener(onLayoutChangeListener);
        }
        if(localSurface != null) {
            localSurface.setOnTouchListener(null);
            localSurfaceTouchListener = null;
        }

        if(videoViews != null) {
            videoViews.setOnClickListener(null);
        }

        // Unregisters as media listener so the call manager stops asking this view for surfaces.
        sipCallManager.removeWebRtcMediaListener();
        super.onDestroyView();

    }

    @Override
    public void onClick(View v) {
        // A click on the video area asks the grandparent fragment, when it listens for
        // communication events, to refresh the call-control visibility.
        if(v != localSurface) {
            Fragment parent = getParentFragment();
            if(parent != null && (parent.getParentFragment() instanceof CommunicationEventsListener)) {
                ((CommunicationEventsListener)parent.getParentFragment()).updateCallControlVisibility();
            }
        }
    }

    public void showVideo() {
        Log.d(TAG, "[surfaces] showVideo");
        // The container and both surfaces are made visible before positioning, because positioning
        // skips invisible surfaces.
        videoViews.setVisibility(View.VISIBLE);
        remoteSurface.setVisibility(View.VISIBLE);
        localSurface.setVisibility(View.VISIBLE);
        setSurfacesPositions();
    }
    
    public void setMuted (boolean isMuted) {
    	video_mute_light.setVisibility(isMuted ? View.VISIBLE : View.INVISIBLE);
    }

    //------------------ UI callback
    public void setOnHold (boolean enabledFlag, boolean selectedFlag) {
    	
    	// Maps the flags to the hold label. Disabled and selected shows the remote-hold text only
    	// while the call is held remotely. Enabled and selected shows the local hold text. Enabled
    	// and unselected hides the label. Disabled and unselected leaves the label as it is.
    	if(!enabledFlag && selectedFlag) {
    		// remote held 
    		Call currentCall = sipCallManager.getCurrentCall();
    		if(currentCall != null) {
    			if(currentCall.isRemoteHold()) {
    				label_video_call_hold_status.setVisibility(View.VISIBLE);
    				label_video_call_hold_status.setText(R.string.btn_call_held_remote_value);
    			} else {
    				label_video_call_hold_status.setVisibility(View.GONE);
    				label_video_call_hold_status.setText("");
    			}
    		}
    	} else if(enabledFlag && selectedFlag) {
    		// heldlocally enabled
    		label_video_call_hold_status.setVisibility(View.VISIBLE);
    		label_video_call_hold_status.setText(R.string.onhold_uppercase);
    	} else if(enabledFlag && !selectedFlag) {
    		// heldlocally disabled
    		label_video_call_hold_status.setVisibility(View.GONE);
    		label_video_call_hold_status.setText("");
    	}

    }
    
    //---------------------- WebRtcMediaListener
    @Override
	public SurfaceView getLocalVideoSurface() {
        Log.d(TAG, "[surfaces] getLocalVideoSurface " + isLocalSurfaceReady);
		// Returns null until setLocalSurfacePosition has run at least once with a known layout
		// size.
		return isLocalSurfaceReady ? localSurface : null;
	}

	@Override
	public SurfaceView getRemoteVideoSurface() {
        Log.d(TAG, "[surfaces] getRemoteVideoSurface " + isRemoteSurfaceReady);
		return isRemoteSurfaceReady ? remoteSurface : null;
	}
	
	@Override
    public void setLocalSurfaceAspectRatio(float ratio) {
        // The work is posted through runOnUiThreadIfAttached, since the view is touched inside.
        // The surface is made visible first, because setLocalSurfacePosition skips invisible
        // surfaces.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[surfaces] setLocalSurfaceAspectRatio " + ratio);
                localSurface.setVisibility(View.VISIBLE);
                localRatio = ratio;
                //resize local surface depending on device and aspect ratio
                setLocalSurfacePosition(ratio);
            }
        });

    }

	@Override
    public void setRemoteSurfaceAspectRatio(float ratio) {
        // Same order as the local case: make the surface visible, store the ratio for later layout
        // passes, then resize.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "[surfaces] setRemoteSurfaceAspectRatio " + ratio);
                remoteSurface.setVisibility(View.VISIBLE);
                remoteRatio = ratio;
                //resize remote surface depending on aspect ratio
                setRemoteSurfacePosition(ratio);
            }
        });
    }

    private void setSurfacesPositions() {
        // Both surfaces are placed with the latest stored ratios, the remote one first.
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                setRemoteSurfacePosition(remoteRatio);
                setLocalSurfacePosition(localRatio);
            }
        });
    }

    /**
     * Fits the remote video inside the layout at the given ratio and centres it on the free axis.
     * For a 1080x1920 view at ratio 1.5, the possible width of 2880 exceeds 1080, so the size
     * becomes 1080x720 with y = (1920-720)/2 = 600. For a 1920x1080 view at ratio 1.5, the width
     * is 1620, the height 1080, and x = 150.
     */
    private void setRemoteSurfacePosition(double ratio) {
        View v = getView();
        if(v != null && remoteSurface.getVisibility() == View.VISIBLE) {
            int viewHeight = layoutHeight;
            int viewWidth = layoutWidth;
            Log.d(TAG, "[surfaces] viewHeight: " + viewHeight + " viewWidth: " + viewWidth);
            if(viewHeight != -1 && viewWidth != -1) {
                ViewGroup.LayoutParams lp = remoteSurface.getLayoutParams();

                Log.d(TAG, "[surfaces] setRemoteSurfacePosition LayoutParams before width: " + lp.width + " height: " + lp.height);
                int possibleWidth = (int) (viewHeight * ratio);
                if (possibleWidth > viewWidth) {
                    lp.width = viewWidth;
                    lp.height = (int) (viewWidth / ratio);
                    remoteSurface.setLayoutParams(lp);
                    remoteSurface.setX(0);
                    remoteSurface.setY((viewHeight - lp.height) / 2);
                } else {
                    lp.width = (int) (viewHeight * ratio);
                    lp.height = viewHeight;
                    remoteSurface.setLayoutParams(lp);
                    remoteSurface.setX((viewWidth - lp.width) / 2);
                    remoteSurface.setY(0);
                }
                videoViews.requestLayout();
                // Marked ready only after a real size has been applied, which lets the getter and
                // the waiting thread proceed.
                isRemoteSurfaceReady = true;
                Log.d(TAG, "[surfaces] setRemoteSurfaceReady true");
            }
        }
    }

    /**
     * Sizes the preview to a quarter of the layout's height when height does not exceed width, and
     * otherwise to a quarter of its width; the other side follows from the ratio. For example, a
     * 1080x1920 view at ratio 0.75 gives 270x360, and a 1920x1080 view at ratio 1.5 gives 405x270.
     */
    private void setLocalSurfacePosition(double ratio) {
        View v = getView();
        if(v != null && localSurface.getVisibility() == View.VISIBLE) {
            int viewHeight = layoutHeight;
            int viewWidth = layoutWidth;
            if(viewHeight != -1 && viewWidth != -1) {
                boolean isLandscape = viewHeight > viewWidth ? false : true;
                ViewGroup.LayoutParams lp = localSurface.getLayoutParams();

                if(isLandscape) {
                    lp.height = viewHeight / 4;
                    lp.width = (int)(lp.height * ratio);
                    localSurface.setLayoutParams(lp);
                } else {
                    lp.width = viewWidth / 4;
                    lp.height = (int) (lp.width / ratio);
                    localSurface.setLayoutParams(lp);
                }

                Log.d(TAG, "[surfaces] setLocalSurfacePosition width: " + lp.width + " height: " + lp.height + " isLandscape " + isLandscape);

                // Drag borders: X runs from a medium offset to the right edge minus the preview
                // width. Y runs from the top to a limit that keeps the preview above a strip the
                // height of the video controls.
                int minLocalX = ContextUtils.translateDimensionToPixels(app, R.dimen.viewOffsetMedium);
                int maxLocalX = viewWidth - lp.width;

                int minLocalY = 0;
                int maxLocalY = viewHeight - lp.height - ContextUtils.translateDimensionToPixels(app, R.dimen.video_control_height);
                
                localSurfaceTouchListener.setBorders(minLocalX, maxLocalX, minLocalY, maxLocalY);
                // A preview the user has dragged keeps its place and is pulled back only if it now
                // lies past the right or bottom border. An undragged preview goes to the
                // bottom-left corner at (minLocalX, maxLocalY).
                if(localSurfaceTouchListener.isLocalMoved()) {
                    float x = localSurface.getX();
                    float y = localSurface.getY();
                    if(x > maxLocalX) {
                        localSurface.setX(maxLocalX);
                    }
                    if(y > maxLocalY) {
                        localSurface.setY(maxLocalY);
                    }
                } else {
                    localSurface.setX(minLocalX);
                    localSurface.setY(maxLocalY);
                }
                videoViews.requestLayout();

                isLocalSurfaceReady = true;
                Log.d(TAG, "[surfaces] setLocalSurfaceReady true");
            }
        }
    }

    /**
     * Polls the two ready flags every 200 ms until both are set or stopThread is called; an
     * interrupted sleep just leads to another poll. When both flags are ready and no stop was
     * requested, it reports surface recreation for the current call's id, and the result is only
     * logged.
     */
    private class WaitSurfacesThread extends Thread {

        /**
         * Written by stopThread on the UI thread and read by the polling loop.
         */
        private boolean stop;

        public WaitSurfacesThread() {
            super("WaitSurfacesThread");
        }

        public void run() {
            while(!isLocalSurfaceReady || !isRemoteSurfaceReady) {
                if(stop) {
                    return;
                }
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                }
            }
            if(!stop) {
                Call call = sipCallManager.getCurrentCall();
                if(call != null) {
                    boolean ok = app.getTPJniManager().WebRTCsurfacesRecreated(call.getId());
                    Log.d(TAG, "[surfaces] WaitSurfacesThread WebRTCsurfacesRecreated " + ok);
                }
            }
        }

        public void stopThread() {
            stop = true;
        }

    }

    /**
     * Drags the preview using raw screen coordinates, so the delta between events does not shift
     * as the view itself moves. Each axis moves only when the new position lies strictly inside
     * the borders from setBorders, and an axis that would cross one stays put for that event. For
     * example, x=100, dx=20 and maxLocalX=150 give 120, which is accepted.
     */
    private class LocalSurfaceTouchListener implements View.OnTouchListener {

        private int activePointerId = MotionEvent.INVALID_POINTER_ID;
        private float lastTouchX;
        private float lastTouchY;
        private int minLocalX;
        private int maxLocalX;
        private int minLocalY;
        private int maxLocalY;
        /**
         * Set by any move and cleared only by a cancel. An up leaves it set, so later positioning
         * keeps a dragged preview where the user put it.
         */
        private boolean isLocalMoved;

        @Override
        public boolean onTouch(View v, MotionEvent ev) {
            final int action = MotionEventCompat.getActionMasked(ev);
            switch (action) {

                case MotionEvent.ACTION_DOWN: {
                    lastTouchX = ev.getRawX(); // remember where we started (for dragging)
                    lastTouchY = ev.getRawY();
                    // Save the ID of this pointer (for dragging)
                    activePointerId = MotionEventCompat.getPointerId(ev, 0);
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                    if (pointerId == activePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // The last position is reset here so the next move measures its delta from
                        // this point instead of jumping.
                        lastTouchX = ev.getRawX(); // remember for next motion event
                        lastTouchY = ev.getRawY();
                        activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP: {
                    // Lets the parent intercept touches again once the gesture ends.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    isLocalMoved = false;
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Stops the parent from intercepting while dragging, so the container cannot
                    // take over the gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    isLocalMoved = true;
                    final float x = ev.getRawX();
                    final float y = ev.getRawY();

                    // Calculate the distance moved
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    float newX = v.getX() + dx;
                    float newY = v.getY() + dy;
                    if(newX > minLocalX && newX < maxLocalX) {
                        v.setX(v.getX() + dx);
                    }
                    if(newY > minLocalY && newY < maxLocalY) {
                        v.setY(v.getY() + dy);
                    }

                    // Invalidate to request a redraw
                    v.invalidate();

                    // Remember this touch position for the next move event
                    lastTouchX = x;
                    lastTouchY = y;

                    break;
                }
            }

            // Every event is consumed so that the preview receives the whole gesture, including
            // the moves after the down.
            return true;
        }

        public boolean isLocalMoved() {
            return isLocalMoved;
        }

        public void setBorders(int minLocalX, int maxLocalX, int minLocalY, int maxLocalY) {
            this.minLocalX = minLocalX;
            this.maxLocalX = maxLocalX;
            this.minLocalY = minLocalY;
            this.maxLocalY = maxLocalY;
        }
    }

    // Repositions the surfaces and asks the call manager to rotate the camera to the given angle
    private boolean rotateCameraOnOrientationChange(int nAngle) {
        // Returns false when rotateCamera throws, after logging the exception. The caller records
        // the angle only on true, so a failed rotation is retried on the next check.
        Log.d(TAG, "[surfaces] rotateCameraOnOrientationChange " + nAngle);
        setSurfacesPositions();
        boolean result = false;
        try {
            result = sipCallManager.rotateCamera(nAngle);
        } catch (Exception ex) {
            Log.e(Log.getTagClient(getClass()), "", ex);
        }
        return result;
    }
    
    private boolean rotateCameraIfChanged() {
        Activity activity = getActivity();
        // A false result here is what makes the orientation listener disable itself.
        if((activity == null) || isDetached() || getView() == null) {
            return false;
        }
        // Maps the display rotation constant to degrees; any other value leaves 0.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int rotateAngle = 0;
        switch(rotation) {
            case Surface.ROTATION_0:
                rotateAngle = 0;
                break;
            case Surface.ROTATION_90:
                rotateAngle = 90;
                break;
            case Surface.ROTATION_180:
                rotateAngle = 180;
                break;
            case Surface.ROTATION_270:
                rotateAngle = 270;
                break;
        }
        // On devices whose natural orientation is landscape, the angle is shifted by 90 and
        // wrapped; for example, ROTATION_270 gives 270 + 90 = 360, which wraps to 0.
        boolean defaultOrientationLandscape = app.isDefaultOrientationLandscape();
        if (defaultOrientationLandscape) {
            Log.d(TAG, "[surfaces] Device is landscape by default");
            rotateAngle += 90;
            if (rotateAngle >= 360) {
                rotateAngle -= 360;
            }
        }
        // The camera is rotated only when the angle differs from the last successful one. The
        // method still returns true when nothing changed or the rotation failed, which keeps the
        // listener running.
        if(rotateAngle != mRotateAngle) {
            if (rotateCameraOnOrientationChange(rotateAngle)) {
                mRotateAngle = rotateAngle;
            }
        }

        return true;
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

    @Override
    public void updateToolbar() {
        // The options menu is rebuilt only while an activity is attached.
        if(getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

}
