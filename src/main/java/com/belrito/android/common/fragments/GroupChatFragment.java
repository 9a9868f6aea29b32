/*
 * Drives the chat screen for a multi-user XMPP room, on top of the shared chat fragment behaviour.
 * applyChatBean switches the shown room, loads its stored history into the list adapter, and tells
 * the chat manager and the host activity. initChat starts a worker thread that reads the room's
 * participants or occupants, records them on the GroupChatBean, and posts a one-time system
 * message naming them. sendMessage turns the edited text into filtered HTML and either sends it to
 * the room or queues it and asks to join first. The options menu leaves the conversation or opens
 * a participant dialog, which is built off the UI thread and then shown on it.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Group Chat Fragment
 */
public class GroupChatFragment extends ChatFragment {

    private static final String TAG = Log.getTagClient(GroupChatFragment.class);

    /**
     * Own XMPP user name, set in onCreate; occupant filtering, role checks and badge selection all
     * compare against it, so they rely on onCreate having run first.
     */
    private String user;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
        
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-applies title, room icon and role badge from the current bean each time the fragment
        // resumes; it does nothing while no bean is set.
        updateChatTitle();
    }

    public void updateView() {
        // The title is drawn first from what the bean already holds; initChat then scans occupants
        // on a worker thread and redraws the title as each one is added.
        updateChatTitle();
        initChat();
        updateContactPresenceStatus();
    }

    protected void applyChatBean(ChatBean chatBean) {
        // While disconnected only a toast is shown and the bean is not applied, so the previous
        // room stays current.
        Log.started(TAG, "setChatBean()#started");
    	if (!ClientCommonApplication.getInstance().isXmppConnected()) {  
            Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
    	}else{		
            MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
            
            if (currentChatBean!=null && currentChatBean.getSessionId().equals(chatBean.getSessionId())) {
                // Same session as the one already shown: only the list is refreshed, and the
                // manager is not told about a chat change.
                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.notifyDataSetChanged();
                }
            } else {             
                  currentChatBean = chatBean;
                  // The draft is cleared so text typed for the previous room is not sent to the
                  // new one.
                  editMessage.setText("");
                  List<DBMessage> list=MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean); 
                  
                  markMessagesAsRead(null);
                  if (chatHistoryAdapter != null) {
                      // An existing adapter is reused by swapping in the new history and bean;
                      // otherwise the adapter is created and attached to the list for the first
                      // time below.
                      chatHistoryAdapter.replaceStory(list, true);
                      chatHistoryAdapter.setChatBean(currentChatBean);
                      chatHistoryAdapter.notifyDataSetChanged();
                      handler.sendEmptyMessage(0);
                  } else {
                      chatHistoryAdapter = new XMPPChatHistoryAdapter(getActivity(), list, true);
                      chatHistoryAdapter.setChatBean(currentChatBean);
                      chatlistView.setAdapter(chatHistoryAdapter);
                  }
                  // Selecting the position equal to the item count scrolls the list to its end, so
                  // the newest message is visible.
                  chatlistView.setSelection(chatHistoryAdapter.getCount());
                  
                  // The manager is updated only when the session actually changed.
                  chatManager.setCurrentChat(currentChatBean);
                  chatManager.notifyChatChanged();
            }
            Activity activity = getActivity();
            // The activity hears about the selection on both paths, but only while the fragment is
            // attached.
            if (!(activity == null || isDetached())) {
                if (activity instanceof SelectionListener) {
                    ((SelectionListener)activity).onSelectChat(chatBean);
                }
            }
            Log.finished(TAG, "setChatBean()#finished");
	}
    }

    private void initChat() {
        // Like applyChatBean, nothing is loaded while disconnected; this variant can show its
        // toast from any thread.
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            BackgroundToast.show(mContext, getString(R.string.connectionlost));
        	return;
        }        
        // The room queries go through the XMPP connection and may block, so they run off the UI
        // thread.
        new Thread() {
            public void run() {
                initBackgroundInfo();
            }
        }.start();
    }

    /**
     * Synchronized on the fragment so overlapping initChat threads run one at a time; the second
     * sees hasShownInChatMessage already true and does not post the message twice.
     */
    private synchronized void initBackgroundInfo() {        
        Activity activity = getActivity();        
        if (!(isDetached() || activity == null) && currentChatBean != null) {
            GroupChatBean currentBean = (GroupChatBean)currentChatBean;
            MultiUserChat room = currentBean.getXmppRoom().getChat();
            Collection<Occupant> roomParticipants = null;
            Iterator<String> roomOccupants = null;
			// Each query's failure is swallowed and leaves its variable null, so the code falls
			// through to the next source of names.
			try{				
				roomParticipants = room.getParticipants();    
			} catch (Exception e) {				
			}
			try{				
				roomOccupants = room.getOccupants();
			} catch (Exception e) {
			}
            
            // The participant list is preferred; occupants are used only when it is null or empty,
            // and a fresh occupant iterator is fetched because roomOccupants serves only as the
            // success check.
            if (roomParticipants!=null && !roomParticipants.isEmpty()) {
                for (Occupant occupant: roomParticipants) {
                    addSystemMessageForUser(currentBean, room, occupant.getJid());
                }
            } else if (roomOccupants!=null){
                Iterator<String> occupants = room.getOccupants();
                while (occupants.hasNext()) {
                    addSystemMessageForUser(currentBean, room, occupants.next());
                }
            }

            // The occupant summary is generated at most once per bean.
            if (!currentBean.hasShownInChatMessage()) {
              generateInChatSystemMessage(activity);
            }
        }
    }

    private void addSystemMessageForUser(GroupChatBean currentBean, MultiUserChat room, String userJID) {
        if (!userJID.contains(user)) {
            currentBean.addOccupant(userJID.contains(room.getRoom()) ? userJID.substring(userJID.indexOf(room.getRoom()) + room.getRoom().length() + 1) : userJID);
            // Called once per added occupant; updateChatTitle posts to the UI thread, so calling
            // it from the worker is allowed.
            updateChatTitle();
        }
    }
    
    /**
     * Generate the in chat system message listing the other room occupants.
     */
    private void generateInChatSystemMessage(Activity activity) {
        if (currentChatBean != null) {
            StringBuilder sb = new StringBuilder();
            // The "%s" placeholder stays literal in the stored text; only the names are wrapped in
            // bold tags.
            sb.append("%s <b>"); // bold

                    boolean isRoomEmpty = true;
                    GroupChatBean currentBean = (GroupChatBean)currentChatBean;
                    ArrayList<String> occupants = currentBean.getOccupants();
                 for (int i = 0; i < occupants.size(); i++) {
                        String userJID = occupants.get(i);
                        // Here the own user is excluded by exact match, unlike the substring check
                        // used when occupants are recorded.
                        if (!ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName().equals(userJID)) {
                            isRoomEmpty = false;
                            XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(userJID);
                            String displayName = userJID;
                            // Name lookup order: the first address-book contact for the JID, then
                            // the roster contact, then stored guest data, else the raw JID.
                            ArrayList<ExtendedContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(userJID);
                            if (contacts!=null && !contacts.isEmpty()) {
                            	displayName = ContactUtils.getDisplayNameWithoutCommas(contacts.get(0));
                            } else if (xmppContact != null) {
                                displayName = xmppContact.getDisplayName();
                            } else if (currentBean.isGuestOccupant(userJID)) {
                                // Guest contact
                                if (currentBean.hasGuestData(userJID)) {
                                    displayName = ContactUtils.getGuestOccupantDisplayName(currentBean.getGuestOccupant(userJID));
                                }                                
                            }
                            sb.append(displayName);
                            sb.append(", ");
                        }
                 }

            // Set hasShownInChatMessage as true to avoid showing it again
            currentBean.setHasShownInChatMessage(true);

            // The shown flag is set before this check, so an empty room never retries the message.
            if (!isRoomEmpty) {
                // chop the trailing separator
                sb.delete(sb.length() - 2, sb.length());
                sb.append("</b>"); // bold
                // A new Message is created only to obtain a generated message id for the stored
                // record.
                Message m = new Message();
                String sessionId = currentChatBean.getSessionId();
                final DBMessage dbMessage = ClientCommonApplication.getInstance().getXmppManager().createMessage(sb.toString(), sessionId, true,
                        null,m.getMsgId(), true, 3, false);
                // The message is archived for the room before it is shown, so a later history
                // reload also contains it.
                ClientCommonApplication.getInstance().getXmppManager().archiveMessageForRoom(dbMessage,sessionId);
                // This runs on the worker thread from initBackgroundInfo, so the adapter is
                // changed only on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatHistoryAdapter.addRecord(dbMessage);
                        chatHistoryAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
    
    @Override
    public List<DBMessage> getChatBeanMessages() {
        // Marks messages read, then rebuilds the full list from the manager's room history rather
        // than from the adapter.
        markMessagesAsRead(null);
        return  MockMSRPChatManager.getInstance().getChatRoomHistory(currentChatBean);
    }

    /**
     * Typing and cancel notifications are no-ops in group chats; the three overrides below exist
     * only to satisfy the base class.
     */
    @Override
    protected void sendCanceledNotification() {
    }

    @Override
    protected void sendTypingNotification() {
    }

    @Override
    protected void onTypingNotification() {
    }

    @Override
    public void onClick(View v) {
        // Only the send button is handled here; every other click goes to the base fragment.
        if (v == btnSend) {
            sendMessage();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Send the message to server
     */
    private void sendMessage() {
    	removeSmileysLayout();
		// While disconnected, only a toast is shown and the draft stays in the editor.
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {  
            Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
    	}else{
	        final Editable editable = editMessage.getText();
	        final String message = editable.toString();
	
	        if (TextUtils.isEmpty(message)) {
				Toast.makeText(mContext, getString(R.string.chat_send_message_null), Toast.LENGTH_SHORT).show();
	        } else {
	        	// If HTML conversion throws, the plain text is sent instead.
	        	String originText = message;
	        	try{
	        		// get the Html format of the message content
					String htmlContent = Html.toHtml(editable);
					// Smiley markup and font markup are filtered out of the HTML, and the result
					// is trimmed.
					htmlContent = SmileyHelper.filterHtml(htmlContent);
					htmlContent = HtmlUtils.filterFont(htmlContent);
					originText = htmlContent.trim();
	        	}catch(Exception e){
	        		// ignore.
	        	}
	            if (currentChatBean != null) {
	            	// The editor is cleared before sending; send failures below are swallowed, so
	            	// a failed message is not restored.
	            	editMessage.setText("");
	            	
	            	// If the room isn't joined yet, queue the message and join the room first.
					try {
						MultiUserChat room = ((GroupChatBean) currentChatBean).getXmppRoom().getChat();
						// No room object means the room isn't joined: the bean is queued with the
						// manager, the text is queued on the bean, and a join is requested by
						// session id.
						if (room == null) {
							MockMSRPChatManager.getInstance().addPendingChatBean(((GroupChatBean) currentChatBean));
							((GroupChatBean) currentChatBean).addPendingMessage(originText);
	                        // hide the keyboard
	                        hideKeyboard();
	                        xmppManager.joinGroupChat(((GroupChatBean) currentChatBean).getSessionId());
						} else {
							((GroupChatBean) currentChatBean).addPendingMessage(originText);
							// The message is addressed to the room JID with groupchat type; the
							// sender is the local part of the user name, e.g. "ann@host" gives
							// "ann".
							Message m = new Message(room.getRoom(), Message.Type.groupchat);
							m.setBody(originText);
							m.setFrom(StringUtils.parseName(user));
							room.sendMessage(m);
						}
					} catch (Exception e) {
					}
	            }
	        }
    	}
	}

	/**
	 * Runs on a worker thread started from the options menu, because it queries the room before
	 * building the dialog.
	 */
	private void showContacts() {
		// display the group chat participants
	    MultiUserChat room = ((GroupChatBean) currentChatBean).getXmppRoom().getChat();
        Collection<Occupant> roomParticipants = null;
        Iterator<String> roomOccupants = null;
        // The participant list is only requested when the user owns the room; other users go
        // straight to occupants.
        if (((GroupChatBean) currentChatBean).isOwner(user)) {
        try{				
        	roomParticipants = room.getParticipants();
        	} catch (Exception e) {				
			}
        }
        try{				
        		roomOccupants = room.getOccupants();
        	} catch (Exception e) {				
			}
        
        final ArrayList<ParticipantData> participants = new ArrayList<ParticipantData>();
        if (roomParticipants!=null && !roomParticipants.isEmpty()) {
            for (Occupant contact: roomParticipants) {
                ContactUtils.extractParticipantDataFromContact((GroupChatBean) currentChatBean, participants, contact.getJid());
            }
        } else if (roomOccupants!=null){
            Iterator<String> occupants = room.getOccupants();
            while (occupants.hasNext()) {
                String jid = occupants.next();
                // Occupants get the same filtering as in addSystemMessageForUser: the own user is
                // dropped and a room prefix up to the "/" is stripped.
                if (!jid.contains(user)) {
                    if (jid.contains(room.getRoom())) {
                        jid = jid.substring(jid.indexOf(room.getRoom()) + room.getRoom().length() + 1);
                    }
                    ContactUtils.extractParticipantDataFromContact((GroupChatBean) currentChatBean, participants, jid);
                }
            }
        } else { // No participants or occupants returned from server.
            // When the server returns nothing, the occupants already recorded on the bean are
            // used.
            final ArrayList<String> roomOcupants = ((GroupChatBean) currentChatBean).getOccupants();
            for (String jid: roomOcupants) {
                ContactUtils.extractParticipantDataFromContact((GroupChatBean) currentChatBean, participants, jid);
            }
        }

        ContactUtils.sortParticipants(participants);
        final Activity activity = getActivity();
        // Dialog work is posted only while the fragment is attached to an activity.
        if (!(activity == null || isDetached())) {

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    final ParticipantAdapter participantAdapter = new ParticipantAdapter(activity, participants, false);

                    // The frame holds both the list and a "no participants" text view;
                    // setEmptyView below makes the list show that text when the adapter is empty.
                    FrameLayout content = new FrameLayout(activity);
                    final ListView participantList = new ListView(activity);
                    participantList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                    participantList.setDividerHeight(1);
                    participantList.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));

                    participantList.setAdapter(participantAdapter);

                    TextView emptyView = new TextView(activity);
                    emptyView.setTextAppearance(activity, R.style.TextAppearance_DialogMessage);
                    emptyView.setText(R.string.no_participants);

                    content.addView(participantList);
                    int margin = ContextUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetMedium);
                    emptyView.setPadding(margin, margin, margin, margin);
                    content.addView(emptyView);

                    final ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                    builder.setTitle(R.string.btn_manage_conference_value).setContentView(content).setPositiveButton(R.string.ok, null);
                    final ThemedAlertDialog contactListDialog = builder.build();

                    participantList.setEmptyView(emptyView);

                    participantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, final int participantPosition, final long id) {

                            // The clicked entry and its position are captured here and used later
                            // by the kick action.
                            final ParticipantData contact = participants.get(participantPosition);
                            final String jid = contact.getContactUri();

                            final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                            final ArrayList<Integer> itemIds = new ArrayList<Integer>();
                            // Since && binds tighter than ||, dismiss is offered when the user
                            // owns the room, or when the user moderates and the clicked JID is not
                            // an owner.
                            if (((GroupChatBean) currentChatBean).isOwner(user)
                                    || ((GroupChatBean) currentChatBean).isModerator(user)
                                    && !((GroupChatBean) currentChatBean).isOwner(jid)) {
                                items.add(new DialogListItem(getString(R.string.group_chat_participant_dismiss), 0));
                                itemIds.add(0);
                            }
                            // Profile viewing is offered only for non-guest occupants.
                            if (!((GroupChatBean) currentChatBean).isGuestOccupant(jid)) {
                                items.add(new DialogListItem(getString(R.string.view_profile), 1));
                                itemIds.add(1);
                            }

                            // With no allowed actions, the click does nothing and no options
                            // dialog is opened.
                            if (items.size() >= 1) {

                                DialogListItem[] itemsArray = new DialogListItem[items.size()];
                                for (int i = 0; i < itemsArray.length; i++) {
                                    itemsArray[i] = items.get(i);
                                }

                                final DialogListAdapter optionsAdapter = new DialogListAdapter(activity, items);
                                final ListView optionsList = new ListView(activity);
                                optionsList.setDivider(ContextCompat.getDrawable(getContext(), R.color.Separators));
                                optionsList.setDividerHeight(1);
                                optionsList.setCacheColorHint(ContextCompat.getColor(getContext(), R.color.ContentBackground));
                                optionsList.setAdapter(optionsAdapter);

                                final ThemedAlertDialog.Builder optionsBuilder = new ThemedAlertDialog.Builder(activity);
                                optionsBuilder.setTitle(R.string.group_chat_participant_options).setNegativeButton(R.string.cancel, null)
                                        .setContentView(optionsList).setCancelable(true).setCanceledOnTouchOutside(true);
                                final ThemedAlertDialog optionsDialog = optionsBuilder.build();

                                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                    @Override
                                    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long rowId) {

                                        // itemIds maps row position to action, because row 0 can
                                        // hold either action; e.g. a moderator clicking an owner
                                        // sees only "view profile" at row 0, which maps to id 1.
                                        int id = itemIds.get(position).intValue();

                                        if (id == 0) { // remove
                                            // On success the entry is removed at the position
                                            // captured when it was clicked; a failed kick is
                                            // swallowed and leaves the list unchanged.
                                            try {
                                                ((GroupChatBean) currentChatBean).getXmppRoom().getChat().kickParticipant(jid, "kicked");
                                                participants.remove(participantPosition);
                                                participantAdapter.notifyDataSetChanged();
                                            } catch (Exception e) {
                                            }
                                        } else if (id == 1) {
                                            // A JID without a known contact gets one created from
                                            // the participant JID so its profile can still be
                                            // opened.
                                            AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(jid);
                                            if (contact == null) {
                                                contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(jid);
                                            }
                                            if (activity instanceof ViewContactDetailsListener) {
                                                ((ViewContactDetailsListener)activity).viewContactDetail(contact);
                                            }
                                            // Opening a profile closes both dialogs; a kick closes
                                            // only the options dialog and leaves the updated
                                            // participant list open.
                                            contactListDialog.dismiss();
                                        }
                                        optionsDialog.dismiss();
                                    }
                                });

                                optionsDialog.show();
                            }
                        }

                    });

                    // The dialog is not shown on an activity that is finishing.
                    if (!activity.isFinishing()) {
                        contactListDialog.show();
                    }
                }
            });
        }
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, false, mContext);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Call-related items are handled by ChatMenuUtils first; only items it does not handle are
		// checked here.
		if (!ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity())) {
			if (item.getItemId() == R.id.leave_conversation) {
				Log.d(TAG, "onOptionsItemSelected# leave_conversation");
	            // hide the keyboard
	    	    hideKeyboard();
	    	    Activity activity = getActivity();
	    	    if (activity instanceof ChatManagementListener) {
	    		((ChatManagementListener) activity).leaveConversation(((GroupChatBean) currentChatBean));
	    	    }
    		    // set the current chatBean as null
	    	    currentChatBean = null;
	    	    return true;
			}else if(item.getItemId() == R.id.action_participants_view) {
				// showContacts queries the room, so it runs on its own thread and posts its UI
				// work itself; the item then still reaches the base class.
				new Thread() {
					public void run() {
						showContacts();
					}
				}.start();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void updateContactPresenceStatus() {
        // Group chats have no single presence to show, so the presence line is always hidden.
        if (presenceTextView != null) {
            presenceTextView.setVisibility(View.GONE);
    }
	}
	
	@Override
	protected void updateChatTitle() {
	    // Does nothing without a bean or an attached activity; the view work is posted to the UI
	    // thread, so any thread may call this.
	    if (currentChatBean != null) {
	    final GroupChatBean groupChatBean = (GroupChatBean)currentChatBean;
	    final Activity activity = getActivity();	    
            if (!(activity == null || isDetached())) {
            	activity.runOnUiThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        int iconId = R.drawable.room_type_group;
                        int badgeId = -1;
                                String count = "";
			String text = groupChatBean.getTitle();
                        tvdisplayname.setText(text);
                        // An owner badge is shown only for rooms that are not user rooms; a
                        // moderator badge is the next choice, else the badge is hidden. badgeId -1
                        // means no badge.
                        if (groupChatBean.isOwner(user) && !groupChatBean.isRoomUser()) {
                            badgeId = R.drawable.badge_owner;
                            badgeUserRole.setVisibility(View.VISIBLE);
                        } else if (groupChatBean.isModerator(user)) {
                            badgeId = R.drawable.badge_moderator;
                            badgeUserRole.setVisibility(View.VISIBLE);
                        } else {
                            badgeUserRole.setVisibility(View.GONE);
		}
                        if (badgeId != -1) {
                            badgeUserRole.setImageResource(badgeId);
        }
                        // The group icon is the default and is always used for ad-hoc rooms; a
                        // user room takes the user icon and hides any badge, and a persistent room
                        // takes the public icon.
                        if (!groupChatBean.isRoomAdHoc()) {
                            if (groupChatBean.isRoomUser()) {
                                iconId = R.drawable.room_type_user;
                                badgeUserRole.setVisibility(View.GONE);
                            } else if (groupChatBean.isRoomPersistant()) {
                                iconId = R.drawable.room_type_public;
                            }
                        }
                        roomTypeIcon.setVisibility(View.VISIBLE);
                        roomTypeIcon.setImageResource(iconId);
        
                        // On tablets the MainActivity header mirrors the title and badge; the
                        // count passed is always empty here.
                        if (ClientCommonApplication.getInstance().isTablet() && activity instanceof MainActivity) {
                            ((MainActivity)activity).setHeaderIcon(null);
                            ((MainActivity)activity).setHeaderBadge(badgeId);
                            ((MainActivity)activity).setHeaderTitle(text);
                            ((MainActivity)activity).setHeaderCount(count);
                    }
                        // The view is invalidated and relaid out so the new title is remeasured.
                        tvdisplayname.invalidate();
                        tvdisplayname.requestLayout();
        }
			});
        }
    }
	}
}
