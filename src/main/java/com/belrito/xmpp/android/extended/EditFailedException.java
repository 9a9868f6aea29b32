package com.belrito.xmpp.android.extended;

/** A number or id of a contact could not be edited (no such entry). */
public class EditFailedException extends Exception {

    private static final long serialVersionUID = 1L;
}
