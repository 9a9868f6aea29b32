/*
 * Shows one contact card for any of three source objects: an address-book or XMPP contact, a
 * directory ContactInfo, or a call log entry. The object is wrapped in a ContactUIDetails that the
 * factory and update methods replace. updateContactViews first swaps an XMPPContact for its
 * address-book entry when one exists. updateLayoutsVisibility then picks rows and buttons from
 * licences and source type, and populateContactDetailViews fills text, avatars and action rows.
 * Clicks and menu items branch on the runtime type of the wrapped object. Worker threads and
 * AsyncTasks (bridge lookup, directory sync, contact removal) hand their results back to the UI
 * thread, and XMPP contact-manager callbacks, registered in onCreateView and removed in onDestroy,
 * re-read the contact and redraw.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.ProgressActivity;
import com.belrito.android.common.adapter.EmailListAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.NumberTypeMatcher;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.contacts.avatars.ContactAvatarManager;
import com.belrito.android.common.contacts.avatars.XmppAvatarManager;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnContactDataChangedEventListener;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnEmailSendButtonListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.task.ContactTask;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.OnContactAddListener;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.UCPhoneNumber;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.EmailData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.CopyLongClickListener;
import com.welmelin.android.common.util.PhoneBookUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Implements the listener interfaces so other components can call back into the card. The XMPP
 * contact manager reports contact and address-book changes, the directory info layout sends its
 * events, and language changes relabel the views. A ContactTask reports a successful add, and the
 * email list adapter forwards email button presses.
 */
public class ViewContactFragment extends SelectableFragment implements View.OnClickListener,
        OnContactDataChangedEventListener, OnContactChangedEventListener,
        DirectoryInfoEventListener, OnLanguageChangedListener, OnContactAddListener, OnEmailSendButtonListener {

    /**
     * Sentinel id given to an ExtendedContact that updateContactViews builds on the fly from an
     * XMPPContact with no address-book entry. populateContactDetailViews, onPrepareOptionsMenu and
     * syncContactInfo compare against it. That hides favourite, edit and remove for such an
     * unsaved contact and lets syncContactInfo rebuild it from its JID.
     */
    private static final int TEMP_EXTENDED_CONTACT_ID = -10000000;

    private static final String TAG = Log.getTagUI(ViewContactFragment.class);
    protected ListView contactListView;

    private TextView nametxt;
    private TextView freetxt;
    private TextView weburl;
    private TextView hgNameTxt;
    private Context mContext;
    private TextView callLabel;
    private ImageView btnchat;
    private ImageView btnsms;
    private ImageView addToFavorites;
    private ImageView addToImBuddiesButton;
    private ImageView addToContactsButton;
    private TextView statusText;
    private View buddy_triangle;
    private TextView send_sms_mms;
    private TextView weburl_text;
    private TextView chatLabel;
    private TextView roomLabel;
    private TextView chat_link;
    private TextView chat_id;
    private TextView my_room_text_view;


    private TextView call_log_label;
    private TextView call_log_time;
    private TextView call_log_hunt_group;
    private View call_log_info_layout;
    private TextView add_to_im_buddies;
    private TextView favoriteTextView;
    private TextView addToContactTextView;

    private View home_layout;
    private View mobile_layout;

    private ImageView avatar;

    private TextView conf_phone;
    private TextView conf_text;
    private TextView conf_pin1;
    private TextView conf_pin2;
    private TextView pin1_text;
    private TextView pin2_text;

    private TextView home_phone;
    private TextView home_text;
    private TextView mobile_phone;
    private TextView mobile_text;
    private TextView work_phone;
    private TextView work_text;

    private TextView ext_phone;
    private TextView extension_text;
    private TextView location_text;

    private ContactAvatarManager imageManager;
    private XmppAvatarManager xmppAvatarManager;

    private UserDirectoryInfo userDirectoryInfoLayout;

    private TextView myRoomNumberTextView;

    /**
     * Notified when Remove is chosen for a call log entry. It may be null, and updateCallLogInfo
     * replaces it on every call, even when the entry is unchanged.
     */
    private OnDeleteCallLogsListener callLogChangedListener;
    /**
     * Holds the object currently shown. Its wrapped original contact is replaced in place by
     * updateContactViews (once from a worker thread) and by syncContactInfo, so every reader calls
     * getOriginalContact again instead of caching it.
     */
    private ContactUIDetails contactDetails;
    /**
     * Last ContactTask started from this card, whether adding an IM contact or uploading directory
     * data. It is kept only so onDestroy can dismiss that task's dialog.
     */
    private ContactTask contactTask;

    private LinearLayout add_to_contacts_layout;
    private LinearLayout add_to_im_buddies_layout;

    /**
     * Progress dialog shown by ContactRemoveTask while a removal runs. dismissProgressDialog and
     * onDestroy close it if it is still showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Created with the fragment, so it posts to the thread the fragment was built on.
     * syncContactInfo uses it to run updateContactViews there, because that method can be reached
     * from contact-manager callbacks.
     */
    private Handler handler = new Handler();

    private View contact_actions;

    private View conf_layout;
    private View work_layout;
    private ListView emailListView;
    private View my_room_call_layout;
    private LinearLayout my_room_buttons;
    private View myRoomBtnVoiceCall;
    private View extension_layout;
    private View weburl_layout;
    private View chat_layout;
    private View sms_layout;
    private View favorite_layout;
    private LinearLayout focusPool;
    private Toolbar toolbar;
    /**
     * One long-click listener shared by every text view whose content the user can copy: name,
     * status text, numbers, pins, chat link, location and web URL.
     */
    private CopyLongClickListener copyListener = new CopyLongClickListener();
    private View video_call_work;
    private View voice_call_work;
    private View video_call_mobile;
    private View voice_call_mobile;
    private View video_call_ext;
    private View voice_call_ext;
    private View video_call_conf;
    private View voice_call_conf;
    private View video_call_home;
    private View voice_call_home;
    private ScrollView scrollView;
    /**
     * Number of the conference bridge, set by BridgeIdLookupTask from the cached bridge contact.
     * An empty value makes handleCallRoom dial a SIP URL built from the bridge id and room id
     * instead of a number.
     */
    private String bridgeNumber;

    /**
     * Shared by the ten voice and video row buttons and by callLabel. The pressed view is
     * identified by reference, and the number source depends on both the button and the type of
     * the shown object. The my-room button is not wired here; it goes through onClick.
     */
    private View.OnClickListener callButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CallHelper helper = new CallHelper(getActivity());
            String number = "";
            ArrayList<Communication> numbers = null;
            boolean isVideo = false;
            // Any of the five video buttons makes a video call. callLabel and the voice buttons
            // always place a voice call.
            if (v == video_call_conf || v == video_call_ext || v == video_call_home
                    || v == video_call_mobile || v == video_call_work) {
                isVideo = true;
            }

            Object original = contactDetails.getOriginalContact();
            // For an ExtendedContact each row maps to its own number list, and only the first
            // entry's dialable form is used. callLabel uses the priority number instead.
            if (original instanceof ExtendedContact) {
                ExtendedContact extContact = (ExtendedContact) original;
                if (v == voice_call_conf || v == video_call_conf) {
                    numbers = extContact.getConfNumberList();
                } else if (v == voice_call_ext || v == video_call_ext) {
                    numbers = extContact.getExtNumberList();
                } else if (v == voice_call_home || v == video_call_home) {
                    numbers = extContact.getHomePhoneList();
                } else if (v == voice_call_mobile || v == video_call_mobile) {
                    numbers = extContact.getMobilePhoneList();
                } else if (v == voice_call_work || v == video_call_work) {
                    numbers = extContact.getWorkPhoneList();
                } else if (v == callLabel) {
                    number = extContact.getPriorityNumber();
                }

                // Fallback order: first list entry, then the priority number (callLabel only),
                // then the SIP URI. Example: the home voice button on a contact with an empty home
                // list leaves number empty, so the contact's SIP URI is dialed.
                if (numbers != null && !numbers.isEmpty()) {
                    number = numbers.get(0).getNumberToBeDialed();
                } else if (TextUtils.isEmpty(number)) {
                    number = extContact.getSipUri();
                }
            } else if (original instanceof XMPPContact) {
                // An XMPPContact has no per-row numbers, so every button dials its SIP URI.
                number = ((XMPPContact) original).getSipUri();
            } else if (original instanceof ContactInfo) {
                ContactInfo contactInfo = (ContactInfo) original;
                // For a ContactInfo only mobile, extension, work and callLabel pick a number. The
                // work row uses getAvailablePhoneNumber, so a local contact without a main number
                // still dials its local number. Home and conference buttons leave number empty.
                if (v == voice_call_mobile || v == video_call_mobile) {
                    number = contactInfo.getMobile();
                } else if (v == voice_call_ext || v == video_call_ext) {
                    number = contactInfo.getExtension();
                } else if (v == voice_call_work || v == video_call_work) {
                    number = getAvailablePhoneNumber(contactInfo);
                } else if (v == callLabel) {
                    number = contactInfo.getDefaultNumber();
                }
            } else if (original instanceof CallLogInfo) {
                // A call log entry dials its enhanced number from whichever button was pressed.
                number = ((CallLogInfo) original).getEnhancedNumber();
            }

            // When no number was found the click does nothing: no call and no message.
            if (!TextUtils.isEmpty(number)) {
                if (isVideo) {
                    helper.makeVideoCall(number);
                } else {
                    helper.makeVoiceCall(number);
                }
            }
        }
    };

    /**
     * Factory for address-book and XMPP contacts. All three public factories wrap their argument
     * in a ContactUIDetails and share the private overload below.
     */
    public static ViewContactFragment newInstance(AbstractContact contact,
            SelectionListener selectionListener) {
        return newInstance(new ContactUIDetails(contact), selectionListener, null);
    }

    /**
     * Factory for directory or local contacts given as ContactInfo. No call log listener is set.
     */
    public static ViewContactFragment newInstance(ContactInfo contactInfo, SelectionListener selectionListener) {
        return newInstance(new ContactUIDetails(contactInfo), selectionListener, null);
    }

    /**
     * Factory for a call log entry. The delete listener is kept so Remove in the menu can report
     * the deletion.
     */
    public static ViewContactFragment newInstance(CallLogInfo callLogInfo,
            OnDeleteCallLogsListener callLogChangedListener, SelectionListener selectionListener) {
        return newInstance(new ContactUIDetails(callLogInfo), selectionListener, callLogChangedListener);
    }

    /**
     * State is stored in fields of the new instance rather than an arguments Bundle. The selection
     * listener is set only when non-null; the call log listener is always stored, possibly as
     * null.
     */
    private static ViewContactFragment newInstance(ContactUIDetails contactDetails,
            SelectionListener listener, OnDeleteCallLogsListener callLogChangedListener) {
        ViewContactFragment contactFragment = new ViewContactFragment();
        contactFragment.setContactDetails(contactDetails);
        if (listener != null) {
            contactFragment.setSelectionListener(listener);
        }
        contactFragment.setCallLogChangedListener(callLogChangedListener);
        return contactFragment;
    }

    private void setCallLogChangedListener(OnDeleteCallLogsListener callLogChangedListener) {
        this.callLogChangedListener = callLogChangedListener;
    }

    private void setContactDetails(ContactUIDetails contactDetails) {
        this.contactDetails = contactDetails;
    }

    /**
     * Always rebuilds the card for the given contact, even the same instance. Unlike the other
     * update methods, it also restarts the directory sync.
     */
    public void updateContact(AbstractContact contact) {
        setContactDetails(new ContactUIDetails(contact));
        updateContactViews();
        syncDirectoryDataIfNeeded();
        updateToolbar();
        scrollToTop();
    }

    public void updateContactInfo(ContactInfo contactInfo) {
        // Compares by identity, so passing the same ContactInfo again only refreshes the toolbar
        // and scroll position. An equal but distinct instance triggers a full rebuild. Clearing
        // bridgeNumber first stops handleCallRoom from using the previous contact's bridge before
        // the new lookup finishes.
        if (contactDetails == null || contactDetails.getOriginalContact() != contactInfo) {
            bridgeNumber = "";
            setContactDetails(new ContactUIDetails(contactInfo));
            updateContactViews();
        }
        updateToolbar();
        scrollToTop();
    }

    /**
     * Posted with a 200 ms delay rather than run at once, so the scroll is queued behind the view
     * updates made just before it. scrollView is null before onCreateView, and then nothing
     * happens.
     */
    private void scrollToTop() {
        if (scrollView != null) {
            scrollView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_UP);
                }
            }, 200);
        }
    }

    /**
     * The listener is replaced first so Remove always reports to the latest caller. The views are
     * rebuilt only when a different CallLogInfo instance is passed.
     */
    public void updateCallLogInfo(CallLogInfo callLogInfo, OnDeleteCallLogsListener callLogChangedListener) {
        setCallLogChangedListener(callLogChangedListener);
        if (contactDetails == null || contactDetails.getOriginalContact() != callLogInfo) {
            setContactDetails(new ContactUIDetails(callLogInfo));
            updateContactViews();
        }
        updateToolbar();
        scrollToTop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept for toasts, colours and the email adapter. It is not
        // tied to the host activity.
        mContext = getActivity().getApplicationContext();
        imageManager = ClientCommonApplication.getInstance().getContactAvatarManager();
        xmppAvatarManager = ClientCommonApplication.getInstance().getXmppAvatarManager();
        // A logged-out session closes the host activity. Otherwise tablets get the menu through
        // the host's options menu, while phones use the fragment's own toolbar set up in
        // initToolbar.
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        }
        else if (ClientCommonApplication.getInstance().isTablet()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The rows share one layout, so each row's label, number and call buttons are found under
        // the same ids, looked up inside different parent layouts.
        View result = inflater.inflate(R.layout.xmppbuddy_contact_fragment, container, false);
        scrollView = (ScrollView) result.findViewById(R.id.contactcard);
        focusPool = (LinearLayout) result.findViewById(R.id.focusPool);

        initToolbar(result);

        Log.started(TAG, "onInitControls()#started");

        contact_actions = result.findViewById(R.id.contact_actions);
        contact_actions.setBackgroundColor(ContextCompat.getColor(mContext, R.color.ControlBackground));

        call_log_info_layout = result.findViewById(R.id.call_log_info_layout);
        call_log_label = (TextView) call_log_info_layout.findViewById(R.id.call_log_label);
        call_log_time = (TextView) call_log_info_layout.findViewById(R.id.call_log_time);
        call_log_hunt_group = (TextView) call_log_info_layout.findViewById(R.id.call_log_hunt_group);

        conf_layout = result.findViewById(R.id.conf_layout);
        ViewStub conferenceStub = (ViewStub) conf_layout.findViewById(R.id.conference_stub);
        // Views inside an uninflated ViewStub are not in the hierarchy. Inflating it here, before
        // the lookups inside conf_layout below, lets those lookups find the conference views.
        conferenceStub.inflate();
        home_layout = result.findViewById(R.id.home_layout);

        work_layout = result.findViewById(R.id.work_layout);
        mobile_layout = result.findViewById(R.id.mobile_layout);
        emailListView = (ListView) result.findViewById(R.id.email_listview);

        my_room_call_layout = result.findViewById(R.id.my_room_call_layout);

        extension_layout = result.findViewById(R.id.extension_layout);
        weburl_layout = result.findViewById(R.id.weburl_layout);
        chat_layout = result.findViewById(R.id.chat_layout);
        sms_layout = result.findViewById(R.id.send_sms_mms_layout);
        favorite_layout = result.findViewById(R.id.favorite_layout);
        userDirectoryInfoLayout = (UserDirectoryInfo) result.findViewById(R.id.user_directory_info_layout);
        userDirectoryInfoLayout.setEventListener(this);

        // Call buttons are made visible for the conference, home, work, mobile, extension and chat
        // rows. The my-room buttons are only stored, because BridgeIdLookupTask decides their
        // visibility from the call licence.
        conf_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        home_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        work_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        mobile_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        extension_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        my_room_buttons = (LinearLayout) my_room_call_layout.findViewById(R.id.buttons_layout);
        chat_layout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);

        add_to_im_buddies_layout = (LinearLayout) result.findViewById(R.id.add_to_im_buddies_layout);
        add_to_contacts_layout = (LinearLayout) result.findViewById(R.id.add_to_contacts_layout);

        avatar = (ImageView) result.findViewById(R.id.avatar);
        statusText = (TextView) result.findViewById(R.id.status_text);
        buddy_triangle = result.findViewById(R.id.buddy_triangle);
        // The own-status bubble from the shared layout is never used on this card, so it is hidden
        // once here.
        View ownMessage = result.findViewById(R.id.own_message);
        ownMessage.setVisibility(View.GONE);

        work_text = (TextView) work_layout.findViewById(R.id.phone_number_label);
        extension_text = (TextView) extension_layout.findViewById(R.id.phone_number_label);
        my_room_text_view = (TextView) my_room_call_layout.findViewById(R.id.phone_number_label);
        mobile_text = (TextView) mobile_layout.findViewById(R.id.phone_number_label);
        home_text = (TextView) home_layout.findViewById(R.id.phone_number_label);
        conf_text = (TextView) conf_layout.findViewById(R.id.phone_number_label);
        pin1_text = (TextView) conf_layout.findViewById(R.id.pin1_text);
        pin2_text = (TextView) conf_layout.findViewById(R.id.pin2_text);
        chat_id = (TextView) chat_layout.findViewById(R.id.phone_number_label);
        add_to_im_buddies = (TextView) add_to_im_buddies_layout.findViewById(R.id.action_text_view);
        addToContactTextView = (TextView) add_to_contacts_layout.findViewById(R.id.action_text_view);
        send_sms_mms = (TextView) sms_layout.findViewById(R.id.action_text_view);
        weburl_text = (TextView) weburl_layout.findViewById(R.id.phone_number_label);
        favoriteTextView = (TextView) favorite_layout.findViewById(R.id.action_text_view);

        chat_link = (TextView) chat_layout.findViewById(R.id.phone_number_text);
        chat_link.setOnLongClickListener(copyListener);

        nametxt = ((TextView) result.findViewById(R.id.name_view));
        nametxt.setOnLongClickListener(copyListener);

        hgNameTxt = ((TextView) result.findViewById(R.id.hg_name_view));
        hgNameTxt.setOnLongClickListener(copyListener);

        location_text = ((TextView) result.findViewById(R.id.location_text));
        location_text.setOnLongClickListener(copyListener);

        // The status text both copies on long click and, through onClick, opens the full status
        // screen when it is not empty.
        freetxt = ((TextView) result.findViewById(R.id.free_text));
        freetxt.setOnLongClickListener(copyListener);
        freetxt.setOnClickListener(this);

        conf_phone = (TextView) conf_layout.findViewById(R.id.phone_number_text);
        conf_phone.setOnLongClickListener(copyListener);

        conf_pin1 = (TextView) conf_layout.findViewById(R.id.conf_pin1);
        conf_pin1.setOnLongClickListener(copyListener);

        conf_pin2 = (TextView) conf_layout.findViewById(R.id.conf_pin2);
        conf_pin2.setOnLongClickListener(copyListener);

        home_phone = (TextView) home_layout.findViewById(R.id.phone_number_text);
        home_phone.setOnLongClickListener(copyListener);

        work_phone = (TextView) work_layout.findViewById(R.id.phone_number_text);
        work_phone.setOnLongClickListener(copyListener);

        mobile_phone = (TextView) mobile_layout.findViewById(R.id.phone_number_text);
        mobile_phone.setOnLongClickListener(copyListener);

        ext_phone = (TextView) extension_layout.findViewById(R.id.phone_number_text);
        ext_phone.setOnLongClickListener(copyListener);

        myRoomNumberTextView = (TextView) my_room_call_layout.findViewById(R.id.phone_number_text);
        myRoomNumberTextView.setOnLongClickListener(copyListener);

        weburl = (TextView) weburl_layout.findViewById(R.id.phone_number_text);
        weburl.setOnLongClickListener(copyListener);

        voice_call_conf = conf_layout.findViewById(R.id.voice_call_button);
        voice_call_conf.setOnClickListener(callButtonClickListener);
        video_call_conf = conf_layout.findViewById(R.id.video_call_button);
        video_call_conf.setOnClickListener(callButtonClickListener);
        voice_call_home = home_layout.findViewById(R.id.voice_call_button);
        voice_call_home.setOnClickListener(callButtonClickListener);
        video_call_home = home_layout.findViewById(R.id.video_call_button);
        video_call_home.setOnClickListener(callButtonClickListener);
        voice_call_work = work_layout.findViewById(R.id.voice_call_button);
        voice_call_work.setOnClickListener(callButtonClickListener);
        video_call_work = work_layout.findViewById(R.id.video_call_button);
        video_call_work.setOnClickListener(callButtonClickListener);
        voice_call_mobile = mobile_layout.findViewById(R.id.voice_call_button);
        voice_call_mobile.setOnClickListener(callButtonClickListener);
        video_call_mobile = mobile_layout.findViewById(R.id.video_call_button);
        video_call_mobile.setOnClickListener(callButtonClickListener);
        voice_call_ext = extension_layout.findViewById(R.id.voice_call_button);
        voice_call_ext.setOnClickListener(callButtonClickListener);
        // The my-room voice button is routed to onClick, not callButtonClickListener, because it
        // must dial the bridge through handleCallRoom.
        myRoomBtnVoiceCall = my_room_call_layout.findViewById(R.id.voice_call_button);
        myRoomBtnVoiceCall.setOnClickListener(this);
        video_call_ext = extension_layout.findViewById(R.id.video_call_button);
        video_call_ext.setOnClickListener(callButtonClickListener);
        callLabel =  (TextView) contact_actions.findViewById(R.id.callLabel);
        callLabel.setCompoundDrawablesWithIntrinsicBounds(null, ResUtils.generateTintedDrawable(R.drawable.contactcard_call, R.color.PrimaryButton), null, null);
        callLabel.setOnClickListener(callButtonClickListener);

        // This starting icon and description are provisional; populateContactDetailViews sets the
        // real favourite state, or hides the row, for every contact.
        addToFavorites =  (ImageView) favorite_layout.findViewById(R.id.action_button);
        addToFavorites.setImageResource(R.drawable.action_contactcard_favorite_on);
        addToFavorites.setContentDescription(ClientCommonApplication.getInstance().getString(
                R.string.remove_from_favorites));
        addToFavorites.setOnClickListener(this);

        roomLabel =   (TextView) contact_actions.findViewById(R.id.roomLabel);
        roomLabel.setOnClickListener(this);

        // The chat row reuses the row's voice_call_button view but gives it a chat icon. It shares
        // its onClick branch with chatLabel.
        btnchat = (ImageView) chat_layout.findViewById(R.id.voice_call_button);
        btnchat.setImageResource(R.drawable.contactcard_chat);
        btnchat.setContentDescription(ClientCommonApplication.getInstance().getString(
                R.string.btn_start_chat));
        btnchat.setOnClickListener(this);

        chatLabel = (TextView) contact_actions.findViewById(R.id.chatLabel);
        chatLabel.setCompoundDrawablesWithIntrinsicBounds(null, ResUtils.generateTintedDrawable(R.drawable.contactcard_chat, R.color.PrimaryButton), null, null);
        chatLabel.setOnClickListener(this);

        btnsms =  (ImageView) sms_layout.findViewById(R.id.action_button);
        btnsms.setImageResource(R.drawable.contactcard_sms);
        btnsms.setContentDescription(ClientCommonApplication.getInstance().getString(
                R.string.send_personal_sms));
        btnsms.setOnClickListener(this);

        addToImBuddiesButton =  (ImageView) add_to_im_buddies_layout.findViewById(R.id.action_button);
        addToImBuddiesButton.setImageResource(R.drawable.contactcard_add_contact);
        addToImBuddiesButton.setContentDescription(ClientCommonApplication.getInstance()
                .getString(R.string.btn_search_add_to_contacts));
        addToImBuddiesButton.setOnClickListener(this);

        addToContactsButton =  (ImageView) add_to_contacts_layout.findViewById(R.id.action_button);
        addToContactsButton.setImageResource(R.drawable.contactcard_add_contact);
        addToContactsButton.setContentDescription(ClientCommonApplication.getInstance().getString(
                R.string.btn_search_addcontact));
        addToContactsButton.setOnClickListener(this);


        // Registered here and removed in onDestroy. While registered, contact and address-book
        // changes reach onContactChanged and onAddressBookLoaded, which can redraw the card.
        ClientCommonApplication.getInstance().getXmppContactManager().addContactModificationListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
        Log.finished(TAG, "onInitControls()#finished");

        Log.started(TAG, "onInitData()#started");

        // Runs only after every view field above is bound, because updateContactViews and
        // populateContactDetailViews write to them without null checks.
        updateContactViews();
        onSelectContact(contactDetails);

        syncDirectoryDataIfNeeded();

        Log.finished(TAG, "onInitData()#finished");

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scrollToTop();
    }

    /**
     * Forwards to the selection overload that matches the runtime type of the shown object; any
     * other type is ignored.
     */
    private void onSelectContact(ContactUIDetails contactDetails) {
        Object original = contactDetails.getOriginalContact();
        if (original instanceof AbstractContact) {
            onSelectContact((AbstractContact) original);
        } else if (original instanceof ContactInfo) {
            onSelectContact((ContactInfo) original);
        } else if (original instanceof CallLogInfo) {
            onSelectCallLog((CallLogInfo) original);
        }
    }

    /**
     * Does nothing without a host activity. A lost call licence hides both voice and video buttons
     * and callLabel. Example: calling allowed but video unlicensed shows the voice buttons,
     * removes the video buttons, and shows callLabel only if hasNumber finds a number.
     */
    private void updateLayoutsVisibility() {
        Activity activity = getActivity();
        if (activity != null) {
            updateToolbar();
            Object original = contactDetails.getOriginalContact();

            if (LicenseManager.getInstance().canCall()) {
                showVoiceButtons();

                if (LicenseManager.getInstance().isVideoLicensed()) {
                    showVideoButtons();
                } else {
                    hideVideoButtons();
                }

                if (hasNumber(original)) {
                    callLabel.setVisibility(View.VISIBLE);
                } else {
                    callLabel.setVisibility(View.GONE);
                }
            } else {
                hideVoiceButtons();
                hideVideoButtons();
                callLabel.setVisibility(View.GONE);
            }

            // Type-specific rows are reset to hidden before the type branch below shows them
            // again. Switching from a call log entry to a contact therefore leaves no stale call
            // or email rows.
            emailListView.setVisibility(View.GONE);
            my_room_call_layout.setVisibility(View.GONE);
            call_log_info_layout.setVisibility(View.GONE);

            if (original instanceof AbstractContact) {

                work_text.setText(R.string.work_phone);
            } else if (original instanceof ContactInfo) {
                initContactInfoUI((ContactInfo) original);
            } else if (original instanceof CallLogInfo) {
                initCallLogInfoUI((CallLogInfo) original);
            }
        }
    }

    /**
     * For a local contact the work-row label comes from the default number's type. A type of 0
     * means no known type, so the number's own label text is shown; any other value is used as a
     * string resource.
     */
    private void initContactInfoUI(ContactInfo contactInfo) {
        if (contactInfo.isLocal()) {
            UCPhoneNumber defaultUCNumber = contactInfo.getDefaultUCNumber();

            int type = NumberTypeMatcher.getType(defaultUCNumber);
            if (type == 0) {
                work_text.setText(defaultUCNumber.getLabel());
            } else {
                work_text.setText(type);
            }

            ArrayList<EmailData> emailAddressList = contactInfo
                    .getEmailAddressList();
            // The email list sits inside the scroll view. Its height is fixed to the sum of its
            // rows so every address is shown without inner scrolling.
            if (emailAddressList != null && !emailAddressList.isEmpty()) {
                emailListView.setVisibility(View.VISIBLE);
                emailListView.setAdapter(new EmailListAdapter(mContext, emailAddressList, this));
                setListViewHeightBasedOnChildren(emailListView);
            } else {
                emailListView.setVisibility(View.GONE);
            }
        } else {
            emailListView.setVisibility(View.GONE);
            work_text.setText(R.string.work_phone);
        }

        if (contactDetails != null) {
            onSelectContact(contactDetails);
        }

        my_room_call_layout.setVisibility(View.GONE);
        // The my-room row stays hidden until BridgeIdLookupTask returns. The lookup starts only
        // when the contact has a bridge id.
        if (!StringUtils.isEmpty(contactInfo.getBridgeId())) {
            new BridgeIdLookupTask(contactInfo).execute();
        }
    }

    /**
     * Shows the direction, time and hunt group of a call log entry, and calls onSelectCallLog at
     * the end to mark the entry as selected.
     */
    private void initCallLogInfoUI(CallLogInfo callLogInfo) {
        emailListView.setVisibility(View.GONE);

        work_text.setText(R.string.phone);

        call_log_info_layout.setVisibility(View.VISIBLE);

        Drawable drawable = null;
        // The first matching case wins. An enhanced hunt-group call is checked first, so it shows
        // as incoming even if it is also flagged as missed.
        if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
            drawable = ResUtils.generateReusableTintedDrawable(R.drawable.incoming,
                    R.color.SecondaryContentText);
            call_log_label.setText(R.string.incoming_call_label);
            call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentText));
        }
        else if (callLogInfo.isMissed()) {
            drawable = ResUtils.generateReusableTintedDrawable(R.drawable.missed,
                    R.color.AccentMissedCalls);
            call_log_label.setText(R.string.missed_call_label);
            call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentMissedCalls));
        }
        else if (callLogInfo.isReceived()) {
            drawable = ResUtils.generateReusableTintedDrawable(R.drawable.incoming,
                    R.color.SecondaryContentText);
            call_log_label.setText(R.string.incoming_call_label);
            call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentText));
        }
        else if (callLogInfo.isPlaced()) {
            drawable = ResUtils.generateReusableTintedDrawable(R.drawable.outgoing,
                    R.color.SecondaryContentText);
            call_log_label.setText(R.string.outgoing_call_label);
            call_log_label.setTextColor(ContextCompat.getColor(mContext, R.color.AccentText));
        }

        // Duration is appended only for enhanced entries with a non-empty duration. Example: a
        // formatted time T and duration D give "T · D"; without a duration the text is just T.
        String text = formatTime(callLogInfo.getTime());
        if (callLogInfo.isEnhanced()) {
            String duration = callLogInfo.getCallDuration();
            if (!StringUtils.isEmpty(duration)) {

                text += " · " + duration;
            }
        }
        call_log_time.setText(text);
        call_log_time.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // The hunt-group line shows the redirecting name with a hunt-group icon. Otherwise it is
        // cleared and removed, so a value left from an earlier entry is not shown.
        if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
            Drawable hgDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.hunt_group, R.color.SecondaryContentText);
            call_log_hunt_group.setCompoundDrawablesWithIntrinsicBounds(
                    hgDrawable, null, null, null);
            call_log_hunt_group.setText(callLogInfo.getRedirectingName());
            call_log_hunt_group.setVisibility(View.VISIBLE);
        }
        else {
            call_log_hunt_group.setText("");
            call_log_hunt_group.setVisibility(View.GONE);
        }

        onSelectCallLog(callLogInfo);
    }

    /**
     * Reads the same per-type number that callButtonClickListener uses for callLabel and reports
     * whether it is non-empty. For ExtendedContact only the priority number is checked. Unknown
     * types give false.
     */
    private boolean hasNumber(Object original) {
        String call = null;
        if (original instanceof ExtendedContact) {
            call = ((ExtendedContact) original).getPriorityNumber();
        } else if (original instanceof XMPPContact) {
            call = ((XMPPContact) original).getSipUri();
        } else if (original instanceof ContactInfo) {
            call = ((ContactInfo) original).getDefaultNumber();
        } else if (original instanceof CallLogInfo) {
            call = ((CallLogInfo) original).getEnhancedNumber();
        }
        return !TextUtils.isEmpty(call);
    }

    private void updateContactViews() {
        Log.started(TAG, "initContactData#started");

        // Returning early when there is no host activity, it is finishing, or the fragment is
        // detached lets onResume, language changes and posted refreshes call this at any time.
        if (getActivity() == null || getActivity().isFinishing() || isDetached()) {
            return;
        }

        // The toolbar exists only on phones. Its title shows call details for a call log entry and
        // the contact profile otherwise.
        if (toolbar != null) {
            if (contactDetails != null && contactDetails.getOriginalContact() instanceof CallLogInfo) {
                toolbar.setTitle(R.string.contextmenu_call_details);
            } else {
               toolbar.setTitle(R.string.contact_profile);
            }
        }

        Object original = contactDetails.getOriginalContact();

        // An XMPPContact is replaced by the first address-book entry with the same JID when one
        // exists. Otherwise a progress dialog is shown and a worker thread builds a temporary
        // ExtendedContact carrying the sentinel id. The card is drawn from the XMPPContact right
        // away and redrawn once the worker finishes.
        if (original instanceof XMPPContact) {
            final XMPPContactManager xmppContactManager = ClientCommonApplication.getInstance()
                    .getXmppContactManager();

            final ArrayList<ExtendedContact> contactsByJid = xmppContactManager
                    .getAddressbook().getContactsByJid(
                            ((XMPPContact) original).getUri());
            final XMPPContact xmppContact = (XMPPContact) original;
            if (contactsByJid == null || contactsByJid.isEmpty()) {
                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    ProgressActivity.showProgressDialog(getActivity());

                    new Thread() {

                        @Override
                        public void run() {
                            ExtendedContact extContact = xmppContactManager
                                    .createExtendedContactFromXmppContact(
                                            xmppContact,
                                            xmppContact.getUri());
                            extContact
                                    .setId(ViewContactFragment.TEMP_EXTENDED_CONTACT_ID);
                            // This write happens on the worker thread. The redraw that reads the
                            // new contact is queued through runOnUiThreadIfAttached and is dropped
                            // if the fragment is no longer attached.
                            contactDetails.setOriginalContact(extContact);
                            ProgressActivity.hideProgressDialog(activity);
                            runOnUiThreadIfAttached(new Runnable() {
                                @Override
                                public void run() {
                                    updateLayoutsVisibility();
                                    populateContactDetailViews(contactDetails);
                                }
                            });

                        }
                    }.start();
                }
            } else {
                contactDetails.setOriginalContact(contactsByJid.get(0));
            }
        }

        // Runs for every type. For the XMPP worker case it draws the still-unconverted XMPPContact
        // until the worker's redraw arrives.
        updateLayoutsVisibility();
        populateContactDetailViews(contactDetails);

        Log.finished(TAG, "initContactData#finished");
    }

    /**
     * Each phone row is hidden when its value is empty. Otherwise it shows the number and gets
     * accessibility descriptions built from the action name, the row label's current text and the
     * number, which is why labels must be set before this runs.
     */
    private void populateContactDetailViews(ContactUIDetails contactUiDetails) {

        if (contactUiDetails.hasConfNumberList()) {
            conf_layout.setVisibility(View.VISIBLE);
            conf_phone.setText(contactUiDetails.getConfPhone());
            conf_pin1.setText(contactUiDetails.getConfPin1());
            conf_pin2.setText(contactUiDetails.getConfPin2());
            voice_call_conf.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + conf_text.getText() + " " + contactUiDetails.getConfPhone());
            video_call_conf.setContentDescription(getString(R.string.contextmenu_videocall) + " " + conf_text.getText() + " " + contactUiDetails.getConfPhone());
        } else {
            conf_layout.setVisibility(View.GONE);
        }

        if (TextUtils.isEmpty(contactUiDetails.getHomePhone())) {
            home_layout.setVisibility(View.GONE);
        } else {
            home_layout.setVisibility(View.VISIBLE);
            home_phone.setText(contactUiDetails.getHomePhone());
            voice_call_home.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + home_text.getText() + " " + contactUiDetails.getHomePhone());
            video_call_home.setContentDescription(getString(R.string.contextmenu_videocall) + " " + home_text.getText() + " " + contactUiDetails.getHomePhone());
        }

        if (TextUtils.isEmpty(contactUiDetails.getWorkPhone())) {
            work_layout.setVisibility(View.GONE);
        } else {
            work_layout.setVisibility(View.VISIBLE);
            work_phone.setText(contactUiDetails.getWorkPhone());
            voice_call_work.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + work_text.getText() + " " + contactUiDetails.getWorkPhone());
            video_call_work.setContentDescription(getString(R.string.contextmenu_videocall) + " " + work_text.getText() + " " + contactUiDetails.getWorkPhone());
        }

        nametxt.setText(ContactUtils.getDisplayName(contactUiDetails));

        freetxt.setText(contactUiDetails.getFreeText());

        // The triangle becomes INVISIBLE rather than GONE, so its space stays reserved when there
        // is no status. The status text itself is removed and made unclickable.
        if (TextUtils.isEmpty(freetxt.getText())) {
            buddy_triangle.setVisibility(View.INVISIBLE);
            freetxt.setVisibility(View.GONE);
            freetxt.setClickable(false);
        } else {
            buddy_triangle.setVisibility(View.VISIBLE);
            freetxt.setVisibility(View.VISIBLE);
            freetxt.setClickable(true);
        }
        freetxt.setContentDescription(this.getString(R.string.personal_message) + "\n"
                + freetxt.getText());

        final ClientCommonApplication app = ClientCommonApplication.getInstance();

        // The chat action and chat row appear only when XMPP is enabled and the contact has a chat
        // link.
        if (app.isXmppEnabled() && !TextUtils.isEmpty(contactUiDetails.getChatLink())) {
            chatLabel.setVisibility(View.VISIBLE);
            chat_layout.setVisibility(View.VISIBLE);
            chat_link.setText(contactUiDetails.getChatLink());
        }
        else {
            chatLabel.setVisibility(View.GONE);
            chat_layout.setVisibility(View.GONE);
        }
        userDirectoryInfoLayout.updateLayout(contactUiDetails);

        if (TextUtils.isEmpty(contactUiDetails.getMobilePhone())) {
            mobile_layout.setVisibility(View.GONE);
        } else {
            mobile_layout.setVisibility(View.VISIBLE);
            mobile_phone.setText(contactUiDetails.getMobilePhone());
            voice_call_mobile.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + mobile_text.getText() + " " + contactUiDetails.getMobilePhone());
            video_call_mobile.setContentDescription(getString(R.string.contextmenu_videocall) + " " + mobile_text.getText() + " " + contactUiDetails.getMobilePhone());
        }

        if (TextUtils.isEmpty(contactUiDetails.getExtPhone())) {
            extension_layout.setVisibility(View.GONE);
        } else {
            extension_layout.setVisibility(View.VISIBLE);
            ext_phone.setText(contactUiDetails.getExtPhone());
            voice_call_ext.setContentDescription(getString(R.string.contextmenu_voicecall) + " " + extension_text.getText() + " " + contactUiDetails.getExtPhone());
            video_call_ext.setContentDescription(getString(R.string.contextmenu_videocall) + " " + extension_text.getText() + " " + contactUiDetails.getExtPhone());
        }

        // The web URL row is hidden for every contact here, whatever its data.
        weburl_layout.setVisibility(View.GONE);

        String hgName = contactUiDetails.getHgName();
        // The phonetic name line needs both the configuration switch and a non-empty value. The
        // location line below likewise clears its icon and text when empty, so nothing from a
        // previous contact remains.
        if (app.getUCConfiguration().areHiraganaNamesEnabled() && !StringUtils.isEmpty(hgName)) {
            hgNameTxt.setVisibility(View.VISIBLE);
            hgNameTxt.setText(hgName);
        }
        else {
            hgNameTxt.setVisibility(View.GONE);
        }

        if (StringUtils.isEmpty(contactUiDetails.getLocationText())) {
            location_text.setVisibility(View.GONE);
            location_text.setCompoundDrawables(null, null, null, null);
            location_text.setText("");
        } else {
            location_text.setVisibility(View.VISIBLE);
            final Drawable locationDrawable = ResUtils.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText);
            location_text.setCompoundDrawablesWithIntrinsicBounds(
                    locationDrawable, null, null, null);
            location_text.setText(contactUiDetails.getLocationText());
        }

        if (contactUiDetails.hasSmsNumber()) {
            sms_layout.setVisibility(View.VISIBLE);
        }
        else {
            sms_layout.setVisibility(View.GONE);
        }

        // Add-to-IM is offered when the chat link is not yet a roster contact. For a call log
        // entry the worker thread further down can show the row later but never hides it.
        if (!TextUtils.isEmpty(contactUiDetails.getChatLink())
                && app.getXmppContactManager().findContactByXmppUri(contactUiDetails.getChatLink()) == null) {
            add_to_im_buddies_layout.setVisibility(View.VISIBLE);
        }
        else {
            add_to_im_buddies_layout.setVisibility(View.GONE);
        }

        Object original = contactUiDetails.getOriginalContact();
        // For address-book and XMPP contacts the avatar's tag is set to the image URI being
        // loaded, and cleared when the initials avatar is drawn instead.
        if (original instanceof AbstractContact) {

            if (!contactUiDetails.isDefaultAvatar() && contactUiDetails.getAvatarUri() != null) {
                avatar.setTag(contactUiDetails.getAvatarUri());
                xmppAvatarManager.displayProfileImage(contactUiDetails.getAvatarUri(),
                        avatar,
                        ContactUtils.getInitials(contactUiDetails));
            }
            else {
                avatar.setTag(null);
                AvatarUtils.setDefaultProfileAvatar(avatar, ContactUtils.getInitials(contactUiDetails));
            }

            // A personal room id offers Join Room. For a ContactInfo the same label becomes Call
            // Room, but only with a bridge id and the call licence.
            if (!TextUtils.isEmpty(contactUiDetails.getMyRoomId())) {

                roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, ResUtils.generateTintedDrawable(R.drawable.myroom_join, R.color.PrimaryButton), null, null);
                roomLabel.setText(R.string.join_room);
                roomLabel.setVisibility(View.VISIBLE);
            }
            else {
                roomLabel.setVisibility(View.GONE);
            }
        } else if (original instanceof ContactInfo) {
            ContactInfo contactInfo = (ContactInfo) original;
            String tagForAvatarSearch = contactInfo.getTagForAvatarSearch();

            avatar.setTag(tagForAvatarSearch);

            // Local contacts load their picture through the contact avatar manager and others
            // through the XMPP avatar manager; both use the contact's avatar search tag, also
            // stored on the view.
            if (contactInfo.isLocal()) {
                imageManager.displayProfileImage(tagForAvatarSearch,
                        avatar,
                        ContactUtils.getInitials(contactInfo));
            }
            else {
                ClientCommonApplication.getInstance().getXmppAvatarManager().displayProfileImage(tagForAvatarSearch,
                        avatar,
                        ContactUtils.getInitials(contactInfo));
            }

            if (!StringUtils.isEmpty(contactInfo.getBridgeId()) && LicenseManager.getInstance().canCall()) {
                roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, ResUtils.generateTintedDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
                roomLabel.setText(R.string.call_room);
                roomLabel.setVisibility(View.VISIBLE);
            }
            else {
                roomLabel.setVisibility(View.GONE);
            }
        } else if (original instanceof CallLogInfo) {
            final CallLogInfo originalContact = (CallLogInfo) original;
            // The roster lookup by SIP address runs on a worker thread. The row change goes back
            // through runOnUiThreadIfAttached, so nothing happens once the fragment is detached.
            new Thread() {
                @Override
                public void run() {
                    String address = originalContact.getEnhancedNumber();
                    if (app.isXmppEnabled() && !TextUtils.isEmpty(address)
                            && app.getXmppContactManager().findContactBySipUri(address) == null) {
                        runOnUiThreadIfAttached(new Runnable() {
                            @Override
                            public void run() {
                                add_to_im_buddies_layout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }.start();
            CallHistoryManager.populateAvatar(originalContact, avatar);
            roomLabel.setVisibility(View.GONE);
        }

        // Favourites are offered only for saved ExtendedContact entries, not for the temporary one
        // built from an XMPPContact. Icon, description and caption all follow the current
        // favourite flag.
        if (original instanceof ExtendedContact &&
                ((ExtendedContact) original).getId() != TEMP_EXTENDED_CONTACT_ID) {
            favorite_layout.setVisibility(View.VISIBLE);
            ExtendedContact extContact = (ExtendedContact) original;
            if (extContact.isFavorite()) {
                addToFavorites.setImageResource(R.drawable.action_contactcard_favorite_on);
                addToFavorites.setContentDescription(ClientCommonApplication.getInstance()
                        .getString(R.string.remove_from_favorites));

                favoriteTextView.setText(R.string.remove_from_favorites);
            } else {
                addToFavorites.setImageResource(R.drawable.action_contactcard_favorite_off);
                addToFavorites.setContentDescription(ClientCommonApplication.getInstance()
                        .getString(R.string.add_to_favorites));

                favoriteTextView.setText(R.string.add_to_favorites);
            }
        } else {
            favorite_layout.setVisibility(View.GONE);
        }

        // Presence status is shown only when the shown object has an XMPP contact; otherwise the
        // line is removed.
        if (contactUiDetails.getXMPPContact() != null) {
            ResUtils.populateXMPPStatusResId(
                    contactUiDetails.getXMPPContact(),
                    statusText,
                    2,
                    true);
        } else {
            statusText.setVisibility(View.GONE);
        }

        populateAddToContactsLayout(contactUiDetails);

    }

    /**
     * Picks a number to offer for the device phonebook: the default number of a non-local
     * ContactInfo, the enhanced number of a call log entry, or the priority number of an
     * ExtendedContact. Local ContactInfo and XMPPContact give none, so the row is hidden.
     */
    private void populateAddToContactsLayout(ContactUIDetails contactUiDetails) {
        String addToAndroidContactsNumber = null;

        Object original = contactUiDetails.getOriginalContact();
        if (original instanceof ContactInfo && !((ContactInfo) original).isLocal()) {
            addToAndroidContactsNumber = ((ContactInfo) original).getDefaultNumber();
        }
        else if (original instanceof CallLogInfo) {
            addToAndroidContactsNumber = ((CallLogInfo) original).getEnhancedNumber();
        }
        else if (original instanceof ExtendedContact) {
            addToAndroidContactsNumber = ((ExtendedContact) original).getPriorityNumber();
        }

        // The number must pass PhoneNumberUtils.isGlobalPhoneNumber. Example: "+15551234567"
        // passes, while a SIP address such as "sip:a@b" fails and hides the row. A number already
        // in the phonebook switches the action to viewing the local contact.
        if (!TextUtils.isEmpty(addToAndroidContactsNumber)
                && PhoneNumberUtils.isGlobalPhoneNumber(addToAndroidContactsNumber)) {
            add_to_contacts_layout.setVisibility(View.VISIBLE);
            if (PhoneBookUtils.contactExistsInPhonebook(getActivity(), addToAndroidContactsNumber) != null) {
                addToContactsButton.setImageResource(R.drawable.contactcard_view_in_local);
                addToContactTextView.setText(R.string.btn_view_local_contact);
            } else {
                addToContactsButton.setImageResource(R.drawable.contactcard_add_android_contact);
                addToContactTextView.setText(R.string.btn_search_addcontact);
            }
        } else {
            add_to_contacts_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Voice buttons become INVISIBLE, keeping each row's layout, while hideVideoButtons uses GONE
     * to remove the video buttons entirely.
     */
    private void hideVoiceButtons() {
        voice_call_conf.setVisibility(View.INVISIBLE);
        voice_call_home.setVisibility(View.INVISIBLE);
        voice_call_work.setVisibility(View.INVISIBLE);
        voice_call_mobile.setVisibility(View.INVISIBLE);
        voice_call_ext.setVisibility(View.INVISIBLE);
    }

    private void showVoiceButtons() {
        voice_call_conf.setVisibility(View.VISIBLE);
        voice_call_home.setVisibility(View.VISIBLE);
        voice_call_work.setVisibility(View.VISIBLE);
        voice_call_mobile.setVisibility(View.VISIBLE);
        voice_call_ext.setVisibility(View.VISIBLE);
    }

    private void hideVideoButtons() {
        video_call_conf.setVisibility(View.GONE);
        video_call_home.setVisibility(View.GONE);
        video_call_work.setVisibility(View.GONE);
        video_call_mobile.setVisibility(View.GONE);
        video_call_ext.setVisibility(View.GONE);
    }

    private void showVideoButtons() {
        video_call_conf.setVisibility(View.VISIBLE);
        video_call_home.setVisibility(View.VISIBLE);
        video_call_work.setVisibility(View.VISIBLE);
        video_call_mobile.setVisibility(View.VISIBLE);
        video_call_ext.setVisibility(View.VISIBLE);
    }

    /**
     * Hiding the fragment clears both contact and call log selections. Showing it again re-marks
     * the shown object as selected.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            onRemoveContactSelection();
            onRemoveCallLogSelection();
        } else {
            if (contactDetails != null) {
                onSelectContact(contactDetails);
            }
        }
    }

    /**
     * ContactInfo and CallLogInfo clicks are delegated to their own handlers. Address-book and
     * XMPP contacts are handled here, with xmppUri taken from the first JID or the XMPP URI; it
     * stays null for an ExtendedContact without JIDs.
     */
    @Override
    public void onClick(View v) {
        Log.started(TAG, "onClick()#started   view=" + v);
        String xmppUri = null;
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        Object contact = contactDetails.getOriginalContact();

        if (contact instanceof ContactInfo) {
            onContactInfoClick(v, (ContactInfo) contact);
        } else if (contact instanceof CallLogInfo) {
            onCallLogInfoClick(v, (CallLogInfo) contact);
        } else {
            if (contact instanceof ExtendedContact) {
                ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
                if (!jidList.isEmpty()) {
                    xmppUri = jidList.get(0);
                }
            } else if (contact instanceof XMPPContact) {
                xmppUri = ((XMPPContact) contact).getUri();
            }

            if (v == btnchat || v == chatLabel) {

                Log.i(TAG, "onClick()#btnchat");
                Log.d(TAG, "Here we start initializing the XMPP chat window");

                // An ExtendedContact is chatted with through its roster contact for the first JID.
                // If none exists, a temporary XMPPContact is created from it.
                if (contact instanceof ExtendedContact) {

                    XMPPContact xmppContact = app.getXmppContactManager()
                            .findContactByXmppUri(xmppUri);
                    if (xmppContact == null) {
                        xmppContact = app.getXmppContactManager()
                                .createTempXmppContact((ExtendedContact) contact);
                    }
                    onCreateSingleChat(xmppContact);
                } else {
                    onCreateSingleChat((XMPPContact) contact);
                }
                return;

            } else if (v == addToImBuddiesButton) {
                // An existing roster entry stops the add with a toast. The message includes the
                // URI when the format string accepts it, and falls back to the plain string if
                // formatting throws.
                AbstractContact existContact = app.getXmppContactManager().findContactByXmppUri(
                        xmppUri);
                if (existContact != null) {

                    String searchExistsError;
                    try {
                        searchExistsError = getString(R.string.search_exists, xmppUri);
                    } catch (Exception e) {
                        searchExistsError = getString(R.string.search_exists);
                    }
                    Toast.makeText(getActivity(), searchExistsError, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Adding one's own XMPP user name is refused with a reminder toast; the comparison
                // ignores case.
                String username = app.getUCConfiguration().getXmppUserName();
                if (xmppUri.equalsIgnoreCase(username)) {
                    Toast.makeText(mContext, getString(R.string.contactownerremind),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // An XMPPContact is added through a ContactTask only when the address book can be
                // uploaded. An ExtendedContact is added as a temporary roster entry through the
                // XMPP manager. Any other case shows the address book schema error.
                if (contact instanceof XMPPContact
                        && ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                                .canUploadAddressBook()) {
                    contactTask = new ContactTask(getActivity(), xmppUri, null);
                    contactTask.execute();
                } else if (contact instanceof ExtendedContact) {
                    XMPPContact xmppContact = ClientCommonApplication.getInstance().getXmppContactManager()
                            .createTempXmppContact((ExtendedContact) contact);
                    ClientCommonApplication.getInstance().getXmppManager()
                            .addEntryFromAddressbook(xmppContact);
                } else {
                    BackgroundToast.show(ClientCommonApplication.getInstance(),
                            ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
                }
            } else if (v == addToContactsButton) {
                // The device phonebook entry for an ExtendedContact gets its priority number,
                // display name and email.
                if (contact instanceof ExtendedContact) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    PhoneBookUtils.addToNativePhonebook(getActivity(),
                            extContact.getPriorityNumber(),
                            ContactUtils.getDisplayName(extContact),
                            extContact.getEmail());
                }
            } else if (v == roomLabel) {
                // Joining a room needs a live XMPP connection. For an ExtendedContact the room id
                // comes from the roster contact for its first JID.
                if (ClientCommonApplication.getInstance().isXmppConnected()) {
                    XMPPContact xmppContact;
                    if (contact instanceof ExtendedContact) {
                        xmppContact = app.getXmppContactManager().findContactByXmppUri(xmppUri);
                    }
                    else {
                        xmppContact = (XMPPContact) contact;
                    }

                    app.getXmppManager().joinGroupChat(xmppContact.getMyRoomId());
                } else {
                    Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT).show();
                }
            } else if (v == btnsms) {
                // An ExtendedContact offers every stored number in dialable form. Other contacts
                // offer their SIP URI only when it is non-empty and still non-empty after
                // stripping by SipSimpleUtils.
                ArrayList<String> numbers = new ArrayList<String>();
                String displayName = ContactUtils.getDisplayName((AbstractContact) contact);
                if (contact instanceof ExtendedContact) {
                    for (Communication com : ((ExtendedContact) contact)
                            .getAllNumbers()) {
                        numbers.add(com.getNumberToBeDialed());
                    }
                } else if (!TextUtils.isEmpty(((AbstractContact) contact).getSipUri())
                        && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(((AbstractContact) contact).getSipUri()))) {
                    numbers.add(((AbstractContact) contact).getSipUri());
                }

                ContextUtils.sendSmsMms(this.getActivity(), numbers, displayName);

            } else if (v == freetxt) {
                if (!TextUtils.isEmpty(freetxt.getText())) {
                    Intent intent = new Intent(getActivity(), ExpandedIMStatusActivity.class);
                    intent.putExtra("extra_contact_name", nametxt.getText());
                    intent.putExtra("extra_contact_status", freetxt.getText());
                    startActivity(intent);
                }
            } else if (v == addToFavorites) {
                // Toggling flips the flag, adds the contact to or removes it from the local
                // favourites group, and sends the edited group to the server. It then notifies
                // listeners and re-reads the contact. Without a connection only a toast is shown
                // and nothing changes.
                if (!app.isXmppConnected()) {
                    Toast.makeText(getActivity(), getString(R.string.connectionlost),
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (contact instanceof ExtendedContact) {
                        ExtendedContact extContact = (ExtendedContact) contact;
                        Addressbook addressbook = app.getXmppContactManager().getAddressbook();
                        Group favorites = addressbook.getFavorites();
                        boolean isCurrentlyFavorite = extContact.isFavorite();
                        extContact.setFavorite(!isCurrentlyFavorite);
                        if (isCurrentlyFavorite) {
                            favorites.removeContact(extContact);
                        } else {
                            favorites.addContact(extContact);
                        }
                        updateToolbar();
                        app.getXmppManager().editGroup(favorites, addressbook);
                        app.getXmppContactManager().notifyContactDataChanged();
                        syncContactInfo();
                    }
                }
            }
            Log.finished(TAG, "onClick()#finished");
        }
    }

    /**
     * Handles clicks for a ContactInfo. It covers SMS, adding to the device phonebook, adding as
     * an IM contact, starting a chat, and calling the personal room.
     */
    public void onContactInfoClick(View v, ContactInfo contactInfo) {
        if (v == btnsms) {
            // Candidate SMS numbers are collected in this order: main number, extension, mobile,
            // then, for local contacts, the available number from getAvailablePhoneNumber. Empty
            // values are skipped.
            ArrayList<String> numbers = new ArrayList<String>();

            if (!TextUtils.isEmpty(contactInfo.getNumber())) {
                numbers.add(contactInfo.getNumber());
            }

            if (!TextUtils.isEmpty(contactInfo.getExtension())) {
                numbers.add(contactInfo.getExtension());
            }

            if (!TextUtils.isEmpty(contactInfo.getMobile())) {
                numbers.add(contactInfo.getMobile());
            }

            if (contactInfo.isLocal()) {
                String num = getAvailablePhoneNumber(contactInfo);
                if (!TextUtils.isEmpty(num)) {
                    numbers.add(num);
                }

            }
            ContextUtils.sendSmsMms(this.getActivity(), numbers, ContactUtils.getDisplayName(contactInfo));
        } else if (v == addToContactsButton) {
            PhoneBookUtils.addToNativePhonebook(
                    getActivity(),
                    contactInfo.getDefaultNumber(),
                    ContactUtils.getDisplayName(contactInfo),
                    contactInfo.getEmailAddress());
        } else if (v == addToImBuddiesButton) {
            // The IM id is checked against the roster first; an existing entry stops the add with
            // the same toast fallback used in onClick.
            String impid = contactInfo.getImpId();

            AbstractContact existContact =
                    ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(impid);
            if (existContact != null) {
                String searchExistsError;
                try {
                    searchExistsError = getString(R.string.search_exists, impid);
                } catch (Exception e) {
                    searchExistsError = getString(R.string.search_exists);
                }
                Toast.makeText(getActivity(), searchExistsError, Toast.LENGTH_SHORT).show();
                return;
            }

            String uri;

            if (ClientCommonApplication.getInstance().isXmppEnabled()) {
                if (impid.indexOf('@') > 0) {
                    uri = impid;
                } else {
                    String username = ClientCommonApplication.getInstance()
                            .getUCConfiguration().getXmppUserName();
                    String domain =
                            ClientCommonApplication.getInstance().getUCConfiguration()
                                    .getXmppDomain();
                    if (!TextUtils.isEmpty(username) && username.indexOf('@') > -1) {
                        domain =
                                username.substring(username.indexOf('@') + 1);
                    }
                    uri = getString(R.string.uri, impid, domain);
                }

                UCConfiguration config = ClientCommonApplication.getInstance()
                        .getUCConfiguration();
                String username = config.getXmppUserName();
                if (uri.equalsIgnoreCase(username)) {
                    Toast.makeText(mContext, getString(R.string.contactownerremind),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            } else {
                // Without XMPP the id is turned into a SIP URI and compared, ignoring case, with
                // one's own SIP URI built the same way.
                uri = getSipUri(impid);
                String ownSipUri = getOwnSipUri();
                if (uri.equalsIgnoreCase(ownSipUri)) {
                    Toast.makeText(mContext, getString(R.string.contactownerremind),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The success listener lets ContactTask call onContactSuccessfullyAdded, which hides
            // the add row. Without upload rights only the schema error toast is shown.
            if (ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook()
                    .canUploadAddressBook()) {

                contactTask = new ContactTask(getActivity(), uri,
                        ContactUtils.getDisplayName(contactInfo));
                contactTask.setOnContactAddSuccessListener(this);
                contactTask.execute();
            } else {
                BackgroundToast.show(ClientCommonApplication.getInstance(),
                        ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
            }
        } else if (v == btnchat || v == chatLabel) {

            // Builds the chat URI with the same '@' and domain rules as the add branch, finds the
            // roster contact or creates one from the participant URI, then passes the chat to the
            // host activity when it handles chats.
            String impid = contactInfo.getImpId();
            String uri;
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            if (impid.indexOf('@') > 0) {
                uri = impid;
            } else {
                String username = ClientCommonApplication.getInstance().getUCConfiguration()
                        .getXmppUserName();
                String domain = ClientCommonApplication.getInstance().getUCConfiguration()
                        .getXmppDomain();
                if (!TextUtils.isEmpty(username) && username.indexOf('@') > -1) {
                    domain = username.substring(username.indexOf('@') + 1);
                }
                uri = getString(R.string.uri, impid, domain);
            }
            XMPPContact contact =
                    app.getXmppContactManager().findContactByXmppUri(uri);
            if (contact == null) {
                contact =
                        app.getXmppContactManager()
                                .createContactFromParticipant(uri);
            }

            ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(contact,
                    null);
            if (chatBean != null) {
                Activity activity = getActivity();
                if (activity instanceof ChatManagementListener) {
                    ((ChatManagementListener) activity).initiateChat(chatBean);
                }
            }
        } else if (v == myRoomBtnVoiceCall || v == roomLabel) {
            Activity activity = getActivity();
            handleCallRoom(contactInfo, activity);
        }
    }

    /**
     * Call log actions all use the enhanced number. The IM add opens the contact add screen
     * prefilled with that number and the entry's name instead of adding directly.
     */
    private void onCallLogInfoClick(View v, CallLogInfo callLogInfo) {
        if (v == btnsms) {
            ContextUtils.sendSmsMms(getActivity(), callLogInfo.getEnhancedNumber());
        } else if (v == addToContactsButton) {
            PhoneBookUtils.addToNativePhonebook(getActivity(), callLogInfo.getEnhancedNumber(),
                    ContactUtils.getDisplayName(contactDetails), null);
        } else if (v == addToImBuddiesButton) {
            Intent intent = new Intent(getActivity(), ContactAddActivity.class);
            intent.putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);
            intent.putExtra("extra_number", callLogInfo.getEnhancedNumber());
            intent.putExtra("extra_name", callLogInfo.getEnhancedName());
            startActivity(intent);
        }
    }

    /**
     * A null chat, or a host activity that does not handle chats, is ignored.
     */
    private void onCreateChat(ChatBean chatBean) {
        if (chatBean != null) {
            Activity activity = getActivity();
            if (activity instanceof ChatManagementListener) {
                ((ChatManagementListener) activity).initiateChat(chatBean);
            }
        }
    }

    private void onCreateSingleChat(XMPPContact xmppContact) {
        ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact, null);
        onCreateChat(chatBean);
    }

    /**
     * Only phones get the fragment's own toolbar. Its menu items are sent to
     * onOptionsItemSelected, and navigation hides the keyboard before going back.
     */
    private void initToolbar(View result) {
        if (!ClientCommonApplication.getInstance().isTablet()) {
            toolbar = (Toolbar) result.findViewById(R.id.tool_bar);
            toolbar.inflateMenu(R.menu.contactcard);
            toolbar.setVisibility(View.VISIBLE);

            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return onOptionsItemSelected(item);
                }
            });

            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Refreshes both menu sources: it invalidates the host's options menu for tablets and re-runs
     * onPrepareOptionsMenu on the phone toolbar's menu directly.
     */
    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
        if (toolbar != null) {
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (ClientCommonApplication.getInstance().isTablet()) {
            inflater.inflate(R.menu.contactcard, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }

    /**
     * Each menu item may be missing, so every change is null-guarded. ContactInfo and CallLogInfo
     * lose Edit and Subscribe and return early. Remove is hidden for a ContactInfo but left as is
     * for a call log entry, where it deletes the entry.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem editOption = menu.findItem(R.id.edit);
        MenuItem subscribeOption = menu.findItem(R.id.subscribe);
        MenuItem removeOption = menu.findItem(R.id.remove);

        Object contact = contactDetails.getOriginalContact();
        if (contact instanceof ContactInfo || contact instanceof CallLogInfo) {
            if (editOption != null) {
                editOption.setVisible(false);
            }
            if (subscribeOption != null) {
                subscribeOption.setVisible(false);
            }
            if (contact instanceof ContactInfo && removeOption != null) {
                removeOption.setVisible(false);
            }
            return;
        }

        if (contact instanceof ExtendedContact
                && ((ExtendedContact) contact).getId() != TEMP_EXTENDED_CONTACT_ID) {
            if (editOption != null) {
                editOption.setVisible(true);
                editOption.setTitle(R.string.edit);
            }
        } else {
            if (editOption != null) {
                editOption.setVisible(false);
            }
        }

        // Subscribe is set up only with a chat licence. For an ExtendedContact it needs a JID and
        // a saved id, and its title follows the roster contact for the first JID. A missing roster
        // contact means Subscribe.
        if (LicenseManager.getInstance().isChatLicensed()) {
            if (contact instanceof XMPPContact) {
                if (subscribeOption != null) {
                    XMPPContact xmContact = (XMPPContact) contact;
                    if (xmContact.canSubscribe()) {
                        subscribeOption.setTitle(R.string.contextmenu_subscribe);
                    } else {
                        subscribeOption.setTitle(R.string.contextmenu_unsubscribe);
                    }
                }
            } else if (contact instanceof ExtendedContact) {
                if (subscribeOption != null) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    List<String> jidList = extContact.getJidList();
                    if (jidList.size() > 0
                            && ((ExtendedContact) contact).getId() != TEMP_EXTENDED_CONTACT_ID) {
                        subscribeOption.setVisible(true);
                        XMPPContact xmContact = ClientCommonApplication.getInstance()
                                .getXmppContactManager()
                                .findContactByXmppUri(jidList.get(0));
                        if (xmContact != null && !xmContact.canSubscribe()) {
                            subscribeOption.setTitle(R.string.contextmenu_unsubscribe);
                        } else {
                            subscribeOption.setTitle(R.string.contextmenu_subscribe);
                        }
                    }
                    else {
                        subscribeOption.setVisible(false);
                    }
                }
            }
        }

        // This last block decides Edit and Remove for the remaining types. Example: a saved
        // ExtendedContact shows both, while an XMPPContact or the temporary sentinel contact hides
        // both. Subscribe is not changed here.
        if (!(contact instanceof XMPPContact)
                && !(contact instanceof ExtendedContact
                && ((ExtendedContact) contact).getId() == TEMP_EXTENDED_CONTACT_ID)) {

            if (editOption != null) {
                editOption.setVisible(true);
                editOption.setTitle(R.string.edit);
            }
            if (removeOption != null) {
                removeOption.setVisible(true);
                removeOption.setTitle(R.string.remove);
            }
        } else {
            if (editOption != null) {
                editOption.setVisible(false);
            }
            if (removeOption != null) {
                removeOption.setVisible(false);
            }
        }
    }

    /**
     * Returns true only for a handled Remove or Edit; Subscribe actions return false. Subscribe
     * uses the same roster rule as onPrepareOptionsMenu to choose between subscribing and
     * unsubscribing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
        super.onOptionsItemSelected(item);
        final Object contact = contactDetails.getOriginalContact();
        if (item.getItemId() == R.id.subscribe) {
            if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                Toast.makeText(getActivity(), getString(R.string.connectionlost),
                        Toast.LENGTH_SHORT).show();
            } else {
                if (contact instanceof XMPPContact) {
                    XMPPContact xmContact = (XMPPContact) contact;
                    if (xmContact.canSubscribe()) {
                        ClientCommonApplication.getInstance().getXmppManager()
                                .sendSubscribe(xmContact.getUri());
                    } else {
                        ClientCommonApplication.getInstance().getXmppManager()
                                .sendUnSubscribe(xmContact.getUri());
                    }
                } else if (contact instanceof ExtendedContact) {
                    ExtendedContact extContact = (ExtendedContact) contact;
                    List<String> jidList = extContact.getJidList();
                    if (jidList.size() > 0) {
                        String userName = jidList.get(0);
                        XMPPContact xmContact = ClientCommonApplication.getInstance()
                                .getXmppContactManager()
                                .findContactByXmppUri(userName);
                        if (xmContact != null && !xmContact.canSubscribe()) {
                            ClientCommonApplication.getInstance().getXmppManager()
                                    .sendUnSubscribe(userName);
                        } else {
                            ClientCommonApplication.getInstance().getXmppManager()
                                    .sendSubscribe(userName);
                        }
                    }
                }
            }
        }
        if (item.getItemId() == R.id.remove) {
            // A call log entry is removed through the listener, then the card closes when the host
            // activity is still usable. Contacts need a connection and a confirmation dialog
            // before ContactRemoveTask runs.
            if (contact instanceof CallLogInfo) {
                if (callLogChangedListener != null) {
                    callLogChangedListener.onDeleteCallLog((CallLogInfo) contact);
                }
                Activity activity = getActivity();
                if (!isDetached() && activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
                processed = true;
            }
            else if (ClientCommonApplication.getInstance().isXmppConnected()) {
                ThemedAlertDialog rmdialog = new ThemedAlertDialog.Builder(getActivity())
                   .setMessage(R.string.deletecontactremind)
                   .setTitle(R.string.contact_delete)
                   .setPositiveButton(R.string.ok,
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   dialog.dismiss();
                                   new ContactRemoveTask((AbstractContact) contact).execute();

                               }
                           })
                   .setNegativeButton(R.string.cancel,
                           new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int whichButton) {
                                   dialog.dismiss();
                               }
                           })
                   .build();
                rmdialog.show();
                processed = true;

            } else {
                Toast.makeText(getActivity(), getString(R.string.connectionlost),
                        Toast.LENGTH_SHORT).show();
            }

        }
        else if (item.getItemId() == R.id.edit) {
            if (!ClientCommonApplication.getInstance().isXmppConnected()) {
                Toast.makeText(getActivity(), getString(R.string.connectionlost),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Editing needs a connection. The shown object is cast to ExtendedContact, and
                // only its id is passed to the edit screen.
                Intent intent = new Intent(mContext, ContactAddActivity.class);
                intent.putExtra(ContactAddFragment.EXTRA_ACTION,
                        ContactAddFragment.ACTION_EDIT_CONTACT);

                ExtendedContact extended = (ExtendedContact) contact;
                intent.putExtra("extra_contact_id", extended.getId());
                startActivity(intent);
                processed = true;
            }
        }
        return processed;
    }

    /**
     * An XMPP contact change is matched against the shown contact by URI before any refresh.
     */
    @Override
    public synchronized void onContactChanged(XMPPContact contact) {
        String contactJid = contact.getUri();
        synchContactInfoIfNeeded(contactJid);
    }

    @Override
    public void onContactChanged(ExtendedContact extContact) {
        if (!extContact.getJidList().isEmpty()) {
            String contactJid = extContact.getJidList().get(0);
            synchContactInfoIfNeeded(contactJid);
        }
    }

    /**
     * A refresh is needed only when the changed JID equals the first JID of the shown
     * ExtendedContact or the URI of the shown XMPPContact. Other types and a null holder are
     * ignored.
     */
    public void synchContactInfoIfNeeded(String contactJid) {
        if (contactDetails != null) {
            boolean toUpdate = false;
            Object contact = contactDetails.getOriginalContact();

            if (contact instanceof ExtendedContact) {
                ExtendedContact extendedContact = (ExtendedContact) contact;
                if (!extendedContact.getJidList().isEmpty()
                        && extendedContact.getJidList().get(0)
                                .equals(contactJid)) {
                    toUpdate = true;
                }
            }

            if (contact instanceof XMPPContact) {
                XMPPContact xmppContact = (XMPPContact) contact;
                if (contactJid.equals(xmppContact.getUri())) {
                    toUpdate = true;
                }
            }

            if (toUpdate) {
                syncContactInfo();
            }
        }
    }

    /**
     * Re-reads the shown contact from the contact manager. The temporary sentinel contact is first
     * rebuilt from its JID, so it can be promoted to a saved entry if one now exists. An
     * XMPPContact prefers an address-book entry, then the roster; an ExtendedContact is found by
     * id.
     */
    private void syncContactInfo() {
        Log.started(TAG, "syncContactInfo()#started");
        if (contactDetails != null) {
            Object originalContact = contactDetails.getOriginalContact();
            if (originalContact instanceof AbstractContact) {
                AbstractContact currentContact = (AbstractContact) originalContact;

                AbstractContact newContact = null;
                final XMPPContactManager xmppContactManager = ClientCommonApplication.getInstance()
                        .getXmppContactManager();

                if (currentContact.getId() == TEMP_EXTENDED_CONTACT_ID) {
                    ExtendedContact extendedContact = (ExtendedContact) currentContact;
                    String jid = extendedContact.getJidList().get(
                            0);
                    currentContact = xmppContactManager.createContactFromParticipant(jid);
                }

                if (currentContact instanceof XMPPContact) {
                    List<ExtendedContact> contacts = xmppContactManager
                            .getAddressbook().getContactsByJid(
                                    ((XMPPContact) currentContact).getUri());
                    if (contacts != null && !contacts.isEmpty()) {
                        newContact = contacts.get(0);
                    }
                    else {
                        newContact = xmppContactManager
                                .findContactByXmppUri(((XMPPContact) currentContact).getUri());
                    }
                } else if (currentContact instanceof ExtendedContact) {
                    newContact = xmppContactManager.getAddressbook()
                            .getContactById(((ExtendedContact) currentContact).getId());
                }

                // A failed lookup keeps the current object, so the card still redraws with the old
                // data.
                if (newContact != null) {
                    contactDetails.setOriginalContact(newContact);
                }

                // The redraw is posted through the handler and skipped once the fragment has no
                // activity or is detached.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.started(TAG, "syncContactInfo()#run()#started");
                        if (getActivity() == null || isDetached()) {
                            return;
                        }
                        updateContactViews();
                        Log.finished(TAG, "syncContactInfo()#run()#finished");
                    }
                });

                Log.finished(TAG, "onContactDataChanged()#finished");
            }
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void onBackPressed() {
        hideKeyboard();
        Activity activity = getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Listeners are removed before super.onDestroy, so contact-manager callbacks stop reaching
     * this fragment. Open dialogs from removal or a running ContactTask are also closed.
     */
    @Override
    public void onDestroy() {
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactModificationListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
        dismissProgressDialog();
        if (contactTask != null) {
            contactTask.dismissDialog();
        }
        super.onDestroy();
    }

    /**
     * A newly loaded address book may hold the entry for the shown contact, so the contact is
     * re-read.
     */
    @Override
    public void onAddressBookLoaded() {
        syncContactInfo();
    }

    @Override
    public void onContactDataChanged() {
    }

    /**
     * After returning, a logged-out session closes the host. Otherwise labels are refreshed before
     * the contact views, because populateContactDetailViews builds accessibility text from the
     * current label text.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!ClientCommonApplication.getInstance().isLoggedIn()) {
            getActivity().finish();
        }
        else {
            updateLabels();
            updateContactViews();
            syncDirectoryDataIfNeeded();

            if (toolbar != null) {
                ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
            }
        }
    }

    /**
     * This method refreshes names of labels to ensure name changes are
     * reflected on this screen
     */
    private void updateLabels() {
        // initContactInfoUI and initCallLogInfoUI may set the work label again afterwards from the
        // shown object's data.
        callLabel.setText(R.string.text_call);
        chatLabel.setText(R.string.chat);
        work_text.setText(R.string.work_phone);
        extension_text.setText(R.string.work_extension);
        mobile_text.setText(R.string.mobile_phone);
        home_text.setText(R.string.personal_phone);
        conf_text.setText(R.string.dial_in_number);
        pin1_text.setText(R.string.pre_bridge_conf_id);
        pin2_text.setText(R.string.pre_bridge_security_pin);
        chat_id.setText(R.string.im_address);
        add_to_im_buddies.setText(R.string.btn_search_add_to_contacts);
        send_sms_mms.setText(R.string.send_personal_sms);
        weburl_text.setText(R.string.web_url);
        my_room_text_view.setText(R.string.my_room);
    }

    /**
     * Runs only for an ExtendedContact when both directory integration and automatic sync are
     * enabled. The work goes to a new thread because syncDirectoryData makes a directory request
     * and may wait on it.
     */
    private void syncDirectoryDataIfNeeded() {
        final Object contact = contactDetails.getOriginalContact();

        if (contact instanceof ExtendedContact
                && ClientCommonApplication.getInstance().getUCConfiguration()
                        .isDirectoryIntegrationEnabled()
                && ClientCommonApplication.getInstance().getUCConfiguration().isAutomaticSyncEnabled()) {
            new Thread() {
                @Override
                public void run() {
                    syncDirectoryData((ExtendedContact) contact);
                }
            }.start();
        }
    }

    /**
     * Copies the contact into a new ExtendedContact, keeping only the first entry of each number
     * list and the first JID. It then looks up directory data by that JID and uploads the result
     * only when populateContactInformation reports a change.
     */
    private void syncDirectoryData(ExtendedContact extContact) {
        boolean toUpdate = false;
        final ExtendedContact newExtContact = new ExtendedContact();
        newExtContact.setId(extContact.getId());
        newExtContact.setDefaultNumber(extContact.getDefaultNumber());
        newExtContact.setFavorite(extContact.isFavorite());
        newExtContact.setName(ContactUtils.getDisplayName(extContact));
        newExtContact.setAddress(extContact.getAddress());
        newExtContact.setEmail(extContact.getEmail());
        newExtContact.setWeb(extContact.getWeb());
        newExtContact.setBwUserId(extContact.getBwUserId());
        newExtContact.setDepartment(extContact.getDepartment());
        newExtContact.setGroupId(extContact.getGroupId());
        newExtContact.setHgFirstName(extContact.getHgFirstName());
        newExtContact.setHgLastName(extContact.getHgLastName());
        newExtContact.setPager(extContact.getPager());
        newExtContact.setTitle(extContact.getTitle());
        newExtContact.setYahooId(extContact.getYahooId());

        if (!extContact.getJidList().isEmpty()) {
            newExtContact.addJid(extContact.getJidList().get(0));
        }

        newExtContact.setFirstName(extContact.getFirstName());
        newExtContact.setLastName(extContact.getLastName());
        if (!extContact.getWorkPhoneList().isEmpty()) {
            newExtContact.addWorkPhone(extContact
                    .getWorkPhoneList().get(0));
        }
        if (!extContact.getMobilePhoneList().isEmpty()) {
            newExtContact.addMobilePhone(extContact
                    .getMobilePhoneList().get(0));
        }
        if (!extContact.getHomePhoneList().isEmpty()) {
            newExtContact.addHomePhone(extContact
                    .getHomePhoneList().get(0));
        }
        if (!extContact.getExtNumberList().isEmpty()) {
            newExtContact.addExtPhone(extContact.getExtNumberList().get(0));
        }

        if (!extContact.getSipPhoneList().isEmpty()) {
            newExtContact.addSipPhone(extContact.getSipPhoneList().get(0));
        }

        if (!extContact.getConfNumberList().isEmpty()) {
            newExtContact.addConfNumber(extContact.getConfNumberList().get(0));
        }

        final ClientCommonApplication app = ClientCommonApplication.getInstance();
        XsiRequestManager xsiRequestManager = app.getXsiRequestManager();
        // Without a JID there is no lookup. An XsiException leaves toUpdate false, so nothing is
        // uploaded.
        if (!newExtContact.getJidList().isEmpty()) {
            try {
                ArrayList<ContactInfo> contactData = xsiRequestManager
                        .getContactInfoByEmail(newExtContact.getJidList()
                                .get(0));
                toUpdate = ContactUtils.populateContactInformation(toUpdate,
                        newExtContact, contactData);
            } catch (XsiException e) {
            }
        }

        // The upload also needs address-book upload rights and a live, non-finishing activity. The
        // ContactTask is started on the UI thread and stored so onDestroy can dismiss its dialog.
        if (toUpdate && app.getXmppContactManager().getAddressbook().canUploadAddressBook()
                && !isDetached() && getActivity() != null && !getActivity().isFinishing()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    contactTask = new ContactTask(getActivity(), newExtContact);
                    contactTask.execute();
                }
            });
        }
    }

    @Override
    protected View getFocusPool() {
        return focusPool;
    }

    /**
     * Called by the email list adapter; opens an email intent for the chosen address with an empty
     * second argument.
     */
    @Override
    public void onEmailButtonClicked(String email) {
        startActivity(IntentUtils.getEmailIntent(email, ""));
    }

    /**
     * Relabels first, then redraws, so the accessibility text built during the redraw uses the new
     * language.
     */
    @Override
    public void onLanguageChanged() {
        updateLabels();
        updateContactViews();
    }

    /**
     * Returns the main number, or the local number when the main number is empty, or "" when both
     * are missing or the ContactInfo is null.
     */
    private String getAvailablePhoneNumber(ContactInfo contactInfo) {
        String result = "";
        if (contactInfo == null) {
            return result;
        }

        if (StringUtils.isEmpty(contactInfo.getNumber())) {
            result = contactInfo.getLocalNumber() != null ? contactInfo.getLocalNumber().getNumber()
                    : "";
        } else {
            result = contactInfo.getNumber();
        }

        return result;
    }

    private String getSipUri(String messagingId) {
        String sipUri = messagingId;
        if (!sipUri.contains("sip:")) {
            sipUri = "sip:" + sipUri;
        }
        if (!sipUri.contains("@")) {
            sipUri = sipUri + '@' + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }
        return sipUri;
    }

    /**
     * Builds one's own SIP URI from the configured SIP user name with the same two rules as
     * getSipUri, so the two compare consistently.
     */
    private String getOwnSipUri() {
        String ownSipUri = ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName();
        if (!ownSipUri.contains("sip:")) {
            ownSipUri = "sip:" + ownSipUri;
        }
        if (!ownSipUri.contains("@")) {
            ownSipUri = ownSipUri + '@' + ClientCommonApplication.getInstance().getUCConfiguration().getDomain();
        }
        return ownSipUri;
    }

    /**
     * Handles calling to the Conference bridge
     * @param contactInfo - The ContactInfo for the room.
     * @param activity - The Activity that is initiating this call.
     */
    private void handleCallRoom(ContactInfo contactInfo, Activity activity) {
        // The room data carries the bridge id, room id and bridgeNumber. With no bridge number
        // known, the call goes to a SIP URL from getUVSSIPNumber; otherwise the room data's
        // conference number is dialed.
        RoomBridgeData conferenceData = new RoomBridgeData();
        conferenceData.setConfType("UVS");
        conferenceData.setBridgeId(contactInfo.getBridgeId());
        conferenceData.setRoomId(contactInfo.getRoomId());
        conferenceData.setNumber(bridgeNumber);
        CallHelper helper = new CallHelper(activity);
        if (StringUtils.isEmpty(bridgeNumber)) {
            helper.makeVoiceCallToURL(
                    getUVSSIPNumber(contactInfo.getBridgeId(), contactInfo.getRoomId()),
                    conferenceData);
        }
        else {
            helper.makeVoiceCall(conferenceData.getConferenceNumber(), conferenceData);
        }
    }

    private String getUVSSIPNumber(String bridgeId, String roomId) {

        StringBuffer uvsConferenceNumber = new StringBuffer();
        uvsConferenceNumber.append("sip:");
        if (!TextUtils.isEmpty(bridgeId)) {
            if (bridgeId.contains("@")) {
                uvsConferenceNumber.append(bridgeId.substring(0, bridgeId.indexOf("@")));
            }
            else {
                uvsConferenceNumber.append(bridgeId);
            }
        }
        uvsConferenceNumber.append(";roomid=");
        uvsConferenceNumber.append(roomId);
        if (!TextUtils.isEmpty(bridgeId) && bridgeId.contains("@")) {
            uvsConferenceNumber.append(bridgeId.substring(bridgeId.indexOf("@")));
        }
        return uvsConferenceNumber.toString();
    }

    /**
     * A null time gives "". Today's calls show only the time, older calls show date and time. If
     * the format resource cannot take the arguments, the plain resource string is used instead.
     */
    private String formatTime(Date time) {
        StringBuilder sb = new StringBuilder();
        if (time != null) {
            long millis = time.getTime();
            if (DateUtils.isToday(millis)) {
                String result;
                try {
                    result = getActivity().getString(R.string.calllog_title_today,
                            DateFormat.getTimeInstance().format(time));
                }
                catch (Exception e) {
                    result = getActivity().getString(R.string.calllog_title_today);
                }
                sb.append(result);
            } else {
                String result;
                try {
                    result = getActivity().getString(R.string.calllog_title_not_today,
                            DateFormat.getDateInstance().format(time),
                            DateFormat.getTimeInstance().format(time));
                }
                catch (Exception e) {
                    result = getActivity().getString(R.string.calllog_title_not_today);
                }
                sb.append(result);
            }
        }
        return sb.toString();
    }

    /**
     * Called by ContactTask after an IM contact was added; hides the add row when the fragment
     * still has its views.
     */
    @Override
    public void onContactSuccessfullyAdded() {
        if (getActivity() != null && !isDetached() && add_to_im_buddies_layout != null) {
            add_to_im_buddies_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Forces a list view to the full height of its items so it shows all rows inside a scroll
     * view. It measures every item, reusing the previous view as the convert view. Example: three
     * 40 px items with 1 px dividers give 3×40 + 2×1 = 122 px.
     */
    public static void
    setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(
                listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            view = listAdapter.getView(i, view, listView);
            // Only the first item created gets explicit layout params; later calls reuse that same
            // view object, so it keeps them.
            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);

    }

    /**
     * Fetches the cached bridge number for a ContactInfo's bridge id off the UI thread. An
     * XsiException is logged and treated as no result.
     */
    private class BridgeIdLookupTask extends AsyncTask<Void, Void, ContactInfo> {
        private ContactInfo contactInfoForSearch;

        public BridgeIdLookupTask(ContactInfo contactInfo) {
            this.contactInfoForSearch = contactInfo;
        }

        @Override
        protected ContactInfo doInBackground(Void... params) {
            ContactInfo cachedBridgeContactInfo = null;
            try {
                cachedBridgeContactInfo = ClientCommonApplication.getInstance().getXsiRequestManager()
                        .getCachedBridgeNumber(contactInfoForSearch.getBridgeId());
            } catch (XsiException e) {
                Log.e(TAG, "XsiException in BridgeIdLookupTask", e);
            }
            return cachedBridgeContactInfo;
        }

        @Override
        protected void onPostExecute(ContactInfo cachedBridgeContactInfo) {
            super.onPostExecute(cachedBridgeContactInfo);
            // The result is applied only if the same ContactInfo instance is still shown, so a
            // slow lookup for an earlier contact cannot overwrite the current card.
            if (contactDetails != null &&
                    this.contactInfoForSearch == contactDetails.getOriginalContact()) {
                // The label prefers the cached number, then the extension, then the bridge id.
                // Only a cached result sets bridgeNumber. Example: no cached result for bridge
                // "conf@host" and room "7" clears bridgeNumber and shows "conf;7".
                String callLabel = contactInfoForSearch.getBridgeId();
                if (cachedBridgeContactInfo != null) {
                    if (!StringUtils.isEmpty(cachedBridgeContactInfo.getNumber())) {
                        callLabel = cachedBridgeContactInfo.getNumber();
                    } else if (!StringUtils.isEmpty(cachedBridgeContactInfo.getExtension())) {
                        callLabel = cachedBridgeContactInfo.getExtension();
                    }
                    bridgeNumber = callLabel;
                } else {
                    bridgeNumber = "";
                    if (callLabel.contains("@")) {
                        callLabel = callLabel.substring(0, callLabel.indexOf('@'));
                    }
                }
                myRoomNumberTextView
                        .setText(String.format("%s;%s", callLabel, contactInfoForSearch.getRoomId()));

                // The my-room row is shown even without the call licence, but its buttons then
                // become INVISIBLE and the Call Room action is not offered.
                my_room_call_layout.setVisibility(View.VISIBLE);
                if (LicenseManager.getInstance().canCall()) {
                    my_room_buttons.setVisibility(View.VISIBLE);
                    roomLabel.setCompoundDrawablesWithIntrinsicBounds(null, ResUtils.generateTintedDrawable(R.drawable.myroom_call, R.color.PrimaryButton), null, null);
                    roomLabel.setText(R.string.call_room);
                    roomLabel.setVisibility(View.VISIBLE);
                }
                else {
                    my_room_buttons.setVisibility(View.INVISIBLE);
                }
            }
        }

    }

    /**
     * Removes an address-book or XMPP contact from the server and locally, with a progress dialog,
     * then leaves the card.
     */
    protected class ContactRemoveTask extends AsyncTask<Void, Void, Boolean> {
        private AbstractContact contact;

        public ContactRemoveTask(AbstractContact contact) {
            this.contact = contact;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (getActivity() != null && !isDetached()) {
                String message = getString(R.string.processing);
                progressDialog = ProgressDialog.show(getActivity(), "", message, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = false;

            // Returns true whenever the fragment is attached when the task starts, whatever the
            // server calls do; otherwise nothing is removed and false is returned.
            if (getActivity() != null && !isDetached()) {
                final ClientCommonApplication app = ClientCommonApplication.getInstance();
                XMPPContactManager xmppContactManager = app.getXmppContactManager();

                // An XMPPContact is deleted from the server by URI and its chat is closed; no
                // local address-book change is made here.
                if (contact instanceof XMPPContact) {
                    xmppContactManager.deleteContactFromServer(getActivity(),
                            ((XMPPContact) contact).getUri());
                    MockMSRPChatManager.getInstance().closeContactChat(
                            ((XMPPContact) contact).getUri());
                } else if (contact instanceof ExtendedContact) {
                    final ExtendedContact extContact = (ExtendedContact) contact;
                    if (!extContact.getJidList().isEmpty()) {
                        String jid = extContact.getJidList().get(0);
                        xmppContactManager.deleteContactFromServer(getActivity(), jid);
                        MockMSRPChatManager.getInstance().closeContactChat(jid);

                        // Waiting for deleting contact from the XMPP server
                        int timer = 0;
                        // Polls the roster every 5 s for at most 60 s, about twelve checks, until
                        // the JID disappears. The local entry is removed even if the timeout
                        // passes. Interrupts are swallowed, so the loop keeps going.
                        while (xmppContactManager.findContactByXmppUri(jid) != null
                                && timer < 60000) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                            }

                            timer += 5000;
                        }
                    }

                    // The local address book is updated, the change is pushed through the XMPP
                    // manager, and contact listeners are told.
                    xmppContactManager.getAddressbook().removeContact(extContact);
                    app.getXmppManager().removeExtendedContact(extContact, xmppContactManager.getAddressbook());
                    xmppContactManager.notifyContactDataChanged();
                }

                result = true;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is closed even when the fragment is detached. A successful removal leaves
            // the card, and a failure shows a toast.
            dismissProgressDialog();
            if (isDetached()) {
                return;
            }
            if (!result.booleanValue()) {
                Toast toast = Toast.makeText(mContext, R.string.removecontactfailure,
                        Toast.LENGTH_SHORT);
                toast.show();
            } else {
                onBackPressed();
            }
        }
    }
}
