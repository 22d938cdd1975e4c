/*
 * Holds one configuration define, its id and value, for a dry-run validation, with a file name and
 * an owning component that can be set later. Until tieToComponent and tieToFile are called it
 * reports a placeholder component with blank name and label and a blank file name, so neither is
 * null before being tied.
 */
package com.pelnelio.uc.cli.internal.command.pyvalidate;

import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyComponentId;
import com.pelnelio.ss.framework.uc.internal.api.python.validator.PyConfigurable;

public final class PyConfigurableDryRun implements PyConfigurable {
    private final String id;
    private final String value;
    private String fileName = "";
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

    public String id() {
        return id;
    }

    public String value() {
        return value;
    }

    public String file_name() {
        return fileName;
    }

    public PyComponentId component() {
        return component;
    }

    @Override
    public String toString() {
        return id + " " + value;
    }
}
