// Stand-in for the host platform: generates a project into the generation folder of its project state, under the older package layout.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;

public final class UcGenerator {

    private static final UcGenerator INSTANCE = new UcGenerator();

    private UcGenerator() {
    }

    public static UcGenerator getInstance() {
        return INSTANCE;
    }

    /** @return whether generation completed */
    public boolean generate(IUcProject project) throws UcException {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
