/*
 * Shows the four rule actions for one presence state and lets the user pick one, then sends the
 * choice as a custom presence rule through the XMPP manager. When the view is created it reads the
 * state key and presence id from the arguments, hides the actions behind a progress view and asks
 * for the current rules. The reply comes back through onCustomPresenceRulesDataReceived, which
 * caches the list, reveals the actions and checks the one matching this state. A click builds one
 * rule and sends it, hiding the actions again until a received or failed callback restores them.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.view.PresenceRulesAction;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.CustomPresenceRulesListener;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.belrito.xmpp.android.core.CustomPresenceRule;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesConfigureFragment extends BaseFragment implements OnClickListener, OwnAvatarChangedListener, OwnPresenceChangedListener, ConnectionEventListener,
        CustomPresenceRulesListener {

    
    private TextView configure_presence_info;
    
    /**
     * Presence state key from the "extra_mode" argument; it is put on each rule sent and compared,
     * ignoring case, with the state of each received rule.
     */
    private String mode;
    private String presence;
    private int presenceID;
    private PresenceRulesAction none;
    private PresenceRulesAction forward_to_number;
    private PresenceRulesAction forward_to_voicemail;
    private PresenceRulesAction silent_alert;
    private RelativeLayout progress;
    private LinearLayout presence_configure;
    private OwnPresenceManager ownPresenceManager;
    private Toolbar toolbar;
    /**
     * Last rule list received, kept so a failed upload can redraw the view from it.
     */
    private ArrayList<CustomPresenceRule> rules;

    /**
     * Each action view's tag is one of these strings, sent as the rule action; received rules are
     * mapped back to a view with findViewWithTag, which compares with equals, so a received action
     * must match one of these exactly, case included.
     */
    private static final String CUSTOM_PRESENCE_CLEAR = "clear";
    private static final String CUSTOM_PRESENCE_FORWARDTONUMBER = "forwardtonumber";
    private static final String CUSTOM_PRESENCE_FORWARDTOVOICE = "forwardtovoice";
    private static final String CUSTOM_PRESENCE_SILENTALERT = "silentalert";

    /**
     * Fetches the presence manager from the application singleton when the fragment is built, so
     * the application instance must already exist.
     */
    public PresenceRulesConfigureFragment() {

        ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The connection listener lives from onCreate to onDestroy, so it outlasts view
        // recreation, unlike the presence listener added in onViewCreated.
        ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.presence_rules_configure_fragment, container, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);
        // Tied to the view's lifetime; removed again in onDestroyView.
        ownPresenceManager.addOwnPresenceChangedListener(this);

        // Arguments are read before initToolbar because the toolbar title uses presence; with no
        // arguments, mode and presence stay null.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getString("extra_mode");
            presenceID = args.getInt("extra_presence");
            presence = ResUtils.getXMPPStatusText(getActivity(), presenceID);
        }
        initToolbar(v);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();

        // Actions stay hidden behind the progress view until the first rules reply arrives.
        progress = (RelativeLayout) v.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        
        presence_configure = (LinearLayout) v.findViewById(R.id.presence_configure);
        presence_configure.setVisibility(View.GONE);
        
        configure_presence_info = (TextView) v.findViewById(R.id.configure_presence_info);
        
        // The presence name is wrapped in bold tags and inserted into the formatted string, then
        // parsed as HTML; skipped when the fragment has no activity.
        if (activity != null) {
            String infoStart = "<b>" + presence + "</b>";
            String infoText = activity.getString(R.string.configure_presence_info_2, infoStart);

            configure_presence_info.setText(Html.fromHtml(infoText));        
        }

        // Every action view gets a title, an action number, its tag constant and this fragment as
        // click listener; onClick and the rules callback both depend on these tags.
        none = (PresenceRulesAction) v.findViewById(R.id.none);
        none.setTitle(R.string.presence_rule_none);
        none.setAction(4);
        none.setTag(CUSTOM_PRESENCE_CLEAR);
        none.setOnClickListener(this);

        forward_to_number = (PresenceRulesAction) v.findViewById(R.id.forward_to_number);
        forward_to_number.setTitle(R.string.presence_rule_forward_to_number);
        forward_to_number.setAction(0);
        forward_to_number.setTag(CUSTOM_PRESENCE_FORWARDTONUMBER);
        forward_to_number.setOnClickListener(this);

        forward_to_voicemail = (PresenceRulesAction) v.findViewById(R.id.forward_to_voicemail);
        forward_to_voicemail.setTitle(R.string.presence_rule_forward_to_voicemail);
        forward_to_voicemail.setAction(1);
        forward_to_voicemail.setTag(CUSTOM_PRESENCE_FORWARDTOVOICE);
        forward_to_voicemail.setOnClickListener(this);

        silent_alert = (PresenceRulesAction) v.findViewById(R.id.silent_alert);
        silent_alert.setTitle(R.string.presence_rule_silent_alert);
        silent_alert.setAction(2);
        silent_alert.setTag(CUSTOM_PRESENCE_SILENTALERT);
        silent_alert.setOnClickListener(this);

        // The listener is set before the request so the reply reaches
        // onCustomPresenceRulesDataReceived; it is removed in onDestroy.
        ClientCommonApplication.getInstance().getXmppManager().setCustomPresenceRulesListener(this);
        ClientCommonApplication.getInstance().getXmppManager().getCustomPresenceRules();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads the title out for accessibility each time the fragment resumes.
        if (toolbar != null)
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
    }

    /**
     * updateToolbar runs before the title is set; the back arrow hands navigation to the
     * activity's back handling.
     */
    private void initToolbar(View v) {

        toolbar = (Toolbar) v.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setTitle(presence);
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
        // Menu invalidation is skipped when detached, but the toolbar's own menu is still prepared
        // directly whenever the toolbar exists.
        if (getActivity() != null && !isDetached()) {
            getActivity().supportInvalidateOptionsMenu();
        }

        if (toolbar != null)
            onPrepareOptionsMenu(toolbar.getMenu());

    }

    @Override
    public void onDestroyView() {

        ownPresenceManager.removeOwnPresenceChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        ClientCommonApplication.getInstance().getConnectionManager().removeConnectionEventListener(this);
        ClientCommonApplication.getInstance().getXmppManager().removeCustomPresenceRulesListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View arg0) {

        // Clicks from any other view are ignored.
        if (arg0.equals(none) || arg0.equals(forward_to_number) || arg0.equals(forward_to_voicemail) || arg0.equals(silent_alert)) {
            // Forwarding to a number needs the number first
            if (arg0.equals(forward_to_number) && !forward_to_number.hasParam()) {
                ((PresenceRulesAction) arg0).showParamDialog();
            } else {
                // Sends a one-element list: state from mode, action from the clicked view's tag,
                // param from the view, e.g. silent alert gives action "silentalert" for this mode.
                ArrayList<CustomPresenceRule> rules = new ArrayList<CustomPresenceRule>();
                CustomPresenceRule rule = new CustomPresenceRule();
                rule.setPresenceState(mode);
                rule.setAction((String) ((PresenceRulesAction) arg0).getTag());
                rule.setParam(((PresenceRulesAction) arg0).getParam());
                rules.add(rule);

                // Hides the actions while the save is pending; they reappear via the
                // received-rules callback or the failure path, which replays the cached list.
                progress.setVisibility(View.VISIBLE);
                presence_configure.setVisibility(View.GONE);

                ClientCommonApplication.getInstance().getXmppManager().setCustomPresenceRules(rules);
            }
        }
    }

    /**
     * Unchecks all four actions, then checks v; a null v leaves all unchecked.
     */
    private void checkAction(PresenceRulesAction v) {

        none.setChecked(false);
        forward_to_number.setChecked(false);
        forward_to_voicemail.setChecked(false);
        silent_alert.setChecked(false);

        if (v != null)
            v.setChecked(true);
    }

    @Override
    public void onPresenceChanged() {

    }

    @Override
    protected View getFocusPool() {

        return null;
    }

    /**
     * Guards the callbacks below, which may arrive after the fragment has lost its activity or
     * while it is finishing.
     */
    private boolean isParentActivityAlive() {

        return getActivity() != null && !getActivity().isFinishing();
    }

    private void handleConnectivityChange() {

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                }
            });
        }
    }

    @Override
    public void onConnectivityChange() {

        handleConnectivityChange();
    }

    @Override
    public void onLogoutXmppOnlyStarted() {

    }

    @Override
    public void onLoginXmppOnlyStarted() {

    }

    /**
     * The failure message is posted to the UI thread, and only while the activity is alive.
     */
    @Override
    public void onXmppOnlyConnectFailed() {

        handleConnectivityChange();

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_failed_to_connect));
                }
            });
        }
    }

    /**
     * Same guard and UI-thread posting as the failure case, with the connected message.
     */
    @Override
    public void onXmppOnlyConnect() {

        handleConnectivityChange();

        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    BackgroundToast.show(getActivity(), getString(R.string.xmpp_connected));
                }
            });
        }
    }

    @Override
    public void onAvatarChanged() {

    }

    private void setRules(ArrayList<CustomPresenceRule> rules) {
        this.rules = rules;
    }

    private ArrayList<CustomPresenceRule> getRules() {
        return rules;
    }

    /**
     * A null list changes nothing, so the progress view stays up. Otherwise the list is cached and
     * the actions shown. Rules are scanned in order: each one whose state differs checks none, and
     * the first matching one checks its view, copies its param and stops. Example: [rule for
     * another state, rule for this mode with "forwardtonumber"] checks none, then forward to
     * number. An empty list, or no match, leaves none checked.
     */
    @Override
    public void onCustomPresenceRulesDataReceived(final ArrayList<CustomPresenceRule> rules) {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (rules != null) {
                        setRules(rules);
                        progress.setVisibility(View.GONE);
                        presence_configure.setVisibility(View.VISIBLE);

                        if (!rules.isEmpty()) {
                            for (final CustomPresenceRule rule : rules) {
                                if (rule.getPresenceState().equalsIgnoreCase(mode)) {
                                    View root = getView();
                                    // A matching rule whose action matches no tag gives null, so
                                    // checkAction unchecks all four.
                                    PresenceRulesAction v = root != null ? (PresenceRulesAction) root.findViewWithTag(rule.getAction()) : null;
                                    checkAction(v);
                                    if (v != null) {
                                        v.setParam(rule.getParam());
                                    }
                                    return;
                                }
                                checkAction(none);
                            }

                        } else {
                            checkAction(none);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the save error, then replays the cached rules to restore the checked action and hide
     * the progress view; if no list was received yet, the null list changes nothing.
     */
    @Override
    public void onCustomPresenceRulesDataUploadFailed() {
        if (isParentActivityAlive()) {
            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Toast.makeText(getActivity(), R.string.presence_rules_save_error, Toast.LENGTH_SHORT).show();
                    // Restore the view from the last received rules
                    onCustomPresenceRulesDataReceived(getRules());
                }
            });
        }

    }
}
