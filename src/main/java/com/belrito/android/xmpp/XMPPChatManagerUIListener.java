/*
 * A single Smack ChatManagerListener that attaches the app's UI message listener to newly created
 * one-to-one chats. getInstance builds the instance once and after that replaces its Context, so
 * the last caller's context is used. On chatCreated it resolves the participant to a contact,
 * creating one if needed. If no chat bean with a live Chat exists for that contact, it strips the
 * chat's listeners and adds XMPPMessageUIListener.
 */
package com.belrito.android.xmpp;

import android.content.Context;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.MessageListener;

public class XMPPChatManagerUIListener implements ChatManagerListener {

    private static final String TAG = "XMPPChatManagerUIListener";
    /**
     * Replaced on every getInstance call after the first, then handed to XMPPMessageUIListener
     * when a chat is wired.
     */
    private Context context;

    private static XMPPChatManagerUIListener instance;

    private XMPPChatManagerUIListener(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized XMPPChatManagerUIListener getInstance(Context context) {
        if (instance == null) {
            instance = new XMPPChatManagerUIListener(context);
        } else {
            instance.setContext(context);
        }
        Log.d(TAG, "getInstance# instance = " + instance);
        return instance;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        Log.d(TAG, "chatCreated# createdLocally = " + createdLocally);

        if (chat == null) {
            Log.d(TAG, "chatCreated# xmpp chat is null, skipping...");
            return;
        }

        // Resolved by the participant address; if no contact is found, one is created from that
        // address, and if that also fails the chat is ignored.
        AbstractContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chat.getParticipant());

        if (contact == null) {
            Log.d(TAG, String.format("chatCreated# there is no contact in a contacts list with uri = %s, try to create contact from chat participant ...", chat.getParticipant()));
            contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(chat.getParticipant());

            if (contact == null) {
                Log.d(TAG, String.format("chatCreated# create contact from participant with uri = %s failed ...", chat.getParticipant()));
                return;
            }
        }

        // The contact must be an XMPPContact, or this cast throws.
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(((XMPPContact) contact).getUri());
        if (chatBean == null || chatBean.getChat() == null) {
            // Listeners are copied first and removed in a second loop, so removal never happens
            // while iterating over chat.getListeners().
            ArrayList<MessageListener> oldListeners = new ArrayList<MessageListener>();
            for (MessageListener ml : chat.getListeners()) {
                oldListeners.add(ml);
            }

            for (MessageListener ml : oldListeners) {
                chat.removeMessageListener(ml);
            }

            // After removal, the UI listener is the only listener this method leaves on the chat.
            ClientCommonApplication.getInstance().getXmppManager().addListener(chat, XMPPMessageUIListener.getInstance(context));

            return;
        }

        // A bean with a live Chat already exists, so this chat's listeners are left unchanged.
        Log.d(TAG, String.format("chatCreated# chat bean for contact with uri = %s already exists, skipping...", chat.getParticipant()));
    }

}
