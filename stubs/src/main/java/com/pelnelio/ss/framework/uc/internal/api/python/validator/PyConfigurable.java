// Stand-in for the host platform: a configuration define as Python validation scripts see it.
package com.pelnelio.ss.framework.uc.internal.api.python.validator;

public interface PyConfigurable {
    String id();

    String value();

    String file_name();

    PyComponentId component();
}
