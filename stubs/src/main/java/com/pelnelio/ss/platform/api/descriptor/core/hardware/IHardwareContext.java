// Stand-in for the host platform: the hardware (boards, parts) a component declares.
package com.pelnelio.ss.platform.api.descriptor.core.hardware;

public interface IHardwareContext {

    boolean isEmpty();

    /** The declared hardware descriptors of the given kind. */
    <T> T[] getHardware(Class<T> type);
}
