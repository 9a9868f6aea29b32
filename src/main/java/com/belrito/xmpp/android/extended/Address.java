/*
 * Immutable postal address of six strings. It can be built from the parts directly or from a
 * directory ContactInfo, whose two address lines are joined into one street. Equality and hashing
 * cover all six fields and allow nulls.
 */
package com.belrito.xmpp.android.extended;

import android.text.TextUtils;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.Objects;

/** Postal address of an address-book contact. */
public class Address {

    private final String street;
    private final String postalCode;
    private final String city;
    private final String region;
    private final String country;
    private final String location;

    public Address(String street, String postalCode, String city, String region, String country, String location) {
        this.street = street;
        this.postalCode = postalCode;
        this.city = city;
        this.region = region;
        this.country = country;
        this.location = location;
    }

    /** The postal address of a directory entry. */
    public Address(ContactInfo info) {
        this(TextUtils.isEmpty(info.getAddressLine2()) ? info.getAddressLine1()
                : info.getAddressLine1() + " " + info.getAddressLine2(),
                info.getZip(), info.getCity(), info.getState(), info.getCountry(), info.getLocation());
    }

    public String getStreet() {
        return street;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    public String getRegion() {
        return region;
    }

    public String getCountry() {
        return country;
    }

    public String getLocation() {
        return location;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Address)) {
            return false;
        }
        Address a = (Address) o;
        // Compares all six fields; nulls are equal to each other.
        return Objects.equals(street, a.street) && Objects.equals(postalCode, a.postalCode)
                && Objects.equals(city, a.city) && Objects.equals(region, a.region)
                && Objects.equals(country, a.country) && Objects.equals(location, a.location);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal addresses hash alike.
        return Objects.hash(street, postalCode, city, region, country, location);
    }
}
