// Stand-in for the host platform: a component as Python validation scripts see it.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

import java.util.List;

public interface PyComponentId {
    String id();

    String namespace();

    String label();

    List<String> instances();

    boolean is_instantiable();
}
