/*
 * Keeps the device's latest known position and its GSM cell id, and passes them to the SIP engine,
 * but only while the UC configuration has PANI enabled. registerForGPSEvents subscribes this
 * listener to the GPS and network providers and seeds lastLocation with the newest last-known fix.
 * unregisterForGPSEvents drops the subscription. Each location update stores the fix and calls
 * updatePaniHeaderInfo, which reads the cell id, takes a snapshot of lastLocation under the object
 * lock and sends a PaniHeaderInfo through the JNI manager.
 */
package com.belrito.android.common.connection;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Follows the device's cell and GPS position while the device configuration asks for the
 * P-Access-Network-Info header, and hands them to the SIP engine.
 */
public class PaniHeaderInfoProvider implements LocationListener {

    private static final String TAG = Log.getTagClient(PaniHeaderInfoProvider.class);

    /**
     * Passed to requestLocationUpdates as the minimum time between updates (60 000 ms, one minute)
     * and the minimum distance between them (100 m).
     */
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;

    private final ClientCommonApplication app;
    /**
     * Newest fix seen. It is written by registration and by onLocationChanged and read by
     * updatePaniHeaderInfo, and each access holds this object's lock.
     */
    private Location lastLocation;
    /**
     * Set once the provider loop finishes without a SecurityException, even if neither provider
     * exists, so a second register call adds no duplicate requests.
     */
    private boolean registered;

    public PaniHeaderInfoProvider(ClientCommonApplication app) {
        this.app = app;
    }

    /**
     * hasUCConfiguration is tested first, so getUCConfiguration is only reached when a
     * configuration exists.
     */
    private boolean isEnabled() {
        return app.hasUCConfiguration() && app.getUCConfiguration().isPaniEnabled();
    }

    public synchronized void registerForGPSEvents() {
        if (registered || !isEnabled()) {
            return;
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        try {
            // GPS is tried before network, and a provider the device lacks is skipped. Across
            // both, the fix with the later time wins: a GPS fix at time 1000 and a network fix at
            // 2000 leave the network fix.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (lm.getAllProviders().contains(provider)) {
                    // Callbacks are delivered on the main looper, so the calling thread needs no
                    // looper of its own.
                    lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    Location known = lm.getLastKnownLocation(provider);
                    if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                        lastLocation = known;
                    }
                }
            }
            registered = true;
        } catch (SecurityException e) {
            // Without location permission the flag stays false, so a later call retries the whole
            // registration.
            Log.e(TAG, "[pani] location not permitted", e);
        }
    }

    public synchronized void unregisterForGPSEvents() {
        if (!registered) {
            return;
        }
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            // One removeUpdates call drops this listener from every provider it was registered
            // with.
            lm.removeUpdates(this);
        }
        registered = false;
    }

    /** Sends the current cell and position to the SIP engine. */
    public void updatePaniHeaderInfo() {
        if (!isEnabled()) {
            return;
        }
        // -1 is sent when the cell is not a GSM cell, is unknown or is not permitted.
        int cellId = -1;
        try {
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            CellLocation cell = tm == null ? null : tm.getCellLocation();
            if (cell instanceof GsmCellLocation) {
                cellId = ((GsmCellLocation) cell).getCid();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "[pani] cell not permitted", e);
        }
        Location location;
        // Only the reference is copied under the lock; the telephony and JNI calls run outside it.
        synchronized (this) {
            location = lastLocation;
        }
        // Without any fix, both coordinates are sent as 0.
        double latitude = location == null ? 0 : location.getLatitude();
        double longitude = location == null ? 0 : location.getLongitude();
        app.getTPJniManager().setPaniHeaderInfo(new PaniHeaderInfo(cellId, latitude, longitude));
    }

    @Override
    public void onLocationChanged(Location location) {
        synchronized (this) {
            lastLocation = location;
        }
        // Runs after the lock is released, so the engine gets the new fix at once.
        updatePaniHeaderInfo();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
