package com.pelnelio.uc.cli.instrumented.configuration.internal.api.instrument.shared;

import com.pelnelio.java.utils.HostUtils;

public final class SlcData {

    /**
     * Host data is read once at class initialisation and shared, so later changes to system
     * properties are not seen.
     */
    private static final SlcData HOST_DATA = new SlcData();

    private final String osArch;
    private final String osType;
    private final String osName;
    private final String osVersion;
    private final String javaVersion;
    private final String machineCpu;
    private final String maxHeap;

    public static SlcData get() {
        return HOST_DATA;
    }

    public String osArchitecture() {
        return osArch;
    }

    public String osType() {
        return osType;
    }

    public String osName() {
        return osName;
    }

    public String osVersion() {
        return osVersion;
    }

    public String javaVersion() {
        return javaVersion;
    }

    public String machineCpu() {
        return machineCpu;
    }

    public String maxHeap() {
        return maxHeap;
    }

    private SlcData() {
        osArch = determineArchitecture();
        osType = determineOsType();
        osName = System.getProperty("os.name");
        osVersion = System.getProperty("os.version");
        javaVersion = System.getProperty("java.version");
        // The raw os.arch value joined with the processor count, for example "amd64:8".
        machineCpu = System.getProperty("os.arch") + ":" + Runtime.getRuntime().availableProcessors();
        // The maximum heap in bytes as a decimal string; this is Long.MAX_VALUE when the JVM sets
        // no limit.
        maxHeap = String.valueOf(Runtime.getRuntime().maxMemory());
    }

    private static String determineArchitecture() {
        return HostUtils.is32Bit() ? "32" : HostUtils.is64Bit() ? "64" : "unknown";
    }

    private static String determineOsType() {
        return HostUtils.isWindows() ? "windows" : HostUtils.isLinux() ? "linux" : HostUtils.isOSX() ? "darwin" : "unknown";
    }

}
