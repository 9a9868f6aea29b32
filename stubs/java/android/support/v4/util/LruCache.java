// Stands in for the support library's android.support.v4.util.LruCache (the support library is not served by
// any reachable registry at a version with the APIs the code calls); the platform cache does the work.
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
