package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.utils.ApplicationVersion;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HtmlUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AboutFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = AboutFragment.class.getSimpleName();

    /**
     * Exactly one of these three is selected after onViewCreated; onClick keeps them mutually
     * exclusive.
     */
    private Button info;
    private Button privacy;
    private Button legal;
    /**
     * Visible only while the privacy page is shown.
     */
    private TextView sendPrivacyEmail;

    private ImageView appLogo;
    private View topDotLine;
    private View bottomDotLine;
    private TextView versionTextView;
    private TextView copyrightTextView;
    private TextView buildNumberTextView;
    private Toolbar toolbar;

    private WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null parent means layout params on the XML root are not applied against
        // the container.
        return inflater.inflate(R.layout.about_fragment, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        initToolbar(view);
        toolbar = (Toolbar)view.findViewById(R.id.tool_bar);
        

        // Each ID must exist in about_fragment, since every result is used without a null check.
        info = (Button) view.findViewById(R.id.info);
        info.setOnClickListener(this);
        privacy = (Button) view.findViewById(R.id.privacy);
        privacy.setOnClickListener(this);
        legal = (Button) view.findViewById(R.id.legal);
        legal.setOnClickListener(this);
        sendPrivacyEmail = (TextView) view.findViewById(R.id.sendEmail);
        sendPrivacyEmail.setOnClickListener(this);

        appLogo = (ImageView) view.findViewById(R.id.appLogo);
        topDotLine = view.findViewById(R.id.topDotLine);
        //hide from accessibility app to prevent multiple announcements
        ViewCompat.setImportantForAccessibility(topDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        bottomDotLine = view.findViewById(R.id.bottomDotLine);
        //hide from accessibility app to prevent multiple announcements
        ViewCompat.setImportantForAccessibility(bottomDotLine, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        versionTextView = (TextView) view.findViewById(R.id.version_name);
        versionTextView.setText(getVersionString());
        copyrightTextView = (TextView) view.findViewById(R.id.copyright);
        copyrightTextView.setText(getCopyrightString());
        buildNumberTextView = (TextView) view.findViewById(R.id.build_number);
        // Filled in without a tablet or mobile suffix, unlike the version text.
        buildNumberTextView.setText(ApplicationVersion.getApplicationBuild(getActivity()));


        webView = (WebView) view.findViewById(R.id.legalWebView);
        // Wide viewport plus overview mode makes a page wider than the view zoom out to fit its
        // width.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // The pages are static HTML, so scripting stays off.
        webView.getSettings().setJavaScriptEnabled(false);

        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        // A fully transparent colour lets the fragment's own background show behind the page.
        webView.setBackgroundColor(0x00000000); // transparent

        // Must come after the WebView setup: onClick loads the info page into it and sets the tab
        // and control visibility. Info is not yet selected, so the guard passes.
        info.performClick();
    }

    /**
     * Appends a device label to the version. For example, version "2.1" on a tablet becomes "2.1
     * (" plus the version_tablet text plus ")". That string is then formatted into
     * pre_about_mgs_version.
     */
    private String getVersionString() {
        String applicationVersion = ApplicationVersion.getApplicationVersion(getActivity());
        ClientCommonApplication clientApplication = ClientCommonApplication.getInstance();
        String versionWithDevice;
        if(clientApplication.isTablet())
           versionWithDevice =  applicationVersion + " (" + getString(R.string.version_tablet) + ")";
        else
            versionWithDevice = applicationVersion + " (" + getString(R.string.version_mobile) + ")";

        String versionName;
        try{
            // If the resource's format does not accept the argument, getString throws. The
            // fallback then shows the raw resource text without a version.
            versionName = getString(R.string.pre_about_mgs_version, versionWithDevice);
        }catch (Exception exp){
            versionName = getString(R.string.pre_about_mgs_version);
        }

        return versionName;
    }

    /**
     * Joins three string resources with newlines, no trailing newline.
     */
    private String getCopyrightString(){
        StringBuilder str_rtn = new StringBuilder();
        str_rtn.append(getString(R.string.app_name_with_product_family_prefix));
        str_rtn.append("\n").append(getString(R.string.app_copyright));
        str_rtn.append("\n").append(getString(R.string.app_website));
        return str_rtn.toString();
    }

    @Override
    public void onClick(View v) {
        // Each tab case is guarded by isSelected, so tapping the current tab does nothing.
        switch (v.getId()) {

            case R.id.info:
                if (!info.isSelected()) {
                    // The base URL lets relative references inside the HTML resolve to the app's
                    // raw resources.
                    webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(getActivity(), R.raw.info), "text/html", null, null);
                    info.setSelected(true);
                    privacy.setSelected(false);
                    legal.setSelected(false);
                    toggleInfoControls(View.VISIBLE);
                    sendPrivacyEmail.setVisibility(View.GONE);
                }
                break;


            case R.id.privacy:
                if(!privacy.isSelected()){
                    webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(getActivity(),   R.raw.license), "text/html", null, null);
                    info.setSelected(false);
                    privacy.setSelected(true);
                    legal.setSelected(false);
                    toggleInfoControls(View.GONE);
                    // The email link is offered only alongside the license page.
                    sendPrivacyEmail.setVisibility(View.VISIBLE);
                }
                break;


            case R.id.legal:
                if (!legal.isSelected()) {
                    webView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(getActivity(), R.raw.legal), "text/html", null, null);
                    info.setSelected(false);
                    privacy.setSelected(false);
                    legal.setSelected(true);
                    toggleInfoControls(View.GONE);
                    sendPrivacyEmail.setVisibility(View.GONE);
                }
                break;


            case R.id.sendEmail:
                HtmlUtils.sendLicenseAgreementViaEmail(getActivity());
                break;
        }
    }

    /** Toggles visibility of the general information views like: logo, copy right, version, build number etc */
    private void toggleInfoControls(int visibility){
        topDotLine.setVisibility(visibility);
        appLogo.setVisibility(visibility);
        copyrightTextView.setVisibility(visibility);
        versionTextView.setVisibility(visibility);
        buildNumberTextView.setVisibility(visibility);
        bottomDotLine.setVisibility(visibility);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(toolbar != null){
            // Announces the toolbar title each time the fragment resumes, so screen-reader users
            // hear which screen they are on.
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }
    
    private void initToolbar(View rootView) {
        toolbar = (Toolbar) rootView.findViewById(R.id.tool_bar);
        toolbar.setVisibility(View.VISIBLE);
        // The about_header format receives the app name taken from a separate R class.
        String text = String.format(getResources().getString(
        		R.string.about_header),getResources().getString(
        				com.belrito.ums.R.string.app_name));
        toolbar.setTitle(text);
        updateToolbar();
        
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        // The back arrow delegates to the activity's normal back handling.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
       
    }

    @Override
    public void updateToolbar() {
        // Skipped once the fragment has no activity or is detached, so late calls do nothing.
        if((getActivity() != null) && !isDetached()){
            getActivity().supportInvalidateOptionsMenu();
        }
        
        if (toolbar != null) {
            // The toolbar's own menu is prepared directly through onPrepareOptionsMenu.
            onPrepareOptionsMenu(toolbar.getMenu());
        }
    }

    @Override
    protected View getFocusPool() {
        return null;
    }

}
