// Stand-in for the host platform: a component (read from one .slcc file) of an SDK or SDK extension.
package com.pelnelio.ss.framework.uc.core.api.comp;

import com.google.common.collect.ImmutableList;
import com.pelnelio.java.utils.SdkSemanticVersion;
import com.pelnelio.ss.framework.uc.core.api.IConditional;
import com.pelnelio.ss.framework.uc.core.api.ILibrary;
import com.pelnelio.ss.framework.uc.core.api.IUcFrameworkCommon;
import com.pelnelio.ss.framework.uc.core.api.IUcSharedMetadata;
import com.pelnelio.ss.framework.uc.core.api.ResolvedInclude;
import com.pelnelio.ss.framework.uc.core.api.meta.IMetaSource;
import com.pelnelio.ss.framework.uc.core.api.meta.SourceFile;
import com.pelnelio.ss.framework.uc.core.api.model.ucmetadata.IUcMetadata;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHint;
import com.pelnelio.ss.framework.uc.core.api.model.uihint.UiHintId;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

public interface IUcComponent extends ApiPartaker, IUcSharedMetadata {

    @Override
    String id();

    @Override
    String label();

    String description();

    String author();

    String category();

    ComponentQuality quality();

    String qualityDescription();

    Collection<String> tags();

    String packagedAs();

    Instantiability instantiability();

    IMetaSource metaSource();

    /** The framework the component belongs to. */
    IUcFrameworkCommon framework();

    Collection<IConditional<IUcBaseDocumentable>> documentation();

    Collection<IConditional<IUcBaseDocumentable>> customDocumentation();

    Collection<IConditional<SourceFile>> sourceFiles();

    Collection<IConditional<SourceFile>> otherFiles();

    Collection<IConditional<ResolvedInclude>> includePaths();

    ImmutableList<IConditional<IRecommendation>> recommendations();

    Collection<IConditional<IUcTemplateFile>> templates();

    Collection<IConditional<ILibrary>> libraries();

    Collection<IConditional<TemplateContribution>> templateContributions();

    ImmutableList<IConditional<ValidationScript>> validationScripts();

    ImmutableList<IConditional<ValidationScript>> validationLibraries();

    Collection<IConditional<IOverrideable<ConfigFile>>> configFiles();

    Collection<IConditional<Overrider<ConfigFile>>> overriderConfigFiles();

    Optional<IUcMetadata> metadata();

    Optional<Customisation> customisation();

    <T> UiHint<T> uiHint(UiHintId<T> id);

    // Members the uc> console (003) calls.
    default String prettyName() {
        return label();
    }

    /** Components are versioned with the framework that holds them. */
    default SdkSemanticVersion version() {
        return framework().semVersion();
    }

    default Collection<IConditional<Path>> templateFiles() {
        return templates().stream().map(template -> template.map(IUcTemplateFile::templateFile)).collect(Collectors.toList());
    }
}
