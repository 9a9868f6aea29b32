package com.belrito.android.xsilibrary.core;

/**
 * A feature access code of the user's profile: the feature's name and the code to dial.
 */
public class FeatureAccessCode {

    private final String codeName;
    private final String code;

    public FeatureAccessCode(String codeName, String code) {
        this.codeName = codeName;
        this.code = code;
    }

    public String getCodeName() {
        return codeName;
    }

    public String getCode() {
        return code;
    }
}
