// Stand-in for the host platform: the filters (category paths) a project declares.
package com.pelnelio.ss.framework.uc.core.api.projectfilter;

import java.util.List;

public interface IProjectFilters {
    List<String> getAllProjectFilterPaths();

    /** @return the longest a filter path may be; longer ones are truncated */
    int getMaxPathLength();
}
