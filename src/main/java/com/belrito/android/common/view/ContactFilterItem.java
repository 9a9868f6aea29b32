package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * Entry for the contact filter list and spinner. getView builds its row, and toString returns the
 * title for adapters that render items with it.
 */
public class ContactFilterItem {
    private String mHeader;
    private String mTitle;
    private String mSpinnerTitle;
    private int mIcon;
    private int mItemId;
    /**
     * Starts unchecked.
     */
    private boolean mIsChecked;

    /**
     * Constructor.
     * @param header
     *              - header of the item.
     * @param title
     *              - title of the item.
     * @param icon
     *              - item's icon.
     * @param itemId
     *              - id of the item.
     */
    public ContactFilterItem(final String header, final String title, final int icon,
            final int itemId) {
        mHeader = header;
        mTitle = title;
        mIcon = icon;
        // This constructor leaves the spinner title null.
        mItemId = itemId;
    }

    /**
     * Constructor.
     * @param header
     *              - header of the item.
     * @param title
     *              - title of the item.
     * @param spinnerTitle
     *              - item's title for spinner.
     * @param icon
     *              - item's icon.
     * @param itemId
     *              - id of the item.
     */
    public ContactFilterItem(final String header, final String title, final String spinnerTitle,
            final int icon,
            final int itemId) {
        mHeader = header;
        mTitle = title;
        mIcon = icon;
        mItemId = itemId;
        mSpinnerTitle = spinnerTitle;
    }

    /**
     * Getter method.
     * @return
     *      - id of the item.
     */
    public int getItemId() {
        return mItemId;
    }

    /**
     * Setter method.
     * @param id
     *           - id of the item.
     */
    public void setItemId(final int id) {
        mItemId = id;
    }

    /**
     * Getter method.
     * @return
     *      - title of the item.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Getter method.
     * @return
     *      - item's icon.
     */
    public int getIcon() {
        return mIcon;
    }

    /**
     * Setter method.
     * @param b
     *         - true if the item is checked.
     */
    public void setChecked(final boolean b) {
        mIsChecked = b;
    }

    /**
     * Getter method.
     * @return
     *      - true if the item is checked.
     */
    public boolean isChecked() {
        return mIsChecked;
    }

    @Override
    public String toString() {
        return mTitle;
    }

    /**
     * Returns compiled view with the details of the filter
     * @param context of the view
     * @param inflater used to inflate the item layout
     * @return compiled view as View
     */
    public View getView(Context context, LayoutInflater inflater) {
        // Inflates a new row on every call, with no parent and no view reuse.
        View view = inflater.inflate(R.layout.drawer_list_item_layout, null);
        TextView header = (TextView)view.findViewById(R.id.contact_filter_separator_header);
        ImageView icon = (ImageView)view.findViewById(R.id.icon);
        TextView title = (TextView)view.findViewById(R.id.title);
        ImageView check = (ImageView)view.findViewById(R.id.check);
        // A null or empty header hides the separator row.
        if (TextUtils.isEmpty(mHeader)) {
            header.setVisibility(View.GONE);
        } else {
            header.setText(mHeader);
            header.setVisibility(View.VISIBLE);
        }
        icon.setImageResource(mIcon);
        title.setText(mTitle);
        if (mIsChecked) {
            check.setVisibility(View.VISIBLE);
            // Checked rows are described as the title, a newline, then the checked text. Unchecked
            // rows get an empty description.
            view.setContentDescription(
                    title.getText() + "\n" + context.getString(R.string.accessibility_checked));
        } else {
            check.setVisibility(View.GONE);
            view.setContentDescription("");
        }
        return view;
    }

    /**
     * Getter method
     * @return title for spinner.
     */
    public String getSpinnerTitle() {
        return mSpinnerTitle;
    }

}
