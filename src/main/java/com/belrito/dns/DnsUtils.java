/*
 * Resolves NAPTR and SRV records with dnsjava's Lookup and flattens each record into a row of
 * strings. The class also loads a native DNS library when it is first used and exposes its
 * initialize entry point. resolveDNSHost returns null for an empty host, an unsupported record
 * type or an unsuccessful lookup.
 */
package com.belrito.dns;

import android.text.TextUtils;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Type;

public class DnsUtils  {
    // DNS resolution types
    public static final int RTV_Undefined   = -1;
    public static final int RTV_A           = 1;
    public static final int RTV_AAAA        = 28;
    public static final int RTV_NAPTR       = 35;
    public static final int RTV_SRV         = 33;

    static
    {
        // There is no catch here, unlike CpuInfo, so if the library fails to load the class cannot
        // initialize and even the pure-Java resolveDNSHost is unavailable.
        System.loadLibrary("DNS");
    }
    
    public static native void initialize();

    /**
     * This is a general dns resolver.
     * Returns a two dimensional string array with all the values related to
     * rtpProperty
     * 
     * @param rtpProperty the record type to resolve (RTV_NAPTR or RTV_SRV)
     * @param hostQuery the host to look up
      */
    public static String[][] resolveDNSHost(int rtpProperty, String hostQuery) {
        final int resolveType;
        final int items;
        String[][] results = null;

        if(TextUtils.isEmpty(hostQuery)) { return null; }

        // items also acts as the selector: the later switch picks the parsing branch by column
        // count, 2 for NAPTR and 5 for SRV, not by record type.
        switch (rtpProperty) {
            case RTV_NAPTR:
                items = 2; // (1)service, (2)the value of replacement.
                resolveType = Type.NAPTR;
                break;
            case RTV_SRV:
                items = 5; // (1)the value of target, (2)port, (3)priority,
                           // (4)weight, (5)TTL
                resolveType = Type.SRV;
                break;
            default:
                // With assertions off this simply returns null, so A, AAAA and any other value
                // produce null.
                assert (false);
                return null;
        }

        try {
            Lookup lookUp = new Lookup(hostQuery, resolveType);
            // Runs the query synchronously, blocking the calling thread until a result is known.
            Record[] records = lookUp.run();
            final int recordType = resolveType;

            // Any result other than SUCCESSFUL, such as host not found or type not found, returns
            // null; a success gives exactly one row per record.
            if (lookUp.getResult() == Lookup.SUCCESSFUL) {
                /* Returns these items for NAPTR */
                switch (items) {
                    case 2:
                        // Each row is [service, replacement], both taken from the record's fields
                        // through toString.
                        results = new String[records.length][items];

                        for (int i = 0; i < records.length; i++) {
                            Record record = records[i];
                            String[] tempResults = new String[items];
                            assert (record.getType() == recordType);
                            // The cast relies on Lookup returning only records of the requested
                            // type; the assert checks this only when assertions are enabled.
                            NAPTRRecord e164Record = (NAPTRRecord) record;
                            String service = e164Record.getService().toString();
                            String url = e164Record.getReplacement().toString();
                            tempResults[0] = service;
                            tempResults[1] = url;
                            results[i] = tempResults;
                        }
                        break;
                    case 5:
                        // Returns these items for SRV
                        results = new String[records.length][items];

                        for (int i = 0; i < records.length; i++) {
                            Record record = records[i];
                            String[] tempResults = new String[items];

                            assert (record.getType() == recordType);

                            // SRV rows are [target, port, priority, weight, TTL], with the numbers
                            // written as decimal strings.
                            SRVRecord srvRecord = (SRVRecord) record;
                            // Target
                            tempResults[0] = srvRecord.getTarget().toString();
                            // Port
                            tempResults[1] = Long.toString(srvRecord.getPort());
                            // Priority
                            tempResults[2] = Long.toString(srvRecord
                                    .getPriority());
                            tempResults[3] = Long.toString(srvRecord.getWeight());
                            // TTL
                            tempResults[4] = Long.toString(srvRecord.getTTL());

                            results[i] = tempResults;
                        }
                        break;
                    default:
                        break;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            // Return whatever was collected before the failure
        }
        // If an exception is thrown partway through a loop, the array keeps the rows filled so far
        // and null for the rest; if it is thrown before the array is allocated, null is returned.
        return results;
    }
}
