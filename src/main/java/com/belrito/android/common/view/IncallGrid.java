/*
 * Lays out in-call function buttons in a grid of at most two rows of three. initView must run
 * first: it turns the manager's key-to-function map into buttons held in availableButtonsMap.
 * rebuild then asks the manager which keys are visible and places those buttons in key order into
 * the top and bottom rows. It pads a partly filled bottom row with blank buttons and restores
 * focus to the function that had it. Clicks report the button's function code to the listener, and
 * the setters find a button by its function, either through the view tag set in rebuild or by
 * scanning visibleButtonsMap.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.ICallFunctionManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class IncallGrid extends LinearLayout implements View.OnClickListener
{
	private final static int TOTAL_CAPACITY  = 6;
	private final static int TOP_ROW_CAPACITY    = 3;
	/**
	 * Three, so each row holds at most three buttons.
	 */
	private final static int BOTTOM_ROW_CAPACITY = TOTAL_CAPACITY - TOP_ROW_CAPACITY;

	private Context 				context;

	/**
	 * Refilled from the manager on every rebuild. Like availableButtonsMap, it is keyed by the
	 * manager's keys, whose order sets the order of the buttons.
	 */
	private TreeMap<Integer, IncallGridButton> visibleButtonsMap;
	/**
	 * Every button that initView created. The same instances are reused across rebuilds rather
	 * than recreated.
	 */
	private TreeMap<Integer, IncallGridButton> availableButtonsMap;
	private ICallFunctionManager callFunctionManager;
	private CallFunctionEventListener mCallFunctionEventListener;

	public IncallGrid(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		this.availableButtonsMap = new TreeMap<Integer, IncallGridButton>();
		this.visibleButtonsMap = new TreeMap<Integer, IncallGridButton>();
		this.context = context;

		LinearLayout linearLayout = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.incall_grid, this, true);
		View leftMarginView = linearLayout.findViewById(R.id.leftMargin);
		View rightMarginView = linearLayout.findViewById(R.id.rightMargin);
		View bottomMarginView = linearLayout.findViewById(R.id.bottomMargin);
		boolean isTablet = ClientCommonApplication.getInstance().isTablet();
		// Tablets show the left, right and bottom margin views; phones remove them from the
		// layout.
		if (isTablet)
		{
			leftMarginView.setVisibility(View.VISIBLE);
			rightMarginView.setVisibility(View.VISIBLE);
			bottomMarginView.setVisibility(View.VISIBLE);
		}
		else
		{
			leftMarginView.setVisibility(View.GONE);
			rightMarginView.setVisibility(View.GONE);
			bottomMarginView.setVisibility(View.GONE);
		}
	}

	public void initView(final ICallFunctionManager callFunctionManager)
	{
		this.callFunctionManager = callFunctionManager;
		
		// Maps each key, which fixes the button's position in the order, to a function code.
		TreeMap<Integer, Integer> availableButtons = callFunctionManager.getVoiceFunctions();

		for (Integer key : availableButtons.keySet())
		{
			int btnTitleRes = -1;
			int btnDrawableId = -1;
			int btnId = -1;
			boolean isToggle = false;
			Integer function = availableButtons.get(key);

			// Each known function code picks a drawable, a title, a view id and whether the button
			// shows a toggle marker; mute (0) and speaker (2) are the only toggles. Codes without
			// a case, such as 11, leave the title at -1 and get no button.
			switch (function) 
			{
			case 0:
				btnDrawableId = R.drawable.call_btn_mute;
				btnTitleRes = R.string.btn_call_mute_value;
				btnId = R.id.audio_call_control_mute;
				isToggle = true;
				break;
			case 1:
				btnDrawableId = R.drawable.call_btn_hold;
				btnTitleRes = R.string.btn_call_hold_value;
				btnId = R.id.audio_call_control_hold;
				isToggle = false;
				break;
			case 5:
				btnDrawableId = R.drawable.call_btn_add;
				btnTitleRes = R.string.new_call;
				btnId = R.id.audio_call_control_newcall;
				isToggle = false;
				break;
			case 2:
				btnDrawableId = R.drawable.call_btn_speaker;
				btnTitleRes = R.string.btn_call_speaker_value;
				btnId = R.id.audio_call_control_speaker;
				isToggle = true;
				break;
			case 4:
				btnDrawableId = R.drawable.call_btn_dialpad;
				btnTitleRes = R.string.btn_call_keypad_value;
				btnId = R.id.audio_call_control_dialpad;
				isToggle = false;
				break;
			case 6:
				btnDrawableId = R.drawable.call_btn_swapcall;
				btnTitleRes = R.string.swap;
				btnId = R.id.audio_call_control_swapcall;
				isToggle = false;
				break;
			case 7:
				btnDrawableId = R.drawable.call_btn_merge;
				btnTitleRes = R.string.btn_call_merge_value;
				btnId = R.id.audio_call_control_merge;
				isToggle = false;
				break;
			case 8:
				btnDrawableId = R.drawable.call_btn_add_participant;
				btnTitleRes = R.string.btn_call_add_participant;
				btnId = R.id.audio_call_control_add_participant;
				isToggle = false;
				break;
			case 3:
				btnDrawableId = R.drawable.call_btn_addvideo;
				btnTitleRes = R.string.btn_call_add_video;
				btnId = R.id.audio_call_control_addvideo;
				isToggle = false;
				break;
			case 9:
				btnDrawableId = R.drawable.call_btn_transfer;
				btnTitleRes = R.string.transfer;
				btnId = R.id.audio_call_control_transfer;
				isToggle = false;
				break;
		    case 12:
				btnDrawableId = R.drawable.call_btn_addvideo;
				btnTitleRes = R.string.video_menu_title_voiceonly;
				btnId = R.id.audio_call_control_voiceonly;
				isToggle = false;
				break;
		    case 10:
		        btnDrawableId = R.drawable.call_btn_conference;
                btnTitleRes = R.string.conference;
                btnId = R.id.audio_call_control_conference;
                isToggle = false;
                break;
			}

			// Only the codes matched above produce a button, so availableButtonsMap can hold fewer
			// keys than the manager returned.
			if (btnTitleRes != -1)
			{
				IncallGridButton button = new IncallGridButton(context, btnDrawableId, btnTitleRes, function.intValue(), isToggle);

				if (btnId != -1)
				{
					button.setId(btnId);
				}

				availableButtonsMap.put(key, button);
			}
		}
	}

	public void rebuild()
	{
		int currentFunction = -1;
		Activity activity = (Activity) context;
		
		// Records which function had focus, because removing all views below loses it.
		View focusedView = activity.getCurrentFocus();
		if(focusedView instanceof IncallGridButton)
			currentFunction = ((IncallGridButton)focusedView).getFunction();
		
		TreeMap<Integer, Integer> visibleButtons = callFunctionManager.getVisibleVoiceFunctions();
		visibleButtonsMap.clear();
		for (Integer key :visibleButtons.keySet())
		{
			// Every visible key must have been built by initView. A missing key stores null here,
			// and the setTag call below then throws.
			visibleButtonsMap.put(key, availableButtonsMap.get(key));
		}
		
		LinearLayout topRow = (LinearLayout) findViewById(R.id.gridTopRow);
		LinearLayout bottomRow = (LinearLayout) findViewById(R.id.gridBottomRow);
		topRow.removeAllViews();
		bottomRow.removeAllViews();
		
		int columnCount = 0;
		int rightMargin = ContextUtils.translateDIPToPixels(context, 1.0);
		// One params object with weight 1 is shared by all buttons, so every cell gets an equal
		// share of its row's width. Spacer views between cells are 1 dp wide.
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.weight = 1;
		
		for (int key : visibleButtonsMap.keySet())
		{
			IncallGridButton button = visibleButtonsMap.get(key);
			button.setTag(button.getFunction());
			button.setOnClickListener(this);			
			
			// Key order fills the top row first. columnCount counts only buttons, not spacers.
			if(columnCount < TOP_ROW_CAPACITY)
			{
				// A spacer goes before every button except the first in the row.
				if(columnCount > 0)
				{
					View view = new View(context);
					view.setLayoutParams(new LinearLayout.LayoutParams(rightMargin, LayoutParams.MATCH_PARENT));
					topRow.addView(view);
				}

				topRow.addView(button, params);
				columnCount++;				
			}
			else if(columnCount < TOTAL_CAPACITY)
			{
				// No spacer goes before the fourth button, which starts the bottom row. Buttons
				// after the sixth match neither branch, so they stay out of the layout but remain
				// in visibleButtonsMap.
				if(columnCount > TOP_ROW_CAPACITY)
				{
					View view = new View(context);
					view.setLayoutParams(new LinearLayout.LayoutParams(rightMargin, LayoutParams.MATCH_PARENT));
					bottomRow.addView(view);
				}

				bottomRow.addView(button, params);
				columnCount++;
			}
		}
		
		// Padding the bottom row to three cells keeps its buttons the same width as the top row's.
		// With four visible buttons, i runs 4 and 5 and adds two blank buttons. The top row is
		// never padded, so two buttons there each take half the width.
		if(columnCount > TOP_ROW_CAPACITY)
		{
			bottomRow.setVisibility(View.VISIBLE);
			
			// fill the rest of the bottom row with empty placeholder buttons
			for(int i = columnCount; i < TOTAL_CAPACITY; i++)
			{
				View view = new View(context);
				view.setLayoutParams(new LinearLayout.LayoutParams(rightMargin, LayoutParams.MATCH_PARENT));
				bottomRow.addView(view);
				
				// A blank button: -1 for icon and title leaves them unset, and function -1 matches
				// no code. It gets no tag or click listener, so the setters and onClick pass it
				// by.
				IncallGridButton button = new IncallGridButton(context, -1, -1, -1, false);
				bottomRow.addView(button, params);
			}
		}
		else
		{
			// Three or fewer buttons use the top row alone.
			bottomRow.setVisibility(View.GONE);
		}
		
		handleFocus(currentFunction);
	}

	private void handleFocus(final int currentFunction)
	{
		// The thread only posts back to the UI thread, so the focus request runs after rebuild has
		// returned.
		new Thread()
		{
			public void run()
			{
				final Activity activity = (Activity) context;
				activity.runOnUiThread(new Runnable()
				{
					public void run() 
					{
						for (Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
						{
							IncallGridButton button = entry.getValue();
							// Focus returns only to a button with the same function that is
							// enabled or selected. When no grid button had focus, currentFunction
							// is -1 and matches none.
							if(currentFunction == button.getFunction() && (button.isEnabled() || button.isSelected()))
							{
								button.requestFocus();
							}
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onClick(View view) 
	{
		if (view instanceof IncallGridButton)
		{
			IncallGridButton button = (IncallGridButton) view;
			int function =  button.getFunction();
			if (mCallFunctionEventListener != null)
			{			
				mCallFunctionEventListener.onCallFunctionEvent(function);
			}
		}
	}

	public void setButtonEnabled(int function, boolean enabled)
	{
		// Finds the button through the Integer tag set in rebuild, so only buttons currently in
		// the rows are found.
		IncallGridButton button = (IncallGridButton) findViewWithTag(function);
	
		if (button != null)
		{
			button.setEnabled(enabled);
			// Disabled buttons also stop being focusable, so requestFocus and key navigation skip
			// them.
			button.setFocusable(enabled);			
		}
	}
	
	public void setButtonSelected(int function, boolean selected)
	{
		IncallGridButton button = (IncallGridButton) findViewWithTag(function);
	
		if (button != null)
		{
			button.setSelected(selected);
		}
	}
	
	public void addButton(int function)
	{
		// A function that is already visible is left as it is.
		for(Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
				return;
		}
		
		for(Map.Entry<Integer, IncallGridButton> entry : availableButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				// Reinserted under its original key, so it keeps its place in key order. Only the
				// map changes: the rows on screen stay as they are, and rebuild refills the map
				// from the manager.
				visibleButtonsMap.put(entry.getKey(), entry.getValue());
				break;
			}
		}
	}
	
	public void removeButton(int function)
	{
		for(Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				visibleButtonsMap.remove(entry.getKey());
				// Breaking right after the removal stops the iteration over a map that has just
				// changed, which would otherwise throw ConcurrentModificationException.
				break;
			}
		}
	}
	
	public void setButtonIcon(int function, int iconId)
	{
		// This and the setters below act on the first visible button with the function; a function
		// not in visibleButtonsMap is ignored.
		for(Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				// IncallGridButton.setIcon only stores the drawable. It is shown when the button's
				// update runs, which happens when the button is next attached to a window, as
				// rebuild does.
				entry.getValue().setIcon(iconId);
				break;
			}
		}
	}

    public void setButtonTitle(int function, int titleId)
    {
        for(Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
        {
            if(function == entry.getValue().getFunction())
            {
                // Unlike setIcon, setTitle also posts the new text to the title view, so it shows
                // without a rebuild.
                entry.getValue().setTitle(titleId);
                break;
            }
        }
    }

    public void setButtonDescription(int function, int descriptionResId)
	{
		for(Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				entry.getValue().setDescription(descriptionResId);
				break;
			}
		}
	}
	
	public void setButtonToggle(int function, boolean enabled)
	{
		for(Map.Entry<Integer, IncallGridButton> entry : visibleButtonsMap.entrySet())
		{
			if(function == entry.getValue().getFunction())
			{
				// Stores the flag only; the toggle marker changes when the button is next
				// attached.
				entry.getValue().setToggle(enabled);
				break;
			}
		}
	}
	
	public void setCallFunctionEventListener(CallFunctionEventListener callFunctionEventListener)
	{
		mCallFunctionEventListener = callFunctionEventListener;
	}

	public interface OnIncallGridEventListener 
	{
		void onIncallGridEvent(int event);
	}
}
