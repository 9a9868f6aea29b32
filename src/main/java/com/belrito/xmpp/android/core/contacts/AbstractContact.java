package com.belrito.xmpp.android.core.contacts;

/** A contact of the client: an address-book contact or an IM buddy. */
@SuppressWarnings("rawtypes")
public abstract class AbstractContact implements Comparable {

    /** Id of a contact that has no id in the address book yet. */
    public static final int DEFAULT_ID = -1;

    protected int id = DEFAULT_ID;
    protected String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public abstract String getDisplayName();

    public abstract String getSipUri();

    public abstract boolean hasSipUri();

    /** Added locally and not yet stored with a permanent id (temporary ids are below -1). */
    public boolean isTemp() {
        return id < DEFAULT_ID;
    }

    public boolean hasDefaultId() {
        return id == DEFAULT_ID;
    }
}
