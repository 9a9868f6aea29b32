/*
 * Decides which chat-screen menu items are visible and how the call items are titled, and places a
 * call when a call item is picked, for both one-to-one and group chats. onPrepareOptionsMenu and
 * handleCallItemSelected each branch on the chat bean's type, either to a single-chat or
 * group-chat menu preparer or to a direct call versus a room call through CallHelper. Both paths
 * read shared state from the ClientCommonApplication singleton, license flags from LicenseManager
 * and own-room data from MockMSRPChatManager. For single chats, both menu preparation and call
 * handling pick the number with getPriorityNumberForXmppContact, so the number that enables the
 * call item is the one dialled.
 */
package com.belrito.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ChatMenuUtils {

    /**
     * A bean that is neither a SingleChatBean nor a GroupChatBean, including null, leaves the menu
     * as it is.
     */
    public static void onPrepareOptionsMenu(final Menu menu, final ChatBean currentChatBean, boolean isSharing,
            final Context context) {

        if (currentChatBean instanceof SingleChatBean) {
            prepareSingleChatMenu(menu, currentChatBean, isSharing, context);
        } else if (currentChatBean instanceof GroupChatBean) {
            prepareGroupChatMenu(menu, currentChatBean, isSharing, context);
        }
    }

    /**
     * Returns true only for the voice or video call item on a single or group chat; any other item
     * or bean type returns false so the caller can handle it. The single-chat branch dials
     * whatever getPriorityNumberForXmppContact returns, which is empty when no contact matches;
     * whether the item was visible is decided separately in prepareSingleChatMenu.
     */
    public static boolean handleCallItemSelected(MenuItem item, ChatBean currentChatBean, Activity activity) {
        if (currentChatBean instanceof SingleChatBean) {
            String chatId = currentChatBean.getSessionId();
            XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chatId);
            String sipUri = getPriorityNumberForXmppContact(chatId, contact);

            if (item.getItemId() == R.id.action_call_voice) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVoiceCall(sipUri);
                return true;
            } else if (item.getItemId() == R.id.action_call_video) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVideoCall(sipUri);
                return true;
            }
        } else if (currentChatBean instanceof GroupChatBean) {
            if (item.getItemId() == R.id.action_call_voice) {
                handleCallRoom(false, currentChatBean, activity);
                return true;
            } else if (item.getItemId() == R.id.action_call_video) {
                handleCallRoom(true, currentChatBean, activity);
                return true;
            }
        }
        return false;
    }

    /**
     * Both call items need a known contact, a non-empty number, no call already tied to this chat
     * and a calling license; the video item also needs a video license.
     */
    private static void prepareSingleChatMenu(Menu menu, ChatBean currentChatBean, boolean isSharing, Context context) {
        String chatId = currentChatBean.getSessionId();
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(chatId);
        String sipUri = getPriorityNumberForXmppContact(chatId, contact);
        Call callForChat = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCallForChat(currentChatBean);

        boolean hasCallPrerequisites = contact != null && !TextUtils.isEmpty(sipUri) && callForChat == null
                && LicenseManager.getInstance().canCall();

        // Address book entries are looked up by the chat contact's URI; the first entry's short
        // name titles the call items, and the contact's display name is used when there are none.
        ArrayList<ExtendedContact> exContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                .getContactsByJid(((SingleChatBean) currentChatBean).getContact().getUri());

        String name;
        if (exContacts == null || exContacts.isEmpty()) {
            name = ((SingleChatBean) currentChatBean).getContact().getDisplayName();
        } else {
            name = ContactUtils.getShortName(exContacts.get(0), true);
        }

        MenuItem menuItem = menu.findItem(R.id.action_call_voice);
        if (menuItem != null) {
            menuItem.setVisible(hasCallPrerequisites);
            menuItem.setTitle(context.getString(R.string.contextmenu_voicecall) + " " + name);
        }

        menuItem = menu.findItem(R.id.action_call_video);
        if (menuItem != null) {
            menuItem.setVisible(hasCallPrerequisites && LicenseManager.getInstance().isVideoLicensed());
            menuItem.setTitle(context.getString(R.string.contextmenu_videocall) + " " + name);
        }

        // Adding participants needs rooms enabled in the configuration and no sharing in progress.
        boolean groupChatDisabled = true;
        if (ClientCommonApplication.getInstance().getUCConfiguration().areRoomsEnabled()) {
            groupChatDisabled = false;
        }

        menuItem = menu.findItem(R.id.action_participants_add);
        if (menuItem != null) {
            menuItem.setVisible(!isSharing && !groupChatDisabled);
        }

        menuItem = menu.findItem(R.id.action_contactcard);
        if (menuItem != null) {
            menuItem.setTitle(R.string.view_profile);
            menuItem.setVisible(!isSharing);
        }

        menuItem = menu.findItem(R.id.delete_chat);
        if (menuItem != null) {
            menuItem.setTitle(R.string.delete_chat);
            menuItem.setVisible(!isSharing);
        }

        // The participant list and leave items are always hidden in a one-to-one chat.
        menuItem = menu.findItem(R.id.action_participants_view);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }

        menuItem = menu.findItem(R.id.leave_conversation);
        if (menuItem != null) {
            menuItem.setTitle(R.string.leave_conversation);
            menuItem.setVisible(false);
        }
    }

    /**
     * Call items appear when calling is licensed, one of the room checks below passes and no call
     * is already tied to this chat; titles end with the room name, or with nothing when no name
     * applies.
     */
    private static void prepareGroupChatMenu(Menu menu, ChatBean currentChatBean, boolean isSharing, Context context) {
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();

        String chatId = currentChatBean.getSessionId();
        String ownChatId = chatManager.getOwnRoomId();
        boolean isOwnMyRoom = chatId.equals(ownChatId);

        ClientCommonApplication app = ClientCommonApplication.getInstance();
        XMPPContact contact = app.getXmppContactManager().getContactForRoom(chatId);

        boolean hasCallPrerequisites = false;

        // Because && binds tighter than ||, either side is enough: this is the user's own room
        // with My Room enabled and a vCard number in its info, or the room's contact has a
        // non-empty My Room call id.
        if (LicenseManager.getInstance().canCall()) {
            hasCallPrerequisites = app.getUCConfiguration().isMyRoomEnabled() && isOwnMyRoom
                    && !TextUtils.isEmpty(chatManager.getMyRoomInfoData().getVCardNumber())
                    || contact != null && !TextUtils.isEmpty(contact.getMyRoomCallId());
        }

        // A room whose conference type is "UVS" also allows calls when calling is licensed, even
        // if neither check above passed.
        if (!hasCallPrerequisites && currentChatBean instanceof GroupChatBean && LicenseManager.getInstance().canCall()
                && "UVS".equals(((GroupChatBean) currentChatBean).getXmppRoom().getData().getConfType())) {
            hasCallPrerequisites = true;
        }

        Call callForChat = app.getCallControllerBusinessLogic().getCallForChat(currentChatBean);
        // An existing call for this chat hides both call items, whatever the checks above found.
        hasCallPrerequisites = hasCallPrerequisites && callForChat == null;

        // For a room that is not the user's own and has no room contact, the name stays empty and
        // the titles end with a trailing space.
        String name = "";
        if (isOwnMyRoom) {
            name = context.getString(R.string.my_room);
        } else if (contact != null) {
            name = ((GroupChatBean) currentChatBean).getTitle();
        }

        MenuItem menuItem = menu.findItem(R.id.action_call_voice);
        if (menuItem != null) {
            menuItem.setVisible(hasCallPrerequisites);
            menuItem.setTitle(context.getString(org.belrito.android.R.string.contextmenu_voicecall) + " " + name);
        }

        menuItem = menu.findItem(R.id.action_call_video);
        if (menuItem != null) {
            // On the user's own room configured as audio-only, video is hidden unless the UVS
            // audio license is held.
            boolean isOwnRoomAndIsAudioOnly = isOwnMyRoom && app.getUCConfiguration().isMyRoomAudioOnly()
                    && !LicenseManager.getInstance().isUvsAudioLicensed();

            // The UVS audio license selects which video license counts. Without it, the plain
            // video license decides. With it, the UVS video license decides. For example, UVS
            // audio on, video on and UVS video off gives false.
            boolean hasVideoLicence = !LicenseManager.getInstance().isUvsAudioLicensed() && LicenseManager.getInstance().isVideoLicensed()
                    || LicenseManager.getInstance().isUvsAudioLicensed() && LicenseManager.getInstance().isUvsVideoLicensed();

            menuItem.setVisible(hasCallPrerequisites && hasVideoLicence && !isOwnRoomAndIsAudioOnly);
            menuItem.setTitle(context.getString(org.belrito.android.R.string.contextmenu_videocall) + " " + name);
        }

        menuItem = menu.findItem(R.id.delete_chat);
        if (menuItem != null) {
            menuItem.setTitle(R.string.delete_chat);
            menuItem.setVisible(!isSharing);
        }

        menuItem = menu.findItem(R.id.action_contactcard);
        if (menuItem != null) {
            menuItem.setTitle(R.string.view_profile);
            menuItem.setVisible(false);
        }

        menuItem = menu.findItem(R.id.action_participants_add);
        if (menuItem != null) {
            // Members-only rooms hide the add-participants item.
            menuItem.setVisible(!isSharing && currentChatBean != null && !((GroupChatBean) currentChatBean).isRoomMembersOnly());
        }

        menuItem = menu.findItem(R.id.action_participants_view);
        if (menuItem != null) {
            // The participant list is hidden only while sharing, or on a tablet when this is the
            // user's own room.
            menuItem.setVisible((!isOwnMyRoom || !(app.isTablet())) && !isSharing);
        }

        menuItem = menu.findItem(R.id.leave_conversation);
        if (menuItem != null) {
            menuItem.setTitle(R.string.leave_conversation);
            menuItem.setVisible(!isSharing);
        }
    }

    /**
     * The call id and bridge data depend on the room. For the user's own room they are the My Room
     * info and its conference number. For a UVS room they are the room data and its UVS SIP
     * number. Otherwise the room contact's My Room call id is used with the room data, and the id
     * stays empty when there is no contact.
     */
    private static void handleCallRoom(boolean isVideo, ChatBean currentChatBean, Activity activity) {
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();

        String chatId = currentChatBean.getSessionId();
        String ownChatId = chatManager.getOwnRoomId();

        String callId = "";
        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().getContactForRoom(chatId);

        RoomBridgeData data;
        if (ownChatId.equals(chatId)) {
            data = chatManager.getMyRoomInfoData();
            callId = data.getConferenceNumber();
        } else {
            data = ((GroupChatBean) currentChatBean).getXmppRoom().getData();
            if (currentChatBean != null && "UVS".equals(data.getConfType())) {
                callId = data.getUVSSIPNumber();
            } else if (contact != null) {
                callId = contact.getMyRoomCallId();
            }
        }

        CallHelper helper = new CallHelper(activity);
        if (isVideo) {
            helper.makeVideoCall(callId, data);
        } else {
            helper.makeVoiceCall(callId, data);
        }
    }

    /**
     * Returns an empty string when the contact is null. Otherwise it returns the contact's SIP
     * URI, replaced by the first address book entry's priority number when any entries exist for
     * chatId.
     */
    private static String getPriorityNumberForXmppContact(String chatId, XMPPContact contact) {
        String sipUri = "";

        if (contact != null) {
            sipUri = contact.getSipUri();

            ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .getContactsByJid(chatId);

            if (extendedContacts != null && !extendedContacts.isEmpty()) {
                sipUri = extendedContacts.get(0).getPriorityNumber();
            }
        }

        return sipUri;
    }
}
