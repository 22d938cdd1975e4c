// Stand-in for the host platform: loads a project that belongs to no context.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.java.utils.Pair;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseEngine;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

import java.io.File;

public final class UcProjectUtils {
    private UcProjectUtils() {
    }

    public static Pair<IUcProject, IMetaParseEngine> loadUnconnectedProject(IUcFramework framework, File slcpFile) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
