/*
 * Builds avatar bitmaps from image bytes that the XMPP manager returns for a key. getBitmap serves
 * the base class's loader thread, decoding a downscaled avatar and cropping it.
 * getNotificationBitmap is called directly by callers. It sizes the image to the platform's
 * notification large-icon dimensions and crops it the same way. A null result means no usable
 * avatar.
 */
package com.belrito.android.common.contacts.avatars;

import android.content.res.Resources;
import android.graphics.Bitmap;

import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;

import java.io.ByteArrayInputStream;

import org.belrito.common.application.ClientCommonApplication;

public class XmppAvatarManager extends AvatarManager {
	/**
	 * The tag is built from the base class, so log lines appear under AvatarManager's tag.
	 */
	public static final String TAG = Log.getTagClient(AvatarManager.class);
	
	@Override
	public Bitmap getBitmap(String key) {
		byte[] avatarbytes = ClientCommonApplication.getInstance().getXmppManager().getAvatar(key);

        Bitmap bitmap = ImageScaleUtils.getDownscaledAvatarBitmap(avatarbytes);

        
        // A null here covers both missing bytes and a failed decode, so cropping is skipped.
        if (bitmap != null) {
            bitmap = BitmapUtils.getCroppedBitmap(bitmap);
        }
        
        return bitmap;
	}

	/**
	 * Runs synchronously on the caller's thread and bypasses the base class's cache and queue.
	 */
	public Bitmap getNotificationBitmap(String key) {
		byte[] avatarbytes = ClientCommonApplication.getInstance().getXmppManager().getAvatar(key);

        Bitmap bitmap = getNotificationAvatarBitmap(avatarbytes);

        if (bitmap != null) {
            bitmap = BitmapUtils.getCroppedBitmap(bitmap);
        }

        return bitmap;
	}

	/**
	 * Obtains receiver avatar from given byte array.
	 * @param avatarbytes avatar Bitmap image data
	 * @return avatar bitmap
	 */
	private Bitmap getNotificationAvatarBitmap(final byte[] avatarbytes) {
        Bitmap bitmap = null;
        if (avatarbytes != null) {
            try {
					Resources res = ClientCommonApplication.getInstance().getResources();
					// getDimension returns pixels as a float, so the cast truncates any fraction.
					int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
					int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);

                ByteArrayInputStream fis = new ByteArrayInputStream(avatarbytes);
                // Two passes over the same bytes: the first stream picks a subsampling factor for
                // the target size, the second decodes with it.
                int factor = ImageScaleUtils.getScaleFactor(fis, height, width);
                fis.close();
                ByteArrayInputStream bis = new ByteArrayInputStream(avatarbytes);
                bitmap = ImageScaleUtils.getAvatarBitmap(factor, bis);
                bis.close();

                // The subsampled decode need not land exactly on the icon size, so it is rescaled
                // when either side differs.
                if(bitmap.getHeight() != height || bitmap.getWidth() != width)
                	bitmap = Bitmap.createScaledBitmap(bitmap, height, width, false);
            } catch (Exception e) {
            	// On any failure the method returns null, or the unscaled decode if only the
            	// rescale failed.
            	Log.e(TAG, "", e);
            }
        }
        return bitmap;
	}

}
