package com.belrito.uss;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.belrito.android.utils.Log;

public class UnifiedScreenSharing
{
    public static final double DEFAULT_RATIO = 1.2222222;
    
    private long m_handle;
    private int color = 0xFF888888;
    private static String TAG = "com.belrito.UnifiedScreenSharing";
    
    private SurfaceView view;

    private native boolean initInstance();
    private native void initSurface(Object s, String room);
    private native void replaceSurface(Object s, String room);
    public native void start(String server, int port, String user, String nickName, IUssCallbacksListener callback);
    public native void stop(String room);
    public native void stopAll();
    public native void createRoom(String guid, int roomType, String user, int roomNum, String description, String password, String moderatorPassword, String roomName);
    public native void enableLoggingCalback(boolean enableLoggingCallback);
    public native void registerUssLogingCallback(IUssLoggingCallbackListener ussLoggingCallbackListener);
    public native void release();
    public native void giveFloor(String user);
    private native void setBackgroundColorForRoom(int color, String room);
    
    /**
     * This method overrides the default protocol version used by the library to establish sessions.
     * @param protocolVersion | the version number to use.  See native API doc for the valid selections.
     */
    public native void useProtocolVersion( int protocolVersion );
    
    /**
     * SSL/TLS protocol versions that can be loaded into the SSL context.
     * @apiNote version references go from 0 to 5, corresponding to versions 2 to 1.2, in this way:
     * SSLv2, SSLv23, SSLv3, TLSv1, TLSv1.1, TLSv1.2
     */
    public enum SslMethodVersion
    {
        SSLv2(0),
        SSLv23(1),
        SSLv3(2),
        TLSv1(3),
        TLSv11(4),
        TLSv12(5);

    	 private int value;

        private SslMethodVersion(int v) {
            value = v;
        }

        public int getValueCode() {
            return value;
        }
    }
    
    public static final int USS_STATE_Offline = 0;
    public static final int USS_STATE_Connected = 1;
    public static final int USS_STATE_Connecting = 2;
    public static final int USS_STATE_Disconnected = 3;
    public static final int USS_STATE_Disconnecting = 4;
    public static final int USS_STATE_JoinRoomResult = 5;
    public static final int USS_STATE_ShareStarted = 6;
    public static final int USS_STATE_SharePaused = 7;
    public static final int USS_STATE_ShareStopped = 8;
    public static final int USS_STATE_RoomClosed = 9;
    
    public static final int USS_STATUS_Code_No_Error = 0;
    public static final int USS_STATUS_Code_404_Not_Found_Error = 1;
    public static final int USS_STATUS_Code_409_User_Already_Joined = 2;
    public static final int USS_STATUS_Code_503_Capacity_Exceeded = 3;

    public native boolean addCertificate( byte [] certificate );
    
    /**
     * Passes the SSL protocol version to load into the SSL context to the native layer
     * @param versionCode | value code of the version to use
     */
    private native void setUssSslMethodVersion( int versionCode );

    /**
     * Specifies the SSL protocol version to load into the SSL context
     * @param versionCode | the version to use
     */
    public void setSslMethodVersion( SslMethodVersion versionCode )
    {
    	// Only the enum's value code, 0 to 5, reaches the native layer, so renumbering the
    	// constants changes which protocol is selected.
    	setUssSslMethodVersion( versionCode.getValueCode() );
    }
    
    static
    {
        try 
        {
            Log.d(TAG, "Loading ussclient lib");
            // Any failure, including a missing library, is only logged, so the class still loads.
            // The first native call then throws UnsatisfiedLinkError.
            System.loadLibrary( "ussclient" );
            
            Log.d(TAG, "All libs have been loaded");
        } 
        catch (Throwable t) 
        {
            Log.e(TAG, "Can not load native libs");
        }        
    }
    public static void initializeStaticDependencies() 
    {
        // empty; calling it forces this class and its native library to be loaded
    }
    
    public UnifiedScreenSharing()
    {
        // Native state is set up here, before any other native method is called on this instance.
        initInstance();
    }

    public boolean init( SurfaceView view , final String room)
    {   
        boolean ret = false;

    	this.view = view;
          
        // The callback is registered before the validity check, so a surface created later, or
        // recreated after being destroyed, is still bound to the room.
        view.getHolder().addCallback(new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) 
            {
                Log.d(TAG, "surfaceDestroyed");
            }
            
            @Override
            public void surfaceCreated(SurfaceHolder holder) 
            {
                Log.d(TAG, "surfaceCreated");
                Surface s = holder.getSurface();
                initSurface( s ,room );
                // Reads the color field when the surface is created, so a color set after init
                // applies to surfaces created afterwards.
                setBackgroundColorForRoom(color, room);
            }
            
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
            {
            }
        });
        
        // sometimes the surface exists already, so add a check for that
        Surface s = view.getHolder().getSurface();
        // A surface that already existed when the callback was added is bound here, and true is
        // returned. False means binding waits for surfaceCreated.
        if ( s.isValid() )
        {
            initSurface( s ,room );
            setBackgroundColorForRoom(color, room);
            ret = true;
        }
        
        return ret;
    }

    public boolean replace( SurfaceView view , final String room)
    {
    	boolean ret = false;

    	this.view = view;

        // Unlike init, no callback is added. If the surface is not valid yet, nothing is bound and
        // false is returned.
        Surface s = view.getHolder().getSurface();
        if ( s.isValid() )
        {
            replaceSurface( s ,room );
            setBackgroundColorForRoom(color, room);
            ret = true;
        }

        return ret;
    }

	public void setBackgroundColor(int color) {
		// Only stores the color. It reaches the native side the next time init, replace or
		// surfaceCreated runs.
		this.color = color;
	}
}
