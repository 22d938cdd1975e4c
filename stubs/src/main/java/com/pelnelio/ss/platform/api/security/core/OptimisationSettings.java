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
}
