/*
 * Builds a single row of in-call control buttons from the function list supplied by
 * CallFunctionManager, next to a fixed end-call button and a transfer-complete button from the
 * inflated layout. The constructor inflates the layout and calls initView, which turns each listed
 * function code into a CallControlGridButton stored in visibleButtonsMap, then calls rebuild to
 * lay the buttons out in key order. Later calls find buttons either by function code through the
 * map or by view tag in the attached hierarchy. setOnClickListener decides whether the fixed
 * end-call button or the one rebuild placed in the row is shown.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.module.CallFunctionManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * PhoneCallControlGrid is designed for displaying CallControlGridButtons
 * in a single dynamic row.
 * 
 */
public class PhoneCallControlGrid extends LinearLayout {
    
    /**
     * Upper bound on views in the dynamic row, counting the end-call button that rebuild may
     * insert; NUM_OF_COLUMNS - 3 also fixes that insertion at index 2.
     */
    private static final int NUM_OF_COLUMNS = 5;
   
    private TreeMap<Integer, CallControlGridButton> availableButtonsMap = new TreeMap<Integer, CallControlGridButton>();
    /**
     * Keyed by the ordering key from CallFunctionManager, so the TreeMap's ascending key order is
     * the left-to-right order rebuild uses; each value carries its function code, which the setter
     * methods match against.
     */
    private TreeMap<Integer, CallControlGridButton> visibleButtonsMap = new TreeMap<Integer, CallControlGridButton>();
    
    private View spacer_left;
    private View spacer_right;
    private Button btn_transfer_complete;
    private ImageButton btn_endcall;
    
    /**
     * Used for resource lookups and for the Activity casts in rebuild, so this view must be
     * created with an Activity context or rebuild throws ClassCastException.
     */
    private Context context;
    
   
    public PhoneCallControlGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Inflation must come before initView, whose findViewById calls expect the spacers, both
		// fixed buttons and the dynamic_row container from this layout.
		LayoutInflater.from(context).inflate(R.layout.phone_call_control_grid, this, true);
		initView();
	}
	
    /**
     * Setup this grid with the necessary buttons.
     */
    private void initView() {
    	spacer_left = findViewById(R.id.spacer_left);
    	spacer_right = findViewById(R.id.spacer_right);
    	
   	 	btn_transfer_complete = (Button) findViewById(R.id.btn_transfer_complete);
   	 	// Tags are the function codes that findViewWithTag searches for; 9 is the transfer code,
   	 	// and 14 is the end-call tag that rebuild and setOnClickListener also use.
   	 	btn_transfer_complete.setTag(9);
		 
   	 	btn_endcall = (ImageButton) findViewById(R.id.btn_endcall);
   	 	btn_endcall.setTag(14);
   	 	btn_endcall.setContentDescription(context.getString(R.string.accessibility_endcall));
    	
       // Go through the listed available functions array and populate
        // the button map in the given order.
        TreeMap<Integer, Integer> availableButtons = CallFunctionManager.getInstance().getVisibleVideoFunctions();
        CallControlGridButton button = null;
        for (Integer key : availableButtons.keySet()) {
            // Each recognised code fills these in; -1 marks a resource that was not chosen, and a
            // description left at -1 is passed to the button unchanged.
            int iconId = -1;
            int resId = -1;
            boolean isToggle = false;
            int title = -1;
            int description = -1;
            Integer function = availableButtons.get(key);
            // The switch unboxes function, so a null value in the manager's map would throw
            // NullPointerException here.
            switch (function) {
                case 0:
                    iconId = R.drawable.call_btn_mute;
                    resId = R.id.video_call_control_mute;
                    isToggle = true;
                    title = R.string.btn_call_mute_value;
                    break;
                case 1:
                    iconId = R.drawable.call_btn_hold;
                    resId = R.id.video_call_control_hold;
                    title = R.string.btn_call_hold_value;
                    break;
                case 2:
    				// The audio button follows the current routing. With a Bluetooth device
    				// available it is an audio-source selector, not a toggle, and its icon and
    				// description show the active route, checked in the order Bluetooth, speaker,
    				// handset. Without a Bluetooth device it is a plain speaker toggle. Both cases
    				// use the same view id.
    				CallControllerBusinessLogic businessLogic = ClientCommonApplication
    						.getInstance().getCallControllerBusinessLogic();
    				if (businessLogic.isBluetoothDeviceAvailable()) {
    					title = R.string.btn_call_audio_source;
    					if (businessLogic.isAudioThroughBluetooth()) {
    						iconId = R.drawable.call_btn_bluetooth;
    						description = R.string.btn_call_bluetooth;
    					} else if (businessLogic.getSpeakerOn()) {
    						iconId = R.drawable.call_btn_speaker;
    						description = R.string.btn_call_speaker_value;
    					} else {
    						iconId = R.drawable.call_btn_handset;
    						description = R.string.btn_call_handset;
    					}
    				} else {
    					iconId = R.drawable.call_btn_speaker;
    					title = R.string.btn_call_speaker_value;
    					isToggle = true;
    				}
    				resId = R.id.video_call_control_speaker;
                    break;
                case 3:
                    iconId = R.drawable.call_btn_addvideo;
                    resId = R.id.video_call_control_addvideo;
                    title = R.string.btn_call_add_video;
                    break;
                case 4:
                    iconId = R.drawable.call_btn_dialpad;
                    resId = R.id.video_call_control_dialpad;
                    title = R.string.btn_call_keypad_value;
                    break;
                case 5:
                    iconId = R.drawable.call_btn_add;
                    resId = R.id.video_call_control_newcall;
                    title = R.string.new_call;
                    break;
                case 6:
                    iconId = R.drawable.call_btn_swapcall;
                    resId = R.id.video_call_control_swapcall;
                    title = R.string.btn_call_swap_value;
                    break;
                case 7:
                    iconId = R.drawable.call_btn_merge;
                    resId = R.id.video_call_control_merge;
                    title = R.string.btn_call_merge_value;
                    break;
                case 8:
                    iconId = R.drawable.call_btn_conference;
                    resId = R.id.video_call_control_add_participant;
                    title = R.string.btn_call_add_participant;
                    break;
                case 9:
                    iconId = R.drawable.call_btn_transfer;
                    resId = R.id.video_call_control_transfer;
                    title = R.string.transfer;
                    break;
                case 10:
                    iconId = R.drawable.call_btn_conference;
                    resId = R.id.video_call_control_conference;
                    title = R.string.conference;
                    break;
                case 11:
                    iconId = R.drawable.call_btn_participants;
                    resId = R.id.video_call_control_participants;
                    title = R.string.btn_manage_conference_value;
                    break;
                case 12:
                    iconId = R.drawable.call_btn_addvideo;
                    resId = R.id.video_call_control_voiceonly;
                    title = R.string.video_menu_title_voiceonly;
                    break;
                case 13:
                    iconId = R.drawable.incall_overflow;
                    resId = R.id.video_call_control_overflow;
                    isToggle = false;
                    title = R.string.accessibility_moreoptions;
                    break;
                case 18:
                    iconId = R.drawable.incall_chat;
                    resId = R.id.video_call_control_chat;
                    isToggle = false;
                    title = R.string.accessibility_chatlist;
                    break;
            }
            
            // A new button is created only when the code set an icon, and every case above sets
            // one.
            if (iconId != -1) {
                button = new CallControlGridButton(context, iconId, function, isToggle, title, description);
            }
            
            // The setters apply the chosen values again after construction; the tag set here is
            // the function code that setButtonEnabled and setButtonSelected search for.
            if (button != null) {
                button.setIcon(iconId);
                button.setToggle(isToggle);
                button.setFunction(function);
                button.setTag(function);
                button.setDescription(description);
                if (resId != -1) {
                    button.setId(resId);
                }
                // Need to make chat and overflow focusable so that they can 
                // be focused on using d-pad.
                if (function == 18 ||
                    function == 13)
                {
                    button.setFocusable(true);
                }
                // Stored under the manager's key, not the function code, so row order follows the
                // keys; for example, keys 1, 3, 7 mapping to mute, hold and dialpad put them left
                // to right in that order.
                visibleButtonsMap.put(key, button);
            }
      }

      // Lays out the collected buttons; only the buttons rebuild adds to the row become part of
      // this view's hierarchy.
      rebuild();
    }
          
    /**
     * Rebuild the dynamic row of buttons.
     */
    public void rebuild() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread through the Activity, immediately if already on it and
                // otherwise posted, so a caller on another thread sees the new row only later. The
                // row is cleared first so that repeated calls re-add the same buttons instead of
                // appending duplicates.
                LinearLayout dynamic_row = (LinearLayout) findViewById(R.id.dynamic_row);
                dynamic_row.removeAllViews();
                
                int buttonCount = 0;
                // One LayoutParams object is shared by all function buttons: full height, and
                // weight 2, which gives each button twice the width share of an inserted end-call
                // button at weight 1.
                LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                paramButton.weight = 2; // twice the weight of endcall
                
                for (int key : visibleButtonsMap.keySet()) {
                    // The end-call slot is checked at the start of an iteration, so it is inserted
                    // only when buttonCount is 2 and a button is still to be placed, which happens
                    // with three or four buttons. Trace with four buttons A B C D: A, B, end call,
                    // C, D, five views in all. With one or two buttons the loop ends before the
                    // count reaches 2 and no end call is added; with five or more this branch is
                    // skipped.
                    if (visibleButtonsMap.size() < PhoneCallControlGrid.NUM_OF_COLUMNS) {
                        // With fewer than five buttons, place an end call button as the third item of the row
                        if (buttonCount == PhoneCallControlGrid.NUM_OF_COLUMNS - 3) {
                            // This row end-call button is separate from btn_endcall in the layout;
                            // it carries the same tag 14 so that setOnClickListener can find it
                            // and hide the fixed one.
                            ImageButton endcall = new ImageButton(context);
                            int padding = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetSmall);
                            endcall.setPadding(padding, padding, padding, padding);
                            endcall.setBackgroundResource(R.drawable.button_endrejectcall_background);
                            // Sets a 70 dp floor, converted to pixels, on the end-call width
                            // regardless of its weight share.
                            endcall.setMinimumWidth(ContextUtils.translateDIPToPixels(context, 70.0));
                            endcall.setImageResource(R.drawable.incomingcall_reject);
                            endcall.setTag(14);
                            endcall.setContentDescription(context.getString(R.string.accessibility_endcall));
                            LinearLayout.LayoutParams paramEndcall = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            paramEndcall.weight = 1;
                            paramEndcall.gravity = Gravity.CENTER;
                            dynamic_row.addView(endcall, paramEndcall);
                            buttonCount++;
                        }
                    }
                    
                    CallControlGridButton button = visibleButtonsMap.get(key);
                    
                    int function = button.getFunction();
                    
                    // Sets the function code as the tag again on every rebuild so that tag lookups
                    // find this button.
                    button.setTag(function);
                    
                    // Caps the row at NUM_OF_COLUMNS views. Buttons past the cap stay in the map
                    // but are never added, so tag lookups cannot find them, while the map-based
                    // setters still update them.
                    if (buttonCount < PhoneCallControlGrid.NUM_OF_COLUMNS) {
                        dynamic_row.addView(button, paramButton);
                        buttonCount++;
                    }
                }
            }
        });
    }
    
    /**
     * Enable or disable a specific button denoted by the given function id.
     * @param function
     */
    public void setButtonEnabled(int function, boolean isEnabled) {
        // Searches this view and its children by tag, comparing the boxed code with equals, so it
        // reaches only buttons currently in the row; a function that is not found is ignored.
        // Disabling also clears focusability, which takes the button out of d-pad navigation.
        CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);
        if (button != null) {
            button.setEnabled(isEnabled);
            button.setFocusable(isEnabled);
        }
    }
    
    /**
     * Select or deselect a specific button denoted by the given function id.
     * @param function
     */
    public void setButtonSelected(int function, boolean isSelected) {
        // Uses the same tag lookup as setButtonEnabled, with the same limit to buttons placed in
        // the row.
        CallControlGridButton button = (CallControlGridButton) findViewWithTag(function);
        if (button != null) {
            button.setSelected(isSelected);
        }
    }
    
    /**
     * Set the icon of a specific button denoted by the given function.
     * 
     * @param function
     */
    public void setButtonIcon(int function, int iconId) {
        // Scans the map by function code rather than by tag, so it also reaches buttons that
        // rebuild left out of the row. Only the first match changes, and update makes it redraw
        // with the new icon.
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function == entry.getValue().getFunction()) {
                entry.getValue().setIcon(iconId);
                entry.getValue().update();
                break;
            }
        }
    }
    
    /**
     * Set the title of a specific button denoted by the given function.
     * @param function
     * @param buttonTitleId
     */
    public void setButtonTitleId(int function, int buttonTitleId) {
        // Same first-match scan as setButtonIcon, applying the title resource and then refreshing
        // the button.
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function == entry.getValue().getFunction()) {
                entry.getValue().setTitle(buttonTitleId);
                entry.getValue().update();
                break;
            }
        }
    }
    
    /**
     * Set the description of a specific button denoted by the given function.
     * @param function
     * @param descriptionId
     */
    public void setButtonDescription(int function, int descriptionId) {
        // Same first-match scan, changing the description resource and refreshing the button.
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function == entry.getValue().getFunction()) {
                entry.getValue().setDescription(descriptionId);
                entry.getValue().update();
                break;
            }
        }
    }
    
    /**
     * Set the count of a specific button denoted by the given function.
     * @param function
     * @param count
     */
    public void setButtonCount(int function, int count) {
        // Same first-match scan, storing the count on the button and refreshing it.
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function == entry.getValue().getFunction()) {
                entry.getValue().setCount(count);
                entry.getValue().update();
                break;
            }
        }
    }
    
    /**
     * Set the toggle of a specific button denoted by the given function.
     * @param function
     * @param isToggle
     */
    public void setButtonToggle(int function, boolean isToggle) {
        // Same first-match scan, switching toggle behaviour and refreshing the button.
        for (Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet()) {
            if(function == entry.getValue().getFunction()) {
                entry.getValue().setToggle(isToggle);
                entry.getValue().update();
                break;
            }
        }
    }
    
    @Override
    public void setOnClickListener(OnClickListener listener) {
        btn_transfer_complete.setOnClickListener(listener);
        btn_endcall.setOnClickListener(listener);
        
        // The listener also reaches mapped buttons that are not placed in the row.
        for (int key : visibleButtonsMap.keySet()) {
            CallControlGridButton button = visibleButtonsMap.get(key);
            button.setOnClickListener(listener);
        }
        
        LinearLayout dynamic_row = (LinearLayout) findViewById(R.id.dynamic_row);
        // If the last rebuild inserted an end-call button in the row, that button gets the
        // listener and the fixed btn_endcall is hidden; otherwise the fixed one is shown. The
        // result reflects the row as of the last completed rebuild, so this call needs to come
        // after it.
        ImageButton button = (ImageButton) dynamic_row.findViewWithTag(14);
        if (button != null) {
            button.setOnClickListener(listener);
            btn_endcall.setVisibility(View.GONE);
        } else {
            btn_endcall.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Choose whether to display the transfer talk first button.
     * @param hasTransferTalkFirst
     */
    public void setTransferTalkFirst(boolean hasTransferTalkFirst) {
        // True shows the transfer-complete button and hides both spacers; false hides it and shows
        // both spacers in its place.
        btn_transfer_complete.setVisibility(
                hasTransferTalkFirst ? View.VISIBLE : View.GONE);
        spacer_left.setVisibility(
                hasTransferTalkFirst ? View.GONE : View.VISIBLE);
        spacer_right.setVisibility(
                !hasTransferTalkFirst ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Enable or disable transfer talk first button.
     * @param enable
     */
    public void enableTransferTalkFirst(boolean enable) {
        btn_transfer_complete.setEnabled(enable);
    }

  
    public void setKeyListenerForEachVisibleButton(OnKeyListener onKeyListener) {
    	// Covers both fixed buttons and every mapped button, but not the end-call button that
    	// rebuild creates in the row.
    	btn_endcall.setOnKeyListener(onKeyListener);
    	btn_transfer_complete.setOnKeyListener(onKeyListener);
        for (int key : visibleButtonsMap.keySet()) {
            CallControlGridButton button = visibleButtonsMap.get(key);
            button.setOnKeyListener(onKeyListener);
        }
    }
}
