// Stand-in for the host platform: tells hardware APIs and toolchain components apart, under the older package layout.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.project.state.UcHardware;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.comp.ComponentId;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UcHardwareComponentMapper {

    private static final String TOOLCHAIN_PREFIX = "toolchain_";

    private UcHardwareComponentMapper() {
    }

    /** Whether the API is one that hardware (device, board, toolchain) components provide: named so, or so and "_" first. */
    public static boolean isHardwareApi(ApiId api) {
        return Stream.of("device", "board", "toolchain").anyMatch(kind -> api.id().equals(kind) || api.id().startsWith(kind + "_"));
    }

    /** The toolchain components of the framework. */
    public static Collection<ComponentId> allAvailableToolchainComponents(IUcFramework framework) {
        return UcHardware.toolchain().findAllComponents(framework).stream().map(ComponentId::get).collect(Collectors.toList());
    }

    /** The toolchain component id of a toolchain named without the {@code toolchain_} prefix. */
    public static String mapToToolchainComponent(String toolchain) {
        return TOOLCHAIN_PREFIX + toolchain;
    }
}
