// Stands in for the support library's android.support.v4.util.LongSparseArray (the support library is not
// served by any reachable registry at a version with the APIs the code calls); the platform array does the work.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {
}
