/*
 * Builds the in-call overflow menu from the current call and shows it as a small, undimmed popup
 * anchored to the right edge. onCreateView reads the top or bottom anchor and the vertical offset
 * from the arguments and finds the list. onViewCreated asks CallFunctionManager for the visible
 * overflow functions and turns each command code into a labelled DialogListItem, whose enabled
 * state follows the call's hold, acceptance, test-call and other flags. It then appends call park,
 * transfer-to-mobile and debug WebRTC entries. onResume and configuration changes size the list
 * and position the window, and item clicks and dismissal are reported to the
 * CallFunctionEventListener.
 */
package com.belrito.android.common.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.LicenseManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment to display the overflow menu in a dialog. 
 */
public class CallOverflowFragment extends DialogFragment {

	/**
	 * Argument constant to indicate if the popup should be at the top of the menu or the bottom.</br>
	 * Type - boolean
	 */
	public static final String    LOC_TOP                  = "LOC_TOP";
	
	/**
	 * Argument constant to indicate the y position to show the popup menu preferably.</br>
	 * Type - int
	 */
	public static final String    LOC_OFFSET               = "LOC_OFFSET";
	/**
	 * Placement read from the arguments: isTop picks top or bottom gravity, and offset becomes the
	 * window's y, measured from that edge.
	 */
	private boolean				  isTop;
	private int					  offset;
	/**
	 * Selects the voice function set on tablets for non-video calls. It is saved in
	 * onSaveInstanceState and restored in onCreate, because recreation goes through the
	 * no-argument constructor.
	 */
	private boolean				  showVoiceControls;
      
	/**
	 * The call function listener.
	 */
	private CallFunctionEventListener    				mCallFunctionEventListener = null;

	/**
	 * Constructor to set the {@link #showVoiceControls} argument.
	 *
	 * @param bool	to indicate whether the voice controls should be shown or not.
	 */
	public CallOverflowFragment(boolean bool) {
		this.showVoiceControls = bool;
	}

	/**
	 * Default constructor used when the fragment is re-instantiated.
	 */
	public CallOverflowFragment() {
	}

	private static final String   STATE_SHOW_VOICE_CONTROLS = "STATE_SHOW_VOICE_CONTROLS";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_SHOW_VOICE_CONTROLS, showVoiceControls);
	}
	
	@Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Restores the saved flag, keeping the constructor value if the key is absent.
      if (savedInstanceState != null) {
         showVoiceControls = savedInstanceState.getBoolean(STATE_SHOW_VOICE_CONTROLS, showVoiceControls);
      }
      // Applies the frameless popup style in onCreate, before the dialog is built.
      setStyle(STYLE_NO_FRAME, R.style.Panel_PopupMenu_Dark);
   }
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	   // The no-title feature has to be requested before the dialog's content is installed, which
	   // is why it happens here.
	   getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	   getDialog().setCanceledOnTouchOutside(true);
	   
	   Bundle bundle = getArguments();
      if (bundle != null) {
         // Without arguments isTop and offset keep their defaults of false and 0, so the popup
         // sits at the bottom right with no offset.
         isTop = bundle.getBoolean(LOC_TOP, false);
         offset = bundle.getInt(LOC_OFFSET);
      }
	   // The list is kept in a field because setDialogPosition measures it later.
	   View view = inflater.inflate(R.layout.menu_popup_dialog, container);
	   listView = (ListView) view.findViewById(android.R.id.list);
	   return view;
	}
	
	
	ListView listView;
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
      // With no current call no adapter is set, and setListViewHeightBasedOnItems then leaves the
      // list height unchanged.
      CallControllerBusinessLogic ccbl = ClientCommonApplication.getInstance()
              .getCallControllerBusinessLogic();

      List<DialogListItem> menuItems = new ArrayList<DialogListItem>();
      Call call = ccbl.getCurrentCall();
      if (call != null) {

         boolean isVideo  = call.isVideo();
         boolean isTestCall = call.isTestCall();

         // On tablets the voice set is used only for non-video calls with showVoiceControls set,
         // and the call-control set otherwise. Phones choose the voice or video set purely by
         // whether the call is video. The menu follows the key order of whichever map is returned.
         Map<Integer, Integer> functions = new TreeMap<Integer, Integer>();
         if (ClientCommonApplication.getInstance().isTablet()) {
             if (!call.isVideo() && showVoiceControls) {
                 functions = CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions();
             } else {
                 functions = CallFunctionManager.getInstance().getVisibleCallControlOverflowFunctions();
             }
         } else {
             if (!call.isVideo()) {
                 functions = CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions();
             } else {
                 functions = CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions();
             }
         }

         for (Integer index : functions.keySet()) {

            // The default enabled state is recomputed for each item: accepted and not locally on
            // hold. Mute, speaker, keypad and add participant use it unchanged. Hold, add video
            // and voice-only narrow it with &&. The remaining cases replace it, so they ignore
            // hold.
            boolean enabled = !call.isOnHold() && call.isAccepted();
            int name = -1;
            int id = -1;

            Integer command = functions.get(index);
            // Each command code picks a label and a video- or audio-specific view id, depending on
            // whether the call is video.
            switch (command) {
               case 0:
                  name = R.string.btn_call_mute_value;
                  if (isVideo) {
                      id = R.id.video_call_control_mute;
                  } else {
                      id = R.id.audio_call_control_mute;
                  }
                  break;
               case 1:
                  name = R.string.btn_call_hold_value;
                  enabled = enabled && !isTestCall;
                  if (isVideo) {
                      id = R.id.video_call_control_hold;
                  } else {
                      id = R.id.audio_call_control_hold;
                  }
                  break;
               case 2:
                  name = R.string.btn_call_speaker_value;
                  if (isVideo) {
                      id = R.id.video_call_control_speaker;
                  } else {
                      id = R.id.audio_call_control_speaker;
                  }
                  break;
               case 3:
                  name = R.string.btn_call_add_video;
                  // Test calls may add video only when the configuration enables adding and
                  // removing video for test calls.
                  if (isTestCall) {
                     enabled = enabled && ClientCommonApplication.getInstance()
                           .getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
                  } else {
                      String myRoomNumber = MockMSRPChatManager.getInstance().getMyRoomInfoData().getConferenceNumber();
                      if (call.isOutgoing() && call.getOriginalDialedNumber().equals(myRoomNumber)) {
                          // outgoing call to your "own room" - require additional UVS license
                          enabled = enabled && LicenseManager.getInstance().isUvsVideoLicensed();
                      }
                  }
                  if (isVideo) {
                      id = R.id.video_call_control_addvideo;
                  } else {
                      id = R.id.audio_call_control_addvideo;
                  }
                  break;
               case 4:
                  name = R.string.btn_call_keypad_value;
                  if (isVideo) {
                      id = R.id.video_call_control_dialpad;
                  } else {
                      id = R.id.audio_call_control_dialpad;
                  }
                  break;
               case 5:
                  // The new-call entry is dropped for a talk-first transfer or when background
                  // calls exist; continue skips the add at the bottom of the loop.
                  if (call.isTransferTalkFirst() || ccbl.hasBackgroundCalls()) {
                     continue;
                  }

                  name = R.string.new_call;
                  enabled = call.isAccepted() && !isTestCall;
                  if (isVideo) {
                      id = R.id.video_call_control_newcall;
                  } else {
                      id = R.id.audio_call_control_newcall;
                  }
                  break;
               case 6:
                  // Swap appears only when a background call exists, the reverse of the new-call
                  // rule, so at most one of the two entries is shown.
                  if (!ccbl.hasBackgroundCalls()) {
                       continue;
                   }

                   name = R.string.btn_call_swap_value;
                   enabled = call.isAccepted() && !isTestCall && !call.isFAC();
                   if (isVideo) {
                       id = R.id.video_call_control_swapcall;
                   } else {
                       id = R.id.audio_call_control_swapcall;
                   }
                   break;
               case 7:
                  name = R.string.btn_call_merge_value;
                  // Merge, transfer and conference stay usable on a locally held call but not when
                  // the remote side holds it.
                  enabled = call.isAccepted() && !call.isRemoteHold();
                  if (isVideo) {
                      id = R.id.video_call_control_merge;
                  } else {
                      id = R.id.audio_call_control_merge;
                  }
                  break;
               case 8:
                  name = R.string.btn_call_add_participant;
                  if (isVideo) {
                      id = R.id.video_call_control_add_participant;
                  } else {
                      id = R.id.audio_call_control_add_participant;
                  }
                  break;
               case 9:
                  name = R.string.transfer;
                  enabled = call.isAccepted() && !call.isRemoteHold() && !isTestCall;
                  if (isVideo) {
                      id = R.id.video_call_control_transfer;
                  } else {
                      id = R.id.audio_call_control_transfer;
                  }
                  break;
               case 10:
                  name = R.string.conference;
                  enabled = call.isAccepted() && !call.isRemoteHold() && !isTestCall;
                  if (isVideo) {
                      id = R.id.video_call_control_conference;
                  } else {
                      id = R.id.audio_call_control_conference;
                  }
                  break;
               case 11:
                  name = R.string.btn_manage_conference_value;
                  enabled = call.isAccepted();
                  if (isVideo) {
                      id = R.id.video_call_control_participants;
                  } else {
                      id = R.id.audio_call_control_participants;
                  }
                  break;
               case 12:
                  name = R.string.video_menu_title_voiceonly;
                  if (isTestCall) {
                       enabled = enabled && ClientCommonApplication.getInstance()
                             .getUCConfiguration().isTestCallsAddRemoveVideoEnabled();
                  }
                  if (isVideo) {
                      id = R.id.video_call_control_voiceonly;
                  } else {
                      id = R.id.audio_call_control_voiceonly;
                  }
                  break;
            }
            // The command code is stored on the item so that the click listener can forward it
            // unchanged.
            menuItems.add(new DialogListItem(getString(name), command, enabled, id));
         }
         
         // Recomputed for the extra entries appended after the configured functions.
         boolean enabled = !call.isOnHold() && call.isAccepted();
         
         // Check if call park is enabled and has call park FACs
         boolean showCallParkOption = false;
         // Call park needs both the configuration switch and call park feature access codes. It is
         // disabled while background calls exist, for FAC calls and test calls, or when the call
         // is held or not yet accepted.
         if (ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled() && ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs()) {
            showCallParkOption = true;
         }
         if (showCallParkOption) {    
            menuItems.add(new DialogListItem(getString(R.string.btn_call_park_call_value), 15, !ccbl.hasBackgroundCalls() && !call.isFAC() && enabled && !isTestCall, isVideo ? R.id.video_call_control_park_call : R.id.audio_call_control_park_call));
         }

         // Transfer to mobile is not offered for conference calls; its enabled state follows hold
         // and acceptance and excludes test calls.
         if (ClientCommonApplication.getInstance().getUCConfiguration().isTransferToCircuitSwitchEnabled() && !call.isConference()) {
            boolean enabledCS = enabled && !isTestCall;
            menuItems.add(new DialogListItem(getString(R.string.text_transfer_to_mobile), 16, enabledCS, isVideo ? R.id.video_call_control_circuit_switch : R.id.audio_call_control_circuit_switch));
         }
         
         // Debug-only entry, always enabled, added when WebRTC is enabled and the application
         // reports itself debuggable.
         if (ClientCommonApplication.getInstance().getTPJniManager().WebRTCisEnabled() &&
            ClientCommonApplication.getInstance().isDebuggable()) {
            menuItems.add(new DialogListItem("WEB RTC Settings", 17, true, isVideo ? R.id.video_call_control_web_rtc_settings : R.id.audio_call_control_web_rtc_settings));
         }
         final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), menuItems, true);

         // With zero-height dividers, setListViewHeightBasedOnItems adds nothing for dividers.
         listView.setDividerHeight(0);
         listView.setAdapter(adapter);
         listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
               // The listener receives the item's command code, not its list position.
               int command = adapter.getItem(position).getCommand();
               if (mCallFunctionEventListener != null) {
                  mCallFunctionEventListener.onCallFunctionEvent(command);
               }
            }
         });
         adapter.notifyDataSetChanged();
      }
      super.onViewCreated(view, savedInstanceState);
   }
	
	@Override
	public void onResume() {
		super.onResume();
		// Sizing and positioning run in onResume, when the dialog window exists, and again on
		// configuration changes, because the landscape row cap and the pixel width depend on them.
		setDialogPosition();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setDialogPosition();
	}
	
	/**
	 * Sets the size and position of the dialog.
	 */
	private void setDialogPosition() {
		Dialog dialog = getDialog();
		if (dialog != null) {
			Window window = dialog.getWindow();

			// The list height is fixed before the window is sized, so the WRAP_CONTENT window
			// height covers the measured rows.
			setListViewHeightBasedOnItems(listView);
			
			WindowManager.LayoutParams params = window.getAttributes();
			// A dim amount of 0 leaves the content behind the popup undimmed; the width is fixed
			// at 250 dp converted to pixels.
			params.dimAmount = 0.0f;
			window.getDecorView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                              View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			params.width = ContextUtils.translateDIPToPixels(getActivity(), 250.0);
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			// Gravity decides which edge params.y is measured from: with TOP the offset counts
			// down from the top, with BOTTOM up from the bottom.
			if (isTop) {
			   window.setGravity(Gravity.TOP | Gravity.RIGHT);
			} else {
			   window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			}
			params.y = offset;
			window.setAttributes(params);
		}
    }
	
	/**
    * Sets a fixed height for the given {@link ListView}.
    * 
    * @param listView the list to resize.
    * @return true if successful.
    */
   private boolean setListViewHeightBasedOnItems(ListView listView) {

       boolean result = false;
       int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

       ListAdapter listAdapter = listView.getAdapter();
       if (listAdapter != null) {
           int numberOfItems = listAdapter.getCount();
           // On phones in landscape the height is capped at five rows; with eight items only five
           // rows' worth of height is set and the list scrolls to the rest.
           if (!ClientCommonApplication.getInstance().isTablet() && getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	   int max = 5;
        	   if (numberOfItems > max) numberOfItems = max;
           }
           // Get total height of all items.
           int totalItemsHeight = 0;
           for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
               // Each row is built fresh with no recycled view and measured without size limits,
               // so its natural height is added to the total.
               View item = listAdapter.getView(itemPos, null, listView);
               item.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
               item.measure(unspecified, unspecified);
               totalItemsHeight += item.getMeasuredHeight();
           }

           // Get total height of all item dividers.
           int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);

           // Set list height.
           ViewGroup.LayoutParams params = listView.getLayoutParams();
           params.height = totalItemsHeight + totalDividersHeight;
           listView.setLayoutParams(params);
           listView.requestLayout();
           result = true;
       }
       return result;
   }
   
   
   /**
    * The listener is not kept across recreation; a recreated fragment reports nothing until this
    * is called again.
    */
   public void setCallFunctionListener(CallFunctionEventListener listener) {
      mCallFunctionEventListener = listener;
   }
   
   @Override
   public void onDismiss(DialogInterface dialog) {
      super.onDismiss(dialog);
      // Dismissal is reported as command 100 through the same listener that receives item clicks.
      if (mCallFunctionEventListener != null) {
         mCallFunctionEventListener.onCallFunctionEvent(100);
      }
   }   
 }
