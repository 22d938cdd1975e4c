/*
 * A minimal in-memory PyComponentId. Its id and label are fixed at construction, and instance
 * names build up through addInstance, with duplicates dropped.
 */
package com.pelnelio.uc.cli.internal.cli.pyvalidate;

import com.pelnelio.ss.framework.uc.api.python.validator.PyComponentId;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public final class PyComponentIdDryRun implements PyComponentId {
	private final String name, label;
	private final Set<String> instances = new HashSet<>();

	public PyComponentIdDryRun(String name, String label) {
		this.name = name;
		this.label = label;
	}
	
	public void addInstance(String instaName) {
		instances.add(instaName);
	}

	@Override
	public String id() { return name; }

	@Override
	public String label() { return label; }

	@Override
	public List<String> instances() {
		// Builds a fresh list on each call, in HashSet order, so the order is not stable and
		// changing the list leaves the set alone.
		return instances.stream().collect(Collectors.toList());
	}

	@Override
	public boolean is_instantiable() {
		return !instances.isEmpty();
	}

}
