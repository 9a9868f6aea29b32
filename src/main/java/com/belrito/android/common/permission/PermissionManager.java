/*
 * Reports whether the runtime permissions behind each call or app feature are granted. Each check
 * asks ContextCompat, against the application context, about one or more Manifest permissions and
 * requires all of them. hasAllPermissions combines these checks with the LicenseManager flags, so
 * audio and video permissions are required only when the matching license is present. The ringtone
 * check tries to open the configured ringtone with a MediaPlayer rather than only testing a
 * permission.
 */
package com.belrito.android.common.permission;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.content.ContextCompat;

import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.CallTonePlayer;

import org.belrito.common.application.ClientCommonApplication;

public class PermissionManager {

	/**
	 * Request codes for permission prompts. They differ so that each prompt's result can be told
	 * apart.
	 */
	public static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 101;
	public static final int REQUEST_CODE_PERMISSION_STORAGE = 102;

	public boolean hasVoipCallPermissions() {
		return ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
				Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasVideoCallPermissions() {
		return ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Mobile calling requires all three: processing outgoing calls, placing calls and reading
	 * phone state.
	 */
	public boolean hasMobileCallPermissions() {
		return ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
				Manifest.permission.PROCESS_OUTGOING_CALLS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
						Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
	}

	public boolean hasContactsPermissions() {
		return ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
				Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
						Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Write access to storage is required as well as the camera, so a denied storage permission
	 * alone makes this false.
	 */
	public boolean hasCameraPermissions() {
		return ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true without probing when audio is unlicensed or storage write is granted. Only
	 * otherwise is the ringtone opened.
	 */
	public boolean hasRingTonePermission() {
		if (LicenseManager.getInstance().isAudioLicensed()
				&& ContextCompat.checkSelfPermission(ClientCommonApplication.getInstance(),
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// The stored ringtone string is parsed as a URI below. If parsing or setDataSource
			// throws, the catch reports the permission as missing.
			String strRingtonePreference = CallTonePlayer.getPhoneRingToneStr(ClientCommonApplication.getInstance());

			// The ringtone is readable if it can be set as a data source
			try {
				Uri ringtoneUri = Uri.parse(strRingtonePreference);
				MediaPlayer mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(ClientCommonApplication.getInstance(), ringtoneUri);
			} catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	public boolean hasAllPermissions() {
		// Example: contacts and mobile granted, audio licensed but RECORD_AUDIO denied gives false
		// at the second group. With no video license, the last group is true whatever the camera
		// or ringtone state.
		return hasContactsPermissions() && hasMobileCallPermissions() && (!LicenseManager.getInstance().isAudioLicensed() || hasVoipCallPermissions())
				&& (!LicenseManager.getInstance().hasVideoLicense() || (hasVideoCallPermissions() && hasRingTonePermission()));
	}
}
