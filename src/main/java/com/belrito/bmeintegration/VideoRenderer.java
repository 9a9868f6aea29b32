package com.belrito.bmeintegration;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns a pool of two reusable I420Frame objects handed out round-robin. A false flag in
 * isAvailableFrame marks a slot as reserved.
 */
public class VideoRenderer {

    //Number of frames to be created
    private static final int NUMBER_OF_FRAMES_TO_USE = 2;

    //I420Frames used by the Native SDK
    private I420Frame[] frames = new I420Frame[NUMBER_OF_FRAMES_TO_USE];
    //Indicate if a frame is in use by the SDK
    private AtomicBoolean[] isAvailableFrame = new AtomicBoolean[NUMBER_OF_FRAMES_TO_USE];
    /**
     * Next slot to try; always kept in 0..NUMBER_OF_FRAMES_TO_USE-1.
     */
    private int currentFrameID = 0;

    public static class I420Frame {
        // Matrix that transforms standard coordinates to their proper sampling locations in
        // the texture.
        public static float[] samplingMatrix = {
                1, 0, 0, 0,
                0, -1, 0, 0,
                0, 0, 1, 0,
                0, 1, 0, 1};

        public int width;
        public int height;
        public int[] yuvStrides;
        public int rotationDegree;            // Degree that the frame must be rotated
        public final boolean yuvFrame;
        @SuppressWarnings("unused") public int textureId;
        public long nativeFramePointer;	// Native pointer of RTCFrame
        public int frameID;

        I420Frame(int width, int height, int rotationDegree, long nativeFramePointer) {
            this.width = width;
            this.height = height;
            this.yuvStrides = new int[3];
            yuvFrame = true;
            this.rotationDegree = rotationDegree;
            this.nativeFramePointer = nativeFramePointer;

            // Checked after the fields are set. 0, 90, 180, 270 and negatives such as -90 pass; 45
            // throws.
            if ((rotationDegree % 90) != 0) {
                throw new IllegalArgumentException("Rotation degree not multiple of 90: " +
                        rotationDegree);
            }
        }

        // Frame width after rotation.
        public int rotatedWidth() {
            // Example: 640x480 at 90 degrees gives a rotated width of 480.
            return (rotationDegree % 180 == 0) ? width : height;
        }

        // Frame height after rotation.
        public int rotatedHeight() {
            return (rotationDegree % 180 == 0) ? height : width;
        }

        @Override
        public String toString() {
            return width + "x" + height + ":" + yuvStrides[0] + ":" + yuvStrides[1] + ":" + yuvStrides[2];
        }
    }

    // Receives the frames to render.
    public interface Callbacks {
        // Called with each frame to render.
        void renderFrame(I420Frame frame);
    }

    private long m_handle;


    /**
     * Frames still carrying a zero native pointer, as created by init, are skipped.
     */
    public static void renderFrameDone(I420Frame frame) {
        if(frame.nativeFramePointer != 0) {
            releaseNativeFrame(frame.nativeFramePointer, frame.frameID);
        }
    }

    // Release native resources.
    public void dispose() {
        // Zeroing m_handle makes a second dispose, or a dispose without init, a no-op.
        if (m_handle != 0) {
            freeVideoRendererCallback(m_handle);
            m_handle = 0;

            release();
        }
    }

    /**
     * Frames start at 0x0 with a zero native pointer and all slots available. The arrays are
     * filled before this object is handed to setVideoRendererCallback.
     */
    public void init(VideoRenderer.Callbacks callbacks, long handle) {
        for(int i = 0; i < frames.length; ++i) {
            frames[i] = new I420Frame(0,0,0, 0);
            frames[i].frameID = i;

            isAvailableFrame[i] = new AtomicBoolean();
            isAvailableFrame[i].set(true);
        }

        m_handle = handle;
        setVideoRendererCallback(m_handle, callbacks, this);
    }

    private void release() {
        for (int i = 0; i < frames.length; i++) {
            releaseAllocatedNativePointer(frames[i].nativeFramePointer);

            // After release the slots hold null, so init must run again before the pool is reused.
            frames[i] = null;
            isAvailableFrame[i].set(true);
        }
    }

    /**
     * Get the next available frame
     *
     * @return The frame.
     */
    private I420Frame getFrame()
    {
        I420Frame frame = null;
        // Limits the scan to one pass over the pool. If every slot is reserved, the loop ends and
        // null is returned.
        int triesCount = 0;

        // Find the next available I420Frame
        while (triesCount < NUMBER_OF_FRAMES_TO_USE)
        {
            if (isAvailableFrame[currentFrameID].get() == false)
            {
                if (++currentFrameID >= NUMBER_OF_FRAMES_TO_USE)
                {
                    currentFrameID = 0;
                }

                ++triesCount;
            }
            else
            {
                frame = frames[currentFrameID];

                // Reserve frame to prevent its usage by the default render
                isAvailableFrame[currentFrameID].set(false);

                // The cursor moves past the slot just taken, so the next call starts at the other
                // one. Example: slot 0 reserved and cursor 0, so the scan moves to 1, takes it,
                // and the cursor wraps back to 0.
                if (++currentFrameID >= NUMBER_OF_FRAMES_TO_USE)
                {
                    currentFrameID = 0;
                }

                break;
            }
        }

        return frame;
    }

    /**
     * Frees the given frame
     *
     * @param frameId The frame ID to release
     */
    private void releaseFrame(int frameId)
    {
        if (isAvailableFrame != null)
        {
            isAvailableFrame[frameId].set(true);
        }
    }

    /* Native DEFINITIONS */
    private static native void releaseNativeFrame(long pRTCFrame, int frameID);
    public static native void nativeCopyPlane(int width, int height, int strideY, ByteBuffer srcBufferY,  int offsetY, long pDestBufferY, int strideDestY);
    private native void releaseAllocatedNativePointer(long pRTCFrame);
    public static native Object initBufferWithIndex(long pRTCFrame, int index);
    private native void setVideoRendererCallback(long handle, Callbacks callback, Object videoRendererObject);
    private native void freeVideoRendererCallback(long handle);
}
