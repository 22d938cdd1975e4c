package com.pelnelio.uc.cli.internal.filter;

import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.internal.api.UcAdditionalFrameworkUtils;

/**
 * An object that's used to cache the information for a component. Avoids redundant conversion steps
 */
public record SearchableComponent(IUcComponent component, String extId, String id) {
    public SearchableComponent(IUcComponent component, String extId) {
        // id is derived from component.id() through unmangleIdIfNeeded, so callers only supply the
        // component and extension id.
        this(component, extId, UcAdditionalFrameworkUtils.unmangleIdIfNeeded(component.id()));
    }
}
