// Stand-in for the host platform: makes template descriptors.
package com.pelnelio.ss.platform.api.descriptor.core.model;

public final class StudioModelFactory {

    public static final StudioModelFactory eINSTANCE = new StudioModelFactory();

    private StudioModelFactory() {
    }

    public MDescriptor createMDescriptor() {
        return new MDescriptor();
    }
}
