package com.belrito.android.common.contacts.avatars;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.BitmapUtils;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.xmpp.android.core.util.ImageScaleUtils;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Holds the user's own avatar in memory and notifies the registered listeners whenever it changes.
 */
public class OwnAvatarManager {
	/** Own avatar, null if not defined or not valid */
	private Bitmap ownAvatar;
	private ArrayList<OwnAvatarChangedListener> avatarChangedListener = new ArrayList<OwnAvatarChangedListener>();

	public void addOwnAvatarChangedListener(OwnAvatarChangedListener listener) {
		avatarChangedListener.add(listener);
	}
	public void removeOwnAvatarChangedListener(OwnAvatarChangedListener listener) {
		avatarChangedListener.remove(listener);
	}

	/**
	 * Clears own avatar.
	 */
	public void clearOwnAvatar() {
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		// The avatar is cleared only while XMPP is connected. Otherwise a toast is shown and the
		// current avatar is kept.
		if(app.isXmppConnected()) {
			ownAvatar = null;
			// An empty string is sent to the server as the cleared avatar.
			updatePresenceAvatar("");
			for(OwnAvatarChangedListener listener : avatarChangedListener) {
				listener.onAvatarChanged();
			}
		} else {
			BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
		}
	}

	/**
	 * Sets own avatar.
	 * @param avatarBytes avatar bitmap image data
	 *
	 */
	public void setOwnAvatar(final byte[] avatarBytes) {
		// This variant only updates the local copy and sends nothing to the server. Listeners are
		// notified even when decoding yields null.
		Bitmap avatar = ImageScaleUtils.getDownscaledAvatarBitmap(avatarBytes);
		ownAvatar = avatar;
		for(OwnAvatarChangedListener listener : avatarChangedListener) {
			listener.onAvatarChanged();
		}
	}


	/**
	 * Sets own avatar.
	 * @param newAvatar Bitmap image data
	 *
	 */
	public void setOwnAvatar(final Bitmap newAvatar) {
		Bitmap avatar = newAvatar;
		ownAvatar = avatar;
		// This variant pushes the avatar to the server as Base64 before the listeners are
		// notified.
		String avatarStrBase64 = AvatarUtils.convertBitmapToString(avatar);
		updatePresenceAvatar(avatarStrBase64);
		for(OwnAvatarChangedListener listener : avatarChangedListener) {
			listener.onAvatarChanged();
		}
	}

	/**
	 * Update presence and avatar into server
	 *  @param avatarStrBase64 Bitmap image base 64 encoded data
	 */
	private void updatePresenceAvatar(final String avatarStrBase64) {
		ClientCommonApplication.getInstance().getXmppManager().updateOwnAvatar(avatarStrBase64);
	}

	/**
	 * Sets current own avatar to ImageView.
	 * @param iv view to be set. Must support setImageBitmap call.
	 */
	public void setOwnAvatar(final ImageView iv) {
		if (ownAvatar == null) {
			AvatarUtils.setDefaultProfileAvatar(iv, ContactUtils.getOwnInitials());
		} else {
			// Cropping happens on each call; the stored bitmap stays uncropped.
			iv.setImageBitmap(BitmapUtils.getCroppedBitmap(ownAvatar));
		}
	}

	/**
	 * Same as setOwnAvatar(ImageView), but the placeholder is the chat-list default.
	 */
	public void setOwnAvatarForChatList(ImageView iv) {
		if(ownAvatar==null) {
			AvatarUtils.setDefaultAvatar(iv, ContactUtils.getOwnInitials());
		} else {
			iv.setImageBitmap(BitmapUtils.getCroppedBitmap(ownAvatar));
		}

	}
}
