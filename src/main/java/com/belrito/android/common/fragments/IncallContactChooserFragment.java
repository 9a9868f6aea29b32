/*
 * Lets the user pick a target number during a call and then starts a new call, a transfer or a
 * conference add with it, chosen by the ChooserMode request type 1, 2 or 3. Two paths share one
 * dispatch: the static chooseNumber methods get a number from a contact, call-log entry, directory
 * entry or dialpad string and pass it to onContactNumberChosen, while a fragment instance on
 * tablets shows a contact card whose number rows and accept buttons call the same static actions.
 * Each update method first clears the instance state with cleanFragmentData, and the views must
 * already exist from onViewCreated. A static dialog field holds the open number or transfer dialog
 * so that a new one replaces the old one.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.contacts.avatars.AvatarUtils;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment that hosts the contact picker from in-call view.<br>
 * This fragment has 3 different modes:
 * <ul>
 * <li>'New Call' mode that is used to provide a new call during a call.</li>
 * <li>'Transfer' mode that is used to transfer a call.</li>
 * <li>'Conference' mode that is used to add a participant to a conference.</li>
 * </ul>
 */
public class IncallContactChooserFragment extends BaseFragment implements OnContactChangedEventListener {

    /**
     * Creates a chooser with no preselected source, so on a tablet updateViews falls through to
     * the default prompt until an update method supplies a contact or number.
     */
    public static IncallContactChooserFragment newInstance(final ChooserMode mode) {
        IncallContactChooserFragment instance = new IncallContactChooserFragment();
        instance.mode = mode;
        return instance;
    }

    /**
     * Keeps the contact only when it is an ExtendedContact; any other AbstractContact is dropped,
     * and the card then shows the default prompt. choosenNumber is not set here; on tablets it is
     * filled later by preselectDefaultNumber when the card is drawn.
     */
    public static IncallContactChooserFragment newInstance(final ChooserMode mode, AbstractContact contact) {
        IncallContactChooserFragment instance = new IncallContactChooserFragment();
        instance.mode = mode;
        if (contact instanceof ExtendedContact) {
            instance.contact = (ExtendedContact) contact;
        }
        return instance;
    }

    /**
     * Seeds choosenNumber with the entry's enhanced number, so an accept button works even though
     * the call-log card shows only one number row and never preselects.
     */
    public static IncallContactChooserFragment newInstance(final ChooserMode mode, final CallLogInfo contact) {
        IncallContactChooserFragment instance = new IncallContactChooserFragment();
        instance.mode = mode;
        instance.callLogInfo = contact;
        instance.choosenNumber = contact.getEnhancedNumber();
        return instance;
    }

    /**
     * choosenNumber is left unset here, unlike updateContact(ContactInfo), which copies the
     * default number.
     */
    public static IncallContactChooserFragment newInstance(final ChooserMode mode, final ContactInfo contact) {
        IncallContactChooserFragment instance = new IncallContactChooserFragment();
        instance.mode = mode;
        instance.contactInfo = contact;
        return instance;
    }

    /**
     * The dialpad string becomes both the shown number and the chosen number; a non-empty
     * dialpadNumber makes updateViews show the dial-a-number view ahead of any contact.
     */
    public static IncallContactChooserFragment newInstance(final ChooserMode mode, final String newNumber) {
        IncallContactChooserFragment instance = new IncallContactChooserFragment();
        instance.mode = mode;
        instance.dialpadNumber = newNumber;
        instance.choosenNumber = newNumber;
        return instance;
    }

    /**
     * Changing mode discards the selected source and number, then redraws the title and buttons;
     * it touches the views, so it must not run before onViewCreated.
     */
    public void updateMode(final ChooserMode mode) {
        this.mode = mode;
        cleanFragmentData();
        updateUI();
    }

    /**
     * cleanFragmentData runs first because it nulls all three source fields and the dialpad
     * number; setting the new contact before it would be wiped. The priority number is only a
     * starting value, since showContactCardUI then calls preselectDefaultNumber, which overwrites
     * choosenNumber.
     */
    public void updateContact(final AbstractContact contact) {
        cleanFragmentData();
        if (contact instanceof ExtendedContact) {
            this.contact = (ExtendedContact) contact;
            choosenNumber = this.contact.getPriorityNumber();
        }
        updateViews();
    }

    /**
     * Order matters as above: clear first, then store the entry and its enhanced number so
     * updateViews picks the call-log card.
     */
    public void updateContact(final CallLogInfo contact) {
        cleanFragmentData();
        choosenNumber = contact.getEnhancedNumber();
        callLogInfo = contact;
        updateViews();
    }

    /**
     * A directory entry has no preselect step in showContactCardUI, so the default number set here
     * is what the accept buttons use.
     */
    public void updateContact(final ContactInfo contact) {
        cleanFragmentData();
        choosenNumber = contact.getDefaultNumber();
        contactInfo = contact;
        updateViews();
    }

    /**
     * Clearing resets any contact so the dialpad view shows instead of a stale card.
     */
    public void updateNumber(final String newNumber) {
        cleanFragmentData();
        choosenNumber = newNumber;
        dialpadNumber = newNumber;
        updateViews();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false so the host container adds the view itself.
        View v = inflater.inflate(R.layout.incall_contact_chooser_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleModeView = (TextView) view.findViewById(R.id.title_mode);
        selectionTextView = (TextView) view.findViewById(R.id.selection_text);
        defaultView = (LinearLayout) view.findViewById(R.id.default_view);
        contactCardView = (ScrollView) view.findViewById(R.id.contact_card);
        dialedNumberView = (TextView) view.findViewById(R.id.dialed_number);

        firstAcceptButton = (TextView) view.findViewById(R.id.first_accept_button);
        secondAcceptButton = (TextView) view.findViewById(R.id.second_accept_button);
        cancelButton = (TextView) view.findViewById(R.id.cancel_button);

        // Cancel is wired once here; the accept buttons get their listeners later in
        // updateTitleAndButtons because they depend on the mode.
        cancelButton.setOnClickListener(cancelListener);

        avatar = (ImageView) view.findViewById(R.id.avatar);
        displayName = (TextView) view.findViewById(R.id.name_view);
        statusText = (TextView) view.findViewById(R.id.status_text);
        locationText = (TextView) view.findViewById(R.id.location_text);

        // These profile-screen elements in the shared layout have no role in the chooser, so they
        // are hidden once.
        view.findViewById(R.id.buddy_triangle).setVisibility(View.GONE);
        view.findViewById(R.id.own_message).setVisibility(View.GONE);

        confPhoneLayout = view.findViewById(R.id.conf_layout);
        confPhoneLayout.setVisibility(View.GONE);

        // Each selectable number row shares one listener, which tells them apart by comparing the
        // clicked view with these fields; the call-log row gets no listener.
        workPhoneLayout = view.findViewById(R.id.work_phone_layout);
        workPhoneLayout.setOnClickListener(onNumberSelectedListener);
        homePhoneLayout = view.findViewById(R.id.home_phone_layout);
        homePhoneLayout.setOnClickListener(onNumberSelectedListener);
        mobilePhoneLayout = view.findViewById(R.id.mobile_phone_layout);
        mobilePhoneLayout.setOnClickListener(onNumberSelectedListener);
        extensionPhoneLayout = view.findViewById(R.id.ext_phone_layout);
        extensionPhoneLayout.setOnClickListener(onNumberSelectedListener);
        callLogPhoneLayout = view.findViewById(R.id.phone_layout);

        // initLayout sets the row label and hides the per-row call buttons, so a row click selects
        // a number instead of dialing.
        initLayout(workPhoneLayout, R.string.work_phone);
        initLayout(homePhoneLayout, R.string.personal_phone);
        initLayout(mobilePhoneLayout, R.string.mobile_phone);
        initLayout(extensionPhoneLayout, R.string.work_extension);
        initLayout(callLogPhoneLayout, R.string.phone);

        // The check marks are looked up inside each row layout because every row uses the same
        // child id; the call-log row has no check since it cannot be selected.
        workPhoneCheck = workPhoneLayout.findViewById(R.id.check_image_view);
        homePhoneCheck = homePhoneLayout.findViewById(R.id.check_image_view);
        moiblePhoneCheck = mobilePhoneLayout.findViewById(R.id.check_image_view);
        extensionPhoneCheck = extensionPhoneLayout.findViewById(R.id.check_image_view);

        workNumber = (TextView) workPhoneLayout.findViewById(R.id.phone_number_text);
        homeNumber = (TextView) homePhoneLayout.findViewById(R.id.phone_number_text);
        mobileNumber = (TextView) mobilePhoneLayout.findViewById(R.id.phone_number_text);
        extensionNumber = (TextView) extensionPhoneLayout.findViewById(R.id.phone_number_text);
        callLogPhone = (TextView) callLogPhoneLayout.findViewById(R.id.phone_number_text);

        // Registered here and removed in onDestroy, so contact updates reach this fragment while
        // it lives.
        app.getXmppContactManager().addContactChangedEventListener(this);

        // This runs after every view field is assigned, since both phone and tablet branches touch
        // them.
        updateUI();

        // disable the drawer while this fragment is shown
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).disableDrawer();
        }
    }

    /**
     * Each number row is one shared layout; this sets its label text and keeps the buttons
     * container visible while hiding its voice and video buttons.
     */
    private void initLayout(final View phoneLayout, final int labelResId) {
        ((TextView) phoneLayout.findViewById(R.id.phone_number_label)).setText(labelResId);
        phoneLayout.findViewById(R.id.buttons_layout).setVisibility(View.VISIBLE);
        phoneLayout.findViewById(R.id.voice_call_button).setVisibility(View.GONE);
        phoneLayout.findViewById(R.id.video_call_button).setVisibility(View.GONE);
    }

    /**
     * Application singleton, read once when the fragment object is built.
     */
    private final ClientCommonApplication app = ClientCommonApplication.getInstance();

    /**
     * The accept-button listeners all read choosenNumber when clicked, so they reflect whatever
     * row the user last picked; an empty value shows the selection prompt instead of acting.
     */
    private final OnClickListener addToConferenceListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                conference(getActivity(), mode, choosenNumber);
            }
        }
    };

    /**
     * Command ids for the two transfer-dialog items; the dialog click handler switches on them to
     * pick talk-first or direct transfer.
     */
    final static int CALLOPTION_ITEM_TRANSFER_ATTENDED = 2001;
    final static int CALLOPTION_ITEM_TRANSFER_UNATTENDED = 2002;

    /**
     * Talk-first transfer from the tablet button; an empty selection shows a background toast and
     * does nothing else.
     */
    private final OnClickListener transferTalkFirstListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                BackgroundToast.show(getActivity(), getString(R.string.selection_text));
            } else {
                transferTalkFirst(getActivity(), mode, choosenNumber);
            }
        }
    };

    /**
     * Direct transfer from the tablet button, with the same empty-selection guard.
     */
    private final OnClickListener transferDirectListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                BackgroundToast.show(getActivity(), getString(R.string.selection_text));
            } else {
                transferDirect(getActivity(), mode, choosenNumber);
            }
        }
    };

    /**
     * New voice call from the tablet button; an empty selection only shows a short toast.
     */
    private final OnClickListener newVoiceCallListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                newVoiceCall(getActivity(), mode, choosenNumber);
            }
        }
    };

    /**
     * New video call; this listener is attached only when video is licensed.
     */
    private final OnClickListener newVideoCallListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (TextUtils.isEmpty(choosenNumber)) {
                Toast.makeText(getActivity(), R.string.selection_text, Toast.LENGTH_SHORT).show();
            } else {
                newVideoCall(getActivity(), mode, choosenNumber);
            }
        }
    };

    /**
     * Leaving goes through the activity's back handling, just as the action methods do after they
     * start a call.
     */
    private final OnClickListener cancelListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            getActivity().onBackPressed();
        }
    };

    /**
     * Handles a click on a number row: it clears every check, checks the clicked row and copies
     * that row's number into choosenNumber.
     */
    OnClickListener onNumberSelectedListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            // Clearing first leaves exactly one check visible after the select call.
            clearSelectedNumber();
            if (v.equals(workPhoneLayout)) {
                selectWorkNumber();
            } else if (v.equals(homePhoneLayout)) {
                selectHomeNumber();
            } else if (v.equals(mobilePhoneLayout)) {
                selectMobileNumber();
            } else if (v.equals(extensionPhoneLayout)) {
                selectExtensionNumber();
            }

            // The pick is written back as the contact's default number, which
            // preselectDefaultNumber reads the next time this contact's card is drawn; an empty
            // row value is not stored.
            if (!StringUtils.isEmpty(choosenNumber) && contact != null) {
                contact.setDefaultNumber(choosenNumber);
            }
        }
    };

    private View workPhoneLayout;
    private View homePhoneLayout;
    private View mobilePhoneLayout;
    private View extensionPhoneLayout;
    private View callLogPhoneLayout;
    private TextView titleModeView;
    private TextView selectionTextView;
    private LinearLayout defaultView;
    private ScrollView contactCardView;
    private TextView dialedNumberView;
    private TextView firstAcceptButton;
    private TextView secondAcceptButton;
    private TextView cancelButton;

    private ImageView avatar;
    private TextView displayName;
    private TextView statusText;
    private TextView locationText;

    private View workPhoneCheck;
    private View moiblePhoneCheck;
    private View homePhoneCheck;
    private View extensionPhoneCheck;

    private TextView workNumber;
    private TextView callLogPhone;
    private TextView mobileNumber;
    private TextView homeNumber;
    private TextView extensionNumber;

    /**
     * mode decides the title, the buttons and which action a number feeds. At most one of
     * callLogInfo, contactInfo and contact is non-null after an update, because each update clears
     * the others. dialpadNumber wins over all three in updateViews.
     */
    private ChooserMode mode;
    private CallLogInfo callLogInfo;
    private ContactInfo contactInfo;
    private ExtendedContact contact;
    private String dialpadNumber;
    /**
     * The number every action uses; empty means nothing is chosen, and listeners then show the
     * selection prompt.
     */
    private String choosenNumber;
    /**
     * Wraps whichever source is shown so the card code reads work, home, mobile and extension
     * numbers the same way for all three kinds.
     */
    private ContactUIDetails selectedContactDetails;

    private View confPhoneLayout;

    /**
     * Static so the static dialog helpers and dismissDialog can reach it without an instance; it
     * holds at most one number-chooser or transfer dialog at a time.
     */
    private static ThemedAlertDialog dialog;

    private static final String TAG = Log.getTagUI(IncallContactChooserFragment.class);

    /**
     * Hides the four check marks, leaving no row visibly selected until a select method runs.
     */
    private void clearSelectedNumber() {
        workPhoneCheck.setVisibility(View.GONE);
        homePhoneCheck.setVisibility(View.GONE);
        moiblePhoneCheck.setVisibility(View.GONE);
        extensionPhoneCheck.setVisibility(View.GONE);
    }

    /**
     * Resolves a number from a contact without the fragment UI. For an ExtendedContact with one
     * number it uses that number; with two or more it opens a picker dialog and returns, and the
     * pick continues in the dialog. With zero, number stays null and the no-number toast shows.
     * Other contacts use their SIP URI.
     */
    public static void chooseNumberForContactInfo(final Activity activity, final ChooserMode mode, final AbstractContact contact) {
        String number = null;
        String name;
        if (contact instanceof ExtendedContact) {
            ExtendedContact extContact = (ExtendedContact) contact;
            ArrayList<Communication> numbers = extContact.getAllNumbers();
            name = ContactUtils.getDisplayName(extContact);
            // Example: one Communication means it is dialed directly; three open a three-row
            // dialog titled with the display name.
            if (numbers.size() == 1) {
                number = numbers.get(0).getNumberToBeDialed();
            } else if (numbers.size() > 1) {
                showNumberChooserDialog(activity, mode, numbers, name);
                return;
            }
        } else {
            number = contact.getSipUri();
            name = contact.getName();
        }
        // The non-extended branch can also yield an empty SIP URI, which reaches the same toast.
        if (!TextUtils.isEmpty(number)) {
            onContactNumberChosen(activity, mode, number, name);
        } else {
            BackgroundToast.show(activity, activity.getString(R.string.nophonenumber));
        }
    }

    /**
     * Call-log entries carry a single enhanced number, so there is no picker; an empty number
     * gives the call-log no-number toast.
     */
    public static void chooseNumberForContactInfo(final Activity activity, final ChooserMode mode, final CallLogInfo callLogInfo) {
        String number = callLogInfo.getEnhancedNumber();
        if (!TextUtils.isEmpty(number)) {
            onContactNumberChosen(activity, mode, number, ContactUtils.getCallLogName(callLogInfo));
        } else {
            BackgroundToast.show(activity, activity.getString(R.string.call_log_has_no_number));
        }
    }

    /**
     * Directory entries use their default number directly, with the same empty check as call-log
     * entries.
     */
    public static void chooseNumberForContactInfo(final Activity activity, final ChooserMode mode, final ContactInfo contactInfo) {
        String number = contactInfo.getDefaultNumber();
        if (!TextUtils.isEmpty(number)) {
            onContactNumberChosen(activity, mode, number, ContactUtils.getDisplayName(contactInfo));
        } else {
            BackgroundToast.show(activity, activity.getString(R.string.call_log_has_no_number));
        }
    }

    /**
     * An empty dialpad string shows the reminder toast; otherwise the number also serves as the
     * name shown in transfer dialog texts.
     */
    public static void chooseNumberFromDialpad(final Activity activity, final ChooserMode mode, final String number) {
        if (TextUtils.isEmpty(number)) {
            BackgroundToast.show(activity, activity.getString(R.string.numberremind));
        } else {
            onContactNumberChosen(activity, mode, number, number);
        }
    }

    /**
     * Nulling the field after dismissal lets a later call skip the dismiss, and lets show methods
     * call this before building a new dialog.
     */
    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Builds a list dialog of the contact's dialable numbers; a click dismisses it and passes the
     * tapped text on as the chosen number.
     */
    private static void showNumberChooserDialog(final Activity activity, final ChooserMode mode, final ArrayList<Communication> numbers,
            final String contactName) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

        // Items hold only the dialable text, and the click handler reads that text back, so what
        // is shown is exactly what is dialed.
        for (Communication number : numbers) {
            items.add(new DialogListItem(number.getNumberToBeDialed()));
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        // A one-pixel divider in the separator color, and the cache hint matches the content
        // background.
        list.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(activity);
        menuBuilder.setTitle(contactName).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        // Any earlier static dialog is closed before the field is replaced, so at most one stays
        // referenced.
        dismissDialog();
        dialog = menuBuilder.build();

        // The listener is set after build but before show, so taps are handled from the first
        // draw.
        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                dismissDialog();
                String number = adapter.getItem(position).getText().toString();
                onContactNumberChosen(activity, mode, number, contactName);
            }
        });

        dialog.show();
    }

    /**
     * Central dispatch for a chosen number: request type 1 opens the voice/video choice, 2
     * transfers and 3 adds to a conference. An empty number gets the selection toast, and any
     * other request type does nothing.
     */
    private static void onContactNumberChosen(final Activity activity, final ChooserMode mode, final String choosenNumber, final String name) {
        if (TextUtils.isEmpty(choosenNumber)) {
            BackgroundToast.show(activity, activity.getString(R.string.selection_text));
        } else {
            switch (mode.getRequestType()) {
            case 1: {
                showNewCallDialog(activity, mode, choosenNumber);
                break;
            }

            case 2: {
                // Background-call state comes from the call-controller business logic for call
                // type 2 and from the Xsi call manager for call type 1; any other call type counts
                // as having none.
                boolean hasBackgroundCalls = false;
                if (mode.getCallType() == 2) {
                    hasBackgroundCalls = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasBackgroundCalls();
                } else if (mode.getCallType() == 1) {
                    hasBackgroundCalls = ClientCommonApplication.getInstance().getXsiCallManager().hasBackgroundCall();
                }
                UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
                boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
                boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

                // Direct transfer happens when blind transfer is on and either a background call
                // exists or talk-first is off. Example: blind on, talk-first on, one background
                // call gives a direct transfer with no dialog; both on and no background call
                // falls to the dialog.
                if ((hasBackgroundCalls && isBlindTransferEnabled) || ((isBlindTransferEnabled && !isTalkFirstTransferEnabled))) {
                    transferDirect(activity, mode, choosenNumber);
                } else if (!isBlindTransferEnabled && isTalkFirstTransferEnabled) {
                    if (!hasBackgroundCalls) {
                        transferTalkFirst(activity, mode, choosenNumber);
                    }
                } else {
                    // Left for this branch are both types on with no background call, and both
                    // types off; the dialog lists whichever items that state allows.
                    showTransferTypeDialog(activity, mode, choosenNumber, name, hasBackgroundCalls);
                }
                break;
            }

            case 3: {
                conference(activity, mode, choosenNumber);
                break;
            }

            default:
                break;
            }
        }
    }

    /**
     * Call type 2 adds the number as a conference participant through the business logic; call
     * type 1 places a new Xsi-side call via makeXsiCall. The chooser is then closed via back in
     * either case.
     */
    private static void conference(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        if (mode.getCallType() == 2) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startAddParticipantOnBackground(choosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, choosenNumber);
        }
        activity.onBackPressed();
    }

    /**
     * For call type 1 the number is reduced before the Xsi transfer: SIP URI parts are partly
     * stripped, then PhoneNumberUtils.stripSeparators drops characters such as spaces, dashes and
     * parentheses, so "(555) 123-4567" becomes "5551234567". Call type 2 passes the number
     * unchanged.
     */
    private static void transferDirect(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        if (mode.getCallType() == 2) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startDirectTransfer(choosenNumber);
        } else if (mode.getCallType() == 1) {
            final String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(choosenNumber));
            ClientCommonApplication.getInstance().getXsiCallManager().startDirectTransfer(cleanNumber);
        }
        activity.onBackPressed();
    }

    /**
     * Talk-first transfer: call type 2 starts it in the background through the business logic;
     * call type 1 sets up the consult leg as a new call through makeXsiCall.
     */
    private static void transferTalkFirst(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        if (mode.getCallType() == 2) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().startTransferTalkFirstOnBackground(choosenNumber);
        } else if (mode.getCallType() == 1) {
            makeXsiCall(activity, choosenNumber);
        }
        activity.onBackPressed();
    }

    /**
     * Picks how to place a call on the Xsi path, in this order: an SCA deployment makes a mobile
     * call with the raw number; otherwise enabled Xsi call control starts a call with the cleaned
     * number; otherwise an SCF deployment makes a mobile call; otherwise it falls back to
     * makeVoiceCallAsk.
     */
    private static void makeXsiCall(final Activity activity, final String choosenNumber) {
        final String cleanNumber = PhoneNumberUtils.stripSeparators(SipSimpleUtils.partialStripSipUri(choosenNumber));
        ClientCommonApplication app = ClientCommonApplication.getInstance();

        // SCA is tested before call control, so an SCA deployment never reaches the Xsi
        // startNewCall branch even when call control is enabled.
        if (app.getUCConfiguration().isExtendedCallcontrolDeploymentSCA()) {
            CallHelper helper = new CallHelper(activity);
            helper.makeMobileCall(choosenNumber);
        } else if (app.getXsiCallManager().isCallControlEnabled()) {
            app.getXsiCallManager().startNewCall(cleanNumber);
        } else if (app.getUCConfiguration().isExtendedCallcontrolDeploymentSCF()) {
            CallHelper helper = new CallHelper(activity);
            helper.makeMobileCall(choosenNumber);
        } else {
            CallHelper helper = new CallHelper(activity);
            helper.makeVoiceCallAsk(choosenNumber);
        }
    }

    /**
     * For call type 2 a voice call starts only when the business logic reports no background
     * calls. The chooser closes via back whether or not a call was started.
     */
    private static void newVoiceCall(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        if (mode.getCallType() == 2) {
            if (!ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasBackgroundCalls()) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVoiceCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {
            // TODO: add Xsi call
        }
        activity.onBackPressed();
    }

    /**
     * Same gate as newVoiceCall, but it places a video call.
     */
    private static void newVideoCall(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        if (mode.getCallType() == 2) {
            if (!ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasBackgroundCalls()) {
                CallHelper helper = new CallHelper(activity);
                helper.makeVideoCall(choosenNumber);
            }
        } else if (mode.getCallType() == 1) {
            // TODO: add Xsi call
        }
        activity.onBackPressed();
    }

    /**
     * Shows a small dialog to choose voice or video for a new call. Command 1000 maps to voice and
     * 1012 to video in the click switch below.
     */
    private static void showNewCallDialog(final Activity activity, final ChooserMode mode, final String choosenNumber) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        // Voice is always offered; video is added only when the license allows it, so an
        // unlicensed user sees a one-item list.
        items.add(new DialogListItem(activity.getString(R.string.contextmenu_voicecall), 1000));
        if (LicenseManager.getInstance().isVideoLicensed()) {
            // The extra true argument to DialogListItem is passed for the video item only.
            items.add(new DialogListItem(activity.getString(R.string.contextmenu_videocall), 1012, true));
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);
        // This dialog lives in a local final variable, not the static field, so dismissDialog does
        // not close it; the click handler dismisses it directly.
        final ThemedAlertDialog dialog = builder.build();
        list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item's command, not its position, selects the action, so the switch still
                // works when the video item is missing.
                int action = adapter.getItem(position).getCommand();
                switch (action) {
                case 1000:
                    newVoiceCall(activity, mode, choosenNumber);
                    break;
                case 1012:
                    newVideoCall(activity, mode, choosenNumber);
                    break;
                default:
                    break;
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lists the transfer types allowed by configuration and background-call state, then runs the
     * picked one. With background calls only the direct item can appear; without them, talk-first
     * and direct each appear if enabled.
     */
    private static void showTransferTypeDialog(final Activity activity, final ChooserMode mode, final String choosenNumber, final String name,
            final boolean hasBackgroundCalls) {
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
        boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();

        // Each label is first formatted with the contact name; if that format call throws, the
        // plain string resource is used instead.
        String unatendedTransferText;
        try {
            unatendedTransferText = activity.getString(R.string.transfer_to_user, name);
        } catch (Exception e) {
            unatendedTransferText = activity.getString(R.string.transfer_to_user);
        }
        String transferTalkFirstText;
        try {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first, name);
        } catch (Exception e) {
            transferTalkFirstText = activity.getString(R.string.transfer_call_user_first);
        }

        // With background calls and blind transfer off, the method returns before building
        // anything, so no dialog appears.
        if (hasBackgroundCalls) {
            if (!isBlindTransferEnabled) {
                return;
            } else {
                items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        } else {
            if (isTalkFirstTransferEnabled) {
                items.add(new DialogListItem(transferTalkFirstText, CALLOPTION_ITEM_TRANSFER_ATTENDED));
            }

            if (isBlindTransferEnabled) {
                items.add(new DialogListItem(unatendedTransferText, CALLOPTION_ITEM_TRANSFER_UNATTENDED));
            }
        }

        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setDivider(ContextCompat.getDrawable(activity, R.color.Separators));
        list.setDividerHeight(1);
        list.setCacheColorHint(ContextCompat.getColor(activity, R.color.ContentBackground));
        list.setAdapter(adapter);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.transfer).setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true);

        // Replaces any open static dialog before storing the new one, the same as in the number
        // chooser.
        dismissDialog();
        dialog = builder.build();

        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Dispatches on the command id given when the item was added, so the list order
                // does not matter.
                int action = adapter.getItem(position).getCommand();
                switch (action) {
                case CALLOPTION_ITEM_TRANSFER_UNATTENDED:
                    transferDirect(activity, mode, choosenNumber);
                    break;
                case CALLOPTION_ITEM_TRANSFER_ATTENDED:
                    transferTalkFirst(activity, mode, choosenNumber);
                    break;
                default:
                    break;
                }
                dismissDialog();
            }
        });

        dialog.show();
    }

    /**
     * Removes the listener added in onViewCreated so contact events stop reaching this fragment
     * once it is destroyed.
     */
    @Override
    public void onDestroy() {
        // do cleanup
        app.getXmppContactManager().removeContactChangedEventListener(this);
        super.onDestroy();
    }

    /**
     * Tablets get the full chooser UI; phones hide it in favor of the static dialog flow.
     */
    private void updateUI() {
        if (ClientCommonApplication.getInstance().isTablet()) {
            updateUiOnTablet();
        } else {
            updateUiOnPhone();
        }
    }

    /**
     * Buttons depend on mode and updateViews on the loaded source, so both run on every tablet
     * refresh.
     */
    private void updateUiOnTablet() {
        updateTitleAndButtons();
        updateViews();
    }

    /**
     * On phones the fragment turns transparent and hides every chooser element, leaving the number
     * choice to the static dialog methods; updateViews is not called here.
     */
    private void updateUiOnPhone() {
        getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        titleModeView.setVisibility(View.GONE);
        selectionTextView.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
        dialedNumberView.setVisibility(View.GONE);
        contactCardView.setVisibility(View.GONE);

        /** Accept buttons should not be visible on phones **/
        firstAcceptButton.setVisibility(View.GONE);
        secondAcceptButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    /**
     * Sets the title and wires up to two accept buttons for the request type. Transfer mode
     * repeats the rules of onContactNumberChosen, but shows buttons instead of acting at once.
     */
    private void updateTitleAndButtons() {
        // Starts at -1 and is replaced by each handled request type before setText reads it.
        int titleId = -1;
        switch (mode.getRequestType()) {
        case 1: {
            titleId = R.string.new_call;
            firstAcceptButton.setText(R.string.contextmenu_voicecall);
            firstAcceptButton.setOnClickListener(newVoiceCallListener);
            if (LicenseManager.getInstance().isVideoLicensed()) {
                secondAcceptButton.setText(R.string.contextmenu_videocall);
                secondAcceptButton.setVisibility(View.VISIBLE);
                secondAcceptButton.setOnClickListener(newVideoCallListener);
            } else {
                secondAcceptButton.setVisibility(View.GONE);
            }
            break;
        }
        case 2: {
            titleId = R.string.transfer_mode;
            boolean hasBackgroundCalls = false;
            if (mode.getCallType() == 2) {
                hasBackgroundCalls = app.getCallControllerBusinessLogic().hasBackgroundCalls();
            } else if (mode.getCallType() == 1) {
                hasBackgroundCalls = app.getXsiCallManager().hasBackgroundCall();
            }
            UCConfiguration ucConfiguration = app.getUCConfiguration();
            boolean isTalkFirstTransferEnabled = ucConfiguration.isTalkFirstTransferEnabled();
            boolean isBlindTransferEnabled = ucConfiguration.isBlindTransferEnabled();
            // Same condition as the direct-transfer branch of onContactNumberChosen: one Transfer
            // button, second hidden. The final else, with both types on and no background call or
            // both off, shows Transfer and Transfer-call-first side by side.
            if ((hasBackgroundCalls && isBlindTransferEnabled) || ((isBlindTransferEnabled && !isTalkFirstTransferEnabled))) {
                firstAcceptButton.setText(R.string.transfer);
                firstAcceptButton.setOnClickListener(transferDirectListener);
                secondAcceptButton.setVisibility(View.GONE);
            } else if (!isBlindTransferEnabled && isTalkFirstTransferEnabled) {
                if (!hasBackgroundCalls) {
                    firstAcceptButton.setText(R.string.transfer_call_first);
                    firstAcceptButton.setOnClickListener(transferTalkFirstListener);
                    secondAcceptButton.setVisibility(View.GONE);
                }
            } else {
                firstAcceptButton.setText(R.string.transfer);
                firstAcceptButton.setOnClickListener(transferDirectListener);

                secondAcceptButton.setVisibility(View.VISIBLE);
                secondAcceptButton.setText(R.string.transfer_call_first);
                secondAcceptButton.setOnClickListener(transferTalkFirstListener);
            }
            break;
        }
        case 3: {
            titleId = R.string.conference_mode;
            firstAcceptButton.setText(R.string.btn_call_add_to_conference);
            firstAcceptButton.setOnClickListener(addToConferenceListener);
            secondAcceptButton.setVisibility(View.GONE);
            break;
        }
        default:
            break;
        }

        // The title is set after the switch so every case only has to pick the resource id.
        titleModeView.setText(titleId);
    }

    /**
     * Chooses one of three views: a non-empty dialpad number wins, no source object shows the
     * selection prompt, and otherwise the contact card is shown.
     */
    private void updateViews() {
        if (!TextUtils.isEmpty(dialpadNumber)) {
            showDialANumberUI();
        } else if (contact == null && contactInfo == null && callLogInfo == null) {
            showDefaultUI();
        } else {
            showContactCardUI();
        }
    }

    /**
     * Only the prompt block stays visible; the dialed-number and card views are hidden so nothing
     * left from an earlier state shows.
     */
    private void showDefaultUI() {
        selectionTextView.setText(R.string.selection_text);
        dialedNumberView.setVisibility(View.GONE);
        contactCardView.setVisibility(View.GONE);
        defaultView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the typed number as the only content, under the dial-number heading.
     */
    private void showDialANumberUI() {
        selectionTextView.setText(R.string.dial_number);
        dialedNumberView.setVisibility(View.VISIBLE);
        dialedNumberView.setText(dialpadNumber);
        contactCardView.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);
    }

    /**
     * Draws the card for whichever source is set, checked in the order contact, directory entry,
     * call log. Each branch wraps its source in ContactUIDetails, turns on its rows, then fills
     * them.
     */
    private void showContactCardUI() {
        selectionTextView.setText(R.string.selection_number);
        contactCardView.setVisibility(View.VISIBLE);
        dialedNumberView.setVisibility(View.GONE);
        defaultView.setVisibility(View.GONE);

        // The visibility methods below only turn rows on, so everything is hidden first; without
        // this, rows from a previously shown contact would stay visible.
        hideAllContactDetailViews();

        // Only the ExtendedContact branch runs preselectDefaultNumber; the other two keep the
        // choosenNumber set by their update or newInstance method.
        if (contact != null) {
            selectedContactDetails = new ContactUIDetails(contact);
            updateContactCardVisibility();
            populateContactCardDetails();
        } else if (contactInfo != null) {
            selectedContactDetails = new ContactUIDetails(contactInfo);
            updateDirectoryContactVisibility();
            populateDirectoryContactDetails();
        } else if (callLogInfo != null) {
            selectedContactDetails = new ContactUIDetails(callLogInfo);
            updateCallLogVisibility();
            populateCallLogDetails();
        }
    }

    private void hideAllContactDetailViews() {
        statusText.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
        mobilePhoneLayout.setVisibility(View.GONE);
        homePhoneLayout.setVisibility(View.GONE);
        callLogPhoneLayout.setVisibility(View.GONE);
        workPhoneLayout.setVisibility(View.GONE);
        extensionPhoneLayout.setVisibility(View.GONE);
        confPhoneLayout.setVisibility(View.GONE);
    }

    /**
     * A directory entry always shows the work row; the extension row appears only when the entry
     * has an extension.
     */
    private void updateDirectoryContactVisibility() {
        workPhoneLayout.setVisibility(View.VISIBLE);

        if (!StringUtils.isEmpty(contactInfo.getExtension())) {
            extensionPhoneLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Directory entries get a generated initials avatar, not a loaded image.
     */
    private void populateDirectoryContactDetails() {
        displayName.setText(ContactUtils.getDisplayName(selectedContactDetails));

        AvatarUtils.setDefaultProfileAvatar(avatar, ContactUtils.getInitials(selectedContactDetails));

        workNumber.setText(selectedContactDetails.getWorkPhone());
        extensionNumber.setText(selectedContactDetails.getExtPhone());
    }

    /**
     * Call-log cards show a single phone row filled from the wrapper's work number; the avatar
     * comes from the call-history logic using the original entry.
     */
    private void populateCallLogDetails() {
        displayName.setText(ContactUtils.getDisplayName(selectedContactDetails));

        CallHistoryManager.populateAvatar((CallLogInfo) selectedContactDetails.getOriginalContact(), avatar);

        callLogPhone.setText(selectedContactDetails.getWorkPhone());

        // clear location data for now from call log info
        locationText.setCompoundDrawables(null, null, null, null);
        locationText.setText("");
        locationText.setVisibility(View.GONE);
    }

    private void updateCallLogVisibility() {
        callLogPhoneLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The contact field is typed ExtendedContact, so for a shown contact this goes to
     * updateExtendedContactLayout.
     */
    private void updateContactCardVisibility() {
        if (contact instanceof ExtendedContact) {
            updateExtendedContactLayout(contact);
        } else {
            statusText.setVisibility(View.VISIBLE);
            if (contact != null && !TextUtils.isEmpty(contact.getSipUri()) && !TextUtils.isEmpty(SipSimpleUtils.stripSipUri(contact.getSipUri()))) {
                workPhoneLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets which status and number rows the card shows for this contact, based on its XMPP
     * presence data and its number lists.
     */
    private void updateExtendedContactLayout(final ExtendedContact contact) {
        XMPPContact xmppContact = null;

        // Only the first JID is looked up. When the manager has no matching contact, a temporary
        // XMPP contact is created from this one; a contact with no JIDs leaves xmppContact null
        // and the status hidden.
        if (!contact.getJidList().isEmpty()) {
            xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(contact.getJidList().get(0));
            if (xmppContact == null) {
                /** create a temp xmpp contact if it is not found **/
                xmppContact = ClientCommonApplication.getInstance().getXmppContactManager().createTempXmppContact(contact);
            }
        }
        // The status line appears only for a subscribed contact or one with a pending subscribe
        // request.
        if (xmppContact != null && (xmppContact.isSubscribed() || xmppContact.isSubscribeRequested())) {
            statusText.setVisibility(View.VISIBLE);
        }

        // A contact whose type is "conference" shows no number rows, since all four checks below
        // are skipped.
        boolean isConference = "conference".equals(contact.getType());

        if (!isConference) {
            if (!contact.getWorkPhoneList().isEmpty()) {
                workPhoneLayout.setVisibility(View.VISIBLE);
            }

            if (!contact.getExtNumberList().isEmpty()) {
                extensionPhoneLayout.setVisibility(View.VISIBLE);
            }

            if (!contact.getMobilePhoneList().isEmpty()) {
                mobilePhoneLayout.setVisibility(View.VISIBLE);
            }

            if (!contact.getHomePhoneList().isEmpty()) {
                homePhoneLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fills name, location, avatar, status and the four number fields, then resets the checks and
     * preselects the default number.
     */
    private void populateContactCardDetails() {
        displayName.setText(ContactUtils.getDisplayName(selectedContactDetails));

        final Activity activity = getActivity();
        // Location rendering needs resources, so it is skipped when the fragment has no activity
        // or is detached; the name and numbers are still set.
        if (activity != null && !isDetached()) {
            if (StringUtils.isEmpty(selectedContactDetails.getLocationText())) {
                // clear location data
                locationText.setCompoundDrawables(null, null, null, null);
                locationText.setText("");
                locationText.setVisibility(View.GONE);
            } else {
                // show location data
                locationText.setCompoundDrawablesWithIntrinsicBounds(
                        ResUtils.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText), null, null, null);
                locationText.setText(selectedContactDetails.getLocationText());
                locationText.setVisibility(View.VISIBLE);
            }
        }

        // A default-avatar flag or a missing URI gives an initials avatar with a null tag;
        // otherwise the tag holds the URI and the XMPP avatar manager loads the image, with
        // initials passed as the fallback.
        if (selectedContactDetails.isDefaultAvatar() || selectedContactDetails.getAvatarUri() == null) {
            avatar.setTag(null);
            AvatarUtils.setDefaultAvatar(avatar, ContactUtils.getInitials(selectedContactDetails));
        } else {
            avatar.setTag(selectedContactDetails.getAvatarUri());
            ClientCommonApplication.getInstance().getXmppAvatarManager().displayImage(selectedContactDetails.getAvatarUri(), avatar,
                    ContactUtils.getInitials(selectedContactDetails));
        }

        ResUtils.populateXMPPStatusResId(selectedContactDetails.getXMPPContact(), statusText, 2, true);

        workNumber.setText(selectedContactDetails.getWorkPhone());
        homeNumber.setText(selectedContactDetails.getHomePhone());
        extensionNumber.setText(selectedContactDetails.getExtPhone());
        mobileNumber.setText(selectedContactDetails.getMobilePhone());

        // Checks from a previous contact are cleared before preselecting, so only one row ends up
        // checked.
        clearSelectedNumber();

        preselectDefaultNumber();
    }

    /**
     * Checks the row whose number equals the contact's stored default and copies it into
     * choosenNumber. The order is home, extension, mobile, then work as the fallback. Example:
     * default "200" equal to the extension gives the extension check and choosenNumber "200"; an
     * empty default or one that matches nothing selects work, even if that row is hidden.
     */
    private void preselectDefaultNumber() {
        String defaultNumber = contact.getDefaultNumber();

        if (StringUtils.isEmpty(defaultNumber)) {
            selectWorkNumber();
        } else if (defaultNumber.equals(selectedContactDetails.getHomePhone())) {
            selectHomeNumber();
        } else if (defaultNumber.equals(selectedContactDetails.getExtPhone())) {
            selectExtensionNumber();
        } else if (defaultNumber.equals(selectedContactDetails.getMobilePhone())) {
            selectMobileNumber();
        } else {
            selectWorkNumber();
        }
    }

    /**
     * Each select method shows one check and sets choosenNumber from the wrapper; callers clear
     * the other checks first.
     */
    private void selectMobileNumber() {
        moiblePhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getMobilePhone();
    }

    private void selectExtensionNumber() {
        extensionPhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getExtPhone();
    }

    private void selectHomeNumber() {
        homePhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getHomePhone();
    }

    private void selectWorkNumber() {
        workPhoneCheck.setVisibility(View.VISIBLE);
        choosenNumber = selectedContactDetails.getWorkPhone();
    }

    /**
     * Empties the number fields rather than nulling them, and nulls every source object, so
     * updateViews then sees no source until the caller sets one.
     */
    private void cleanFragmentData() {
        choosenNumber = "";
        dialpadNumber = "";
        contact = null;
        contactInfo = null;
        callLogInfo = null;
    }

    /**
     * Returns null, meaning this fragment offers no view to focus.
     */
    @Override
    protected View getFocusPool() {
        return null;
    }

    /**
     * Asks the activity to rebuild its options menu, if the fragment is still attached.
     */
    @Override
    public void updateToolbar() {
        if (getActivity() != null) {
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Mirrors onViewCreated: the drawer is disabled while this fragment is visible and enabled
     * again when it is hidden.
     */
    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);

        Activity activity = getActivity();

        if (activity != null && activity instanceof MainActivity) {
            if (hidden) {
                // when hiding this fragment set drawer to be enabled again
                ((MainActivity) activity).enableDrawer();
            } else {
                // when showing this fragment disable the drawer
                ((MainActivity) activity).disableDrawer();
            }
        }
    }

    /**
     * Handles a presence change. It reacts only when the changed XMPP contact's URI equals the
     * first JID of the shown contact; it then reloads the contact from the address book by id, so
     * the card redraws with current data.
     */
    @Override
    public void onContactChanged(final XMPPContact contact) {
        if (this.contact != null) {
            if (!this.contact.getJidList().isEmpty() && this.contact.getJidList().get(0).equals(contact.getUri())) {
                this.contact = app.getXmppContactManager().getAddressbook().getContactById(this.contact.getId());

                // The redraw is posted through runOnUiThreadIfAttached, which keeps view updates
                // off this callback's thread.
                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        }
    }

    /**
     * Handles a change to the extended contact itself. When it equals the shown contact, the new
     * object replaces the field so later reads of numbers and default see the update, then the
     * card redraws.
     */
    @Override
    public void onContactChanged(final ExtendedContact contact) {
        if (this.contact != null) {
            if (this.contact.equals(contact)) {
                this.contact = contact;

                runOnUiThreadIfAttached(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        }
    }
}
