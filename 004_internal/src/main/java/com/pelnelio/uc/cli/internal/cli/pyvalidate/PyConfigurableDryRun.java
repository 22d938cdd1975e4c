/*
 * Holds a configurable whose id and value are fixed at construction. Its file and owning component
 * are attached later through the tie methods.
 */
package com.pelnelio.uc.cli.internal.cli.pyvalidate;

import com.pelnelio.ss.framework.uc.api.python.validator.PyComponentId;
import com.pelnelio.ss.framework.uc.api.python.validator.PyConfigurable;

public final class PyConfigurableDryRun implements PyConfigurable {
	private final String id, value;
	private String fileName = "";
	/**
	 * Until tieToComponent is called, component() returns this placeholder with empty id and label
	 * instead of null.
	 */
	private PyComponentId component = new PyComponentIdDryRun("", "");

	public PyConfigurableDryRun(String id, String value) {
		this.id = id;
		this.value = value;
	}
	
	public void tieToComponent(PyComponentId newId) {
		component = newId;
	}
	
	public void tieToFile(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public String id() { return id; }

	@Override
	public String value() { return value; }

	@Override
	public String file_name() { return fileName; }

	@Override
	public PyComponentId component() { return component; }

	@Override
	public String toString() {
		// String.valueOf lets a null id print as "null" rather than fail in the constructor. The
		// pair ("FOO", "1") gives "FOO 1".
		return new StringBuilder(String.valueOf(id)).append(" ").append(value).toString();
	}

}
