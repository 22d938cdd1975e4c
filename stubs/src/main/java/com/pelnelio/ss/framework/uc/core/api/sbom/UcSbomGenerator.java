// Stand-in for the host platform: writes the SBOM files of a list of components.
package com.pelnelio.ss.framework.uc.core.api.sbom;

import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UcSbomGenerator {
    private final List<IUcComponent> components = new ArrayList<>();
    private final List<ISbomOutput> outputs = new ArrayList<>();

    private UcSbomGenerator() {
    }

    public static UcSbomGenerator create() {
        return new UcSbomGenerator();
    }

    /** @return whether the SDK's spec version supports SBOMs (12 and later) */
    public static boolean canRun(IUcFramework framework) {
        return framework.specVersion() >= 12;
    }

    public UcSbomGenerator addComponent(Collection<IUcComponent> added) {
        components.addAll(added);
        return this;
    }

    public UcSbomGenerator addOutput(ISbomOutput output) {
        outputs.add(output);
        return this;
    }

    /** @return the files written */
    public Collection<Path> generate() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
