package com.belrito.xmpp.android.extended;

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
}
