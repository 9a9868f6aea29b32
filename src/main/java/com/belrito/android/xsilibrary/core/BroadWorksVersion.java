/*
 * Turns a baseline string into major and minor ints in the constructor and keeps the patched
 * command list, which is never null.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

/**
 * Version of the BroadWorks server: its baseline (e.g. "21.sp1" or "22.0") and patched commands.
 */
public class BroadWorksVersion {

    private final int majorVersion;
    private final int minorVersion;
    private final ArrayList<PatchedCommand> patchedCommands;

    public BroadWorksVersion(String baseline, ArrayList<PatchedCommand> patchedCommands) {
        // Splits at the first dot only, so "21.sp1" gives "21" and "sp1"; a null baseline gives no
        // parts and leaves both numbers at 0.
        String[] parts = baseline != null ? baseline.trim().split("\\.", 2) : new String[0];
        this.majorVersion = parts.length > 0 ? leadingNumber(parts[0]) : 0;
        // Leading non-digits are stripped, so "sp1" reads as 1 and "0" stays 0.
        this.minorVersion = parts.length > 1 ? leadingNumber(parts[1].replaceFirst("^[^0-9]*", "")) : 0;
        this.patchedCommands = patchedCommands != null ? patchedCommands : new ArrayList<PatchedCommand>();
    }

    private static int leadingNumber(String s) {
        int end = 0;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        // At most nine digits are parsed, so parseInt cannot overflow; a string with no leading
        // digit gives 0.
        return end == 0 ? 0 : Integer.parseInt(s.substring(0, Math.min(end, 9)));
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    public ArrayList<PatchedCommand> getPatchedCommands() {
        return patchedCommands;
    }
}
