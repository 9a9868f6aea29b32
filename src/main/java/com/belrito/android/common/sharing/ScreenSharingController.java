/*
 * Starts and stops unified screen sharing for chats, and stops every chat's active sharing before
 * a new one begins. handleScreenSharingOnCurrentChat stops each active room on a pool thread,
 * records the rooms in stoppingRooms and parks the requested chat in waitingToStart. Each
 * UssCallbacksListener removes its room when a stopped or error state arrives, and once the set is
 * empty it starts the parked chat through initSharingForChat. initSharingForChat hands a new
 * callback to the UI listener and marks unread share-started messages as read on its own thread.
 * stoppingRooms is also the lock that guards waitingToStart.
 */
package com.belrito.android.common.sharing;

import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.uss.IUssCallbacksListener;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;

/**
 * <p>
 * Controller class for screen sharing events
 * </p>
 */
public class ScreenSharingController {
    private static final String TAG = Log.getTagClient(ScreenSharingController.class);

    /**
     * Runs stop calls and state callbacks off the caller's thread: 10 core threads, up to 30, idle
     * extras end after 1 second, and 10 tasks can queue; once all 30 threads are busy and the
     * queue is full, execute throws RejectedExecutionException.
     */
    private ThreadPoolExecutor callBacksPool = new ThreadPoolExecutor(10, 30, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
    /**
     * Rooms that have been asked to stop but have not yet reported a stopped or error state.
     */
    private ArrayList<String> stoppingRooms = new ArrayList<>();
    /**
     * Chat to start once stoppingRooms drains; null when no start is pending.
     */
    private ChatBean waitingToStart;
    private ScreenSharingUIListener uiListener;

    public ScreenSharingController(ScreenSharingUIListener listener) {
        uiListener = listener;
    }


    /**
     * Returns true when unlicensed, when the chat is null or when it already shares; it returns
     * false only when a start was scheduled, so the result says whether sharing was already
     * active, not whether a start worked.
     */
    public boolean handleScreenSharingOnCurrentChat(final ChatBean chatBean) {
        boolean active = true;
        if (LicenseManager.getInstance().isScreenSharingLicensed()) {
            if (chatBean != null) {
                Log.started(TAG, "[screen-sharing] handleScreenSharingOnCurrentChat " + chatBean.getTitle());
                if (!chatBean.hasActiveSharing()) {
                    active = false;
                    callBacksPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
                            List<ChatBean> chatList = chatManager.getChatListInstance();
                            ChatBean chat;
                            // The lock is held across the scan and the choice so that a stopped
                            // callback cannot drain the list between the adds and the setting of
                            // waitingToStart.
                            synchronized (stoppingRooms) {
                            Iterator<ChatBean> iter = chatList.iterator();
                            while (iter.hasNext()) {
                                chat = iter.next();
                                // Example: if two other chats share, both rooms are added and
                                // chatBean waits until both report stopped.
                                if (chat.hasActiveSharing()) {
                                    String stopRoom = chat.getScreenSharingInfo().getRoomId();
                                    Log.d(TAG, "[screen-sharing] stop room: " + stopRoom);
                                    ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(stopRoom);
                                    stoppingRooms.add(stopRoom);
                                }
                            }
                            // No room had to be stopped, so the start happens at once on this pool
                            // thread.
                            if (stoppingRooms.isEmpty()) {
                                initSharingForChat(chatBean);
                                waitingToStart = null;
                            } else {
                                waitingToStart = chatBean;
                            }
                            }
                        }
                    });
                }
            }
        }
        return active;
    }

    /**
     * chatBean must not be null, since getTitle is called on it; a chat without sharing info takes
     * the stop path instead.
     */
    public void initSharingForChat(final ChatBean chatBean) {
        if (LicenseManager.getInstance().isScreenSharingLicensed()) {
            Log.started(TAG, "[screen-sharing] initSharingForChat " + chatBean.getTitle());
            if (!chatBean.hasScreenSharingInfo()) {
                stopSharingforChat(chatBean);
            } else {
                // A new callback is made for each start and bound to this chat, so its state
                // events update this chat only.
                UssCallbacksListener callback = new UssCallbacksListener(chatBean);
                Log.started(TAG, "[screen-sharing] registerUssCallback " + callback.hashCode());
                uiListener.handleCurrentScreenSharing(callback, chatBean);
                new Thread("MarkUssStartedMessagesAsRead") {

                    @Override
                    public void run() {
                        List<DBMessage> list = null;
                        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
                        // Any other ChatBean subtype leaves list null, so nothing is marked.
                        if (chatBean instanceof SingleChatBean) {
                            list = chatManager.getChatHistory(chatBean);
                        } else if (chatBean instanceof GroupChatBean) {
                            list = chatManager.getChatRoomHistory(chatBean);
                        }
                        DBMessage dbMessage;
                        ArrayList<DBMessage> ussStartedMessagesList = new ArrayList<DBMessage>();
                        if (list != null && !list.isEmpty()) {
                            Iterator<DBMessage> iterator = list.iterator();
                            while (iterator.hasNext()) {
                                dbMessage = iterator.next();
                                // system type 4: USS started message; delivery status 2: already read
                                if (dbMessage.getSystemType() == DBMessage.SYSTEM_TYPE_SHARE_STARTED
                                        && dbMessage.getDeliveryStatus() != DBMessage.READ_STATUS) {
                                    ussStartedMessagesList.add(dbMessage);
                                    // Called once per matching unread message.
                                    chatBean.setMessageRead();
                                    Log.started(TAG, "[screen-sharing] list has USS msg");
                                }
                            }
                            // The server and the notifications are touched only when at least one
                            // message was marked.
                            if (!ussStartedMessagesList.isEmpty()) {
                                if (chatBean instanceof SingleChatBean) {
                                    ClientCommonApplication.getInstance().getXmppManager().markMessagesAsRead(
                                            chatBean.getSessionId(), ussStartedMessagesList);
                                } else if (chatBean instanceof GroupChatBean) {
                                    ClientCommonApplication.getInstance().getXmppManager().markRoomMessagesAsRead(
                                            chatBean.getSessionId(), ussStartedMessagesList);
                                }

                                // With no unread messages left, the notification is removed;
                                // otherwise it is rebuilt for the remaining count.
                                if (chatBean.getNewMessageCount() == 0) {
                                    chatManager.removeNotificationUri(chatBean.getSessionId());
                                    ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead(
                                            chatBean.getSessionId());
                                } else {
                                    ClientCommonApplication.getInstance().getAppNotificationManager().rebuildXMPPMessageNotification(
                                            chatBean);
                                }
                                chatManager.notifyChatChanged();
                            }
                        }
                    }

                }.start();
            }
        }
    }

    /**
     * The stop runs on the pool while the UI is cleared at once on the caller's thread, so the UI
     * can change before the stop call is made.
     */
    public void stopSharingforChat(final ChatBean chatBean) {
        Log.started(TAG, "[screen-sharing] stopSharingforChat " + chatBean.getTitle());
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                if (chatBean.hasActiveSharing()) {
                    String stopRoom = chatBean.getScreenSharingInfo().getRoomId();
                    // A room id that is null or empty is skipped and no stop is sent.
                    if (!TextUtils.isEmpty(stopRoom)) {
                        Log.d(TAG, "[screen-sharing] stop room: " + stopRoom);
                        ClientCommonApplication.getInstance().getUnifiedScreenSharing().stop(stopRoom);
                    }
                }
            }

        });
        uiListener.handleCurrentScreenSharing(null, chatBean);
    }

    /**
     * One instance exists per started chat; onStateChanged work goes to the pool, while
     * onRatioUpdated is forwarded on the thread that calls it.
     */
    private class UssCallbacksListener implements IUssCallbacksListener {
        private ChatBean chat;

        public UssCallbacksListener(ChatBean chat) {
            this.chat = chat;
        }

        @Override
        public void onStateChanged(final int state, final int error, final String room) {
            callBacksPool.execute(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "[screen-sharing] onStateChanged chat: " + chat.getTitle() + " room: " + room + " state: " + state
                            + " error: " + error);
                    // state 9: error; 6 and 1: sharing active; 0 and 8: sharing stopped
                    if (state == 9 || error != 0) {
                        // An error code is reported to the UI; state 9 with error 0 goes down the
                        // same stop path without a report.
                        if (error != 0) {
                            uiListener.onSharingError(error, chat);
                        }
                        MockMSRPChatManager.getInstance().notifyScreenSharingStopped(chat);
                        // Clearing the info makes a later initSharingForChat for this chat take
                        // the stop path.
                        chat.clearScreenSharingInfo();
                        handleSharingStopped(room);
                    } else if (state == 6 || state == 1) {
                        chat.setActiveSharing(true);
                    } else if (state == 0 || state == 8) {
                        handleSharingStopped(room);
                    }
                }

                // Uses the same lock as the scan in handleScreenSharingOnCurrentChat.
                private void handleSharingStopped(String room) {
                    synchronized (stoppingRooms) {
                    // Removing a room that is not in the list, such as one stopped outside a
                    // switch, changes nothing.
                    stoppingRooms.remove(room);
                    chat.setActiveSharing(false);
                    // Example: a switch from chat A to chat B; when A's room reports stopped, the
                    // list is empty and B is waiting, so B starts; in every other case the UI is
                    // cleared for this chat.
                    if (stoppingRooms.isEmpty() && waitingToStart != null) {
                        initSharingForChat(waitingToStart);
                        waitingToStart = null;
                    } else {
                        uiListener.handleCurrentScreenSharing(null, chat);
                    }
                    }
                }
            });

        }

        @Override
        public void onRatioUpdated(double ratio, final String room) {
            Log.d(TAG, "[screen-sharing] onRatioUpdated  chat: " + chat.getTitle() + " room: " + room);
            uiListener.onRatioUpdated(ratio, room);
        }
    }
}
