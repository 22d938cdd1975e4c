// Stand-in for the host platform: a selection of components (a project), split by how each got selected.
package com.pelnelio.ss.framework.uc.core.api.comp;

import java.util.Collection;
import java.util.List;

public interface IUcComponentConfiguration {

    /** Partakers split into those the user selected, those selected for them, and non-components. */
    final class SplitSelection {

        public final Collection<ApiPartaker> explicitlySelected;
        public final Collection<ApiPartaker> implicitlySelected;
        public final Collection<ApiPartaker> nonComponentSelections;

        public SplitSelection(Collection<? extends ApiPartaker> explicitlySelected, Collection<? extends ApiPartaker> implicitlySelected,
                Collection<? extends ApiPartaker> nonComponentSelections) {
            this.explicitlySelected = List.copyOf(explicitlySelected);
            this.implicitlySelected = List.copyOf(implicitlySelected);
            this.nonComponentSelections = List.copyOf(nonComponentSelections);
        }
    }
}
