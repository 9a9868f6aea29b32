package com.belrito.android.common.connection;

/**
 * Where the device is (serving cell and GPS position), sent to the SIP engine for the
 * P-Access-Network-Info header.
 */
public class PaniHeaderInfo {

    private final int cellId;
    private final double latitude;
    private final double longitude;

    public PaniHeaderInfo(int cellId, double latitude, double longitude) {
        this.cellId = cellId;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getCellId() {
        return cellId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
