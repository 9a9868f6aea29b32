package com.belrito.android.common.contacts.avatars;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.belrito.android.utils.Log;

import java.util.Stack;

public abstract class AvatarManager {
    /**
     * The cache size is in kilobytes: a 256 MB heap gives 262144 KB, and a sixteenth of that is a
     * 16384 KB cache.
     */
    final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
    final int cacheSize = maxMemory / 16;
    /**
     * Each entry is weighed as 4 bytes per pixel in KB, so a 96x96 bitmap counts as 36. With
     * integer division, a bitmap under 256 pixels counts as 0.
     */
    private LruCache<String, Bitmap> imageMap = new LruCache<String, Bitmap>(cacheSize) {
        @Override
        protected int sizeOf(final String key, final Bitmap bitmap) {
            // The cacheSize is measured in kilobytes rather than number of items.
            // original size in bytes would be bitmap.getByteCount()
            return (bitmap.getHeight() * bitmap.getWidth()) * 4 / 1024;
        }
    };

    private ImageQueue imageQueue = new ImageQueue();

    private ImageQueueManager queueManager = new ImageQueueManager();

    /**
     * Created but not started; queueImage starts it on the first cache miss.
     */
    private Thread imageLoaderThread = new Thread(queueManager, "imageLoaderThread");

    public void displayImage(final String key, final ImageView imageView, String initials) {
        displayImage(key, imageView, initials, false, false);
    }

    public void displayProfileImage(final String key, final ImageView imageView, String initials) {
        displayImage(key, imageView, initials, true, false);
    }

    public void displayChatImage(final String key, final ImageView imageView, String initials) {
        displayImage(key, imageView, initials, false, true);
    }

    /**
     * 1) check cache for the image
     * 2) if cached, set this image, else, show dummy image and queue
     * 3) start new thread for the loading if needed otherwise it will be restarted when adding image in queue
     * 4) check for imageview reuse because it might be dataview is recycled by now and set the bitmap into it
     */
    private void displayImage(final String key, final ImageView imageView, String initials, boolean isProfile, boolean isInChatScreen) {
        Log.d("Avatar", "Avatar search for key: " + key);
        if (imageMap.get(key) != null) {
            imageView.setImageBitmap(imageMap.get(key));
        } else {
            // On a cache miss the placeholder stays until the loader thread delivers a bitmap for
            // a view still tagged with this key.
            queueImage(key, imageView);
            if(isProfile)
                AvatarUtils.setDefaultProfileAvatar(imageView, initials);
            else if(isInChatScreen)
                AvatarUtils.setDefaultChatAvatar(imageView, initials);
            else
                AvatarUtils.setDefaultAvatar(imageView, initials);
        }
    }

    public void removeAvatar(String key) {
        imageMap.remove(key);
    }

    /** This method will add image into queue and start queue manager thread to fetch the image from data source (this can be any data source network/phone memory etc.)
     * clean any pending request related to this datasource
     * push image request related to this datasource into stack
     * if thread is NOT created or is terminated create new thread for the queue manager*/
    private void queueImage(final String key, final ImageView imageView) {
        // Drops older pending requests for the same view, so a recycled view only waits for its
        // latest key.
        imageQueue.clean(imageView);
        ContactImage p = new ContactImage(key, imageView);
        synchronized (imageQueue.contactImages) {
            // Pushed onto a stack, so the most recent request is loaded first.
            imageQueue.contactImages.push(p);
            imageQueue.contactImages.notifyAll();
        }
        // A finished Thread cannot be restarted. Once run() drains the stack and the thread ends,
        // a new one must be built.
        if (imageLoaderThread == null || imageLoaderThread.getState() == Thread.State.TERMINATED) {
            imageLoaderThread = new Thread(queueManager, "imageLoaderThread");
            imageLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
        }
        // A running thread picks up the new entry by itself; only a fresh thread needs start().
        if (imageLoaderThread.getState() == Thread.State.NEW)
            imageLoaderThread.start();
    }

    /**
     * Called on the loader thread. Returning null leaves the placeholder and caches nothing.
     */
    protected abstract Bitmap getBitmap(String key);

    private static class ContactImage {
        public String key;
        public ImageView badge;

        public ContactImage(String key, ImageView badge) {
            this.key = key;
            this.badge = badge;
        }
    }

    private class ImageQueueManager implements Runnable {
        @Override
        public void run() {
            // The size check is outside the lock and is repeated inside it. The thread ends once
            // the stack is empty.
            while (imageQueue.contactImages.size() != 0) {
                ContactImage imageToLoad;
                synchronized (imageQueue.contactImages) {
                    if (imageQueue.contactImages.isEmpty())
                        break;
                    imageToLoad = imageQueue.contactImages.pop();
                }
                Bitmap bmp = getBitmap(imageToLoad.key);
                if (bmp != null) {
                    // Null results are not cached, so the key is tried again on the next display.
                    imageMap.put(imageToLoad.key, bmp);
                }
                Object tag = imageToLoad.badge.getTag();
                //Check if dataview is reused for other image
                if (tag != null && ((String) tag).equals(imageToLoad.key)) {
                    BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.badge);
                    // The view's context must be an Activity, because views may only be changed on
                    // the UI thread.
                    Activity a = (Activity) imageToLoad.badge.getContext();
                    a.runOnUiThread(bmpDisplayer);
                }
            }
        }
    }

    /** Used to display bitmap in the UI thread */
    private static class BitmapDisplayer implements Runnable {
        Bitmap bitmap;
        ImageView badge;

        public BitmapDisplayer(Bitmap b, ImageView i) {
            bitmap = b;
            badge = i;
        }

        public void run() {
            if (bitmap != null)
                badge.setImageBitmap(bitmap);
        }
    }

    /** Stack of ContactImages, which has info about the dataview and datasource */
    private static class ImageQueue {
        private Stack<ContactImage> contactImages = new Stack<ContactImage>();

        // removes all pending requests for this ImageView
        public void clean(ImageView dataview) {
            synchronized (contactImages) {
                // Walks backwards so that removing an element does not shift the indices still to
                // visit.
                for (int i = contactImages.size() - 1; i >= 0; i--) {
                    if (contactImages.get(i).badge == dataview) {
                        contactImages.remove(i);
                    }
                }
            }
        }
    }
}
