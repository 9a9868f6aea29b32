/*
 * Supplies avatar bitmaps to the base class's loader thread from the device's contacts, treating
 * the key as a phone number. getBitmap looks the number up with PhoneLookup and builds the
 * matching contact URI from the first row's _ID. It then opens the contact's photo stream twice,
 * once to choose a scale factor and once to decode, and crops the result. Any failure is logged
 * and yields null, so the placeholder that displayImage already set stays in the view.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;

import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.io.InputStream;

public class ContactAvatarManager extends AvatarManager {
	private static final String TAG = Log.getTagClient(ContactAvatarManager.class);

	/**
	 * Used only to reach the ContentResolver, from the loader thread.
	 */
	private Context ctx;
	
	public ContactAvatarManager(Context ctx) {
		super();
		this.ctx = ctx;
	}

	/**
	 * Runs on the loader thread, so the contact query and photo decoding stay off the UI thread.
	 */
	@Override
	protected Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        
        // Uri.encode makes the key a single escaped path segment, so characters such as '+' or
        // spaces in a number are kept.
        Uri contactUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(key));
        
        Uri photoUri = null;
        ContentResolver cr = ctx.getContentResolver();
        Cursor contact = null;
        if (cr != null) {
        	try {
        		// A failed query is logged and not rethrown, which leaves contact null and skips
        		// the photo step.
        		contact = cr.query(contactUri, new String[] {BaseColumns._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
        	} catch (Exception e) {
        		Log.e(TAG, "DB exception - not fatal - avatar will be missing", e);
        	}
        }
        // Only the first matching row is read; if several contacts share the number, the
        // provider's first row decides the photo.
        if (contact != null && contact.moveToFirst()) {
			long userId = contact.getLong(contact.getColumnIndex(BaseColumns._ID));
			photoUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, userId);

        }
        if (photoUri != null) {
            try {
                // The first stream is read by getScaleFactor, so a second stream is opened for the
                // actual decode.
                InputStream fis = Contacts.openContactPhotoInputStream(cr, photoUri);
                int factor = ImageScaleUtils.getScaleFactor(fis);
                fis.close();

                InputStream bis = Contacts.openContactPhotoInputStream(cr, photoUri);
                bitmap = ImageScaleUtils.getAvatarBitmap(factor, bis);
                bis.close();
            } catch (Exception e) {
            	Log.e(TAG, "IS exception - not fatal - avatar will be missing", e);
            }
        }
        // The cursor is closed only after the photo has been read, on both the success and the
        // failure path.
        if (contact != null) {
            contact.close();
        }
        
        // Crop avatar just for contacts
        if (bitmap != null) {
            bitmap = BitmapUtils.getCroppedBitmap(bitmap);
        }
        
        return bitmap;
	}
	
}
