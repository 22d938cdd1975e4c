// Stand-in for the host platform: a framework read from a folder: its .slcs or .slce and the components below it.
package com.pelnelio.ss.framework.uc.core.api;

import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcSdkReference;
import com.pelnelio.ss.framework.uc.core.api.comp.UcSdkReference;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Keeps a framework's folder, reference, label and spec version with its components in insertion
 * order, keyed by id; the first component of an id wins, and name, frameworkId and semVersion come
 * from the reference.
 */
public abstract class UcFileFramework implements IUcFramework {

    private final File directory;
    private final UcSdkReference reference;
    private final String label;
    private final int specVersion;
    private final Map<String, IUcComponent> components = new LinkedHashMap<>();

    UcFileFramework(File directory, UcSdkReference reference, String label, int specVersion) {
        this.directory = directory;
        this.reference = reference;
        this.label = label;
        this.specVersion = specVersion;
    }

    /** False when a component of that id is there already. */
    boolean add(IUcComponent component) {
        return components.putIfAbsent(component.id(), component) == null;
    }

    public String label() {
        return label;
    }

    @Override
    public String name() {
        return reference.name();
    }

    @Override
    public String version() {
        return reference.version().toString();
    }

    @Override
    public int specVersion() {
        return specVersion;
    }

    @Override
    public Optional<IUcComponent> findComponent(String id) {
        return Optional.ofNullable(components.get(id));
    }

    @Override
    public Stream<IUcComponent> allComponents() {
        return components.values().stream();
    }

    @Override
    public File directory() {
        return directory;
    }

    @Override
    public IUcSdkReference frameworkReference() {
        return reference;
    }

    @Override
    public SdkSemanticVersion semVersion() {
        return reference.version();
    }

    @Override
    public String frameworkId() {
        return reference.name();
    }

    @Override
    public String toString() {
        return reference + " at " + directory;
    }
}
