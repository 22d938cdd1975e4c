// Stand-in for the host platform: maps board, part and toolchain components to hardware ids.
package com.pelnelio.ss.framework.uc.core.api.project.state;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.platform.api.descriptor.core.hardware.IHardwareContext;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class UcHardware {
    private static final HardwareMapper TOOLCHAIN = new HardwareMapper("toolchain_");

    private UcHardware() {
    }

    public static HardwareMapper board() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static HardwareMapper part() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** Toolchains are the components whose id starts with {@code toolchain_}. */
    public static HardwareMapper toolchain() {
        return TOOLCHAIN;
    }

    public static HardwareInfo findHardware(IUcComponent component) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The hardware a component declares. */
    public static final class HardwareInfo {
        public final IHardwareContext hwcontext;

        public HardwareInfo(IHardwareContext hwcontext) {
            this.hwcontext = hwcontext;
        }
    }

    /** One kind of hardware component, told apart by its id prefix; the hardware id is the rest. */
    public static final class HardwareMapper {
        private final String prefix;

        private HardwareMapper(String prefix) {
            this.prefix = prefix;
        }

        public List<String> findAllComponents(IUcFramework framework) {
            return framework.allComponents().map(IUcComponent::id).filter(id -> id.startsWith(prefix)).sorted()
                    .collect(Collectors.toList());
        }

        public Collection<IUcComponent> filterToComponents(Collection<IUcComponent> components) {
            return components.stream().filter(c -> c.id().startsWith(prefix)).collect(Collectors.toList());
        }

        public String toHardwareId(IUcComponent component) {
            String id = component.id();
            return id.startsWith(prefix) ? id.substring(prefix.length()) : id;
        }

        public String resolveHardwareId(IUcComponent component) {
            return toHardwareId(component);
        }

        public String unrevisionedBoardId(IUcComponent component) {
            return toHardwareId(component);
        }
    }
}
