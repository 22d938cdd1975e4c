/*
 * Builds an in-memory project model for dry-run validation. Callers register defines, components,
 * selected components and provided APIs; the validator then queries them through config,
 * component, is_selected and is_provided, and reports problems via warning, error or genericError,
 * which collect in order for getIssues. Components are created once per name and shared, so a
 * define tied to a component and a later selectComponent call for the same name see the same
 * object.
 */
package com.pelnelio.uc.cli.internal.command.pyvalidate;

import com.google.common.collect.ImmutableSet;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.python.validator.PyTarget;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyProjectValidation;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyQuickFix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public final class PyValidationProjectDryRun implements PyProjectValidation {
    private final IUcFramework framework;
    /**
     * Keyed by define id and returned directly by defineIdToDefine(), so changes made through that
     * map show up in config().
     */
    private final Map<String, PyConfigurableDryRun> defineIdToDefine = new HashMap<>();
    private final Set<String> selectedComponents = new HashSet<>();
    private final Map<String, PyComponentIdDryRun> compIdToComponent = new HashMap<>();
    private final List<ConfigValidationIssue> issues = new ArrayList<>();
    /**
     * Starts as an empty set so is_provided answers false before setProvided is called;
     * setProvided replaces it with the caller's set.
     */
    private Set<String> provided = ImmutableSet.of();


    public PyValidationProjectDryRun(IUcFramework framework) {
        this.framework = framework;
    }

    public Map<String, PyConfigurableDryRun> defineIdToDefine() {
        return defineIdToDefine;
    }


    public PyConfigurableDryRun addConfigurable(String name, String value) {
        PyConfigurableDryRun config = new PyConfigurableDryRun(name, value);
        // An existing define with the same name is replaced, so any component or file tied to the
        // old object is lost.
        defineIdToDefine.put(name, config);
        return config;
    }

    public void setProvided(Set<String> provided) {
        this.provided = provided;
    }

    public PyComponentIdDryRun selectComponent(String name) {
        selectedComponents.add(name);
        return registerComponentToSdk(name);
    }

    public PyComponentIdDryRun registerComponentToSdk(String name) {
        PyComponentIdDryRun pyIdObject = compIdToComponent.get(name);
        if (pyIdObject == null) {
            // The label comes from the framework's matching component when one is found, and falls
            // back to the name itself when there is no framework or no match; for example an
            // unknown "foo" gets the label "foo".
            String label = framework != null ? framework.findComponent(name).map(IUcSharedMetadata::label).orElse(name) : name;
            pyIdObject = new PyComponentIdDryRun(name, label);
            compIdToComponent.put(name, pyIdObject);
        }
        return pyIdObject;
    }

    public PyComponentIdDryRun tieConfigurableToComponent(String defineId, String compId, String defaultValue) {
        PyConfigurableDryRun configurable = defineIdToDefine.get(defineId);
        // An existing define keeps its value and only its component changes; defaultValue is used
        // only when the define is new.
        if (configurable == null) {
            configurable = new PyConfigurableDryRun(defineId, defaultValue);
            defineIdToDefine.put(defineId, configurable);
        }

        PyComponentIdDryRun pyIdObject = registerComponentToSdk(compId);
        configurable.tieToComponent(pyIdObject);
        return pyIdObject;
    }

    @Override
    public PyConfigurableDryRun config(String id) {
        return defineIdToDefine.get(id);
    }

    @Override
    public PyComponentIdDryRun component(String id) {
        return compIdToComponent.get(id);
    }

    public boolean is_selected(String id) {
        return selectedComponents.contains(id);
    }

    public boolean is_provided(String id) {
        return provided.contains(id);
    }

    public void warning(String problem, PyTarget target, String desc, PyQuickFix quickfix) {
        issues.add(new ConfigValidationIssue(
                ConfigValidationIssue.ErrorType.STANDARD,
                problem,
                target,
                desc,
                quickfix,
                ConfigValidationIssue.Severity.WARNING));
    }

    public void error(String problem, PyTarget target, String desc, PyQuickFix quickfix) {
        issues.add(new ConfigValidationIssue(
                ConfigValidationIssue.ErrorType.STANDARD,
                problem,
                target,
                desc,
                quickfix,
                ConfigValidationIssue.Severity.ERROR));
    }

    public Stream<ConfigValidationIssue> getIssues() {
        return issues.stream();
    }

    public void genericError(ConfigValidationIssue issue) {
        issues.add(issue);
    }
}
