/*
 * Drives the tablet in-call controls. onViewCreated swaps the tablet layout into
 * control_container, wires the grid, transfer-complete and swap-camera buttons to this listener,
 * restores clock and quality from the base class's last known values, then calls update. update
 * reads call state from the fragment arguments and maps it onto grid buttons by fixed index: 0
 * mute, 1 hold, 2 speaker or audio source, 3 video, 12 voice-only, 13 overflow. The audio source
 * state given to updateAudioSourceUI is kept in fields so later update calls reapply it; grid
 * calls need callControlGrid, which exists only after onViewCreated.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.view.TabletCallControlGrid;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TabletCallControlFragment 
	extends CallControlBase
	implements View.OnClickListener
{
	private TabletCallControlGrid callControlGrid;
	private Button btn_transfer_complete;
	private TextView callClock;
	private ImageView call_quality;
	/**
	 * Audio button state cached across update calls; until updateAudioSourceUI runs it defaults to
	 * the speaker icon, toggle on and enabled.
	 */
	private int speakerIcon = R.drawable.call_btn_speaker;
	private boolean isSpeakerToggle = true;
	private boolean isSpeakerEnabled = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// The inflated tablet content replaces whatever control_container held; the lookups below
		// then search the fragment view, which now contains it.
		View content = getActivity().getLayoutInflater().inflate(R.layout.tablet_call_control_fragment, null, false);
		control_container.removeAllViews();
		control_container.addView(content);
		
		callControlGrid = (TabletCallControlGrid) view.findViewById(R.id.callControlGrid);
		callControlGrid.setOnClickListener(this);

        btn_transfer_complete = (Button) view.findViewById(R.id.btn_transfer_complete);
        btn_transfer_complete.setTag(9);
        btn_transfer_complete.setOnClickListener(this);

        btn_swap_camera = (RelativeLayout) view.findViewById(R.id.btn_swap_camera);
        // Hidden here with GONE, whereas updateSwapCameraVisibility later hides it with INVISIBLE,
        // which keeps its space.
        btn_swap_camera.setVisibility(hasMoreThanOneCamera && isSwapCameraShown ? View.VISIBLE : View.GONE);
        btn_swap_camera.setOnClickListener(this);

		callClock = (TextView) view.findViewById(R.id.call_clock);
		callClock.setText(lastKnownTime);
		call_quality = (ImageView) view.findViewById(R.id.call_quality);
		onCallQualityChanged(lastCallQuality);
		
		update();
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.fragments.CallControlBase#rebuildGrid()
	 */
	@Override
	public void rebuildGrid()
	{
		// Runs on the UI thread only while attached, and skips the rebuild when the grid has not
		// been created yet.
		runOnUiThreadIfAttached(new Runnable()
		{
			@Override
			public void run()
			{
				if (callControlGrid != null)
					callControlGrid.rebuild();
			}
		});
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.fragments.CallControlBase#update()
	 */
	@Override
	public void update()
	{
		// Without arguments nothing changes; any missing key reads as false.
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			boolean isMuted = bundle.getBoolean("isMuted");
			toggleMute(isMuted);
			boolean isSpeakerOn = bundle.getBoolean("isSpeakerOn");
			boolean hasBluetooth = bundle.getBoolean("hasBluetooth");
			// The speaker shows as selected only when no Bluetooth device is present and the
			// speaker is on.
			toggleSpeaker(!hasBluetooth && isSpeakerOn);
			boolean isBluetooth = bundle.getBoolean("isBluetooth");
			boolean hasTransferTalkFirst = bundle.getBoolean("hasTransferTalkFirst");
			boolean isTestCall = bundle.getBoolean("isTestCall");
			// Example: Bluetooth present, not routed to it, speaker on gives the speaker icon;
			// with no Bluetooth the speaker icon is always used.
			if (hasBluetooth)
			{
				if (isBluetooth)
					speakerIcon = R.drawable.call_btn_bluetooth;
				else if (isSpeakerOn)
					speakerIcon = R.drawable.call_btn_speaker;
				else
					speakerIcon = R.drawable.call_btn_handset;
			}
			else
				speakerIcon = R.drawable.call_btn_speaker;
			// button 2 is the speaker / audio source button
			callControlGrid.setButtonIcon(2, speakerIcon);
			// Reapplies the cached values, though enableSpeaker further down overrides the enabled
			// state with the hold state.
			callControlGrid.setButtonToggle(2, isSpeakerToggle);
			callControlGrid.setButtonEnabled(2, isSpeakerEnabled);
			setTransferTalkFirst(hasTransferTalkFirst);
			boolean isOnHold = bundle.getBoolean("isOnHold");
			boolean canAddVideo = bundle.getBoolean("EXTRA_CAN_ADD_VIDEO");
			// While on hold, mute, speaker, video, voice-only and swap camera are all disabled;
			// video also needs EXTRA_CAN_ADD_VIDEO.
			toggleHold(isOnHold);
			enableMute(!isOnHold);
			enableSpeaker(!isOnHold);
			enableVideo(!isOnHold && canAddVideo);
			enableVoiceOnly(!isOnHold);
            enableSwapCamera(!isOnHold);
            // Test calls always have hold disabled and leave the transfer button's enabled state
            // untouched.
            if (!isTestCall)
			{
				boolean isRemoteHold = bundle.getBoolean("isRemoteHold");
				enableHold(!isRemoteHold);
				// Transfer-complete is enabled only when neither this side nor the remote side
				// holds the call.
				enableTransferTalkFirst(!(isOnHold || isRemoteHold));
			}
			else
				enableHold(false);

            callControlGrid.setKeyListenerForEachVisibleButton(this);
		}
	}

    @Override
	public void toggleHold(boolean isOnHold)
	{
        callControlGrid.setButtonSelected(1, isOnHold);
	}
	
	@Override
	public void enableHold(boolean isEnabled)
	{
        callControlGrid.setButtonEnabled(1, isEnabled);
	}

    @Override
	public void toggleMute(boolean isMuted)
	{
        callControlGrid.setButtonSelected(0, isMuted);
	}

    @Override
	public void enableMute(boolean isEnabled)
	{
        callControlGrid.setButtonEnabled(0, isEnabled);
	}
	
	@Override
	public void toggleSpeaker(boolean isSpeakerOn)
	{
        callControlGrid.setButtonSelected(2, isSpeakerOn);
	}
	
	@Override
	public void enableSpeaker(boolean isEnabled)
	{
        callControlGrid.setButtonEnabled(2, isEnabled);
	}

    @Override
    @SuppressWarnings("static-access")
    protected void enableVideo(boolean isEnabled)
    {
        // For test calls, the button is also gated by the configuration flag for adding and
        // removing video.
        boolean isTestCall = getArguments().getBoolean("isTestCall");
        if (isTestCall)
            isEnabled = isEnabled && ClientCommonApplication.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled();

        callControlGrid.setButtonEnabled(3, isEnabled);
    }
    
    @Override
    @SuppressWarnings("static-access")
    protected void enableVoiceOnly(boolean isEnabled)
    {
        boolean isTestCall = getArguments().getBoolean("isTestCall");
        if (isTestCall)
            isEnabled = isEnabled && ClientCommonApplication.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled();

        callControlGrid.setButtonEnabled(12, isEnabled);
    }

    @Override
    public void enableOverflow(boolean isEnabled)
    {
        callControlGrid.setButtonEnabled(13, isEnabled);
    }
    
    @Override
    public void enableSwapCamera(boolean isEnabled)
    {
    	// Swap camera is outside the grid, so it goes through the base class's setButtonEnabled.
    	setButtonEnabled(btn_swap_camera, isEnabled);
    }

    /* (non-Javadoc)
     * @see com.belrito.android.common.fragments.CallControlBase#enableCompleteTransfer(boolean)
     */
    @Override
    public void enableCompleteTransfer(boolean isEnabled)
    {
        enableTransferTalkFirst(isEnabled);
    }

    /* (non-Javadoc)
     * @see com.belrito.android.common.fragments.CallControlBase#updateCallQuality(int, int, java.lang.String)
     */
    @Override
    protected void updateCallQuality(int resid, int visibility, String contentDescription)
    {
        // A resid of -1 keeps the current image and updates only visibility and description.
        if (resid != -1)
            call_quality.setImageResource(resid);
        call_quality.setVisibility(visibility);
        call_quality.setContentDescription(contentDescription);
    }

    /* (non-Javadoc)
     * @see com.belrito.android.common.fragments.CallControlBase#updateCallClock()
     */
    @Override
    protected void updateCallClock()
    {
        // Null until onViewCreated, so clock ticks arriving earlier are skipped; onViewCreated
        // shows lastKnownTime.
        if (callClock != null)
            callClock.setText(lastKnownTime);
    }

    /* (non-Javadoc)
     * @see com.belrito.android.common.fragments.CallControlBase#updateMessageCount(int)
     */
    @Override
    public void updateMessageCount(int messageCount)
    {
    }

    /* (non-Javadoc)
     * @see com.belrito.android.common.fragments.CallControlBase#updateToolbar()
     */
    @Override
    public void updateToolbar()
    {
    }
    
	/**
	 * Icon, toggle and enabled are cached for update to reapply; title and description are set
	 * only here.
	 */
	@Override
	public void updateAudioSourceUI(int iconId, 
									boolean isButtonToggle, 
									boolean isButtonEnabled, 
									int buttonTitleId, 
									int descriptionId)
	{
		speakerIcon = iconId;
		isSpeakerToggle = isButtonToggle;
		isSpeakerEnabled = isButtonEnabled;
		callControlGrid.setButtonIcon(2, iconId);
		callControlGrid.setButtonTitleId(2, buttonTitleId);
		callControlGrid.setButtonDescription(2, descriptionId);
		callControlGrid.setButtonToggle(2, isButtonToggle);
		callControlGrid.setButtonEnabled(2, isButtonEnabled);
	}
	   
    @Override
    protected void updateSwapCameraVisibility()
    {
    	boolean show = hasMoreThanOneCamera && isSwapCameraShown;
    	if (btn_swap_camera != null)
    		btn_swap_camera.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
    
    public void setTransferTalkFirst(boolean hasTransferTalkFirst)
	{
		btn_transfer_complete.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
	}
	
	public void enableTransferTalkFirst(boolean enable)
	{
		btn_transfer_complete.setEnabled(enable);
	}
}
