// Stand-in for the host platform: a configuration define as Python validation scripts see it.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.pelnelio.ss.framework.uc.api.python.validator.PyTarget;

/** A script points an issue at the configurable it is about: project.warning(problem, project.config(id), ...). */
public interface PyConfigurable extends PyTarget {
    String id();

    String value();

    String file_name();

    PyComponentId component();

    @Override
    default String message() {
        return id();
    }
}
