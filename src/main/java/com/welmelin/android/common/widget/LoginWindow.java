package com.welmelin.android.common.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.listener.OnLoginEventListener;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.stub.LoginSpinnerStubTab;
import com.welmelin.android.common.widget.stub.MainLoginStubTab;
import com.welmelin.android.common.widget.stub.ServerUrlLoginStubTab;
import com.welmelin.android.common.widget.stub.SigningUserInfo;
import com.welmelin.android.common.widget.stub.StubEventListener;
import com.welmelin.android.common.widget.stub.StubTabBase;

import org.belrito.android.R;

/**
 * Hosts the login tabs as lazily inflated ViewStubs. Tab types: 0 is main login, 1 is server URL,
 * 4 is signing in, 5 is sign-out page and 6 is cancelling. Types 4 to 6 share one spinner tab.
 */
public class LoginWindow extends LinearLayout implements ILoginWindowAdapter, StubEventListener {
    private final String TAG = getClass().getSimpleName();
    // Data members
    protected Activity parentActivity;
    protected OnLoginEventListener onloginListener;
    
    protected View mainView;

    protected LoginSpinnerStubTab loginSigningStubTab;
    
    private ViewStub dmgmtLoginViewStub, mainLoginViewStub, loginSigningViewStub;

    private StubTabBase dmgmtLoginStubTab;

    private MainLoginStubTab mainLoginStubTab;

    private SigningUserInfo currentUserInfo;

    private int currentTabType;

    private static final int MSG_AUTOLOGIN = 0;

    public LoginWindow(Activity parent, OnLoginEventListener listener, int viewType) {
        super(parent);
        onloginListener = listener;
        parentActivity = parent;
        // Empty user info means no credentials, and this constructor never attempts auto-login.
        currentUserInfo = new SigningUserInfo("", "", false);
        init(viewType, false);
    }

    public LoginWindow(Activity parent, OnLoginEventListener listener, SigningUserInfo userInfo) {
        super(parent);
        onloginListener = listener;
        parentActivity = parent;
        currentUserInfo = userInfo;
        // With no build-time login URL, the user starts on the server URL tab. Auto-login is only
        // tried if preferences say the user was logged in.
        if(TextUtils.isEmpty(UCBuildTimeProperties.LOGIN_URL)){
        	Log.v(TAG, "LoginWindow isDMGMTFeatureEnabled");
            init(1, UCSharedPreference.isLoggedIn());
        } else {
        	Log.v(TAG, "LoginWindow else isDMGMTFeatureEnabled");
            init(0, UCSharedPreference.isLoggedIn());
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @SuppressLint("InflateParams")
	protected void init(int viewType, boolean checkAutoSignin) {
        mainView = View.inflate(getContext(), R.layout.login, this);
        // Reference the ViewStubs, but keep them invisible. (load them lazily)
        this.dmgmtLoginViewStub = (ViewStub) mainView.findViewById(R.id.dmgmt_loginstub_input);
        this.mainLoginViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_input);
        this.loginSigningViewStub = (ViewStub) mainView.findViewById(R.id.loginstub_signing);
        // Auto-login is posted rather than run directly, so it happens on a later loop pass after
        // construction. At that point currentTabType is still 0, so onStartLogin takes the
        // main-login branch and switches to tab 4.
        if (checkAutoSignin && currentUserInfo.hasCredentials() && currentUserInfo.getRememberPassword()) {
			mHandler.sendEmptyMessage(MSG_AUTOLOGIN);
		} else {
			switchStub(viewType, true);
		}

    }
    
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTOLOGIN:
                    onStartLogin(currentUserInfo);
                    break;
            }
        }
    };

    /**
     * The different stubs/tabs will be shown or hidden based on which one
     * is currently active.
     * 
     * @param type
     */
    @SuppressWarnings("incomplete-switch")
	private void switchStub(int type, boolean initLoad) {
        currentTabType = type;
        // hide/unload the current Stub/tab
        if (dmgmtLoginStubTab != null && this.dmgmtLoginViewStub != null) {
        	this.dmgmtLoginViewStub.setVisibility((type == 1) ? View.VISIBLE : View.GONE);
        }
        if (mainLoginStubTab != null) {
        	this.mainLoginViewStub.setVisibility((type == 0) ? View.VISIBLE : View.GONE);
        }
        if (loginSigningStubTab != null) {
        	this.loginSigningViewStub.setVisibility((4 == type || 5 == type || 6 == type) ? View.VISIBLE : View.GONE);
        }

        if (type == 0) {
        	if (mainLoginStubTab == null) {
				mainLoginStubTab = new MainLoginStubTab(parentActivity, this.mainLoginViewStub, currentUserInfo, this);
			}
        	// initData runs on every switch to the main tab, not only when the tab is created.
        	mainLoginStubTab.initData();
        } else if (1 == type) {
        	if (dmgmtLoginStubTab == null) {
        		dmgmtLoginStubTab = new ServerUrlLoginStubTab(parentActivity, this.dmgmtLoginViewStub, currentUserInfo, this);
        	}
        } else if (4 == type || 5 == type || 6 == type) {
        	if (loginSigningStubTab == null) {
				loginSigningStubTab = new LoginSpinnerStubTab(parentActivity, this.loginSigningViewStub, currentUserInfo, this);
			}
        	// Types 4, 5 and 6 reuse one tab instance and differ only by the type set here.
        	loginSigningStubTab.setStubTabType(type);
        }
    }

    /* --- ILoginWindowAdapter methods. --- */
	@Override
	public void showSignOutPage() {
		switchStub(5, false);
        loginSigningStubTab.setStubTabType(5);
	}

	@Override
	public void showLoginPage() {
		switchStub(0, false);
	}
    
    @Override
	public void changeLoginView() {
    }
    
	private void startCanceLogin() {
        switchStub(6, false);
		if (onloginListener != null) {
			onloginListener.onCancelLogin();
		}
	}

    /**
     * Handles the back key for the login window.
     * 
     * @return true if the back navigation may proceed, false otherwise.
     */
    @Override
    public boolean onBeforeGoBack() {
        boolean canGoBack = false;
        // In the logging in phase we will allow the
        // back functionality...meaning the login will
        // not take place.
        if (currentTabType == 4) {
            if(!UCSharedPreference.hasRestoreInfo()){
                startCanceLogin();
            }
        } else if (currentTabType != 5 && currentTabType != 6) {
            canGoBack = true;
        }
        return canGoBack;
    }

    /**
     * An event which receives from the login UI's which switches to another tab.
     * 
     * @param sender The StubTab which sends the event.
     * @param newTab The identifier of the tab to be shown next.
     */
    @Override
    public void onSwitchTab(StubTabBase sender, int newTab, boolean initLoad) {
        switchStub(newTab, initLoad);
    }

    @Override
    public void onExitApp() {
        parentActivity.finish();
    }

    /**
     * From the server URL tab this moves on to the main login tab; from the
     * main login tab it shows the signing-in tab and notifies the parent.
     */
    @Override
    public void onStartLogin(SigningUserInfo currentUserInfo) {
        // From the server URL tab this only advances to the main login tab. The listener is
        // notified only when starting from the main tab, and from any other tab nothing happens.
        if (currentTabType == 1) {
            switchStub(0, true);
        } else if (currentTabType == 0) {
            switchStub(4, false);
            if (onloginListener != null) {
                onloginListener.onStartLogin(currentUserInfo);
            }
        }
    }

    /**
     * When the signout button is clicked this method notifies the parent of this event.
     */
    @Override
    public void onStartSignout() {
        if (onloginListener != null) {
            onloginListener.onStartSignout();
        }
    }

    /**
     * Cancels the ongoing login and notifies the parent of this event.
     */
    @Override
    public void onCancelLogin() {
    	startCanceLogin();
    }
}
