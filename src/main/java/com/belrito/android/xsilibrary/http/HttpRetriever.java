/*
 * Sends XSI HTTP requests through a callback-based REST Manager and turns each asynchronous result
 * into a blocking call. Managers are pooled by scheme, host, port, credentials and user agent, so
 * requests that share that key reuse one Manager. release, networkAvailable and networkUnavailable
 * pass the call on to every pooled Manager. Each request method gets a Manager, then calls
 * sendRequest, which waits on a semaphore until the callback has stored either a body or an
 * exception, and then returns the body or rethrows the exception as an XSI exception.
 */
package com.belrito.android.xsilibrary.http;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiListener;
import com.belrito.android.xsilibrary.exception.HttpXsiException;
import com.belrito.android.xsilibrary.exception.UnauthorizedXsiException;
import com.belrito.android.xsilibrary.exception.XsiRequestException;
import com.belrito.android.xsilibrary.parser.XsiParser;
import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class HttpRetriever {

    private static final String TAG = HttpRetriever.class.getSimpleName();
    private static final int HTTP_SOCKET_TIMEOUT_SECONDS = 20;

    private final String userAgent;
    private final boolean allowAllHttpsCertificates;
    private final XsiListener listener;
    
    /**
     * Keyed by calcRequestKey. Entries are read and written only inside synchronized methods and
     * stay until release empties the pool.
     */
    private final Map<String, Manager> restPool = new HashMap<String, Manager>();

    public HttpRetriever(final String userAgent, final boolean allowAllHttpsCertificates, final XsiListener listener) {

        this.userAgent = userAgent;
        this.allowAllHttpsCertificates = allowAllHttpsCertificates;
        this.listener = listener;
    }

    /**
     * After this, the next request creates a fresh Manager for its key.
     */
    public synchronized void release()
    {
    	for (Manager rest : restPool.values())
    	{
    		rest.release();
    	}
    	restPool.clear();
    }
    
    public synchronized void networkAvailable()
    {
    	for (Manager rest : restPool.values())
    	{
    		rest.networkAvailable();
    	}
    }

    public synchronized void networkUnavailable()
    {
    	for (Manager rest : restPool.values())
    	{
    		rest.networkUnavailable();
    	}
    }
    
    /**
     * Returns null when the response has no body, or when the thread is interrupted while waiting.
     */
    public Reader get(final String url, final String username, final String password, final String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        
    	Log.d(TAG, url);
    	Manager manager = getRestManager(url, username, password, this.userAgent);
    	// method 1: GET
    	String response = sendRequest(manager, 1, url, null, bwProtocolVersion, null);
    	return (response != null) ? new StringReader(response) : null;
    }

    /**
     * Uses a one-off Manager with authentication 1 rather than the pooled setting of 0. The
     * finally block releases it on both success and exception. Returns null when no Manager can be
     * built, for example from a malformed URL.
     */
    public Reader getConfigAsHttpEntity(final String url, final String username, final String password) throws HttpXsiException, XsiRequestException {
        
    	Log.d(TAG, url);
        Reader result = null;

    	Manager manager = createManager(url, username, password, this.userAgent, this.allowAllHttpsCertificates, 1);
    	if (manager != null )
        {
    		try
    		{
				String response = sendRequest(manager, 1, url, null, null, null);
				result = response != null ? new StringReader(response) : null;
			}
    		catch (HttpXsiException e)
    		{
    			throw e;
    		}
    		catch (XsiRequestException e)
    		{
    			throw e;
    		}
    		finally
    		{
    			manager.release();
    		}
    	}
    	return result;
    }

    /**
     * Returns true as soon as sendRequest completes without throwing. XSI exceptions propagate,
     * and any other exception is logged and yields false.
     */
    public boolean delete(final String url, final String username, final String password, final String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        
        Log.d(TAG, url);

    	boolean result = false;
    	try
    	{
    		Manager manager = getRestManager(url, username, password, this.userAgent);
    		// method 5: DELETE
    		sendRequest(manager, 5, url, null, bwProtocolVersion, null);
    		result = true;
    	}
    	catch (HttpXsiException e)
    	{
    		throw e;
    	}
    	catch (XsiRequestException e)
    	{
    		throw e;
    	}
    	catch (Exception e)
    	{
			Log.e(Log.getTagClient(this.getClass()), "", e);
    	}
    	return result;
    }

    public Reader put(final String url, final String username, final String password, final String body, final String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        
        Log.d(TAG, url);

    	Manager manager = getRestManager(url, username, password, this.userAgent);
    	// method 4: PUT
    	String response = sendRequest(manager, 4, url, body, bwProtocolVersion, null);
    	return response != null ? new StringReader(response) : null;
    }

    public Reader post(final String url, final String username, final String password, final String body, final String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        
        Log.d(TAG, url);

    	Manager manager = getRestManager(url, username, password, this.userAgent);
    	// method 3: POST
    	String response = sendRequest(manager, 3, url, body, bwProtocolVersion, null);
    	return response != null ? new StringReader(response) : null;
    }

    /**
     * Passes an empty map for the callback to fill with response headers, then reads the lowercase
     * "location" key from it. Returns null if that header is absent.
     */
    public String postUVSRoom(final String url, final String username, final String password, final String body, final String bwProtocolVersion) throws HttpXsiException, XsiRequestException {
        
        Log.d(TAG, url);

    	String result = null;
    	Map<String, String> httpHeaders = new HashMap<String, String>();
    	Manager manager = getRestManager(url, username, password, this.userAgent);
    	sendRequest(manager, 3,url, body, bwProtocolVersion, httpHeaders);
    	result = httpHeaders.get("location");
    	return result;
    }
    
    /**
     * Only checks that java.net.URL can parse the string with a known protocol; nothing is
     * fetched.
     */
    public static boolean isValidURL(final String url) {
        
        try {
            new URL(url);
            return true;
        } catch (MalformedURLException e) {
        }
        return false;
    }
    
	/**
	 * The key joins the protocol, "://", user, password and agent separated by ":", then "@" and
	 * the host. The port is appended only when it is written in the URL (getPort is -1 otherwise),
	 * so the same server with and without an explicit port gets two different Managers. A
	 * malformed URL gives null.
	 */
	private static String calcRequestKey(final String loc, final String username, final String password, final String userAgent)
	{
		String result = null;
		try
		{
			URL url = new URL(loc);
			String host = url.getHost();
			int port = url.getPort();
			String protocol = url.getProtocol();
			if (port != -1)
				host += ":" + port;
			result = protocol + "://" + username + ":" + password + ":" + userAgent + "@" + host;
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to calculate key", e);
		}
		return result;
	}

	/**
	 * URL.getFile returns the path plus the query, such as "/a/b?x=1". This is what goes to the
	 * Manager, because the host is already in its settings.
	 */
	private static String getUrlFile(final String url)
	{
		String result = null;
		try 
		{
			URL u = new URL(url);
			result = u.getFile();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed to get path and query from url", e);
		} 
		return result;
	}
	
	/**
	 * SSL is enabled only for the https scheme. The timeout is 20 seconds, passed as 20000 ms.
	 */
	private static Manager createManager(final String loc, final String username, final String password, final String userAgent, boolean ignoreSslErrors, int authentication) 
	{
		Manager result = null;
		try
		{
			Settings settings = new Settings();
			URL url = new URL(loc);
			String host = url.getHost();
			int port = url.getPort();
			String protocol = url.getProtocol();
			if (port != -1)
				host += ":" + port;
			settings.setDomain(host);
			settings.setUserName(username);
			settings.setPassword(password);
			settings.setUserAgent(userAgent);
			settings.setSslEnabled(protocol.equals("https"));
			settings.setServiceDiscoveryType(0);
			settings.setResponseType(4);
			settings.setIgnoreSslErrors(ignoreSslErrors);
			settings.setAuthentication(authentication);
			settings.setRequestTimeout(HTTP_SOCKET_TIMEOUT_SECONDS * 1000);
			settings.setReuseConnection(true);
			
			result = new Manager(settings);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Error instantiating REST  Manager", e);
		} 
		return result;
	}
	
    /**
     * Creates a Manager on the first miss for a key. A failed creation is not cached, so the next
     * call tries again.
     */
    private synchronized Manager getRestManager(final String loc, final String username, final String password, final String userAgent)
	{
		Manager result = null;
		String key = calcRequestKey(loc, username, password, userAgent);
		if (key != null)
		{
			result = restPool.get(key);
			if (result == null)
			{
				result = createManager(loc, username, password, userAgent, this.allowAllHttpsCertificates, 0);
				if (result != null)
				{
					restPool.put(key, result);
				}
			}
		}
		return result;
	}
	
	/**
	 * The one-permit semaphore is taken before sending and given back by the callback, so the
	 * second acquire blocks until the result arrives. Throws 400 when the URL has no path or there
	 * is no Manager.
	 */
	private String sendRequest(Manager manager, int method, String url, final String body, final String bwProtocolVersion, final Map<String, String> httpHeaders) throws HttpXsiException, XsiRequestException
	{
		String result = null;
		
		String query = getUrlFile(url);
		if (query == null || manager == null)
			throw new HttpXsiException(400, "Bad request");
		
		String contentType = null;
		HashMap<String, String> headers = null;
		final RequestResult response = new RequestResult();
		final Semaphore lock = new Semaphore(1);

		// The version header is added only when one is given; getConfigAsHttpEntity passes null
		// and sends none.
		if (bwProtocolVersion != null)
        {
            headers = new HashMap<String, String>();
            headers.put("X-BroadWorks-Protocol-Version", bwProtocolVersion);
        }
		
		try
		{
			// POST or PUT carry an XML body
			if (method == 3 || method == 4)
				contentType = "application/xml; charset=UTF-8";
			
			lock.acquire();
			
			if (!manager.sendRequest(query, headers, body, contentType, method, new IResultCallback()
			{
				@Override
				public void onRequestFinished(final int code, final Variant data, final int http_response, final Map<String, String> headers)
				{
					String responseText = null;
					Charset encoding = getEncoding(headers);
					if (code != 0)
						response.m_exception = handleErrorCode(code, data, encoding);
					else
					{
						try
						{
							byte[] rawData = data.getType() == 0 ? null : data.getRawData();
							response.m_response = rawData != null ? new String(rawData, encoding) : responseText;
							if (httpHeaders != null)
								httpHeaders.putAll(headers);
						}
						catch (Exception e)
						{
						}
					}
					// Must run on every path, or the caller's second acquire would wait forever.
					lock.release();
				}

				// Code 3 notifies the listener and yields UnauthorizedXsiException. Other codes
				// with a readable body go through XsiParser, whose XsiRequestException is kept,
				// while any other parse failure becomes HttpXsiException with the body. No body
				// gives "Network error". If the parser finds no error, null is returned and the
				// caller sees success with a null body.
				private Exception handleErrorCode(final int code, final Variant data, Charset encoding)
				{
					Exception except = null;
					String responseString = null;
					Log.e(TAG, code + " " + data);
					try
					{
						responseString = new String(data.getRawData(), encoding);
					}
					catch (Exception e)
					{
						
					}
					// code 3: unauthorized
					if (3 == code)
					{
						reportUnauthorized();
						except = new UnauthorizedXsiException();	
					}
					else 
					{
						if (responseString != null)
						{
							try 
							{
								Reader reader = new StringReader(responseString);
								new XsiParser().checkXsiResponse(reader);
							}
							catch (XsiRequestException e)
							{
								except = e;
							}
							catch (Exception e)
							{
								except = new HttpXsiException(code, responseString);
							}
						}
						else
						{
							except = new HttpXsiException(code, "Network error");
						}
					}
					return except;
				}
			}))
			{
				//no request sent, so don't wait for a request result
				if (lock.availablePermits() == 0)
					lock.release();
			}

			// Blocks until the callback releases the permit.
			lock.acquire();
					
			// Exceptions other than the two XSI types are logged and rethrown as HttpXsiException
			// with code -1.
			if (response.m_exception != null)
			{
				if (response.m_exception instanceof HttpXsiException)
					throw (HttpXsiException)response.m_exception;
				else if (response.m_exception instanceof XsiRequestException)
					throw (XsiRequestException)response.m_exception;
				else
				{
					Log.e(TAG, "request failed", response.m_exception);
					throw new HttpXsiException(-1, response.m_exception.getMessage());
				}
			}
			else
				result = response.m_response;
		}
		catch (InterruptedException e)
		{
		}
		// Still null if the wait was interrupted.
		return result;
	}
	
    /**
     * Written by the callback and read only after the second acquire. The semaphore release and
     * acquire order that write before the read.
     */
    private static class RequestResult
    {
    	String m_response = null;
    	Exception m_exception = null;
    }
    
    /**
     * Called from the request callback; it does nothing when no listener was given.
     */
    private synchronized void reportUnauthorized() {
        
        if (this.listener != null) {
            
            this.listener.onAuthenticationFailed();
        }
    }

    /**
     * For "text/xml; charset=UTF-8" the name is taken from after "charset=" up to the next ";" or
     * the end, giving "UTF-8". A missing header, a missing charset or an unknown name all fall
     * back to ISO-8859-1.
     */
    private static Charset getEncoding(Map<String, String> headers)
    {
        String contentType = headers != null ? headers.get("content-type") : null;
        String name = "ISO-8859-1";
        if (contentType != null)
        {
            final String str_start = "charset=";
            int pos1 = contentType.indexOf(str_start);
            if (pos1 != -1)
            {
                int pos2 = contentType.indexOf(";", pos1);
                if (pos2 == -1)
                    pos2 = contentType.length();
                name = contentType.substring(pos1 + str_start.length(), pos2);
            }
        }
        try
        {
            return Charset.forName(name);
        }
        catch (Exception e)
        {
            return Charset.forName("ISO-8859-1");
        }
    }
}
