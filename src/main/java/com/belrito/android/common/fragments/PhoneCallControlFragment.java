/*
 * Call control panel for a phone call: it inflates its own layout into the inherited
 * control_container and drives a PhoneCallControlGrid by button index. The mute methods use index
 * 0, hold 1, speaker or audio source 2, overflow 13 and the chat message count 18. update() reads
 * call state from the fragment arguments and sets selection, enabled state and icons on the grid.
 * One background call, if any, is shown as a clickable BackgroundCall view in
 * waiting_calls_layout, and a click on it forwards a swap event to the listener. Video and
 * voice-only switching are no-ops here.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.PhoneCallControlGrid;

import java.util.HashMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PhoneCallControlFragment extends CallControlBase implements View.OnClickListener {

	private TextView callClock;
	private ImageView call_quality;
	private PhoneCallControlGrid callControlGrid;
	/**
	 * Keyed by call id; updateBackgroundCall keeps at most one entry.
	 */
	private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<Integer, BackgroundCall>();
	/**
	 * Audio button state cached by updateAudioSourceUI so update() can reapply it; toggle and
	 * enabled start true.
	 */
	private int speakerIcon = R.drawable.call_btn_speaker;
	private boolean isSpeakerToggle = true;
	private boolean isSpeakerEnabled = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		// Whatever control_container held before is replaced by this freshly inflated layout.
		View controlView = getActivity().getLayoutInflater().inflate(R.layout.phone_call_control_fragment, null);
		control_container.removeAllViews();
		control_container.addView(controlView);
		callControlGrid = (PhoneCallControlGrid) v.findViewById(R.id.callControlGrid);
		callControlGrid.setOnClickListener(this);
		btn_swap_camera = (RelativeLayout) v.findViewById(R.id.btn_swap_camera);
		btn_swap_camera.setVisibility(hasMoreThanOneCamera ? View.VISIBLE : View.GONE);
		btn_swap_camera.setOnClickListener(this);
		callClock=(TextView) v.findViewById(R.id.call_clock);
		// The view is new, so the clock text and call quality last seen by the base class are
		// applied again.
		callClock.setText(lastKnownTime);
		call_quality=(ImageView) v.findViewById(R.id.call_quality);
		onCallQualityChanged(lastCallQuality);

		update();
	}

	@Override
	public void onDestroyView() {
		// Detaches the background call views from the layout so they can be added to a new layout
		// after recreation, since an Android view with a parent cannot be added again.
		LinearLayout mWaitingCallsLayout = (LinearLayout)getView().findViewById(R.id.waiting_calls_layout);
		mWaitingCallsLayout.removeAllViews();
		super.onDestroyView();
	}

	@Override
	protected void enableVideo(boolean enabled) {
		// Not available for a phone call
	}

	@Override
	protected void enableVoiceOnly(boolean enabled) {
		// Not available for a phone call
	}

	@Override
	protected void updateCallQuality(int imageResource, int visibility, String contentDescription) {

		// -1 keeps the current image and only changes visibility and description.
		if (imageResource != -1) {
			call_quality.setImageResource(imageResource);
		}
		call_quality.setVisibility(visibility);
		call_quality.setContentDescription(contentDescription);
	}

	@Override
	protected void updateCallClock() {
		// The clock can tick before onViewCreated has bound callClock.
		if (callClock != null) {
			callClock.setText(lastKnownTime);
		}
	}

	@Override
	protected void updateSwapCameraVisibility() {
		// Nothing to do
	}

	@Override
	public void updateMessageCount(int count) {
		callControlGrid.setButtonCount(18, count);
	}

	@Override
	public void update()
	{
		// Without arguments only the background call area is refreshed.
		Bundle bundle = getArguments();
		if(bundle!=null) {

			boolean isOnMute=bundle.getBoolean("isMuted");
			toggleMute(isOnMute);

			boolean isSpeakerOn=bundle.getBoolean("isSpeakerOn");
			boolean hasBluetooth = bundle.getBoolean("hasBluetooth");
			// Selected only with no Bluetooth device and speaker on; with hasBluetooth true and
			// isSpeakerOn true the button stays unselected.
			toggleSpeaker(!hasBluetooth && isSpeakerOn);

			boolean isBluetoothOn = bundle.getBoolean("isBluetooth");
			boolean hasTransferTalkFirst=bundle.getBoolean("hasTransferTalkFirst");
			boolean isTestCall=bundle.getBoolean("isTestCall");
			int messageCount = bundle.getInt("EXTRA_CHAT_MESSAGE_COUNT");

			// With Bluetooth, an active Bluetooth route wins, then speaker, then handset; without
			// Bluetooth the icon is always the speaker.
			if (hasBluetooth) {
				if (isBluetoothOn) {
					speakerIcon = R.drawable.call_btn_bluetooth;
				}
				else if (isSpeakerOn) {
					speakerIcon = R.drawable.call_btn_speaker;
				}
				else {
					speakerIcon = R.drawable.call_btn_handset;
				}
			}
			else {
				speakerIcon = R.drawable.call_btn_speaker;
			}

			callControlGrid.setButtonIcon(2, speakerIcon);
			// Toggle and enabled come from the cache, while the icon was just recomputed from the
			// arguments above.
			callControlGrid.setButtonToggle(2, isSpeakerToggle);
			callControlGrid.setButtonEnabled(2, isSpeakerEnabled);
			callControlGrid.setButtonCount(18, messageCount);
			callControlGrid.setTransferTalkFirst(hasTransferTalkFirst);

			boolean isOnHold=bundle.getBoolean("isOnHold");
			toggleHold(isOnHold);

			// Local hold disables mute, speaker and swap camera.
			enableMute(!isOnHold);
			enableSpeaker(!isOnHold);
			enableSwapCamera(!isOnHold);

			// For a test call hold stays disabled and transfer-talk-first is not changed here.
			if (!isTestCall) {
				boolean isHeld=bundle.getBoolean("isRemoteHold");

				enableHold(!isHeld);
				// Transfer-talk-first is enabled only when neither side holds the call.
				callControlGrid.enableTransferTalkFirst(!isOnHold && !isHeld);
			}
			else
			{
				enableHold(false);
			}

			// Listeners are attached after every button state above is set.
			callControlGrid.setKeyListenerForEachVisibleButton(this);

		}

		updateBackgroundCalls();
	}

	@Override
	public void rebuildGrid(){

	}

	@Override
	public void toggleHold(boolean toggleHold) {
		callControlGrid.setButtonSelected(1, toggleHold);
	}

	@Override
	public void enableHold(boolean enableHold) {
		callControlGrid.setButtonEnabled(1, enableHold);
	}

	@Override
	public void toggleMute(boolean toggleMute) {
		callControlGrid.setButtonSelected(0, toggleMute);
	}

	@Override
	public void enableMute(boolean enable) {
		callControlGrid.setButtonEnabled(0, enable);
	}

	@Override
	public void toggleSpeaker(boolean toggleSpeaker) {
		callControlGrid.setButtonSelected(2, toggleSpeaker);
	}

	@Override
	public void enableSpeaker(boolean enable) {
		callControlGrid.setButtonEnabled(2, enable);
	}

	@Override
	public void enableOverflow(boolean enable) {
		// Overflow is enabled/disabled here
		callControlGrid.setButtonEnabled(13, enable);
	}

	@Override
	public void enableSwapCamera(boolean enable) {
		setButtonEnabled(btn_swap_camera, enable);
	}

	@Override
	public void enableCompleteTransfer(boolean enable) {
		callControlGrid.enableTransferTalkFirst(enable);
	}

	@Override
	public void updateAudioSourceUI(int buttonImageId, boolean toggleSpeaker, boolean enable, int buttonTitle, int buttonContentDescription)
	{
		// Cached so a later update() keeps this toggle and enabled state.
		speakerIcon = buttonImageId;
		isSpeakerToggle = toggleSpeaker;
		isSpeakerEnabled = enable;
		callControlGrid.setButtonIcon(2, buttonImageId);
		callControlGrid.setButtonTitleId(2, buttonTitle);
		callControlGrid.setButtonDescription(2, buttonContentDescription);
		callControlGrid.setButtonToggle(2, toggleSpeaker);
		callControlGrid.setButtonEnabled(2, enable);
	}

	/**
	 * Rebuilds the layout from the map each time; it is made visible only when there is at least
	 * one entry.
	 */
	private void updateBackgroundCalls() {
		if (getView() != null) {
			LinearLayout mWaitingCallsLayout = (LinearLayout)getView().findViewById(R.id.waiting_calls_layout);
			mWaitingCallsLayout.removeAllViews();
			for(int call_id:backgroundCallsHashMap.keySet()) {
				BackgroundCall bc=backgroundCallsHashMap.get(call_id);
				LinearLayout l = (LinearLayout)getView().findViewById(R.id.waiting_calls_layout);
				l.addView(bc);
				l.setVisibility(View.VISIBLE);
			}
		}
	}

	public void updateBackgroundCall(Call call) {
		// Clearing first keeps a single background call; passing null removes it.
		backgroundCallsHashMap.clear();
		if (call != null)
			backgroundCallsHashMap.put(call.getId(), createBackgroundView(call));
		updateBackgroundCalls();
	}

	private BackgroundCall createBackgroundView(Call call) {

		BackgroundCall backgroundCall=new BackgroundCall(getActivity());
		backgroundCall.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber(),call.getInitials());
		// The view is tagged with the call id, and the swap listener receives this view.
		backgroundCall.setTag(call.getId());
		backgroundCall.setChatBean(ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getChatBeanForCall(call));
		backgroundCall.refreshAvatarView();
		backgroundCall.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// No listener means the click is ignored.
				if (mCallControlEventListener!=null) {
					mCallControlEventListener.onCallControlSwapEvent(v);
				}
			}

		});

		return backgroundCall;
	}

	@Override
	public void updateToolbar() {

	}

}
