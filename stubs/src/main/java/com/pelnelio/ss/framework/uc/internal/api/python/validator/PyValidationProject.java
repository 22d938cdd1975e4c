// Stand-in for the host platform: a loaded project as Python validation scripts see it (selection, APIs, configuration values).
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.python.validator.PyTarget;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.UcInstancedComponent;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PyValidationProject implements PyProjectValidation {
    private final IUcProject project;
    private final Set<String> selected;
    private final Set<String> provided;
    private final Map<String, Configurable> configs = new HashMap<>();
    private final Map<String, ComponentId> components = new HashMap<>();
    private final List<ConfigValidationIssue> issues = new ArrayList<>();
    /** The component whose scripts run: what an issue points at when its script gives no target. */
    private PyTarget validating;

    public PyValidationProject(IUcProject project, Collection<IUcComponent> selected, Set<String> provided) {
        this.project = project;
        this.selected = selected.stream().map(IUcComponent::id).collect(Collectors.toSet());
        this.provided = provided;
    }

    /** A default value that a config file of the component defines. */
    public void addConfig(String define, String value, IUcComponent component, String fileName) {
        configs.put(define, new Configurable(define, value, component(component.id()), fileName));
    }

    /** A value the project sets (or a config folder holds): it replaces the default and keeps its component and file. */
    public void setValue(String define, String value, String fileName) {
        Configurable old = configs.get(define);
        configs.put(define, old != null ? new Configurable(define, value, old.component(), old.file_name())
                : new Configurable(define, value, new ComponentId("", "", List.of()), fileName));
    }

    public void validating(IUcComponent component) {
        validating = component(component.id());
    }

    @Override
    public PyConfigurable config(String id) {
        return configs.get(id);
    }

    /** Any component of the project's framework, selected or not; null for an unknown id. */
    @Override
    public PyComponentId component(String id) {
        return components.computeIfAbsent(id, key -> project.ucFramework().findComponent(key)
                .map(c -> new ComponentId(c.id(), c.label(), project.instancesFor(c).stream()
                        .map(IConditional::data).map(UcInstancedComponent::rawInstanceName).toList()))
                .orElse(null));
    }

    @Override
    public boolean is_selected(String id) {
        return selected.contains(id);
    }

    @Override
    public boolean is_provided(String id) {
        return provided.contains(id);
    }

    @Override
    public void warning(String problem, PyTarget target, String desc, PyQuickFix quickfix) {
        issues.add(new ConfigValidationIssue(ConfigValidationIssue.ErrorType.STANDARD, problem, target != null ? target : validating,
                desc, quickfix, ConfigValidationIssue.Severity.WARNING));
    }

    @Override
    public void error(String problem, PyTarget target, String desc, PyQuickFix quickfix) {
        issues.add(new ConfigValidationIssue(ConfigValidationIssue.ErrorType.STANDARD, problem, target != null ? target : validating,
                desc, quickfix, ConfigValidationIssue.Severity.ERROR));
    }

    @Override
    public void genericError(ConfigValidationIssue issue) {
        issues.add(issue);
    }

    @Override
    public Stream<ConfigValidationIssue> getIssues() {
        return issues.stream();
    }

    private record Configurable(String id, String value, PyComponentId component, String file_name) implements PyConfigurable {
    }

    private record ComponentId(String name, String label, List<String> instances) implements PyComponentId {
        @Override
        public String id() {
            return PyComponentIdProjectRef.justIdIfNamespaced(name);
        }

        @Override
        public String namespace() {
            return PyComponentIdProjectRef.justExtensionIfNamespaced(name);
        }

        @Override
        public boolean is_instantiable() {
            return !instances.isEmpty();
        }
    }
}
