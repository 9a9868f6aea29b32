/*
 * Callbacks for an operation's success or failure, with no details.
 */
package com.belrito.android.common.listener;

public interface OperationListener {
    void operationSuccessed();
    void operationFailed();
}
