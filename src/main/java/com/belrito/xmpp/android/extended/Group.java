package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the address book. A group with the default id is the favorites group; a new group has
 * id 0 until the address book gives it a temporary id (-10 and below), then a permanent one.
 */
public class Group implements Comparable<Group> {

    public static final int DEFAULT_ID = -1;
    public static final int NEW_GROUP_ID = 0;
    private static final int TEMP_ID_BASE = -10;

    private List<AbstractContact> contacts = new ArrayList<AbstractContact>();
    private int id = DEFAULT_ID;
    private String name;
    private int order = -1;

    public List<AbstractContact> getContacts() {
        return contacts;
    }

    public void setContacts(List<AbstractContact> contacts) {
        this.contacts = contacts;
    }

    public void addContact(AbstractContact contact) {
        if (!contacts.contains(contact)) {
            contacts.add(contact);
        }
    }

    public void removeContact(AbstractContact contact) {
        contacts.remove(contact);
    }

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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    /** The favorites group. */
    public boolean hasDefaultId() {
        return id == DEFAULT_ID;
    }

    public boolean isNewGroup() {
        return id == NEW_GROUP_ID;
    }

    public boolean isTemp() {
        return id <= TEMP_ID_BASE;
    }

    @Override
    public int compareTo(Group another) {
        if (order != another.order) {
            return order < another.order ? -1 : 1;
        }
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(another.name));
    }
}
