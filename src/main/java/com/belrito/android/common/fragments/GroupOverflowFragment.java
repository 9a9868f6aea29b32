/*
 * Shows a frameless, undimmed popup menu with three actions for one Group: start a group chat,
 * edit it, or remove it. The caller supplies the touched view's edges as int arguments under the
 * LOC_* keys and the group through setGroup before showing it. onCreateView reads those edges and
 * builds the list, and onResume places the window next to them. A tapped item goes to the listener
 * given to setGroupOverflowListener, or else to the host activity cast to
 * GroupOverflowEventListener, and the popup dismisses itself after every tap.
 */
package com.belrito.android.common.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.listener.GroupOverflowEventListener;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;

/**
 * A fragment which provides the overflow menu for {@link Group}.
 * 
 */
public class GroupOverflowFragment extends DialogFragment {

	/**
	 * Read only when an item is tapped, so it must be set before then; the remove path calls
	 * getName on it.
	 */
	private Group group;

	// Dialog properties
	public final static String LOC_TOP = "LOC_TOP";
	/**
	 * Bundle keys for the anchor view's edges; a key that is absent reads as 0 through
	 * Bundle.getInt.
	 */
	public final static String LOC_BOTTOM = "LOC_BOTTOM";
	public final static String LOC_LEFT = "LOC_LEFT";
	public final static String LOC_RIGHT = "LOC_RIGHT";

	// Overflow dialog items
	private static final int ACTIVITY_REQUESTCODE_EDIT_GROUP = 0;
	/**
	 * These codes, together with EDIT_GROUP above, are the commands carried by each DialogListItem
	 * and matched in the click switch, so they must stay distinct.
	 */
	private static final int ACTIVITY_REQUESTCODE_REMOVE_GROUP = 1;
	protected static final int ACTIVITY_REQUESTCODE_START_GROUP_CHAT = 2;

	/**
	 * Optional explicit target; when it is null, a click casts the host activity instead, which
	 * throws ClassCastException if the activity doesn't implement the interface.
	 */
	private GroupOverflowEventListener groupOverflowEventListener = null;

	/**
	 * Anchor edges copied from the arguments in onCreateView and used by setDialogPosition; they
	 * stay 0 when no arguments were given.
	 */
	private int top, bottom, left, right;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME with the popup theme drops the standard dialog frame, so the background
		// set on the inflated view is what shows.
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Panel_PopupMenu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// requestFeature has to run before the window content is installed, which is why it sits
		// here and not in onResume.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);

		final Bundle mArgs = getArguments();
		if (mArgs != null) {
			top = mArgs.getInt(LOC_TOP);
			bottom = mArgs.getInt(LOC_BOTTOM);
			left = mArgs.getInt(LOC_LEFT);
			right = mArgs.getInt(LOC_RIGHT);
		}

		View v = inflater.inflate(R.layout.menu_popup_dialog, container, false);
		// Set menu dialog background drawable.
		v.setBackgroundResource(R.drawable.abc_popup_background_mtrl_mult);

		// List order is display order; the click handler switches on the command, not the
		// position, so reordering items doesn't change which action runs.
		List<DialogListItem> dialogListItemList = new ArrayList<DialogListItem>();

		// Add start group chat menu option
		dialogListItemList.add(new DialogListItem(
				getString(R.string.contact_start_chat_with_group),
				ACTIVITY_REQUESTCODE_START_GROUP_CHAT, true));

		// Add edit group menu option
		dialogListItemList
				.add(new DialogListItem(
						getString(R.string.contact_edit_group),
						GroupOverflowFragment.ACTIVITY_REQUESTCODE_EDIT_GROUP,
						true));

		// Add remove group menu option
		dialogListItemList
				.add(new DialogListItem(
						getString(R.string.contact_remove_group),
						GroupOverflowFragment.ACTIVITY_REQUESTCODE_REMOVE_GROUP,
						true));

		final OverflowListAdapter adapter = new OverflowListAdapter(
				getActivity(), dialogListItemList, false);
		// Create list view
		ListView listView = (ListView) v.findViewById(android.R.id.list);
		// WRAP_CONTENT lets the list take its natural size, which the decor-view measurement in
		// setDialogPosition then reads back as the menu width.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(params);
		listView.setDivider(ContextCompat.getDrawable(getActivity(), R.color.Separators));
		listView.setDividerHeight(1);
		listView.setSelector(android.R.color.transparent);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Get parent activity via groupOverflowEventListener
				final GroupOverflowEventListener groupOverflowEventListener = GroupOverflowFragment.this.groupOverflowEventListener != null ? GroupOverflowFragment.this.groupOverflowEventListener
						: (GroupOverflowEventListener) getActivity();
				// The target is resolved at tap time, so a listener set after the popup is shown
				// is still used; it is null here only when the fragment has no activity.
				if (groupOverflowEventListener != null) {
					DialogListItem dialogListItem = adapter
							.getItem(position);
					int command = dialogListItem.getCommand();
					switch (command) {
					case ACTIVITY_REQUESTCODE_EDIT_GROUP:
						groupOverflowEventListener.onEditGroup(group);
						break;
					case ACTIVITY_REQUESTCODE_REMOVE_GROUP:
						// Removal is confirmed first: onRemoveGroup runs only from the positive
						// button, and cancel does nothing. The listener is a final local so that
						// this callback still reaches it after the popup is gone.
						ThemedAlertDialog.Builder alertDB = new ThemedAlertDialog.Builder(
								getActivity());
						alertDB.setMessage(
								getString(R.string.custom_group_deletion_text,
										group.getName()))
								.setTitle(R.string.confirm_deletion)
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.dismiss();
												groupOverflowEventListener
														.onRemoveGroup(group);
											}
										})
								.setNegativeButton(R.string.cancel, null)
								.setCancelable(true)
								.setCanceledOnTouchOutside(true).build().show();

						break;
					case ACTIVITY_REQUESTCODE_START_GROUP_CHAT:
						groupOverflowEventListener.onStartGroupChat(group);
						break;
					}
				}
				// Runs for every tap, including remove, so the confirmation dialog stays on screen
				// after this popup closes.
				dismiss();
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The position is recomputed on every resume, once the dialog window exists.
		setDialogPosition();
	}

	/**
	 * Sets the dialog position.
	 */
	private void setDialogPosition() {

		Window window = getDialog().getWindow();

		// Dialog needs bottom and left gravities, based on location values
		window.setGravity(Gravity.BOTTOM | Gravity.LEFT);
		WindowManager.LayoutParams wl = window.getAttributes();
		// A dim amount of 0 leaves the activity behind the popup undimmed.
		wl.dimAmount = 0.0f;

		// Set layout parameters
		// Set x parameter from right (right is actually touched View location)
		getDialog()
				.getWindow()
				.getDecorView()
				.measure(
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED),
						View.MeasureSpec.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));

		// The decor view was just measured with UNSPECIFIED specs, so its measured width and
		// height are the content's natural size; the window width is fixed to that width.
		wl.width = getDialog().getWindow().getDecorView().getMeasuredWidth();
		wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		// With LEFT gravity, x is the offset from the left edge, so the menu's right edge lines up
		// with the anchor's right edge: right=1080 and width=400 give x=680.
		wl.x = right
				- getDialog().getWindow().getDecorView().getMeasuredWidth();

		// Calculate deviation from clicked button
		int deviation = bottom - top;
		// Set y parameter from bottom
		int currentHeight = getActivity().getWindow().getDecorView()
				.getMeasuredHeight();
		int overflowHeight = getDialog().getWindow().getDecorView()
				.getMeasuredHeight();
		// With BOTTOM gravity, y is the distance from the screen bottom to the window bottom. For
		// example, height 1920, top 100, bottom 200 and menu 300 give y=1920-200-300-50=1370, so
		// the menu spans 250..550, starting 50 below the anchor.
		wl.y = currentHeight - bottom - overflowHeight - deviation / 2;
		// When there isn't room below, the menu is moved above the anchor so that it ends at the
		// anchor's top edge. For example, height 1920, top 1700, bottom 1800 and menu 300 give
		// 2200 ≥ 1920, so y=1920-1800+100=220 and the window bottom sits at 1700.
		if (currentHeight <= bottom + overflowHeight + deviation) {
			wl.y = currentHeight - bottom + deviation;
		}
		// The edited attributes take effect only once they are written back to the window.
		window.setAttributes(wl);
	}

	/**
	 * When set, this takes precedence over the host activity as the receiver of menu actions.
	 */
	public void setGroupOverflowListener(GroupOverflowEventListener l) {
		groupOverflowEventListener = l;
	}

	public void setGroup(Group group) {
		this.group = group;
	}

	public Group getGroup() {
		return group;
	}
}
