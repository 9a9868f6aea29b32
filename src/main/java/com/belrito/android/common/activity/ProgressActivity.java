/*
 * Shows and hides a modal progress dialog from any context by starting this activity with an
 * action. The static helpers launch it with a show, chat-show or hide action, and both onCreate
 * and onNewIntent pass the intent to processIntent. processIntent works on the single
 * progressDialog field. A show action creates the dialog once, with a generic or room-preparation
 * message. A hide action cancels it, and the cancel listener clears the field and finishes the
 * activity. Any other action just finishes.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.utils.Log;

import org.belrito.android.R;

public class ProgressActivity extends Activity {
	private static final String TAG = Log.getTagClient(ProgressActivity.class);

	public static final String ACTION_SHOW_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_DIALOG";
	public static final String ACTION_SHOW_PROGRESS_CHAT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_PROGRESS_CHAT_DIALOG";
	public static final String ACTION_HIDE_PROGRESS_DIALOG = "com.belrito.android.common.activity.ACTION_HIDE_PROGRESS_DIALOG";

	/** reference to dialog that's needed for this class only */
	protected ProgressDialog progressDialog = null;

	/****************************************************************************************************************************
	 * Action definitions
	 * 
	 ****************************************************************************************************************************/


    public static void showProgressChatDialog(Context ctx) {
    	Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		// NEW_TASK lets callers that are not activities, such as services or the application,
		// start this activity.
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_SHOW_PROGRESS_CHAT_DIALOG);
		ctx.startActivity(progressIntent);
    }
    
	/**
	 * Creates and shows the progress dialog by starting this activity.
	 */
	public static void showProgressDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_SHOW_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	/**
	 * Hides the progress dialog by starting this activity.
	 */
	public static void hideProgressDialog(Context ctx) {
		Intent progressIntent = new Intent(ctx, ProgressActivity.class);
		// A hide reaches a running instance through onNewIntent only when that instance is reused;
		// a fresh instance has no dialog and just finishes.
		progressIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		progressIntent.setAction(ACTION_HIDE_PROGRESS_DIALOG);
		ctx.startActivity(progressIntent);
	}

	/****************************************************************************************************************************
	 * Life cycle
	 * 
	 ****************************************************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "ProgressActivity:onCreate");

		processIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "ProgressActivity:onNewIntent");
		// Replaces the stored intent so later getIntent calls see the latest request.
		setIntent(intent);
		processIntent(intent);
	}

	private void processIntent(Intent intent) {

		String action = intent.getAction();
		// Both show actions share one path; comparison ignores case, and a null action matches
		// nothing and ends in the final finish.
		if (ACTION_SHOW_PROGRESS_DIALOG.equalsIgnoreCase(action) || ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action)) {
			// An existing dialog is reused with its message unchanged, so a chat show after a
			// plain show keeps the processing text.
			if (progressDialog != null) {
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}
			} else {
				String message = getString(R.string.processing);
				if (ACTION_SHOW_PROGRESS_CHAT_DIALOG.equalsIgnoreCase(action)) {
					message = getString(R.string.preparing_room);					
				}
				// The last argument makes the dialog cancelable, so Back also cancels it and runs
				// the listener below.
				progressDialog = ProgressDialog.show(this, "", message, true, true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// The field is cleared before finishing so onDestroy does not dismiss the
						// dialog a second time.
						progressDialog = null;

						finish();
					}
				});
			}
		} else if (ACTION_HIDE_PROGRESS_DIALOG.equalsIgnoreCase(action)) {
			if (progressDialog != null) {
				// Cancelling triggers the cancel listener, which is what finishes the activity.
				progressDialog.cancel();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "ProgressActivity:onDestroy");
		// A dialog still showing is dismissed so it does not outlive its activity's window.
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
