/*
 * Turns touch input into zoom and pan values for a shared-screen surface. Every touch first goes
 * to a ScaleGestureDetector whose callback clamps the scale and reports it; single-finger moves
 * while zoomed add to running offsets that are reported with the scale; a short tap while unzoomed
 * becomes a click. The layout moves nothing itself; the listener applies scale and offsets.
 */
package com.belrito.android.common.sharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * Holds the surface of a shared screen: pinching zooms it (1x to 4x) and,
 * once zoomed, dragging moves it. The gestures go to the listener, which
 * places the surface.
 */
public class ScreenSharingLayout extends FrameLayout {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final ScaleGestureDetector scaleDetector;
    private ScreenSharingLayoutListsner listener;
    /**
     * Kept between MIN_SCALE and MAX_SCALE by the clamp in onScale.
     */
    private float scale = MIN_SCALE;
    private float lastX;
    private float lastY;
    /**
     * Running offsets since the last zoom change, not per-event steps.
     */
    private float translationX;
    private float translationY;

    public ScreenSharingLayout(Context context) {
        this(context, null);
    }

    public ScreenSharingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the new scale: at 3 with a factor of 1.5 the product 4.5 becomes 4.
                float newScale = Math.max(MIN_SCALE, Math.min(scale * detector.getScaleFactor(), MAX_SCALE));
                // At a limit the clamped value equals the old one, so pinching further changes
                // nothing and the listener is not called.
                if (newScale != scale) {
                    scale = newScale;
                    // Offsets are dropped on each zoom change, so a pan made at one scale is not
                    // carried into another.
                    translationX = 0;
                    translationY = 0;
                    if (listener != null) {
                        listener.onScaleChanged(scale);
                    }
                }
                return true;
            }
        });
    }

    public void setScreenSharingLayoutListener(ScreenSharingLayoutListsner listener) {
        this.listener = listener;
    }

    /** Back to the whole screen, unzoomed (the view's size changed). */
    public void resetScale() {
        scale = MIN_SCALE;
        translationX = 0;
        translationY = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Fed before the switch so isInProgress below reflects this event.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            // Starts a drag from the touch point so the first move adds only its own distance.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging needs one finger, no pinch and a zoom above 1x; each move adds its
                // distance, so going from x 100 to 130 adds 30 to translationX.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1 && scale > MIN_SCALE) {
                    translationX += event.getX() - lastX;
                    translationY += event.getY() - lastY;
                    if (listener != null) {
                        listener.onMoveEvent(translationX, translationY, scale);
                    }
                }
                // Updated even when no drag was applied, so the finger's position after a pinch
                // ends is not added as one sudden jump.
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is shorter than 200 ms and only counts when unzoomed; zoomed touches are
                // treated as pans.
                if (event.getEventTime() - event.getDownTime() < 200 && scale == MIN_SCALE) {
                    performClick();
                }
                break;
            default:
                break;
        }
        // Always consumes the event so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
