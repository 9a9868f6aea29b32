/*
 * Runs the signed-in main screen. It holds a TabLayout and ViewPager of tab fragments, a left
 * drawer headed by the user's own name, avatar and presence, a strip of current calls and a
 * connectivity bar. On tablets it also has a right panel whose fragments a PanelController stacks
 * by tag. Events from the connection, chat, presence, avatar, XSI and notification managers arrive
 * through the many listener interfaces and reach the UI thread through runOnUiThread, the
 * PauseHandler field handler, or a plain Handler that recounts tab badges. A ChooserMode field
 * turns the tabs into a picker for a call target, and initTabs rebuilds the whole tab set whenever
 * that mode is set or reset.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.adapter.CurrentCallsAdapter;
import com.belrito.android.common.adapter.LeftDrawerAdapter;
import com.belrito.android.common.adapter.TabsAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ChooserMode;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.contacts.avatars.OwnAvatarManager;
import com.belrito.android.common.fragments.CallControlBase;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.ColorizedToolbar;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.fragments.IncallContactChooserFragment;
import com.belrito.android.common.fragments.PanelController;
import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.listener.AddNewContactListener;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.listener.ContactListListener;
import com.belrito.android.common.listener.DialpadNumberListener;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.listener.GroupManagementListener;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.android.common.listener.OnBackPressedListener;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.common.listener.TriggerXsiCallControlUiListener;
import com.belrito.android.common.listener.UMSMessageSyncListener;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.UrlSchemeEvent;
import com.belrito.android.common.notification.ApplicationNotificationManager;
import com.belrito.android.common.push.BWLocationUtils;
import com.belrito.android.common.push.VMPushNotification;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.common.webrtc.WebRtcSettingsActivity;
import com.belrito.android.service.ConnectionStateNotificationForegroundService;
import com.belrito.android.service.NativeCallOverlayService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.view.DrawableGenerator;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.android.xmpp.XMPPChatManagerUIListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.Constants;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobileIdentity;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.core.UserProfileData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.tab.CallLogTabFragment;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.tab.RoomsTabFragment;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.PreferencesActivity;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.GuestClientUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.util.StringUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * Members used here but not declared, such as app, panelController, getCommunicationFragment,
 * handleXsiCall and handleOngoingCallHandler, are inherited through CommunicationActivity. Field
 * initializers below read app, so that inherited field must already hold the application when this
 * subclass is constructed, which is before onCreate runs.
 */
public class MainActivity extends CommunicationActivity implements
        OnLanguageChangedListener, OwnPresenceChangedListener, ContactTabFragment.OnStartChatEventListener,
        DialpadOverflowFragment.OnDialpadOverflowEventListener,
        ChatTabFragment.OnChatEventListener, ViewContactDetailsListener, OnShowCallLogContactCardListener,
        ChatManagementListener, GroupChatChooserListener, SingleChatChooserListener,
        AddParticipantsListener, AddNewContactListener, GroupOverflowEventListener,
        GroupChatManagementListener, GroupManagementListener, OwnAvatarChangedListener, SelectionListener,
        ContactListListener, CommunicationViewEventListener, ConnectionEventListener, DialpadNumberListener {

    /**
     * Intent action: An action for message
     */
    public static final String ACTION_XMPP_MESSAGE = "action_xmpp_message";

    /**
     * Intent action: A native call.
     */
    public static final String ACTION_NATIVE_CALL_PRIVILEGED = "android.intent.action.CALL_PRIVILEGED";

    /**
     * Intent action: A voicemail call.
     */
    public static final String ACTION_VOICEMAIL = "action_voicemail";

    /**
     * Intent action: A action for background event.
     */
    public static final String ACTION_BG_EVENT = "action_bg_event";

    /**
     * Intent action: Show missed calls.
     */
    public static final String ACTION_MISSED_CALLS = "action_missed_calls";

    public static final String EXTRA_CHOOSER_MODE = "extra_chooser_mode";

    /**
     * Logging tag
     */
    private static final String TAG = Log.getTagClient(MainActivity.class);

    /**
     * Codes for notificationHandler. Each arrival and read pair leads to the same action: the
     * handler reads the current total from its source and redraws the badge. It never adds or
     * subtracts one, so a repeated message just repeats the same recount.
     */
    public static final int MESSAGE_ARRIVED = 0;
    public static final int MESSAGE_READ = 1;
    public static final int VOICEMAIL_ARRIVED = 2;
    public static final int VOICEMAIL_READ = 3;
    public static final int MISSED_CALL = 4;
    public static final int MISSED_CALL_READ = 5;

    /**
     * Request codes for the chat participant choosers. These are used to identify the returning
     * intent.
     */
    public static final int PICK_GROUP_CHAT_PARTICIPANTS = 2678;
    public static final int PICK_SINGLE_CHAT_PARTICIPANT = 3456;

    // Message types handled by the pause handler
    private static final int MESSAGE_TYPE_STARTCHAT = 5;
    /**
     * These codes go only to the PauseHandler field handler, and the codes above go only to
     * notificationHandler. MESSAGE_TYPE_STARTCHAT and MISSED_CALL_READ can therefore share the
     * value 5 without being mixed up.
     */
    private static final int MESSAGE_TYPE_SHOWCHATS = 8;
    private static final int MESSAGE_TYPE_SHOWCHATS_INCALL = 10;
    private static final int MESSAGE_TYPE_UPDATE_CALLS = 13;
    private static final int MESSAGE_TYPE_UPDATE_XSI_CALLS = 17;
    private static final int MESSAGE_TYPE_UPDATE_USS = 19;

    /**
     * Default shared preference key. showSleepPolicyDialog sets it to true as soon as the dialog
     * is shown, so onCreate offers the Wi-Fi sleep policy dialog at most once while that
     * preference survives, whatever button the user presses.
     */
    private static final String IS_WIFI_POLICY_DIALOG_SHOWN = "IS_WIFI_POLICY_DIALOG_SHOWN";

    // The pager
    private ViewPager viewPager;

    // App related fields
    private ConnectionManager connectionManager = app.getConnectionManager();
    /**
     * These manager references are read from app when the activity object is constructed and are
     * not reassigned afterwards. onDestroy unregisters this activity from connectionManager and
     * ownAvatarManager through these same fields.
     */
    private OwnAvatarManager ownAvatarManager = app.getOwnAvatarManager();
    private OwnPresenceManager ownPresenceManager = app.getOwnPresenceManager();

    // Drawer related fields
    private DrawerLayout drawerLayout;
    private LeftDrawerAdapter leftDrawerAdapter;
    private ListView leftDrawerListView;
    /**
     * Created in onCreate after the drawer views. onPostCreate, onOptionsItemSelected,
     * enableDrawer and disableDrawer all call into it, so it must be set before any of them runs.
     */
    private ActionBarDrawerToggle drawerToggle;
    private View drawer;
    private View leftDrawerSignOutView;

    // Menu Bar
    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * The header, status, badge, title and count views are looked up only in the tablet branch of
     * onCreate. setHeaderIcon, setHeaderBadge, setHeaderTitle and setHeaderCount, and the header
     * visibility code in onPrepareOptionsMenu, therefore assume the tablet layout.
     */
    private RelativeLayout header;
    private TextView header_title;
    private TextView header_count;
    private TextView status_text;
    private ImageView header_badge;
    /**
     * Assigned only on tablets. Its click listener toggles the left panel, and
     * onPrepareOptionsMenu keeps its icon and content description in step with that panel.
     */
    private ImageButton fullScreenButton;
    private TextView ownPresenceTextView;
    private TextView ownLocationTextView;
    private TextView ownMessageTextView;
    private TextView ownNameTextView;
    private ImageView ownAvatarImageView;

    // Request mode
    private ChooserMode mode = new ChooserMode();

    // Tabs
    private TabsAdapter tabsAdapter;

    /**
     * firstTagName records the tag of the first tab initTabs actually created. defaultTagName is
     * the tab to open: it comes from configuration and is replaced by firstTagName when the
     * configured tab cannot be shown.
     */
    private String firstTagName;
    private String defaultTagName;
    /**
     * False while initTabs is adding tabs. TabSwitchListener reads it so that a rooms tab selected
     * during that window does not get onTabSelected, unless rooms is the default tab.
     */
    private boolean areTabsInitialized;

    // Variables to specify the language the app is using currently
    private String usedLanguage;

    // Layout for current calls
    LinearLayout current_calls_layout;
    /**
     * current_calls_layout wraps the current_calls list. The MESSAGE_TYPE_UPDATE_CALLS branch of
     * handler fills this list through currentCallsAdapter, which it creates on the first non-empty
     * call list and reuses after that.
     */
    ListView current_calls;
    CurrentCallsAdapter currentCallsAdapter;

    // Connectivity bar
    private RelativeLayout connectivity_bar;
    private TextView connectivity_label;

    // XMPP disconnect dialog
    private ProgressDialog xmppDisconnectDialog;

    // XMPP connect dialog
    private ProgressDialog xmppConnectDialog;

    private Handler focusHandler = new Handler();

    // Listener consulted first when back is pressed
    private OnBackPressedListener backPressedListener;

    // Receives notifications from the application notification manager
    private ApplicationNotificationManager.MessageNotifiable messageNotifiable;


    private Runnable focusRunnable = new Runnable() {
        @Override
        public void run() {
            View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                Log.e("CURRENT FOCUS", currentFocus.toString());
            }
            focusHandler.postDelayed(focusRunnable, 1000);
        }
    };

    /**
     * Builds the screen in a fixed order: the login guard, the restart on saved state, listener
     * registration, the layout, toolbar and drawer, then tabs, badges and notification hooks.
     * Last, the launching intent is replayed through onNewIntent. setContentView must come before
     * any findViewById, and initTabs needs tabLayout, viewPager and the drawer, so these steps
     * cannot be reordered freely.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate()#started this=" + toString());
        super.onCreate(savedInstanceState);

        // Without a login or a configuration nothing below can be built. The launcher activity
        // takes over, and this instance finishes before any listener is registered or view looked
        // up.
        if (!app.isLoggedIn() || !app.hasUCConfiguration()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
            return;
        }

        // Saved state means the activity is being recreated. Instead of restoring fragments and
        // panels, this instance finishes and a new single-top MainActivity is started from the
        // application context, so the rest of onCreate runs only on a fresh start.
        if (savedInstanceState != null) {
            // Restart with a fresh instance instead of restoring state
            finish();
            startActivity(IntentUtils.createSingleTopActivityIntent(ClientCommonApplication.getInstance(),
                    MainActivity.class));
            return;
        }

        // RGBX_8888 requests a 32-bit window format without alpha, set before the content view
        // exists.
        getWindow().setFormat(PixelFormat.RGBX_8888);

        // Registered early so that connectivity and chat management events reach this activity
        // from the start. onDestroy removes both registrations.
        connectionManager.addConnectionEventListener(this);
        app.getXmppManager().setChatManagementListener(this);

        // Loads the smiley map on a background thread so the UI thread does not wait for it.
        new InitThread().start();

        // Dialogs queued in DialogActivity are shown by starting it as a new-task, single-top
        // activity on top of this screen.
        if (DialogActivity.hasDialogs()) {
            Log.d(TAG, "MainActivity:start dialog activity");
            Intent dailogIntent = new Intent(this, DialogActivity.class);
            dailogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(dailogIntent);
        }

        setContentView(R.layout.main);

        // The last argument is true on phones, the opposite of isTablet. The right panel's
        // resource id also serves as the fragment container id.
        panelController = new PanelController(getSupportFragmentManager(), R.id.right_panel,
                findViewById(R.id.left_panel), findViewById(R.id.right_panel),
                !ClientCommonApplication.getInstance().isTablet());

        // Tablets show the right panel at once, with the welcome fragment in it. Phones hide the
        // right panel and its separator.
        if (app.isTablet()) {
            findViewById(R.id.right_panel).setVisibility(View.VISIBLE);
            panelController.showFragment("WELCOME_FRAGMENT_TAG");
        } else {
            findViewById(R.id.right_separator).setVisibility(View.GONE);
            findViewById(R.id.right_panel).setVisibility(View.GONE);
        }

        MockMSRPChatManager.getInstance().addChatModificationListener(this);

        connectivity_bar = (RelativeLayout) findViewById(R.id.connectivity_bar);
        connectivity_label = (TextView) findViewById(R.id.connectivity_label);

        current_calls_layout = (LinearLayout) findViewById(R.id.current_calls_layout);
        current_calls = (ListView) findViewById(R.id.current_calls);

        // Stays null on phones, because only the tablet branch inflates the custom toolbar view
        // that later receives focus ordering.
        View customView = null;
        if (app.isTablet()) {
            findViewById(R.id.main_tool_bar).setVisibility(View.GONE);
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            toolbar = (Toolbar) findViewById(R.id.main_tablet_tool_bar);
            toolbar.setVisibility(View.VISIBLE);

            // On tablets the tab strip, full-screen button and header live inside a custom view
            // added to the tablet toolbar. The phone toolbar and tab layout are hidden.
            customView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.tablet_action_bar_custom_view, null);
            Toolbar.LayoutParams layoutParams = new Toolbar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            toolbar.addView(customView, layoutParams);

            tabLayout = (TabLayout) customView.findViewById(R.id.tab_layout);

            fullScreenButton = (ImageButton) customView.findViewById(R.id.full_screen_button);
            // The description is set from the left panel state at start: with the panel visible,
            // full-screen is off.
            if (findViewById(R.id.left_panel).getVisibility() == View.VISIBLE) {
                fullScreenButton.setContentDescription(
                        getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
            } else {
                fullScreenButton.setContentDescription(
                        getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
            }
            fullScreenButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View leftPanel = findViewById(R.id.left_panel);
                    // Hiding the left panel also hides the separator and flips the icon and
                    // description. The else branch restores all three, so after each click the
                    // icon and description describe the new panel state.
                    if (leftPanel.getVisibility() == View.VISIBLE) {
                        leftPanel.setVisibility(View.GONE);
                        findViewById(R.id.right_separator).setVisibility(View.GONE);
                        fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
                                + "\n" + getString(R.string.accessibility_on));
                    } else {
                        leftPanel.setVisibility(View.VISIBLE);
                        findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                        fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                        fullScreenButton.setContentDescription(getString(R.string.accessibility_fullscreen)
                                + "\n" + getString(R.string.accessibility_off));
                    }
                }
            });
            // A long press shows a positioned toast with the button's title, the same tooltip
            // scheme the tabs use through showTabTitleToast.
            fullScreenButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    showTabTitleToast(v, getString(R.string.accessibility_fullscreen));
                    return true;
                }
            });

            header = (RelativeLayout) customView.findViewById(R.id.header);
            status_text = (TextView) header.findViewById(R.id.status_text);
            header_badge = (ImageView) header.findViewById(R.id.header_badge);
            header_title = (TextView) header.findViewById(R.id.header_title);
            header_count = (TextView) header.findViewById(R.id.header_count);
        } else {
            // Phones use fixed tab mode with fill gravity, so every tab gets an equal share of the
            // strip width.
            toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
            tabLayout = (TabLayout) findViewById(R.id.tab_layout);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        }

        // The toolbar becomes the support action bar, with the title hidden and home-as-up
        // enabled. updatePresenceIcon later replaces the home icon through setNavigationIcon.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Left drawer
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.left_drawer);

        // Closes the drawer right after starting signOut. signOut continues on a worker thread and
        // shows its confirmation dialog later.
        findViewById(R.id.left_drawer_sigout_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signOut();
                drawerLayout.closeDrawer(drawer);
            }
        });

        // The sign-out row is styled here rather than by the drawer adapter. Because it sits
        // outside leftDrawerAdapter, onLanguageChanged resets its title text separately.
        leftDrawerSignOutView = findViewById(R.id.left_drawer_sigout_view);
        leftDrawerSignOutView.setBackgroundResource(R.drawable.drawer_signout_background);
        ((ImageView) leftDrawerSignOutView.findViewById(R.id.icon)).setImageResource(R.drawable.sidebar_sign_out);
        TextView signOutTextView = (TextView) leftDrawerSignOutView.findViewById(R.id.title);
        signOutTextView.setTextColor(ContextCompat.getColorStateList(this, R.drawable.drawer_signout_text_color));
        signOutTextView.setText(R.string.signout);

        // Own presence header of the drawer
        View ownPresenceLayout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.own_presence_row, null);
        // The own presence row is inflated on its own and becomes the drawer list header.
        // updatePresenceIcon and onAvatarChanged fill its views.
        ownAvatarImageView = (ImageView) ownPresenceLayout.findViewById(R.id.avatar);
        ownNameTextView = (TextView) ownPresenceLayout.findViewById(R.id.name_view);
        ownPresenceTextView = (TextView) ownPresenceLayout.findViewById(R.id.status_text);
        ownLocationTextView = (TextView) ownPresenceLayout.findViewById(R.id.location_text);
        ownLocationTextView.setCompoundDrawablesWithIntrinsicBounds(
                ResUtils.generateReusableTintedDrawable(R.drawable.profile_location, R.color.SecondaryText),
                null, null, null);
        ownMessageTextView = (TextView) ownPresenceLayout.findViewById(R.id.own_message);
        ownPresenceLayout.findViewById(R.id.buddy_triangle).setVisibility(View.INVISIBLE);

        // Without XMPP there is no presence, location or message to show, so those views are
        // hidden and the row gets no click handler. The name and avatar still appear.
        if (!app.isXmppEnabled()) {
            ownPresenceTextView.setVisibility(View.GONE);
            ownLocationTextView.setVisibility(View.GONE);
            ownMessageTextView.setVisibility(View.GONE);
        } else {
            ownPresenceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePresenceButton();
                    drawerLayout.closeDrawer(drawer);
                }
            });
            // Fills the navigation icon and drawer header once. Later updates come from
            // onPrepareOptionsMenu, reached through supportInvalidateOptionsMenu.
            updatePresenceIcon(true);
        }

        // Avatar changes reach onAvatarChanged. onDestroy removes this listener again.
        ownAvatarManager.addOwnAvatarChangedListener(this);

        // headerLayout wraps the presence row and a 4-unit separator in one vertical list header.
        // The drawer toggle below captures it so accessibility focus can be sent to it.
        final LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        headerLayout.setOrientation(LinearLayout.VERTICAL);
        headerLayout.addView(ownPresenceLayout);

        View separator = new View(this);
        separator.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, new DrawableGenerator(this).toPx(4)));
        separator.setBackgroundColor(ContextCompat.getColor(this, R.color.PrimaryButton));
        headerLayout.addView(separator);

        leftDrawerListView = (ListView) findViewById(R.id.left_drawer_list_view);
        // headerLayout has no parent yet, so getRootView returns headerLayout itself. The third
        // argument makes the header selectable only with a chat licence, which matches the licence
        // check on position 0 in DrawerItemClickListener.
        leftDrawerListView.addHeaderView(headerLayout.getRootView(), null,
                LicenseManager.getInstance().isChatLicensed());
        // Lets focusable views inside list rows, such as the header, take focus for keyboard and
        // accessibility navigation.
        leftDrawerListView.setItemsCanFocus(true);
        leftDrawerListView.setHeaderDividersEnabled(true);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // The adapter holds integer item ids from generateLeftDrawerContent, and
        // DrawerItemClickListener maps clicked ids to actions. Both must use the same numbers.
        leftDrawerAdapter = new LeftDrawerAdapter(this, generateLeftDrawerContent());
        leftDrawerListView.setOnItemClickListener(new DrawerItemClickListener());
        leftDrawerListView.setAdapter(leftDrawerAdapter);

        // Besides driving the hamburger state, the toggle invalidates the options menu on both
        // open and close. onPrepareOptionsMenu then reapplies the drawer lock mode and the
        // presence icon.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
                // Hides the soft keyboard when the drawer opens so it does not stay over the
                // drawer.
                ContextUtils.hideSoftInput(MainActivity.this, drawerLayout);

                // Move accessibility focus to the drawer header once the drawer has settled
                new Thread() {
                    @Override
                    public void run() {
                        // After a 300 ms pause on a separate thread, a view-focused accessibility
                        // event is sent to the header from the UI thread, so screen readers start
                        // at the own presence row. An interrupt only cuts the wait short.
                        try {
                            sleep(300);
                        } catch (InterruptedException e) {
                            //nothing to do
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                headerLayout.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                            }
                        });
                    }
                }.start();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);

        // Focus moving left from the tab area goes to the home button. On tablets the whole custom
        // view is wired, and focus moving right goes to the tablet toolbar.
        if (app.isTablet() && customView != null) {
            customView.setNextFocusLeftId(android.R.id.home);
            customView.setNextFocusRightId(R.id.main_tablet_tool_bar);
        } else {
            tabLayout.setNextFocusLeftId(android.R.id.home);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setBackgroundResource(R.color.white);
        // With an offscreen limit of 4, the pager keeps up to four pages on each side created.
        // With five tabs or fewer, no tab page is destroyed when the user moves between them.
        viewPager.setOffscreenPageLimit(4);

        // Tabs are built only after viewPager, tabLayout and drawerLayout exist, because initTabs
        // and its listeners use all three.
        initTabs();

        app.getOwnPresenceManager().addOwnPresenceChangedListener(this);

        // Remembered so that onResume can tell when the language preference changed while another
        // screen was on top, and call onLanguageChanged once.
        usedLanguage = UCSharedPreference.getLanguage();

        // Tablets are held in landscape, either side by sensor; phones are held in portrait.
        if (app.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Ask the user to keep Wi-Fi on during sleep
        boolean isPolicyDialogShown = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, false);
        // The Wi-Fi sleep policy prompt needs both the build flag and a stored flag that is still
        // false.
        if (UCBuildTimeProperties.SHOULD_SHOW_WIFI_POLICY_DIALOG && !isPolicyDialogShown) {
            try {
                // Any policy other than WIFI_SLEEP_POLICY_NEVER triggers the dialog. A device
                // without the setting, reported as SettingNotFoundException, triggers it too.
                if (Settings.System.WIFI_SLEEP_POLICY_NEVER != Settings.System.getInt(getContentResolver(),
                        Settings.System.WIFI_SLEEP_POLICY)) {
                    showSleepPolicyDialog();
                }
            } catch (Settings.SettingNotFoundException e) {
                showSleepPolicyDialog();
            }
        }

        // Initial tab badges
        int vmCount = app.getVMCount();
        // Seeds the tab badges from counts already known before messageNotifiable is registered.
        // The VM count travels in msg.obj, but notificationHandler reads app.getVMCount again
        // anyway.
        if (vmCount > 0) {
            Message msg = new Message();
            msg.what = VOICEMAIL_ARRIVED;
            msg.obj = vmCount;
            notificationHandler.sendMessage(msg);
        }

        if (app.getNewMissedCallsCount() > 0) {
            notificationHandler.sendEmptyMessage(MISSED_CALL);
        }

        if (MockMSRPChatManager.getInstance().getNotificationUrisSize() > 0) {
            notificationHandler.sendEmptyMessage(MESSAGE_ARRIVED);
        }

        /*
         * Called by ApplicationNotificationManager.
         */
        messageNotifiable = new ApplicationNotificationManager.MessageNotifiable() {

            @Override
            public void onMessageArrived() {
                Log.d(TAG, "onMessageArrived()");
                notificationHandler.sendEmptyMessage(MainActivity.MESSAGE_ARRIVED);
            }

            @Override
            public void onTabletMessageArrived(ChatBean chatBean) {
                // When a message is received in a chat screen, we must make sure that no unread
                // message count will be added onto tabs if this chat screen is visible to the user

                // Get current communication fragment
                CommunicationFragment communicationFragment = getCommunicationFragment();
                // Without a communication fragment or a chat bean, the tablet arrival is dropped:
                // no URI is stored and the badge does not change.
                if (communicationFragment == null || chatBean == null) {
                    // No communication fragment or no chat bean. Skip the message
                    return;
                }
                // Check if chat screen is visible
                if (communicationFragment.isVisible() && communicationFragment.isChatFragmentVisible()) {
                    // If the chat is open and visible, the count is updated inside the fragment.
                    // Otherwise the session id is stored as a notification URI and the chat tab
                    // badge is recounted, so a message read on screen does not raise the badge.
                    communicationFragment.updateChatMessageCount();
                } else {
                    MockMSRPChatManager.getInstance().addNotificationUri(chatBean.getSessionId());
                    notificationHandler.sendEmptyMessage(MainActivity.MESSAGE_ARRIVED);
                }
            }

            @Override
            public void onMessageRead() {
                Log.d(TAG, "onMessageRead()");
                notificationHandler.sendEmptyMessage(MainActivity.MESSAGE_READ);
            }

            @Override
            public void onVoicemailArrived(int count) {
                Log.d(TAG, "onVoicemailArrived()");
                Message msg = new Message();
                msg.what = VOICEMAIL_ARRIVED;
                msg.obj = count;
                notificationHandler.sendMessage(msg);
            }

            @Override
            public void onVoicemailRead() {
                Log.d(TAG, "onVoicemailRead()");
                notificationHandler.sendEmptyMessage(VOICEMAIL_READ);
            }

            @Override
            public void onMissedCall() {
                Log.d(TAG, "onMissedCall()");
                notificationHandler.sendEmptyMessage(MISSED_CALL);
            }

            @Override
            public void onMissedCallRead() {
                Log.d(TAG, "onMissedCallRead()");
                notificationHandler.sendEmptyMessage(MISSED_CALL_READ);
            }
        };
        // Registered last, after the initial badge seeding. onDestroy removes the same object.
        app.getAppNotificationManager().addMessageNotifiable(messageNotifiable);

        // Replays the launching intent through the same path later intents take. A message, call,
        // voicemail or missed-call action that started the activity is therefore handled once the
        // screen is built.
        onNewIntent(getIntent());
    }

    /**
     * Holds a single listener. Registering replaces any earlier one, and onBackPressed asks it
     * first.
     */
    public void registerBackPressedListener(OnBackPressedListener listener) {
        backPressedListener = listener;
    }

    public void unregisterBackPressedListener() {
        backPressedListener = null;
    }

    /**
     * When the XSI call manager reports existing calls, updateXsiCalls queues
     * MESSAGE_TYPE_UPDATE_XSI_CALLS on handler. onPostResume installs this listener and onPause
     * removes it.
     */
    private TriggerXsiCallControlUiListener triggerXsiUiListener = new TriggerXsiCallControlUiListener() {

        @Override
        public void onExistingXsiCalls() {
            updateXsiCalls();
        }
    };

    /**
     * Initializes the tabs.
     */
    private void initTabs() {
        // Rebuilds every tab from scratch. The old adapter's listeners are removed and its
        // fragments cleared, a new TabsAdapter is created, and tabs are added in the configured
        // order. In chooser mode the chat and rooms tabs are left out, which is why entering or
        // leaving chooser mode calls this method again.
        areTabsInitialized = false;
        UCConfiguration ucConfiguration = app.getUCConfiguration();

        // remove all tabs
        tabLayout.removeAllTabs();

        // clear posts its work to the UI thread with the old adapter as its argument. The
        // replacement on the next statement therefore does not change which fragments get cleared.
        if (tabsAdapter != null) {
            tabsAdapter.removeListener();
            clear(tabsAdapter);
        }

        tabsAdapter = new TabsAdapter(this, tabLayout, viewPager);

        // The configured login tab. A handle*Tab method may swap it for firstTagName when its tab
        // cannot be shown.
        defaultTagName = ucConfiguration.getTabSelectedOnLogin();
        firstTagName = null;

        // With an ordered list, tabs appear in its order and unknown names are ignored. Without
        // one, the fixed order contacts, call, chat, history, rooms is used.
        ArrayList<OrderedTab> tabsList = ucConfiguration.getOrderedTabsList();
        if (tabsList != null) {
            for (OrderedTab tab : tabsList) {
                if ("contacts".equals(tab.getName())) {
                    handleContactsTab();
                } else if ("call".equals(tab.getName())) {
                    handleDialpadTab();
                } else if ("im".equals(tab.getName()) && !mode.isModeChooser()) {
                    handleChatTab();
                } else if ("history".equals(tab.getName())) {
                    handleCallLogsTab();
                } else if ("rooms".equals(tab.getName()) && !mode.isModeChooser()) {
                    handleMyRoomTab();
                }
            }
        } else {
            handleContactsTab();
            handleDialpadTab();
            if (!mode.isModeChooser()) {
                handleChatTab();
            }
            handleCallLogsTab();
            if (!mode.isModeChooser()) {
                handleMyRoomTab();
            }
        }

        // Set before setInitialTab and setListeners, which both run on the complete set of tabs.
        areTabsInitialized = true;

        // Example: ordered tabs im, contacts, call, with XMPP disabled and im configured as
        // default. handleChatTab copies the still-null firstTagName into defaultTagName, contacts
        // then sets firstTagName, and this check turns the empty default into contacts.
        if (TextUtils.isEmpty(defaultTagName)) {
            defaultTagName = firstTagName;
        }

        tabsAdapter.setInitialTab(defaultTagName);
        tabsAdapter.setListeners();
    }

    /**
     * Shows the Wi-Fi sleep policy prompt and marks it as shown straight away. Skipping the dialog
     * or leaving the app still counts as shown.
     */
    private void showSleepPolicyDialog() {
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(getString(R.string.wifi_sleep_policy));
        builder.setMessage(getString(R.string.wifi_sleep_policy_body_message));
        // Tries the Wi-Fi IP settings screen first and falls back to the general Wi-Fi settings.
        // If neither exists nothing opens, and the dialog is dismissed in every case.
        builder.setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_IP_SETTINGS));
                } catch (ActivityNotFoundException a) {
                    try {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    } catch (ActivityNotFoundException ex) {
                        //nothing to do
                    }
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });

        ThemedAlertDialog dialog = builder.build();
        dialog.show();

        // commit writes synchronously, so the flag is stored before onCreate continues.
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        preferenceEditor.putBoolean(IS_WIFI_POLICY_DIALOG_SHOWN, true);
        preferenceEditor.commit();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is created only when onCreate gets past its early returns. The login check
        // here matches the first of those returns.
        if (app.isLoggedIn()) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each handle*Tab method creates its tab and claims firstTagName only if no earlier tab did,
     * so firstTagName follows the creation order in initTabs.
     */
    private void handleContactsTab() {
        createTab("contacts", R.string.tabname_contact, R.string.accessibility_contact_tab_label, R.id.id_tab_contact,
                ContextCompat.getDrawable(this, R.drawable.tab_contacts), ContactTabFragment.class);
        if (firstTagName == null) {
            firstTagName = "contacts";
        }
    }

    private void handleDialpadTab() {
        createTab("call", R.string.tabname_call, R.string.accessibility_call_tab_label, R.id.id_tab_call,
                ContextCompat.getDrawable(this, R.drawable.tab_dialpad), DialpadTabFragment.class);
        if (firstTagName == null) {
            firstTagName = "call";
        }
    }

    private void handleChatTab() {
        if (app.isXmppEnabled()) {
            createTab("im", R.string.tabname_chat, R.string.accessibility_chat_tab_label, R.id.id_tab_chat,
                    ContextCompat.getDrawable(this, R.drawable.tab_chat), ChatTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "im";
            }
        } else {
            // With XMPP off no chat tab exists. If chat was the default, the default falls back to
            // the first tab created so far, which may still be null; initTabs replaces an empty
            // default after the loop.
            if ("im".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }

    private void handleCallLogsTab() {
        boolean hasBasicCallLogsLicence = LicenseManager.getInstance().isBasicCallogsLicensed();
        boolean hasEnhancedCallLogsLicence = LicenseManager.getInstance().isEnhancedCallogsLicensed();

        if (hasEnhancedCallLogsLicence) {
            Log.d(TAG, "[call-logs] Enhanced call logs will be used.");
        } else if (hasBasicCallLogsLicence) {
            Log.d(TAG, "[call-logs] Basic call logs will be used.");
        } else {
            Log.d(TAG, "[call-logs] No call logs.");
        }

        // Either the basic or the enhanced licence is enough to create the history tab. Which one
        // is present only changes the log line above.
        if (hasBasicCallLogsLicence || hasEnhancedCallLogsLicence) {
            createTab("history", R.string.tabname_history, R.string.accessibility_history_tab_label, R.id.id_tab_history,
                    ContextCompat.getDrawable(this, R.drawable.tab_calllog), CallLogTabFragment.class);
            if (firstTagName == null) {
                firstTagName = "history";
            }
        } else {
            if ("history".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }

    private void handleMyRoomTab() {
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        // Rooms need my room or project rooms enabled and, through getRoomsTitleId, XMPP enabled.
        // A zero title id means no tab is created.
        if (ucConfiguration.isMyRoomEnabled() || ucConfiguration.areProjectRoomsEnabled()) {
            int titleId = getRoomsTitleId();

            if (titleId != 0) {
                createTab("rooms", titleId, R.string.accessibility_my_room_tab_label, R.id.id_tab_myroom,
                        ContextCompat.getDrawable(this, R.drawable.tab_rooms), RoomsTabFragment.class);
                if (firstTagName == null) {
                    firstTagName = "rooms";
                }
            }
        } else {
            if ("rooms".equals(defaultTagName)) {
                defaultTagName = firstTagName;
            }
        }
    }

    /**
     * Project rooms take precedence for the title: with both features enabled, the tab is titled
     * search_chat_rooms. Without XMPP the method returns 0.
     */
    private int getRoomsTitleId() {
        UCConfiguration ucConfiguration = app.getUCConfiguration();
        if (app.isXmppEnabled()) {
            if (ucConfiguration.areProjectRoomsEnabled()) {
                return R.string.search_chat_rooms;
            } else if (ucConfiguration.isMyRoomEnabled()) {
                return R.string.my_room;
            }
        }

        return 0;
    }

    /**
     * The tag string links the TabsAdapter entry to the TabLayout.Tab, and every lookup by tag,
     * such as getTabByTag and getItemByTag, depends on it. The custom view's own tag holds the
     * display title instead.
     */
    private void createTab(final String tag, final int tabNameResId,
                           final int contentNameResId, int tabId,
                           Drawable drawable, Class<?> fragment) {
        tabsAdapter.addTab(tag, drawable, fragment);

        RelativeLayout tabContent = (RelativeLayout) ((LayoutInflater) this.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tabcontent, null);
        tabContent.setId(tabId);
        tabContent.setTag(getString(tabNameResId));
        tabContent.setContentDescription(getString(contentNameResId));
        ImageView icon = (ImageView) tabContent.findViewById(R.id.tab_icon);
        icon.setImageDrawable(drawable);

        tabContent.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // setOnTabSelectedListener replaces the previous listener. The listener set by the last
        // createTab call therefore handles all tabs.
        tabLayout.setOnTabSelectedListener(new TabSwitchListener<>());

        final TabLayout.Tab tab = tabLayout.newTab().setTag(tag).setCustomView(tabContent);
        tab.getCustomView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                showTabTitleToast(v, getString(contentNameResId));
                return true;
            }
        });

        // A click on an unselected tab selects it. TabLayout reports a click on the already
        // selected tab to onTabReselected, which does nothing here. For the rooms tab on a tablet,
        // this handler therefore calls the fragment's onTabSelected again.
        tab.getCustomView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!tab.isSelected()) {
                    tab.select();
                } else {
                    if (app.isTablet() && tab.getTag().equals("rooms")) {
                        TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
                        if (adapter != null) {
                            adapter.onTabSelected();
                        }
                    }
                }
            }

        });


        tabLayout.addTab(tab);
    }

    /**
     * Estimated toast height in dp. showTabTitleToast multiplies it by the display density, so at
     * density 2.0 it becomes 96 px.
     */
    private static final int ESTIMATED_TOAST_HEIGHT_DIPS = 48;

    /**
     * Shows a toast for a given view with following characteristics:
     * <ul>
     * <li>The toast is displayed above the view
     * <li>horizontally centered
     * <li>If there is no room above the view, show it under the view
     * <li>The toast disappears by itself
     * </ul>
     *
     * @param view        A view.
     * @param tooltipText The text to show.
     * @return true if the toast is displayed, false means no toast is displayed.
     */
    public static boolean showTabTitleToast(View view, CharSequence tooltipText) {
        if (TextUtils.isEmpty(tooltipText)) {
            return false;
        }

        int[] screenPos = new int[2]; // origin is device display
        Rect displayFrame = new Rect(); // includes decorations (e.g. status bar)
        view.getLocationOnScreen(screenPos);
        view.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = view.getContext();
        final int width = view.getWidth();
        final int height = view.getHeight();
        // Example: a view at screen position (100, 50), 80 px wide and 40 px high, on a 1080 px
        // wide display with density 2. centerX is 140 and the estimated toast height is 96.
        // Because 50 < 96 the toast goes below, with an x offset of 140 − 540 = −400 from the
        // centred gravity and a y offset of 50 − displayFrame.top + 40.
        final int centerX = screenPos[0] + width / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        final int estimatedToastHeight = (int) (ESTIMATED_TOAST_HEIGHT_DIPS
                * context.getResources().getDisplayMetrics().density);

        Toast cheatSheet = Toast.makeText(context, tooltipText, Toast.LENGTH_SHORT);
        // Below is chosen only when the view's top edge lies within one estimated toast height of
        // the top of the screen.
        boolean showBelow = screenPos[1] < estimatedToastHeight;
        if (showBelow) {
            // Show below
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    centerX - screenWidth / 2, screenPos[1] - displayFrame.top + height);
        } else {
            // Show above
            // Offsets are after decorations (e.g. status bar) are factored in
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,
                    centerX - screenWidth / 2, screenPos[1] - displayFrame.top - estimatedToastHeight);
        }
        cheatSheet.show();
        return true;
    }

    /**
     * Intents are handled only while logged in, and actions not listed here are ignored. onCreate
     * also calls this method for the launching intent.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (app.isLoggedIn()) {

            // Get action
            String action = intent.getAction();

            // Handle intent
            if (ACTION_XMPP_MESSAGE.equals(action)) {
                Log.d(TAG, "onNewIntent#ACTION_MESSAGE");

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String jid = bundle.getString("com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI");
                    // On tablets, starting the chat goes through handler with a 100 ms delay;
                    // storeMessage returns true for this message type. Phones open the chat
                    // immediately.
                    if (app.isTablet()) {
                        Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
                        msg.obj = jid;
                        handler.sendMessageDelayed(msg, 100);
                    } else {
                        initiateChat(jid);
                    }
                }
            } else if (ACTION_NATIVE_CALL_PRIVILEGED.equals(action)) {
                // The number comes from an extra and is dialled with the outgoing call option from
                // CallSettings.
                String number = intent.getStringExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI");
                CallHelper callHelper = new CallHelper(this);
                callHelper.makeUrlSchemeCall(number, CallSettings.getInstance().getOutgoingCallOption());
            } else if (ACTION_VOICEMAIL.equals(action)) {
                CallHelper callHelper = new CallHelper(this);
                callHelper.makeVoicemailCall();
            } else if (ACTION_MISSED_CALLS.equals(action)) {
                switchToCallLogTab();
                app.getAppNotificationManager().cancelMissedCallsNotification();
            } else if ("view_pending_list".equals(action) || "ACTION_ACCEPT_PENDING_GUEST".equals(action)) {
                switchToMyRoomTab();
                new Thread() {
                    @Override
                    public void run() {
                        while (panelController.popFragment()) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                //nothing to do
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Shows a progress dialog, then a worker thread checks whether the anywhere location, mobility
     * and remote office entries for the own number are inactive. handleLogOut is called at the end
     * with whatever was found, whether or not the checks succeeded.
     */
    public void signOut() {

        ProgressActivity.showProgressDialog(this);

        new Thread() {
            @Override
            public void run() {
                boolean hasDisabledBWA = false, hasDisabledBWM = false, hasDisabledRO = false;
                BroadWorksAnywhereLocData anywhereLocation = null;
                BroadWorksMobilityData mobilityData = null;
                BroadWorksMobileIdentity mobileIdentity = null;
                CallForwardData roDataSet = null;

                // By Java precedence this reads: push notifications enabled, or VoIP mode both
                // enabled and active. In any other case no check is made and handleLogOut gets all
                // flags false.
                if (app.getUCConfiguration().arePushNotificationsEnabled()
                        || app.getUCConfiguration().isVoipModeEnabled() && UCSharedPreference.isVoipModeActive()) {
                    String ownNumber = CallSettings.getInstance().getOwnPhoneNumber();

                    // An empty own number also skips every check.
                    if (!TextUtils.isEmpty(ownNumber)) {
                        // Connectivity is tested again before each request, so losing the network
                        // partway skips the remaining requests. A failed request is logged and
                        // leaves its flag false.
                        if (app.getConnectionManager().hasNetworkConnectivity()) {
                            try {
                                anywhereLocation = BWLocationUtils.getDuplicateBWALocation(ownNumber);
                                if (anywhereLocation != null && !anywhereLocation.isActive()) {
                                    hasDisabledBWA = true;
                                }
                            } catch (XsiException e) {
                                Log.e(TAG, "", e);
                            }
                        }

                        if (app.getConnectionManager().hasNetworkConnectivity()) {
                            try {
                                // The version test picks how mobility is read: through a mobile
                                // identity and its alerting flag, or through mobility data and its
                                // active flag. This block catches any Exception, while the other
                                // two catch only XsiException.
                                if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                    mobileIdentity = BWLocationUtils.getDuplicateMobileIdentity(ownNumber);
                                    if (mobileIdentity != null && !mobileIdentity.isEnableAlerting()) {
                                        hasDisabledBWM = true;
                                    }
                                } else {
                                    mobilityData = BWLocationUtils.getDuplicateBWMData(ownNumber);
                                    if (mobilityData != null && !mobilityData.isActive()) {
                                        hasDisabledBWM = true;
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, "", e);
                            }
                        }

                        if (app.getConnectionManager().hasNetworkConnectivity()) {
                            try {
                                roDataSet = BWLocationUtils.getDuplicateROLocation(ownNumber);
                                // Remote office counts as disabled only when it is inactive and
                                // still has a forward number that it could be re-enabled with.
                                if (roDataSet != null && !roDataSet.isActive() && !TextUtils.isEmpty(roDataSet.getForwardNumber())) {
                                    hasDisabledRO = true;
                                }
                            } catch (XsiException e) {
                                Log.e(TAG, "", e);
                            }
                        }
                    }
                }

                handleLogOut(hasDisabledBWA, hasDisabledBWM, hasDisabledRO,
                        anywhereLocation, mobilityData, mobileIdentity, roDataSet);
            }
        }.start();
    }

    /**
     * Runs on the UI thread. It hides the progress dialog, builds a message naming the disabled
     * services, and shows a sign-out dialog unless the activity is finishing.
     */
    private void handleLogOut(final boolean hasDisabledBWA, final boolean hasDisabledBWM, final boolean hasDisabledRO,
                              final BroadWorksAnywhereLocData anywhereLocation,
                              final BroadWorksMobilityData mobilityData,
                              final BroadWorksMobileIdentity mobileIdentity,
                              final CallForwardData dataSet) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressActivity.hideProgressDialog(MainActivity.this);

                StringBuilder exitconfirm = new StringBuilder();
                // The branches go from all three services, to pairs, to single services, so
                // exactly one message is built. For example, BWA and RO disabled with BWM active
                // takes the BWA-and-RO pair branch.
                if (hasDisabledBWA && hasDisabledBWM && hasDisabledRO) {
                    // If formatting with the service names throws, the unformatted template is
                    // used instead, so a message is still shown.
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_all,
                                getString(R.string.callsettings_broadworks_anywhere),
                                getString(R.string.mobility_enabled),
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_all));
                    }
                } else if (hasDisabledBWA && hasDisabledBWM) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both,
                                getString(R.string.callsettings_broadworks_anywhere),
                                getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both));
                    }
                } else if (hasDisabledBWA && hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both,
                                getString(R.string.callsettings_broadworks_anywhere),
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both));
                    }
                } else if (hasDisabledBWM && hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both,
                                getString(R.string.mobility_enabled),
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_both));
                    }
                } else if (hasDisabledBWA) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one,
                                getString(R.string.callsettings_broadworks_anywhere)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                } else if (hasDisabledBWM) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one,
                                getString(R.string.mobility_enabled)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                } else if (hasDisabledRO) {
                    try {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one,
                                getString(R.string.callsettings_remote_office)));
                    } catch (Exception e) {
                        exitconfirm.append(getString(R.string.push_notification_logout_enable_one));
                    }
                } else {
                    exitconfirm.append(getString(R.string.exitconfirm));
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(MainActivity.this);

                // Plain logout: dismiss the dialog and go to the login screen without touching any
                // service.
                android.content.DialogInterface.OnClickListener logoutListener = new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        disconnectFromServer();
                    }
                };

                // With nothing disabled the dialog is a simple OK or Cancel. Otherwise it offers
                // three choices: re-enable then log out, log out without re-enabling, or cancel.
                if (!hasDisabledBWA && !hasDisabledBWM && !hasDisabledRO) {
                    builder
                            .setPositiveButton(R.string.ok, logoutListener)
                            .setNegativeButton(R.string.cancel, null);
                } else {
                    DialogInterface.OnClickListener pushNotificationLogoutListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Re-enable the disabled services, then log out
                            final Thread thread = new Thread() {
                                @Override
                                public void run() {
                                    // On a worker thread, each disabled service is re-enabled
                                    // using the object whose non-null value set its flag. A failed
                                    // request is logged and the remaining ones still run before
                                    // disconnectFromServer.
                                    XsiRequestManager xsiManager = ClientCommonApplication.getInstance().getXsiRequestManager();

                                    if (hasDisabledBWA) {
                                        try {
                                            anywhereLocation.setActive(true);
                                            xsiManager.putBroadWorksAnywhereLocServicesRequest(anywhereLocation.getTelephoneNumber(), anywhereLocation);
                                        } catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }
                                    }

                                    if (hasDisabledBWM) {
                                        try {
                                            // The same version test as in signOut picks the
                                            // request, so it uses whichever of mobileIdentity and
                                            // mobilityData was read there.
                                            if (CallSettings.getInstance().isBroadWorksVersionAbove21()) {
                                                xsiManager.putMobilityAlerting(mobileIdentity.getIdentityUri(), true);
                                            } else {
                                                mobilityData.setActive(true);
                                                xsiManager.putBroadWorksMobilityServicesRequest(mobilityData, CallSettings.getInstance().isBroadWorksVersionAbove20());
                                            }
                                        } catch (Exception e) {
                                            Log.e(TAG, "", e);
                                        }
                                    }

                                    if (hasDisabledRO) {
                                        try {
                                            // Builds a new forward setting with active set to
                                            // true, copying the forward number, splash ring flag
                                            // and ring count from the stored one.
                                            CallForwardData enabledDataSet = new CallForwardData(true,
                                                    dataSet.getForwardNumber(), dataSet.isRingSplashEnabled(), dataSet.getNbRings());
                                            xsiManager.putCallForwardServicesRequest(Constants.CALLCONFIG_MSG_REMOTEOFFICE,
                                                    enabledDataSet);
                                        } catch (XsiException e) {
                                            Log.e(TAG, "Can't handle remote office data", e);
                                        }
                                    }

                                    // Logout follows all re-enable attempts, whether they
                                    // succeeded or not.
                                    disconnectFromServer();
                                }
                            };
                            thread.start();

                            // The dialog is dismissed at once while the thread continues in the
                            // background.
                            dialog.dismiss();
                        }
                    };

                    builder
                            .setPositiveButton(R.string.push_notification_enable_confirm, pushNotificationLogoutListener)
                            .setNegativeButton(R.string.push_notification_enable_deny, logoutListener)
                            .setNeutralButton(R.string.cancel, null);
                }

                builder
                        .setMessage(exitconfirm.toString())
                        .setTitle(R.string.signout);

                // Skips showing the dialog if the activity is already finishing, because its
                // window may be going away by the time the worker result arrives.
                if (!MainActivity.this.isFinishing()) {
                    builder.build().show();
                }
            }
        });
    }

    /**
     * Clears the tab fragments, starts the login activity with the logout action, and finishes
     * this activity. clear only posts its work to the UI thread.
     */
    private void disconnectFromServer() {
        Log.d(TAG, "[reconnect] disconnectFromServer");

        if (tabsAdapter != null) {
            clear(tabsAdapter);
        }

        Intent logoutIntent = IntentUtils.createSingleTopActivityIntent(this, LoginActivity.class);
        logoutIntent.setAction("com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT");
        startActivity(logoutIntent);
        finish();

        Log.d(TAG, "[reconnect] disconnectFromServer finish");
    }

    /**
     * The drawer toggle gets the item first, so home taps open the drawer. Otherwise the single
     * and group chat entries start their choosers, and every other item, including the WebRTC
     * entry after its activity starts, goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (!drawerToggle.onOptionsItemSelected(item)) {
            if (item.getItemId() == R.id.pre_webrtc) {
                Intent intent = new Intent(MainActivity.this, WebRtcSettingsActivity.class);
                startActivity(intent);
            }
            if (item.getItemId() == R.id.new_chat_single) {
                startNewSingleChat();
            } else if (item.getItemId() == R.id.new_chat_group) {
                startNewGroupChatChooser(null);
            } else {
                result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    /**
     * The chosen buddy comes back through onActivityResult with PICK_SINGLE_CHAT_PARTICIPANT and
     * is opened by startSingleChat.
     */
    @Override
    public void startNewSingleChat() {
        Intent intent = new Intent(this, SingleChatChooserActivity.class);
        startActivityForResult(intent, PICK_SINGLE_CHAT_PARTICIPANT);
    }

    /**
     * Handles about button.
     */
    private void handleAboutButton() {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    /**
     * Handles settings button.
     */
    private void handleSettingsButton() {
        Intent intent = new Intent(this, PreferencesActivity.class);
        startActivity(intent);
    }

    /**
     * The group editor receives the group id and the ids of the contacts already in it.
     */
    @Override
    public void onUpdateGroup(int groupId, ArrayList<Integer> contacts) {
        Intent intent = new Intent(this, ContactGroupActivity.class);
        intent.putExtra("GROUP_ID_EXTRA", groupId);
        intent.putExtra("IN_GROUP_BUDDIES", contacts);
        startActivity(intent);
    }

    @Override
    public void onCreateNewGroup() {
        startActivity(new Intent(this, ContactGroupActivity.class));
    }

    /**
     * A null bean asks for a new group chat, and a current bean adds participants to it.
     * onActivityResult tells the two apart by SESSION_ID_EXTRA.
     */
    @Override
    public void startNewGroupChatChooser(ChatBean currentChatBean) {
        Intent intent = GroupChatChooserActivity.newIntent(this, currentChatBean);
        startActivityForResult(intent, PICK_GROUP_CHAT_PARTICIPANTS);
    }

    /**
     * Handles presence button.
     */
    private void handlePresenceButton() {
        Intent presenceEditIntent = new Intent(this, PresenceEditActivity.class);
        startActivity(presenceEditIntent);
    }

    /**
     * Back goes through a fixed chain. The registered listener may consume it. If not, an open
     * drawer closes; else the right panel pops a fragment; else the app moves to the background
     * once the first tab is selected. After any of those steps, chooser mode is reset and calls
     * refreshed, then the menu is invalidated and the keyboard hidden.
     */
    @Override
    public void onBackPressed() {
        if (backPressedListener == null || !backPressedListener.onBackPressed()) {
            // Close drawer
            if (drawerLayout.isDrawerOpen(drawer)) {
                drawerLayout.closeDrawer(drawer);
            } else if (!panelController.popFragment()) {
                // Exit program (go to background)
                if (canGoToBackground()) {
                    // Let the contacts tab decide whether the task may go to background
                    Fragment contactTab = tabsAdapter.getItemByTag("contacts");
                    // When the contacts fragment is attached, it decides through canGoBackground
                    // whether the task moves back. Without it the task moves back directly.
                    if (contactTab != null && contactTab.isAdded()) {
                        if (((ContactTabFragment) contactTab).canGoBackground()) {
                            moveTaskToBack(true);
                        }
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }

            if (mode.isModeChooser()) {
                resetModeChooser();
                updateCurrentCalls();
            }

            // Invalidate
            supportInvalidateOptionsMenu();

            // Hide keyboard
            View view = getCurrentFocus();
            ContextUtils.hideSoftInput(MainActivity.this, view);
        }
    }

    /**
     * Leaving chooser mode rebuilds the tabs, so the chat and rooms tabs return.
     */
    private void resetModeChooser() {
        mode.resetModeChooser();
        initTabs();
    }

    /**
     * This check has a side effect. From any tab other than the first, it selects the first tab
     * and returns false. From tab 2, the first back press therefore jumps to tab 0, and only the
     * next press can move the task to the background.
     */
    public boolean canGoToBackground() {
        if (tabLayout.getSelectedTabPosition() > 0) {
            tabLayout.getTabAt(0).select();
            return false;
        } // else
        return true;
    }

    /**
     * Undoes the registrations made in onCreate and stops the overlay service. A failure inside
     * the superclass onDestroy is swallowed.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "[reconnect] onDestroy");
        MockMSRPChatManager.getInstance().removeChatModificationListener(this);
        stopService(new Intent(this, NativeCallOverlayService.class));
        dismissDialogs();
        app.getXmppManager().unregisterChatListener(XMPPChatManagerUIListener.getInstance(app));
        app.getXmppManager().removeChatManagementListener(this);
        app.getAppNotificationManager().removeMessageNotifiable(messageNotifiable);
        connectionManager.removeConnectionEventListener(this);
        ownAvatarManager.removeOwnAvatarChangedListener(this);

        try {
            super.onDestroy();
        } catch (Exception e) {
            //nothing to do
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The session may have ended while the activity was in the background, so onResume repeats
        // the login check and hands over to the launcher if needed.
        if (!app.isLoggedIn()) {
            Intent launcherIntent = IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class);
            startActivity(launcherIntent);
            finish();
        } else {
            refresh();

            // Check change of language of the app
            String currentAppLanguage = UCSharedPreference.getLanguage();
            // Picks up language changes made elsewhere, once per change, because usedLanguage is
            // updated before onLanguageChanged runs.
            if (!currentAppLanguage.equals(usedLanguage)) {
                usedLanguage = currentAppLanguage;
                onLanguageChanged();
            }

            // Refreshes the rooms tab icon and badge, which may have changed while another screen
            // was in front.
            updateRoomsTab();

            MockMSRPChatManager.getInstance().checkContactDisplaySettingsChanged();

            // Keep the soft keyboard hidden
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // Refresh network state
            connectionManager.forceUpdateNetworkState();

            // The pending URL scheme event is cleared before the call starts, so a later onResume
            // does not dial it a second time.
            UrlSchemeEvent pendingUrlSchemeEvent = app.getPendingUrlSchemeEvent();
            if (pendingUrlSchemeEvent != null) {
                app.setPendingUrlSchemeEvent(null);
                CallHelper callHelper = new CallHelper(this);
                callHelper.makeUrlSchemeCall(pendingUrlSchemeEvent.getNumber(), pendingUrlSchemeEvent.getCallOption());
            }

            // Fetch pending voicemails via XSI
            if (app.getUCConfiguration().arePushNotificationsEnabled() &&
                    app.getUCConfiguration().areMWIEnabled()) {
                // With push notifications and MWI both enabled, pending VM messages are fetched
                // over XSI on a worker thread and passed to the SIP call manager as a
                // VMPushNotification. A request failure is only logged.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Bundle vmMessagesBundle = ClientCommonApplication.getInstance()
                                    .getXsiRequestManager().getPendingVoiceMessagesRequest();

                            VMPushNotification pn = new VMPushNotification();
                            pn.extractInfo(vmMessagesBundle);

                            app.getSipCallManager().onMWI(pn);
                        } catch (XsiException e) {
                            Log.e(TAG, "Error while fetching VMs via XSI", e);
                        }
                    }
                }.start();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Show anywhere reminder alert dialog
        if (UCSharedPreference.shouldShowAnywhereReminder() &&
                app.getUCConfiguration().isBroadworksAnywhereMandatory()) {
            // Each reminder flag is cleared before its dialog starts, so the anywhere reminder and
            // the welcome dialog each appear once, on the first onStart where they are due.
            UCSharedPreference.setShowAnywhereReminder(false);
            createAnywhereRemindDialog();
        }

        if (UCSharedPreference.shouldShowWelcomeDialog() &&
                app.getUCConfiguration().isWelcomeDialogEnabled()) {
            UCSharedPreference.setShowWelcomeDialog(false);
            createWelcomeDialog();
        }
    }

    /**
     * Runs after onResume. handler is resumed before updateCurrentCalls posts to it. Then calls
     * and the connectivity bar are refreshed, and XSI call logic starts with triggerXsiUiListener
     * in place.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();

        // If logged in
        if (app.isLoggedIn()) {

            // Set handler to resume
            handler.resume();

            // Update current calls
            updateCurrentCalls();

            // Set and Show/Hide connectivity bar
            switchConnectivityBar();

            // A remembered emergency number with SIP connected opens the Wi-Fi dialog. Otherwise
            // the number is cleared.
            if (!TextUtils.isEmpty(app.getLastEmergencyNumber()) && app.isSipConnected()) {
                Intent dialogIntent = new Intent(MainActivity.this, DialogActivity.class);
                dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WIFI_DIALOG");
                dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
                startActivity(dialogIntent);
            } else {
                app.setLastEmergencyNumber(null);
            }

            app.getXsiCallManager().setTriggerUIListener(triggerXsiUiListener);
            app.getXsiCallManager().initXsiCallLogic();
        }
    }

    /**
     * XSI UI triggers and handler processing stop before the superclass pause, mirroring what
     * onPostResume starts.
     */
    @Override
    protected void onPause() {
        app.getXsiCallManager().removeTriggerUIListener();
        // Set handler to pause
        handler.pause();
        super.onPause();
    }

    /**
     * Only the session id is posted to handler. processMessage looks the chat up again and skips
     * the update if XMPP is no longer connected.
     */
    @Override
    public void onScreenSharingInfoReceived(ChatBean chatBean) {

        Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_USS);
        msg.obj = chatBean.getSessionId();
        handler.sendMessage(msg);
    }

    private void onUSSUpdated(String sessionId) {
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);
        Log.d(TAG, "[screen-sharing] onScreenSharingInfoReceived " + sessionId);
        // The screen sharing info is applied only when the communication fragment is the last
        // panel fragment and exists.
        if (panelController.isLast("COMMUNICATION_FRAGMENT_TAG")) {
            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.handleScreenSharingInfoReceived(chatBean);
            }
        }
    }

    /**
     * Create anywhere remind dialog
     */
    private void createAnywhereRemindDialog() {
        // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is needed.
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "ANYWHERE DIALOG");
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(dialogIntent);
    }

    /**
     * Create welcome dialog
     */
    private void createWelcomeDialog() {
        Intent dialogIntent = new Intent(app, DialogActivity.class);
        dialogIntent.putExtra("com.belrito.android.common.activity.EXTRA_DIALOG_TYPE", "WELCOME_DIALOG");
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        dialogIntent.setAction("com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG");
        app.startActivity(dialogIntent);
    }

    /**
     * Show XMPP Connect Dialog
     */
    private void showXmppConnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismisses any open connect or disconnect dialog before a new non-cancelable one
                // takes its place. handleConnectivityChange or onDestroy dismisses it later, and
                // runOnUiThread lets connection callbacks call this from any thread.
                dismissDialogs();
                xmppConnectDialog = new ProgressDialog(MainActivity.this);
                xmppConnectDialog.setCancelable(false);
                xmppConnectDialog.setMessage(getString(R.string.connecting));
                xmppConnectDialog.show();
            }
        });
    }

    /**
     * Show XMPP Disconnect Dialog
     */
    private void showXmppDisconnectDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDialogs();
                xmppDisconnectDialog = new ProgressDialog(MainActivity.this);
                xmppDisconnectDialog.setCancelable(false);
                xmppDisconnectDialog.setMessage(getString(R.string.disconnecting));
                xmppDisconnectDialog.show();
            }
        });
    }

    /**
     * A field is reset to null only when its dialog was showing. A dialog that was already
     * dismissed keeps its reference until the next show replaces it.
     */
    private void dismissDialogs() {
        if (xmppConnectDialog != null && xmppConnectDialog.isShowing()) {
            xmppConnectDialog.dismiss();
            xmppConnectDialog = null;
        }

        if (xmppDisconnectDialog != null && xmppDisconnectDialog.isShowing()) {
            xmppDisconnectDialog.dismiss();
            xmppDisconnectDialog = null;
        }
    }

    /**
     * Handle connectivity change
     */
    private void handleConnectivityChange() {
        // On the UI thread the connectivity bar is recomputed and the progress dialogs close. If
        // XMPP is now down, the rooms fragment is told that its own room was left.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchConnectivityBar();

                dismissDialogs();

                Fragment roomsTab = tabsAdapter.getItemByTag("rooms");
                if (roomsTab != null && roomsTab.isAdded()) {
                    if (!app.isXmppConnected()) {
                        ((RoomsTabFragment) roomsTab).onOwnRoomLeft();
                    }
                }
            }
        });
    }

    @Override
    public void onConnectivityChange() {
        handleConnectivityChange();
    }

    @Override
    public void onLogoutXmppOnlyStarted() {
        showXmppDisconnectDialog();
    }

    @Override
    public void onLoginXmppOnlyStarted() {
        showXmppConnectDialog();
    }

    @Override
    public void onXmppOnlyConnectFailed() {
        // Failed and successful XMPP-only connects both end the progress dialog through
        // handleConnectivityChange; a toast then reports the result.
        handleConnectivityChange();
        BackgroundToast.show(MainActivity.this, getString(R.string.xmpp_failed_to_connect));
    }

    @Override
    public void onXmppOnlyConnect() {
        handleConnectivityChange();
        BackgroundToast.show(MainActivity.this, getString(R.string.xmpp_connected));
    }

    /**
     * Shows or hides the connectivity bar and updates the connection state service.
     */
    private void switchConnectivityBar() {
        // Chooses one warning for the bar and one action for the connection state service.
        Intent connectionStatusIntent = new Intent(app, ConnectionStateNotificationForegroundService.class);

        // A PN-connected client gets no bar, and the service is stopped.
        if (app.isPNConnectedClient()) {
            hideConnectivityBar();

            stopService(connectionStatusIntent);
        } else {
            // The incoming-calls warning applies only when there is no general calls warning, so
            // the two never combine.
            boolean toShowCallsWarning = app.isSipActive() && !app.isSipConnected();
            boolean toShowIncomingCallsWarning = !toShowCallsWarning && app.getUCConfiguration().arePushNotificationsEnabled()
                        && app.arePNDisconnected();
            // Example: SIP active but not connected, and XMPP enabled but disconnected without PN
            // for chat. Both warnings apply, giving chat_calls_unavailable and
            // ACTION_CHAT_AND_CALLS_UNAVAILABLE.
            boolean toShowChatWarning = app.isXmppEnabled() && !app.isXmppConnected() && !app.arePNForChatConnected();

            int messageResId = 0;

            if (toShowCallsWarning && toShowChatWarning) {
                messageResId = R.string.chat_calls_unavailable;
                connectionStatusIntent.setAction("ACTION_CHAT_AND_CALLS_UNAVAILABLE");
            } else if (toShowCallsWarning) {
                messageResId = R.string.calls_unavailable;
                connectionStatusIntent.setAction("ACTION_CALLS_UNAVAILABLE");
            } else if (toShowIncomingCallsWarning && toShowChatWarning) {
                messageResId = R.string.chat_incoming_calls_unavailable;
                connectionStatusIntent.setAction("ACTION_CHAT_AND_INCOMING_CALLS_UNAVAILABLE");
            } else if (toShowIncomingCallsWarning) {
                messageResId = R.string.incoming_calls_unavailable;
                connectionStatusIntent.setAction("ACTION_INCOMING_CALLS_UNAVAILABLE");
            } else if (toShowChatWarning) {
                messageResId = R.string.chat_unavailable;
                connectionStatusIntent.setAction("ACTION_CHAT_UNAVAILABLE");
            } else {
                connectionStatusIntent.setAction("ACTION_CHAT_AND_CALLS_AVAILABLE");
            }

            // The service is started with the chosen action only for clients without PN enabled.
            // The bar is shown or hidden either way.
            if (!app.isPNEnabledClient()) {
                app.startService(connectionStatusIntent);
            }

            // A zero resource id means no warning, which includes the case where everything is
            // available.
            if (messageResId == 0) {
                hideConnectivityBar();
            } else {
                showConnectivityBar(messageResId);
            }
        }
    }

    private void showConnectivityBar(int messageResId) {
        // Show connectivity bar
        connectivity_bar.setVisibility(View.VISIBLE);
        connectivity_label.setText(messageResId);
    }

    private void hideConnectivityBar() {
        connectivity_bar.setVisibility(View.GONE);
        connectivity_label.setText("");
    }

    /**
     * Clears the given tabs adapter
     *
     * @param tabsAdapter the adapter whose tabs are cleared
     */
    private void clear(final TabsAdapter tabsAdapter) {
        // The parameter shadows the field, so the posted runnable clears exactly the adapter
        // passed in, even after initTabs replaces the field. onClear failures are ignored so one
        // tab cannot stop the others from being cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Iterator<String> keys = tabsAdapter.getTabs().keySet().iterator();
                while (keys.hasNext()) {
                    TabAdapter adapter = null;
                    String tag = keys.next();

                    adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);

                    if (adapter != null) {
                        try {
                            adapter.onClear();
                        } catch (Exception e) {
                            //nothing to do
                        }
                    }
                }
            }
        });
    }

    /**
     * Refreshes everything that holds localized text: the contacts tab description, the three
     * badge descriptions recomputed from current counts, each tab fragment that listens for
     * language changes, the drawer rows, the sign-out title and the menu.
     */
    @Override
    public void onLanguageChanged() {
        // Update tab names
        updateContactsTabName();

        int messageCount = MockMSRPChatManager.getInstance().getNotificationUrisSize();
        updateNewMessageCount(messageCount);

        int vmCount = app.getVMCount();
        updateVMCount(vmCount);

        int missedCallCount = app.getNewMissedCallsCount();
        updateMissedCallsCount(missedCallCount);

        Iterator<String> keys = tabsAdapter.getTabs().keySet().iterator();
        while (keys.hasNext()) {
            TabAdapter adapter = null;
            String tag = keys.next();
            adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);

            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                OnLanguageChangedListener ts = (OnLanguageChangedListener) adapter;
                ts.onLanguageChanged();
            }
        }

        if (leftDrawerAdapter != null) {
            leftDrawerAdapter.notifyDataSetChanged();
        }

        if (leftDrawerSignOutView != null) {
            ((TextView) leftDrawerSignOutView.findViewById(R.id.title)).setText(R.string.signout);
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Refreshes the currently selected tab.
     */
    public void refresh() {
        // The selected tab's TabLayout tag names the fragment to refresh. A tab with no
        // TabsAdapter entry or no fragment is skipped.
        String tag = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag();
        if (tabsAdapter.getTabByTag(tag) != null) {
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);
            if (adapter != null) {
                adapter.onRefresh();
            }
        }
    }

    /**
     * Changes the view orientation of the tabs
     */
    public void changeViewOrientation(int orientation) {

        // Each tab fragment that passes the listener check gets the new orientation, and any
        // exception it throws is dropped.
        Iterator<String> keys = tabsAdapter.getTabs().keySet().iterator();
        while (keys.hasNext()) {
            TabAdapter adapter = null;
            String tag = keys.next();
            adapter = (TabAdapter) tabsAdapter.getItemByTag(tag);

            if (adapter != null && adapter instanceof OnLanguageChangedListener) {
                try {
                    adapter.onChangeViewOrientation(orientation);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Posts the invalidation to the ViewPager's message queue, so a caller on any thread gets it
     * run on the UI thread after the current work. Before onCreate assigns viewPager, the call
     * does nothing.
     */
    @Override
    public void supportInvalidateOptionsMenu() {
        if (viewPager != null) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.super.supportInvalidateOptionsMenu();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The WebRTC settings item is kept only when WebRTC is enabled and the build is
        // debuggable.
        if (!app.getTPJniManager().WebRTCisEnabled() || !app.isDebuggable()) {
            MenuItem webRtcSettingsMenu = menu.findItem(R.id.pre_webrtc);
            if (webRtcSettingsMenu != null) {
                menu.removeItem(R.id.pre_webrtc);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs after every invalidation; while logged out no menu is shown. On tablets the full-screen
     * button and header follow the right panel's last fragment. On phones the drawer locks shut
     * when a communication fragment is visible or chooser mode is on. In chooser mode the
     * navigation icon becomes a back arrow.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (!app.isLoggedIn()) {
            return false;
        }

        ((ColorizedToolbar) toolbar).colorize();

        if (app.isTablet()) {
            // The full-screen button appears only while a communication fragment is the last panel
            // fragment. Its icon and description mirror whether the left panel is visible.
            if (panelController.isLast("COMMUNICATION_FRAGMENT_TAG") && getCommunicationFragment() != null) {
                fullScreenButton.setVisibility(View.VISIBLE);
                View leftPanel = findViewById(R.id.left_panel);
                if (leftPanel.getVisibility() == View.VISIBLE) {
                    fullScreenButton.setImageResource(R.drawable.action_expand_left_selector);
                    fullScreenButton.setContentDescription(
                            getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_off));
                } else {
                    fullScreenButton.setImageResource(R.drawable.action_shrink_left_selector);
                    fullScreenButton.setContentDescription(
                            getString(R.string.accessibility_fullscreen) + "\n" + getString(R.string.accessibility_on));
                }

                // The header with title, status and count is hidden while the call fragment is
                // showing.
                if (getCommunicationFragment().isCallFragmentVisible()) {
                    header.setVisibility(View.GONE);
                } else {
                    header.setVisibility(View.VISIBLE);
                }
            } else {
                // Without a communication fragment on top, the left panel is forced visible again,
                // so full-screen does not outlast that fragment.
                fullScreenButton.setVisibility(View.GONE);
                findViewById(R.id.left_panel).setVisibility(View.VISIBLE);
                findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                header.setVisibility(View.GONE);
            }
        } else {
            // By precedence, the drawer locks closed only when the panel holds fragments and
            // either a visible communication fragment or chooser mode applies. Any other state
            // unlocks it.
            if (panelController.hasFragments() && ((getCommunicationFragment() != null && getCommunicationFragment().isVisible())
                    || mode.isModeChooser())) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            } else {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        }

        if (mode.isModeChooser()) {
            updatePresenceIcon(false);
        } else {
            updatePresenceIcon(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A null contact, or a false result from populateXMPPStatusResId, hides the status view. This
     * method does not make it visible again.
     */
    public void setHeaderIcon(XMPPContact contact) {
        if (contact != null) {
            if (!ResUtils.populateXMPPStatusResId(contact, status_text, 1, true)) {
                status_text.setVisibility(View.GONE);
            }
        } else {
            status_text.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means no badge. Otherwise the badge is hidden, given the new image, and shown again.
     */
    public void setHeaderBadge(int id) {
        if (id != -1) {
            header_badge.setVisibility(View.GONE);
            header_badge.setImageResource(id);
            header_badge.setVisibility(View.VISIBLE);
        } else {
            header_badge.setVisibility(View.GONE);
        }
    }

    public void setHeaderTitle(String title) {
        header_title.setVisibility(View.GONE);
        header_title.setText(title);
        header_title.setVisibility(View.VISIBLE);
    }

    /**
     * An empty string hides the count. count must not be null, because isEmpty is called on it.
     */
    public void setHeaderCount(String count) {
        if (count.isEmpty())
            header_count.setVisibility(View.GONE);
        else {
            header_count.setVisibility(View.GONE);
            header_count.setText(count);
            header_count.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates own presence icon in UI
     */
    private void updatePresenceIcon(boolean showPresenceIcon) {
        // With showPresenceIcon the navigation icon is the drawer icon, carrying the own status
        // when XMPP is enabled; without it, the back arrow. The rest refreshes the drawer header:
        // location and message rows are hidden when empty and given spoken descriptions when set.
        int status = app.getOwnPresenceManager().getStatus();

        if (showPresenceIcon) {
            Drawable layerDrawable;
            if (app.isXmppEnabled()) {
                layerDrawable = createDrawerIcon(status);
            } else {
                layerDrawable = createDrawerIcon();
            }
            toolbar.setNavigationIcon(layerDrawable);
        } else {
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        }

        // Update own name
        UserProfileData userProfileData = app.getUserProfileData();
        // Without a user profile the name is set to an empty string.
        if (userProfileData != null) {
            ownNameTextView.setText(ContactUtils.getDisplayName(userProfileData));
        } else {
            ownNameTextView.setText("");
        }

        ownAvatarManager.setOwnAvatar(ownAvatarImageView);

        ownPresenceTextView.setText(ResUtils.getXMPPStatusText(this, status));

        ownPresenceTextView.setCompoundDrawablesWithIntrinsicBounds(
                ResUtils.getPresenceDrawable(status, 1), null, null, null);

        // Update own presence location
        String location = ownPresenceManager.getLocation();
        if (TextUtils.isEmpty(location)) {
            ownLocationTextView.setVisibility(View.GONE);
        } else {
            ownLocationTextView.setVisibility(View.VISIBLE);
            ownLocationTextView.setText(location);
            ownLocationTextView.setContentDescription(getString(R.string.personal_location) + "\n" + ownLocationTextView.getText());
        }

        // Update own presence message
        String message = ownPresenceManager.getMessage();
        if (TextUtils.isEmpty(message)) {
            ownMessageTextView.setVisibility(View.GONE);
        } else {
            ownMessageTextView.setVisibility(View.VISIBLE);
            ownMessageTextView.setText(message);
            ownMessageTextView.setContentDescription(getString(R.string.personal_message) + "\n" + ownMessageTextView.getText());
        }
    }

    /**
     * Layers the status icon over the tinted hamburger. setLayerInset shrinks layer 1 by micro on
     * the left, small plus micro on top, and large on the right and bottom. For example, with
     * micro 2, small 4 and large 12 px inside 48 px bounds, the status icon covers x 2 to 36 and y
     * 6 to 36.
     */
    private LayerDrawable createDrawerIcon(int status) {
        Drawable statusIcon = ResUtils.getPresenceDrawable(status, 1);
        Drawable hamburger = ResUtils.generateReusableTintedDrawable(R.drawable.sidebar_menu_button, R.color.PrimaryMenuButton);

        Drawable[] drawableArray = {hamburger, statusIcon};
        LayerDrawable layerDraw = new LayerDrawable(drawableArray);

        int insetPixelsMicro = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetMicro);
        int insetPixelsSmall = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetSmall);
        int insetPixelsLarge = ContextUtils.translateDimensionToPixels(this, R.dimen.viewOffsetLarge);

        layerDraw.setLayerInset(1, insetPixelsMicro, insetPixelsSmall + insetPixelsMicro, insetPixelsLarge, insetPixelsLarge);

        return layerDraw;
    }

    /**
     * Used when XMPP is off: a full menu icon with no status layer.
     */
    private Drawable createDrawerIcon() {
        return ResUtils.generateReusableTintedDrawable(R.drawable.sidebar_fullmenu_button, R.color.PrimaryMenuButton);
    }

    /**
     * Closes the overflow menu before the command runs. Command 0 pulls a call, 1 retrieves a
     * parked call, and 2 switches VoIP mode on a worker thread, then asks the dialpad to refresh
     * its VoIP state. Other ids do nothing.
     */
    @Override
    public void onDialpadOverflowEvent(int commandId) {
        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
        if (dialpadFragment != null) {
            dialpadFragment.removeMenuOverflowFragment();
        }
        switch (commandId) {
            case 0: // call pull
                CallHelper callHelperPull = new CallHelper(this);
                callHelperPull.handleCallPull();
                break;
            case 1: // call park retrieve
                CallHelper callHelperPark = new CallHelper(this);
                callHelperPark.handleCallParkRetrieve();
                break;
            case 2: // switch VoIP mode
                new Thread() {
                    @Override
                    public void run() {
                        handleSwitchVoipMode();

                        DialpadTabFragment dialpadFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
                        if (dialpadFragment != null) {
                            dialpadFragment.updateVoipModeState();
                        }
                    }
                }.start();

                break;
            default:
                break;
        }
    }

    /**
     * Ignores null contacts and contact types other than XMPPContact and ExtendedContact. An
     * extended contact chats on its first JID, using a known XMPP contact if one exists and a
     * temporary one otherwise. With no JIDs nothing starts.
     */
    @Override
    public void onStartChatEvent(AbstractContact contact) {
        if (contact != null) {
            if (contact instanceof XMPPContact) {
                onCreateChat((XMPPContact) contact);
            } else if (contact instanceof ExtendedContact) {
                XMPPContact xmppContact = null;
                ArrayList<String> jidList = ((ExtendedContact) contact).getJidList();
                if (!jidList.isEmpty()) {
                    xmppContact = app.getXmppContactManager().findContactByXmppUri(jidList.get(0));
                    if (xmppContact == null) {
                        xmppContact = app.getXmppContactManager().createTempXmppContact((ExtendedContact) contact);
                    }
                }
                if (xmppContact != null) {
                    onCreateChat(xmppContact);
                }
            }
        }
    }

    @Override
    public void onChatEvent() {
        switchToChatTab();
    }

    /**
     * Menu invalidation makes onPrepareOptionsMenu redraw the presence icon and drawer header with
     * the new status.
     */
    @Override
    public void onPresenceChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    /**
     * createTab gives the tab view only an icon and descriptions, so the content description is
     * what needs the new language.
     */
    public void updateContactsTabName() {
        TabLayout.Tab tab = tabsAdapter.getTabByTag("contacts");
        if (tab != null) {
            tab.getCustomView().setContentDescription(getString(R.string.accessibility_contact_tab_label));
        }
    }

    /**
     * Updates chat tab text view with given new message number.
     *
     * @param count new message count.
     */
    public void updateNewMessageCount(int count) {
        TabLayout.Tab tab = tabsAdapter.getTabByTag("im");

        if (tab != null) {
            TextView tv = (TextView) (tab.getCustomView().findViewById(R.id.tab_badge));
            if (tv != null) {
                // At zero the badge becomes INVISIBLE rather than GONE, so it keeps its space in
                // the tab layout; its text is set even while hidden. For 3 unread chats the
                // description is the chat tab label, a newline, the unread-items text formatted
                // with 3 and the plural word, and a trailing newline. A count of 1 uses the
                // singular word.
                if (count > 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
                tv.setText("" + count);

                String messageCountString = getString(R.string.accessibility_chat_tab_label);
                if (count >= 1) {
                    messageCountString += "\n";
                    messageCountString += getString(R.string.accessibility_count_unread_items, count,
                            (count == 1) ? getString(R.string.accessibility_chat) : getString(R.string.accessibility_chats));
                }
                messageCountString += "\n";

                tab.getCustomView().setContentDescription(messageCountString);
            }
        }

        // The count also reaches the call fragment and the call control of the communication
        // fragment, when they exist.
        CommunicationFragment communicationFragment = getCommunicationFragment();
        if (communicationFragment != null) {
            // update number of unread messages on call fragment
            if (communicationFragment.getCallFragment() != null) {
                communicationFragment.getCallFragment().updateMessageCount();
            }

            // update number of unread messages on call control fragment
            CallControlBase callControlFragment = communicationFragment.getCallControl();
            if (callControlFragment != null) {
                callControlFragment.updateMessageCount(count);
            }
        }
    }

    /**
     * Updates Dialpad tab text view with new vm number.
     *
     * @param count new vm count
     */
    public void updateVMCount(int count) {
        // Uses the same badge scheme as updateNewMessageCount on the call tab, with VM wording and
        // no trailing newline. The dialpad fragment also refreshes its VM notification, but only
        // when the call tab exists.
        TabLayout.Tab tab = tabsAdapter.getTabByTag("call");

        if (tab != null) {
            TextView tv = (TextView) (tab.getCustomView().findViewById(R.id.tab_badge));
            if (tv != null) {
                if (count > 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
                tv.setText("" + count);

                String vmCountString = getString(R.string.accessibility_call_tab_label);
                if (count >= 1) {
                    vmCountString += "\n";
                    vmCountString += getString(R.string.accessibility_count_new_items, count,
                            (count == 1) ? getString(R.string.accessibility_voicemail) : getString(R.string.accessibility_voicemails));
                }

                tab.getCustomView().setContentDescription(vmCountString);
            }

            DialpadTabFragment dialpadTabFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
            if (dialpadTabFragment != null) {
                dialpadTabFragment.updateVMNotification();
            }
        }
    }

    /**
     * Updates call logs tab text view with new missed calls number.
     *
     * @param count new missed calls count
     */
    public void updateMissedCallsCount(int count) {
        // Uses the same badge scheme on the history tab, with missed-call wording. Nothing happens
        // when there is no history tab.
        TabLayout.Tab tab = tabsAdapter.getTabByTag("history");

        if (tab != null) {
            TextView tv = (TextView) (tab.getCustomView().findViewById(R.id.tab_badge));
            if (tv != null) {
                if (count > 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }
                tv.setText("" + count);

                String missedCountString = getString(R.string.accessibility_history_tab_label);
                if (count >= 1) {
                    missedCountString += "\n";
                    missedCountString += getString(R.string.accessibility_count_missed_items, count,
                            (count == 1) ? getString(R.string.accessibility_call) : getString(R.string.accessibility_calls));
                }
                missedCountString += "\n";

                tab.getCustomView().setContentDescription(missedCountString);
            }
        }
    }

    /**
     * Both variants select the im tab. The in-call variant is the one
     * MESSAGE_TYPE_SHOWCHATS_INCALL reaches.
     */
    public void switchToChatTab() {
        tabsAdapter.setCurrentTab("im");
    }

    public void switchToChatTabIncall() {
        tabsAdapter.setCurrentTab("im");
    }

    public void switchToCallLogTab() {
        tabsAdapter.setCurrentTab("history");
    }

    /**
     * The rooms tab is selected only when its fragment exists, and the fragment then switches to
     * my room.
     */
    private void switchToMyRoomTab() {
        Fragment tabFragment = tabsAdapter.getItemByTag("rooms");
        if (tabFragment != null && tabFragment instanceof RoomsTabFragment) {
            tabsAdapter.setCurrentTab("rooms");
            ((RoomsTabFragment) tabFragment).switchToMyRoom();
        }
    }

    @Override
    public void onDialpadNumberUpdated(String number) {
        // Dialled numbers are used here only while a call target is being chosen.
        if (mode.isModeChooser()) {
            updateContactChooserFragmentNumber(number);
        }
    }

    @Override
    public void viewContactDetail(AbstractContact contact) {
        // The routing is shared with the other two detail methods. In chooser mode the entry goes
        // to the contact chooser. Otherwise an existing detail fragment is brought forward and
        // updated, or a new one is created.
        if (mode.isModeChooser()) {
            updateContactChooserFragmentContactInfo(contact);
        } else if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ViewContactFragment cdf = (ViewContactFragment) panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            cdf.updateContact(contact);
        } else {
            panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", ViewContactFragment.newInstance(contact, this));
        }
    }

    @Override
    public void viewDirectoryContactDetail(ContactInfo listDataEntry) {
        if (mode.isModeChooser()) {
            updateContactChooserFragmentContactInfo(listDataEntry);
        } else if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ViewContactFragment cdf = (ViewContactFragment) panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            cdf.updateContactInfo(listDataEntry);
        } else {
            panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", ViewContactFragment.newInstance(listDataEntry, this));
        }
    }

    @Override
    public void onShowCallLogContactCard(OnDeleteCallLogsListener callLogChangedListener, CallLogInfo dataEntry) {
        if (mode.isModeChooser()) {
            updateContactChooserFragmentContactInfo(dataEntry);
        } else if (panelController.contains("CONTACT_DETAIL_FRAGMENT_TAG")) {
            ViewContactFragment cdf = (ViewContactFragment) panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG");
            cdf.updateCallLogInfo(dataEntry, callLogChangedListener);
        } else {
            panelController.showFragment("CONTACT_DETAIL_FRAGMENT_TAG", ViewContactFragment.newInstance(dataEntry, callLogChangedListener, this));
        }
    }

    /**
     * If no chat bean can be retrieved, nothing opens. Otherwise the chat opens through
     * initiateChat(ChatBean), which posts to handler.
     */
    @Override
    public void onCreateChat(XMPPContact contact) {
        ChatBean chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(contact, null);
        if (chatBean != null) {
            initiateChat(chatBean);
        }
    }

    /**
     * Hides the progress dialog shown for the join and picks the private-room or general error
     * toast. runOnUiThread allows calls from any thread.
     */
    @Override
    public void onGroupChatJoinFailed(final boolean isRestricted) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Remove progress indicator
                ProgressActivity.hideProgressDialog(app);

                // Show join error
                if (isRestricted) {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_private_error, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(MainActivity.this, R.string.group_chat_join_general_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Refreshes the chat list and tells the rooms fragment that its own room was left, each only
     * when that fragment is attached.
     */
    @Override
    public void onLeaveAllGroupChatRooms() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment chatTab = tabsAdapter.getItemByTag("im");
                if (chatTab != null && chatTab.isAdded()) {
                    ((ChatTabFragment) chatTab).onRefresh();
                }

                Fragment roomsTab = tabsAdapter.getItemByTag("rooms");
                if (roomsTab != null && roomsTab.isAdded()) {
                    ((RoomsTabFragment) roomsTab).onOwnRoomLeft();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Group choices carry an optional session id and the selected buddies; single choices
        // carry one buddy. Cancelled results are ignored.
        if (requestCode == PICK_GROUP_CHAT_PARTICIPANTS) {
            if (resultCode == Activity.RESULT_OK) {
                String sessionId = data.getStringExtra("SESSION_ID_EXTRA");
                ArrayList<String> buddies = data.getStringArrayListExtra("SELECTED_BUDDIES_EXTRA");
                onMultipleParticipantsChosen(sessionId, buddies);
            }
        } else if (requestCode == PICK_SINGLE_CHAT_PARTICIPANT) {
            if (resultCode == Activity.RESULT_OK) {
                String buddy = data.getStringExtra("SELECTED_BUDDY_EXTRA");
                startSingleChat(buddy);
            }
        }
        // The superclass receives every result, including the two request codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * An empty session id starts a new group chat. Otherwise the buddies are invited into the
     * existing group chat found by that id.
     */
    @Override
    public void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies) {
        if (StringUtils.isEmpty(sessionId)) {
            startGroupChat(buddies);
        } else {
            GroupChatBean currentChatBean = (GroupChatBean) MockMSRPChatManager.getInstance().findChatByXmppUri(sessionId);
            inviteParticipantsToGroupChat(buddies, currentChatBean);
        }
    }

    /**
     * Without an XMPP connection this only shows a toast. The group chat is created with an empty
     * name.
     */
    public static void startGroupChat(ArrayList<String> buddies) {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        if (!app.isXmppConnected()) {
            Toast.makeText(app, R.string.connectionlost, Toast.LENGTH_SHORT).show();
        } else {
            app.getXmppManager().createGroupChat("", buddies);
        }
    }

    /**
     * Sends one invitation message per non-empty buddy JID, each carrying a GroupChatInvitation
     * for the room JID. A failed send is logged and the loop continues, and a null bean sends
     * nothing.
     */
    public static void inviteParticipantsToGroupChat(ArrayList<String> buddies, GroupChatBean currentChatBean) {
        if (currentChatBean != null) {
            GroupChatInvitation groupChatInvitation = new GroupChatInvitation(currentChatBean.getXmppRoom().getRoomJid());
            for (String buddy : buddies) {
                if (!TextUtils.isEmpty(buddy)) {
                    org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message(buddy);
                    m.addExtension(groupChatInvitation);
                    try {
                        currentChatBean.getXmppRoom().getChat().sendMessage(m);
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }
    }

    @Override
    public void onParticipantChosen(String buddy) {
        startSingleChat(buddy);
    }

    /**
     * Only JIDs known to the contact manager open a chat. Empty or unknown JIDs do nothing.
     */
    private void startSingleChat(String jid) {
        if (!StringUtils.isEmpty(jid)) {
            XMPPContact xmppContact = app.getXmppContactManager().findContactByXmppUri(jid);
            if (xmppContact != null) {
                onCreateChat(xmppContact);
            }
        }
    }

    @Override
    public void onAddParticipantChooser(ChatBean currentChatBean) {
        startNewGroupChatChooser(currentChatBean);
    }

    @Override
    public void onAddContact(String extra) {
        Intent intent = new Intent(this, ContactAddActivity.class);

        // The given extra is passed to the add contact screen under EXTRA_ACTION.
        intent.putExtra(ContactAddFragment.EXTRA_ACTION, extra);
        startActivity(intent);
    }

    /**
     * Updates current calls fragment
     */
    @Override
    public void updateCurrentCalls() {
        // Goes through handler like other call updates. storeMessage returns false for this type,
        // and onPostResume posts a fresh update after resuming.
        Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_CALLS);
        handler.sendMessage(msg);
    }

    public void updateXsiCalls() {
        Message msg = handler.obtainMessage(MESSAGE_TYPE_UPDATE_XSI_CALLS);
        handler.sendMessage(msg);
    }

    /**
     * Pause-aware handler for chat, screen sharing and call updates. onPause pauses it and
     * onPostResume resumes it.
     */
    private final PauseHandler handler = new PauseHandler() {
        @Override
        protected boolean storeMessage(Message message) {
            // Returns false only for MESSAGE_TYPE_UPDATE_CALLS; every other message type is
            // reported as one to store.
            return (message.what != MESSAGE_TYPE_UPDATE_CALLS);
        }

        @Override
        protected void processMessage(Message message) {
            // Start a chat for the given URI
            if (message.what == MESSAGE_TYPE_STARTCHAT) {
                // Every chat start ends here, because initiateChat(ChatBean) also posts
                // MESSAGE_TYPE_STARTCHAT with the bean's session id.
                String sipUri = (String) message.obj;
                initiateChat(sipUri);
            }
            // Switch to the chats tab
            else if (message.what == MESSAGE_TYPE_SHOWCHATS) {
                switchToChatTab();
            } else if (message.what == MESSAGE_TYPE_SHOWCHATS_INCALL) {
                switchToChatTabIncall();
            }
            // Update screen sharing status
            else if (message.what == MESSAGE_TYPE_UPDATE_USS) {
                String xmppUri = (String) message.obj;
                if (app.isXmppConnected()) {
                    onUSSUpdated(xmppUri);
                }
            }
            // Update calls view
            else if (message.what == MESSAGE_TYPE_UPDATE_CALLS) {
                // The superclass update runs first. Then, on the UI thread, the three call-related
                // tabs learn whether chooser mode is on, and the current calls strip is shown only
                // when there are calls and no chooser.
                MainActivity.super.updateCurrentCalls();

                // Show or hide current calls view
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Get contacts if exists
                        boolean chooserMode = mode.isModeChooser();

                        ContactTabFragment tab = (ContactTabFragment) tabsAdapter.getItemByTag("contacts");
                        if (tab != null) {
                            tab.updateState(chooserMode);
                        }

                        // Get dialpad if exists
                        DialpadTabFragment dialpadTabFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
                        if (dialpadTabFragment != null) {
                            dialpadTabFragment.updateState(chooserMode);
                        }

                        // Get calllog tab if exists
                        CallLogTabFragment calllogTabFragment = (CallLogTabFragment) tabsAdapter.getItemByTag("history");
                        if (calllogTabFragment != null) {
                            calllogTabFragment.updateState(chooserMode);
                        }

                        ArrayList<CallItem> calls = app.getCallControllerBusinessLogic().getCurrentCalls();
                        if (!calls.isEmpty()) {
                            // First check if adapter already created
                            if (currentCallsAdapter == null) {
                                // The adapter is created on the first non-empty list and updated
                                // after that. An empty list leaves the adapter unchanged and hides
                                // the strip.
                                currentCallsAdapter = new CurrentCallsAdapter(MainActivity.this, calls);
                                current_calls.setAdapter(currentCallsAdapter);
                            } else {
                                currentCallsAdapter.updateCalls(calls);
                            }
                            if (mode.isModeChooser()) {
                                current_calls_layout.setVisibility(View.GONE);
                            } else {
                                current_calls_layout.setVisibility(View.VISIBLE);
                            }

                        } else {
                            current_calls_layout.setVisibility(View.GONE);
                        }

                        // If target user selection is showing, and current call config has changed, cancel selection
                        if (mode.isModeChooser()) {
                            // request type 1 is a new call request
                            boolean isNewCallRequestWithMoreThanOneCall = mode.getRequestType() == 1 && calls.size() > 1;
                            boolean isOtherRequestAndNotCurrentCall = mode.getRequestType() != 1 &&
                                    !app.getCallControllerBusinessLogic().isCurrentCall(mode.getCallId());
                            // Cancels the chooser when its premise no longer holds, for example a
                            // new call request (type 1) with two current calls, or a transfer
                            // (type 2) whose call id is no longer current. Tablets then remove the
                            // chooser panel; phones dismiss the chooser dialog and return to the
                            // current call.
                            if (isNewCallRequestWithMoreThanOneCall || isOtherRequestAndNotCurrentCall) {
                                resetModeChooser();
                                if (app.isTablet()) {
                                    panelController.removeFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                                } else {
                                    IncallContactChooserFragment.dismissDialog();
                                    handleOngoingCallHandler(app.getCallControllerBusinessLogic().getCurrentCall());
                                }
                            }
                        }
                    }

                });
            }
            // Handle xsi call event after it is received
            else if (message.what == MESSAGE_TYPE_UPDATE_XSI_CALLS) {
                // An XSI call event is handled only if the XSI call manager still has a call.
                if (app.getXsiCallManager().hasCall()) {
                    handleXsiCall();
                }
            }
        }
    };

    /**
     * This handler and associated messages are used for receiving notifications through ApplicationNotificationManager
     * when a new message or voicemail arrives etc. and updates the counts on tabs respectively.
     */
    private Handler notificationHandler = new Handler() {
        // Created on the thread that builds the activity, so messages are handled on the UI
        // thread. Each code recounts from its source and redraws one badge.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_ARRIVED || msg.what == MESSAGE_READ) {
                int messageCount = MockMSRPChatManager.getInstance().getNotificationUrisSize();
                updateNewMessageCount(messageCount);
            } else if (msg.what == VOICEMAIL_ARRIVED || msg.what == VOICEMAIL_READ) {
                int vmCount = app.getVMCount();
                updateVMCount(vmCount);
            } else if (msg.what == MISSED_CALL || msg.what == MISSED_CALL_READ) {
                int missedCallCount = app.getNewMissedCallsCount();
                updateMissedCallsCount(missedCallCount);
            }
        }
    };

    /**
     * Selects the call tab. If the left panel is hidden, it clicks the full-screen button to
     * restore it, so the button's icon and description stay in step. It then animates the dialpad
     * digits so the caret reacts to the focus change.
     */
    @Override
    public void showDialpadTab() {

        // Change tab
        tabsAdapter.setCurrentTab("call");

        // Make visible if make not visible
        if (findViewById(R.id.left_panel).getVisibility() != View.VISIBLE) {
            // Click the full screen icon.
            fullScreenButton.performClick();
        }

        // Animate the caret so it will react to the focus change.
        DialpadTabFragment dialpadTabFragment = (DialpadTabFragment) tabsAdapter.getItemByTag("call");
        if (dialpadTabFragment != null) {
            dialpadTabFragment.animateDigitsTextView();
        }
    }

    @Override
    public void showChatTab() {
        // Check if chat window on left panel should be closed
        ChatBean currentChatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        // On phones, a current chat whose type is not 2 and that has no history is closed before
        // the tab changes.
        if (!ClientCommonApplication.getInstance().isTablet() && currentChatBean != null
                && currentChatBean.getChatType() != 2) {
            boolean isHistoryEmpty = MockMSRPChatManager.getInstance().getChatHistory(currentChatBean).isEmpty();

            if (isHistoryEmpty) {
                MockMSRPChatManager.getInstance().closeChat(currentChatBean);
            }
        }

        // Remove last called
        panelController.hideLastFragment();

        // Switch the tab
        Message msg = handler.obtainMessage(MESSAGE_TYPE_SHOWCHATS_INCALL);
        // Switches the tab 200 ms later through handler, after the last panel fragment has been
        // hidden.
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * Single and group chats follow the same shape. With an active call or sharing, the user
     * confirms first; confirming ends the call, closes the conversation in the communication
     * fragment and removes the chat. Without one, the chat is removed directly. The communication
     * panel is removed only when it shows this chat.
     */
    @Override
    public void closeChatFragment(final ChatBean chatBean) {
        final CommunicationFragment communicationFragment = getCommunicationFragment();

        if (chatBean instanceof SingleChatBean) {
            if (hasConversation(chatBean)) {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.leaving_conversation_title);
                builder.setMessage(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeCallForChat(chatBean);

                        if (communicationFragment == null) {
                            removeSingleChat(chatBean);
                        } else {
                            communicationFragment.closeConversation(chatBean);

                            removeSingleChat(chatBean, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.build().show();
            } else {
                if (communicationFragment == null) {
                    removeSingleChat(chatBean);
                } else {
                    removeSingleChat(chatBean, communicationFragment);
                }
            }
        } else if (chatBean instanceof GroupChatBean) {
            if (hasConversation(chatBean)) {
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle(R.string.leaving_conversation_title);
                builder.setMessage(R.string.leaving_conversation_confirmation);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeCallForChat(chatBean);

                        if (communicationFragment == null) {
                            removeGroupChat(chatBean);
                        } else {
                            communicationFragment.closeConversation(chatBean);

                            removeGroupChat(chatBean, communicationFragment);
                        }
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                builder.build().show();
            } else {
                if (communicationFragment == null) {
                    removeGroupChat(chatBean);
                } else {
                    removeGroupChat(chatBean, communicationFragment);
                }
            }
        }
    }

    /**
     * Ends the call tied to the chat, if there is one.
     */
    private void closeCallForChat(ChatBean chatBean) {
        Call call = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCallForChat(chatBean);
        if (call != null) {
            ClientCommonApplication.getInstance().getCallControllerBusinessLogic().endCall(call.getId());
        }
    }

    /**
     * A conversation counts as active when a call is tied to the chat or a sharing is active.
     */
    private boolean hasConversation(ChatBean chatBean) {
        return ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCallForChat(chatBean) != null
                || chatBean.hasActiveSharing();
    }

    private void removeSingleChat(final ChatBean chatBean, final CommunicationFragment communicationFragment) {
        removeSingleChat(chatBean);
        removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
    }

    /**
     * With PN for chat connected, the UMS message change log is synced first on a worker thread,
     * behind a progress dialog, and the chat is removed in the sync callback. Otherwise it is
     * removed locally at once.
     */
    private void removeSingleChat(final ChatBean chatBean) {
        if (ClientCommonApplication.getInstance().arePNForChatConnected()) {
            ProgressActivity.showProgressDialog(this);
            new Thread() {
                @Override
                public void run() {
                    MockMSRPChatManager.getInstance().getUMSMessageChangeLog(new UMSMessageSyncListener() {
                        @Override
                        public void onMessageLogSynced() {
                            removeLocalSingleChat(chatBean);
                            ProgressActivity.hideProgressDialog(MainActivity.this);
                        }
                    });
                }
            }.start();
        } else {
            removeLocalSingleChat(chatBean);
        }
    }

    /**
     * Clears the stored history for the session and closes the chat in the chat manager.
     */
    private void removeLocalSingleChat(final ChatBean chatBean) {
        ClientCommonApplication.getInstance().getXmppManager().clearHistory(chatBean.getSessionId());
        MockMSRPChatManager.getInstance().closeChat(chatBean);
    }

    private void removeGroupChat(final ChatBean chatBean, final CommunicationFragment communicationFragment) {
        removeGroupChat(chatBean);
        removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
    }

    /**
     * Removes the panel fragment only if its chat fragment currently shows this exact bean.
     */
    private void removeCommunicationFragmentIfCurrentChat(ChatBean chatBean, CommunicationFragment communicationFragment) {
        ChatFragment chatFragment = communicationFragment.getChatFragment();
        boolean hasCurrentChat = chatFragment != null
                && chatFragment.getCurrentChatBean() != null
                && chatFragment.getCurrentChatBean().equals(chatBean);

        if (hasCurrentChat) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    private void removeGroupChat(final ChatBean chatBean) {
        // Leaving the own room is announced with the XMPP user name before the chat is removed.
        if (chatBean.getSessionId().equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
            MockMSRPChatManager.getInstance().notifyOwnRoomLeft(
                    ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
        }

        if (ClientCommonApplication.getInstance().arePNForChatConnected()) {
            ProgressActivity.showProgressDialog(this);
            new Thread() {
                @Override
                public void run() {
                    MockMSRPChatManager.getInstance().getUMSMessageChangeLog(new UMSMessageSyncListener() {
                        @Override
                        public void onMessageLogSynced() {
                            removeLocalGroupChat(chatBean);
                            ProgressActivity.hideProgressDialog(MainActivity.this);
                        }
                    });
                }
            }.start();
        } else {
            removeLocalGroupChat(chatBean);
        }
    }

    /**
     * Requires a GroupChatBean. It deletes the messages stored for the room JID, removes the chat,
     * and refreshes the rooms tab when this was the own room.
     */
    private void removeLocalGroupChat(final ChatBean chatBean) {
        ClientCommonApplication.getInstance().getXmppManager()
                .deleteMessagesForRoom(((GroupChatBean) chatBean).getXmppRoom().getRoomJid());
        MockMSRPChatManager.getInstance().removeGroupChat(chatBean);

        // Update rooms tab if own room
        GroupChatBean groupChatBean = (GroupChatBean) chatBean;
        if (groupChatBean.getXmppRoom().getRoomJid().equals(
                MockMSRPChatManager.getInstance().getOwnRoomId())) {
            updateRoomsTab();
        }
    }

    /**
     * Uses the same confirmation scheme as closeChatFragment, but leaves the room instead of
     * deleting the chat.
     */
    @Override
    public void leaveConversation(final GroupChatBean chatBean) {
        final CommunicationFragment communicationFragment = getCommunicationFragment();
        if (hasConversation(chatBean)) {
            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle(R.string.leaving_conversation_title);
            builder.setMessage(R.string.leaving_conversation_confirmation);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    closeCallForChat(chatBean);

                    if (communicationFragment == null) {
                        leaveGroupChat(chatBean);
                    } else {
                        communicationFragment.closeConversation(chatBean);

                        leaveGroupChat(chatBean, communicationFragment);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.build().show();
        } else {
            if (communicationFragment == null) {
                leaveGroupChat(chatBean);
            } else {
                leaveGroupChat(chatBean, communicationFragment);
            }

        }
    }

    /**
     * After leaving, the communication panel closes if it showed this chat, and the chat list and
     * menu refresh.
     */
    private void leaveGroupChat(final GroupChatBean chatBean, CommunicationFragment communicationFragment) {
        leaveGroupChat(chatBean);
        ChatFragment chatFragment = communicationFragment.getChatFragment();
        boolean hasCurrentChat = chatFragment != null
                && chatFragment.getCurrentChatBean() != null
                && chatFragment.getCurrentChatBean().equals(chatBean);

        if (hasCurrentChat) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
        refreshChatList();
        supportInvalidateOptionsMenu();
    }

    public void refreshChatList() {
        Fragment chatTab = tabsAdapter.getItemByTag("im");
        if (chatTab != null && chatTab instanceof ChatTabFragment) {
            ((ChatTabFragment) chatTab).refreshChatList();
        }
    }

    /**
     * Only a joined room is left, and the own-room notice follows the leave.
     */
    private void leaveGroupChat(final GroupChatBean chatBean) {
        MultiUserChat room = chatBean.getXmppRoom().getChat();
        if (room != null && room.isJoined()) {
            chatBean.leaveRoom();
            if (chatBean.getSessionId().equals(MockMSRPChatManager.getInstance().getOwnRoomId())) {
                MockMSRPChatManager.getInstance().notifyOwnRoomLeft(
                        ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
            }
        }
    }

    /**
     * Position 0 is the header row added in onCreate. Later positions map, through the header view
     * count, to the item ids built by generateLeftDrawerContent.
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                // Header row: the presence editor is only available with a chat licence
                if (LicenseManager.getInstance().isChatLicensed()) {
                    handlePresenceButton();
                    drawerLayout.closeDrawer(drawer);
                }
            } else {
                // Example: with one header and content [4, 5, 7], position 2 gives adapter index 1
                // and item 5, which opens settings.
                Integer item = leftDrawerAdapter.getItem(position - leftDrawerListView.getHeaderViewsCount());

                switch (item) {
                    case 3: // test call
                        ContextUtils.handleTestCall(MainActivity.this);
                        break;
                    case 4: // call settings
                        Intent intent = new Intent(MainActivity.this, CallSettingsActivity.class);
                        startActivity(intent);
                        break;
                    case 5: // settings
                        handleSettingsButton();
                        break;
                    case 6: // call center
                        Intent callCenterIntent = new Intent(MainActivity.this, CallCenterActivity.class);
                        startActivity(callCenterIntent);
                        break;
                    case 7: // about
                        handleAboutButton();
                        break;
                    case 8: // help
                        ContextUtils.launchHelpLink(MainActivity.this);
                        break;
                    case 9: // emergency location
                        handleUpdateEmeregencyLocation();
                        break;
                    case 10: // external link
                        handleExternalLink();
                        break;
                    default:
                        break;
                }

                // Every non-header click closes the drawer, including ids that have no action.
                drawerLayout.closeDrawer(drawer);
            }
        }

        private void handleUpdateEmeregencyLocation() {
            String url = app.getUCConfiguration().getUpdateEmergencyLocationURL();
            // A null URL does nothing. A URL that no activity can open shows an error toast.
            if (url != null) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(browserIntent);
                } catch (Exception ex) {
                    BackgroundToast.show(MainActivity.this, getString(R.string.emergency_location_update_error));
                }
            }
        }

    }

    /**
     * Installed by createTab, it handles selection changes for all tabs.
     */
    public final class TabSwitchListener<T extends Fragment> implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }

        /**
         * On tablets, selecting a tab brings back a hidden left panel. The drawer closes, the
         * pager moves to the tab, and the fragment gets onTabSelected. The exception is a rooms
         * tab selected while initTabs is still running, unless rooms is the default. So if
         * TabLayout selects a first-added rooms tab while contacts is the default, the rooms
         * fragment is not told.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (app.isTablet()) {
                View leftPanel = findViewById(R.id.left_panel);
                if (leftPanel.getVisibility() == View.GONE) {
                    leftPanel.setVisibility(View.VISIBLE);
                    findViewById(R.id.right_separator).setVisibility(View.VISIBLE);
                }
            }

            drawerLayout.closeDrawers();
            tabsAdapter.setCurrentItem(tab.getPosition());

            if (areTabsInitialized || !tab.getTag().equals("rooms") || "rooms".equals(defaultTagName)) {
                TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
                if (adapter != null) {
                    adapter.onTabSelected();
                }
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // The fragment of the tab being left gets onTabUnselected when it exists.
            TabAdapter adapter = (TabAdapter) tabsAdapter.getItem(tab.getPosition());
            if (adapter != null) {
                adapter.onTabUnselected();
            }
        }
    }

    /**
     * A created room either resumes a pending chat or opens a new one. A pending chat is resumed,
     * and for the own room the rooms tab is updated. Otherwise the chat opens unless it is the own
     * room on a phone while a tab other than im is selected. Only rooms other than the own room
     * also switch to the chat tab.
     */
    @Override
    public void onGroupChatCreated(final XmppRoom room) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOwnRoom = room.getRoomJid()
                        .equals(MockMSRPChatManager.getInstance().getOwnRoomId());

                GroupChatBean groupChatBean = MockMSRPChatManager.getInstance()
                        .createGroupChatBean(room);
                if (groupChatBean != null) {
                    // If the group chat is pending
                    ArrayList<GroupChatBean> pendingChats = MockMSRPChatManager.getInstance()
                            .getPendingChatBeans();
                    // Remove progress indicator
                    ProgressActivity.hideProgressDialog(app);
                    if (pendingChats.contains(groupChatBean)) {
                        MockMSRPChatManager.getInstance().removePendingChatBean(groupChatBean);

                        groupChatBean.resumeSession();

                        if (isOwnRoom) {
                            // Update tab
                            updateRoomsTab();
                        }
                    } else {
                        // If not an own room or own room and on tablet or own room and tab is selected (chats tab)
                        if (!isOwnRoom ||
                                (isOwnRoom && app.isTablet()) ||
                                (tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("im"))) {
                            if (!isOwnRoom) {
                                onChatEvent();
                            }
                            initiateChat(groupChatBean);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAvatarChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws the drawer header avatar on the UI thread.
                ownAvatarManager.setOwnAvatar(ownAvatarImageView);
            }
        });
    }

    /**
     * Each extended contact contributes its first JID. Other contact types and contacts without
     * JIDs are left out, and the group chat is created with an empty name even if the list ends up
     * empty.
     */
    @Override
    public void onStartGroupChat(Group group) {
        ArrayList<String> contacts = new ArrayList<>();
        for (AbstractContact contact : group.getContacts()) {
            if (contact instanceof ExtendedContact) {
                if (!((ExtendedContact) contact).getJidList().isEmpty()) {
                    contacts.add(((ExtendedContact) contact).getJidList().get(0));
                }
            }
        }
        ClientCommonApplication.getInstance().getXmppManager().createGroupChat("", contacts);
    }

    /**
     * The group's contact ids are passed to the group editor through onUpdateGroup.
     */
    @Override
    public void onEditGroup(Group group) {
        ArrayList<Integer> contacts = new ArrayList<>();
        for (AbstractContact contact : group.getContacts()) {
            contacts.add(contact.getId());
        }
        onUpdateGroup(group.getId(), contacts);
    }

    /**
     * Removes the group from the local address book first, then passes the group and the updated
     * book to the XMPP manager.
     */
    @Override
    public void onRemoveGroup(Group group) {
        Addressbook adressbook = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook();
        adressbook.removeGroup(group);
        ClientCommonApplication.getInstance().getXmppManager().removeGroup(group, adressbook);
    }

    /**
     * Like the chat and call log selection callbacks below, this forwards to the matching tab
     * fragment only when the adapter exists and that fragment has the right type. Otherwise it
     * does nothing.
     */
    @Override
    public void onSelectContact(AbstractContact contact) {
        if (tabsAdapter != null) {
            Fragment contactTab = tabsAdapter.getItemByTag("contacts");
            if (contactTab instanceof ContactTabFragment) {
                ((ContactTabFragment) contactTab).onSelectContact(contact);
            }
        }
    }

    @Override
    public void onSelectContact(ContactInfo contactInfo) {
        if (tabsAdapter != null) {
            Fragment contactTab = tabsAdapter.getItemByTag("contacts");
            if (contactTab instanceof ContactTabFragment) {
                ((ContactTabFragment) contactTab).onSelectContact(contactInfo);
            }
        }
    }

    @Override
    public void onRemoveContactSelection() {
        if (tabsAdapter != null) {
            Fragment contactTab = tabsAdapter.getItemByTag("contacts");
            if (contactTab instanceof ContactTabFragment) {
                ((ContactTabFragment) contactTab).onRemoveSelection();
            }
        }
    }

    @Override
    public void onSelectChat(ChatBean chatBean) {
        if (tabsAdapter != null) {
            Fragment chatTab = tabsAdapter.getItemByTag("im");
            if (chatTab instanceof ChatTabFragment) {
                ((ChatTabFragment) chatTab).onSelectChat(chatBean);
            }
        }
    }

    @Override
    public void onRemoveChatSelection() {
        if (tabsAdapter != null) {
            Fragment chatTab = tabsAdapter.getItemByTag("im");
            if (chatTab instanceof ChatTabFragment) {
                ((ChatTabFragment) chatTab).onRemoveSelection();
            }
        }
    }

    @Override
    public void onSelectCurrentCall(Call call) {
        // Selection for current calls lives in the call strip's adapter, which exists only after
        // the first non-empty call list.
        if (currentCallsAdapter != null) {
            currentCallsAdapter.onSelectCall(call);
            currentCallsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRemoveCallSelection() {
        if (currentCallsAdapter != null) {
            currentCallsAdapter.removeSelection();
        }
    }

    @Override
    public void onSelectCallLog(CallLogInfo callLogInfo) {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getItemByTag("history");
            if (fragment instanceof CallLogTabFragment) {
                ((CallLogTabFragment) fragment).onSelection(callLogInfo);
            }
        }
    }

    @Override
    public void onRemoveCallLogSelection() {
        if (tabsAdapter != null) {
            Fragment fragment = tabsAdapter.getItemByTag("history");
            if (fragment instanceof CallLogTabFragment) {
                ((CallLogTabFragment) fragment).onRemoveSelection();
            }
        }
    }

    /**
     * Unlike leaveConversation, there is no confirmation. Any call tied to the chat is ended, the
     * conversation is closed, and the panel is removed when it showed this chat.
     */
    @Override
    public void onGroupChatDismissed(final GroupChatBean chatBean) {
        final CommunicationFragment communicationFragment = getCommunicationFragment();
        if (hasConversation(chatBean)) {
            closeCallForChat(chatBean);
        }

        if (communicationFragment != null) {
            communicationFragment.closeConversation(chatBean);

            removeCommunicationFragmentIfCurrentChat(chatBean, communicationFragment);
        }

        // Update tab
        GroupChatBean groupChatBean = chatBean;
        if (groupChatBean.getXmppRoom().getRoomJid().equals(
                MockMSRPChatManager.getInstance().getOwnRoomId())) {
            updateRoomsTab();
        }
    }

    @Override
    public void onContactRemoved(AbstractContact contact) {
        String jid = "";

        // The JID is the first JID for an extended contact or the URI for an XMPP contact. The
        // communication panel is removed when the current chat's session id equals it.
        if (contact instanceof ExtendedContact) {
            if (!((ExtendedContact) contact).getJidList().isEmpty()) {
                jid = ((ExtendedContact) contact).getJidList().get(0);
            }
        } else if (contact instanceof XMPPContact) {
            jid = ((XMPPContact) contact).getUri();
        }

        ChatBean currentChatBean = MockMSRPChatManager.getInstance().getCurrentChat();
        if (!TextUtils.isEmpty(jid) && currentChatBean != null && jid.equals(currentChatBean.getSessionId())) {
            panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        }
    }

    @Override
    public void onRoomsGuestLinkDataRetrieved(final String guestLinkData, final String userName, final String roomId, final int action) {
        // Handles the guest link on the UI thread, passing through the room, user, link data and
        // action.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GuestClientUtils.handleLink(MainActivity.this, roomId, userName, guestLinkData, action);
            }
        });
    }

    @Override
    public void onEmptyCommunicationFragment() {
        // Removing the fragment and invalidating the menu lets onPrepareOptionsMenu hide the
        // tablet header and full-screen button.
        panelController.removeFragment("COMMUNICATION_FRAGMENT_TAG");
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onGuestClientRequestReceived(GuestIQ iqe) {
        // The tab badge is refreshed through a posted update, while the rooms fragment, if
        // attached, gets the request directly.
        updateRoomsTab();
        Fragment roomsTab = tabsAdapter.getItemByTag("rooms");
        if (roomsTab != null && roomsTab.isAdded()) {
            ((RoomsTabFragment) roomsTab).onGuestClientRequestReceived(iqe);
        }
    }

    /**
     * Posts the update to the UI thread. The icon shows whether the own room is joined, and the
     * badge counts pending guest clients. For 2 pending guests the description is the tab label,
     * the joined text if joined, the pending-items text with the plural word, and a trailing
     * newline.
     */
    public void updateRoomsTab() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TabLayout.Tab tab = tabsAdapter.getTabByTag("rooms");
                if (tab != null) {
                    View v = tab.getCustomView();
                    if (null != v) {
                        ImageView tv = (ImageView) v.findViewById(R.id.tab_icon);
                        String myRoomTabString = getString(R.string.accessibility_my_room_tab_label);
                        if (MockMSRPChatManager.getInstance().isOwnRoomJoined()) {
                            tv.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms_joined));
                            myRoomTabString += "\n";
                            myRoomTabString += getString(R.string.accessibility_myroom_joined);
                        } else {
                            tv.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.tab_rooms));
                        }

                        int count = ClientCommonApplication.getInstance().getXmppManager().getRoomPendingGuestClients().size();
                        TextView tv2 = (TextView) (tab.getCustomView().findViewById(R.id.tab_badge));
                        if (tv2 != null) {
                            if (count > 0) {
                                tv2.setVisibility(View.VISIBLE);
                            } else {
                                tv2.setVisibility(View.INVISIBLE);
                            }
                            tv2.setText("" + count);
                        }
                        if (count >= 1) {
                            myRoomTabString += "\n";
                            myRoomTabString += getString(R.string.accessibility_count_pending_guest_items, count,
                                    (count == 1 ? getString(R.string.accessibility_guest_request) : getString(R.string.accessibility_guest_requests)));
                        }
                        myRoomTabString += "\n";
                        v.setContentDescription(myRoomTabString);
                    }
                }
            }
        });
    }

    // Chooser mode arguments: (source, request type[, call id]); source 2 = SIP, 1 = XSI,
    // request type 1 = new call, 2 = transfer, 3 = conference

    @Override
    public void requestNewSipCall() {
        // Each request method sets the mode before calling initTabs, because initTabs reads the
        // mode to drop the chat and rooms tabs. It then shows the chooser.
        mode.setModeChooser(2, 1);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestSipTransfer(int callId) {
        mode.setModeChooser(2, 2, callId);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestSipConference(int callId) {
        mode.setModeChooser(2, 3, callId);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestNewXsiCall() {
        mode.setModeChooser(1, 1);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestXsiTransfer() {
        mode.setModeChooser(1, 2);
        initTabs();
        enableChoosingOptions();
    }

    @Override
    public void requestXsiConference() {
        mode.setModeChooser(1, 3);
        initTabs();
        enableChoosingOptions();
    }

    private void enableChoosingOptions() {
        // Replace right fragment
        showContactChooserFragment();

        // Hide current call view
        current_calls_layout.setVisibility(View.GONE);
    }

    public boolean isModeChooser() {
        return mode.isModeChooser();
    }

    private void showContactChooserFragment() {

        // An existing chooser fragment is brought forward and given the new mode, so a second one
        // is not stacked.
        if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
            IncallContactChooserFragment cdf = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
            cdf.updateMode(mode);
        } else {
            panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode));
        }
    }

    private void updateContactChooserFragmentContactInfo(AbstractContact contact) {
        // On tablets the chooser panel receives the contact and is created with it if missing. On
        // phones the chooser's static helper shows a number picker for the contact. The overloads
        // for call logs, directory entries and dialled numbers follow the same split.
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment cdf = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                cdf.updateContact(contact);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, contact));
            }
        } else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, mode, contact);
        }
    }

    private void updateContactChooserFragmentContactInfo(CallLogInfo contact) {
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment cdf = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                cdf.updateContact(contact);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, contact));
            }
        } else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, mode, contact);
        }
    }

    private void updateContactChooserFragmentContactInfo(ContactInfo contact) {
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment cdf = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                cdf.updateContact(contact);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, contact));
            }
        } else {
            IncallContactChooserFragment.chooseNumberForContactInfo(this, mode, contact);
        }
    }

    private void updateContactChooserFragmentNumber(String newNumber) {
        if (app.isTablet()) {
            if (panelController.contains("CONTACT_CHOOSER_FRAGMENT_TAG")) {
                IncallContactChooserFragment cdf = (IncallContactChooserFragment) panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG");
                cdf.updateNumber(newNumber);
            } else {
                panelController.showFragment("CONTACT_CHOOSER_FRAGMENT_TAG", IncallContactChooserFragment.newInstance(mode, newNumber));
            }
        } else {
            IncallContactChooserFragment.chooseNumberFromDialpad(this, mode, newNumber);
        }
    }

    /**
     * enableDrawer and disableDrawer mirror each other. Lock mode, toggle state and indicator
     * change together, and syncState redraws before updatePresenceIcon sets the navigation icon to
     * the drawer icon or the back arrow.
     */
    public void enableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_IDLE);
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.syncState();
        updatePresenceIcon(true);
    }

    public void disableDrawer() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerToggle.onDrawerStateChanged(DrawerLayout.STATE_DRAGGING);
        drawerToggle.setDrawerIndicatorEnabled(false);
        drawerToggle.syncState();
        updatePresenceIcon(false);
    }

    /**
     * Builds the item ids of the left drawer list.
     */
    private ArrayList<Integer> generateLeftDrawerContent() {
        // Item ids in display order; the numbers must match the switch in DrawerItemClickListener.
        // With no optional feature configured and no help URL, the list is just settings and
        // about, [5, 7].
        ArrayList<Integer> content = new ArrayList<>();

        if (shouldShowCallSettings()) {
            content.add(4); // call settings
        }

        content.add(5); // settings
        if (app.getUCConfiguration().isUpdateEmergencyLocationEnabled() &&
                app.getUCConfiguration().isUpdateLocationAtWill()) {
            content.add(9); // emergency location
        }
        if (app.getUCConfiguration().isCallCenterEnabled() && LicenseManager.getInstance().isCallCenterLicensed()) {
            content.add(6); // call center
        }

        if (app.getUCConfiguration().isTestCallsEnabled()) {
            content.add(3); // test call
        }

        if (app.getUCConfiguration().isExternalLinkShown()) {
            content.add(10); // external link
        }

        content.add(7); // about

        if (!TextUtils.isEmpty(UCSharedPreference.getHelpUrl())) {
            content.add(8); // help
        }

        return content;
    }

    private boolean shouldShowCallSettings() {
        UCConfiguration config = app.getUCConfiguration();

        // Call settings appear if any one of the listed call services is shown or my room is
        // enabled.
        return (config.isBroadworksAnywhereShown() || config.isBroadworksMobilityShown() ||
                config.isDefaultCallTypeShown() || config.isRemoteOfficeShown() ||
                config.isCallForwardingAlwaysShown() || config.isCallForwardingBusyShown() ||
                config.isCallForwardingNotReachableShown() || config.isCallForwardingNoAnswerShown() ||
                config.isCallingLineIdDeliveryBlockingShown() || config.isDoNotDisturbShown() ||
                config.isSimultaneousRingPersonalShown() || config.isConnectedLineIdentificationPresentationShown() ||
                config.isConnectedLineIdentificationRestrictionShown() || config.isMyRoomEnabled());
    }

    private void handleExternalLink() {
        // A link that no activity can handle shows a not-supported toast.
        try {
            Intent externalLinkIntent = new Intent();
            externalLinkIntent.setData(Uri.parse(app.getUCConfiguration().getExternalLink()));
            externalLinkIntent.setAction(Intent.ACTION_VIEW);
            startActivity(externalLinkIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MainActivity.this, R.string.feature_not_supported, Toast.LENGTH_LONG).show();
        }
    }

    private void initiateChat(String uri) {
        // Unknown URIs do nothing. Otherwise the chat tab is selected unless rooms is the current
        // tab, the chat becomes current, and the communication panel either restarts the chat in
        // its existing fragment or is created with init_chat set.
        ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(uri);
        if (chatBean != null) {
            if (!tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getTag().equals("rooms")) {
                onChatEvent();
            }
            MockMSRPChatManager.getInstance().setCurrentChat(chatBean);
            CommunicationFragment fragment = getCommunicationFragment();
            if (fragment != null) {
                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG");
                fragment.initiateChat();
            } else {
                Bundle args = new Bundle();
                args.putBoolean("init_chat", true);

                panelController.showFragment("COMMUNICATION_FRAGMENT_TAG", args);
            }
        }
    }

    @Override
    public void initiateChat(ChatBean chatBean) {
        Message msg = handler.obtainMessage(MESSAGE_TYPE_STARTCHAT);
        msg.obj = chatBean.getSessionId();
        handler.sendMessage(msg);
    }

    class InitThread extends Thread {
        @Override
        public void run() {
            // A failure while loading smileys is logged and ends the thread.
            try {
                SmileyHelper.initSmileysMap(MainActivity.this);
            } catch (Exception e) {
                Log.e(Log.getTagClient(getClass()), "", e);
            }
        }
    }

}
