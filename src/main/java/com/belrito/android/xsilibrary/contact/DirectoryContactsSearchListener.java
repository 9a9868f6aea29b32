package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Receives the result of a directory search of XsiRequestManager.
 */
public interface DirectoryContactsSearchListener {

    void onSearchCompleted(ArrayList<ContactInfo> searchResult, String searchString);

    void onSearchFailed(XsiException e);
}
