// Stand-in for the host platform: generates a project into the generation folder of its project state, under the older package layout.
package com.pelnelio.ss.framework.uc.api.project;

import com.pelnelio.ss.framework.uc.api.generation.UcGeneration;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.project.state.IUcProjectState;

public final class UcGenerator {

    private static final UcGenerator INSTANCE = new UcGenerator();

    private UcGenerator() {
    }

    public static UcGenerator getInstance() {
        return INSTANCE;
    }

    /** Generates the project of its context into the state's generation folder, for the state's selected project types. */
    public boolean generate(IUcProject project) throws UcException {
        IUcProjectState state = project.context().projectState();
        UcGeneration generation = new UcGeneration().setContext(project.context()).setDestination(state.generationDirectory());
        if (state.selectedProjectTypes() != null) {
            generation.setProjectTypes(state.selectedProjectTypes());
        }
        generation.generate();
        return true;
    }
}
