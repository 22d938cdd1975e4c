// Stand-in for the host platform: what a Python validation issue points at.
package com.pelnelio.ss.framework.uc.api.python.validator;

public interface PyTarget {
    String message();
}
