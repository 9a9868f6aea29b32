/*
 * Shows a long toast for an XsiException, picking a string resource from the exception's runtime
 * type. Request failures get extra detail: a localized text for a set of known error codes, or the
 * error's own message otherwise, followed by the numeric code. Both methods are static and keep no
 * state.
 */
package com.welmelin.android.common.util;

import android.content.Context;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.core.XsiError;
import com.belrito.android.xsilibrary.exception.MissingCredentialsException;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.NetworkProblemException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;

import org.belrito.android.R;

public class XsiErrorToastUtil {

	/**
	 * The instanceof checks run top to bottom and the first match wins, so their order matters if
	 * one of these types extends another. Any other XsiException, or null, falls through to the
	 * generic error text.
	 */
	public static void showToast(Context ctx, XsiException e) {
		if (e instanceof MissingCredentialsException) {
			BackgroundToast.showLong(ctx, ctx.getString(R.string.missing_xsi_settings));
		} else if (e instanceof NetworkProblemException) {
			BackgroundToast.showLong(ctx, ctx.getString(R.string.networkerror));
		} else if (e instanceof XsiRequestException) {
			// The detail text is appended straight after the generic error string, with no
			// separator added here.
			BackgroundToast.showLong(ctx, ctx.getString(R.string.error)
					+ getLocalizedErrorMessage(ctx, (XsiRequestException) e));
		} else if (e instanceof UnauthorizedXsiException) {
			BackgroundToast.showLong(ctx, ctx.getString(R.string.unauthorized_please_check_your_credentials));
		} else if (e instanceof MissingNumberException) {
			BackgroundToast.showLong(ctx, ctx.getString(R.string.nophonenumber));
		} else {
			BackgroundToast.showLong(ctx, ctx.getString(R.string.error));
		}
	}

	/**
	 * Example: code 4807 gives the bw_error_4807 text, a newline, then error_code formatted with
	 * 4807. An unlisted code such as 42 uses the server-supplied getErrorMessage() text instead.
	 * getXsiError() is dereferenced unchecked, so it must not return null.
	 */
	private static String getLocalizedErrorMessage(Context ctx, XsiRequestException xsiRequestException) {
		XsiError xsiError = xsiRequestException.getXsiError();

		int errorCode = xsiError.getErrorCode();
		StringBuffer errorMessage = new StringBuffer();
		switch (errorCode) {
		case 1113:
			errorMessage.append(ctx.getString(R.string.bw_error_1113));
			break;
		case 1116:
			errorMessage.append(ctx.getString(R.string.bw_error_1116));
			break;
		case 4807:
			errorMessage.append(ctx.getString(R.string.bw_error_4807));
			break;
		case 5700:
			errorMessage.append(ctx.getString(R.string.bw_error_5700));
			break;
		case 6004:
			errorMessage.append(ctx.getString(R.string.bw_error_6004));
			break;
		case 111020:
			errorMessage.append(ctx.getString(R.string.bw_error_111020));
			break;
		case 111021:
			errorMessage.append(ctx.getString(R.string.bw_error_111021));
			break;
		case 111022:
			errorMessage.append(ctx.getString(R.string.bw_error_111022));
			break;
		case 111023:
			errorMessage.append(ctx.getString(R.string.bw_error_111023));
			break;
		case 111024:
			errorMessage.append(ctx.getString(R.string.bw_error_111024));
			break;
		case 111025:
			errorMessage.append(ctx.getString(R.string.bw_error_111025));
			break;
		default:
			errorMessage.append(xsiError.getErrorMessage());
		}
		// The code is passed as the format argument of the error_code resource, so every result
		// ends with the code whatever branch was taken.
		errorMessage.append("\n").append(ctx.getString(R.string.error_code, errorCode));
		return errorMessage.toString();
	}
}
