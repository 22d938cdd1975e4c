/*
 * Holds the state a Python validator queries: defines, components, selection and provided apis. It
 * also records the warnings and errors the validator reports. Callers fill it through
 * addConfigurable, selectComponent, registerComponentToSdk, tieConfigurableToComponent and
 * setProvided. The PyProject methods then read that state back, and getIssues streams the recorded
 * issues in the order they were reported. Components are cached by name, so each name maps to one
 * PyComponentIdDryRun object.
 */
package com.pelnelio.uc.cli.internal.cli.pyvalidate;

import com.google.common.collect.ImmutableSet;
import com.pelnelio.ss.framework.uc.api.python.validator.ConfigValidationIssue;
import com.pelnelio.ss.framework.uc.api.python.validator.PyProject;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * A dry run implementation of PyProject meant for running python code
 * outside the context of an IDE simulation.
 */
public final class PyProjectDryRun implements PyProject {
	private final Map<String, PyConfigurableDryRun> defineIdToDefine = new HashMap<>();
	private final Set<String> selectedComponents = new HashSet<>();
	private final Map<String, PyComponentIdDryRun> compIdToComponent = new HashMap<>();
	private final List<ConfigValidationIssue> issues = new ArrayList<>();
	/**
	 * Empty until setProvided is called, so by default is_provided returns false for every id.
	 */
	private Set<String> provided = ImmutableSet.of();
	private final IUcFramework framework;

	public PyProjectDryRun(IUcFramework framework) {
		this.framework = framework;
	}
	
	/**
	 * Be sure to call tieConfigurableToComponent to link this define
	 * to a component.
	 */
	public Map<String, PyConfigurableDryRun> defineIdToDefine() { return defineIdToDefine; }
	
	public PyConfigurableDryRun addConfigurable(String name, String value) {
		final PyConfigurableDryRun config = new PyConfigurableDryRun(name, value);
		// Replaces any define with the same name, so a component tied to the old object no longer
		// shows through config().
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
	
	public PyComponentIdDryRun registerComponentToSdk(final String name) {
		PyComponentIdDryRun pyIdObject = compIdToComponent.get(name);
		if (pyIdObject == null) {
			// With no framework, or no component of that name in it, the label falls back to the
			// name itself. For example, "foo" unknown to the framework gets the label "foo".
			final String label = framework != null ? framework.findComponent(name).map(IUcSharedMetadata::label).orElse(name) : name;
			pyIdObject = new PyComponentIdDryRun(name, label);
			compIdToComponent.put(name, pyIdObject);
		}
		return pyIdObject;
	}
	
	public PyComponentIdDryRun tieConfigurableToComponent(String defineId, String compId, String defaultValue) {
		PyConfigurableDryRun configurable = defineIdToDefine.get(defineId);
		// An existing define keeps its value and defaultValue is ignored. Only a define not yet
		// known is created with defaultValue.
		if (configurable == null) {
			configurable = new PyConfigurableDryRun(defineId, defaultValue);
			defineIdToDefine.put(defineId, configurable);
		}

		final PyComponentIdDryRun pyIdObject = registerComponentToSdk(compId);
		configurable.tieToComponent(pyIdObject);
		
		return pyIdObject;
	}

	@Override
	public PyConfigurableDryRun config(String id) {
		// Unknown ids return null here and in component(), not a placeholder object.
		return defineIdToDefine.get(id);
	}

	@Override
	public PyComponentIdDryRun component(String id) {
		return compIdToComponent.get(id);
	}

	@Override
	public boolean is_selected(String id) {
		return selectedComponents.contains(id);
	}
	
	@Override
	public boolean is_provided(String id) {
		return provided.contains(id);
	}

	@Override
	public void warning(String problem, String where, String desc) {
		issues.add(new ConfigValidationIssue(problem, where, desc, ConfigValidationIssue.Severity.WARNING));
	}

	@Override
	public void error(String problem, String where, String desc) {
		issues.add(new ConfigValidationIssue(problem, where, desc, ConfigValidationIssue.Severity.ERROR));
	}
	
	public Stream<ConfigValidationIssue> getIssues() {
		return issues.stream();
	}

}
