/*
 * Shows one selectable presence-rule action as a row with a radio button, a title and, for the
 * forward-to-number action, a phone number that can be edited in a dialog. The setters store the
 * title, parameter and action code, and each calls update, which refreshes the views on the UI
 * thread. onAttachedToWindow also calls update, so values set before attachment appear. Confirming
 * a non-empty number in showParamDialog stores it and then performs a click on this view. Checked
 * state is delegated to the radio button so the row works as a Checkable item.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;

/**
 * PresenceRulesAction displays a view to show the action of a presence rule.
 *
 */
public class PresenceRulesAction extends RelativeLayout implements Checkable {
	
	/**
	 * Codes stored in action; only ACTION_FORWARDTONUMBER shows a parameter, and every other code
	 * hides it.
	 */
	public static final int ACTION_FORWARDTONUMBER = 0;
	public static final int ACTION_FORWARDTOVOICE = 1;
	public static final int ACTION_SILENTALERT = 2;
	public static final int ACTION_CLEAR = 3;
	public static final int ACTION_NONE = 4;
	private String title = "";
	private String param = "";
	/**
	 * Defaults to ACTION_NONE, so the parameter row stays hidden until setAction selects
	 * forward-to-number.
	 */
	private int action = ACTION_NONE;
	private RadioButton radiobutton;
	private TextView titleHolder;
	private TextView paramHolder;
	private ImageButton edit;
	private RelativeLayout param_layout;
	private Context context;
	/**
	 * Kept so that showParamDialog can refuse to open a second dialog while one is showing.
	 */
	private ThemedAlertDialog paramDialog;
	
    /**
     * Shared listener that update attaches to the edit button and the parameter row once a number
     * exists.
     */
    private OnClickListener paramClicklistener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		showParamDialog();
    	}
    };
	
	
	public PresenceRulesAction(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.presence_rules_action, this, true);
		initView();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		update();
	}
	
	
	private void initView() {
		titleHolder = (TextView) findViewById(R.id.title);
		param_layout = (RelativeLayout) findViewById(R.id.param_layout);
		paramHolder = (TextView) findViewById(R.id.param);
		// The parameter text and edit button start hidden; update decides their visibility from
		// action and param.
		paramHolder.setVisibility(View.GONE);
		edit = (ImageButton) findViewById(R.id.edit);
		edit.setVisibility(View.GONE);		
		radiobutton = (RadioButton) findViewById(R.id.radiobutton);
	}
	
	/**
     * Refresh the title and parameter views with the current data.
     */
    private void update() {
    	((Activity)context).runOnUiThread(new Runnable() {
    		@Override
    		public void run() {  			
    			// Needs an Activity context for the cast. For forward-to-number with an empty
    			// param, the prompt text is shown and the edit button and row become non-clickable
    			// with a transparent background. With a number, the number is shown and both open
    			// the dialog. paramHolder is enabled only for a non-empty param, so the prompt
    			// shows in its disabled state.
    			if (titleHolder != null) {
    				titleHolder.setText(title);
    			}
    			if (paramHolder != null) {
    				paramHolder.setEnabled(!param.isEmpty());
    				if (action == ACTION_FORWARDTONUMBER) {
    					paramHolder.setVisibility(View.VISIBLE);
    					if (param.isEmpty()) {
    						paramHolder.setText(R.string.presence_rule_enter_number);
    						edit.setClickable(false);
    						edit.setFocusable(false);
    						param_layout.setClickable(false);
    						param_layout.setFocusable(false);
    						param_layout.setBackgroundResource(android.R.color.transparent);
    						if (edit != null) {
    							edit.setVisibility(View.GONE);
    						}
    					} else {
    						paramHolder.setText(param);
    						edit.setOnClickListener(paramClicklistener);
    						edit.setFocusable(true);
    						param_layout.setOnClickListener(paramClicklistener);
    						param_layout.setFocusable(true);
    						param_layout.setBackgroundResource(R.drawable.pressable_background);
    						if (edit != null) {
    							edit.setVisibility(View.VISIBLE);
    						}
    					}   					
    				} else {
    					paramHolder.setVisibility(View.GONE);
    					if (edit != null) {
    						edit.setVisibility(View.GONE);
    					}
    				}
    			} 		
    		}
    	});
	}
    
    /**
     * Show dialog to select a parameter for an action.
     */
    public void showParamDialog() {
    	// A new dialog is built only when none exists yet or the previous one is no longer
    	// showing.
    	if (paramDialog == null || !paramDialog.isShowing()) {
    		
            // Initialize input view
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            LinearLayout content = new LinearLayout(context);
            int offsetTopBottom = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium);
            content.setPadding(0, offsetTopBottom, 0, offsetTopBottom);
            
            final EditText input = new EditText(context);
            input.setText(param);
            input.setHint(R.string.presence_rule_enter_number);
            input.setHintTextColor(ContextCompat.getColor(context, R.color.DimmedText));
            // Phone input type requests a dial-style keyboard, and the field is prefilled with the
            // current param so that editing starts from it.
            input.setInputType(InputType.TYPE_CLASS_PHONE);
            
            content.addView(input, params);
        	
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);
            builder.setContentView(content)
            	.setTitle(R.string.presence_rule_forward_to_number)
				.setCancelable(true).setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContextUtils.hideSoftInput(context, input);
			            	// An empty entry only shows a reminder toast and leaves param
			            	// unchanged. A non-empty one is stored, the dialog is dismissed, and
			            	// performClick fires this view's click listener as if the row had been
			            	// tapped.
			            	if (input.getText().toString().isEmpty()) {
			            		Toast.makeText(context, R.string.numberremind, Toast.LENGTH_SHORT).show();
			            	} else	{
			            		setParam(input.getText().toString());
			            		dialog.dismiss();
			            		performClick();
			            	}
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContextUtils.hideSoftInput(context, input);
							dialog.dismiss();
						}
					});
            paramDialog = builder.build();
            paramDialog.show();
    	}
    }
	
    /**
     * Return whether this action has a parameter.
     * @return true if action has a parameter
     */
    public boolean hasParam() {
    	// TextUtils.isEmpty treats null as well as "" as having no parameter.
    	return !TextUtils.isEmpty(param);
    }
    
    /**
     * Return the title text of this action.
     * @return The action title.
     */
    public String getTitle() {
    	return title;
    }

    /**
     * Sets the title text of this action.
     * @param titleId
     */
    public void setTitle(int titleId) {
        // -1 keeps the previous title, but the views are refreshed either way.
        if (titleId != -1) {
            String title = getResources().getString(titleId);
            this.title = title;
        }
        update();
    }
    
    /**
     * Return the parameter text of this action.
     * @return action parameter.
     */
    public String getParam() {
    	return param;
    }
    
    /**
     * Set the parameter text of this action.
     * @param param
     */
    public void setParam(String param) {
    	this.param = param;
    	update();
    }
    
    /**
     * Return the action.
     * @return action.
     */
    public int getAction() {
    	return action;
    }
    
    /**
     * Set the action.
     * @param action
     */
    public void setAction(int action) {
    	this.action = action;
    	update();
    }
      
	@Override
	public void setChecked(boolean checked) {
        if (radiobutton != null) {
        	radiobutton.setChecked(checked);
        }
	}
    
	@Override
	public boolean isChecked() {
		// Reports unchecked when the layout has no radio button.
		return radiobutton != null ? radiobutton.isChecked() : false;
	}
	
	@Override
	public void toggle() {
        if (radiobutton != null) {
        	radiobutton.toggle();
        }
	}	
}
