/*
 * Callbacks for the list item the user selects or deselects.
 */
package com.belrito.android.common.view.listener;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Contacts, chats, current calls and call logs each have a select and a remove method. Contacts
 * can be selected from two contact types.
 */
public interface SelectionListener {
    void onSelectContact(AbstractContact contact);
    void onSelectContact(ContactInfo contactInfo);
    void onRemoveContactSelection();
    void onSelectChat(ChatBean chatBean);
    void onRemoveChatSelection();
    void onSelectCurrentCall(Call call);
    void onRemoveCallSelection();
    void onSelectCallLog(CallLogInfo callLogInfo);
    void onRemoveCallLogSelection();
}
