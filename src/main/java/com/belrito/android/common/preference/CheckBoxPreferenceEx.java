/*
 * Checkbox preference that gives its inner CheckBox a fixed view id chosen by the preference key,
 * so the bound widget can be found by that id. The static map is filled once when the class loads.
 * onBindView looks up the key after the standard binding and, for a known key, walks the bound
 * view tree assigning the id. Keys not in the map leave the view untouched.
 */
package com.belrito.android.common.preference;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

import org.belrito.android.R;

public class CheckBoxPreferenceEx extends CheckBoxPreference {

	/**
	 * Maps preference keys to the R.id values to assign. A key put twice would keep only the last
	 * id.
	 */
	private static final Map<String, Integer> mapKeyToResId;

	static {
		mapKeyToResId = new HashMap<String, Integer>();
		mapKeyToResId.put("logs_enabled_checkbox", R.id.preference_enable_logging);
		mapKeyToResId.put("logs_writing_enabled_checkbox", R.id.preference_enable_log_writing);
		mapKeyToResId.put("crash_reporting_enabled_checkbox", R.id.preference_crash_reporting);
		mapKeyToResId.put("packet_logs_enabled_checkbox", R.id.preference_xmpp_logging);
		mapKeyToResId.put("call_quality_info_enabled_checkbox", R.id.preference_diagnostic_info);
		// UC-Anywhere
		mapKeyToResId.put("alertloc_active", R.id.anywhere_enable_location);
		mapKeyToResId.put("alertloc_call_control", R.id.anywhere_call_control);
		mapKeyToResId.put("alertloc_diversion_inhibitor", R.id.anywhere_prevent_diverting_calls);
		mapKeyToResId.put("alertloc_answer_confirmation", R.id.anywhere_answer_confirmation);
	}

	public CheckBoxPreferenceEx(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Integer id = mapKeyToResId.get(getKey());
		if (id != null) {
			visitView(view, id);
		}
	}

	/**
	 * Depth-first walk: each ViewGroup's children are visited in order and every CheckBox found
	 * gets the id, so two CheckBoxes in one layout would share it. Other leaf views are skipped.
	 */
	protected void visitView(View view, Integer id) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				visitView(viewGroup.getChildAt(i), id);
			}
		} else if (view instanceof CheckBox) {
			CheckBox checkbox = (CheckBox) view;
			checkbox.setId(id);
		}
	}
}
