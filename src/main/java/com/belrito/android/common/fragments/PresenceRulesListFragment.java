/*
 * Lists four presence states for the user to configure and hands the chosen one to the host
 * activity. Each row is a TextView with a presence icon and a tag holding the state key; onClick
 * casts the activity to OnPesenceSelectedListener and passes that key on. The toolbar,
 * accessibility announcement, listener registration and connection toasts follow the same
 * lifecycle as the configure screen.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.common.activity.PresenceRulesActivity;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.OwnAvatarChangedListener;
import com.belrito.android.xmpp.OwnPresenceChangedListener;
import com.belrito.android.xmpp.OwnPresenceManager;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class PresenceRulesListFragment extends BaseFragment implements OnClickListener, OwnAvatarChangedListener, OwnPresenceChangedListener, ConnectionEventListener {
    /**
     * Application singleton, used here only for the tablet check that picks the online label.
     */
    private ClientCommonApplication app;
    private OwnPresenceManager ownPresenceManager;
    private TextView online;
    private TextView away;
    private TextView busy;
    private TextView offline;
    private Toolbar toolbar;

    public PresenceRulesListFragment() {

        app = ClientCommonApplication.getInstance();
        // Fetched at construction, so the application instance must already exist.
        ownPresenceManager = ClientCommonApplication.getInstance().getOwnPresenceManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate and removed in onDestroy, so it spans view recreation.
        ClientCommonApplication.getInstance().getConnectionManager().addConnectionEventListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.presence_rules_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);
        initToolbar(v);

        // Added after the toolbar is set up and removed in onDestroyView, matching the view's
        // lifetime.
        ownPresenceManager.addOwnPresenceChangedListener(this);

        online = (TextView) v.findViewById(R.id.online);
        // Each row's icon comes from ResUtils.getPresenceDrawable with a different first value and
        // the same second value.
        online.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(0, 2), null, null, null);

        // Only the online label differs between tablet and phone.
        if (app.isTablet()) {
            online.setText(R.string.presence_state_available);
        } else {
            online.setText(R.string.presence_state_available_mobile);
        }
        // The tag is the string handed to the activity on click, so it must be the state key the
        // activity expects.
        online.setTag(PresenceRulesActivity.Modes.AVAILABLE);
        online.setOnClickListener(this);

        away = (TextView) v.findViewById(R.id.away);
        away.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(-30, 2), null, null, null);
        away.setTag(PresenceRulesActivity.Modes.AWAY);
        away.setOnClickListener(this);

        busy = (TextView) v.findViewById(R.id.busy);
        busy.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(100, 2), null, null, null);
        busy.setTag(PresenceRulesActivity.Modes.DND);
        busy.setOnClickListener(this);

        offline = (TextView) v.findViewById(R.id.offline);
        offline.setCompoundDrawablesWithIntrinsicBounds(ResUtils.getPresenceDrawable(-1000, 2), null, null, null);
        // Unlike the other three rows, offline uses a literal key rather than a Modes constant.
        offline.setTag("offline");
        offline.setOnClickListener(this);
    }

    @Override
    public void onResume() {

        super.onResume();

        if (toolbar != null)
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
    }

    private void initToolbar(View v) {

        // Here the title is set before updateToolbar, so menu preparation sees it already in
        // place.
        toolbar = (Toolbar) v.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setTitle(R.string.configure);
        updateToolbar();
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public void updateToolbar() {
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
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // The host activity must implement OnPesenceSelectedListener or the cast throws
        // ClassCastException; the tag cast assumes every row carries a String tag.
        if (v.equals(online) || v.equals(away) || v.equals(busy) || v.equals(offline)) {
            ((OnPesenceSelectedListener) getActivity()).onPesenceSelected((String) v.getTag());
        }
    }

    @Override
    public void onAvatarChanged() {
    }

    @Override
    public void onPresenceChanged() {

    }

    @Override
    protected View getFocusPool() {

        return null;
    }

    /**
     * Guards the connection callbacks against a detached or finishing activity.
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
     * The failure toast is posted to the UI thread only while the activity is alive.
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
     * Same guard as the failure case, with the connected message.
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

    /**
     * Implemented by the host activity to receive the selected state key, one of the Modes values
     * or "offline".
     */
    public interface OnPesenceSelectedListener {

        void onPesenceSelected(String presence);
    };
}
