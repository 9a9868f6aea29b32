// Stands in for the support library's android.support.v4.view.accessibility.AccessibilityRecordCompat (the
// support library is not served by any reachable registry at a version with the APIs the code calls).
package android.support.v4.view.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {

    private final AccessibilityRecord record;

    public AccessibilityRecordCompat(Object record) {
        this.record = (AccessibilityRecord) record;
    }

    public void setSource(View source) {
        record.setSource(source);
    }
}
