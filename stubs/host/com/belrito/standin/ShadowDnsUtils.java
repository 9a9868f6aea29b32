package com.belrito.standin;

import com.belrito.dns.DnsUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xbill.DNS.Lookup;

/**
 * Stands in for libDNS, which is not to be had: initialize() sets up dnsjava's default resolver from the
 * host's resolver configuration, which DnsUtils.resolveDNSHost then queries.
 */
@Implements(value = DnsUtils.class, isInAndroidSdk = false)
public class ShadowDnsUtils {

    @Implementation
    protected static void initialize() {
        Lookup.refreshDefault();
    }
}
