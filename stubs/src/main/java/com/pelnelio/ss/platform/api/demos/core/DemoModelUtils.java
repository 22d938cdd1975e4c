// Stand-in for the host platform: reads and writes `.demos` files.
package com.pelnelio.ss.platform.api.demos.core;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

public final class DemoModelUtils {

    private DemoModelUtils() {
    }

    public static List<IDemoDescriptor> createDescriptorsFromFile(File demosFile) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static void saveDescriptorsToFile(File demosFile, Collection<IDemoDescriptor> demos) throws IOException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
