/*
 * Formats the part before the first '@' as a phone number with PhoneNumberUtils and keeps the rest
 * unchanged; an input without '@' is formatted as a whole.
 */
package com.belrito.android.utils;

import android.telephony.PhoneNumberUtils;

public class PhoneNumberFormatter {

  public static String formatNumber(String uri) {
    String formattedNumber;
    int index = uri.indexOf('@');
    if (index > -1) {
      String number = PhoneNumberUtils.formatNumber(uri.substring(0, index));
      String domain = uri.substring(index + 1);
      formattedNumber = number + "@" + domain;
    }
    else {
      formattedNumber = PhoneNumberUtils.formatNumber(uri);
    }
    return formattedNumber;
  }

}
