/*
 * Presents a java.net.Socket whose streams pass data through a native SSL layer, loaded from the
 * SecureSocket library, while a wrapped plain socket does the networking. Almost every Socket
 * method just forwards to that wrapped socket. The SSL path runs in order: a constructor calls
 * init to set up native state, connect() performs the handshake, then getInputStream and
 * getOutputStream hand out one shared InStream and OutStream whose reads and writes go to sslRead
 * and sslWrite. rawRead and rawWrite move plain bytes over the wrapped socket's streams under
 * separate locks, and close shuts the socket before releasing native state.
 */
package com.belrito.network;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;

/**
 * Overrides forward to m_socket, so those calls leave the Socket superclass's own connection state
 * untouched.
 */
public class SecureSocket extends Socket
{
    private long m_handle;
    
    /**
     * Name handed to sslConnect; when left null, connect() falls back to the host name of the
     * remote address.
     */
    private String m_hostName;
    
    /**
     * The wrapped plain socket that all forwarding methods use; every constructor assigns it right
     * after init.
     */
    private Socket m_socket;
    
    private boolean m_ignoreSslErrors;
    
    /**
     * Created lazily by getInputStream and then shared by all callers until close clears it.
     */
    private InStream m_istream;
    
    /**
     * Same lifecycle as m_istream, created lazily by getOutputStream.
     */
    private OutStream m_ostream;
    
    /**
     * The wrapped socket's own streams, fetched once it is connected; rawRead and rawWrite return
     * 0 while these are null, before connection or after close.
     */
    private InputStream m_rawInStream;
    
    private OutputStream m_rawOutStream;
    
    /**
     * Separate locks let one rawRead and one rawWrite run at the same time while reads still wait
     * on reads and writes on writes.
     */
    private final Object m_readLock = new Object();
    
    private final Object m_writeLock = new Object();
    
    private static final String TAG = "SecureSocket";
    
    /**
     * Input side of the SSL connection; every read ends in the native sslRead of the enclosing
     * socket.
     */
    private class InStream extends InputStream
    {
        
        @Override
        public void close() throws IOException
        {
            // InputStream.close does nothing, so closing this stream leaves the socket and native
            // session open; close the socket instead.
            super.close();
        }
        
        @Override
        public int read() throws IOException
        {
            // Read single byte, should not be using
            byte[] b = new byte[1];
            // Goes through the bulk read so its bounds checks and locking apply; on success the
            // signed byte is masked, e.g. 0xF0 stored as -16 becomes 240, and any other result is
            // returned as-is.
            int result = read(b, 0, 1);
            if (result == 1)
                result = b[0] & 0xff;
            return result;
        }
        
        @Override
        public int read(byte[] b) throws IOException
        {
            return read(b, 0, b.length);
        }
        
        /**
         * Synchronized on this stream, so concurrent readers of the shared InStream take turns.
         */
        @Override
        public synchronized int read(byte[] buffer, int offset, int count) throws IOException
        {
            // An empty buffer throws IndexOutOfBoundsException because offset 0 is not below
            // length 0, so the zero-count shortcut below only helps non-empty buffers; e.g. length
            // 10, offset 8, count 3 fails since 8 + 3 = 11 > 10.
            if (buffer == null)
            {
                throw new NullPointerException();
            }
            else if ((offset < 0) || (offset >= buffer.length) || (count < 0) || ((offset + count) > buffer.length))
            {
                throw new IndexOutOfBoundsException();
            }
            
            int result = 0;
            
            if (count == 0)
            {
                // Remember that return result could be zero anyway
                return 0;
            }
            
            // The native read may return fewer bytes than count; its result goes back to the
            // caller unchanged.
            result = sslRead(buffer, offset, count);
            
            return result;
        }
        
        @Override
        public long skip(long n) throws IOException
        {
            long result = 0;
            // The native skip signals failure with -1, which becomes an IOException; any other
            // value is returned to the caller.
            result = sslSkip(n);
            if (result == -1)
                throw new IOException("Skip failed");
            return result;
        }
    }
    
    /**
     * Output side of the SSL connection; all writes funnel into the native sslWrite.
     */
    private class OutStream extends OutputStream
    {
        
        @Override
        public void close() throws IOException
        {
            // OutputStream.close does nothing, so the socket and SSL session stay open.
            super.close();
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#flush()
         */
        @Override
        public void flush() throws IOException
        {
            // OutputStream.flush does nothing; rawWrite already flushes the socket stream after
            // each chunk it sends.
            super.flush();
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[])
         */
        @Override
        public void write(byte[] buffer) throws IOException
        {
            // A null buffer throws NullPointerException here from buffer.length, before the
            // explicit check in the bulk write.
            write(buffer, 0, buffer.length);
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(byte[], int, int)
         */
        @Override
        public synchronized void write(byte[] b, int offset, int count) throws IOException
        {
            // Bounds rules match InStream.read, including rejection of an empty array; a zero
            // count on a non-empty array returns without calling native code, and synchronization
            // keeps concurrent write calls from overlapping.
            if (b == null)
            {
                throw new NullPointerException();
            }
            else if ((offset < 0) || (offset >= b.length) || (count < 0) || ((offset + count) > b.length))
            {
                throw new IndexOutOfBoundsException();
            }
            
            if (count == 0)
                return;
            
            // sslWrite reports only success or failure; false becomes an IOException.
            if (sslWrite(b, offset, count) == false)
                throw new IOException("Write failed");
        }
        
        /*
         * (non-Javadoc)
         * @see java.io.OutputStream#write(int)
         */
        @Override
        public void write(int oneByte) throws IOException
        {
            // Write a single byte, should not be used
            byte[] b = new byte[1];
            // Keeps only the low 8 bits, as OutputStream.write(int) requires, e.g. 0x1FF is sent
            // as 0xFF.
            b[0] = (byte) (oneByte & 0xff);
            write(b, 0, 1);
        }
    }
    
    static
    {
        // Runs when the class is first initialized; if the library can't be loaded the JVM throws
        // UnsatisfiedLinkError and the class can't be used.
        System.loadLibrary("SecureSocket");
    }
    
    /**
     * False here makes init throw IOException.
     */
    private native boolean nativeInit();
    
    private native void nativeDestroy();
    
    /**
     * Receives the wrapped socket's toString text and the host name chosen by connect(); false
     * means the handshake failed.
     */
    private native boolean sslConnect(String socketStr, String hostName);
    
    private native int sslRead(byte[] buffer, int offset, int count);
    
    private native boolean sslWrite(byte[] buffer, int offset, int count);
    
    /**
     * A result of -1 is what InStream.skip treats as failure.
     */
    private native long sslSkip(long n);
    
    /**
     * Empty; calling it initializes the class and so runs the library load in the static block.
     */
    public static void DebugHelper()
    {
    }
    
    /**
     * Leaves the wrapped socket unconnected and the raw streams null; connect(SocketAddress, int)
     * fills them in and then runs the handshake.
     */
    public SecureSocket() throws IOException
    {
        init();
        
        m_socket = new Socket();
    }
    
    /**
     * The wrapped socket connects during construction, so the raw streams are available at once,
     * but no SSL handshake happens until connect() is called.
     */
    public SecureSocket(InetAddress dstAddress, int dstPort) throws IOException
    {
        init();
        
        m_socket = new Socket(dstAddress, dstPort);
        
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }
    
    /**
     * Same as the two-argument form, also binding the given local address and port.
     */
    public SecureSocket(InetAddress dstAddress, int dstPort, InetAddress localAddress, int localPort) throws IOException
    {
        init();
        
        m_socket = new Socket(dstAddress, dstPort, localAddress, localPort);
        
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }
    
    /**
     * Resolves dstName and connects at construction; UnknownHostException comes from the Socket
     * constructor.
     */
    public SecureSocket(String dstName, int dstPort) throws UnknownHostException, IOException
    {
        init();
        
        m_socket = new Socket(dstName, dstPort);
        
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }
    
    public SecureSocket(String dstName, int dstPort, InetAddress localAddress, int localPort) throws IOException
    {
        init();
        
        m_socket = new Socket(dstName, dstPort, localAddress, localPort);
        
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }
    
    /**
     * The connection is made through the proxy later, in connect(SocketAddress, int).
     */
    public SecureSocket(Proxy proxy) throws IOException
    {
        init();
        
        m_socket = new Socket(proxy);
    }
    
    // Used to wrap an open socket
    public SecureSocket(Socket socket) throws IOException
    {
        // The given socket has to be connected already, since its getInputStream throws otherwise;
        // the handshake still needs connect().
        init();
        
        m_socket = socket;
        
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
    }
    
    public void setIgnoreSslErrors(boolean value)
    {
        m_ignoreSslErrors = value;
    }
    
    public boolean getIgnoreSslErrors()
    {
        return m_ignoreSslErrors;
    }
    
    public void setHostName(String name)
    {
        m_hostName = name;
    }
    
    public String getHostName()
    {
        return m_hostName;
    }
    
    /**
     * Called first by every constructor; throws IOException if native setup fails, so no
     * half-built object is returned.
     */
    private void init() throws IOException
    {
        m_socket = null;
        m_istream = null;
        m_ostream = null;
        
        m_rawInStream = null;
        m_rawOutStream = null;
        
        if (nativeInit() == false)
            throw new IOException("Error initialising SSL ");
    }
    
    /**
     * Performs the SSL handshake over the wrapped socket, which has to be connected already.
     */
    public void connect() throws IOException
    {
        if (m_socket == null)
            throw new IOException("Trying to connect on null socket");
        
        String hostName;
        hostName = m_hostName;
        // With no explicit name the remote address's host name is used, which can trigger a
        // reverse DNS lookup when the socket was opened by IP address.
        if (hostName == null)
        {
            try
            {
                // On an unconnected socket the remote address is null and getHostName throws
                // NullPointerException; that, or a failed cast, is caught and reported as Invalid
                // host name.
                InetSocketAddress netSockAddr = (InetSocketAddress) m_socket.getRemoteSocketAddress();
                hostName = netSockAddr.getHostName();
            }
            catch (Exception e)
            {
                Log.e(TAG, "Error obtaining host name", e);
                throw new IOException("Invalid host name");
            }
        }
        
        if (hostName == null)
            throw new IOException("Invalid socket address");
        
        // toString forwards to the wrapped socket, so native code receives that socket's
        // description text.
        String socketAddr = this.toString();
        if (sslConnect(socketAddr, hostName) == false)
        {
            throw new IOException("Failed to complete SSL handshake");
        }
    }
    
    @Override
    public synchronized void close() throws IOException
    {
        // Closes the wrapped socket first, then releases native state, then drops the stream
        // objects so later stream requests fail the isClosed check instead of reusing them.
        m_socket.close();
        
        nativeDestroy();
        
        m_istream = null;
        m_ostream = null;
        m_rawInStream = null;
        m_rawOutStream = null;
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getInetAddress()
     */
    @Override
    public InetAddress getInetAddress()
    {
        return m_socket.getInetAddress();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getInputStream()
     */
    @Override
    public java.io.InputStream getInputStream() throws IOException
    {
        // These checks read the wrapped socket's state through the overridden isClosed,
        // isConnected and isInputShutdown.
        if (isClosed())
            throw new SocketException("Socket is closed");
        
        if (isConnected() == false)
            throw new SocketException("Socket is not connected");
        
        if (isInputShutdown())
            throw new SocketException("Socket output is shutdown");
        
        // Check and creation share one lock on this socket, so concurrent first calls still get
        // the same InStream.
        synchronized (this)
        {
            if (m_istream == null)
            {
                m_istream = new InStream();
            }
        }
        
        return m_istream;
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getKeepAlive()
     */
    @Override
    public boolean getKeepAlive() throws SocketException
    {
        return m_socket.getKeepAlive();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getLocalAddress()
     */
    @Override
    public InetAddress getLocalAddress()
    {
        return m_socket.getLocalAddress();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getLocalPort()
     */
    @Override
    public int getLocalPort()
    {
        return m_socket.getLocalPort();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getOutputStream()
     */
    @Override
    public java.io.OutputStream getOutputStream() throws IOException
    {
        if (isClosed())
            throw new SocketException("Socket is closed");
        
        if (isConnected() == false)
            throw new SocketException("Socket is not connected");
        
        if (isOutputShutdown())
            throw new SocketException("Socket output is shutdown");
        
        // Same lazy single instance as in getInputStream, guarded by the same lock.
        synchronized (this)
        {
            if (m_ostream == null)
            {
                m_ostream = new OutStream();
            }
        }
        
        return m_ostream;
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getPort()
     */
    @Override
    public int getPort()
    {
        return m_socket.getPort();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getSoLinger()
     */
    @Override
    public int getSoLinger() throws SocketException
    {
        return m_socket.getSoLinger();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getReceiveBufferSize()
     */
    @Override
    public int getReceiveBufferSize() throws SocketException
    {
        return m_socket.getReceiveBufferSize();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getSendBufferSize()
     */
    @Override
    public int getSendBufferSize() throws SocketException
    {
        return m_socket.getSendBufferSize();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getSoTimeout()
     */
    @Override
    public int getSoTimeout() throws SocketException
    {
        return m_socket.getSoTimeout();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getTcpNoDelay()
     */
    @Override
    public boolean getTcpNoDelay() throws SocketException
    {
        return m_socket.getTcpNoDelay();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setKeepAlive(boolean)
     */
    @Override
    public void setKeepAlive(boolean keepAlive) throws SocketException
    {
        m_socket.setKeepAlive(keepAlive);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setSendBufferSize(int)
     */
    @Override
    public void setSendBufferSize(int size) throws SocketException
    {
        m_socket.setSendBufferSize(size);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setReceiveBufferSize(int)
     */
    @Override
    public void setReceiveBufferSize(int size) throws SocketException
    {
        m_socket.setReceiveBufferSize(size);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setSoLinger(boolean, int)
     */
    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException
    {
        m_socket.setSoLinger(on, timeout);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setSoTimeout(int)
     */
    @Override
    public void setSoTimeout(int timeout) throws SocketException
    {
        m_socket.setSoTimeout(timeout);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setTcpNoDelay(boolean)
     */
    @Override
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        m_socket.setTcpNoDelay(on);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#toString()
     */
    @Override
    public String toString()
    {
        // connect() passes this text to sslConnect, so changing it changes what native code
        // receives.
        return m_socket.toString();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#shutdownInput()
     */
    @Override
    public void shutdownInput() throws IOException
    {
        m_socket.shutdownInput();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#shutdownOutput()
     */
    @Override
    public void shutdownOutput() throws IOException
    {
        m_socket.shutdownOutput();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getLocalSocketAddress()
     */
    @Override
    public SocketAddress getLocalSocketAddress()
    {
        return m_socket.getLocalSocketAddress();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getRemoteSocketAddress()
     */
    @Override
    public SocketAddress getRemoteSocketAddress()
    {
        return m_socket.getRemoteSocketAddress();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#isBound()
     */
    @Override
    public boolean isBound()
    {
        return m_socket.isBound();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#isConnected()
     */
    @Override
    public boolean isConnected()
    {
        return m_socket.isConnected();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#isClosed()
     */
    @Override
    public boolean isClosed()
    {
        return m_socket.isClosed();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#bind(java.net.SocketAddress)
     */
    @Override
    public void bind(SocketAddress localAddr) throws IOException
    {
        m_socket.bind(localAddr);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#connect(java.net.SocketAddress)
     */
    @Override
    public void connect(SocketAddress remoteAddr) throws IOException
    {
        // A timeout of 0 means waiting without limit, per Socket.connect.
        connect(remoteAddr, 0);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#connect(java.net.SocketAddress, int)
     */
    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException
    {
        // Order matters: TCP connect, then fetch the raw streams that rawRead and rawWrite use,
        // then the SSL handshake in connect().
        m_socket.connect(remoteAddr, timeout);
        
        m_rawInStream = m_socket.getInputStream();
        m_rawOutStream = m_socket.getOutputStream();
        
        connect();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#isInputShutdown()
     */
    @Override
    public boolean isInputShutdown()
    {
        return m_socket.isInputShutdown();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#isOutputShutdown()
     */
    @Override
    public boolean isOutputShutdown()
    {
        return m_socket.isOutputShutdown();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setReuseAddress(boolean)
     */
    @Override
    public void setReuseAddress(boolean reuse) throws SocketException
    {
        m_socket.setReuseAddress(reuse);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getReuseAddress()
     */
    @Override
    public boolean getReuseAddress() throws SocketException
    {
        return m_socket.getReuseAddress();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setOOBInline(boolean)
     */
    @Override
    public void setOOBInline(boolean oobinline) throws SocketException
    {
        m_socket.setOOBInline(oobinline);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getOOBInline()
     */
    @Override
    public boolean getOOBInline() throws SocketException
    {
        return m_socket.getOOBInline();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#setTrafficClass(int)
     */
    @Override
    public void setTrafficClass(int value) throws SocketException
    {
        m_socket.setTrafficClass(value);
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getTrafficClass()
     */
    @Override
    public int getTrafficClass() throws SocketException
    {
        return m_socket.getTrafficClass();
    }
    
    /*
     * (non-Javadoc)
     * @see java.net.Socket#sendUrgentData(int)
     */
    @Override
    public void sendUrgentData(int value) throws IOException
    {
        // Sends the byte as ordinary data through the SSL output stream rather than as TCP urgent
        // data, so it passes the same closed, connected and shutdown checks.
        OutputStream outStream = getOutputStream();
        outStream.write(value);
    }
    
    @Override
    /*
     * (non-Javadoc)
     * @see java.net.Socket#getChannel()
     */
    public SocketChannel getChannel()
    {
        // Always null, so callers can't use channel-based I/O on this socket.
        return null;
    }
    
    /**
     * Writes the whole array to the wrapped socket's stream and flushes it, returning b.length on
     * success; a null stream or any exception yields 0.
     */
    private int rawWrite(byte[] b)
    {
        int result = 0;
        
        synchronized (m_writeLock)
        {
            if (m_rawOutStream != null)
            {
                try
                {
                    m_rawOutStream.write(b, 0, b.length);
                    m_rawOutStream.flush();
                    result = b.length;
                }
                catch (Exception e)
                {
                }
            }
        }
        return result;
    }
    
    /**
     * Does one read into the whole buffer and returns the stream's count, including -1 at end of
     * stream, or 0 when the stream or buffer is null or the read throws.
     */
    private int rawRead(byte[] buffer)
    {
        int result = 0;
        
        synchronized (m_readLock)
        {
            if ((m_rawInStream != null) && (buffer != null))
            {
                try
                {
                    result = m_rawInStream.read(buffer);
                }
                catch (Exception e)
                {
                }
            }
        }
        
        return result;
    }
}
