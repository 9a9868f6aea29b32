/*
 * Reports the device CPU through native code: getCpuFamily returns one of the ANDROID_CPU_FAMILY_*
 * codes, and getCpuFeatures returns a bitmask to be tested against the feature masks of that
 * family. The native library is loaded once in the static initializer. A load failure is logged
 * and recorded in LOADED instead of being thrown, so callers should check isLoaded first; calling
 * a native method whose library is not loaded throws UnsatisfiedLinkError.
 */
package com.belrito.cpuinfo;

import com.belrito.android.utils.Log;

public class CpuInfo {
    private static final String TAG = "CpuInfo";

    // cpu feature masks
    public static final long ANDROID_CPU_ARM_FEATURE_ARMv7         = 0x001;
    /**
     * Each ARM mask is a single bit, so several features combine in one value; for example 0x005
     * means ARMv7 and NEON (0x001 | 0x004), tested with (features & ANDROID_CPU_ARM_FEATURE_NEON)
     * != 0.
     */
    public static final long ANDROID_CPU_ARM_FEATURE_VFPv3         = 0x002;
    public static final long ANDROID_CPU_ARM_FEATURE_NEON          = 0x004;
    public static final long ANDROID_CPU_ARM_FEATURE_LDREX_STREX   = 0x008;
    public static final long ANDROID_CPU_ARM_FEATURE_VFPv2         = 0x010;
    public static final long ANDROID_CPU_ARM_FEATURE_VFP_D32       = 0x020;
    public static final long ANDROID_CPU_ARM_FEATURE_VFP_FP16      = 0x040;
    public static final long ANDROID_CPU_ARM_FEATURE_VFP_FMA       = 0x080;
    public static final long ANDROID_CPU_ARM_FEATURE_NEON_FMA      = 0x100;
    public static final long ANDROID_CPU_ARM_FEATURE_IDIV_ARM      = 0x200;
    public static final long ANDROID_CPU_ARM_FEATURE_IDIV_THUMB2   = 0x400;
    public static final long ANDROID_CPU_ARM_FEATURE_iWMMXt        = 0x800;
    public static final long ANDROID_CPU_ARM_FEATURE_AES           = 0x1000;
    public static final long ANDROID_CPU_ARM_FEATURE_PMULL         = 0x2000;
    public static final long ANDROID_CPU_ARM_FEATURE_SHA1          = 0x4000;
    public static final long ANDROID_CPU_ARM_FEATURE_SHA2          = 0x8000;
    public static final long ANDROID_CPU_ARM_FEATURE_CRC32         = 0x10000;

    /**
     * Bit numbering restarts at bit 0 for each family, so one bit means different things: the
     * value 1 is SSSE3 on x86, FP on ARM64 and ARMv7 on ARM. Decode the features only after
     * checking getCpuFamily.
     */
    public static final long ANDROID_CPU_X86_FEATURE_SSSE3         = 1 << 0;
    public static final long ANDROID_CPU_X86_FEATURE_POPCNT        = 1 << 1;
    public static final long ANDROID_CPU_X86_FEATURE_MOVBE         = 1 << 2;

    public static final long ANDROID_CPU_ARM64_FEATURE_FP          = 1 << 0;
    public static final long ANDROID_CPU_ARM64_FEATURE_ASIMD       = 1 << 1;
    public static final long ANDROID_CPU_ARM64_FEATURE_AES         = 1 << 2;
    public static final long ANDROID_CPU_ARM64_FEATURE_PMULL       = 1 << 3;
    public static final long ANDROID_CPU_ARM64_FEATURE_SHA1        = 1 << 4;
    public static final long ANDROID_CPU_ARM64_FEATURE_SHA2        = 1 << 5;
    public static final long ANDROID_CPU_ARM64_FEATURE_CRC32       = 1 << 6;

    public static final long ANDROID_CPU_MIPS_FEATURE_R6           = 1 << 0;
    public static final long ANDROID_CPU_MIPS_FEATURE_MSA          = 1 << 1;

    /**
     * Family codes are sequential values, not bit flags, so compare them with == rather than
     * masking.
     */
    public static final int ANDROID_CPU_FAMILY_UNKNOWN = 0x0;
    public static final int ANDROID_CPU_FAMILY_ARM = 0x1;
    public static final int ANDROID_CPU_FAMILY_X86 = 0x2;
    public static final int ANDROID_CPU_FAMILY_MIPS = 0x3;
    public static final int ANDROID_CPU_FAMILY_ARM64 = 0x4;
    public static final int ANDROID_CPU_FAMILY_X86_64 = 0x5;
    public static final int ANDROID_CPU_FAMILY_MIPS64 = 0x6;

    public static native int getCpuFamily();
    public static native long getCpuFeatures();

    private static final boolean LOADED;

    static {
        boolean loaded = false;
        // Throwable is caught so that an UnsatisfiedLinkError or SecurityException from
        // loadLibrary does not fail class initialization; LOADED then stays false.
        try {
            Log.d(TAG, "Load cpuinfo");
            System.loadLibrary("cpuinfo");
            loaded = true;
        } catch (Throwable t) { // catch all!
            Log.e(TAG, "Error loading cpuinfo", t);
        }
        // Assigned through a local because a static final field must be definitely assigned
        // exactly once on every path, including the catch path.
        LOADED = loaded;

    }

    /**
     * Returns false when the library failed to load; check it before calling getCpuFamily or
     * getCpuFeatures.
     */
    public static boolean isLoaded() {
        return LOADED;
    }

}
