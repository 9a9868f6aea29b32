/*
 * Turns a call or view URI into a pending call event and hands it to the launcher. The URI host
 * picks a call-option code and the path supplies the number. The number is checked against a
 * dial-character pattern, stripped of separators, and each run of commas is collapsed to one
 * semicolon. onStartCall then stores the event on the application and starts LauncherActivity. Bad
 * hosts or numbers show an error toast, and every branch ends by finishing the activity.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.widget.Toast;

import com.belrito.android.common.module.UrlSchemeEvent;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class UrlSchemeActivity extends Activity {
	private static final String TAG = UrlSchemeActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, "onCreate  intent=" + getIntent());

		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			String action = intent.getAction();
			// Other actions skip parsing and fall through to finish below.
			if (Intent.ACTION_CALL.equals(action) || Intent.ACTION_VIEW.equals(action)) {

				Uri uri = intent.getData();
				if (uri == null) {
					finish();
					return;
				}
				String scheme = uri.getScheme();
				String host = uri.getHost();
				String path = uri.getPath();
				int callOption;
				Log.d(TAG, "Scheme:" + scheme + " Host: " + host + " Path:" + path);
				// the host part selects the call option
				if ("callvoip".equalsIgnoreCase(host)) {
					// Each fixed host maps to a set option code; the plain "call" host uses the
					// user's configured outgoing option instead.
					callOption = 3;
				} else if ("callvoipvideo".equalsIgnoreCase(host)) {
					callOption = 5;
				} else if ("callthrough".equalsIgnoreCase(host)) {
					callOption = 0;
				} else if ("callback".equalsIgnoreCase(host)) {
					callOption = 1;
				} else if ("call".equalsIgnoreCase(host)) {
					callOption = CallSettings.getInstance().getOutgoingCallOption();
				} else {
					Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}

				// The path must hold something after its leading slash; "/" alone or an empty path
				// is rejected.
				if (StringUtils.isEmpty(path) || path.length() == 1) {
					Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				path = path.substring(1); // remove first character (slash)
				// An optional leading plus, then digits, hash, star, comma, semicolon or hyphen,
				// matched against the whole string; for example "+1-555,,123" passes.
				String regx = "\\+?[0-9#\\*,;\\-]*";
				Pattern p = Pattern.compile(regx);
				Matcher m = p.matcher(path);
				if (!m.matches()) { // accept only valid phone number strings
									// with honoring comma (pause) marks
					Toast.makeText(this, R.string.url_scheme_error, Toast.LENGTH_LONG).show();
					finish();
					return;
				}
				// Example: "+1-555,,123" loses the hyphen to stripSeparators and its comma run
				// becomes one semicolon, giving "+1555;123".
				String phone = PhoneNumberUtils.stripSeparators(path)
						.replaceAll(",{1,}", ";"); // all comma (one or more)
				                                   // characters are replaced with a single ; (pause character for Dialer)
				Log.d(TAG, "Phone: " + phone);
				onStartCall(phone, callOption);
			}
			finish();
		}

	}

	private void onStartCall(String number, int callOption) {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		// The number and option travel through the application's pending event, not the launcher
		// intent's extras.
		Intent in = IntentUtils.createSingleTopActivityIntent(app, LauncherActivity.class);
		app.setPendingUrlSchemeEvent(new UrlSchemeEvent(number, callOption));
		startActivity(in);
	}
}
