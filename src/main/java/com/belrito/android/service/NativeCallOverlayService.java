/*
 * Shows a draggable floating panel over other apps while the service runs, and tapping it opens
 * the launcher activity. Each start command removes any panel already shown, inflates a new one
 * and adds it at the screen centre. A touch listener tells drags from taps: drags move the window,
 * and taps fall through to the click listener, which stops the service. Stopping runs onDestroy,
 * which removes the panel from the window manager.
 */
package com.belrito.android.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.utils.IntentUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class NativeCallOverlayService extends Service {
	private WindowManager windowManager;
	private RelativeLayout callControlPanel;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

		// A repeated start command would otherwise add a second overlay window and lose the handle
		// to the first, so the old panel is detached before a new one is made.
		if (callControlPanel != null) {
			windowManager.removeView(callControlPanel);
			callControlPanel = null;
		}

		// get handles to the LayoutInflater 
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// The root is null, so the window size and placement come from the params built below.
		callControlPanel = (RelativeLayout) layoutInflater.inflate(R.layout.native_call_overlay, null);
		
		// set the layout parameters of the window
		final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

		// Gravity of the overlay is centre
		params.gravity = Gravity.CENTER;
		// Add the views to the window
		windowManager.addView(callControlPanel, params);
		
		callControlPanel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = IntentUtils.createSingleTopActivityIntent(NativeCallOverlayService.this, LauncherActivity.class);
				ClientCommonApplication.getInstance().startActivity(intent);
				// Stopping the service leads to onDestroy, which removes the overlay after the
				// activity is launched.
				stopSelf();			}
		});
		callControlPanel.setOnTouchListener(new OnTouchListener() {

			private int initialX, initialY, finalTouchX, finalTouchY;

			private float initialTouchX, initialTouchY;

			private long touchStartTime = 0, touchEndTime = 0;

			private int maxClickOffset = ViewConfiguration.getTouchSlop();

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the whole gesture, so the click listener only runs
				// through the performClick call on a short tap.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					initialX = params.x;
					initialY = params.y;
					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();
					touchStartTime = System.currentTimeMillis();
					return true;

				case MotionEvent.ACTION_UP:
					touchEndTime = System.currentTimeMillis();

					// A tap must end within the tap timeout and move no more than the touch slop
					// on each axis; anything longer or farther is treated as a drag.
					if (touchEndTime - touchStartTime <= ViewConfiguration.getTapTimeout() &&
							Math.abs(event.getRawX() - initialTouchX) <= maxClickOffset &&
							Math.abs(event.getRawY() - initialTouchY) <= maxClickOffset) {
						v.performClick();
					}
					return true;

				case MotionEvent.ACTION_MOVE:
					// The new offset is the offset at touch-down plus the finger's travel: x 0 at
					// down, with a raw x of 100 moving to 130, gives params.x 30 from the centre.
					finalTouchX = initialX + (int) (event.getRawX() - initialTouchX);
					params.x = finalTouchX;
					finalTouchY = initialY + (int) (event.getRawY() - initialTouchY);
					params.y = finalTouchY;
					windowManager.updateViewLayout(callControlPanel, params);
					return true;
				}
				return false;
			}
		});
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The null check avoids calling removeView when no panel was ever added.
		if (callControlPanel != null) {
			windowManager.removeView(callControlPanel);
			callControlPanel = null;
		}
	}
}
