package com.belrito.android.common.contacts;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.belrito.android.xsilibrary.contact.UCPhoneNumber;

/**
 * The label string of a phone-book number's type (mobile, home, work...).
 */
public class NumberTypeMatcher {

    private NumberTypeMatcher() {
    }

    /** A string resource id, or 0 for a number of a custom type (its own label is shown then). */
    public static int getType(UCPhoneNumber number) {
        if (number == null || number.getType() == Phone.TYPE_CUSTOM) {
            return 0;
        }
        return Phone.getTypeLabelResource(number.getType());
    }
}
