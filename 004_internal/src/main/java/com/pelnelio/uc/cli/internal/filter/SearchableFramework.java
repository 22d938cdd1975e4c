package com.pelnelio.uc.cli.internal.filter;

import com.google.common.collect.ImmutableMap;
import com.pelnelio.ss.framework.uc.core.api.IUcAdditionalFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentContainer;
import com.pelnelio.ss.framework.uc.core.api.model.IUcProject;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;

import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * A framework that is searchable, which includes the main dataset as well as all extensions.
 */
public final class SearchableFramework
{
    /**
     * The map of String extension id to framework data.
     */
    private final ImmutableMap<String, IUcFrameworkCommon> idToFramework;
    
    /**
     * A predicate to filter out a component based on the correct framework.
     */
    private final Predicate<IUcComponent> projectFilter;
    
    /**
     * Constructs a new searchable framework
     * @param mainFramework The core framework object
     * @param project the project, if this is single project oriented.
     */
    private SearchableFramework(IUcFramework mainFramework, IUcProject project) {
        //normalize keys to strings
        ImmutableMap.Builder<String, IUcFrameworkCommon> builder = ImmutableMap.builder();
        // The main framework is keyed by "", which a null extension id also selects; extensions
        // are keyed by their id's toString.
        builder
            .put("", mainFramework);
        for (Map.Entry<IUcSdkExtensionId, IUcAdditionalFramework> idExtPair : mainFramework.sdkExtensions().entrySet()) {
            // ImmutableMap.Builder.build rejects duplicate keys, so two extension ids with equal
            // strings, or one whose string is "", fail construction.
            String extId = idExtPair.getKey().toString();
            builder
                .put(extId, idExtPair.getValue());
        }

        this.idToFramework = builder.build();

        //filter for project if needed
        this.projectFilter = project != null ?
            (
                comp -> project.hasComponent(comp.id())
            )
            : (c -> true);
    }
    
    /**
     * Creates a component searchable stream for the given filter
     * @param extensionId the extension id
     * @return
     */
    public Stream<IUcComponent> componentsForFilter(String extensionId) {
        // A null extension id selects the main framework.
        extensionId = extensionId != null ? extensionId : "";
        // "*" streams the components of the main framework and every extension together.
        if ("*".equals(extensionId)) {
            //basically iterate all
            return idToFramework.values().stream().flatMap(IUcComponentContainer::allComponents)
                .filter(projectFilter);
        }
        // Only the chosen framework's components, kept to those the project has when a project was
        // given.
        return idToFramework.get(extensionId)
            .allComponents()
            .filter(projectFilter);
    }
}
