/*
 * Java front end to a native REST client loaded from the REST library. The constructor builds a
 * native instance from a Settings object, and sendRequest hands URL, headers, body, content type,
 * method code and reuse flag to native code together with the callback that gets the result.
 * Header maps are flattened into two parallel arrays before crossing into native code; release,
 * networkAvailable and networkUnavailable are native calls with no Java logic.
 */
package com.belrito.rest;

import java.util.Map;

public class Manager
{
    public static final int OPTIONS = 0;
    
    public static final int GET = 1;
    
    public static final int HEAD = 2;
    
    public static final int POST = 3;
    
    public static final int PUT = 4;
    
    public static final int DELETE = 5;
    
    public static final int TRACE = 6;
    
    public static final int CONNECT = 7;
    
    static
    {
        System.loadLibrary("REST");
        // Constructing a throwaway Variant makes the JVM load and initialize that class right
        // after the library is loaded.
        new Variant();
    }
    
    public static void debugHelper()
    {
    }
    
    private long m_handle;
    
    private native boolean initInstance(Settings par);
    
    public native void release();
    
    public Manager(Settings par) throws Exception
    {
        // A false result from native setup surfaces as a plain Exception, so no Manager exists
        // without a native instance.
        if (!initInstance(par))
        {
            throw new Exception("Can't initilize the Manager");
        }
    }
    
    public native void networkAvailable();
    
    public native void networkUnavailable();
    
    public boolean sendRequest(String url, Map<String, String> headers, String data, String contentType,
        final int method, final IResultCallback cb)
    {
        // Defaults reuse to false.
        return sendRequest(url, headers, data, contentType, method, false, cb);
    }
    
    public boolean sendRequest(String url, Map<String, String> headers, String data, String contentType, int method,
        boolean reuse, final IResultCallback cb)
    {
        String[] h_k = null;
        String[] h_v = null;
        // A null or empty map leaves both arrays null rather than empty.
        int headersCount = headers == null ? 0 : headers.size();
        
        if (headersCount > 0)
        {
            int i = 0;
            h_k = new String[headersCount];
            h_v = new String[headersCount];
            // Keys and values share index i in map iteration order, e.g. {Accept=json, X=1} gives
            // h_k {Accept, X} and h_v {json, 1}.
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                h_k[i] = header.getKey();
                h_v[i] = header.getValue();
                ++i;
            }
        }
        
        return sendRequest(url, h_k, h_v, data, contentType, method, reuse, cb);
    }
    
    private native boolean sendRequest(String url, String[] h_k, String[] h_v, String data, String contentType,
        int method, boolean reuse, final IResultCallback cb);
}
