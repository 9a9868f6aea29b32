/*
 * Shows the user's own conference room: join and leave, chat and call buttons, a collapsible
 * dial-in panel and a list of the other people in the room. onCreate takes the chat manager
 * singleton. onCreateView inflates the layout, registers for room callbacks and wires the click
 * handlers. onResume refreshes the dial-in values and the room state. The shared field myRoom is
 * set by onRoomJoined or onRefresh and cleared by onRoomLeft, and every rebuild of the participant
 * list reads it. View changes made from callbacks are posted through runOnUiThread and are skipped
 * once the activity is finishing.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.MyRoomParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Listens for contact changes only while the own room is joined, for language changes, and for
 * room-list and own-room-id callbacks from the chat manager.
 */
public class MyRoomFragment extends Fragment implements OnContactChangedEventListener, OnLanguageChangedListener,
		OnRoomListRetrievedListener {

	// buttons
	private LinearLayout room_actions;
	private TextView chatLabel;
	private TextView callLabel;
	private TextView roomLabel;

	// dial in
	private TextView dialInTitleLabel;
	private TextView dialInNumberLabel;
	private TextView conferenceIDLabel;
	private TextView moderatorPinLabel;
	private TextView securityPinLabel;
	private TextView emptyText;
	private TextView dial_in_number_value;
	private TextView conference_id_value;
	private TextView moderator_pin_value;
	private TextView security_pin_value;

	private LinearLayout dial_in_header;
	private LinearLayout dial_in_info;
	private ImageView dial_in_group_indicator;
	private RelativeLayout dial_in_content;

	// list
	private MyRoomParticipantAdapter participantAdapter;
	/**
	 * Rebuilt as a new list on every populateParticipants call, and sorted in place by
	 * sortParticipants.
	 */
	private ArrayList<ParticipantData> participants;
	private ListView participantList;
	/**
	 * Assigned in onCreate, so it is already set when onCreateView and the later callbacks use it.
	 */
	private MockMSRPChatManager chatManager;
	/**
	 * Null until the own room is known to be joined; many checks treat null as "not in the room".
	 */
	private GroupChatBean myRoom;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		chatManager = MockMSRPChatManager.getInstance();
		// Without this, onPrepareOptionsMenu and onOptionsItemSelected would never be called for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.rooms_myroom_fragment, container, false);
		// Paired with the removal in onDestroy.
		chatManager.addRoomListRetrievedListener(this);

		// buttons
		room_actions = (LinearLayout) view.findViewById(R.id.room_actions);
		final ClientCommonApplication app = ClientCommonApplication.getInstance();

		// On tablets the call, chat and join buttons are hidden, but they are still wired below so
		// updateRoomButtons can run.
		if (app.isTablet()) {
			room_actions.setVisibility(View.GONE);
		}

		// initiate call
		callLabel = (TextView) view.findViewById(R.id.callLabel);
		callLabel.setText(R.string.call_room);
		callLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean audioOnly;
				boolean makeVideoCall;
				RoomBridgeData roomData = chatManager.getMyRoomInfoData();
				String startUrl = roomData.getConferenceNumber();

				// Audio-only applies only when the configuration asks for it and there is no UVS
				// audio license.
				audioOnly = app.getUCConfiguration().isMyRoomAudioOnly() && !LicenseManager.getInstance().isUvsAudioLicensed();
				// Video is allowed with a plain video license when UVS audio is unlicensed, or
				// with both UVS licenses. Example: UVS audio licensed but UVS video not gives
				// false, so a voice call is placed even when audioOnly is false.
				makeVideoCall = (!LicenseManager.getInstance().isUvsAudioLicensed() && LicenseManager.getInstance().isVideoLicensed())
						|| (LicenseManager.getInstance().isUvsAudioLicensed() && LicenseManager.getInstance().isUvsVideoLicensed());

				CallHelper helper = new CallHelper(getActivity());

				if (makeVideoCall && !audioOnly) {
					helper.makeAudioOrVideoCall(startUrl, roomData);
				} else {
					helper.makeVoiceCall(startUrl, roomData);
				}
			}
		});

		// IM chat with own room
		chatLabel = (TextView) view.findViewById(R.id.chatLabel);
		chatLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startChat();
			}
		});

		// join, leave room
		roomLabel = (TextView) view.findViewById(R.id.roomLabel);
		roomLabel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles on the live joined state of the tracked room; a null myRoom always leads
				// to a join request.
				if (myRoom != null && myRoom.getXmppRoom().getChat().isJoined()) {
					leaveRoom();
				} else {
					app.getXmppManager().joinOwnRoom();
				}
			}
		});
		// Runs only after all three button labels are assigned, because it writes to each of them.
		updateRoomButtons();

		// dial-in info
		dialInTitleLabel = (TextView) view.findViewById(R.id.dial_in_title);
		dialInNumberLabel = (TextView) view.findViewById(R.id.dial_in_number);
		conferenceIDLabel = (TextView) view.findViewById(R.id.conference_id);
		moderatorPinLabel = (TextView) view.findViewById(R.id.moderator_pin);
		securityPinLabel = (TextView) view.findViewById(R.id.security_pin);
		dial_in_header = (LinearLayout) view.findViewById(R.id.dial_in_header);
		dial_in_info = (LinearLayout) view.findViewById(R.id.dial_in_info);
		dial_in_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isShown also checks the parents, so a hidden ancestor makes the click expand the
				// content. The next call then syncs the arrow and the accessibility text to the
				// new state.
				dial_in_content.setVisibility(dial_in_content.isShown() ? View.GONE : View.VISIBLE);
				updateDialInState();
			}
		});
		dial_in_group_indicator = (ImageView) view.findViewById(R.id.dial_in_group_indicator);
		dial_in_content = (RelativeLayout) view.findViewById(R.id.dial_in_content);
		// collapse if tablet
		if (app.isTablet()) {
			dial_in_content.setVisibility(View.GONE);
			dial_in_group_indicator.setImageResource(R.drawable.group_indicator_arrow);
		}
		// Must come after the header, title, indicator and content views are found, since
		// updateDialInState reads all four.
		updateDialInState();

		dial_in_number_value = (TextView) view.findViewById(R.id.dial_in_number_value);
		conference_id_value = (TextView) view.findViewById(R.id.conference_id_value);
		moderator_pin_value = (TextView) view.findViewById(R.id.moderator_pin_value);
		security_pin_value = (TextView) view.findViewById(R.id.security_pin_value);

		// participant list
		View participantEmptyView = view.findViewById(R.id.participantEmptyView);
		participantList = (ListView) view.findViewById(R.id.participantList);
		// A ListView shows its empty view when its adapter is null or empty, so clearParticipants
		// brings this view back.
		participantList.setEmptyView(participantEmptyView);

		emptyText = (TextView) view.findViewById(R.id.emptyText);

		return view;
	}

	/**
	 * Keeps the arrow image and the header's content description in step with the content's
	 * visibility. Example: visible content gives the expanded arrow and a description of the title
	 * text, a newline, the "expanded" string and a newline.
	 */
	private void updateDialInState() {
		if (dial_in_content.getVisibility() == View.VISIBLE) {
			dial_in_group_indicator.setImageResource(R.drawable.group_indicator_arrow_expanded);
			dial_in_header.setContentDescription(new StringBuilder().append(dialInTitleLabel.getText()).append("\n")
					.append(getString(R.string.accessibility_expanded)).append("\n").toString());
		} else {
			dial_in_group_indicator.setImageResource(R.drawable.group_indicator_arrow);
			dial_in_header.setContentDescription(new StringBuilder().append(dialInTitleLabel.getText()).append("\n")
					.append(getString(R.string.accessibility_collapsed)).append("\n").toString());
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		final ClientCommonApplication app = ClientCommonApplication.getInstance();
		// Enable the options only if myRoom is joined and guest client feature is supported.
		boolean enableGuestClientOptions = app.getUCConfiguration().isGuestClientSupportEnabled() && myRoom != null
				&& myRoom.getXmppRoom().getChat() != null && myRoom.getXmppRoom().getChat().isJoined();

		MenuItem item = menu.findItem(R.id.copy_guest_link);
		if (item != null) {
			item.setVisible(enableGuestClientOptions);
		}

		item = menu.findItem(R.id.reset_guest_link);
		if (item != null) {
			item.setVisible(enableGuestClientOptions);
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		if (item.getItemId() == R.id.copy_guest_link) {
			// Requests the guest link data for the room's session id; myRoom is expected to be set
			// because the item is hidden otherwise.
			ClientCommonApplication.getInstance().getXmppManager().getRoomGuestClientLinkData(myRoom.getSessionId(), 0);
		} else if (item.getItemId() == R.id.reset_guest_link) {
			ClientCommonApplication.getInstance().getXmppManager().resetRoomGuestClientLinkData(myRoom.getSessionId());
			// The toast is shown right after the reset request is sent; no reply is awaited.
			BackgroundToast.show(getActivity(), getString(R.string.guest_link_reset));
		} else {
			retVal = super.onOptionsItemSelected(item);
		}

		return retVal;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dial-in values are refreshed first, then the joined state, buttons and participant list.
		updateDialInIfo();
		onRefresh();
	}

	@Override
	public void onDestroy() {
		// Undoes the registrations from onCreateView and onRoomJoined so the managers stop calling
		// back into a destroyed fragment.
		chatManager.removeRoomsListRetrievedListener(this);
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
		super.onDestroy();
	}

	private void updateDialInIfo() {
		// onOwnRoomIdRetrieved can arrive before the view exists; without a view there is nothing
		// to fill in.
		if (dial_in_info == null) {
			return;
		}

		final RoomBridgeData room = chatManager.getMyRoomInfoData();
		// Without room info the fields keep their previous text.
		if (room == null) {
			return;
		}

		final String dialNumber = room.getNumber();

		if (isParentActivityAlive()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (dial_in_number_value != null) {
						dial_in_number_value.setText(dialNumber);
					}

					if (conference_id_value != null) {
						// Non-UVS rooms show the MeetMe conference id, and keep the old text if
						// that data is null. UVS rooms show the room id.
						if (!"UVS".equals(room.getConfType())) {
							MeetMeConferenceRoomData myRoomBridgeData = ClientCommonApplication.getInstance()
									.getMyRoomDataManager().getMyRoomBridgeData();
							if (myRoomBridgeData != null) {
								conference_id_value.setText(myRoomBridgeData.getConferenceId());
							}
						} else {
							conference_id_value.setText(room.getRoomId());
						}
					}

					// UVS rooms have no pins, so both pin rows are hidden. Other rooms show them,
					// using the room id as the moderator pin and the room pin as the security pin.
					if ("UVS".equals(room.getConfType())) {
						if (moderatorPinLabel != null) {
							moderatorPinLabel.setVisibility(View.GONE);
						}
						if (moderator_pin_value != null) {
							moderator_pin_value.setVisibility(View.GONE);
						}
						if (securityPinLabel != null) {
							securityPinLabel.setVisibility(View.GONE);
						}
						if (security_pin_value != null) {
							security_pin_value.setVisibility(View.GONE);
						}
					} else {
						if (moderatorPinLabel != null) {
							moderatorPinLabel.setVisibility(View.VISIBLE);
						}
						if (moderator_pin_value != null) {
							moderator_pin_value.setVisibility(View.VISIBLE);
							moderator_pin_value.setText(room.getRoomId());
						}
						if (securityPinLabel != null) {
							securityPinLabel.setVisibility(View.VISIBLE);
						}
						if (security_pin_value != null) {
							security_pin_value.setVisibility(View.VISIBLE);
							security_pin_value.setText(room.getPin());
						}
					}
				}
			});
		}
	}

	/**
	 * Brings the fragment in line with the manager. If the room is joined but not yet tracked, it
	 * looks up the chat by the own room id. If a tracked room is no longer joined, it runs the
	 * same teardown as a leave callback. If the room is neither joined nor tracked, nothing
	 * changes.
	 */
	private void onRefresh() {
		boolean isJoined = chatManager.isOwnRoomJoined();

		if (isJoined && myRoom == null) {
			GroupChatBean chatBean = (GroupChatBean) chatManager.findChatByXmppUri(chatManager.getOwnRoomId());
			myRoom = chatBean;
		}
		if (myRoom != null) {
			if (chatManager.isOwnRoomJoined()) {
				updateRoomButtons();
				populateParticipants();
			} else {
				onRoomLeft();
			}
		}
	}

	/**
	 * A null activity means the fragment is detached; a finishing one must not receive new UI
	 * work.
	 */
	private boolean isParentActivityAlive() {
		return getActivity() != null && !getActivity().isFinishing();
	}

	/**
	 * Opens the room chat only when XMPP is enabled and connected and the room chat exists and is
	 * joined. Otherwise, or when the activity does not implement ChatManagementListener, the click
	 * does nothing.
	 */
	private void startChat() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();

		GroupChatBean chatBean = (GroupChatBean) chatManager.findChatByXmppUri(chatManager.getOwnRoomId());

		if (app.isXmppEnabled() && app.isXmppConnected() && chatBean != null && chatBean.getXmppRoom().getChat() != null
				&& chatBean.getXmppRoom().getChat().isJoined()) {

			Activity activity = getActivity();
			if (activity instanceof ChatManagementListener) {
				((ChatManagementListener) activity).initiateChat(chatBean);
			}
		}
	}

	/**
	 * Leaving is handed to the activity. Nothing happens unless the room is joined, the activity
	 * is alive and it implements ChatManagementListener.
	 */
	private void leaveRoom() {
		if (myRoom != null && myRoom.getXmppRoom().getChat().isJoined()) {
			FragmentActivity activity = getActivity();
			if (isParentActivityAlive() && activity instanceof ChatManagementListener) {
				((ChatManagementListener) activity).leaveConversation(myRoom);
			}
		}
	}

	/**
	 * Called when the own room is joined. It records the room, refreshes buttons and participants,
	 * re-evaluates the menu and starts listening for contact changes.
	 */
	public void onRoomJoined(GroupChatBean chatBean) {
		myRoom = chatBean;
		final Activity activity = getActivity();
		// Without braces this condition guards only the posted button update; the participant
		// population below runs regardless and does its own checks.
		if (isParentActivityAlive() && !isDetached())

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// update join option on UI
					updateRoomButtons();
				}
			});
		// populate participants
		populateParticipants();

		if (isParentActivityAlive()) {
			// Makes onPrepareOptionsMenu run again so the guest-link items appear now that the
			// room is joined.
			getActivity().supportInvalidateOptionsMenu();
		}

		// Removed again in onRoomLeft or onDestroy.
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
	}

	/**
	 * When the manager still reports the own room as joined, only the participant list is rebuilt.
	 * Otherwise the room is dropped, the buttons and list are reset, the menu is invalidated and
	 * contact listening stops.
	 */
	public void onRoomLeft() {

		if (isDetached()) {
			return;
		}

		// populate participants
		if (MockMSRPChatManager.getInstance().isOwnRoomJoined()) {
			populateParticipants();
		}

		else {
			myRoom = null;
			final FragmentActivity activity = getActivity();
			if (isParentActivityAlive()) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateRoomButtons();
						clearParticipants();
					}
				});

				// invalidate the menu.
				activity.supportInvalidateOptionsMenu();

				// Done only while the activity is alive; otherwise onDestroy still removes the
				// listener.
				ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
			}
		}
	}

	/**
	 * Update the state of the room buttons
	 */
	protected void updateRoomButtons() {
		// Reads the joined state from the manager rather than myRoom, so the buttons follow the
		// manager even before myRoom is resolved.
		boolean isJoined = chatManager.isOwnRoomJoined();

		RoomBridgeData roomData = chatManager.getMyRoomInfoData();
		String n = roomData.getConferenceNumber();

		// Call
		boolean enableCall = (isJoined && !TextUtils.isEmpty(n));
		callLabel.setEnabled(enableCall);
		callLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				ResUtils.generateReusableTintedDrawable(R.drawable.myroom_call, getColorId(enableCall)), null, null);

		// Chat
		chatLabel.setEnabled(isJoined);
		chatLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				ResUtils.generateTintedDrawable(R.drawable.contactcard_chat, getColorId(isJoined)), null, null);
		chatLabel.setText(R.string.chat);

		// Join/leave room
		int drawable = (isJoined ? R.drawable.myroom_leave : R.drawable.myroom_join);
		// Join and leave are always available, so this icon is always tinted with the primary
		// color; only the image and text switch.
		roomLabel.setCompoundDrawablesWithIntrinsicBounds(null,
				ResUtils.generateTintedDrawable(drawable, R.color.PrimaryButton), null, null);
		int textId = (isJoined ? R.string.leave_room : R.string.join_room);
		roomLabel.setText(textId);
	}

	/**
	 * Enabled controls use the primary button color and disabled ones use gray.
	 */
	private int getColorId(boolean isEnabled) {
		return isEnabled ? R.color.PrimaryButton : R.color.SymbolicGray;
	}

	/**
	 * Sort participants
	 */
	public synchronized void sortParticipants() {
		// Synchronized on the fragment, so two sorts do not run at the same time.
		ContactUtils.sortParticipants(participants);
	}

	private void populateParticipants() {
		// Captured once so the list, the posted runnable and the long-press dialog all act on the
		// same room even if myRoom changes later.
		final GroupChatBean chat = myRoom;
		if (chat != null) {

			String user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
			MultiUserChat room = chat.getXmppRoom().getChat();
			Collection<Occupant> contacts = null;
			// Any exception here leaves contacts null, which sends the code to the occupant-list
			// path below.
			try {
				contacts = room.getParticipants();
			} catch (Exception e) {

			}

			participants = new ArrayList<ParticipantData>();
			if (contacts != null && !contacts.isEmpty()) {
				// populate based on participants
				for (Occupant contact : contacts) {
					// The local user is left out by comparing each JID with the configured XMPP
					// user name.
					if (!contact.getJid().equals(user)) {
						// add all the occupants apart from the current local user(it will
						// not be included in the list)
						ContactUtils.extractParticipantDataFromContact(chat, participants, contact.getJid());
					}
				}
			} else {
				// populate based on occupants
				ArrayList<String> occupants = chat.getOccupants();
				for (String occupant : occupants) {
					if (!occupant.equals(user)) {
						// add all the occupants apart from the current local user(it will
						// not be included in the list)
						ContactUtils.extractParticipantDataFromContact(chat, participants, occupant);
					}
				}
			}

			// sort participants
			sortParticipants();

			// add participants to the view
			if (isParentActivityAlive() && !isDetached()) {
				final Activity activity = getActivity();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A fresh adapter is built on each refresh, with the pending guest clients
						// passed in so they can be shown alongside the participants.
						participantAdapter = new MyRoomParticipantAdapter(activity, participants, false);
						participantAdapter.updateGuests(ClientCommonApplication.getInstance().getXmppManager()
								.getRoomPendingGuestClients());
						participantList.setAdapter(participantAdapter);

						participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

							@Override
							public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
								Object o = participantAdapter.getItem(position);
								if (o instanceof ParticipantData) {
									final ParticipantData participant = (ParticipantData) o;
									final String jid = participant.getContactUri();
									ArrayList<DialogListItem> options = new ArrayList<DialogListItem>();
									// Kept parallel to options so a clicked position maps to an
									// action. Example: a guest gets options [dismiss] and ids [0],
									// and position 0 dismisses.
									final ArrayList<Integer> ids = new ArrayList<Integer>();
									options.add(new DialogListItem(getString(R.string.group_chat_participant_dismiss), 0));
									ids.add(0);
									// Don't add View Profile option if currently viewed participant is a guest, as
									// guests profiles don't exist
									if (!chat.isGuestOccupant(jid)) {
										options.add(new DialogListItem(getString(R.string.view_profile), 1));
										ids.add(1);
									}

									if (options.size() >= 1) {

										DialogListItem[] items = new DialogListItem[options.size()];
										for (int i = 0; i < items.length; i++) {
											items[i] = options.get(i);
										}

										// prepare adapter for the list
										DialogListAdapter adapter = new DialogListAdapter(activity, options);

										ListView list = new ListView(activity);
										// A 1-pixel divider using the separator color.
										list.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
										list.setDividerHeight(1);
										list.setCacheColorHint(ContextCompat.getColor(getContext(),
												R.color.ContentBackground));
										list.setAdapter(adapter);

										// initiate Alert components
										ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
										// set title
										builder.setTitle(R.string.group_chat_participant_options);
										builder.setNegativeButton(R.string.cancel, null);
										builder.setContentView(list);
										// allow cancelling the dialog, also by touching outside
										builder.setCancelable(true);
										builder.setCanceledOnTouchOutside(true);

										// Built before the click listener is set so the listener
										// can dismiss it.
										final ThemedAlertDialog alert = builder.build();

										// start listening for the items clicks
										list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

											@Override
											public void onItemClick(AdapterView<?> parent, View view, final int pos,
													long rowId) {
												int id = ids.get(pos);

												if (id == 0) {
													// kick the participant
													try {

														// On success the participant is removed locally and
														// the adapter refreshed. If the kick throws, the
														// list stays unchanged and the dialog is still
														// dismissed.
														chat.getXmppRoom().getChat().kickParticipant(jid, "kicked");
														// remove from the list
														participants.remove(participant);
														participantAdapter.notifyDataSetChanged();
													} catch (Exception e) {

													}
												} else if (id == 1) {
													// profile
													AbstractContact contact = ClientCommonApplication.getInstance()
															.getXmppContactManager().findContactByXmppUri(jid);
													// People not in the contact list get a contact made
													// from the participant JID, so the profile can still
													// be shown.
													if (contact == null) {
														// create a dummy contact
														contact = ClientCommonApplication.getInstance()
																.getXmppContactManager()
																.createContactFromParticipant(jid);
													}

													if (activity instanceof ViewContactDetailsListener) {
														((ViewContactDetailsListener) activity).viewContactDetail(contact);
													}
												}

												alert.dismiss();
											}
										});

										alert.show();
									}
								}
								// Returning false means the long press is not reported as
								// consumed.
								return false;
							}
						});
					}
				});
			}
		}
	}

	/**
	 * A null adapter makes the list show its empty view.
	 */
	private void clearParticipants() {
		participantList.setAdapter(null);
		participantAdapter = null;
	}

	@Override
	public void onContactChanged(XMPPContact contact) {
		// XMPP contacts are matched by their URI.
		String contactJid = contact.getUri();
		onContactChanged(contactJid);
	}

	@Override
	public void onContactChanged(ExtendedContact contact) {
		// Only the first JID of an extended contact is checked; a contact with no JIDs is ignored.
		if (!contact.getJidList().isEmpty()) {
			onContactChanged(contact.getJidList().get(0));
		}
	}

	/**
	 * Uses the same participant-then-occupant choice as populateParticipants, and rebuilds the
	 * list at most once, on the first matching JID.
	 */
	private void onContactChanged(String contactJid) {
		if (myRoom != null) {
			MultiUserChat room = myRoom.getXmppRoom().getChat();
			Collection<Occupant> contacts = null;
			try {
				contacts = room.getParticipants();
			} catch (Exception e) {

			}
			if (contacts != null && !contacts.isEmpty()) {
				// check based on participants
				for (Occupant participant : contacts) {
					if (participant.getJid().equals(contactJid)) {
						// the contact is a participant
						// re-populate the participants
						populateParticipants();
						break;
					}
				}
			} else {
				// check based on occupants
				ArrayList<String> occupants = myRoom.getOccupants();
				for (String occupant : occupants) {
					if (occupant.equals(contactJid)) {
						// the contact is an occupant
						// re-populate the participants
						populateParticipants();
						break;
					}
				}
			}
		}
	}

	@Override
	public void onRoomListRetrieved() {

	}

	@Override
	public void onOwnRoomIdRetrieved() {
		// The own room id can arrive after onResume, so the dial-in values are filled in again.
		updateDialInIfo();
	}

	@Override
	public void onLanguageChanged() {
		// Rebuilds the chat and join or leave labels in the new language; the call label and the
		// dial-in labels are reset below.
		updateRoomButtons();

		if (chatLabel != null) {
			chatLabel.setText(R.string.chat);
		}

		if (callLabel != null) {
			callLabel.setText(R.string.call_room);
		}

		if (dialInTitleLabel != null) {
			dialInTitleLabel.setText(R.string.bridge_dial_in_info);
		}

		if (dialInNumberLabel != null) {
			dialInNumberLabel.setText(R.string.pre_bridge_dial);
		}

		if (conferenceIDLabel != null) {
			conferenceIDLabel.setText(R.string.pre_bridge_conf_id);
		}

		if (moderatorPinLabel != null) {
			moderatorPinLabel.setText(R.string.pre_bridge_moderator_pin);
		}

		if (securityPinLabel != null) {
			securityPinLabel.setText(R.string.pre_bridge_security_pin);
		}

		if (emptyText != null) {
			emptyText.setText(R.string.room_no_participants);
		}

	}

	/**
	 * Rebuilding the list also reloads the pending guest clients into the new adapter.
	 */
	public void onGuestClientRequestReceived(GuestIQ iqe) {
		populateParticipants();
	}
}
