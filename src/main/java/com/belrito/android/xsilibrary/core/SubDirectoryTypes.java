package com.belrito.android.xsilibrary.core;

/**
 * The Xsi directories a contact search can look in: the path under the user's directories url,
 * the root element of the answer and the element of one entry.
 */
public enum SubDirectoryTypes {

    ENTERPRISE("Enterprise", "Enterprise", "directoryDetails"),
    PERSONAL("Personal", "Personal", "entry"),
    ENTERPRISE_COMMON("EnterpriseCommon", "EnterpriseCommon", "commonPhoneEntry"),
    GROUP_COMMON("GroupCommon", "GroupCommon", "commonPhoneEntry");

    private final String urlPath;
    private final String mainTag;
    private final String entryTag;

    SubDirectoryTypes(String urlPath, String mainTag, String entryTag) {
        this.urlPath = urlPath;
        this.mainTag = mainTag;
        this.entryTag = entryTag;
    }

    public String getUrlPath() {
        return urlPath;
    }

    public String getMainTag() {
        return mainTag;
    }

    public String getEntryTag() {
        return entryTag;
    }
}
