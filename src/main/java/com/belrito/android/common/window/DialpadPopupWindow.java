/*
 * A full-screen popup dialpad that echoes digits, tapped or typed, into a text view and reports
 * each one to an OnDialpadNumberEventListener. initView inflates call_popup and registers this
 * object as click listener for the container, the dialer and the twelve keys, and as key listener
 * for the keys. It then sets the dialer margins for the current orientation. show places the popup
 * over the parent view and can prefill the digits; dismiss clears them before closing, and
 * getDigitsText reads the accumulated text back.
 */
package com.belrito.android.common.window;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.view.DialpadButton;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

public class DialpadPopupWindow extends PopupWindow implements View.OnClickListener, View.OnKeyListener {
	private OnDialpadNumberEventListener listener;

	private Context context;
	private View mainView;
	private View parentView;
	private LinearLayout dialpad_dialer;
	private TextView digitsText;

	public DialpadPopupWindow(Context context, View parent, OnDialpadNumberEventListener listener) {
		super(context);
		this.context = context;
		this.parentView = parent;

		initView();

		this.listener = listener;
	}

	// Builds the popup content and sizes the dialpad for the current orientation
	private void initView() {
		mainView = View.inflate(context, R.layout.call_popup, null);
		this.setBackgroundDrawable(new BitmapDrawable());
		this.setContentView(mainView);

		// Set the listeners:
		// Get the container of the dialpad View used items
		RelativeLayout dialpadLayout = (RelativeLayout) mainView.findViewById(R.id.dialpad_container);
		// Clicks on the container reach onClick, where a RelativeLayout that is not a
		// DialpadButton dismisses the popup.
		dialpadLayout.setOnClickListener(this);

		dialpad_dialer = (LinearLayout) mainView.findViewById(R.id.dialpad_dialer);
		// The dialer is a LinearLayout, which onClick ignores, so taps between the keys are
		// absorbed here and do not close the popup.
		dialpad_dialer.setOnClickListener(this);

		applyClickAndKeyListeners(R.id.button1);
		applyClickAndKeyListeners(R.id.button2);
		applyClickAndKeyListeners(R.id.button3);
		applyClickAndKeyListeners(R.id.button4);
		applyClickAndKeyListeners(R.id.button5);
		applyClickAndKeyListeners(R.id.button6);
		applyClickAndKeyListeners(R.id.button7);
		applyClickAndKeyListeners(R.id.button8);
		applyClickAndKeyListeners(R.id.button9);
		applyClickAndKeyListeners(R.id.buttonstar);
		applyClickAndKeyListeners(R.id.button0);
		applyClickAndKeyListeners(R.id.buttonpound);

		// Set the Layout values
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setTouchable(true);
		setFocusable(true);
		// Portrait gets 80dp above and below and viewOffsetLarge at the sides. Landscape swaps
		// this to viewOffsetLarge above and below and 160dp at the sides, which narrows the dialer
		// on the wider screen.
		RelativeLayout.LayoutParams paraamsPortrait = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		int currentOrientation = context.getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			paraamsPortrait.bottomMargin = ContextUtils.translateDIPToPixels(context, 80.0);
			paraamsPortrait.topMargin = ContextUtils.translateDIPToPixels(context, 80.0);
			paraamsPortrait.leftMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetLarge);
			paraamsPortrait.rightMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetLarge);
		} else {
			paraamsPortrait.bottomMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetLarge);
			paraamsPortrait.topMargin = ContextUtils.translateDimensionToPixels(context, R.dimen.viewOffsetLarge);
			paraamsPortrait.leftMargin = ContextUtils.translateDIPToPixels(context, 160.0);
			paraamsPortrait.rightMargin = ContextUtils.translateDIPToPixels(context, 160.0);
		}
		dialpad_dialer.setLayoutParams(paraamsPortrait);

		digitsText = (TextView) mainView.findViewById(R.id.call_popup_digitsText);
	}

	private void applyClickAndKeyListeners(int buttonResourceId) {
		View viewToSetListener = mainView.findViewById(buttonResourceId);
		viewToSetListener.setOnClickListener(this);
		viewToSetListener.setOnKeyListener(this);
	}

	public void dismiss() {
		digitsText.setText("");
		digitsText.setCursorVisible(false);
		super.dismiss();
	}

	public void show(String inputText) {
		// The y offset is the parent's top edge, so the popup starts level with the parent. An
		// empty inputText keeps the current digits, which dismiss has already cleared.
		super.showAtLocation(parentView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, parentView.getTop());
		if (!TextUtils.isEmpty(inputText)) {
			digitsText.setText(inputText);
		}
	}

	public void onClick(View v) {
		// LinearLayout clicks, such as the dialer background, are ignored entirely.
		if (!(v instanceof LinearLayout)) {
			if (v instanceof RelativeLayout && !(v instanceof DialpadButton)) {
				this.dismiss();
			}
			// A view without a String tag, such as the container, adds no digit. Otherwise only
			// the tag's first character is reported and appended.
			String digit = (String) v.getTag();
			if (digit != null && listener != null) {
				listener.onStartTouchDialpadNumber(digit.charAt(0));
				digitsText.setText(TextUtils.concat(digitsText.getText() + String.valueOf(digit.charAt(0))));
			}
		}
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Acting only on key release counts each press once rather than on both down and up.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			char keyPressed = (char) event.getUnicodeChar();
			if ((keyPressed == '0' || keyPressed == '1' || keyPressed == '2' || keyPressed == '3' || keyPressed == '4'
					|| keyPressed == '5' || keyPressed == '6' || keyPressed == '7' || keyPressed == '8' || keyPressed == '9'
					|| keyPressed == '*' || keyPressed == '#') && listener != null) {
				listener.onStartTouchDialpadNumber(keyPressed);
				digitsText.setText(TextUtils.concat(digitsText.getText() + String.valueOf(keyPressed)));
			}
		}
		// Returning false leaves the key event unconsumed, so the view's default key handling
		// still runs.
		return false;
	}

	public String getDigitsText() {
		// Returns null only when the digits view was not found while initView ran.
		if (digitsText != null) {
			return digitsText.getText().toString();
		} else {
			return null;
		}
	}

	public interface OnDialpadNumberEventListener {
		void onStartTouchDialpadNumber(char number);
	}
}
