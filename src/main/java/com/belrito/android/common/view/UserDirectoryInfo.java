/*
 * Shows a contact's directory details as a column of label/value rows, hiding each row that has no
 * value or that the UC configuration switches off. initView inflates the layout once, caches each
 * row and hooks one shared long-press copy listener to every row's value text; the email row also
 * gets an email button. Callers pass ContactUIDetails to updateLayout, which checks the wrapped
 * contact's runtime type and sends it to one of two private overloads, and both push every row
 * through updateField. The email button hands the shown address to the DirectoryInfoEventListener
 * given to setEventListener, if there is one.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.ContactUIDetails;
import com.belrito.android.common.listener.DirectoryInfoEventListener;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.extended.Address;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.CopyLongClickListener;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class UserDirectoryInfo extends LinearLayout {

	private ImageView emailButton;

	/**
	 * Each row layout holds a phone_number_label and a phone_number_text view, which updateField
	 * and addCopyListener look up by those ids inside the row.
	 */
	private LinearLayout firstNameLayout;
   private LinearLayout lastNameLayout;
   private LinearLayout emailLayout;
   private LinearLayout titleLayout;
   private LinearLayout departmentLayout;
   private LinearLayout groupIDLayout;
   private LinearLayout hgFirstNameLayout;	
   private LinearLayout hgLastNameLayout;
	private LinearLayout streetLayout;
	private LinearLayout cityLayout;
	private LinearLayout postalCodeLayout;
	private LinearLayout countryLayout;


	/**
	 * Read only when the email button is clicked, so it can be set or replaced at any time after
	 * inflation; while it is null the button does nothing.
	 */
	private DirectoryInfoEventListener eventListener;

	public UserDirectoryInfo(Context context) {
		super(context);
		initView(context);
	}

	public UserDirectoryInfo(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		initView(context);
	}

	/**
	 * Row lookups must run after the inflate call, because findViewById only searches views
	 * already attached to this LinearLayout.
	 */
	private void initView(Context context) {
		LayoutInflater.from(context).inflate(R.layout.user_directory_info, this, true);

		// One listener instance serves every row; it is attached to each row's value text, not to
		// the row itself.
		CopyLongClickListener copyLongClickListener = new CopyLongClickListener();

		firstNameLayout = (LinearLayout) findViewById(R.id.first_name_layout);
		addCopyListener(firstNameLayout, copyLongClickListener);

		lastNameLayout = (LinearLayout) findViewById(R.id.last_name_layout);
		addCopyListener(lastNameLayout, copyLongClickListener);

		hgFirstNameLayout = (LinearLayout) findViewById(R.id.hiragana_first_name_layout);
		addCopyListener(hgFirstNameLayout, copyLongClickListener);

		hgLastNameLayout = (LinearLayout) findViewById(R.id.hiragana_last_name_layout);
		addCopyListener(hgLastNameLayout, copyLongClickListener);

		titleLayout = (LinearLayout) findViewById(R.id.title_layout);
		addCopyListener(titleLayout, copyLongClickListener);

		departmentLayout = (LinearLayout) findViewById(R.id.department_layout);
		addCopyListener(departmentLayout, copyLongClickListener);

		groupIDLayout = (LinearLayout) findViewById(R.id.group_id_layout);
		addCopyListener(groupIDLayout, copyLongClickListener);

		emailLayout = (LinearLayout) findViewById(R.id.email_layout);
		addCopyListener(emailLayout, copyLongClickListener);

		// The email row reuses the row template's call-button slot: buttons_layout is made
		// visible, and its voice_call_button gets the email icon and an accessibility description.
		View buttonsLayout = emailLayout.findViewById(R.id.buttons_layout);
		buttonsLayout.setVisibility(View.VISIBLE);
		emailButton = (ImageView) emailLayout.findViewById(R.id.voice_call_button);
		emailButton.setImageResource(R.drawable.contactcard_email);
		emailButton.setContentDescription(ClientCommonApplication.getInstance().getString(R.string.accessibility_email));

		emailButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (eventListener != null) {
					// The text is read at click time, so it is whatever updateField last wrote
					// into the email row; if the latest contact had no email, the row is hidden
					// but still holds the earlier text.
					TextView phoneNumberText = (TextView) emailLayout.findViewById(R.id.phone_number_text);
					eventListener.onEmailButtonClicked(phoneNumberText.getText().toString());
				}
			}
		});

		streetLayout = (LinearLayout) findViewById(R.id.street_layout);
		addCopyListener(streetLayout, copyLongClickListener);

		cityLayout = (LinearLayout) findViewById(R.id.city_layout);
		addCopyListener(cityLayout, copyLongClickListener);

		postalCodeLayout = (LinearLayout) findViewById(R.id.postal_code_layout);
		addCopyListener(postalCodeLayout, copyLongClickListener);

		countryLayout = (LinearLayout) findViewById(R.id.country_layout);
		addCopyListener(countryLayout, copyLongClickListener);

	}

	public void setEventListener(DirectoryInfoEventListener eventListener) {
		this.eventListener = eventListener;
	}


	/**
	 * Any other type, including a null from getOriginalContact, hides the whole view; both
	 * overloads set it visible again, so one instance can be reused across contacts.
	 */
	public void updateLayout(ContactUIDetails contactDetails) {
		Object contact = contactDetails.getOriginalContact();
		if (contact instanceof ExtendedContact) {
			updateLayout((ExtendedContact) contact);
		} else if (contact instanceof ContactInfo) {
			updateLayout((ContactInfo) contact);
		} else {
			setVisibility(View.GONE);
		}
	}

	private void updateLayout(ExtendedContact contact) {
		setVisibility(View.VISIBLE);
		// First name, last name and email ignore the configuration and show whenever their value
		// is non-empty.
		updateField(true,R.string.first_name, contact.getFirstName(), firstNameLayout);
		updateField(true,R.string.last_name, contact.getLastName(), lastNameLayout);
		updateField(true,R.string.email, contact.getEmail(), emailLayout);

		// Update Hiragana Last Name and First Name
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		// An empty or null hgName hides both furigana rows even when hiragana names are enabled;
		// otherwise each row also needs its own part to be non-empty.
		if (TextUtils.isEmpty(contact.getHgName())) {
			updateField(false, R.string.furigana_first_name, null, hgFirstNameLayout);
			updateField(false, R.string.furigana_last_name, null, hgLastNameLayout);
		} else {
			updateField(ucConfiguration.areHiraganaNamesEnabled(), R.string.furigana_first_name, contact.getHgFirstName(), hgFirstNameLayout);
			updateField(ucConfiguration.areHiraganaNamesEnabled(), R.string.furigana_last_name, contact.getHgLastName(), hgLastNameLayout);
		}
		updateField(ucConfiguration.isContactTitleEnabled(), R.string.title, contact.getTitle(), titleLayout);
		updateField(ucConfiguration.isContactDepartmentEnabled(), R.string.department, contact.getDepartment(), departmentLayout);
		updateField(ucConfiguration.isGroupIdEnabled(), R.string.group_id, contact.getGroupId(), groupIDLayout);

		// A null address hides all four address rows directly, because updateField could not be
		// fed without calling the Address getters.
		Address address = contact.getAddress();
		if (address != null) {
			updateField(true,R.string.street, address.getStreet(), streetLayout);
			updateField(true,R.string.city, address.getCity(), cityLayout);
			updateField(true,R.string.postal_code, address.getPostalCode(), postalCodeLayout);
			updateField(true,R.string.country, address.getCountry(), countryLayout);
		} else {
			streetLayout.setVisibility(View.GONE);
			cityLayout.setVisibility(View.GONE);
			postalCodeLayout.setVisibility(View.GONE);
			countryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Mirrors the ExtendedContact overload, except that the email comes from getEmailAddress and
	 * the address rows are never hidden as a group.
	 */
	private void updateLayout(ContactInfo info) {
		setVisibility(View.VISIBLE);
		updateField(true,R.string.first_name, info.getFirstName(), firstNameLayout);
		updateField(true,R.string.last_name, info.getLastName(), lastNameLayout);
		updateField(true,R.string.email, info.getEmailAddress(), emailLayout);

		// Update Hiragana Last Name and First Name
		UCConfiguration ucConfiguration = ClientCommonApplication.getInstance().getUCConfiguration();
		if (TextUtils.isEmpty(info.getHgName())) {
			updateField(false, R.string.furigana_first_name, null, hgFirstNameLayout);
			updateField(false, R.string.furigana_last_name, null, hgLastNameLayout);
		} else {
			updateField(ucConfiguration.areHiraganaNamesEnabled(), R.string.furigana_first_name, info.getHgFirstName(), hgFirstNameLayout);
			updateField(ucConfiguration.areHiraganaNamesEnabled(), R.string.furigana_last_name, info.getHgLastName(), hgLastNameLayout);
		}
		updateField(ucConfiguration.isContactTitleEnabled(), R.string.title, info.getTitle(), titleLayout);
		updateField(ucConfiguration.isContactDepartmentEnabled(), R.string.department, info.getDepartment(), departmentLayout);
		updateField(ucConfiguration.isGroupIdEnabled(), R.string.group_id, info.getGroupId(), groupIDLayout);

		// An Address is always built from the ContactInfo, so each address row is decided only by
		// its own value.
		Address address = new Address(info);
		updateField(true,R.string.street, address.getStreet(), streetLayout);
		updateField(true,R.string.city, address.getCity(), cityLayout);
		updateField(true,R.string.postal_code, address.getPostalCode(), postalCodeLayout);
		updateField(true,R.string.country, address.getCountry(), countryLayout);
	}

	/**
	 * Only the value text responds to a long press; the label and the rest of the row do not.
	 */
	private void addCopyListener(View view, CopyLongClickListener listener) {
		view.findViewById(R.id.phone_number_text).setOnLongClickListener(listener);
	}

	/**
	 * Shows the row only when layoutVisibilitySetting is true and content is neither null nor
	 * empty; it then writes the label from the string resource and the content as text. Otherwise
	 * the row becomes GONE and takes no space. For example, (false, title, "Manager") hides the
	 * row, and so does (true, title, "").
	 */
	private void updateField(boolean layoutVisibilitySetting, int titleResourceId, String content, View layout) {
		if (layoutVisibilitySetting && !TextUtils.isEmpty(content)) {
			layout.setVisibility(View.VISIBLE);
			TextView labelView = (TextView) layout.findViewById(R.id.phone_number_label);
			labelView.setText(titleResourceId);

			TextView contentView = (TextView) layout.findViewById(R.id.phone_number_text);
			contentView.setText(content);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

}
