package com.belrito.standin;

import com.belrito.cpuinfo.CpuInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcpuinfo, which is not to be had: the app runs as on an ARM device (the only families it
 * loads its native parts on), 64-bit when the host JVM is 64-bit, with the baseline features of that family.
 */
@Implements(value = CpuInfo.class, isInAndroidSdk = false)
public class ShadowCpuInfo {

    private static boolean is64Bit() {
        return System.getProperty("os.arch", "").contains("64");
    }

    @Implementation
    protected static int getCpuFamily() {
        return is64Bit() ? CpuInfo.ANDROID_CPU_FAMILY_ARM64 : CpuInfo.ANDROID_CPU_FAMILY_ARM;
    }

    @Implementation
    protected static long getCpuFeatures() {
        return is64Bit() ? CpuInfo.ANDROID_CPU_ARM64_FEATURE_FP | CpuInfo.ANDROID_CPU_ARM64_FEATURE_ASIMD
                : CpuInfo.ANDROID_CPU_ARM_FEATURE_ARMv7 | CpuInfo.ANDROID_CPU_ARM_FEATURE_VFPv3
                        | CpuInfo.ANDROID_CPU_ARM_FEATURE_NEON;
    }
}
