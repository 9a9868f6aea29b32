/*
 * Shows a list where the user picks when an expiration time ends: forever, one, two or four hours
 * from now, one day from now, or a custom date and time chosen in a dialog. onCreate loads the
 * stored expiration from the business-logic singleton into timePicked, or falls back to forever
 * when it is disabled or cannot be parsed. onViewCreated builds six fixed rows and their adapter.
 * A row click computes timePicked, writes the enabled flag and formatted time back to the business
 * logic, then refreshes the status line and custom-row label through updateDateFields. Times are
 * displayed with a formatter built from the system date setting and the 12/24-hour preference.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrito.android.common.module.PersonalAssistantBusinessLogic;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.belrito.android.R;

public class UntilFragment extends ListFragment {
    final int FEATURE_FOREVER = 0; // Ordering of these entries is hardcoded
                                   // matching the order of displayed entries.
    final int FEATURE_1_HOUR = 1;
    final int FEATURE_2_HOURS = 2;
    final int FEATURE_4_HOURS = 3;
    final int FEATURE_1_DAY = 4;
    final int FEATURE_CUSTOM_TIME_DATE = 5;
    /**
     * Row positions must match the feature IDs above, because updateDateFields edits index 5 as
     * the custom row and updateActiveTextView reads index 0 as the forever title.
     */
    private ArrayList<UntilListEntry> untilList = new ArrayList<UntilListEntry>();
    private UntilListAdapter adapter;

    public static final String TIME = "TIME";
    public static String FOREVER = "Forever";
    private TextView activeUntilTextView;
    /**
     * The moment shown as the active end time; a row click resets it to the current time before
     * applying that row's offset.
     */
    private Calendar timePicked;
    private PersonalAssistantBusinessLogic businessLogic;
    private Toolbar toolbar;
    /**
     * When true, the status line shows the forever row's title and ignores whatever date string it
     * is given.
     */
    private boolean isForeverSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        businessLogic = PersonalAssistantBusinessLogic.getInstance();
        if (businessLogic.isExpirationTimeEnabled()) {
            try {
                timePicked = PersonalAssistantBusinessLogic.getCalendarFromDateString(businessLogic
                        .getExpirationTime());
            } catch (ParseException e) {
                timePicked = Calendar.getInstance();
                isForeverSet = true;
            }
        } else {
            timePicked = Calendar.getInstance();
            isForeverSet = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.until_fragment_layout, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        untilList.clear();
        untilList.add(new UntilListEntry(getString(R.string.forever), FEATURE_FOREVER));
        untilList.add(new UntilListEntry(getString(R.string.hour_1), FEATURE_1_HOUR));
        untilList.add(new UntilListEntry(getString(R.string.hours_2), FEATURE_2_HOURS));
        untilList.add(new UntilListEntry(getString(R.string.hours_4), FEATURE_4_HOURS));
        untilList.add(new UntilListEntry(getString(R.string.day_1), FEATURE_1_DAY));
        // Placeholder label for the custom row is one month from now. Calendar is lenient by
        // default, so December plus one becomes January of the next year. onResume replaces this
        // label with timePicked through updateDateFields.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH) + 1);
        untilList.add(new UntilListEntry((formatDate(cal, getActivity())), FEATURE_CUSTOM_TIME_DATE));

        adapter = new UntilListAdapter(getActivity(), untilList);
        setListAdapter(adapter);

        activeUntilTextView = (TextView) view.findViewById(R.id.active_until);
        // activeUntilTextView must be assigned before this call, because updateActiveTextView
        // writes to it directly.
        updateActiveTextView(getFormattedTimePicked());

        toolbar = (Toolbar) view.findViewById(R.id.until_toolbar);
        Activity activity = getActivity();
        if (toolbar != null && activity instanceof AppCompatActivity) {
            toolbar.setTitle(R.string.until);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing this screen relies on it having been added to the parent fragment's
                    // child back stack.
                    getParentFragment().getChildFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onViewCreated, so the custom row label and status line reflect timePicked
        // each time the screen returns to the foreground.
        updateDateFields();
        if (toolbar != null) {
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }

    private String getFormattedTimePicked() {
        return formatDate(timePicked, getActivity());
    }

    /**
     * One selectable row: a display title, the feature ID that onListItemClick switches on, and a
     * checked flag that drives the row's radio button.
     */
    class UntilListEntry {
        private String entryTitle;
        private int entryId;
        private boolean isChecked = false;

        public UntilListEntry(String entryName, int featureId) {
            entryTitle = entryName;
            entryId = featureId;
        }

        public String getTitle() {
            return entryTitle;
        }

        /**
         * Only updateDateFields renames a row, and only the custom row at index 5.
         */
        public void setName(String entryName) {
            this.entryTitle = entryName;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean isEnabled) {
            isChecked = isEnabled;
        }

        public int getFeatureId() {
            return entryId;
        }
    }

    /**
     * Holds the fragment's own list reference, so entry changes appear once notifyDataSetChanged
     * is called.
     */
    public static class UntilListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private ArrayList<UntilListEntry> entryList;

        public UntilListAdapter(Context context, ArrayList<UntilListEntry> list) {
            entryList = list;
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return entryList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return entryList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The row position doubles as its ID, since the list is rebuilt in a fixed order.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder;
            // Recycled rows keep their looked-up child views in the tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item_listpreference, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.text);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radio);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            UntilListEntry entry = entryList.get(position);
            holder.textView.setText(entry.getTitle());
            holder.radioButton.setChecked(entry.isChecked());
            return convertView;
        }

        static class ViewHolder {
            TextView textView;
            RadioButton radioButton;
        }
    }

    /**
     * The pickers edit a local calendar that starts one month ahead. Only the OK button copies it
     * into timePicked and persists it, so Cancel leaves the stored expiration unchanged.
     */
    private void showTimeDataPickerDialog() {
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 1);

        ThemedAlertDialog.Builder dialogBuilder = new ThemedAlertDialog.Builder(getActivity());
        // The dialog is built only while the fragment is attached, since inflation and getString
        // need the activity.
        if (getActivity() != null && !isDetached()) {
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.time_and_date_picker_layout, null);
            dialogBuilder.setContentView(dialogView);
            dialogBuilder.setTitle(getString(R.string.choose_date));
            dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // timePicked becomes the same Calendar object the picker listeners have been
                    // mutating.
                    timePicked = calendar;
                    businessLogic.setExpirationTimeEnabled(true);
                    businessLogic.setExpirationTime(PersonalAssistantBusinessLogic.formatTimeDate(timePicked));
                    updateDateFields();
                    dialog.dismiss();
                }
            });
            dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            TimePicker.OnTimeChangedListener onTimeSetListener = new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    calendar.set(Calendar.MINUTE, minute);
                }
            };

            TimePicker tp = (TimePicker) dialogView.findViewById(R.id.timePicker);
            tp.setOnTimeChangedListener(onTimeSetListener);
            // API 23 added setHour and setMinute; older releases only offer the deprecated
            // setCurrentHour and setCurrentMinute.
            if (Build.VERSION.SDK_INT >= 23) {
                tp.setHour(calendar.get(Calendar.HOUR_OF_DAY));
                tp.setMinute(calendar.get(Calendar.MINUTE));
            } else {
                tp.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                tp.setCurrentMinute(calendar.get(Calendar.MINUTE));
            }

            DatePicker.OnDateChangedListener onDateChangeListener = new DatePicker.OnDateChangedListener() {

                @Override
                public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    // Setting year, month and day keeps the hour and minute chosen in the time
                    // picker. DatePicker months are zero-based, like Calendar.MONTH.
                    calendar.set(year, monthOfYear, dayOfMonth);
                }
            };

            DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.datePicker);
            // init seeds the picker with the calendar's date and attaches the listener in one
            // call.
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), onDateChangeListener);

            ThemedAlertDialog untilFragmentCustomDatePickerDialog = dialogBuilder.build();
            untilFragmentCustomDatePickerDialog.show();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Each preset is measured from the moment of the click, not from the previously picked
        // time.
        timePicked = Calendar.getInstance();
        int featureId = untilList.get(position).getFeatureId();
        selectEntry(featureId);

        isForeverSet = false;
        switch (featureId) {
        case FEATURE_FOREVER:
            updateActiveTextView("");
            isForeverSet = true;
            break;
        case FEATURE_1_HOUR:
            // Calendar.HOUR runs 0 to 11, and lenient normalization carries overflow forward. For
            // example, 11:30 PM has HOUR 11; setting 12 yields 12:30 AM the next day.
            timePicked.set(Calendar.HOUR, timePicked.get(Calendar.HOUR) + 1);
            break;
        case FEATURE_2_HOURS:
            timePicked.set(Calendar.HOUR, timePicked.get(Calendar.HOUR) + 2);
            break;
        case FEATURE_4_HOURS:
            timePicked.set(Calendar.HOUR, timePicked.get(Calendar.HOUR) + 4);
            break;
        case FEATURE_1_DAY:
            // Overflow rolls into the next month; for example, January 31 plus one becomes
            // February 1.
            timePicked.set(Calendar.DATE, timePicked.get(Calendar.DATE) + 1);
            break;
        case FEATURE_CUSTOM_TIME_DATE:
            // The radio is already moved to the custom row, but nothing is persisted here; the
            // dialog's OK button saves and refreshes.
            showTimeDataPickerDialog();
            return;
        default:
            break;
        }

        // Forever disables the expiration and stores an empty time string instead of a date.
        if (isForeverSet) {
            businessLogic.setExpirationTimeEnabled(false);
            businessLogic.setExpirationTime("");
        } else {
            businessLogic.setExpirationTimeEnabled(true);
            businessLogic.setExpirationTime(PersonalAssistantBusinessLogic.formatTimeDate(timePicked));
        }

        updateDateFields();
    }

    /**
     * Gives radio-group behaviour: each row is checked only if its feature ID matches, and the
     * list is redrawn.
     */
    private void selectEntry(int featureId) {
        for (UntilListEntry entry : untilList) {
            entry.setChecked(entry.getFeatureId() == featureId ? true : false);
        }
        adapter.notifyDataSetChanged();
    }

    private void updateDateFields() {
        // The adapter is null until onViewCreated runs, so calls made before the view exists do
        // nothing.
        if (untilList == null || adapter == null) {
            return;
        }
        updateActiveTextView(getFormattedTimePicked());
        // The custom row always shows the latest timePicked, even after a preset is chosen, and it
        // shows the current time after forever is chosen.
        untilList.get(5).setName(getFormattedTimePicked());
        adapter.notifyDataSetChanged();
    }

    /**
     * date is used only when forever is not set; otherwise it is ignored.
     */
    private void updateActiveTextView(String date) {
        if (isForeverSet) {
            activeUntilTextView.setText(getString(R.string.active) + " " + untilList.get(0).getTitle());
        } else {
            activeUntilTextView.setText(getString(R.string.active_until) + " " + date);
        }
    }

    public static String formatDate(Calendar cal, Context ctx) {
        // A null calendar yields an empty string instead of formatting.
        return cal == null ? "" : getSystemDateFormatter(ctx).format(cal.getTime());
    }

    /**
     * Builds a new formatter on every call from the system DATE_FORMAT setting, with dashes turned
     * into slashes and a time part appended. For example, "yyyy-MM-dd" becomes "yyyy/MM/dd HH:mm"
     * on a 24-hour device. An empty setting falls back to "MM/dd/yyyy".
     */
    public static DateFormat getSystemDateFormatter(Context ctx) {
        DateFormat extDateFormat = null;

        String datePattern = Settings.System.getString(ctx.getContentResolver(), Settings.System.DATE_FORMAT);

        if (TextUtils.isEmpty(datePattern)) {
            extDateFormat = new SimpleDateFormat("MM/dd/yyyy " + getTimeFormatString(ctx));
        } else {
            extDateFormat = new SimpleDateFormat(datePattern.replace("-", "/") + " " + getTimeFormatString(ctx));
        }

        return extDateFormat;
    }

    private static String getTimeFormatString(Context ctx) {
        // The 12-hour pattern uses a 01 to 12 hour with an AM/PM marker; the 24-hour pattern uses
        // 00 to 23.
        return android.text.format.DateFormat.is24HourFormat(ctx) ? "HH:mm" : "hh:mm a";
    }

}
