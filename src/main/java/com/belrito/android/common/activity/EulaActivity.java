/*
 * Shows the license agreement and lets the user accept it, decline it or email it. The web view is
 * set up for static content, and the buttons stay hidden behind a progress dialog. After a
 * one-second pause, a background thread posts the HTML load and the button setup to the UI thread.
 * Accepting after a confirmation stores the acceptance, starts the login screen and finishes.
 * Declining after a warning finishes without storing anything.
 */
package com.belrito.android.common.activity;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCSharedPreference;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import org.belrito.android.R;

public class EulaActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = EulaActivity.class.getSimpleName();

    private WebView eulaView;
    private Button acceptButton;
    private Button rejectButton;
    private ImageView emailLicenseImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // view initialize
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);
        // set styles program-way
        eulaView = (WebView) findViewById(R.id.eulaWebView);
        // Wide viewport plus overview mode fit the page width to the screen; scripts and zoom are
        // turned off.
        eulaView.getSettings().setUseWideViewPort(true);
        eulaView.getSettings().setLoadWithOverviewMode(true);
        eulaView.getSettings().setJavaScriptEnabled(false);
        eulaView.getSettings().setBuiltInZoomControls(false);
        eulaView.getSettings().setSupportZoom(false);
        eulaView.getSettings().setDisplayZoomControls(false);

        eulaView.setBackgroundColor(Color.TRANSPARENT);
        // find buttons
        acceptButton = (Button) findViewById(R.id.eula_accept_button);
        rejectButton = (Button) findViewById(R.id.eula_reject_button);
        emailLicenseImg = (ImageView) findViewById(R.id.email_license_imgview);
        // make buttons invisible while loading web page
        acceptButton.setVisibility(View.GONE);
        rejectButton.setVisibility(View.GONE);
        emailLicenseImg.setVisibility(View.GONE);
        // Paired with hideProgressDialog once the content has been loaded.
        ProgressActivity.showProgressDialog(this);

        // load html content with delay task
        new Thread() {
            @Override
            public void run() {

                try {
                    // Fixed one-second delay before loading; an interrupt only shortens it.
                    sleep(1000);
                } catch (InterruptedException e) {
                }

                // Views may only be touched on the UI thread, so the loading and setup are posted
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A base URL under android_res/raw lets relative references in the HTML
                        // resolve to raw resources.
                        eulaView.loadDataWithBaseURL("file:///android_res/raw/", HtmlUtils.getHtmlContentData(EulaActivity.this, R.raw.license), "text/html",null, null);
                        // register click listeners
                        acceptButton.setOnClickListener(EulaActivity.this);
                        rejectButton.setOnClickListener(EulaActivity.this);
                        emailLicenseImg.setOnClickListener(EulaActivity.this);
                        // make buttons and "accept license" text visible
                        acceptButton.setText(EulaActivity.this.getString(R.string.eula_accept));
                        acceptButton.setVisibility(View.VISIBLE);
                        rejectButton.setText(EulaActivity.this.getString(R.string.eula_decline));
                        rejectButton.setVisibility(View.VISIBLE);
                        emailLicenseImg.setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.license)).setText(EulaActivity.this.getString(R.string.license_agreement));
                        ProgressActivity.hideProgressDialog(EulaActivity.this);
                    }
                });
            }
        }.start();

    }

    @Override
    public void onDestroy(){
        // Clears the click listeners that point back at this activity.
        acceptButton.setOnClickListener(null);
        rejectButton.setOnClickListener(null);
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // A fresh untitled builder is made for each click; only the reject and accept branches use
        // it.
        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        builder.setTitle(null);

        switch (view.getId()) {
            case R.id.email_license_imgview:
                HtmlUtils.sendLicenseAgreementViaEmail(this);
                break;
            case R.id.eula_reject_button:
                // show decline warning
                builder.setMessage(String.format(EulaActivity.this.getString(R.string.decline_content), EulaActivity.this.getString(com.belrito.ums.R.string.app_name)));
                builder.setPositiveButton(R.string.review_eula, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reviewing only closes the warning and returns to the agreement.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.decline_exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        EulaActivity.this.finish();
                    }
                });
                builder.build().show();
                break;
            case R.id.eula_accept_button:
                // show accept warning
                builder.setMessage(getString(R.string.accept_content));
                builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The acceptance is stored before the login screen starts.
                        UCSharedPreference.setLisenceAccepted(true);
                        LoginActivity.startLoginActivity(EulaActivity.this);
                        dialog.dismiss();
                        // Finishing takes the agreement screen off the back stack, leaving the
                        // login screen.
                        EulaActivity.this.finish();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.build().show();
                break;
        }
    }
}
