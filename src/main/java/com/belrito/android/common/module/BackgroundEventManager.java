/*
 * Queues incoming presence subscription requests and group chat room invites, and shows them one
 * at a time as dialogs over the foreground activity. The create methods add an event unless an
 * equal one is queued or on screen. When no dialog is up, they prompt the listener, and room
 * invites fall back to a notification, so that the UI calls checkForEvents. checkForEvents takes
 * the most recently queued event, records it as shownEvent and posts its dialog to the UI thread.
 * The dialog buttons send the XMPP reply and, except when a room invite is accepted, call
 * checkForEvents again to chain to the next event. Every change to the queue is made while holding
 * the event list's monitor.
 */
package com.belrito.android.common.module;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventManager {
    /**
     * Type codes that checkForEvents switches on to pick which dialog to show.
     */
    public static final int TYPE_SUBSCRIPTION_REQUEST = 0;
    public static final int TYPE_ROOM_INVITE_REQUEST = 1;

    /**
     * Told through onNewEvent when a new event should be shown. It may be null, in which case only
     * room invites raise a notification.
     */
    private BackgroundEventListener listener;
    /**
     * Pending events, newest last; the list also serves as the lock object. The shown event is
     * removed from it, so its size counts only events still waiting.
     */
    private ArrayList<BackgroundEvent> backgroundEvents = new ArrayList<BackgroundEvent>();
    /**
     * Event whose dialog is currently up, or null when none is. While it is non-null, new events
     * are only queued and onNewEvent is not fired.
     */
    private BackgroundEvent shownEvent = null;
    /**
     * Kept so that a subscription dialog can be dismissed from outside its own buttons when the
     * request is handled elsewhere.
     */
    private ThemedAlertDialog subscriptionDialog;

    public void createSubscribtionRequest(String jid, String name) {
        synchronized (backgroundEvents) {
            BackgroundEvent event = new BackgroundEvent();
            event.setType(TYPE_SUBSCRIPTION_REQUEST);
            event.setInviter(jid);
            event.setName(name);
            // Duplicate suppression relies on BackgroundEvent.equals: a request equal to the one
            // on screen, or to one already waiting, is not added.
            if (!event.equals(shownEvent) && !backgroundEvents.contains(event)) {
                backgroundEvents.add(event);
            }

            // Prompts only when no dialog is showing; otherwise the running dialog chain picks the
            // event up through checkForEvents.
            if ((shownEvent == null) && listener != null) {
                listener.onNewEvent();
            }
        }
    }

    /**
     * Withdraws a subscription request for the given jid. The probe event carries only type and
     * inviter, and matching goes through BackgroundEvent.equals.
     */
    public void createSubscribtionHandledRequest(String jid) {
        synchronized (backgroundEvents) {
            BackgroundEvent event = new BackgroundEvent();
            event.setType(TYPE_SUBSCRIPTION_REQUEST);
            event.setInviter(jid);

            // If the request is on screen, its dialog is closed and the listener is prompted so
            // the next event can be shown; otherwise any waiting copy is removed from the queue.
            boolean existsInQueue = event.equals(shownEvent);
            if (existsInQueue) {
                hideSubscriptionDialog();
                shownEvent = null;

                if (listener != null) {
                    listener.onNewEvent();
                }
            } else {
                backgroundEvents.remove(event);
            }
        }
    }

    /**
     * Resolves a display name for the inviter before queuing. It tries the first extended address
     * book match, then the XMPP contact's display name, then an XSI directory lookup by jid, and
     * finally the name passed in. These lookups run before the lock is taken.
     */
    public void createRoomInviteRequest(String jid, String name, String room, String pass) {
        /* searching for local name. */
        /* extended addressbook */
        ExtendedContact extendedContact = null;
        String newName = "";
        // With an empty jid, no lookup is attempted and the supplied name is used as is.
        if (!TextUtils.isEmpty(jid)) {
            ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance()
                    .getXmppContactManager().getAddressbook().getContactsByJid(jid);
            if ((extendedContacts != null) && !extendedContacts.isEmpty()) {
                extendedContact = extendedContacts.get(0);
                newName = ContactUtils.getDisplayName(extendedContact);
            } else {
                XMPPContact genericContact = ClientCommonApplication.getInstance().getXmppContactManager()
                        .findContactByXmppUri(jid);
                if (genericContact != null) {
                    newName = genericContact.getDisplayName();
                }
            }
            if (TextUtils.isEmpty(newName)) {
                newName = ContactUtils.getNameByEmailFromXsiDirectory(jid);
            }
        }

        if (TextUtils.isEmpty(newName)) {
            newName = name;
        }

        synchronized (backgroundEvents) {
            BackgroundEvent event = new BackgroundEvent();
            event.setType(TYPE_ROOM_INVITE_REQUEST);
            event.setInviter(jid);
            event.setName(newName);
            event.setRoom(room);
            event.setPassword(pass);
            if (!event.equals(shownEvent) && !backgroundEvents.contains(event)) {
                backgroundEvents.add(event);
            }
            // Unlike a subscription request, a room invite with no listener set still raises a
            // background event notification.
            if (shownEvent == null) {
                if (listener != null) {
                    listener.onNewEvent();
                } else {
                    ClientCommonApplication.getInstance().getAppNotificationManager()
                            .showBackgroundEventNotification();
                }
            }
        }
    }

    /** should be called within mutex */
    private BackgroundEvent getNextEvent() {
        // Callers already hold this monitor; Java monitors are reentrant, so taking it again here
        // does not block.
        synchronized (backgroundEvents) {
            int n = backgroundEvents.size();
            if (n == 0) {
                return null;
            }
            // Takes the last element, so the newest event is shown first: with a queue of [A, B],
            // B is returned and [A] remains.
            return backgroundEvents.remove(n - 1);
        }
    }

    public void checkForEvents(final Activity foregroundActivity) {
        synchronized (backgroundEvents) {
            final BackgroundEvent latest = getNextEvent();
            // With nothing left, or no live activity to host a dialog, shownEvent is cleared so
            // that the next created event prompts the listener again.
            if ((latest == null) || foregroundActivity.isFinishing()) {
                shownEvent = null;
                return;
            }

            shownEvent = latest;

            // The notification manager is told the event was read as soon as it is taken for
            // display.
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .notifyBackgroundEventRead();

            // Dialogs must be built on the UI thread. runOnUiThread runs the block at once when
            // already on that thread and otherwise posts it.
            foregroundActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (latest.getType()) {
                        case TYPE_SUBSCRIPTION_REQUEST:
                            showSubscribtionDialog(foregroundActivity, latest);
                            break;
                        case TYPE_ROOM_INVITE_REQUEST:
                            showRoomInviteDialog(foregroundActivity, latest);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Shows an accept/decline prompt for a subscription request. If the contact is already
     * subscribed, the event is skipped and the chain moves straight on to the next one.
     */
    private void showSubscribtionDialog(final Activity foregroundActivity, final BackgroundEvent latest) {
        String name = latest.getName();
        final String from = latest.getInviter();
        XMPPContact contact = ClientCommonApplication.getInstance()
                .getXmppContactManager().findContactByXmppUri(from);
        if ((contact != null) && contact.isSubscribed()) {
            // no need to show dialog
            checkForEvents(foregroundActivity);
        } else {
            // All three handlers dismiss the dialog and call checkForEvents so the next queued
            // event is shown. Accept sends an acceptance, while decline and cancel both send a
            // rejection.
            final OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClientCommonApplication.getInstance().getXmppManager().sendSubscribeAccepted(from);
                    hideSubscriptionDialog();
                    checkForEvents(foregroundActivity);
                }
            };
            final OnClickListener noListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClientCommonApplication.getInstance().getXmppManager().sendSubscribeRejected(from);
                    hideSubscriptionDialog();
                    checkForEvents(foregroundActivity);
                }
            };
            final OnCancelListener onCancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ClientCommonApplication.getInstance().getXmppManager().sendSubscribeRejected(from);
                    hideSubscriptionDialog();
                    checkForEvents(foregroundActivity);
                }
            };

            // Falls back to the raw jid when no name was supplied.
            if (TextUtils.isEmpty(name)) {
                name = from;
            }

            String question = foregroundActivity.getString(R.string.buddy_request_dialog_message, name);

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(foregroundActivity);
            subscriptionDialog = builder
                    .setMessage(question)
                    .setCancelable(true)
                    .setTitle(R.string.presence_request_title)
                    .setPositiveButton(R.string.accept, okListener)
                    .setNegativeButton(R.string.decline, noListener)
                    .setOnCancelListener(onCancelListener)
                    .build();

            subscriptionDialog.show();
        }
    }

    /**
     * Clearing the field makes repeated calls a no-op, since both the button handlers and
     * createSubscribtionHandledRequest may close the same dialog.
     */
    private void hideSubscriptionDialog() {
        if (subscriptionDialog != null) {
            subscriptionDialog.dismiss();
            subscriptionDialog = null;
        }
    }

    /**
     * Shows the room invite prompt. Its dialog is not stored in a field, so only its own buttons
     * or a cancel close it.
     */
    private void showRoomInviteDialog(final Activity foregroundActivity, BackgroundEvent latest) {
        String name = latest.getName();
        final String from = latest.getInviter();
        final String room =  latest.getRoom();

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(foregroundActivity);

        // Accepting joins the room and clears shownEvent without calling checkForEvents. Any
        // waiting events stay queued until a later create call prompts the listener.
        final OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(room);
                dialog.dismiss();
                shownEvent = null;
            }
        };
        // Declining or cancelling sends a decline to the inviter and moves on to the next event.
        final OnClickListener noListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getXmppManager().declineGroupChat(room, from);
                dialog.dismiss();
                checkForEvents(foregroundActivity);
            }
        };

        OnCancelListener onCancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ClientCommonApplication.getInstance().getXmppManager().declineGroupChat(room, from);
                dialog.dismiss();
                checkForEvents(foregroundActivity);
            }
        };

        if (TextUtils.isEmpty(name)) {
            name = from;
        }

        String question;
        String title;
        // The generic group chat wording is used only when no contact is linked to the room and
        // the room differs from MockMSRPChatManager's own room id; otherwise the own-room wording
        // is used.
        XMPPContact roomOwner = ClientCommonApplication.getInstance().getXmppContactManager()
                .getContactForRoom(room);
        String ownChatId = MockMSRPChatManager.getInstance().getOwnRoomId();
        if ((roomOwner == null) && !room.equals(ownChatId)) {
            question = foregroundActivity.getString(R.string.group_chat_invite_dialog_message, name);
            title = foregroundActivity.getString(R.string.group_chat_title);
        } else {
            question = foregroundActivity.getString(R.string.my_room_invite_dialog_message, name);
            title = foregroundActivity.getString(R.string.my_room_title);
        }
        builder.setMessage(question)
                .setCancelable(true)
                .setTitle(title)
                .setPositiveButton(R.string.accept, okListener)
                .setNegativeButton(R.string.group_chat_decline, noListener)
                .setOnCancelListener(onCancelListener);

        ThemedAlertDialog dialog = builder.build();

        dialog.show();
    }

    public void setListener(BackgroundEventListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the queue size without the lock; the event currently shown is not counted.
     */
    public boolean haveBackgroundEventNotRead() {
        return (backgroundEvents.size() > 0) ? true : false;
    }

    public int getBackgroundEventSize() {
        return backgroundEvents.size();
    }

}
