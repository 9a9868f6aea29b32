/*
 * Callbacks for a newly created group and for a request's updated user id list.
 */
package com.belrito.android.common.listener;

import java.util.ArrayList;

public interface GroupManagementListener {
    public void onCreateNewGroup();
    public void onUpdateGroup(int requestId, ArrayList<Integer> usersId);
}
