/*
 * Shows and edits a BroadWorks Anywhere configuration: one check box for alerting all locations
 * and a list of locations, each with its own active check box. Each server call through
 * XsiRequestManager runs on a new background thread, and view updates are posted back through
 * uiHandler. After a change succeeds, retrieveAllConfig fetches the whole configuration again,
 * stores it in bwAnywhereData and CallSettings, and redraws the check box and list. When a change
 * fails, the local flag and the view are turned back. Location details reach
 * BroadWorksAnywhereLocActivity through default shared preferences under alertloc_ keys.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.fragments.BaseListFragment;
import com.belrito.android.common.view.TintableImageView;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.XsiErrorToastUtil;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

// Settings screen covering BroadWorks anywhere service
public class BroadWorksAnywhereFragment extends BaseListFragment {
    /**
     * Binds each location to a row with a label, a number and an active check box, and forwards
     * check box clicks to the owning fragment's enableLocRequest. The list is held by reference,
     * so showLocList can swap locArrayList and call notifyDataSetChanged instead of building a new
     * adapter.
     */
    public static class BroadWorksAnywhereLocListAdapter extends BaseAdapter {
        private ArrayList<BroadWorksAnywhereLocData> locArrayList;

        private LayoutInflater mInflater;
        private Context context;
        private BroadWorksAnywhereFragment broadworksFragment;

        public BroadWorksAnywhereLocListAdapter(Context context,
                BroadWorksAnywhereFragment broadworksFragment,
                ArrayList<BroadWorksAnywhereLocData> results) {
            this.context = context;
            this.locArrayList = results;
            this.broadworksFragment = broadworksFragment;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // locArrayList is never null here, because showLocList builds the adapter only with a
            // non-null list and assigns only non-null lists afterwards.
            return locArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return locArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable once the list is replaced by a
            // refresh.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The listener reads the list when it is clicked, not when it is bound, so after a
            // refresh this index points into whatever list the adapter holds at that moment.
            final int fposition = position;
            ViewHolder holder;

            // A recycled row reuses the ViewHolder stored in its tag and so skips the findViewById
            // lookups; only a new row is inflated and tagged.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.broadworksanywhere_entry, null);
                holder = new ViewHolder();

                holder.txtLabel1 = (TextView) convertView.findViewById(R.id.label);
                holder.txtLabel2 = (TextView) convertView.findViewById(R.id.label2);
                holder.chkboxFeature = (CheckBox) convertView.findViewById(R.id.featureenabled);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A null or empty description falls back to the generic phone number label, so the
            // first line is never blank.
            if (TextUtils.isEmpty(locArrayList.get(position).getDescription())) {
                holder.txtLabel1.setText(R.string.phonenumber);
            } else {
                holder.txtLabel1.setText(locArrayList.get(position).getDescription());
            }
            holder.txtLabel2.setText(locArrayList.get(position).getTelephoneNumber());
            holder.chkboxFeature.setChecked(locArrayList.get(position).isActive());
            // The listener is set again on every bind because a recycled row may still carry a
            // listener for another position.
            holder.chkboxFeature.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BroadWorksAnywhereLocData location = locArrayList.get(fposition);
                    if (location != null) {
                        // By the time onClick runs the check box has already toggled, so isChecked
                        // is the state being asked for, not the old one.
                        broadworksFragment.enableLocRequest(((CheckBox) view).isChecked(), location);
                    }
                }
            });

            return convertView;
        }

        static class ViewHolder {
            TextView txtLabel1, txtLabel2;
            CheckBox chkboxFeature;
        }
    }

    private XsiRequestManager xsiRequestManager;

    private CheckBox chkBoxAlertAllLoc;
    private ProgressDialog progressDialog;

    private TintableImageView btnAddLoc;
    private BroadWorksAnywhereLocListAdapter bwalla;

    /**
     * Starts as an empty object from onCreate, then is replaced as a whole by each successful
     * fetch in retrieveConfigRequest.
     */
    private BroadWorksAnywhereData bwAnywhereData;

    static final int DIALOG_CONFIG_ID = 0;

    /**
     * Created in onCreate, so it is bound to the main thread's looper; worker threads post view
     * changes through it.
     */
    private Handler uiHandler;

    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        uiHandler = new Handler();

        // Gives onViewCreated something to draw before the first fetch, which onResume starts.
        bwAnywhereData = new BroadWorksAnywhereData();
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.broadworksanywhere, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.broadworksanywhere_toolbar);
        Activity activity = getActivity();
        // The toolbar becomes the action bar only when the host is an AppCompatActivity; otherwise
        // it is left as inflated.
        if (toolbar != null && activity instanceof AppCompatActivity) {
            toolbar.setTitle(R.string.callsettings_broadworks_anywhere);
            toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onBackPressed();
                }
            });

        }

        View descriptionView = view.findViewById(R.id.description_view);
        TextView descriptionTextView = (TextView) descriptionView.findViewById(R.id.description_text_view);
        descriptionTextView.setText(R.string.callsettings_broadworks_anywhere_description);

        chkBoxAlertAllLoc = (CheckBox) view.findViewById(R.id.allalertlocenabled);
        // Moving focus down from the check box goes to the add button, and the list's up focus
        // points back to that button.
        chkBoxAlertAllLoc.setNextFocusDownId(R.id.broadworksanywhereaddbutton);
        chkBoxAlertAllLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog covers the PUT and the refetch that follows; on success the refetch
                // hides it.
                showProgressDialog();
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // The model is changed first and then the whole services object is
                            // sent in one PUT.
                            bwAnywhereData.setAlertAllLocations(chkBoxAlertAllLoc.isChecked());
                            xsiRequestManager.putBroadWorksAnywhereServicesRequest(bwAnywhereData);
                        } catch (XsiException e) {
                            XsiErrorToastUtil.showToast(getActivity(), e);
                            hideProgressDialog();
                            // The check box still holds the clicked value, so its negation is the
                            // value before the click. For example, unchecked clicked to checked,
                            // PUT fails, the model is set to false and the posted runnable
                            // unchecks the box.
                            bwAnywhereData.setAlertAllLocations(!chkBoxAlertAllLoc.isChecked());
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    chkBoxAlertAllLoc.setChecked(!chkBoxAlertAllLoc.isChecked());
                                }
                            });

                            return;
                        }

                        // Fetching again after success makes the screen show what the server
                        // stored rather than the local guess.
                        retrieveAllConfig();
                    }
                }).start();

            }

        });

        // Adding a location clears every alertloc_ key first, so values saved by an earlier edit
        // are not sitting in preferences when the location activity opens.
        btnAddLoc = (TintableImageView) view.findViewById(R.id.broadworksanywhereaddbutton);
        btnAddLoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                prefEditor.remove("alertloc_tn");
                prefEditor.remove("alertloc_description");
                prefEditor.remove("alertloc_active");
                prefEditor.remove("alertloc_outbound_alternative_number");
                prefEditor.remove("alertloc_call_control");
                prefEditor.remove("alertloc_diversion_inhibitor");
                prefEditor.remove("alertloc_answer_confirmation");
                // commit writes synchronously, so the keys are gone before startActivity runs.
                prefEditor.commit();
                Intent i = new Intent(getActivity(), BroadWorksAnywhereLocActivity.class);
                startActivity(i);
            }
        });

        // This first draw uses the placeholder data; the real values arrive from the fetch in
        // onResume.
        showFeatureList();
        showLocList(bwAnywhereData.getLocations());
        getListView().setNextFocusUpId(R.id.broadworksanywhereaddbutton);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        final int fposition = position;

        // Fetches the full record of the tapped location off the main thread, then saves its
        // fields to preferences and opens the location activity on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The number is looked up by position in the current bwAnywhereData, the same
                    // list the adapter shows.
                    final BroadWorksAnywhereLocData result = xsiRequestManager
                            .getBroadWorksAnywhereLocServicesRequest(bwAnywhereData.getLocations().get(fposition)
                                    .getTelephoneNumber());

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            // The fetch can end after the fragment has left its activity; in that
                            // case nothing is written and nothing is started.
                            Activity activity = getActivity();
                            if (activity != null) {
                                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                                SharedPreferences.Editor prefEditor = sharedPrefs.edit();
                                // A null number or description is removed rather than written, so
                                // a value from an earlier location cannot stay behind.
                                if (result.getTelephoneNumber() != null) {
                                    prefEditor.putString("alertloc_tn",
                                            result.getTelephoneNumber());
                                } else {
                                    prefEditor.remove("alertloc_tn");
                                }
                                if (result.getDescription() != null) {
                                    prefEditor.putString("alertloc_description",
                                            result.getDescription());
                                } else {
                                    prefEditor.remove("alertloc_description");
                                }
                                prefEditor.putBoolean("alertloc_active",
                                        result.isActive());
                                prefEditor.putBoolean("alertloc_call_control",
                                        result.hasCallControl());
                                prefEditor.putBoolean(
                                        "alertloc_diversion_inhibitor",
                                        result.useDiversionInhibitor());
                                prefEditor.putBoolean(
                                        "alertloc_answer_confirmation",
                                        result.hasAnswerConfirmation());
                                prefEditor.commit();
                                Intent i = new Intent(activity, BroadWorksAnywhereLocActivity.class);
                                // The number is passed as an extra as well as in preferences.
                                i.putExtra("alertloc_tn",
                                        bwAnywhereData.getLocations().get(fposition).getTelephoneNumber());
                                startActivity(i);
                            }
                        }
                    });
                } catch (XsiException e) {
                }
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume also picks up edits made in the location activity once the user
        // comes back.
        retrieveAllConfig();

        ClientCommonApplication.getInstance().notifyActivityResume();

        if (toolbar != null) {
            ContextUtils.announceForAccessibilityCompat(getActivity(), getView(), toolbar.getTitle());
        }
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().notifyActivityStateChanged();

        super.onStop();
    }

    private void showFeatureList() {
        // Copies the alert-all flag from the current model into the check box.
        chkBoxAlertAllLoc.setChecked(bwAnywhereData.shouldAlertAllLocations());
    }

    /**
     * Called by the adapter when a row's check box is clicked. It sets the active flag on the same
     * object the list shows and sends only that location, keyed by its number. On failure the flag
     * is turned back and the adapter is told to rebind, so the check box again matches the model;
     * on success the whole configuration is fetched again.
     */
    public void enableLocRequest(final boolean enable, final BroadWorksAnywhereLocData location) {
        final BroadWorksAnywhereLocData locationData = location;
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                locationData.setActive(enable);
                try {
                    xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(locationData.getTelephoneNumber(),
                            locationData);
                } catch (XsiException e) {
                    Activity activity = getActivity();
                    // The toast and the dialog change need a live activity; the model is reverted
                    // either way.
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                        hideProgressDialog();
                    }
                    locationData.setActive(!enable);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            bwalla.notifyDataSetChanged();
                        }
                    });
                    return;
                }

                retrieveAllConfig();
            }
        }).start();
    }

    /**
     * Only one dialog shows at a time: a call while it is already showing does nothing, so a
     * change and the refetch after it share one dialog, which the refetch hides.
     */
    private void showProgressDialog() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.please_wait);
                if (progressDialog == null || !progressDialog.isShowing()) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        progressDialog = ProgressDialog.show(activity, "", message, true);
                    }
                }
            }
        });
    }

    private void hideProgressDialog() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Safe to call when no dialog exists or it was already dismissed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * A first call with null results leaves bwalla null and sets no adapter. A first call with a
     * list builds the adapter. Later calls swap the list into the existing adapter, and a null
     * list drops the adapter so that the next non-null list builds a new one.
     */
    private void showLocList(ArrayList<BroadWorksAnywhereLocData> results) {
        if (bwalla == null) {
            if (results != null) {
                Activity activity = getActivity();
                if (activity != null && !isDetached()) {
                    bwalla = new BroadWorksAnywhereLocListAdapter(activity, this, results);
                }
            }
            setListAdapter(bwalla);
        } else {
            if (results != null) {
                bwalla.locArrayList = results;
                bwalla.notifyDataSetChanged();
            } else {
                bwalla = null;
                setListAdapter(bwalla);
            }
        }
    }

    /**
     * The posted redraw runs whether or not the fetch succeeded. After a failure it redraws from
     * the previous bwAnywhereData and still hides the dialog.
     */
    private void retrieveConfigRequest() {
        showProgressDialog();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    bwAnywhereData = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
                    // The fetched object is also kept in CallSettings, so the same data is
                    // reachable outside this fragment.
                    CallSettings.getInstance().setAnywhereData(bwAnywhereData);

                } catch (XsiException e) {
                    Activity activity = getActivity();
                    if (activity != null && !isDetached()) {
                        XsiErrorToastUtil.showToast(activity, e);
                    }
                }

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showFeatureList();
                        // getLocations may give null here; showLocList then clears the list
                        // adapter.
                        showLocList(bwAnywhereData.getLocations());

                        hideProgressDialog();
                    }
                });
            }
        }).start();
    }

    /**
     * The public entry point used by onResume and after each successful change; it only delegates
     * to retrieveConfigRequest.
     */
    public void retrieveAllConfig() {
        retrieveConfigRequest();
    }

    @Override
    protected View getFocusPool() {
        return null;
    }
}
