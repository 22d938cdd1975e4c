// Stand-in for the host platform: a component as Python validation scripts see it.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import com.pelnelio.ss.framework.uc.api.python.validator.PyTarget;

import java.util.List;

/** A script points an issue at the component it is about: project.error(problem, project.component(id), ...). */
public interface PyComponentId extends PyTarget {
    String id();

    String namespace();

    String label();

    List<String> instances();

    boolean is_instantiable();

    @Override
    default String message() {
        return id();
    }
}
