// Stand-in for the host platform: tuning of the signature computation.
package com.pelnelio.ss.platform.api.security.core;

public final class OptimisationSettings {

    /** Chunk size of the signature updates; -1 when not chunked. */
    private static volatile int partitionSize = -1;

    private OptimisationSettings() {
    }

    public static void usePartionedSignatureUpdate(int chunkSize) {
        partitionSize = chunkSize;
    }

    /** The number of bytes of a file fed to its digest at a time; -1 when not set. */
    static int partitionSize() {
        return partitionSize;
    }
}
