package com.belrito.android.common.listener;

/**
 * Receives the results of security classification changes. The level string is passed through as
 * the application set it.
 */
public interface SecurityClassificationEventListener {
    /**
     * This method will be called when the user's security classification level
     * is approved.
     */
    public void onSecurityClassificationUpdated();

    /**
     * This method will be called when the security classification level
     * indicated by the user has failed.
     */
    public void onSecurityClassificationIndicationFailed();

    /**
     * This method will be called when the user is notified that they can enable
     * security classifications, if available.
     */
    public void onSecurityClassificationDisabled();

    /**
     * This method will be called when the application modifies the user's
     * security classification level.
     */
    public void onSecurityClassificationLevelModified(String level);
}
