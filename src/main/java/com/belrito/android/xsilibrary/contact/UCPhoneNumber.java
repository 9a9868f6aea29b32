/*
 * Immutable phone number paired with an Android contacts phone type and an optional custom label.
 * Two numbers are equal when all three fields match, with nulls compared safely.
 */
package com.belrito.android.xsilibrary.contact;

/**
 * A phone number with its type (ContactsContract.CommonDataKinds.Phone.TYPE_*) and custom label.
 */
public class UCPhoneNumber {

    private final String number;
    /**
     * A Phone.TYPE_* constant, such as TYPE_MOBILE or TYPE_WORK as set by ContactInfo.
     */
    private final int type;
    /**
     * May be null. ContactInfo always passes null.
     */
    private final String label;

    public UCPhoneNumber(String number, int type, String label) {
        this.number = number;
        this.type = type;
        this.label = label;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UCPhoneNumber)) {
            return false;
        }
        UCPhoneNumber other = (UCPhoneNumber) o;
        return type == other.type && same(number, other.number) && same(label, other.label);
    }

    @Override
    public int hashCode() {
        // Leaves out the label, which still agrees with equals because equal objects share their
        // number and type. Numbers that differ only in label simply collide.
        return (number != null ? number.hashCode() : 0) * 31 + type;
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
