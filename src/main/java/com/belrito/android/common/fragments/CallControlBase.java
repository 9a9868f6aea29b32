/*
 * Base fragment for the in-call control overlay. It inflates the shared layout, reads the camera
 * and call-security flags from its arguments, and routes clicks and keys to two listeners. A
 * Handler-based hide timer posts a close request to the OnCallControlEventListener four seconds
 * after it starts, but only when the hide timer is on and no spoken-feedback accessibility service
 * is enabled. Button clicks, key presses and detaching restart or cancel that timer. Subclasses
 * own the actual buttons and implement the abstract enable, toggle and update methods. The quality
 * and clock setters cache their value before asking the subclass to redraw.
 */
package com.belrito.android.common.fragments;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.RelativeLayout;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.view.CallControlGridButton;
import com.belrito.android.utils.Log;

import java.util.List;

import org.belrito.android.R;

/**
 * A fragment to show calling overlay controls.
 */
public abstract class CallControlBase extends BaseFragment implements View.OnClickListener,
      View.OnKeyListener {

   /**
    * Request codes passed to onCallControlEvent: CLOSE is sent by Back or Escape and by the hide
    * timer, SWAP_CAMERA by the swap-camera button.
    */
   public static final int ACTIVITY_REQUESTCODE_CLOSE       = 0;
   public static final int ACTIVITY_REQUESTCODE_SWAP_CAMERA = 1;

   private static final String TAG                      = Log.getTagUI(CallControlBase.class);

   /**
    * Argument and extra keys; within this class only EXTRA_HAS_MORE_THAN_ONE_CAMERA and
    * EXTRA_HAS_CALL_SECURITY are read, both in onViewCreated.
    */
   public static final String  EXTRA_SPEAKER            = "isSpeakerOn";
   public static final String  EXTRA_MUTE               = "isMuted";
   public static final String  EXTRA_HOLD               = "isOnHold";
   public static final String  EXTRA_REMOTE_HOLD        = "isRemoteHold";
   public static final String  EXTRA_IS_BLUETOOTH       = "isBluetooth";
   public static final String  EXTRA_HAS_BLUETOOTH      = "hasBluetooth";
   public static final String  EXTRA_TEST_CALL          = "isTestCall";

   public static final String  EXTRA_TALK_FIRST         = "hasTransferTalkFirst";
   public static final String  EXTRA_HAS_CALL_SECURITY  = "EXTRA_HAS_CALL_SECURITY";
   public static final String  EXTRA_CAN_ADD_VIDEO      = "EXTRA_CAN_ADD_VIDEO";
   public static final String  EXTRA_HAS_MORE_THAN_ONE_CAMERA = "EXTRA_HAS_MORE_THAN_ONE_CAMERA";
   public static final String  EXTRA_CHAT_MESSAGE_COUNT = "EXTRA_CHAT_MESSAGE_COUNT";

   /**
    * The call control event listener.
    */
   protected OnCallControlEventListener   mCallControlEventListener;
   /**
    * Receives the command codes of grid buttons and Integer-tagged views from onClick; while it is
    * null, those clicks only affect the hide timer.
    */
   private CallFunctionEventListener      mCallFunctionEventListener;

   /**
    * Read from the arguments in onViewCreated; it decides whether the security spacer is visible
    * or gone.
    */
   private boolean                        hasCallSecurity;
   /**
    * Combined with the requested state in setShowSwapCamera, so the swap button can be marked
    * shown only on devices with more than one camera.
    */
   protected boolean                      hasMoreThanOneCamera;

   /**
    * Indicates if the hide timer has been enabled.
    */
   protected boolean                      hasHideTimer;

   /**
    * Last known time.
    */
   protected String lastKnownTime                   = null;

   /**
    * Last known call quality value.
    */
   protected int lastCallQuality                    = -1;

   /**
    * Container of the call control layout.
    */
   protected RelativeLayout               control_container;

   /**
    * Assigned in onViewCreated, so updateSecuritySpacerVisibility must only be called once the
    * view has been created.
    */
   private View                           securitySpacer;

   /**
    * Assigned by subclasses; onClick compares the clicked view against it by identity to recognise
    * a swap-camera click.
    */
   protected RelativeLayout               btn_swap_camera;

   /**
    * Result of setShowSwapCamera, which subclasses read in updateSwapCameraVisibility.
    */
   protected boolean                      isSwapCameraShown;

   /**
    * An interface for the call control event listener.</br>
    */
   public static interface OnCallControlEventListener {
      /**
       * When a user clicks on a button within the call control.
       *
       * @param command
       *           the command which was executed.
       */
      void onCallControlEvent(int command);

      /**
       * When a user clicks on the swap camera button.
       */
      void onCallControlSwapEvent(View v);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      return inflater.inflate(R.layout.call_control_fragment, container, false);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);

      // Without arguments both flags fall back to false, so the spacer is hidden and swap camera
      // can never be marked shown.
      Bundle bundle = getArguments();
      if (bundle != null) {
         hasMoreThanOneCamera = this.getArguments().getBoolean(EXTRA_HAS_MORE_THAN_ONE_CAMERA);
         hasCallSecurity = this.getArguments().getBoolean(EXTRA_HAS_CALL_SECURITY);
      } else {
         hasMoreThanOneCamera = false;
         hasCallSecurity = false;

      }

      // Security spacer layout
      securitySpacer = view.findViewById(R.id.securitySpacer);
      // Must run after securitySpacer is looked up, because the method dereferences it.
      updateSecuritySpacerVisibility();

      // Call control buttons layout holder
      control_container = (RelativeLayout) view
            .findViewById(R.id.control_container);


      // Starts the auto-hide countdown as soon as the overlay appears; it posts only if
      // hasHideTimer is already true and no spoken-feedback service is enabled.
      startHideTimer();
      // Registers this fragment on the root view so Back and Escape reach onKey.
      view.setOnKeyListener(this);
   }

   public void updateSecuritySpacerVisibility() {
       securitySpacer.setVisibility(hasCallSecurity == true ? View.VISIBLE : View.GONE);
   }

   @Override
   public void onDetach() {
      // Cancels a pending hide so that no close request is delivered after the fragment has left
      // its activity.
      stopHideTimer();
      super.onDetach();
   }

   @Override
   public void onClick(View v) {
      // This identity check comes before the grid-button and tag branches. Restarting the timer
      // keeps the overlay up for another four seconds after each swap.
      if (v == btn_swap_camera) {
         startHideTimer();
         if (mCallControlEventListener != null) {
            mCallControlEventListener.onCallControlEvent(ACTIVITY_REQUESTCODE_SWAP_CAMERA);
         }

      } else if (v instanceof CallControlGridButton) {
         int command = ((CallControlGridButton) v).getFunction();

         // Codes 0 and 1 restart the countdown. Codes 2 and 13 cancel it, so the overlay stays
         // until something restarts the timer. Other codes leave the timer alone, and every code
         // is then forwarded unchanged.
         switch (command) {
            case 0:
            case 1:
               startHideTimer();
               break;

            case 2:
            case 13:
               stopHideTimer();
               break;
         }

         if (mCallFunctionEventListener != null) {
            mCallFunctionEventListener.onCallFunctionEvent(command);
         }
      } else {
         // Other views carry their command as an Integer tag; views with no tag or a tag of
         // another type are ignored completely. Tag 14 also cancels the timer before it is
         // forwarded.
         Object command = v.getTag();
         if (command != null && command instanceof Integer) {
            int f = (Integer) command;
            if (f == 14) {
                stopHideTimer();
            }

            if (mCallFunctionEventListener != null) {
                mCallFunctionEventListener.onCallFunctionEvent(f);
            }
         }
      }
   }

   @Override
   public boolean onKey(View v, int keyCode, KeyEvent event) {
      // Every key event cancels the hide timer first, so pressing keys keeps the overlay open.
      // Only the release of Back or Escape is consumed and turned into a close request; everything
      // else returns false so the view system keeps handling it.
      boolean handled = true;
      stopHideTimer();
      if (event.getAction() == KeyEvent.ACTION_UP
            && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
         if (mCallControlEventListener != null) {
            mCallControlEventListener.onCallControlEvent(ACTIVITY_REQUESTCODE_CLOSE);
         }
      } else {
         handled = false;
      }
      return handled;
   }

   protected abstract void enableMute(boolean enable);

   protected abstract void toggleMute(boolean enable);

   protected abstract void enableHold(boolean enable);

   protected abstract void toggleHold(boolean enable);

   protected abstract void enableSpeaker(boolean enable);

   protected abstract void enableSwapCamera(boolean enable);

   protected abstract void enableVideo(boolean enable);

   protected abstract void enableVoiceOnly(boolean enable);

   protected abstract void enableOverflow(boolean enable);

   public abstract void updateMessageCount(int totalMessageCount);

   protected abstract void enableCompleteTransfer(boolean enable);

   protected abstract void toggleSpeaker(boolean enable);

   protected abstract void updateAudioSourceUI(int selectedIndex, boolean hasBluetooth,
         boolean isSpeakerOn, int audioSrc, int totalMessageCount);

   protected abstract void updateCallClock();

   protected abstract void updateCallQuality(int resId, int visibility, String callquality);

   protected abstract void rebuildGrid();

   protected abstract void updateSwapCameraVisibility();

   /**
    * Updates the fragment.
    */
   protected abstract void update();

   /**
    * Quality 0, 1 or 2 selects a one-, two- or three-bar icon, makes it visible and appends a low,
    * medium or high word to the accessibility text. Any other value, including the initial -1,
    * passes resId -1 with GONE and the bare prefix. For example, 1 gives call_quality_2, VISIBLE,
    * and the prefix plus a space plus the medium word. The value is cached first so a subclass can
    * redraw it later.
    */
   public void onCallQualityChanged(int quality) {
      lastCallQuality = quality;
      int resId = -1;
      int visibility = View.GONE;
      String callquality = getString(R.string.accessibility_callquality);
      switch (quality) {
      case 0:
         resId = R.drawable.call_quality_1;
         visibility = View.VISIBLE;
         callquality += " " + getString(R.string.accessibility_callquality_low);
         break;
      case 1:
         resId = R.drawable.call_quality_2;
         visibility = View.VISIBLE;
         callquality += " " + getString(R.string.accessibility_callquality_med);
         break;
      case 2:
         resId = R.drawable.call_quality_3;
         visibility = View.VISIBLE;
         callquality += " " + getString(R.string.accessibility_callquality_hi);
         break;
      }

      updateCallQuality(resId, visibility, callquality);
   }

   /**
    * The time is cached before updateCallClock is called, so the subclass redraw reads the new
    * lastKnownTime.
    */
   public void setCallClockTime(String time) {
      lastKnownTime = time;
      updateCallClock();
   }

   /**
    * The Handler is created with the fragment and uses the Looper of the thread that creates it.
    * Sharing one Runnable lets stopHideTimer remove exactly this post.
    */
   private Handler  hideHandler   = new Handler();
   private Runnable hideRunnable  = new Runnable() {
                                     @Override
                                     public void run() {
                                        if (mCallControlEventListener != null) {
                                           mCallControlEventListener
                                                 .onCallControlEvent(ACTIVITY_REQUESTCODE_CLOSE);
                                        }
                                     }
                                  };

   /**
    * Show the call control for 4 seconds.
    */
   private void startHideTimer() {
      // Cancelling first makes repeated calls reset the four-second countdown instead of stacking
      // several close requests.
      stopHideTimer();

      final Activity context = getActivity();
      // Before the fragment is attached there is no Activity, so no timer is posted.
      if (context != null) {

         // Auto hide overlay if no accessibility is detected:
         AccessibilityManager manager = (AccessibilityManager) context
               .getSystemService(Context.ACCESSIBILITY_SERVICE);
         List<AccessibilityServiceInfo> accessibilityServices = manager
               .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN);
         // Auto-hide is skipped while any spoken-feedback accessibility service is enabled, so
         // screen-reader users are not timed out of the controls.
         if (hasHideTimer && accessibilityServices.isEmpty()) {
            hideHandler.postDelayed(hideRunnable, 4000);
         }
      }
   }

   /**
    * Removes all pending posts of {@link #hideRunnable}.
    */
   private void stopHideTimer() {
      hideHandler.removeCallbacks(hideRunnable);
   }

   /**
    * Setting the flag immediately restarts the timer; passing false still cancels any pending
    * hide, because startHideTimer removes it first.
    */
   public void setHasHideTimer(boolean hasHideTimer) {
      this.hasHideTimer = hasHideTimer;
      startHideTimer();
   }

   public void setShowSwapCamera(boolean showSwapCamera) {
      // Both the request and hasMoreThanOneCamera must be true; with a single camera the button
      // stays hidden whatever is requested.
      this.isSwapCameraShown = showSwapCamera && hasMoreThanOneCamera;
      updateSwapCameraVisibility();
   }

   /**
    * Convenience method for forcing buttons clickable to override button
    * activation
    */
   protected void setButtonEnabled(View v, boolean enabled) {
      // Besides setting the enabled and focusable state, this makes the fragment the click and key
      // listener of the view and the key listener of its direct children, so clicks reach onClick
      // and keys reach onKey. Only one level of children is touched; deeper descendants keep their
      // state.
      if (v != null) {
         v.setEnabled(enabled);
         v.setFocusable(enabled);
         v.setOnClickListener(this);
         v.setOnKeyListener(this);
         if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
               View child = vg.getChildAt(i);
               if (enabled != child.isEnabled()) {
                  child.setEnabled(enabled);
               }
               if (enabled != child.isFocusable()) {
                  child.setFocusable(enabled);
               }
               child.setOnKeyListener(this);
            }
         }
      }
   }

   /**
    * Sets the {@link OnCallControlEventListener}.
    *
    * @param listener
    *           the call control event listener to set.
    */
   public void setCallControlEventListener(OnCallControlEventListener listener) {
      mCallControlEventListener = listener;
   }


   /**
    * Sets the {@link CallFunctionEventListener}.
    *
    * @param listener
    *           the {@link CallFunctionEventListener} listener.
    */
   public void setCallFunctionEventListener(CallFunctionEventListener listener) {
      mCallFunctionEventListener = listener;
   }

   @Override
   protected View getFocusPool() {
      return null;
   }
}
