/*
 * Runs a dialer tab: a digits field, a keypad, a delete button, voice and video call buttons, and
 * an overflow menu fragment that is added, shown or hidden under a fixed tag. One state value
 * (default, DTMF, in-call contact chooser) decides what each key press does. In DTMF state keys
 * are also sent as tones to the current call, and in chooser state on tablets the typed text is
 * pushed to the host MainActivity through DialpadNumberListener. updateState derives that state
 * from chooser mode and the current call, and clears the field when it changes. onClear saves a
 * non-empty number as the last dialed one, which onClick later uses to refill an empty field.
 */
package com.welmelin.android.common.tab;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.listener.DialpadNumberListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.Dialpad;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.FeatureAccessCodes;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Besides the click handling for its call buttons, it receives tab and language callbacks from the
 * host.
 */
public class DialpadTabFragment extends Fragment implements OnClickListener,
		TabAdapter, OnLanguageChangedListener {
	private static final String TAG = Log.getTagClient(DialpadTabFragment.class);
	/**
	 * Alpha applied to the voice and video buttons while they are disabled during an active call.
	 */
	public static final float DISABLED_BUTTON_OPACITY = 0.5f;
	public static final float ENABLED_BUTTON_OPACITY = 1.0f;

	/**
	 * Tag used to find the overflow fragment in the activity's FragmentManager; adding, toggling
	 * and removing it all look it up by this tag.
	 */
	private static final String MENU_OVERFLOW_FRAGMENT_DIALPAD = "MENU_OVERFLOW_FRAGMENT_DIALPAD";

	private static final int STATE_DEFAULT = 1;
	private static final int STATE_DTMF = 2;
	private static final int STATE_INCALL_CONTACT_CHOOSER = 3;

	/**
	 * <pre>
	 * STATE_DEFAULT = 1, 
	 * STATE_DTMF = 2, 
	 * STATE_INCALL_CONTACT_CHOOSER = 3
	 * </pre>
	 * */
	private int currentState = STATE_DEFAULT;

	/**
	 * Set to the host activity in onCreate; receives the digits in chooser mode.
	 */
	private DialpadNumberListener dialpadNumberListener;
	private TintableImageView menuOverflowButton;
	private RelativeLayout menuOverflowFragmentOverlay;
	private TextView voipModeLabel;

	private EditText digitsText;
	private Dialpad dialPad;

	private LinearLayout dialpadSwitch;
	private RelativeLayout dialpadLayout;
	private ImageButton btnCall;
	private View btnVideoCall;

	private CallHelper helper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity mainActivity = (MainActivity) getActivity();
		dialpadNumberListener = mainActivity;
		if (mainActivity.isModeChooser()) {
			currentState = STATE_INCALL_CONTACT_CHOOSER;
		} else {
			currentState = STATE_DEFAULT;
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialer_activity, container, false);

		initView(v);
		return v;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Any options-menu preparation closes an open overflow menu first.
		removeMenuOverflowFragment();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Runs after onCreateView has set dialPad, so the voicemail indicator can be applied.
		updateVMNotification();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onRefresh();
	}

	@Override
	public void onPause() {
		removeMenuOverflowFragment();
		super.onPause();
	}

	/**
	 * Fades the digits from alpha 1 to 0 over 250 ms, then repeats once in reverse, so the text
	 * blinks out and back in about 500 ms.
	 */
	public void animateDigitsTextView() {
		if (digitsText != null) {
			Animation a = new AlphaAnimation(1.00f, 0.00f);
			a.setDuration(250);
			a.setInterpolator(new LinearInterpolator());
			a.setRepeatCount(1);
			a.setRepeatMode(Animation.REVERSE);
			digitsText.startAnimation(a);
		}
	}

	/**
	 * Does nothing until initView has set digitsText, because the button fields it touches are set
	 * in the same pass.
	 */
	public void updateState(boolean modeChooser) {
		if (digitsText == null) {
			return;
		}
		int newState = STATE_DEFAULT;
		if (modeChooser) {
			newState = STATE_INCALL_CONTACT_CHOOSER;
			// In chooser mode the overflow and video buttons are hidden. On tablets the call
			// button is hidden too; on phones it stays enabled because a voice press hands the
			// digits to the listener.
			menuOverflowButton.setVisibility(View.INVISIBLE);
			btnVideoCall.setVisibility(View.INVISIBLE);
			if (ClientCommonApplication.getInstance().isTablet()) {
				btnCall.setVisibility(View.INVISIBLE);
			} else {
				btnCall.setEnabled(true);
				btnCall.setAlpha(ENABLED_BUTTON_OPACITY);
			}
		} else {
			if (hasEnabledOverflowFunctions()) {
				menuOverflowButton.setVisibility(View.VISIBLE);
			} else {
				menuOverflowButton.setVisibility(View.INVISIBLE);
			}
			if (LicenseManager.getInstance().isVideoLicensed()) {
				btnVideoCall.setVisibility(View.VISIBLE);
			} else {
				btnVideoCall.setVisibility(View.INVISIBLE);
			}
			btnCall.setVisibility(View.VISIBLE);
			Call currentCall = ClientCommonApplication.getInstance()
					.getCallControllerBusinessLogic().getCurrentCall();
			// An active call that is not on hold means key presses become DTMF tones, so new calls
			// are blocked. A held call or no call gives the default dialing state.
			if (currentCall != null) {
				if (!currentCall.isOnHold()) {
					newState = STATE_DTMF;
					digitsText.setHint(R.string.enter_digits);
					btnCall.setEnabled(false);
					btnCall.setAlpha(DISABLED_BUTTON_OPACITY);
					btnVideoCall.setEnabled(false);
					btnVideoCall.setAlpha(DISABLED_BUTTON_OPACITY);
				} else {
					newState = STATE_DEFAULT;
					digitsText.setHint(R.string.enter_phone_number);
					btnCall.setEnabled(true);
					btnCall.setAlpha(ENABLED_BUTTON_OPACITY);
					btnVideoCall.setEnabled(true);
					btnVideoCall.setAlpha(ENABLED_BUTTON_OPACITY);
				}
			} else {
				newState = STATE_DEFAULT;
				digitsText.setHint(R.string.enter_phone_number);
				btnCall.setEnabled(true);
				btnCall.setAlpha(ENABLED_BUTTON_OPACITY);
				btnVideoCall.setEnabled(true);
				btnVideoCall.setAlpha(ENABLED_BUTTON_OPACITY);
			}
		}
		// onClear runs before currentState is updated, so its save rule sees the old state. For
		// example, a number typed in default state and cleared when a call becomes active is still
		// stored as last dialed.
		if (newState != currentState) {
			onClear();
			currentState = newState;
		}
	}

	private void initView(View v) {

		// initView also runs again on orientation change, rebinding every view field and listener
		// to the given view.
		dialpadSwitch = (LinearLayout) v.findViewById(R.id.dialpadSwitch);
		dialpadLayout = (RelativeLayout) v.findViewById(R.id.dialpadLayout);
		dialpadSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the switch hides the soft keyboard and brings the keypad back.
				ContextUtils.hideSoftInput(getActivity(), getActivity()
						.getCurrentFocus());
				dialpadLayout.setVisibility(View.VISIBLE);
				dialpadSwitch.setVisibility(View.INVISIBLE);
			}
		});

		v.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// Reacts only to height changes. When the root shrinks to its minimum height (for
				// example when the soft keyboard takes the space), the keypad is swapped for the
				// small switch bar.
				int oldHeight = oldBottom - oldTop;
				if (v.getHeight() != oldHeight) {
					if (v.getHeight() <= ViewCompat.getMinimumHeight(v)) {
						// shrunk to its minimum height: hide the dialpad,
						// show the dialpad switch
						dialpadLayout.setVisibility(View.INVISIBLE);
						dialpadSwitch.setVisibility(View.VISIBLE);
					} else {
						dialpadLayout.setVisibility(View.VISIBLE);
						dialpadSwitch.setVisibility(View.INVISIBLE);
					}
				}
			}

		});

		// When called again, initDigitsEditText carries the text of the previous field into the
		// new one.
		initDigitsEditText(v);
		initDialpad(v);
		initDeleteButton(v);

		menuOverflowButton = (TintableImageView) v
				.findViewById(R.id.menuOverflow);

		helper = new CallHelper(getActivity());
		voipModeLabel = (TextView) v.findViewById(R.id.voip_mode_label);

		// VOIP mode label
		if (ClientCommonApplication.getInstance().isSipEnabled()
				&& ClientCommonApplication.getInstance().getUCConfiguration()
						.isVoipModeEnabled()) {
			voipModeLabel.setVisibility(View.VISIBLE);
			handleVoipMode();
		} else {
			voipModeLabel.setVisibility(View.GONE);
		}

		btnCall = (ImageButton) v.findViewById(R.id.voice_button);
		btnCall.setOnClickListener(this);
		btnCall.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// In chooser mode the long press is not consumed. Otherwise the number is read
				// before onClear empties the field, and the call goes through makeVoiceCallAsk.
				boolean result = false;
				if (currentState == STATE_INCALL_CONTACT_CHOOSER) {
					return result;
				}
				String phoneNumber = digitsText.getText().toString();
				onClear();
				helper.makeVoiceCallAsk(phoneNumber);
				result = true;
				return result;
			}
		});

		Drawable callDrawable = ResUtils.generateReusableTintedDrawable(
				R.drawable.dialpad_voice_regular, R.color.CallButtonReverse);
		btnCall.setImageDrawable(callDrawable);

		btnVideoCall = v.findViewById(R.id.video_button);
		btnVideoCall.setOnClickListener(this);

		menuOverflowFragmentOverlay = (RelativeLayout) v
				.findViewById(R.id.menuOverflowFragmentOverlay);
		menuOverflowFragmentOverlay.setVisibility(View.GONE);
		// Tapping the overlay outside the overflow menu dismisses it.
		menuOverflowFragmentOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeMenuOverflowFragment();
			}
		});

		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment overflowFragment = fm
						.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
				// The first press adds the overflow fragment. Later presses toggle it between
				// shown and hidden, and the overlay visibility is kept in step each time.
				if (overflowFragment == null) {
					FragmentTransaction ft = fm.beginTransaction();
					ft.add(R.id.menuOverflowFragmentContainer,
							new DialpadOverflowFragment(),
							MENU_OVERFLOW_FRAGMENT_DIALPAD);
					ft.commit();

					menuOverflowFragmentOverlay.setVisibility(View.VISIBLE);
				} else {
					FragmentTransaction ft = fm.beginTransaction();
					if (overflowFragment.isHidden()) {
						ft.show(overflowFragment);
						menuOverflowFragmentOverlay.setVisibility(View.VISIBLE);
					} else {
						ft.hide(overflowFragment);
						menuOverflowFragmentOverlay.setVisibility(View.GONE);
					}
					ft.commit();
				}
			}
		};

		menuOverflowButton.setOnClickListener(l);
		// Reapplies button visibility and hints for the state chosen in onCreate or a previous
		// update.
		updateState(currentState == STATE_INCALL_CONTACT_CHOOSER);
	}

	private void handleVoipMode() {
		if (UCSharedPreference.isVoipModeActive()) {
			voipModeLabel.setText(R.string.voip_mode_on);
		} else {
			voipModeLabel.setText(R.string.voip_mode_off);
		}
	}

	protected void initDeleteButton(View v) {
		View deleteButton = v.findViewById(R.id.deleteButton);

		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(TAG, "deleteButton.OnClickListener()");
				// With the cursor at 5 and no selection, this deletes the character at index 4. At
				// index 0, start is -1 and nothing is deleted.
				int start = digitsText.getSelectionStart() - 1;
				int end = digitsText.getSelectionEnd();
				if (start > -1) {
					digitsText.getText().delete(start, end);
				}
				// Only tablets in chooser mode get live updates of the edited text.
				if (STATE_INCALL_CONTACT_CHOOSER == currentState
						&& ClientCommonApplication.getInstance().isTablet()) {
					dialpadNumberListener.onDialpadNumberUpdated(digitsText
							.getText().toString());
				}
			}
		});

		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.i(TAG, "deleteButton.OnLongClickListener()");
				int start = digitsText.getSelectionStart() - 1;
				if (start > -1) {
					digitsText.getText().clear();
				}
				if (STATE_INCALL_CONTACT_CHOOSER == currentState
						&& ClientCommonApplication.getInstance().isTablet()) {
					// The listener is told the number is now empty.
					dialpadNumberListener.onDialpadNumberUpdated("");
				}
				return true;
			}
		});
	}

	protected void initDialpad(View v) {
		dialPad = (Dialpad) v.findViewById(R.id.dialPad);
		dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {

			@Override
			public void onDialpadKeyClicked(char digit) {
				Log.i(TAG, "dialPad.onDialpadKeyClicked()");
				// Inserts the pressed key at the cursor, in every state.
				int start = digitsText.getSelectionStart();
				digitsText.getText().insert(start, String.valueOf(digit));
				// In DTMF state the key is also sent as a tone; the text field keeps the digits as
				// a record.
				if (STATE_DTMF == currentState) {
					ClientCommonApplication
							.getInstance()
							.getCallControllerBusinessLogic()
							.sendDTMF(digit);
				} else if (STATE_INCALL_CONTACT_CHOOSER == currentState
						&& ClientCommonApplication.getInstance().isTablet()) {
					dialpadNumberListener.onDialpadNumberUpdated(digitsText
							.getText().toString());
				}
			}

			@Override
			public boolean onDialpadKeyLongClicked(char digit) {
				boolean result = false;
				Log.i(TAG, "dialPad.onDialpadKeyLongClicked()");
				// A long press in default state is always consumed. 0 inserts '+', 1 starts a
				// voicemail call, '*' inserts ',' and '#' inserts ';'. In chooser state only 0 is
				// handled, inserting '+'; otherwise the press is not consumed.
				if (STATE_DEFAULT == currentState) {
					result = true;
					int start = digitsText.getSelectionStart();
					if (digit == '0') {
						digitsText.getText().insert(start, "+");
					} else if (digit == '1') {
						helper.makeVoicemailCall();
					} else if (digit == '*') {
						digitsText.getText().insert(start, ",");
					} else if (digit == '#') {
						digitsText.getText().insert(start, ";");
					}
				} else if (STATE_INCALL_CONTACT_CHOOSER == currentState
						&& digit == '0') {
					int start = digitsText.getSelectionStart();
					digitsText.getText().insert(start, "+");
					result = true;
				}
				return result;
			}
		});

		dialPad.setFocusAbove(R.id.digitsText);
	}

	@SuppressLint("NewApi")
	private void initDigitsEditText(View v) {
		// Captures the text of the field from a previous initView pass, if any.
		String oldNumber = null;
		if (digitsText != null) {
			oldNumber = digitsText.getText().toString();
		}
		digitsText = (EditText) v.findViewById(R.id.digitsText);
		digitsText.setInputType(InputType.TYPE_CLASS_PHONE);
		digitsText.setLongClickable(true);
		digitsText.setTextIsSelectable(true);

		// setShowSoftInputOnFocus exists only from API 21, hence the guard. The focus listener
		// below also hides the keyboard on any focus change.
		if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
			digitsText.setShowSoftInputOnFocus(false);
		}
		digitsText
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						ContextUtils.hideSoftInput(getActivity(), digitsText);
					}
				});

		if (oldNumber != null) {
			digitsText.setText(oldNumber);
			digitsText.setSelection(oldNumber.length());
		}

		// Handles hardware or typed keys. Returning false lets the EditText insert the character
		// itself; this listener only adds the DTMF or listener side effect.
		digitsText.setOnKeyListener(new OnKeyListener() {

			private void sendDigit(char digit) {
				if (STATE_DTMF == currentState) {
					ClientCommonApplication
							.getInstance()
							.getCallControllerBusinessLogic()
							.sendDTMF(digit);
				} else if (STATE_INCALL_CONTACT_CHOOSER == currentState
						&& ClientCommonApplication.getInstance().isTablet()) {
					dialpadNumberListener.onDialpadNumberUpdated(digitsText
							.getText().toString());
				}
			}

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// getUnicodeChar gives 0 for non-printing keys, which fails the digit check
					// below.
					char digit = (char) event.getUnicodeChar();
					if (digit == '0' || digit == '1' || digit == '2'
							|| digit == '3' || digit == '4' || digit == '5'
							|| digit == '6' || digit == '7' || digit == '8'
							|| digit == '9' || digit == '*' || digit == '#') {
						sendDigit(digit);
					}
				}
				return false;
			}
		});
	}

	/**
	 * The overflow button is shown only if a configuration exists and at least one of call pull,
	 * call park or VOIP mode is both enabled and, for pull and park, backed by feature access
	 * codes.
	 */
	private boolean hasEnabledOverflowFunctions() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		UCConfiguration ucConfiguration = app.getUCConfiguration();
		FeatureAccessCodes featureAccessCodes = app.getFeatureAccessCodes();

		return app.hasUCConfiguration()
				&& ((ucConfiguration.isCallPullEnabled() && featureAccessCodes
						.hasCallPullFAC())
						|| (ucConfiguration.isCallParkEnabled() && featureAccessCodes
								.hasCallParkFACs()) || (ClientCommonApplication
							.getInstance().isSipEnabled() && ucConfiguration
								.isVoipModeEnabled()));
	}

	@Override
	public void onClear() {
		Log.started(TAG, "onClear()#started");
		String phoneNumber = digitsText.getText().toString();
		// Empty text and digits typed as DTMF tones are not saved as a redial number.
		if (!TextUtils.isEmpty(phoneNumber)
				&& currentState != STATE_DTMF) {
			UCSharedPreference.setLastDialedNumber(phoneNumber);
		}
		digitsText.setText("");
		Log.finished(TAG, "onClear()#finished");

	}

	/**
	 * The voicemail indicator is on when the count is above zero; it is skipped before the view
	 * exists.
	 */
	public void updateVMNotification() {
		if (dialPad != null) {
			dialPad.setHasVM(ClientCommonApplication.getInstance()
					.getVMCount() > 0);
		}
	}

	private boolean isParentActivityAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}

	@Override
	public void onTabSelected() {
		Log.started(TAG, "onTabSelected()#started");
		ContextUtils.hideSoftInput(getActivity(), digitsText);
		Log.finished(TAG, "onTabSelected()#finished");
	}

	@Override
	public void onTabUnselected() {
		removeMenuOverflowFragment();
	}

	@Override
	public void onRefresh() {
		Log.started(TAG, "onRefresh()#started");
		// Returns early unless the fragment is added and in a layout; past that check it only
		// logs.
		if (!isAdded() || !isInLayout()) {
			return;
		}

		Log.finished(TAG, "onRefresh()#finished");
	}

	@Override
	public void onChangeViewOrientation(int pos) {
		Log.started(TAG, "onChangeViewOrientation()#started");
		// Rebuilds listeners and fields on the existing root view; getView must be non-null here.
		initView(this.getView());
		Log.finished(TAG, "onChangeViewOrientation()#finished");
	}

	/**
	 * This method and onKeyback both return false and only log.
	 */
	public boolean onSearch() {
		Log.finished(TAG, "onSearch()#finished");
		return false;
	}

	public boolean onKeyback() {
		Log.finished(TAG, "onKeyback()#finished");
		return false;
	}

	@Override
	public void onClick(View view) {
		Log.i(TAG, "onClick()#started   view=" + view);

		// An empty field never places a call. It is refilled with the last dialed number, cursor
		// at the end, so a second press dials it; with no saved number a toast is shown instead.
		String digits = digitsText.getText().toString();
		if (TextUtils.isEmpty(digits)) {
			String lastNumber = UCSharedPreference.getLastDialedNumber();
			if (lastNumber != null && !TextUtils.isEmpty(lastNumber)) {
				digitsText.setText(lastNumber);
				digitsText.setSelection(lastNumber.length());
			} else {
				Toast.makeText(getActivity(), R.string.numberremind,
						Toast.LENGTH_SHORT).show();
			}
			Log.i(TAG, "onClick()#finished#1");
		} else if (R.id.voice_button == view.getId()) {
			// In chooser mode the voice button hands the digits to the host instead of calling.
			if (currentState == STATE_INCALL_CONTACT_CHOOSER) {
				dialpadNumberListener.onDialpadNumberUpdated(digits);
			} else {
				onClear();
				helper.makeVoiceCall(digits);
			}
		} else if (R.id.video_button == view.getId()) {
			// Video calls clear the field, saving the number as last dialed, before dialing.
			onClear();
			helper.makeVideoCall(digits);
		}
	}

	@Override
	public void onLanguageChanged() {
		// Reapplies the VOIP label so its string is reloaded in the new language.
		updateVoipModeState();
	}

	public void removeMenuOverflowFragment() {
		// Guards against being called while detached or finishing, when getActivity may be null.
		if (isParentActivityAlive()) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = fm
					.findFragmentByTag(MENU_OVERFLOW_FRAGMENT_DIALPAD);
			if (fragment != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(fragment).commit();
			}
			// The overlay may not be set yet if this runs before initView.
			if (menuOverflowFragmentOverlay != null) {
				menuOverflowFragmentOverlay.setVisibility(View.GONE);
			}
		}
	}

	public void updateVoipModeState() {
		// Posts the label update to the UI thread so this can be called from any thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				handleVoipMode();
			}
		});
	}

}
