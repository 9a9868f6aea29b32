package com.belrito.android.common.configuration;

import android.content.Context;

public class PreferenceManager {

    private PreferenceDatabaseAdapter adapter;

    public PreferenceManager(Context ctx) {
        this.adapter = new PreferenceDatabaseAdapter(ctx);
    }

    public void storePreference(String key, String value) {
        synchronized (adapter) {
            adapter.open();
            adapter.storePreference(key, value);
            adapter.close();
        }
    }

    public String getPreference(String key, String defaultValue) {
        synchronized (adapter) {
            adapter.open();
            String res = adapter.getPreference(key, defaultValue);
            adapter.close();
            return res;
        }
    }

    public void deletePreference(String key) {
        synchronized (adapter) {
            adapter.open();
            adapter.deletePreference(key);
            adapter.close();
        }
    }
}
