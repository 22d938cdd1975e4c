// Stand-in for the host platform: a project type (a generator of one kind of build files).
package com.pelnelio.ss.framework.project.api.core.type;

import java.util.Collection;

public interface IProjectType {
    String getId();

    Collection<String> matchingKeywords();

    <T> T getAdapter(Class<T> adapter);
}
