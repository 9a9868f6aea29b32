/*
 * Wraps the device contacts provider. contactExistsInPhonebook looks a number up through
 * PhoneLookup and turns the first hit into a lookup URI. addToNativePhonebook uses that result to
 * choose between viewing the existing contact and opening a filled-in insert form. Errors are
 * logged, not thrown: an unreadable provider gives null, and a missing contacts app leaves nothing
 * started.
 */
package com.welmelin.android.common.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

/**
 * The device's own address book: finding a number in it and adding a contact to it.
 */
public class PhoneBookUtils {

    private static final String TAG = Log.getTagClient(PhoneBookUtils.class);

    private PhoneBookUtils() {
    }

    /** The phone-book contact that has this number, or null. */
    public static Uri contactExistsInPhonebook(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)) {
            return null;
        }
        // The number is URI-encoded so characters such as '+' or '#' stay inside the path segment;
        // PhoneLookup applies the provider's own number matching, not only an exact string
        // compare.
        Uri lookup = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = null;
        try {
            // The projection order fixes the indexes read below: column 0 is the _ID, column 1 the
            // lookup key.
            cursor = context.getContentResolver().query(lookup,
                    new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.LOOKUP_KEY}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is used when several contacts share the number.
                return ContactsContract.Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
            }
        } catch (Exception e) {
            Log.e(TAG, "Phone book not readable", e);
        } finally {
            // The cursor is closed on every path, including the return inside try, because finally
            // runs before the method returns.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /** Shows the phone-book contact with this number, or opens the phone book's new contact form filled in. */
    public static void addToNativePhonebook(Context context, String number, String name, String email) {
        if (context == null) {
            return;
        }
        // A null or empty number gives null here, so the insert form opens.
        Uri existing = contactExistsInPhonebook(context, number);
        Intent intent;
        if (existing != null) {
            intent = new Intent(Intent.ACTION_VIEW, existing);
        } else {
            intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
            // The email is added only when present; the name and number are put even when null.
            if (!TextUtils.isEmpty(email)) {
                intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            }
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No phone book app", e);
        }
    }
}
