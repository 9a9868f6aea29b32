/*
 * Builds a themed alert dialog holding a single-line text field, an "advanced" checkbox and a
 * second field for an actions path that stays hidden until the box is checked. Each constructor
 * calls build at once, so the views and dialog exist before any setter or showDialog is called. OK
 * hides the keyboard, dismisses, and hands both field texts to the optional listener. The Cancel
 * button and back-key cancellation both report onInputCancel, and the search key is swallowed.
 */
package com.welmelin.android.common.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

public class InputDialogBuilder {

	/**
	 * Optional; while null, the buttons still close the dialog but nothing is notified.
	 */
	private OnInputDialogEventListener listener;
	private EditText editText;
	private EditText xsiActionsEditText;
	private CheckBox advancedCheckBox;
	
	private ThemedAlertDialog dialog;

	public InputDialogBuilder(Context context, int titleId) {
		build(context, null, null, titleId, 0);

	}

	/**
	 * Passing titleId 0 makes build use this String title; a null message shows no message.
	 */
	public InputDialogBuilder(Context context, String title, String message) {
		build(context, title, message, 0, 0);
	}

	public InputDialogBuilder(Context context, int titleId, int messageId) {
		build(context, null, null, titleId, messageId);
	}

	public interface OnInputDialogEventListener {
		public void onInputOK(String text, String xsiActionsPath);

		public void onInputCancel();
	}

	public void setOnInputDialogEventListener(OnInputDialogEventListener listener) {
		this.listener = listener;
	}

	public void setText(String text) {
		editText.setText(text);
	}
	
	public void setXsiActionsPath(String xsiActionsPath) {
		xsiActionsEditText.setText(xsiActionsPath);
	}
	
	/**
	 * Only hides; passing false leaves current visibility unchanged rather than restoring the
	 * views.
	 */
	public void hideAdvancedLogin(boolean hideAdvacedLogin) {
		if (hideAdvacedLogin) {
			xsiActionsEditText.setVisibility(View.GONE);
			advancedCheckBox.setVisibility(View.GONE);
		}
	}
	
	public void setHint(String text) {
		editText.setHint(text);
	}

	public void showDialog() {
		dialog.show();
	}

	private void build(final Context context, String title, String message, int titleId, int messageId) {

		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(context);

		// Zero acts as "no resource id", so a resource title wins over the String title.
		if (titleId == 0) {
			builder.setTitle(title);
		} else {
			builder.setTitle(titleId);
		}
		
		if (messageId != 0) {
			builder.setMessage(messageId);
		} else if (message != null) {
			builder.setMessage(message);
		}

		builder.setCancelable(true);
		

		// Create input layout
		editText = new EditText(context);
		editText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setSingleLine();
		
		advancedCheckBox = new CheckBox(context);
		advancedCheckBox.setText(R.string.advanced);
		// This listener is registered before xsiActionsEditText is created further down. It only
		// reads that field when the box is toggled, by which point the field exists.
		advancedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					xsiActionsEditText.setVisibility(View.VISIBLE);
				} else {
					xsiActionsEditText.setVisibility(View.GONE);
				}
			}
		});
		
		xsiActionsEditText = new EditText(context);
		xsiActionsEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		xsiActionsEditText.setSingleLine();
		// Starts hidden to match the initially unchecked box.
		xsiActionsEditText.setVisibility(View.GONE);
		
		xsiActionsEditText.setHint(R.string.xsi_actions_path_hint);
				
		
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		// One params object is shared by all three children, so each gets the same bottom margin.
		params.bottomMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetMedium);
		content.addView(editText, params);
		content.addView(advancedCheckBox, params);
		content.addView(xsiActionsEditText, params);
		
		builder.setContentView(content);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Focuses the main field and hides the soft keyboard for it before dismissing.
				// Both texts are delivered even if the actions field is hidden, so that value may
				// be empty or left over from earlier typing.
				editText.requestFocus();
				ContextUtils.hideSoftInput(context, editText);
				dialog.dismiss();
				if (listener != null) {
					listener.onInputOK(editText.getText().toString(), xsiActionsEditText.getText().toString());
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (listener != null) {
					listener.onInputCancel();
				}
			}
		});

		dialog = builder.build();
		
		// Because the dialog is cancelable, back-key cancellation lands here and reports
		// onInputCancel, just as the Cancel button does.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				if (listener != null) {
					listener.onInputCancel();
				}
			}
		});
		
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the search key so it has no effect while the dialog is
				// open. All other keys return false and get default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
	}
}
