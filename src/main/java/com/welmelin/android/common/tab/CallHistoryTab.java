/*
 * Shows the user's call history in a tab, filtered by the type picked in a switcher bar. Selecting
 * the tab shows a progress bar and asks CallHistoryManager for fresh logs, with this view as the
 * listener. The fetch callback posts to the UI handler, stores the data and redraws the list
 * through showList using the bar's current filter. A long press opens a dialog menu whose entries
 * depend on the number and the licenses, and each entry is dispatched by command id. Deletions run
 * on worker threads and then call onTabSelected to fetch again; the nested adapter draws each row.
 */
package com.welmelin.android.common.tab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.history.CallHistoryFetchListener;
import com.belrito.android.common.calls.history.CallHistoryManager;
import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.CallLogTypeSwitcherBar;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ResUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The switcher bar gets this view as its filter and delete listener in initView, and
 * CallHistoryManager gets it as the fetch listener in onRefresh.
 */
public class CallHistoryTab extends LinearLayout implements TabAdapter,
		OnLanguageChangedListener, View.OnCreateContextMenuListener,
		OnFilterChangeEventListener, OnDeleteCallLogsListener,
		CallHistoryFetchListener {

	/**
	 * These ids travel inside DialogListItem entries and come back through
	 * onSelectCallLogContextMenuItem, so each value must stay unique among the four.
	 */
	public static final int CONTACT_COMMAND_CALL = 1000;
	public static final int CONTACT_COMMAND_VIDEO_CALL = 1001;
	public static final int CONTACT_COMMAND_CONTACT_CARD = 1002;
	public static final int CONTACT_COMMAND_DELETE_LOGS = 1003;

	private static final String TAG = CallHistoryTab.class.getName();

	private Context ctx;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the view, so every
	 * Runnable posted here runs on that thread.
	 */
	private Handler uiHandler = new Handler();
	private CallLogTypeSwitcherBar callLogTypeSwitcherBar;
	private ListView callLogListView = null;
	private CallLogExListAdapter callLogExListAdapter = null;
	private TextView callLogsEmptyText;

	/**
	 * This empty instance is replaced in initView by the manager's current data, and later by each
	 * fetch result.
	 */
	private CallLogData callLogData = new CallLogData();

	private LinearLayout mProgressBarWidget = null;
	private TextView tv_loadingcallhistory;

	private OnShowCallLogContactCardListener showContactCardListener;
	/**
	 * Only the last dialog built by onCreateContextMenu is kept here; hasContextMenu and
	 * dismissContextMenu act on that dialog alone.
	 */
	private ThemedAlertDialog contextMenu;

	// 1: normal mode, 3: chooser mode
	private int currentState = 1;

	/**
	 * The listener must not be null, because item clicks and the contact card command call it
	 * without a check.
	 */
	public CallHistoryTab(Context context,
			OnShowCallLogContactCardListener listener) {
		super(context);
		ctx = context;
		this.showContactCardListener = listener;
		initView();
	}

	public CallHistoryTab(Context context,
			OnShowCallLogContactCardListener listener, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		this.showContactCardListener = listener;
		initView();
	}

	private boolean hasContextMenu() {
		return contextMenu != null && contextMenu.isShowing();
	}

	protected void dismissContextMenu() {
		if (hasContextMenu())
			contextMenu.dismiss();
	}

	/**
	 * Inflates the layout into this view and wires the switcher bar, hiding its received and
	 * placed filters. It seeds callLogData from the manager, but rows only appear after a fetch or
	 * a filter change calls showList.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.call_log_tab, this, true);
		callLogsEmptyText = (TextView) findViewById(R.id.callLogsEmptyText);
		callLogTypeSwitcherBar = (CallLogTypeSwitcherBar) findViewById(R.id.call_log_type_switcher_bar);
		callLogTypeSwitcherBar.setFilterChangedListener(this);
		callLogTypeSwitcherBar.setDeleteCallLogsListener(this);
		callLogTypeSwitcherBar.hideRecievedFilter();
		callLogTypeSwitcherBar.hidePlacedFilter();
		callLogData = CallHistoryManager.getInstance().getCurrentCallLogData();
		onInitControls();
	}

	/**
	 * Protected so subclasses can hook in; the empty view appears whenever the adapter has no
	 * rows, and the progress widget starts hidden until showProgressBar runs.
	 */
	protected void onInitControls() {
		callLogListView = (ListView) findViewById(R.id.callloglist);
		callLogListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Taps are ignored while the menu dialog is open, so a tap behind it does not also
				// open a contact card.
				if (!hasContextMenu()) {
					CallLogInfo listDataEntry = (CallLogInfo) adapterView
							.getItemAtPosition(position);
					if (listDataEntry != null) {
						showContactCardListener.onShowCallLogContactCard(
								CallHistoryTab.this, listDataEntry);
					}
				}
			}
		});
		callLogListView.setOnCreateContextMenuListener(this);

		View emptyCallLogs = findViewById(R.id.emptyCallLogs);
		callLogListView.setEmptyView(emptyCallLogs);

		tv_loadingcallhistory = (TextView) findViewById(R.id.loadingcallhistory);
		mProgressBarWidget = (LinearLayout) findViewById(R.id.loadingprogressbarwidget);
		mProgressBarWidget.setVisibility(View.GONE);

	}

	/**
	 * Only switches between 3 and 1; the adapter picks up the change the next time showList runs.
	 */
	public void updateState(boolean isModeChooser) {
		if (isModeChooser) {
			currentState = 3;
		} else {
			currentState = 1;
		}
	}

	@Override
	public void onTabSelected() {
		// The deletion worker threads also call this method, which is why showProgressBar posts
		// through uiHandler instead of touching the widget directly.
		Log.started(TAG, "onTabSelected()#started");
		showProgressBar();
		// The notification is cancelled only when the application counts new missed calls, and
		// onTabUnselected does the same.
		if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
			ClientCommonApplication.getInstance().getAppNotificationManager()
					.cancelMissedCallsNotification();
		}
		onRefresh();
		Log.finished(TAG, "onTabSelected()#finished");
	}

	@Override
	public void onTabUnselected() {
		Log.finished(TAG, "onTabUnselected");
		if (ClientCommonApplication.getInstance().getNewMissedCallsCount() > 0) {
			ClientCommonApplication.getInstance().getAppNotificationManager()
					.cancelMissedCallsNotification();
		}
	}

	/**
	 * The visibility change runs on the handler's thread, so this works when called from the
	 * deletion worker threads.
	 */
	private void showProgressBar() {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBarWidget.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onClear() {
	}

	@Override
	public void onRefresh() {
		// The result comes back through onCallLogsFetched or onCallLogsFetchFailed.
		CallHistoryManager.getInstance().fetchLatestCallHistory(this);
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

	/**
	 * Show call list depends on the filter.
	 * 
	 * @param filter
	 *            Call log type filter (32: missed, 128: placed, 64: received,
	 *            otherwise all).
	 */
	private void showList(int filter) {
		// Maps the filter to one of the cached lists; for example, filter 32 gives
		// getMissedCallLogs. If the data or the chosen list is null, an empty list is used, so the
		// adapter never holds null.
		ArrayList<CallLogInfo> tempList = null;

		if (callLogData != null) {
			if (filter == 32) {
				tempList = callLogData.getMissedCallLogs();
			} else if (filter == 128) {
				tempList = callLogData.getPlacedCallLogs();
			} else if (filter == 64) {
				tempList = callLogData.getReceivedCallLogs();
			} else {
				tempList = callLogData.getAllCallLogs();
			}
		}

		if (tempList == null) {
			tempList = new ArrayList<CallLogInfo>();
		}

		// The adapter is created once; later calls swap its list and notify, which keeps scroll
		// position and the current selection.
		if (callLogExListAdapter == null) {
			callLogExListAdapter = new CallLogExListAdapter(getContext(),
					tempList);
			// The call option is set before setAdapter or notifyDataSetChanged, so rows are drawn
			// with the right button visibility.
			callLogExListAdapter
					.showCallOption(currentState == 1);
			callLogListView.setAdapter(callLogExListAdapter);
		} else {
			callLogExListAdapter
					.showCallOption(currentState == 1);
			// The outer class can assign the nested adapter's private field directly;
			// notifyDataSetChanged must follow, or the ListView keeps the old count.
			callLogExListAdapter.calllogArrayList = tempList;
			callLogExListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is offered only for this list, only with adapter position info, and never in
		// chooser mode (state 3).
		if (v == callLogListView && menuInfo instanceof AdapterView.AdapterContextMenuInfo
				&& currentState != 3) {
			v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

			final CallLogInfo entry = (CallLogInfo) callLogListView
					.getItemAtPosition(info.position);

			if (entry != null) {
				ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
				// Voice and video are offered only for a non-null number that passes
				// isGlobalPhoneNumber, and each one also needs its license. Details and remove are
				// always added; for a null number the menu has just those two.
				String number = entry.getEnhancedNumber();
				if (number != null
						&& PhoneNumberUtils.isGlobalPhoneNumber(number)) {
					if (LicenseManager.getInstance().canCall()) {
						items.add(new DialogListItem(
								ctx.getString(R.string.contextmenu_voicecall),
								CONTACT_COMMAND_CALL));
					}

					if (LicenseManager.getInstance().isVideoLicensed()) {
						items.add(new DialogListItem(
								ctx.getString(R.string.contextmenu_videocall),
								CONTACT_COMMAND_VIDEO_CALL));
					}
				}

				items.add(new DialogListItem(
						ctx.getString(R.string.contextmenu_call_details),
						CONTACT_COMMAND_CONTACT_CARD));
				items.add(new DialogListItem(ctx.getString(R.string.remove),
						CONTACT_COMMAND_DELETE_LOGS));

				final DialogListAdapter adapter = new DialogListAdapter(ctx,
						items);

				// A plain ListView built in code holds the entries, with a one-pixel divider taken
				// from a color resource.
				ListView list = new ListView(ctx);
				list.setDivider(ContextCompat.getDrawable(ctx,
						R.color.Separators));
				list.setDividerHeight(1);
				list.setCacheColorHint(ContextCompat.getColor(getContext(),
						R.color.ContentBackground));

				list.setAdapter(adapter);

				ThemedAlertDialog.Builder menuBuilder = new ThemedAlertDialog.Builder(
						ctx);
				menuBuilder.setTitle(ContactUtils.getCallLogName(entry))
						.setContentView(list).setCancelable(true)
						.setCanceledOnTouchOutside(true);

				// The dialog is stored before show() so hasContextMenu and dismissContextMenu see
				// it while it is open.
				contextMenu = menuBuilder.build();
				list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The menu is dismissed before the action runs, so a delete's progress
						// dialog opens over the list and not over the menu.
						int action = adapter.getItem(position).getCommand();
						dismissContextMenu();
						onSelectCallLogContextMenuItem(entry, action);
					}
				});

				contextMenu.show();
			}
		}
	}

	/**
	 * The parameter named callLogData hides the field of the same name. Unknown action values fall
	 * to the default case and do nothing.
	 */
	public void onSelectCallLogContextMenuItem(
			final CallLogInfo callLogData, final int action) {
		CallHelper helper = new CallHelper(getContext());
		switch (action) {
		case CallHistoryTab.CONTACT_COMMAND_CALL:
			helper.makeVoiceCall(callLogData.getEnhancedNumber());
			break;
		case CallHistoryTab.CONTACT_COMMAND_VIDEO_CALL:
			helper.makeVideoCall(callLogData.getEnhancedNumber());
			break;
		case CallHistoryTab.CONTACT_COMMAND_CONTACT_CARD:
			showContactCardListener.onShowCallLogContactCard(
					this, callLogData);
			break;
		case CallHistoryTab.CONTACT_COMMAND_DELETE_LOGS:
			onDeleteCallLog(callLogData);
			break;
		default:
			break;
		}
	}

	/**
	 * notifyDataSetChanged makes every row bind again, so formatTime and the content descriptions
	 * read the strings again in the new language.
	 */
	@Override
	public void onLanguageChanged() {
		// cope with language change
		if (callLogsEmptyText != null) {
			callLogsEmptyText.setText(R.string.calllognull);
		}

		if (tv_loadingcallhistory != null) {
			tv_loadingcallhistory.setText(R.string.loadingcallhistory);
		}

		if (callLogExListAdapter != null) {
			callLogExListAdapter.notifyDataSetChanged();
		}

		if (callLogTypeSwitcherBar != null) {
			callLogTypeSwitcherBar.onLanguageChanged();
		}
	}

	/**
	 * Returns true only for the delete-all item, so the host can pass any other menu item
	 * elsewhere.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		if (item.getItemId() == R.id.delete_all_logs) {
			deleteAllCallLogs();
			ret = true;
		}
		return ret;
	}

	/**
	 * Asks for confirmation first; on OK, a progress dialog opens and a worker thread sends the
	 * delete request, so the network call stays off the UI thread.
	 */
	private void deleteAllCallLogs() {
		ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(getContext());
		builder.setTitle(getContext().getString(R.string.delete_call_history))
				.setMessage(
						getContext().getString(
								R.string.confirm_call_history_deletion))
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog,
									int which) {
								final ProgressDialog progressDialog = ProgressDialog
										.show(ctx,
												"",
												ctx.getString(R.string.processing),
												true);
								new Thread("Delete Call logs thread") {
									public void run() {

										ClientCommonApplication application = ClientCommonApplication
												.getInstance();

										try {
											// With the enhanced license, the request follows the
											// bar's filter. For 16 (all) everything is deleted;
											// 32, 64 and 128 are passed on as they are, so filter
											// 64 sends deleteEnhancedCallLogRequest(64). Any other
											// value leaves callLogtype at -1.
											if (LicenseManager.getInstance()
													.isEnhancedCallogsLicensed()) {
												int filter = callLogTypeSwitcherBar
														.getCurrentFilter();
												// 16: all, 32: missed, 64: received, 128: placed
												if (16 == filter) {
													application
															.getXsiRequestManager()
															.deleteAllEnhancedCallLogRequest();
												} else {
													int callLogtype = -1;
													if (32 == filter) {
														callLogtype = 32;
													} else if (64 == filter) {
														callLogtype = 64;
													} else if (128 == filter) {
														callLogtype = 128;
													}
													application
															.getXsiRequestManager()
															.deleteEnhancedCallLogRequest(
																	callLogtype);
												}
											} else {
												// Without that license, the request takes no filter
												// argument, so the current filter is not sent.
												application
														.getXsiRequestManager()
														.deleteCallLogRequest();
											}
										} catch (XsiException e) {
											XsiErrorToastUtil.showToast(
													application, e);
										}

										// Runs on the worker thread; onTabSelected posts its view
										// change and starts a new fetch, whose result is drawn on
										// the handler's thread.
										onTabSelected();
										dialog.dismiss();
										progressDialog.dismiss();
									}
								}.start();
							}
						});
				builder.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		ThemedAlertDialog dialog = builder.build();
		dialog.show();

	}

	@Override
	public void onFilterChanged(int oldFilter, int filter) {
		showList(filter);
	}

	@Override
	public void onDeleteAllCallLogs() {
		deleteAllCallLogs();
	}

	/**
	 * Deletes one entry in the same way as deleteAllCallLogs; here the progress dialog is closed
	 * before the fetch starts.
	 */
	@Override
	public void onDeleteCallLog(final CallLogInfo callLogInfo) {
		final ProgressDialog progressDialog = ProgressDialog.show(ctx, "",
				ctx.getString(R.string.processing), true);
		new Thread() {
			public void run() {
				ClientCommonApplication application = ClientCommonApplication
						.getInstance();
				try {
					application.getXsiRequestManager().deleteUserCallLogRequest(
							callLogInfo);
				} catch (XsiException e) {
					XsiErrorToastUtil.showToast(application, e);
				}
				progressDialog.dismiss();
				onTabSelected();
			}
		}.start();
	}

	/**
	 * The highlight is matched by CallLogInfo.equals in populateItemSelection, so an equal
	 * instance from a later fetch stays highlighted.
	 */
	public void onSelection(CallLogInfo callLogInfo) {
		if (callLogExListAdapter != null) {
			callLogExListAdapter.setSelection(callLogInfo);
		}
	}

	public void onRemoveSelection() {
		if (callLogExListAdapter != null) {
			callLogExListAdapter.removeSelection();
		}
	}

	/**
	 * The callback may arrive off the UI thread, so all work is posted. The field is set before
	 * showList, which reads it.
	 */
	@Override
	public void onCallLogsFetched(final CallLogData callLogData) {
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				CallHistoryTab.this.callLogData = callLogData;
				mProgressBarWidget.setVisibility(View.GONE);
				showList(callLogTypeSwitcherBar.getCurrentFilter());
			}
		});
	}

	@Override
	public void onCallLogsFetchFailed(XsiException result) {
		XsiErrorToastUtil.showToast(ctx, result);
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				mProgressBarWidget.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Item ids are just positions, so they change whenever the list is swapped or its order
	 * changes.
	 */
	public static class CallLogExListAdapter extends BaseAdapter {

		private Context ctx;
		private ArrayList<CallLogInfo> calllogArrayList;
		private LayoutInflater mInflater;
		private CallLogInfo mSelectedCallLog;

		private Drawable huntCallsDrawable;
		private Drawable missedCallsDrawable;
		private Drawable placedCallsDrawable;
		private Drawable receivedCallsDrawable;

		/**
		 * The four tinted icons are made once per adapter and shared by every row it draws.
		 */
		public CallLogExListAdapter(final Context context,
				ArrayList<CallLogInfo> results) {
			ctx = context;
			calllogArrayList = results;
			mInflater = LayoutInflater.from(context);

			huntCallsDrawable = ResUtils.generateReusableTintedDrawable(
					R.drawable.hunt_group, R.color.SecondaryContentText);
			missedCallsDrawable = ResUtils.generateReusableTintedDrawable(
					R.drawable.missed, R.color.AccentMissedCalls);
			placedCallsDrawable = ResUtils.generateReusableTintedDrawable(
					R.drawable.outgoing, R.color.SecondaryContentText);
			receivedCallsDrawable = ResUtils.generateReusableTintedDrawable(
					R.drawable.incoming, R.color.SecondaryContentText);
		}

		public int getCount() {
			return calllogArrayList.size();
		}

		public Object getItem(int position) {
			return calllogArrayList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		static class ViewHolder {
			ImageView avatar;
			TextView nameTextView;
			TextView numberTextView;
			TextView dateTextView;
			ImageView callVoiceImageView;
		}

		/**
		 * Defaults to true, so rows show the call button until showList passes chooser mode.
		 */
		private boolean showCallOption = true;

		/**
		 * A view is inflated only when no recycled view is given; the holder in its tag saves the
		 * findViewById lookups on reuse.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.call_log_entry, null);
				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				holder.nameTextView = (TextView) convertView.findViewById(R.id.call_log_name_text_view);
				holder.numberTextView = (TextView) convertView.findViewById(R.id.call_log_number_text_view);
				holder.dateTextView = (TextView) convertView.findViewById(R.id.call_log_date_text_view);
				holder.callVoiceImageView = (ImageView) convertView.findViewById(R.id.buttonCallVoice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final CallLogInfo callLogInfo = calllogArrayList.get(position);

			String logName = ContactUtils.getCallLogName(callLogInfo);
			
			holder.nameTextView.setText(logName);
			// Name colour order: missed first, then hunt group, then the normal colour.
			if (callLogInfo.isMissed()) {
				holder.nameTextView.setTextColor(ContextCompat.getColor(ctx, R.color.AccentMissedCalls));
			} else if (callLogInfo.isHuntGroup()) {
				holder.nameTextView.setTextColor(ContextCompat.getColor(ctx, R.color.AccentText));
			} else {
				holder.nameTextView.setTextColor(ContextCompat.getColor(ctx,
						R.color.PrimaryContentText));
			}
			String logNumber = CallHistoryManager.getCallLogNumber(callLogInfo, ctx, false);
			String logNumberDisplay = logNumber;
			
			if (callLogInfo.isHuntGroup()) {
				// For a hunt group, the number line gets an arrow and the redirecting name, so
				// number 1234 with name Sales reads "1234 ⇢ Sales".
				logNumberDisplay += " \u21e2 " + callLogInfo.getRedirectingName();
			}
			
			holder.numberTextView.setText(logNumberDisplay);
			
			holder.dateTextView.setText(formatTime(callLogInfo.getTime()));

			// The hunt icon needs both isEnhanced and isHuntGroup, whereas the name colour checks
			// isHuntGroup alone. After that come missed, then placed, and anything else gets the
			// received icon.
			if (callLogInfo.isEnhanced() && callLogInfo.isHuntGroup()) {
				holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(
						huntCallsDrawable, null, null, null);
				holder.numberTextView.setContentDescription(ctx.getString(R.string.hunt_group) + " " + logNumberDisplay);
			} else if (callLogInfo.isMissed()) {
				holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(
						missedCallsDrawable, null, null, null);
				holder.numberTextView.setContentDescription(ctx.getString(R.string.missed) + " " + logNumberDisplay);
			} else if (callLogInfo.isPlaced()) {
				holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(
						placedCallsDrawable, null, null, null);
				holder.numberTextView.setContentDescription(ctx.getString(R.string.placed) + " " + logNumberDisplay);
			} else {
				holder.numberTextView.setCompoundDrawablesWithIntrinsicBounds(
						receivedCallsDrawable, null, null, null);
				holder.numberTextView.setContentDescription(ctx.getString(R.string.received) + " " + logNumberDisplay);
			}

			CallHistoryManager.populateAvatar(callLogInfo, holder.avatar);

			// The listener is set again on every bind, so a recycled row dials the number of the
			// entry it now shows.
			holder.callVoiceImageView
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View paramView) {
							CallHelper helper = new CallHelper(ctx);
							helper.makeVoiceCall(callLogInfo.getEnhancedNumber());
						}
					});
			
			holder.callVoiceImageView.setContentDescription(ctx.getString(R.string.text_call) + " " + logName);

			// The button is visible only in normal mode, for a non-null global number, and when
			// calling is licensed; in every other case it is GONE.
			if (showCallOption) {
				String number = callLogInfo.getEnhancedNumber();
				if (number != null
						&& PhoneNumberUtils.isGlobalPhoneNumber(number)
						&& LicenseManager.getInstance().canCall()) {
					holder.callVoiceImageView.setVisibility(View.VISIBLE);
				} else {
					holder.callVoiceImageView.setVisibility(View.GONE);
				}
			} else {
				holder.callVoiceImageView.setVisibility(View.GONE);
			}

			// The background is set on every bind, because a recycled view would otherwise keep
			// the highlight of the row it used to show.
			populateItemSelection(convertView, callLogInfo);

			return convertView;
		}

		private void populateItemSelection(View convertView,
				CallLogInfo callLogInfo) {
			if (callLogInfo.equals(mSelectedCallLog)) {
				convertView
						.setBackgroundResource(R.drawable.listitem_background_selected);
			} else {
				convertView.setBackgroundResource(R.drawable.listitem_background);
			}
		}

		public void setSelection(CallLogInfo callLogInfo) {
			mSelectedCallLog = callLogInfo;
			notifyDataSetChanged();
		}

		public void removeSelection() {
			mSelectedCallLog = null;
			notifyDataSetChanged();
		}

		public void showCallOption(boolean showCallOption) {
			this.showCallOption = showCallOption;
		}

		/**
		 * A null date gives an empty string. Today's entries format the time alone, and older ones
		 * the date and time, using the default-locale DateFormat. If formatting throws, the string
		 * resource is read without arguments instead.
		 */
		private String formatTime(Date date) {
			StringBuilder sb = new StringBuilder();
			if (date != null) {
				long time = date.getTime();
				if (DateUtils.isToday(time)) {
					String today;
					try {
						today = ctx.getString(R.string.calllog_title_today,
								DateFormat.getTimeInstance().format(date));
					} catch (Exception e) {
						today = ctx.getString(R.string.calllog_title_today);
					}
					sb.append(today);
				} else {
					String notToday;
					try {
						notToday = ctx.getString(
								R.string.calllog_title_not_today,
								DateFormat.getDateInstance().format(date),
								DateFormat.getTimeInstance().format(date));
					} catch (Exception e) {
						notToday = ctx
								.getString(R.string.calllog_title_not_today);
					}
					sb.append(notToday);
				}
			}
			return sb.toString();
		}
	}
}
