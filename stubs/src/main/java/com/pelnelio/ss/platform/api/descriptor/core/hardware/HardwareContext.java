// Stand-in for the host platform: the hardware descriptors (boards, parts) one component declares.
package com.pelnelio.ss.platform.api.descriptor.core.hardware;

import java.lang.reflect.Array;
import java.util.List;

public record HardwareContext(List<Object> hardware) implements IHardwareContext {

    public HardwareContext {
        hardware = List.copyOf(hardware);
    }

    @Override
    public boolean isEmpty() {
        return hardware.isEmpty();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] getHardware(Class<T> type) {
        return hardware.stream().filter(type::isInstance).toArray(n -> (T[]) Array.newInstance(type, n));
    }
}
