// Stand-in for the host platform: why a context could not be created.
package com.pelnelio.ss.framework.uc.api.project;

public interface IContextCreationIssue {
    String message();
}
