/*
 * Shows in-call controls as a fixed row: an end-call button, four slot buttons and an overflow
 * button, all inflated from one layout in the constructor. rebuild() asks CallFunctionManager for
 * a key-ordered map of function codes and fills the four slots in key order. For each function it
 * sets icon, title, toggle mode and view id, then records the button in visibleButtonsMap under
 * its map key. Later updates find a button by function code, either through that map or by view
 * tag. The constructor calls rebuild(), so CallFunctionManager must already answer when the layout
 * is inflated.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.module.CallFunctionManager;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TabletCallControlGrid extends LinearLayout
{
    /**
     * Slot positions used as the value of currentButton in rebuild(); it starts at 1 and rises
     * once per map entry, so only the first four entries ever get a button.
     */
    private final static int BUTTON_LEFT = 1;
    private final static int BUTTON_CENTER_LEFT = 2;
    private final static int BUTTON_CENTER_RIGHT = 3;
    private final static int BUTTON_RIGHT = 4;
    
    private ImageButton btn_endcall;
    private CallControlGridButton button1; // Overall left 
    private CallControlGridButton button2; // Center left
    private CallControlGridButton button3; // Center right
    private CallControlGridButton button4; // Overall right
    private CallControlGridButton button5; // Overlay (overflow)
    
    private TreeMap<Integer, CallControlGridButton> availableButtonsMap = new TreeMap<Integer, CallControlGridButton>();
    /**
     * Maps the key from CallFunctionManager's map to the button that shows it; cleared and
     * refilled by each rebuild(), and iterated in ascending key order.
     */
    private TreeMap<Integer, CallControlGridButton> visibleButtonsMap = new TreeMap<Integer, CallControlGridButton>();
    
    /**
     * Kept so rebuild() can resolve the overflow button's accessibility string.
     */
    private Context context;
    
    public TabletCallControlGrid(Context context, AttributeSet attrs)
    {
      super(context, attrs);
      
      this.context = context;
      
      LayoutInflater.from( context ).inflate( R.layout.tablet_call_control_grid, this, true);
      
      btn_endcall = (ImageButton) findViewById( R.id.btn_endcall );
      // The tag lets setButtonEnabled and setButtonSelected reach the end-call button by
      // findViewWithTag(14), since the boxed Integer tags compare equal by value.
      btn_endcall.setTag( Integer.valueOf( 14 ) );
      
      button1 = (CallControlGridButton) findViewById( R.id.button1 );
      button2 = (CallControlGridButton) findViewById( R.id.button2 );
      button3 = (CallControlGridButton) findViewById( R.id.button3 );
      button4 = (CallControlGridButton) findViewById( R.id.button4 );
      button5 = (CallControlGridButton) findViewById( R.id.button5 );
      
      // Rebuild the grid as needed.
      rebuild();
    }
    
    /**
     * Safe to call again when the call state changes; every slot is reset first, so a function
     * that disappeared leaves no stale icon, tag or description behind.
     */
    public void rebuild()
    {
        // Get the current map of buttons.
        TreeMap<Integer, Integer> availableButtons = CallFunctionManager.getInstance().getVisibleCallControlFunctions();
        int currentButton = BUTTON_LEFT;
        
        // Reset the grid buttons before assigning the current functions.
        visibleButtonsMap.clear();
        // Only the four slot buttons are reset; button5 is reassigned unconditionally at the end.
        // Clearing the tag stops findViewWithTag from matching a function that no longer has a
        // slot.
        for ( CallControlGridButton gridButton : new CallControlGridButton[] { button1, button2, button3, button4 } )
        {
            gridButton.setToggle( false );
            gridButton.setFunction( -1 );
            gridButton.setTag( null );
            gridButton.setDescription( -1 );
            gridButton.update();
        }
        
        // Iterate the map and apply the state data to the grid.
        for( int key : availableButtons.keySet() )
        {
            CallControlGridButton button = null;
            int iconId = -1;
            int resId = -1;
            boolean isToggle = false;
            int title = -1;
            int description = -1;
            // The switch below unboxes this Integer to pick the icon, view id and title for the
            // function code.
            Integer function = availableButtons.get(key);
            
            // Process each button individually, as needed.
            switch( function )
            {
            // With a Bluetooth device present, the speaker slot becomes a non-toggle audio source
            // button whose icon and description show the current route; without one it is a plain
            // speaker toggle with no description (-1).
            case 2: // speaker
            	
            	// Check if bluetooth device available for audio streaming.
            	CallControllerBusinessLogic callControllerBusinessLogic =
            		ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
            	if ( callControllerBusinessLogic.isBluetoothDeviceAvailable() )
            	{
            		title = R.string.btn_call_audio_source;
            		
            		// Bluetooth routing is checked before the speaker flag, so while audio goes
            		// through Bluetooth the speaker state does not affect the icon.
            		if ( callControllerBusinessLogic.isAudioThroughBluetooth() )
            		{
            			iconId = R.drawable.call_btn_bluetooth;
                    	description = R.string.btn_call_bluetooth;
            		}
            		else if ( callControllerBusinessLogic.getSpeakerOn() )
                    {
                    	iconId = R.drawable.call_btn_speaker;
                    	description = R.string.btn_call_speaker_value;
                    }
                    else
                    {
                    	iconId = R.drawable.call_btn_handset;
                    	description = R.string.btn_call_handset;
                    }

            		isToggle = false;
            	}
            	else
            	{
            		iconId = R.drawable.call_btn_speaker;
	                isToggle = true;
	                title = R.string.btn_call_speaker_value;
            	}
            	
                // The same view id is used in both speaker modes, so layout lookups by id do not
                // depend on Bluetooth availability.
                resId = R.id.video_call_control_speaker;
            	break;
            case 0: // mute
                iconId = R.drawable.call_btn_mute;
                resId = R.id.video_call_control_mute;
                isToggle = true;
                title = R.string.btn_call_mute_value;
                break;
            case 1: // hold
                iconId = R.drawable.call_btn_hold;
                resId = R.id.video_call_control_hold;
                title = R.string.btn_call_hold_value;
                break;
            case 4: // keypad
                iconId = R.drawable.call_btn_dialpad;
                resId = R.id.video_call_control_dialpad;
                title = R.string.btn_call_keypad_value;
                break;
            case 7: // merge calls
                iconId = R.drawable.call_btn_merge;
                resId = R.id.video_call_control_merge;
                title = R.string.btn_call_merge_value;
                break;
            case 6: // swap calls
                iconId = R.drawable.call_btn_swapcall;
                resId = R.id.video_call_control_swapcall;
                title = R.string.btn_call_swap_value;
                break;
            case 5: // new call
                iconId = R.drawable.call_btn_add;
                resId = R.id.video_call_control_newcall;
                title = R.string.accessibility_newcall;
                break;
            case 10: // conference
                iconId = R.drawable.call_btn_conference;
                resId = R.id.video_call_control_conference;
                title = R.string.conference;
                break;
            case 11: // participants
                iconId = R.drawable.call_btn_participants;
                resId = R.id.video_call_control_participants;
                title = R.string.btn_manage_conference_value;
                break;
            case 9: // transfer
                iconId = R.drawable.call_btn_transfer;
                resId = R.id.video_call_control_transfer;
                title = R.string.transfer;
                break;
            case 8: // add participant
                iconId = R.drawable.call_btn_conference;
                resId = R.id.video_call_control_add_participant;
                title = R.string.btn_call_add_participant;
                break;
            case 3: // add video
                iconId = R.drawable.call_btn_addvideo;
                resId = R.id.video_call_control_addvideo;
                title = R.string.btn_call_add_video;
                break;
            case 12: // voice only
            	iconId = R.drawable.call_btn_novideo;
                resId = R.id.video_call_control_voiceonly;
            	title = R.string.video_menu_title_voiceonly;
            	break;
            // An unknown code leaves icon, title and id at -1, yet it still takes a slot, since
            // currentButton is advanced below regardless.
            default:
                break;
            }
            
            // Determine which button we assign the parameters to.
        	switch ( currentButton )
            {
            case BUTTON_LEFT: button = button1; break;
            case BUTTON_CENTER_LEFT: button = button2; break;
            case BUTTON_CENTER_RIGHT: button = button3; break;
            case BUTTON_RIGHT: button = button4; break;
            default: break;
            }
            
            // Assign parameters and check to see if the button should be added to the visible list.
            if ( button != null )
            {
                button.setIcon( iconId );
                button.setToggle( isToggle );
                button.setFunction( function );
                // The boxed function code becomes the view tag, which is how setButtonEnabled and
                // setButtonSelected find this button.
                button.setTag( function );
                button.setTitle( title );
                button.setDescription( description );
                
                // For an unknown function the button keeps whatever id it had from the layout or
                // an earlier rebuild.
                if ( resId != -1 )
                {
                    button.setId( resId );
                }
                
                // Only function code 18 is made focusable here; every other slot keeps its current
                // focusability.
                if ( function == 18 )
                {
                	button.setFocusable( true );
                }
                
                button.update();
                
                // Stored under the map key, not the slot number, so the set* methods below visit
                // buttons in the same order rebuild() filled them.
                visibleButtonsMap.put( key, button );
            }
            
            // Advanced even when no button was assigned, so entries beyond the fourth are skipped
            // rather than overwriting a slot.
            currentButton++;
        }
        
        // Set up the overflow indicator button.
        button5.setIcon( R.drawable.incall_overflow );
        button5.setToggle( false );
        // Function and tag 13 identify the overflow button to click listeners and findViewWithTag;
        // it is never placed in visibleButtonsMap, so setButtonIcon and the other map-based
        // setters do not reach it.
        button5.setFunction( 13 );
        button5.setTag( Integer.valueOf( 13 ) );
        // The accessibility text is set directly on the view instead of through setDescription,
        // which the slot buttons use.
        button5.setContentDescription( context.getString( R.string.accessibility_moreoptions ) );
        button5.setId( R.id.video_call_control_overflow );
        button5.setFocusable( true );
    }
    
    public void setButtonEnabled( int function, boolean isEnabled )
    {
        // findViewWithTag searches this layout and its children for a tag equal to the boxed code
        // and returns the first match; if nothing matches, the call does nothing.
        CallControlGridButton button = (CallControlGridButton)findViewWithTag( function );
        if ( button != null )
        {
            button.setEnabled( isEnabled );
            // A disabled button also stops taking focus, so key navigation passes over it.
            button.setFocusable( isEnabled );
        }
    }
    
    public void setButtonSelected( int function, boolean isSelected )
    {
        CallControlGridButton button = (CallControlGridButton)findViewWithTag( function );
        if ( button != null )
        {
            button.setSelected( isSelected );
        }
    }
    
    public void setButtonIcon( int function, int iconId )
    {
        // Only buttons currently in visibleButtonsMap are searched, and only the first with a
        // matching function is changed; update() applies the new icon. If the function is not
        // shown, nothing happens.
        for( Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet() )
        {
            if ( function == entry.getValue().getFunction() )
            {
                entry.getValue().setIcon( iconId );
                entry.getValue().update();
                break;
            }
        }
    }
    
    public void setButtonTitleId( int function, int buttonTitleId )
    {
    	for ( Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet() )
    	{
    		if ( function == entry.getValue().getFunction() )
    		{
    			entry.getValue().setTitle( buttonTitleId );
    			entry.getValue().update();
    			break;
    		}
    	}
    }
    
    public void setButtonDescription( int function, int descriptionId )
    {
    	for ( Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet() )
    	{
    		if ( function == entry.getValue().getFunction() )
    		{
    			entry.getValue().setDescription( descriptionId );
    			entry.getValue().update();
    			break;
    		}
    	}
    }
    
    public void setButtonToggle( int function, boolean isToggle )
    {
        for( Map.Entry<Integer, CallControlGridButton> entry : visibleButtonsMap.entrySet() )
        {
            if ( function == entry.getValue().getFunction() )
            {
                entry.getValue().setToggle( isToggle );
                entry.getValue().update();
                break;
            }
        }
    }

    /**
     * The listener goes to all six child buttons rather than to the layout itself, so a handler
     * can tell them apart by their tag.
     */
    @Override
    public void setOnClickListener( View.OnClickListener onClickListener )
    {
        btn_endcall.setOnClickListener(onClickListener);
        button1.setOnClickListener(onClickListener);
        button2.setOnClickListener(onClickListener);
        button3.setOnClickListener(onClickListener);
        button4.setOnClickListener(onClickListener);
        button5.setOnClickListener(onClickListener);
    }
    
    /**
     * Only the end-call button and the buttons in visibleButtonsMap at this moment get the
     * listener; button5 and unfilled slots do not, and buttons assigned by a later rebuild() need
     * another call.
     */
    public void setKeyListenerForEachVisibleButton(View.OnKeyListener onKeyListener)
    {
        btn_endcall.setOnKeyListener(onKeyListener);
        CallControlGridButton button = null;
     
        for (int key : visibleButtonsMap.keySet() )
        {
            button = this.visibleButtonsMap.get(key);
            button.setOnKeyListener(onKeyListener);
        }
    }
}
