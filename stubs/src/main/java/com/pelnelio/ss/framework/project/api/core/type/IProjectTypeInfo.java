// Stand-in for the host platform: what a project type tells about the IDE it suits.
package com.pelnelio.ss.framework.project.api.core.type;

public interface IProjectTypeInfo {
    String ideCompatibilityId();
}
