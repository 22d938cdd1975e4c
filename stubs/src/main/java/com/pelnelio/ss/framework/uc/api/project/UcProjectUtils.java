// Stand-in for the host platform: loads a project that belongs to no context.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.java.utils.Pair;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.meta.UcFactory;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.internal.project.SlcpProject;

import java.io.File;

public final class UcProjectUtils {
    private UcProjectUtils() {
    }

    /** The project read from the file against the framework, with no context, and an engine holding its issues; the project is null when it has errors. */
    public static Pair<IUcProject, IMetaParseEngine> loadUnconnectedProject(IUcFramework framework, File slcpFile) {
        SlcpProject project = SlcpProject.read(slcpFile.toPath(), framework, null, false);
        IMetaParseEngine engine = UcFactory.parseEngine();
        project.parseStatus().errors().forEach(engine::error);
        project.parseStatus().warnings().forEach(engine::warning);
        return Pair.of(engine.hasError() ? null : project, engine);
    }
}
