// Stand-in for the host platform: maps board, part and toolchain components to hardware ids.
package com.pelnelio.ss.framework.uc.core.api.project.state;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetaDevice;
import com.pelnelio.ss.platform.api.content.board.core.BoardDescriptor;
import com.pelnelio.ss.platform.api.content.part.core.PartDescriptor;
import com.pelnelio.ss.platform.api.descriptor.core.hardware.HardwareContext;
import com.pelnelio.ss.platform.api.descriptor.core.hardware.IHardwareContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class UcHardware {
    private static final HardwareMapper TOOLCHAIN = new HardwareMapper("toolchain_", null);
    private static final HardwareMapper BOARD = new HardwareMapper("board_", "board:pn:");
    private static final HardwareMapper PART = new HardwareMapper("device_", null);

    private UcHardware() {
    }

    /** Boards are the components whose id starts with {@code board_} or that have a tag {@code board:pn:<id>} (virtual boards). */
    public static HardwareMapper board() {
        return BOARD;
    }

    /** Parts (devices) are the components whose id starts with {@code device_}. */
    public static HardwareMapper part() {
        return PART;
    }

    /** Toolchains are the components whose id starts with {@code toolchain_}. */
    public static HardwareMapper toolchain() {
        return TOOLCHAIN;
    }

    /** The board (metadata.board pn, carrying the metadata.device opn) and the part (metadata.device opn) the component declares. */
    public static HardwareInfo findHardware(IUcComponent component) {
        List<Object> hardware = new ArrayList<>();
        component.metadata().ifPresent(metadata -> {
            Optional<String> opn = metadata.device().map(IUcMetaDevice::opn);
            File folder = component.framework().directory();
            metadata.board().ifPresent(board -> hardware.add(new BoardDescriptor(board.pn(), opn.stream().toList(), folder)));
            opn.ifPresent(part -> hardware.add(new PartDescriptor(part, folder)));
        });
        return new HardwareInfo(new HardwareContext(hardware));
    }

    /** The hardware a component declares. */
    public static final class HardwareInfo {
        public final IHardwareContext hwcontext;

        public HardwareInfo(IHardwareContext hwcontext) {
            this.hwcontext = hwcontext;
        }
    }

    /** One kind of hardware component, told apart by its id prefix (or a tag prefix when one is set); the hardware id is the id less that prefix. */
    public static final class HardwareMapper {
        private final String prefix;
        private final String tagPrefix;

        private HardwareMapper(String prefix, String tagPrefix) {
            this.prefix = prefix;
            this.tagPrefix = tagPrefix;
        }

        private boolean isOne(IUcComponent component) {
            return component.id().startsWith(prefix) || (tagPrefix != null && component.tags().stream().anyMatch(t -> t.startsWith(tagPrefix)));
        }

        public List<String> findAllComponents(IUcFramework framework) {
            return framework.allComponents().filter(this::isOne).map(IUcComponent::id).sorted()
                    .collect(Collectors.toList());
        }

        public Collection<IUcComponent> filterToComponents(Collection<IUcComponent> components) {
            return components.stream().filter(this::isOne).collect(Collectors.toList());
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
