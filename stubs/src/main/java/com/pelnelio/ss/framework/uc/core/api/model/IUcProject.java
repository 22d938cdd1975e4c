// Stand-in for the host platform: a loaded project (.slcp) and its component selection.
package com.pelnelio.ss.framework.uc.core.api.model;

import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.IUcFramework;
import com.pelnelio.ss.framework.uc.core.api.comp.ApiPartaker;
import com.pelnelio.ss.framework.uc.core.api.comp.ComponentQuality;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponent;
import com.pelnelio.ss.framework.uc.core.api.comp.IUcComponentConfiguration;
import com.pelnelio.ss.framework.uc.core.api.comp.UcInstancedComponent;
import com.pelnelio.ss.framework.uc.core.api.context.IUcContext;
import com.pelnelio.ss.framework.uc.core.api.exception.UcException;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaParseStatus;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;
import com.pelnelio.ss.framework.uc.core.api.projectfilter.IProjectFilters;
import com.pelnelio.ss.framework.uc.core.api.rule.ApiId;
import com.pelnelio.ss.framework.uc.core.api.sdkextension.IUcSdkExtensionId;
import com.pelnelio.ss.framework.uc.core.comp.SelectionMeta;

import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public interface IUcProject extends ApiPartaker {
    /** The setup data id under which a context hands out its project. */
    String SETUP_ID = "uc.project";

    String id();

    String label();

    String projectName();

    String description();

    String author();

    String category();

    ComponentQuality quality();

    String packagedAs();

    List<SourceFile> readmeFiles();

    IProjectFilters projectFilters();

    ISharedImport imports();

    ISharedExport exports();

    IUcFramework ucFramework();

    IUcContext context();

    IMetaParseStatus parseStatus();

    Stream<IConditional<String>> selectedComponents();

    boolean hasComponent(String componentId);

    Collection<IConditional<UcInstancedComponent>> instancesFor(IUcComponent component);

    Collection<IUcSdkExtensionId> requestedSdkExtensions();

    void autoSelect();

    ISelectionMeta selectionMetaFor(String componentId);

    IUcComponentConfiguration.SplitSelection splitByExplicitImplicit(Collection<? extends ApiPartaker> selections);

    <T> UiHint<T> uiHint(UiHintId<T> id);

    /** Who selected a component: the user, or autoselection on behalf of another one. */
    interface ISelectionMeta {
        boolean isUserSelected();

        boolean isAutoSelected();

        ISelectionMeta who();
    }

    // Members the uc> console (003) calls.
    default String name() {
        return projectName();
    }

    /** As setComponent; the selection counts as the user's whatever the meta (only autoSelect() marks autoselections). */
    default void select(boolean select, String componentId, SelectionMeta meta) {
        setComponent(select, componentId);
    }

    /** Adds the framework's component unconditionally, or removes every selection of it (of a mutable project). */
    default void setComponent(boolean select, String componentId) {
        IUcProjectMutable project = (IUcProjectMutable) this;
        if (select) {
            // what autoselection added gives way to the user's selection
            if (!selectionMetaFor(componentId).isUserSelected()) {
                project.removeProjectComponents(project.selectedProjectComponents().filter(s -> s.data().id().equals(componentId)).toList());
            }
            ucFramework().findComponent(componentId).ifPresent(component -> project.addUnconditionalComponents(
                    Stream.of(com.pelnelio.ss.framework.uc.core.api.comp.UcProjectComponent.create(component))));
        } else {
            project.removeProjectComponents(project.selectedProjectComponents().filter(s -> s.data().id().equals(componentId)).toList());
        }
    }

    /** Removes the selections the user did not make (those autoselection added). */
    default void clearDependencies() {
        IUcProjectMutable project = (IUcProjectMutable) this;
        project.removeProjectComponents(project.selectedProjectComponents()
                .filter(s -> !selectionMetaFor(s.data().id()).isUserSelected()).toList());
    }

    /** Autoselects as autoSelect() does, then takes back what it added that provides none of the APIs eligible accepts. */
    default void autoSelect(Predicate<ApiId> eligible) {
        IUcProjectMutable project = (IUcProjectMutable) this;
        java.util.Set<String> before = selectedComponents().map(IConditional::data).collect(java.util.stream.Collectors.toSet());
        autoSelect();
        project.removeProjectComponents(project.selectedProjectComponents().filter(s -> !before.contains(s.data().id()))
                .filter(s -> s.data().component().providedApis().map(rule -> rule.getApi()).noneMatch(eligible)).toList());
    }

    /** The setup data of the project's context; null where it has none under the id. */
    default Setups setups() {
        return id -> {
            try {
                return context().setupData(id);
            } catch (UcException e) {
                return null;
            }
        };
    }

    interface Setups {
        Object setupData(String id);
    }
}
