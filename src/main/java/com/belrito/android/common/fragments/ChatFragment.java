/*
 * Base behaviour for a chat window, with subclasses supplying the chat-specific parts through the
 * abstract hooks at the end. onCreateView builds the layout and its listeners in initView, then
 * prepareChat loads the chat named in the arguments through applyChatBean and registers for
 * history changes. History and typing callbacks are posted as messages to handler, and
 * handleMessage does the list and header updates. currentChatBean, shouldShowSmileys and
 * sentTyping are shared by the click, back, hide and lifecycle paths. onResume and onPause pair
 * the back-press registration, and onDestroy calls onClear to cancel typing and unregister the
 * history listener.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.Toolbar.OnMenuItemClickListener;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.SmileyAdapter;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.chat.Smiley;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.OnBackPressedListener;
import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.view.ChatEditText;
import com.belrito.android.common.view.ChatEditText.EmptyListener;
import com.belrito.android.common.view.utils.SmileyImageGetter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.INotificationListener;
import com.belrito.android.xmpp.XMPPMessageUIListener;
import com.belrito.android.xmpp.XmppManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.Arrays;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.MessageListener;

/**
 * This class implements basic chat window behaviour.
 */
public abstract class ChatFragment extends BaseFragment implements
        OnClickListener, OnChatHistoryChangedEventListener, EmptyListener, INotificationListener,
        OnBackPressedListener {
    /**
     * Tag passed to every Log.started and Log.finished call in this class.
     */
    private static final String TAG = Log.getTagClient(ChatFragment.class);

    /**
     * Argument key whose value prepareChat reads as the contact's xmppUri to look up the chat.
     */
    public static final String SESSION_ID_EXTRA = "com.belrito.android.common.activity.SEESION_ID_EXTRA";
    public static final String SINGLE_CHAT_FRAGMENT_TAG = "SINGLE_CHAT_FRAGMENT_TAG";
    public static final String GROUP_CHAT_FRAGMENT_TAG = "GROUP_CHAT_FRAGMENT_TAG";
    /**
     * Upper bound on input length: initView applies it as a LengthFilter, and emptyNotification
     * shows a toast when the text length reaches exactly this value.
     */
    private static final int MAX_MESSAGE_LENGTH = 5000;
    // Context Menu Actions
    public static final int CONTACT_COMMAND_CALL = 1000;
    /**
     * Command ids count up from 1000, so call is 1000, video call 1001 and contact card 1002.
     */
    public static final int CONTACT_COMMAND_VIDEO_CALL = CONTACT_COMMAND_CALL + 1;
    public static final int CONTACT_COMMAND_CONTACT_CARD = CONTACT_COMMAND_CALL + 2;

    // Handler Actions
    protected static final int CONTACT_DATA_CHANGED = 0;
    /**
     * Values of Message.what that handleMessage branches on, from 0 to 3.
     */
    protected static final int CONTACT_PRESENCE_CHANGED = 1;
    protected static final int CONTACT_IS_TYPING = 2;
    protected static final int CONTACT_STOPPED_TYPING = 3;

    /**
     * Set once in onCreate from XMPPMessageUIListener.getInstance.
     */
    protected MessageListener xmppMessageListener;
    protected Context mContext;

    /**
     * True means the smiley picker is hidden and the next smiley-button press opens it.
     * showSmileysLayout sets it to false and removeSmileysLayout sets it back to true.
     */
    private boolean shouldShowSmileys = true;
    /**
     * Set only through setFocus. markMessagesAsRead marks nothing while it is false.
     */
    private boolean isOnFocus = false;

    // Header
    protected Toolbar toolbar; // replaces the menu of the action bar
    /**
     * Null until applyChatBean sets it during prepareChat, and null again after onClear or a
     * confirmed delete. Most readers check it for null first.
     */
    protected ChatBean currentChatBean;
    protected ImageButton btnSend;
    protected ProgressDialog progressDialog;
    protected ImageView roomTypeIcon;
    protected ImageView badgeUserRole;
    protected ChatEditText editMessage;

    // UI Elements
    protected ImageButton btnSmileys;
    protected LinearLayout chat_top_view;
    protected LinearLayout securityBar;
    protected TextView securityStatus;
    protected TextView chatRecorded;
    protected ListView chatlistView;
    protected TextView tvdisplayname;
    protected TextView presenceTextView;
    protected TextView isTypingTextView;

    // Smiley popup related
    private FrameLayout chatListFrameLayout;
    private LinearLayout chatListLayout;
    private LinearLayout smileysLayout;
    private GridView gv;

    /**
     * Checked for null before use in onDataChangedInUi, onResume and onChatHistoryChanged.
     */
    XMPPChatHistoryAdapter chatHistoryAdapter;
    /**
     * Taken from the application singleton when the field is initialised. initView registers this
     * fragment with it as the typing-notification listener.
     */
    protected XmppManager xmppManager = ClientCommonApplication.getInstance()
            .getXmppManager();

    protected SmileyImageGetter smileyImageGetter;

    /**
     * Whether a typing notification is outstanding. emptyNotification, onBackPressed,
     * onHiddenChanged, onClear and the timeout thread read it to decide whether a cancel is due.
     */
    protected boolean sentTyping;
    protected TypingTimoutThread typingTimoutThread;
    /**
     * Returned from getFocusPool.
     */
    private LinearLayout focusPool;

    private View pageIndicatorMargin;

    /**
     * A Handler built with no Looper argument binds to the Looper of the thread that creates the
     * fragment. Callbacks post here, so every view change in handleMessage runs on that thread.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Log.started(TAG, "handler.dispatchMessage()#started");
            // A null obj asks for a full reload: the story is replaced with the subclass's
            // messages, with the group flag taken from the bean type. A non-null obj is a single
            // new message, which is marked read and appended.
            if (msg.what == CONTACT_DATA_CHANGED) {
                if (currentChatBean != null) {
                    if (msg.obj == null) {
                        List<DBMessage> list = getChatBeanMessages();
                        chatHistoryAdapter.replaceStory(list,
                                currentChatBean instanceof GroupChatBean);
                        chatHistoryAdapter.setChatBean(currentChatBean);
                        onDataChangedInUi(null);
                    } else {
                        DBMessage message = (DBMessage) msg.obj;
                        // Wraps the single message as the one-element list that markMessagesAsRead
                        // takes.
                        markMessagesAsRead(Arrays.asList(message));
                        onDataChangedInUi(message);
                    }
                }

            } else if (msg.what == CONTACT_PRESENCE_CHANGED) {
                // The presence change refreshes the header, and onDataChangedInUi(null) redraws
                // the list without adding a record.
                updateContactPresenceStatus();
                onDataChangedInUi(null);
            } else if (msg.what == CONTACT_IS_TYPING) {
                // The typing display is left to the subclass hook, and only runs once the view and
                // a chat both exist.
                if (isTypingTextView != null && currentChatBean != null) {
                    onTypingNotification();
                }
            } else if (msg.what == CONTACT_STOPPED_TYPING) {
                // INVISIBLE rather than GONE keeps the view's space in the layout.
                if (isTypingTextView != null) {
                    isTypingTextView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mContext is the application context. It later feeds SmileyImageGetter, grid inflation
        // and toasts.
        xmppMessageListener = XMPPMessageUIListener.getInstance(getActivity());
        mContext = getActivity().getApplicationContext();

        // Only tablets add items to the activity's options menu; phones get their own Toolbar in
        // initToolbar.
        if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true); // enables menu to be set
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.chat_view_layout, container,
                false);
        // initView runs first so the views and listeners exist before prepareChat loads the chat
        // and the presence status is shown.
        initView(view);
        roomTypeIcon = (ImageView) view.findViewById(R.id.room_type_icon);
        badgeUserRole = (ImageView) view.findViewById(R.id.badge_user_role);
        // since this only supported for group chat, assume visibility gone and
        // let subclasses handle for group chat
        badgeUserRole.setVisibility(View.GONE);

        presenceTextView = (TextView) view.findViewById(R.id.presenceTextView);
        // prepareChat goes before updateContactPresenceStatus because it is what sets
        // currentChatBean through applyChatBean.
        prepareChat();
        updateContactPresenceStatus();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Tablet counterpart of initToolbar. It inflates the same menu resource and tints the same
        // four icons with the toolbar tint.
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.xmpp_chat_menu, menu);
            menu.findItem(R.id.action_call_voice).setIcon(
                    ResUtils.generateReusableTintedDrawable(
                            R.drawable.action_voice_regular,
                            ResUtils.getToolbarIconTint()));
            menu.findItem(R.id.action_call_video).setIcon(
                    ResUtils.generateReusableTintedDrawable(
                            R.drawable.action_video_regular,
                            ResUtils.getToolbarIconTint()));
            menu.findItem(R.id.action_participants_add)
                    .setIcon(
                            ResUtils.generateReusableTintedDrawable(
                                    R.drawable.action_groupchat_addparticipants_regular,
                                    ResUtils.getToolbarIconTint()));
            menu.findItem(R.id.action_participants_view).setIcon(
                    ResUtils.generateReusableTintedDrawable(
                            R.drawable.action_groupchat_viewparticipants_regular,
                            ResUtils.getToolbarIconTint()));
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * The null list passes no specific messages, leaving it to the chat manager to decide what to
     * mark for the chat.
     */
    public void setFocus(boolean focus) {
        isOnFocus = focus;
        markMessagesAsRead(null);
    }

    public boolean isOnFocus() {
        return isOnFocus;
    }

    protected void markMessagesAsRead(List<DBMessage> chatList) {
        // All three conditions must hold: a chat is loaded, setFocus(true) was called, and the
        // application has focus. Otherwise nothing is marked until setFocus or onResume calls
        // again.
        if (currentChatBean != null && isOnFocus
                && ClientCommonApplication.getInstance().hasFocus()) {
            MockMSRPChatManager.getInstance().markMessagesAsReadForChat(
                    currentChatBean, chatList);
        }
    }

    /**
     * On phones the ChatFragment uses its own Toolbar to display the chat
     * actions.
     */
    private void initToolbar(View view) {

        // On tablets toolbar stays null, so updateToolbar and onResume skip their toolbar steps.
        if (!ClientCommonApplication.getInstance().isTablet()) {
            toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
            toolbar.inflateMenu(R.menu.xmpp_chat_menu);
            toolbar.getMenu()
                    .findItem(R.id.action_call_voice)
                    .setIcon(ResUtils.generateReusableTintedDrawable(
                            R.drawable.action_voice_regular,
                            ResUtils.getToolbarIconTint()));
            toolbar.getMenu()
                    .findItem(R.id.action_call_video)
                    .setIcon(ResUtils.generateReusableTintedDrawable(
                            R.drawable.action_video_regular,
                            ResUtils.getToolbarIconTint()));
            toolbar.getMenu()
                    .findItem(R.id.action_participants_add)
                    .setIcon(
                            ResUtils.generateReusableTintedDrawable(
                                    R.drawable.action_groupchat_addparticipants_regular,
                                    ResUtils.getToolbarIconTint()));
            toolbar.getMenu()
                    .findItem(R.id.action_participants_view)
                    .setIcon(
                            ResUtils.generateReusableTintedDrawable(
                                    R.drawable.action_groupchat_viewparticipants_regular,
                                    ResUtils.getToolbarIconTint()));

            toolbar.setVisibility(View.VISIBLE);
            // Toolbar item clicks are routed to onOptionsItemSelected, so phone and tablet menus
            // share one handler.
            toolbar.setOnMenuItemClickListener(new OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return ChatFragment.this.onOptionsItemSelected(item);
                }

            });

            // The back arrow closes the smiley picker before delegating to the activity's back
            // handling.
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setNavigationOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    removeSmileysLayout();
                    getActivity().onBackPressed();
                }
            });
        }
    }

    /**
     * Call this anytime you may have changed the Menu and want to make sure it
     * is reflected. Refreshes both the options menu of the activity and the
     * Toolbar menu.
     */
    public void updateToolbar() {
        // getActivity can be null while the fragment is detached.
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            // Invalidation only touches the activity menu, so the Toolbar's own menu is prepared
            // directly.
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    private void prepareChat() {
        // Without arguments no chat is loaded, the history listener is not registered and
        // smileyImageGetter stays null.
        Bundle extras = getArguments();
        if (extras != null) {
            smileyImageGetter = new SmileyImageGetter(mContext);

            // this is the xmppUri of the contact
            String contactUri = extras.getString(SESSION_ID_EXTRA);
            // The chat found for this xmppUri is handed to the subclass through applyChatBean.
            ChatBean chat = MockMSRPChatManager.getInstance().findChatByXmppUri(
                    contactUri);
            applyChatBean(chat);

            // always make sure the menu is updated since menu associated with
            // data
            FragmentActivity currentActivity = getActivity();
            if (currentActivity != null && !currentActivity.isFinishing()) {
                currentActivity.supportInvalidateOptionsMenu();
            }

            // Registers for history changes; onClear removes the registration.
            onInitData();
        }

    }

    private void initView(View view) {
        Log.started(TAG, "initView()#started");

        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        // Toolbar
        initToolbar(view);

        UCConfiguration config = ClientCommonApplication.getInstance()
                .getUCConfiguration();

        // The top layout is shown on phones and hidden on tablets.
        chat_top_view = (LinearLayout) view.findViewById(R.id.topLayout);
        if (ClientCommonApplication.getInstance().isTablet()) {
            chat_top_view.setVisibility(View.GONE);
        } else {
            chat_top_view.setVisibility(View.VISIBLE);
        }

        securityBar = (LinearLayout) view.findViewById(R.id.security_bar);
        securityStatus = (TextView) view.findViewById(R.id.security_status);
        chatRecorded = (TextView) view.findViewById(R.id.chat_recorded);
        // The bar appears when either feature is enabled, and the level text and recorded label
        // are then set independently. For example, recording on and security off shows the bar
        // with empty level text and the recorded label visible.
        if (config.isXmppSecurityLevelEnabled()
                || config.isXmppChatRecordingEnabled()) {
            securityBar.setVisibility(View.VISIBLE);
        } else {
            securityBar.setVisibility(View.GONE);
        }
        if (config.isXmppSecurityLevelEnabled()) {
            securityStatus.setText(config.getXmppSecurityLevel());
        } else {
            securityStatus.setText("");
        }

        if (config.isXmppChatRecordingEnabled()) {
            chatRecorded.setVisibility(View.VISIBLE);
        } else {
            chatRecorded.setVisibility(View.GONE);
        }

        // Taps on the list area reach onClick, which closes the smiley picker.
        chatListFrameLayout = (FrameLayout) view
                .findViewById(R.id.chatListFrameLayout);
        chatListFrameLayout.setOnClickListener(this);

        chatListLayout = (LinearLayout) view.findViewById(R.id.chatListLayout);
        chatListLayout.setOnClickListener(this);

        pageIndicatorMargin = view.findViewById(R.id.pageIndicatorMargin);

        smileysLayout = (LinearLayout) view.findViewById(R.id.smileysLayout);

        // The grid is inflated once without a parent. showSmileysLayout adds it to smileysLayout
        // and removeSmileysLayout removes it again, so the same grid is reused on every open.
        gv = (GridView) View.inflate(mContext, R.layout.smileys_grid, null);

        btnSend = (ImageButton) view.findViewById(R.id.btn_chat_send);
        btnSend.setOnClickListener(this);
        btnSmileys = (ImageButton) view.findViewById(R.id.chat_smileys);
        btnSmileys.setOnClickListener(this);
        Drawable smileyDrawable = ResUtils.generateReusableTintedDrawable(
                R.drawable.action_smiley_regular, R.color.PrimaryButton);
        btnSmileys.setImageDrawable(smileyDrawable);

        chatlistView = (ListView) view.findViewById(R.id.list);
        chatlistView.setCacheColorHint(Color.TRANSPARENT);
        // TRANSCRIPT_MODE_NORMAL scrolls to new items only when the list is already at its bottom.
        chatlistView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        editMessage = (ChatEditText) view.findViewById(R.id.edit_chat_msg);
        // Touching the input closes the picker. Returning false lets the EditText still handle the
        // touch for cursor and keyboard.
        editMessage.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                removeSmileysLayout();
                return false;
            }
        });
        // Input past MAX_MESSAGE_LENGTH characters is cut off, pasted text included.
        editMessage
                .setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                        MAX_MESSAGE_LENGTH) });
        // Makes emptyNotification fire as the input switches between empty and non-empty.
        editMessage.registerListener(this);
        OnKeyListener keyListener = new OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        };
        editMessage.setOnKeyListener(keyListener);

        OnEditorActionListener inputActionListener = new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                return false;
            }
        };
        editMessage.setOnEditorActionListener(inputActionListener);

        // The IME send action clicks the send button only while it is enabled. emptyNotification
        // disables the button for empty input, so empty text is not sent this way, and the action
        // counts as handled only when the click happens.
        editMessage
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    public boolean onEditorAction(TextView v,
                            int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEND) {
                            if (btnSend.isEnabled()) {
                                btnSend.performClick();
                                handled = true;
                            }
                        }
                        return handled;
                    }
                });

        tvdisplayname = (TextView) view.findViewById(R.id.tv_chat_displayname);
        isTypingTextView = (TextView) view.findViewById(R.id.is_typing_text_view);
        // Typing events then arrive through onTypingNotification(String) and
        // onTypingNotificationCanceled.
        xmppManager.setTypingNotificationListener(this);
        Log.finished(TAG, "initView()#finished");

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The keyboard is hidden before the base class finishes view setup.
        hideKeyboard();
        super.onViewCreated(view, savedInstanceState);
    }

    public void onInitData() {
        Log.started(TAG, "onInitData()#started");
        MockMSRPChatManager.getInstance().addChatHistoryChangedListener(this);

        updateToolbar();

        Log.finished(TAG, "onInitData()#finished");
    }

    /**
     * Teardown run from onDestroy: it cancels any outstanding typing notice, clears the manager's
     * current chat, stops history callbacks and drops the bean.
     */
    public void onClear() {
        Log.started(TAG, "onClear()#started");
        dismissProgressDialog();
        if (sentTyping) {
            sendCanceledNotification();
        }
        MockMSRPChatManager.getInstance().setCurrentChat(null);
        MockMSRPChatManager.getInstance().removeChatHistoryChangedListener(this);
        currentChatBean = null;
        Log.finished(TAG, "onClear()#finished");
    }

    @Override
    public boolean onBackPressed() {
        // An outstanding typing notice is cancelled before any other back handling.
        if (sentTyping) {
            sendCanceledNotification();
        }

        // An open smiley picker consumes the back press; returning true keeps the chat on screen.
        if(removeSmileysLayout()) {
            return true;
        }
        hideKeyboard();
        // A chat with no messages is closed on leaving, except chats whose type is 2. Returning
        // false lets the activity continue its own back handling.
        if (currentChatBean != null && currentChatBean.getChatType() != 2
                && getChatBeanMessages().isEmpty()) {
            MockMSRPChatManager.getInstance().closeChat(currentChatBean);
        }
        
        return false;
    }

    @Override
    public void onDestroy() {
        onClear();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Log.started(TAG, "onClick()#started   view=" + view);
            // The smiley button toggles the picker by the flag, hiding the keyboard before
            // opening.
            if (view == btnSmileys) {
                if (shouldShowSmileys) {
                    hideKeyboard();
                    showSmileysLayout();
                } else {
                    removeSmileysLayout();
                }
            } else if (view == chatListFrameLayout || view == chatListLayout || view == chat_top_view) {
                removeSmileysLayout();
            }

        Log.finished(TAG, "onClick()#finished");
    }

    /**
     * Removes the smileysLayout on back or any other actions
     * @return true if the smileysLayout was visible and has been removed,
     * false if there was no smileysLayout visible
     */
    protected boolean removeSmileysLayout() {
        // The boolean result tells onBackPressed whether the press was consumed.
        if (shouldShowSmileys) {
            return false;
        } else {
            // removeAllViews detaches the shared grid so showSmileysLayout can add it again.
            smileysLayout.removeAllViews();
            smileysLayout.setVisibility(View.GONE);
            shouldShowSmileys = true;
            
            // smiley popup hidden
            return true;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding or showing the fragment cancels typing and closes the picker.
        if (sentTyping) {
            sendCanceledNotification();
        }
        removeSmileysLayout();
        super.onHiddenChanged(hidden);
    }

    @Override
    public void emptyNotification(boolean empty) {

        // The send button is usable only for non-empty text.
        if (btnSend != null) {
            btnSend.setEnabled(!empty);
            btnSend.setFocusable(!empty);
            editMessage.requestFocus();
        }
        // The icon is tinted with the dimmed colour when empty and the primary colour otherwise.
        if (empty) {
            Drawable drawable = ResUtils.generateTintedDrawable(
                    R.drawable.action_send_regular, R.color.DimmedText);
            btnSend.setImageDrawable(drawable);
        } else {
            Drawable drawable = ResUtils.generateTintedDrawable(
                    R.drawable.action_send_regular, R.color.PrimaryButton);
            btnSend.setImageDrawable(drawable);
        }
        // Empty input with a notice outstanding sends a cancel; non-empty input with none
        // outstanding sends a typing notice. For example, the first character gives empty=false
        // and sentTyping=false, so a notice is sent, and deleting the last character gives
        // empty=true and sentTyping=true, so a cancel is sent.
        if (empty && sentTyping) {
            sendCanceledNotification();
        } else if (!sentTyping && !empty) {
            sendTypingNotification();
        }

        // The length filter stops the text at 5000 characters, so reaching exactly that length is
        // taken as hitting the limit.
        if (editMessage.getText().length() == MAX_MESSAGE_LENGTH) {
            BackgroundToast.show(
                    ClientCommonApplication.getInstance(),
                    ClientCommonApplication
                            .getInstance()
                            .getString(R.string.max_message_length_error,
                                    MAX_MESSAGE_LENGTH));
        }
    }

    @Override
    public void onChatHistoryChanged(ChatBean contact, DBMessage chatHistory) {
        Log.started(TAG, "onChatHistoryChanged()#started");
        // ensure the data belongs to the currently selected chat only
        if (contact != null && currentChatBean != null
                && contact.getSessionId().equals(currentChatBean.getSessionId())
                && (chatHistory != null || chatHistoryAdapter != null)) {
            Message msg = new Message();
            msg.what = CONTACT_DATA_CHANGED;
            msg.obj = chatHistory;
            handler.sendMessage(msg);
        }
        Log.finished(TAG, "onChatHistoryChanged()#finished");
    }

    /**
     * Appends the message if one is given, refreshes the list and scrolls to the last row using
     * getCount as the position.
     */
    public void onDataChangedInUi(DBMessage chatHistory) {
        Log.started(TAG, "onDataChangedInUi()#started");
        // must ensure the chat adapter is available first
        if (chatHistoryAdapter != null) {
            if (chatHistory != null) {
                chatHistoryAdapter.addRecord(chatHistory);
            }
            chatHistoryAdapter.notifyDataSetChanged();
            chatlistView.setSelection(chatHistoryAdapter.getCount());
        }
        // In group chats, a LEFT system message that contains the user's own XMPP name means this
        // user left. The room is left, a toast is shown and the activity is told to dismiss the
        // chat. Other LEFT or JOINED system messages only refresh the title.
        if (currentChatBean instanceof GroupChatBean && chatHistory != null) {
            if (chatHistory.getMessage().contains(
                    ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppUserName())
                    && chatHistory.isSystem()
                    && chatHistory.getSystemType() == DBMessage.SYSTEM_TYPE_LEFT) {
                currentChatBean.setLastMessage(null);
                ((GroupChatBean) currentChatBean).leaveRoom();
                BackgroundToast.show(mContext,
                        getString(R.string.group_chat_participant_kicked_message));
                // The activity is used only while the fragment is still attached.
                if (!isDetached()) {
                    final Activity activity = getActivity();
                    if (activity instanceof ChatManagementListener) {
                        ((ChatManagementListener) activity)
                                .onGroupChatDismissed((GroupChatBean) currentChatBean);
                    }
                }
            } else if (chatHistory.isSystem()) {
                if (chatHistory.getSystemType() == DBMessage.SYSTEM_TYPE_LEFT
                        || chatHistory.getSystemType() == DBMessage.SYSTEM_TYPE_JOINED) {
                    updateChatTitle();
                }
            }
        }
        Log.finished(TAG, "onDataChangedInUi()#finished");
    }

    protected boolean hasProgressDialog() {
        return progressDialog != null && progressDialog.isShowing();
    }

    protected void dismissProgressDialog() {
        if (hasProgressDialog()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Final so the dialog's click listener can use it.
        final Activity activity = getActivity();

        // Each handled item returns true even if the activity lacks the matching listener.
        if (item.getItemId() == R.id.action_participants_add) {
            if (activity != null) {
                if (activity instanceof AddParticipantsListener) {
                    ((AddParticipantsListener) activity)
                            .onAddParticipantChooser(currentChatBean);
                }
            }
            return true;
        }

        if (item.getItemId() == R.id.action_contactcard) {
            if (currentChatBean instanceof SingleChatBean) {
                AbstractContact contact = ((SingleChatBean) currentChatBean)
                        .getContact();
                if (activity != null) {
                    if (activity instanceof ViewContactDetailsListener) {
                        ((ViewContactDetailsListener) activity)
                                .viewContactDetail(contact);
                    }
                }
            }
            return true;
        }

        // Deleting asks for confirmation first. On OK the activity closes this chat's fragment and
        // the bean is cleared.
        if (item.getItemId() == R.id.delete_chat) {
            if (activity != null && currentChatBean != null) {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(
                        activity);
                builder.setTitle(R.string.delete_chat)
                        .setMessage(R.string.delete_chat_confirmation)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        if (activity != null) {
                                            if (activity instanceof ChatManagementListener) {
                                                ((ChatManagementListener) activity)
                                                        .closeChatFragment(currentChatBean);
                                            }
                                        }
                                        currentChatBean = null;
                                        dialog.dismiss();
                                    }
                                }).setNegativeButton(R.string.cancel, null);
                builder.build().show();

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSmileysLayout() {
        Log.started(TAG, "showPopup()#started");
        // A fresh adapter over the smiley list is set each time the picker opens.
        gv.setAdapter(new SmileyAdapter(getActivity(), SmileyHelper.getSmilys()));
        smileysLayout.addView(gv);
        smileysLayout.setVisibility(View.VISIBLE);


        gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // On selection
                Smiley smiley = (Smiley) parent.getItemAtPosition(position);
                // The smiley is inserted as an img span whose source is the smiley key, drawn by
                // smileyImageGetter.
                Spanned span = Html.fromHtml(
                        String.format("<img src='%1$s'/>", smiley.getKey()),
                        smileyImageGetter, null);
                // getSelectionEnd returns -1 when there is no selection, so the insert position is
                // clamped to 0.
                int start = editMessage.getSelectionEnd();
                if (start < 0) {
                    start = 0;
                }

                editMessage.getText().insert(start, span);
                // The selection end is read again after the first insert to place a space next to
                // the smiley.
                editMessage.getText().insert(editMessage.getSelectionEnd(), " ");

                // The content description and the accessibility announcement use text converted
                // from the smiley spans, not the raw spans.
                editMessage.setContentDescription(SmileyHelper
                        .convertToStr(mContext, editMessage.getText()));
                ContextUtils.announceForAccessibilityCompat(mContext,
                        editMessage, SmileyHelper.convertToStr(mContext, span));
            }
        });

        smileysLayout.requestFocus();
        // The flag flips last, so the next smiley-button press closes the picker.
        shouldShowSmileys = false;

        Log.finished(TAG, "showPopup()#finished");
    }

    @Override
    public void onTypingNotification(String sessionId) {
        // Only events for the current chat's session are posted to the handler.
        if (this != null && handler != null && currentChatBean != null
                && sessionId.equals(currentChatBean.getSessionId())) {
            handler.sendEmptyMessage(CONTACT_IS_TYPING);
        }
    }

    @Override
    public void onTypingNotificationCanceled(String sessionId) {
        if (this != null && handler != null && currentChatBean != null
                && sessionId.equals(currentChatBean.getSessionId())) {
            handler.sendEmptyMessage(CONTACT_STOPPED_TYPING);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        // When the user is no longer logged in, the activity is finished and nothing else runs.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            activity.finish();
        } else {
            // Registered here and unregistered in onPause, so back presses reach this fragment
            // only while it is resumed.
            activity.registerBackPressedListener(this);
            editMessage.setHint(R.string.type_your_message);
            if (chatHistoryAdapter != null) {
                chatHistoryAdapter.notifyDataSetChanged();
            }

            // apply the manager's current chat when our chat bean has no chat yet,
            // otherwise just refresh the title
            boolean applyCurrent = false;
            if (currentChatBean != null) {
                if (MockMSRPChatManager.getInstance().getCurrentChat() != null &&
                        currentChatBean.getChat() == null) {
                    applyCurrent = true;
                }
            }
            if (applyCurrent) {
                applyChatBean(MockMSRPChatManager.getInstance().getCurrentChat());
            } else {
                updateChatTitle();
            }

            // Resuming marks messages read when the focus conditions hold.
            markMessagesAsRead(null);

            if (toolbar != null) {
                // Announces the toolbar title for accessibility; on tablets toolbar is null and
                // this is skipped.
                ContextUtils.announceForAccessibilityCompat(activity, getView(), toolbar.getTitle());
            }
        }
    }

    @Override
    public void onPause() {
        // Matches the registration in onResume.
        MainActivity activity = (MainActivity) getActivity();
        activity.unregisterBackPressedListener();
        super.onPause();
    }

    /**
     * Clears the stored history of the current chat.
     */
    public void clearHistory() {
        // Requires a loaded chat; with currentChatBean null this throws NullPointerException.
        xmppManager.clearHistory(currentChatBean.getSessionId());
    }

    public ChatBean getCurrentChatBean() {
        return currentChatBean;
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    /**
     * Hide if you add a tab in a parent layout.
     */
    public void setPageIndicatorMarginVisiblity(boolean visible) {
        // The view can be null when the layout lacks that id.
        if (pageIndicatorMargin != null)
            pageIndicatorMargin.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Installs a chat as currentChatBean. prepareChat calls it with the chat from the arguments,
     * and onResume with the manager's current chat.
     */
    protected abstract void applyChatBean(ChatBean chatBean);
    /**
     * Supplies the full message list for reloads and for the empty check in onBackPressed.
     */
    protected abstract List<DBMessage> getChatBeanMessages();
    /**
     * Called by emptyNotification when text appears and no notice is outstanding.
     */
    protected abstract void sendTypingNotification();
    /**
     * Called to withdraw an outstanding typing notice, including from the timeout thread.
     */
    protected abstract void sendCanceledNotification();
    /**
     * Shows that the peer is typing; the handler runs it for CONTACT_IS_TYPING.
     */
    protected abstract void onTypingNotification();
    protected abstract void updateContactPresenceStatus();
    /**
     * Refreshes the header title, from onResume and after join or leave messages in group chats.
     */
    protected abstract void updateChatTitle();

    /**
     * Polls once a second and sends a cancel once TYPING_TIMEOUT has passed since lastTypedTime
     * without typing. For example, with lastTypedTime at t the loop runs while now < t + 10000, so
     * about ten sleeps. It stops quietly if canceled is set or sentTyping turns false.
     */
    class TypingTimoutThread extends Thread {

        private final static long TYPING_TIMEOUT = 10 * 1000;
        long lastTypedTime;
        boolean canceled = false;

        TypingTimoutThread(long time) {
            lastTypedTime = time;
        }

        @Override
        public void run() {
            do {
                try {
                    // An interrupt only ends the sleep early; the loop then rechecks its exit
                    // conditions.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                if (canceled) {
                    return;
                }
                if (!sentTyping) {
                    return;
                }
            } while (System.currentTimeMillis() < lastTypedTime + TYPING_TIMEOUT);

            // Runs on this background thread, not on the handler's thread.
            sendCanceledNotification();
        }

    }
}
