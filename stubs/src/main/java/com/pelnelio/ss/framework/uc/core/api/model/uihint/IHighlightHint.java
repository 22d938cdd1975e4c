// Stand-in for the host platform: the files a project asks to show after generation, before resolution.
package com.pelnelio.ss.framework.uc.core.api.model.uihint;

import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

public interface IHighlightHint {
    IResolvedHighlightHint resolveByProject(IUcProject project);
}
