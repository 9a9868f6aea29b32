/*
 * Shows a one-to-one XMPP chat. Applying a chat bean loads that conversation's stored history from
 * MockMSRPChatManager into the list adapter, marks it read and refreshes the header with the
 * contact's name and presence. Contact updates arrive through the listener registered in
 * onInitData and removed in onClear. Typing state goes out as composing or active packet
 * extensions on the bean's existing Smack chat. The send button runs XMPPSendMessageTask, which
 * creates the chat on first use, sends the filtered HTML text under a random id, stores it and
 * notifies the chat manager's listeners.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.utils.ChatMenuUtils;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ActivePacketExtension;
import com.belrito.android.xmpp.ComposingPacketExtension;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.packet.Message;

/**
 * currentChatBean is cast to SingleChatBean in several methods, so any other ChatBean kind applied
 * here would throw ClassCastException.
 */
public class SingleChatFragment extends ChatFragment implements
		OnContactChangedEventListener {
	private static final String TAG = Log
			.getTagClient(SingleChatFragment.class);
	/**
	 * Fetched in applyChatBean only when the applied bean has no Smack chat yet, and fetched again
	 * on every onInitData.
	 */
	private ChatManager xmppChatManager = null;

	@Override
	protected void applyChatBean(final ChatBean chatBean) {
		Log.started(TAG, "setChatBean()#started");

		if (chatBean != null && chatBean.getChat() == null) {
			if (xmppChatManager == null) {
				xmppChatManager = xmppManager.getChatManager();
			}
		}
		// Reference comparison: re-applying the same bean skips the history reload and keeps the
		// draft text, only redrawing the adapter.
		if (currentChatBean != chatBean) {

			currentChatBean = chatBean;
			MockMSRPChatManager.getInstance().setCurrentChat(currentChatBean);
			// Clears any draft left from the previous conversation.
			editMessage.setText("");
			List<DBMessage> list = MockMSRPChatManager.getInstance()
					.getChatHistory(chatBean);

			markMessagesAsRead(null);

			// The first applied bean builds and attaches the adapter; later beans reuse it by
			// replacing its contents.
			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.replaceStory(list, false);
				chatHistoryAdapter.setChatBean(currentChatBean);
				chatHistoryAdapter.notifyDataSetChanged();
				handler.sendEmptyMessage(0);

			} else {
				chatHistoryAdapter = new XMPPChatHistoryAdapter(getActivity(),
						list, false);
				chatHistoryAdapter.setChatBean(currentChatBean);
				chatlistView.setAdapter(chatHistoryAdapter);
			}
			// Selecting position getCount scrolls to the end, e.g. with 12 messages, selection 12
			// brings the newest message into view.
			chatlistView.setSelection(chatHistoryAdapter.getCount());
			MockMSRPChatManager.getInstance().notifyChatChanged();
		} else {

			if (chatHistoryAdapter != null) {
				chatHistoryAdapter.notifyDataSetChanged();
			}
		}

		updateContactPresenceStatus();
		Activity activity = getActivity();
		// The activity callback runs only while attached, because getActivity can be null and the
		// listener interface is optional.
		if (activity != null && !isDetached()
				&& activity instanceof SelectionListener) {
			((SelectionListener) activity).onSelectChat(chatBean);
		}
		Log.finished(TAG, "setChatBean()#finished");
	}

	@Override
	protected void updateContactPresenceStatus() {
		Log.started(TAG, "setContactPresenceStatus()#started");
		// Both views stay hidden for a single-contact chat, even when no bean is set.
		roomTypeIcon.setVisibility(View.GONE);
		badgeUserRole.setVisibility(View.GONE);

		if (currentChatBean != null) {
			SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;
			String displayName = getContactDisplayName(singleChatBean);
			tvdisplayname.setText(displayName);
			XMPPContact xmppContact = singleChatBean.getContact();
			ResUtils.populateXMPPStatusResId(xmppContact, presenceTextView, 1,
					false);

			Activity activity = getActivity();
			// The tablet header is filled only on MainActivity; the badge is set to -1 and the
			// count to an empty string.
			if (ClientCommonApplication.getInstance().isTablet() && !isDetached() && activity != null
					&& activity instanceof MainActivity) {
        ((MainActivity) activity).setHeaderIcon(xmppContact);
        ((MainActivity) activity).setHeaderBadge(-1);
        ((MainActivity) activity).setHeaderTitle(displayName);
        ((MainActivity) activity).setHeaderCount("");
      }
		}
	}

	/**
	 * Looks up address book entries by the contact's URI and names the first match through
	 * ContactUtils; a null or empty result falls back to the XMPP display name.
	 */
	private String getContactDisplayName(SingleChatBean singleChatBean) {
    ArrayList<ExtendedContact> exContacts = ClientCommonApplication
        .getInstance().getXmppContactManager()
        .getAddressbook()
        .getContactsByJid(singleChatBean.getContact().getUri());
    return exContacts == null || exContacts.isEmpty() ? singleChatBean
        .getContact().getDisplayName() : ContactUtils
        .getDisplayName(exContacts.get(0));
  }

	@Override
	public List<DBMessage> getChatBeanMessages() {
		// Fetching the messages also marks them read, so any caller of this method clears unread
		// state.
		markMessagesAsRead(null);
		return MockMSRPChatManager.getInstance().getChatHistory(
				currentChatBean);
	}

	@Override
	public void onContactChanged(XMPPContact contact) {
		Log.started(TAG, "onContactChanged()#started   contact=" + contact);

		if (currentChatBean != null) {
			SingleChatBean singleChatBean = (SingleChatBean) currentChatBean;
			// Only an exact URI match on the current contact replaces the stored contact; updates
			// for other contacts are ignored.
			if (contact.getUri().equals(
					singleChatBean.getContact().getUri())) {
				singleChatBean.setContact(contact);
				handler.sendEmptyMessage(1);
			}
		}

		Log.finished(TAG, "onContactChanged()#finished");
	}

	@Override
	public void onContactChanged(ExtendedContact contact) {
		// Ignored
	}

	@Override
	public void onInitData() {
		// The registration here is undone in onClear, so the two must stay paired or the manager
		// keeps a reference to a cleared fragment.
		ClientCommonApplication.getInstance().getXmppContactManager()
				.addContactChangedEventListener(this);
		super.onInitData();
		xmppChatManager = xmppManager.getChatManager();
	}

	@Override
	public void onClear() {
		ClientCommonApplication.getInstance().getXmppContactManager()
				.removeContactChangedEventListener(this);

		super.onClear();
	}

	@Override
	protected void sendCanceledNotification() {
		// With no chat selected or typing notifications disabled in configuration, nothing is sent
		// and sentTyping is left unchanged.
		if (currentChatBean == null
				|| !ClientCommonApplication.getInstance().getUCConfiguration()
						.isChatTypingNotificationsEnabled()) {
			return;
		}
		Log.d(TAG, "sendCanceledNotification");
		sentTyping = false;
		// The packet goes only to an existing Smack chat, and send errors are swallowed, so the
		// active state is best effort.
		if (currentChatBean.getChat() != null) {
			Message m = new Message();
			m.setTo(currentChatBean.getSessionId());
			m.setType(Message.Type.chat);
			m.addExtension(new ActivePacketExtension());
			try {
				currentChatBean.getChat().sendMessage(m);
			} catch (Exception e) {
			}

		}
	}

	@Override
	protected void sendTypingNotification() {
  	if (currentChatBean == null
  			|| !ClientCommonApplication.getInstance().getUCConfiguration()
  					.isChatTypingNotificationsEnabled()) {
  		return;
  	}

  	Log.d(TAG, "sentTypingNotification");
  	sentTyping = true;
  	// Flags the previous timeout thread as canceled so that only the latest typing burst can time
  	// out.
  	if (typingTimoutThread != null) {
  		typingTimoutThread.canceled = true;
  	}
  	if (currentChatBean.getChat() != null) {
  		Message m = new Message();
  		m.setTo(currentChatBean.getSessionId());
  		m.setType(Message.Type.chat);
  		m.addExtension(new ComposingPacketExtension());
  		try {
  			currentChatBean.getChat().sendMessage(m);
  		} catch (Exception e) {
  		}
  	}
  	// A fresh timeout thread is started from the current time on every typing notification that
  	// passes the checks above.
  	typingTimoutThread = new TypingTimoutThread(System.currentTimeMillis());
  	typingTimoutThread.start();
	}


  @Override
  protected void onTypingNotification() {
  	if (currentChatBean.getChat() != null) {
  	  SingleChatBean chatBean = (SingleChatBean) currentChatBean;
  		String typingContact;
  		// Uses the same address-book-first name lookup as getContactDisplayName; any exception
  		// falls back to the generic typing text without a name.
  		try {
  			XMPPContact xmppContact = chatBean.getContact();
  			ArrayList<ExtendedContact> exContacts = ClientCommonApplication
  					.getInstance().getXmppContactManager().getAddressbook()
  					.getContactsByJid(xmppContact.getUri());
        String contactName = exContacts == null || exContacts.isEmpty() ? xmppContact
            .getDisplayName() : ContactUtils
            .getDisplayName(exContacts.get(0));
        typingContact = getString(R.string.contact_is_typing, contactName);
  		} catch (Exception e) {
  			typingContact = getString(R.string.contact_is_typing);
  		}
  		// The <i> wrapper renders the text in italics through Html.fromHtml, and the same text is
  		// then announced for accessibility.
  		isTypingTextView.setText(Html.fromHtml("<i>" + typingContact + "</i>"));
  		isTypingTextView.setVisibility(View.VISIBLE);
    	ContextUtils.announceForAccessibilityCompat(getActivity(), isTypingTextView, isTypingTextView.getText());
  	}
  }

	@Override
	protected void updateChatTitle() {
		updateContactPresenceStatus();
	}

	@Override
	public void onDataChangedInUi(DBMessage message) {
		updateContactPresenceStatus();
		super.onDataChangedInUi(message);
	}

	@Override
	public void onClick(View v) {
		// Checks run in order: connection first, then empty text, then a selected chat; each
		// failure shows a short toast and sends nothing.
		if (v == btnSend) {
			removeSmileysLayout();
			if (!ClientCommonApplication.getInstance().isXmppConnected()) {
				Toast.makeText(mContext, R.string.connectionlost,
						Toast.LENGTH_SHORT).show();
			} else {
				String msg = editMessage.getText().toString();
				if (TextUtils.isEmpty(msg)) {
					Toast.makeText(mContext,
							getString(R.string.chat_send_message_null),
							Toast.LENGTH_SHORT).show();
				} else {
					if (currentChatBean != null) {
						// The Editable itself is passed, not its string, so the task can convert
						// its styled spans to HTML.
						new XMPPSendMessageTask(currentChatBean)
								.execute(editMessage.getText());

						if (ClientCommonApplication.getInstance().isTablet()) {
              Activity activity = getActivity();
              if (activity instanceof MainActivity) {
                ((MainActivity) activity).refreshChatList();
              }
						}
					}
				}
			}
		} else {
			super.onClick(v);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	  super.onPrepareOptionsMenu(menu);
	  ChatMenuUtils.onPrepareOptionsMenu(menu, currentChatBean, false, mContext);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  // Call items go to ChatMenuUtils first; super still receives every item and supplies the
	  // return value.
	  ChatMenuUtils.handleCallItemSelected(item, currentChatBean, getActivity());
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Disables the send button before running; on success it clears the input, and on failure it
	 * re-enables the button and shows a connection-lost toast.
	 */
	private class XMPPSendMessageTask extends
			AsyncTask<Editable, Void, DBMessage> {

		private SingleChatBean chatBean;

		public XMPPSendMessageTask(final ChatBean chatBean) {
			this.chatBean = (SingleChatBean) chatBean;
		}

		@Override
		protected void onPreExecute() {
			btnSend.setEnabled(false);
		}

		@Override
		protected DBMessage doInBackground(Editable... params) {
			Log.started(TAG, "XMPPSendMessageTask.doInBackground()#started");

			Chat chat;
			// The chat is created on the first send and stored on the bean, so later sends and
			// typing notifications reuse it.
			if (chatBean.getChat() == null) {
				chat = xmppManager.createChat(chatBean.getContact().getUri(),
						xmppMessageListener);
				if (chat == null) {
					Log.e(TAG, "Cannot create chat");
					return null;
				}
				chatBean.setChat(chat);
			} else {
				chat = chatBean.getChat();
			}

			Editable editable = params[0];
			SmileyHelper.strToHtml(editable.toString());
			String msg = editable.toString();
			String originText;
			// The sent text is the Editable's HTML passed through the smiley and font filters and
			// trimmed; any exception during filtering falls back to the plain text.
			try {
				String htmlContent = Html.toHtml(editable);
				originText = SmileyHelper.filterHtml(htmlContent);
				originText = HtmlUtils.filterFont(originText).trim();
			} catch (Exception e) {
				// Fall back to the plain text
				originText = msg;
			}

			// The same random UUID goes on the outgoing packet and on the stored record.
			String msgId = UUID.randomUUID().toString();
			try {
				Message message = new Message();
				message.setBody(originText);
				message.setMsgId(msgId);
				chat.sendMessage(message);
			} catch (Exception ex) {
				Log.e(Log.getTagClient(getClass()), "", ex);
				return null;
			}

			// Stored as sent (isReceived false, system type 0) only after sendMessage succeeds, so
			// a failed send leaves no history entry.
			DBMessage chatHistory = addChatRecordNoNotify(
					chatBean.getSessionId(), false, originText, msgId, 0);
			chatBean.setLastMessage(chatHistory);
			MockMSRPChatManager.getInstance().notifyChatChanged();
			MockMSRPChatManager.getInstance().notifyChatHistoryChanged(
					chatBean, chatHistory);
			return chatHistory;
		}

		@Override
		protected void onPostExecute(DBMessage result) {
			Log.started(TAG, "XMPPSendMessageTask.onPostExecute()#started");

			if (result != null) {
				editMessage.setText("");
			} else {
				btnSend.setEnabled(true);
				Toast.makeText(mContext, R.string.connectionlost,
						Toast.LENGTH_SHORT).show();
			}
			Log.finished(TAG, "XMPPSendMessageTask.onPostExecute()#finished");
		}

		/**
		 * Forwards to the chat manager with fixed values false, null and true for the remaining
		 * arguments.
		 */
		private DBMessage addChatRecordNoNotify(String toUserUri, boolean isReceived,
		                                        String message, String msgId, int systemType) {
			Log.started(TAG, "addChatRecordNoNotify()#started isReceived=" + isReceived);
			return MockMSRPChatManager.getInstance()
					.addChatRecordNoNotify(toUserUri, isReceived, message,
							msgId, false, null, systemType, true);
		}
	}
}
