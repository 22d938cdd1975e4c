// Stand-in for the host platform: the properties of a solution (multi-project) template.
package com.pelnelio.ss.framework.project.api.templates.solution;

import com.pelnelio.ss.platform.api.descriptor.core.property.DescriptorProperty;
import com.pelnelio.ss.platform.api.descriptor.core.type.CoreTypes;

import java.util.Collection;

public final class SolutionTemplateProperties {
    private SolutionTemplateProperties() {
    }

    /** The ids of the project templates a solution template holds. */
    public static final DescriptorProperty<Collection<String>> SOLUTION_PROJECTS =
            new DescriptorProperty<>("solutionProjects", CoreTypes.STRING_LIST);
}
