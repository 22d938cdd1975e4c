/*
 * Stands in for a component during a dry-run validation, holding a possibly namespaced name, a
 * display label and a set of instance names. id() and namespace() split the name through the
 * project-reference helpers, and the component counts as instantiable once any instance has been
 * added.
 */
package com.pelnelio.uc.cli.internal.command.pyvalidate;

import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyComponentId;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyComponentIdProjectRef;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class PyComponentIdDryRun implements PyComponentId {
    private final String name;
    private final String label;
    private final Set<String> instances = new HashSet<>();

    public PyComponentIdDryRun(String name, String label) {
        this.name = name;
        this.label = label;
    }

    public void addInstance(String instaName) {
        instances.add(instaName);
    }

    public String id() {
        return PyComponentIdProjectRef.justIdIfNamespaced(name);
    }

    public String namespace() {
        return PyComponentIdProjectRef.justExtensionIfNamespaced(name);
    }

    public String label() {
        return label;
    }

    public List<String> instances() {
        // Builds a new list on each call in the hash set's undefined order; repeated names were
        // already dropped by addInstance.
        return instances.stream().collect(Collectors.toList());
    }

    public boolean is_instantiable() {
        return !instances.isEmpty();
    }
}
