/*
 * Lets the user view and edit their own presence: a status picked from four mutually exclusive
 * checkable rows, a personal message, and an avatar, alongside their display name and location. A
 * status click or an edited message goes through checkStatus and changePresence to
 * OwnPresenceManager. The message is edited in a separate activity whose result comes back through
 * onActivityResult. A new avatar passes from a chooser dialog to a camera or gallery app, then to
 * a crop activity, and finally a background thread hands the bitmap to OwnAvatarManager. Presence,
 * avatar, network and XMPP connection callbacks arrive from other threads and are posted to the UI
 * thread to refresh views or show and dismiss progress dialogs.
 */
package com.belrito.android.common.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.EditIMMessageActivity;
import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.OnNetworkStateChangedListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceEditFragment extends BaseFragment implements View.OnClickListener, OwnAvatarChangedListener,
		OwnPresenceChangedListener, ConnectionEventListener, OnNetworkStateChangedListener {

	/**
	 * Subfolder of external storage where camera captures are written before cropping.
	 */
	private static final String CAMERA_AVATAR_DIRECTORY = "Pictures";

	/**
	 * Avatar menu commands: each is stored in a DialogListItem and switched on in
	 * startAvatarChangeActivity. The camera command is only offered when a camera and a capture
	 * app exist.
	 */
	private static final int AVATAROPTION_CAMERA = 0;

	private static final int AVATAROPTION_SELECT = 1;

	private static final int AVATAROPTION_CLEAR = 2;

	/**
	 * Request codes for startActivityForResult. onActivityResult tells the results apart by these
	 * values, so they must stay distinct from each other.
	 */
	private static final int YOUR_SELECT_PICTURE_REQUEST_CODE = 18171;

	private static final int CROP_REQUEST_CODE = 18173;

	private static final int MESSAGE_REQUEST_CODE = 18174;

	private static final int CONFIGURE_REQUEST_CODE = 18175;

	/**
	 * Extra key under which the message editor returns the new personal message, read in
	 * onActivityResult.
	 */
	public static final String EXTRA_MESSAGE = "extra_message";

	public static final String EXTRA_AVATAR = "extra_avatar";

	private ClientCommonApplication app = ClientCommonApplication.getInstance();

	private OwnAvatarManager ownAvatarManager = ClientCommonApplication.getInstance().getOwnAvatarManager();

	private OwnPresenceManager ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();

	private CheckedTextView online;

	private CheckedTextView away;

	private CheckedTextView busy;

	private CheckedTextView offline;

	private TextView message;
	
	private TextView configure;

	private ImageView avatar;

	/**
	 * File URI handed to the camera app as its output target. onActivityResult reads it back when
	 * the result carries no picked URI.
	 */
	private Uri cameraAvatarFileUri;

    /**
     * At most one of these progress dialogs is showing at a time: each show method dismisses both
     * before creating its own.
     */
    private ProgressDialog xmppConnectDialog;

    private ProgressDialog xmppDisconnectDialog;

	private TextView ownName;

	private TextView ownPresenceTextView;

	private TextView ownLocationTextView;

	private LinearLayout presence_rules_layout;

	private Toolbar toolbar;

	/**
	 * Last known network state. It is seeded by the return value of
	 * registerNetworkStateChangeListener and updated by onNetworkStateChanged, and it drives
	 * handleNetwork.
	 */
	private boolean hasNetwork = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registered before the view exists and removed in onDestroy, so XMPP connect and
		// disconnect events are received for the whole fragment lifetime.
		ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.presence_edit_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initToolbar(view);

		ownName = (TextView) view.findViewById(R.id.name_view);
		// With no profile data the name is cleared rather than left at the layout default.
		UserProfileData userProfileData = app.getUserProfileData();
		if (userProfileData != null) {
			ownName.setText(ContactUtils.getDisplayName(userProfileData));
		} else {
			ownName.setText("");
		}
		// The own message is shown in the presence list, so hide the one in the title
		view.findViewById(R.id.own_message).setVisibility(View.GONE);
		// Avatar
		avatar = (ImageView) view.findViewById(R.id.avatar);
		avatar.setContentDescription(getString(R.string.accessibility_profilepicture_change));
		ownAvatarManager.setOwnAvatar(avatar);
		avatar.setFocusable(true);
		avatar.setOnClickListener(this);

		// Current Presence
		ownPresenceTextView = (TextView) view.findViewById(R.id.status_text);
		// The status text and icon are set once here; later changes arrive through
		// onPresenceChanged and updatePresenceUI.
		int status = app.getOwnPresenceManager().getStatus();
		Drawable statusIcon = ResUtils.getPresenceDrawable(status, 2);
		ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);
		ownPresenceTextView.setText(ResUtils.getXMPPStatusText(app, status));

		ownLocationTextView = (TextView) view.findViewById(R.id.location_text);
		ownLocationTextView.setCompoundDrawablesWithIntrinsicBounds(
				ResUtils.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText),
				null, null, null);
		String location = ownPresenceManager.getLocation();
		// The location row is collapsed entirely when there is no location, so no empty line with
		// an icon remains. The content description prefixes a label for screen readers.
		if (TextUtils.isEmpty(location)) {
			ownLocationTextView.setVisibility(View.GONE);
		} else {
			ownLocationTextView.setVisibility(View.VISIBLE);
			ownLocationTextView.setText(location);
			ownLocationTextView
					.setContentDescription(getString(R.string.personal_location) + "\n" + ownLocationTextView.getText());
		}
		// Message
		message = (TextView) view.findViewById(R.id.message);
		message.setFocusable(true);
		message.setText(ownPresenceManager.getMessage());
		message.setOnClickListener(this);

		// Presence state checks
		online = (CheckedTextView) view.findViewById(R.id.online);
		online.setOnClickListener(this);
		// Each row's icon comes from the same presence value that changePresence sends for that
		// row, for example -30 for away and -1000 for offline, so the icon matches the state it
		// sets.
		online.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(0, 2), null, null, null);
		// Only the label differs between tablet and phone here; changePresence likewise sends 0
		// for online on a tablet and -10 otherwise.
		if (app.isTablet()) {
			online.setText(R.string.presence_state_available);
		} else {
			online.setText(R.string.presence_state_available_mobile);
		}

		away = (CheckedTextView) view.findViewById(R.id.away);
		away.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(-30, 2), null, null, null);
		away.setOnClickListener(this);

		busy = (CheckedTextView) view.findViewById(R.id.busy);
		busy.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(100, 2), null, null, null);
		busy.setOnClickListener(this);

		offline = (CheckedTextView) view.findViewById(R.id.offline);
		offline.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(-1000, 2), null, null, null);
		offline.setOnClickListener(this);

		presence_rules_layout = (LinearLayout) view.findViewById(R.id.presence_rules_layout);
		// Presence rules can only be configured while XMPP is connected and CPR is enabled.
		// updatePresenceUI re-evaluates this on every presence change.
		if (!ClientCommonApplication.getInstance().isXmppConnected()
				|| !ClientCommonApplication.getInstance().getXmppManager().isCPREnabled()) {
			presence_rules_layout.setVisibility(View.GONE);
		}
		
		configure = (TextView) view.findViewById(R.id.configure);
		configure.setOnClickListener(this);	

		// Must run after all four rows are bound, since checkStatus touches every one of them.
		updateChecks();

		// Registration returns the current network state, which seeds hasNetwork before
		// handleNetwork shows or hides the status rows.
		hasNetwork = ClientCommonApplication.getInstance().getConnectionManager()
						.registerNetworkStateChangeListener(this);
		handleNetwork();

		// Presence updates are only wanted while views exist, matching their removal in
		// onDestroyView. Avatar updates stay registered until onDestroy.
		ownPresenceManager.addOwnPresenceChangedListener(this);
		ownAvatarManager.addOwnAvatarChangedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Feed accessibility with title of the page when fragment is opened
		if (toolbar != null) {
			ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
		}
	}

	/**
	 * Mirrors the manager's current state onto the rows, tested in the order online, away, busy,
	 * offline. If none of the four checks matches, the checked rows stay as they were.
	 */
	private void updateChecks() {
		if (ownPresenceManager.isOnline()) {
			checkStatus(online);
		} else if (ownPresenceManager.isAway()) {
			checkStatus(away);
		} else if (ownPresenceManager.isBusy()) {
			checkStatus(busy);
		} else if (ownPresenceManager.isOffline()) {
			checkStatus(offline);
		}
	}

	/**
	 * Without network the whole availability section is hidden and message clicks are detached, so
	 * neither status nor message can be changed offline. getView() must be non-null, so this may
	 * only run while the view exists.
	 */
	private void handleNetwork() {
		if (hasNetwork) {
			getView().findViewById(R.id.availability_title).setVisibility(View.VISIBLE);
			online.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.away_separator).setVisibility(View.VISIBLE);
			away.setVisibility(View.VISIBLE);
			getView().findViewById(R.id.busy_separator).setVisibility(View.VISIBLE);
			busy.setVisibility(View.VISIBLE);
			// When chat push notifications are enabled, the offline row and its separator stay
			// hidden even with network, so only three states can be chosen.
			if (ClientCommonApplication.getInstance().getUCConfiguration()
					.arePushNotificationsForChatEnabled()) {
				offline.setVisibility(View.GONE);
				getView().findViewById(R.id.offline_separator).setVisibility(View.GONE);
			} else {
				offline.setVisibility(View.VISIBLE);
				getView().findViewById(R.id.offline_separator).setVisibility(View.VISIBLE);
			}
			// Reattaches the listener that the no-network branch removed.
			message.setOnClickListener(this);

		} else {
			getView().findViewById(R.id.availability_title).setVisibility(View.GONE);
			online.setVisibility(View.GONE);
			getView().findViewById(R.id.away_separator).setVisibility(View.GONE);
			away.setVisibility(View.GONE);
			getView().findViewById(R.id.busy_separator).setVisibility(View.GONE);
			busy.setVisibility(View.GONE);
			getView().findViewById(R.id.offline_separator).setVisibility(View.GONE);
			offline.setVisibility(View.GONE);
			message.setOnClickListener(null);
		}

	}

	/**
	 * Called from onViewCreated before the other views are bound. The back arrow delegates to the
	 * activity's back handling.
	 */
	private void initToolbar(View view) {
		toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
		toolbar.setVisibility(View.VISIBLE);
		updateToolbar();
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		toolbar.setTitle(R.string.title_presence_edit);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * Besides invalidating the activity menu, the toolbar's own menu is prepared directly, because
	 * it is not driven by the activity's options menu.
	 */
	@Override
	public void updateToolbar() {
		// Only need to tell the system to redraw the options menu. Then it
		// will call onCreateOptionsMenu (later) to redraw the menu items.
		if (getActivity() != null && !isDetached()) {
			getActivity().supportInvalidateOptionsMenu();
		}

		if (toolbar != null) {
			onPrepareOptionsMenu(toolbar.getMenu());
		}
	}

	@Override
	public void onDestroyView() {
		// Matches the registration in onViewCreated, so callbacks stop before the views they touch
		// are released.
		ownPresenceManager.removeOwnPresenceChangedListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Removes the listeners added in onCreate and onViewCreated and closes any progress
		// dialog, so no dialog outlives the fragment's window.
		ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);
		ClientCommonApplication.getInstance().getConnectionManager().unregisterNetworkStateChangeListener(this);
		ownAvatarManager.removeOwnAvatarChangedListener(this);
		dismissDialogs();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results that arrive after the activity is finishing are ignored. A result code of -7
		// only triggers the failure toast; any other non-OK code is dropped.
		if (isParentActivityAlive()) {
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {
					case YOUR_SELECT_PICTURE_REQUEST_CODE:
						Uri avatarUri;
						// A gallery app returns the picked picture in the data,
						// a camera app does not
						if ((data == null || data.getData() == null || MediaStore.ACTION_IMAGE_CAPTURE.equals(data
								.getAction()))) {
							// for cameras the picture is saved to the
							// dedicated uri
							avatarUri = cameraAvatarFileUri;
						} else {
							// for galleries the uri of the picked picture is
							// returned in the data field
							avatarUri = data.getData();
						}

						// Both sources go through the crop step; its result comes back as
						// CROP_REQUEST_CODE.
						Intent intent = new Intent(getActivity(), CropImageActivity.class);
						intent.setType("image/*");
						intent.setData(avatarUri);
						startActivityForResult(intent, CROP_REQUEST_CODE);

						break;

					case CROP_REQUEST_CODE:
						// The cropped image arrives as a Bitmap extra, and the upload is moved off
						// the UI thread.
						Bitmap croppedAvatar = data.getParcelableExtra("cropped_bitmap");
						ChangeAvatarThread changeAvatarThread = new ChangeAvatarThread(croppedAvatar);
						changeAvatarThread.start();
						break;
					case MESSAGE_REQUEST_CODE:
						// Shows the edited text first, because changePresence reads the message
						// from this view. Passing false marks that only the message changed, not
						// the status.
						String imMessage = data.getStringExtra(EXTRA_MESSAGE);
						message.setText(imMessage);
						changePresence(false);
					default:
						// Do nothing
						break;
				}
			} else if (resultCode == -7) {
				BackgroundToast.show(getActivity(), getString(R.string.avatar_update_failed));
			}
		}
	}

	public void onClick(View v) {
		// The avatar and the four status rows are compared with equals, while message and
		// configure are compared by reference; both identify the same bound views.
		if (v.equals(avatar)) {
			openImageIntent();
		} else if (v == message) {
			Intent activity = new Intent(getActivity(), EditIMMessageActivity.class);
			activity.putExtra("extra_im_status", ownPresenceManager.getMessage());
			startActivityForResult(activity, MESSAGE_REQUEST_CODE);
		} else if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(offline)) {
			// Updates the checks before changePresence, since it derives the presence value from
			// whichever row is checked.
			checkStatus((CheckedTextView) v);
			changePresence(true);

		} else if (v == configure) {
			Intent activity = new Intent(getActivity(), PresenceRulesActivity.class);
			startActivityForResult(activity, CONFIGURE_REQUEST_CODE);
		}

	}

	/**
	 * Builds the presence value from the checked row: online gives 0 on tablets and -10 otherwise,
	 * away -30, busy 100, offline -1000. With no row checked, the online value is used. The
	 * message text always comes from the message view.
	 */
	private void changePresence(boolean isPresenceChanged) {
		
		int presence;
		if (app.isTablet()) {
			presence = 0;
		} else {
			presence = -10;
		}
		String messageText = message.getText().toString();
		
		if (online.isChecked()) {
			if (app.isTablet()) {
				presence = 0;
			} else {
				presence = -10;
			}
		} else if (away.isChecked()) {
			presence = -30;
		} else if (busy.isChecked()) {
			presence = 100;
		} else if (offline.isChecked()) {
			presence = -1000;
			// Offline keeps the stored message. If the view shows different text, for example a
			// just-edited message, the view is reset to the stored text with a warning, and the
			// stored text is what gets sent.
			String personalMessage = ownPresenceManager.getMessage();
			if (personalMessage != null && !personalMessage.equals(messageText)) {
				Toast.makeText(getActivity(), R.string.message_offline_change_warning, Toast.LENGTH_SHORT).show();
				messageText = personalMessage;
				message.setText(personalMessage);
			}
		}

		// isPresenceChanged is true for status clicks and false for message edits.
		ownPresenceManager.changePresence(presence, messageText, isPresenceChanged);
	}

	@Override
	public void onAvatarChanged() {
		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ownAvatarManager.setOwnAvatar(avatar);
				}
			});
		}
	}

	/**
	 * Clears the other three rows and then checks the given one, keeping exactly one of the four
	 * checked. Clicking the already checked row leaves it checked, so it cannot be toggled off.
	 */
	private void checkStatus(CheckedTextView button) {
		if (button == online) {
			away.setChecked(false);
			busy.setChecked(false);
			offline.setChecked(false);
		} else if (button == away) {
			online.setChecked(false);
			busy.setChecked(false);
			offline.setChecked(false);
		} else if (button == busy) {
			online.setChecked(false);
			away.setChecked(false);
			offline.setChecked(false);
		} else if (button == offline) {
			online.setChecked(false);
			away.setChecked(false);
			busy.setChecked(false);
		}

		if (!button.isChecked())
			button.setChecked(true);
	}

	private void openImageIntent() {
		ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
		PackageManager packageManager = getActivity().getPackageManager();

		// Offer the camera only if an app can handle the capture intent
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera entry needs both a camera on the device and an activity that resolves the
		// capture intent, otherwise launching it would fail.
		List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, PackageManager.MATCH_DEFAULT_ONLY);
		boolean isCameraIntentAvailable = listCam.size() > 0 ? true : false;
		if (Camera.getNumberOfCameras() > 0 && isCameraIntentAvailable) {
			items.add(new DialogListItem(getString(R.string.avatar_menu_use_camera), AVATAROPTION_CAMERA));
		}
		items.add(new DialogListItem(getString(R.string.avatar_menu_choose_existing_photo), AVATAROPTION_SELECT));
		items.add(new DialogListItem(getString(R.string.avatar_menu_clear_profile_photo), AVATAROPTION_CLEAR));

		if (items.size() == 1) {
			startAvatarChangeActivity(items.get(0).getCommand());
		} else {
			DialogListItem[] itemsArray = new DialogListItem[items.size()];
			for (int i = 0; i < itemsArray.length; i++) {
				itemsArray[i] = items.get(i);
			}
			// The adapter holds the item list; a click maps the row position back to its command
			// and starts that action before closing the dialog.
			final DialogListAdapter adapter = new DialogListAdapter(getActivity(), items);

			ListView list = new ListView(getActivity());
			list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
			list.setDividerHeight(1);
			list.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
			list.setAdapter(adapter);

			ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getActivity());
			builder.setTitle(R.string.change_profile_photo);
			builder.setContentView(list);
			// Back, an outside touch or Cancel all close the dialog without any action.
			builder.setCancelable(true);
			builder.setCanceledOnTouchOutside(true);
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});

			final ThemedAlertDialog dialog = builder.build();
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					int action = adapter.getItem(position).getCommand();
					startAvatarChangeActivity(action);
					dialog.dismiss();
				}
			});

			dialog.show();
		}
	}

	private void startAvatarChangeActivity(int selectedOption) {
		switch (selectedOption) {
			case AVATAROPTION_CAMERA:
				// Without camera permission, a request is made only for the permissions that are
				// missing. If nothing is missing, this branch does nothing.
				if (ClientCommonApplication.getInstance().getPermissionManager().hasCameraPermissions()) {
					startCameraIntent();
				} else {
					ArrayList<String> permissionsNeeded = new ArrayList<>();
					ArrayList<String> permissionsList = new ArrayList<>();
					if (!addPermission(permissionsList, Manifest.permission.CAMERA)) {
						permissionsNeeded.add(getString(R.string.permission_group_camera));
					}
					if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
						permissionsNeeded.add(getString(R.string.permission_group_storage));
					}
					if (permissionsList.size() > 0) {
						// permissionsNeeded holds group names for permissions where the system
						// says no rationale should be shown. Those names are listed
						// comma-separated in an explanatory dialog, and the request is made from
						// its OK button. Example: camera and storage both qualifying gives
						// "camera, storage" in the message.
						if (permissionsNeeded.size() > 0) {

							// Need Rationale
							StringBuilder message = new StringBuilder(
									permissionsNeeded.get(0));

							for (int i = 1; i < permissionsNeeded.size(); i++) {
								message.append(", ").append(
										permissionsNeeded.get(i));
							}
							showPermissionsRequestDialog(
									getString(R.string.permission_message_title),
									String.format(
											getString(R.string.permission_message_body),
											message.toString()),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											ActivityCompat.requestPermissions(
													getActivity(),
													permissionsList.toArray(
															new String[permissionsList
																	.size()]),
													101);
											dialog.dismiss();
										}
									});
							// Returns so the direct request below is not issued as well as the one
							// from the dialog.
							return;
						}

						// Ask 1st time
						ActivityCompat
								.requestPermissions(
										getActivity(),
										permissionsList.toArray(new String[permissionsList
												.size()]),
										101);
					}

				}
				break;
			case AVATAROPTION_SELECT:
				// ACTION_GET_CONTENT with an image type lets any content provider supply a
				// picture. The chooser title reuses the dialog title.
				Intent galleryintent = new Intent();
				galleryintent.setType("image/*");
				galleryintent.setAction(Intent.ACTION_GET_CONTENT);
				Intent galleryChooserIntent = Intent.createChooser(galleryintent,
						getString(R.string.change_profile_photo));
				startActivityForResult(galleryChooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
				break;

			case AVATAROPTION_CLEAR:
				// Clearing needs no activity result; the manager's avatar callback refreshes the
				// image.
				app.getOwnAvatarManager().clearOwnAvatar();
				break;

			default:
				break;
		}
	}

	/**
	 * Adds the permission to the list when it is not granted. It returns false only when it is
	 * missing and shouldShowRequestPermissionRationale is false; granted permissions, or missing
	 * ones with a rationale flag, return true.
	 */
	private boolean addPermission(ArrayList<String> permissionsList,
			String permission) {
		if (ContextCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
			permissionsList.add(permission);
			// Check for Rationale Option
			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
					permission))
				return false;
		}

		return true;
	}

	private void showPermissionsRequestDialog(String title, String message,
			DialogInterface.OnClickListener okListener) {
		// Not cancelable, so the user must press OK, which triggers the permission request.
		new ThemedAlertDialog.Builder(getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, okListener).setCancelable(false).build().show();
	}

	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Code 101 matches the requests made in startAvatarChangeActivity. The camera starts
			// only if permissions are now held; a denial does nothing.
			case 101:
				if (ClientCommonApplication.getInstance().getPermissionManager()
						.hasCameraPermissions()) {
					startCameraIntent();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void startCameraIntent() {
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Creates the folder if needed and points the capture at a timestamped file, so the photo
		// lands at a known URI that onActivityResult can read back.
		final File root = new File(Environment.getExternalStorageDirectory() + File.separator
				+ CAMERA_AVATAR_DIRECTORY + File.separator);
		root.mkdirs();
		final String fname = getUniqueImageFilename();
		File sdImageMainDirectory = new File(root, fname);
		cameraAvatarFileUri = Uri.fromFile(sdImageMainDirectory);

		captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraAvatarFileUri);
		Intent cameraChooserIntent = Intent.createChooser(captureIntent, getString(R.string.change_profile_photo));
		// Uses the gallery request code on purpose: onActivityResult handles camera and gallery
		// results in one case.
		startActivityForResult(cameraChooserIntent, YOUR_SELECT_PICTURE_REQUEST_CODE);
	}

	private String getUniqueImageFilename() {
		// The name has second resolution and a .png suffix, with no timezone or locale set on the
		// format.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "Avatar_" + timeStamp + ".png";
		return imageFileName;
	}

	/**
	 * Runs the avatar upload off the UI thread. It toasts through BackgroundToast with the
	 * application context, since the fragment may be gone by then.
	 */
	private class ChangeAvatarThread extends Thread {
		private Bitmap avatar;

		public ChangeAvatarThread(Bitmap avatar) {
			this.avatar = avatar;
		}

		@Override
		public void run() {
			// Without an XMPP connection the bitmap is dropped and the user is told the service is
			// unavailable.
			if (app.isXmppConnected()) {
				Context ctx = ClientCommonApplication.getInstance();
				BackgroundToast.show(ctx, ctx.getString(R.string.updating_avatar));
				ownAvatarManager.setOwnAvatar(avatar);
			} else {
				BackgroundToast.show(app, app.getString(R.string.xmpp_not_available));
			}
		}
	}

	@Override
	protected View getFocusPool() {
		return null;
	}

	@Override
	public void onPresenceChanged() {
		updatePresenceUI();
	}

    /**
     * Reads the profile, status and icon on the calling thread, then applies them to the views on
     * the UI thread. The name falls back to empty when there is no profile data.
     */
    private void updatePresenceUI() {
        final UserProfileData userProfileData = app.getUserProfileData();
        final int status = app.getOwnPresenceManager().getStatus();
        final Drawable statusIcon = ResUtils.getPresenceDrawable(status, 2);
        String vName = "";
        if (userProfileData != null) {
            vName = ContactUtils.getDisplayName(userProfileData);
        }
        final String name = vName;

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Avatar
                    ownAvatarManager.setOwnAvatar(avatar);
                    // Own Profile
                    ownName.setText(name);
                    // Current Presence
                    ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(statusIcon, null, null, null);
                    ownPresenceTextView.setText(ResUtils.getXMPPStatusText(app, status));
                    // Personal location
                    String location = ownPresenceManager.getLocation();
                    // Same location handling as in onViewCreated, so both paths show or hide the
                    // row consistently.
                    if (TextUtils.isEmpty(location)) {
                        ownLocationTextView.setVisibility(View.GONE);
                    } else {
                        ownLocationTextView.setVisibility(View.VISIBLE);
                        ownLocationTextView.setText(location);
                        ownLocationTextView.setContentDescription(getString(R.string.personal_location) + "\n"
                                + ownLocationTextView.getText());
                    }
                    // Message
                    message.setText(ownPresenceManager.getMessage());
                    // Accessibility for the message
                    if (!TextUtils.isEmpty(message.getText())) {
                        message.setContentDescription(getString(R.string.personal_message) + "\n"
                                + message.getText());
                    } else {
                        message.setContentDescription("");
                    }
                    // Show/Hide the presence rules section according to the CPR setting
                    if (!ClientCommonApplication.getInstance().isXmppConnected()
                                    || !ClientCommonApplication.getInstance().getXmppManager().isCPREnabled()) {
                        presence_rules_layout.setVisibility(View.GONE);
                    } else {
                        if (ClientCommonApplication.getInstance().getXmppManager().isCPREnabled()) {
                            presence_rules_layout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Presence state checks
                    updateChecks();
                }
            });
        }
    }

	/**
	 * Guards every path that posts to or reads from the activity after it may have detached or
	 * started finishing.
	 */
	private boolean isParentActivityAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}

	@Override
	public void onNetworkStateChanged(boolean isConnected) {
		// Stores the new state before posting, so handleNetwork reads the current value when it
		// runs on the UI thread.
		hasNetwork = isConnected;
		runOnUiThreadIfAttached(new Runnable() {

			@Override
			public void run() {
				handleNetwork();
			}
		});

	}

    /**
     * Any connectivity outcome ends a pending connect or disconnect, so the progress dialogs are
     * closed on the UI thread.
     */
    private void handleConnectivityChange() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                }
            });
        }
    }

	@Override
	public void onConnectivityChange() {
		handleConnectivityChange();
	}

	@Override
	public void onLogoutXmppOnlyStarted() {
		showXmppDisconnectDialog();
	}

	@Override
	public void onLoginXmppOnlyStarted() {
		showXmppConnectDialog();
	}

    @Override
    public void onXmppOnlyConnectFailed() {
        handleConnectivityChange();
        // The dialog dismissal is posted first, then the toast, so both run in that order on the
        // UI thread.
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                BackgroundToast.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
                }
            });
        }
    }

    @Override
    public void onXmppOnlyConnect() {
        handleConnectivityChange();

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_connected));
                }
            });
        }
    }

    private void showXmppConnectDialog() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                    // Not cancelable: it only goes away through dismissDialogs.
                    xmppConnectDialog = new ProgressDialog(getActivity());
                    xmppConnectDialog.setCancelable(false);
                    xmppConnectDialog.setMessage(getString(R.string.connecting));
                    xmppConnectDialog.show();
                }
            });
        }
    }

    private void showXmppDisconnectDialog() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialogs();
                    xmppDisconnectDialog = new ProgressDialog(getActivity());
                    xmppDisconnectDialog.setCancelable(false);
                    xmppDisconnectDialog.setMessage(getString(R.string.disconnecting));
                    xmppDisconnectDialog.show();
                }
            });
        }
    }

    /**
     * Only dialogs that are showing are dismissed and nulled; a dialog that is created but not
     * showing keeps its reference.
     */
    private void dismissDialogs() {
        if (xmppConnectDialog != null && xmppConnectDialog.isShowing()) {
            xmppConnectDialog.dismiss();
            xmppConnectDialog = null;
        }

        if (xmppDisconnectDialog != null && xmppDisconnectDialog.isShowing()) {
            xmppDisconnectDialog.dismiss();
            xmppDisconnectDialog = null;
        }
    }

}
